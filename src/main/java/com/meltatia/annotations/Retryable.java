/*
 * Runtime-retained, inherited marker for types, methods and other annotations, carrying one string
 * attribute, config, that reflective readers of the annotation can query.
 */
package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * idempotency guarantee + retry at the client side
 *
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Retryable {

    String config() default "";
}
