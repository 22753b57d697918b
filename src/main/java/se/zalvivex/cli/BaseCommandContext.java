package se.zalvivex.cli;

import java.io.IOException;
import java.util.logging.Logger;

import com.typesafe.config.Config;

/**
 * A context that derives the remaining members from the ones an application implements: the
 * managed settings are shown, the basic ones are useful, and messages go to the log.
 */
public abstract class BaseCommandContext implements CommandContext2 {
    private static final Logger log = Logger.getLogger(BaseCommandContext.class.getName());

    @Override
    public void save(Config pending, Config changes) throws IOException {
        reconfigure(pending, changes);
    }

    @Override
    public boolean isShown(String key) {
        return isManagedKey(key);
    }

    @Override
    public boolean isUseful(String key) {
        return isBasicSetting(key);
    }

    @Override
    public boolean hasSetting(String key) {
        return getConfig().hasPath(key);
    }

    @Override
    public void logMessage(String message) {
        log.info(message);
    }
}
