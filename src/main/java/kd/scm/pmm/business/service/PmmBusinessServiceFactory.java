/*
 * Static registry that maps each service interface to one shared implementation instance, filled
 * once when the class loads.
 */
package kd.scm.pmm.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.pmm.business.service.impl.GoodsInventoryServiceImpl;
import kd.scm.pmm.business.service.impl.MainPageConfigDomainServiceImpl;
import kd.scm.pmm.business.service.impl.PmmProductObtainServiceImpl;

/**
 * PMM 业务服务工厂
 *
 */
public class PmmBusinessServiceFactory {

    /**
     * Because it is filled at class load, every caller of serviceOf gets the same instance, and an
     * unregistered class yields null.
     */
    private static final Map<Class<?>, Object> serviceMap;

    private static final Map<Class<?>, Map<String, Object>> serviceMapWithKey;
    static {
        serviceMap = new ConcurrentHashMap<>();

        serviceMap.put(PmmProductObtainService.class, new PmmProductObtainServiceImpl());
        serviceMap.put(MainPageConfigDomainService.class, new MainPageConfigDomainServiceImpl());
        serviceMap.put(GoodsInventoryService.class, new GoodsInventoryServiceImpl());


        // Nothing is put into this map, so the keyed lookup returns null for any class and key.
        serviceMapWithKey = new ConcurrentHashMap<>();


    }

    @SuppressWarnings("unchecked")
    public static <T> T serviceOf(Class<T> serviceClass) {
        // The cast is unchecked and relies on each stored value implementing its key interface.
        return (T) serviceMap.get(serviceClass);
    }

    @SuppressWarnings("unchecked")
    public static <T> T serviceOf(Class<T> serviceClass, String key) {
        // getOrDefault supplies an empty map for an unknown class, so a miss yields null instead
        // of a NullPointerException.
        return (T) serviceMapWithKey.getOrDefault(serviceClass, new HashMap<>()).get(key);
    }
}
