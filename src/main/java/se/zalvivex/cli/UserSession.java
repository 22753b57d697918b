package se.zalvivex.cli;

import com.typesafe.config.Config;
import se.zalvivex.cli.userdb.UserAccount;
import se.zalvivex.cli.userdb.UserDatabase;

/**
 * The state of one user's shell session: the current command node and prompt, privileged and
 * advanced mode, and the pending settings that 'configure ... exit' commits.
 */
public interface UserSession {

    enum Mode {
        Basic, Advanced
    }

    /**
     * Gives the commands that manage users their database.
     */
    interface AccountManager {
        UserDatabase getDatabase();
    }

    UserAccount getAccount();

    String getUserName();

    AccountManager getAccountManager();

    boolean isRemote();

    ParseNode getCurrentNode();

    /**
     * Makes the node the current one: command lines start from it.
     */
    void setMode(ParseNode node);

    String getPromptName();

    void setPrompt(String promptName);

    boolean isPrivileged();

    void enablePrivileged();

    void disablePrivileged();

    Mode getMode();

    void setMode(Mode mode);

    /**
     * @return the pending settings of this session
     */
    Config getSessionConfig();

    default Config toConfig() {
        return getSessionConfig();
    }

    /**
     * Drops the pending settings.
     */
    void clear();

    void set(String key, String value);

    void set(String key, int value);

    default void setValue(String key, String value) {
        set(key, value);
    }
}
