package com.icbcplugins.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host framework's service registry (com.icbcplugins): one implementation per
 * interface, registered and looked up by its class.
 */
public class ServiceManager {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void resisterService(Class<T> cls, T service) {
        services.put(cls, service);
    }

    public static <T> T getService(Class<T> cls) {
        return cls.cast(services.get(cls));
    }
}
