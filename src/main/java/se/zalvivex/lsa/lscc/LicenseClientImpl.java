/*
 * Runs the license protocol for one client id. Public calls and a ten-second periodic tick execute
 * one at a time on a single-thread executor, while server messages arrive through the connector
 * listener and MessageDecoder dispatches them to the visit overloads. Grants and modifications add
 * Lease objects; the tick sends renewals when a lease's renew point passes, marks leases the
 * server has not confirmed within their timeout as expired, then removes them and tells listeners.
 * Public calls block until their executor task finishes and rethrow its runtime exceptions. start
 * must run before lease calls, and a stopped client cannot be restarted.
 */
package se.zalvivex.lsa.lscc;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import se.zalvivex.lsa.concurrent.NamedThreadFactory;
import se.zalvivex.lsa.message.Marker;
import se.zalvivex.lsa.message.MessageConnector;
import se.zalvivex.lsa.message.SimpleMessage;
import se.zalvivex.lsa.protocol.LeaseModified;
import se.zalvivex.lsa.protocol.ErrorMessage;
import se.zalvivex.lsa.protocol.HelloMessage;
import se.zalvivex.lsa.protocol.HelloResponse;
import se.zalvivex.lsa.protocol.LeaseExpired;
import se.zalvivex.lsa.protocol.LeaseModificationDenied;
import se.zalvivex.lsa.protocol.LeaseResponseDenied;
import se.zalvivex.lsa.protocol.LeaseResponseGranted;
import se.zalvivex.lsa.protocol.MessageDecoder;
import se.zalvivex.lsa.protocol.MessageVisitor;
import se.zalvivex.lsa.protocol.ModifyLease;
import se.zalvivex.lsa.protocol.RefreshLease;
import se.zalvivex.lsa.protocol.RenewLease;
import se.zalvivex.lsa.protocol.RequestEncoder;
import se.zalvivex.lsa.protocol.RequestLease;
import se.zalvivex.lsa.protocol.ReturnLease;
import se.zalvivex.lsa.protocol.SimpleDecodeException;
import se.zalvivex.lsa.protocol.UserInfo;
import se.zalvivex.lsa.time.Clock;
import se.zalvivex.lsa.time.Timestamp;

public class LicenseClientImpl implements LicenseClient, MessageVisitor {

    private static final Logger log = Logger.getLogger(LicenseClientImpl.class.getName());

    private MessageConnector connection;
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private RequestEncoder messageEncoder = new RequestEncoder();
    private MessageDecoder messageDecoder = new MessageDecoder();
    /**
     * Random UUID per instance, sent as the sender id in the handshake, lease requests, renewals
     * and returns.
     */
    private String clientId;
    private Clock clock;
    /**
     * Copy-on-write, so the loops below iterate a snapshot and can remove entries mid-loop without
     * ConcurrentModificationException.
     */
    private List<Lease> leases = new CopyOnWriteArrayList<>();
    private UserInfo clientInfo;
    /**
     * Single thread, so every task it runs, the periodic tick included, executes in order and
     * never overlaps another.
     */
    private ScheduledExecutorService executor;
    private Timestamp expiryDeadline = null;

    private enum RunState { Init, Running, Stopped }
    /**
     * Read and written only inside tasks on the executor thread.
     */
    private RunState state = RunState.Init;

    /**
     * Becomes true only on the executor thread, once start has run, which lets runOnExecutor
     * refuse calls made from that thread.
     */
    private ThreadLocal<Boolean> inCallback = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return falseValue();
        }
        protected Boolean falseValue() {
            return Boolean.valueOf(false);
        }
    };

    public LicenseClientImpl(final MessageConnector connection, Clock clock, String hostName, String username) {
        this.connection = connection;
        this.clock = clock;
        this.clientInfo = new UserInfo(username, hostName);
        connection.setListener(new ConnectionEventForwarder());
        clientId = UUID.randomUUID().toString();
        executor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("License Client Executor"));
    }

    @Override
    public void start() {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Marks the executor thread so that calls made from it are rejected
                inCallback.set(true);
                // Running matches neither case, so a second start does nothing.
                switch (state) {
                    case Init:
                        Runnable renewalLeaseTask = new Runnable() {
                            @Override
                            public void run() {
                                periodicTick();
                            }
                        };
                        // The first tick runs 10 seconds after start, and each later tick runs 10
                        // seconds after the previous one ends.
                        executor.scheduleWithFixedDelay(renewalLeaseTask,
                                10, 10, TimeUnit.SECONDS);
                        state = RunState.Running;
                        break;
                    case Stopped:
                        throw new IllegalStateException("Cannot restart stopped License Client");
                }
            }
        });
    }

    @Override
    public void stop() {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case Init:
                        throw new IllegalStateException("Cannot stop License Client that hasn't been started");
                    case Running:
                        // Each held lease is returned to the server before the connection closes.
                        for (Lease lease : leases) {
                            sendLeaseQuery(lease.clientId());
                        }
                        // Queued behind the current task; shutdown still lets already-submitted
                        // tasks run, so the close happens after the returns are sent.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                connection.close();
                                state = RunState.Stopped;
                            }
                        };
                        executor.submit(task);
                        executor.shutdown();
                        break;
                }
            }
        });
        try {
            // Waits at most 5 seconds for the close task; if stop is called in Init, the task's
            // exception is thrown first and this wait is skipped.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Stop waiting, but keep the interrupt flag set for the caller
            Thread.currentThread().interrupt();
        }
    }

    /**
     * For each lease past its renew point, sends a RenewLease and sets the next point to now plus
     * startTime, not old point plus startTime. Example: point 31000, now 40000 and startTime 30000
     * send one renewal and set the point to 70000.
     */
    private void checkLeaseExpiry() {
        Timestamp now = clock.now();
        for (Lease lease : leases) {
            if (now.isAfter(lease.localState())) {
                sendLeaseRelease(lease.clientId());
                lease.setRenewedAt(now);
                lease.setLocalState(now.plus(lease.startTime()));
            }
        }
    }

    /**
     * Order matters: leases that updateLeaseStates marks expired are removed by removeLostLeases
     * in the same tick.
     */
    private void periodicTick() {
        checkLeaseExpiry();
        updateLeaseStates();
        removeLostLeases();
        checkRetryDeadline();
    }

    /**
     * Each expired lease is dropped, returned to the server and reported lost to every listener;
     * these callbacks run on the executor thread.
     */
    private void removeLostLeases() {
        for (Lease lease : leases) {
            if (lease.expired()) {
                leases.remove(lease);
                sendLeaseQuery(lease.clientId());
                for (Listener listener : listeners) {
                    listener.onLeaseLost(lease.clientId(), "Connection to license server lost");
                }
            }
        }
    }

    /**
     * A lease expires once the clock passes its last server confirmation plus endTime, so
     * serverState 1000 and endTime 60000 expire after 61000. Nothing here clears the flag.
     */
    private void updateLeaseStates() {
        Timestamp now = clock.now();
        for (Lease lease : leases) {
            if (now.isAfter(lease.serverState().plus(lease.endTime()))) {
                lease.setExpired(true);
            }
        }
    }

    /**
     * Fires onConnectionFailed once the clock passes expiryDeadline plus 10000, then clears the
     * deadline so the event does not repeat.
     */
    private void checkRetryDeadline() {
        if (expiryDeadline != null && clock.now().isAfter(expiryDeadline.plus(10000))) {
            expiryDeadline = null;
            for (Listener listener : listeners) {
                listener.onConnectionFailed();
            }
        }
    }

    /**
     * Sends the capability request with this client's id and empty capabilities; the reply arrives
     * in visit(HelloResponse).
     */
    private void sendHandshake() {
        final SimpleMessage bytes = messageEncoder.encodeCapsRequest(new HelloMessage(clientId, ""));
        sendMessage(bytes);
    }

    private void sendLease(RequestParams params, UserInfo clientInfo) {
        sendMessage(messageEncoder.encodeLicenseRequest(new RequestLease
                (toProtocolParams(params), clientInfo, clientId)));
    }

    /**
     * Copies the four fields one to one from the client-side RequestParams type to the protocol
     * type.
     */
    private se.zalvivex.lsa.protocol.RequestParams toProtocolParams(se.zalvivex.lsa.lscc.RequestParams params) {
        return new se.zalvivex.lsa.protocol.RequestParams(params.productId, params.requiredFeatures, params.forbiddenFeatures, params.count);
    }

    /**
     * checkLeaseExpiry calls this each time a lease's renew point passes.
     */
    private void sendLeaseRelease(String leaseId) {
        sendMessage(messageEncoder.encodeLeaseRequest(new RenewLease(leaseId, clientId)));
    }

    private void sendMessage(SimpleMessage bytes) {
        connection.send(bytes);
    }

    /**
     * stop and removeLostLeases call this to give a lease back to the server.
     */
    private void sendLeaseQuery(final String leaseId) {
        sendMessage(messageEncoder.encodeLeaseRenewal(new ReturnLease(leaseId, clientId)));
    }

    /**
     * Runs on whichever thread delivers connector events. Null messages are dropped, and decode
     * failures are logged and reported as protocol errors with the decoder's code instead of
     * propagating to the connector.
     */
    private void handleMessage(SimpleMessage message) {
        if (isNotNull(message)) {
            try {
                dispatchMessage(message);
            }
            catch (SimpleDecodeException e) {
                log.warning(e.getMessage());
                for (Listener listener : listeners) {
                    listener.onProtocolError(e.getErrorCode(), e.getMessage());
                }
            }
        }
    }

    /**
     * The decoder calls the visit overload that matches the decoded type, passing a new empty
     * Marker each time.
     */
    private void dispatchMessage(SimpleMessage message) throws SimpleDecodeException {
        messageDecoder.dispatch(message, this, new Marker() {
        });
    }

    @Override
    public void visit(LeaseExpired message, Marker marker) {
        String leaseId = message.getLeaseId();
        for (Lease lease : leases) {
            if (lease.clientId().equals(leaseId)) {
                leases.remove(lease);
                for (Listener listener : listeners) {
                    listener.onLeaseLost(leaseId, "Lease expired on server");
                }
            }
        }
    }

    @Override
    public void visit(String type, Marker marker, String message) {
        log.warning("Unknown message type: '" + type +"'");
        for (Listener listener : listeners) {
            listener.onProtocolError(400, "Received unknown message: '" + type + "'");
        }
    }

    /**
     * These are client-to-server message types; the client ignores them if they arrive.
     */
    @Override
    public void visit(ReturnLease leaseQuery, Marker marker) {
    }

    @Override
    public void visit(RenewLease message, Marker marker) {
    }

    @Override
    public void visit(RequestLease message, Marker marker) {
    }

    @Override
    public void visit(RefreshLease message, Marker marker) {
        String leaseId = message.getLeaseId();
        if (hasLease(leaseId)) {
            Lease lease = findLease(leaseId);
            lease.setServerState(clock.now());
            long renewDelta = message.getRenewDelta();
            lease.setStartTime(renewDelta);
            lease.setEndTime(message.getTimeoutDelta());
            Timestamp renewAt = clock.now().plus(renewDelta);
            // The renew point only moves earlier. With the point at 70000, now 50000 and
            // renewDelta 10000, it becomes 60000; with renewDelta 30000 the new time would be
            // 80000, so it stays at 70000.
            if (renewAt.getMillis() < lease.localState().getMillis()) {
                lease.setLocalState(renewAt);
            }
        }
    }

    @Override
    public void visit(ModifyLease message, Marker marker) {
    }

    @Override
    public void visit(LeaseModified message, Marker marker) {
        String oldLeaseId = message.getOldLeaseId();
        String leaseId = message.getLeaseId();
        if (!removeLease(oldLeaseId)) {
            log.warning("Failed to find old lease when lease modified");
        }
        RequestParams params = toRequestParams(message.getParams());
        long renewDelta = message.getRenewDelta();
        long endDelta = message.getTimeoutDelta();
        Lease lease = new Lease(params, leaseId, clock.now(), renewDelta, endDelta);
        leases.add(lease);
        for (Listener listener : listeners) {
            listener.onLeaseModified(params, oldLeaseId, leaseId);
        }
    }

    /**
     * Removes at most the first lease with this id and reports whether one was removed.
     */
    private boolean removeLease(String leaseId) {
        boolean removed = false;
        for (Lease lease : leases) {
            if (lease.clientId().equals(leaseId)) {
                removed = leases.remove(lease);
                break;
            }
        }
        return removed;
    }

    /**
     * Inverse of toProtocolParams.
     */
    public RequestParams toRequestParams(se.zalvivex.lsa.protocol.RequestParams params) {
        return new RequestParams(params.productId, params.requiredFeatures, params.forbiddenFeatures, params.count);
    }

    @Override
    public void visit(LeaseModificationDenied message, Marker marker) {
        String leaseId = message.getLeaseId();
        String error = message.getError().text;
        for (Listener listener : listeners) {
            listener.onLeaseModificationDenied(leaseId, error);
        }
    }

    @Override
    public void visit(HelloMessage message, Marker marker) {
        String clientId = message.getHeader().getClientId();
        final SimpleMessage bytes = messageEncoder.encodeCapsResponse(new HelloResponse(clientId, ""));
        sendMessage(bytes);
    }

    @Override
    public void visit(HelloResponse message, Marker marker) {
        String ignore = message.getCapabilities();
        for (Listener listener : listeners) {
            listener.onHelloResponse(ignore);
        }
    }

    @Override
    public void visit(ErrorMessage errorMessage, Marker marker) {
        int code = errorMessage.getCode();
        String text = errorMessage.getText();
        for (Listener listener : listeners) {
            listener.onProtocolError(code, text);
        }
    }

    private boolean isNotNull(SimpleMessage message) {
        return message != null;
    }

    @Override
    public void visit(LeaseResponseDenied message, Marker marker) {
        String error = message.getError().text;
        for (Listener listener : listeners) {
            listener.onLeaseDenied(error);
        }
    }

    @Override
    public void visit(LeaseResponseGranted message, Marker marker) {
        String leaseId = message.getLeaseId();
        if (hasLease(leaseId)) {
            findLease(leaseId).setServerState(clock.now());
        } else {
            RequestParams params = toRequestParams(message.getParams());
            long renewDelta = message.getRenewDelta();
            long endDelta = message.getTimeoutDelta();

            Lease lease = new Lease(params, leaseId, clock.now(), renewDelta, endDelta);
            leases.add(lease);
            for (Listener listener : listeners) {
                listener.onLeaseGranted(params, leaseId);
            }
        }
    }

    private boolean hasLease(String leaseId) {
        for (Lease lease : leases) {
            if (lease.clientId().equals(leaseId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws when the lease is absent, so callers check hasLease first.
     */
    private Lease findLease(String leaseId) {
        for (Lease l : leases) {
            if (l.clientId().equals(leaseId)) {
                return l;
            }
        }
        throw new IllegalArgumentException("No such lease: " + leaseId);
    }

    /**
     * Translates connector events into listener calls; a failed write is reported as
     * onConnectionFailed.
     */
    private class ConnectionEventForwarder implements MessageConnector.Listener {

        @Override
        public void onConnected() {
            for (Listener listener : listeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onError(String message) {
            for (Listener listener : listeners) {
                listener.onError(message);
            }
        }

        @Override
        public void onMessage(final SimpleMessage encodedMessage) {
            handleMessage(encodedMessage);
        }

        @Override
        public void onClosed() {
            for (Listener listener : listeners) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onWriteFailed() {
            for (Listener listener : listeners) {
                listener.onConnectionFailed();
            }
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void refreshLeases() {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ensureRunning();
                sendHandshake();
            }
        });
    }

    @Override
    public void requestLease(final RequestParams params) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ensureRunning();
                sendLease(params, clientInfo);
            }
        });
    }

    /**
     * Rejects both Init and Stopped; it runs inside executor tasks, so its read of state cannot
     * race with start or stop.
     */
    private void ensureRunning() {
        if (state == RunState.Init) {
            throw new IllegalStateException("LicenseClient is not in running state");
        }
        if (state == RunState.Stopped) {
            throw new IllegalStateException("LicenseClient in stopped state. Shouldn't happen");
        }
    }

    /**
     * Blocks the caller until the task ends and rethrows its runtime exceptions. A call from the
     * executor thread itself is refused because it would wait on a task queued behind itself.
     * After shutdown, submission is rejected, and that surfaces as IllegalStateException.
     */
    private void runOnExecutor(Runnable runnable) {
        try {
            if (inCallback.get().booleanValue()) {
                throw new IllegalStateException(
                    "Cannot invoke from within callback");
            }
            awaitResult(executor.submit(runnable));
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("LicenseClient is not in running state");
        }
    }

    /**
     * Waits without reacting to interruption, rethrows a RuntimeException cause as it is, and
     * wraps any other cause.
     */
    private static <V> V awaitResult(Future<V> v) {
        try {
            return Uninterruptibles.getUninterruptibly(v);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            // Tasks are submitted as Runnables, so checked exceptions are not expected here
            throw new RuntimeException(
                "Unexpected checked exception: " +
                e.getCause());
        }
    }


}
