/*
 * Matches a path only when every child pattern matches, testing children in array order and
 * stopping at the first mismatch.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class AndPathPattern implements IUrlPathPattern {

    AndPathPattern(IUrlPathPattern[] patterns) {
        // Stored as given; UrlPathPatterns.and passes a clone of the caller's array.
        this.patterns = patterns;
    }

    @Override
    public boolean matches(UrlPath path) {
        for (IUrlPathPattern pattern : patterns) {
            if (!pattern.matches(path)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (IUrlPathPattern pattern : patterns) {
            // Length above one means a child already follows "(", so "&&" goes only between
            // children, e.g. "((a...)&&(...b))".
            if (builder.length() > 1) {
                builder.append("&&");
            }
            builder.append(pattern.toString());
        }
        builder.append(")");
        return builder.toString();
    }

    private final IUrlPathPattern[] patterns;

}
