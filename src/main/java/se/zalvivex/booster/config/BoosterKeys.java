/*
 * Holds the string keys under which booster settings are stored and looked up, as plain constants
 * with no behavior. Every key except the last four starts with PREFIX followed by a dotted path;
 * those four are bare paths. A lookup by string equality must match the quoted value exactly,
 * including case, whatever the constant is called.
 */
package se.zalvivex.booster.config;

public class BoosterKeys {
    /**
     * Every CONFIG_ key below begins with this string; the last four keys do not, so a filter on
     * PREFIX leaves them out.
     */
    public static final String PREFIX = "booster.";
    /**
     * Removing PREFIX from booster.Name gives Name, which equals NAME below.
     */
    public static final String CONFIG_NAME = "booster.Name";
    public static final String CONFIG_BOOSTER_ID =           "booster.Booster.Id";
    public static final String CONFIG_SECURITY_MODE =        "booster.Security.mode";
    public static final String CONFIG_SECURITY_LEVEL =       "booster.Security.level";
    public static final String CONFIG_INT_IP_HOST =          "booster.Int.IP.addr";
    public static final String CONFIG_INT_IP_PORT =          "booster.Int.IP.port";
    public static final String CONFIG_INT_BRIDGED_MODE =     "booster.Int.bridgedMode";
    public static final String CONFIG_INT_ADVERTISED_ADDRESS="booster.Int.advertisedAddress";
    public static final String CONFIG_SEND_BEST_EFFORT_AS_RELIABLE = "booster.Int.sendBestEffortAsReliable";
    public static final String CONFIG_EXT_IP_HOST =          "booster.Ext.IP.addr";
    public static final String CONFIG_EXT_IP_PORT =          "booster.Ext.IP.port";
    public static final String CONFIG_ADMIN_NAME =           "booster.Admin.name";
    public static final String CONFIG_ADMIN_PHONE =          "booster.Admin.phone";
    public static final String CONFIG_ADMIN_EMAIL =          "booster.Admin.email";
    public static final String CONFIG_LEAF_IP_ALLOW =        "booster.LeafIP.allow";
    public static final String CONFIG_LEAF_IP_DENY =         "booster.LeafIP.deny";
    /**
     * This is separate from CONFIG_INT_ADVERTISED_ADDRESS, whose string ends in
     * Int.advertisedAddress; the two strings never match each other.
     */
    public static final String CONFIG_ADVERTISED_ADDRESS =   "booster.Advertised.address";
    public static final String CONFIG_BOOSTER_TIMEOUT =      "booster.Booster.Timeout";
    
    public static final String CONFIG_BOOSTER_FATAL_TIMEOUT = "booster.Booster.FatalTimeout";
    /**
     * This is not the same key as CONFIG_BOOSTER_CONNECTION_TIMEOUT further down, whose string
     * nests se. segments and ends in connectionTimeout.
     */
    public static final String CONFIG_CONNECTION_TIMEOUT =   "booster.Connection.Timeout";
    public static final String CONFIG_CONNECTION_KEEP_ALIVE_TIMEOUT = "booster.Connection.KeepAlive.Timeout";
    /**
     * This one has no middle segment: the whole string is booster.isChild, in lower case after the
     * prefix.
     */
    public static final String CONFIG_IS_CHILD =             "booster.isChild";
    
    public static final String CONFIG_BOOSTER_UPDATE_PERIOD ="booster.Booster.UpdatePeriod";
    public static final String CONFIG_BOOSTER_SEND_BUFFER_SIZE ="booster.Booster.sendBufferSize";
    public static final String CONFIG_BOOSTER_QUEUE_LENGTH ="booster.Booster.queueLength";
    
    public static final String CONFIG_BOOSTER_SEND_ONLY_MY_ENDPOINTS = "booster.Booster.sendOnlyMyEndpoints";
    /**
     * Several keys nest "se.zalvivex.booster." after the prefix. The full dotted string, not the
     * constant name, is what a stored setting must match.
     */
    public static final String CONFIG_BOOSTER_REJECT_DUPLICATE_ID = "booster.se.pitch.booster.rejectDuplicateId";
    /**
     * Together with CONFIG_BOOSTER_QUEUE_LENGTH there are three distinct queue-length keys: a
     * general one plus separate Int and Ext ones.
     */
    public static final String CONFIG_BOOSTER_INT_QUEUE_LENGTH = "booster.Booster.intQueueLength";
    public static final String CONFIG_BOOSTER_EXT_QUEUE_LENGTH = "booster.Booster.extQueueLength";
    
    /**
     * The Int and Ext variants differ only in their middle segment.
     */
    public static final String CONFIG_BOOSTER_INT_ALWAYS_LISTEN_TO_WILDCARD = "booster.Int.alwaysListenToWildcard";
    public static final String CONFIG_BOOSTER_EXT_ALWAYS_LISTEN_TO_WILDCARD = "booster.Ext.alwaysListenToWildcard";
    
    /**
     * Continues the nested se. path of CONFIG_BOOSTER_REJECT_DUPLICATE_ID, so keys in this family
     * keep several dotted segments after PREFIX.
     */
    public static final String CONFIG_BOOSTER_SIMULATED_LATENCY = "booster.se.pitch.booster.simulatedLatency";
    public static final String CONFIG_BOOSTER_TRACE_PACKETS = "booster.se.pitch.booster.tracePackets";
    public static final String CONFIG_BOOSTER_ENABLE_NAGLE = "booster.se.pitch.booster.enableNagle";
    public static final String CONFIG_BOOSTER_DISABLE_KEEP_ALIVE = "booster.se.pitch.booster.disableKeepAlive";
    public static final String CONFIG_BOOSTER_DISABLE_ROUND_ROBIN = "booster.se.pitch.booster.disableRoundRobin";
    
    public static final String CONFIG_BOOSTER_CONNECTION_TIMEOUT = "booster.se.pitch.booster.connectionTimeout";
    
    /**
     * Shares the booster.Booster. path with CONFIG_BOOSTER_FATAL_TIMEOUT but ends in
     * fatalTimeoutActions, so it is a separate key.
     */
    public static final String CONFIG_BOOSTER_FATAL_TIMEOUT_ACTIONS = "booster.Booster.fatalTimeoutActions";
    
    public static final String CONFIG_BOOSTER_INTGUID = "booster.se.pitch.booster.intguid";
    public static final String CONFIG_BOOSTER_EXTGUID = "booster.se.pitch.booster.extguid";
    
    public static final String CONFIG_BOOSTER_VERSION = "booster.Booster.version";
    public static final String CONFIG_BOOSTER_LICENSE_INFO = "booster.Booster.licenseInfo";
    
    public static final String CONFIG_BOOSTER_TIMEZONE = "booster.Booster.timezone";
    
    public static final String CONFIG_DISABLE_BONJOUR = "booster.disableBonjour";
    
    public static final String CONFIG_SSH_COMMAND = "booster.cli.ssh.command";
    
    /**
     * The stored spelling is userBufferedInputStream, with an r, and a lookup must use that exact
     * text; the output-stream key below is spelled the same way.
     */
    public static final String CONFIG_BOOSTER_USE_BUFFERED_INPUT_STREAM = "booster.se.pitch.booster.userBufferedInputStream";
    
    public static final String CONFIG_BOOSTER_INPUT_BUFFER_SIZE = "booster.se.pitch.booster.inputBufferSize";
    
    public static final String CONFIG_BOOSTER_USE_BUFFERED_OUTPUT_STREAM = "booster.se.pitch.booster.userBufferedOutputStream";
    
    public static final String CONFIG_BOOSTER_OUTPUT_BUFFER_SIZE = "booster.se.pitch.booster.outputBufferSize";

    public static final String CONFIG_BOOSTER_ZIP_LIMIT = "booster.se.pitch.booster.zipLimit";
    
    public static final String CONFIG_BOOSTER_SSL_HANDSHAKE_TIMEOUT = "booster.se.pitch.booster.sslHandshakeTimeout";
    
    public static final String CONFIG_BOOSTER_DISABLE_RINGBACK_ON_EXT = "booster.se.pitch.booster.disableRingbackOnExt";

    /**
     * Keys of the exported booster settings (003's BoosterSettingsV2.getAsProperties).
     */
    public static final String INT_IP_HOST = "Int.IP.host";
    /**
     * This equals CONFIG_INT_IP_PORT with PREFIX removed, and BOOSTER_ID and NAME follow the same
     * pattern. INT_IP_HOST does not: booster.Int.IP.addr minus PREFIX is Int.IP.addr, not
     * Int.IP.host, so these bare keys need their own mapping rather than a prefix strip.
     */
    public static final String INT_IP_PORT = "Int.IP.port";
    /**
     * Removing PREFIX from booster.Booster.Id yields exactly Booster.Id.
     */
    public static final String BOOSTER_ID = "Booster.Id";
    public static final String NAME = "Name";
}
