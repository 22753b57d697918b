/*
 * Groups one peer's three rolling reports in public final fields set once by the constructor.
 * ImmutableBoosterStatus holds one such report per peer in its map.
 */
package se.zalvivex.booster;

import se.zalvivex.booster.util.RollingMax;

/**
 * Traffic of one peer booster: inbound, outbound, and time in queue.
 */
public class PeerTrafficReport {
    public final RollingMax.RollingReport _inReport;
    public final RollingMax.RollingReport _outReport;
    public final RollingMax.RollingReport _queueReport;

    public PeerTrafficReport(RollingMax.RollingReport inReport, RollingMax.RollingReport outReport,
                             RollingMax.RollingReport queueReport) {
        _inReport = inReport;
        _outReport = outReport;
        _queueReport = queueReport;
    }
}
