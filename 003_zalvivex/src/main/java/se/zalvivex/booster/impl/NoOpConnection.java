/*
 * Acts as a Connection that does nothing. Every send, queue, lifecycle and listener call returns
 * at once with no effect. Its queries describe a link that is not open or connecting, with no
 * addresses, no activity, no capabilities and no security.
 */
package se.zalvivex.booster.impl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import se.zalvivex.booster.ConnectionInfo;
import se.zalvivex.booster.NodeMsg;
import se.zalvivex.booster.types.VNodeAddress;

final class NoOpConnection implements Connection
{
	/**
	 * Messages passed to send, sendWithTimeout and enqueue are dropped without any error, so
	 * callers get no sign that nothing went out.
	 */
	@Override public final void send( NodeMsg message )                                   {}
	@Override public final void sendWithTimeout( NodeMsg m, long t, TimeUnit u )          {}
	@Override public final void enqueue( NodeMsg message )                                {}
	@Override public final void close()                                                   {}
	/**
	 * Both state checks answer false, so code that waits for an open or connecting link treats
	 * this one as neither.
	 */
	@Override public final boolean isOpen()                                               { return false; }
	@Override public final boolean isConnecting()                                         { return false; }
	@Override public final void setActive( boolean active )                               {}
	@Override public final void addListener( MessageStatsListener listener )              {}
	@Override public final void removeListener( MessageStatsListener listener )           {}
	@Override public final void setHandler( NodeHandler handler )                         {}
	@Override public final long getLastActivity()                                         { return 0L; }
	/**
	 * This variant returns null, unlike getRemoteAddress, which returns NO_ADDRESS, so its callers
	 * must check for null.
	 */
	@Override public final VNodeAddress getRemoteAddress2()                               { return null; }
	@Override public final void setClosing( boolean closing)                              {}
	@Override public final boolean isSecure()                                             { return false; }
	@Override public final int getPriority()                                              { return 0; }
	/**
	 * Returns at once and never actually throws InterruptedException.
	 */
	@Override public final void connect() throws InterruptedException                     {}
	/**
	 * The set from Collections.emptySet is immutable, so adding to it throws
	 * UnsupportedOperationException.
	 */
	@Override public final Set<String> getCapabilities()                                  { return Collections.emptySet(); }
	@Override
	@NotNull
	public final VNodeAddress getBoundAddress()                                 { return VNodeAddress.NO_ADDRESS; }
	@Override
	@NotNull
	public final VNodeAddress getLocalAddress()                                 { return VNodeAddress.NO_ADDRESS; }
	@Override public final String getInternalState()                                      { return ""; }
	/**
	 * The answer here is null rather than a State constant, so callers must guard before switching
	 * on it.
	 */
	@Override public final ConnectionInfo.State getState()                                { return null; }
	@Override
	@NotNull
	public final VNodeAddress getRemoteAddress()                                { return VNodeAddress.NO_ADDRESS; }
	@Override
	@NotNull
	public final String getRemoteGuid()                                         { return ""; }
}
