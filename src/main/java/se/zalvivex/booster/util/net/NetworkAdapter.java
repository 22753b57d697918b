package se.zalvivex.booster.util.net;

/**
 * A network adapter of this computer as offered for the external and internal sides. The address
 * is what the settings store ("all" for every adapter); the description is what a user is shown.
 */
public final class NetworkAdapter {
    private final String address;
    private final String name;
    private final String description;

    public NetworkAdapter(String address, String name, String description) {
        this.address = address;
        this.name = name;
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }
}
