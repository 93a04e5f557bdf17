package com.melrelio;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Services that modules share, looked up by their type. */
public final class ServiceRegistry {

    private final Map<Class<?>, Object> services = new HashMap<>();

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> Optional<T> get(Class<T> type) {
        return Optional.ofNullable(type.cast(services.get(type)));
    }
}
