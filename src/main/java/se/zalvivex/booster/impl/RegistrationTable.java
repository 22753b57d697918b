/*
 * Keeps registered endpoints in two maps, id to endpoint and guid to id, which are updated
 * together under one private lock. Several find methods remove what they find: findByName,
 * findById, findByAddress and findByEndpoints take registrations out of both maps.
 * findAllByAddress keeps its matches registered but blanks their addresses. The other lookups and
 * getAll only read, and getAll returns a snapshot that stays valid after the lock is released.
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

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;

/**
 * Class that keeps a list of currently registered simulated federates.
 *
 */
@ThreadSafe
public final class RegistrationTable implements BoosterRegistry {
    public RegistrationTable() {
        new AtomicInteger(1);
    }

    private static final Logger log = Logger.getLogger(BoosterRegistry.class.getName());

    /**
     * A distinct String object rather than a literal, so no other code holding the interned string
     * can lock the same monitor.
     */
    private final Object _semaphore = new String("Registration table semaphore");

    @GuardedBy("_semaphore")
    private final Map<Integer, RegisteredEndpoint> _id2RegFedMap = new HashMap<Integer, RegisteredEndpoint>();
    /**
     * Guid to id; written and cleared together with _id2RegFedMap.
     */
    @GuardedBy("_semaphore")
    private final Map<String, Integer> _name2IdMap = new HashMap<String, Integer>();

    @Override
    public void register(int id, final RegisteredEndpoint regFed, boolean replace) {
        synchronized (_semaphore) {
            boolean alreadyRegistered = _id2RegFedMap.containsKey(id);
            if (alreadyRegistered && replace) {
                RegisteredEndpoint previousRegisteredFederate = _id2RegFedMap.get(id);
                previousRegisteredFederate.setAddress(regFed.getAddress());
                previousRegisteredFederate.setHopCount(regFed.getHopCount());
            } else if (alreadyRegistered) {
                RegisteredEndpoint previousRegisteredFederate = _id2RegFedMap.get(id);
                log.warning("Registration already exists for " + BoosterConfig.formatEndpointId(id) + " to " + previousRegisteredFederate);
            } else {
                _id2RegFedMap.put(id, regFed);
                _name2IdMap.put(regFed.getGuid(), id);
            }
        }
    }

    @Override
    @Nullable
    public RegisteredEndpoint findByName(final String guid) {
        synchronized (_semaphore) {
            RegisteredEndpoint registeredEndpoint;
            if (!_name2IdMap.containsKey(guid)) {
                log.warning("Cannot unregister " + guid);
                return null;
            } else {
                int regId = _name2IdMap.remove(guid);
                registeredEndpoint = _id2RegFedMap.remove(regId);
                log.info("Removed registration for " + registeredEndpoint.getNickname() + " " + BoosterConfig.formatEndpointId(regId) + " " + guid);
            }
            return registeredEndpoint;
        }
    }

    @Override
    @Nullable
    public RegisteredEndpoint findById(final int id) {
        synchronized (_semaphore) {
            RegisteredEndpoint registeredEndpoint;
            if (!_id2RegFedMap.containsKey(id)) {
                log.warning("Cannot unregister " + BoosterConfig.formatEndpointId(id));
                return null;
            } else {
                registeredEndpoint = _id2RegFedMap.remove(id);
                _name2IdMap.remove(registeredEndpoint.getGuid());
                log.info("Removed registration for " + registeredEndpoint.getNickname() + " " + BoosterConfig.formatEndpointId(id));
            }
            return registeredEndpoint;
        }
    }

    @Override
    public Collection<RegisteredEndpoint> getAll() {
        synchronized (_semaphore) {
            // Copies the values under the lock, so callers can iterate the result while other
            // threads change the table.
            return Collections.unmodifiableList(new ArrayList<RegisteredEndpoint>(_id2RegFedMap.values()));
        }
    }

    @Override
    @Nullable
    public RegisteredEndpoint findByLabel(@NonNls String label) {
        synchronized (_semaphore) {
            // Linear scan by nickname; when nicknames repeat, which match is returned depends on
            // HashMap iteration order.
            for (RegisteredEndpoint regFed : _id2RegFedMap.values()) {
                String fedLabel = regFed.getNickname();
                if (label.equals(fedLabel)) {
                    return regFed;
                }
            }
            return null;
        }
    }

    @Override
    public boolean isNameInUse(@NonNls String fedname, int regionId) {
        synchronized (_semaphore) {
            for (RegisteredEndpoint regFed : _id2RegFedMap.values()) {
                // A match needs both the same nickname and the same part of the id as extracted by
                // BoosterConfig.getBoosterPart.
                int regionPart = BoosterConfig.getBoosterPart(regFed.getId());
                if (regionId == regionPart && fedname.equals(regFed.getNickname())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    @Nullable
    public RegisteredEndpoint findByHost(String hostname) {
        synchronized (_semaphore) {
            // Looks the argument up among the guid keys and only reads; nothing is removed.
            final Integer id = _name2IdMap.get(hostname);
            if (id != null) {
                return _id2RegFedMap.get(id);
            } else {
                return null;
            }
        }
    }

    @Override
    @Nullable
    public Integer findIdByName(String name) {
        synchronized (_semaphore) {
            return _name2IdMap.get(name);
        }
    }

    @Override
    public void clear() {
        synchronized (_semaphore) {
            _id2RegFedMap.clear();
            _name2IdMap.clear();
        }
    }

    @Override
    @Nullable
    public RegisteredEndpoint findByBoosterId(Integer id) {
        synchronized (_semaphore) {
            // A null or unknown id returns null.
            return _id2RegFedMap.get(id);
        }
    }

    @Override
    public Set<RegisteredEndpoint> findByAddress(VNodeAddress address) {
        synchronized (_semaphore) {
            // Matches are gathered first and removed afterwards, because removing through
            // findByName while iterating values() would throw ConcurrentModificationException.
            Collection<RegisteredEndpoint> endpoints = _id2RegFedMap.values();
            Set<RegisteredEndpoint> foundEndpoints = new HashSet<RegisteredEndpoint>();
            for (RegisteredEndpoint endpoint : endpoints) {
                VNodeAddress endpointAddress = endpoint.getAddress();
                if (endpointAddress.equals(address)) foundEndpoints.add(endpoint);
            }

            for (RegisteredEndpoint foundEndpoint : foundEndpoints) {
                // findByName takes the same lock already held here, which Java monitors allow.
                findByName(foundEndpoint.getGuid());
            }


            // The returned endpoints are no longer registered.
            return foundEndpoints;
        }
    }


    @Override
    public Set<RegisteredEndpoint> findAllByAddress(VNodeAddress address) {
        synchronized (_semaphore) {
            Collection<RegisteredEndpoint> endpoints = _id2RegFedMap.values();
            Set<RegisteredEndpoint> foundEndpoints = new HashSet<RegisteredEndpoint>();
            for (RegisteredEndpoint endpoint : endpoints) {
                VNodeAddress endpointAddress = endpoint.getAddress();
                if (endpointAddress.equals(address)) {
                    foundEndpoints.add(endpoint);
                    // Matching endpoints stay registered, but their address is set to NO_ADDRESS
                    // on the stored objects themselves, so the returned set already shows
                    // NO_ADDRESS.
                    endpoint.setAddress(VNodeAddress.NO_ADDRESS);
                }
            }


            return foundEndpoints;
        }
    }

    @Override
    public Set<RegisteredEndpoint> findByEndpoints(Collection<? extends EndpointInfo> endpoints) {
        synchronized (_semaphore) {
            Set<RegisteredEndpoint> found = new HashSet<RegisteredEndpoint>();
            for (EndpointInfo endpoint : endpoints) {
                // Removes each endpoint by guid. For an unknown guid findByName returns null, and
                // that null is added to the set, at most once.
                RegisteredEndpoint foundEndpoint = findByName(endpoint.getGuid());
                found.add(foundEndpoint);
            }
            return found;
        }
    }

}
