// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mservice.form.FormService;
import kd.bos.service.metadata.MetadataService;
import standin.Log;
import standin.Numbers;

/** The platform's services by type: forms, metadata, numbering, the operation log. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(FormService.class, new FormService());
        SERVICES.put(MetadataService.class, new MetadataService());
        // The numbering service here ignores the bill and the organisation and draws the next
        // number from the entity name alone, while the platform's service applies the code rule
        // configured for the entity.
        SERVICES.put(ICodeRuleService.class, new ICodeRuleService() {
            public CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
                return new CodeRuleInfo(entityName);
            }

            public String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
                return Numbers.next(rule.getEntityName());
            }
        });
        // The operation log service here writes each entry as a text line through standin.Log
        // instead of storing it in the platform's operation log.
        SERVICES.put(ILogService.class, (ILogService) logs -> {
            for (AppLogInfo l : logs) {
                Log.line("oplog", l.toString());
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
