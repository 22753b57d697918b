package se.zalvivex.booster;

/**
 * @param <T> the protocol-specific endpoint message type it creates
 */
public interface EndpointMessageFactory<T extends EndpointMessage> {
	T createMessage(byte[] data);
}
