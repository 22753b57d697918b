/*
 * Defines a protocol buffer message tree for a report of endpoints. ReportEndpoints holds a
 * repeated list of Endpoint messages, and each Endpoint holds scalar fields plus a repeated list
 * of Property key/value pairs. Each message class is produced through its nested Builder, which
 * mutates one private result instance and hands it over in buildPartial. Parsing flows from the
 * static parseFrom overloads into each builder's tag-dispatch loop, where child builders parse
 * nested messages; buildChecked then verifies required fields across the whole tree. Serialization
 * writes fields in ascending number order, caches the computed size, and re-emits any unknown
 * fields kept during parsing.
 */
package se.zalvivex.boostermanagement.protobuf;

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

/**
 * Top-level message whose only declared field is the repeated endpoints list, field number 1;
 * descriptors and reflection tables for all three classes are supplied by BoosterManagement.
 */
public final class ReportEndpoints extends GeneratedMessage {
  /**
   * With a private constructor, instances only come from the static default instance or from a
   * Builder.
   */
  private ReportEndpoints() {}
  /**
   * Shared empty instance with no endpoints; Builder.mergeFrom(ReportEndpoints) compares against
   * it by identity to skip merging.
   */
  private static final ReportEndpoints defaultInstance = new ReportEndpoints();
  public static ReportEndpoints getDefaultInstance() {
    return defaultInstance;
  }
  
  @Override
  public ReportEndpoints getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  /**
   * Both this descriptor and the accessor table below come from BoosterManagement, so reflective
   * base-class operations such as merging from another Message type rely on that class.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.reportEndpointsDescriptor;
  }
  
  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return BoosterManagement.reportEndpointsFieldAccessorTable;
  }
  
  /**
   * Message with a required int32 endpointId (field 1), optional int32 protocol and type, optional
   * strings name, description and homeAddress, an optional int64 connectedSince, and a repeated
   * list of Property (field 8).
   */
  public static final class Endpoint extends
      GeneratedMessage {
    private Endpoint() {}
    /**
     * Empty shared instance, used as the identity sentinel in Builder.mergeFrom(Endpoint).
     */
    private static final Endpoint defaultInstance = new Endpoint();
    public static Endpoint getDefaultInstance() {
      return defaultInstance;
    }
    
    @Override
    public Endpoint getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor
        getDescriptor() {
      return BoosterManagement.endpointDescriptor;
    }
    
    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return BoosterManagement.endpointFieldAccessorTable;
    }
    
    /**
     * Key/value pair nested in Endpoint: key is field 1 and required, value is field 2 and
     * optional, both strings.
     */
    public static final class Property extends
        GeneratedMessage {
      private Property() {}
      private static final Property defaultInstance = new Property();
      public static Property getDefaultInstance() {
        return defaultInstance;
      }
      
      @Override
      public Property getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      public static final Descriptors.Descriptor
          getDescriptor() {
        return BoosterManagement.propertyDescriptor;
      }
      
      @Override
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.propertyFieldAccessorTable;
      }
      
      
      // required string key = 1;
      private boolean hasKey;
      /**
       * Each field pairs a has-flag with a value that defaults to the empty string, so getKey
       * returns "" when unset and only hasKey tells an unset key from an explicitly empty one.
       */
      private java.lang.String key_ = "";
      public boolean hasKey() { return hasKey; }
      public java.lang.String getKey() { return key_; }
      
      // optional string value = 2;
      private boolean hasValue;
      private java.lang.String value_ = "";
      public boolean hasValue() { return hasValue; }
      public java.lang.String getValue() { return value_; }
      
      /**
       * Only the key is required; a Property carrying just a value fails here, which makes
       * buildChecked throw and also makes any enclosing Endpoint report itself uninitialized.
       */
      @Override
      public final boolean isInitialized() {
        if (!hasKey) return false;
        return true;
      }
      
      /**
       * Fields are written only when their has-flag is set, in field-number order, followed by the
       * unknown fields kept from parsing so they survive a round trip.
       */
      @Override
      public void writeTo(CodedOutputStream output) throws java.io.IOException {
        if (hasKey()) {
          output.writeString(1, getKey());
        }
        if (hasValue()) {
          output.writeString(2, getValue());
        }
        getUnknownFields().writeTo(output);
      }
      
      /**
       * -1 marks the size as not yet computed; once computed, the value is reused on every later
       * call.
       */
      private int memoizedSerializedSize = -1;
      @Override
      public int getSerializedSize() {
        if (memoizedSerializedSize != -1) return memoizedSerializedSize;
        
        // Each string costs a one-byte tag, a varint length and its UTF-8 bytes; for key "ab" and
        // no value that is 1 + 1 + 2 = 4 bytes, plus any unknown fields.
        int size = 0;
        if (hasKey()) {
          size += CodedOutputStream.computeStringSize(1, getKey());
        }
        if (hasValue()) {
          size += CodedOutputStream.computeStringSize(2, getValue());
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      /**
       * Every parseFrom overload merges the input into a fresh builder and then calls
       * buildChecked, so input lacking a key raises InvalidProtocolBufferException rather than
       * UninitializedMessageException.
       */
      public static Property parseFrom(ByteString data)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildChecked();
      }
      public static Property parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildChecked();
      }
      public static Property parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildChecked();
      }
      public static Property parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
          throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildChecked();
      }
      public static Property parseFrom(InputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildChecked();
      }
      public static Property parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildChecked();
      }
      public static Property parseFrom(CodedInputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildChecked();
      }
      public static Property parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildChecked();
      }
      public static Builder newBuilder() { return new Builder(); }
      
      @Override
      public Builder newBuilderForType() { return new Builder(); }
      
      /**
       * Returns a builder already holding every set field and the unknown fields of prototype;
       * passing the default instance yields an empty builder.
       */
      public static Builder newBuilder(Property prototype) {
        return new Builder().mergeFrom(prototype);
      }
      
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> {
        /**
         * The message under construction; the builder's setters write straight into its fields,
         * and buildPartial hands out this same object.
         */
        Property result = new Property();
        
        private Builder() {}
        
        protected Property getResult() {
          return result;
        }
        
        @Override
        public Builder clear() {
          // Replacing the instance rather than resetting fields also makes the builder usable
          // again after buildPartial has set result to null.
          result = new Property();
          return this;
        }
        
        @Override
        public Builder clone() {
          // Copies by merging, so the clone works on its own Property instance holding the same
          // set fields and unknown fields.
          return new Builder().mergeFrom(result);
        }
        
        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return Property.getDescriptor();
        }
        
        @Override
        public Property getDefaultInstanceForType() {
          return Property.getDefaultInstance();
        }
        
        /**
         * Reports a missing key as UninitializedMessageException; buildChecked reports the same
         * failure as InvalidProtocolBufferException for the parse paths.
         */
        @Override
        public Property build() {
          if (!isInitialized()) {
            throw new UninitializedMessageException(result);
          }
          return buildPartial();
        }
        
        private Property buildChecked() throws InvalidProtocolBufferException {
          if (!isInitialized()) {
            throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
          }
          return buildPartial();
        }
        
        /**
         * Hands result to the caller without checking required fields and drops the builder's
         * reference, so the returned message can no longer be changed through this builder; later
         * setters or getters need clear() first.
         */
        @Override
        public Property buildPartial() {
          Property returnMe = result;
          result = null;
          return returnMe;
        }
        
        /**
         * Property instances take the typed merge below; any other Message goes to the base class,
         * which merges by descriptor.
         */
        @Override
        public Builder mergeFrom(Message other) {
          if (other instanceof Property) {
            return mergeFrom((Property)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        public Builder mergeFrom(Property other) {
          // Identity check only: the default instance has nothing set, so merging it is skipped
          // outright.
          if (other == Property.getDefaultInstance()) return this;
          // Set fields in other overwrite this builder's values and unset ones leave them alone,
          // e.g. merging {value:"x"} into {key:"a", value:"y"} gives {key:"a", value:"x"}.
          if (other.hasKey()) {
            setKey(other.getKey());
          }
          if (other.hasValue()) {
            setValue(other.getValue());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        @Override
        public Builder mergeFrom(CodedInputStream input)
            throws java.io.IOException {
          return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }
        
        @Override
        public Builder mergeFrom(CodedInputStream input,
                                 ExtensionRegistry extensionRegistry)
            throws java.io.IOException {
          // Starts from the unknown fields already on the builder, so repeated merges accumulate
          // them rather than replace them.
          UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder(this.getUnknownFields());
          while (true) {
            // A tag packs field number and wire type as (number << 3) | type; readTag returns 0
            // once the input is exhausted.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                this.setUnknownFields(unknownFields.build());
                return this;
              // Java matches case labels regardless of their order, so this default still only
              // handles tags other than 0, 10 and 18. parseUnknownField stores the field in
              // unknownFields and returns false on an end-group tag, which ends this message.
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  this.setUnknownFields(unknownFields.build());
                  return this;
                }
                break;
              }
              // 10 = (1 << 3) | 2, the key as a length-delimited string.
              case 10: {
                setKey(input.readString());
                break;
              }
              // 18 = (2 << 3) | 2, the value; if a field number appears twice, the later value
              // overwrites the earlier one.
              case 18: {
                setValue(input.readString());
                break;
              }
            }
          }
        }
        
        
        // required string key = 1;
        public boolean hasKey() {
          return result.hasKey();
        }
        public java.lang.String getKey() {
          return result.getKey();
        }
        /**
         * Any string, including the empty one, marks the key present, so it is then written on
         * serialization and satisfies isInitialized.
         */
        public Builder setKey(java.lang.String value) {
          result.hasKey = true;
          result.key_ = value;
          return this;
        }
        /**
         * Restores the unset state, so the key is neither written nor counted toward
         * isInitialized.
         */
        public Builder clearKey() {
          result.hasKey = false;
          result.key_ = "";
          return this;
        }
        
        // optional string value = 2;
        public boolean hasValue() {
          return result.hasValue();
        }
        public java.lang.String getValue() {
          return result.getValue();
        }
        public Builder setValue(java.lang.String value) {
          result.hasValue = true;
          result.value_ = value;
          return this;
        }
        public Builder clearValue() {
          result.hasValue = false;
          result.value_ = "";
          return this;
        }
        
        /**
         * Exposes the message under construction to the base builder class.
         */
        @Override
        protected GeneratedMessage internalGetResult() {
          return getResult();
        }
      }
    }
    
    // required int32 endpointId = 1;
    private boolean hasEndpointId;
    /**
     * The scalar fields below all follow this pattern: a has-flag plus a value defaulting to 0, 0L
     * or "", so getters return that default when the field is unset.
     */
    private int endpointId_ = 0;
    public boolean hasEndpointId() { return hasEndpointId; }
    public int getEndpointId() { return endpointId_; }
    
    // optional int32 protocol = 2;
    private boolean hasProtocol;
    private int protocol_ = 0;
    public boolean hasProtocol() { return hasProtocol; }
    public int getProtocol() { return protocol_; }
    
    // optional int32 type = 3;
    private boolean hasType;
    private int type_ = 0;
    public boolean hasType() { return hasType; }
    public int getType() { return type_; }
    
    // optional string name = 4;
    private boolean hasName;
    private java.lang.String name_ = "";
    public boolean hasName() { return hasName; }
    public java.lang.String getName() { return name_; }
    
    // optional string description = 5;
    private boolean hasDescription;
    private java.lang.String description_ = "";
    public boolean hasDescription() { return hasDescription; }
    public java.lang.String getDescription() { return description_; }
    
    // optional string homeAddress = 6;
    private boolean hasHomeAddress;
    private java.lang.String homeAddress_ = "";
    public boolean hasHomeAddress() { return hasHomeAddress; }
    public java.lang.String getHomeAddress() { return homeAddress_; }
    
    // optional int64 connectedSince = 7;
    private boolean hasConnectedSince;
    private long connectedSince_ = 0L;
    public boolean hasConnectedSince() { return hasConnectedSince; }
    public long getConnectedSince() { return connectedSince_; }
    
    // repeated Property properties = 8;
    private java.util.List<Property> properties_ =
      java.util.Collections.emptyList();
    /**
     * Starts as the shared immutable empty list; the builder swaps in an ArrayList on its first
     * add, and buildPartial wraps that list as unmodifiable. After build, the list returned here
     * is therefore either the empty list or an unmodifiable wrapper.
     */
    public java.util.List<Property> getPropertiesList() {
      return properties_;
    }
    public int getPropertiesCount() { return properties_.size(); }
    /**
     * Throws IndexOutOfBoundsException for any index outside 0..count-1, as List.get does.
     */
    public Property getProperties(int index) {
      return properties_.get(index);
    }
    
    /**
     * Requires endpointId and checks every Property, so a single Property without a key makes the
     * whole Endpoint, and any ReportEndpoints holding it, uninitialized.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasEndpointId) return false;
      for (Property element : getPropertiesList()) {
        if (!element.isInitialized()) return false;
      }
      return true;
    }
    
    /**
     * Fields go out in number order 1 to 7, then each Property as a length-delimited field 8 in
     * list order, then the unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws java.io.IOException {
      if (hasEndpointId()) {
        output.writeInt32(1, getEndpointId());
      }
      if (hasProtocol()) {
        output.writeInt32(2, getProtocol());
      }
      if (hasType()) {
        output.writeInt32(3, getType());
      }
      if (hasName()) {
        output.writeString(4, getName());
      }
      if (hasDescription()) {
        output.writeString(5, getDescription());
      }
      if (hasHomeAddress()) {
        output.writeString(6, getHomeAddress());
      }
      if (hasConnectedSince()) {
        output.writeInt64(7, getConnectedSince());
      }
      // Each element gets its own tag and length prefix, so an empty list writes nothing at all
      // for field 8.
      for (Property element : getPropertiesList()) {
        output.writeMessage(8, element);
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * Same -1 sentinel as in Property; each nested Property memoizes its own size.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      if (memoizedSerializedSize != -1) return memoizedSerializedSize;
      
      // For example, endpointId 300 alone costs 3 bytes: tag 8 in one byte plus 300 as a two-byte
      // varint. A negative int32 always takes ten value bytes, because it is sign-extended to 64
      // bits.
      int size = 0;
      if (hasEndpointId()) {
        size += CodedOutputStream.computeInt32Size(1, getEndpointId());
      }
      if (hasProtocol()) {
        size += CodedOutputStream.computeInt32Size(2, getProtocol());
      }
      if (hasType()) {
        size += CodedOutputStream.computeInt32Size(3, getType());
      }
      if (hasName()) {
        size += CodedOutputStream.computeStringSize(4, getName());
      }
      if (hasDescription()) {
        size += CodedOutputStream.computeStringSize(5, getDescription());
      }
      if (hasHomeAddress()) {
        size += CodedOutputStream.computeStringSize(6, getHomeAddress());
      }
      if (hasConnectedSince()) {
        size += CodedOutputStream.computeInt64Size(7, getConnectedSince());
      }
      // Each Property adds a tag, a length varint and its own serialized size; a Property of size
      // 4 costs 1 + 1 + 4 = 6 bytes here.
      for (Property element : getPropertiesList()) {
        size += CodedOutputStream.computeMessageSize(8, element);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * As with Property, parsing fails with InvalidProtocolBufferException if endpointId is missing
     * or any parsed Property lacks its key.
     */
    public static Endpoint parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static Endpoint parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static Endpoint parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildChecked();
    }
    public static Endpoint parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildChecked();
    }
    public static Endpoint parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static Endpoint parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    public static Endpoint parseFrom(CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildChecked();
    }
    public static Endpoint parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildChecked();
    }
    public static Builder newBuilder() { return new Builder(); }
    
    @Override
    public Builder newBuilderForType() { return new Builder(); }
    
    /**
     * Builder seeded with all set fields and properties of prototype; its property list is a new
     * ArrayList holding the same Property objects.
     */
    public static Builder newBuilder(Endpoint prototype) {
      return new Builder().mergeFrom(prototype);
    }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      /**
       * Message being built; setters mutate its fields directly until buildPartial hands it over.
       */
      Endpoint result = new Endpoint();
      
      private Builder() {}
      
      protected Endpoint getResult() {
        return result;
      }
      
      @Override
      public Builder clear() {
        result = new Endpoint();
        return this;
      }
      
      @Override
      public Builder clone() {
        // Merging result into a fresh builder gives the clone a separate property list that still
        // refers to the same Property elements.
        return new Builder().mergeFrom(result);
      }
      
      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return Endpoint.getDescriptor();
      }
      
      @Override
      public Endpoint getDefaultInstanceForType() {
        return Endpoint.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException when endpointId is missing or any Property lacks its
       * key.
       */
      @Override
      public Endpoint build() {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used by parseFrom so that incomplete parsed data surfaces as
       * InvalidProtocolBufferException.
       */
      private Endpoint buildChecked() throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      @Override
      public Endpoint buildPartial() {
        // Identity test against the shared empty list that Collections.emptyList() returns. A list
        // that was never touched stays that immutable singleton, while a list the builder filled
        // is wrapped so it cannot be modified through the built message's getter.
        if (result.properties_ != java.util.Collections.EMPTY_LIST) {
          result.properties_ =
            java.util.Collections.unmodifiableList(result.properties_);
        }
        Endpoint returnMe = result;
        // The builder gives up its reference, so clear() is needed before it can be used again.
        result = null;
        return returnMe;
      }
      
      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof Endpoint) {
          return mergeFrom((Endpoint)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Scalars present in other overwrite this builder's values, while properties are appended: 2
       * existing plus 3 from other gives 5, in that order.
       */
      public Builder mergeFrom(Endpoint other) {
        if (other == Endpoint.getDefaultInstance()) return this;
        if (other.hasEndpointId()) {
          setEndpointId(other.getEndpointId());
        }
        if (other.hasProtocol()) {
          setProtocol(other.getProtocol());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (other.hasDescription()) {
          setDescription(other.getDescription());
        }
        if (other.hasHomeAddress()) {
          setHomeAddress(other.getHomeAddress());
        }
        if (other.hasConnectedSince()) {
          setConnectedSince(other.getConnectedSince());
        }
        if (!other.properties_.isEmpty()) {
          // The initial list is the immutable empty list, so an empty list is replaced by an
          // ArrayList before anything is added.
          if (result.properties_.isEmpty()) {
            result.properties_ = new java.util.ArrayList<Property>();
          }
          result.properties_.addAll(other.properties_);
        }
        // Unknown fields from both messages are combined.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      @Override
      public Builder mergeFrom(CodedInputStream input)
          throws java.io.IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      @Override
      public Builder mergeFrom(CodedInputStream input,
                               ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
        // Collection of unknown fields starts from those already on the builder.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          // Handled tags are (number << 3) | wireType: 8, 16, 24 and 56 are varints for fields 1,
          // 2, 3 and 7, while 34, 42, 50 and 66 are length-delimited for fields 4, 5, 6 and 8.
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            // Unrecognised tags, including a known field number arriving with a different wire
            // type, are kept in unknownFields; a false return means an end-group tag closed this
            // message.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            case 8: {
              setEndpointId(input.readInt32());
              break;
            }
            case 16: {
              setProtocol(input.readInt32());
              break;
            }
            case 24: {
              setType(input.readInt32());
              break;
            }
            case 34: {
              setName(input.readString());
              break;
            }
            case 42: {
              setDescription(input.readString());
              break;
            }
            case 50: {
              setHomeAddress(input.readString());
              break;
            }
            // Read as a signed 64-bit varint.
            case 56: {
              setConnectedSince(input.readInt64());
              break;
            }
            // Each occurrence of field 8 appends one Property, and readMessage bounds the child
            // builder by the length prefix. buildPartial skips the key check here; the check
            // happens later through the Endpoint's isInitialized.
            case 66: {
              Property.Builder subBuilder = Property.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addProperties(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      
      // required int32 endpointId = 1;
      public boolean hasEndpointId() {
        return result.hasEndpointId();
      }
      public int getEndpointId() {
        return result.getEndpointId();
      }
      /**
       * Any int, including 0, marks the field present, so it is serialized.
       */
      public Builder setEndpointId(int value) {
        result.hasEndpointId = true;
        result.endpointId_ = value;
        return this;
      }
      /**
       * Resets the field to unset; the Endpoint then fails isInitialized until endpointId is set
       * again.
       */
      public Builder clearEndpointId() {
        result.hasEndpointId = false;
        result.endpointId_ = 0;
        return this;
      }
      
      // optional int32 protocol = 2;
      public boolean hasProtocol() {
        return result.hasProtocol();
      }
      public int getProtocol() {
        return result.getProtocol();
      }
      public Builder setProtocol(int value) {
        result.hasProtocol = true;
        result.protocol_ = value;
        return this;
      }
      public Builder clearProtocol() {
        result.hasProtocol = false;
        result.protocol_ = 0;
        return this;
      }
      
      // optional int32 type = 3;
      public boolean hasType() {
        return result.hasType();
      }
      public int getType() {
        return result.getType();
      }
      public Builder setType(int value) {
        result.hasType = true;
        result.type_ = value;
        return this;
      }
      public Builder clearType() {
        result.hasType = false;
        result.type_ = 0;
        return this;
      }
      
      // optional string name = 4;
      public boolean hasName() {
        return result.hasName();
      }
      public java.lang.String getName() {
        return result.getName();
      }
      public Builder setName(java.lang.String value) {
        result.hasName = true;
        result.name_ = value;
        return this;
      }
      public Builder clearName() {
        result.hasName = false;
        result.name_ = "";
        return this;
      }
      
      // optional string description = 5;
      public boolean hasDescription() {
        return result.hasDescription();
      }
      public java.lang.String getDescription() {
        return result.getDescription();
      }
      public Builder setDescription(java.lang.String value) {
        result.hasDescription = true;
        result.description_ = value;
        return this;
      }
      public Builder clearDescription() {
        result.hasDescription = false;
        result.description_ = "";
        return this;
      }
      
      // optional string homeAddress = 6;
      public boolean hasHomeAddress() {
        return result.hasHomeAddress();
      }
      public java.lang.String getHomeAddress() {
        return result.getHomeAddress();
      }
      public Builder setHomeAddress(java.lang.String value) {
        result.hasHomeAddress = true;
        result.homeAddress_ = value;
        return this;
      }
      public Builder clearHomeAddress() {
        result.hasHomeAddress = false;
        result.homeAddress_ = "";
        return this;
      }
      
      // optional int64 connectedSince = 7;
      public boolean hasConnectedSince() {
        return result.hasConnectedSince();
      }
      public long getConnectedSince() {
        return result.getConnectedSince();
      }
      public Builder setConnectedSince(long value) {
        result.hasConnectedSince = true;
        result.connectedSince_ = value;
        return this;
      }
      public Builder clearConnectedSince() {
        result.hasConnectedSince = false;
        result.connectedSince_ = 0L;
        return this;
      }
      
      // repeated Property properties = 8;
      public java.util.List<Property> getPropertiesList() {
        // Returns a read-only view of the builder's list; changes go only through the add, set and
        // clear methods.
        return java.util.Collections.unmodifiableList(result.properties_);
      }
      public int getPropertiesCount() {
        return result.getPropertiesCount();
      }
      public Property getProperties(int index) {
        return result.getProperties(index);
      }
      /**
       * The index must lie within 0..count-1 of the list the builder has been filling.
       */
      public Builder setProperties(int index, Property value) {
        result.properties_.set(index, value);
        return this;
      }
      /**
       * The element builder is finished with build(), so a Property without a key throws
       * UninitializedMessageException here, not at the Endpoint's own build.
       */
      public Builder setProperties(int index, Property.Builder builderForValue) {
        result.properties_.set(index, builderForValue.build());
        return this;
      }
      /**
       * Swaps the immutable initial list for an ArrayList before the first add.
       */
      public Builder addProperties(Property value) {
        if (result.properties_.isEmpty()) {
          result.properties_ = new java.util.ArrayList<Property>();
        }
        result.properties_.add(value);
        return this;
      }
      /**
       * As with setProperties, build() on the element builder throws at this point if the key is
       * missing.
       */
      public Builder addProperties(Property.Builder builderForValue) {
        if (result.properties_.isEmpty()) {
          result.properties_ = new java.util.ArrayList<Property>();
        }
        result.properties_.add(builderForValue.build());
        return this;
      }
      /**
       * The empty-list swap is needed because the initial list cannot be added to; the base-class
       * addAll then appends each value into properties_.
       */
      public Builder addAllProperties(
          Iterable<? extends Property> values) {
        if (result.properties_.isEmpty()) {
          result.properties_ = new java.util.ArrayList<Property>();
        }
        super.addAll(values, result.properties_);
        return this;
      }
      /**
       * Puts back the shared empty list, which buildPartial leaves unwrapped.
       */
      public Builder clearProperties() {
        result.properties_ = java.util.Collections.emptyList();
        return this;
      }
      
      /**
       * Exposes the Endpoint under construction to the base builder class.
       */
      @Override
      protected GeneratedMessage internalGetResult() {
        return getResult();
      }
    }
  }
  
  // repeated Endpoint endpoints = 1;
  private java.util.List<Endpoint> endpoints_ =
    java.util.Collections.emptyList();
  /**
   * Same life cycle as Endpoint's properties: the shared empty list until the builder first adds,
   * then an unmodifiable wrapper after buildPartial.
   */
  public java.util.List<Endpoint> getEndpointsList() {
    return endpoints_;
  }
  public int getEndpointsCount() { return endpoints_.size(); }
  public Endpoint getEndpoints(int index) {
    return endpoints_.get(index);
  }
  
  /**
   * The report has no required fields of its own, so an empty report is always initialized;
   * otherwise every Endpoint must pass its own check.
   */
  @Override
  public final boolean isInitialized() {
    for (Endpoint element : getEndpointsList()) {
      if (!element.isInitialized()) return false;
    }
    return true;
  }
  
  /**
   * Each endpoint is written as field 1 with a length prefix, in list order, followed by the
   * unknown fields.
   */
  @Override
  public void writeTo(CodedOutputStream output) throws java.io.IOException {
    for (Endpoint element : getEndpointsList()) {
      output.writeMessage(1, element);
    }
    getUnknownFields().writeTo(output);
  }
  
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    if (memoizedSerializedSize != -1) return memoizedSerializedSize;
    
    // An endpoint whose message is 3 bytes adds 1 + 1 + 3 = 5 bytes: tag, length and body.
    int size = 0;
    for (Endpoint element : getEndpointsList()) {
      size += CodedOutputStream.computeMessageSize(1, element);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }
  
  /**
   * Each overload parses into a new builder and validates the whole tree, so one endpoint missing
   * endpointId fails the entire parse.
   */
  public static ReportEndpoints parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static ReportEndpoints parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static ReportEndpoints parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static ReportEndpoints parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static ReportEndpoints parseFrom(InputStream input)
      throws java.io.IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static ReportEndpoints parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
      throws java.io.IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static ReportEndpoints parseFrom(CodedInputStream input)
      throws java.io.IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static ReportEndpoints parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
      throws java.io.IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static Builder newBuilder() { return new Builder(); }
  
  @Override
  public Builder newBuilderForType() { return new Builder(); }
  
  /**
   * Copies the prototype's endpoints into a new ArrayList holding the same Endpoint objects.
   */
  public static Builder newBuilder(ReportEndpoints prototype) {
    return new Builder().mergeFrom(prototype);
  }
  
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    /**
     * Report under construction; the builder's methods mutate its endpoint list directly.
     */
    ReportEndpoints result = new ReportEndpoints();
    
    private Builder() {}
    
    protected ReportEndpoints getResult() {
      return result;
    }
    
    @Override
    public Builder clear() {
      // Also makes the builder usable again after buildPartial has nulled result.
      result = new ReportEndpoints();
      return this;
    }
    
    @Override
    public Builder clone() {
      // The clone gets its own endpoint list but shares the Endpoint elements.
      return new Builder().mergeFrom(result);
    }
    
    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ReportEndpoints.getDescriptor();
    }
    
    @Override
    public ReportEndpoints getDefaultInstanceForType() {
      return ReportEndpoints.getDefaultInstance();
    }
    
    @Override
    public ReportEndpoints build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result);
      }
      return buildPartial();
    }
    
    private ReportEndpoints buildChecked() throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(result).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }
    
    @Override
    public ReportEndpoints buildPartial() {
      // Same identity test as in Endpoint: only a list the builder replaced gets wrapped as
      // unmodifiable.
      if (result.endpoints_ != java.util.Collections.EMPTY_LIST) {
        result.endpoints_ =
          java.util.Collections.unmodifiableList(result.endpoints_);
      }
      ReportEndpoints returnMe = result;
      result = null;
      return returnMe;
    }
    
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ReportEndpoints) {
        return mergeFrom((ReportEndpoints)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }
    
    public Builder mergeFrom(ReportEndpoints other) {
      // Identity check only; an empty report that is a different instance takes the normal path
      // below with the same outcome.
      if (other == ReportEndpoints.getDefaultInstance()) return this;
      // Endpoints from other are appended after the existing ones and never merged by endpointId:
      // merging a report of 2 endpoints into one of 1 yields 3.
      if (!other.endpoints_.isEmpty()) {
        if (result.endpoints_.isEmpty()) {
          result.endpoints_ = new java.util.ArrayList<Endpoint>();
        }
        result.endpoints_.addAll(other.endpoints_);
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }
    
    @Override
    public Builder mergeFrom(CodedInputStream input)
        throws java.io.IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }
    
    @Override
    public Builder mergeFrom(CodedInputStream input,
                             ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      // Collection of unknown fields starts from those already on the builder.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          // Any tag other than 0 and 10 is stored as unknown; a false return from
          // parseUnknownField means an end-group tag ended this message.
          default: {
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // 10 = (1 << 3) | 2: one embedded Endpoint per occurrence, appended in input order. Its
          // required fields are checked later, when buildChecked calls isInitialized.
          case 10: {
            Endpoint.Builder subBuilder = Endpoint.newBuilder();
            input.readMessage(subBuilder, extensionRegistry);
            addEndpoints(subBuilder.buildPartial());
            break;
          }
        }
      }
    }
    
    
    // repeated Endpoint endpoints = 1;
    public java.util.List<Endpoint> getEndpointsList() {
      // Returns a read-only view; modifications go through the builder methods.
      return java.util.Collections.unmodifiableList(result.endpoints_);
    }
    public int getEndpointsCount() {
      return result.getEndpointsCount();
    }
    public Endpoint getEndpoints(int index) {
      return result.getEndpoints(index);
    }
    /**
     * The index must lie within 0..count-1.
     */
    public Builder setEndpoints(int index, Endpoint value) {
      result.endpoints_.set(index, value);
      return this;
    }
    /**
     * builderForValue.build() throws UninitializedMessageException if that Endpoint lacks
     * endpointId or has an incomplete Property.
     */
    public Builder setEndpoints(int index, Endpoint.Builder builderForValue) {
      result.endpoints_.set(index, builderForValue.build());
      return this;
    }
    /**
     * Swaps the immutable initial list for an ArrayList before the first add.
     */
    public Builder addEndpoints(Endpoint value) {
      if (result.endpoints_.isEmpty()) {
        result.endpoints_ = new java.util.ArrayList<Endpoint>();
      }
      result.endpoints_.add(value);
      return this;
    }
    public Builder addEndpoints(Endpoint.Builder builderForValue) {
      if (result.endpoints_.isEmpty()) {
        result.endpoints_ = new java.util.ArrayList<Endpoint>();
      }
      result.endpoints_.add(builderForValue.build());
      return this;
    }
    /**
     * After the same list swap, the base-class addAll appends each value in iteration order.
     */
    public Builder addAllEndpoints(
        Iterable<? extends Endpoint> values) {
      if (result.endpoints_.isEmpty()) {
        result.endpoints_ = new java.util.ArrayList<Endpoint>();
      }
      super.addAll(values, result.endpoints_);
      return this;
    }
    /**
     * Restores the shared empty list, which buildPartial leaves unwrapped.
     */
    public Builder clearEndpoints() {
      result.endpoints_ = java.util.Collections.emptyList();
      return this;
    }
    
    /**
     * Exposes the report under construction to the base builder class.
     */
    @Override
    protected GeneratedMessage internalGetResult() {
      return getResult();
    }
  }
}
