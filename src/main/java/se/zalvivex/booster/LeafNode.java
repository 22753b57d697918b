package se.zalvivex.booster;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.zalvivex.booster.exceptions.UnsupportedCapabilityException;
import se.zalvivex.booster.types.EndpointInfo;

/**
 * <p>The LeafNode class is intended to be used by a user-application, which
 * requires a service for communication with other end points.</p>
 * LeafNode is the root functionality for all Booster interaction<br>
 * <p>
 * <strong>Lifecycle</strong><p>
 * {@linkplain #init init} -> use freely -> {@linkplain #shutdown shutdown}<br>
 */
public interface LeafNode {

    void init(Properties props) throws IOException;

    void shutdown();

    int registerEndpoint(
            int type,
            int protocol,
            String nickname,
            String description,
            EndpointSink sink) throws IOException;

    int registerEndpoint(
            int type,
            int protocol,
            String nickname,
            String description,
            Properties properties,
            EndpointSink sink) throws IOException;

    int registerUniqueEndpoint(
            int type,
            int protocol,
            String nickname,
            String description,
            EndpointSink sink) throws IOException, UnsupportedCapabilityException;

    int registerUniqueEndpoint(
            int type,
            int protocol,
            String nickname,
            String description,
            Properties properties,
            EndpointSink sink) throws IOException, UnsupportedCapabilityException;

    void updateEndpoint(int endpointId, String newnick, String newDescr) throws IOException;

    void updateEndpoint(int endpointId, String newnick, String newDescr, Properties endpointProperties) throws IOException;

    void destroyEndpoint(int endpointId) throws IOException, InterruptedException;

    void link(int endpointId, int otherId) throws IOException;

    void registerEndpointMessageFactory(int protocol, EndpointMessageFactory fact);


    void sendEndpointMessage(EndpointMessage msg) throws IOException;


    /**
     * Returns the address of the LAN connection point.
     */
    String getLanConnectionPointAddress();

    /**
     * Returns a collection of the connections.
     */
    Collection<ConnectionInfo> getConnections();

    /**
     * Returns a collection of endpoints.
     */
    Collection<EndpointInfo> getEndpoints();

    /**
     * Returns a collection of endpoints of a certain type.
     *
     * @param endpointType the type of endpoints to query
     */
    Collection<EndpointInfo> getEndpoints(
            int endpointType);

    /**
     * Returns a collection of endpoints of a certain type and protocol.
     *
     * @param endpointType     the type of endpoints to query
     * @param endpointProtocol the protocol of endpoints to query
     */
    Collection<EndpointInfo> getEndpoints(
            int endpointType,
            int endpointProtocol);

    /**
     * Get <i>last found</i> information about endpoint with a nickname.
     *
     * @param nickname nickname to use as query
     * @return the endpoints' info, may be null
     */
    EndpointInfo findEndpoint(String nickname) throws IOException;

    /**
     * Like {@link #getEndpoint(String)} but does not block.
	 * @return an EndpointInfo future that will get fulfilled with info on the first endpoint to match the nickname.
	 */
    Future<EndpointInfo> getEndpointFuture(String nickname) throws IOException;

    /**
     * <strong>Blocking</strong> method to get information about endpoint with a nickname,
     * waiting at most the given time.
     *
     * @param nickname nickname to use as query
     * @return the endpoints' info
     */
    EndpointInfo getEndpoint(String nickname, long timeout, TimeUnit unit) throws IOException, TimeoutException;

    EndpointInfo getEndpoint(String nickname) throws IOException;

    EndpointInfo findEndpointByGuid(String guid) throws IOException;


    /**
     * Get <i>last found</i> information about endpoint with a specific id.
     *
     * @param endpointId endpoint id to use as query
     * @return the endpoints' info, may be null
     */
    EndpointInfo findEndpointById(int endpointId) throws IOException;

    String getEndpointGuid(int endpointId);

    Properties getBoosterProperties();

}
