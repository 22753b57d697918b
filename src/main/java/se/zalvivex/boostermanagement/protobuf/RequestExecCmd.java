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

public final class RequestExecCmd extends GeneratedMessage {
    // Use RequestExecCmd.newBuilder() to construct.
    private RequestExecCmd() {
    }
    /**
     * Shared instance with cmd unset; it is never mutated by a builder.
     */
    private static final RequestExecCmd defaultInstance = new RequestExecCmd();
    public static RequestExecCmd getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public RequestExecCmd getDefaultInstanceForType() {
        return defaultInstance;
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return BoosterManagement.requestExecCmdDescriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return BoosterManagement.requestExecCmdFieldAccessorTable;
    }

    // required string cmd = 1;
    private boolean cmdSet;
    private String cmd_ = "";
    public boolean hasCmd() {
        return cmdSet;
    }
    public String getCmd() {
        return cmd_;
    }

    /**
     * cmd is a required field. build throws UninitializedMessageException while it is unset, and
     * the parseFrom methods report the same case as InvalidProtocolBufferException via
     * buildChecked.
     */
    @Override
    public final boolean isInitialized() {
        return cmdSet;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // The presence flag decides the output, not the value, so a cmd explicitly set to "" is
        // still written.
        if (hasCmd()) {
            output.writeString(1, getCmd());
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * -1 means the size has not been computed yet; a real size is never negative. The cached value
     * assumes the message does not change after it is built.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (hasCmd()) {
            size += CodedOutputStream.computeStringSize(1, getCmd());
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    public static RequestExecCmd parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildChecked();
    }

    public static RequestExecCmd parseFrom(
            ByteString data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildChecked();
    }

    public static RequestExecCmd parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildChecked();
    }

    public static RequestExecCmd parseFrom(
            byte[] data,
            ExtensionRegistry extensionRegistry)
            throws InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                .buildChecked();
    }

    public static RequestExecCmd parseFrom(InputStream input)
            throws IOException {
        return newBuilder().mergeFrom(input).buildChecked();
    }

    public static RequestExecCmd parseFrom(
            InputStream input,
            ExtensionRegistry extensionRegistry)
            throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildChecked();
    }

    public static RequestExecCmd parseFrom(CodedInputStream input)
            throws IOException {
        return newBuilder().mergeFrom(input).buildChecked();
    }

    public static RequestExecCmd parseFrom(
            CodedInputStream input,
            ExtensionRegistry extensionRegistry)
            throws IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                .buildChecked();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Builder newBuilderForType() {
        return new Builder();
    }
    public static Builder newBuilder(RequestExecCmd prototype) {
        return new Builder().mergeFrom(prototype);
    }

    public static final class Builder extends
            GeneratedMessage.Builder<Builder> {
        /**
         * The builder mutates this message directly until build hands it out.
         */
        RequestExecCmd result = new RequestExecCmd();

        // Construct using RequestExecCmd.newBuilder()
        private Builder() {}

        protected RequestExecCmd peekResult() {
            return result;
        }


        public Builder clear() {
            result = new RequestExecCmd();
            return this;
        }


        public Builder clone() {
            return new Builder().mergeFrom(result);
        }


        public Descriptors.Descriptor getDescriptorForType() {
            return RequestExecCmd.getDescriptor();
        }


        public RequestExecCmd getDefaultInstanceForType() {
            return RequestExecCmd.getDefaultInstance();
        }


        public RequestExecCmd build() {
            if (!isInitialized()) {
                throw new UninitializedMessageException(result);
            }
            return buildPartial();
        }

        private RequestExecCmd buildChecked()
                throws InvalidProtocolBufferException {
            if (!isInitialized()) {
                throw new UninitializedMessageException(
                        result).asInvalidProtocolBufferException();
            }
            return buildPartial();
        }


        public RequestExecCmd buildPartial() {
            // Hands over the builder's own message instance without copying and nulls the field,
            // so a builder is single-use. Any later setter or build call on it fails with a
            // NullPointerException.
            RequestExecCmd returnMe = result;
            result = null;
            return returnMe;
        }

        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof RequestExecCmd) {
                return mergeFrom((RequestExecCmd)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }


        public Builder mergeFrom(RequestExecCmd other) {
            // Merging the default instance is a no-op, so it returns early.
            if (other == RequestExecCmd.getDefaultInstance()) return this;
            // Copies cmd only when the other message has it set, so an unset field never
            // overwrites a value already here.
            if (other.hasCmd()) {
                setCmd(other.getCmd());
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }


        public Builder mergeFrom(CodedInputStream input)
                throws IOException {
            return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
        }


        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistry extensionRegistry)
                throws IOException {
            // Seeds the set with the unknown fields already present, so repeated merges accumulate
            // them rather than replace them.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder(this.getUnknownFields());
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at end of input, which ends the message normally.
                    case 0:
                        this.setUnknownFields(unknownFields.build());
                        return this;
                    default: {
                        // parseUnknownField returns false on an end-group tag, which also ends
                        // this message. Other unrecognised fields are kept so they are written
                        // back out unchanged.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            this.setUnknownFields(unknownFields.build());
                            return this;
                        }
                        break;
                    }
                    // Tag 10 is field number 1 shifted left by three, plus wire type 2
                    // (length-delimited): (1 << 3) | 2 = 10. If cmd appears more than once in the
                    // input, the last value wins.
                    case 10: {
                        setCmd(input.readString());
                        break;
                    }
                }
            }
        }


        // required string cmd = 1;
        public boolean hasCmd() {
            return result.hasCmd();
        }
        public String getCmd() {
            return result.getCmd();
        }
        public Builder setCmd(String value) {
            result.cmdSet = true;
            result.cmd_ = value;
            return this;
        }
        /**
         * Clears both the flag and the value, so getCmd returns "" again, as on a fresh message.
         */
        public Builder clearCmd() {
            result.cmdSet = false;
            result.cmd_ = "";
            return this;
        }

        @Override
        protected GeneratedMessage internalGetResult() {
            return peekResult();
        }
    }
}
