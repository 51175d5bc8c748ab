/*
 * Stateless pattern that accepts every path, including null, shared through the one instance from
 * getInstance; UrlPathPatterns.any and an empty and() return it.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class AnyPathPattern implements IUrlPathPattern {

    private AnyPathPattern() {
    }

    static AnyPathPattern getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean matches(UrlPath path) {
        return true;
    }

    @Override
    public String toString() {
        return "(true)";
    }

    private static final AnyPathPattern INSTANCE = new AnyPathPattern();

}
