package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * marking annotation to verify that annotated code block is a part of read-only transactions i.e. do not modify client owned state
 *
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ReadOnlyTransactionGuard {

    // Interface fields are implicitly public static final, so this is one shared per-thread flag;
    // each thread starts false, and a pooled thread keeps any true left behind.
    static ThreadLocal<Boolean> READ_ONLY_MARKER = ThreadLocal.withInitial(() -> false);
}
