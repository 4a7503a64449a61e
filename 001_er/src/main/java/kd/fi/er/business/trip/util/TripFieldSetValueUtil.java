/*
 * Copies a model object's instance fields onto a DynamicObject by reflection, walking the model
 * class and then its superclasses. Each field maps to a property, either the annotation's name or
 * the lower-cased field name, and toPropValue adapts the value before it is set. The class holds
 * no per-call state, so one shared instance serves every caller.
 */
package kd.fi.er.business.trip.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.annotation.KDTripField;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成模型赋值：把模型字段按字段名(小写)赋值到单据同名属性上
 * 标记 ignore 的字段不赋值；KDTripField 指定 name 时按 name 赋值；空值不覆盖单据已有值
 */
public class TripFieldSetValueUtil {

    private static final Log logger = LogFactory.getLog(TripFieldSetValueUtil.class);

    private static final TripFieldSetValueUtil instance = new TripFieldSetValueUtil();

    private TripFieldSetValueUtil() {
    }

    public static TripFieldSetValueUtil getInstance() {
        return instance;
    }

    /**
     * 从模型类逐级向上处理到父类，子类字段优先
     */
    public void HandleAllClassField(DynamicObject dynamicObject, Object model, Class<?> modelClass) {
        Set<String> handled = new HashSet<>();
        // Stops at Object or when no superclass is left; a null modelClass processes nothing.
        for (Class<?> clazz = modelClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                KDTripField annotation = field.getAnnotation(KDTripField.class);
                if (annotation != null && annotation.ignore()) {
                    continue;
                }
                String propName = annotation != null && StringUtils.isNotEmpty(annotation.name())
                        ? annotation.name() : field.getName().toLowerCase();
                // The set records names already taken, so a superclass field that maps to a name a
                // subclass field used is skipped. Names the entity does not have are skipped too.
                if (!handled.add(propName) || !dynamicObject.containsProperty(propName)) {
                    continue;
                }
                // A failing field is logged, and the loop goes on with the next field.
                try {
                    field.setAccessible(true);
                    Object value = toPropValue(dynamicObject, propName, field.get(model));
                    // A null result leaves the existing property value as it is.
                    if (value != null) {
                        dynamicObject.set(propName, value);
                    }
                } catch (Exception e) {
                    logger.error("商旅集成,模型字段赋值失败:" + propName, e);
                }
            }
        }
    }

    private static Object toPropValue(DynamicObject dynamicObject, String propName, Object value) throws Exception {
        // The enum must have a public getKey method; otherwise getMethod throws
        // NoSuchMethodException, which the caller logs.
        if (value instanceof Enum) {
            // 枚举取其编码
            Method getKey = value.getClass().getMethod("getKey");
            return getKey.invoke(value);
        }
        if (value instanceof String) {
            IDataEntityProperty property = dynamicObject.getDynamicObjectType().getProperty(propName);
            if (property instanceof BasedataProp) {
                // 基础资料字段的文本值为主键
                String pk = ((String) value).trim();
                // Example: " 123 " becomes 123L, while "abc", "-5" or blank text gives null, so
                // the property keeps its value. Text for a property that is not basedata is set as
                // it is.
                return StringUtils.isNumeric(pk) && !pk.isEmpty() ? Long.valueOf(pk) : null;
            }
        }
        return value;
    }
}
