/*
 * Holds a single optional bucket count that defaults to 60 when unset. A Builder fills the message
 * through setBucketCount or through mergeFrom, which reads tag/value pairs from a
 * CodedInputStream, and build hands over the finished instance. The static parseFrom methods run
 * that same path. A presence flag separate from the value decides whether the count is written, so
 * an unset field reads as 60 but adds no bytes when serialized.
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

public final class RequestBoosterDynamic extends GeneratedMessage {
  private RequestBoosterDynamic() {}
  /**
   * Shared instance with no field set; the Builder's mergeFrom compares against it by identity and
   * skips it.
   */
  private static final RequestBoosterDynamic defaultInstance = new RequestBoosterDynamic();
  public static RequestBoosterDynamic getDefaultInstance() {
    return defaultInstance;
  }

  public RequestBoosterDynamic getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.requestBoosterDynamicDescriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BoosterManagement.requestBoosterDynamicFieldAccessorTable;
  }

  // optional int32 bucket_count = 1 [default = 60];
  private boolean bucketCountSet;
  /**
   * Starts at 60, so getBucketCount returns 60 even while hasBucketCount is false.
   */
  private int bucketCount_ = 60;
  public boolean hasBucketCount() { return bucketCountSet; }
  public int getBucketCount() { return bucketCount_; }

  /**
   * With no required fields, every instance is complete, so build and the parseFrom methods never
   * throw for missing fields.
   */
  public final boolean isInitialized() {
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only an explicitly set count is written; a reader that finds no field 1 falls back to its
    // own default.
    if (hasBucketCount()) {
      output.writeInt32(1, getBucketCount());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * -1 marks the size as not yet computed; after the first call the cached value is returned, so
   * it relies on the field not changing afterwards.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasBucketCount()) {
      // Example: a count of 60 takes 2 bytes (1 tag byte plus a 1-byte varint), while a negative
      // count is encoded as a 10-byte varint, giving 11.
      size += CodedOutputStream.computeInt32Size(1, getBucketCount());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload merges the input into a fresh Builder and then uses buildChecked; an
    // empty input yields a message with the field unset.
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic parseFrom(CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }

  public static Builder newBuilder() { return new Builder(); }
  public Builder newBuilderForType() { return new Builder(); }
  public static Builder newBuilder(se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic prototype) {
    return new Builder().mergeFrom(prototype);
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    /**
     * The Builder writes straight into this message instance, and the has/get methods read from
     * it.
     */
    se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic message = new se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic();
    protected se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic getMessage() { return message; }

    private Builder() {}

    public Builder clear() {
      message = new se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic();
      return this;
    }

    public Builder clone() {
      return new Builder().mergeFrom(message);
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic.getDescriptor();
    }

    public se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic getDefaultInstanceForType() {
      return se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic.getDefaultInstance();
    }

    public se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }

    private se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic buildChecked()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(message)
          .asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    /**
     * Hands over the instance the Builder was filling and drops its own reference, so any later
     * setter or getter on this Builder dereferences null; call clear first to reuse it.
     */
    public se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic buildPartial() {
      se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic returnMe = message;
      message = null;
      return returnMe;
    }

    public Builder mergeFrom(Message other) {
      if (other instanceof se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic) {
        return mergeFrom((se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic other) {
      // Merging the default instance adds nothing, so it returns early; an explicitly set count in
      // other overwrites this Builder's value.
      if (other == se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic.getDefaultInstance()) return this;
      if (other.hasBucketCount()) {
        setBucketCount(other.getBucketCount());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }

    public Builder mergeFrom(
        CodedInputStream input)
        throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      // Starts from the unknown fields already held, so repeated merges keep earlier ones.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input, which ends the merge normally.
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // parseUnknownField stores fields this message does not know; a false result ends the
            // merge, such as on an end-group tag.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Tag 8 is field 1 with wire type 0 (1 << 3 | 0), a varint; if the field appears more
          // than once, the last value wins.
          case 8: {
            setBucketCount(input.readInt32());
            break;
          }
        }
      }
    }


    // optional int32 bucket_count = 1 [default = 60];
    public boolean hasBucketCount() {
      return message.hasBucketCount();
    }
    public int getBucketCount() {
      return message.getBucketCount();
    }
    public Builder setBucketCount(int value) {
      // Marks the field present even when value equals 60, so it is still written and counted in
      // the size.
      message.bucketCountSet = true;
      message.bucketCount_ = value;
      return this;
    }
    public Builder clearBucketCount() {
      // Restores 60 along with clearing the flag, so the getter afterwards matches a never-set
      // field.
      message.bucketCountSet = false;
      message.bucketCount_ = 60;
      return this;
    }

    protected GeneratedMessage internalGetResult() {
      return getMessage();
    }
  }
}
