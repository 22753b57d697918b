/*
 * Bundles one moment's view of a booster: the connection-point address and bind address for both
 * the LAN and WAN sides, rolling reports for inbound, outbound and queued traffic, and one
 * PeerTrafficReport per peer. Every field is public and final and is set once by the constructor.
 */
package se.zalvivex.booster;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.zalvivex.booster.types.VNodeAddress;
import se.zalvivex.booster.util.RollingMax;

/**
 * Snapshot of a booster's connection points and traffic, taken by BoosterNode.getBoosterStatus.
 */
public class ImmutableBoosterStatus {
    public final VNodeAddress _lanConnectionPointAddress;
    public final InetAddress _lanBindAddress;
    public final VNodeAddress _wanConnectionPointAddress;
    public final InetAddress _wanBindAddress;
    public final RollingMax.RollingReport _inReport;
    public final RollingMax.RollingReport _outReport;
    public final RollingMax.RollingReport _queueReport;
    /**
     * Each string key maps to that peer's three traffic reports.
     */
    public final Map<String, PeerTrafficReport> _peerTrafficReportMap;

    public ImmutableBoosterStatus(VNodeAddress lanConnectionPointAddress, InetAddress lanBindAddress,
                                  VNodeAddress wanConnectionPointAddress, InetAddress wanBindAddress,
                                  RollingMax.RollingReport inReport, RollingMax.RollingReport outReport,
                                  RollingMax.RollingReport queueReport,
                                  Map<String, PeerTrafficReport> peerTrafficReportMap) {
        _lanConnectionPointAddress = lanConnectionPointAddress;
        _lanBindAddress = lanBindAddress;
        _wanConnectionPointAddress = wanConnectionPointAddress;
        _wanBindAddress = wanBindAddress;
        _inReport = inReport;
        _outReport = outReport;
        _queueReport = queueReport;
        // The caller's map is copied into a new HashMap and wrapped as unmodifiable. Later changes
        // to the source map do not show here, and readers cannot add or remove entries. A null map
        // throws from the HashMap constructor.
        _peerTrafficReportMap = Collections.unmodifiableMap(new HashMap<String, PeerTrafficReport>(peerTrafficReportMap));
    }
}
