/*
 * Defines a protocol buffer message that carries a list of log events, each holding an event id, a
 * severity level, a time, a text message and a booster id. Messages are immutable once built: a
 * Builder fills one private instance in place, and build or buildPartial hands that instance out
 * and drops the builder's reference to it. Each parseFrom entry point creates a fresh builder,
 * merges wire data into it through the tag-dispatch loop, and finishes with buildChecked. Writing
 * emits each set field, or each list element, followed by any unknown fields kept from parsing,
 * and the byte size is computed once and cached.
 */
package se.zalvivex.boostermanagement.protobuf;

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

/**
 * Outer message whose only field is the repeated events list, with field number 1, plus any
 * unknown fields carried over from parsing.
 */
public final class ReportEvents extends
        GeneratedMessage {

    // Use ReportEvents.newBuilder() to construct.
    private ReportEvents() {
    }

    /**
     * Shared empty message whose events list is the immutable empty list. Builder.mergeFrom
     * compares against it by identity so that merging it does nothing.
     */
    private static final ReportEvents defaultInstance = new ReportEvents();

    public static ReportEvents getDefaultInstance() {
        return defaultInstance;
    }

    public ReportEvents getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return BoosterManagement.reportEventsDescriptor;
    }

    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table lets the reflective methods inherited from GeneratedMessage reach the
        // fields through the descriptor.
        return BoosterManagement.reportEventsFieldAccessorTable;
    }

    /**
     * Nested message for one event. Each scalar field is paired with a boolean flag, so "has"
     * means the field was explicitly set, not that it differs from its default.
     */
    public static final class Event extends
            GeneratedMessage {

        // Use Event.newBuilder() to construct.
        private Event() {
        }

        /**
         * Shared instance with every flag false, used as the prototype that Builder.mergeFrom
         * skips by identity.
         */
        private static final Event defaultInstance = new Event();

        public static Event getDefaultInstance() {
            return defaultInstance;
        }

        public Event getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return BoosterManagement.eventDescriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return BoosterManagement.eventFieldAccessorTable;
        }

        /**
         * The first constructor argument is the position in the descriptor's value list and the
         * second is the wire number. They are equal here, but getValueDescriptor uses the index
         * while getNumber and writeTo use the number.
         */
        public enum LogLevel {
            INFO(0, 0),
            WARNING(1, 1),
            ERROR(2, 2),
            ;


            public final int getNumber() {
                return value;
            }

            /**
             * Maps a wire number to a constant and returns null for any number outside 0 to 2. The
             * parser relies on that null to keep unrecognised levels as unknown fields.
             */
            public static LogLevel valueOf(int value) {
                switch (value) {
                    case 0:
                        return INFO;
                    case 1:
                        return WARNING;
                    case 2:
                        return ERROR;
                    default:
                        return null;
                }
            }


            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                // LogLevel is taken to be the first enum type declared in Event's descriptor.
                return Event.getDescriptor().getEnumTypes().get(0);
            }

            private static final LogLevel[] VALUES = {
                    INFO, WARNING, ERROR,
            };

            /**
             * Reverse lookup from descriptor to constant, used by reflective field access.
             */
            public static LogLevel valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                // The identity check rejects descriptors from other enum types, whose index would
                // otherwise pick an unrelated constant from VALUES.
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                // VALUES is declared in descriptor order, so the descriptor's index selects the
                // matching constant directly.
                return VALUES[desc.getIndex()];
            }

            private final int index;
            private final int value;

            private LogLevel(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        /**
         * The default values below are what the getters return while the paired flag is false.
         * Only the Builder setters and clearers change the values and their flags.
         */
        private int eventId = 0;

        public boolean hasEventId() {
            return eventIdSet;
        }

        public int getEventId() {
            return eventId;
        }


        private boolean eventIdSet;
        private LogLevel level = LogLevel.INFO;

        public boolean hasLevel() {
            return levelSet;
        }

        public LogLevel getLevel() {
            return level;
        }


        private boolean levelSet;
        private long time = 0L;

        public boolean hasTime() {
            return timeSet;
        }

        public long getTime() {
            return time;
        }


        private boolean timeSet;
        private String msg = "";

        public boolean hasMsg() {
            return msgSet;
        }

        public String getMsg() {
            return msg;
        }


        private boolean msgSet;
        private int boosterId = 0;

        public boolean hasBoosterId() {
            return boosterIdSet;
        }

        public int getBoosterId() {
            return boosterId;
        }


        private boolean boosterIdSet;


        /**
         * No field is required, so this is always true and build or buildChecked on an Event never
         * throws for missing fields.
         */
        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Fields are written in field-number order and only when their flag is set, so a field
            // explicitly set to its default is still written. For example, setEventId(0) emits tag
            // byte 8 followed by varint 0, which is two bytes.
            if (hasEventId()) {
                output.writeInt32(1, getEventId());
            }
            if (hasLevel()) {
                output.writeEnum(2, getLevel().getNumber());
            }
            if (hasTime()) {
                output.writeInt64(3, getTime());
            }
            if (hasMsg()) {
                output.writeString(4, getMsg());
            }
            if (hasBoosterId()) {
                output.writeInt32(5, getBoosterId());
            }
            // Unknown fields collected during parsing are re-emitted after the known ones, so data
            // from other field numbers survives a parse and write round trip.
            getUnknownFields().writeTo(output);
        }

        /**
         * A value of -1 means the size has not been computed yet. The cache is valid only because
         * a built Event is no longer changed.
         */
        private int memoizedSize = -1;

        /**
         * Adds the tag-plus-value size of each set field and then the unknown fields. For example,
         * an event with only eventId 300 set costs 1 tag byte plus 2 varint bytes, giving 3.
         */
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasEventId()) {
                size += CodedOutputStream
                        .computeInt32Size(1, getEventId());
            }
            if (hasLevel()) {
                size += CodedOutputStream
                        .computeEnumSize(2, getLevel().getNumber());
            }
            if (hasTime()) {
                size += CodedOutputStream
                        .computeInt64Size(3, getTime());
            }
            if (hasMsg()) {
                // A string costs its tag, a varint length and its UTF-8 bytes, so "abc" as field 4
                // counts 1 + 1 + 3 = 5.
                size += CodedOutputStream
                        .computeStringSize(4, getMsg());
            }
            if (hasBoosterId()) {
                size += CodedOutputStream
                        .computeInt32Size(5, getBoosterId());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        public static Event parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Every parseFrom overload follows this pattern: merge into a fresh builder, then
            // buildChecked, so that an uninitialized result would surface as
            // InvalidProtocolBufferException.
            return newBuilder().mergeFrom(data).buildChecked();
        }

        public static Event parseFrom(
                ByteString data,
                ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildChecked();
        }

        public static Event parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildChecked();
        }

        public static Event parseFrom(
                byte[] data,
                ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildChecked();
        }

        public static Event parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildChecked();
        }

        public static Event parseFrom(
                java.io.InputStream input,
                ExtensionRegistry extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildChecked();
        }

        public static Event parseFrom(CodedInputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildChecked();
        }

        public static Event parseFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildChecked();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * Copies only the prototype's set fields and unknown fields into a new builder.
         */
        public static Builder newBuilder(Event prototype) {
            return new Builder().mergeFrom(prototype);
        }


        /**
         * The builder writes straight into one Event held in result. After build or buildPartial
         * that reference is null, so the builder must be reset with clear before any further
         * setter or getter call.
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder> {
            Event result;

            private Builder() {
                result = new Event();
            }

            @Override
            protected Event internalGetResult() {
                return result;
            }

            /**
             * Replaces the instance instead of resetting its fields, so an Event already handed
             * out by build is not changed, and a builder emptied by build becomes usable again.
             */
            public Builder clear() {
                result = new Event();
                return this;
            }

            /**
             * The copy is made through mergeFrom, so it carries the set flags and unknown fields
             * into a separate Event.
             */
            public Builder clone() {
                return new Builder().mergeFrom(result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Event.getDescriptor();
            }

            public Event getDefaultInstanceForType() {
                return Event.getDefaultInstance();
            }

            public Event build() {
                if (!isInitialized()) {
                    throw new UninitializedMessageException(result);
                }
                return buildPartial();
            }

            /**
             * Same check as build, but converted to the checked parse exception that the parseFrom
             * methods declare.
             */
            private Event buildChecked()
                    throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw new UninitializedMessageException(result)
                            .asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public Event buildPartial() {
                // The built message is the very object the builder was filling, not a copy.
                Event returnMe = result;
                result = null;
                return returnMe;
            }

            /**
             * An Event takes the typed field-by-field path. Any other Message goes to the
             * reflective merge in the superclass.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof Event) {
                    return mergeFrom((Event) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(Event other) {
                if (other == Event.getDefaultInstance()) return this;
                // Only fields set in other overwrite this builder's values, and unset fields leave
                // the current values alone. For example, merging an event with only time set
                // changes time and nothing else.
                if (other.hasEventId()) {
                    setEventId(other.getEventId());
                }
                if (other.hasLevel()) {
                    setLevel(other.getLevel());
                }
                if (other.hasTime()) {
                    setTime(other.getTime());
                }
                if (other.hasMsg()) {
                    setMsg(other.getMsg());
                }
                if (other.hasBoosterId()) {
                    setBoosterId(other.getBoosterId());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input)
                    throws java.io.IOException {
                return mergeFrom(input,
                        ExtensionRegistry.getEmptyRegistry());
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistry extensionRegistry)
                    throws java.io.IOException {
                // Starts from the unknown fields already present, so repeated merges accumulate
                // them instead of replacing them.
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(this.getUnknownFields());
                while (true) {
                    // A tag packs the field number and wire type as number << 3 | type. readTag
                    // returns 0 at the end of the input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            this.setUnknownFields(unknownFields.build());
                            return this;
                        // Although it is written first, default matches only tags no case names,
                        // including a known field number sent with an unexpected wire type.
                        // parseUnknownField stores those and returns false on an end-group tag,
                        // which ends this message.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                this.setUnknownFields(unknownFields.build());
                                return this;
                            }
                            break;
                        }
                        // 8 is field 1 with wire type 0, a varint.
                        case 8: {
                            setEventId(input.readInt32());
                            break;
                        }
                        // 16 is field 2 as a varint. A number with no constant, such as 7, is kept
                        // as an unknown varint under field 2 and the current level stays
                        // unchanged, so the value is still written back out.
                        case 16: {
                            int rawValue = input.readEnum();
                            LogLevel value =
                                    LogLevel.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(2, rawValue);
                            } else {
                                setLevel(value);
                            }
                            break;
                        }
                        // 24 is field 3 as a varint, read as a 64-bit value.
                        case 24: {
                            setTime(input.readInt64());
                            break;
                        }
                        // 34 is 4 << 3 | 2, field 4 as a length-delimited string.
                        case 34: {
                            setMsg(input.readString());
                            break;
                        }
                        // 40 is field 5 as a varint.
                        case 40: {
                            setBoosterId(input.readInt32());
                            break;
                        }
                    }
                }
            }


            public boolean hasEventId() {
                return result.hasEventId();
            }

            public int getEventId() {
                return result.getEventId();
            }

            /**
             * Each setter writes the value and raises the flag on the shared result, so the field
             * is serialized from then on.
             */
            public Builder setEventId(int value) {
                result.eventIdSet = true;
                result.eventId = value;
                return this;
            }

            /**
             * Each clearer drops the flag and restores the default, so hasEventId turns false and
             * writeTo skips the field.
             */
            public Builder clearEventId() {
                result.eventIdSet = false;
                result.eventId = 0;
                return this;
            }

            public boolean hasLevel() {
                return result.hasLevel();
            }

            public LogLevel getLevel() {
                return result.getLevel();
            }

            public Builder setLevel(LogLevel value) {
                result.levelSet = true;
                result.level = value;
                return this;
            }

            /**
             * Resets to INFO, the same default that the field declaration uses.
             */
            public Builder clearLevel() {
                result.levelSet = false;
                result.level = LogLevel.INFO;
                return this;
            }

            public boolean hasTime() {
                return result.hasTime();
            }

            public long getTime() {
                return result.getTime();
            }

            public Builder setTime(long value) {
                result.timeSet = true;
                result.time = value;
                return this;
            }

            public Builder clearTime() {
                result.timeSet = false;
                result.time = 0L;
                return this;
            }

            public boolean hasMsg() {
                return result.hasMsg();
            }

            public String getMsg() {
                return result.getMsg();
            }

            public Builder setMsg(String value) {
                result.msgSet = true;
                result.msg = value;
                return this;
            }

            /**
             * The empty string restored here matches the field's initial value.
             */
            public Builder clearMsg() {
                result.msgSet = false;
                result.msg = "";
                return this;
            }

            public boolean hasBoosterId() {
                return result.hasBoosterId();
            }

            public int getBoosterId() {
                return result.getBoosterId();
            }

            public Builder setBoosterId(int value) {
                result.boosterIdSet = true;
                result.boosterId = value;
                return this;
            }

            public Builder clearBoosterId() {
                result.boosterIdSet = false;
                result.boosterId = 0;
                return this;
            }
        }

    }

    /**
     * Starts as the shared immutable empty list. Builder methods swap in an ArrayList before the
     * first add and never add to this shared list.
     */
    private java.util.List<Event> events =
            java.util.Collections.emptyList();

    /**
     * Returns the stored list itself. Once buildPartial has run it is an unmodifiable wrapper or
     * the immutable empty list.
     */
    public List<Event> getEventsList() {
        return events;
    }

    public int getEventsCount() {
        return events.size();
    }

    public Event getEvents(int index) {
        return events.get(index);
    }

    /**
     * No required fields exist here or in Event, so this is always true.
     */
    @Override
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // Each event is written as field 1, length-delimited, with its length taken from that
        // event's getSerializedSize.
        for (Event element : getEventsList()) {
            output.writeMessage(1, element);
        }
        getUnknownFields().writeTo(output);
    }

    private int memoizedSize = -1;

    /**
     * Sums tag, length prefix and nested size for each event. For example, one event with only
     * eventId 5 has a nested size of 2, so it counts 1 + 1 + 2 = 4, and the total is cached like
     * Event's.
     */
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        for (Event element : getEventsList()) {
            size += CodedOutputStream
                    .computeMessageSize(1, element);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    public static ReportEvents parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        // Same parse pattern as Event: a fresh builder, a merge, then buildChecked.
        return newBuilder().mergeFrom(data).buildChecked();
    }

    public static ReportEvents parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildChecked();
    }

    public static ReportEvents parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildChecked();
    }

    public static ReportEvents parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildChecked();
    }

    public static ReportEvents parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildChecked();
    }

    public static ReportEvents parseFrom(
            java.io.InputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildChecked();
    }

    public static ReportEvents parseFrom(CodedInputStream input)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildChecked();
    }

    public static ReportEvents parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildChecked();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder newBuilderForType() {
        return new Builder();
    }

    public static Builder newBuilder(ReportEvents prototype) {
        return new Builder().mergeFrom(prototype);
    }


    public static final class Builder extends
            GeneratedMessage.Builder<Builder> {
        /**
         * The message being filled. It is shared with the caller after buildPartial and set to
         * null there.
         */
        ReportEvents result;

        private Builder() {
            result = new ReportEvents();
        }

        @Override
        protected ReportEvents internalGetResult() {
            return result;
        }

        public Builder clear() {
            result = new ReportEvents();
            return this;
        }

        public Builder clone() {
            return new Builder().mergeFrom(result);
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return ReportEvents.getDescriptor();
        }

        public ReportEvents getDefaultInstanceForType() {
            return ReportEvents.getDefaultInstance();
        }

        public ReportEvents build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        private ReportEvents buildChecked()
                throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result)
                        .asInvalidProtocolBufferException();
            }
            return buildPartial();
        }

        /**
         * Wraps the list so the built message cannot be altered through getEventsList. The shared
         * empty list is recognised by identity, because Collections.emptyList returns EMPTY_LIST,
         * and is left as is.
         */
        public ReportEvents buildPartial() {
            if (result.events != java.util.Collections.EMPTY_LIST) {
                result.events =
                        java.util.Collections.unmodifiableList(result.events);
            }
            ReportEvents returnMe = result;
            result = null;
            return returnMe;
        }

        public Builder mergeFrom(Message other) {
            if (other instanceof ReportEvents) {
                return mergeFrom((ReportEvents) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Repeated fields concatenate: other's events are appended after any already present, in
         * their original order.
         */
        public Builder mergeFrom(ReportEvents other) {
            if (other == ReportEvents.getDefaultInstance()) return this;
            if (!other.events.isEmpty()) {
                // An empty list may be the immutable shared one, so a fresh ArrayList takes its
                // place before anything is added.
                if (result.events.isEmpty()) {
                    result.events = new java.util.ArrayList<Event>();
                }
                result.events.addAll(other.events);
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return mergeFrom(input,
                    ExtensionRegistry.getEmptyRegistry());
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry)
                throws java.io.IOException {
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(this.getUnknownFields());
            while (true) {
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
                    // 10 is field 1 with wire type 2. Each occurrence is parsed into its own
                    // sub-builder and appended, so the wire order becomes the list order.
                    case 10: {
                        Event.Builder subBuilder = Event.newBuilder();
                        input.readMessage(subBuilder, extensionRegistry);
                        // buildPartial skips the initialization check, which costs nothing here
                        // because Event.isInitialized is always true.
                        addEvents(subBuilder.buildPartial());
                        break;
                    }
                }
            }
        }


        /**
         * A read-only view over the builder's current list, which still reflects later adds.
         */
        public List<Event> getEventsList() {
            return java.util.Collections.unmodifiableList(result.events);
        }

        public int getEventsCount() {
            return result.getEventsCount();
        }

        public Event getEvents(int index) {
            return result.getEvents(index);
        }

        /**
         * The index must name an existing element, so at least one add must come first. The empty
         * list is never replaced by this method.
         */
        public Builder setEvents(int index, Event value) {
            result.events.set(index, value);
            return this;
        }

        /**
         * Calls build on the given builder, which leaves that builder with no result afterwards.
         */
        public Builder setEvents(int index, Event.Builder builderForValue) {
            result.events.set(index, builderForValue.build());
            return this;
        }

        /**
         * The same lazy allocation as in mergeFrom. An empty ArrayList is also replaced, which
         * changes nothing.
         */
        public Builder addEvents(Event value) {
            if (result.events.isEmpty()) {
                result.events = new java.util.ArrayList<Event>();
            }
            result.events.add(value);
            return this;
        }

        public Builder addEvents(Event.Builder builderForValue) {
            if (result.events.isEmpty()) {
                result.events = new java.util.ArrayList<Event>();
            }
            result.events.add(builderForValue.build());
            return this;
        }

        /**
         * Appends the values in iteration order through the superclass helper, after making sure
         * the target list can grow.
         */
        public Builder addAllEvents(
                Iterable<? extends Event> values) {
            if (result.events.isEmpty()) {
                result.events = new java.util.ArrayList<Event>();
            }
            super.addAll(values, result.events);
            return this;
        }

        /**
         * Restores the shared empty list instead of clearing the current one, so a list already
         * handed to a built message is left intact.
         */
        public Builder clearEvents() {
            result.events = java.util.Collections.emptyList();
            return this;
        }
    }

}
