/*
 * Callback for the console server setup: prompts are fetched, answers fed to processInput until
 * isComplete, then the getters are read.
 */
package se.zalvivex.plpp.clui;

public interface ServerConfigurationPrompt {
    boolean isComplete();
    String processInput(String input);
    String getProductName();
    int getPort();
    int getTimeout();
    int getRetryCount();
    String getInitialPrompt();
}
