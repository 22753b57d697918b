/*
 * Builds the protobuf file descriptor for base.proto once, when the class loads, from a serialized
 * string. It then exposes the descriptors and field-accessor tables that Hello, HelloResponse and
 * Error return from their descriptor methods. The static block must stay above the descriptor
 * fields, because Java runs static initializers in textual order and those fields call
 * getDescriptor(). Message types are fetched by position 0, 1 and 2, so each index must match that
 * message's place in the serialized descriptor.
 */
package se.zalvivex.baseprotocol.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

public final class Base {
  private Base() {}
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized descriptor is handed unchanged to the protobuf runtime, which parses it into
    // a FileDescriptor.
    String descriptorData =
      "\n\nbase.proto\"\035\n\005Hello\022\024\n\014capabilities\030\001 \003(\t\"" +
      "%\n\rHelloResponse\022\024\n\014capabilities\030\001 \003(\t\"?\n" +
      "\005Error\022 \n\030unsupported_message_code\030\001 \001(\005" +
      "\022\024\n\014capabilities\030\002 \003(\tB$\n\036se.pitch.baseprotocol.protobufH\001P\001";
    try {
      // The empty dependency array means no other descriptor files are needed. The callback stores
      // the built root in descriptor, and returning null tells the runtime there are no extensions
      // to register.
      Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
          new Descriptors.FileDescriptor[] {
          },
          new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public com.google.protobuf.ExtensionRegistry assignDescriptors(
                Descriptors.FileDescriptor root) {
              descriptor = root;
              return null;
            }
          });
    } catch (Exception e) {
      // A parse failure becomes unchecked, so loading Base fails and every class that reads these
      // fields fails with it.
      throw new RuntimeException(
        "Failed to parse protocol buffer descriptor for \"base.proto\".", e);
    }
  }

  static final Descriptors.Descriptor helloDescriptor =
    getDescriptor().getMessageTypes().get(0);
  /**
   * The name strings are matched by reflection against accessor methods on the message and
   * builder, so "Capabilities" must correspond to getCapabilitiesList, addCapabilities and so on.
   */
  static
    GeneratedMessage.FieldAccessorTable helloFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
          helloDescriptor,
          new String[] { "Capabilities", },
          Hello.class,
          Hello.Builder.class);
  static final Descriptors.Descriptor helloResponseDescriptor =
    getDescriptor().getMessageTypes().get(1);
  static
    GeneratedMessage.FieldAccessorTable helloResponseFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
          helloResponseDescriptor,
          new String[] { "Capabilities", },
          HelloResponse.class,
          HelloResponse.Builder.class);
  static final Descriptors.Descriptor errorDescriptor =
    getDescriptor().getMessageTypes().get(2);
  static
    GeneratedMessage.FieldAccessorTable errorFieldAccessorTable =
      new GeneratedMessage.FieldAccessorTable(
          errorDescriptor,
          new String[] { "UnsupportedMessageCode", "Capabilities", },
          Error.class,
          Error.Builder.class);

}
