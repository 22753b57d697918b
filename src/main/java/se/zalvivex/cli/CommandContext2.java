package se.zalvivex.cli;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import com.typesafe.config.Config;

/**
 * What the shell needs from the application it serves: its settings, how to apply changed
 * settings, which settings the shell may show and edit, and the session events.
 */
public interface CommandContext2 {

    /**
     * @return the application's current settings
     */
    Config getConfig();

    /**
     * @return the effects that applying the changed settings would have
     */
    List<ReconfAction> getReconfActions(Config changes);

    /**
     * Applies and stores settings.
     * @param pending all settings the user has given
     * @param changes those of them that differ from the current settings
     */
    void reconfigure(Config pending, Config changes) throws IOException;

    /**
     * Same as {@link #reconfigure(Config, Config)}.
     */
    void save(Config pending, Config changes) throws IOException;

    /**
     * @return true if the shell may edit the setting
     */
    boolean isManagedKey(String key);

    /**
     * @return true for the settings of basic mode, which have their own commands
     */
    boolean isBasicSetting(String key);

    /**
     * @return the settings that 'show config' lists first, in this order
     */
    List<String> getSummaryKeys();

    /**
     * @return the name the user knows the setting by
     */
    String getLabel(String key);

    boolean isShown(String key);

    boolean isUseful(String key);

    /**
     * @return true if the setting exists in the current settings
     */
    boolean hasSetting(String key);

    void logMessage(String message);

    void printWelcome(PrintWriter out);

    /**
     * The user has asked the application to terminate.
     */
    void onExit();

    void onLogin(String userName);
}
