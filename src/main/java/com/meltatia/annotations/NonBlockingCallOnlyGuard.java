package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * marking annotation to verify that annotated code block contains is a non-blocking call only
 *
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface NonBlockingCallOnlyGuard {

    // Interface fields are implicitly public static final, so this is one shared per-thread flag;
    // each thread starts false, and a pooled thread keeps any true left behind.
    static ThreadLocal<Boolean> NON_BLOCKING_CALL_ONLY_MARKER = ThreadLocal.withInitial(() -> false);
}
