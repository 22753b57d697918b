/*
 * Carries a request with one optional boolean flag, everything, defaulting to false, as a protobuf
 * message. The nested Builder edits a single message object in place and hands that object out on
 * build, and the parseFrom overloads run input through the builder's tag loop. No field is
 * required and isInitialized always returns true, so building and parsing never fail for missing
 * fields. Presence is tracked apart from the value: an explicit false is serialised, while an
 * unset flag writes nothing, though both read back as false.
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

public final class RequestBoosterNetwork extends GeneratedMessage {
  // Use RequestBoosterNetwork.newBuilder() to construct.
  private RequestBoosterNetwork() {}
  /**
   * Shared empty instance; on it both hasEverything and getEverything return false.
   */
  private static final RequestBoosterNetwork defaultInstance =
    new RequestBoosterNetwork();
  public static RequestBoosterNetwork getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public RequestBoosterNetwork getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.requestBoosterNetworkDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BoosterManagement.requestBoosterNetworkFieldAccessors;
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    private Builder() {}

    /**
     * Working message changed by every setter; it is set to null once built, after which a setter
     * call dereferences null.
     */
    RequestBoosterNetwork message = new RequestBoosterNetwork();

    @Override
    protected RequestBoosterNetwork internalGetResult() {
      return message;
    }

    @Override
    public Builder clear() {
      message = new RequestBoosterNetwork();
      return this;
    }

    @Override
    public Builder clone() {
      // A new builder with the same presence, value and unknown fields as this one.
      return new Builder().mergeFrom(message);
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RequestBoosterNetwork.getDescriptor();
    }

    @Override
    public RequestBoosterNetwork getDefaultInstanceForType() {
      return RequestBoosterNetwork.getDefaultInstance();
    }

    @Override
    public RequestBoosterNetwork build() {
      // isInitialized returns true unconditionally here, so build always proceeds to buildPartial.
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }

    private RequestBoosterNetwork buildParsed()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(
          message).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    @Override
    public RequestBoosterNetwork buildPartial() {
      // Returns the live object instead of a copy and detaches it from the builder.
      RequestBoosterNetwork returnMe = message;
      message = null;
      return returnMe;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof RequestBoosterNetwork) {
        return mergeFrom((RequestBoosterNetwork)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RequestBoosterNetwork other) {
      // Reference comparison: only the shared empty instance itself takes this early return.
      if (other == RequestBoosterNetwork.getDefaultInstance()) return this;
      // Copies the flag only when it is set in other, so merging {everything=false} into
      // {everything=true} yields false, while merging an empty message keeps true.
      if (other.hasEverything()) {
        setEverything(other.getEverything());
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
      // Seeded with the existing unknown fields so they accumulate across merges.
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
            // Other tags are stored as unknown fields; a false return marks an end-group tag and
            // stops parsing.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Tag 8 is field 1 as a varint (1 × 8 + 0); a value for field 1 sent under another wire
          // type goes to default instead.
          case 8: {
            setEverything(input.readBool());
            break;
          }
        }
      }
    }


    // optional bool everything = 1 [default = false];
    public boolean hasEverything() {
      return message.hasEverything();
    }
    public boolean getEverything() {
      return message.getEverything();
    }
    public Builder setEverything(boolean value) {
      // Setting marks presence, so a false set here is written out, unlike an unset flag.
      message.hasEverything = true;
      message.everything_ = value;
      return this;
    }
    public Builder clearEverything() {
      message.hasEverything = false;
      // Back to the default with presence cleared, so nothing is written for the field.
      message.everything_ = false;
      return this;
    }

  }

  // optional bool everything = 1 [default = false];
  private boolean hasEverything;
  private boolean everything_ = false;
  public boolean hasEverything() { return hasEverything; }
  public boolean getEverything() { return everything_; }

  @Override
  public final boolean isInitialized() {
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (hasEverything()) {
      // Written only when present; true and false each take 2 bytes: tag 8 and one value byte.
      output.writeBool(1, getEverything());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * -1 means the size is not yet computed; the result is cached on the first call.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasEverything()) {
      size += CodedOutputStream
        .computeBoolSize(1, getEverything());
    }
    // Unknown fields kept from parsing count toward the size, just as writeTo emits them.
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static RequestBoosterNetwork parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // All overloads parse into a fresh builder and finish through buildParsed.
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(
      ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(
      byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(
      InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static RequestBoosterNetwork parseFrom(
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
   * A builder prefilled with the prototype's flag, if set, and its unknown fields.
   */
  public static Builder newBuilder(RequestBoosterNetwork prototype) {
    return new Builder().mergeFrom(prototype);
  }

}
