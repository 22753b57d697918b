package se.zalvivex.booster.apps;

/**
 * Listener registered with BoosterCore.addListener.
 */
public interface CoreListener {
}
