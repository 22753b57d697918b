/*
 * Holds one report of an executed command as a protobuf message with three required fields: the
 * command text, a success flag and a result text. Values are set through the nested Builder, which
 * edits a single message object in place and hands that same object out when built. The parseFrom
 * methods run the builder's tag loop over the input, then reject any input that lacks one of the
 * three fields. writeTo and getSerializedSize cover the set fields in field-number order, followed
 * by any unrecognised fields kept from parsing, and the size is cached after its first
 * computation.
 */
package se.zalvivex.boostermanagement.protobuf;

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

import java.io.IOException;
import java.io.InputStream;

public final class ReportExecCmd extends GeneratedMessage {
  // Use ReportExecCmd.newBuilder() to construct.
  private ReportExecCmd() {}
  /**
   * Shared empty instance with no field set; mergeFrom compares against it by reference so that
   * merging it does nothing.
   */
  private static final ReportExecCmd defaultInstance =
    new ReportExecCmd();
  public static ReportExecCmd getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public ReportExecCmd getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.reportExecCmdDescriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BoosterManagement.reportExecCmdFieldAccessors;
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    private Builder() {}

    /**
     * The message under construction; every setter writes into it directly, and buildPartial sets
     * it to null, so the builder cannot be used again after build because a setter call then
     * dereferences null.
     */
    ReportExecCmd message = new ReportExecCmd();

    @Override
    protected ReportExecCmd internalGetResult() {
      return message;
    }

    @Override
    public Builder clear() {
      message = new ReportExecCmd();
      return this;
    }

    @Override
    public Builder clone() {
      // Copies only the fields whose presence flag is set, plus unknown fields, into a fresh
      // builder; string values are shared, which is harmless because Java strings are immutable.
      return new Builder().mergeFrom(message);
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ReportExecCmd.getDescriptor();
    }

    @Override
    public ReportExecCmd getDefaultInstanceForType() {
      return ReportExecCmd.getDefaultInstance();
    }

    @Override
    public ReportExecCmd build() {
      // All three fields are required, so a builder with only cmd and success set throws here
      // instead of returning a message.
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }

    private ReportExecCmd buildParsed()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        // Same check as build, but rethrown as InvalidProtocolBufferException so parseFrom callers
        // see a missing required field the same way as malformed bytes.
        throw new UninitializedMessageException(
          message).asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    @Override
    public ReportExecCmd buildPartial() {
      // Hands out the live object rather than a copy and detaches it, so later builder edits
      // cannot alter a message already returned.
      ReportExecCmd returnMe = message;
      message = null;
      return returnMe;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ReportExecCmd) {
        return mergeFrom((ReportExecCmd)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ReportExecCmd other) {
      // Reference comparison only: merging the shared empty instance returns at once, while an
      // equal but distinct empty message still goes through the checks below.
      if (other == ReportExecCmd.getDefaultInstance()) return this;
      // Only fields set in other overwrite; unset ones keep this builder's values, e.g. merging
      // {success=true} into {cmd="ls", success=false} gives {cmd="ls", success=true}.
      if (other.hasCmd()) {
        setCmd(other.getCmd());
      }
      if (other.hasSuccess()) {
        setSuccess(other.getSuccess());
      }
      if (other.hasResult()) {
        setResult(other.getResult());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input)
        throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      // Starts from the unknown fields already held, so repeated merges add to them rather than
      // replace them.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input, which ends the loop normally.
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // Unrecognised tags are stored so they can be written out again; a false return means
            // an end-group tag was read, which also stops parsing.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Tag = field number × 8 + wire type: 10 is field 1 length-delimited, 16 is field 2
          // varint, 26 is field 3 length-delimited; a known field arriving with another wire type
          // falls to default and is kept as unknown.
          case 10: {
            // If the same field number appears twice, the later value overwrites, so the last
            // occurrence wins.
            setCmd(input.readString());
            break;
          }
          case 16: {
            setSuccess(input.readBool());
            break;
          }
          case 26: {
            setResult(input.readString());
            break;
          }
        }
      }
    }


    // required string cmd = 1;
    public boolean hasCmd() {
      return message.hasCmd();
    }
    public String getCmd() {
      return message.getCmd();
    }
    /**
     * Sets the presence flag along with the value; only fields whose flag is set are serialised,
     * merged or counted by isInitialized.
     */
    public Builder setCmd(String value) {
      message.hasCmd = true;
      message.cmd_ = value;
      return this;
    }
    public Builder clearCmd() {
      message.hasCmd = false;
      // Resets to the empty string and clears presence, leaving the message uninitialized until
      // cmd is set again.
      message.cmd_ = "";
      return this;
    }

    // required bool success = 2 [default = false];
    public boolean hasSuccess() {
      return message.hasSuccess();
    }
    public boolean getSuccess() {
      return message.getSuccess();
    }
    public Builder setSuccess(boolean value) {
      message.hasSuccess = true;
      message.success_ = value;
      return this;
    }
    public Builder clearSuccess() {
      message.hasSuccess = false;
      message.success_ = false;
      return this;
    }

    // required string result = 3;
    public boolean hasResult() {
      return message.hasResult();
    }
    public String getResult() {
      return message.getResult();
    }
    public Builder setResult(String value) {
      message.hasResult = true;
      message.result_ = value;
      return this;
    }
    public Builder clearResult() {
      message.hasResult = false;
      message.result_ = "";
      return this;
    }

  }

  // required string cmd = 1;
  private boolean hasCmd;
  private String cmd_ = "";
  public boolean hasCmd() { return hasCmd; }
  public String getCmd() { return cmd_; }

  // required bool success = 2 [default = false];
  private boolean hasSuccess;
  private boolean success_ = false;
  public boolean hasSuccess() { return hasSuccess; }
  public boolean getSuccess() { return success_; }

  // required string result = 3;
  private boolean hasResult;
  private String result_ = "";
  public boolean hasResult() { return hasResult; }
  public String getResult() { return result_; }

  @Override
  public final boolean isInitialized() {
    // Checks presence flags, not values: success=false still counts as present once setSuccess was
    // called.
    if (!hasCmd) return false;
    if (!hasSuccess) return false;
    if (!hasResult) return false;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields go out in ascending field number with unknown fields last, matching the parts summed
    // by getSerializedSize.
    if (hasCmd()) {
      output.writeString(1, getCmd());
    }
    if (hasSuccess()) {
      output.writeBool(2, getSuccess());
    }
    if (hasResult()) {
      output.writeString(3, getResult());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * -1 means not yet computed; the first call stores the total and later calls return it
   * unchanged.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // Example: cmd="ls", success=true, result="ok" gives 4 bytes (tag, length, 2 chars) + 2 (tag,
    // bool) + 4 = 10 bytes, plus any unknown fields.
    if (hasCmd()) {
      size += CodedOutputStream
        .computeStringSize(1, getCmd());
    }
    if (hasSuccess()) {
      size += CodedOutputStream
        .computeBoolSize(2, getSuccess());
    }
    if (hasResult()) {
      size += CodedOutputStream
        .computeStringSize(3, getResult());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static ReportExecCmd parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // Every overload parses into a new builder and finishes with buildParsed, so a missing
    // required field makes parsing fail.
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportExecCmd parseFrom(
      ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportExecCmd parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildParsed();
  }
  public static ReportExecCmd parseFrom(
      byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildParsed();
  }
  public static ReportExecCmd parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportExecCmd parseFrom(
      InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }
  public static ReportExecCmd parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildParsed();
  }
  public static ReportExecCmd parseFrom(
      CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildParsed();
  }

  public static Builder newBuilder() { return new Builder(); }
  @Override
  public Builder newBuilderForType() { return new Builder(); }
  /**
   * Starts a builder prefilled with the prototype's set fields, for making a modified copy.
   */
  public static Builder newBuilder(ReportExecCmd prototype) {
    return new Builder().mergeFrom(prototype);
  }

}
