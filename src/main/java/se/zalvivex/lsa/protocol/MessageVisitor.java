/*
 * Callback interface with one visit overload per protocol message type, each receiving the message
 * together with a Marker; the overload taking a header key, a Marker value and a message type
 * string receives no message object.
 */
package se.zalvivex.lsa.protocol;

import se.zalvivex.lsa.message.Marker;

public interface MessageVisitor
{
  void visit(LeaseResponseGranted message, Marker marker);

  void visit(LeaseResponseDenied message, Marker marker);

  void visit(LeaseExpired message, Marker marker);

  void visit(String headerKey, Marker headerVal, String messageType);

  void visit(ReturnLease message, Marker marker);

  void visit(RenewLease message, Marker marker);

  void visit(RequestLease message, Marker marker);

  void visit(RefreshLease message, Marker marker);

  void visit(ModifyLease message, Marker marker);

  void visit(LeaseModified message, Marker marker);

  void visit(LeaseModificationDenied message, Marker marker);

  void visit(HelloMessage helloMessage, Marker message);

  void visit(HelloResponse helloResponse, Marker message);

  void visit(ErrorMessage errorMessage, Marker parsed);
}
