/*
 * Serves this booster's management endpoint. After register gives it an endpoint id, deliver
 * decodes each incoming protobuf message by its code, builds the matching report from the node's
 * state (network, traffic buckets, event log, external endpoints or a command's output) and routes
 * it back to the sender. exec sends a command line to another booster endpoint, whose report
 * arrives later through deliver and is passed to the node's message listeners. Every outgoing
 * message goes through send, which stamps this endpoint's id as sender, so register has to run
 * before deliver or exec.
 */
package se.zalvivex.booster.impl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.protobuf.Message;

import se.zalvivex.booster.EndpointMessage;
import se.zalvivex.booster.PeerBooster;
import se.zalvivex.booster.ProtobufMessage;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.PeerInfo;
import se.zalvivex.booster.util.RollingMax;
import se.zalvivex.boostermanagement.BoosterManagementProtocol;
import se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic;
import se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork;
import se.zalvivex.boostermanagement.protobuf.ReportEndpoints;
import se.zalvivex.boostermanagement.protobuf.ReportEvents;
import se.zalvivex.boostermanagement.protobuf.ReportExecCmd;
import se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic;
import se.zalvivex.boostermanagement.protobuf.RequestEvents;
import se.zalvivex.boostermanagement.protobuf.RequestExecCmd;

/**
 * The booster's own endpoint (protocol 3, type 1): answers the booster-management requests that
 * leaves and peer boosters send to it, and sends remote commands to other boosters' endpoints.
 */
class BoosterEndpoint {
    private static final Logger LOG = Logger.getLogger(BoosterEndpoint.class.getName());

    private final BoosterNodeImpl node;
    /**
     * Volatile so the id written by register is seen by the threads that later call deliver, exec
     * or isOwnEndpoint; until register runs it holds 0, the int default.
     */
    private volatile int endpointId;

    BoosterEndpoint(BoosterNodeImpl node) {
        this.node = node;
    }

    /**
     * Has to run before any message is sent, because send and toString read the id stored here.
     */
    void register() {
        // The node's registerEndpoint hands its first two arguments to EndpointInfoImpl's (type,
        // protocol) constructor in that order, as LeafNode.registerEndpoint does.
        endpointId = node.registerEndpoint(BoosterManagementProtocol.ENDPOINT_TYPE_BOOSTER,
                BoosterManagementProtocol.BOOSTER_PROTOCOL,
                node.getName(),
                "Booster " + node.getName());
    }

    boolean isOwnEndpoint(int id) {
        return id == endpointId;
    }

    void deliver(EndpointMessage message) {
        // The message code and sender are read from this wrapper; a protobuf body is parsed per
        // case from its coded input stream, so the network and endpoints requests never parse one.
        ProtobufMessage request = new ProtobufMessage(message.getBuffer());
        try {
            switch (request.getMessageCode()) {
                case BoosterManagementProtocol.REQUEST_BOOSTER_NETWORK:
                    reply(request, BoosterManagementProtocol.REPORT_BOOSTER_NETWORK, reportNetwork());
                    break;
                case BoosterManagementProtocol.REQUEST_BOOSTER_DYNAMIC:
                    RequestBoosterDynamic dynamic = RequestBoosterDynamic.parseFrom(request.getCodedInputStream());
                    reply(request, BoosterManagementProtocol.REPORT_BOOSTER_DYNAMIC, reportDynamic(dynamic.getBucketCount()));
                    break;
                case BoosterManagementProtocol.REQUEST_EVENTS:
                    RequestEvents events = RequestEvents.parseFrom(request.getCodedInputStream());
                    reply(request, BoosterManagementProtocol.REPORT_EVENTS,
                            reportEvents(events.getFirstEvent(), events.getLastEvent()));
                    break;
                case BoosterManagementProtocol.REQUEST_ENDPOINTS:
                    reply(request, BoosterManagementProtocol.REPORT_ENDPOINTS, reportEndpoints());
                    break;
                case BoosterManagementProtocol.REQUEST_EXEC_CMD:
                    RequestExecCmd exec = RequestExecCmd.parseFrom(request.getCodedInputStream());
                    reply(request, BoosterManagementProtocol.REPORT_EXEC_CMD, reportExec(exec.getCmd()));
                    break;
                // This code answers a command this endpoint sent with exec, so no reply is sent;
                // the listeners get a text naming the command, the answering endpoint and its
                // output.
                case BoosterManagementProtocol.REPORT_EXEC_CMD:
                    ReportExecCmd result = ReportExecCmd.parseFrom(request.getCodedInputStream());
                    node.notifyMessageListeners("Result of '" + result.getCmd() + "' on "
                            + BoosterConfig.formatEndpointId(request.getSender()) + ":\n" + result.getResult());
                    break;
                // Unknown codes are logged and dropped, so the sender gets no answer.
                default:
                    LOG.warning("Unhandled booster management message " + request.getMessageCode()
                            + " from " + BoosterConfig.formatEndpointId(request.getSender()));
                    break;
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to handle booster management message", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends a command line to the booster endpoint with the given id; its report comes back here.
     */
    void exec(String code, int targetEndpointId) {
        RequestExecCmd request = RequestExecCmd.newBuilder().setCmd(code).build();
        try {
            // Returns once the request is routed; the result comes back later as a REPORT_EXEC_CMD
            // message through deliver.
            send(targetEndpointId, BoosterManagementProtocol.REQUEST_EXEC_CMD, request);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to send command to " + BoosterConfig.formatEndpointId(targetEndpointId), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void reply(EndpointMessage request, short code, Message report) throws IOException, InterruptedException {
        // The report goes back to whichever endpoint sent the request, read from the request's
        // sender field.
        send(request.getSender(), code, report);
    }

    private void send(int receiver, short code, Message payload) throws IOException, InterruptedException {
        // Each message has exactly one receiver, wrapped in a one-element array, and carries the
        // booster protocol, the given code and this endpoint's id as sender.
        node.routeEndpointMessage(new ProtobufMessage(endpointId, new int[] {receiver},
                BoosterManagementProtocol.BOOSTER_PROTOCOL, code, payload));
    }

    private ReportBoosterNetwork reportNetwork() {
        ReportBoosterNetwork.Builder report = ReportBoosterNetwork.newBuilder();
        report.setNextEventId(node.getEventUpperBound());

        // The first booster in the report is this node itself, marked online because it is
        // answering; its addresses pass through String.valueOf, so a missing connection point
        // appears as the text "null" instead of failing.
        ReportBoosterNetwork.Booster.Builder self = ReportBoosterNetwork.Booster.newBuilder()
                .setName(node.getName())
                .setBoosterId(node.getBoosterId())
                .setInternalAddress(String.valueOf(node.getLanConnectionPointAddress()))
                .setExternalAddress(String.valueOf(node.getWanConnectionPointAddress()))
                .setAllowedRanges(node.getAllowedRanges())
                .setDeniedRanges(node.getDeniedRanges())
                .setAdmin(poc(node.getAdminName(), node.getAdminPhone(), node.getAdminEmail()))
                .setOnline(true)
                .setSoftwareVersion(BoosterConfig.VERSION)
                .setSecurityLevel(node.getSecurityLevelName())
                .setIsChild(node.isChildBooster())
                .setAuthRole(node.getAuthRole());
        for (String capability : node.getHandshakeInfo()) {
            self.addCapabilities(capability);
        }
        // Only directly connected peers are listed as this node's own peers; indirect ones still
        // get an entry of their own in the loop below.
        for (PeerBooster peer : node.getBoosterPeers()) {
            if (peer.isDirect()) {
                self.addPeers(peerOf(peer.getName(), peer.getAddressString()));
            }
        }
        report.addBoosters(self.build());

        for (PeerBooster peer : node.getBoosterPeers()) {
            // Every known peer, direct or not, gets an entry after this node's; online is true
            // only when its status text is exactly "Online", and onlineSince is the time of its
            // last status change in either direction.
            ReportBoosterNetwork.Booster.Builder booster = ReportBoosterNetwork.Booster.newBuilder()
                    .setName(peer.getName())
                    .setBoosterId(peer.getBoosterId())
                    .setOnline("Online".equals(peer.getStatus()))
                    .setOnlineSince(peer.getLastStatusChange())
                    .setIsChild(peer.isChild());
            // Addresses, ranges, version, license and timezone are filled only when the peer has
            // values; otherwise those fields keep their protobuf defaults.
            if (peer.hasValues()) {
                booster.setInternalAddress(peer.getIntAddress())
                        .setExternalAddress(peer.getExtAddress())
                        .setAllowedRanges(peer.getAllowedRanges())
                        .setDeniedRanges(peer.getDeniedRanges())
                        .setSoftwareVersion(peer.getVersion())
                        .setLicenseInfo(peer.getLicenseInfo())
                        .setTimezone(peer.getTimezone());
            }
            // Protobuf builder setters throw NullPointerException on null, so optional strings
            // here and in the other reports are set only when present.
            String securityLevel = peer.getSecurityLevel();
            if (securityLevel != null) {
                booster.setSecurityLevel(securityLevel);
            }
            String authRole = peer.getAuthRole();
            if (authRole != null) {
                booster.setAuthRole(authRole);
            }
            for (String capability : peer.getCapabilities()) {
                booster.addCapabilities(capability);
            }
            for (PeerInfo info : peer.getPeers()) {
                booster.addPeers(peerOf(info._name, info._address));
            }
            report.addBoosters(booster.build());
        }
        return report.build();
    }

    private static ReportBoosterNetwork.Booster.POC poc(String name, String phone, String email) {
        // A null admin name becomes an empty string because the name is set in every case, while a
        // null phone or email leaves that field unset.
        ReportBoosterNetwork.Booster.POC.Builder poc = ReportBoosterNetwork.Booster.POC.newBuilder().setName(name == null ? "" : name);
        if (phone != null) {
            poc.setPhone(phone);
        }
        if (email != null) {
            poc.setEmail(email);
        }
        return poc.build();
    }

    private static ReportBoosterNetwork.Booster.PeerBooster peerOf(String name, String address) {
        ReportBoosterNetwork.Booster.PeerBooster.Builder peer = ReportBoosterNetwork.Booster.PeerBooster.newBuilder().setName(name);
        if (address != null) {
            peer.setAddress(address);
        }
        return peer.build();
    }

    private ReportBoosterDynamic reportDynamic(int bucketCount) {
        ReportBoosterDynamic.Builder report = ReportBoosterDynamic.newBuilder()
                .setBoosterId(node.getBoosterId())
                .setBucketCount(bucketCount);
        // The same requested bucket count is passed to the node's rolling reports and to each
        // peer's.
        RollingMax.RollingReport in = node.getInReport(bucketCount);
        RollingMax.RollingReport out = node.getOutReport(bucketCount);
        for (ReportBoosterDynamic.Bucket bucket : buckets(in)) {
            report.addExtIn(bucket);
        }
        for (ReportBoosterDynamic.Bucket bucket : buckets(out)) {
            report.addExtOut(bucket);
        }
        report.setMeanBytesPerBucketExtIn(in.averagePerSlot);
        report.setMeanBytesPerBucketExtOut(out.averagePerSlot);
        for (PeerBooster peer : node.getBoosterPeers()) {
            RollingMax.RollingReport peerIn = peer.getInReport(bucketCount);
            RollingMax.RollingReport peerOut = peer.getOutReport(bucketCount);
            ReportBoosterDynamic.PeerBooster.Builder peerReport = ReportBoosterDynamic.PeerBooster.newBuilder()
                    .setPeerId(peer.getBoosterId())
                    .setLatencyMillis((int) peer.getPingTime())
                    .setMeanBytesPerBucketIn(peerIn.averagePerSlot)
                    .setMeanBytesPerBucketOut(peerOut.averagePerSlot);
            for (ReportBoosterDynamic.Bucket bucket : buckets(peerIn)) {
                peerReport.addIn(bucket);
            }
            for (ReportBoosterDynamic.Bucket bucket : buckets(peerOut)) {
                peerReport.addOut(bucket);
            }
            String protocol = peer.getSecurityProtocol();
            if (protocol != null) {
                peerReport.setSecurityProtocol(protocol);
            }
            report.addPeers(peerReport.build());
        }
        return report.build();
    }

    private static ReportBoosterDynamic.Bucket[] buckets(RollingMax.RollingReport report) {
        // One bucket per entry of sumWindow; countWindow, maxWindow and minWindow must be at least
        // as long or the loop throws ArrayIndexOutOfBoundsException. A report with three slots
        // gives three buckets, bucket i holding the total, count, max and min of slot i.
        ReportBoosterDynamic.Bucket[] buckets = new ReportBoosterDynamic.Bucket[report.sumWindow.length];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = ReportBoosterDynamic.Bucket.newBuilder()
                    .setTotal(report.sumWindow[i])
                    .setCount(report.countWindow[i])
                    .setMax(report.maxWindow[i])
                    .setMin(report.minWindow[i])
                    .build();
        }
        return buckets;
    }

    private ReportEvents reportEvents(int first, int last) {
        ReportEvents.Builder report = ReportEvents.newBuilder();
        // How the first and last ids bound the returned events is decided by the node's getEvents.
        List<LogEvent> events = node.getEvents(first, last);
        for (LogEvent event : events) {
            report.addEvents(ReportEvents.Event.newBuilder()
                    .setEventId(event.getIndex())
                    .setLevel(ReportEvents.Event.LogLevel.valueOf(event.getLevel().ordinal()))
                    .setTime(event.getTimestamp())
                    .setMsg(event.getMessage())
                    .setBoosterId(event.getBoosterId())
                    .build());
        }
        return report.build();
    }

    private ReportEndpoints reportEndpoints() {
        ReportEndpoints.Builder report = ReportEndpoints.newBuilder();
        for (EndpointInfo info : node.getExternalEndpoints()) {
            ReportEndpoints.Endpoint.Builder endpoint = ReportEndpoints.Endpoint.newBuilder()
                    .setEndpointId(info.getId())
                    .setProtocol(info.getProtocol())
                    .setType(info.getType())
                    .setName(info.getNickname())
                    .setHomeAddress(info.getHomeAddress())
                    .setConnectedSince(info.getConnectedSince());
            if (info.getDescription() != null) {
                endpoint.setDescription(info.getDescription());
            }
            // Property keys and values become text through String.valueOf, so a null key or value
            // is sent as "null".
            for (Map.Entry<Object, Object> property : info.getProperties().entrySet()) {
                endpoint.addProperties(ReportEndpoints.Endpoint.Property.newBuilder()
                        .setKey(String.valueOf(property.getKey()))
                        .setValue(String.valueOf(property.getValue()))
                        .build());
            }
            report.addEndpoints(endpoint.build());
        }
        return report.build();
    }

    private ReportExecCmd reportExec(String cmd) {
        String result;
        boolean success;
        try {
            // Only RuntimeException is caught: a failing command still yields a report with
            // success false and the exception's text as result, so the requester gets an answer;
            // an Error propagates out of deliver.
            result = node.runRemoteCommand(cmd);
            success = true;
        } catch (RuntimeException e) {
            result = "Failed to execute '" + cmd + "': " + e;
            success = false;
        }
        return ReportExecCmd.newBuilder().setCmd(cmd).setSuccess(success).setResult(result).build();
    }

    @Override
    public String toString() {
        // Shows the id in BoosterConfig's endpoint-id format; before register it shows 0.
        return "BoosterEndpoint{" + BoosterConfig.formatEndpointId(endpointId) + "}";
    }
}
