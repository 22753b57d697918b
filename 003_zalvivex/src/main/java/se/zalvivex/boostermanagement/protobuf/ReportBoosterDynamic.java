/*
 * Holds one report as a protocol buffer message: a required int32 booster id, four repeated lists
 * of Bucket statistics, a repeated list of PeerBooster entries and five optional int32 values,
 * with Bucket and PeerBooster nested as their own message types. Each of the three types is built
 * through its own Builder, which changes a private result instance in place and hands it over in
 * buildPartial. Parsing runs newBuilder, then mergeFrom, which reads tags from a CodedInputStream
 * and dispatches them to setters and add methods, then buildChecked, which enforces the required
 * fields. Serialising goes through writeTo and getSerializedSize, which visit the fields in the
 * same ascending field-number order and must agree byte for byte.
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
 * Top-level report message; it counts as complete only when boosterId is present and every
 * PeerBooster in peers carries its peerId, which isInitialized checks before build or buildChecked
 * hands the value out.
 */
public final class ReportBoosterDynamic extends GeneratedMessage {

  // Use ReportBoosterDynamic.newBuilder() to construct.
  private ReportBoosterDynamic() {}
  /**
   * Shared instance with no field set and every list empty; mergeFrom recognises it by identity
   * and returns early, and getDefaultInstanceForType returns it.
   */
  private static final ReportBoosterDynamic defaultInstance =
    new ReportBoosterDynamic();
  public static ReportBoosterDynamic getDefaultInstance() {
    return defaultInstance;
  }
  /**
   * Presence flag for field 1, kept apart from boosterId_ so an explicit 0 is still written and
   * still satisfies isInitialized, while an absent id is left out of the output and makes the
   * report incomplete.
   */
  private boolean hasBoosterId;
  public boolean hasBoosterId() { return hasBoosterId; }
  private int boosterId_ = 0;
  public int getBoosterId() { return boosterId_; }
  
  /**
   * Starts as the shared immutable empty list; the Builder swaps in an ArrayList on the first add,
   * and buildPartial wraps that in a read-only view, so after build this getter returns a list
   * callers cannot change. Written as field 2.
   */
  private List<Bucket> intIn_ =
    Collections.emptyList();
  public List<Bucket> getIntInList() {
    return intIn_;
  }
  public int getIntInCount() { return intIn_.size(); }
  public Bucket getIntIn(int index) {
    return intIn_.get(index);
  }
  
  /**
   * Same empty-then-ArrayList-then-read-only lifecycle as intIn_, written as field 3.
   */
  private List<Bucket> intOut_ =
    Collections.emptyList();
  public List<Bucket> getIntOutList() {
    return intOut_;
  }
  public int getIntOutCount() { return intOut_.size(); }
  public Bucket getIntOut(int index) {
    return intOut_.get(index);
  }
  
  /**
   * Same lifecycle as intIn_, written as field 4.
   */
  private List<Bucket> extIn_ =
    Collections.emptyList();
  public List<Bucket> getExtInList() {
    return extIn_;
  }
  public int getExtInCount() { return extIn_.size(); }
  public Bucket getExtIn(int index) {
    return extIn_.get(index);
  }
  
  /**
   * Same lifecycle as intIn_, written as field 5.
   */
  private List<Bucket> extOut_ =
    Collections.emptyList();
  public List<Bucket> getExtOutList() {
    return extOut_;
  }
  public int getExtOutCount() { return extOut_.size(); }
  public Bucket getExtOut(int index) {
    return extOut_.get(index);
  }
  
  /**
   * Written as field 6; entries parsed from input may lack peerId, because nested entries are
   * finished with buildPartial, which is why isInitialized walks this list.
   */
  private List<PeerBooster> peers_ =
    Collections.emptyList();
  public List<PeerBooster> getPeersList() {
    return peers_;
  }
  public int getPeersCount() { return peers_.size(); }
  public PeerBooster getPeers(int index) {
    return peers_.get(index);
  }
  
  /**
   * Optional field 7, written only when the flag is set; 0 is both the default getter value and a
   * valid explicit value, so callers must consult the has-method to tell them apart.
   */
  private boolean hasMeanBytesPerBucketIntIn;
  public boolean hasMeanBytesPerBucketIntIn() { return hasMeanBytesPerBucketIntIn; }
  private int meanBytesPerBucketIntIn_ = 0;
  public int getMeanBytesPerBucketIntIn() { return meanBytesPerBucketIntIn_; }
  
  /**
   * Optional field 8, same flag-plus-value scheme as field 7.
   */
  private boolean hasMeanBytesPerBucketIntOut;
  public boolean hasMeanBytesPerBucketIntOut() { return hasMeanBytesPerBucketIntOut; }
  private int meanBytesPerBucketIntOut_ = 0;
  public int getMeanBytesPerBucketIntOut() { return meanBytesPerBucketIntOut_; }
  
  /**
   * Optional field 9, same flag-plus-value scheme.
   */
  private boolean hasMeanBytesPerBucketExtIn;
  public boolean hasMeanBytesPerBucketExtIn() { return hasMeanBytesPerBucketExtIn; }
  private int meanBytesPerBucketExtIn_ = 0;
  public int getMeanBytesPerBucketExtIn() { return meanBytesPerBucketExtIn_; }
  
  /**
   * Optional field 10, same flag-plus-value scheme.
   */
  private boolean hasMeanBytesPerBucketExtOut;
  public boolean hasMeanBytesPerBucketExtOut() { return hasMeanBytesPerBucketExtOut; }
  private int meanBytesPerBucketExtOut_ = 0;
  public int getMeanBytesPerBucketExtOut() { return meanBytesPerBucketExtOut_; }
  
  /**
   * Optional field 11, same flag-plus-value scheme; nothing in this class ties its value to the
   * sizes of the Bucket lists.
   */
  private boolean hasBucketCount;
  public boolean hasBucketCount() { return hasBucketCount; }
  private int bucketCount_ = 0;
  public int getBucketCount() { return bucketCount_; }
  
  /**
   * Only boosterId and the peers list are checked: Bucket.isInitialized always returns true, so
   * the four Bucket lists can never make a report incomplete. Example: a report with boosterId 4
   * and one peer lacking peerId returns false at the loop, and build then throws.
   */
  @Override
  public boolean isInitialized() {
    if (!hasBoosterId) return false;
    for (PeerBooster element : getPeersList()) {
      if (!element.isInitialized()) return false;
    }
    return true;
  }
  
  /**
   * Emits present scalars and every list element in ascending field-number order; nested messages
   * are written as length-delimited records, whose length prefix comes from each element's
   * getSerializedSize.
   */
  @Override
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
    // Unknown fields go last, so bytes that mergeFrom read but did not recognise survive a
    // parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }
  
  /**
   * -1 marks the size as not yet computed; the cached value assumes fields no longer change after
   * the first call, and only the Builder writes to them before it gives the message up in
   * buildPartial.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
  
    size = 0;
    if (hasBoosterId()) {
      size += CodedOutputStream
        .computeInt32Size(1, getBoosterId());
    }
    // A nested entry costs tag + length varint + body; a Bucket with total 3 and count 1 has a
    // body of 2 + 2 = 4 bytes, so it adds 1 + 1 + 4 = 6 here.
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
    // The cache is filled only after unknown fields are counted, so the stored value covers
    // everything writeTo sends.
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }
  
  /**
   * Each overload parses into a fresh Builder and finishes with buildChecked, so input lacking
   * boosterId, or holding a peer without peerId, fails with InvalidProtocolBufferException rather
   * than yielding a partial report.
   */
  public static ReportBoosterDynamic parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  /**
   * The registry is passed on to nested reads; this message defines no extension fields of its
   * own.
   */
  public static ReportBoosterDynamic parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static ReportBoosterDynamic parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static ReportBoosterDynamic parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  /**
   * Stream variants read the rest of the stream as one message; an IOException from the stream
   * passes straight through.
   */
  public static ReportBoosterDynamic parseFrom(InputStream input) throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static ReportBoosterDynamic parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static ReportBoosterDynamic parseFrom(CodedInputStream input) throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static ReportBoosterDynamic parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  
  /**
   * A new Builder always starts from its own empty message; newBuilder(prototype) then copies the
   * prototype's fields in through mergeFrom.
   */
  public static Builder newBuilder() { return new Builder(); }
  @Override
  public Builder newBuilderForType() { return new Builder(); }
  public static Builder newBuilder(ReportBoosterDynamic prototype) {
    return new Builder().mergeFrom(prototype);
  }
  @Override
  public ReportBoosterDynamic getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  /**
   * Changes one private result message in place; setters and add methods write straight into it,
   * and buildPartial gives it away and sets result to null, so the same Builder cannot be used
   * again until clear() creates a new result.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    /**
     * The message under construction; null after buildPartial.
     */
    ReportBoosterDynamic result = new ReportBoosterDynamic();
    
    // Construct using ReportBoosterDynamic.newBuilder()
    private Builder() {}
    
    @Override
    protected ReportBoosterDynamic internalGetResult() {
      return result;
    }
    
    /**
     * Discards every field and list by starting a fresh message; this is also how a Builder
     * becomes usable again after build.
     */
    @Override
    public Builder clear() {
      result = new ReportBoosterDynamic();
      return this;
    }
    
    /**
     * Copies through mergeFrom into a new Builder, so its lists are new ArrayLists holding the
     * same element references, and later adds on one Builder do not show in the other.
     */
    @Override
    public Builder clone() {
      return new Builder().mergeFrom(result);
    }
    
    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ReportBoosterDynamic.getDescriptor();
    }
    
    @Override
    public ReportBoosterDynamic getDefaultInstanceForType() {
      return ReportBoosterDynamic.getDefaultInstance();
    }
    
    /**
     * The Builder's isInitialized judges the message in result, so a missing boosterId or a peer
     * without peerId throws the unchecked UninitializedMessageException here.
     */
    @Override
    public ReportBoosterDynamic build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }
    
    /**
     * Called only by the parseFrom methods: the same check as build, but the failure becomes the
     * checked InvalidProtocolBufferException, so parse callers see incomplete input and malformed
     * bytes through one exception type.
     */
    private ReportBoosterDynamic buildChecked() throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result)
          .asInvalidProtocolBufferException();
      }
      return buildPartial();
    }
    
    /**
     * Does no required-field check, which is why mergeFrom uses it on nested entries. Lists still
     * pointing at EMPTY_LIST are left alone, since Collections.emptyList() returns that same
     * instance; every other list is wrapped read-only.
     */
    @Override
    public ReportBoosterDynamic buildPartial() {
      if (result.intIn_ != Collections.EMPTY_LIST) {
        result.intIn_ =
          Collections.unmodifiableList(result.intIn_);
      }
      if (result.intOut_ != Collections.EMPTY_LIST) {
        result.intOut_ =
          Collections.unmodifiableList(result.intOut_);
      }
      if (result.extIn_ != Collections.EMPTY_LIST) {
        result.extIn_ =
          Collections.unmodifiableList(result.extIn_);
      }
      if (result.extOut_ != Collections.EMPTY_LIST) {
        result.extOut_ =
          Collections.unmodifiableList(result.extOut_);
      }
      if (result.peers_ != Collections.EMPTY_LIST) {
        result.peers_ =
          Collections.unmodifiableList(result.peers_);
      }
      // Clearing result hands ownership to the caller: a later setter on this Builder would reach
      // a null result and throw.
      ReportBoosterDynamic returnMe = result;
      result = null;
      return returnMe;
    }
    
    /**
     * A same-type argument takes the field-by-field path below; any other Message goes to the
     * library's descriptor-driven merge.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ReportBoosterDynamic) {
        return mergeFrom((ReportBoosterDynamic)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }
    
    /**
     * Present scalars in other overwrite this Builder's values, absent ones leave them alone, and
     * lists are appended in order. Example: intIn [a] merged with other's [b, c] becomes [a, b,
     * c], while boosterId 7 merged over 3 becomes 7.
     */
    public Builder mergeFrom(ReportBoosterDynamic other) {
      // The default instance has no field set and no list entries, so merging it would change
      // nothing.
      if (other == ReportBoosterDynamic.getDefaultInstance()) return this;
      if (other.hasBoosterId()) {
        setBoosterId(other.getBoosterId());
      }
      if (!other.intIn_.isEmpty()) {
        // A result list may still be the immutable shared empty list, which would throw on addAll,
        // so an empty list is first replaced by a fresh ArrayList.
        if (result.intIn_.isEmpty()) {
          result.intIn_ = new ArrayList<Bucket>();
        }
        result.intIn_.addAll(other.intIn_);
      }
      if (!other.intOut_.isEmpty()) {
        if (result.intOut_.isEmpty()) {
          result.intOut_ = new ArrayList<Bucket>();
        }
        result.intOut_.addAll(other.intOut_);
      }
      if (!other.extIn_.isEmpty()) {
        if (result.extIn_.isEmpty()) {
          result.extIn_ = new ArrayList<Bucket>();
        }
        result.extIn_.addAll(other.extIn_);
      }
      if (!other.extOut_.isEmpty()) {
        if (result.extOut_.isEmpty()) {
          result.extOut_ = new ArrayList<Bucket>();
        }
        result.extOut_.addAll(other.extOut_);
      }
      // Peers are appended as they are, incomplete ones included; completeness is judged only
      // later, by build or buildChecked.
      if (!other.peers_.isEmpty()) {
        if (result.peers_.isEmpty()) {
          result.peers_ = new ArrayList<PeerBooster>();
        }
        result.peers_.addAll(other.peers_);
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
      // Unknown fields from other are merged in as well, so they are carried along into the built
      // message.
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }
    
    /**
     * Without a registry the empty one is used, so extension fields in the input are kept as
     * unknown fields.
     */
    @Override
    public Builder mergeFrom(CodedInputStream input)
                             throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }
    
    /**
     * Reads tags until the input ends; each tag is (field number << 3) | wire type. unknownFields
     * starts from the fields already held, so repeated merges keep adding to them rather than
     * replacing them.
     */
    @Override
    public Builder mergeFrom(CodedInputStream input,
                             ExtensionRegistry extensionRegistry)
                             throws IOException {
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input; the gathered unknown fields are stored before
          // returning, and dropping that call would lose them.
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          // parseUnknownField stores the field and returns true, or returns false when the tag
          // closes an enclosing group, which also ends this message.
          default: {
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Field 1 as a varint: (1 << 3) | 0 = 8. A second occurrence overwrites the first.
          case 8: {
            setBoosterId(input.readInt32());
            break;
          }
          // Field 2, length-delimited: (2 << 3) | 2 = 18. The nested Bucket is finished with
          // buildPartial, not build, so a nested entry is never rejected here; the required checks
          // run once, on the whole report.
          case 18: {
            Bucket.Builder subBuilder = Bucket.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addIntIn(subBuilder.buildPartial());
            break;
          }
          // Field 3: (3 << 3) | 2 = 26; fields 4 and 5 follow as 34 and 42.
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
          // Field 6: (6 << 3) | 2 = 50. A peer lacking peerId is still added here; buildChecked at
          // the top level then rejects the report through isInitialized.
          case 50: {
            PeerBooster.Builder subBuilder = PeerBooster.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addPeers(subBuilder.buildPartial());
            break;
          }
          // Fields 7 to 11 are varints, so their tags are simply field << 3: 56, 64, 72, 80 and
          // 88. A repeated occurrence overwrites the earlier value.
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
          case 88: {
            setBucketCount(input.readInt32());
            break;
          }
        }
      }
    }
    
    
    public boolean hasBoosterId() {
      return result.hasBoosterId();
    }
    public int getBoosterId() {
      return result.getBoosterId();
    }
    /**
     * Sets both the flag and the value; setting 0 still counts as present and satisfies
     * isInitialized.
     */
    public Builder setBoosterId(int value) {
      result.hasBoosterId = true;
      result.boosterId_ = value;
      return this;
    }
    /**
     * Returns the field to the absent state, so build fails until it is set again.
     */
    public Builder clearBoosterId() {
      result.hasBoosterId = false;
      result.boosterId_ = 0;
      return this;
    }
    
    /**
     * Read-only view over the live list: it reflects later adds on this Builder but cannot be used
     * to change it.
     */
    public List<Bucket> getIntInList() {
      return java.util.Collections.unmodifiableList(result.intIn_);
    }
    public int getIntInCount() {
      return result.getIntInCount();
    }
    public Bucket getIntIn(int index) {
      return result.getIntIn(index);
    }
    /**
     * Replaces the element at an existing index; the index must be below getIntInCount(),
     * otherwise the list's own bounds check throws.
     */
    public Builder setIntIn(int index, Bucket value) {
      result.intIn_.set(index, value);
      return this;
    }
    /**
     * The value goes through build(), so a builder that was already built, with its result set to
     * null, cannot be passed in here.
     */
    public Builder setIntIn(int index, Bucket.Builder builderForValue) {
      result.intIn_.set(index, builderForValue.build());
      return this;
    }
    /**
     * Appends at the end; the isEmpty check swaps the immutable shared empty list for an ArrayList
     * before the first add.
     */
    public Builder addIntIn(Bucket value) {
      if (result.intIn_.isEmpty()) {
        result.intIn_ = new ArrayList<Bucket>();
      }
      result.intIn_.add(value);
      return this;
    }
    public Builder addIntIn(Bucket.Builder builderForValue) {
      if (result.intIn_.isEmpty()) {
        result.intIn_ = new ArrayList<Bucket>();
      }
      result.intIn_.add(builderForValue.build());
      return this;
    }
    /**
     * Appends every value from the iterable through the library's addAll helper, after the same
     * empty-list swap as addIntIn.
     */
    public Builder addAllIntIn(
        Iterable<? extends Bucket> values) {
      if (result.intIn_.isEmpty()) {
        result.intIn_ = new ArrayList<Bucket>();
      }
      super.addAll(values, result.intIn_);
      return this;
    }
    /**
     * Restores the shared empty list, so buildPartial leaves it unwrapped and the next add starts
     * a new ArrayList.
     */
    public Builder clearIntIn() {
      result.intIn_ = Collections.emptyList();
      return this;
    }
    
    /**
     * The intOut group mirrors the intIn group exactly, on intOut_ (field 3).
     */
    public List<Bucket> getIntOutList() {
      return java.util.Collections.unmodifiableList(result.intOut_);
    }
    public int getIntOutCount() {
      return result.getIntOutCount();
    }
    public Bucket getIntOut(int index) {
      return result.getIntOut(index);
    }
    public Builder setIntOut(int index, Bucket value) {
      result.intOut_.set(index, value);
      return this;
    }
    public Builder setIntOut(int index, Bucket.Builder builderForValue) {
      result.intOut_.set(index, builderForValue.build());
      return this;
    }
    public Builder addIntOut(Bucket value) {
      if (result.intOut_.isEmpty()) {
        result.intOut_ = new ArrayList<Bucket>();
      }
      result.intOut_.add(value);
      return this;
    }
    public Builder addIntOut(Bucket.Builder builderForValue) {
      if (result.intOut_.isEmpty()) {
        result.intOut_ = new ArrayList<Bucket>();
      }
      result.intOut_.add(builderForValue.build());
      return this;
    }
    public Builder addAllIntOut(
        Iterable<? extends Bucket> values) {
      if (result.intOut_.isEmpty()) {
        result.intOut_ = new ArrayList<Bucket>();
      }
      super.addAll(values, result.intOut_);
      return this;
    }
    public Builder clearIntOut() {
      result.intOut_ = Collections.emptyList();
      return this;
    }
    
    /**
     * The extIn group mirrors the intIn group, on extIn_ (field 4).
     */
    public List<Bucket> getExtInList() {
      return java.util.Collections.unmodifiableList(result.extIn_);
    }
    public int getExtInCount() {
      return result.getExtInCount();
    }
    public Bucket getExtIn(int index) {
      return result.getExtIn(index);
    }
    public Builder setExtIn(int index, Bucket value) {
      result.extIn_.set(index, value);
      return this;
    }
    public Builder setExtIn(int index, Bucket.Builder builderForValue) {
      result.extIn_.set(index, builderForValue.build());
      return this;
    }
    public Builder addExtIn(Bucket value) {
      if (result.extIn_.isEmpty()) {
        result.extIn_ = new ArrayList<Bucket>();
      }
      result.extIn_.add(value);
      return this;
    }
    public Builder addExtIn(Bucket.Builder builderForValue) {
      if (result.extIn_.isEmpty()) {
        result.extIn_ = new ArrayList<Bucket>();
      }
      result.extIn_.add(builderForValue.build());
      return this;
    }
    public Builder addAllExtIn(
        Iterable<? extends Bucket> values) {
      if (result.extIn_.isEmpty()) {
        result.extIn_ = new ArrayList<Bucket>();
      }
      super.addAll(values, result.extIn_);
      return this;
    }
    public Builder clearExtIn() {
      result.extIn_ = Collections.emptyList();
      return this;
    }
    
    /**
     * The extOut group mirrors the intIn group, on extOut_ (field 5).
     */
    public List<Bucket> getExtOutList() {
      return java.util.Collections.unmodifiableList(result.extOut_);
    }
    public int getExtOutCount() {
      return result.getExtOutCount();
    }
    public Bucket getExtOut(int index) {
      return result.getExtOut(index);
    }
    public Builder setExtOut(int index, Bucket value) {
      result.extOut_.set(index, value);
      return this;
    }
    public Builder setExtOut(int index, Bucket.Builder builderForValue) {
      result.extOut_.set(index, builderForValue.build());
      return this;
    }
    public Builder addExtOut(Bucket value) {
      if (result.extOut_.isEmpty()) {
        result.extOut_ = new ArrayList<Bucket>();
      }
      result.extOut_.add(value);
      return this;
    }
    public Builder addExtOut(Bucket.Builder builderForValue) {
      if (result.extOut_.isEmpty()) {
        result.extOut_ = new ArrayList<Bucket>();
      }
      result.extOut_.add(builderForValue.build());
      return this;
    }
    public Builder addAllExtOut(
        Iterable<? extends Bucket> values) {
      if (result.extOut_.isEmpty()) {
        result.extOut_ = new ArrayList<Bucket>();
      }
      super.addAll(values, result.extOut_);
      return this;
    }
    public Builder clearExtOut() {
      result.extOut_ = Collections.emptyList();
      return this;
    }
    
    /**
     * The peers group mirrors the intIn group, on peers_ (field 6), with PeerBooster elements.
     */
    public List<PeerBooster> getPeersList() {
      return java.util.Collections.unmodifiableList(result.peers_);
    }
    public int getPeersCount() {
      return result.getPeersCount();
    }
    public PeerBooster getPeers(int index) {
      return result.getPeers(index);
    }
    public Builder setPeers(int index, PeerBooster value) {
      result.peers_.set(index, value);
      return this;
    }
    /**
     * Unlike parsing, this path uses build(), so a PeerBooster.Builder without peerId throws
     * UninitializedMessageException right here.
     */
    public Builder setPeers(int index, PeerBooster.Builder builderForValue) {
      result.peers_.set(index, builderForValue.build());
      return this;
    }
    public Builder addPeers(PeerBooster value) {
      if (result.peers_.isEmpty()) {
        result.peers_ = new ArrayList<PeerBooster>();
      }
      result.peers_.add(value);
      return this;
    }
    /**
     * Also goes through build(), so an incomplete peer builder is rejected at the add rather than
     * when the report is built.
     */
    public Builder addPeers(PeerBooster.Builder builderForValue) {
      if (result.peers_.isEmpty()) {
        result.peers_ = new ArrayList<PeerBooster>();
      }
      result.peers_.add(builderForValue.build());
      return this;
    }
    public Builder addAllPeers(
        Iterable<? extends PeerBooster> values) {
      if (result.peers_.isEmpty()) {
        result.peers_ = new ArrayList<PeerBooster>();
      }
      super.addAll(values, result.peers_);
      return this;
    }
    public Builder clearPeers() {
      result.peers_ = Collections.emptyList();
      return this;
    }
    
    public boolean hasMeanBytesPerBucketIntIn() {
      return result.hasMeanBytesPerBucketIntIn();
    }
    public int getMeanBytesPerBucketIntIn() {
      return result.getMeanBytesPerBucketIntIn();
    }
    /**
     * Sets flag and value for field 7; clearMeanBytesPerBucketIntIn drops it from the output
     * again.
     */
    public Builder setMeanBytesPerBucketIntIn(int value) {
      result.hasMeanBytesPerBucketIntIn = true;
      result.meanBytesPerBucketIntIn_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketIntIn() {
      result.hasMeanBytesPerBucketIntIn = false;
      result.meanBytesPerBucketIntIn_ = 0;
      return this;
    }
    
    public boolean hasMeanBytesPerBucketIntOut() {
      return result.hasMeanBytesPerBucketIntOut();
    }
    public int getMeanBytesPerBucketIntOut() {
      return result.getMeanBytesPerBucketIntOut();
    }
    /**
     * Field 8, same set and clear pair as field 7.
     */
    public Builder setMeanBytesPerBucketIntOut(int value) {
      result.hasMeanBytesPerBucketIntOut = true;
      result.meanBytesPerBucketIntOut_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketIntOut() {
      result.hasMeanBytesPerBucketIntOut = false;
      result.meanBytesPerBucketIntOut_ = 0;
      return this;
    }
    
    public boolean hasMeanBytesPerBucketExtIn() {
      return result.hasMeanBytesPerBucketExtIn();
    }
    public int getMeanBytesPerBucketExtIn() {
      return result.getMeanBytesPerBucketExtIn();
    }
    /**
     * Field 9, same set and clear pair.
     */
    public Builder setMeanBytesPerBucketExtIn(int value) {
      result.hasMeanBytesPerBucketExtIn = true;
      result.meanBytesPerBucketExtIn_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketExtIn() {
      result.hasMeanBytesPerBucketExtIn = false;
      result.meanBytesPerBucketExtIn_ = 0;
      return this;
    }
    
    public boolean hasMeanBytesPerBucketExtOut() {
      return result.hasMeanBytesPerBucketExtOut();
    }
    public int getMeanBytesPerBucketExtOut() {
      return result.getMeanBytesPerBucketExtOut();
    }
    /**
     * Field 10, same set and clear pair.
     */
    public Builder setMeanBytesPerBucketExtOut(int value) {
      result.hasMeanBytesPerBucketExtOut = true;
      result.meanBytesPerBucketExtOut_ = value;
      return this;
    }
    public Builder clearMeanBytesPerBucketExtOut() {
      result.hasMeanBytesPerBucketExtOut = false;
      result.meanBytesPerBucketExtOut_ = 0;
      return this;
    }
    
    public boolean hasBucketCount() {
      return result.hasBucketCount();
    }
    public int getBucketCount() {
      return result.getBucketCount();
    }
    /**
     * Field 11, same set and clear pair; the value is stored as given and not checked against any
     * list size.
     */
    public Builder setBucketCount(int value) {
      result.hasBucketCount = true;
      result.bucketCount_ = value;
      return this;
    }
    public Builder clearBucketCount() {
      result.hasBucketCount = false;
      result.bucketCount_ = 0;
      return this;
    }
  }
  
  /**
   * Four optional int32 values with no required field, so every Bucket, even an empty one, is
   * complete and never blocks a build.
   */
  public static final class Bucket extends GeneratedMessage {
  
    // Use ReportBoosterDynamic.Bucket.newBuilder() to construct.
    private Bucket() {}
    /**
     * Shared empty Bucket; mergeFrom returns early when given it, matching by identity.
     */
    private static final Bucket defaultInstance =
      new Bucket();
    public static Bucket getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Descriptor held by BoosterManagement; the Builder reports it through getDescriptorForType,
     * and the descriptor-driven merge path relies on it.
     */
    public static Descriptors.Descriptor getDescriptor() {
      return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_Bucket_descriptor;
    }
    
    /**
     * Accessor table from BoosterManagement that the library's reflection-based field access uses
     * for this type.
     */
    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_Bucket_fieldAccessorTable;
    }
    
    /**
     * Field 1, present only when set; total_ reads 0 whether unset or set to 0.
     */
    private boolean hasTotal;
    public boolean hasTotal() { return hasTotal; }
    private int total_ = 0;
    public int getTotal() { return total_; }
    
    /**
     * Field 2, same flag-plus-value scheme.
     */
    private boolean hasCount;
    public boolean hasCount() { return hasCount; }
    private int count_ = 0;
    public int getCount() { return count_; }
    
    /**
     * Field 3, same scheme; nothing here enforces that max is at least min.
     */
    private boolean hasMax;
    public boolean hasMax() { return hasMax; }
    private int max_ = 0;
    public int getMax() { return max_; }
    
    /**
     * Field 4, same scheme.
     */
    private boolean hasMin;
    public boolean hasMin() { return hasMin; }
    private int min_ = 0;
    public int getMin() { return min_; }
    
    /**
     * No required fields, so this always returns true; the report and peer checks rely on that.
     */
    @Override
    public boolean isInitialized() {
      return true;
    }
    
    /**
     * Writes present fields 1 to 4 in order, then the unknown fields kept from parsing.
     */
    @Override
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
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 marks the size as not yet computed; the value is cached once it has been computed.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Example: total 3 and count 1 give 2 + 2 = 4 bytes; an enclosing message adds its own tag and
     * a 1-byte length to that.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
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
     * buildChecked cannot fail on a missing field here, so only malformed bytes or stream errors
     * make these methods throw.
     */
    public static Bucket parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static Bucket parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static Bucket parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static Bucket parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static Bucket parseFrom(InputStream input) throws IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static Bucket parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    public static Bucket parseFrom(CodedInputStream input) throws IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static Bucket parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    
    /**
     * A new Builder always starts from an empty Bucket; the prototype variant copies its fields in
     * through mergeFrom.
     */
    public static Builder newBuilder() { return new Builder(); }
    @Override
    public Builder newBuilderForType() { return new Builder(); }
    public static Builder newBuilder(Bucket prototype) {
      return new Builder().mergeFrom(prototype);
    }
    @Override
    public Bucket getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Same single-result pattern as the report's Builder: it writes straight into result, and
     * buildPartial hands it over and sets result to null.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      Bucket result = new Bucket();
      
      // Construct using ReportBoosterDynamic.Bucket.newBuilder()
      private Builder() {}
      
      @Override
      protected Bucket internalGetResult() {
        return result;
      }
      
      /**
       * Starts a fresh Bucket, discarding all values; needed before reusing the Builder after
       * build.
       */
      @Override
      public Builder clear() {
        result = new Bucket();
        return this;
      }
      
      /**
       * Copies the current values into a new Builder through mergeFrom.
       */
      @Override
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return Bucket.getDescriptor();
      }
      
      @Override
      public Bucket getDefaultInstanceForType() {
        return Bucket.getDefaultInstance();
      }
      
      /**
       * Since Bucket.isInitialized is always true, this never throws
       * UninitializedMessageException.
       */
      @Override
      public Bucket build() {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used only by parseFrom; kept parallel to the other types, though here the check always
       * passes.
       */
      private Bucket buildChecked() throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * There are no lists to freeze, so this only hands over result and drops the reference.
       */
      @Override
      public Bucket buildPartial() {
        Bucket returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * A same-type argument takes the direct path; other messages go through the library's
       * descriptor-driven merge.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof Bucket) {
          return mergeFrom((Bucket)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Present values in other overwrite, absent ones leave this Builder unchanged. Example:
       * total 5 merged over total 2, with count absent in other, leaves total 5 and the old count.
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
        // Unknown fields from other are merged in alongside the known ones.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Uses the empty registry, so any extension data is kept as unknown fields.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input)
                               throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      /**
       * All four fields are varints, so the tags are field << 3: 8, 16, 24 and 32. Any other tag
       * is kept as an unknown field, and tag 0 marks the end of input.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input,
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
            default: {
              // A false return means the tag closed an enclosing group, which ends this Bucket
              // too.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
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
          }
        }
      }
      
      
      public boolean hasTotal() {
        return result.hasTotal();
      }
      public int getTotal() {
        return result.getTotal();
      }
      /**
       * Marks total as present even when the value is 0, so it is written out.
       */
      public Builder setTotal(int value) {
        result.hasTotal = true;
        result.total_ = value;
        return this;
      }
      /**
       * Returns total to the absent state; it is then left out of the output.
       */
      public Builder clearTotal() {
        result.hasTotal = false;
        result.total_ = 0;
        return this;
      }
      
      public boolean hasCount() {
        return result.hasCount();
      }
      public int getCount() {
        return result.getCount();
      }
      /**
       * Count uses the same set and clear pair as total.
       */
      public Builder setCount(int value) {
        result.hasCount = true;
        result.count_ = value;
        return this;
      }
      public Builder clearCount() {
        result.hasCount = false;
        result.count_ = 0;
        return this;
      }
      
      public boolean hasMax() {
        return result.hasMax();
      }
      public int getMax() {
        return result.getMax();
      }
      /**
       * Max uses the same set and clear pair.
       */
      public Builder setMax(int value) {
        result.hasMax = true;
        result.max_ = value;
        return this;
      }
      public Builder clearMax() {
        result.hasMax = false;
        result.max_ = 0;
        return this;
      }
      
      public boolean hasMin() {
        return result.hasMin();
      }
      public int getMin() {
        return result.getMin();
      }
      /**
       * Min uses the same set and clear pair.
       */
      public Builder setMin(int value) {
        result.hasMin = true;
        result.min_ = value;
        return this;
      }
      public Builder clearMin() {
        result.hasMin = false;
        result.min_ = 0;
        return this;
      }
    }
  }
  
  /**
   * Per-peer entry inside a report: a required peerId, an optional latency, two Bucket lists and
   * two optional means; it is complete only when peerId is set.
   */
  public static final class PeerBooster extends GeneratedMessage {
  
    // Use ReportBoosterDynamic.PeerBooster.newBuilder() to construct.
    private PeerBooster() {}
    /**
     * Shared empty PeerBooster; it has no peerId, so on its own it would fail isInitialized.
     */
    private static final PeerBooster defaultInstance =
      new PeerBooster();
    public static PeerBooster getDefaultInstance() {
      return defaultInstance;
    }
    
    /**
     * Descriptor held by BoosterManagement; getDescriptorForType on the Builder returns it.
     */
    public static Descriptors.Descriptor getDescriptor() {
      return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_PeerBooster_descriptor;
    }
    
    /**
     * Accessor table from BoosterManagement that the library's reflection-based field access uses
     * for this type.
     */
    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_PeerBooster_fieldAccessorTable;
    }
    
    /**
     * Field 1; the only field isInitialized checks, and an explicit 0 still counts as present.
     */
    private boolean hasPeerId;
    public boolean hasPeerId() { return hasPeerId; }
    private int peerId_ = 0;
    public int getPeerId() { return peerId_; }
    
    /**
     * Field 2, optional; stored as given, with no range check.
     */
    private boolean hasLatencyMillis;
    public boolean hasLatencyMillis() { return hasLatencyMillis; }
    private int latencyMillis_ = 0;
    public int getLatencyMillis() { return latencyMillis_; }
    
    /**
     * Field 3; starts as the shared empty list, becomes an ArrayList on the first add, and is
     * wrapped read-only by buildPartial.
     */
    private List<Bucket> in_ =
      Collections.emptyList();
    public List<Bucket> getInList() {
      return in_;
    }
    public int getInCount() { return in_.size(); }
    public Bucket getIn(int index) {
      return in_.get(index);
    }
    
    /**
     * Field 4, same lifecycle as in_.
     */
    private List<Bucket> out_ =
      Collections.emptyList();
    public List<Bucket> getOutList() {
      return out_;
    }
    public int getOutCount() { return out_.size(); }
    public Bucket getOut(int index) {
      return out_.get(index);
    }
    
    /**
     * Field 5, optional flag-plus-value scheme.
     */
    private boolean hasMeanBytesPerBucketIn;
    public boolean hasMeanBytesPerBucketIn() { return hasMeanBytesPerBucketIn; }
    private int meanBytesPerBucketIn_ = 0;
    public int getMeanBytesPerBucketIn() { return meanBytesPerBucketIn_; }
    
    /**
     * Field 6, same scheme.
     */
    private boolean hasMeanBytesPerBucketOut;
    public boolean hasMeanBytesPerBucketOut() { return hasMeanBytesPerBucketOut; }
    private int meanBytesPerBucketOut_ = 0;
    public int getMeanBytesPerBucketOut() { return meanBytesPerBucketOut_; }
    
    /**
     * Only peerId is checked; Buckets are always complete, so the two lists cannot make a peer
     * incomplete.
     */
    @Override
    public boolean isInitialized() {
      if (!hasPeerId) return false;
      return true;
    }
    
    /**
     * Writes fields 1 to 6 in ascending order, with every in_ and out_ element as a
     * length-delimited record, then the unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (hasPeerId()) {
        output.writeInt32(1, getPeerId());
      }
      if (hasLatencyMillis()) {
        output.writeInt32(2, getLatencyMillis());
      }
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
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 marks the size as not yet computed; the cached value must stay equal to what writeTo
     * emits.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Mirrors writeTo field by field. Example: peerId 2 and latency 40 give 2 + 2 = 4 bytes, and
     * one Bucket of body 4 in in_ adds 1 + 1 + 4 = 6, for 10.
     */
    @Override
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
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * buildChecked fails when peerId is missing, so a standalone parse rejects incomplete peers,
     * while a nested parse inside the report accepts them.
     */
    public static PeerBooster parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static PeerBooster parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static PeerBooster parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static PeerBooster parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static PeerBooster parseFrom(InputStream input) throws IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static PeerBooster parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    public static PeerBooster parseFrom(CodedInputStream input) throws IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static PeerBooster parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    
    /**
     * A new Builder always starts from an empty PeerBooster; the prototype variant copies its
     * fields in through mergeFrom.
     */
    public static Builder newBuilder() { return new Builder(); }
    @Override
    public Builder newBuilderForType() { return new Builder(); }
    public static Builder newBuilder(PeerBooster prototype) {
      return new Builder().mergeFrom(prototype);
    }
    @Override
    public PeerBooster getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Same single-result pattern as the other Builders; result is null after buildPartial until
     * clear() is called.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      PeerBooster result = new PeerBooster();
      
      // Construct using ReportBoosterDynamic.PeerBooster.newBuilder()
      private Builder() {}
      
      @Override
      protected PeerBooster internalGetResult() {
        return result;
      }
      
      /**
       * Starts a fresh PeerBooster, dropping all values and lists.
       */
      @Override
      public Builder clear() {
        result = new PeerBooster();
        return this;
      }
      
      /**
       * Copies into a new Builder through mergeFrom, so its lists are new ArrayLists sharing the
       * same Bucket references.
       */
      @Override
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return PeerBooster.getDescriptor();
      }
      
      @Override
      public PeerBooster getDefaultInstanceForType() {
        return PeerBooster.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException when peerId is absent.
       */
      @Override
      public PeerBooster build() {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used only by parseFrom; turns a missing peerId into InvalidProtocolBufferException.
       */
      private PeerBooster buildChecked() throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Wraps in_ and out_ read-only unless they are still the shared empty list, then hands
       * result over without any required-field check.
       */
      @Override
      public PeerBooster buildPartial() {
        if (result.in_ != Collections.EMPTY_LIST) {
          result.in_ =
            Collections.unmodifiableList(result.in_);
        }
        if (result.out_ != Collections.EMPTY_LIST) {
          result.out_ =
            Collections.unmodifiableList(result.out_);
        }
        PeerBooster returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * A same-type argument takes the direct path below; other messages go through the library's
       * descriptor-driven merge.
       */
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof PeerBooster) {
          return mergeFrom((PeerBooster)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Present scalars overwrite, lists append in order. Example: in_ [x] merged with other's [y]
       * becomes [x, y], and latency 10 merged over 25 becomes 10.
       */
      public Builder mergeFrom(PeerBooster other) {
        if (other == PeerBooster.getDefaultInstance()) return this;
        if (other.hasPeerId()) {
          setPeerId(other.getPeerId());
        }
        if (other.hasLatencyMillis()) {
          setLatencyMillis(other.getLatencyMillis());
        }
        // The empty-list swap is needed because the shared empty list throws on addAll.
        if (!other.in_.isEmpty()) {
          if (result.in_.isEmpty()) {
            result.in_ = new ArrayList<Bucket>();
          }
          result.in_.addAll(other.in_);
        }
        if (!other.out_.isEmpty()) {
          if (result.out_.isEmpty()) {
            result.out_ = new ArrayList<Bucket>();
          }
          result.out_.addAll(other.out_);
        }
        if (other.hasMeanBytesPerBucketIn()) {
          setMeanBytesPerBucketIn(other.getMeanBytesPerBucketIn());
        }
        if (other.hasMeanBytesPerBucketOut()) {
          setMeanBytesPerBucketOut(other.getMeanBytesPerBucketOut());
        }
        // Unknown fields from other are carried over as well.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Uses the empty registry, so any extension data is kept as unknown fields.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input)
                               throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      /**
       * Tags: peerId 8, latency 16, in 26 and out 34 (length-delimited, (field << 3) | 2), then
       * the means 40 and 48. Nested Buckets are finished with buildPartial and appended in the
       * order read.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input,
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
            // A false return from parseUnknownField means an enclosing group ended, so reading
            // stops.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            case 8: {
              setPeerId(input.readInt32());
              break;
            }
            case 16: {
              setLatencyMillis(input.readInt32());
              break;
            }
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
          }
        }
      }
      
      
      public boolean hasPeerId() {
        return result.hasPeerId();
      }
      public int getPeerId() {
        return result.getPeerId();
      }
      /**
       * Sets flag and value; this is what isInitialized looks for.
       */
      public Builder setPeerId(int value) {
        result.hasPeerId = true;
        result.peerId_ = value;
        return this;
      }
      /**
       * Makes the peer incomplete again, so build throws until peerId is set.
       */
      public Builder clearPeerId() {
        result.hasPeerId = false;
        result.peerId_ = 0;
        return this;
      }
      
      public boolean hasLatencyMillis() {
        return result.hasLatencyMillis();
      }
      public int getLatencyMillis() {
        return result.getLatencyMillis();
      }
      /**
       * Latency has the same set and clear pair, but it is not required.
       */
      public Builder setLatencyMillis(int value) {
        result.hasLatencyMillis = true;
        result.latencyMillis_ = value;
        return this;
      }
      public Builder clearLatencyMillis() {
        result.hasLatencyMillis = false;
        result.latencyMillis_ = 0;
        return this;
      }
      
      /**
       * Read-only view over the live list; it follows later adds but cannot change the Builder.
       */
      public List<Bucket> getInList() {
        return java.util.Collections.unmodifiableList(result.in_);
      }
      public int getInCount() {
        return result.getInCount();
      }
      public Bucket getIn(int index) {
        return result.getIn(index);
      }
      /**
       * Replaces an element at an existing index; an index not below getInCount() makes the list's
       * bounds check throw.
       */
      public Builder setIn(int index, Bucket value) {
        result.in_.set(index, value);
        return this;
      }
      public Builder setIn(int index, Bucket.Builder builderForValue) {
        result.in_.set(index, builderForValue.build());
        return this;
      }
      /**
       * Appends after swapping the immutable empty list for an ArrayList on the first add.
       */
      public Builder addIn(Bucket value) {
        if (result.in_.isEmpty()) {
          result.in_ = new ArrayList<Bucket>();
        }
        result.in_.add(value);
        return this;
      }
      public Builder addIn(Bucket.Builder builderForValue) {
        if (result.in_.isEmpty()) {
          result.in_ = new ArrayList<Bucket>();
        }
        result.in_.add(builderForValue.build());
        return this;
      }
      /**
       * Appends every value from the iterable through the library's addAll helper.
       */
      public Builder addAllIn(
          Iterable<? extends Bucket> values) {
        if (result.in_.isEmpty()) {
          result.in_ = new ArrayList<Bucket>();
        }
        super.addAll(values, result.in_);
        return this;
      }
      /**
       * Restores the shared empty list, which buildPartial leaves unwrapped.
       */
      public Builder clearIn() {
        result.in_ = Collections.emptyList();
        return this;
      }
      
      /**
       * The out group mirrors the in group exactly, on out_ (field 4).
       */
      public List<Bucket> getOutList() {
        return java.util.Collections.unmodifiableList(result.out_);
      }
      public int getOutCount() {
        return result.getOutCount();
      }
      public Bucket getOut(int index) {
        return result.getOut(index);
      }
      public Builder setOut(int index, Bucket value) {
        result.out_.set(index, value);
        return this;
      }
      public Builder setOut(int index, Bucket.Builder builderForValue) {
        result.out_.set(index, builderForValue.build());
        return this;
      }
      public Builder addOut(Bucket value) {
        if (result.out_.isEmpty()) {
          result.out_ = new ArrayList<Bucket>();
        }
        result.out_.add(value);
        return this;
      }
      public Builder addOut(Bucket.Builder builderForValue) {
        if (result.out_.isEmpty()) {
          result.out_ = new ArrayList<Bucket>();
        }
        result.out_.add(builderForValue.build());
        return this;
      }
      public Builder addAllOut(
          Iterable<? extends Bucket> values) {
        if (result.out_.isEmpty()) {
          result.out_ = new ArrayList<Bucket>();
        }
        super.addAll(values, result.out_);
        return this;
      }
      public Builder clearOut() {
        result.out_ = Collections.emptyList();
        return this;
      }
      
      public boolean hasMeanBytesPerBucketIn() {
        return result.hasMeanBytesPerBucketIn();
      }
      public int getMeanBytesPerBucketIn() {
        return result.getMeanBytesPerBucketIn();
      }
      /**
       * Field 5, set and clear pair; clearing drops it from the output.
       */
      public Builder setMeanBytesPerBucketIn(int value) {
        result.hasMeanBytesPerBucketIn = true;
        result.meanBytesPerBucketIn_ = value;
        return this;
      }
      public Builder clearMeanBytesPerBucketIn() {
        result.hasMeanBytesPerBucketIn = false;
        result.meanBytesPerBucketIn_ = 0;
        return this;
      }
      
      public boolean hasMeanBytesPerBucketOut() {
        return result.hasMeanBytesPerBucketOut();
      }
      public int getMeanBytesPerBucketOut() {
        return result.getMeanBytesPerBucketOut();
      }
      /**
       * Field 6, same set and clear pair.
       */
      public Builder setMeanBytesPerBucketOut(int value) {
        result.hasMeanBytesPerBucketOut = true;
        result.meanBytesPerBucketOut_ = value;
        return this;
      }
      public Builder clearMeanBytesPerBucketOut() {
        result.hasMeanBytesPerBucketOut = false;
        result.meanBytesPerBucketOut_ = 0;
        return this;
      }
    }
  }
  
  /**
   * Descriptor held by BoosterManagement; Builder.getDescriptorForType returns it, and the
   * descriptor-driven merge path in mergeFrom(Message) relies on it.
   */
  public static Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_descriptor;
  }
  
  /**
   * Accessor table from BoosterManagement that the library's reflection-based field access uses
   * for the report type.
   */
  @Override
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return BoosterManagement.internal_static_se_zalvivex_boostermanagement_ReportBoosterDynamic_fieldAccessorTable;
  }
}
