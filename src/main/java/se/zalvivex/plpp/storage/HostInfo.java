/*
 * Holds one host id string, fixed at construction.
 */
package se.zalvivex.plpp.storage;

public class HostInfo {
  final public String hostId;

  public HostInfo(String hostId) {
    this.hostId = hostId;
  }
}
