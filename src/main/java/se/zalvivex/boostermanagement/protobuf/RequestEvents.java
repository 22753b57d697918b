/*
 * Protobuf message with two optional int32 fields, numbers 1 and 2, and a nested Builder that
 * fills them. parseFrom creates a Builder, feeds the input through its tag loop, which sends tags
 * 8 and 16 to the two setters and keeps the rest as unknown fields, then finalizes with
 * buildParsed. writeTo emits the present fields in field-number order followed by the unknown
 * fields, and getSerializedSize measures the same bytes and caches the total. The Builder mutates
 * one message instance and hands it over on build, so every setter call must come before building.
 * The descriptor and the accessor table come from static fields of BoosterManagement.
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

public final class RequestEvents extends GeneratedMessage {

    public static RequestEvents getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Empty shared instance with both fields unset; the typed merge skips it by identity.
     */
    private static final RequestEvents defaultInstance;

    static {
        defaultInstance = new RequestEvents();
    }

    /**
     * Private, so instances come only from the default and the Builder.
     */
    private RequestEvents() {}

    @Override
    public RequestEvents getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.requestEventsDescriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.requestEventsFieldAccessorTable;
    }

    // optional int32 first_event = 1;
    private boolean hasFirstEvent;

    /**
     * Stays 0 until set; hasFirstEvent, not the value, tells whether 0 was given explicitly.
     */
    private int firstEvent_ = 0;

    public boolean hasFirstEvent() {
        return hasFirstEvent;
    }

    public int getFirstEvent() {
        return firstEvent_;
    }

    // optional int32 last_event = 2;
    private boolean hasLastEvent;

    /**
     * Same scheme as firstEvent_: the value is only meaningful when its presence flag is set.
     */
    private int lastEvent_ = 0;

    public boolean hasLastEvent() {
        return hasLastEvent;
    }

    public int getLastEvent() {
        return lastEvent_;
    }

    /**
     * No required fields, so always true; a message with neither field set is still valid.
     */
    public final boolean isInitialized() {
        return true;
    }

    /**
     * Writes field 1 and then field 2, each only if present, followed by the unknown fields from
     * parsing so they survive a round trip.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if (hasFirstEvent()) {
            output.writeInt32(1, getFirstEvent());
        }

        if (hasLastEvent()) {
            output.writeInt32(2, getLastEvent());
        }

        getUnknownFields().writeTo(output);
    }

    /**
     * -1 marks the size as not computed yet, since real sizes are at least 0.
     */
    private int memoizedSerializedSize = -1;

    /**
     * Cached after the first call, so the message must stay unchanged once measured. Example:
     * first_event 5 costs 1 tag byte + 1 varint byte = 2, and last_event 300 costs 1 + 2 = 3, so
     * the total is 5. A negative int32 is written as a 10-byte varint, so -1 alone costs 11.
     */
    public int getSerializedSize() {
        int size = memoizedSerializedSize;

        if (size != -1) {
            return size;
        }

        size = 0;

        if (hasFirstEvent()) {
            size += CodedOutputStream.computeInt32Size(1, getFirstEvent());
        }

        if (hasLastEvent()) {
            size += CodedOutputStream.computeInt32Size(2, getLastEvent());
        }

        size += getUnknownFields().getSerializedSize();

        memoizedSerializedSize = size;

        return size;
    }

    /**
     * Each overload creates a Builder, merges the input and calls buildParsed, so failures surface
     * as InvalidProtocolBufferException; registry variants pass the registry on to the field
     * parsing.
     */
    public static RequestEvents parseFrom(
            ByteString data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestEvents parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestEvents parseFrom(
            byte[] data
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
    }

    public static RequestEvents parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry
    ) throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry).buildParsed();
    }

    public static RequestEvents parseFrom(
            InputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestEvents parseFrom(
            InputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static RequestEvents parseFrom(
            CodedInputStream input
    ) throws IOException {
        return newBuilder().mergeFrom(input).buildParsed();
    }

    public static RequestEvents parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry
    ) throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry).buildParsed();
    }

    public static Builder newBuilder() { return new Builder(); }

    public Builder newBuilderForType() { return newBuilder(); }

    /**
     * Fresh builder carrying only the fields present on prototype, plus its unknown fields.
     */
    public static Builder newBuilder(RequestEvents prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder> {
        /**
         * Message under construction; setters write its private fields directly.
         */
        RequestEvents result = new RequestEvents();

        private Builder() {}

        protected RequestEvents internalGetResult() {
            return result;
        }

        /**
         * A new instance replaces the old one, dropping both fields and any unknown fields, and
         * makes the builder usable again after a build.
         */
        public Builder clear() {
            result = new RequestEvents();
            return this;
        }

        /**
         * Duplicates via mergeFrom, so only present fields and unknown fields are copied.
         */
        public Builder clone() {
            return new Builder().mergeFrom(result);
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return RequestEvents.getDescriptor();
        }

        public RequestEvents getDefaultInstanceForType() {
            return RequestEvents.getDefaultInstance();
        }

        public RequestEvents build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        /**
         * Same check as build, but the error is recast as InvalidProtocolBufferException for the
         * parseFrom methods.
         */
        private RequestEvents buildParsed() throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result)
                        .asInvalidProtocolBufferException();
            }
            return buildPartial();
        }

        /**
         * Gives away the builder's own instance without copying and nulls it; the builder needs
         * clear() before further use.
         */
        public RequestEvents buildPartial() {
            RequestEvents returnMe = result;
            result = null;
            return returnMe;
        }

        /**
         * Typed merge for this message type; any other message goes through the superclass's
         * reflective merge.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof RequestEvents) {
                return mergeFrom((RequestEvents)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Each field is copied only if present on other, so a present field overwrites and an
         * absent one keeps the current value. Example: this holds 1..10 and other has only
         * last_event 20, giving 1..20.
         */
        public Builder mergeFrom(RequestEvents other) {
            if (other == RequestEvents.getDefaultInstance()) return this;
            if (other.hasFirstEvent()) {
                setFirstEvent(other.getFirstEvent());
            }
            if (other.hasLastEvent()) {
                setLastEvent(other.getLastEvent());
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        public Builder mergeFrom(CodedInputStream input) throws IOException {
            return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }

        /**
         * Loops over tags until the input ends, starting from the unknown fields already held so
         * that repeated merges add to them.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry
        ) throws IOException {
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(this.getUnknownFields());
            while (true) {
                int tag = input.readTag();

                switch (tag) {
                    // A tag of 0 means readTag reached the end of the input.
                    case 0:
                    {
                        this.setUnknownFields(unknownFields.build());
                        return this;
                    }
                    default:
                    {
                        // Records fields not handled here; false signals an end-group tag, which
                        // also ends this message.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            this.setUnknownFields(unknownFields.build());
                            return this;
                        }
                        break;
                    }
                    // Tag 8 is field 1 with varint wire type (1 * 8 + 0).
                    case 8:
                    {
                        setFirstEvent(input.readInt32());
                        break;
                    }
                    // Tag 16 is field 2 with varint wire type (2 * 8 + 0); for either field, a
                    // repeat in the input overwrites the earlier value.
                    case 16:
                    {
                        setLastEvent(input.readInt32());
                        break;
                    }
                }
            }
        }

        // optional int32 first_event = 1;
        public boolean hasFirstEvent() {
            return result.hasFirstEvent();
        }

        public int getFirstEvent() {
            return result.getFirstEvent();
        }

        /**
         * Sets presence together with the value, so 0 is still written when set explicitly.
         */
        public Builder setFirstEvent(int value) {
            result.hasFirstEvent = true;
            result.firstEvent_ = value;
            return this;
        }

        /**
         * Clears presence and restores 0, so first_event is dropped from output and merges.
         */
        public Builder clearFirstEvent() {
            result.hasFirstEvent = false;
            result.firstEvent_ = 0;
            return this;
        }

        // optional int32 last_event = 2;
        public boolean hasLastEvent() {
            return result.hasLastEvent();
        }

        public int getLastEvent() {
            return result.getLastEvent();
        }

        /**
         * Marks last_event present, so even 0 is serialized.
         */
        public Builder setLastEvent(int value) {
            result.hasLastEvent = true;
            result.lastEvent_ = value;
            return this;
        }

        /**
         * Clears presence and resets the value to 0, so last_event is no longer written.
         */
        public Builder clearLastEvent() {
            result.hasLastEvent = false;
            result.lastEvent_ = 0;
            return this;
        }
    }

}
