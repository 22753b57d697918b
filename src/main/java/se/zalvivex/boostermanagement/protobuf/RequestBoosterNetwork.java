/*
 * Defines a protobuf message with one optional boolean field, number 1, and a nested Builder that
 * fills it in. Bytes come in through parseFrom, which makes a Builder, runs its tag-reading merge
 * loop and finishes with buildParsed. Bytes go out through writeTo, and getSerializedSize computes
 * the byte count once and caches it. The Builder edits one message instance in place and hands
 * that same instance out when built, so all setting has to happen before building. The descriptor
 * and the reflection accessor table are read from static fields of BoosterManagement.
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

public final class RequestBoosterNetwork extends GeneratedMessage {

    public static RequestBoosterNetwork getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Empty shared instance with the field unset; the Builder's typed merge compares against it by
     * identity and returns early.
     */
    private static final RequestBoosterNetwork defaultInstance;

    static {
        defaultInstance = new RequestBoosterNetwork();
    }

    /**
     * Private, so instances come only from the static default or from a Builder.
     */
    private RequestBoosterNetwork() {}

    @Override
    public RequestBoosterNetwork getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.requestBoosterNetworkDescriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.requestBoosterNetworkFieldAccessorTable;
    }

    // optional bool everything = 1;
    private boolean hasEverything;

    /**
     * Paired with the presence flag above, so an explicit false is told apart from a field that
     * was never set; only a set field is written or merged.
     */
    private boolean everything_ = false;

    public boolean hasEverything() {
        return hasEverything;
    }

    public boolean getEverything() {
        return everything_;
    }

    /**
     * The message has no required fields, so every instance is complete and build never throws
     * UninitializedMessageException.
     */
    public final boolean isInitialized() {
        return true;
    }

    /**
     * Writes field 1 only when its flag is set, then re-emits the unknown fields kept from parsing
     * so they survive a parse-and-write round trip.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (hasEverything()) {
            output.writeBool(1, getEverything());
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * -1 means "not computed yet"; a real size is never negative, so it cannot be mistaken for a
     * cached value.
     */
    private int memoizedSerializedSize = -1;

    /**
     * Caches on the first call, so the message must not change after it has been measured.
     * Example: with everything set, the tag byte plus the one-byte value give 2, plus whatever the
     * unknown fields take.
     */
    public int getSerializedSize() {
        int size = memoizedSerializedSize;

        if (size != -1) {
            return size;
        }

        size = 0;

        if (hasEverything()) {
            size += CodedOutputStream.computeBoolSize(1, getEverything());
        }

        size += getUnknownFields().getSerializedSize();

        memoizedSerializedSize = size;

        return size;
    }

    /**
     * Each parseFrom overload makes a fresh Builder, merges the input and ends with buildParsed,
     * so a failure surfaces as InvalidProtocolBufferException; the variants that take an
     * ExtensionRegistry pass it on to the field parsing.
     */
    public static RequestBoosterNetwork parseFrom(
            ByteString data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            byte[] data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            InputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            InputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            CodedInputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestBoosterNetwork parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static Builder newBuilder() { return new Builder(); }

    public Builder newBuilderForType() { return newBuilder(); }

    /**
     * Starts from an empty builder and copies in only the fields set on prototype, together with
     * its unknown fields.
     */
    public static Builder newBuilder(RequestBoosterNetwork prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder> {
        /**
         * The message under construction; the setters write its private fields directly, which
         * this nested class is allowed to do.
         */
        RequestBoosterNetwork result = new RequestBoosterNetwork();

        private Builder() {}

        protected RequestBoosterNetwork internalGetResult() {
            return result;
        }

        /**
         * Installs a new instance instead of resetting fields, which also drops unknown fields and
         * makes the builder usable again after a build.
         */
        public Builder clear() {
            result = new RequestBoosterNetwork();
            return this;
        }

        /**
         * Copies by merging, so only set fields and unknown fields carry over to the new builder.
         */
        public Builder clone() {
            return new Builder().mergeFrom(result);
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return RequestBoosterNetwork.getDescriptor();
        }

        public RequestBoosterNetwork getDefaultInstanceForType() {
            return RequestBoosterNetwork.getDefaultInstance();
        }

        public RequestBoosterNetwork build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        /**
         * Same check as build, but converted to InvalidProtocolBufferException for the parseFrom
         * path.
         */
        private RequestBoosterNetwork buildParsed() throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result)
                        .asInvalidProtocolBufferException();
            }
            return buildPartial();
        }

        /**
         * Returns the builder's own instance without copying and nulls the reference, so any later
         * call on this builder needs clear() first.
         */
        public RequestBoosterNetwork buildPartial() {
            RequestBoosterNetwork returnMe = result;
            result = null;
            return returnMe;
        }

        /**
         * Takes the typed merge for this message type; any other message type goes through the
         * superclass's generic reflective merge.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof RequestBoosterNetwork) {
                return mergeFrom((RequestBoosterNetwork)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * A field set on other overwrites this one, and an unset field leaves the current value
         * alone.
         */
        public Builder mergeFrom(RequestBoosterNetwork other) {
            if (other == RequestBoosterNetwork.getDefaultInstance()) return this;
            if (other.hasEverything()) {
                setEverything(other.getEverything());
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        public Builder mergeFrom(
                CodedInputStream input
        ) throws IOException {
            return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }

        /**
         * Reads tags until the input ends, starting from the unknown fields already held, so
         * repeated merges add to them instead of replacing them.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry
        ) throws IOException {
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(this.getUnknownFields());
            while (true) {
                // Each tag packs the field number and the wire type as number * 8 + type.
                int tag = input.readTag();

                switch (tag) {
                    // readTag returns 0 at end of input, which finishes the merge.
                    case 0:
                    {
                        this.setUnknownFields(unknownFields.build());
                        return this;
                    }
                    default:
                    {
                        // Stores fields this message does not know; false means an end-group tag
                        // was read, which also ends this message.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            this.setUnknownFields(unknownFields.build());
                            return this;
                        }
                        break;
                    }
                    // Tag 8 is field 1 with varint wire type (1 * 8 + 0); a second occurrence
                    // overwrites the first.
                    case 8:
                    {
                        setEverything(input.readBool());
                        break;
                    }
                }
            }
        }

        // optional bool everything = 1;
        public boolean hasEverything() {
            return result.hasEverything();
        }

        public boolean getEverything() {
            return result.getEverything();
        }

        /**
         * Sets the presence flag along with the value, so a false value is still serialized.
         */
        public Builder setEverything(boolean value) {
            result.hasEverything = true;
            result.everything_ = value;
            return this;
        }

        /**
         * Resets both flag and value, so the field is no longer written or merged.
         */
        public Builder clearEverything() {
            result.hasEverything = false;
            result.everything_ = false;
            return this;
        }
    }

}
