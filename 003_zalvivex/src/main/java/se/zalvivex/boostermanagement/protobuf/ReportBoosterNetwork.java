/*
 * Holds an immutable protocol-buffer message tree: a top-level message with an optional int32
 * (field 1) and a repeated Booster list (field 2), where each Booster carries strings, numbers,
 * flags, an optional POC sub-message, repeated PeerBooster entries and repeated strings. Every
 * message type is filled only through its nested Builder, whose setters write straight into a
 * private result instance until build() or buildPartial() hands that instance out and drops the
 * reference. Parsing runs parseFrom, then Builder.mergeFrom(CodedInputStream), which dispatches on
 * wire tags, then buildParsed. writeTo and getSerializedSize walk the set fields in field-number
 * order and append preserved unknown fields.
 */
package se.zalvivex.boostermanagement.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Top-level message: field 1 is an optional int32 and field 2 a repeated Booster; it has no
 * required field of its own, so it counts as initialized exactly when every contained Booster is.
 */
public final class ReportBoosterNetwork extends GeneratedMessage {
  /**
   * Private so that instances come only from the shared default instance or from a Builder, which
   * is the only code that writes the private fields.
   */
  private ReportBoosterNetwork() {}

  /**
   * Shared instance with every field unset; getDefaultInstance returns it and Builder.mergeFrom
   * compares against it by identity to skip an empty merge.
   */
  private static final ReportBoosterNetwork defaultInstance__ = new ReportBoosterNetwork();
  /**
   * Presence flag for nextEventId declared further down; it lets an explicitly set 0 be told apart
   * from an unset field, and only Builder.setNextEventId and clearNextEventId change it.
   */
  private boolean nextEventIdSet;

  public static ReportBoosterNetwork getDefaultInstance() {
    return defaultInstance__;
  }

  @Override
  public final ReportBoosterNetwork getDefaultInstanceForType() {
    return defaultInstance__;
  }

  /**
   * The descriptor and the accessor table below are static fields of BoosterManagement; the base
   * class uses them for reflective field access, so they must describe the same fields this class
   * reads and writes.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return BoosterManagement.reportBoosterNetworkDescriptor__;
  }

  @Override
  protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return BoosterManagement.reportBoosterNetworkFieldAccessorTable__;
  }

  /**
   * Nested message with one required string (field 1) and fields 2 to 16; it counts as initialized
   * only when name is set and every PeerBooster in peers is initialized.
   */
  public static final class Booster extends GeneratedMessage {
    private Booster() {}

    private static final Booster defaultInstance__ = new Booster();
    /**
     * Presence flag for name; each XSet flag in this class sits on the line after the previous
     * field, and only the Builder setters and clearers change it.
     */
    private boolean nameSet;

    public static Booster getDefaultInstance() {
      return defaultInstance__;
    }

    @Override
    public final Booster getDefaultInstanceForType() {
      return defaultInstance__;
    }

    public static final Descriptors.Descriptor getDescriptor() {
      return BoosterManagement.boosterDescriptor__;
    }

    @Override
    protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.boosterFieldAccessorTable__;
    }

    /**
     * Contact sub-message with three optional strings in fields 1 to 3; with nothing required,
     * isInitialized is always true and build() never throws for it.
     */
    public static final class POC extends GeneratedMessage {
      private POC() {}

      private static final POC defaultInstance__ = new POC();
      /**
       * Each of the three presence flags is set by the matching Builder setter and reset by the
       * clearer; writeTo and getSerializedSize emit only flagged fields.
       */
      private boolean nameSet;

      public static POC getDefaultInstance() {
        return defaultInstance__;
      }

      @Override
      public final POC getDefaultInstanceForType() {
        return defaultInstance__;
      }

      public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.pocDescriptor__;
      }

      @Override
      protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.pocFieldAccessorTable__;
      }

      /**
       * Starts as "" so getName never returns null for an unset field; callers use hasName to tell
       * unset from an explicitly set empty string.
       */
      private String name = "";
      private boolean phoneSet;

      public final boolean hasName() { return nameSet; }
      public final String getName() { return name; }

      private String phone = "";
      private boolean emailSet;

      public final boolean hasPhone() { return phoneSet; }
      public final String getPhone() { return phone; }

      private String email = "";

      public final boolean hasEmail() { return emailSet; }
      public final String getEmail() { return email; }

      @Override
      public final boolean isInitialized() {
        // No field is required, so any combination of set and unset fields is a complete message.
        return true;
      }

      @Override
      public final void writeTo(final CodedOutputStream output__) throws IOException {
        // Only set fields are written, in field-number order; a set empty string still produces a
        // record with tag 10 and length 0.
        if (hasName()) output__.writeString(1, getName());
        if (hasPhone()) output__.writeString(2, getPhone());
        if (hasEmail()) output__.writeString(3, getEmail());

        // Unknown fields kept from parsing are written last, so bytes with unrecognized fields
        // survive a parse and re-serialize round trip.
        getUnknownFields().writeTo(output__);
      }

      /**
       * -1 means not yet computed; the cached value is reused because a built message is no longer
       * reachable through its builder's setters.
       */
      private int memoizedSize = -1;

      @Override
      public final int getSerializedSize() {
        if (memoizedSize != -1) return memoizedSize;

        // Example: only name "abc" set gives 1 tag byte + 1 length byte + 3 data bytes = 5, plus
        // the unknown-field size.
        int size__ = 0;
        if (hasName()) size__ += CodedOutputStream.computeStringSize(1, getName());
        if (hasPhone()) size__ += CodedOutputStream.computeStringSize(2, getPhone());
        if (hasEmail()) size__ += CodedOutputStream.computeStringSize(3, getEmail());

        size__ += getUnknownFields().getSerializedSize();

        memoizedSize = size__;
        return memoizedSize;
      }

      /**
       * Every parseFrom overload creates a fresh Builder, merges the input through the tag loop
       * below, then calls buildParsed, so a missing required field surfaces as
       * InvalidProtocolBufferException; for POC that check always passes.
       */
      public static POC parseFrom(final ByteString data__) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__).buildParsed();
      }

      /**
       * The registry is passed down to parseUnknownField for each tag not matched in the switch.
       */
      public static POC parseFrom(final ByteString data__, final ExtensionRegistry extensionRegistry__)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
      }

      public static POC parseFrom(final byte[] data__) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__).buildParsed();
      }

      public static POC parseFrom(final byte[] data__, final ExtensionRegistry extensionRegistry__)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
      }

      public static POC parseFrom(final InputStream input__) throws IOException {
        return newBuilder().mergeFrom(input__).buildParsed();
      }

      public static POC parseFrom(final InputStream input__, final ExtensionRegistry extensionRegistry__)
          throws IOException {
        return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
      }

      public static POC parseFrom(final CodedInputStream input__) throws IOException {
        return newBuilder().mergeFrom(input__).buildParsed();
      }

      public static POC parseFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
          throws IOException {
        return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
      }

      public static POC.Builder newBuilder() {
        return new POC.Builder();
      }

      @Override
      public final POC.Builder newBuilderForType() {
        return new POC.Builder();
      }

      /**
       * Copies only the prototype's set fields and unknown fields into a new builder, so later
       * setters never touch the prototype.
       */
      public static POC.Builder newBuilder(final POC prototype__) {
        return new POC.Builder().mergeFrom(prototype__);
      }

      /**
       * Builder that mutates one POC instance in place; all getters read that instance, and after
       * build() or buildPartial() the builder holds null until clear() is called.
       */
      public static final class Builder extends GeneratedMessage.Builder<POC.Builder> {
        /**
         * The message under construction; buildPartial hands this exact object to the caller and
         * sets the field to null.
         */
        POC result = new POC();

        private Builder() {}

        @Override
        public final POC.Builder clear() {
          // Replaces the instance rather than resetting flags, which also makes the builder usable
          // again after a build.
          result = new POC();
          return this;
        }

        @Override
        public final POC.Builder clone() {
          // The copy gets its own result; result is never the shared default instance, so
          // mergeFrom always copies the fields rather than taking the identity shortcut.
          return new POC.Builder().mergeFrom(result);
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
          return POC.getDescriptor();
        }

        @Override
        public final POC getDefaultInstanceForType() {
          return POC.getDefaultInstance();
        }

        @Override
        public final POC build() {
          // Checks required fields before handing out the instance; for POC this always passes.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result);
          }
          return buildPartial();
        }

        // Like build(), but reports missing required fields as a parse error.
        private POC buildParsed() throws InvalidProtocolBufferException {
          // Same check as build(), but converted to the checked parse exception that the parseFrom
          // overloads declare.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
          }
          return buildPartial();
        }

        @Override
        public final POC buildPartial() {
          // No copy is made: the returned object is the one the setters wrote to, and nulling the
          // field keeps later setter calls from changing it.
          POC returnMe__ = result;
          result = null;
          return returnMe__;
        }

        @Override
        public final POC.Builder mergeFrom(final Message other__) {
          // A POC argument goes to the typed merge below; any other Message is handed to the
          // base-class merge.
          if (other__ instanceof POC) {
            return mergeFrom((POC) other__);
          }
          super.mergeFrom(other__);
          return this;
        }

        public final POC.Builder mergeFrom(final POC other__) {
          // Identity shortcut: the shared default has nothing set, so merging it would change
          // nothing.
          if (other__ == POC.getDefaultInstance()) return this;
          // Set fields in other overwrite the builder's values; fields unset in other keep
          // whatever the builder already holds.
          if (other__.hasName()) setName(other__.getName());
          if (other__.hasPhone()) setPhone(other__.getPhone());
          if (other__.hasEmail()) setEmail(other__.getEmail());
          // Unknown fields from other are combined with the builder's own rather than replacing
          // them.
          mergeUnknownFields(other__.getUnknownFields());
          return this;
        }

        @Override
        public final POC.Builder mergeFrom(final CodedInputStream input__) throws IOException {
          // Without a registry argument parsing uses the empty registry, so no extensions are
          // recognized.
          return mergeFrom(input__, ExtensionRegistry.getEmptyRegistry());
        }

        @Override
        public final POC.Builder mergeFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
            throws IOException {
          // Starts from the builder's existing unknown fields so that parsing into a non-empty
          // builder accumulates instead of dropping earlier ones.
          UnknownFieldSet.Builder unknownFields__ = UnknownFieldSet.newBuilder(getUnknownFields());
          while (true) {
            // readTag returns 0 at the end of the input, which ends the loop through case 0.
            final int tag__ = input__.readTag();
            switch (tag__) {
              // Unknown fields collected during the loop are stored only when parsing stops, on
              // both exit paths.
              case 0:
                setUnknownFields(unknownFields__.build());
                return this;

              // Handles every tag not listed below, whatever its position in the switch;
              // parseUnknownField stores the field and returns false when the tag ends a group,
              // which ends this message.
              default:
                if (!parseUnknownField(input__, unknownFields__, extensionRegistry__, tag__)) {
                  setUnknownFields(unknownFields__.build());
                  return this;
                }
                break;

              // A tag is the field number shifted left by three, ORed with the wire type: 10 = 1
              // << 3 | 2 (length-delimited), 18 is field 2 and 26 is field 3.
              case 10:
                // A field repeated in the input is overwritten, so the last occurrence wins.
                setName(input__.readString());
                break;

              case 18:
                setPhone(input__.readString());
                break;

              case 26:
                setEmail(input__.readString());
                break;
            }
          }
        }

        public final boolean hasName() { return result.hasName(); }
        public final String getName() { return result.getName(); }
        /**
         * Marks the field present even for "" so that it is serialized; the value is stored as
         * given.
         */
        public final POC.Builder setName(String value__) {
          result.nameSet = true;
          result.name = value__;
          return this;
        }
        /**
         * Restores both the flag and the "" default so the field is neither written nor reported
         * by hasName.
         */
        public final POC.Builder clearName() {
          result.nameSet = false;
          result.name = "";
          return this;
        }

        public final boolean hasPhone() { return result.hasPhone(); }
        public final String getPhone() { return result.getPhone(); }
        public final POC.Builder setPhone(String value__) {
          result.phoneSet = true;
          result.phone = value__;
          return this;
        }
        public final POC.Builder clearPhone() {
          result.phoneSet = false;
          result.phone = "";
          return this;
        }

        public final boolean hasEmail() { return result.hasEmail(); }
        public final String getEmail() { return result.getEmail(); }
        public final POC.Builder setEmail(String value__) {
          result.emailSet = true;
          result.email = value__;
          return this;
        }
        public final POC.Builder clearEmail() {
          result.emailSet = false;
          result.email = "";
          return this;
        }

        @Override
        protected final GeneratedMessage internalGetResult() {
          return result;
        }
      }
    }

    /**
     * Nested message with a required string in field 1 and an optional string in field 2.
     */
    public static final class PeerBooster extends GeneratedMessage {
      private PeerBooster() {}

      private static final PeerBooster defaultInstance__ = new PeerBooster();
      private boolean nameSet;

      public static PeerBooster getDefaultInstance() {
        return defaultInstance__;
      }

      @Override
      public final PeerBooster getDefaultInstanceForType() {
        return defaultInstance__;
      }

      public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.peerBoosterDescriptor__;
      }

      @Override
      protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.peerBoosterFieldAccessorTable__;
      }

      private String name = "";
      private boolean addressSet;

      public final boolean hasName() { return nameSet; }
      public final String getName() { return name; }

      private String address = "";

      public final boolean hasAddress() { return addressSet; }
      public final String getAddress() { return address; }

      @Override
      public final boolean isInitialized() {
        // A missing name makes build() throw UninitializedMessageException and parseFrom throw
        // InvalidProtocolBufferException, and it also makes any Booster holding this peer
        // uninitialized.
        if (!nameSet) return false;

        return true;
      }

      @Override
      public final void writeTo(final CodedOutputStream output__) throws IOException {
        // Written in field order, set fields only; a peer built with buildPartial and no name
        // writes just its address.
        if (hasName()) output__.writeString(1, getName());
        if (hasAddress()) output__.writeString(2, getAddress());

        getUnknownFields().writeTo(output__);
      }

      /**
       * -1 marks the size as not computed yet; the first call stores the sum and later calls
       * return it.
       */
      private int memoizedSize = -1;

      @Override
      public final int getSerializedSize() {
        if (memoizedSize != -1) return memoizedSize;

        // Example: name "p1" and address "x" give (1 + 1 + 2) + (1 + 1 + 1) = 7 bytes before
        // unknown fields.
        int size__ = 0;
        if (hasName()) size__ += CodedOutputStream.computeStringSize(1, getName());
        if (hasAddress()) size__ += CodedOutputStream.computeStringSize(2, getAddress());

        size__ += getUnknownFields().getSerializedSize();

        memoizedSize = size__;
        return memoizedSize;
      }

      /**
       * Each overload parses into a fresh Builder and ends with buildParsed, so input lacking
       * field 1 is rejected with InvalidProtocolBufferException.
       */
      public static PeerBooster parseFrom(final ByteString data__) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__).buildParsed();
      }

      public static PeerBooster parseFrom(final ByteString data__, final ExtensionRegistry extensionRegistry__)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
      }

      public static PeerBooster parseFrom(final byte[] data__) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__).buildParsed();
      }

      public static PeerBooster parseFrom(final byte[] data__, final ExtensionRegistry extensionRegistry__)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
      }

      public static PeerBooster parseFrom(final InputStream input__) throws IOException {
        return newBuilder().mergeFrom(input__).buildParsed();
      }

      public static PeerBooster parseFrom(final InputStream input__, final ExtensionRegistry extensionRegistry__)
          throws IOException {
        return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
      }

      public static PeerBooster parseFrom(final CodedInputStream input__) throws IOException {
        return newBuilder().mergeFrom(input__).buildParsed();
      }

      public static PeerBooster parseFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
          throws IOException {
        return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
      }

      public static PeerBooster.Builder newBuilder() {
        return new PeerBooster.Builder();
      }

      @Override
      public final PeerBooster.Builder newBuilderForType() {
        return new PeerBooster.Builder();
      }

      public static PeerBooster.Builder newBuilder(final PeerBooster prototype__) {
        return new PeerBooster.Builder().mergeFrom(prototype__);
      }

      /**
       * Same build protocol as POC.Builder: setters write into result, and build or buildPartial
       * hands it out and leaves null behind.
       */
      public static final class Builder extends GeneratedMessage.Builder<PeerBooster.Builder> {
        PeerBooster result = new PeerBooster();

        private Builder() {}

        @Override
        public final PeerBooster.Builder clear() {
          // Fresh instance, so both presence flags are false again and a consumed builder can be
          // reused.
          result = new PeerBooster();
          return this;
        }

        @Override
        public final PeerBooster.Builder clone() {
          // Copies the current values into a separate builder; later setters on either builder do
          // not affect the other.
          return new PeerBooster.Builder().mergeFrom(result);
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
          return PeerBooster.getDescriptor();
        }

        @Override
        public final PeerBooster getDefaultInstanceForType() {
          return PeerBooster.getDefaultInstance();
        }

        @Override
        public final PeerBooster build() {
          // Throws UninitializedMessageException when name has not been set.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result);
          }
          return buildPartial();
        }

        // Like build(), but reports missing required fields as a parse error.
        private PeerBooster buildParsed() throws InvalidProtocolBufferException {
          // Same name check as build(), reported as a parse error for the parseFrom overloads.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
          }
          return buildPartial();
        }

        @Override
        public final PeerBooster buildPartial() {
          // Hands out the instance without any check, which is how nested parsing adds peers
          // before the outer required-field check runs.
          PeerBooster returnMe__ = result;
          result = null;
          return returnMe__;
        }

        @Override
        public final PeerBooster.Builder mergeFrom(final Message other__) {
          if (other__ instanceof PeerBooster) {
            return mergeFrom((PeerBooster) other__);
          }
          super.mergeFrom(other__);
          return this;
        }

        public final PeerBooster.Builder mergeFrom(final PeerBooster other__) {
          // Identity shortcut for the shared empty instance; other empty instances go through the
          // field checks with the same effect.
          if (other__ == PeerBooster.getDefaultInstance()) return this;
          // Set fields in other overwrite; unset ones leave the builder's values untouched.
          if (other__.hasName()) setName(other__.getName());
          if (other__.hasAddress()) setAddress(other__.getAddress());
          mergeUnknownFields(other__.getUnknownFields());
          return this;
        }

        @Override
        public final PeerBooster.Builder mergeFrom(final CodedInputStream input__) throws IOException {
          return mergeFrom(input__, ExtensionRegistry.getEmptyRegistry());
        }

        @Override
        public final PeerBooster.Builder mergeFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
            throws IOException {
          // Begins with the builder's current unknown fields so repeated merges keep them all.
          UnknownFieldSet.Builder unknownFields__ = UnknownFieldSet.newBuilder(getUnknownFields());
          while (true) {
            final int tag__ = input__.readTag();
            switch (tag__) {
              case 0:
                setUnknownFields(unknownFields__.build());
                return this;

              // Unmatched tags are stored as unknown fields; a false return means an end-group tag
              // closed this message.
              default:
                if (!parseUnknownField(input__, unknownFields__, extensionRegistry__, tag__)) {
                  setUnknownFields(unknownFields__.build());
                  return this;
                }
                break;

              // 10 = field 1 << 3 | wire type 2 and 18 = field 2 << 3 | 2, both length-delimited
              // strings.
              case 10:
                setName(input__.readString());
                break;

              case 18:
                setAddress(input__.readString());
                break;
            }
          }
        }

        public final boolean hasName() { return result.hasName(); }
        public final String getName() { return result.getName(); }
        /**
         * Sets the presence flag that isInitialized checks, so calling this is what lets build()
         * succeed.
         */
        public final PeerBooster.Builder setName(String value__) {
          result.nameSet = true;
          result.name = value__;
          return this;
        }
        /**
         * Unsetting name makes the builder fail build() again until a new name is set.
         */
        public final PeerBooster.Builder clearName() {
          result.nameSet = false;
          result.name = "";
          return this;
        }

        public final boolean hasAddress() { return result.hasAddress(); }
        public final String getAddress() { return result.getAddress(); }
        public final PeerBooster.Builder setAddress(String value__) {
          result.addressSet = true;
          result.address = value__;
          return this;
        }
        public final PeerBooster.Builder clearAddress() {
          result.addressSet = false;
          result.address = "";
          return this;
        }

        @Override
        protected final GeneratedMessage internalGetResult() {
          return result;
        }
      }
    }

    /**
     * Required field 1; "" until set, with nameSet deciding both initialization and whether it is
     * written.
     */
    private String name = "";
    private boolean boosterIdSet;

    public final boolean hasName() { return nameSet; }
    public final String getName() { return name; }

    /**
     * Optional int32 in field 2; 0 when unset, and hasBoosterId tells an explicit 0 from unset.
     */
    private int boosterId = 0;
    private boolean internalAddressSet;

    public final boolean hasBoosterId() { return boosterIdSet; }
    public final int getBoosterId() { return boosterId; }

    private String internalAddress = "";
    private boolean externalAddressSet;

    public final boolean hasInternalAddress() { return internalAddressSet; }
    public final String getInternalAddress() { return internalAddress; }

    private String externalAddress = "";
    private boolean allowedRangesSet;

    public final boolean hasExternalAddress() { return externalAddressSet; }
    public final String getExternalAddress() { return externalAddress; }

    private String allowedRanges = "";
    private boolean deniedRangesSet;

    public final boolean hasAllowedRanges() { return allowedRangesSet; }
    public final String getAllowedRanges() { return allowedRanges; }

    private String deniedRanges = "";
    private boolean adminSet;

    public final boolean hasDeniedRanges() { return deniedRangesSet; }
    public final String getDeniedRanges() { return deniedRanges; }

    /**
     * Unset admin reads as the shared empty POC rather than null; mergeAdmin relies on this
     * instance to decide between replacing and merging.
     */
    private POC admin = POC.getDefaultInstance();
    private boolean onlineSet;

    public final boolean hasAdmin() { return adminSet; }
    public final POC getAdmin() { return admin; }

    private boolean online = false;
    private boolean onlineSinceSet;

    public final boolean hasOnline() { return onlineSet; }
    public final boolean getOnline() { return online; }

    /**
     * Optional int64 in field 9, encoded as a varint; 0L when unset.
     */
    private long onlineSince = 0L;
    private boolean softwareVersionSet;

    public final boolean hasOnlineSince() { return onlineSinceSet; }
    public final long getOnlineSince() { return onlineSince; }

    private String softwareVersion = "";
    private boolean licenseInfoSet;

    public final boolean hasSoftwareVersion() { return softwareVersionSet; }
    public final String getSoftwareVersion() { return softwareVersion; }

    private String licenseInfo = "";
    private boolean timezoneSet;

    public final boolean hasLicenseInfo() { return licenseInfoSet; }
    public final String getLicenseInfo() { return licenseInfo; }

    private String timezone = "";

    public final boolean hasTimezone() { return timezoneSet; }
    public final String getTimezone() { return timezone; }

    /**
     * Starts as the shared immutable empty list; the Builder swaps in an ArrayList on the first
     * add, and buildPartial wraps that list as unmodifiable.
     */
    private List<PeerBooster> peers = Collections.emptyList();

    public final List<PeerBooster> getPeersList() {
      return peers;
    }
    public final int getPeersCount() { return peers.size(); }
    public final PeerBooster getPeers(int index) {
      return peers.get(index);
    }

    /**
     * Repeated strings in field 14, using the same empty-list swap as peers; capabilities has no
     * presence flag, only a count.
     */
    private List<String> capabilities = Collections.emptyList();
    private boolean securityLevelSet;

    public final List<String> getCapabilitiesList() {
      return capabilities;
    }
    public final int getCapabilitiesCount() { return capabilities.size(); }
    public final String getCapabilities(int index) {
      return capabilities.get(index);
    }

    private String securityLevel = "";
    private boolean isChildSet;

    public final boolean hasSecurityLevel() { return securityLevelSet; }
    public final String getSecurityLevel() { return securityLevel; }

    private boolean isChild = false;

    public final boolean hasIsChild() { return isChildSet; }
    public final boolean getIsChild() { return isChild; }

    @Override
    public final boolean isInitialized() {
      // Name is required and each peer must be initialized; admin is not checked because POC has
      // no required fields.
      if (!nameSet) return false;
      for (PeerBooster element : getPeersList()) {
        if (!element.isInitialized()) return false;
      }
      return true;
    }

    @Override
    public final void writeTo(final CodedOutputStream output__) throws IOException {
      // Set scalar fields go out in field-number order 1 to 12, then the repeated fields, then 15
      // and 16.
      if (hasName()) output__.writeString(1, getName());
      // writeInt32 sign-extends negatives, so a negative boosterId takes ten varint bytes.
      if (hasBoosterId()) output__.writeInt32(2, getBoosterId());
      if (hasInternalAddress()) output__.writeString(3, getInternalAddress());
      if (hasExternalAddress()) output__.writeString(4, getExternalAddress());
      if (hasAllowedRanges()) output__.writeString(5, getAllowedRanges());
      if (hasDeniedRanges()) output__.writeString(6, getDeniedRanges());
      // Written as a length-delimited record whose length comes from the admin's own
      // getSerializedSize.
      if (hasAdmin()) output__.writeMessage(7, getAdmin());
      if (hasOnline()) output__.writeBool(8, getOnline());
      if (hasOnlineSince()) output__.writeInt64(9, getOnlineSince());
      if (hasSoftwareVersion()) output__.writeString(10, getSoftwareVersion());
      if (hasLicenseInfo()) output__.writeString(11, getLicenseInfo());
      if (hasTimezone()) output__.writeString(12, getTimezone());
      // Each peer becomes its own field-13 record, in list order; an empty list writes nothing.
      for (PeerBooster element : getPeersList()) {
        output__.writeMessage(13, element);
      }
      // One field-14 record per string, repeated with the same field number, so order in the list
      // is order on the wire.
      for (String element : getCapabilitiesList()) {
        output__.writeString(14, element);
      }
      if (hasSecurityLevel()) output__.writeString(15, getSecurityLevel());
      // Field 16 is the first field whose tag, 16 << 3 = 128, needs two varint bytes.
      if (hasIsChild()) output__.writeBool(16, getIsChild());

      getUnknownFields().writeTo(output__);
    }

    /**
     * -1 marks the size as not computed; the sum is stored on the first call and reused
     * afterwards.
     */
    private int memoizedSize = -1;

    @Override
    public final int getSerializedSize() {
      if (memoizedSize != -1) return memoizedSize;

      // Example: name "b" (3 bytes) plus boosterId 7 (tag + 1 byte = 2) plus isChild true (2-byte
      // tag + 1 = 3) totals 8 before unknown fields.
      int size__ = 0;
      if (hasName()) size__ += CodedOutputStream.computeStringSize(1, getName());
      // computeInt32Size(2, -1) is 1 + 10 = 11, matching writeInt32's sign extension.
      if (hasBoosterId()) size__ += CodedOutputStream.computeInt32Size(2, getBoosterId());
      if (hasInternalAddress()) size__ += CodedOutputStream.computeStringSize(3, getInternalAddress());
      if (hasExternalAddress()) size__ += CodedOutputStream.computeStringSize(4, getExternalAddress());
      if (hasAllowedRanges()) size__ += CodedOutputStream.computeStringSize(5, getAllowedRanges());
      if (hasDeniedRanges()) size__ += CodedOutputStream.computeStringSize(6, getDeniedRanges());
      // Includes the nested size plus the tag and the length prefix, e.g. an admin of 5 bytes
      // counts 1 + 1 + 5 = 7.
      if (hasAdmin()) size__ += CodedOutputStream.computeMessageSize(7, getAdmin());
      if (hasOnline()) size__ += CodedOutputStream.computeBoolSize(8, getOnline());
      if (hasOnlineSince()) size__ += CodedOutputStream.computeInt64Size(9, getOnlineSince());
      if (hasSoftwareVersion()) size__ += CodedOutputStream.computeStringSize(10, getSoftwareVersion());
      if (hasLicenseInfo()) size__ += CodedOutputStream.computeStringSize(11, getLicenseInfo());
      if (hasTimezone()) size__ += CodedOutputStream.computeStringSize(12, getTimezone());
      // Every peer adds its own tag and length prefix; three peers of 7 bytes each add 3 × (1 + 1
      // + 7) = 27.
      for (PeerBooster element : getPeersList()) {
        size__ += CodedOutputStream.computeMessageSize(13, element);
      }
      for (String element : getCapabilitiesList()) {
        size__ += CodedOutputStream.computeStringSize(14, element);
      }
      if (hasSecurityLevel()) size__ += CodedOutputStream.computeStringSize(15, getSecurityLevel());
      if (hasIsChild()) size__ += CodedOutputStream.computeBoolSize(16, getIsChild());

      size__ += getUnknownFields().getSerializedSize();

      memoizedSize = size__;
      return memoizedSize;
    }

    /**
     * Each overload parses into a fresh Booster.Builder and calls buildParsed, so missing name or
     * an uninitialized peer becomes InvalidProtocolBufferException.
     */
    public static Booster parseFrom(final ByteString data__) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data__).buildParsed();
    }

    public static Booster parseFrom(final ByteString data__, final ExtensionRegistry extensionRegistry__)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
    }

    public static Booster parseFrom(final byte[] data__) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data__).buildParsed();
    }

    public static Booster parseFrom(final byte[] data__, final ExtensionRegistry extensionRegistry__)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
    }

    public static Booster parseFrom(final InputStream input__) throws IOException {
      return newBuilder().mergeFrom(input__).buildParsed();
    }

    public static Booster parseFrom(final InputStream input__, final ExtensionRegistry extensionRegistry__)
        throws IOException {
      return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
    }

    public static Booster parseFrom(final CodedInputStream input__) throws IOException {
      return newBuilder().mergeFrom(input__).buildParsed();
    }

    public static Booster parseFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
        throws IOException {
      return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
    }

    public static Booster.Builder newBuilder() {
      return new Booster.Builder();
    }

    @Override
    public final Booster.Builder newBuilderForType() {
      return new Booster.Builder();
    }

    public static Booster.Builder newBuilder(final Booster prototype__) {
      return new Booster.Builder().mergeFrom(prototype__);
    }

    /**
     * Builder for Booster; besides the per-field setters it owns the mutable peers and
     * capabilities lists until buildPartial freezes them.
     */
    public static final class Builder extends GeneratedMessage.Builder<Booster.Builder> {
      Booster result = new Booster();

      private Builder() {}

      @Override
      public final Booster.Builder clear() {
        // A new instance resets every flag and puts both lists back to the shared empty list.
        result = new Booster();
        return this;
      }

      @Override
      public final Booster.Builder clone() {
        // The copy appends the current lists into its own fresh lists, so adding peers to one
        // builder does not change the other.
        return new Booster.Builder().mergeFrom(result);
      }

      @Override
      public final Descriptors.Descriptor getDescriptorForType() {
        return Booster.getDescriptor();
      }

      @Override
      public final Booster getDefaultInstanceForType() {
        return Booster.getDefaultInstance();
      }

      @Override
      public final Booster build() {
        // Fails when name is unset or any peer lacks its name.
        if (!isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }

      // Like build(), but reports missing required fields as a parse error.
      private Booster buildParsed() throws InvalidProtocolBufferException {
        // Same checks as build(), raised as a parse error for the parseFrom overloads.
        if (!isInitialized()) {
          throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }

      @Override
      public final Booster buildPartial() {
        // Collections.emptyList() always returns the EMPTY_LIST instance, so an identity test
        // finds lists never added to; only lists the builder allocated are wrapped, which makes
        // the built message's lists unmodifiable.
        if (result.peers != Collections.EMPTY_LIST) {
          result.peers = Collections.unmodifiableList(result.peers);
        }
        if (result.capabilities != Collections.EMPTY_LIST) {
          result.capabilities = Collections.unmodifiableList(result.capabilities);
        }
        // The wrapped lists stay inside the returned message; nulling result stops the builder
        // from reaching the underlying ArrayLists again.
        Booster returnMe__ = result;
        result = null;
        return returnMe__;
      }

      @Override
      public final Booster.Builder mergeFrom(final Message other__) {
        // A Booster argument goes to the typed merge; any other Message is handed to the
        // base-class merge.
        if (other__ instanceof Booster) {
          return mergeFrom((Booster) other__);
        }
        super.mergeFrom(other__);
        return this;
      }

      public final Booster.Builder mergeFrom(final Booster other__) {
        // Identity shortcut for the shared empty Booster.
        if (other__ == Booster.getDefaultInstance()) return this;
        if (other__.hasName()) setName(other__.getName());
        if (other__.hasBoosterId()) setBoosterId(other__.getBoosterId());
        if (other__.hasInternalAddress()) setInternalAddress(other__.getInternalAddress());
        if (other__.hasExternalAddress()) setExternalAddress(other__.getExternalAddress());
        if (other__.hasAllowedRanges()) setAllowedRanges(other__.getAllowedRanges());
        if (other__.hasDeniedRanges()) setDeniedRanges(other__.getDeniedRanges());
        // Admin is merged field by field instead of replaced; see mergeAdmin for the rule.
        if (other__.hasAdmin()) mergeAdmin(other__.getAdmin());
        if (other__.hasOnline()) setOnline(other__.getOnline());
        if (other__.hasOnlineSince()) setOnlineSince(other__.getOnlineSince());
        if (other__.hasSoftwareVersion()) setSoftwareVersion(other__.getSoftwareVersion());
        if (other__.hasLicenseInfo()) setLicenseInfo(other__.getLicenseInfo());
        if (other__.hasTimezone()) setTimezone(other__.getTimezone());
        // Repeated fields are appended, never replaced: 2 peers in the builder plus 3 in other
        // gives 5, in that order.
        if (!other__.peers.isEmpty()) {
          // The shared empty list is immutable, so an ArrayList is put in place before addAll.
          if (result.peers.isEmpty()) {
            result.peers = new ArrayList<PeerBooster>();
          }
          result.peers.addAll(other__.peers);
        }
        if (!other__.capabilities.isEmpty()) {
          if (result.capabilities.isEmpty()) {
            result.capabilities = new ArrayList<String>();
          }
          result.capabilities.addAll(other__.capabilities);
        }
        if (other__.hasSecurityLevel()) setSecurityLevel(other__.getSecurityLevel());
        if (other__.hasIsChild()) setIsChild(other__.getIsChild());
        mergeUnknownFields(other__.getUnknownFields());
        return this;
      }

      @Override
      public final Booster.Builder mergeFrom(final CodedInputStream input__) throws IOException {
        return mergeFrom(input__, ExtensionRegistry.getEmptyRegistry());
      }

      @Override
      public final Booster.Builder mergeFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
          throws IOException {
        // Seeds the collector with the builder's current unknown fields so they survive this
        // merge.
        UnknownFieldSet.Builder unknownFields__ = UnknownFieldSet.newBuilder(getUnknownFields());
        while (true) {
          final int tag__ = input__.readTag();
          switch (tag__) {
            case 0:
              setUnknownFields(unknownFields__.build());
              return this;

            default:
              // Any tag not listed is kept as an unknown field; a false return means an end-group
              // tag closed this message.
              if (!parseUnknownField(input__, unknownFields__, extensionRegistry__, tag__)) {
                setUnknownFields(unknownFields__.build());
                return this;
              }
              break;

            // Tags are field << 3 | wire type: varint fields 2, 8, 9, 16 use type 0 (16, 64, 72,
            // 128) and string or message fields use type 2 (10, 26, 34, 42, 50, 58, 82, 90, 98,
            // 106, 114, 122).
            case 10:
              setName(input__.readString());
              break;

            case 16:
              setBoosterId(input__.readInt32());
              break;

            case 26:
              setInternalAddress(input__.readString());
              break;

            case 34:
              setExternalAddress(input__.readString());
              break;

            case 42:
              setAllowedRanges(input__.readString());
              break;

            case 50:
              setDeniedRanges(input__.readString());
              break;

            // Field 7 uses length-delimited wire type 2: 7 << 3 | 2 = 58.
            case 58:
              {
                final POC.Builder subBuilder__ = POC.newBuilder();
                // Seeding the sub-builder with the current admin makes a repeated field 7 merge
                // into the earlier value instead of replacing it.
                if (hasAdmin()) subBuilder__.mergeFrom(getAdmin());
                input__.readMessage(subBuilder__, extensionRegistry__);
                // buildPartial skips the check, which for POC could never fail anyway.
                setAdmin(subBuilder__.buildPartial());
                break;
              }

            case 64:
              setOnline(input__.readBool());
              break;

            case 72:
              setOnlineSince(input__.readInt64());
              break;

            case 82:
              setSoftwareVersion(input__.readString());
              break;

            case 90:
              setLicenseInfo(input__.readString());
              break;

            case 98:
              setTimezone(input__.readString());
              break;

            case 106:
              {
                // A fresh builder per occurrence, so every field-13 record becomes a separate list
                // element.
                final PeerBooster.Builder subBuilder__ = PeerBooster.newBuilder();
                input__.readMessage(subBuilder__, extensionRegistry__);
                // buildPartial lets a peer without a name in; the missing field is caught when
                // buildParsed checks isInitialized over all peers.
                addPeers(subBuilder__.buildPartial());
                break;
              }

            case 114:
              // Each field-14 record appends one string, so duplicates are kept.
              addCapabilities(input__.readString());
              break;

            case 122:
              setSecurityLevel(input__.readString());
              break;

            case 128:
              // Tag 128 is field 16 << 3 | 0, read with a two-byte varint tag.
              setIsChild(input__.readBool());
              break;
          }
        }
      }

      public final boolean hasName() { return result.hasName(); }
      public final String getName() { return result.getName(); }
      /**
       * Sets the flag that isInitialized requires; without it build() and buildParsed fail.
       */
      public final Booster.Builder setName(String value__) {
        result.nameSet = true;
        result.name = value__;
        return this;
      }
      public final Booster.Builder clearName() {
        result.nameSet = false;
        result.name = "";
        return this;
      }

      public final boolean hasBoosterId() { return result.hasBoosterId(); }
      public final int getBoosterId() { return result.getBoosterId(); }
      /**
       * Any int is stored; negative values later cost ten bytes on the wire.
       */
      public final Booster.Builder setBoosterId(int value__) {
        result.boosterIdSet = true;
        result.boosterId = value__;
        return this;
      }
      public final Booster.Builder clearBoosterId() {
        result.boosterIdSet = false;
        result.boosterId = 0;
        return this;
      }

      public final boolean hasInternalAddress() { return result.hasInternalAddress(); }
      public final String getInternalAddress() { return result.getInternalAddress(); }
      public final Booster.Builder setInternalAddress(String value__) {
        result.internalAddressSet = true;
        result.internalAddress = value__;
        return this;
      }
      public final Booster.Builder clearInternalAddress() {
        result.internalAddressSet = false;
        result.internalAddress = "";
        return this;
      }

      public final boolean hasExternalAddress() { return result.hasExternalAddress(); }
      public final String getExternalAddress() { return result.getExternalAddress(); }
      public final Booster.Builder setExternalAddress(String value__) {
        result.externalAddressSet = true;
        result.externalAddress = value__;
        return this;
      }
      public final Booster.Builder clearExternalAddress() {
        result.externalAddressSet = false;
        result.externalAddress = "";
        return this;
      }

      public final boolean hasAllowedRanges() { return result.hasAllowedRanges(); }
      public final String getAllowedRanges() { return result.getAllowedRanges(); }
      public final Booster.Builder setAllowedRanges(String value__) {
        result.allowedRangesSet = true;
        result.allowedRanges = value__;
        return this;
      }
      public final Booster.Builder clearAllowedRanges() {
        result.allowedRangesSet = false;
        result.allowedRanges = "";
        return this;
      }

      public final boolean hasDeniedRanges() { return result.hasDeniedRanges(); }
      public final String getDeniedRanges() { return result.getDeniedRanges(); }
      public final Booster.Builder setDeniedRanges(String value__) {
        result.deniedRangesSet = true;
        result.deniedRanges = value__;
        return this;
      }
      public final Booster.Builder clearDeniedRanges() {
        result.deniedRangesSet = false;
        result.deniedRanges = "";
        return this;
      }

      public final boolean hasAdmin() { return result.hasAdmin(); }
      public final POC getAdmin() { return result.getAdmin(); }
      /**
       * Replaces admin wholesale, unlike mergeAdmin, and marks it present.
       */
      public final Booster.Builder setAdmin(POC value__) {
        result.adminSet = true;
        result.admin = value__;
        return this;
      }
      /**
       * Calls build() on the given builder, which consumes that builder's own result.
       */
      public final Booster.Builder setAdmin(POC.Builder builderForValue__) {
        result.adminSet = true;
        result.admin = builderForValue__.build();
        return this;
      }
      public final Booster.Builder mergeAdmin(POC value__) {
        // Merges only when an admin is present and is not the shared default; otherwise the given
        // value simply replaces the empty one.
        if (result.hasAdmin() && result.admin != POC.getDefaultInstance()) {
          // Set fields of value win per field: existing name "a" and phone "1" merged with a value
          // holding only phone "2" gives name "a" and phone "2".
          result.admin = POC.newBuilder(result.admin).mergeFrom(value__).buildPartial();
        } else {
          result.admin = value__;
        }
        // Marked present even when value is the empty default, so an admin record is still
        // written.
        result.adminSet = true;
        return this;
      }
      public final Booster.Builder clearAdmin() {
        // Resets to the shared default so a later mergeAdmin replaces instead of merging.
        result.adminSet = false;
        result.admin = POC.getDefaultInstance();
        return this;
      }

      public final boolean hasOnline() { return result.hasOnline(); }
      public final boolean getOnline() { return result.getOnline(); }
      public final Booster.Builder setOnline(boolean value__) {
        result.onlineSet = true;
        result.online = value__;
        return this;
      }
      public final Booster.Builder clearOnline() {
        result.onlineSet = false;
        result.online = false;
        return this;
      }

      public final boolean hasOnlineSince() { return result.hasOnlineSince(); }
      public final long getOnlineSince() { return result.getOnlineSince(); }
      /**
       * The long is stored as given; writeInt64 later encodes it as a varint.
       */
      public final Booster.Builder setOnlineSince(long value__) {
        result.onlineSinceSet = true;
        result.onlineSince = value__;
        return this;
      }
      public final Booster.Builder clearOnlineSince() {
        result.onlineSinceSet = false;
        result.onlineSince = 0L;
        return this;
      }

      public final boolean hasSoftwareVersion() { return result.hasSoftwareVersion(); }
      public final String getSoftwareVersion() { return result.getSoftwareVersion(); }
      public final Booster.Builder setSoftwareVersion(String value__) {
        result.softwareVersionSet = true;
        result.softwareVersion = value__;
        return this;
      }
      public final Booster.Builder clearSoftwareVersion() {
        result.softwareVersionSet = false;
        result.softwareVersion = "";
        return this;
      }

      public final boolean hasLicenseInfo() { return result.hasLicenseInfo(); }
      public final String getLicenseInfo() { return result.getLicenseInfo(); }
      public final Booster.Builder setLicenseInfo(String value__) {
        result.licenseInfoSet = true;
        result.licenseInfo = value__;
        return this;
      }
      public final Booster.Builder clearLicenseInfo() {
        result.licenseInfoSet = false;
        result.licenseInfo = "";
        return this;
      }

      public final boolean hasTimezone() { return result.hasTimezone(); }
      public final String getTimezone() { return result.getTimezone(); }
      public final Booster.Builder setTimezone(String value__) {
        result.timezoneSet = true;
        result.timezone = value__;
        return this;
      }
      public final Booster.Builder clearTimezone() {
        result.timezoneSet = false;
        result.timezone = "";
        return this;
      }

      public final List<PeerBooster> getPeersList() {
        // Returns a read-only view of the live list, so later addPeers calls show through an
        // earlier returned view.
        return Collections.unmodifiableList(result.peers);
      }
      public final int getPeersCount() { return result.getPeersCount(); }
      public final PeerBooster getPeers(int index) {
        return result.getPeers(index);
      }
      /**
       * Only replaces an existing element: the index must be below getPeersCount(), otherwise the
       * list's set call throws.
       */
      public final Booster.Builder setPeers(int index, PeerBooster value__) {
        result.peers.set(index, value__);
        return this;
      }
      public final Booster.Builder setPeers(int index, PeerBooster.Builder builderForValue__) {
        // Calls build() on the given builder, so a peer without a name throws here instead of
        // being stored.
        result.peers.set(index, builderForValue__.build());
        return this;
      }
      public final Booster.Builder addPeers(PeerBooster value__) {
        // Swaps the shared immutable empty list for an ArrayList before the first add.
        if (result.peers.isEmpty()) {
          result.peers = new ArrayList<PeerBooster>();
        }
        result.peers.add(value__);
        return this;
      }
      public final Booster.Builder addPeers(PeerBooster.Builder builderForValue__) {
        if (result.peers.isEmpty()) {
          result.peers = new ArrayList<PeerBooster>();
        }
        result.peers.add(builderForValue__.build());
        return this;
      }
      /**
       * Allocates the list when empty, then lets the base-class helper copy the elements in
       * iteration order.
       */
      public final Booster.Builder addAllPeers(final Iterable<? extends PeerBooster> list__) {
        if (result.peers.isEmpty()) {
          result.peers = new ArrayList<PeerBooster>();
        }
        super.addAll(list__, result.peers);
        return this;
      }
      public final Booster.Builder clearPeers() {
        // Back to the shared empty list, so buildPartial skips wrapping and writeTo emits no
        // field-13 records.
        result.peers = Collections.emptyList();
        return this;
      }

      public final List<String> getCapabilitiesList() {
        // Read-only view of the live capabilities list, reflecting later adds.
        return Collections.unmodifiableList(result.capabilities);
      }
      public final int getCapabilitiesCount() { return result.getCapabilitiesCount(); }
      public final String getCapabilities(int index) {
        return result.getCapabilities(index);
      }
      /**
       * Replaces an existing string only; the index must be below getCapabilitiesCount().
       */
      public final Booster.Builder setCapabilities(int index, String value__) {
        result.capabilities.set(index, value__);
        return this;
      }
      public final Booster.Builder addCapabilities(String value__) {
        // Same empty-list swap as addPeers before the first add.
        if (result.capabilities.isEmpty()) {
          result.capabilities = new ArrayList<String>();
        }
        result.capabilities.add(value__);
        return this;
      }
      public final Booster.Builder addAllCapabilities(final Iterable<? extends String> list__) {
        if (result.capabilities.isEmpty()) {
          result.capabilities = new ArrayList<String>();
        }
        // Appends every element of the iterable after the current ones.
        super.addAll(list__, result.capabilities);
        return this;
      }
      public final Booster.Builder clearCapabilities() {
        // Restores the shared empty list; buildPartial then leaves it unwrapped.
        result.capabilities = Collections.emptyList();
        return this;
      }

      public final boolean hasSecurityLevel() { return result.hasSecurityLevel(); }
      public final String getSecurityLevel() { return result.getSecurityLevel(); }
      public final Booster.Builder setSecurityLevel(String value__) {
        result.securityLevelSet = true;
        result.securityLevel = value__;
        return this;
      }
      public final Booster.Builder clearSecurityLevel() {
        result.securityLevelSet = false;
        result.securityLevel = "";
        return this;
      }

      public final boolean hasIsChild() { return result.hasIsChild(); }
      public final boolean getIsChild() { return result.getIsChild(); }
      public final Booster.Builder setIsChild(boolean value__) {
        // Sets the flag so field 16 is written even when the value is false.
        result.isChildSet = true;
        result.isChild = value__;
        return this;
      }
      public final Booster.Builder clearIsChild() {
        result.isChildSet = false;
        result.isChild = false;
        return this;
      }

      @Override
      protected final GeneratedMessage internalGetResult() {
        return result;
      }
    }
  }

  /**
   * Optional int32 in field 1; its presence flag is declared near the top of the class.
   */
  private int nextEventId = 0;

  public final boolean hasNextEventId() { return nextEventIdSet; }
  public final int getNextEventId() { return nextEventId; }

  /**
   * Starts as the shared empty list; Builder.addBoosters swaps in an ArrayList and buildPartial
   * wraps it as unmodifiable.
   */
  private List<Booster> boosters = Collections.emptyList();

  public final List<Booster> getBoostersList() {
    return boosters;
  }
  public final int getBoostersCount() { return boosters.size(); }
  public final Booster getBoosters(int index) {
    return boosters.get(index);
  }

  @Override
  public final boolean isInitialized() {
    // With no required field of its own, this only fails when some Booster lacks its name or has a
    // peer without one.
    for (Booster element : getBoostersList()) {
      if (!element.isInitialized()) return false;
    }
    return true;
  }

  @Override
  public final void writeTo(final CodedOutputStream output__) throws IOException {
    // Field 1 first, then one field-2 record per booster in list order, then unknown fields.
    if (hasNextEventId()) output__.writeInt32(1, getNextEventId());
    for (Booster element : getBoostersList()) {
      output__.writeMessage(2, element);
    }

    getUnknownFields().writeTo(output__);
  }

  /**
   * -1 marks the size as not computed yet; the first call stores the total.
   */
  private int memoizedSize = -1;

  @Override
  public final int getSerializedSize() {
    if (memoizedSize != -1) return memoizedSize;

    // Example: nextEventId 5 (tag + 1 byte = 2) plus one booster with only name "a" (3 bytes,
    // framed as 1 + 1 + 3 = 5) totals 7.
    int size__ = 0;
    if (hasNextEventId()) size__ += CodedOutputStream.computeInt32Size(1, getNextEventId());
    for (Booster element : getBoostersList()) {
      size__ += CodedOutputStream.computeMessageSize(2, element);
    }

    size__ += getUnknownFields().getSerializedSize();

    memoizedSize = size__;
    return memoizedSize;
  }

  /**
   * Each overload parses into a fresh Builder and ends with buildParsed, so any uninitialized
   * Booster inside makes the whole parse fail with InvalidProtocolBufferException.
   */
  public static ReportBoosterNetwork parseFrom(final ByteString data__) throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final ByteString data__, final ExtensionRegistry extensionRegistry__)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final byte[] data__) throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final byte[] data__, final ExtensionRegistry extensionRegistry__)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data__, extensionRegistry__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final InputStream input__) throws IOException {
    return newBuilder().mergeFrom(input__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final InputStream input__, final ExtensionRegistry extensionRegistry__)
      throws IOException {
    return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final CodedInputStream input__) throws IOException {
    return newBuilder().mergeFrom(input__).buildParsed();
  }

  public static ReportBoosterNetwork parseFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
      throws IOException {
    return newBuilder().mergeFrom(input__, extensionRegistry__).buildParsed();
  }

  public static ReportBoosterNetwork.Builder newBuilder() {
    return new ReportBoosterNetwork.Builder();
  }

  @Override
  public final ReportBoosterNetwork.Builder newBuilderForType() {
    return new ReportBoosterNetwork.Builder();
  }

  public static ReportBoosterNetwork.Builder newBuilder(final ReportBoosterNetwork prototype__) {
    return new ReportBoosterNetwork.Builder().mergeFrom(prototype__);
  }

  /**
   * Builder for the top-level message; it owns the boosters ArrayList until buildPartial freezes
   * it.
   */
  public static final class Builder extends GeneratedMessage.Builder<ReportBoosterNetwork.Builder> {
    ReportBoosterNetwork result = new ReportBoosterNetwork();

    private Builder() {}

    @Override
    public final ReportBoosterNetwork.Builder clear() {
      // A new instance clears the presence flag and returns the list to the shared empty list.
      result = new ReportBoosterNetwork();
      return this;
    }

    @Override
    public final ReportBoosterNetwork.Builder clone() {
      // The copy appends the current boosters into its own list, so later changes stay separate.
      return new ReportBoosterNetwork.Builder().mergeFrom(result);
    }

    @Override
    public final Descriptors.Descriptor getDescriptorForType() {
      return ReportBoosterNetwork.getDescriptor();
    }

    @Override
    public final ReportBoosterNetwork getDefaultInstanceForType() {
      return ReportBoosterNetwork.getDefaultInstance();
    }

    @Override
    public final ReportBoosterNetwork build() {
      // Fails if any contained Booster is uninitialized.
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }

    // Like build(), but reports missing required fields as a parse error.
    private ReportBoosterNetwork buildParsed() throws InvalidProtocolBufferException {
      // Same check as build(), reported as a parse error for the parseFrom overloads.
      if (!isInitialized()) {
        throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    @Override
    public final ReportBoosterNetwork buildPartial() {
      // The identity test with the shared empty list skips wrapping when no booster was ever
      // added; otherwise the list is frozen.
      if (result.boosters != Collections.EMPTY_LIST) {
        result.boosters = Collections.unmodifiableList(result.boosters);
      }
      ReportBoosterNetwork returnMe__ = result;
      result = null;
      return returnMe__;
    }

    @Override
    public final ReportBoosterNetwork.Builder mergeFrom(final Message other__) {
      // A ReportBoosterNetwork argument goes to the typed merge; other Messages are handed to the
      // base-class merge.
      if (other__ instanceof ReportBoosterNetwork) {
        return mergeFrom((ReportBoosterNetwork) other__);
      }
      super.mergeFrom(other__);
      return this;
    }

    public final ReportBoosterNetwork.Builder mergeFrom(final ReportBoosterNetwork other__) {
      // Identity shortcut for the shared empty instance.
      if (other__ == ReportBoosterNetwork.getDefaultInstance()) return this;
      if (other__.hasNextEventId()) setNextEventId(other__.getNextEventId());
      // Boosters are appended, not merged by position: 1 existing plus 2 from other gives 3.
      if (!other__.boosters.isEmpty()) {
        if (result.boosters.isEmpty()) {
          result.boosters = new ArrayList<Booster>();
        }
        result.boosters.addAll(other__.boosters);
      }
      mergeUnknownFields(other__.getUnknownFields());
      return this;
    }

    @Override
    public final ReportBoosterNetwork.Builder mergeFrom(final CodedInputStream input__) throws IOException {
      return mergeFrom(input__, ExtensionRegistry.getEmptyRegistry());
    }

    @Override
    public final ReportBoosterNetwork.Builder mergeFrom(final CodedInputStream input__, final ExtensionRegistry extensionRegistry__)
        throws IOException {
      // Seeds the collector with existing unknown fields so merging several inputs keeps them all.
      UnknownFieldSet.Builder unknownFields__ = UnknownFieldSet.newBuilder(getUnknownFields());
      while (true) {
        final int tag__ = input__.readTag();
        switch (tag__) {
          case 0:
            setUnknownFields(unknownFields__.build());
            return this;

          default:
            // Unlisted tags are kept as unknown fields; a false return means an end-group tag,
            // which stops the loop.
            if (!parseUnknownField(input__, unknownFields__, extensionRegistry__, tag__)) {
              setUnknownFields(unknownFields__.build());
              return this;
            }
            break;

          // 8 = field 1 << 3 | 0 (varint) and 18 = field 2 << 3 | 2 (length-delimited).
          case 8:
            setNextEventId(input__.readInt32());
            break;

          case 18:
            {
              // One fresh Booster builder per record, so every field-2 record adds a separate
              // Booster.
              final Booster.Builder subBuilder__ = Booster.newBuilder();
              input__.readMessage(subBuilder__, extensionRegistry__);
              // buildPartial admits a Booster without a name; buildParsed catches it afterwards
              // through isInitialized.
              addBoosters(subBuilder__.buildPartial());
              break;
            }
        }
      }
    }

    public final boolean hasNextEventId() { return result.hasNextEventId(); }
    public final int getNextEventId() { return result.getNextEventId(); }
    public final ReportBoosterNetwork.Builder setNextEventId(int value__) {
      // Sets the presence flag so even 0 is written as field 1.
      result.nextEventIdSet = true;
      result.nextEventId = value__;
      return this;
    }
    public final ReportBoosterNetwork.Builder clearNextEventId() {
      result.nextEventIdSet = false;
      result.nextEventId = 0;
      return this;
    }

    public final List<Booster> getBoostersList() {
      return Collections.unmodifiableList(result.boosters);
    }
    public final int getBoostersCount() { return result.getBoostersCount(); }
    public final Booster getBoosters(int index) {
      return result.getBoosters(index);
    }
    /**
     * Replaces an existing Booster only; the index must be below getBoostersCount().
     */
    public final ReportBoosterNetwork.Builder setBoosters(int index, Booster value__) {
      result.boosters.set(index, value__);
      return this;
    }
    public final ReportBoosterNetwork.Builder setBoosters(int index, Booster.Builder builderForValue__) {
      // Calls build() on the given builder, so an uninitialized Booster throws here.
      result.boosters.set(index, builderForValue__.build());
      return this;
    }
    public final ReportBoosterNetwork.Builder addBoosters(Booster value__) {
      // Swaps the shared immutable empty list for an ArrayList before the first add.
      if (result.boosters.isEmpty()) {
        result.boosters = new ArrayList<Booster>();
      }
      result.boosters.add(value__);
      return this;
    }
    public final ReportBoosterNetwork.Builder addBoosters(Booster.Builder builderForValue__) {
      if (result.boosters.isEmpty()) {
        result.boosters = new ArrayList<Booster>();
      }
      result.boosters.add(builderForValue__.build());
      return this;
    }
    /**
     * Allocates the list when empty and appends the iterable's elements in order via the
     * base-class helper.
     */
    public final ReportBoosterNetwork.Builder addAllBoosters(final Iterable<? extends Booster> list__) {
      if (result.boosters.isEmpty()) {
        result.boosters = new ArrayList<Booster>();
      }
      super.addAll(list__, result.boosters);
      return this;
    }
    public final ReportBoosterNetwork.Builder clearBoosters() {
      // Restores the shared empty list so buildPartial skips wrapping and no field-2 records are
      // written.
      result.boosters = Collections.emptyList();
      return this;
    }

    @Override
    protected final GeneratedMessage internalGetResult() {
      return result;
    }
  }
}
