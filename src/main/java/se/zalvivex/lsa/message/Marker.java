package se.zalvivex.lsa.message;

/**
 * Marker interface for message types.
 */
public interface Marker {
}
