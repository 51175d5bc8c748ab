/*
 * Exercises the Netty HTTP server end to end over real local sockets. Each test builds a server
 * with builder(), which picks a free port and registers Responder for HttpEndpoint, records it
 * through start so the @AfterEach method shuts it down, and sends requests with HttpURLConnection.
 * Responses are compared as the status code followed by the trimmed body; Responder's body names
 * the endpoint root, the caller, the locale and whether it ran on the connection's I/O thread. The
 * port field holds the port most recently chosen by freePort, which get and connect use.
 */
package com.e1c.chassis.http.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.IAuthSchemeSpec;
import com.e1c.chassis.http.INettyHttpServer;
import com.e1c.chassis.http.INettyHttpServerBuilderFactory;
import com.e1c.chassis.http.INettyHttpServerBuilderFactory.INettyHttpServerBuilder;
import com.e1c.chassis.http.IReconfigurableNettyHttpServer;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.ISecurityDialogFactory;
import com.e1c.chassis.http.NettyHttpServerException;
import com.e1c.chassis.http.PathAlreadyInUseException;
import com.e1c.chassis.http.ProtectionSpace;
import com.e1c.chassis.http.SecurityEnvironment;
import com.e1c.chassis.http.UrlPath;
import com.e1c.chassis.http.path.UrlPathPatterns;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.UnaryOperator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NettyHttpServerTest
{
	private static final INettyHttpServerBuilderFactory FACTORY = new NettyHttpServerBuilderFactory();

	/**
	 * Every server a test started; each is shut down and awaited after the test.
	 */
	private final List<INettyHttpServer> servers = new ArrayList<>();
	/**
	 * Set by freePort, so get targets the plain port of the server built last.
	 */
	private int port;

	@AfterEach
	void shutdown()
	{
		servers.forEach(server -> server.shutdown().join());
	}

	@Test
	void routesToTheLongestRootWithChannelState() throws Exception
	{
		start(builder().addEndpoint(endpoint("/api")).addEndpoint(endpoint("/api/v1")).build());

		// de has no supported match and ru does, so ru wins despite its lower weight; /api/v1/x
		// picks the longer of the two matching roots.
		assertEquals("200 /api/v1 anonymous ru io", get("/api/v1/x", "Accept-Language", "de;q=0.9, ru;q=0.5"));
		// The query is not part of the path, and a de-only header falls back to en.
		assertEquals("200 /api anonymous en io", get("/api/x?v1", "Accept-Language", "de"));
		assertEquals("200 /api anonymous en io", get("/api/x"));
		// /apix is not under /api, so no endpoint matches.
		assertEquals("404 404 Not Found", get("/apix"));
		assertEquals("400 400 Bad Request\nMalformed escape pair at index 2: /a%zz", get("/a%zz"));
		// A header over the decoder's 8192-byte limit fails decoding; the 400 carries the
		// decoder's message and the connection is closed.
		assertEquals("400 400 Bad Request\nHTTP header is larger than 8192 bytes.", get("/api/x", "X-Big", "x".repeat(9000)));
	}

	@Test
	void requiresTlsWhereTheEndpointSays() throws Exception
	{
		SSLContext tls = tls();
		// freePort runs again inside builder(), so port ends up as the plain port and get uses
		// plain HTTP.
		int securePort = freePort();
		start(builder().addConnectorSpec(FACTORY.connectorSpecBuilder().host("localhost").securePort(securePort, tls, null).build())
				.addEndpoint(HttpEndpoint.create(UrlPath.ofEncodedPath("/secure"), UrlPathPatterns.starts("/secure/tls")))
				.build());

		// The endpoint's pattern requires TLS only under /secure/tls, so plain HTTP gets 403 there
		// and 200 elsewhere.
		assertEquals("403 403 Forbidden", get("/secure/tls"));
		assertEquals("200 /secure anonymous en io", get("/secure/plain"));
		HttpsURLConnection connection = (HttpsURLConnection)new URL("https://localhost:" + securePort + "/secure/tls").openConnection();
		// The client trusts the same key store that the server presents.
		connection.setSSLSocketFactory(tls.getSocketFactory());
		assertEquals("200 /secure anonymous en io", read(connection));
	}

	@Test
	void authenticatesThroughProtectionSpaces() throws Exception
	{
		// Only /private/admin is protected; the rest of /private stays anonymous.
		ProtectionSpace space = ProtectionSpace.create("users", UrlPathPatterns.starts("/private/admin"), new Basic("test"));
		start(builder().addEndpoint(HttpEndpoint.create(UrlPath.ofEncodedPath("/private"), List.of(space))).build());

		HttpURLConnection challenged = connect("/private/admin");
		// Without an Authorization header no factory can handle the request, so the 401 carries
		// Basic's challenge.
		assertEquals("401 401 Unauthorized", read(challenged));
		assertEquals("Basic realm=\"test\"", challenged.getHeaderField("WWW-Authenticate"));
		// Right scheme but wrong password, so the dialog's own 401 body answers.
		assertEquals("401 bad credentials", get("/private/admin", "Authorization", basic("user:guess")));
		assertEquals("200 /private user en io", get("/private/admin", "Authorization", basic("user:secret")));
		assertEquals("200 /private anonymous en io", get("/private/open"));
	}

	@Test
	void answersErrorsThroughTheCustomizer() throws Exception
	{
		// Each iteration starts a new server on a new port, and get reaches the newest one.
		for (boolean intermediary : new boolean[] { false, true })
		{
			start(builder().intermediary(intermediary)
					.errorResponseCustomizer((status, title, cause, endpoint, detail, negotiationContext) -> response(status,
							title + " " + (cause == null ? null : cause.getMessage()) + " " + endpoint.getRootPath().get()
									+ " " + negotiationContext.getLocale()))
					.addEndpoint(endpoint("/api"))
					.build());

			// Responder throws for /api/fail and the errors handler answers 500 through the
			// customizer; only the non-intermediary server passes the exception's message on. The
			// endpoint and the ru locale are there because the dispatcher set them before handing
			// on.
			assertEquals(intermediary ? "500 Internal Server Error null /api ru" : "500 Internal Server Error fail /api ru",
					get("/api/fail", "Accept-Language", "ru"));
		}
	}

	@Test
	void changesEndpointsOnARunningServer() throws Exception
	{
		INettyHttpServer server = start(builder().build());
		HookedEndpoint endpoint = new HookedEndpoint();
		UrlPath root = endpoint.getRootPath();

		server.activateEndpoint(endpoint);
		assertEquals(List.of("before"), endpoint.hooks);
		// A second endpoint on the same root is refused, and the exception names the active one.
		assertSame(endpoint, assertThrows(PathAlreadyInUseException.class, () -> server.activateEndpoint(HttpEndpoint.create(root)))
				.getPreviouslyRegisteredEndpoint());
		// Same root but a different endpoint instance, so deactivation is refused.
		assertThrows(IllegalArgumentException.class, () -> server.deactivateEndpoint(HttpEndpoint.create(root)));
		assertThrows(IllegalArgumentException.class, () -> server.deactivateEndpoint((UrlPath)null));

		// Deactivating by path runs the after hook.
		server.deactivateEndpoint(root);
		assertEquals(List.of("before", "after"), endpoint.hooks);
		// Already inactive, so it throws.
		assertThrows(IllegalArgumentException.class, () -> server.deactivateEndpoint(endpoint));
		assertEquals("404 404 Not Found", get("/hooked"));
	}

	@Test
	void changesEndpointClassSupportOnARunningServer() throws Exception
	{
		IReconfigurableNettyHttpServer server = start(builder().addEndpoint(new HookedEndpoint()).buildReconfigurable());

		// Handlers are registered for HttpEndpoint only and the lookup uses the exact class, so
		// HookedEndpoint gets 503 until support for its own class starts.
		assertEquals("503 503 Service Unavailable", get("/hooked"));
		server.startEndpointClassSupport(HookedEndpoint.class, () -> List.of(new Responder()));
		assertEquals("200 /hooked anonymous en io", get("/hooked"));
		server.stopEndpointClassSupport(HookedEndpoint.class);
		assertEquals("503 503 Service Unavailable", get("/hooked"));
	}

	@Test
	void servesInEachThreadMode() throws Exception
	{
		List<UnaryOperator<INettyHttpServerBuilder>> modes = List.of(builder -> builder.dedicatedThreadMode(2),
				builder -> builder.reactorMode(1, 2), builder -> builder.proactorMode(1, 2, 2));

		for (UnaryOperator<INettyHttpServerBuilder> mode : modes)
		{
			start(mode.apply(builder()).addEndpoint(endpoint("/api")).build());
			// Only proactor mode has a handler group, so only there does Responder run off the I/O
			// thread.
			assertEquals(mode == modes.get(2) ? "200 /api anonymous en worker" : "200 /api anonymous en io", get("/api"));
		}
	}

	@Test
	void shutdownClosesThePortAndRemovesTheHandlers() throws Exception
	{
		AtomicBoolean removed = new AtomicBoolean();
		// proactorMode(1, 1, 1) puts the endpoint handlers on a one-thread handler group, so their
		// removal after the close involves both the I/O and the handler group.
		INettyHttpServer server = builder().proactorMode(1, 1, 1).addEndpoint(endpoint("/api"))
				.endpointClassHandlers(HttpEndpoint.class, () -> List.of(new Responder(), new ChannelInboundHandlerAdapter()
				{
					@Override
					public void handlerAdded(ChannelHandlerContext ctx)
					{
						// A slow I/O thread: it is held up after the close, before it removes the handlers.
						ctx.channel().closeFuture().addListener(closed -> ctx.channel().eventLoop().execute(() -> LockSupport.parkNanos(200_000_000)));
					}

					@Override
					public void handlerRemoved(ChannelHandlerContext ctx)
					{
						removed.set(true);
					}
				}))
				.build();

		assertEquals("200 /api anonymous en worker", get("/api"));
		// Bounded at 20 seconds, above the 15-second per-group timeout.
		server.shutdown().get(20, TimeUnit.SECONDS);
		// Nothing listens on the port any more.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
		// The handler removal still ran even though the I/O thread was parked for 200 ms after the
		// close.
		assertTrue(removed.get());
	}

	@Test
	void failedBindThrows() throws Exception
	{
		// The open socket keeps the port taken, so the server's bind on it fails.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
		{
			INettyHttpServerBuilder builder = FACTORY.serverBuilder()
					.addConnectorSpec(FACTORY.connectorSpecBuilder().host("localhost").port(taken.getLocalPort()).build());

			// The failed bind surfaces from build as NettyHttpServerException.
			assertThrows(NettyHttpServerException.class, builder::build);
		}
	}

	private INettyHttpServerBuilder builder() throws IOException
	{
		// Each call picks a new free port, so every built server gets its own.
		return FACTORY.serverBuilder()
				.addConnectorSpec(FACTORY.connectorSpecBuilder().host("localhost").port(freePort()).build())
				.endpointClassHandlers(HttpEndpoint.class, () -> List.of(new Responder()));
	}

	private <S extends INettyHttpServer> S start(S server)
	{
		servers.add(server);
		return server;
	}

	private int freePort() throws IOException
	{
		// The socket closes before the server binds, so another process could take the port in
		// between.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
			return port;
		}
	}

	private static HttpEndpoint endpoint(String rootPath)
	{
		return HttpEndpoint.create(UrlPath.ofEncodedPath(rootPath));
	}

	private HttpURLConnection connect(String path) throws IOException
	{
		return (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
	}

	private String get(String path, String... header) throws IOException
	{
		HttpURLConnection connection = connect(path);

		// Only the first name and value pair is sent.
		if (header.length > 0)
		{
			connection.setRequestProperty(header[0], header[1]);
		}

		return read(connection);
	}

	private static String read(HttpURLConnection connection) throws IOException
	{
		int status = connection.getResponseCode();

		// HttpURLConnection throws from getInputStream on error codes, so the error stream serves
		// 400 and above.
		try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			// trim drops the trailing newline of the error bodies; a 404 therefore reads as 404
			// 404 Not Found.
			return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	private static String basic(String credentials)
	{
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private static FullHttpResponse response(HttpResponseStatus status, String body)
	{
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
		// No content type is set; the client reads the bytes as UTF-8 regardless.
		HttpUtil.setContentLength(response, response.content().readableBytes());
		return response;
	}

	private static SSLContext tls() throws Exception
	{
		// One store under this password supplies both the server key and the trust anchors.
		char[] password = "localhost".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");

		try (InputStream stream = NettyHttpServerTest.class.getResourceAsStream("/localhost.p12"))
		{
			keyStore.load(stream, password);
		}

		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * Answers with the endpoint's root, the caller, the locale and whether it runs on the connection's I/O thread.
	 */
	private static final class Responder
		extends SimpleChannelInboundHandler<FullHttpRequest>
	{
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request)
		{
			// Lets tests trigger a handler exception, which the errors handler answers with 500.
			if (request.uri().endsWith("fail"))
			{
				throw new IllegalStateException("fail");
			}

			Channel channel = ctx.channel();
			SecurityEnvironment security = SecurityEnvironment.get(channel);
			// The first principal's name, which the Basic dialog sets to the user name.
			String caller = security.isAnonymous() ? "anonymous" : security.getSubject().getPrincipals().iterator().next().getName();
			// inEventLoop is false when the handler runs on the separate handler group, which
			// gives worker.
			ctx.writeAndFlush(response(HttpResponseStatus.OK, String.join(" ", HttpEndpoint.get(channel).getRootPath().get(), caller,
					ContentNegotiationContext.get(channel).getLocale().toString(), channel.eventLoop().inEventLoop() ? "io" : "worker")));
		}
	}

	private static final class HookedEndpoint
		extends HttpEndpoint
	{
		/**
		 * Records the lifecycle hooks in call order.
		 */
		private final List<String> hooks = new ArrayList<>();

		HookedEndpoint()
		{
			super(UrlPath.ofEncodedPath("/hooked"), List.of(), UrlPathPatterns.none());
		}

		@Override
		public void beforeActivation()
		{
			hooks.add("before");
		}

		@Override
		public void afterDeactivation()
		{
			hooks.add("after");
		}
	}

	/**
	 * A Basic-style scheme that takes any user whose password is "secret".
	 */
	private record Basic(String getRealm)
		implements ISecurityDialogFactory, IAuthSchemeSpec
	{
		@Override
		public String getName()
		{
			return "Basic";
		}

		@Override
		public int getOrder()
		{
			return 0;
		}

		@Override
		public IAuthSchemeSpec getAuthSchemeSpec()
		{
			return this;
		}

		@Override
		public boolean canHandle(HttpHeaders headers)
		{
			// Any value starting with Basic is claimed, whatever follows it.
			return headers.get(HttpHeaderNames.AUTHORIZATION, "").startsWith("Basic ");
		}

		@Override
		public void appendAuthHeaders(HttpHeaders headers)
		{
			headers.add(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"" + getRealm + "\"");
		}

		@Override
		public ISecurityDialog createSecurityDialog()
		{
			Basic scheme = this;

			return new ISecurityDialog()
			{
				private String user;

				@Override
				public IAuthSchemeSpec getAuthSchemeSpec()
				{
					return scheme;
				}

				@Override
				public boolean isAuthenticated()
				{
					return user != null;
				}

				@Override
				public boolean authenticate(HttpRequest request, ContentNegotiationContext negotiationContext)
				{
					// substring(6) drops the Basic prefix; user:guess decodes and splits into user
					// and guess, and only the password secret authenticates.
					String[] credentials = new String(Base64.getDecoder().decode(request.headers().get(HttpHeaderNames.AUTHORIZATION).substring(6)),
							StandardCharsets.UTF_8).split(":");
					// The user stays in the dialog, which the dispatcher reuses for later requests
					// on the same connection.
					user = "secret".equals(credentials[1]) ? credentials[0] : null;
					return isAuthenticated();
				}

				@Override
				public FullHttpResponse getUnauthorizedResponse()
				{
					return response(HttpResponseStatus.UNAUTHORIZED, "bad credentials");
				}

				@Override
				public SecurityEnvironment getSecurityEnvironment()
				{
					// The lambda reads the user field each time its name is asked for, so it
					// reflects the dialog's latest authentication.
					Principal principal = () -> user;
					return SecurityEnvironment.create(new Subject(true, Set.of(principal), Set.of(), Set.of()), scheme);
				}

				// Nothing to free; the dispatcher still calls it when the connection closes.
				@Override
				public void release()
				{
				}
			};
		}
	}
}
