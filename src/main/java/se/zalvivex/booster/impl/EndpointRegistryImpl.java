/*
 * Stores endpoints in two maps under one lock: byId maps each id to its EndpointInfoImpl, and
 * idByGuid maps a guid to the id most recently registered for it. Registration adds to both maps;
 * removal by guid goes through idByGuid, while removal by id clears the guid entry only when it
 * still points at that id. Address-based operations scan every entry and either remove the matches
 * or reset their address in place.
 */
package se.zalvivex.booster.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;

public final class EndpointRegistryImpl implements EndpointRegistry {

  private static final Logger logger = Logger.getLogger(EndpointRegistry.class.getName());

  /**
   * A new String instance rather than the shared literal, so no other code can end up holding a
   * lock on the same object.
   */
  private final Object semaphore = new String("Registration table semaphore");
  private final Map<Integer, EndpointInfoImpl> byId = new HashMap<Integer, EndpointInfoImpl>();
  private final Map<String, Integer> idByGuid = new HashMap<String, Integer>();
  private final AtomicInteger idCounter = new AtomicInteger(1);

  @Override
  public void register(int id, EndpointInfoImpl info, boolean vnode) {
    synchronized (semaphore) {
      boolean registered = byId.containsKey(id);
      if (registered && vnode) {
          EndpointInfoImpl existing = byId.get(id);
          existing.setAddress(info.getAddress());
          existing.setHopCount(info.getHopCount());
      } else if (registered) {
        EndpointInfoImpl existing = byId.get(id);
        logger.warning("Registration already exists for " + BoosterConfig.formatEndpointId(id) + " to " + existing);
      } else {
        byId.put(id, info);
        // Overwrites any earlier id for this guid, so the guid then resolves to the new id while
        // the older id stays in byId.
        idByGuid.put(info.getGuid(), id);
      }
    }
  }

  @Override
  public EndpointInfoImpl unregisterByGuid(String guid) {
    synchronized (semaphore) {
      if (!idByGuid.containsKey(guid)) {
        logger.warning("Cannot unregister " + guid);
        return null;
      }
      // Drops only the id this guid currently maps to; an older id registered under the same guid
      // stays in byId.
      int id = idByGuid.remove(guid);
      EndpointInfoImpl endpoint = byId.remove(id);
      logger.info("Removed registration for " + endpoint.getNickname() + " " + BoosterConfig.formatEndpointId(id) + " " + guid);
      return endpoint;
    }
  }

  @Override
  public EndpointInfoImpl unregisterById(int id) {
    synchronized (semaphore) {
      if (!byId.containsKey(id)) {
        logger.warning("Cannot unregister " + BoosterConfig.formatEndpointId(id));
        return null;
      }
      EndpointInfoImpl info = byId.remove(id);
      // Leaves the guid entry alone when it already points at a later id registered for the same
      // guid.
      if (Integer.valueOf(id).equals(idByGuid.get(info.getGuid()))) {
        idByGuid.remove(info.getGuid());
      }
      logger.info("Removed registration for " + info.getNickname() + " " + BoosterConfig.formatEndpointId(id));
      return info;
    }
  }

  @Override
  public Collection<EndpointInfoImpl> getAll() {
    synchronized (semaphore) {
      // Copies the values under the lock, so callers iterate a snapshot that later registrations
      // cannot change.
      return Collections.unmodifiableList(new ArrayList<EndpointInfoImpl>(byId.values()));
    }
  }

  @Override
  public EndpointInfoImpl findByNickname(String nickName) {
    synchronized (semaphore) {
      for (EndpointInfoImpl info : byId.values()) {
        if (nickName.equals(info.getNickname())) {
          return info;
        }
      }
      return null;
    }
  }

  @Override
  public boolean isNicknameFree(String nickName, int boosterId) {
    synchronized (semaphore) {
      for (EndpointInfoImpl info : byId.values()) {
        // A nickname counts as taken only when an endpoint with that nickname has an id whose
        // BoosterConfig.getBoosterPart equals boosterId; the same nickname under another part is
        // allowed.
        if (BoosterConfig.getBoosterPart(info.getId()) == boosterId && nickName.equals(info.getNickname())) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public EndpointInfoImpl findByGuidInfo(String guid) {
    synchronized (semaphore) {
      Integer id = idByGuid.get(guid);
      if (id != null) {
        return byId.get(id);
      }
      return null;
    }
  }

  @Override
  public Integer idForGuid(String guid) {
    synchronized (semaphore) {
      return idByGuid.get(guid);
    }
  }

  @Override
  public void clear() {
    synchronized (semaphore) {
      byId.clear();
      idByGuid.clear();
    }
  }

  @Override
  public EndpointInfoImpl findById(Integer id) {
    synchronized (semaphore) {
      return byId.get(id);
    }
  }

  @Override
  public Set<EndpointInfoImpl> unregisterByAddress(VNodeAddress address) {
    synchronized (semaphore) {
      Collection<EndpointInfoImpl> values = byId.values();
      Set<EndpointInfoImpl> unregistered = new HashSet<EndpointInfoImpl>();
      for (EndpointInfoImpl info : values) {
        // Collects the matches first and removes them afterwards, since removing from a HashMap
        // while iterating its values view would throw ConcurrentModificationException.
        if (info.getAddress().equals(address)) {
          unregistered.add(info);
        }
      }
      for (EndpointInfo info : unregistered) {
        // unregisterByGuid takes the same lock again, which synchronized allows because it is
        // reentrant.
        unregisterByGuid(info.getGuid());
      }
      return unregistered;
    }
  }

  @Override
  public Set<EndpointInfoImpl> clearAddress(VNodeAddress address) {
    synchronized (semaphore) {
      Collection<EndpointInfoImpl> values = byId.values();
      Set<EndpointInfoImpl> previous = new HashSet<EndpointInfoImpl>();
      for (EndpointInfoImpl info : values) {
        if (info.getAddress().equals(address)) {
          previous.add(info);
          info.setAddress(VNodeAddress.NO_ADDRESS);
        }
      }
      return previous;
    }
  }

  @Override
  public Set<EndpointInfoImpl> unregisterAll(Collection<? extends EndpointInfo> endpoints) {
    synchronized (semaphore) {
      Set<EndpointInfoImpl> unregistered = new HashSet<EndpointInfoImpl>();
      for (EndpointInfo info : endpoints) {
        unregistered.add(unregisterByGuid(info.getGuid()));
      }
      return unregistered;
    }
  }

}
