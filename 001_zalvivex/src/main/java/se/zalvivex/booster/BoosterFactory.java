package se.zalvivex.booster;

import se.zalvivex.booster.apps.ServiceAnnouncer;
import se.zalvivex.booster.impl.Availability;
import se.zalvivex.booster.impl.BoosterNodeImpl;
import com.typesafe.config.Config;
import se.zalvivex.booster.options.BoosterKeyStore;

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
}
