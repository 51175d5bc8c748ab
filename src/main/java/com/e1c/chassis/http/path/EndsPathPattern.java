/*
 * Matches when the path's get() string ends with a fixed suffix; a null path throws
 * IllegalArgumentException instead of returning false.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class EndsPathPattern implements IUrlPathPattern {

    EndsPathPattern(String suffix) {
        // An empty suffix, the factory's value for null, matches every path.
        this.suffix = suffix;
    }

    @Override
    public boolean matches(UrlPath path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        return path.get().endsWith(this.suffix);
    }

    @Override
    public String toString() {
        return "(..." + suffix + ")";
    }

    private final String suffix;

}
