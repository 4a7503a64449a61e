/*
 * Runtime annotation on fields, read by reflection: ExtPropModel.validate reports each mustInput
 * field that is empty and uses alias, or the field name when alias is empty, in the message.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 商旅集成模型字段注解
 * ignore: 不按字段名赋值到单据; mustInput: 必录校验; alias: 必录提示名称或单据字段;
 * name: 单据字段标识(优先于alias); orderUpdateCol: 订单更新字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KDTripField {

    boolean ignore() default false;

    boolean mustInput() default false;

    String alias() default "";

    String name() default "";

    boolean orderUpdateCol() default false;
}
