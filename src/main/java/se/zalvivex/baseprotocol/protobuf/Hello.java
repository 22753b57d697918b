/*
 * Defines the hello message, whose only content is a repeated string capabilities field (field 1),
 * in protobuf wire format. The nested Builder fills one private Hello and releases it through
 * buildPartial, wrapping a non-empty capability list as unmodifiable. The static parseFrom
 * overloads each feed their input into a new builder and return through buildChecked. writeTo and
 * getSerializedSize cover the capabilities and then any unknown fields preserved during parsing.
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

public final class Hello extends GeneratedMessage {
  // Use Hello.newBuilder() to construct.
  private Hello() {}

  /**
   * Shared empty message with no capabilities; merging it is skipped by an identity check.
   */
  private static final Hello defaultInstance = new Hello();

  public static Hello getDefaultInstance() {
    return defaultInstance;
  }

  public Hello getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Base.helloDescriptor;
  }

  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Base.helloFieldAccessorTable;
  }

  // repeated string capabilities = 1;
  private java.util.List<String> capabilities = Collections.emptyList();
  /**
   * Returns the stored list without copying; it cannot be modified once the message has been
   * built.
   */
  public List<String> getCapabilitiesList() {
    return capabilities;
  }
  public int getCapabilitiesCount() { return capabilities.size(); }
  public String getCapabilities(int index) {
    return capabilities.get(index);
  }

  /**
   * Without required fields, every Hello counts as initialized, so building never fails for
   * missing data.
   */
  public final boolean isInitialized() {
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each capability becomes a separate field-1 entry in list order, followed by unknown fields,
    // mirroring getSerializedSize.
    for (String element : getCapabilitiesList()) {
      output.writeString(1, element);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * A value of -1 marks the size as not computed; after the first call the stored total is
   * returned directly.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    for (String element : getCapabilitiesList()) {
      // For example, the capability "xyz" costs 1 tag byte + 1 length byte + 3 data bytes = 5
      // bytes.
      size += CodedOutputStream.computeStringSize(1, element);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Every overload builds through buildChecked, so failures are reported as
   * InvalidProtocolBufferException.
   */
  public static Hello parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static Hello parseFrom(
      ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static Hello parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static Hello parseFrom(
      byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static Hello parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static Hello parseFrom(
      InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static Hello parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static Hello parseFrom(
      CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }

  public static Builder newBuilder() { return new Builder(); }
  public Builder newBuilderForType() { return new Builder(); }
  /**
   * The new builder starts with the prototype's capabilities and unknown fields merged in.
   */
  public static Builder newBuilder(Hello prototype) {
    return new Builder().mergeFrom(prototype);
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    private Builder() {}

    /**
     * Message being built; clear swaps in a new Hello, and buildPartial nulls this field, so clear
     * must be called before the builder is reused.
     */
    Hello result = new Hello();

    @Override
    protected Hello internalGetResult() {
      return result;
    }

    public Builder clear() {
      result = new Hello();
      return this;
    }

    /**
     * mergeFrom copies a non-empty list into a fresh ArrayList, so the clone and this builder do
     * not share capabilities.
     */
    public Builder clone() {
      return new Builder().mergeFrom(result);
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return Hello.getDescriptor();
    }

    public Hello getDefaultInstanceForType() {
      return Hello.getDefaultInstance();
    }

    public Hello build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }

    /**
     * Private, yet Hello.parseFrom can call it because an enclosing class can reach private
     * members of its nested class.
     */
    private Hello buildChecked()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result)
          .asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    public Hello buildPartial() {
      // The shared emptyList is left as is; any other list is wrapped so that the built message's
      // capabilities cannot be changed.
      if (result.capabilities != Collections.EMPTY_LIST) {
        result.capabilities =
          Collections.unmodifiableList(result.capabilities);
      }
      Hello returnMe = result;
      result = null;
      return returnMe;
    }

    public Builder mergeFrom(Message other) {
      if (other instanceof Hello) {
        return mergeFrom((Hello)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Hello other) {
      // The shared empty instance contributes nothing, so merging it returns at once.
      if (other == Hello.getDefaultInstance()) return this;
      if (!other.capabilities.isEmpty()) {
        // The shared empty list rejects additions, so an ArrayList replaces it before the other
        // message's capabilities are appended.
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
      // Seeding from existing unknown fields keeps fields gathered by earlier merges.
      UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(
        this.getUnknownFields());
      while (true) {
        // A tag of 0 means end of input. Tag 10 is 1<<3|2, field 1 as length-delimited data, which
        // is how each capability string arrives.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // Unknown fields are preserved for re-serialization; a false return, meaning an
            // end-group tag was read, stops parsing here.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          case 10: {
            // Each tag-10 entry appends one capability, keeping wire order.
            addCapabilities(input.readString());
            break;
          }
        }
      }
    }


    public List<String> getCapabilitiesList() {
      // Read-only view over the builder's list; changes must go through the builder's mutators.
      return java.util.Collections.unmodifiableList(result.capabilities);
    }
    public int getCapabilitiesCount() {
      return result.getCapabilitiesCount();
    }
    public String getCapabilities(int index) {
      return result.getCapabilities(index);
    }
    public Builder setCapabilities(int index, String value) {
      // Replaces an existing entry, so the index must be below getCapabilitiesCount().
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
      // The list is swapped from the immutable empty list before GeneratedMessage.Builder.addAll
      // appends the values in iteration order.
      if (result.capabilities.isEmpty()) {
        result.capabilities = new ArrayList<String>();
      }
      super.addAll(values, result.capabilities);
      return this;
    }
    public Builder clearCapabilities() {
      // Returns to the shared empty list that a fresh Hello starts with.
      result.capabilities = Collections.emptyList();
      return this;
    }
  }
}
