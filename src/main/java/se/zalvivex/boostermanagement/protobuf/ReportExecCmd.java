/*
 * Holds one report about an executed command: the command text, whether it succeeded and the text
 * it produced, all three required. Callers fill a Builder through its setters or through
 * mergeFrom, which reads tag/value pairs from a CodedInputStream, and then call build to take the
 * finished message. The static parseFrom methods run that same path and reject input that lacks a
 * required field. Each field keeps a separate presence flag, and writeTo and getSerializedSize
 * emit only fields whose flag is set, followed by any unknown fields kept from parsing.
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

public final class ReportExecCmd extends GeneratedMessage {
  private ReportExecCmd() {}
  /**
   * Shared instance with no field set; the Builder's mergeFrom compares against it by identity and
   * skips it.
   */
  private static final ReportExecCmd defaultInstance = new ReportExecCmd();
  public static ReportExecCmd getDefaultInstance() {
    return defaultInstance;
  }

  public ReportExecCmd getDefaultInstanceForType() {
    return defaultInstance;
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return BoosterManagement.reportExecCmdDescriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return BoosterManagement.reportExecCmdFieldAccessorTable;
  }

  // required string cmd = 1;
  private boolean cmdSet;
  /**
   * The value and its presence flag are separate, so an explicitly set empty string (flag true)
   * differs from an unset field that merely reads as "".
   */
  private String cmd_ = "";
  public boolean hasCmd() { return cmdSet; }
  public String getCmd() { return cmd_; }

  // required bool success = 2;
  private boolean successSet;
  private boolean success_ = false;
  public boolean hasSuccess() { return successSet; }
  public boolean getSuccess() { return success_; }

  // required string result = 3;
  private boolean resultSet;
  private String result_ = "";
  public boolean hasResult() { return resultSet; }
  public String getResult() { return result_; }

  /**
   * All three fields are required, so a message is complete only when every presence flag is set;
   * a value of "" or false still counts once it has been set.
   */
  public final boolean isInitialized() {
    if (!cmdSet) return false;
    if (!successSet) return false;
    if (!resultSet) return false;
    return true;
  }

  /**
   * Fields go out in field-number order, and unset ones are skipped entirely rather than written
   * with their default values.
   */
  public void writeTo(CodedOutputStream output)
                      throws IOException {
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
   * -1 marks the size as not yet computed; after the first call the cached value is returned, so
   * it relies on the fields not changing afterwards.
   */
  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (hasCmd()) {
      // Example: cmd "ls" adds 4 bytes (1 tag, 1 length, 2 characters), success adds 2, and result
      // "" adds 2, giving 8 bytes before unknown fields.
      size += CodedOutputStream.computeStringSize(1, getCmd());
    }
    if (hasSuccess()) {
      size += CodedOutputStream.computeBoolSize(2, getSuccess());
    }
    if (hasResult()) {
      size += CodedOutputStream.computeStringSize(3, getResult());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload merges the input into a fresh Builder and then uses buildChecked, so
    // a missing required field surfaces as InvalidProtocolBufferException, not as
    // UninitializedMessageException.
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(ByteString data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(byte[] data,
      ExtensionRegistry extensionRegistry)
      throws InvalidProtocolBufferException {
    return newBuilder().mergeFrom(data, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(InputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(InputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(CodedInputStream input)
      throws IOException {
    return newBuilder().mergeFrom(input).buildChecked();
  }
  public static se.zalvivex.boostermanagement.protobuf.ReportExecCmd parseFrom(CodedInputStream input,
      ExtensionRegistry extensionRegistry)
      throws IOException {
    return newBuilder().mergeFrom(input, extensionRegistry)
             .buildChecked();
  }

  public static Builder newBuilder() { return new Builder(); }
  public Builder newBuilderForType() { return new Builder(); }
  public static Builder newBuilder(se.zalvivex.boostermanagement.protobuf.ReportExecCmd prototype) {
    return new Builder().mergeFrom(prototype);
  }

  public static final class Builder extends
      GeneratedMessage.Builder<Builder> {
    /**
     * The Builder writes straight into this message instance, and the has/get methods read from
     * it.
     */
    se.zalvivex.boostermanagement.protobuf.ReportExecCmd message = new se.zalvivex.boostermanagement.protobuf.ReportExecCmd();
    protected se.zalvivex.boostermanagement.protobuf.ReportExecCmd getMessage() { return message; }

    private Builder() {}

    public Builder clear() {
      message = new se.zalvivex.boostermanagement.protobuf.ReportExecCmd();
      return this;
    }

    public Builder clone() {
      return new Builder().mergeFrom(message);
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return se.zalvivex.boostermanagement.protobuf.ReportExecCmd.getDescriptor();
    }

    public se.zalvivex.boostermanagement.protobuf.ReportExecCmd getDefaultInstanceForType() {
      return se.zalvivex.boostermanagement.protobuf.ReportExecCmd.getDefaultInstance();
    }

    public se.zalvivex.boostermanagement.protobuf.ReportExecCmd build() {
      if (!isInitialized()) {
        throw new UninitializedMessageException(message);
      }
      return buildPartial();
    }

    /**
     * Works like build, but converts the failure into the checked parse exception that the
     * parseFrom methods declare.
     */
    private se.zalvivex.boostermanagement.protobuf.ReportExecCmd buildChecked()
        throws InvalidProtocolBufferException {
      if (!isInitialized()) {
        throw new UninitializedMessageException(message)
          .asInvalidProtocolBufferException();
      }
      return buildPartial();
    }

    public se.zalvivex.boostermanagement.protobuf.ReportExecCmd buildPartial() {
      // Hands over the instance the Builder was filling and drops its own reference, so any later
      // setter or getter on this Builder dereferences null; call clear first to reuse it.
      se.zalvivex.boostermanagement.protobuf.ReportExecCmd returnMe = message;
      message = null;
      return returnMe;
    }

    public Builder mergeFrom(Message other) {
      if (other instanceof se.zalvivex.boostermanagement.protobuf.ReportExecCmd) {
        return mergeFrom((se.zalvivex.boostermanagement.protobuf.ReportExecCmd)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(se.zalvivex.boostermanagement.protobuf.ReportExecCmd other) {
      // Merging the default instance adds nothing, so it returns early; only fields set in other
      // overwrite this Builder's values.
      if (other == se.zalvivex.boostermanagement.protobuf.ReportExecCmd.getDefaultInstance()) return this;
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

    public Builder mergeFrom(
        CodedInputStream input)
        throws IOException {
      return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      // Starts from the unknown fields already held, so repeated merges keep earlier ones.
      UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder(
          this.getUnknownFields());
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input, which ends the merge normally.
          case 0:
            this.setUnknownFields(unknownFields.build());
            return this;
          default: {
            // parseUnknownField stores fields this message does not know; a false result ends the
            // merge, such as on an end-group tag.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              this.setUnknownFields(unknownFields.build());
              return this;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string.
          case 10: {
            setCmd(input.readString());
            break;
          }
          // Tag 16 is field 2 with wire type 0 (2 << 3 | 0), a varint bool.
          case 16: {
            setSuccess(input.readBool());
            break;
          }
          // Tag 26 is field 3, length-delimited (3 << 3 | 2); a repeated tag overwrites the
          // earlier value.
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
    public Builder setCmd(String value) {
      // Marks the field present even when value is "", which is enough for isInitialized.
      message.cmdSet = true;
      message.cmd_ = value;
      return this;
    }
    public Builder clearCmd() {
      // Resets both the flag and the value, so build fails again until cmd is set anew.
      message.cmdSet = false;
      message.cmd_ = "";
      return this;
    }

    // required bool success = 2;
    public boolean hasSuccess() {
      return message.hasSuccess();
    }
    public boolean getSuccess() {
      return message.getSuccess();
    }
    public Builder setSuccess(boolean value) {
      message.successSet = true;
      message.success_ = value;
      return this;
    }
    public Builder clearSuccess() {
      message.successSet = false;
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
      message.resultSet = true;
      message.result_ = value;
      return this;
    }
    public Builder clearResult() {
      message.resultSet = false;
      message.result_ = "";
      return this;
    }

    protected GeneratedMessage internalGetResult() {
      return getMessage();
    }
  }
}
