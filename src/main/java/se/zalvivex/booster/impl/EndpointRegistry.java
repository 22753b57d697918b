/*
 * Defines a registry of EndpointInfoImpl records keyed by integer id, with lookups by guid and
 * nickname and bulk removal by address or by a collection of endpoints. Every default method
 * forwards to one abstract method under a second name, so an implementation supplies only the
 * abstract methods.
 */
package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Set;

import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;

public interface EndpointRegistry {

  /**
   * In EndpointRegistryImpl, replace set to true updates the address and hop count of an entry
   * already at this id; false leaves that entry and logs a warning.
   */
  void register(int id, EndpointInfoImpl info, boolean replace);

  EndpointInfoImpl unregisterByGuid(String guid);

  EndpointInfoImpl unregisterById(int id);

  Set<EndpointInfoImpl> unregisterByAddress(VNodeAddress address);

  Set<EndpointInfoImpl> unregisterAll(Collection<? extends EndpointInfo> endpoints);

  Collection<EndpointInfoImpl> getAll();

  EndpointInfoImpl findByNickname(String nickname);

  EndpointInfoImpl findByGuidInfo(String guid);

  Integer idForGuid(String guid);

  EndpointInfoImpl findById(Integer id);

  void clear();

  Set<EndpointInfoImpl> clearAddress(VNodeAddress connectionAddress);

  boolean isNicknameFree(String name, int boosterPart);

  // The names the booster node (001) calls its endpoint tables by.

  default void put(int id, EndpointInfoImpl info, boolean replace) {
    register(id, info, replace);
  }

  default EndpointInfoImpl get(Integer id) {
    return findById(id);
  }

  default EndpointInfoImpl remove(int id) {
    return unregisterById(id);
  }

  default EndpointInfoImpl findByGuid(String guid) {
    return findByGuidInfo(guid);
  }

  default EndpointInfoImpl findByName(String name) {
    return findByNickname(name);
  }

  default boolean isNameAvailable(String name, int boosterPart) {
    return isNicknameFree(name, boosterPart);
  }

  default Set<EndpointInfoImpl> removeAll(Collection<? extends EndpointInfo> endpoints) {
    return unregisterAll(endpoints);
  }

  default Set<EndpointInfoImpl> removeByAddress(VNodeAddress address) {
    return unregisterByAddress(address);
  }

  /**
   * Forwards to clearAddress, which in EndpointRegistryImpl keeps the entries and only resets
   * their address to NO_ADDRESS.
   */
  default Set<EndpointInfoImpl> removeRoutedVia(VNodeAddress address) {
    return clearAddress(address);
  }
}
