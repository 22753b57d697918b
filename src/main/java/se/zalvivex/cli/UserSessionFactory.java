package se.zalvivex.cli;

/**
 * Creates the session of a user who has logged in to the shell.
 */
public interface UserSessionFactory {
    UserSession createSession(String userName);
}
