/*
 * Dispatches each full HTTP request on one connection: channelRead hands the request to dispatch,
 * which clears the previous request's endpoint and security state, sets the negotiated locale,
 * parses the path, finds the endpoint, checks TLS and authentication, then swaps in the handlers
 * registered for the endpoint's class and passes the request on to them. Every failing step
 * answers through sendError, whose response comes from the server's error customizer where one is
 * set. Security dialogs are cached per connection by factory and released when the channel goes
 * inactive. One instance serves one connection, so its fields take no locks.
 */
package com.e1c.chassis.http.servers;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.IErrorResponseCustomizer;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.ISecurityDialogFactory;
import com.e1c.chassis.http.NettyHttpServerEnvironment;
import com.e1c.chassis.http.ProtectionSpace;
import com.e1c.chassis.http.SecurityEnvironment;
import com.e1c.chassis.http.UrlPath;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.security.auth.Subject;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each request of one connection to its endpoint: negotiates the locale, finds the endpoint, checks TLS,
 * authenticates through the endpoint's protection spaces and hands the request on to the endpoint class handlers,
 * which it puts after itself in the pipeline.
 */
@NotThreadSafe
final class HttpDispatcher
	extends ChannelInboundHandlerAdapter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpDispatcher.class);

	/**
	 * The last handler of every connection; it answers the exceptions of the dispatcher and of the endpoint handlers.
	 */
	static final String ERRORS = "errors";
	static final ChannelHandler ERROR_HANDLER = new ErrorHandler();

	private final NettyHttpServer server;
	/**
	 * One dialog per factory, kept across the connection's requests, so a dialog can carry state
	 * from one request to the next; keys compare by equals.
	 */
	private final Map<ISecurityDialogFactory, ISecurityDialog> dialogs = new HashMap<>();
	/**
	 * The handlers inserted for the last dispatched request, taken out before the next request's
	 * handlers go in.
	 */
	private List<ChannelHandler> endpointHandlers = List.of();

	HttpDispatcher(NettyHttpServer server)
	{
		this.server = server;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
	{
		if (!(msg instanceof FullHttpRequest request))
		{
			ctx.fireChannelRead(msg);
			return;
		}

		// Whoever handles the request last releases it: once fired on, the endpoint handlers own
		// it; on every other outcome, an exception from dispatch included, it is released here,
		// and the exception still travels on to the ERRORS handler.
		boolean handedOn = false;

		try
		{
			handedOn = dispatch(ctx, request);
		}
		finally
		{
			if (!handedOn)
			{
				request.release();
			}
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx)
	{
		// Dialogs are released only here, so each one created on this connection is released once,
		// when the connection closes.
		dialogs.values().forEach(ISecurityDialog::release);
		dialogs.clear();
		ctx.fireChannelInactive();
	}

	private boolean dispatch(ChannelHandlerContext ctx, FullHttpRequest request)
	{
		Channel channel = ctx.channel();
		// Negotiation comes first so that even a 400 or 404 response is built with the client's
		// locale.
		ContentNegotiationContext negotiationContext = negotiate(channel, request.headers().get(HttpHeaderNames.ACCEPT_LANGUAGE));
		// A kept-alive connection still carries the previous request's endpoint and security
		// environment; clearing them keeps a failing request from showing them to the error
		// customizer or the handlers.
		SecurityAttribute.set(channel, null);
		HttpEndpoint.clear(channel);

		// The decoder drops the rest of the connection after a failure, so the connection is closed.
		if (request.decoderResult().isFailure())
		{
			sendError(ctx, HttpResponseStatus.BAD_REQUEST, request.decoderResult().cause()).addListener(ChannelFutureListener.CLOSE);
			return false;
		}

		URI uri;
		UrlPath path;

		try
		{
			uri = new URI(request.uri());
			path = UrlPath.ofUriPath(uri);
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			// A bad URI fails only this request and the connection stays open. For example /a%zz
			// gives a URISyntaxException whose message, with detailed errors on, ends up in the
			// 400 body.
			sendError(ctx, HttpResponseStatus.BAD_REQUEST, e);
			return false;
		}

		HttpEndpoint endpoint = server.findEndpoint(path);

		if (endpoint == null)
		{
			sendError(ctx, HttpResponseStatus.NOT_FOUND, null);
			return false;
		}

		// Set before the TLS and security checks, so their error responses already carry the
		// endpoint.
		HttpEndpoint.set(channel, endpoint);

		if (endpoint.isTlsRequired(uri) && !NettyHttpServerEnvironment.get(channel).isTlsInUse())
		{
			sendError(ctx, HttpResponseStatus.FORBIDDEN, null);
			return false;
		}

		if (!authenticate(ctx, request, endpoint.getProtectionSpaces(path), negotiationContext))
		{
			return false;
		}

		// Looked up by the endpoint's exact class, so a subclass needs its own entry. Null means
		// support for that class was stopped or never started, which is answered with 503.
		Supplier<List<ChannelHandler>> handlersSupplier = server.getEndpointClassHandlers(endpoint.getClass());

		if (handlersSupplier == null)
		{
			sendError(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE, null);
			return false;
		}

		// The supplier is called once per dispatched request, so each call has to return handler
		// instances that can be added to this pipeline.
		replaceEndpointHandlers(ctx.pipeline(), handlersSupplier.get());
		ctx.fireChannelRead(request);
		return true;
	}

	/**
	 * Puts the context of the best supported match of the Accept-Language ranges on the channel; no header, a
	 * malformed one or no match leaves the channel without a context.
	 */
	private ContentNegotiationContext negotiate(Channel channel, String acceptLanguage)
	{
		Locale locale = null;

		if (acceptLanguage != null)
		{
			try
			{
				// lookup picks the highest-weighted range that has a supported match: with
				// de;q=0.9, ru;q=0.5 and a supported list holding ru but not de, the result is ru;
				// with no match at all it is null.
				locale = Locale.lookup(Locale.LanguageRange.parse(acceptLanguage), server.getSupportedLocales());
			}
			catch (IllegalArgumentException e)
			{
				LOGGER.debug("Malformed Accept-Language header \"{}\".", acceptLanguage, e);
			}
		}

		// A null locale also removes any context left by the previous request.
		NegotiationContext.set(channel, locale);
		return ContentNegotiationContext.get(channel);
	}

	/**
	 * Puts the security environment on the channel and returns true, or answers the request and returns false.
	 */
	private boolean authenticate(ChannelHandlerContext ctx, FullHttpRequest request, List<ProtectionSpace> protectionSpaces,
			ContentNegotiationContext negotiationContext)
	{
		// An unprotected path gets an anonymous environment with an empty Subject.
		if (protectionSpaces.isEmpty())
		{
			SecurityAttribute.set(ctx.channel(), SecurityEnvironment.createAnonymous(new Subject()));
			return true;
		}

		// The first space in list order whose factory recognizes the headers decides; later spaces
		// are not tried even when its dialog rejects the credentials.
		for (ProtectionSpace protectionSpace : protectionSpaces)
		{
			ISecurityDialogFactory factory = protectionSpace.getSecurityDialogFactory();

			if (factory.canHandle(request.headers()))
			{
				// Created on first use on this connection and reused by later requests on it.
				ISecurityDialog dialog = dialogs.computeIfAbsent(factory, ISecurityDialogFactory::createSecurityDialog);

				if (!dialog.authenticate(request, negotiationContext))
				{
					// The dialog's own response answers rejected credentials, and the request is
					// not passed on.
					ctx.writeAndFlush(dialog.getUnauthorizedResponse());
					return false;
				}

				SecurityAttribute.set(ctx.channel(), dialog.getSecurityEnvironment());
				return true;
			}
		}

		// No factory recognized the headers, so the 401 carries a challenge from each distinct
		// factory; distinct keeps a factory shared by several spaces from repeating its header.
		FullHttpResponse response = createErrorResponse(ctx.channel(), HttpResponseStatus.UNAUTHORIZED, null);
		protectionSpaces.stream()
				.map(ProtectionSpace::getSecurityDialogFactory)
				.distinct()
				.forEach(factory -> factory.appendAuthHeaders(response.headers()));
		ctx.writeAndFlush(response);
		return false;
	}

	/**
	 * Takes the previous request's endpoint handlers out of the pipeline and puts the new ones in their place.
	 */
	private void replaceEndpointHandlers(ChannelPipeline pipeline, List<ChannelHandler> handlers)
	{
		for (ChannelHandler handler : endpointHandlers)
		{
			// A handler may already be gone from the pipeline, and Netty throws on removing an
			// absent handler, so only present ones are removed.
			if (pipeline.context(handler) != null)
			{
				pipeline.remove(handler);
			}
		}

		for (ChannelHandler handler : handlers)
		{
			// Each handler goes just before ERRORS, which keeps the list order and keeps the error
			// handler last; a null group runs the handler on the channel's event loop, and a null
			// name lets Netty generate one.
			pipeline.addBefore(server.getHandlerGroup(), ERRORS, null, handler);
		}

		endpointHandlers = handlers;
	}

	/**
	 * Returns the write future so a caller can add a listener, as the decoder-failure path does to
	 * close the connection.
	 */
	static ChannelFuture sendError(ChannelHandlerContext ctx, HttpResponseStatus status, Throwable cause)
	{
		return ctx.writeAndFlush(createErrorResponse(ctx.channel(), status, cause));
	}

	/**
	 * The customizer's response where the server has one, else a plain text one; the cause is handed on only where
	 * detailed error responses are enabled.
	 */
	private static FullHttpResponse createErrorResponse(Channel channel, HttpResponseStatus status, Throwable cause)
	{
		NettyHttpServerEnvironment environment = NettyHttpServerEnvironment.get(channel);
		// With detailed responses off, the cause reaches neither the body nor the customizer.
		Throwable detailedCause = environment.isDetailedErrorResponseEnabled() ? cause : null;
		IErrorResponseCustomizer customizer = environment.getErrorResponseCustomizer();
		FullHttpResponse response;

		if (customizer != null)
		{
			// The detail argument is always null from here.
			response = customizer.create(status, status.reasonPhrase(), detailedCause, HttpEndpoint.getIfSet(channel), null,
					ContentNegotiationContext.get(channel));
		}
		else
		{
			// For status 400 and a cause with message m, the body is 400 Bad Request, a newline, m
			// and a newline; without a cause it is the status text and a newline.
			String body = status + (detailedCause == null ? "" : "\n" + detailedCause.getMessage()) + "\n";
			response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
		}

		// A customizer may leave Content-Length unset; setting it from the readable bytes lets the
		// client find where the body ends.
		if (!HttpUtil.isContentLengthSet(response))
		{
			HttpUtil.setContentLength(response, response.content().readableBytes());
		}

		return response;
	}

	@Sharable
	private static final class ErrorHandler
		extends ChannelInboundHandlerAdapter
	{
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
		{
			LOGGER.warn("Failed to serve a request on {}.", ctx.channel(), cause);

			// Writing to a closed channel would only fail, so an inactive channel is just logged.
			// The exception is not fired further, which makes this handler the end of the
			// pipeline.
			if (ctx.channel().isActive())
			{
				sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, cause);
			}
		}
	}

	/**
	 * Subclass only to reach ContentNegotiationContext's protected attribute key and
	 * supported-locale configuration.
	 */
	static final class NegotiationContext
		extends ContentNegotiationContext
	{
		static List<Locale> supportedLocales()
		{
			return getSupportedLocalesConfiguration();
		}

		static void set(Channel channel, Locale locale)
		{
			channel.attr(CONTEXT_INSTANCE).set(locale == null ? null : new NegotiationContext(locale));
		}

		private NegotiationContext(Locale locale)
		{
			super(locale, true);
		}
	}

	/**
	 * Reaches the channel attribute that SecurityEnvironment keeps protected; never created.
	 */
	private abstract static class SecurityAttribute
		extends SecurityEnvironment
	{
		static void set(Channel channel, SecurityEnvironment environment)
		{
			channel.attr(SECURITY_ENV_ATTRIBUTE_KEY).set(environment);
		}

		private SecurityAttribute()
		{
			super(new Subject(), null, true);
		}
	}
}
