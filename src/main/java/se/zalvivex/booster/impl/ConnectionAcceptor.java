/*
 * A ConnectionPolicy subtype that declares no members of its own.
 */
package se.zalvivex.booster.impl;

public interface ConnectionAcceptor extends ConnectionPolicy {
}
