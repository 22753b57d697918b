/*
 * Node message carrying an endpoint header after the 14-byte node header: sender id, call id,
 * protocol, receiver count and a list of 4-byte receiver ids, followed by the payload. Sending
 * constructors size the buffer through NodeMsg, mark the type with bit 0x4000 and write the header
 * fields. The receiving constructor wraps an incoming buffer and only derives the payload offset.
 * Getters read straight from the shared byte array, and smashReceivers rewrites the receiver list
 * in place. asMsg lets a protocol factory re-wrap the same bytes as a more specific subclass.
 */
package se.zalvivex.booster;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.impl.Connection;
import se.zalvivex.booster.util.ByteCodec;
import se.zalvivex.booster.util.SequenceCounter;

/**
 * Extends NodeMsg
 * 
 * <pre>
 * MsgHeader in NodeMsg
 * uint32_t sender
 * uint32_t callId
 * uint16_t protocol
 * uint16_t receiverKeys.Size()
 * receiverKeys (a set of endpoint ids)
 * </pre>
 */
public class EndpointMessage extends NodeMsg {

	/**
	 * Absolute byte index where the payload starts: 26 plus 4 per receiver.
	 */
	private final int payloadOffset;
	
    /**
     * Shared by the sending constructors that take no call id; (1 << 31) - 1 evaluates to
     * Integer.MAX_VALUE in int arithmetic.
     */
    private static final SequenceCounter idSource = new SequenceCounter((1 << 31) - 1);
	
	// sending
	public EndpointMessage(short messageType, short protocol, int sender, int[] receivers, int payloadSize, Transport transport) {
		this(messageType, protocol, nextCallId(), sender, receivers, payloadSize, transport);
    }

    public EndpointMessage(short messageType, short protocol, int sender, int[] receivers, byte[] payload, Transport transport) {
        this(messageType, protocol, nextCallId(), sender, receivers, payload.length, transport);
        // Copies the payload in after the receiver list, at the payloadOffset set by the delegated
        // constructor.
        System.arraycopy(payload, 0, this.data, payloadOffset, payload.length);
    }

    public EndpointMessage(short messageType, short protocol, int callId, int sender, int[] receivers, int payloadSize, Transport transport) {
        // Sets bit 0x4000 in the type so that isEndpointMessage recognizes it; getMessageType
        // clears it again with 0xbfff. For example, type 0x0005 is sent as 0x4005 and read back as
        // 0x0005.
        super((short) (messageType | 0x4000), computeMessageSize(receivers, payloadSize), transport);

        final byte[] buffer = this.data;

        ByteCodec.writeInt(buffer, NODE_HEADER_SIZE, sender);

        ByteCodec.writeInt(buffer, NODE_HEADER_SIZE + 4, callId);

        ByteCodec.writeShort(buffer, NODE_HEADER_SIZE + 8, protocol);
        ByteCodec.writeShort(buffer, NODE_HEADER_SIZE + 10, (short) receivers.length);
        // With two receivers, the ids go at bytes 26 and 30 and payloadOffset becomes 34.
        int offset = NODE_HEADER_SIZE + 12;
        for (int receiver : receivers) {
            ByteCodec.writeInt(buffer, offset, receiver);
            offset += 4;
        }

        payloadOffset = offset;
    }
	
	// receiving
	public EndpointMessage(byte[] data, Connection source) {
		super(data, source);
		
		// A received buffer has no stored payload offset, so it is rebuilt from the receiver count
		// at byte 24.
		payloadOffset = computePayloadOffset(ByteCodec.readShort(data, NODE_HEADER_SIZE + 10));
	}

	/**
	 * Size excluding the 14-byte node header, which NodeMsg adds: 12 fixed bytes, plus 4 per
	 * receiver, plus the payload. For example, 2 receivers and a 10-byte payload give 30, in a
	 * 44-byte buffer.
	 */
	private static int computeMessageSize(int[] receivers, int payloadSize) {
		int size = 0;
		size += 4; // sender
		size += 4; // callId
		size += 2; // protocol
		size += 2; // key count
		
		size += (receivers.length << 2);
		size += payloadSize;
		return size;
	}
	
	private int computePayloadOffset(int receiverListLen) {
		int offset = super.getNodeMsgPayloadOffset();
		offset += 4; // sender
		offset += 4; // callid
		offset += 2; // protocol
		offset += 2; // key count
		offset += (receiverListLen << 2); // receiver keylist
		return offset;
	}

    private static int nextCallId() {
        return idSource.next();
    }
	
	public short getMessageCode() {
		return getMessageType(super.getMessageCode());
	}
	
	public static short getMessageType(short messageCode) {
		return (short) (messageCode & 0xbfff);
	}
	
	public short getMessageProtocol() {
		return ByteCodec.readShort(data, NODE_HEADER_SIZE + 8);
	}

	public final int getEndpointPayloadOffset() {
		return payloadOffset;
	}

	public final ByteBuffer getEndpointPayloadBuffer() {
		return ByteBuffer.wrap(data, payloadOffset, (length - payloadOffset));
	}
    
    public final int getSender() {
        return ByteCodec.readInt(data, NODE_HEADER_SIZE);
    }

    public final String getSenderAsText() {
        return BoosterConfig.formatEndpointId(getSender());
    }

    public final int getCallId() {
    	// The high bit of the stored call id marks a return message, and masking it off yields the
    	// plain id. For example, stored 0x80000007 gives 7, and isReturnMessage is true.
    	return ByteCodec.readInt(data, NODE_HEADER_SIZE + 4) & 0x7fffffff;
    }
    
    public final boolean isReturnMessage() {
        return isReturnValue(ByteCodec.readInt(data, NODE_HEADER_SIZE + 4));
    }
    
    public static boolean isEndpointMessage(int messageCode) {
		return (messageCode & 0x4000) == 0x4000;
	}
	
	public static boolean isReturnValue(int callId) {
	    return callId < 0;
	}
	
	/**
	 * Overwrites receiver slots in place in the set's iteration order and zero-fills the remaining
	 * slots. The stored count and payloadOffset stay unchanged, so count 3 with {7} leaves [7, 0,
	 * 0]. The size limit is checked only when assertions are enabled.
	 */
	public void smashReceivers(final Set<Integer> newreceivers) {
		final byte[] buffer = this.data;

		final short keyCount = ByteCodec.readShort(buffer, NODE_HEADER_SIZE + 10);

		assert (newreceivers.size() <= keyCount) : "New receivers must be subset of original receivers";
		
		int offset = NODE_HEADER_SIZE + 12;
		for (Integer id : newreceivers) {
			ByteCodec.writeInt(buffer, offset, id);
			offset += 4;
		}
		
		final int nullids = keyCount - newreceivers.size();
		// zero the rest
		for (int i = 0; i < nullids; i++) {
			ByteCodec.writeInt(buffer, offset, 0);
			offset += 4;
		}
	}

	/**
	 * Returns every slot, including zeros left by smashReceivers.
	 */
	public int[] getReceivers() {
		final byte[] buffer = this.data;
		final short keyCount = ByteCodec.readShort(buffer, NODE_HEADER_SIZE + 10);
		final int[] idarr = new int[keyCount];
		
		int i = 0;
		int offset = NODE_HEADER_SIZE + 12;
		for (int ri = 0; ri < keyCount; ri++) {
			idarr[i++] = ByteCodec.readInt(buffer, offset);
			offset += 4;
		}
		return idarr;
	}

	public String getReceiversAsText() {
		int[] receivers = getReceivers();
        final StringBuffer sb = new StringBuffer();
        sb.append('[');
        boolean added = false;
        for (int ii : receivers) {
            // Skips zeroed slots, so a smashed message lists only the receivers still present.
            if (ii != 0) {
                if (added) sb.append(' ');
                sb.append(BoosterConfig.formatEndpointId(ii));
                added = true;
            }
        }
        sb.append(']');
        return sb.toString();
    }

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("EndpointMessage(");
		sb.append("sender=").append(getSender());
		sb.append(", callId=").append(getCallId());
		sb.append(", type=").append(getMessageCode());
		sb.append(", receivers=").append(Arrays.toString(getReceivers()));
		sb.append(")");
		return sb.toString();
	}

	public boolean isa(short protocol, short messageType) {
		return getMessageProtocol() == protocol && getMessageCode() == messageType;
	}

	public <T extends EndpointMessage> T asMsg(EndpointMessageFactory<T> fact) {
		// Hands the factory this message's own buffer, not a copy.
		return fact.createMessage(this.data);
	}
	
}
