/*
 * Client for a license server: start and stop it, request leases or trigger a handshake, and
 * receive every outcome asynchronously through registered Listener callbacks rather than return
 * values.
 */
package se.zalvivex.lsa.lscc;

public interface LicenseClient {

    void start();

    void stop();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void refreshLeases();

    void requestLease(RequestParams requestParams);

    /**
     * In LicenseClientImpl some callbacks run on the client's executor thread, where calling back
     * into the client throws IllegalStateException.
     */
    public interface Listener {

        void onLeaseGranted(RequestParams params, String clientId);

        void onLeaseDenied(String errorMessage);

        void onLeaseModified(RequestParams params, String oldLeaseId, String clientId);

        void onLeaseModificationDenied(String leaseId, String errorMessage);

        void onLeaseLost(String clientId, String errorMessage);

        void onError(String errorMessage);

        void onDisconnected();

        void onConnectionFailed();

        void onConnected();

        void onProtocolError(int errorCode, String errorMessage);

        void onHelloResponse(String capabilities);

    }

}
