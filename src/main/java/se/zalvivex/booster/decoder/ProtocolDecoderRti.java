/*
 * Maps RTI protocol message codes to readable names for display. A static table filled once at
 * class load holds three groups of codes, each marked by its name prefix: CRC, Peer and LRC.
 * decode reports return messages as '<return>' before any lookup. Unlisted codes fall through to
 * 'Other(code)'. getTypeName independently names the two endpoint types, 1 as CRC and 2 as LRC.
 */
package se.zalvivex.booster.decoder;

import java.util.HashMap;
import java.util.Map;

import se.zalvivex.booster.EndpointMessage;

public class ProtocolDecoderRti implements ProtocolDecoder {
    /**
     * Shared by all instances. The static initializer is its only writer, so after class loading
     * it is only read. Keys are Integer, matching the int lookup in decode.
     */
    private static final Map<Integer, String> messageNames = new HashMap<Integer, String>();
    static {
        // CRC codes run from 1 to 145 with gaps, e.g. 2, 8, 11–19 and 41–100 are absent. Those
        // codes decode as 'Other(n)'.
        messageNames.put(1, "CRC.createFederationExecution");
        messageNames.put(3, "CRC.join");
        messageNames.put(4, "CRC.resign");
        messageNames.put(5, "CRC.destroyFederationExecution");
        messageNames.put(6, "CRC.enableTimeRegulation");
        messageNames.put(7, "CRC.disableTimeRegulation");
        messageNames.put(9, "CRC.enableTimeConstrained");
        messageNames.put(10, "CRC.disableTimeConstrained");
        messageNames.put(20, "CRC.registerFederationSynchronizationPoint");
        messageNames.put(23, "CRC.synchronizationPointAchieved");
        messageNames.put(25, "CRC.registerObject");
        messageNames.put(26, "CRC.asyncRegisterObject");
        messageNames.put(27, "CRC.allocateInstanceIdBlock");
        messageNames.put(29, "CRC.setFederateTime");
        messageNames.put(30, "CRC.requestfederateSave");
        messageNames.put(31, "CRC.requestfederateSaveWithTime");
        messageNames.put(32, "CRC.federateSaveBegun");
        messageNames.put(33, "CRC.federateSaveComplete");
        messageNames.put(34, "CRC.federateSaveNotComplete");
        messageNames.put(35, "CRC.requestFederationRestore");
        messageNames.put(36, "CRC.federateRestoreComplete");
        messageNames.put(37, "CRC.federateRestoreNotComplete");
        messageNames.put(38, "CRC.lrcInformationSaved");
        messageNames.put(39, "CRC.saveInProgress");
        messageNames.put(40, "CRC.restoreInProgress");
        messageNames.put(101, "CRC.attributeOwnershipAcquisition");
        messageNames.put(102, "CRC.attributeOwnershipAcquisitionIfAvailable");
        messageNames.put(103, "CRC.attributeOwnershipDivestitureIfWanted");
        messageNames.put(104, "CRC.cancelAttributeOwnershipAcquisition");
        messageNames.put(105, "CRC.cancelNegotiatedAttributeOwnershipDivestiture");
        messageNames.put(106, "CRC.negotiatedAttributeOwnershipDivestiture");
        messageNames.put(107, "CRC.queryAttributeOwnership");
        messageNames.put(108, "CRC.unconditionalAttributeOwnershipDivestiture");
        messageNames.put(109, "CRC.publishObjectClass");
        messageNames.put(112, "CRC.internalSetOwner");
        messageNames.put(115, "CRC.scheduleDeleteObjectInstance");
        messageNames.put(116, "CRC.unscheduleDeleteObjectInstance");
        messageNames.put(121, "CRC.reportMsgSent");
        messageNames.put(122, "CRC.reportMsgReceived");
        messageNames.put(123, "CRC.modifyAttributeState");
        messageNames.put(124, "CRC.saveInitiatedAtConstrained");
        messageNames.put(125, "CRC.hello");
        messageNames.put(126, "CRC.reserveObjectInstanceName");
        messageNames.put(127, "CRC.unpublishObjectClass");
        messageNames.put(128, "CRC.reserveExecution");
        messageNames.put(129, "CRC.confirmDivestiture");
        messageNames.put(130, "CRC.report");
        messageNames.put(131, "CRC.requestSynchronizationPoints");
        messageNames.put(132, "CRC.requestSynchronizationPointStatus");
        messageNames.put(133, "CRC.queryFederationSaveStatus");
        messageNames.put(134, "CRC.queryFederationRestoreStatus");
        messageNames.put(135, "CRC.joinComplete");
        messageNames.put(136, "CRC.heartbeat");
        messageNames.put(137, "CRC.syncRegisterObject");
        messageNames.put(138, "CRC.listFederationExecutions");
        messageNames.put(139, "CRC.attributeOwnershipReleaseDenied");
        messageNames.put(140, "CRC.reserveMultipleObjectInstanceNames");
        messageNames.put(141, "CRC.releaseObjectInstanceName");
        messageNames.put(142, "CRC.setAutomaticResignDirective");
        messageNames.put(143, "CRC.reportEvent");
        messageNames.put(144, "CRC.reportMultipleMsgSent");
        messageNames.put(145, "CRC.requestFOMmoduleData");
        // Peer codes form the contiguous block 1001–1031.
        messageNames.put(1001, "Peer.hello");
        messageNames.put(1002, "Peer.newInstance");
        messageNames.put(1003, "Peer.attributeUpdates");
        messageNames.put(1004, "Peer.interaction");
        messageNames.put(1005, "Peer.deleteObject");
        messageNames.put(1006, "Peer.goodbye");
        messageNames.put(1007, "Peer.retract");
        messageNames.put(1008, "Peer.requestClassUpdate");
        messageNames.put(1009, "Peer.requestObjectUpdate");
        messageNames.put(1010, "Peer.newRegion");
        messageNames.put(1011, "Peer.modifyRegion");
        messageNames.put(1012, "Peer.deleteRegion");
        messageNames.put(1013, "Peer.interactionWithRegion");
        messageNames.put(1014, "Peer.interactionSubscriptionInfo");
        messageNames.put(1015, "Peer.interactionUnsubscriptionInfo");
        messageNames.put(1016, "Peer.associateRegionForUpdatesInfo");
        messageNames.put(1017, "Peer.unassociateRegionForUpdatesInfo");
        messageNames.put(1018, "Peer.objectClassSubscriptionInfo");
        messageNames.put(1019, "Peer.objectClassUnsubscriptionInfo");
        messageNames.put(1020, "Peer.requestClassUpdateWithRegion");
        messageNames.put(1021, "Peer.unsubscribeObjectClassAttributes");
        messageNames.put(1022, "Peer.objectClassRegionSubscriptionInfo");
        messageNames.put(1023, "Peer.unsubscribeObjectClassAttributesWithRegions");
        messageNames.put(1024, "Peer.newInstanceWithRegions");
        messageNames.put(1025, "Peer.reportKnownClass");
        messageNames.put(1026, "Peer.setAutoProvideSwitch");
        messageNames.put(1027, "Peer.setConveyRegionsSwitch");
        messageNames.put(1028, "Peer.queryInteractionTransportationType");
        messageNames.put(1029, "Peer.reportInteractionTransportationType");
        messageNames.put(1030, "Peer.queryAttributeTransportationType");
        messageNames.put(1031, "Peer.reportAttributeTransportationType");
        // LRC codes cover 2101–2140 except 2113 and 2124–2126, plus the separate entries 2208,
        // 2211, 2221, 2222 and 2224 below. Insertion order does not matter to HashMap lookups, so
        // those entries can sit out of numeric order.
        messageNames.put(2101, "LRC.attributeOwnershipAcquisitionNotification");
        messageNames.put(2102, "LRC.attributeOwnershipDivestitureNotification");
        messageNames.put(2103, "LRC.attributeOwnershipUnavailable");
        messageNames.put(2104, "LRC.confirmAttributeOwnershipAcquisitionCancellation");
        messageNames.put(2105, "LRC.requestAttributeOwnershipAssumption");
        messageNames.put(2106, "LRC.requestAttributeOwnershipRelease");
        messageNames.put(2107, "LRC.informAttributeOwnership");
        messageNames.put(2108, "LRC.deleteObjects");
        messageNames.put(2109, "LRC.dump");
        messageNames.put(2110, "LRC.internalSetOwner");
        messageNames.put(2111, "LRC.notifyOwnership");
        messageNames.put(2112, "LRC.initiateFederateSave");
        messageNames.put(2114, "LRC.federationSaved");
        messageNames.put(2115, "LRC.federationNotSaved");
        messageNames.put(2116, "LRC.requestFederationRestoreSucceeded");
        messageNames.put(2117, "LRC.requestFederationRestoreFailed");
        messageNames.put(2118, "LRC.federationRestoreBegun");
        messageNames.put(2119, "LRC.initiateFederateRestore");
        messageNames.put(2120, "LRC.federationRestored");
        messageNames.put(2121, "LRC.federationNotRestored");
        messageNames.put(2122, "LRC.saveLRCinformation");
        messageNames.put(2123, "LRC.newInstance");
        messageNames.put(2127, "LRC.doCmd");
        messageNames.put(2128, "LRC.initiateUnconstrainedFederateSave");
        messageNames.put(2129, "LRC.objectInstanceNameReservationSucceeded");
        messageNames.put(2130, "LRC.objectInstanceNameReservationFailed");
        messageNames.put(2131, "LRC.requestDivestitureConfirmation");
        messageNames.put(2132, "LRC.reportSynchronizationPoints");
        messageNames.put(2133, "LRC.reportSynchronizationPointStatus");
        messageNames.put(2134, "LRC.federationSaveStatusResponse");
        messageNames.put(2135, "LRC.federationRestoreStatusResponse");
        messageNames.put(2221, "LRC.confirmSynchronizationPointRegistration");
        messageNames.put(2222, "LRC.announceSynchronizationPoint");
        messageNames.put(2224, "LRC.federationSynchronized");
        messageNames.put(2208, "LRC.timeRegulationEnabled");
        messageNames.put(2211, "LRC.newGalt");
        messageNames.put(2136, "LRC.heartbeat");
        messageNames.put(2137, "LRC.multipleObjectInstanceNameReserved");
        messageNames.put(2138, "LRC.setAutomaticResignDirective");
        messageNames.put(2139, "LRC.reportFOMmoduleData");
        messageNames.put(2140, "LRC.killFederate");
    }

    /**
     * Type 1 is named CRC and type 2 LRC. Every other type, including 0 and negative values, gives
     * 'Unknown type'.
     */
    @Override
    public String getTypeName(int type) {
        switch (type) {

            case 1:
                return "CRC";

            case 2:
                return "LRC";

            default:
                return "Unknown type";
        }
    }

    /**
     * Example: a non-return message with code 1003 gives 'Peer.attributeUpdates', and code 2 gives
     * 'Other(2)'. The largest key, 2224, fits in a short, so every table entry is reachable.
     */
    @Override
    public String decode(EndpointMessage m) {
        if (m.isReturnMessage())
            return "<return>";
        // widened to int so the lookup boxes to Integer like the map keys
        int code = m.getMessageCode();
        String name = messageNames.get(code);
        if (name != null) {
            return name;
        }
        return "Other(" + code + ")";
    }
}
