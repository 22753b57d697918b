/*
 * Defines shared protocol constants: an identifier, endpoint type codes, paired request/report
 * message codes and capability names.
 */
package se.zalvivex.boostermanagement;

import se.zalvivex.baseprotocol.BaseProtocol;

/**
 * Api constants for the BM protocol
 *
 */
public class BoosterManagementProtocol extends BaseProtocol{

    public static final short BOOSTER_PROTOCOL = 0x03;

    /**
     * Endpoint types are ints, unlike the short message codes.
     */
    public static final int ENDPOINT_TYPE_BOOSTER = 1;
    public static final int ENDPOINT_TYPE_CLIENT = 2;

    /**
     * Each request code is a multiple of ten (10 to 50), and its report is one higher; for
     * example, 0x0A pairs with 0x0B.
     */
    public static final short REQUEST_BOOSTER_NETWORK = 0x0A;
    public static final short REPORT_BOOSTER_NETWORK = 0x0B;
    public static final short REQUEST_BOOSTER_DYNAMIC = 0x14;
    public static final short REPORT_BOOSTER_DYNAMIC = 0x15;
    public static final short REQUEST_EVENTS = 0x1E;
    public static final short REPORT_EVENTS = 0x1F;
    public static final short REQUEST_ENDPOINTS = 0x28;
    public static final short REPORT_ENDPOINTS = 0x29;
    public static final short REQUEST_EXEC_CMD = 0x32;
    public static final short REPORT_EXEC_CMD = 0x33;

    // capabilities
    public static final String CAP_BASIC_MONITOR = "BASIC_MONITOR";
    public static final String CAP_EXEC_CMD = "EXEC_CMD";

}
