/*
 * Defines a protocol buffer message that carries a list of events, each with an optional id,
 * level, timestamp, text and booster id. ReportEvents holds one repeated Event field, and both
 * message types are filled through their nested Builder classes, which write straight into a
 * private result object and hand that object over on build. Parsing runs from parseFrom into a
 * fresh builder, through the tag-dispatch loop in mergeFrom, and ends in buildParsed.
 * Serialization walks the set fields in field-number order in writeTo, and getSerializedSize
 * repeats the same checks and caches the total. Descriptors and reflection tables are read from
 * static fields of BoosterManagement.
 */
package se.zalvivex.boostermanagement.protobuf;

import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * Outer message holding one repeated Event field; the constructor is private, so instances come
 * only from the default instance or from a Builder.
 */
public final class ReportEvents extends
GeneratedMessage {
	// Use ReportEvents.newBuilder() to construct.
	private ReportEvents() {
	}

	/**
	 * Shared empty message returned by getDefaultInstance; Builder.mergeFrom compares against it
	 * by identity to skip merging a message that has nothing set.
	 */
	private static final ReportEvents defaultInstance = new ReportEvents();
	public static ReportEvents getDefaultInstance() {
		return defaultInstance;
	}

	public ReportEvents getDefaultInstanceForType() {
		return defaultInstance;
	}

	public static final com.google.protobuf.Descriptors.Descriptor
	getDescriptor() {
		// Descriptor held by BoosterManagement; LogLevel and both builders reach their descriptors
		// through the same holder class.
		return se.zalvivex.boostermanagement.protobuf.BoosterManagement.internal_static_bomge_ReportEvents_descriptor;
	}

	protected FieldAccessorTable
	internalGetFieldAccessorTable() {
		// Table used by the library's reflective field access for this message type.
		return se.zalvivex.boostermanagement.protobuf.BoosterManagement.internal_static_bomge_ReportEvents_fieldAccessorTable;
	}

	/**
	 * One event record whose five fields are all optional; each value is paired with a has-flag,
	 * so a field explicitly set to its default value still counts as present and is still written.
	 */
	public static final class Event extends
	GeneratedMessage {
		// Use Event.newBuilder() to construct.
		private Event() {
		}

		private static final Event defaultInstance = new Event();
		public static Event getDefaultInstance() {
			return defaultInstance;
		}

		public Event getDefaultInstanceForType() {
			return defaultInstance;
		}

		public static final com.google.protobuf.Descriptors.Descriptor
		getDescriptor() {
			return se.zalvivex.boostermanagement.protobuf.BoosterManagement.internal_static_bomge_ReportEvents_Event_descriptor;
		}

		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return se.zalvivex.boostermanagement.protobuf.BoosterManagement.internal_static_bomge_ReportEvents_Event_fieldAccessorTable;
		}

		/**
		 * Each constant keeps two numbers: index is its position in the descriptor's value list
		 * and value is the number sent on the wire. They coincide here, but getValueDescriptor
		 * uses index while writeTo uses value.
		 */
		public enum LogLevel {
			INFO(0, 0),
			WARNING(1, 1),
			ERROR(2, 2);

			/**
			 * Kept in the descriptor's value order, because valueOf(EnumValueDescriptor) indexes
			 * this array by descriptor index.
			 */
			private static final LogLevel[] VALUES = {INFO, WARNING, ERROR};
			private final int index;
			private final int value;

			public final int getNumber() { return value; }

			// Returns null for numbers this enum does not know.
			public static LogLevel valueOf(int value) {
				// Wire-number lookup; the parse loop relies on the null result to keep an
				// unrecognised level such as 7 as an unknown field instead of dropping it.
				switch (value) {
				case 0: return INFO;
				case 1: return WARNING;
				case 2: return ERROR;
				default: return null;
				}
			}

			public final com.google.protobuf.Descriptors.EnumValueDescriptor
			getValueDescriptor() {
				// Uses index, the descriptor position, not the wire number.
				return getDescriptor().getValues().get(index);
			}
			public final com.google.protobuf.Descriptors.EnumDescriptor
			getDescriptorForType() {
				return getDescriptor();
			}
			public static final com.google.protobuf.Descriptors.EnumDescriptor
			getDescriptor() {
				// Takes the enum at position 0 of Event's nested enum types.
				return se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.getDescriptor().getEnumTypes().get(0);
			}

			public static LogLevel valueOf(
					com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
				// Identity comparison rejects a descriptor from any other enum type before its
				// index is used, since that index could pick the wrong constant or fall outside
				// VALUES.
				if (desc.getType() != getDescriptor()) {
					throw new java.lang.IllegalArgumentException(
							"EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			LogLevel(int index, int value) {
				this.index = index;
				this.value = value;
			}
		}

		// optional int32 event_id = 1;
		private boolean hasEventId;
		/**
		 * Getters return the stored value even when unset, here 0, so a caller that must tell an
		 * absent id from a zero id checks hasEventId first.
		 */
		private int eventId_ = 0;
		public boolean hasEventId() { return hasEventId; }
		public int getEventId() { return eventId_; }

		// optional LogLevel level = 2 [default = INFO];
		private boolean hasLevel;
		/**
		 * An unset level reads as INFO while hasLevel stays false.
		 */
		private se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel level_ = se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel.INFO;
		public boolean hasLevel() { return hasLevel; }
		public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel getLevel() { return level_; }

		// optional int64 time = 3;
		private boolean hasTime;
		private long time_ = 0L;
		public boolean hasTime() { return hasTime; }
		public long getTime() { return time_; }

		// optional string msg = 4;
		private boolean hasMsg;
		/**
		 * An unset msg reads as the empty string while hasMsg stays false.
		 */
		private String msg_ = "";
		public boolean hasMsg() { return hasMsg; }
		public String getMsg() { return msg_; }

		// optional int32 booster_id = 5;
		private boolean hasBoosterId;
		private int boosterId_ = 0;
		public boolean hasBoosterId() { return hasBoosterId; }
		public int getBoosterId() { return boosterId_; }

		/**
		 * Event declares no required fields, so every Event counts as complete and build and
		 * buildParsed never throw here.
		 */
		public final boolean isInitialized() {

			return true;
		}

		/**
		 * Writes only fields whose has-flag is set, in field-number order, so an Event with
		 * nothing set writes only its unknown fields.
		 */
		public void writeTo(com.google.protobuf.CodedOutputStream output)
				throws java.io.IOException {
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
			// Unknown fields, including level numbers the enum did not recognise during parsing,
			// are written after the known ones so they survive a round trip.
			getUnknownFields().writeTo(output);
		}

		/**
		 * -1 marks the size as not yet computed; any other value is returned unchanged on later
		 * calls and is never reset.
		 */
		private int memoizedSerializedSize = -1;
		/**
		 * Must test the same has-flags as writeTo, or the size would not match the bytes written.
		 * Example: with only eventId=5 set, the tag takes 1 byte and the varint 5 takes 1 byte,
		 * giving 2 plus any unknown fields.
		 */
		public int getSerializedSize() {
			int size = memoizedSerializedSize;
			if (size != -1) return size;

			size = 0;
			if (hasEventId()) {
				size += com.google.protobuf.CodedOutputStream
				.computeInt32Size(1, getEventId());
			}
			if (hasLevel()) {
				size += com.google.protobuf.CodedOutputStream
				.computeEnumSize(2, getLevel().getNumber());
			}
			if (hasTime()) {
				size += com.google.protobuf.CodedOutputStream
				.computeInt64Size(3, getTime());
			}
			if (hasMsg()) {
				size += com.google.protobuf.CodedOutputStream
				.computeStringSize(4, getMsg());
			}
			if (hasBoosterId()) {
				size += com.google.protobuf.CodedOutputStream
				.computeInt32Size(5, getBoosterId());
			}
			size += getUnknownFields().getSerializedSize();
			// The cache is never cleared, so it assumes the message does not change once sized.
			memoizedSerializedSize = size;
			return size;
		}

		/**
		 * Each parseFrom overload starts from a new builder, merges the whole input, and finishes
		 * with buildParsed, so an initialization failure would surface as
		 * InvalidProtocolBufferException rather than UninitializedMessageException.
		 */
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(
				com.google.protobuf.ByteString data)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(
				com.google.protobuf.ByteString data,
				com.google.protobuf.ExtensionRegistry extensionRegChange)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data, extensionRegChange).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(byte[] data)
				throws com.google.protobuf.InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(
				byte[] data,
				com.google.protobuf.ExtensionRegistry extensionRegChange)
						throws com.google.protobuf.InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data, extensionRegChange).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(java.io.InputStream input)
				throws java.io.IOException {
			return newBuilder().mergeFrom(input).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(
				java.io.InputStream input,
				com.google.protobuf.ExtensionRegistry extensionRegChange)
						throws java.io.IOException {
			return newBuilder().mergeFrom(input, extensionRegChange).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(com.google.protobuf.CodedInputStream input)
				throws java.io.IOException {
			return newBuilder().mergeFrom(input).buildParsed();
		}
		public static se.zalvivex.boostermanagement.protobuf.ReportEvents.Event parseFrom(
				com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistry extensionRegChange)
						throws java.io.IOException {
			return newBuilder().mergeFrom(input, extensionRegChange).buildParsed();
		}

		/**
		 * Each call returns an independent builder with its own empty result.
		 */
		public static Builder newBuilder() { return new Builder(); }
		public Builder newBuilderForType() { return new Builder(); }
		/**
		 * Copies only the prototype's set fields and its unknown fields into the new builder.
		 */
		public static Builder newBuilder(se.zalvivex.boostermanagement.protobuf.ReportEvents.Event prototype) {
			return new Builder().mergeFrom(prototype);
		}

		/**
		 * Writes directly into result. A builder gives its result away on build or buildPartial
		 * and sets it to null, so it must be reset with clear before further use or later calls
		 * fail with NullPointerException.
		 */
		public static final class Builder extends
		com.google.protobuf.GeneratedMessage.Builder<Builder> {
			/**
			 * The message under construction; the builder's getters and setters all read and write
			 * this object's fields.
			 */
			se.zalvivex.boostermanagement.protobuf.ReportEvents.Event result = new se.zalvivex.boostermanagement.protobuf.ReportEvents.Event();

			// Construct using se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.newBuilder()
			private Builder() {}

			protected se.zalvivex.boostermanagement.protobuf.ReportEvents.Event internalGetResult() {
				return result;
			}

			public Builder clear() {
				// Replaces result outright, which also restores a builder whose result was already
				// handed over.
				result = new se.zalvivex.boostermanagement.protobuf.ReportEvents.Event();
				return this;
			}

			public Builder clone() {
				// Copies by merging the current result into a new builder, so only fields whose
				// has-flag is set are carried over, together with unknown fields.
				return new Builder().mergeFrom(result);
			}

			public com.google.protobuf.Descriptors.Descriptor
			getDescriptorForType() {
				return se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.getDescriptor();
			}

			public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event getDefaultInstanceForType() {
				return se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.getDefaultInstance();
			}

			/**
			 * The isInitialized check cannot fail for Event, so this always reaches buildPartial.
			 */
			public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event build() {
				if (!isInitialized()) {
					throw new com.google.protobuf.UninitializedMessageException(result);
				}
				return buildPartial();
			}

			/**
			 * Used by the parse paths; it reports an incomplete message as a parse error instead
			 * of an unchecked exception.
			 */
			private se.zalvivex.boostermanagement.protobuf.ReportEvents.Event buildParsed()
					throws com.google.protobuf.InvalidProtocolBufferException {
				if (!isInitialized()) {
					throw new com.google.protobuf.UninitializedMessageException(
							result).asInvalidProtocolBufferException();
				}
				return buildPartial();
			}

			/**
			 * Skips the initialization check and hands result over without copying; clearing the
			 * reference keeps this builder from changing a message that is already in use.
			 */
			public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event buildPartial() {
				se.zalvivex.boostermanagement.protobuf.ReportEvents.Event returnMe = result;
				result = null;
				return returnMe;
			}

			/**
			 * Other message types go through the library's reflective merge; only Event takes the
			 * field-by-field path.
			 */
			public Builder mergeFrom(com.google.protobuf.Message other) {
				if (other instanceof se.zalvivex.boostermanagement.protobuf.ReportEvents.Event) {
					return mergeFrom((se.zalvivex.boostermanagement.protobuf.ReportEvents.Event)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			/**
			 * Fields set in other overwrite this builder's values, while fields unset in other
			 * leave the current ones alone. Example: this has time=10 and other has only
			 * eventId=3, so the result has time=10 and eventId=3.
			 */
			public Builder mergeFrom(se.zalvivex.boostermanagement.protobuf.ReportEvents.Event other) {
				// Merging the shared default instance would add nothing, so it returns at once.
				if (other == se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.getDefaultInstance()) return this;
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
				// Unknown fields from other are added to this builder's set rather than replacing
				// it.
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			public Builder mergeFrom(
					com.google.protobuf.CodedInputStream input)
							throws java.io.IOException {
				return mergeFrom(input,
						com.google.protobuf.ExtensionRegistry.getEmptyRegistry());
			}

			/**
			 * Reads tag after tag until the input ends or an end-group tag appears; each tag packs
			 * the field number and wire type as number*8+type.
			 */
			public Builder mergeFrom(
					com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistry extensionRegChange)
							throws java.io.IOException {
				// Starts from the unknown fields already held, so merging into a used builder
				// keeps the earlier ones.
				com.google.protobuf.UnknownFieldSet.Builder unknownFieldsChange =
						com.google.protobuf.UnknownFieldSet.newBuilder(
								this.getUnknownFields());
				while (true) {
					int tag = input.readTag();
					switch (tag) {
					// A tag of 0 means the input is exhausted; the collected unknown fields are
					// stored before returning.
					case 0:
						this.setUnknownFields(unknownFieldsChange.build());
						return this;
					// Any tag not handled below is kept as an unknown field; parseUnknownField
					// returns false on an end-group tag, which ends this message.
					default: {
						if (!parseUnknownField(input, unknownFieldsChange,
								extensionRegChange, tag)) {
							this.setUnknownFields(unknownFieldsChange.build());
							return this;
						}
						break;
					}
					// 8 is field 1 with varint wire type 0, so 1*8+0.
					case 8: {
						setEventId(input.readInt32());
						break;
					}
					// 16 is field 2 as a varint. A number with no LogLevel, such as 7, is not set;
					// it is kept as unknown varint field 2, hasLevel stays false, and writeTo
					// still emits the 7 from the unknown fields.
					case 16: {
						int rawValue = input.readEnum();
						se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel value = se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel.valueOf(rawValue);
						if (value == null) {
							unknownFieldsChange.mergeVarintField(2, rawValue);
						} else {
							setLevel(value);
						}
						break;
					}
					// 24 is field 3 as a varint, 3*8+0.
					case 24: {
						setTime(input.readInt64());
						break;
					}
					// 34 is field 4 with length-delimited wire type 2, so 4*8+2.
					case 34: {
						setMsg(input.readString());
						break;
					}
					// 40 is field 5 as a varint, 5*8+0.
					case 40: {
						setBoosterId(input.readInt32());
						break;
					}
					}
				}
			}


			// optional int32 event_id = 1;
			public boolean hasEventId() {
				return result.hasEventId();
			}
			public int getEventId() {
				return result.getEventId();
			}
			/**
			 * Setters raise the has-flag as well as storing the value, so setEventId(0) still
			 * causes the field to be written.
			 */
			public Builder setEventId(int value) {
				result.hasEventId = true;
				result.eventId_ = value;
				return this;
			}
			/**
			 * Clearers drop the has-flag and restore the default, so the field is neither written
			 * nor merged into other builders.
			 */
			public Builder clearEventId() {
				result.hasEventId = false;
				result.eventId_ = 0;
				return this;
			}

			// optional LogLevel level = 2 [default = INFO];
			public boolean hasLevel() {
				return result.hasLevel();
			}
			public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel getLevel() {
				return result.getLevel();
			}
			/**
			 * Marks the level present; writeTo then emits its wire number from getNumber.
			 */
			public Builder setLevel(se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel value) {
				result.hasLevel = true;
				result.level_ = value;
				return this;
			}
			/**
			 * Restores INFO, so getLevel reads INFO while hasLevel is false.
			 */
			public Builder clearLevel() {
				result.hasLevel = false;
				result.level_ = se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.LogLevel.INFO;
				return this;
			}

			// optional int64 time = 3;
			public boolean hasTime() {
				return result.hasTime();
			}
			public long getTime() {
				return result.getTime();
			}
			/**
			 * Stores any long, including 0 and negative values, and marks time present.
			 */
			public Builder setTime(long value) {
				result.hasTime = true;
				result.time_ = value;
				return this;
			}
			public Builder clearTime() {
				result.hasTime = false;
				result.time_ = 0L;
				return this;
			}

			// optional string msg = 4;
			public boolean hasMsg() {
				return result.hasMsg();
			}
			public String getMsg() {
				return result.getMsg();
			}
			/**
			 * Marks msg present even for an empty string, which writeTo then emits as a
			 * zero-length field.
			 */
			public Builder setMsg(String value) {
				result.hasMsg = true;
				result.msg_ = value;
				return this;
			}
			public Builder clearMsg() {
				result.hasMsg = false;
				// Restores the empty-string default alongside the cleared flag.
				result.msg_ = "";
				return this;
			}

			// optional int32 booster_id = 5;
			public boolean hasBoosterId() {
				return result.hasBoosterId();
			}
			public int getBoosterId() {
				return result.getBoosterId();
			}
			/**
			 * Marks booster_id present so mergeFrom and writeTo both carry it.
			 */
			public Builder setBoosterId(int value) {
				result.hasBoosterId = true;
				result.boosterId_ = value;
				return this;
			}
			public Builder clearBoosterId() {
				result.hasBoosterId = false;
				result.boosterId_ = 0;
				return this;
			}
		}
	}

	// repeated Event events = 1;
	private java.util.List<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event> events_ =
			java.util.Collections.emptyList();
	/**
	 * events_ starts as the shared immutable empty list and becomes an ArrayList on the first add;
	 * buildPartial wraps a non-empty list as unmodifiable, so callers of a built message cannot
	 * change it through this list.
	 */
	public List<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event> getEventsList() {
		return events_;
	}
	public int getEventsCount() {
		return events_.size();
	}
	public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event getEvents(int index) {
		// An index outside 0 to getEventsCount()-1 throws IndexOutOfBoundsException from the list.
		return events_.get(index);
	}

	/**
	 * Neither this message nor Event has required fields, so this is always true.
	 */
	public final boolean isInitialized() {

		return true;
	}

	/**
	 * Each event is written as a length-delimited field 1 in list order; an empty list writes only
	 * the unknown fields.
	 */
	public void writeTo(com.google.protobuf.CodedOutputStream output)
			throws java.io.IOException {
		for (se.zalvivex.boostermanagement.protobuf.ReportEvents.Event element : getEventsList()) {
			output.writeMessage(1, element);
		}
		getUnknownFields().writeTo(output);
	}

	/**
	 * -1 marks the size as not yet computed, as in Event.
	 */
	private int memoizedSerializedSize = -1;
	public int getSerializedSize() {
		int size = memoizedSerializedSize;
		if (size != -1) return size;

		size = 0;
		// Each entry counts its tag, its length prefix and the event's own size. Example: an event
		// with only eventId=5 is 2 bytes, so it adds 1 + 1 + 2 = 4.
		for (se.zalvivex.boostermanagement.protobuf.ReportEvents.Event element : getEventsList()) {
			size += com.google.protobuf.CodedOutputStream
			.computeMessageSize(1, element);
		}
		size += getUnknownFields().getSerializedSize();
		memoizedSerializedSize = size;
		return size;
	}

	/**
	 * Same pattern as Event.parseFrom: a fresh builder, the tag loop, then buildParsed.
	 */
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(
			com.google.protobuf.ByteString data)
					throws com.google.protobuf.InvalidProtocolBufferException {
		return newBuilder().mergeFrom(data).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(
			com.google.protobuf.ByteString data,
			com.google.protobuf.ExtensionRegistry extensionRegChange)
					throws com.google.protobuf.InvalidProtocolBufferException {
		return newBuilder().mergeFrom(data, extensionRegChange).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(byte[] data)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return newBuilder().mergeFrom(data).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(
			byte[] data,
			com.google.protobuf.ExtensionRegistry extensionRegChange)
					throws com.google.protobuf.InvalidProtocolBufferException {
		return newBuilder().mergeFrom(data, extensionRegChange).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(java.io.InputStream input)
			throws java.io.IOException {
		return newBuilder().mergeFrom(input).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(
			java.io.InputStream input,
			com.google.protobuf.ExtensionRegistry extensionRegChange)
					throws java.io.IOException {
		return newBuilder().mergeFrom(input, extensionRegChange).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(com.google.protobuf.CodedInputStream input)
			throws java.io.IOException {
		return newBuilder().mergeFrom(input).buildParsed();
	}
	public static se.zalvivex.boostermanagement.protobuf.ReportEvents parseFrom(
			com.google.protobuf.CodedInputStream input,
			com.google.protobuf.ExtensionRegistry extensionRegChange)
					throws java.io.IOException {
		return newBuilder().mergeFrom(input, extensionRegChange).buildParsed();
	}

	public static Builder newBuilder() { return new Builder(); }
	public Builder newBuilderForType() { return new Builder(); }
	/**
	 * Copies the prototype's events and unknown fields into a fresh builder.
	 */
	public static Builder newBuilder(se.zalvivex.boostermanagement.protobuf.ReportEvents prototype) {
		return new Builder().mergeFrom(prototype);
	}

	/**
	 * Builder for the outer message; it follows the same single-use rule as Event.Builder, so
	 * clear it after build before reuse.
	 */
	public static final class Builder extends
	com.google.protobuf.GeneratedMessage.Builder<Builder> {
		se.zalvivex.boostermanagement.protobuf.ReportEvents result = new se.zalvivex.boostermanagement.protobuf.ReportEvents();

		// Construct using se.zalvivex.boostermanagement.protobuf.ReportEvents.newBuilder()
		private Builder() {}

		protected se.zalvivex.boostermanagement.protobuf.ReportEvents internalGetResult() {
			return result;
		}

		public Builder clear() {
			result = new se.zalvivex.boostermanagement.protobuf.ReportEvents();
			return this;
		}

		public Builder clone() {
			// The copy gets its own ArrayList through mergeFrom, so adding to the clone does not
			// touch this builder's list.
			return new Builder().mergeFrom(result);
		}

		public com.google.protobuf.Descriptors.Descriptor
		getDescriptorForType() {
			return se.zalvivex.boostermanagement.protobuf.ReportEvents.getDescriptor();
		}

		public se.zalvivex.boostermanagement.protobuf.ReportEvents getDefaultInstanceForType() {
			return se.zalvivex.boostermanagement.protobuf.ReportEvents.getDefaultInstance();
		}

		/**
		 * The isInitialized check cannot fail here, so this always reaches buildPartial.
		 */
		public se.zalvivex.boostermanagement.protobuf.ReportEvents build() {
			if (!isInitialized()) {
				throw new com.google.protobuf.UninitializedMessageException(result);
			}
			return buildPartial();
		}

		private se.zalvivex.boostermanagement.protobuf.ReportEvents buildParsed()
				throws com.google.protobuf.InvalidProtocolBufferException {
			if (!isInitialized()) {
				throw new com.google.protobuf.UninitializedMessageException(
						result).asInvalidProtocolBufferException();
			}
			return buildPartial();
		}

		/**
		 * The identity check against the shared empty list skips wrapping what is already
		 * immutable; only an ArrayList filled by the adders is wrapped as unmodifiable before
		 * result is handed over.
		 */
		public se.zalvivex.boostermanagement.protobuf.ReportEvents buildPartial() {
			if (result.events_ != java.util.Collections.EMPTY_LIST) {
				result.events_ =
						java.util.Collections.unmodifiableList(result.events_);
			}
			se.zalvivex.boostermanagement.protobuf.ReportEvents returnMe = result;
			result = null;
			return returnMe;
		}

		public Builder mergeFrom(com.google.protobuf.Message other) {
			if (other instanceof se.zalvivex.boostermanagement.protobuf.ReportEvents) {
				return mergeFrom((se.zalvivex.boostermanagement.protobuf.ReportEvents)other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		/**
		 * Appends other's events after the existing ones, keeping order. Example: 2 existing plus
		 * 3 merged gives 5. An empty list, possibly the shared immutable one, is first replaced by
		 * a fresh ArrayList.
		 */
		public Builder mergeFrom(se.zalvivex.boostermanagement.protobuf.ReportEvents other) {
			if (other == se.zalvivex.boostermanagement.protobuf.ReportEvents.getDefaultInstance()) return this;
			if (!other.events_.isEmpty()) {
				if (result.events_.isEmpty()) {
					result.events_ = new java.util.ArrayList<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event>();
				}
				result.events_.addAll(other.events_);
			}
			this.mergeUnknownFields(other.getUnknownFields());
			return this;
		}

		public Builder mergeFrom(
				com.google.protobuf.CodedInputStream input)
						throws java.io.IOException {
			return mergeFrom(input,
					com.google.protobuf.ExtensionRegistry.getEmptyRegistry());
		}

		/**
		 * Same tag loop as Event's, with unknown tags kept and tag 0 or an end group ending the
		 * message.
		 */
		public Builder mergeFrom(
				com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistry extensionRegChange)
						throws java.io.IOException {
			com.google.protobuf.UnknownFieldSet.Builder unknownFieldsChange =
					com.google.protobuf.UnknownFieldSet.newBuilder(
							this.getUnknownFields());
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					this.setUnknownFields(unknownFieldsChange.build());
					return this;
				default: {
					if (!parseUnknownField(input, unknownFieldsChange,
							extensionRegChange, tag)) {
						this.setUnknownFields(unknownFieldsChange.build());
						return this;
					}
					break;
				}
				// 10 is field 1 as length-delimited, 1*8+2; each occurrence appends one Event, so
				// the list follows wire order.
				case 10: {
					se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.Builder subBuilder = se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.newBuilder();
					// Reads the length prefix and parses only that many bytes into the
					// sub-builder.
					input.readMessage(subBuilder, extensionRegChange);
					// buildPartial skips the initialization check, which cannot fail for Event
					// anyway.
					addEvents(subBuilder.buildPartial());
					break;
				}
				}
			}
		}


		// repeated Event events = 1;
		public List<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event> getEventsList() {
			// Returns a read-only view, so changes go through the adders, which swap the immutable
			// starting list for an ArrayList.
			return java.util.Collections.unmodifiableList(result.events_);
		}
		public int getEventsCount() {
			return result.getEventsCount();
		}
		public se.zalvivex.boostermanagement.protobuf.ReportEvents.Event getEvents(int index) {
			return result.getEvents(index);
		}
		public Builder setEvents(int index, se.zalvivex.boostermanagement.protobuf.ReportEvents.Event value) {
			// Replaces an existing element only; the index must already be within the list.
			result.events_.set(index, value);
			return this;
		}
		public Builder setEvents(int index, se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.Builder builderForValue) {
			// Builds the given builder, which then holds no result of its own.
			result.events_.set(index, builderForValue.build());
			return this;
		}
		public Builder addEvents(se.zalvivex.boostermanagement.protobuf.ReportEvents.Event value) {
			// An empty list may be the shared immutable one, so a fresh ArrayList is made before
			// adding.
			if (result.events_.isEmpty()) {
				result.events_ = new java.util.ArrayList<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event>();
			}
			result.events_.add(value);
			return this;
		}
		public Builder addEvents(se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.Builder builderForValue) {
			if (result.events_.isEmpty()) {
				result.events_ = new java.util.ArrayList<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event>();
			}
			result.events_.add(builderForValue.build());
			return this;
		}
		public Builder addAllEvents(
				Iterable<? extends se.zalvivex.boostermanagement.protobuf.ReportEvents.Event> values) {
			if (result.events_.isEmpty()) {
				result.events_ = new java.util.ArrayList<se.zalvivex.boostermanagement.protobuf.ReportEvents.Event>();
			}
			// The library helper copies each value into the list.
			super.addAll(values, result.events_);
			return this;
		}
		public Builder clearEvents() {
			// Returns to the shared empty list, so buildPartial skips wrapping it and the next add
			// creates a new ArrayList.
			result.events_ = java.util.Collections.emptyList();
			return this;
		}
	}
}
