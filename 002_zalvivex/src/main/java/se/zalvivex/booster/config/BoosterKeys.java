/*
 * Defines the names of booster settings as string constants, each formed by appending a suffix to
 * PREFIX, so every key here begins with "booster.". The class has no state or methods; code that
 * reads or writes a setting refers to these constants instead of repeating the text, so each key
 * is spelled in one place. The suffixes fall into groups by their first segment: Int and Ext for
 * the two network sides, Admin for contact details, Booster for tuning values, and a longer
 * se.zalvivex.booster segment for the rest.
 */
package se.zalvivex.booster.config;

public class BoosterKeys {

  /**
   * The trailing dot is part of the prefix, so PREFIX + "Name" yields "booster.Name"; changing
   * this value renames every key below at once.
   */
  public static final String PREFIX = "booster.";

  public static final String CONFIG_NAME = PREFIX + "Name";
  /**
   * Keys are plain text, so the Booster.Id segment keeps its capitals and dot exactly;
   * "booster.Booster.Id" and "booster.booster.id" are different strings.
   */
  public static final String CONFIG_BOOSTER_ID = PREFIX + "Booster.Id";

  public static final String CONFIG_SECURITY_MODE = PREFIX + "Security.mode";
  public static final String CONFIG_SECURITY_LEVEL = PREFIX + "Security.level";

  /**
   * The Int keys and the Ext keys below share the IP.addr and IP.port suffixes and differ only in
   * that segment, giving "booster.Int.IP.addr" versus "booster.Ext.IP.addr".
   */
  public static final String CONFIG_INT_IP_HOST = PREFIX + "Int.IP.addr";
  public static final String CONFIG_INT_IP_PORT = PREFIX + "Int.IP.port";
  public static final String CONFIG_INT_BRIDGED_MODE = PREFIX + "Int.bridgedMode";
  /**
   * Distinct from CONFIG_ADVERTISED_ADDRESS: this text is "booster.Int.advertisedAddress", while
   * that one is "booster.Advertised.address", so the two name separate settings.
   */
  public static final String CONFIG_INT_ADVERTISED_ADDRESS = PREFIX + "Int.advertisedAddress";
  public static final String CONFIG_SEND_BEST_EFFORT_AS_RELIABLE = PREFIX + "Int.sendBestEffortAsReliable";

  public static final String CONFIG_EXT_IP_HOST = PREFIX + "Ext.IP.addr";
  public static final String CONFIG_EXT_IP_PORT = PREFIX + "Ext.IP.port";

  public static final String CONFIG_ADMIN_NAME = PREFIX + "Admin.name";
  public static final String CONFIG_ADMIN_PHONE = PREFIX + "Admin.phone";
  public static final String CONFIG_ADMIN_EMAIL = PREFIX + "Admin.email";

  /**
   * Allow and deny are two separate keys, each with its own LeafIP suffix.
   */
  public static final String CONFIG_LEAF_IP_ALLOW = PREFIX + "LeafIP.allow";
  public static final String CONFIG_LEAF_IP_DENY = PREFIX + "LeafIP.deny";

  /**
   * Its suffix is the same text as LeafNodeKeys.ADVERTISED_ADDRESS; only the "booster." prefix
   * sets the two apart.
   */
  public static final String CONFIG_ADVERTISED_ADDRESS = PREFIX + "Advertised.address";

  public static final String CONFIG_BOOSTER_TIMEOUT = PREFIX + "Booster.Timeout";
  public static final String CONFIG_BOOSTER_FATAL_TIMEOUT = PREFIX + "Booster.FatalTimeout";
  /**
   * Not the same key as CONFIG_BOOSTER_CONNECTION_TIMEOUT further down, whose text is
   * "booster.se.zalvivex.booster.connectionTimeout".
   */
  public static final String CONFIG_CONNECTION_TIMEOUT = PREFIX + "Connection.Timeout";
  public static final String CONFIG_CONNECTION_KEEP_ALIVE_TIMEOUT = PREFIX + "Connection.KeepAlive.Timeout";
  public static final String CONFIG_IS_CHILD = PREFIX + "isChild";
  public static final String CONFIG_BOOSTER_UPDATE_PERIOD = PREFIX + "Booster.UpdatePeriod";
  public static final String CONFIG_BOOSTER_SEND_BUFFER_SIZE = PREFIX + "Booster.sendBufferSize";
  public static final String CONFIG_BOOSTER_QUEUE_LENGTH = PREFIX + "Booster.queueLength";
  public static final String CONFIG_BOOSTER_SEND_ONLY_MY_ENDPOINTS = PREFIX + "Booster.sendOnlyMyEndpoints";
  /**
   * These se.zalvivex.booster keys repeat a package-like segment after PREFIX. The full text is
   * booster.se.pitch.booster.rejectDuplicateId.
   */
  public static final String CONFIG_BOOSTER_REJECT_DUPLICATE_ID = PREFIX + "se.zalvivex.booster.rejectDuplicateId";

  // Queue lengths
  public static final String CONFIG_BOOSTER_INT_QUEUE_LENGTH = PREFIX + "Booster.intQueueLength";
  /**
   * Paired with the intQueueLength key above; both are distinct strings from the single
   * CONFIG_BOOSTER_QUEUE_LENGTH key.
   */
  public static final String CONFIG_BOOSTER_EXT_QUEUE_LENGTH = PREFIX + "Booster.extQueueLength";
  public static final String CONFIG_BOOSTER_INT_ALWAYS_LISTEN_TO_WILDCARD = PREFIX + "Int.alwaysListenToWildcard";
  public static final String CONFIG_BOOSTER_EXT_ALWAYS_LISTEN_TO_WILDCARD = PREFIX + "Ext.alwaysListenToWildcard";

  // For simulating latency
  public static final String CONFIG_BOOSTER_SIMULATED_LATENCY = PREFIX + "se.zalvivex.booster.simulatedLatency";

  // For tracing of sent/received packets
  public static final String CONFIG_BOOSTER_TRACE_PACKETS = PREFIX + "se.zalvivex.booster.tracePackets";

  // For enabling TCP nagle
  public static final String CONFIG_BOOSTER_ENABLE_NAGLE = PREFIX + "se.zalvivex.booster.enableNagle";

  // For disabling TCP keep alive
  public static final String CONFIG_BOOSTER_DISABLE_KEEP_ALIVE = PREFIX + "se.zalvivex.booster.disableKeepAlive";

  // For disabling round-robin
  public static final String CONFIG_BOOSTER_DISABLE_ROUND_ROBIN = PREFIX + "se.zalvivex.booster.disableRoundRobin";

  // For setting the connection timeout
  public static final String CONFIG_BOOSTER_CONNECTION_TIMEOUT = PREFIX + "se.zalvivex.booster.connectionTimeout";

  // For asking Booster to perform an action when it times out
  public static final String CONFIG_BOOSTER_FATAL_TIMEOUT_ACTIONS = PREFIX + "Booster.fatalTimeoutActions";

  // Guids on the internal/external connections
  public static final String CONFIG_BOOSTER_INTGUID = PREFIX + "se.zalvivex.booster.intguid";
  public static final String CONFIG_BOOSTER_EXTGUID = PREFIX + "se.zalvivex.booster.extguid";
  public static final String CONFIG_BOOSTER_VERSION = PREFIX + "Booster.version";
  public static final String CONFIG_BOOSTER_LICENSE_INFO = PREFIX + "Booster.licenseInfo";
  public static final String CONFIG_BOOSTER_TIMEZONE = PREFIX + "Booster.timezone";

  // Bonjour/mDNS publishing
  @Deprecated public static final String CONFIG_DISABLE_BONJOUR = PREFIX + "disableBonjour";
  // SSH
  public static final String CONFIG_SSH_COMMAND = PREFIX + "cli.ssh.command";
  // Socket buffering
  public static final String CONFIG_BOOSTER_USE_BUFFERED_INPUT_STREAM = PREFIX + "se.zalvivex.booster.userBufferedInputStream";
  /**
   * Each buffering flag has a matching size key, input here and output below; the flag suffixes
   * are spelled userBuffered as they stand and must be matched exactly.
   */
  public static final String CONFIG_BOOSTER_INPUT_BUFFER_SIZE = PREFIX + "se.zalvivex.booster.inputBufferSize";
  public static final String CONFIG_BOOSTER_USE_BUFFERED_OUTPUT_STREAM = PREFIX + "se.zalvivex.booster.userBufferedOutputStream";
  public static final String CONFIG_BOOSTER_OUTPUT_BUFFER_SIZE = PREFIX + "se.zalvivex.booster.outputBufferSize";

  public static final String CONFIG_BOOSTER_ZIP_LIMIT = PREFIX + "se.zalvivex.booster.zipLimit";

  public static final String CONFIG_BOOSTER_SSL_HANDSHAKE_TIMEOUT = PREFIX + "se.zalvivex.booster.sslHandshakeTimeout";

  public static final String CONFIG_BOOSTER_DISABLE_RINGBACK_ON_EXT = PREFIX + "se.zalvivex.booster.disableRingbackOnExt";
}
