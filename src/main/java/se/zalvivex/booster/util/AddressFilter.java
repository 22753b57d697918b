/*
 * Decides whether an InetAddress belongs to a set built from single addresses and inclusive
 * ranges. parse turns a comma-separated spec into matchers, addAddress and addRange add them
 * directly, and contains is true when any stored matcher accepts the address. Matchers only
 * accumulate, since nothing removes them and a second parse adds to the first.
 */
package se.zalvivex.booster.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class AddressFilter {
    private interface AddressMatcher {
        boolean matches(InetAddress inetAddress);
    }

    private class SingleAddressMatcher implements AddressMatcher{
        private final InetAddress address;

        private SingleAddressMatcher(InetAddress address) {
            this.address = address;
        }

        @Override
        public boolean matches(InetAddress inetAddress) {
            return inetAddress.equals(address);
        }

        @Override
        public String toString() {
            return address.getHostAddress();
        }
    }

    private class RangeAddressMatcher implements AddressMatcher{
        private final InetAddress low;
        private final InetAddress high;

        private RangeAddressMatcher(InetAddress low, InetAddress high) {
            this.low = low;
            this.high = high;
        }

        /**
         * Both endpoints and the candidate are turned into strings by BoosterUtils.bytesToString
         * and compared with String.compareTo, inclusive at both ends, so the result follows that
         * string ordering of the raw address bytes.
         */
        @Override
        public boolean matches(InetAddress inetAddress) {
            InetAddress firstAddress = low;
            InetAddress lastAddress = high;

            String low = BoosterUtils.bytesToString(firstAddress.getAddress());
            String high = BoosterUtils.bytesToString(lastAddress.getAddress());
            String intermediate = BoosterUtils.bytesToString(inetAddress.getAddress());
            return intermediate.compareTo(low) >= 0 && intermediate.compareTo(high) <= 0;
        }

        @Override
        public String toString() {
            return low.getHostAddress() + '-' + high.getHostAddress();
        }
    }

    /**
     * The matchers do not override equals, so adding the same address twice keeps two entries in
     * the HashSet; iteration order, and so toString order, is not the order of addition.
     */
    private final Set<AddressMatcher> matchers = new HashSet<AddressMatcher>();

    public AddressFilter() {
    }

    public AddressFilter(String spec) throws UnknownHostException {
        parse(spec);
    }

    public final void parse(String spec) throws UnknownHostException {
        // Spaces are removed first, and StringTokenizer skips empty tokens, so "a-b, c" yields the
        // tokens "a-b" and "c".
        spec = spec.replaceAll(" ", "");

        StringTokenizer st = new StringTokenizer(spec, ",");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            // A token is split at its first '-': the part before it is one end of a range and the
            // rest is the other, while a token without '-' is a single address.
            // InetAddress.getByName throws UnknownHostException for an unresolvable name, and
            // matchers added earlier in the same spec stay in place.
            int idx = token.indexOf('-');

            if(idx == -1) {
                addAddress(InetAddress.getByName(token));
            } else {
                String oneEndpoint = token.substring(0, idx);
                String otherEndpoint = token.substring(idx + 1);
                addRange(InetAddress.getByName(oneEndpoint), InetAddress.getByName(otherEndpoint));
            }
        }
    }

    public void addAddress(InetAddress address) {
        matchers.add(new SingleAddressMatcher(address));
    }

    public void addRange(InetAddress firstAddress, InetAddress lastAddress) {
        matchers.add(new RangeAddressMatcher(firstAddress, lastAddress));
    }

    public boolean contains(InetAddress address) {
        for(AddressMatcher matcher : matchers) {
            if(matcher.matches(address)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(AddressMatcher matcher : matchers) {
            if(sb.length() != 0) sb.append(", ");
            sb.append(matcher);
        }
        return sb.toString();
    }
}
