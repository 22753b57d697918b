/*
 * Protobuf message with one optional boolean field, number 1, plus a nested Builder that assembles
 * it. parseFrom creates a Builder, runs its tag loop over the input and finalizes with
 * buildParsed. writeTo serializes only the fields that are present plus any unknown fields, and
 * getSerializedSize measures the same bytes and memoizes the result. The Builder mutates a single
 * message instance and gives that instance away on build, so it must be fully set up first. The
 * descriptor and the accessor table are static fields of BoosterManagement.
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

public final class RequestEndpoints extends GeneratedMessage {

    public static RequestEndpoints getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Shared empty instance; merging it is skipped by an identity check.
     */
    private static final RequestEndpoints defaultInstance;

    static {
        defaultInstance = new RequestEndpoints();
    }

    /**
     * Private, so new instances are created only here and by the Builder.
     */
    private RequestEndpoints() {}

    @Override
    public RequestEndpoints getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.requestEndpointsDescriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.requestEndpointsFieldAccessorTable;
    }

    // optional bool everything = 1;
    private boolean hasEverything;

    /**
     * The value field; the separate presence flag decides whether it is serialized, so false set
     * on purpose still reaches the output.
     */
    private boolean everything_ = false;

    public boolean hasEverything() {
        return hasEverything;
    }

    public boolean getEverything() {
        return everything_;
    }

    /**
     * There are no required fields, so this is constantly true and neither build nor buildParsed
     * can fail the check.
     */
    public final boolean isInitialized() {
        return true;
    }

    /**
     * The field goes out only when present. Unknown fields kept from parsing are appended so data
     * from newer senders is not lost.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (hasEverything()) {
            output.writeBool(1, getEverything());
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * Sentinel -1 marks an uncomputed size, since real sizes start at 0.
     */
    private int memoizedSerializedSize = -1;

    /**
     * Computed once and then reused, so it relies on the message not changing afterwards. Example:
     * everything set to true costs 1 tag byte + 1 value byte = 2 bytes; unset, only the unknown
     * fields count.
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
     * Every parseFrom variant makes a new Builder, merges the input and calls buildParsed, so
     * errors arrive as InvalidProtocolBufferException; the registry variants pass the registry to
     * the field parsing.
     */
    public static RequestEndpoints parseFrom(
            ByteString data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            byte[] data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            InputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            InputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            CodedInputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestEndpoints parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static Builder newBuilder() { return new Builder(); }

    public Builder newBuilderForType() { return newBuilder(); }

    /**
     * New builder holding only the fields present on prototype, plus its unknown fields.
     */
    public static Builder newBuilder(RequestEndpoints prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder> {
        /**
         * Instance being filled in; setters change its private fields directly rather than through
         * a copy.
         */
        RequestEndpoints result = new RequestEndpoints();

        private Builder() {}

        protected RequestEndpoints internalGetResult() {
            return result;
        }

        /**
         * A brand-new instance replaces the old one, clearing unknown fields too and reviving a
         * builder that has already built.
         */
        public Builder clear() {
            result = new RequestEndpoints();
            return this;
        }

        /**
         * Copies through mergeFrom, so the clone gets the present fields and the unknown fields.
         */
        public Builder clone() {
            return new Builder().mergeFrom(result);
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return RequestEndpoints.getDescriptor();
        }

        public RequestEndpoints getDefaultInstanceForType() {
            return RequestEndpoints.getDefaultInstance();
        }

        public RequestEndpoints build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        /**
         * Same check as build, but reported as InvalidProtocolBufferException to suit parsing
         * callers.
         */
        private RequestEndpoints buildParsed() throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result)
                        .asInvalidProtocolBufferException();
            }
            return buildPartial();
        }

        /**
         * Hands out the builder's own instance uncopied and clears the reference; call clear()
         * before using this builder again.
         */
        public RequestEndpoints buildPartial() {
            RequestEndpoints returnMe = result;
            result = null;
            return returnMe;
        }

        /**
         * Same-type messages use the typed merge; other types fall back to the superclass's
         * reflective merge.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof RequestEndpoints) {
                return mergeFrom((RequestEndpoints)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * A present field in other overwrites this one, and an absent field keeps the current
         * value.
         */
        public Builder mergeFrom(RequestEndpoints other) {
            if (other == RequestEndpoints.getDefaultInstance()) return this;
            if (other.hasEverything()) {
                setEverything(other.getEverything());
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        public Builder mergeFrom(CodedInputStream input) throws IOException {
            return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }

        /**
         * Reads tag after tag until the input ends. It starts from the unknown fields already
         * held, so each merge adds to them.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry
        ) throws IOException {
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(this.getUnknownFields());
            while (true) {
                int tag = input.readTag();

                // Case order does not affect matching: tag 8 is still matched even though default
                // is listed before it.
                switch (tag) {
                    // A tag of 0 from readTag means the input is exhausted.
                    case 0:
                    {
                        this.setUnknownFields(unknownFields.build());
                        return this;
                    }
                    default:
                    {
                        // Keeps unrecognized fields; false means an end-group tag, which also ends
                        // this message.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            this.setUnknownFields(unknownFields.build());
                            return this;
                        }
                        break;
                    }
                    // Tag 8 = field 1 * 8 + varint type 0; if field 1 appears twice, the last
                    // value wins.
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
         * Marks the field present as well, so false is written out instead of being treated as
         * unset.
         */
        public Builder setEverything(boolean value) {
            result.hasEverything = true;
            result.everything_ = value;
            return this;
        }

        /**
         * Clears presence and restores false, so the field disappears from the output.
         */
        public Builder clearEverything() {
            result.hasEverything = false;
            result.everything_ = false;
            return this;
        }
    }

}
