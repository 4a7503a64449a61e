/*
 * Base class for trip bill models. It holds the bill form id that subclasses set. validate walks
 * the class hierarchy by reflection and records a message for each mustInput field that is empty.
 */
package kd.fi.er.business.trip.model;

import java.lang.reflect.Field;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.service.validate.Validate;

/**
 * 商旅集成单据模型基类：持有对应的单据标识，按 KDTripField 的 mustInput 做必录校验
 */
public abstract class ExtPropModel {

    private static final Log logger = LogFactory.getLog(ExtPropModel.class);

    /**
     * 对应的单据标识
     */
    protected String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * 必录校验：标记 mustInput 的字段为空(或空白文本)时校验不通过，提示取 alias，没有 alias 时取字段名
     */
    public Validate validate() {
        Validate validate = new Validate();
        // Walks from the concrete class up to Object, so fields declared in superclasses are
        // checked too.
        for (Class<?> clazz = this.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                KDTripField annotation = field.getAnnotation(KDTripField.class);
                if (annotation == null || !annotation.mustInput()) {
                    continue;
                }
                Object value = null;
                try {
                    field.setAccessible(true);
                    value = field.get(this);
                } catch (IllegalAccessException e) {
                    logger.error("商旅集成,必录校验取值失败:" + field.getName(), e);
                }
                // Whitespace-only text counts as empty: "  " fails, while 0 or false pass.
                if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
                    String name = annotation.alias().isEmpty() ? field.getName() : annotation.alias().trim();
                    validate.result.success = false;
                    // Messages are appended, so all missing fields are reported together in one
                    // string.
                    validate.result.message.append(ResManager.loadKDString("%s不能为空 |", "ExtPropModel_0",
                            "fi-er-business", new Object[]{name}));
                }
            }
        }
        return validate;
    }
}
