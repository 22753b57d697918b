/*
 * Builds the protobuf file descriptor for the booster management messages once, when the class is
 * loaded. It parses an embedded serialized descriptor and links it to Base's descriptor. The
 * static block then binds each message type's descriptor and a reflection accessor table to its
 * generated message and builder classes. Top-level types are looked up by position in the file,
 * and nested types through their parent's descriptor, so parents must be bound first. All
 * descriptor and table fields are package-private and static, so they are shared by every user in
 * this package.
 */
package se.zalvivex.boostermanagement.protobuf;

import se.zalvivex.baseprotocol.protobuf.Base;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

/**
 * Holds the parsed descriptor for the booster management messages and the reflection tables of
 * each message class; the private constructor prevents instances.
 */
public final class BoosterManagement {
  private BoosterManagement() {}

  /**
   * Returns the same instance on every call. A call from another class first triggers this class's
   * initialization, including the static block, so a failure there surfaces on that first call.
   */
  public static Descriptors.FileDescriptor getDescriptor() { return fileDescriptor; }

  /**
   * Static initializers run in textual order, so this field must stay above the static block. The
   * block reads it through getDescriptor(), and moving the field below it would leave it null
   * there.
   */
  private static final Descriptors.FileDescriptor fileDescriptor = buildFileDescriptor();

  /**
   * Parses the embedded descriptor with the protobuf runtime and returns the root the runtime
   * passes to the assigner callback. It runs once, as the initializer of fileDescriptor.
   */
  private static Descriptors.FileDescriptor buildFileDescriptor() {
    // The octal escapes stand for raw bytes of a serialized descriptor, and the adjacent literals
    // are joined at compile time into one constant. Nested parts of a serialized descriptor carry
    // length prefixes, so hand-editing one chunk corrupts the whole; the string has to be
    // regenerated from the schema instead.
    String desc = "\n\027BoosterManagement.proto\032\nbase.proto\"+\n\025R"
        + "equestBoosterNetwork\022\022\n\neverything\030\001 \001(\010"
        + "\"\367\004\n\024ReportBoosterNetwork\022\025\n\rnext_event_i"
        + "d\030\001 \001(\005\022/\n\010boosters\030\002 \003(\0132\035.ReportBooste"
        + "rNetwork.Booster\032\226\004\n\007Booster\022\014\n\004name\030\001 \002"
        + "(\t\022\022\n\nbooster_id\030\002 \001(\005\022\030\n\020internal_addre"
        + "ss\030\003 \001(\t\022\030\n\020external_address\030\004 \001(\t\022\026\n\016al"
        + "lowed_ranges\030\005 \001(\t\022\025\n\rdenied_ranges\030\006 \001("
        + "\t\0220\n\005admin\030\007 \001(\0132!.ReportBoosterNetwork."
        + "Booster.POC\022\016\n\006online\030\010 \001(\010\022\024\n\014online_si"
        + "nce\030\t \001(\003\022\030\n\020software_version\030\n \001(\t\022\024\n\fl"
        + "icense_info\030\013 \001(\t\022\020\n\010timezone\030\014 \001(\t\0228\n\005p"
        + "eers\030\r \003(\0132).ReportBoosterNetwork.Booste"
        + "r.PeerBooster\022\024\n\014capabilities\030\016 \003(\t\022\026\n\016se"
        + "curity_level\030\017 \001(\t\022\020\n\010is_child\030\020 \001(\010\022\021\n\t"
        + "auth_role\030\021 \001(\t\0321\n\003POC\022\014\n\004name\030\001 \001(\t\022\r\n\005"
        + "phone\030\002 \001(\t\022\r\n\005email\030\003 \001(\t\032,\n\013PeerBooste"
        + "r\022\014\n\004name\030\001 \002(\t\022\017\n\007address\030\002 \001(\t\"1\n\025Requ"
        + "estBoosterDynamic\022\030\n\014bucket_count\030\001 \001(\005:\002"
        + "60\"\332\005\n\024ReportBoosterDynamic\022\022\n\nbooster_id"
        + "\030\001 \002(\005\022,\n\006int_in\030\002 \003(\0132\034.ReportBoosterDy"
        + "namic.Bucket\022-\n\007int_out\030\003 \003(\0132\034.ReportBo"
        + "osterDynamic.Bucket\022,\n\006ext_in\030\004 \003(\0132\034.Re"
        + "portBoosterDynamic.Bucket\022-\n\007ext_out\030\005 \003("
        + "\0132\034.ReportBoosterDynamic.Bucket\0220\n\005peers\030"
        + "\006 \003(\0132!.ReportBoosterDynamic.PeerBooster"
        + "\022\037\n\027meanBytesPerBucketIntIn\030\007 \001(\005\022 \n\030mean"
        + "BytesPerBucketIntOut\030\010 \001(\005\022\037\n\027meanBytesP"
        + "erBucketExtIn\030\t \001(\005\022 \n\030meanBytesPerBucke"
        + "tExtOut\030\n \001(\005\022\024\n\014bucket_count\030\013 \001(\005\032@\n\006Bu"
        + "cket\022\r\n\005total\030\001 \001(\005\022\r\n\005count\030\002 \001(\005\022\013\n\003ma"
        + "x\030\003 \001(\005\022\013\n\003min\030\004 \001(\005\032\343\001\n\013PeerBooster\022\017\n\007p"
        + "eer_id\030\001 \002(\005\022\026\n\016latency_millis\030\002 \001(\005\022(\n\002"
        + "in\030\003 \003(\0132\034.ReportBoosterDynamic.Bucket\022)"
        + "\n\003out\030\004 \003(\0132\034.ReportBoosterDynamic.Bucke"
        + "t\022\034\n\024meanBytesPerBucketIn\030\005 \001(\005\022\035\n\025meanBy"
        + "tesPerBucketOut\030\006 \001(\005\022\031\n\021security_protoc"
        + "ol\030\007 \001(\t\"8\n\rRequestEvents\022\023\n\013first_event"
        + "\030\001 \001(\005\022\022\n\nlast_event\030\002 \001(\005\"\331\001\n\014ReportEve"
        + "nts\022#\n\006events\030\001 \003(\0132\023.ReportEvents.Event"
        + "\032\243\001\n\005Event\022\020\n\010event_id\030\001 \001(\005\022+\n\005level\030\002 "
        + "\001(\0162\034.ReportEvents.Event.LogLevel\022\f\n\004tim"
        + "e\030\003 \001(\003\022\013\n\003msg\030\004 \001(\t\022\022\n\nbooster_id\030\005 \001(\005"
        + "\",\n\010LogLevel\022\010\n\004INFO\020\000\022\013\n\007WARNING\020\001\022\t\n\005E"
        + "RROR\020\002\"&\n\020RequestEndpoints\022\022\n\neverything"
        + "\030\001 \001(\010\"\263\002\n\017ReportEndpoints\022,\n\tendpoints\030"
        + "\001 \003(\0132\031.ReportEndpoints.Endpoint\032\361\001\n\010End"
        + "point\022\023\n\013endpoint_id\030\001 \002(\005\022\020\n\010protocol\030"
        + "\002 \001(\005\022\014\n\004type\030\003 \001(\005\022\014\n\004name\030\004 \001(\t\022\023\n\013des"
        + "cription\030\005 \001(\t\022\024\n\014home_address\030\006 \001(\t\022\027\n\017"
        + "connected_since\030\007 \001(\003\0226\n\nproperties\030\010 \003("
        + "\0132\".ReportEndpoints.Endpoint.Property\032&\n"
        + "\010Property\022\013\n\003key\030\001 \002(\t\022\r\n\005value\030\002 \001(\t\"\035\n"
        + "\016RequestExecCmd\022\013\n\003cmd\030\001 \002(\t\"=\n\rReportEx"
        + "ecCmd\022\013\n\003cmd\030\001 \002(\t\022\017\n\007success\030\002 \002(\010\022\016\n\006re"
        + "sult\030\003 \002(\tB,\n&se.zalvivex.boostermanagemen"
        + "t.protobufH\001P\001";
    // Any failure here is thrown from class initialization. The first access then fails with
    // ExceptionInInitializerError, and every later use of the class fails with
    // NoClassDefFoundError.
    try {
      // Base's descriptor is the only dependency. Type references into another file are resolved
      // against this array, so building fails if a needed file is absent. Calling
      // Base.getDescriptor() also initializes Base first.
      Descriptors.FileDescriptor[] dependencies = new Descriptors.FileDescriptor[] {
            Base.getDescriptor(),
          };
      // A one-element array gives the anonymous callback somewhere to write the result, since it
      // cannot assign to a local variable of the enclosing method. The array reference is final,
      // but its slot is not.
      final Descriptors.FileDescriptor[] built = new Descriptors.FileDescriptor[1];
      // The runtime turns the string into bytes, parses them, resolves cross-file type names
      // against the dependencies and then hands the built root to the assigner before returning.
      Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(desc, dependencies,
          new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            // Returning null tells the runtime there is no extension registry to reparse the
            // descriptor's options with.
            public com.google.protobuf.ExtensionRegistry assignDescriptors(
                Descriptors.FileDescriptor root) {
              // This is the only place the built descriptor escapes the callback.
              built[0] = root;
              return null;
            }
          });
      // If the callback had not run, this would return null. The static block's first
      // getDescriptor().getMessageTypes() call would then throw NullPointerException.
      return built[0];
    } catch (Exception e) {
      // Catches every Exception, checked or not, and keeps it as the cause together with the proto
      // file name. Errors are not caught and propagate unchanged.
      throw new RuntimeException("Failed to parse protocol buffer descriptor for " +
          "\"BoosterManagement.proto\".", e);
    }
  }
  /**
   * Each message has a final descriptor and an accessor table. Both are assigned only in the
   * static block below, so neither may be read before this class has finished initializing.
   */
  static final Descriptors.Descriptor
    requestBoosterNetworkDescriptor;
  /**
   * Unlike the descriptors, the accessor tables are not final. Within this class each is assigned
   * exactly once, in the static block, and nothing shown here reassigns them.
   */
  static GeneratedMessage.FieldAccessorTable
    requestBoosterNetworkFieldAccessorTable;
  static final Descriptors.Descriptor
    reportBoosterNetworkDescriptor;
  static GeneratedMessage.FieldAccessorTable
    reportBoosterNetworkFieldAccessorTable;
  static final Descriptors.Descriptor
    boosterDescriptor;
  static GeneratedMessage.FieldAccessorTable
    boosterFieldAccessorTable;
  static final Descriptors.Descriptor
    pocDescriptor;
  static GeneratedMessage.FieldAccessorTable
    pocFieldAccessorTable;
  static final Descriptors.Descriptor
    peerBoosterDescriptor;
  static GeneratedMessage.FieldAccessorTable
    peerBoosterFieldAccessorTable;
  static final Descriptors.Descriptor
    requestBoosterDynamicDescriptor;
  static GeneratedMessage.FieldAccessorTable
    requestBoosterDynamicFieldAccessorTable;
  static final Descriptors.Descriptor
    reportBoosterDynamicDescriptor;
  static GeneratedMessage.FieldAccessorTable
    reportBoosterDynamicFieldAccessorTable;
  static final Descriptors.Descriptor
    bucketDescriptor;
  static GeneratedMessage.FieldAccessorTable
    bucketFieldAccessorTable;
  static final Descriptors.Descriptor
    dynamicPeerBoosterDescriptor;
  static GeneratedMessage.FieldAccessorTable
    dynamicPeerBoosterFieldAccessorTable;
  static final Descriptors.Descriptor
    requestEventsDescriptor;
  static GeneratedMessage.FieldAccessorTable
    requestEventsFieldAccessorTable;
  static final Descriptors.Descriptor
    reportEventsDescriptor;
  static GeneratedMessage.FieldAccessorTable
    reportEventsFieldAccessorTable;
  static final Descriptors.Descriptor
    eventDescriptor;
  static GeneratedMessage.FieldAccessorTable
    eventFieldAccessorTable;
  static final Descriptors.Descriptor
    requestEndpointsDescriptor;
  static GeneratedMessage.FieldAccessorTable
    requestEndpointsFieldAccessorTable;
  static final Descriptors.Descriptor
    reportEndpointsDescriptor;
  static GeneratedMessage.FieldAccessorTable
    reportEndpointsFieldAccessorTable;
  static final Descriptors.Descriptor
    endpointDescriptor;
  static GeneratedMessage.FieldAccessorTable
    endpointFieldAccessorTable;
  static final Descriptors.Descriptor
    propertyDescriptor;
  static GeneratedMessage.FieldAccessorTable
    propertyFieldAccessorTable;
  static final Descriptors.Descriptor
    requestExecCmdDescriptor;
  static GeneratedMessage.FieldAccessorTable
    requestExecCmdFieldAccessorTable;
  static final Descriptors.Descriptor
    reportExecCmdDescriptor;
  static GeneratedMessage.FieldAccessorTable
    reportExecCmdFieldAccessorTable;
  static {
    // Top-level indices follow declaration order in the descriptor: 0 RequestBoosterNetwork
    // through 9 ReportExecCmd. Reordering or inserting a message in the descriptor without
    // updating these indices binds the wrong classes, and the mismatch shows only at runtime.
    requestBoosterNetworkDescriptor =
      getDescriptor().getMessageTypes().get(0);
    // The string array pairs each camel-case name, by position, with a field of the descriptor, in
    // declaration order. The table builds reflective accessor names from these, so "Everything"
    // leads to getEverything on RequestBoosterNetwork and setEverything on its Builder; a missing
    // method makes the table fail.
    requestBoosterNetworkFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        requestBoosterNetworkDescriptor,
        new java.lang.String[] { "Everything", },
        se.zalvivex.boostermanagement.protobuf.RequestBoosterNetwork.class,
        se.zalvivex.boostermanagement.protobuf.RequestBoosterNetwork.Builder.class);
    // Top-level lookups depend only on getDescriptor(), so their order against the nested lookups
    // does not matter. Only nested lookups need their parent bound first.
    reportBoosterNetworkDescriptor =
      getDescriptor().getMessageTypes().get(1);
    // "NextEventId" pairs with the first field and "Boosters" with the second. Swapping them would
    // bind each accessor to the other field's methods.
    reportBoosterNetworkFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        reportBoosterNetworkDescriptor,
        new java.lang.String[] { "NextEventId", "Boosters", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Builder.class);
    // Booster is nested index 0 of ReportBoosterNetwork. POC and PeerBooster are nested indices 0
    // and 1 of Booster, so their lookups depend on boosterDescriptor being set first.
    boosterDescriptor =
      reportBoosterNetworkDescriptor.getNestedTypes().get(0);
    // Booster has seventeen names, one per field. A field added to Booster in the descriptor needs
    // its name inserted at the matching position here, or every later name shifts onto the wrong
    // field.
    boosterFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        boosterDescriptor,
        new java.lang.String[] { "Name", "BoosterId", "InternalAddress", "ExternalAddress", "AllowedRanges", "DeniedRanges", "Admin", "Online", "OnlineSince", "SoftwareVersion", "LicenseInfo", "Timezone", "Peers", "Capabilities", "SecurityLevel", "IsChild", "AuthRole", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.Builder.class);
    pocDescriptor =
      boosterDescriptor.getNestedTypes().get(0);
    // The POC table is built against the nested POC and Builder classes inside Booster, matching
    // the nesting of pocDescriptor.
    pocFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        pocDescriptor,
        new java.lang.String[] { "Name", "Phone", "Email", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.POC.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.POC.Builder.class);
    // This PeerBooster belongs to ReportBoosterNetwork.Booster. ReportBoosterDynamic has its own
    // PeerBooster with different fields, held in dynamicPeerBoosterDescriptor.
    peerBoosterDescriptor =
      boosterDescriptor.getNestedTypes().get(1);
    // This table uses Name and Address. The dynamic PeerBooster's table uses entirely different
    // names, so binding a descriptor to the other PeerBooster's classes would fail the reflective
    // method lookups.
    peerBoosterFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        peerBoosterDescriptor,
        new java.lang.String[] { "Name", "Address", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.PeerBooster.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterNetwork.Booster.PeerBooster.Builder.class);
    // Index 2 follows RequestBoosterNetwork and ReportBoosterNetwork; the nested Booster types do
    // not count toward top-level indices.
    requestBoosterDynamicDescriptor =
      getDescriptor().getMessageTypes().get(2);
    // One name, BucketCount, so getBucketCount and setBucketCount are the reflected accessors.
    requestBoosterDynamicFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        requestBoosterDynamicDescriptor,
        new java.lang.String[] { "BucketCount", },
        se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic.class,
        se.zalvivex.boostermanagement.protobuf.RequestBoosterDynamic.Builder.class);
    // Index 3 is ReportBoosterDynamic, whose nested Bucket and PeerBooster are bound just below
    // through this descriptor.
    reportBoosterDynamicDescriptor =
      getDescriptor().getMessageTypes().get(3);
    // Eleven names, in field order. The four MeanBytesPerBucket names and BucketCount follow the
    // five list-like fields and Peers, and their positions must match the descriptor's field order
    // exactly.
    reportBoosterDynamicFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        reportBoosterDynamicDescriptor,
        new java.lang.String[] { "BoosterId", "IntIn", "IntOut", "ExtIn", "ExtOut", "Peers", "MeanBytesPerBucketIntIn", "MeanBytesPerBucketIntOut", "MeanBytesPerBucketExtIn", "MeanBytesPerBucketExtOut", "BucketCount", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.Builder.class);
    // Bucket is nested index 0 of ReportBoosterDynamic and is shared by IntIn, IntOut, ExtIn,
    // ExtOut and the In and Out lists of the dynamic PeerBooster.
    bucketDescriptor =
      reportBoosterDynamicDescriptor.getNestedTypes().get(0);
    // One table serves every Bucket message, whichever list in ReportBoosterDynamic or its
    // PeerBooster holds it, because all of them share bucketDescriptor.
    bucketFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        bucketDescriptor,
        new java.lang.String[] { "Total", "Count", "Max", "Min", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.Bucket.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.Bucket.Builder.class);
    // Nested index 1 of ReportBoosterDynamic, after Bucket; the name differs from
    // peerBoosterDescriptor only to tell the two PeerBooster types apart.
    dynamicPeerBoosterDescriptor =
      reportBoosterDynamicDescriptor.getNestedTypes().get(1);
    // Seven names, starting with PeerId. In and Out are the bucket lists of a single peer, reached
    // through the same Bucket classes bound above.
    dynamicPeerBoosterFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        dynamicPeerBoosterDescriptor,
        new java.lang.String[] { "PeerId", "LatencyMillis", "In", "Out", "MeanBytesPerBucketIn", "MeanBytesPerBucketOut", "SecurityProtocol", },
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.PeerBooster.class,
        se.zalvivex.boostermanagement.protobuf.ReportBoosterDynamic.PeerBooster.Builder.class);
    // Index 4; the message pairs FirstEvent and LastEvent in the table below.
    requestEventsDescriptor =
      getDescriptor().getMessageTypes().get(4);
    // Two names, so the table expects getFirstEvent and getLastEvent on RequestEvents and matching
    // setters on its Builder.
    requestEventsFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        requestEventsDescriptor,
        new java.lang.String[] { "FirstEvent", "LastEvent", },
        se.zalvivex.boostermanagement.protobuf.RequestEvents.class,
        se.zalvivex.boostermanagement.protobuf.RequestEvents.Builder.class);
    // Index 5; the table below has just Events, and the per-event fields live in the nested Event
    // table.
    reportEventsDescriptor =
      getDescriptor().getMessageTypes().get(5);
    reportEventsFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        reportEventsDescriptor,
        new java.lang.String[] { "Events", },
        se.zalvivex.boostermanagement.protobuf.ReportEvents.class,
        se.zalvivex.boostermanagement.protobuf.ReportEvents.Builder.class);
    // Event is nested index 0 of ReportEvents; its Level field uses the LogLevel enum nested
    // inside Event, which needs no accessor table of its own.
    eventDescriptor =
      reportEventsDescriptor.getNestedTypes().get(0);
    // Five names, with Level in second position. Reflective access to Level goes through the
    // generated enum type instead of a plain number.
    eventFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        eventDescriptor,
        new java.lang.String[] { "EventId", "Level", "Time", "Msg", "BoosterId", },
        se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.class,
        se.zalvivex.boostermanagement.protobuf.ReportEvents.Event.Builder.class);
    // Index 6. It shares the single name "Everything" with RequestBoosterNetwork but binds
    // different classes, so the two tables cannot be swapped or shared.
    requestEndpointsDescriptor =
      getDescriptor().getMessageTypes().get(6);
    requestEndpointsFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        requestEndpointsDescriptor,
        new java.lang.String[] { "Everything", },
        se.zalvivex.boostermanagement.protobuf.RequestEndpoints.class,
        se.zalvivex.boostermanagement.protobuf.RequestEndpoints.Builder.class);
    // Index 7; its only table entry, Endpoints, holds the nested Endpoint messages bound next.
    reportEndpointsDescriptor =
      getDescriptor().getMessageTypes().get(7);
    reportEndpointsFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        reportEndpointsDescriptor,
        new java.lang.String[] { "Endpoints", },
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.class,
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.Builder.class);
    // Endpoint is nested index 0 of ReportEndpoints, and Property is nested index 0 of Endpoint,
    // so this assignment must come before propertyDescriptor.
    endpointDescriptor =
      reportEndpointsDescriptor.getNestedTypes().get(0);
    // Eight names, with Properties last. They must track Endpoint's field order, from EndpointId
    // through ConnectedSince.
    endpointFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        endpointDescriptor,
        new java.lang.String[] { "EndpointId", "Protocol", "Type", "Name", "Description", "HomeAddress", "ConnectedSince", "Properties", },
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.Endpoint.class,
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.Endpoint.Builder.class);
    // Property is looked up through endpointDescriptor, so it resolves to the type nested in
    // Endpoint and not to any top-level message.
    propertyDescriptor =
      endpointDescriptor.getNestedTypes().get(0);
    // Two names, Key then Value, bound to the Property classes nested in ReportEndpoints.Endpoint.
    propertyFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        propertyDescriptor,
        new java.lang.String[] { "Key", "Value", },
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.Endpoint.Property.class,
        se.zalvivex.boostermanagement.protobuf.ReportEndpoints.Endpoint.Property.Builder.class);
    // Index 8; RequestExecCmd carries the single Cmd name in its table.
    requestExecCmdDescriptor =
      getDescriptor().getMessageTypes().get(8);
    requestExecCmdFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        requestExecCmdDescriptor,
        new java.lang.String[] { "Cmd", },
        se.zalvivex.boostermanagement.protobuf.RequestExecCmd.class,
        se.zalvivex.boostermanagement.protobuf.RequestExecCmd.Builder.class);
    // ReportExecCmd is the last top-level message, index 9; a message added to the descriptor
    // needs its own descriptor and table here.
    reportExecCmdDescriptor =
      getDescriptor().getMessageTypes().get(9);
    // The JVM finishes this class's initialization only after this last assignment. Other threads
    // that touch the class meanwhile wait on the class initialization lock, so no reader can
    // observe a table still unset.
    reportExecCmdFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
        reportExecCmdDescriptor,
        new java.lang.String[] { "Cmd", "Success", "Result", },
        se.zalvivex.boostermanagement.protobuf.ReportExecCmd.class,
        se.zalvivex.boostermanagement.protobuf.ReportExecCmd.Builder.class);
  }
}
