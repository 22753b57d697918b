/*
 * Carries a request with a single optional integer, bucketCount, whose default is 60, as a
 * protobuf message. The nested Builder mutates one message object in place and hands it out on
 * build, and the parseFrom overloads feed input through the builder's tag loop. No field is
 * required and isInitialized always returns true, so neither build nor parsing rejects a message
 * for missing fields. When bucketCount is unset, getBucketCount still reports 60 and writeTo emits
 * nothing for it, so a reader relies on the same default.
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

public final class RequestBoosterDynamic extends GeneratedMessage {
  // Use RequestBoosterDynamic.newBuilder() to construct.
  private RequestBoosterDynamic() {}
  /**
   * Shared empty instance; on it getBucketCount returns 60 while hasBucketCount is false.
   */
  private static final RequestBoosterDynamic defaultInstance =
    new RequestBoosterDynamic();
  public static RequestBoosterDynamic getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public RequestBoosterDynamic getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.requestBoosterDynamicDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BoosterManagement.requestBoosterDynamicFieldAccessors;
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    private Builder() {}

    /**
     * The builder edits this object directly; after buildPartial it is null, so a later setter
     * call dereferences null.
     */
    RequestBoosterDynamic message = new RequestBoosterDynamic();

    @Override
    protected RequestBoosterDynamic internalGetResult() {
      return message;
    }

    @Override
    public Builder clear() {
      message = new RequestBoosterDynamic();
      return this;
    }

    @Override
    public Builder clone() {
      // Carries over the presence flag and value only when bucketCount was set, together with
      // unknown fields.
      return new Builder().mergeFrom(message);
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RequestBoosterDynamic.getDescriptor();
    }

    @Override
    public RequestBoosterDynamic getDefaultInstanceForType() {
      return RequestBoosterDynamic.getDefaultInstance();
    }

    @Override
    public RequestBoosterDynamic build() {
      // isInitialized returns true unconditionally for this message, so build always goes on to
      // buildPartial.
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }

    private RequestBoosterDynamic buildParsed()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(
          message).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    @Override
    public RequestBoosterDynamic buildPartial() {
      // Returns the object itself rather than a copy and detaches it from the builder.
      RequestBoosterDynamic returnMe = message;
      message = null;
      return returnMe;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof RequestBoosterDynamic) {
        return mergeFrom((RequestBoosterDynamic)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RequestBoosterDynamic other) {
      // A reference check against the shared empty instance lets a merge of it return at once.
      if (other == RequestBoosterDynamic.getDefaultInstance()) return this;
      // An unset bucketCount in other leaves this builder's value alone, e.g. merging an empty
      // message into bucketCount=30 keeps 30.
      if (other.hasBucketCount()) {
        setBucketCount(other.getBucketCount());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input)
        throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      // Begins with the unknown fields already present, so each merge adds to them.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // A tag of 0 signals end of input.
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // Keeps unrecognised fields so they can be written out later; false means an end-group
            // tag, which ends this message.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Tag 8 is field 1 with varint wire type (1 × 8 + 0); if the field repeats, the last
          // value wins.
          case 8: {
            setBucketCount(input.readInt32());
            break;
          }
        }
      }
    }


    // optional int32 bucketCount = 1 [default = 60];
    public boolean hasBucketCount() {
      return message.hasBucketCount();
    }
    public int getBucketCount() {
      return message.getBucketCount();
    }
    public Builder setBucketCount(int value) {
      // Marks presence so the value is written even when it equals the default of 60.
      message.hasBucketCount = true;
      message.bucketCount_ = value;
      return this;
    }
    public Builder clearBucketCount() {
      message.hasBucketCount = false;
      // Restores the default and clears presence, so the field will not be serialised.
      message.bucketCount_ = 60;
      return this;
    }

  }

  // optional int32 bucketCount = 1 [default = 60];
  private boolean hasBucketCount;
  /**
   * Starts at the default so getBucketCount reports 60 without the field being set.
   */
  private int bucketCount_ = 60;
  public boolean hasBucketCount() { return hasBucketCount; }
  public int getBucketCount() { return bucketCount_; }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (hasBucketCount()) {
      // Omitted entirely when unset; an explicit set of 60 is still written.
      output.writeInt32(1, getBucketCount());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * -1 marks the size as not yet computed; the first computed value is cached and returned from
   * then on.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasBucketCount()) {
      // Example: bucketCount=60 takes 2 bytes (tag and one varint byte); a negative value is
      // sign-extended by the int32 varint encoding to 10 bytes, giving 11.
      size += CodedOutputStream
        .computeInt32Size(1, getBucketCount());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static RequestBoosterDynamic parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // Each overload finishes with buildParsed, whose required-field check always passes for this
    // message.
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(
      ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(
      byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(
      InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static RequestBoosterDynamic parseFrom(
      CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }

  public static Builder newBuilder() { return new Builder(); }
  @Override
  public Builder newBuilderForType() { return new Builder(); }
  /**
   * Copies the prototype's set field and unknown fields into a new builder.
   */
  public static Builder newBuilder(RequestBoosterDynamic prototype) {
    return new Builder().mergeFrom(prototype);
  }

}
