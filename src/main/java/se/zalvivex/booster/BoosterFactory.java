package se.zalvivex.booster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import se.zalvivex.booster.apps.ServiceAnnouncer;
import se.zalvivex.booster.impl.Availability;
import se.zalvivex.booster.impl.BoosterNodeImpl;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.booster.options.BoosterKeyStore;
import se.zalvivex.booster.util.LicenseManager;

/**
 * Create and initialize a booster instance.
 */
public class BoosterFactory {

    /**
     * Create and initialize a booster from a configuration, without a command executor.
     * @param serviceWrapper the service wrapper passed to the booster
     * @param boosterConfig the settings for the booster instance
     * @param boosterDefaults default values for settings.
     * @param overrideSettings provide for overriding default settings
     * @return a new booster instance
     */
    public static BoosterNode createBoosterNode(ServiceAnnouncer serviceWrapper,
            Config boosterConfig, Config boosterDefaults, Config overrideSettings,
            BoosterKeyStore boosterKeyStore, Availability availability) {

        // Passes null as the command executor; all other arguments go through unchanged.
        return createBoosterNode(
                serviceWrapper,
                boosterConfig,
                boosterDefaults,
                overrideSettings,
                null,
                boosterKeyStore,
                availability);

    }

    /**
     * Create and initialize a booster from a configuration.
     * @param serviceWrapper the service wrapper passed to the booster
     * @param boosterConfig the settings for the booster instance
     * @param boosterDefaults default values for settings.
     * @param overrideSettings provide for overriding default settings
     * @param commandExecutor Implementation of the commandExecutor used by the booster
     * @return a new booster instance
     */
    public static BoosterNode createBoosterNode(
            ServiceAnnouncer serviceWrapper,
            Config boosterConfig,
            Config boosterDefaults,
            Config overrideSettings,
            CommandExecutor commandExecutor,
            BoosterKeyStore boosterKeyStore, Availability availability) {

        // Always builds a new BoosterNodeImpl from the arguments as given; commandExecutor is null
        // when called through the overload without one.
        return new BoosterNodeImpl(
                serviceWrapper,
                boosterConfig, boosterDefaults,
                overrideSettings,
                commandExecutor,
                boosterKeyStore,
                availability);
    }

    /**
     * Create a booster from the console booster's settings (an XML properties file). The node
     * accepts a peer or leaf connection only while the licence the program loaded at start
     * (LicenseManager.loadLicense) is there, is one for this product and has not expired.
     * @param serviceAnnouncer the service discovery the booster announces itself with
     * @param settings the console booster's settings
     * @param commandExecutor runs the commands other boosters send to this one
     * @return a new booster instance, to be initialized with init(settings)
     */
    public static BoosterNode createBoosterNode(ServiceAnnouncer serviceAnnouncer, Properties settings,
            CommandExecutor commandExecutor) {
        return createBoosterNode(serviceAnnouncer, settings, commandExecutor, new Availability() {
            @Override
            public boolean isAvailable() {
                return !LicenseManager.hasNoLicense() && LicenseManager.isProductLicensed()
                        && !LicenseManager.isLicenseExpired();
            }
        });
    }

    /**
     * Create a booster from the console booster's settings, accepting connections while the
     * given availability says so.
     */
    public static BoosterNode createBoosterNode(ServiceAnnouncer serviceAnnouncer, Properties settings,
            CommandExecutor commandExecutor, Availability availability) {
        return createBoosterNode(serviceAnnouncer, nodeConfigOf(settings), boosterListOf(settings),
                ConfigFactory.parseString("Boosters {}"), commandExecutor, null, availability);
    }

    /**
     * The node's configuration from the console booster's settings: every setting under
     * "booster", with the hosts Int.IP.host and Ext.IP.host as Int.IP.addr and Ext.IP.addr,
     * over the reference defaults.
     */
    public static Config nodeConfigOf(Properties settings) {
        Map<String, String> values = new HashMap<String, String>();
        for (String key : settings.stringPropertyNames()) {
            String nodeKey = key.equals("Int.IP.host") ? "Int.IP.addr"
                    : key.equals("Ext.IP.host") ? "Ext.IP.addr" : key;
            values.put("booster." + nodeKey, settings.getProperty(key));
        }
        return ConfigFactory.parseMap(values).withFallback(ConfigFactory.defaultReference());
    }

    /**
     * The node's booster list from the console booster's settings: this booster under its own id
     * and external address, and each peer booster&lt;i&gt;.name at booster&lt;i&gt;.address. The
     * settings give peers no ids, and the node learns a peer's id when it connects; the list ids
     * only tell the entries apart and find this booster's own, so peers get ids above the booster
     * id range (255 + i).
     */
    public static Config boosterListOf(Properties settings) {
        Config node = nodeConfigOf(settings);
        int ownId;
        try {
            ownId = Integer.parseInt(node.getString("booster.Booster.Id"));
        } catch (NumberFormatException e) {
            ownId = -1;
        }
        Map<String, Object> boosters = new LinkedHashMap<String, Object>();
        for (int i = 1; settings.getProperty("booster" + i + ".name") != null; ++i) {
            Map<String, Object> peer = new HashMap<String, Object>();
            peer.put("id", 255 + i);
            peer.put("address", settings.getProperty("booster" + i + ".address", ""));
            boosters.put(settings.getProperty("booster" + i + ".name"), peer);
        }
        Map<String, Object> self = new HashMap<String, Object>();
        self.put("id", ownId);
        self.put("address", node.getString("booster.Ext.IP.addr") + ":" + node.getString("booster.Ext.IP.port"));
        boosters.put(node.getString("booster.Name"), self);
        return ConfigFactory.empty().withValue("Boosters", ConfigValueFactory.fromMap(boosters));
    }
}
