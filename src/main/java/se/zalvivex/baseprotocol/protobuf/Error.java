/*
 * Defines an error message with an optional int32 unsupported_message_code (field 1) and a
 * repeated string capabilities list (field 2), in protobuf wire format. Instances come only from
 * the nested Builder, which mutates one private Error in place and hands it over in buildPartial,
 * after which the builder no longer holds it. Every parseFrom overload creates a fresh builder,
 * merges the input and finishes with buildChecked. writeTo and getSerializedSize walk the same
 * fields in field-number order, followed by unknown fields kept from parsing.
 */
package se.zalvivex.baseprotocol.protobuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public final class Error extends GeneratedMessage {
  // Use Error.newBuilder() to construct.
  private Error() {}

  /**
   * Shared empty instance, with the code unset and no capabilities; Builder.mergeFrom recognises
   * it by identity and does nothing.
   */
  private static final Error defaultInstance = new Error();

  public static Error getDefaultInstance() {
    return defaultInstance;
  }

  public Error getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Base.errorDescriptor;
  }

  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Base.errorFieldAccessorTable;
  }

  // optional int32 unsupported_message_code = 1;
  private boolean unsupportedMessageCodeSet;
  private int unsupportedMessageCode = 0;
  /**
   * Presence is tracked by a separate flag, so an explicitly set 0 still reports true here and is
   * still written by writeTo.
   */
  public boolean hasUnsupportedMessageCode() { return unsupportedMessageCodeSet; }
  public int getUnsupportedMessageCode() { return unsupportedMessageCode; }

  // repeated string capabilities = 2;
  private java.util.List<String> capabilities = Collections.emptyList();
  /**
   * Returns the stored list itself; after buildPartial it is either the shared empty list or an
   * unmodifiable wrapper.
   */
  public List<String> getCapabilitiesList() {
    return capabilities;
  }
  public int getCapabilitiesCount() { return capabilities.size(); }
  public String getCapabilities(int index) {
    return capabilities.get(index);
  }

  /**
   * The message has no required fields, so build and buildChecked never reject it for missing
   * data.
   */
  public final boolean isInitialized() {
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Field 1 is emitted only when set. Each capability is then written as its own field-2 entry
    // in list order, and unknown fields come last, which is the same order getSerializedSize
    // counts.
    if (hasUnsupportedMessageCode()) {
      output.writeInt32(1, getUnsupportedMessageCode());
    }
    for (String element : getCapabilitiesList()) {
      output.writeString(2, element);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * A value of -1 means not yet computed; the first call stores the total, and later calls return
   * that stored value.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasUnsupportedMessageCode()) {
      // For example, field 1 with value 5 costs 1 tag byte plus 1 varint byte, so 2 bytes; a
      // negative int32 is encoded as 10 varint bytes.
      size += CodedOutputStream.computeInt32Size(1, getUnsupportedMessageCode());
    }
    for (String element : getCapabilitiesList()) {
      // Each entry costs tag + length prefix + UTF-8 bytes; for example, "ab" in field 2 is 1 + 1
      // + 2 = 4 bytes.
      size += CodedOutputStream.computeStringSize(2, element);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Finishing with buildChecked instead of build lets failures surface as
   * InvalidProtocolBufferException, which matches the declared throws clause.
   */
  public static Error parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static Error parseFrom(
      ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static Error parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static Error parseFrom(
      byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static Error parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static Error parseFrom(
      InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static Error parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static Error parseFrom(
      CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }

  public static Builder newBuilder() { return new Builder(); }
  public Builder newBuilderForType() { return new Builder(); }
  /**
   * Copies the prototype's fields into a new builder; the capabilities are appended to the
   * builder's initially empty list.
   */
  public static Builder newBuilder(Error prototype) {
    return new Builder().mergeFrom(prototype);
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    private Builder() {}

    /**
     * This is the message under construction; clear replaces it, and buildPartial sets it to null,
     * so clear must be called before the builder is reused.
     */
    Error result = new Error();

    @Override
    protected Error internalGetResult() {
      return result;
    }

    public Builder clear() {
      result = new Error();
      return this;
    }

    /**
     * Copies through mergeFrom, so a non-empty capability list is copied into a new ArrayList
     * rather than shared with this builder.
     */
    public Builder clone() {
      return new Builder().mergeFrom(result);
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return Error.getDescriptor();
    }

    public Error getDefaultInstanceForType() {
      return Error.getDefaultInstance();
    }

    public Error build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }

    /**
     * This method is private but still callable from Error.parseFrom, because an enclosing class
     * can reach private members of its nested class.
     */
    private Error buildChecked()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result)
          .asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    public Error buildPartial() {
      // The identity test skips the shared list returned by Collections.emptyList(). Any other
      // list is wrapped as unmodifiable, so the finished message cannot be changed through its
      // getter.
      if (result.capabilities != Collections.EMPTY_LIST) {
        result.capabilities =
          Collections.unmodifiableList(result.capabilities);
      }
      Error returnMe = result;
      result = null;
      return returnMe;
    }

    public Builder mergeFrom(Message other) {
      if (other instanceof Error) {
        return mergeFrom((Error)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Error other) {
      // Identity short-circuit: merging the shared empty instance changes nothing.
      if (other == Error.getDefaultInstance()) return this;
      if (other.hasUnsupportedMessageCode()) {
        setUnsupportedMessageCode(other.getUnsupportedMessageCode());
      }
      if (!other.capabilities.isEmpty()) {
        // An empty list may be the immutable shared emptyList, so it is swapped for an ArrayList
        // before appending. Merged capabilities are added after the existing ones rather than
        // replacing them.
        if (result.capabilities.isEmpty()) {
          result.capabilities = new ArrayList<String>();
        }
        result.capabilities.addAll(other.capabilities);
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
      // Starts from the builder's current unknown fields, so successive merges accumulate them
      // instead of discarding earlier ones.
      UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(
        this.getUnknownFields());
      while (true) {
        // readTag returns 0 at end of input. Otherwise tag = field number << 3 | wire type, so
        // 1<<3|0 = 8 is field 1 as a varint, and 2<<3|2 = 18 is field 2 as length-delimited data.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // Unrecognised tags are kept in unknownFields; a false return means an end-group tag
            // was read, which ends this message too.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // If field 1 appears more than once, each occurrence overwrites the previous one, so the
          // last value wins.
          case 8: {
            setUnsupportedMessageCode(input.readInt32());
            break;
          }
          // Every occurrence appends one capability, so repeated entries keep their wire order.
          case 18: {
            addCapabilities(input.readString());
            break;
          }
        }
      }
    }

    public boolean hasUnsupportedMessageCode() {
      return result.hasUnsupportedMessageCode();
    }
    public int getUnsupportedMessageCode() {
      return result.getUnsupportedMessageCode();
    }
    public Builder setUnsupportedMessageCode(int value) {
      result.unsupportedMessageCodeSet = true;
      result.unsupportedMessageCode = value;
      return this;
    }
    public Builder clearUnsupportedMessageCode() {
      // Resets both the flag and the value, so a later build neither reports nor writes field 1.
      result.unsupportedMessageCodeSet = false;
      result.unsupportedMessageCode = 0;
      return this;
    }

    public List<String> getCapabilitiesList() {
      // The view keeps callers from changing the builder's list directly; all changes go through
      // the add, set and clear methods.
      return java.util.Collections.unmodifiableList(result.capabilities);
    }
    public int getCapabilitiesCount() {
      return result.getCapabilitiesCount();
    }
    public String getCapabilities(int index) {
      return result.getCapabilities(index);
    }
    public Builder setCapabilities(int index, String value) {
      // The index must refer to an element already added through add, addAll or merge.
      result.capabilities.set(index, value);
      return this;
    }
    public Builder addCapabilities(String value) {
      if (result.capabilities.isEmpty()) {
        result.capabilities = new ArrayList<String>();
      }
      result.capabilities.add(value);
      return this;
    }
    public Builder addAllCapabilities(
        Iterable<? extends String> values) {
      // The empty shared list cannot grow, so it is replaced first;
      // GeneratedMessage.Builder.addAll then appends values in iteration order.
      if (result.capabilities.isEmpty()) {
        result.capabilities = new ArrayList<String>();
      }
      super.addAll(values, result.capabilities);
      return this;
    }
    public Builder clearCapabilities() {
      // Restores the shared empty list, the same state a fresh Error starts in, so buildPartial
      // leaves it unwrapped.
      result.capabilities = Collections.emptyList();
      return this;
    }
  }
}
