/*
 * Hands out one cached instance per requested class from a static map, all under a single lock.
 * For the seven invoice-cloud interfaces in the registry set, each request reads the enabled
 * provider record, finds the implementation class configured for that interface and creates it
 * only when the cached object is missing or of another class. Any other class gets a fresh
 * reflective instance on every request, which replaces the previous one in the map.
 * clearInvoiceServiceBean drops only the interface entries, so the next request for each one
 * reloads it from configuration.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceFactory {

    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);

    /**
     * Keyed by the requested class; for a registered interface the value is the configured
     * implementation object.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * Guards both maps, so a clear cannot run between the put and get of a request.
     */
    private static Object lock = new Object();

    /**
     * Interfaces whose implementation comes from provider configuration rather than from the class
     * itself.
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
        invoiceServiceInterfaces.add(InvoiceServiceForPC.class);
        invoiceServiceInterfaces.add(InvoiceServiceForMob.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceEntryService.class);
        invoiceServiceInterfaces.add(IAfterCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterProcessExtService.class);
        invoiceServiceInterfaces.add(IBeforeCreateExpenseItemEntryService.class);
    }

    /**
     * Throwing here also blocks creation through reflection.
     */
    private InvoiceServiceFactory() {
        throw new RuntimeException("factory couldn't be instanced...");
    }

    public static <T> T getSingletonService(Class<T> clazz) {
        Object o;
        synchronized (lock) {

            // Membership decides the source: configuration for listed interfaces, the class's own
            // no-argument constructor otherwise.
            if (invoiceServiceInterfaces.contains(clazz)) {
                try {
                    // 按服务商配置加载发票云服务
                    updateServiceFromConfig(clazz);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    logger.error(e);
                    // Checked reflection failures surface as a business exception carrying the
                    // original message.
                    throw new KDBizException(e.getMessage());
                }
            } else {
                try {
                    // Runs on every call, so a non-interface class gets a new instance each time
                    // and the earlier one is discarded.
                    services.put(clazz, clazz.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }

            // Returns null when configuration has no entry for a listed interface, because the
            // update step removed or never added it.
            o = services.get(clazz);
        }
        return (T) o;
    }

    public static void clearInvoiceServiceBean() {
        synchronized (lock) {
            invoiceServiceInterfaces.forEach(inter -> {
                services.remove(inter);
            });
        }
    }

    private static void updateServiceFromConfig(Class clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 读取服务商配置
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        if (serviceDOFromCache != null && serviceDOFromCache.size() == 1) {
            DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
            DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
            // Maps service interface name to implementation class name; two entries with the same
            // service name make toMap throw IllegalStateException.
            Map<String, String> serviceMap = (Map)serviceEntrys.stream().collect(Collectors.toMap(
                    serviceEntry -> serviceEntry.getString("servicename"),
                    serviceEntry -> serviceEntry.getString("serviceclass"))
            );
            // Evicts a cached instance whose interface is no longer configured, e.g.
            // InvoiceServiceForMob missing from the entries leaves the map without it.
            if (!serviceMap.containsKey(clazz.getName()) && services.containsKey(clazz)) {
                services.remove(clazz);
            }
            for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
                if(StringUtils.isBlank(entry.getKey())) {
                    continue;
                }
                if(StringUtils.equals(clazz.getName(), entry.getKey())) {
                    // The key equals clazz's name, so this resolves the same interface used as the
                    // map key.
                    Class<?> serviceInterfaceClass = Class.forName(entry.getKey());

                    // 指定服务已加载,跳过重载
                    if(services.containsKey(serviceInterfaceClass) &&
                            StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(),entry.getValue())) {
                        continue;
                    }

                    String implClassName = entry.getValue();
                    // An empty implementation name leaves the map as it is.
                    if (StringUtils.isNotEmpty(implClassName)) {
                        services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
                    }
                }

            }
        }
        else {
            // Raised for zero or several enabled providers; a null lookup result is reported as a
            // count of 0.
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s",
                    "InvoiceServiceFactory_2", "fi-er-business",
                    new Object[0]), (serviceDOFromCache == null) ? 0 : serviceDOFromCache.size()));
        }
    }

    /**
     * Looks up the configured implementation Class for clazz without creating or caching it;
     * returns null when no entry matches or the matching entry's class name is empty.
     */
    private static Class updateServiceFromConfigNew(Class clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 读取服务商配置
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        if (serviceDOFromCache != null && serviceDOFromCache.size() == 1) {
            DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
            DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
            Map<String, String> serviceMap = (Map)serviceEntrys.stream().collect(Collectors.toMap(
                    serviceEntry -> serviceEntry.getString("servicename"),
                    serviceEntry -> serviceEntry.getString("serviceclass"))
            );

            for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
                if(StringUtils.isBlank(entry.getKey())) {
                    continue;
                }
                if(clazz.getName().equals(entry.getKey())) {
                    Class<?> serviceInterfaceClass = null;
                    String implClassName = entry.getValue();
                    if (StringUtils.isNotEmpty(implClassName)) {
                        serviceInterfaceClass = Class.forName(entry.getValue());
                    }
                    return serviceInterfaceClass;
                }
            }
        }
        else {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s",
                    "InvoiceServiceFactory_2", "fi-er-business",
                    new Object[0]), (serviceDOFromCache == null) ? 0 : serviceDOFromCache.size()));
        }
        return null;
    }

}
