package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.HostAndPort;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefWriter;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cfg service is a git repository served over plain HTTP on localhost: its files, plus the
 * info/refs listing that a dumb HTTP client reads.
 */
class RefreshCfgTest {

	private static HttpServer serve(Path root) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange -> {
			Path file = Paths.get( exchange.getRequestURI().getPath() ).normalize();
			boolean found = file.startsWith( root ) && Files.isRegularFile( file );
			byte[] body = found ? Files.readAllBytes( file ) : new byte[0];
			exchange.sendResponseHeaders( found ? 200 : 404, found ? body.length : -1 );
			exchange.getResponseBody().write( body );
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void commit(Git git, Path file, String content) throws Exception {
		Files.createDirectories( file.getParent() );
		Files.writeString( file, content );
		git.add().addFilepattern( "." ).call();
		git.commit().setMessage( "cfg" ).setAuthor( "test", "test@localhost" ).setCommitter( "test", "test@localhost" ).call();
		Repository repo = git.getRepository();
		new RefWriter( repo.getRefDatabase().getRefs() ) {
			@Override
			protected void writeFile(String name, byte[] content) throws IOException {
				Path path = repo.getDirectory().toPath().resolve( name );
				Files.createDirectories( path.getParent() );
				Files.write( path, content );
			}
		}.writeInfoRefs();
	}

	@Test
	void refreshCfgFeedsWarnInconsistencyFromTheGitCfgService(@TempDir Path dir) throws Exception {
		try ( Git git = Git.init().setDirectory( dir.toFile() ).call() ) {
			HttpServer server = serve( git.getRepository().getDirectory().toPath() );
			DefaultBootstrap bootstrap = null;
			try {
				MockCloud mock = MockCloud.newMock().withCfg( HostAndPort.fromParts( "localhost", server.getAddress().getPort() ), git.getRepository() );
				bootstrap = new DefaultBootstrap( mock.build(), List.of(), List.of() );
				Path file = dir.resolve( bootstrap.appId() ).resolve( "application.properties" );

				commit( git, file, "app.backoff-retry.num=4\nno.such.key=1\n" );
				assertFalse( bootstrap.props().warnInconsistency() );
				bootstrap.refreshCfg();
				assertEquals( 4, bootstrap.props().APP_BACKOFF_RETRY_NUM.get() );
				assertTrue( bootstrap.props().warnInconsistency() );

				commit( git, file, "app.backoff-retry.num=5\n" );
				bootstrap.refreshCfg();
				assertEquals( 5, bootstrap.props().APP_BACKOFF_RETRY_NUM.get() );
				assertFalse( bootstrap.props().warnInconsistency() );
			}
			finally {
				server.stop( 0 );
				if ( bootstrap != null ) {
					bootstrap.shutdown();
				}
			}
		}
	}

	@Test
	void refreshCfgWithoutCfgServiceChangesNothing() throws Exception {
		DefaultBootstrap bootstrap = new DefaultBootstrap( MockCloud.newMock().build(), List.of(), List.of() );
		bootstrap.refreshCfg();
		assertFalse( bootstrap.props().warnInconsistency() );
		bootstrap.shutdown();
	}
}
