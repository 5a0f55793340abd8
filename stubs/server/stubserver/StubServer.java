// Part of the company-server stand-in: one TLS port on 127.0.0.1 carrying the HTTPS paths and the websocket /ucrm/cmd.ws.
package stubserver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Key material, made once (validity from 2020 on, so a slow clock still accepts it):
 * <pre>
 * keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -startdate "2020/01/01 00:00:00" -validity 36500 \
 *   -dname "CN=127.0.0.1" -ext SAN=ip:127.0.0.1,dns:localhost \
 *   -keystore stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 * keytool -exportcert -alias stub -keystore stub-server.p12 -storepass changeit -file stub.cer
 * keytool -importcert -noprompt -alias stub -file stub.cer -keystore stub-trust.p12 -storetype PKCS12 -storepass changeit
 * </pre>
 * The test JVM and the start trust it with -Djavax.net.ssl.trustStore=stubs/server/stub-trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
public final class StubServer {
	/** Directory of data.json and the key stores; Maven runs with the project directory as working directory. */
	public static final Path DIR = Path.of(System.getProperty("stubserver.dir", "stubs/server"));
	public static final Path TRUST_STORE = DIR.resolve("stub-trust.p12");
	public static final String STORE_PASSWORD = "changeit";
	private static final long HEARTBEAT_SECONDS = 60;

	private static Server server;
	private static ScheduledExecutorService heartbeat;
	private static int port;

	private StubServer() {
	}

	/** Starts on a free port and returns it. */
	public static int start() throws Exception {
		return start(0);
	}

	public static synchronized int start(int wantedPort) throws Exception {
		stop();
		QueuedThreadPool threads = new QueuedThreadPool();
		threads.setDaemon(true);
		server = new Server(threads);
		// a ready context of the JVM's first TLS provider: the JDK's, or Conscrypt when a Robolectric test has put it first
		// (Jetty's own key store loading would add an SNI key manager that Conscrypt's engine cannot serve)
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(DIR.resolve("stub-server.p12"))) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setSslContext(context);
		ServerConnector connector = new ServerConnector(server, ssl);
		connector.setHost("127.0.0.1");
		connector.setPort(wantedPort);
		server.addConnector(connector);
		// the port is known only once bound; the state and the handlers read it then
		connector.open();
		port = connector.getLocalPort();
		State st = new State(DIR.resolve("data.json"), "127.0.0.1", port);
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
			container.setIdleTimeout(Duration.ofHours(1));
			container.setMaxTextMessageSize(32 * 1024 * 1024);
			container.setMaxFrameSize(32 * 1024 * 1024);
			container.addMapping("/ucrm/cmd.ws", (request, response, callback) -> new Conn(st));
		});
		ws.setHandler(new Http(st));
		server.setHandler(ws);
		server.start();
		heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stub-server-heartbeat");
			t.setDaemon(true);
			return t;
		});
		heartbeat.scheduleAtFixedRate(() -> Conn.ALL.forEach(c -> c.push("shb", null)), HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
		return port;
	}

	public static synchronized void stop() throws Exception {
		if (heartbeat != null) {
			heartbeat.shutdownNow();
			heartbeat = null;
		}
		if (server != null) {
			Conn.ALL.forEach(Conn::close);
			server.stop();
			server = null;
		}
		Conn.ALL.clear();
	}

	public static int port() {
		return port;
	}

	/** The value of UCDSUtil's preference "SERVERIPLIST_20230414" that points the app here. */
	public static String serverListSetting() {
		return "[\"127.0.0.1:" + port + "\"]";
	}
}
