/*
 * Pairs a booster's nickname with its home address. Equality, hashing and the printed form all
 * come from just these two fields.
 */
package se.zalvivex.booster;

import java.util.Objects;

/**
 * A booster known through its management endpoint: its name and home address.
 */
public class BoosterInfo {
    private final String nickname;
    private final String homeAddress;

    public BoosterInfo(String nickname, String homeAddress) {
        this.nickname = nickname;
        this.homeAddress = homeAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoosterInfo)) return false;
        BoosterInfo other = (BoosterInfo) o;
        // Objects.equals accepts null fields, so two instances with null nicknames and equal
        // addresses compare equal.
        return Objects.equals(nickname, other.nickname) && Objects.equals(homeAddress, other.homeAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nickname, homeAddress);
    }

    @Override
    public String toString() {
        // With nickname "alpha" and home address "home1", this prints "alpha (home1)". A null
        // field prints as "null".
        return nickname + " (" + homeAddress + ")";
    }
}
