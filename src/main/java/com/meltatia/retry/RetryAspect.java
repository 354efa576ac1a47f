/*
 * Runs calls in a resilience4j Retry when the method, or the class that holds it, is annotated
 * with Retryable. Both advice methods find the annotation and the concrete method, then hand off
 * to perform. perform names the retry, gets or creates it in the bootstrap's registry and attaches
 * a logging listener. A named config is looked up as a RetryConfig bean in the Spring context. If
 * resolving fails, the call runs once without retry.
 */
package com.meltatia.retry;

import com.meltatia.annotations.Retryable;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.ApplicationContext;

@Aspect
public class RetryAspect extends AbstractBootstrapAware {
	private final ApplicationContext context;
	// Names of the retries that already carry the logging listener.
	private final Set<String> listened = ConcurrentHashMap.newKeySet();

	public RetryAspect(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}

	@Around("@within(com.meltatia.annotations.Retryable)")
	public Object retryClass(ProceedingJoinPoint pjp) throws Throwable {
		MethodSignature ms = (MethodSignature) pjp.getSignature();
		Method method = ms.getMethod();
		Class<?> declaringClass = method.getDeclaringClass();
		Retryable retry = declaringClass.getAnnotation(Retryable.class);
		if (Objects.isNull(retry)) {
			// a proxy through an interface gives the interface's method; the annotation sits on the target
			method = pjp.getTarget().getClass().getMethod(method.getName(), method.getParameterTypes());
			// Reads the annotation from the target class, not from the method found on the line
			// above.
			retry = pjp.getTarget().getClass().getAnnotation(Retryable.class);
		}
		return perform(pjp, retry, method);
	}

	@Around("execution (@com.meltatia.annotations.Retryable * *.*(..))")
	public Object retryMethod(ProceedingJoinPoint pjp) throws Throwable {
		MethodSignature ms = (MethodSignature) pjp.getSignature();
		Method method = ms.getMethod();
		Retryable retry = method.getAnnotation(Retryable.class);
		if (Objects.isNull(retry)) {
			// annotation may sit on the implementation rather than on the proxied method
			method = pjp.getTarget().getClass().getMethod(method.getName(), method.getParameterTypes());
			retry = method.getAnnotation(Retryable.class);
		}
		return perform(pjp, retry, method);
	}
	private Object perform(ProceedingJoinPoint pjp, Retryable retryable, Method method) throws Throwable {
		// Example: method save on class Repo with no config gives the retry name
		// Repo_save_default.
		String cfgName = StringUtils.isNotEmpty(retryable.config()) ? retryable.config() : "default";
		String retryName = method.getDeclaringClass().getSimpleName() + "_" + method.getName() + "_" + cfgName;

		Retry retry = null;

		try {
			if (StringUtils.isNotEmpty(retryable.config())) {
				// The registry hands back an existing retry of the same name, so a config bean
				// only shapes a retry the first time that name is seen.
				retry = bootstrap.retryRegistry().retry(retryName, (RetryConfig) context.getBean(retryable.config()));
			}
			else {
				retry = bootstrap.retryRegistry().retry(retryName);
			}
			// Set.add returns true only for a name not yet present, so each retry gets exactly one
			// listener even when calls race.
			if (listened.add(retryName)) {
				retry.getEventPublisher().onRetry(event -> logger.warn("{} ", event, event.getLastThrowable()));
			}
		}
		catch (Exception e) {
			// Reached for a missing bean or a bean that is not a RetryConfig; retry stays null and
			// the call falls through to a plain proceed.
			logger.error("Error when resolving retry config {}, retry is not applied", retryable.config(), e);
		}

		if (retry == null) {
			return pjp.proceed();
		}
		// Once attempts run out, the last exception from the call is rethrown to the caller.
		return retry.executeCheckedSupplier(pjp::proceed);
	}
}
