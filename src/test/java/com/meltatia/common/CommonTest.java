package com.meltatia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vavr.CheckedConsumer;
import io.vavr.CheckedRunnable;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class CommonTest {

	@Test
	void atomicBigDecimalUpdatesExactly() throws Exception {
		AtomicBigDecimal value = new AtomicBigDecimal();
		assertEquals( new BigDecimal( "2.50" ), value.addAndGet( new BigDecimal( "2.50" ) ) );
		assertEquals( new BigDecimal( "2.00" ), value.subtractAndGet( new BigDecimal( "0.5" ) ) );
		assertEquals( new BigDecimal( "6.000" ), value.multiplyAndGet( new BigDecimal( "3.0" ) ) );
		assertEquals( new BigDecimal( "1.500" ), value.divideAndGet( new BigDecimal( "4" ) ) );

		assertThrows( ArithmeticException.class, () -> value.divideAndGet( BigDecimal.ZERO ) );
		assertThrows( ArithmeticException.class, () -> value.divideAndGet( new BigDecimal( "7" ) ) );
		assertEquals( new BigDecimal( "1.500" ), value.get() );
	}

	@Test
	void atomicBigDecimalLosesNoConcurrentUpdate() throws Exception {
		AtomicBigDecimal value = new AtomicBigDecimal( BigDecimal.ONE );
		ExecutorService pool = Executors.newFixedThreadPool( 4 );
		try {
			List<Future<?>> futures = new ArrayList<>();
			for ( int i = 0; i < 4; i++ ) {
				futures.add( pool.submit( () -> {
					for ( int j = 0; j < 1000; j++ ) {
						value.addAndGet( new BigDecimal( "0.01" ) );
					}
				}));
			}
			for ( Future<?> future : futures ) {
				future.get();
			}
		}
		finally {
			pool.shutdown();
		}
		assertEquals( new BigDecimal( "41.00" ), value.get() );
	}

	@Test
	void throwableActionsServeAsVavrFunctions() {
		List<String> seen = new ArrayList<>();
		ThrowableAction1<String> record = seen::add;
		CheckedConsumer<String> consumer = record;
		consumer.andThen( t -> seen.add( t.toUpperCase() ) ).unchecked().accept( "a" );
		assertEquals( List.of( "a", "A" ), seen );

		CheckedRunnable failing = (ThrowableAction) () -> {
			throw new IOException( "disk" );
		};
		IOException err = assertThrows( IOException.class, failing::run );
		assertEquals( "disk", err.getMessage() );
		assertThrows( IOException.class, () -> ( (ThrowableAction1<String>) t -> {
			throw new IOException( t );
		}).accept( "x" ) );
	}
}
