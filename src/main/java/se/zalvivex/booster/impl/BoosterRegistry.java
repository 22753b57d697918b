/*
 * Lookup contract for registered endpoints, keyed by integer id and searchable by name, label,
 * host, booster id, address or a collection of endpoints. Single lookups return one
 * RegisteredEndpoint, while address and endpoint lookups return sets. register stores an entry
 * under an id with a replace flag, and clear empties the table.
 */
package se.zalvivex.booster.impl;

import java.util.Collection;
import java.util.Set;

import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.types.VNodeAddress;

/**
 * The table of registered endpoints that 003's RegistrationTable implements.
 */
public interface BoosterRegistry {

    void register(int id, RegisteredEndpoint regFed, boolean replace);

    RegisteredEndpoint findByName(String guid);

    RegisteredEndpoint findById(int id);

    Collection<RegisteredEndpoint> getAll();

    RegisteredEndpoint findByLabel(String label);

    boolean isNameInUse(String fedname, int regionId);

    RegisteredEndpoint findByHost(String hostname);

    Integer findIdByName(String name);

    void clear();

    RegisteredEndpoint findByBoosterId(Integer id);

    Set<RegisteredEndpoint> findByAddress(VNodeAddress address);

    Set<RegisteredEndpoint> findAllByAddress(VNodeAddress address);

    Set<RegisteredEndpoint> findByEndpoints(Collection<? extends EndpointInfo> endpoints);
}
