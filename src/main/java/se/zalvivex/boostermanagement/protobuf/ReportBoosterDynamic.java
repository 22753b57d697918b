/*
 * Defines a protocol buffer message, ReportBoosterDynamic, with two nested messages, Bucket and
 * PeerBooster, each paired with a Builder that fills one private message object in place and gives
 * that same object away from buildPartial. Bucket holds four optional int32 values. PeerBooster
 * holds a required peer_id, optional int32s, an optional string and two Bucket lists, and the
 * top-level message holds a required booster_id, four Bucket lists, a PeerBooster list and five
 * optional int32s. Data comes in through parseFrom, which runs a Builder's tag loop and then
 * buildParsed, or through setters and build, and goes out through writeTo, whose field order
 * getSerializedSize must mirror. Each scalar keeps its own presence flag, so a field set to 0 is
 * still written, while each list starts as the shared empty list and becomes an ArrayList on its
 * first add.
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
 * The top-level report; its own fields are declared after the two nested types, and it counts as
 * initialized only when booster_id is set and every element of peers is initialized.
 */
public final class ReportBoosterDynamic extends GeneratedMessage {
  /**
   * Private, so the only instances are the default instance and the ones each Builder creates and
   * then fills by writing these private fields directly; the message itself has no setters.
   */
  private ReportBoosterDynamic() {}
  /**
   * Shared instance with no presence flag set and every list empty; every mergeFrom returns at
   * once when handed this exact object, because merging it would change nothing.
   */
  private static final ReportBoosterDynamic defaultInstance
      = new ReportBoosterDynamic();
  public static ReportBoosterDynamic getDefaultInstance() {
    return defaultInstance;
  }
  
  public ReportBoosterDynamic getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  /**
   * Returns the descriptor held in a static field of BoosterManagement; this class only reads that
   * field and never builds a descriptor itself.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return BoosterManagement.reportBoosterDynamicDescriptor;
  }
  
  /**
   * Reflective accessors for the GeneratedMessage base class, also read from BoosterManagement, so
   * descriptor-driven calls see the same fields as the typed getters.
   */
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return BoosterManagement.reportBoosterDynamicFieldAccessorTable;
  }
  
  /**
   * Four optional int32 values and no required field, so every Bucket, even an empty one, counts
   * as initialized; in this file it is the element type of every Bucket list.
   */
  public static final class Bucket extends GeneratedMessage {
    private Bucket() {}
    private static final Bucket defaultInstance
        = new Bucket();
    public static Bucket getDefaultInstance() {
      return defaultInstance;
    }
    
    public Bucket getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return BoosterManagement.bucketDescriptor;
    }
    
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.bucketFieldAccessorTable;
    }
    
    // optional int32 total = 1;
    private boolean totalSet;
    /**
     * totalSet, declared just above, records presence apart from total_: hasTotal stays false
     * while total_ holds its default 0, and setTotal(0) turns it true so the 0 gets written.
     */
    private int total_ = 0;
    public boolean hasTotal() { return totalSet; }
    public int getTotal() { return total_; }
    
    // optional int32 count = 2;
    private boolean countSet;
    private int count_ = 0;
    public boolean hasCount() { return countSet; }
    public int getCount() { return count_; }
    
    // optional int32 max = 3;
    private boolean maxSet;
    private int max_ = 0;
    public boolean hasMax() { return maxSet; }
    public int getMax() { return max_; }
    
    // optional int32 min = 4;
    private boolean minSet;
    private int min_ = 0;
    public boolean hasMin() { return minSet; }
    public int getMin() { return min_; }
    
    /**
     * No Bucket field is required, so this is constant true and the check in build or buildParsed
     * always passes for a Bucket.
     */
    public final boolean isInitialized() {
      return true;
    }
    
    /**
     * Writes each present field in field-number order and then the unknown fields kept from
     * parsing; an unset field costs no bytes, while a field set to 0 costs two, one tag byte and
     * one varint byte.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (hasTotal()) {
        output.writeInt32(1, getTotal());
      }
      if (hasCount()) {
        output.writeInt32(2, getCount());
      }
      if (hasMax()) {
        output.writeInt32(3, getMax());
      }
      if (hasMin()) {
        output.writeInt32(4, getMin());
      }
      // Unknown fields, meaning tags the parse loop had no case for, are written last, so they
      // survive a parse-and-write round trip.
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 means not yet computed, since a real size is never negative; the cache is filled once and
     * never reset, which holds because a message only leaves its Builder through buildPartial,
     * after which the builder no longer references it.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      // Each branch must match the branch in writeTo, or the size given to an enclosing message's
      // length prefix would differ from the bytes written. For example, total=300 alone gives 1
      // tag byte plus 2 varint bytes = 3, and total=-1 gives 1 + 10 = 11, because a negative int32
      // is encoded as a ten-byte varint.
      size = 0;
      if (hasTotal()) {
        size += CodedOutputStream
          .computeInt32Size(1, getTotal());
      }
      if (hasCount()) {
        size += CodedOutputStream
          .computeInt32Size(2, getCount());
      }
      if (hasMax()) {
        size += CodedOutputStream
          .computeInt32Size(3, getMax());
      }
      if (hasMin()) {
        size += CodedOutputStream
          .computeInt32Size(4, getMin());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Every parseFrom overload creates a fresh Builder, merges the whole input and calls
     * buildParsed, so a failed initialization check comes back as InvalidProtocolBufferException,
     * the same type as malformed input.
     */
    public static Bucket parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    /**
     * The registry is passed down to the tag loop, which forwards it to parseUnknownField for any
     * tag without a case.
     */
    public static Bucket parseFrom(ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static Bucket parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static Bucket parseFrom(byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    /**
     * The rest of the stream is read as one Bucket until it ends; no length prefix is read first,
     * so the caller must not put other data after the message.
     */
    public static Bucket parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static Bucket parseFrom(InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static Bucket parseFrom(CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static Bucket parseFrom(CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Each call returns a new Builder that owns its own new Bucket, never the default instance.
     */
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype's set fields and unknown fields into a fresh builder; passing the
     * default instance gives an empty builder through the identity shortcut in mergeFrom.
     */
    public static Builder newBuilder(Bucket prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    /**
     * Fills the single Bucket in message. Setters write straight into its private fields, and
     * buildPartial gives that object away and sets message to null, so after build or buildPartial
     * the builder must be reset with clear before any further getter or setter, which would
     * otherwise dereference null.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      /**
       * Reassigned only by clear and set to null only by buildPartial; every getter and setter
       * below reads or writes through it.
       */
      Bucket message = new Bucket();
      
      private Builder() {}
      
      protected Bucket getMessageInProgress() { return message; }
      
      /**
       * Discards the current message, unknown fields included, for a new empty one; this is also
       * how a builder is reused after buildPartial.
       */
      public Builder clear() {
        message = new Bucket();
        return this;
      }
      
      /**
       * Copies through mergeFrom into a new builder, so later setters on either builder leave the
       * other alone.
       */
      public Builder clone() {
        return Bucket.newBuilder().mergeFrom(message);
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return Bucket.getDescriptor();
      }
      
      public Bucket getDefaultInstanceForType() {
        return Bucket.getDefaultInstance();
      }
      
      /**
       * Checks initialization before giving the message away; if the check throws, message is
       * still held, so the caller can set the missing fields and call build again.
       */
      public Bucket build() {
        if (!isInitialized()) {
          throw new UninitializedMessageException(message);
        }
        return buildPartial();
      }
      
      /**
       * Called only from the parseFrom overloads: the same check as build, but the failure becomes
       * InvalidProtocolBufferException so parse callers handle one exception type.
       */
      private Bucket buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            message).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * No check and no copy: returns the exact object that was being filled, so the caller now
       * owns it and this builder is spent until clear.
       */
      public Bucket buildPartial() {
        Bucket returnMe = message;
        message = null;
        return returnMe;
      }
      
      /**
       * A Bucket takes the field-by-field path below; any other Message goes to the base builder's
       * descriptor-driven merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof Bucket) {
          return mergeFrom((Bucket)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Fields set in other overwrite the values here and unset ones leave them alone: with
       * total=5 and count=2 here, merging a Bucket holding only total=7 gives total=7, count=2.
       */
      public Builder mergeFrom(Bucket other) {
        if (other == Bucket.getDefaultInstance()) return this;
        if (other.hasTotal()) {
          setTotal(other.getTotal());
        }
        if (other.hasCount()) {
          setCount(other.getCount());
        }
        if (other.hasMax()) {
          setMax(other.getMax());
        }
        if (other.hasMin()) {
          setMin(other.getMin());
        }
        // Unknown fields from other are added to those already held rather than replacing them.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Uses the empty registry, so no extension is recognized and every tag without a case is
       * kept as an unknown field.
       */
      public Builder mergeFrom(CodedInputStream input) throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        // Seeded with the builder's current unknown fields so this parse adds to them; the set is
        // stored back through setUnknownFields on each return path, and anything collected would
        // be lost if a return skipped that.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        // A tag is the field number shifted left three bits with the wire type in the low three
        // bits: 8 is field 1 as a varint (1 << 3 | 0), and 16, 24 and 32 are fields 2, 3 and 4 the
        // same way.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of input, which is the normal exit from the loop.
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            // A scalar field that appears again overwrites the earlier value, so the last
            // occurrence in the input wins.
            case 8: {
              setTotal(input.readInt32());
              break;
            }
            case 16: {
              setCount(input.readInt32());
              break;
            }
            case 24: {
              setMax(input.readInt32());
              break;
            }
            case 32: {
              setMin(input.readInt32());
              break;
            }
            // Any other tag, including a known field number with an unexpected wire type, goes to
            // parseUnknownField, which stores it in unknownFields; a false result means an
            // end-group tag was read, which ends this message.
            default: {
              if (!this.parseUnknownField(input,
                                          unknownFields,
                                          extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
          }
        }
      }
      
      
      // optional int32 total = 1;
      public boolean hasTotal() { return message.hasTotal(); }
      public int getTotal() { return message.getTotal(); }
      /**
       * Sets the presence flag together with the value; writing total_ alone would leave hasTotal
       * false, and writeTo would skip the field.
       */
      public Builder setTotal(int value) {
        message.totalSet = true;
        message.total_ = value;
        return this;
      }
      /**
       * Resets both the flag and the value to 0, leaving the Bucket as if total had never been
       * set.
       */
      public Builder clearTotal() {
        message.totalSet = false;
        message.total_ = 0;
        return this;
      }
      
      // optional int32 count = 2;
      public boolean hasCount() { return message.hasCount(); }
      public int getCount() { return message.getCount(); }
      public Builder setCount(int value) {
        message.countSet = true;
        message.count_ = value;
        return this;
      }
      public Builder clearCount() {
        message.countSet = false;
        message.count_ = 0;
        return this;
      }
      
      // optional int32 max = 3;
      public boolean hasMax() { return message.hasMax(); }
      public int getMax() { return message.getMax(); }
      public Builder setMax(int value) {
        message.maxSet = true;
        message.max_ = value;
        return this;
      }
      public Builder clearMax() {
        message.maxSet = false;
        message.max_ = 0;
        return this;
      }
      
      // optional int32 min = 4;
      public boolean hasMin() { return message.hasMin(); }
      public int getMin() { return message.getMin(); }
      public Builder setMin(int value) {
        message.minSet = true;
        message.min_ = value;
        return this;
      }
      public Builder clearMin() {
        message.minSet = false;
        message.min_ = 0;
        return this;
      }
      
      /**
       * Hands the inherited builder code the Bucket being filled; after buildPartial this is null.
       */
      protected GeneratedMessage internalGetResult() {
        return getMessageInProgress();
      }
    }
  }
  
  /**
   * Per-peer record: a required peer_id, optional latency and per-bucket means, an optional
   * security protocol string, and two Bucket lists named in and out; it counts as initialized only
   * when peer_id is set.
   */
  public static final class PeerBooster extends GeneratedMessage {
    private PeerBooster() {}
    private static final PeerBooster defaultInstance
        = new PeerBooster();
    public static PeerBooster getDefaultInstance() {
      return defaultInstance;
    }
    
    public PeerBooster getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor getDescriptor() {
      return BoosterManagement.dynamicPeerBoosterDescriptor;
    }
    
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.dynamicPeerBoosterFieldAccessorTable;
    }
    
    // required int32 peer_id = 1;
    private boolean peerIdSet;
    /**
     * peerIdSet, declared just above, is the only flag isInitialized checks: peerId_ at 0 with the
     * flag false still makes the PeerBooster uninitialized.
     */
    private int peerId_ = 0;
    public boolean hasPeerId() { return peerIdSet; }
    public int getPeerId() { return peerId_; }
    
    // optional int32 latency_millis = 2;
    private boolean latencyMillisSet;
    private int latencyMillis_ = 0;
    public boolean hasLatencyMillis() { return latencyMillisSet; }
    public int getLatencyMillis() { return latencyMillis_; }
    
    // repeated Bucket in = 3;
    private java.util.List<Bucket> inBuckets =
      java.util.Collections.emptyList();;
    /**
     * Returns the stored list itself: the shared empty list or, after buildPartial, a read-only
     * wrapper, so a built message cannot be changed through it.
     */
    public java.util.List<Bucket> getInList() {
      return inBuckets;
    }
    public int getInCount() { return inBuckets.size(); }
    /**
     * An index outside 0 to getInCount() - 1 makes get throw IndexOutOfBoundsException.
     */
    public Bucket getIn(int index) {
      return inBuckets.get(index);
    }
    
    // repeated Bucket out = 4;
    private java.util.List<Bucket> outBuckets =
      java.util.Collections.emptyList();;
    public java.util.List<Bucket> getOutList() {
      return outBuckets;
    }
    public int getOutCount() { return outBuckets.size(); }
    public Bucket getOut(int index) {
      return outBuckets.get(index);
    }
    
    // optional int32 mean_bytes_per_bucket_in = 5;
    private boolean meanBytesPerBucketInSet;
    private int meanBytesPerBucketIn_ = 0;
    public boolean hasMeanBytesPerBucketIn() { return meanBytesPerBucketInSet; }
    public int getMeanBytesPerBucketIn() { return meanBytesPerBucketIn_; }
    
    // optional int32 mean_bytes_per_bucket_out = 6;
    private boolean meanBytesPerBucketOutSet;
    private int meanBytesPerBucketOut_ = 0;
    public boolean hasMeanBytesPerBucketOut() { return meanBytesPerBucketOutSet; }
    public int getMeanBytesPerBucketOut() { return meanBytesPerBucketOut_; }
    
    // optional string security_protocol = 7;
    private boolean securityProtocolSet;
    /**
     * An unset field reads as the empty string; only hasSecurityProtocol tells it apart from a
     * field set to "".
     */
    private String securityProtocol_ = "";
    public boolean hasSecurityProtocol() { return securityProtocolSet; }
    public String getSecurityProtocol() { return securityProtocol_; }
    
    /**
     * Only peer_id is checked; the Buckets in in and out need no check because a Bucket is always
     * initialized.
     */
    public final boolean isInitialized() {
      if (!peerIdSet) return false;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (hasPeerId()) {
        output.writeInt32(1, getPeerId());
      }
      if (hasLatencyMillis()) {
        output.writeInt32(2, getLatencyMillis());
      }
      // Each element is written as its own length-delimited field-3 record in list order, so order
      // survives a round trip; an empty list writes nothing.
      for (Bucket element : getInList()) {
        output.writeMessage(3, element);
      }
      for (Bucket element : getOutList()) {
        output.writeMessage(4, element);
      }
      if (hasMeanBytesPerBucketIn()) {
        output.writeInt32(5, getMeanBytesPerBucketIn());
      }
      if (hasMeanBytesPerBucketOut()) {
        output.writeInt32(6, getMeanBytesPerBucketOut());
      }
      // writeString writes the tag, a length varint and the UTF-8 bytes, so a field set to ""
      // still costs two bytes.
      if (hasSecurityProtocol()) {
        output.writeString(7, getSecurityProtocol());
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * Separate cache per PeerBooster, filled on first call; nested Bucket sizes are cached in each
     * Bucket.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasPeerId()) {
        size += CodedOutputStream
          .computeInt32Size(1, getPeerId());
      }
      if (hasLatencyMillis()) {
        size += CodedOutputStream
          .computeInt32Size(2, getLatencyMillis());
      }
      // computeMessageSize adds the tag, a length varint and the Bucket's own size: a Bucket
      // holding only total=300 is 3 bytes, so each such element adds 1 + 1 + 3 = 5.
      for (Bucket element : getInList()) {
        size += CodedOutputStream
          .computeMessageSize(3, element);
      }
      for (Bucket element : getOutList()) {
        size += CodedOutputStream
          .computeMessageSize(4, element);
      }
      if (hasMeanBytesPerBucketIn()) {
        size += CodedOutputStream
          .computeInt32Size(5, getMeanBytesPerBucketIn());
      }
      if (hasMeanBytesPerBucketOut()) {
        size += CodedOutputStream
          .computeInt32Size(6, getMeanBytesPerBucketOut());
      }
      if (hasSecurityProtocol()) {
        size += CodedOutputStream
          .computeStringSize(7, getSecurityProtocol());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Same parse-then-buildParsed path as Bucket, but here the check can fail: input with no field
     * 1 comes back as InvalidProtocolBufferException.
     */
    public static PeerBooster parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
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
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(PeerBooster prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    /**
     * Same single-message scheme as Bucket.Builder, plus the list handling: lists start as the
     * shared empty list, become an ArrayList on the first add, and are wrapped read-only in
     * buildPartial.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      PeerBooster message = new PeerBooster();
      
      private Builder() {}
      
      protected PeerBooster getMessageInProgress() { return message; }
      
      /**
       * A new PeerBooster brings back the shared empty lists as well as clearing every flag.
       */
      public Builder clear() {
        message = new PeerBooster();
        return this;
      }
      
      public Builder clone() {
        return PeerBooster.newBuilder().mergeFrom(message);
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return PeerBooster.getDescriptor();
      }
      
      public PeerBooster getDefaultInstanceForType() {
        return PeerBooster.getDefaultInstance();
      }
      
      /**
       * Throws while peer_id is unset; the message stays in the builder, so setPeerId and another
       * build still work.
       */
      public PeerBooster build() {
        if (!isInitialized()) {
          throw new UninitializedMessageException(message);
        }
        return buildPartial();
      }
      
      private PeerBooster buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            message).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Lists that were replaced by an ArrayList are wrapped read-only before the message leaves;
       * the shared empty list, recognised by identity because Collections.emptyList() returns
       * Collections.EMPTY_LIST, is left as it is. The builder then drops the message, so nothing
       * else keeps a reference to the ArrayList behind the wrapper.
       */
      public PeerBooster buildPartial() {
        if (message.inBuckets != java.util.Collections.EMPTY_LIST) {
          message.inBuckets =
            java.util.Collections.unmodifiableList(message.inBuckets);
        }
        if (message.outBuckets != java.util.Collections.EMPTY_LIST) {
          message.outBuckets =
            java.util.Collections.unmodifiableList(message.outBuckets);
        }
        PeerBooster returnMe = message;
        message = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof PeerBooster) {
          return mergeFrom((PeerBooster)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Scalars set in other overwrite, lists are appended: in=[a] here merged with other in=[b,
       * c] gives [a, b, c], and the Bucket objects themselves are shared, not copied.
       */
      public Builder mergeFrom(PeerBooster other) {
        if (other == PeerBooster.getDefaultInstance()) return this;
        if (other.hasPeerId()) {
          setPeerId(other.getPeerId());
        }
        if (other.hasLatencyMillis()) {
          setLatencyMillis(other.getLatencyMillis());
        }
        // An empty list here may be the immutable shared one, so it is swapped for a new ArrayList
        // before addAll; a non-empty list in a builder can only be an ArrayList created by one of
        // these add paths.
        if (!other.inBuckets.isEmpty()) {
          if (message.inBuckets.isEmpty()) {
            message.inBuckets = new java.util.ArrayList<Bucket>();
          }
          message.inBuckets.addAll(other.inBuckets);
        }
        if (!other.outBuckets.isEmpty()) {
          if (message.outBuckets.isEmpty()) {
            message.outBuckets = new java.util.ArrayList<Bucket>();
          }
          message.outBuckets.addAll(other.outBuckets);
        }
        if (other.hasMeanBytesPerBucketIn()) {
          setMeanBytesPerBucketIn(other.getMeanBytesPerBucketIn());
        }
        if (other.hasMeanBytesPerBucketOut()) {
          setMeanBytesPerBucketOut(other.getMeanBytesPerBucketOut());
        }
        if (other.hasSecurityProtocol()) {
          setSecurityProtocol(other.getSecurityProtocol());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(CodedInputStream input) throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        // 8 and 16 are varint fields 1 and 2; 26 and 34 are fields 3 and 4 with wire type 2,
        // length-delimited, e.g. 3 << 3 | 2 = 26; 40 and 48 are varint fields 5 and 6; 58 is field
        // 7 as a length-delimited string.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            case 8: {
              setPeerId(input.readInt32());
              break;
            }
            case 16: {
              setLatencyMillis(input.readInt32());
              break;
            }
            // readMessage reads the length prefix and merges that many bytes into a fresh Bucket
            // builder; buildPartial takes the result without a check, which a Bucket would pass
            // anyway.
            case 26: {
              Bucket.Builder subBuilder = Bucket.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addIn(subBuilder.buildPartial());
              break;
            }
            case 34: {
              Bucket.Builder subBuilder = Bucket.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addOut(subBuilder.buildPartial());
              break;
            }
            case 40: {
              setMeanBytesPerBucketIn(input.readInt32());
              break;
            }
            case 48: {
              setMeanBytesPerBucketOut(input.readInt32());
              break;
            }
            // readString reads the length-delimited bytes and decodes them as UTF-8; a repeat
            // occurrence replaces the earlier string.
            case 58: {
              setSecurityProtocol(input.readString());
              break;
            }
            default: {
              if (!this.parseUnknownField(input,
                                          unknownFields,
                                          extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
          }
        }
      }
      
      
      // required int32 peer_id = 1;
      public boolean hasPeerId() { return message.hasPeerId(); }
      public int getPeerId() { return message.getPeerId(); }
      /**
       * Setting this field is what lets the PeerBooster pass isInitialized, and with it build and
       * buildParsed.
       */
      public Builder setPeerId(int value) {
        message.peerIdSet = true;
        message.peerId_ = value;
        return this;
      }
      public Builder clearPeerId() {
        message.peerIdSet = false;
        message.peerId_ = 0;
        return this;
      }
      
      // optional int32 latency_millis = 2;
      public boolean hasLatencyMillis() { return message.hasLatencyMillis(); }
      public int getLatencyMillis() { return message.getLatencyMillis(); }
      public Builder setLatencyMillis(int value) {
        message.latencyMillisSet = true;
        message.latencyMillis_ = value;
        return this;
      }
      public Builder clearLatencyMillis() {
        message.latencyMillisSet = false;
        message.latencyMillis_ = 0;
        return this;
      }
      
      // repeated Bucket in = 3;
      public java.util.List<Bucket> getInList() {
        // Wrapped read-only so callers cannot add to the builder's list directly and bypass addIn,
        // which handles the swap away from the shared empty list.
        return java.util.Collections.unmodifiableList(message.inBuckets);
      }
      public int getInCount() { return message.getInCount(); }
      public Bucket getIn(int index) {
        return message.getIn(index);
      }
      /**
       * set replaces an existing element and never grows the list, so index must be below
       * getInCount(); on the shared empty list no index works.
       */
      public Builder setIn(int index, Bucket value) {
        message.inBuckets.set(index, value);
        return this;
      }
      /**
       * builderForValue.build() consumes that builder, so it cannot be used again without clear.
       */
      public Builder setIn(int index, Bucket.Builder builderForValue) {
        message.inBuckets.set(index, builderForValue.build());
        return this;
      }
      /**
       * On the first add the shared immutable empty list is replaced by a new ArrayList; later
       * adds append to it.
       */
      public Builder addIn(Bucket value) {
        if (message.inBuckets.isEmpty()) {
          message.inBuckets = new java.util.ArrayList<Bucket>();
        }
        message.inBuckets.add(value);
        return this;
      }
      public Builder addIn(Bucket.Builder builderForValue) {
        if (message.inBuckets.isEmpty()) {
          message.inBuckets = new java.util.ArrayList<Bucket>();
        }
        message.inBuckets.add(builderForValue.build());
        return this;
      }
      /**
       * Appends each element of values through the inherited addAll helper, after the same
       * empty-list swap.
       */
      public Builder addAllIn(
          Iterable<? extends Bucket> values) {
        if (message.inBuckets.isEmpty()) {
          message.inBuckets = new java.util.ArrayList<Bucket>();
        }
        super.addAll(values, message.inBuckets);
        return this;
      }
      /**
       * Puts back the shared empty list rather than emptying the ArrayList, so buildPartial skips
       * wrapping and a view from an earlier getInList still shows the old elements.
       */
      public Builder clearIn() {
        message.inBuckets = java.util.Collections.emptyList();;
        return this;
      }
      
      // repeated Bucket out = 4;
      public java.util.List<Bucket> getOutList() {
        return java.util.Collections.unmodifiableList(message.outBuckets);
      }
      public int getOutCount() { return message.getOutCount(); }
      public Bucket getOut(int index) {
        return message.getOut(index);
      }
      /**
       * Like setIn but on the out list; the index must already exist.
       */
      public Builder setOut(int index, Bucket value) {
        message.outBuckets.set(index, value);
        return this;
      }
      public Builder setOut(int index, Bucket.Builder builderForValue) {
        message.outBuckets.set(index, builderForValue.build());
        return this;
      }
      /**
       * Same lazy swap as addIn, applied to the out list, which parsing fills from tag 34.
       */
      public Builder addOut(Bucket value) {
        if (message.outBuckets.isEmpty()) {
          message.outBuckets = new java.util.ArrayList<Bucket>();
        }
        message.outBuckets.add(value);
        return this;
      }
      public Builder addOut(Bucket.Builder builderForValue) {
        if (message.outBuckets.isEmpty()) {
          message.outBuckets = new java.util.ArrayList<Bucket>();
        }
        message.outBuckets.add(builderForValue.build());
        return this;
      }
      /**
       * Appends to out after the empty-list swap, keeping the iteration order of values.
       */
      public Builder addAllOut(
          Iterable<? extends Bucket> values) {
        if (message.outBuckets.isEmpty()) {
          message.outBuckets = new java.util.ArrayList<Bucket>();
        }
        super.addAll(values, message.outBuckets);
        return this;
      }
      /**
       * Restores the shared empty list, so writeTo emits no field-4 records.
       */
      public Builder clearOut() {
        message.outBuckets = java.util.Collections.emptyList();;
        return this;
      }
      
      // optional int32 mean_bytes_per_bucket_in = 5;
      public boolean hasMeanBytesPerBucketIn() { return message.hasMeanBytesPerBucketIn(); }
      public int getMeanBytesPerBucketIn() { return message.getMeanBytesPerBucketIn(); }
      /**
       * Sets flag and value together, as the other scalar setters do; the value is written to
       * field 5 even if 0.
       */
      public Builder setMeanBytesPerBucketIn(int value) {
        message.meanBytesPerBucketInSet = true;
        message.meanBytesPerBucketIn_ = value;
        return this;
      }
      public Builder clearMeanBytesPerBucketIn() {
        message.meanBytesPerBucketInSet = false;
        message.meanBytesPerBucketIn_ = 0;
        return this;
      }
      
      // optional int32 mean_bytes_per_bucket_out = 6;
      public boolean hasMeanBytesPerBucketOut() { return message.hasMeanBytesPerBucketOut(); }
      public int getMeanBytesPerBucketOut() { return message.getMeanBytesPerBucketOut(); }
      /**
       * Marks field 6 present; a later setMeanBytesPerBucketOut or a parsed tag 48 overwrites the
       * value.
       */
      public Builder setMeanBytesPerBucketOut(int value) {
        message.meanBytesPerBucketOutSet = true;
        message.meanBytesPerBucketOut_ = value;
        return this;
      }
      public Builder clearMeanBytesPerBucketOut() {
        message.meanBytesPerBucketOutSet = false;
        message.meanBytesPerBucketOut_ = 0;
        return this;
      }
      
      // optional string security_protocol = 7;
      public boolean hasSecurityProtocol() { return message.hasSecurityProtocol(); }
      public String getSecurityProtocol() { return message.getSecurityProtocol(); }
      /**
       * Stores the reference it is given and marks field 7 present; getSecurityProtocol then
       * returns that same reference.
       */
      public Builder setSecurityProtocol(String value) {
        message.securityProtocolSet = true;
        message.securityProtocol_ = value;
        return this;
      }
      /**
       * Back to the empty string with the flag false, so writeTo leaves out field 7.
       */
      public Builder clearSecurityProtocol() {
        message.securityProtocolSet = false;
        message.securityProtocol_ = "";
        return this;
      }
      
      /**
       * Hands the inherited builder code the PeerBooster being filled; null once buildPartial has
       * run.
       */
      protected GeneratedMessage internalGetResult() {
        return getMessageInProgress();
      }
    }
  }
  
  
  // required int32 booster_id = 1;
  private boolean boosterIdSet;
  /**
   * boosterIdSet, declared just above, together with each peer's peer_id flag, decides
   * isInitialized for the whole report.
   */
  private int boosterId_ = 0;
  public boolean hasBoosterId() { return boosterIdSet; }
  public int getBoosterId() { return boosterId_; }
  
  // repeated Bucket int_in = 2;
  private java.util.List<Bucket> intInBuckets =
    java.util.Collections.emptyList();;
  /**
   * Returned as stored: the shared empty list until an element is added, and a read-only wrapper
   * after buildPartial.
   */
  public java.util.List<Bucket> getIntInList() {
    return intInBuckets;
  }
  public int getIntInCount() { return intInBuckets.size(); }
  public Bucket getIntIn(int index) {
    return intInBuckets.get(index);
  }
  
  // repeated Bucket int_out = 3;
  private java.util.List<Bucket> intOutBuckets =
    java.util.Collections.emptyList();;
  public java.util.List<Bucket> getIntOutList() {
    return intOutBuckets;
  }
  public int getIntOutCount() { return intOutBuckets.size(); }
  public Bucket getIntOut(int index) {
    return intOutBuckets.get(index);
  }
  
  // repeated Bucket ext_in = 4;
  private java.util.List<Bucket> extInBuckets =
    java.util.Collections.emptyList();;
  public java.util.List<Bucket> getExtInList() {
    return extInBuckets;
  }
  public int getExtInCount() { return extInBuckets.size(); }
  public Bucket getExtIn(int index) {
    return extInBuckets.get(index);
  }
  
  // repeated Bucket ext_out = 5;
  private java.util.List<Bucket> extOutBuckets =
    java.util.Collections.emptyList();;
  public java.util.List<Bucket> getExtOutList() {
    return extOutBuckets;
  }
  public int getExtOutCount() { return extOutBuckets.size(); }
  public Bucket getExtOut(int index) {
    return extOutBuckets.get(index);
  }
  
  // repeated PeerBooster peers = 6;
  private java.util.List<PeerBooster> peers =
    java.util.Collections.emptyList();;
  /**
   * The peers list is returned as stored, like the Bucket lists; its elements may include peers
   * without peer_id only if they were added through buildPartial, which isInitialized then
   * reports.
   */
  public java.util.List<PeerBooster> getPeersList() {
    return peers;
  }
  public int getPeersCount() { return peers.size(); }
  public PeerBooster getPeers(int index) {
    return peers.get(index);
  }
  
  // optional int32 mean_bytes_per_bucket_int_in = 7;
  private boolean meanBytesPerBucketIntInSet;
  private int meanBytesPerBucketIntIn_ = 0;
  public boolean hasMeanBytesPerBucketIntIn() { return meanBytesPerBucketIntInSet; }
  public int getMeanBytesPerBucketIntIn() { return meanBytesPerBucketIntIn_; }
  
  // optional int32 mean_bytes_per_bucket_int_out = 8;
  private boolean meanBytesPerBucketIntOutSet;
  private int meanBytesPerBucketIntOut_ = 0;
  public boolean hasMeanBytesPerBucketIntOut() { return meanBytesPerBucketIntOutSet; }
  public int getMeanBytesPerBucketIntOut() { return meanBytesPerBucketIntOut_; }
  
  // optional int32 mean_bytes_per_bucket_ext_in = 9;
  private boolean meanBytesPerBucketExtInSet;
  private int meanBytesPerBucketExtIn_ = 0;
  public boolean hasMeanBytesPerBucketExtIn() { return meanBytesPerBucketExtInSet; }
  public int getMeanBytesPerBucketExtIn() { return meanBytesPerBucketExtIn_; }
  
  // optional int32 mean_bytes_per_bucket_ext_out = 10;
  private boolean meanBytesPerBucketExtOutSet;
  private int meanBytesPerBucketExtOut_ = 0;
  public boolean hasMeanBytesPerBucketExtOut() { return meanBytesPerBucketExtOutSet; }
  public int getMeanBytesPerBucketExtOut() { return meanBytesPerBucketExtOut_; }
  
  // optional int32 bucket_count = 11;
  private boolean bucketCountSet;
  /**
   * bucket_count is a plain optional int32; nothing in this class ties it to the lengths of the
   * Bucket lists.
   */
  private int bucketCount_ = 0;
  public boolean hasBucketCount() { return bucketCountSet; }
  public int getBucketCount() { return bucketCount_; }
  
  /**
   * Booster_id must be set and every peer must pass its own check: with peers [p1, p2] where p2
   * lacks peer_id, the loop returns false at p2; the Bucket lists need no check.
   */
  public final boolean isInitialized() {
    if (!boosterIdSet) return false;
    for (PeerBooster element : getPeersList()) {
      if (!element.isInitialized()) return false;
    }
    return true;
  }
  
  /**
   * Fields go out in number order 1 to 11, each list element as its own record, then the unknown
   * fields.
   */
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (hasBoosterId()) {
      output.writeInt32(1, getBoosterId());
    }
    for (Bucket element : getIntInList()) {
      output.writeMessage(2, element);
    }
    for (Bucket element : getIntOutList()) {
      output.writeMessage(3, element);
    }
    for (Bucket element : getExtInList()) {
      output.writeMessage(4, element);
    }
    for (Bucket element : getExtOutList()) {
      output.writeMessage(5, element);
    }
    // Each PeerBooster is written as one length-delimited field-6 record holding its own nested
    // Bucket lists.
    for (PeerBooster element : getPeersList()) {
      output.writeMessage(6, element);
    }
    if (hasMeanBytesPerBucketIntIn()) {
      output.writeInt32(7, getMeanBytesPerBucketIntIn());
    }
    if (hasMeanBytesPerBucketIntOut()) {
      output.writeInt32(8, getMeanBytesPerBucketIntOut());
    }
    if (hasMeanBytesPerBucketExtIn()) {
      output.writeInt32(9, getMeanBytesPerBucketExtIn());
    }
    if (hasMeanBytesPerBucketExtOut()) {
      output.writeInt32(10, getMeanBytesPerBucketExtOut());
    }
    if (hasBucketCount()) {
      output.writeInt32(11, getBucketCount());
    }
    getUnknownFields().writeTo(output);
  }
  
  /**
   * Same -1 sentinel and fill-once cache as the nested types, relying on the message not changing
   * after buildPartial.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
  
    size = 0;
    if (hasBoosterId()) {
      size += CodedOutputStream
        .computeInt32Size(1, getBoosterId());
    }
    for (Bucket element : getIntInList()) {
      size += CodedOutputStream
        .computeMessageSize(2, element);
    }
    for (Bucket element : getIntOutList()) {
      size += CodedOutputStream
        .computeMessageSize(3, element);
    }
    for (Bucket element : getExtInList()) {
      size += CodedOutputStream
        .computeMessageSize(4, element);
    }
    for (Bucket element : getExtOutList()) {
      size += CodedOutputStream
        .computeMessageSize(5, element);
    }
    // Each peer's size comes from its own cached getSerializedSize, which in turn adds up its
    // Buckets.
    for (PeerBooster element : getPeersList()) {
      size += CodedOutputStream
        .computeMessageSize(6, element);
    }
    if (hasMeanBytesPerBucketIntIn()) {
      size += CodedOutputStream
        .computeInt32Size(7, getMeanBytesPerBucketIntIn());
    }
    if (hasMeanBytesPerBucketIntOut()) {
      size += CodedOutputStream
        .computeInt32Size(8, getMeanBytesPerBucketIntOut());
    }
    if (hasMeanBytesPerBucketExtIn()) {
      size += CodedOutputStream
        .computeInt32Size(9, getMeanBytesPerBucketExtIn());
    }
    if (hasMeanBytesPerBucketExtOut()) {
      size += CodedOutputStream
        .computeInt32Size(10, getMeanBytesPerBucketExtOut());
    }
    if (hasBucketCount()) {
      size += CodedOutputStream
        .computeInt32Size(11, getBucketCount());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }
  
  /**
   * Input lacking booster_id, or holding a peer without peer_id, comes back from buildParsed as
   * InvalidProtocolBufferException.
   */
  public static ReportBoosterDynamic parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportBoosterDynamic parseFrom(CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  
  /**
   * Each call returns a builder with its own new ReportBoosterDynamic and all five lists at the
   * shared empty list.
   */
  public static Builder newBuilder() { return new Builder(); }
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder(ReportBoosterDynamic prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  
  /**
   * Builds the report in place like the nested builders; buildPartial wraps five lists instead of
   * two, and the message becomes null afterwards until clear.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    ReportBoosterDynamic message = new ReportBoosterDynamic();
    
    private Builder() {}
    
    protected ReportBoosterDynamic getMessageInProgress() { return message; }
    
    /**
     * A fresh message resets every flag and returns all five lists to the shared empty list.
     */
    public Builder clear() {
      message = new ReportBoosterDynamic();
      return this;
    }
    
    /**
     * The copy gets new ArrayLists through mergeFrom but shares the Bucket and PeerBooster
     * elements, which have no setters once built.
     */
    public Builder clone() {
      return ReportBoosterDynamic.newBuilder().mergeFrom(message);
    }
    
    public Descriptors.Descriptor getDescriptorForType() {
      return ReportBoosterDynamic.getDescriptor();
    }
    
    public ReportBoosterDynamic getDefaultInstanceForType() {
      return ReportBoosterDynamic.getDefaultInstance();
    }
    
    /**
     * Fails while booster_id is unset or while any peer lacks peer_id; nothing is removed, so the
     * caller can fix either and retry.
     */
    public ReportBoosterDynamic build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }
    
    /**
     * Used only by the parseFrom overloads, turning the initialization failure into
     * InvalidProtocolBufferException.
     */
    private ReportBoosterDynamic buildParsed()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(
          message).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }
    
    /**
     * The same read-only wrapping as in PeerBooster, done for each of the five lists; lists still
     * identical to Collections.EMPTY_LIST stay as they are.
     */
    public ReportBoosterDynamic buildPartial() {
      if (message.intInBuckets != java.util.Collections.EMPTY_LIST) {
        message.intInBuckets =
          java.util.Collections.unmodifiableList(message.intInBuckets);
      }
      if (message.intOutBuckets != java.util.Collections.EMPTY_LIST) {
        message.intOutBuckets =
          java.util.Collections.unmodifiableList(message.intOutBuckets);
      }
      if (message.extInBuckets != java.util.Collections.EMPTY_LIST) {
        message.extInBuckets =
          java.util.Collections.unmodifiableList(message.extInBuckets);
      }
      if (message.extOutBuckets != java.util.Collections.EMPTY_LIST) {
        message.extOutBuckets =
          java.util.Collections.unmodifiableList(message.extOutBuckets);
      }
      if (message.peers != java.util.Collections.EMPTY_LIST) {
        message.peers =
          java.util.Collections.unmodifiableList(message.peers);
      }
      ReportBoosterDynamic returnMe = message;
      message = null;
      return returnMe;
    }
    
    /**
     * A ReportBoosterDynamic takes the typed path; any other Message uses the base builder's
     * descriptor-driven merge.
     */
    public Builder mergeFrom(Message other) {
      if (other instanceof ReportBoosterDynamic) {
        return mergeFrom((ReportBoosterDynamic)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }
    
    /**
     * Set scalars in other overwrite and all five lists are appended: merging peers=[p1] with
     * other peers=[p2] gives [p1, p2], with no duplicate check on peer_id.
     */
    public Builder mergeFrom(ReportBoosterDynamic other) {
      if (other == ReportBoosterDynamic.getDefaultInstance()) return this;
      if (other.hasBoosterId()) {
        setBoosterId(other.getBoosterId());
      }
      if (!other.intInBuckets.isEmpty()) {
        if (message.intInBuckets.isEmpty()) {
          message.intInBuckets = new java.util.ArrayList<Bucket>();
        }
        message.intInBuckets.addAll(other.intInBuckets);
      }
      if (!other.intOutBuckets.isEmpty()) {
        if (message.intOutBuckets.isEmpty()) {
          message.intOutBuckets = new java.util.ArrayList<Bucket>();
        }
        message.intOutBuckets.addAll(other.intOutBuckets);
      }
      if (!other.extInBuckets.isEmpty()) {
        if (message.extInBuckets.isEmpty()) {
          message.extInBuckets = new java.util.ArrayList<Bucket>();
        }
        message.extInBuckets.addAll(other.extInBuckets);
      }
      if (!other.extOutBuckets.isEmpty()) {
        if (message.extOutBuckets.isEmpty()) {
          message.extOutBuckets = new java.util.ArrayList<Bucket>();
        }
        message.extOutBuckets.addAll(other.extOutBuckets);
      }
      if (!other.peers.isEmpty()) {
        if (message.peers.isEmpty()) {
          message.peers = new java.util.ArrayList<PeerBooster>();
        }
        message.peers.addAll(other.peers);
      }
      if (other.hasMeanBytesPerBucketIntIn()) {
        setMeanBytesPerBucketIntIn(other.getMeanBytesPerBucketIntIn());
      }
      if (other.hasMeanBytesPerBucketIntOut()) {
        setMeanBytesPerBucketIntOut(other.getMeanBytesPerBucketIntOut());
      }
      if (other.hasMeanBytesPerBucketExtIn()) {
        setMeanBytesPerBucketExtIn(other.getMeanBytesPerBucketExtIn());
      }
      if (other.hasMeanBytesPerBucketExtOut()) {
        setMeanBytesPerBucketExtOut(other.getMeanBytesPerBucketExtOut());
      }
      if (other.hasBucketCount()) {
        setBucketCount(other.getBucketCount());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }
    
    public Builder mergeFrom(CodedInputStream input) throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }
    
    /**
     * 18, 26, 34, 42 and 50 are fields 2 to 6 as length-delimited sub-messages, e.g. 2 << 3 | 2 =
     * 18; 56 up to 88 in steps of 8 are varint fields 7 to 11, e.g. 11 << 3 = 88.
     */
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          case 8: {
            setBoosterId(input.readInt32());
            break;
          }
          case 18: {
            Bucket.Builder subBuilder = Bucket.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addIntIn(subBuilder.buildPartial());
            break;
          }
          case 26: {
            Bucket.Builder subBuilder = Bucket.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addIntOut(subBuilder.buildPartial());
            break;
          }
          case 34: {
            Bucket.Builder subBuilder = Bucket.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addExtIn(subBuilder.buildPartial());
            break;
          }
          case 42: {
            Bucket.Builder subBuilder = Bucket.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addExtOut(subBuilder.buildPartial());
            break;
          }
          // A peer is taken with buildPartial, so one lacking peer_id is still added here; the
          // outer isInitialized check rejects it when buildParsed or build runs.
          case 50: {
            PeerBooster.Builder subBuilder = PeerBooster.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addPeers(subBuilder.buildPartial());
            break;
          }
          case 56: {
            setMeanBytesPerBucketIntIn(input.readInt32());
            break;
          }
          case 64: {
            setMeanBytesPerBucketIntOut(input.readInt32());
            break;
          }
          case 72: {
            setMeanBytesPerBucketExtIn(input.readInt32());
            break;
          }
          case 80: {
            setMeanBytesPerBucketExtOut(input.readInt32());
            break;
          }
          // Stored as read; no check against the list lengths.
          case 88: {
            setBucketCount(input.readInt32());
            break;
          }
          default: {
            if (!this.parseUnknownField(input,
                                        unknownFields,
                                        extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
        }
      }
    }
    
    
    // required int32 booster_id = 1;
    public boolean hasBoosterId() { return message.hasBoosterId(); }
    public int getBoosterId() { return message.getBoosterId(); }
    /**
     * Makes the report pass the booster_id part of isInitialized; peers must still pass their own
     * checks.
     */
    public Builder setBoosterId(int value) {
      message.boosterIdSet = true;
      message.boosterId_ = value;
      return this;
    }
    public Builder clearBoosterId() {
      message.boosterIdSet = false;
      message.boosterId_ = 0;
      return this;
    }
    
    // repeated Bucket int_in = 2;
    public java.util.List<Bucket> getIntInList() {
      // Read-only view of the builder's list, so additions must go through addIntIn and its
      // empty-list swap.
      return java.util.Collections.unmodifiableList(message.intInBuckets);
    }
    public int getIntInCount() { return message.getIntInCount(); }
    public Bucket getIntIn(int index) {
      return message.getIntIn(index);
    }
    /**
     * Replaces an existing element only; index must be below getIntInCount().
     */
    public Builder setIntIn(int index, Bucket value) {
      message.intInBuckets.set(index, value);
      return this;
    }
    public Builder setIntIn(int index, Bucket.Builder builderForValue) {
      message.intInBuckets.set(index, builderForValue.build());
      return this;
    }
    /**
     * First add swaps the shared empty list for a new ArrayList; parsing reaches this from tag 18.
     */
    public Builder addIntIn(Bucket value) {
      if (message.intInBuckets.isEmpty()) {
        message.intInBuckets = new java.util.ArrayList<Bucket>();
      }
      message.intInBuckets.add(value);
      return this;
    }
    public Builder addIntIn(Bucket.Builder builderForValue) {
      if (message.intInBuckets.isEmpty()) {
        message.intInBuckets = new java.util.ArrayList<Bucket>();
      }
      message.intInBuckets.add(builderForValue.build());
      return this;
    }
    /**
     * Appends every element of values after the same swap, keeping their order.
     */
    public Builder addAllIntIn(
        Iterable<? extends Bucket> values) {
      if (message.intInBuckets.isEmpty()) {
        message.intInBuckets = new java.util.ArrayList<Bucket>();
      }
      super.addAll(values, message.intInBuckets);
      return this;
    }
    /**
     * Restores the shared empty list rather than clearing the ArrayList, so an earlier
     * getIntInList view keeps its elements.
     */
    public Builder clearIntIn() {
      message.intInBuckets = java.util.Collections.emptyList();;
      return this;
    }
    
    // repeated Bucket int_out = 3;
    public java.util.List<Bucket> getIntOutList() {
      return java.util.Collections.unmodifiableList(message.intOutBuckets);
    }
    public int getIntOutCount() { return message.getIntOutCount(); }
    public Bucket getIntOut(int index) {
      return message.getIntOut(index);
    }
    public Builder setIntOut(int index, Bucket value) {
      message.intOutBuckets.set(index, value);
      return this;
    }
    public Builder setIntOut(int index, Bucket.Builder builderForValue) {
      message.intOutBuckets.set(index, builderForValue.build());
      return this;
    }
    /**
     * Same lazy swap for int_out, which parsing fills from tag 26.
     */
    public Builder addIntOut(Bucket value) {
      if (message.intOutBuckets.isEmpty()) {
        message.intOutBuckets = new java.util.ArrayList<Bucket>();
      }
      message.intOutBuckets.add(value);
      return this;
    }
    public Builder addIntOut(Bucket.Builder builderForValue) {
      if (message.intOutBuckets.isEmpty()) {
        message.intOutBuckets = new java.util.ArrayList<Bucket>();
      }
      message.intOutBuckets.add(builderForValue.build());
      return this;
    }
    public Builder addAllIntOut(
        Iterable<? extends Bucket> values) {
      if (message.intOutBuckets.isEmpty()) {
        message.intOutBuckets = new java.util.ArrayList<Bucket>();
      }
      super.addAll(values, message.intOutBuckets);
      return this;
    }
    public Builder clearIntOut() {
      message.intOutBuckets = java.util.Collections.emptyList();;
      return this;
    }
    
    // repeated Bucket ext_in = 4;
    public java.util.List<Bucket> getExtInList() {
      return java.util.Collections.unmodifiableList(message.extInBuckets);
    }
    public int getExtInCount() { return message.getExtInCount(); }
    public Bucket getExtIn(int index) {
      return message.getExtIn(index);
    }
    public Builder setExtIn(int index, Bucket value) {
      message.extInBuckets.set(index, value);
      return this;
    }
    public Builder setExtIn(int index, Bucket.Builder builderForValue) {
      message.extInBuckets.set(index, builderForValue.build());
      return this;
    }
    /**
     * Same lazy swap for ext_in, which parsing fills from tag 34.
     */
    public Builder addExtIn(Bucket value) {
      if (message.extInBuckets.isEmpty()) {
        message.extInBuckets = new java.util.ArrayList<Bucket>();
      }
      message.extInBuckets.add(value);
      return this;
    }
    public Builder addExtIn(Bucket.Builder builderForValue) {
      if (message.extInBuckets.isEmpty()) {
        message.extInBuckets = new java.util.ArrayList<Bucket>();
      }
      message.extInBuckets.add(builderForValue.build());
      return this;
    }
    public Builder addAllExtIn(
        Iterable<? extends Bucket> values) {
      if (message.extInBuckets.isEmpty()) {
        message.extInBuckets = new java.util.ArrayList<Bucket>();
      }
      super.addAll(values, message.extInBuckets);
      return this;
    }
    public Builder clearExtIn() {
      message.extInBuckets = java.util.Collections.emptyList();;
      return this;
    }
    
    // repeated Bucket ext_out = 5;
    public java.util.List<Bucket> getExtOutList() {
      return java.util.Collections.unmodifiableList(message.extOutBuckets);
    }
    public int getExtOutCount() { return message.getExtOutCount(); }
    public Bucket getExtOut(int index) {
      return message.getExtOut(index);
    }
    public Builder setExtOut(int index, Bucket value) {
      message.extOutBuckets.set(index, value);
      return this;
    }
    public Builder setExtOut(int index, Bucket.Builder builderForValue) {
      message.extOutBuckets.set(index, builderForValue.build());
      return this;
    }
    /**
     * Same lazy swap for ext_out, which parsing fills from tag 42.
     */
    public Builder addExtOut(Bucket value) {
      if (message.extOutBuckets.isEmpty()) {
        message.extOutBuckets = new java.util.ArrayList<Bucket>();
      }
      message.extOutBuckets.add(value);
      return this;
    }
    public Builder addExtOut(Bucket.Builder builderForValue) {
      if (message.extOutBuckets.isEmpty()) {
        message.extOutBuckets = new java.util.ArrayList<Bucket>();
      }
      message.extOutBuckets.add(builderForValue.build());
      return this;
    }
    public Builder addAllExtOut(
        Iterable<? extends Bucket> values) {
      if (message.extOutBuckets.isEmpty()) {
        message.extOutBuckets = new java.util.ArrayList<Bucket>();
      }
      super.addAll(values, message.extOutBuckets);
      return this;
    }
    public Builder clearExtOut() {
      message.extOutBuckets = java.util.Collections.emptyList();;
      return this;
    }
    
    // repeated PeerBooster peers = 6;
    public java.util.List<PeerBooster> getPeersList() {
      // Read-only view; new peers must go through addPeers or addAllPeers.
      return java.util.Collections.unmodifiableList(message.peers);
    }
    public int getPeersCount() { return message.getPeersCount(); }
    public PeerBooster getPeers(int index) {
      return message.getPeers(index);
    }
    /**
     * Replaces an existing peer without checking it, so a peer lacking peer_id here makes the
     * report fail isInitialized later.
     */
    public Builder setPeers(int index, PeerBooster value) {
      message.peers.set(index, value);
      return this;
    }
    /**
     * Builds the peer first, so a peer builder with no peer_id throws
     * UninitializedMessageException here and the list is left unchanged.
     */
    public Builder setPeers(int index, PeerBooster.Builder builderForValue) {
      message.peers.set(index, builderForValue.build());
      return this;
    }
    /**
     * Accepts a peer as given, checked or not; the report's own isInitialized is where a missing
     * peer_id shows up.
     */
    public Builder addPeers(PeerBooster value) {
      if (message.peers.isEmpty()) {
        message.peers = new java.util.ArrayList<PeerBooster>();
      }
      message.peers.add(value);
      return this;
    }
    /**
     * Checks the peer through build before adding it, and consumes that peer builder.
     */
    public Builder addPeers(PeerBooster.Builder builderForValue) {
      if (message.peers.isEmpty()) {
        message.peers = new java.util.ArrayList<PeerBooster>();
      }
      message.peers.add(builderForValue.build());
      return this;
    }
    /**
     * Appends the peers without checking each one; the inherited addAll helper does the copying
     * into the list.
     */
    public Builder addAllPeers(
        Iterable<? extends PeerBooster> values) {
      if (message.peers.isEmpty()) {
        message.peers = new java.util.ArrayList<PeerBooster>();
      }
      super.addAll(values, message.peers);
      return this;
    }
    /**
     * Shared empty list again, so writeTo emits no field-6 records and isInitialized has no peers
     * to check.
     */
    public Builder clearPeers() {
      message.peers = java.util.Collections.emptyList();;
      return this;
    }
    
    // optional int32 mean_bytes_per_bucket_int_in = 7;
    public boolean hasMeanBytesPerBucketIntIn() { return message.hasMeanBytesPerBucketIntIn(); }
    public int getMeanBytesPerBucketIntIn() { return message.getMeanBytesPerBucketIntIn(); }
    /**
     * Each mean setter marks its field present with the value; fields 7 to 10 are written even
     * when set to 0.
     */
    public Builder setMeanBytesPerBucketIntIn(int value) {
      message.meanBytesPerBucketIntInSet = true;
      message.meanBytesPerBucketIntIn_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketIntIn() {
      message.meanBytesPerBucketIntInSet = false;
      message.meanBytesPerBucketIntIn_ = 0;
      return this;
    }
    
    // optional int32 mean_bytes_per_bucket_int_out = 8;
    public boolean hasMeanBytesPerBucketIntOut() { return message.hasMeanBytesPerBucketIntOut(); }
    public int getMeanBytesPerBucketIntOut() { return message.getMeanBytesPerBucketIntOut(); }
    public Builder setMeanBytesPerBucketIntOut(int value) {
      message.meanBytesPerBucketIntOutSet = true;
      message.meanBytesPerBucketIntOut_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketIntOut() {
      message.meanBytesPerBucketIntOutSet = false;
      message.meanBytesPerBucketIntOut_ = 0;
      return this;
    }
    
    // optional int32 mean_bytes_per_bucket_ext_in = 9;
    public boolean hasMeanBytesPerBucketExtIn() { return message.hasMeanBytesPerBucketExtIn(); }
    public int getMeanBytesPerBucketExtIn() { return message.getMeanBytesPerBucketExtIn(); }
    public Builder setMeanBytesPerBucketExtIn(int value) {
      message.meanBytesPerBucketExtInSet = true;
      message.meanBytesPerBucketExtIn_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketExtIn() {
      message.meanBytesPerBucketExtInSet = false;
      message.meanBytesPerBucketExtIn_ = 0;
      return this;
    }
    
    // optional int32 mean_bytes_per_bucket_ext_out = 10;
    public boolean hasMeanBytesPerBucketExtOut() { return message.hasMeanBytesPerBucketExtOut(); }
    public int getMeanBytesPerBucketExtOut() { return message.getMeanBytesPerBucketExtOut(); }
    public Builder setMeanBytesPerBucketExtOut(int value) {
      message.meanBytesPerBucketExtOutSet = true;
      message.meanBytesPerBucketExtOut_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketExtOut() {
      message.meanBytesPerBucketExtOutSet = false;
      message.meanBytesPerBucketExtOut_ = 0;
      return this;
    }
    
    // optional int32 bucket_count = 11;
    public boolean hasBucketCount() { return message.hasBucketCount(); }
    public int getBucketCount() { return message.getBucketCount(); }
    /**
     * Marks field 11 present; writeTo then emits tag 88 followed by the varint value.
     */
    public Builder setBucketCount(int value) {
      message.bucketCountSet = true;
      message.bucketCount_ = value;
      return this;
    }
    public Builder clearBucketCount() {
      message.bucketCountSet = false;
      message.bucketCount_ = 0;
      return this;
    }
    
    /**
     * Hands the inherited builder code the report being filled; null after buildPartial until
     * clear.
     */
    protected GeneratedMessage internalGetResult() {
      return getMessageInProgress();
    }
  }
}
