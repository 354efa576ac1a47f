package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.HostAndPort;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.RawServiceInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.cloud.service.BaseServiceInfo;

class MockCloudTest {

	@Test
	void newMockWritesAppAndServiceProperties(@TempDir Path dir) throws Exception {
		try ( Git git = Git.init().setDirectory( dir.toFile() ).call() ) {
			MockCloud mock = MockCloud.newMock()
					.withCfg( HostAndPort.fromParts( "localhost", 8181 ), git.getRepository() )
					.appPort( 9090 );
			mock.addUps( new RawServiceInfo( "token", "s3cret £".getBytes( StandardCharsets.UTF_8 ) ) );
			ApplicationConfig cfg = mock.build();
			ApplicationProperties props = new ApplicationProperties( cfg );

			assertTrue( props.CLOUD_APP_ID.get().matches( "app-[A-Za-z0-9]{9}" ), props.CLOUD_APP_ID.get() );
			assertTrue( props.CLOUD_APP_NAME.get().matches( "group-\\w{2}:app-\\w{4}:\\d+" ), props.CLOUD_APP_NAME.get() );
			assertEquals( 4, props.CLOUD_APP_SPACE_NAME.get().length() );
			assertEquals( 9090, props.CLOUD_APP_PORT.get() );
			assertEquals( "0", props.CLOUD_APP_INSTANCE_INDEX.get() );
			assertEquals( "http://localhost:8181" + git.getRepository().getDirectory().getPath(), cfg.getString( "service.cfg.uri" ) );
			assertEquals( "s3cret £", cfg.getString( "service.token.uri" ) );
		}
	}

	@Test
	void fromClasspathAppPropsNeedsAnAppId(@TempDir Path dir) throws Exception {
		Path withId = Files.writeString( dir.resolve( "with.properties" ), "cloud.application.app-id=orders\ncloud.application.name=shop:orders:7\n" );
		ApplicationConfig cfg = MockCloud.fromClasspathAppProps( withId.toUri().toURL() ).build();
		assertEquals( "orders", cfg.getString( "cloud.application.app-id" ) );
		assertEquals( "shop:orders:7", cfg.getString( "cloud.application.name" ) );
		assertTrue( cfg.getInteger( "cloud.application.port" ) > 0 );

		Path withoutId = Files.writeString( dir.resolve( "without.properties" ), "cloud.application.name=shop:orders:7\n" );
		assertThrows( NullPointerException.class, () -> MockCloud.fromClasspathAppProps( withoutId.toUri().toURL() ) );
	}

	@Test
	void buildRejectsServiceThatIsNeitherUriNorRaw() throws Exception {
		MockCloud mock = MockCloud.newMock();
		mock.addUps( new BaseServiceInfo( "odd" ) );
		assertThrows( IllegalArgumentException.class, mock::build );
		assertTrue( mock.removeUps( "odd" ) );
		mock.build();
	}
}
