/*
 * Matches when the path's get() string begins with a fixed prefix; a null path throws
 * IllegalArgumentException instead of returning false.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class StartsPathPattern implements IUrlPathPattern {

    StartsPathPattern(String prefix) {
        // An empty prefix, the factory's value for null, matches every path.
        this.prefix = prefix;
    }

    @Override
    public boolean matches(UrlPath path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        return path.get().startsWith(this.prefix);
    }

    @Override
    public String toString() {
        return "(" + prefix + "...)";
    }

    private final String prefix;

}
