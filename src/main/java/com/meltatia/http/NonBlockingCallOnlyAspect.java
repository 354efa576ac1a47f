package com.meltatia.http;

import static com.meltatia.annotations.NonBlockingCallOnlyGuard.NON_BLOCKING_CALL_ONLY_MARKER;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Marks the calling thread as non-blocking while a method or class annotated with
 * NonBlockingCallOnlyGuard runs, and restores the earlier mark after it, also when it throws.
 */
@Aspect
public class NonBlockingCallOnlyAspect {

	@Around("@within(com.meltatia.annotations.NonBlockingCallOnlyGuard)")
	public Object guardClass(ProceedingJoinPoint pjp) throws Throwable {
		return perform(pjp);
	}

	@Around("execution (@com.meltatia.annotations.NonBlockingCallOnlyGuard * *.*(..))")
	public Object guardMethod(ProceedingJoinPoint pjp) throws Throwable {
		return perform(pjp);
	}

	private Object perform(ProceedingJoinPoint pjp) throws Throwable {
		Boolean previous = NON_BLOCKING_CALL_ONLY_MARKER.get();
		NON_BLOCKING_CALL_ONLY_MARKER.set(true);
		try {
			return pjp.proceed();
		}
		finally {
			NON_BLOCKING_CALL_ONLY_MARKER.set(previous);
		}
	}
}
