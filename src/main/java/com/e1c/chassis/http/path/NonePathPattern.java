/*
 * Stateless pattern that rejects every path, including null, shared through the one instance from
 * getInstance; UrlPathPatterns.none and an empty or() return it.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class NonePathPattern implements IUrlPathPattern {

    private NonePathPattern() {
    }

    static NonePathPattern getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean matches(UrlPath path) {
        return false;
    }

    @Override
    public String toString() {
        return "(false)";
    }

    private static final NonePathPattern INSTANCE = new NonePathPattern();

}
