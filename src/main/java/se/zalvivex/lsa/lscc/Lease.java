/*
 * Holds the client-side timing of one lease: its server id, the delta after which a renewal is
 * sent, and the delta after which missing server confirmation marks it expired. LicenseClientImpl
 * creates it on a grant or modification, moves its timestamps as renewals and refreshes arrive,
 * and reads them on each periodic tick. It has no synchronization of its own.
 */
package se.zalvivex.lsa.lscc;

import se.zalvivex.lsa.time.Timestamp;

public class Lease {

    private final RequestParams params;
    private final String clientId;
    private boolean expired;
    private Timestamp renewedAt;
    private Timestamp localState;   // Renew lease after this (delta applied locally)
    private Timestamp serverState;  // Last time the server confirmed the lease
    /**
     * Delta added to the current time to get localState, both in the constructor and when the
     * client reschedules a renewal.
     */
    private long startTime;
    /**
     * Delta added to serverState; once the clock passes that sum, the client marks the lease
     * expired.
     */
    private long endTime;
    
    public Lease(RequestParams params, String clientId, Timestamp now, long startTime, long endTime) {
        this.params = params;
        this.clientId = clientId;
        this.expired = false;
        renewedAt = now;
        // Example: now at 1000 and startTime 30000 give a first renewal point of 31000.
        localState = now.plus(startTime);
        serverState = now;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String clientId() {
        return clientId;
    }

    public boolean expired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public Timestamp serverState() {
        return serverState;
    }

    public void setServerState(Timestamp serverState) {
        this.serverState = serverState;
    }

    public Timestamp localState() {
        return localState;
    }

    public void setLocalState(Timestamp localState) {
        this.localState = localState;
    }

    public void setRenewedAt(Timestamp renewedAt) {
        this.renewedAt = renewedAt;
    }

    public long startTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long endTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
