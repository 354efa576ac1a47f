/*
 * Holds a BigDecimal in an AtomicReference so that several threads can update it without locks.
 * Each arithmetic method reads the current value, computes the new one and installs it with
 * compare-and-set, and it retries until no other thread has changed the value in between.
 */
package com.meltatia.common;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

public class AtomicBigDecimal {
	private final AtomicReference<BigDecimal> holder = new AtomicReference<>();

	public AtomicBigDecimal() {
		holder.set(BigDecimal.ZERO);
	}

	public AtomicBigDecimal(BigDecimal value) {
		holder.set(value);
	}

	public BigDecimal get() {
		return holder.get();
	}
	public BigDecimal addAndGet(BigDecimal value) {
		// compareAndSet compares references, not equals, so it succeeds only while the exact
		// instance read is still stored; a racing update makes it fail and the loop recomputes
		// from the newer value.
		do {
			BigDecimal current = holder.get();
			BigDecimal next = current.add(value);
			if (holder.compareAndSet(current, next)) {
				return next;
			}
		} while (true);
	}
	public BigDecimal subtractAndGet(BigDecimal value) {
		do {
			BigDecimal current = holder.get();
			BigDecimal next = current.subtract(value);
			if (holder.compareAndSet(current, next)) {
				return next;
			}
		} while (true);
	}
	public BigDecimal multiplyAndGet(BigDecimal value) {
		do {
			BigDecimal current = holder.get();
			BigDecimal next = current.multiply(value);
			if (holder.compareAndSet(current, next)) {
				return next;
			}
		} while (true);
	}
	public BigDecimal divideAndGet(BigDecimal value) {
		do {
			BigDecimal current = holder.get();
			// divide without a MathContext throws ArithmeticException on a zero divisor or when
			// the quotient has no exact decimal form, for example 1 divided by 3; the held value
			// then stays unchanged.
			BigDecimal next = current.divide(value);
			if (holder.compareAndSet(current, next)) {
				return next;
			}
		} while (true);
	}
}
