package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.http.path.UrlPathPatterns;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Endpoint registration data. The object is creared bottom-up and (therefore) must
 * be immutable or synchronized externally.
 */
@NotThreadSafe
@Immutable
public class HttpEndpoint
{
	/**
	 * Keyed by class name, so a channel holds only one endpoint of any subclass.
	 */
	private static final AttributeKey<HttpEndpoint> ENDPOINT_ATTRIBUTE_KEY = AttributeKey.valueOf(HttpEndpoint.class.getName());

	/**
	 * Creates a new endpoint object.
	 * 
	 * @param rootPath the path to bind the endpoint to, it could be retrieved later as a member of the object or directly from request,
	 * 		could not be <code>null</code>.
	 * 
	 * @return A new endpoint object, never <code>null</code>.
	 */
	@Nonnull
	public static HttpEndpoint create(UrlPath rootPath)
	{
		return create(rootPath, Collections.emptyList(), UrlPathPatterns.none());
	}

	/**
	 * Creates a new endpoint object.
	 * 
	 * @param rootPath the path to bind the endpoint to, it could be retrieved later as a member of the object or directly from request,
	 * 		could not be <code>null</code>.
	 * @param protectionSpaces the list of protection spaces the endpoint has (the endpoint responsible to authenticate requests bound to
	 * 		it), could be empty list for unsecured endpoint (its published on internal network interface), could not be <code>null</code>,
	 * 		must not contain <code>null</code> elements and for any pair of protection spaces with conjugate paths hosted by the endpoint
	 * 		realms of supported authentication schemes must differ in case one of them is <code>null</code>.
	 * 
	 * @return A new endpoint object, never <code>null</code>.
	 */
	@Nonnull
	public static HttpEndpoint create(UrlPath rootPath, List<ProtectionSpace> protectionSpaces)
	{
		return create(rootPath, protectionSpaces, UrlPathPatterns.none());
	}

	/**
	 * Creates an endpoint with no protection spaces and the given TLS path pattern.
	 */
	@Nonnull
	public static HttpEndpoint create(UrlPath rootPath, IUrlPathPattern tlsPathPattern)
	{
		return create(rootPath, Collections.emptyList(), tlsPathPattern);
	}

	/**
	 * Creates a new endpoint object.
	 * 
	 * @param rootPath the path to bind the endpoint to, it could be retrieved later as a member of the object or directly from request,
	 * 		could not be <code>null</code>.
	 * @param protectionSpaces the list of protection spaces the endpoint has (the endpoint responsible to authenticate requests bound
	 * 		to it), could be empty list for unsecured endpoint (its published on internal network interface), could not be
	 * 		<code>null</code>, must not contain <code>null</code> elements and for any pair of protection spaces with conjugate paths
	 * 		hosted by the endpoint realms of supported authentication schemes must differ in case one of them is <code>null</code>.
	 * 
	 * @return A new endpoint object, never <code>null</code>.
	 */
	@Nonnull
	public static HttpEndpoint create(UrlPath rootPath, List<ProtectionSpace> protectionSpaces, IUrlPathPattern tlsPathPattern)
	{		
		if (protectionSpaces == null)
		{
			throw new IllegalArgumentException("Protection spaces list must be non null.");
		}
		
		// The caller's list is copied, so later changes to it do not affect the endpoint.
		List<ProtectionSpace> protectionSpacesCopy = new ArrayList<>(protectionSpaces);
		
		// Validation runs on the original list; the copy holds the same elements.
		validate(rootPath, protectionSpaces, tlsPathPattern);
		
		// Sorted in ascending scheme order, so lookups by path return the spaces in that same
		// order.
		protectionSpacesCopy.sort(Comparator.comparing(ps -> ps.getSecurityDialogFactory().getAuthSchemeSpec().getOrder()));
		protectionSpacesCopy = Collections.unmodifiableList(protectionSpacesCopy);
		
		return new HttpEndpoint(rootPath, protectionSpacesCopy, tlsPathPattern);
	}

	/**
	 * Gets endpoint associated with the channel. The method never returns <code>null</code> value, so it throws <code>IllegalStateException</code>
	 * in case there is no an endpoint is assosiated, call {@link #getIfSet(Channel)} instead to avoid <code>IllegalStateException</code> and check
	 * result against <code>null</code> value.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * 
	 * @return an endpoint associated with the channel, never <code>null</code>.
	 * 
	 * @throws IllegalStateException in case there is no an endpoint is assosiated with the channel.
	 * 
	 * @see {@link #getIfSet(Channel)}
	 * @see {@link #get(Channel, Class)}
	 * @see {@link #set(Channel, HttpEndpoint)}
	 */
	@Nonnull
	public static HttpEndpoint get(Channel channel)
	{
		HttpEndpoint httpEndpoint = getIfSet(channel);
		
		if (httpEndpoint == null)
		{
			throw new IllegalStateException("Wrong channel state: endpoint is not associated with the channel.");
		}
		
		return httpEndpoint;
	}

	/**
	 * Gets endpoint associated with the channel. The method never returns <code>null</code> value, so it throws <code>IllegalStateException</code>
	 * in case there is no an endpoint is assosiated, call {@link #getIfSet(Channel, Class)} instead to avoid <code>IllegalStateException</code>
	 * and check result against <code>null</code> value.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * @param clazz an endpoint type requested by the caller, could not be <code>null</code>.
	 * 
	 * @return an endpoint associated with the channel, never <code>null</code>.
	 * 
	 * @throws IllegalStateException in case there is no an endpoint is assosiated with the channel or the assosiated endpoint is of unexpected type.
	 * 
	 * @see {@link #getIfSet(Channel, Class)}
	 * @see {@link #get(Channel)}
	 * @see {@link #set(Channel, HttpEndpoint)}
	 */
	@Nullable
	public static <T extends HttpEndpoint> T get(Channel channel, Class<T> clazz)
	{
		if (clazz == null)
		{
			throw new IllegalArgumentException("Endpoint class can not be null.");
		}
		
		HttpEndpoint endpoint = get(channel);
		
		if (clazz.isInstance(endpoint))
		{
			return clazz.cast(endpoint);
		}
		
		throw new IllegalStateException("Wrong channel state: unexpected type of endpoint.");
	}
	
	/**
	 * Gets endpoint associated with the channel if it is set, otherwise returns <code>null</code>.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * 
	 * @return an endpoint associated with the channel if it is set, otherwise returns <code>null</code>.
	 * 
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see {@link #get(Channel)}
	 * @see {@link #getIfSet(Channel, Class)}
	 * @see {@link #set(Channel, HttpEndpoint)}
	 */
	@Nullable
	public static HttpEndpoint getIfSet(Channel channel)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null.");
		}
		
		return channel.attr(ENDPOINT_ATTRIBUTE_KEY).get();
	}
	
	/**
	 * Gets endpoint associated with the channel if it is set, otherwise returns <code>null</code>.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * @param clazz an endpoint type requested by the caller, could not be <code>null</code>.
	 * 
	 * @return an endpoint associated with the channel if it is set, otherwise returns <code>null</code>.
	 * 
	 * @throws IllegalStateException if the type of the endpoint associated with the channel is unexpected.
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see {@link #get(Channel, Class)}
	 * @see {@link #getIfSet(Channel)}
	 * @see {@link #set(Channel, HttpEndpoint)}
	 */
	@Nullable
	public static <T extends HttpEndpoint> T getIfSet(Channel channel, Class<T> clazz)
	{
		if (clazz == null)
		{
			throw new IllegalArgumentException("Endpoint class can not be null.");
		}
		
		HttpEndpoint endpoint = getIfSet(channel);
		
		if (endpoint == null)
		{
			return null;
		}
		
		if (clazz.isInstance(endpoint))
		{
			return clazz.cast(endpoint);
		}
		else
		{
			throw new IllegalStateException("Wrong channel state: unexpected type of endpoint.");
		}
	}
	
	/**
	 * Associates an endpoint object with the netty channel.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * @param endpoint an endpoint associated with the channel, could not be <code>null</code>.
	 * 
	 * @throws IllegalStateException wrong channel state.
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see {@link #get(Channel)}
	 * @see {@link #getIfSet(Channel)}
	 * @see {@link #get(Channel, Class)}
	 * @see {@link #getIfSet(Channel, Class)}
	 */
	public static void set(Channel channel, HttpEndpoint endpoint)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null.");
		}
		
		if (endpoint == null)
		{
			throw new IllegalArgumentException("Endpoint must not be null.");
		}
		
		// Compare-and-set makes the binding one-shot, so a second set throws until clear is
		// called.
		if (!channel.attr(ENDPOINT_ATTRIBUTE_KEY).compareAndSet(null, endpoint))
		{
			throw new IllegalStateException("Wrong channel state: endpoint is already assosiated with the channel.");
		}
	}
	
	/**
	 * Removes an endpoint object associated with the netty channel.
	 * 
	 * @param channel an explored channel, could not be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see {@link #get(Channel)}
	 * @see {@link #getIfSet(Channel)}
	 * @see {@link #get(Channel, Class)}
	 * @see {@link #getIfSet(Channel, Class)}
	 * @see {@link #set(Channel, HttpEndpoint)}
	 * @see {@link #clear(Channel)}
	 */
	public static void clear(Channel channel)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null.");
		}
		
		channel.attr(ENDPOINT_ATTRIBUTE_KEY).set(null);
	}
	
	/**
	 * Rejects a null or empty root path, null spaces, a null TLS pattern, and clashing realms.
	 */
	protected static void validate(UrlPath rootPath, List<ProtectionSpace> protectionSpaces, IUrlPathPattern tlsPathPattern)
	{
		if (rootPath == null || rootPath.get().isEmpty())
		{
			throw new IllegalArgumentException("Root path must neither be null nor empty.");
		}
		
		if (protectionSpaces == null || protectionSpaces.stream().anyMatch(Objects::isNull))
		{
			throw new IllegalArgumentException("Protection spaces list must be non null and must not contain nulls.");
		}
		
		// Realm names of protection spaces with same auth scheme name must be non-null and differ
			
		HashMap<String, List<String>> schemeNameToRealms = new HashMap<>(); 
		
		// Each scheme name may appear more than once only if every one of its realms is non-null
		// and distinct. For example, Basic/a plus Basic/b passes, while Basic/a plus Basic/null
		// fails.
		for (ProtectionSpace protectionSpace: protectionSpaces)
		{
			IAuthSchemeSpec nextAuthScheme = protectionSpace.getSecurityDialogFactory().getAuthSchemeSpec();
			String nextSchemeName = nextAuthScheme.getName();
			String nextSchemeRealm = nextAuthScheme.getRealm();
			
			if (!schemeNameToRealms.containsKey(nextSchemeName))
			{
				ArrayList<String> realms = new ArrayList<>();
				realms.add(nextSchemeRealm);
				
				schemeNameToRealms.put(nextSchemeName, realms);
			}
			else
			{
				List<String> schemeRealms = schemeNameToRealms.get(nextSchemeName);
				
				// A null realm clashes with any other space of the same scheme, whether it comes
				// first or later.
				if (schemeRealms.stream().anyMatch(r -> (r == null || nextSchemeRealm == null) || r.equals(nextSchemeRealm)))
				{
					// The message states the rule; the thrown exception marks the case that breaks
					// it.
					throw new IllegalArgumentException("Protection spaces list allow same authentication schemes with different non-null realms. "
							+ "The statement if false for " + nextSchemeName);
				}
				else
				{
					schemeRealms.add(nextSchemeRealm);
				}
			}
		}
		
		if (tlsPathPattern == null)
		{
			throw new IllegalArgumentException("Path pattern must be not null.");
		}
	}
	
	private final UrlPath rootPath;
	private final List<ProtectionSpace> protectionSpaces;
	
	private final IUrlPathPattern tlsPathPattern;
	
	protected HttpEndpoint(UrlPath rootPath, List<ProtectionSpace> protectionSpaces, IUrlPathPattern tlsPathPattern)
	{
		this.rootPath = rootPath;
		this.protectionSpaces = protectionSpaces;
		this.tlsPathPattern = tlsPathPattern;
	}

	@Nonnull
	public UrlPath getRootPath()
	{
		return rootPath;
	}
	
	/**
	 * Returns the protection spaces whose path pattern matches the URI path, in scheme order; the
	 * list may be empty.
	 */
	@Nonnull
	public List<ProtectionSpace> getProtectionSpaces(URI uri)
	{
		return getProtectionSpaces(UrlPath.ofUriPath(uri));
	}
	
	@Nonnull
	public List<ProtectionSpace> getProtectionSpaces(UrlPath path)
	{
		return protectionSpaces.stream()
				.filter(r -> r.getPathPattern().matches(path))
				.collect(Collectors.toList());
	}
	
	/**
	 * Decided only by the TLS path pattern; an endpoint built with no pattern is given
	 * UrlPathPatterns.none().
	 */
	public boolean isTlsRequired(URI uri)
	{
		return tlsPathPattern.matches(uri);
	}
	
	/**
	 * Hooks that subclasses can override; by default they do nothing.
	 */
	public void beforeActivation() { }

	public void afterDeactivation() { }

	@Override
	public String toString()
	{
		return "HttpEndpoint [\n"
				+ "rootPath=" + rootPath + ",\n"
				+ "protectionSpaces=" + protectionSpaces + ",\n"
				+ "tlsPathPattern=" + tlsPathPattern + "\n"
				+ "]";
	}
}
