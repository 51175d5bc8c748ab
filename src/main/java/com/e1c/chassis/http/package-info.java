/**
 * Annotates the whole package so its parameter nullness default covers every type declared here.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.http;

import com.e1c.annotations.ParametersAreNonnullByDefault;
