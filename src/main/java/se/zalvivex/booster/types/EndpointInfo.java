/*
 * Read-only accessors describing one endpoint, including the node address and integer id that
 * EndpointAddress also pairs.
 */
package se.zalvivex.booster.types;

import java.util.Properties;

public interface EndpointInfo
{
    int getType();
    int getProtocol();
    String getNickname();
    String getGuid();
    VNodeAddress getAddress();
    int getId();
    String getDescription();
    Properties getProperties();
    String getHomeAddress();
    int getHopCount();
    long getConnectedSince();
}
