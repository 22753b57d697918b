package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Set;

import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;

public interface EndpointRegistry {

  /**
   * When replace is true and the id exists, the existing entry's address and hop count are updated
   * in place. Otherwise an existing entry is kept and the new info ignored.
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

  /**
   * Sets matching entries' address to NO_ADDRESS but keeps them registered, unlike
   * unregisterByAddress.
   */
  Set<EndpointInfoImpl> clearAddress(VNodeAddress connectionAddress);

  boolean isNicknameFree(String name, int boosterPart);
}
