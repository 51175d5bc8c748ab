/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.http.path;

import com.e1c.annotations.ParametersAreNonnullByDefault;
