package se.zalvivex.booster.types;

import java.util.Objects;

/**
 * Name and address of a booster, as listed in a master list or a peer's hello.
 */
public class PeerInfo {
    public final String _name;
    public final String _address;

    public PeerInfo(String name, String address) {
        _name = name;
        _address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeerInfo)) return false;
        PeerInfo other = (PeerInfo) o;
        return Objects.equals(_name, other._name) && Objects.equals(_address, other._address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _address);
    }

    @Override
    public String toString() {
        return _name + "@" + _address;
    }
}
