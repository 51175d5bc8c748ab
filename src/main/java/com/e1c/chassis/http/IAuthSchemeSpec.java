package com.e1c.chassis.http;

import com.e1c.annotations.Nonnegative;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import net.jcip.annotations.Immutable;

/**
 * The security protocol spec. Implementations must implement hashCode() and equals() methods.
 */
@Immutable
public interface IAuthSchemeSpec
{
	/**
	 * Gets the authentication scheme name.
	 * 
	 * @return authentication scheme name, never <code>null</code>.
	 */
	@Nonnull
	String getName();
	
	
	/**
	 * Gets the authentication realm.
	 * 
	 * @return authentication realm or <code>null</code> in case there is no one.
	 */
	@Nullable
	String getRealm();

	/**
	 * Gets the auth spec order, used to sort ordered authentication specs.
	 * 
	 * @return Authentication scheme order, non-negative integer.
	 */
	@Nonnegative
	int getOrder();
}
