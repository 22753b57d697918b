package se.zalvivex.boostermanagement.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

import se.zalvivex.baseprotocol.protobuf.Base;

// Generated from BoosterManagement.proto.

public final class BoosterManagement {

  private BoosterManagement() {

  }

  public static Descriptors.FileDescriptor getDescriptor() {

    return descriptor;
  }

  private static final Descriptors.FileDescriptor descriptor = buildFileDescriptor();

  private static Descriptors.FileDescriptor buildFileDescriptor() {

    String descriptorData =
        "\n\u0017BoosterManagement.proto\u001a\nbase.proto\"+\n\u0015RequestBoosterNetwork\u0012\u0012\n\neverything\u0018\u0001 \u0001(\b\"\u00e4\u0004\n\u0014ReportBoosterNetwork\u0012\u0015\n\rnext_event_id\u0018\u0001 \u0001(\u0005\u0012/\n\bboosters\u0018\u0002 \u0003(\u000b2\u001d.ReportBoosterNetwork.Booster\u001a\u0083\u0004\n\u0007Booster\u0012\f\n\u0004name\u0018\u0001 \u0002(\t\u0012\u0012\n\nbooster_id\u0018\u0002 \u0001(\u0005\u0012\u0018\n\u0010internal_address\u0018\u0003 \u0001(\t\u0012\u0018\n\u0010external_address\u0018\u0004 \u0001(\t\u0012\u0016\n\u000eallowed_ranges\u0018\u0005 \u0001(\t\u0012\u0015\n\rdenied_ranges\u0018\u0006 \u0001(\t\u00120\n\u0005admin\u0018\u0007 \u0001(\u000b2!.ReportBoosterNetwork.Booster.POC\u0012\u000e\n\u0006online\u0018\b \u0001(\b\u0012\u0014\n\fonline_since\u0018\t \u0001(\u0003\u0012\u0018\n\u0010software_version\u0018\n \u0001(\t\u0012\u0014\n\flicense_info\u0018\u000b \u0001(\t\u0012\u0010\n\btimezone\u0018\f \u0001(\t\u00128\n\u0005peers\u0018\r \u0003(\u000b2).ReportBoosterNetwork.Booster.PeerBooster\u0012\u0014\n\fcapabilities\u0018\u000e \u0003(\t\u0012\u0016\n\u000esecurity_level\u0018\u000f \u0001(\t\u0012\u0010\n\bis_child\u0018\u0010 \u0001(\b\u001a1\n\u0003POC\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012\r\n\u0005phone\u0018\u0002 \u0001(\t\u0012\r\n\u0005email\u0018\u0003 \u0001(\t\u001a,\n\u000bPeerBooster\u0012\f\n\u0004name\u0018\u0001 \u0002(\t\u0012\u000f\n\u0007address\u0018\u0002 \u0001(\t\"1\n\u0015RequestBoosterDynamic\u0012\u0018\n\fbucket_count\u0018\u0001 \u0001(\u0005:\u000260\"\u00bf\u0005\n\u0014ReportBoosterDynamic\u0012\u0012\n\nbooster_id\u0018\u0001 \u0002(\u0005\u0012,\n\u0006int_in\u0018\u0002 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u0012-\n\u0007int_out\u0018\u0003 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u0012,\n\u0006ext_in\u0018\u0004 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u0012-\n\u0007ext_out\u0018\u0005 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u00120\n\u0005peers\u0018\u0006 \u0003(\u000b2!.ReportBoosterDynamic.PeerBooster\u0012\u001f\n\u0017meanBytesPerBucketIntIn\u0018\u0007 \u0001(\u0005\u0012 \n\u0018meanBytesPerBucketIntOut\u0018\b \u0001(\u0005\u0012\u001f\n\u0017meanBytesPerBucketExtIn\u0018\t \u0001(\u0005\u0012 \n\u0018meanBytesPerBucketExtOut\u0018\n \u0001(\u0005\u0012\u0014\n\fbucket_count\u0018\u000b \u0001(\u0005\u001a@\n\u0006Bucket\u0012\r\n\u0005total\u0018\u0001 \u0001(\u0005\u0012\r\n\u0005count\u0018\u0002 \u0001(\u0005\u0012\u000b\n\u0003max\u0018\u0003 \u0001(\u0005\u0012\u000b\n\u0003min\u0018\u0004 \u0001(\u0005\u001a\u00c8\u0001\n\u000bPeerBooster\u0012\u000f\n\u0007peer_id\u0018\u0001 \u0002(\u0005\u0012\u0016\n\u000elatency_millis\u0018\u0002 \u0001(\u0005\u0012(\n\u0002in\u0018\u0003 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u0012)\n\u0003out\u0018\u0004 \u0003(\u000b2\u001c.ReportBoosterDynamic.Bucket\u0012\u001c\n\u0014meanBytesPerBucketIn\u0018\u0005 \u0001(\u0005\u0012\u001d\n\u0015meanBytesPerBucketOut\u0018\u0006 \u0001(\u0005\"8\n\rRequestEvents\u0012\u0013\n\u000bfirst_event\u0018\u0001 \u0001(\u0005\u0012\u0012\n\nlast_event\u0018\u0002 \u0001(\u0005\"\u00d9\u0001\n\fReportEvents\u0012#\n\u0006events\u0018\u0001 \u0003(\u000b2\u0013.ReportEvents.Event\u001a\u00a3\u0001\n\u0005Event\u0012\u0010\n\bevent_id\u0018\u0001 \u0001(\u0005\u0012+\n\u0005level\u0018\u0002 \u0001(\u000e2\u001c.ReportEvents.Event.LogLevel\u0012\f\n\u0004time\u0018\u0003 \u0001(\u0003\u0012\u000b\n\u0003msg\u0018\u0004 \u0001(\t\u0012\u0012\n\nbooster_id\u0018\u0005 \u0001(\u0005\",\n\bLogLevel\u0012\b\n\u0004INFO\u0010\ufffd\ufffd\u0012\u000b\n\u0007WARNING\u0010\u0001\u0012\t\n\u0005ERROR\u0010\u0002\"&\n\u0010RequestEndpoints\u0012\u0012\n\neverything\u0018\u0001 \u0001(\b\"\u00b3\u0002\n\u000fReportEndpoints\u0012,\n\tendpoints\u0018\u0001 \u0003(\u000b2\u0019.ReportEndpoints.Endpoint\u001a\u00f1\u0001\n\bEndpoint\u0012\u0013\n\u000bendpoint_id\u0018\u0001 \u0002(\u0005\u0012\u0010\n\bprotocol\u0018\u0002 \u0001(\u0005\u0012\f\n\u0004type\u0018\u0003 \u0001(\u0005\u0012\f\n\u0004name\u0018\u0004 \u0001(\t\u0012\u0013\n\u000bdescription\u0018\u0005 \u0001(\t\u0012\u0014\n\fhome_address\u0018\u0006 \u0001(\t\u0012\u0017\n\u000fconnected_since\u0018\u0007 \u0001(\u0003\u00126\n\nproperties\u0018\b \u0003(\u000b2\".ReportEndpoints.Endpoint.Property\u001a&\n\bProperty\u0012\u000b\n\u0003key\u0018\u0001 \u0002(\t\u0012\r\n\u0005value\u0018\u0002 \u0001(\t\"\u001d\n\u000eRequestExecCmd\u0012\u000b\n\u0003cmd\u0018\u0001 \u0002(\t\"=\n\rReportExecCmd\u0012\u000b\n\u0003cmd\u0018\u0001 \u0002(\t\u0012\u000f\n\u0007success\u0018\u0002 \u0002(\b\u0012\u000e\n\u0006result\u0018\u0003 \u0002(\tB)\n#se.pitch.boostermanagement.protobufH\u0001P\u0001";

    try {
      return Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {Base.getDescriptor()});
    }
    catch (Exception interruptedException) {
      throw new RuntimeException("Failed to parse protocol buffer descriptor for \"BoosterManagement.proto\".", interruptedException);
    }
  }

  static final Descriptors.Descriptor requestBoosterNetworkDescriptor = getDescriptor().getMessageTypes().get(0);
  static GeneratedMessage.FieldAccessorTable requestBoosterNetworkFieldAccessors = new GeneratedMessage.FieldAccessorTable(requestBoosterNetworkDescriptor,
                                                                                                                           new String[] {
                                                                                                                             "Everything"},
                                                                                                                           RequestBoosterNetwork.class,
                                                                                                                           RequestBoosterNetwork.Builder.class);
  static final Descriptors.Descriptor reportBoosterNetworkDescriptor = getDescriptor().getMessageTypes().get(1);
  static GeneratedMessage.FieldAccessorTable reportBoosterNetworkFieldAccessors = new GeneratedMessage.FieldAccessorTable(reportBoosterNetworkDescriptor,
                                                                                                                          new String[] {
                                                                                                                            "NextEventId",
                                                                                                                            "Boosters"},
                                                                                                                          ReportBoosterNetwork.class,
                                                                                                                          ReportBoosterNetwork.Builder.class);
  static final Descriptors.Descriptor boosterDescriptor = reportBoosterNetworkDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable boosterFieldAccessors = new GeneratedMessage.FieldAccessorTable(boosterDescriptor,
                                                                                                             new String[] {
                                                                                                               "Name",
                                                                                                               "BoosterId",
                                                                                                               "InternalAddress",
                                                                                                               "ExternalAddress",
                                                                                                               "AllowedRanges",
                                                                                                               "DeniedRanges",
                                                                                                               "Admin",
                                                                                                               "Online",
                                                                                                               "OnlineSince",
                                                                                                               "SoftwareVersion",
                                                                                                               "LicenseInfo",
                                                                                                               "Timezone",
                                                                                                               "Peers",
                                                                                                               "Capabilities",
                                                                                                               "SecurityLevel",
                                                                                                               "IsChild"},
                                                                                                             ReportBoosterNetwork.Booster.class,
                                                                                                             ReportBoosterNetwork.Booster.Builder.class);
  static final Descriptors.Descriptor pocDescriptor = boosterDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable pocFieldAccessors = new GeneratedMessage.FieldAccessorTable(pocDescriptor,
                                                                                                         new String[] {
                                                                                                           "Name",
                                                                                                           "Phone",
                                                                                                           "Email"},
                                                                                                         ReportBoosterNetwork.Booster.POC.class,
                                                                                                         ReportBoosterNetwork.Booster.POC.Builder.class);
  static final Descriptors.Descriptor peerBoosterDescriptor = boosterDescriptor.getNestedTypes().get(1);
  static GeneratedMessage.FieldAccessorTable peerBoosterFieldAccessors = new GeneratedMessage.FieldAccessorTable(peerBoosterDescriptor,
                                                                                                                 new String[] {
                                                                                                                   "Name",
                                                                                                                   "Address"},
                                                                                                                 ReportBoosterNetwork.Booster.PeerBooster.class,
                                                                                                                 ReportBoosterNetwork.Booster.PeerBooster.Builder.class);
  static final Descriptors.Descriptor requestBoosterDynamicDescriptor = getDescriptor().getMessageTypes().get(2);
  static GeneratedMessage.FieldAccessorTable requestBoosterDynamicFieldAccessors = new GeneratedMessage.FieldAccessorTable(requestBoosterDynamicDescriptor,
                                                                                                                          new String[] {
                                                                                                                            "BucketCount"},
                                                                                                                          RequestBoosterDynamic.class,
                                                                                                                          RequestBoosterDynamic.Builder.class);
  static final Descriptors.Descriptor reportBoosterDynamicDescriptor = getDescriptor().getMessageTypes().get(3);
  static GeneratedMessage.FieldAccessorTable reportBoosterDynamicFieldAccessors = new GeneratedMessage.FieldAccessorTable(reportBoosterDynamicDescriptor,
                                                                                                                          new String[] {
                                                                                                                            "BoosterId",
                                                                                                                            "IntIn",
                                                                                                                            "IntOut",
                                                                                                                            "ExtIn",
                                                                                                                            "ExtOut",
                                                                                                                            "Peers",
                                                                                                                            "MeanBytesPerBucketIntIn",
                                                                                                                            "MeanBytesPerBucketIntOut",
                                                                                                                            "MeanBytesPerBucketExtIn",
                                                                                                                            "MeanBytesPerBucketExtOut",
                                                                                                                            "BucketCount"},
                                                                                                                          ReportBoosterDynamic.class,
                                                                                                                          ReportBoosterDynamic.Builder.class);
  static final Descriptors.Descriptor bucketDescriptor = reportBoosterDynamicDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable bucketFieldAccessors = new GeneratedMessage.FieldAccessorTable(bucketDescriptor,
                                                                                                           new String[] {
                                                                                                             "Total",
                                                                                                             "Count",
                                                                                                             "Max",
                                                                                                             "Min"},
                                                                                                           ReportBoosterDynamic.Bucket.class,
                                                                                                           ReportBoosterDynamic.Bucket.Builder.class);
  static final Descriptors.Descriptor dynamicPeerBoosterDescriptor = reportBoosterDynamicDescriptor.getNestedTypes().get(1);
  static GeneratedMessage.FieldAccessorTable dynamicPeerBoosterFieldAccessors = new GeneratedMessage.FieldAccessorTable(dynamicPeerBoosterDescriptor,
                                                                                                                        new String[] {
                                                                                                                          "PeerId",
                                                                                                                          "LatencyMillis",
                                                                                                                          "In",
                                                                                                                          "Out",
                                                                                                                          "MeanBytesPerBucketIn",
                                                                                                                          "MeanBytesPerBucketOut"},
                                                                                                                        ReportBoosterDynamic.PeerBooster.class,
                                                                                                                        ReportBoosterDynamic.PeerBooster.Builder.class);
  static final Descriptors.Descriptor requestEventsDescriptor = getDescriptor().getMessageTypes().get(4);
  static GeneratedMessage.FieldAccessorTable requestEventsFieldAccessors = new GeneratedMessage.FieldAccessorTable(requestEventsDescriptor,
                                                                                                                   new String[] {
                                                                                                                     "FirstEvent",
                                                                                                                     "LastEvent"},
                                                                                                                   RequestEvents.class,
                                                                                                                   RequestEvents.Builder.class);
  static final Descriptors.Descriptor reportEventsDescriptor = getDescriptor().getMessageTypes().get(5);
  static GeneratedMessage.FieldAccessorTable reportEventsFieldAccessors = new GeneratedMessage.FieldAccessorTable(reportEventsDescriptor,
                                                                                                                  new String[] {
                                                                                                                    "Events"},
                                                                                                                  ReportEvents.class,
                                                                                                                  ReportEvents.Builder.class);
  static final Descriptors.Descriptor eventDescriptor = reportEventsDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable eventFieldAccessors = new GeneratedMessage.FieldAccessorTable(eventDescriptor,
                                                                                                           new String[] {
                                                                                                             "EventId",
                                                                                                             "Level",
                                                                                                             "Time",
                                                                                                             "Msg",
                                                                                                             "BoosterId"},
                                                                                                           ReportEvents.Event.class,
                                                                                                           ReportEvents.Event.Builder.class);
  static final Descriptors.Descriptor requestEndpointsDescriptor = getDescriptor().getMessageTypes().get(6);
  static GeneratedMessage.FieldAccessorTable requestEndpointsFieldAccessors = new GeneratedMessage.FieldAccessorTable(requestEndpointsDescriptor,
                                                                                                                      new String[] {
                                                                                                                        "Everything"},
                                                                                                                      RequestEndpoints.class,
                                                                                                                      RequestEndpoints.Builder.class);
  static final Descriptors.Descriptor reportEndpointsDescriptor = getDescriptor().getMessageTypes().get(7);
  static GeneratedMessage.FieldAccessorTable reportEndpointsFieldAccessors = new GeneratedMessage.FieldAccessorTable(reportEndpointsDescriptor,
                                                                                                                     new String[] {
                                                                                                                       "Endpoints"},
                                                                                                                     ReportEndpoints.class,
                                                                                                                     ReportEndpoints.Builder.class);
  static final Descriptors.Descriptor endpointDescriptor = reportEndpointsDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable endpointFieldAccessors = new GeneratedMessage.FieldAccessorTable(endpointDescriptor,
                                                                                                              new String[] {
                                                                                                                "EndpointId",
                                                                                                                "Protocol",
                                                                                                                "Type",
                                                                                                                "Name",
                                                                                                                "Description",
                                                                                                                "HomeAddress",
                                                                                                                "ConnectedSince",
                                                                                                                "Properties"},
                                                                                                              ReportEndpoints.Endpoint.class,
                                                                                                              ReportEndpoints.Endpoint.Builder.class);
  static final Descriptors.Descriptor propertyDescriptor = endpointDescriptor.getNestedTypes().get(0);
  static GeneratedMessage.FieldAccessorTable propertyFieldAccessors = new GeneratedMessage.FieldAccessorTable(propertyDescriptor,
                                                                                                              new String[] {
                                                                                                                "Key",
                                                                                                                "Value"},
                                                                                                              ReportEndpoints.Endpoint.Property.class,
                                                                                                              ReportEndpoints.Endpoint.Property.Builder.class);
  static final Descriptors.Descriptor requestExecCmdDescriptor = getDescriptor().getMessageTypes().get(8);
  static GeneratedMessage.FieldAccessorTable requestExecCmdFieldAccessors = new GeneratedMessage.FieldAccessorTable(requestExecCmdDescriptor,
                                                                                                                    new String[] {
                                                                                                                      "Cmd"},
                                                                                                                    RequestExecCmd.class,
                                                                                                                    RequestExecCmd.Builder.class);
  static final Descriptors.Descriptor reportExecCmdDescriptor = getDescriptor().getMessageTypes().get(9);
  static GeneratedMessage.FieldAccessorTable reportExecCmdFieldAccessors = new GeneratedMessage.FieldAccessorTable(reportExecCmdDescriptor,
                                                                                                                   new String[] {
                                                                                                                     "Cmd",
                                                                                                                     "Success",
                                                                                                                     "Result"},
                                                                                                                   ReportExecCmd.class,
                                                                                                                   ReportExecCmd.Builder.class);
}
