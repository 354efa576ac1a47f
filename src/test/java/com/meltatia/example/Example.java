package com.meltatia.example;

import static com.meltatia.annotations.NonBlockingCallOnlyGuard.NON_BLOCKING_CALL_ONLY_MARKER;

import com.codahale.metrics.health.HealthCheck;
import com.meltatia.annotations.NonBlockingCallOnlyGuard;
import com.meltatia.annotations.Retryable;
import com.meltatia.boot.DefaultBootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.ups.MariaDBServiceInfo;
import com.meltatia.ups.RawServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The README example: a mock cloud with two services, a bootstrap run with a small
 * configuration, a few of its jobs called, then shutdown. Arguments go to run() as --key=value.
 */
public class Example {

	@Configuration
	public static class ExampleConfiguration {
		@Bean
		public Greeter greeter() {
			return new Greeter();
		}
	}

	public static class Greeter {
		private final AtomicInteger calls = new AtomicInteger();

		@Retryable
		public String greet(String name) {
			if ( calls.incrementAndGet() < 3 ) {
				throw new IllegalStateException( "not yet" );
			}
			return "hello " + name + " after " + calls.get() + " calls";
		}

		@NonBlockingCallOnlyGuard
		public boolean nonBlocking() {
			return NON_BLOCKING_CALL_ONLY_MARKER.get();
		}
	}

	public static void main(String[] args) throws Exception {
		MockCloud mock = MockCloud.newMock();
		mock.addUps( new MariaDBServiceInfo( "orders.db", "mariadb://app:secret@localhost:3306/orders" ) );
		mock.addUps( new RawServiceInfo( "greeting", "{\"lang\":\"en\"}".getBytes( StandardCharsets.UTF_8 ) ) );
		DefaultBootstrap bootstrap = new DefaultBootstrap( mock.build(), List.of( ExampleConfiguration.class ), List.of() );

		ConfigurableApplicationContext context = bootstrap.run( args );
		System.out.println( "app: " + bootstrap.appId() + " release: " + bootstrap.release() + " space: " + bootstrap.spaceName() + " port: " + bootstrap.port() + " dev mode: " + bootstrap.isDevMode() );

		Greeter greeter = context.getBean( Greeter.class );
		System.out.println( "retryable: " + greeter.greet( "world" ) );
		System.out.println( "non-blocking marker inside guard: " + greeter.nonBlocking() + ", outside: " + NON_BLOCKING_CALL_ONLY_MARKER.get() );

		MariaDBServiceInfo db = (MariaDBServiceInfo) bootstrap.scopedServiceInfoByName( "orders", "db" ).blockFirst();
		System.out.println( "orders.db jdbc url: " + db.getJdbcUrl() );
		RawServiceInfo raw = (RawServiceInfo) bootstrap.serviceInfoByName( "greeting" ).blockFirst();
		System.out.println( "greeting payload: " + new String( raw.getPayload(), StandardCharsets.UTF_8 ) );

		CountDownLatch latch = new CountDownLatch( 1 );
		bootstrap.platform( "jobs" ).work( () -> {
			System.out.println( "work ran on: " + Thread.currentThread().getName() );
			latch.countDown();
		});
		latch.await();
		bootstrap.registerHealthCheck( "greeter", new HealthCheck() {
			@Override
			protected Result check() {
				return greeter.nonBlocking() ? Result.healthy() : Result.unhealthy( "marker not set" );
			}
		});
		System.out.println( "health: " + bootstrap.healthCheck() + " external ip: " + bootstrap.props().externalIp() );

		bootstrap.shutdown();
		System.out.println( "platform disposed: " + bootstrap.platforms().get( "jobs" ).isDisposed() );
	}
}
