/*
 * Holds the state of one logged-in user's shell session: the account, the node of the command tree
 * the user is at, the prompt, the privilege flag, the mode and the pending settings. Commands read
 * and change this state through the getters and setters. Pending settings build up in an immutable
 * Config that is replaced on each set and emptied by clear.
 */
package se.zalvivex.cli;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.cli.userdb.UserAccount;
import se.zalvivex.cli.userdb.UserDatabase;

/**
 * A session starts at the root node, unprivileged and in basic mode, with no pending settings.
 */
public class UserSessionImpl implements UserSession {
    private final String userName;
    private final UserAccount account;
    private final UserDatabase database;
    private final boolean remote;
    /**
     * Starts at the root node passed in and moves only through setMode(ParseNode).
     */
    private ParseNode currentNode;
    private String promptName;
    private boolean privileged;
    private Mode mode = Mode.Basic;
    /**
     * Each set call swaps in a new Config, so a Config already handed out by getSessionConfig does
     * not see later changes.
     */
    private Config sessionConfig = ConfigFactory.empty();

    public UserSessionImpl(String userName, UserAccount account, UserDatabase database, ParseNode root, String appName, boolean remote) {
        this.userName = userName;
        this.account = account;
        this.database = database;
        this.currentNode = root;
        this.promptName = appName;
        this.remote = remote;
    }

    @Override
    public UserAccount getAccount() {
        return account;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public AccountManager getAccountManager() {
        // Returns a new lambda on each call; every one of them gives back the same database.
        return () -> database;
    }

    @Override
    public boolean isRemote() {
        return remote;
    }

    @Override
    public ParseNode getCurrentNode() {
        return currentNode;
    }

    @Override
    public void setMode(ParseNode node) {
        // Despite the name, this changes the tree position, not the basic/advanced mode that the
        // Mode overload sets.
        currentNode = node;
    }

    @Override
    public String getPromptName() {
        return promptName;
    }

    @Override
    public void setPrompt(String promptName) {
        this.promptName = promptName;
    }

    @Override
    public boolean isPrivileged() {
        return privileged;
    }

    @Override
    public void enablePrivileged() {
        privileged = true;
    }

    @Override
    public void disablePrivileged() {
        privileged = false;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public Config getSessionConfig() {
        return sessionConfig;
    }

    @Override
    public void clear() {
        // Drops every pending value, leaving an empty Config.
        sessionConfig = ConfigFactory.empty();
    }

    @Override
    public void set(String key, String value) {
        // The key is a Config path, so a key such as "server.port" is stored nested under
        // "server".
        sessionConfig = sessionConfig.withValue(key, ConfigValueFactory.fromAnyRef(value));
    }

    @Override
    public void set(String key, int value) {
        // Stores a number rather than text, so the value reads back with getInt as well as with
        // getString.
        sessionConfig = sessionConfig.withValue(key, ConfigValueFactory.fromAnyRef(value));
    }
}
