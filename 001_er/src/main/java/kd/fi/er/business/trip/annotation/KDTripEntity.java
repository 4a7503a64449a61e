/*
 * Runtime annotation on a type whose name holds the form identifier of the bill entity a trip
 * model maps to.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 商旅集成模型对应的单据实体标识
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KDTripEntity {

    String name() default "";
}
