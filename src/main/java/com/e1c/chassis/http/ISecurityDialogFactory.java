package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;

import io.netty.handler.codec.http.HttpHeaders;

import net.jcip.annotations.ThreadSafe;

/**
 * The security protocol handler factory. Implementations must implement hashCode() and equals() methods.
 */
@ThreadSafe
public interface ISecurityDialogFactory
{
	/**
	 * Shared across threads; canHandle checks whether the headers belong to this scheme, and
	 * appendAuthHeaders adds its challenge headers.
	 */
	@Nonnull
	IAuthSchemeSpec getAuthSchemeSpec();
	
	boolean canHandle(HttpHeaders headers);
	
	void appendAuthHeaders(HttpHeaders headers);
	
	/**
	 * Creates new security dialog to use it with a channel associated request/response dialog exchange.
	 * 
	 * @return new security dialog, could not be <code>null</code>.
	 */
	@Nonnull
	ISecurityDialog createSecurityDialog();
}
