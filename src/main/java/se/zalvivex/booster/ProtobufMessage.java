/*
 * Wraps a protocol-buffer payload in an EndpointMessage sent with RELIABLE transport. One
 * constructor serializes a Message, another copies ready-made bytes, and a third takes raw
 * received data for FACTORY. getCodedInputStream reads the payload back from the same buffer.
 */
package se.zalvivex.booster;

import java.io.IOException;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

public class ProtobufMessage extends EndpointMessage {
  public static final EndpointMessageFactory FACTORY = new EndpointMessageFactory() {
    @Override
    public EndpointMessage createMessage(byte[] data) {
      return new ProtobufMessage(data);
    }
  };

  public ProtobufMessage(int srcEndpointId, int[] destinations,
      short endpointTypeId, short endpointTypeMessageId,
      Message payload) {
    super(endpointTypeMessageId, endpointTypeId, srcEndpointId, destinations, payload.getSerializedSize(),
          Transport.RELIABLE);
    // The stream writes into getBuffer() from getEndpointPayloadOffset() and is limited to the
    // serialized size passed to super; flush must run before the constructor returns so the bytes
    // reach the array.
    CodedOutputStream cos = CodedOutputStream
        .newInstance(getBuffer(), getEndpointPayloadOffset(), payload.getSerializedSize());
    try {
      payload.writeTo(cos);
      cos.flush();
    } catch (IOException exc) {
      throw new RuntimeException("Shouldn't happen", exc);
    }
  }

  public ProtobufMessage(int srcEndpointId, int[] destinations,
      short endpointTypeId, short endpointTypeMessageId,
      byte[] payload) {
    super(endpointTypeMessageId, endpointTypeId, srcEndpointId, destinations, payload.length,
          Transport.RELIABLE);
    getEndpointPayloadBuffer().put(payload);
  }

  public CodedInputStream getCodedInputStream() {
    try {
      CodedInputStream input = CodedInputStream.newInstance(getBuffer());
      // The stream starts at the buffer's first byte, so skipping the payload offset moves it past
      // the header to where the payload begins.
      input.skipRawBytes(getEndpointPayloadOffset());
      return input;
    } catch (IOException exc) {
      throw new RuntimeException("Shouldn't happen", exc);
    }
  }

  public ProtobufMessage(byte[] data) {
    super(data, null);
  }
}
