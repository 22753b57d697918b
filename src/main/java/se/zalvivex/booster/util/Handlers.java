package se.zalvivex.booster.util;

/**
 * Handler interfaces of the booster node.
 */
public final class Handlers {

    private Handlers() {
    }

    /**
     * Registers an endpoint of this booster under a given guid and id.
     */
    public interface ExceptionHandler {
        void registerEndpoint(int protocol, int type, String nickname, String description, String guid, int id);
    }
}
