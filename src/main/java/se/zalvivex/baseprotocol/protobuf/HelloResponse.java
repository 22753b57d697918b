/*
 * Protocol-buffer message with one repeated string field, capabilities (field 1), together with
 * its Builder. A Builder fills a private HelloResponse in place through addCapabilities,
 * addAllCapabilities or the mergeFrom overloads. buildPartial then makes the list read-only and
 * hands that object out, so the built message is not changed afterwards. Every static parseFrom
 * overload creates a builder, merges the encoded input and calls buildParsed. Serialization writes
 * each capability as field 1, followed by any preserved unknown fields, and getSerializedSize
 * caches its result on the instance.
 */
package se.zalvivex.baseprotocol.protobuf;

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

public final class HelloResponse extends
        GeneratedMessage {
    // Use HelloResponse.newBuilder() to construct.
    private HelloResponse() {
    }

    /**
     * Shared empty instance whose capabilities_ is the immutable empty list;
     * mergeFrom(HelloResponse) returns at once when handed this exact object.
     */
    private static final HelloResponse defaultInstance = new HelloResponse();

    public static HelloResponse getDefaultInstance() {
        return defaultInstance;
    }

    public HelloResponse getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return Base.helloResponseDescriptor;
    }

    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return Base.helloResponseFieldAccessorTable;
    }

    // repeated string capabilities = 1;
    private List<String> capabilities_ =
            Collections.emptyList();

    /**
     * Returns the field itself. On a built message it is either the shared empty list or the
     * unmodifiable wrapper set by buildPartial, so callers cannot change it through this
     * reference.
     */
    public List<String> getCapabilitiesList() {
        return capabilities_;
    }

    public int getCapabilitiesCount() {
        return capabilities_.size();
    }

    public String getCapabilities(int index) {
        return capabilities_.get(index);
    }

    /**
     * There are no required fields, so every instance counts as initialized and build and
     * buildParsed do not throw for missing fields.
     */
    public final boolean isInitialized() {
        return true;
    }

    public void writeTo(
            CodedOutputStream output)
            throws java.io.IOException {
        // Each element is written as its own field-1 record in list order, then the unknown fields
        // kept from parsing; getSerializedSize must sum exactly these same parts.
        for (String element : getCapabilitiesList()) {
            output.writeString(1, element);
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed; a real size is never negative, so it cannot clash with a cached
     * value.
     */
    private int memoizedSerializedSize = -1;

    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        for (String element : getCapabilitiesList()) {
            size += CodedOutputStream
                    .computeStringSize(1, element);
        }
        size += getUnknownFields().getSerializedSize();
        // Caching holds only because a built message is not changed afterwards.
        memoizedSerializedSize = size;
        return size;
    }

    public static HelloResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload takes this path: a fresh builder merges the input, and
        // buildParsed reports a failed initialization check as InvalidProtocolBufferException
        // rather than UninitializedMessageException.
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static HelloResponse parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildParsed();
    }

    public static HelloResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static HelloResponse parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildParsed();
    }

    public static HelloResponse parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static HelloResponse parseFrom(
            java.io.InputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildParsed();
    }

    public static HelloResponse parseFrom(CodedInputStream input)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static HelloResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildParsed();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder(HelloResponse prototype) {
        // Copies the prototype's capabilities and unknown fields into a new builder.
        return newBuilder().mergeFrom(prototype);
    }

    public static final class Builder extends
            GeneratedMessage.Builder<Builder> {
        /**
         * The message being filled. Mutators write into it directly, and buildPartial hands it out
         * and leaves null behind.
         */
        HelloResponse result = new HelloResponse();

        // Construct using HelloResponse.newBuilder()
        private Builder() {
        }

        protected HelloResponse internalGetResult() {
            return result;
        }

        public Builder clear() {
            // Replaces result with a new empty message, which is also how a builder becomes usable
            // again after build.
            result = new HelloResponse();
            return this;
        }

        public Builder clone() {
            // Merges the current result into a fresh builder, so the two builders end up with
            // separate lists.
            return new Builder().mergeFrom(result);
        }

        public Descriptors.Descriptor
        getDescriptorForType() {
            return HelloResponse.getDescriptor();
        }

        public HelloResponse getDefaultInstanceForType() {
            return HelloResponse.getDefaultInstance();
        }

        public HelloResponse build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        private HelloResponse buildParsed()
                throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(
                        result).asInvalidProtocolBufferException();
            }
            return buildPartial();
        }

        public HelloResponse buildPartial() {
            // Wraps a filled list so the built message is read-only and leaves the shared empty
            // list as it is. Afterwards result is null: any mutator called before clear() would
            // dereference null.
            if (result.capabilities_ !=
                    java.util.Collections.EMPTY_LIST) {
                result.capabilities_ =
                        java.util.Collections.unmodifiableList(
                                result.capabilities_);
            }
            HelloResponse returnMe = result;
            result = null;
            return returnMe;
        }

        public Builder mergeFrom(Message other) {
            // A HelloResponse takes the typed path below; any other Message goes through the
            // generic merge in GeneratedMessage.Builder.
            if (other instanceof HelloResponse) {
                return mergeFrom((HelloResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(HelloResponse other) {
            if (other == HelloResponse.getDefaultInstance()) return this;
            // Appends rather than replaces: merging [a] into a builder holding [b] gives [b, a].
            // The immutable empty list is first swapped for an ArrayList, since it cannot be added
            // to.
            if (!other.capabilities_.isEmpty()) {
                if (result.capabilities_.isEmpty()) {
                    result.capabilities_ = new ArrayList<String>();
                }
                result.capabilities_.addAll(other.capabilities_);
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        public Builder mergeFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return mergeFrom(input,
                    ExtensionRegistry.getEmptyRegistry());
        }

        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry)
                throws java.io.IOException {
            // Starts from the unknown fields already held, so repeated merges keep them.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(
                            this.getUnknownFields());
            while (true) {
                // Tag 0 means end of input. Tag 10 is field 1 with wire type 2, (1 << 3) | 2, a
                // length-delimited string. Any other tag is kept as an unknown field, and
                // parseUnknownField returning false (an end-group tag) also ends the loop.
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
                    case 10: {
                        addCapabilities(input.readString());
                        break;
                    }
                }
            }
        }

        // repeated string capabilities = 1;
        public List<String> getCapabilitiesList() {
            // Unlike the message getter, this wraps on every call, so the builder's list cannot be
            // changed through the returned view.
            return java.util.Collections.unmodifiableList(
                    result.capabilities_);
        }

        public int getCapabilitiesCount() {
            return result.getCapabilitiesCount();
        }

        public String getCapabilities(int index) {
            return result.getCapabilities(index);
        }

        public Builder setCapabilities(
                int index, String value) {
            // index must name an existing element; while the field still holds the empty list
            // there is none.
            result.capabilities_.set(index, value);
            return this;
        }

        public Builder addCapabilities(String value) {
            // On the first add, swaps the immutable empty list for a growable ArrayList.
            if (result.capabilities_.isEmpty()) {
                result.capabilities_ = new ArrayList<String>();
            }
            result.capabilities_.add(value);
            return this;
        }

        public Builder addAllCapabilities(
                Iterable<? extends String> values) {
            if (result.capabilities_.isEmpty()) {
                result.capabilities_ = new ArrayList<String>();
            }
            // Copies values into the list after the same swap to a growable list.
            super.addAll(values, result.capabilities_);
            return this;
        }

        public Builder clearCapabilities() {
            // Restores the shared empty list instead of clearing in place; Collections.emptyList()
            // returns the same EMPTY_LIST object that buildPartial tests for.
            result.capabilities_ = Collections.emptyList();
            return this;
        }
    }
}
