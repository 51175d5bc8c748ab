/*
 * Matches a path equal, by UrlPath.equals, to one stored value; a null argument throws
 * IllegalArgumentException before any comparison.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class EqPathPattern implements IUrlPathPattern {

    EqPathPattern(UrlPath value) {
        this.value = value;
    }

    @Override
    public boolean matches(UrlPath path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        // The stored value is the receiver, so its own equals decides the match.
        return this.value.equals(path);
    }

    @Override
    public String toString() {
        return "(=" + this.value + ")";
    }

    private final UrlPath value;

}
