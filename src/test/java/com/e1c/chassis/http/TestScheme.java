/*
 * Serves as a minimal authentication scheme for the tests. The record supplies name, realm and
 * order, acts as its own scheme spec, handles no headers and cannot create a security dialog.
 */
package com.e1c.chassis.http;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * An authentication scheme whose factory only orders and names protection spaces.
 */
record TestScheme(String name, String realm, int order) implements IAuthSchemeSpec, ISecurityDialogFactory
{
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getRealm()
	{
		return realm;
	}

	@Override
	public int getOrder()
	{
		return order;
	}

	@Override
	public IAuthSchemeSpec getAuthSchemeSpec()
	{
		return this;
	}

	@Override
	public boolean canHandle(HttpHeaders headers)
	{
		return false;
	}

	@Override
	public void appendAuthHeaders(HttpHeaders headers)
	{
	}

	@Override
	public ISecurityDialog createSecurityDialog()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a space in the domain "domain" that covers paths starting with the given prefix and
	 * belongs to this scheme.
	 */
	ProtectionSpace space(String pathPrefix)
	{
		return ProtectionSpace.create("domain", com.e1c.chassis.http.path.UrlPathPatterns.starts(pathPrefix), this);
	}
}
