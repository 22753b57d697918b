/*
 * Defines a Protocol Buffers message that carries an optional next_event_id and a list of Booster
 * records. Each Booster nests an optional POC message and a list of PeerBooster messages,
 * alongside scalar, string and repeated string fields. Every message type pairs an instance class
 * with a Builder that writes straight into one private instance, then hands it out on build or
 * buildPartial and drops its own reference. Parsing runs newBuilder, then the tag loop in
 * mergeFrom, then buildParsed, which checks required fields from the top message down; writeTo
 * emits set fields in field-number order and then any retained unknown fields. Descriptors and
 * reflective accessor tables come from static members of BoosterManagement, so the field numbers
 * used here must agree with them.
 */
package se.zalvivex.boostermanagement.protobuf;

import java.io.IOException;
import java.io.InputStream;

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

/**
 * Top-level message: an optional int32 next_event_id plus any number of Booster entries, each
 * stored and written in insertion order.
 */
public final class ReportBoosterNetwork extends GeneratedMessage {
  // Use ReportBoosterNetwork.newBuilder() to construct.
  private ReportBoosterNetwork() {}
  
  /**
   * Shared empty instance: every has-flag is false and the list is the shared empty list.
   * mergeFrom in the Builder compares against it by identity to skip work.
   */
  private static final ReportBoosterNetwork defaultInstance = new ReportBoosterNetwork();
  public static ReportBoosterNetwork getDefaultInstance() {
    return defaultInstance;
  }
  
  @Override
  public ReportBoosterNetwork getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is owned by BoosterManagement; the field numbers hard-coded in writeTo,
    // getSerializedSize and the parse loop must match the ones it declares.
    return BoosterManagement.reportBoosterNetworkDescriptor;
  }
  
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // GeneratedMessage uses this table for reflective getField and setField, so it must describe
    // the same fields this class stores.
    return BoosterManagement.reportBoosterNetworkFieldAccessorTable;
  }
  
  /**
   * One Booster record. It has 17 fields: name is required, peers and capabilities are repeated,
   * and the remaining 14 are optional and tracked by has-flags.
   */
  public static final class Booster extends GeneratedMessage {
    // Use Booster.newBuilder() to construct.
    private Booster() {}
    
    /**
     * Empty Booster returned by getDefaultInstance; Builder.mergeFrom(Booster) returns at once
     * when handed this exact object.
     */
    private static final Booster defaultInstance = new Booster();
    public static Booster getDefaultInstance() {
      return defaultInstance;
    }
    
    @Override
    public Booster getDefaultInstanceForType() {
      // Same object as the static default, reachable through an instance for reflective callers.
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Points at the Booster descriptor held by BoosterManagement; getDescriptorForType in the
      // nested Builder returns this same value.
      return BoosterManagement.boosterDescriptor;
    }
    
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Accessor table for reflective access to Booster fields, supplied by BoosterManagement.
      return BoosterManagement.boosterFieldAccessorTable;
    }
    
    /**
     * Nested contact message with three optional strings and no required field, which is why its
     * isInitialized always returns true.
     */
    public static final class POC extends GeneratedMessage {
      // Use POC.newBuilder() to construct.
      private POC() {}
      
      /**
       * Empty POC; besides being returned by getDefaultInstance, it is the initial value of
       * Booster.admin_, and mergeAdmin tests for it by identity.
       */
      private static final POC defaultInstance = new POC();
      public static POC getDefaultInstance() {
        return defaultInstance;
      }
      
      @Override
      public POC getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      public static final Descriptors.Descriptor
          getDescriptor() {
        // Descriptor for POC, looked up from BoosterManagement like the enclosing types.
        return BoosterManagement.pocDescriptor;
      }
      
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Reflective accessor table for POC from BoosterManagement.
        return BoosterManagement.pocFieldAccessorTable;
      }
      
      // optional string name = 1;
      private boolean hasName;
      /**
       * The flag, not the value, records presence: an unset name reads as "" yet is not written,
       * while a name set to "" is flagged and serialized.
       */
      private String name_ = "";
      public boolean hasName() { return hasName; }
      public String getName() { return name_; }
      
      // optional string phone = 2;
      private boolean hasPhone;
      /**
       * Same flag and value pairing as name; getPhone returns "" whether phone is unset or
       * explicitly empty, so callers must use hasPhone to tell them apart.
       */
      private String phone_ = "";
      public boolean hasPhone() { return hasPhone; }
      public String getPhone() { return phone_; }
      
      // optional string email = 3;
      private boolean hasEmail;
      /**
       * The email value follows the same rule: only hasEmail shows whether field 3 was present on
       * the wire or set through the builder.
       */
      private String email_ = "";
      public boolean hasEmail() { return hasEmail; }
      public String getEmail() { return email_; }
      
      @Override
      public final boolean isInitialized() {
        // With no required fields there is nothing to check, so build never throws for a POC and
        // Booster.isInitialized has no need to inspect admin.
        return true;
      }
      
      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        // Only fields whose has-flag is set are emitted, in ascending field number, so an
        // untouched POC encodes to zero bytes apart from unknown fields.
        if (hasName()) {
          output.writeString(1, getName());
        }
        if (hasPhone()) {
          output.writeString(2, getPhone());
        }
        if (hasEmail()) {
          output.writeString(3, getEmail());
        }
        // Tags that were not recognized during parsing are re-emitted last, so data from unknown
        // fields survives a parse and write round trip.
        getUnknownFields().writeTo(output);
      }
      
      /**
       * -1 marks "not yet computed"; 0 cannot serve as the marker because an empty message really
       * does encode to 0 bytes.
       */
      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        // Returns the cached total on every call after the first, which holds only while the
        // fields stay unchanged; the builder drops its reference when it hands the message out.
        if (size != -1) return size;
      
        size = 0;
        if (hasName()) {
          // Each string costs one tag byte, a varint length and the UTF-8 bytes; a name of "ab"
          // adds 1 + 1 + 2 = 4.
          size += CodedOutputStream.computeStringSize(1, getName());
        }
        if (hasPhone()) {
          size += CodedOutputStream.computeStringSize(2, getPhone());
        }
        if (hasEmail()) {
          size += CodedOutputStream.computeStringSize(3, getEmail());
        }
        // Retained unknown fields add their own encoded length, matching what writeTo emits after
        // the known fields.
        size += getUnknownFields().getSerializedSize();
        // Storing the sum here lets the enclosing Booster call this repeatedly, through
        // computeMessageSize for admin, at no extra cost.
        memoizedSerializedSize = size;
        return size;
      }
      
      public static POC parseFrom(ByteString data)
          throws InvalidProtocolBufferException {
        // Every parseFrom overload follows the same three steps: fresh builder, merge the bytes,
        // then buildParsed so missing required fields surface as InvalidProtocolBufferException.
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static POC parseFrom(ByteString data,
          ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        // The registry is only forwarded to the tag loop, where it reaches parseUnknownField for
        // tags that have no case of their own.
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      public static POC parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        // Byte-array variant of the same newBuilder, mergeFrom, buildParsed sequence.
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static POC parseFrom(byte[] data,
          ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      public static POC parseFrom(InputStream input)
          throws IOException {
        // The whole stream is read as one message, up to its end, so this cannot split several
        // messages written back to back on one stream.
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static POC parseFrom(InputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      public static POC parseFrom(CodedInputStream input)
          throws IOException {
        // Reads from an existing CodedInputStream until readTag yields 0, which happens at end of
        // input or at a length limit set on the stream.
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static POC parseFrom(CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      
      /**
       * Each call yields an independent builder wrapping a new empty POC.
       */
      public static Builder newBuilder() { return new Builder(); }
      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder(POC prototype) {
        // Copies every flagged field and the unknown fields of prototype into a new builder; the
        // prototype itself is not touched.
        return newBuilder().mergeFrom(prototype);
      }
      
      /**
       * Mutable builder: setters write straight into result, and build or buildPartial then give
       * that same object away instead of copying it.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> {
        /**
         * The instance being filled in; it becomes null once handed out and is replaced by clear.
         */
        POC result = new POC();
        
        // Construct using ReportBoosterNetwork.Booster.POC.newBuilder()
        private Builder() {}
        
        @Override
        protected POC internalGetResult() {
          // The base builder reaches the message through this hook, for its isInitialized check
          // and its reflective field setters.
          return result;
        }
        
        @Override
        public Builder clear() {
          // Swapping in a new instance, rather than resetting flags, also revives a builder whose
          // result was nulled by an earlier build.
          result = new POC();
          return this;
        }
        
        @Override
        public Builder clone() {
          // Copies through mergeFrom, so the copy owns a separate result; Strings are immutable,
          // so sharing their references is harmless.
          return new Builder().mergeFrom(result);
        }
        
        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          // Same descriptor as the message class's static getDescriptor.
          return POC.getDescriptor();
        }
        
        @Override
        public POC getDefaultInstanceForType() {
          // Lets a builder hand out the empty prototype without having built anything.
          return POC.getDefaultInstance();
        }
        
        @Override
        public POC build() {
          // The base builder's isInitialized consults result, which for POC always passes, so this
          // throw cannot fire for this type.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result);
          }
          return buildPartial();
        }
        
        private POC buildParsed()
            throws InvalidProtocolBufferException {
          // Used only by parseFrom: a failed required-field check is turned into the checked
          // InvalidProtocolBufferException that parse callers already expect.
          if (!isInitialized()) {
            throw new UninitializedMessageException(
              result).asInvalidProtocolBufferException();
          }
          return buildPartial();
        }
        
        @Override
        public POC buildPartial() {
          // No validation here; the message leaves as is and result is nulled, so any later setter
          // or getter on this builder throws NullPointerException until clear is called.
          POC returnMe = result;
          result = null;
          return returnMe;
        }
        
        @Override
        public Builder mergeFrom(Message other) {
          // A same-type argument takes the typed field-by-field path below; any other Message
          // falls back to the base builder's descriptor-driven merge.
          if (other instanceof POC) {
            return mergeFrom((POC)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        public Builder mergeFrom(POC other) {
          // Identity check with the empty instance skips a merge that could not change anything.
          if (other == POC.getDefaultInstance()) return this;
          if (other.hasName()) {
            // Fields set in other overwrite ours and unset ones leave ours alone: this {name "a",
            // phone "1"} merged with other {phone "2"} gives {name "a", phone "2"}.
            setName(other.getName());
          }
          if (other.hasPhone()) {
            setPhone(other.getPhone());
          }
          if (other.hasEmail()) {
            setEmail(other.getEmail());
          }
          // Unknown fields from other are merged into this builder's set rather than replacing it.
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        @Override
        public Builder mergeFrom(CodedInputStream input)
            throws java.io.IOException {
          // With the empty registry no extensions are resolved; the loop still reads known fields
          // and keeps unknown tags.
          return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }
        
        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
          // Starts from the unknown fields already held, so parsing into a builder that was filled
          // earlier keeps what it had.
          UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder(
              this.getUnknownFields());
          while (true) {
            // Each tag packs field number and wire type as field << 3 | type; readTag returns 0 at
            // end of input, which ends the loop.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                this.setUnknownFields(unknownFields.build());
                return this;
              default: {
                // Unrecognized tags are stored by parseUnknownField; it returns false on an
                // end-group tag, and the loop then stops at that point.
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  this.setUnknownFields(unknownFields.build());
                  return this;
                }
                break;
              }
              // 10 = 1 << 3 | 2, field 1 length-delimited. A repeated occurrence simply calls
              // setName again, so the last value read wins.
              case 10: {
                setName(input.readString());
                break;
              }
              // 18 = 2 << 3 | 2, the phone string.
              case 18: {
                setPhone(input.readString());
                break;
              }
              // 26 = 3 << 3 | 2, the email string.
              case 26: {
                setEmail(input.readString());
                break;
              }
            }
          }
        }
        
        
        // optional string name = 1;
        public boolean hasName() {
          // Builder getters read through to result, so they reflect every setter call made so far.
          return result.hasName();
        }
        public String getName() {
          return result.getName();
        }
        public Builder setName(String value) {
          // Marks the field present even for "", so an explicitly empty name is still written by
          // writeTo.
          result.hasName = true;
          result.name_ = value;
          return this;
        }
        public Builder clearName() {
          result.hasName = false;
          // Restores the default "" and clears the flag, so field 1 is omitted from the output
          // again.
          result.name_ = getDefaultInstance().getName();
          return this;
        }
        
        // optional string phone = 2;
        public boolean hasPhone() {
          return result.hasPhone();
        }
        public String getPhone() {
          return result.getPhone();
        }
        public Builder setPhone(String value) {
          // Flag and value are written together so hasPhone and getPhone on result stay
          // consistent.
          result.hasPhone = true;
          result.phone_ = value;
          return this;
        }
        public Builder clearPhone() {
          // Clearing resets both parts; the default value is read from the shared empty instance.
          result.hasPhone = false;
          result.phone_ = getDefaultInstance().getPhone();
          return this;
        }
        
        // optional string email = 3;
        public boolean hasEmail() {
          return result.hasEmail();
        }
        public String getEmail() {
          return result.getEmail();
        }
        public Builder setEmail(String value) {
          // Email follows the same pattern: the flag is set first, then the value.
          result.hasEmail = true;
          result.email_ = value;
          return this;
        }
        public Builder clearEmail() {
          // After clearEmail, a following merge from a message that has an email sets it again.
          result.hasEmail = false;
          result.email_ = getDefaultInstance().getEmail();
          return this;
        }
      }
    }
    
    /**
     * Peer entry inside a Booster: a required name and an optional address. A message lacking name
     * fails isInitialized, and so does the Booster that holds it.
     */
    public static final class PeerBooster extends GeneratedMessage {
      // Use PeerBooster.newBuilder() to construct.
      private PeerBooster() {}
      
      /**
       * Empty PeerBooster; it has no name, so this instance itself reports isInitialized false.
       */
      private static final PeerBooster defaultInstance = new PeerBooster();
      public static PeerBooster getDefaultInstance() {
        return defaultInstance;
      }
      
      @Override
      public PeerBooster getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      public static final Descriptors.Descriptor
          getDescriptor() {
        // Descriptor for PeerBooster from BoosterManagement.
        return BoosterManagement.peerBoosterDescriptor;
      }
      
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Reflective accessor table for PeerBooster.
        return BoosterManagement.peerBoosterFieldAccessorTable;
      }
      
      // required string name = 1;
      private boolean hasName;
      /**
       * Required on the wire, but stored with the same flag and value pair as optional fields;
       * enforcement happens only in isInitialized.
       */
      private String name_ = "";
      public boolean hasName() { return hasName; }
      public String getName() { return name_; }
      
      // optional string address = 2;
      private boolean hasAddress;
      /**
       * Optional address, "" when absent; presence is only visible through hasAddress.
       */
      private String address_ = "";
      public boolean hasAddress() { return hasAddress; }
      public String getAddress() { return address_; }
      
      @Override
      public final boolean isInitialized() {
        // Example: a peer built with only an address returns false here, which makes
        // Booster.isInitialized and then ReportBoosterNetwork.isInitialized false as well.
        if (!hasName) return false;
        return true;
      }
      
      @Override
      public void writeTo(CodedOutputStream output)
                          throws java.io.IOException {
        // The guard is still needed because buildPartial and the parse loop can produce a peer
        // without a name, and writing then just omits field 1.
        if (hasName()) {
          output.writeString(1, getName());
        }
        if (hasAddress()) {
          output.writeString(2, getAddress());
        }
        getUnknownFields().writeTo(output);
      }
      
      /**
       * Per-instance size cache with the same -1 sentinel as POC.
       */
      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (hasName()) {
          // Contributes tag, length and bytes of the name; unset fields add nothing.
          size += CodedOutputStream.computeStringSize(1, getName());
        }
        if (hasAddress()) {
          size += CodedOutputStream.computeStringSize(2, getAddress());
        }
        // Unknown-field bytes are included so the result equals what writeTo produces.
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      public static PeerBooster parseFrom(ByteString data)
          throws InvalidProtocolBufferException {
        // A top-level parse of a peer alone still rejects input with no name, through buildParsed.
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static PeerBooster parseFrom(ByteString data,
          ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      public static PeerBooster parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static PeerBooster parseFrom(byte[] data,
          ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      public static PeerBooster parseFrom(InputStream input)
          throws IOException {
        // Treats the entire stream as one PeerBooster.
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static PeerBooster parseFrom(InputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      public static PeerBooster parseFrom(CodedInputStream input)
          throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static PeerBooster parseFrom(CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      
      public static Builder newBuilder() { return new Builder(); }
      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder(PeerBooster prototype) {
        // Copies name, address and unknown fields from prototype into a fresh builder.
        return newBuilder().mergeFrom(prototype);
      }
      
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> {
        /**
         * Working instance; nulled on build and recreated by clear.
         */
        PeerBooster result = new PeerBooster();
        
        // Construct using Booster.PeerBooster.newBuilder()
        private Builder() {}
        
        @Override
        protected PeerBooster internalGetResult() {
          return result;
        }
        
        @Override
        public Builder clear() {
          // A new empty peer, without a name, so build fails until setName is called again.
          result = new PeerBooster();
          return this;
        }
        
        @Override
        public Builder clone() {
          // Independent copy built by merging the current result into a new builder.
          return new Builder().mergeFrom(result);
        }
        
        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return PeerBooster.getDescriptor();
        }
        
        @Override
        public PeerBooster getDefaultInstanceForType() {
          return PeerBooster.getDefaultInstance();
        }
        
        @Override
        public PeerBooster build() {
          // Throws UninitializedMessageException when name was never set; buildPartial skips this
          // check.
          if (!isInitialized()) {
            throw new UninitializedMessageException(result);
          }
          return buildPartial();
        }
        
        private PeerBooster buildParsed()
            throws InvalidProtocolBufferException {
          // Parse-only path: a missing name becomes InvalidProtocolBufferException.
          if (!isInitialized()) {
            throw new UninitializedMessageException(
              result).asInvalidProtocolBufferException();
          }
          return buildPartial();
        }
        
        @Override
        public PeerBooster buildPartial() {
          // Hands out result unchecked and unwrapped; the builder cannot touch it afterwards
          // because its reference is gone.
          PeerBooster returnMe = result;
          result = null;
          return returnMe;
        }
        
        @Override
        public Builder mergeFrom(Message other) {
          // The typed fast path applies only to PeerBooster; other message types go through the
          // reflective merge.
          if (other instanceof PeerBooster) {
            return mergeFrom((PeerBooster)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        public Builder mergeFrom(PeerBooster other) {
          // Nothing to copy from the empty instance, so the merge is skipped.
          if (other == PeerBooster.getDefaultInstance()) return this;
          // A flagged name in other replaces ours; an unflagged one keeps ours, so merging can
          // fill in a missing required name.
          if (other.hasName()) {
            setName(other.getName());
          }
          if (other.hasAddress()) {
            setAddress(other.getAddress());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        @Override
        public Builder mergeFrom(CodedInputStream input)
            throws java.io.IOException {
          // Delegates with the empty registry.
          return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }
        
        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
          // Seeds the unknown-field set with what the builder already holds.
          UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder(
              this.getUnknownFields());
          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                this.setUnknownFields(unknownFields.build());
                return this;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  this.setUnknownFields(unknownFields.build());
                  return this;
                }
                break;
              }
              // 10 = 1 << 3 | 2, the required name.
              case 10: {
                setName(input.readString());
                break;
              }
              // 18 = 2 << 3 | 2, the address; a later occurrence replaces an earlier one.
              case 18: {
                setAddress(input.readString());
                break;
              }
            }
          }
        }
        
        
        // required string name = 1;
        public boolean hasName() {
          return result.hasName();
        }
        public String getName() {
          return result.getName();
        }
        public Builder setName(String value) {
          // Setting the name is what makes this peer pass isInitialized.
          result.hasName = true;
          result.name_ = value;
          return this;
        }
        public Builder clearName() {
          // Clearing the name makes the peer uninitialized again, so build would then throw.
          result.hasName = false;
          result.name_ = getDefaultInstance().getName();
          return this;
        }
        
        // optional string address = 2;
        public boolean hasAddress() {
          return result.hasAddress();
        }
        public String getAddress() {
          return result.getAddress();
        }
        public Builder setAddress(String value) {
          // Marks address present; an empty string still counts as set.
          result.hasAddress = true;
          result.address_ = value;
          return this;
        }
        public Builder clearAddress() {
          // Resets address to "" and clears its flag.
          result.hasAddress = false;
          result.address_ = getDefaultInstance().getAddress();
          return this;
        }
      }
    }
    
    // required string name = 1;
    private boolean hasName;
    /**
     * Required identifier of the Booster; it must be flagged for build or parse to succeed.
     */
    private String name_ = "";
    public boolean hasName() { return hasName; }
    public String getName() { return name_; }
    
    // optional int32 booster_id = 2;
    private boolean hasBoosterId;
    /**
     * Unset reads as 0, the same as an explicit 0; only hasBoosterId tells them apart.
     */
    private int boosterId_ = 0;
    public boolean hasBoosterId() { return hasBoosterId; }
    public int getBoosterId() { return boosterId_; }
    
    // optional string internal_address = 3;
    private boolean hasInternalAddress;
    private String internalAddress_ = "";
    public boolean hasInternalAddress() { return hasInternalAddress; }
    public String getInternalAddress() { return internalAddress_; }
    
    // optional string external_address = 4;
    private boolean hasExternalAddress;
    private String externalAddress_ = "";
    public boolean hasExternalAddress() { return hasExternalAddress; }
    public String getExternalAddress() { return externalAddress_; }
    
    // optional string allowed_ranges = 5;
    private boolean hasAllowedRanges;
    private String allowedRanges_ = "";
    public boolean hasAllowedRanges() { return hasAllowedRanges; }
    public String getAllowedRanges() { return allowedRanges_; }
    
    // optional string denied_ranges = 6;
    private boolean hasDeniedRanges;
    private String deniedRanges_ = "";
    public boolean hasDeniedRanges() { return hasDeniedRanges; }
    public String getDeniedRanges() { return deniedRanges_; }
    
    // optional .ReportBoosterNetwork.Booster.POC admin = 7;
    private boolean hasAdmin;
    /**
     * Starts as the shared empty POC, so getAdmin never returns null even when hasAdmin is false.
     */
    private POC admin_ = POC.getDefaultInstance();
    public boolean hasAdmin() { return hasAdmin; }
    public POC getAdmin() { return admin_; }
    
    // optional bool online = 8;
    private boolean hasOnline;
    /**
     * Defaults to false, which is also what an explicit false returns; check hasOnline for
     * presence.
     */
    private boolean online_ = false;
    public boolean hasOnline() { return hasOnline; }
    public boolean getOnline() { return online_; }
    
    // optional int64 online_since = 9;
    private boolean hasOnlineSince;
    /**
     * A 64-bit value, written as int64 under field 9; 0 when unset.
     */
    private long onlineSince_ = 0L;
    public boolean hasOnlineSince() { return hasOnlineSince; }
    public long getOnlineSince() { return onlineSince_; }
    
    // optional string software_version = 10;
    private boolean hasSoftwareVersion;
    private String softwareVersion_ = "";
    public boolean hasSoftwareVersion() { return hasSoftwareVersion; }
    public String getSoftwareVersion() { return softwareVersion_; }
    
    // optional string license_info = 11;
    private boolean hasLicenseInfo;
    private String licenseInfo_ = "";
    public boolean hasLicenseInfo() { return hasLicenseInfo; }
    public String getLicenseInfo() { return licenseInfo_; }
    
    // optional string timezone = 12;
    private boolean hasTimezone;
    private String timezone_ = "";
    public boolean hasTimezone() { return hasTimezone; }
    public String getTimezone() { return timezone_; }
    
    // repeated .ReportBoosterNetwork.Booster.PeerBooster peers = 13;
    private java.util.List<PeerBooster> peers_ =
      java.util.Collections.emptyList();
    public java.util.List<PeerBooster> getPeersList() {
      // Returns the stored list itself; after buildPartial it is either an unmodifiable wrapper or
      // the shared empty list, so it cannot be changed through this getter.
      return peers_;
    }
    /**
     * 0 when no peers were added.
     */
    public int getPeersCount() { return peers_.size(); }
    public PeerBooster getPeers(int index) {
      // Throws IndexOutOfBoundsException when index is outside 0 to count - 1.
      return peers_.get(index);
    }
    
    // repeated string capabilities = 14;
    private java.util.List<String> capabilities_ =
      java.util.Collections.emptyList();
    public java.util.List<String>
        getCapabilitiesList() {
      // Same sharing rule as the peer list: the wrapped or empty list is returned as is.
      return capabilities_;
    }
    public int getCapabilitiesCount() { return capabilities_.size(); }
    public String getCapabilities(int index) {
      // Index must lie in 0 to getCapabilitiesCount() - 1.
      return capabilities_.get(index);
    }
    
    // optional string security_level = 15;
    private boolean hasSecurityLevel;
    /**
     * Optional string, "" when absent.
     */
    private String securityLevel_ = "";
    public boolean hasSecurityLevel() { return hasSecurityLevel; }
    public String getSecurityLevel() { return securityLevel_; }
    
    // optional bool is_child = 16;
    private boolean hasIsChild;
    /**
     * Optional flag; unset and false both read as false.
     */
    private boolean isChild_ = false;
    public boolean hasIsChild() { return hasIsChild; }
    public boolean getIsChild() { return isChild_; }
    
    // optional string auth_role = 17;
    private boolean hasAuthRole;
    /**
     * Optional string under field 17; hasAuthRole distinguishes absent from empty.
     */
    private String authRole_ = "";
    public boolean hasAuthRole() { return hasAuthRole; }
    public String getAuthRole() { return authRole_; }
    
    @Override
    public final boolean isInitialized() {
      // Only name and the peers are checked; admin is skipped because POC never reports itself
      // uninitialized.
      if (!hasName) return false;
      // One peer without a name is enough to fail the whole Booster; with an empty list this loop
      // passes at once.
      for (PeerBooster element : getPeersList()) {
        if (!element.isInitialized()) return false;
      }
      return true;
    }
    
    @Override
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      if (hasName()) {
        output.writeString(1, getName());
      }
      if (hasBoosterId()) {
        // int32 is written as a varint, so a negative id takes ten bytes on the wire.
        output.writeInt32(2, getBoosterId());
      }
      if (hasInternalAddress()) {
        output.writeString(3, getInternalAddress());
      }
      if (hasExternalAddress()) {
        output.writeString(4, getExternalAddress());
      }
      if (hasAllowedRanges()) {
        output.writeString(5, getAllowedRanges());
      }
      if (hasDeniedRanges()) {
        output.writeString(6, getDeniedRanges());
      }
      if (hasAdmin()) {
        // The nested POC is written length-prefixed, which calls its getSerializedSize for the
        // prefix.
        output.writeMessage(7, getAdmin());
      }
      if (hasOnline()) {
        output.writeBool(8, getOnline());
      }
      if (hasOnlineSince()) {
        output.writeInt64(9, getOnlineSince());
      }
      if (hasSoftwareVersion()) {
        output.writeString(10, getSoftwareVersion());
      }
      if (hasLicenseInfo()) {
        output.writeString(11, getLicenseInfo());
      }
      if (hasTimezone()) {
        output.writeString(12, getTimezone());
      }
      // Each peer becomes its own tag-13 record in list order; an empty list writes nothing.
      for (PeerBooster element : getPeersList()) {
        output.writeMessage(13, element);
      }
      // Each capability is a separate tag-14 string, so duplicates and order are kept exactly.
      for (String element : getCapabilitiesList()) {
        output.writeString(14, element);
      }
      if (hasSecurityLevel()) {
        output.writeString(15, getSecurityLevel());
      }
      if (hasIsChild()) {
        output.writeBool(16, getIsChild());
      }
      if (hasAuthRole()) {
        output.writeString(17, getAuthRole());
      }
      // Retained unknown fields follow all known ones.
      getUnknownFields().writeTo(output);
    }
    
    /**
     * Cached total size; -1 means not computed yet.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasName()) {
        size += CodedOutputStream.computeStringSize(1, getName());
      }
      if (hasBoosterId()) {
        // Varint cost of booster_id plus its one-byte tag; a negative value costs ten bytes.
        size += CodedOutputStream.computeInt32Size(2, getBoosterId());
      }
      if (hasInternalAddress()) {
        size += CodedOutputStream.computeStringSize(3, getInternalAddress());
      }
      if (hasExternalAddress()) {
        size += CodedOutputStream.computeStringSize(4, getExternalAddress());
      }
      if (hasAllowedRanges()) {
        size += CodedOutputStream.computeStringSize(5, getAllowedRanges());
      }
      if (hasDeniedRanges()) {
        size += CodedOutputStream.computeStringSize(6, getDeniedRanges());
      }
      if (hasAdmin()) {
        // The admin cost is the tag, a length varint and POC's own cached size.
        size += CodedOutputStream.computeMessageSize(7, getAdmin());
      }
      if (hasOnline()) {
        size += CodedOutputStream.computeBoolSize(8, getOnline());
      }
      if (hasOnlineSince()) {
        size += CodedOutputStream.computeInt64Size(9, getOnlineSince());
      }
      if (hasSoftwareVersion()) {
        size += CodedOutputStream.computeStringSize(10, getSoftwareVersion());
      }
      if (hasLicenseInfo()) {
        size += CodedOutputStream.computeStringSize(11, getLicenseInfo());
      }
      if (hasTimezone()) {
        size += CodedOutputStream.computeStringSize(12, getTimezone());
      }
      for (PeerBooster element : getPeersList()) {
        // Summed per peer, so the total grows with both the count of peers and their contents.
        size += CodedOutputStream.computeMessageSize(13, element);
      }
      for (String element : getCapabilitiesList()) {
        // Summed per string; two capabilities "a" and "bc" add 3 + 4 = 7.
        size += CodedOutputStream.computeStringSize(14, element);
      }
      if (hasSecurityLevel()) {
        size += CodedOutputStream.computeStringSize(15, getSecurityLevel());
      }
      if (hasIsChild()) {
        // A bool costs one tag byte (two here, because field 16 is above 15) and one value byte.
        size += CodedOutputStream.computeBoolSize(16, getIsChild());
      }
      if (hasAuthRole()) {
        size += CodedOutputStream.computeStringSize(17, getAuthRole());
      }
      // Includes unknown-field bytes so the total matches writeTo exactly.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static Booster parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      // Fresh builder, merge, then buildParsed, so a Booster with no name or with a nameless peer
      // is rejected.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static Booster parseFrom(ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static Booster parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static Booster parseFrom(byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static Booster parseFrom(InputStream input)
        throws IOException {
      // Reads the stream to its end as one Booster.
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static Booster parseFrom(InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static Booster parseFrom(CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static Booster parseFrom(CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Booster prototype) {
      // Copies prototype, including its lists and its admin, into a new builder.
      return newBuilder().mergeFrom(prototype);
    }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      /**
       * The Booster under construction; its list fields start as the shared empty list.
       */
      Booster result = new Booster();
      
      // Construct using ReportBoosterNetwork.Booster.newBuilder()
      private Builder() {}
      
      @Override
      protected Booster internalGetResult() {
        return result;
      }
      
      @Override
      public Builder clear() {
        // A fresh Booster with empty lists and all flags cleared; also revives the builder after a
        // build.
        result = new Booster();
        return this;
      }
      
      @Override
      public Builder clone() {
        // Because merging copies list elements into new ArrayLists, the clone's lists are separate
        // from this builder's.
        return new Builder().mergeFrom(result);
      }
      
      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return Booster.getDescriptor();
      }
      
      @Override
      public Booster getDefaultInstanceForType() {
        return Booster.getDefaultInstance();
      }
      
      @Override
      public Booster build() {
        // Fails when name is unset or any added peer lacks a name.
        if (!isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private Booster buildParsed()
          throws InvalidProtocolBufferException {
        // Parse path: the same recursive check, reported as InvalidProtocolBufferException.
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      @Override
      public Booster buildPartial() {
        // emptyList() returns the EMPTY_LIST singleton, which is already immutable; any other list
        // is a builder-owned ArrayList and gets wrapped so the finished message's list cannot be
        // changed.
        if (result.peers_ != java.util.Collections.EMPTY_LIST) {
          result.peers_ =
            java.util.Collections.unmodifiableList(result.peers_);
        }
        // Capabilities are frozen the same way; a builder that never added any leaves the shared
        // empty list in place.
        if (result.capabilities_ != java.util.Collections.EMPTY_LIST) {
          result.capabilities_ =
            java.util.Collections.unmodifiableList(result.capabilities_);
        }
        Booster returnMe = result;
        // Dropping the reference means later builder calls cannot reach the lists now wrapped
        // inside the returned message.
        result = null;
        return returnMe;
      }
      
      @Override
      public Builder mergeFrom(Message other) {
        // Typed Booster merge when possible, otherwise the base builder's reflective merge.
        if (other instanceof Booster) {
          return mergeFrom((Booster)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      public Builder mergeFrom(Booster other) {
        // Merging the empty Booster is a no-op and returns immediately.
        if (other == Booster.getDefaultInstance()) return this;
        if (other.hasName()) {
          // Flagged scalar and string fields in other overwrite ours; unflagged ones leave ours
          // alone.
          setName(other.getName());
        }
        if (other.hasBoosterId()) {
          setBoosterId(other.getBoosterId());
        }
        if (other.hasInternalAddress()) {
          setInternalAddress(other.getInternalAddress());
        }
        if (other.hasExternalAddress()) {
          setExternalAddress(other.getExternalAddress());
        }
        if (other.hasAllowedRanges()) {
          setAllowedRanges(other.getAllowedRanges());
        }
        if (other.hasDeniedRanges()) {
          setDeniedRanges(other.getDeniedRanges());
        }
        if (other.hasAdmin()) {
          // admin is merged field by field through mergeAdmin rather than replaced.
          mergeAdmin(other.getAdmin());
        }
        if (other.hasOnline()) {
          setOnline(other.getOnline());
        }
        if (other.hasOnlineSince()) {
          setOnlineSince(other.getOnlineSince());
        }
        if (other.hasSoftwareVersion()) {
          setSoftwareVersion(other.getSoftwareVersion());
        }
        if (other.hasLicenseInfo()) {
          setLicenseInfo(other.getLicenseInfo());
        }
        if (other.hasTimezone()) {
          setTimezone(other.getTimezone());
        }
        // Repeated fields append: two existing peers plus other's three give five, in that order,
        // with duplicates kept.
        if (!other.peers_.isEmpty()) {
          // The shared empty list cannot be added to, so it is swapped for a new ArrayList before
          // the first append.
          if (result.peers_.isEmpty()) {
            result.peers_ = new java.util.ArrayList<PeerBooster>();
          }
          result.peers_.addAll(other.peers_);
        }
        // Capabilities are appended the same way; other's strings follow ours.
        if (!other.capabilities_.isEmpty()) {
          if (result.capabilities_.isEmpty()) {
            result.capabilities_ = new java.util.ArrayList<String>();
          }
          result.capabilities_.addAll(other.capabilities_);
        }
        if (other.hasSecurityLevel()) {
          setSecurityLevel(other.getSecurityLevel());
        }
        if (other.hasIsChild()) {
          setIsChild(other.getIsChild());
        }
        if (other.hasAuthRole()) {
          setAuthRole(other.getAuthRole());
        }
        // Unknown fields from other are merged into this builder's set.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      @Override
      public Builder mergeFrom(CodedInputStream input)
          throws java.io.IOException {
        // Delegates with the empty registry.
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
        // Begins from the builder's current unknown fields so they are not lost.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          // readTag returns 0 at the end of the bytes, which exits the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              // Unknown tags are kept; a false return, on an end-group tag, stops parsing here.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // 10 = 1 << 3 | 2, the name string.
            case 10: {
              setName(input.readString());
              break;
            }
            // 16 = 2 << 3 | 0, booster_id read as a varint.
            case 16: {
              setBoosterId(input.readInt32());
              break;
            }
            // 26 = 3 << 3 | 2, internal_address.
            case 26: {
              setInternalAddress(input.readString());
              break;
            }
            case 34: {
              setExternalAddress(input.readString());
              break;
            }
            case 42: {
              setAllowedRanges(input.readString());
              break;
            }
            case 50: {
              setDeniedRanges(input.readString());
              break;
            }
            // 58 = 7 << 3 | 2. An existing admin is folded into the sub-builder first, so several
            // admin records on the wire combine field by field instead of the last one replacing
            // the others.
            case 58: {
              POC.Builder subBuilder = POC.newBuilder();
              if (hasAdmin()) {
                subBuilder.mergeFrom(getAdmin());
              }
              input.readMessage(subBuilder, extensionRegistry);
              // buildPartial is enough because POC has no required field.
              setAdmin(subBuilder.buildPartial());
              break;
            }
            // 64 = 8 << 3 | 0, a varint bool.
            case 64: {
              setOnline(input.readBool());
              break;
            }
            // 72 = 9 << 3 | 0, a 64-bit varint.
            case 72: {
              setOnlineSince(input.readInt64());
              break;
            }
            // 82 = 10 << 3 | 2, software_version.
            case 82: {
              setSoftwareVersion(input.readString());
              break;
            }
            case 90: {
              setLicenseInfo(input.readString());
              break;
            }
            case 98: {
              setTimezone(input.readString());
              break;
            }
            // 106 = 13 << 3 | 2. Each occurrence adds one peer; buildPartial skips the name check
            // here, which is deferred to the top-level buildParsed walking the whole tree.
            case 106: {
              PeerBooster.Builder subBuilder = PeerBooster.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addPeers(subBuilder.buildPartial());
              break;
            }
            // 114 = 14 << 3 | 2; each occurrence adds one string.
            case 114: {
              addCapabilities(input.readString());
              break;
            }
            // 122 = 15 << 3 | 2, security_level, the last field number whose tag fits in a single
            // byte.
            case 122: {
              setSecurityLevel(input.readString());
              break;
            }
            // 128 = 16 << 3 | 0; the tag now needs two varint bytes on the wire, but readTag
            // returns the decoded value 128.
            case 128: {
              setIsChild(input.readBool());
              break;
            }
            // 138 = 17 << 3 | 2, auth_role.
            case 138: {
              setAuthRole(input.readString());
              break;
            }
          }
        }
      }
      
      
      // required string name = 1;
      public boolean hasName() {
        return result.hasName();
      }
      public String getName() {
        return result.getName();
      }
      public Builder setName(String value) {
        // Setting name is what lets build succeed, provided every peer also has a name.
        result.hasName = true;
        result.name_ = value;
        return this;
      }
      public Builder clearName() {
        // Unflags name, so build fails until it is set again.
        result.hasName = false;
        result.name_ = getDefaultInstance().getName();
        return this;
      }
      
      // optional int32 booster_id = 2;
      public boolean hasBoosterId() {
        return result.hasBoosterId();
      }
      public int getBoosterId() {
        return result.getBoosterId();
      }
      public Builder setBoosterId(int value) {
        // Flags the id as present even when the value is 0.
        result.hasBoosterId = true;
        result.boosterId_ = value;
        return this;
      }
      public Builder clearBoosterId() {
        result.hasBoosterId = false;
        // Resets to 0 and clears the flag, so field 2 is not written.
        result.boosterId_ = 0;
        return this;
      }
      
      // optional string internal_address = 3;
      public boolean hasInternalAddress() {
        return result.hasInternalAddress();
      }
      public String getInternalAddress() {
        return result.getInternalAddress();
      }
      public Builder setInternalAddress(String value) {
        // Flags internal_address present; "" still counts as set.
        result.hasInternalAddress = true;
        result.internalAddress_ = value;
        return this;
      }
      public Builder clearInternalAddress() {
        result.hasInternalAddress = false;
        result.internalAddress_ = getDefaultInstance().getInternalAddress();
        return this;
      }
      
      // optional string external_address = 4;
      public boolean hasExternalAddress() {
        return result.hasExternalAddress();
      }
      public String getExternalAddress() {
        return result.getExternalAddress();
      }
      public Builder setExternalAddress(String value) {
        // external_address follows the same flag and value rule.
        result.hasExternalAddress = true;
        result.externalAddress_ = value;
        return this;
      }
      public Builder clearExternalAddress() {
        result.hasExternalAddress = false;
        result.externalAddress_ = getDefaultInstance().getExternalAddress();
        return this;
      }
      
      // optional string allowed_ranges = 5;
      public boolean hasAllowedRanges() {
        return result.hasAllowedRanges();
      }
      public String getAllowedRanges() {
        return result.getAllowedRanges();
      }
      public Builder setAllowedRanges(String value) {
        // Stored as one opaque string; this code does not parse or validate its contents.
        result.hasAllowedRanges = true;
        result.allowedRanges_ = value;
        return this;
      }
      public Builder clearAllowedRanges() {
        result.hasAllowedRanges = false;
        result.allowedRanges_ = getDefaultInstance().getAllowedRanges();
        return this;
      }
      
      // optional string denied_ranges = 6;
      public boolean hasDeniedRanges() {
        return result.hasDeniedRanges();
      }
      public String getDeniedRanges() {
        return result.getDeniedRanges();
      }
      public Builder setDeniedRanges(String value) {
        // Also stored as one unparsed string.
        result.hasDeniedRanges = true;
        result.deniedRanges_ = value;
        return this;
      }
      public Builder clearDeniedRanges() {
        result.hasDeniedRanges = false;
        result.deniedRanges_ = getDefaultInstance().getDeniedRanges();
        return this;
      }
      
      // optional .ReportBoosterNetwork.Booster.POC admin = 7;
      public boolean hasAdmin() {
        return result.hasAdmin();
      }
      public POC getAdmin() {
        return result.getAdmin();
      }
      public Builder setAdmin(POC value) {
        // Replaces the whole admin, unlike mergeAdmin.
        result.hasAdmin = true;
        result.admin_ = value;
        return this;
      }
      public Builder setAdmin(POC.Builder builderForValue) {
        result.hasAdmin = true;
        // Calls build on the given builder, which hands over that builder's result, so the builder
        // cannot produce another POC until it is cleared.
        result.admin_ = builderForValue.build();
        return this;
      }
      public Builder mergeAdmin(POC value) {
        // When an admin was already set, the two are combined: existing {name "a", phone "1"}
        // merged with {email "e"} yields all three fields.
        if (result.hasAdmin() &&
            result.admin_ != POC.getDefaultInstance()) {
          result.admin_ =
            POC.newBuilder(result.admin_).mergeFrom(value).buildPartial();
        } else {
          // With no current admin, or only the shared empty one, there is nothing to keep, so
          // value is stored directly without copying.
          result.admin_ = value;
        }
        result.hasAdmin = true;
        return this;
      }
      public Builder clearAdmin() {
        result.hasAdmin = false;
        // Restores the shared empty POC, so getAdmin still returns a non-null message.
        result.admin_ = POC.getDefaultInstance();
        return this;
      }
      
      // optional bool online = 8;
      public boolean hasOnline() {
        return result.hasOnline();
      }
      public boolean getOnline() {
        return result.getOnline();
      }
      public Builder setOnline(boolean value) {
        // Flags online even when false, so an explicit false is written.
        result.hasOnline = true;
        result.online_ = value;
        return this;
      }
      public Builder clearOnline() {
        result.hasOnline = false;
        // Back to unset and false; field 8 is no longer written.
        result.online_ = false;
        return this;
      }
      
      // optional int64 online_since = 9;
      public boolean hasOnlineSince() {
        return result.hasOnlineSince();
      }
      public long getOnlineSince() {
        return result.getOnlineSince();
      }
      public Builder setOnlineSince(long value) {
        // Any long value is accepted; larger magnitudes cost more varint bytes.
        result.hasOnlineSince = true;
        result.onlineSince_ = value;
        return this;
      }
      public Builder clearOnlineSince() {
        result.hasOnlineSince = false;
        // Resets to 0L and clears the flag.
        result.onlineSince_ = 0L;
        return this;
      }
      
      // optional string software_version = 10;
      public boolean hasSoftwareVersion() {
        return result.hasSoftwareVersion();
      }
      public String getSoftwareVersion() {
        return result.getSoftwareVersion();
      }
      public Builder setSoftwareVersion(String value) {
        // software_version is flagged on every set, including "".
        result.hasSoftwareVersion = true;
        result.softwareVersion_ = value;
        return this;
      }
      public Builder clearSoftwareVersion() {
        result.hasSoftwareVersion = false;
        result.softwareVersion_ = getDefaultInstance().getSoftwareVersion();
        return this;
      }
      
      // optional string license_info = 11;
      public boolean hasLicenseInfo() {
        return result.hasLicenseInfo();
      }
      public String getLicenseInfo() {
        return result.getLicenseInfo();
      }
      public Builder setLicenseInfo(String value) {
        // license_info is set the same way.
        result.hasLicenseInfo = true;
        result.licenseInfo_ = value;
        return this;
      }
      public Builder clearLicenseInfo() {
        result.hasLicenseInfo = false;
        result.licenseInfo_ = getDefaultInstance().getLicenseInfo();
        return this;
      }
      
      // optional string timezone = 12;
      public boolean hasTimezone() {
        return result.hasTimezone();
      }
      public String getTimezone() {
        return result.getTimezone();
      }
      public Builder setTimezone(String value) {
        // Stores the timezone text as given, without checking it.
        result.hasTimezone = true;
        result.timezone_ = value;
        return this;
      }
      public Builder clearTimezone() {
        result.hasTimezone = false;
        result.timezone_ = getDefaultInstance().getTimezone();
        return this;
      }
      
      // repeated .ReportBoosterNetwork.Booster.PeerBooster peers = 13;
      public java.util.List<PeerBooster> getPeersList() {
        // A read-only view of the list object held right now. Because the first add swaps the
        // shared empty list for a new ArrayList, a view taken before that stays empty.
        return java.util.Collections.unmodifiableList(result.peers_);
      }
      public int getPeersCount() {
        // Reads the count from result, so it tracks adds made so far.
        return result.getPeersCount();
      }
      public PeerBooster getPeers(int index) {
        return result.getPeers(index);
      }
      public Builder setPeers(int index, PeerBooster value) {
        // index must address an already added element; set on the shared empty list fails.
        result.peers_.set(index, value);
        return this;
      }
      public Builder setPeers(int index, PeerBooster.Builder builderForValue) {
        // The builder is built with checks, so a peer without a name throws
        // UninitializedMessageException here.
        result.peers_.set(index, builderForValue.build());
        return this;
      }
      public Builder addPeers(PeerBooster value) {
        // Replaces the shared immutable empty list before the first add.
        if (result.peers_.isEmpty()) {
          result.peers_ = new java.util.ArrayList<PeerBooster>();
        }
        // Appends at the end; order of calls is the order written.
        result.peers_.add(value);
        return this;
      }
      public Builder addPeers(PeerBooster.Builder builderForValue) {
        // Same swap before the first add.
        if (result.peers_.isEmpty()) {
          result.peers_ = new java.util.ArrayList<PeerBooster>();
        }
        // build on the peer builder enforces its required name and hands over that builder's
        // result.
        result.peers_.add(builderForValue.build());
        return this;
      }
      public Builder addAllPeers(
          Iterable<? extends PeerBooster> values) {
        // Ensures a mutable list exists before the base builder's addAll copies values in.
        if (result.peers_.isEmpty()) {
          result.peers_ = new java.util.ArrayList<PeerBooster>();
        }
        // Elements are appended in the iteration order of values.
        super.addAll(values, result.peers_);
        return this;
      }
      public Builder clearPeers() {
        // Back to the shared empty list, which buildPartial leaves unwrapped.
        result.peers_ = java.util.Collections.emptyList();
        return this;
      }
      
      // repeated string capabilities = 14;
      public java.util.List<String>
          getCapabilitiesList() {
        // Read-only view; the first add swaps in a new list, so a view taken while empty does not
        // see later strings.
        return java.util.Collections.unmodifiableList(result.capabilities_);
      }
      public int getCapabilitiesCount() {
        return result.getCapabilitiesCount();
      }
      public String getCapabilities(int index) {
        return result.getCapabilities(index);
      }
      public Builder setCapabilities(int index, String value) {
        // index must point at an existing capability.
        result.capabilities_.set(index, value);
        return this;
      }
      public Builder addCapabilities(String value) {
        // The first add swaps the immutable empty list for an ArrayList.
        if (result.capabilities_.isEmpty()) {
          result.capabilities_ = new java.util.ArrayList<String>();
        }
        result.capabilities_.add(value);
        return this;
      }
      public Builder addAllCapabilities(
          Iterable<? extends String> values) {
        // Same swap, then the base builder's addAll appends values in order.
        if (result.capabilities_.isEmpty()) {
          result.capabilities_ = new java.util.ArrayList<String>();
        }
        super.addAll(values, result.capabilities_);
        return this;
      }
      public Builder clearCapabilities() {
        // Resets to the shared empty list.
        result.capabilities_ = java.util.Collections.emptyList();
        return this;
      }
      
      // optional string security_level = 15;
      public boolean hasSecurityLevel() {
        return result.hasSecurityLevel();
      }
      public String getSecurityLevel() {
        return result.getSecurityLevel();
      }
      public Builder setSecurityLevel(String value) {
        // security_level is flagged even for "".
        result.hasSecurityLevel = true;
        result.securityLevel_ = value;
        return this;
      }
      public Builder clearSecurityLevel() {
        result.hasSecurityLevel = false;
        result.securityLevel_ = getDefaultInstance().getSecurityLevel();
        return this;
      }
      
      // optional bool is_child = 16;
      public boolean hasIsChild() {
        return result.hasIsChild();
      }
      public boolean getIsChild() {
        return result.getIsChild();
      }
      public Builder setIsChild(boolean value) {
        // Flags is_child even for false, so field 16 is written.
        result.hasIsChild = true;
        result.isChild_ = value;
        return this;
      }
      public Builder clearIsChild() {
        result.hasIsChild = false;
        // Unset and false again.
        result.isChild_ = false;
        return this;
      }
      
      // optional string auth_role = 17;
      public boolean hasAuthRole() {
        return result.hasAuthRole();
      }
      public String getAuthRole() {
        return result.getAuthRole();
      }
      public Builder setAuthRole(String value) {
        // auth_role is stored as given and flagged.
        result.hasAuthRole = true;
        result.authRole_ = value;
        return this;
      }
      public Builder clearAuthRole() {
        result.hasAuthRole = false;
        result.authRole_ = getDefaultInstance().getAuthRole();
        return this;
      }
    }
  }
  
  // optional int32 next_event_id = 1;
  private boolean hasNextEventId;
  /**
   * Unset reads as 0; only hasNextEventId shows whether field 1 was present.
   */
  private int nextEventId_ = 0;
  public boolean hasNextEventId() { return hasNextEventId; }
  public int getNextEventId() { return nextEventId_; }
  
  // repeated .ReportBoosterNetwork.Booster boosters = 2;
  private java.util.List<Booster> boosters_ =
    java.util.Collections.emptyList();
  public java.util.List<Booster> getBoostersList() {
    // The stored list itself, wrapped as unmodifiable or still the shared empty list after
    // buildPartial.
    return boosters_;
  }
  public int getBoostersCount() { return boosters_.size(); }
  public Booster getBoosters(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getBoostersCount() - 1.
    return boosters_.get(index);
  }
  
  @Override
  public final boolean isInitialized() {
    // No required fields of its own: valid exactly when every Booster is valid, which in turn
    // needs a name and named peers; an empty list passes.
    for (Booster element : getBoostersList()) {
      if (!element.isInitialized()) return false;
    }
    return true;
  }
  
  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (hasNextEventId()) {
      // Written as a varint under tag 8 when flagged.
      output.writeInt32(1, getNextEventId());
    }
    // Each Booster becomes its own length-prefixed tag-2 record, in list order.
    for (Booster element : getBoostersList()) {
      output.writeMessage(2, element);
    }
    // Unknown fields are written last.
    getUnknownFields().writeTo(output);
  }
  
  /**
   * Top-level size cache with the same -1 sentinel.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
  
    size = 0;
    if (hasNextEventId()) {
      size += CodedOutputStream.computeInt32Size(1, getNextEventId());
    }
    for (Booster element : getBoostersList()) {
      // Each element's size comes from Booster's own cache, so repeated calls stay cheap.
      size += CodedOutputStream.computeMessageSize(2, element);
    }
    // Includes retained unknown fields so the total equals the bytes writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }
  
  public static ReportBoosterNetwork parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // Entry point for decoding a whole report; buildParsed validates every nested Booster and peer
    // in one pass.
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(InputStream input)
      throws IOException {
    // Consumes the entire stream as a single report.
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportBoosterNetwork parseFrom(CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  
  public static Builder newBuilder() { return new Builder(); }
  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder(ReportBoosterNetwork prototype) {
    // Starts a builder holding a copy of prototype's id flag, boosters and unknown fields.
    return newBuilder().mergeFrom(prototype);
  }
  
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    /**
     * The report being assembled; boosters_ starts as the shared empty list.
     */
    ReportBoosterNetwork result = new ReportBoosterNetwork();
    
    // Construct using ReportBoosterNetwork.newBuilder()
    private Builder() {}
    
    @Override
    protected ReportBoosterNetwork internalGetResult() {
      return result;
    }
    
    @Override
    public Builder clear() {
      // A fresh empty report; also makes the builder usable again after build.
      result = new ReportBoosterNetwork();
      return this;
    }
    
    @Override
    public Builder clone() {
      // Independent copy; the merge copies boosters into a new ArrayList.
      return new Builder().mergeFrom(result);
    }
    
    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ReportBoosterNetwork.getDescriptor();
    }
    
    @Override
    public ReportBoosterNetwork getDefaultInstanceForType() {
      return ReportBoosterNetwork.getDefaultInstance();
    }
    
    @Override
    public ReportBoosterNetwork build() {
      // Fails when any Booster is missing its name or has a nameless peer.
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }
    
    private ReportBoosterNetwork buildParsed()
        throws InvalidProtocolBufferException {
      // Parse path: the same failure reported as InvalidProtocolBufferException.
      if (!isInitialized()) {
        throw new UninitializedMessageException(
          result).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }
    
    @Override
    public ReportBoosterNetwork buildPartial() {
      // Wraps the builder-owned list as unmodifiable; the shared empty list is left as is since it
      // cannot be changed anyway.
      if (result.boosters_ != java.util.Collections.EMPTY_LIST) {
        result.boosters_ =
          java.util.Collections.unmodifiableList(result.boosters_);
      }
      ReportBoosterNetwork returnMe = result;
      // The builder gives up its reference, so later calls need clear first.
      result = null;
      return returnMe;
    }
    
    @Override
    public Builder mergeFrom(Message other) {
      // Typed merge for reports, reflective merge otherwise.
      if (other instanceof ReportBoosterNetwork) {
        return mergeFrom((ReportBoosterNetwork)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }
    
    public Builder mergeFrom(ReportBoosterNetwork other) {
      // Merging the empty report changes nothing.
      if (other == ReportBoosterNetwork.getDefaultInstance()) return this;
      if (other.hasNextEventId()) {
        // A flagged id in other replaces ours.
        setNextEventId(other.getNextEventId());
      }
      // Boosters append rather than merge by name: a report with two boosters merged with one
      // holding three ends with five, duplicates included.
      if (!other.boosters_.isEmpty()) {
        // Swap out the shared immutable empty list before appending.
        if (result.boosters_.isEmpty()) {
          result.boosters_ = new java.util.ArrayList<Booster>();
        }
        result.boosters_.addAll(other.boosters_);
      }
      // Unknown fields from other are merged in.
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }
    
    @Override
    public Builder mergeFrom(CodedInputStream input)
        throws java.io.IOException {
      // Delegates with the empty registry.
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }
    
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      // Keeps any unknown fields the builder already holds.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        // 0 signals end of input and ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // Unknown tags are stored; an end-group tag stops the loop early.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // 8 = 1 << 3 | 0, next_event_id as a varint; the last occurrence wins.
          case 8: {
            setNextEventId(input.readInt32());
            break;
          }
          // 18 = 2 << 3 | 2. Each record becomes one Booster, built without checks here;
          // buildParsed checks them all once the loop ends.
          case 18: {
            Booster.Builder subBuilder = Booster.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addBoosters(subBuilder.buildPartial());
            break;
          }
        }
      }
    }
    
    
    // optional int32 next_event_id = 1;
    public boolean hasNextEventId() {
      return result.hasNextEventId();
    }
    public int getNextEventId() {
      return result.getNextEventId();
    }
    public Builder setNextEventId(int value) {
      // Flags the id even for 0.
      result.hasNextEventId = true;
      result.nextEventId_ = value;
      return this;
    }
    public Builder clearNextEventId() {
      result.hasNextEventId = false;
      // Resets to 0 and unflags it.
      result.nextEventId_ = 0;
      return this;
    }
    
    // repeated .ReportBoosterNetwork.Booster boosters = 2;
    public java.util.List<Booster> getBoostersList() {
      // Read-only view of the current list; the first add swaps the list, so a view taken while
      // empty stays empty.
      return java.util.Collections.unmodifiableList(result.boosters_);
    }
    public int getBoostersCount() {
      // Count read from result.
      return result.getBoostersCount();
    }
    public Booster getBoosters(int index) {
      return result.getBoosters(index);
    }
    public Builder setBoosters(int index, Booster value) {
      // index must refer to an existing Booster.
      result.boosters_.set(index, value);
      return this;
    }
    public Builder setBoosters(int index, Booster.Builder builderForValue) {
      // build on the given builder checks the Booster's required fields and consumes that
      // builder's result.
      result.boosters_.set(index, builderForValue.build());
      return this;
    }
    public Builder addBoosters(Booster value) {
      // Replace the shared empty list before the first add.
      if (result.boosters_.isEmpty()) {
        result.boosters_ = new java.util.ArrayList<Booster>();
      }
      // Appends at the end.
      result.boosters_.add(value);
      return this;
    }
    public Builder addBoosters(Booster.Builder builderForValue) {
      // Same swap before the first add.
      if (result.boosters_.isEmpty()) {
        result.boosters_ = new java.util.ArrayList<Booster>();
      }
      // Throws UninitializedMessageException if the Booster or one of its peers lacks a name.
      result.boosters_.add(builderForValue.build());
      return this;
    }
    public Builder addAllBoosters(
        Iterable<? extends Booster> values) {
      // Make sure a mutable list exists before copying.
      if (result.boosters_.isEmpty()) {
        result.boosters_ = new java.util.ArrayList<Booster>();
      }
      // The base builder's addAll appends values in their iteration order.
      super.addAll(values, result.boosters_);
      return this;
    }
    public Builder clearBoosters() {
      // Resets to the shared empty list, so the report writes no boosters.
      result.boosters_ = java.util.Collections.emptyList();
      return this;
    }
  }
}
