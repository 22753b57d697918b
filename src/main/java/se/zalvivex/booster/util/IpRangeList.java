/*
 * Holds a set of address matchers built from a comma-separated spec and answers whether an address
 * hits any of them. addRanges strips spaces, splits on commas and turns each token into either an
 * exact-match entry or an inclusive lo-hi entry, resolving each address with
 * InetAddress.getByName. contains tests the entries in set order, stops at the first hit and
 * returns false for an empty list.
 */
package se.zalvivex.booster.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Help class that takes range specifications in the format
 * aa.bb.cc.dd-ff.ee.gg.hh,ii.jj.kk.ll,bb.cc.dd,...
 * and applies them as a list. Method contains(ip) will return true if an ip address matches 
 * one or more of the defined ranges.
 */
public final class IpRangeList {

  private Set<InetRange> ranges;

  private static interface InetRange {
    boolean contains(InetAddress test);
  }

  private final class SingleInetRange implements InetRange {

    private final java.net.InetAddress address;

    private SingleInetRange(java.net.InetAddress address) {
      this.address = address;
    }

    public final boolean contains(InetAddress test) {
      // InetAddress.equals compares raw address bytes, so a host name and its numeric address
      // match the same entry.
      return test.equals(address);
    }

    public final String toString() {
      return address.getHostAddress();
    }
  }

  private final class LoHiInetRange implements InetRange {

    private final java.net.InetAddress lo;
    private final java.net.InetAddress hi;

    private LoHiInetRange(java.net.InetAddress lo, java.net.InetAddress hi) {
      this.lo = lo;
      this.hi = hi;
    }

    public final boolean contains(InetAddress test) {
      final java.net.InetAddress lo = this.lo;
      final java.net.InetAddress hi = this.hi;
      final String lows = BoosterUtils.bytesToString(lo.getAddress());
      final String his = BoosterUtils.bytesToString(hi.getAddress());
      final String tests = BoosterUtils.bytesToString(test.getAddress());
      // Both bounds are inclusive. A test address whose converted string length differs from
      // either bound's never matches, and a range whose lo string sorts after its hi string
      // matches nothing.
      if (tests.length() != lows.length() || tests.length() != his.length()) {
        return false;
      }
      return tests.compareTo(lows) >= 0 && tests.compareTo(his) <= 0;
    }

    public final String toString() {
      return lo.getHostAddress() + '-' + hi.getHostAddress();
    }
  }

  public IpRangeList() {
    ranges = new HashSet<InetRange>();
  }

  public final void addRanges(final String ranges) throws UnknownHostException {
    final String s1 = ranges.replaceAll(" ", "");
    final StringTokenizer t1 = new StringTokenizer(s1, ",");
    // A token that fails to resolve throws UnknownHostException partway through, leaving the
    // tokens before it already added.
    while (t1.hasMoreTokens()) {
      final String ip = t1.nextToken();
      final int dash;
      if ((dash = ip.indexOf('-')) == -1) {
        addSingle(InetAddress.getByName(ip));
      } else {
        final java.net.InetAddress a1 = java.net.InetAddress.getByName(ip.substring(0, dash));
        final java.net.InetAddress a2 = java.net.InetAddress.getByName(ip.substring(dash + 1));
        addRange(a1, a2);
      }
    }
  }

  private void addSingle(java.net.InetAddress addr) {
    // The entry classes do not override equals, so adding the same spec twice keeps both copies.
    ranges.add(new SingleInetRange(addr));
  }

  private void addRange(java.net.InetAddress a1, java.net.InetAddress a2) {
    ranges.add(new LoHiInetRange(a1, a2));
  }

  public final boolean contains(InetAddress ipAddr) {
    for (InetRange r : ranges) {
      if (r.contains(ipAddr)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final String toString() {
    final StringBuilder buffer = new StringBuilder();
    for (InetRange r : ranges) {
      if (buffer.length() != 0) {
        buffer.append(", ");
      }
      buffer.append(r);
    }
    return buffer.toString();
  }
}
