/*
 * Inverts one wrapped pattern's result; a null path is passed through, so it throws only if that
 * pattern throws.
 */
package com.e1c.chassis.http.path;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import net.jcip.annotations.Immutable;

@Immutable
final class NotPathPattern implements IUrlPathPattern {

    NotPathPattern(IUrlPathPattern original) {
        this.original = original;
    }

    @Override
    public boolean matches(UrlPath path) {
        return !this.original.matches(path);
    }

    @Override
    public String toString() {
        // Wrapping "(a...)" yields "(!(a...))".
        return "(!" + this.original.toString() + ")";
    }

    private final IUrlPathPattern original;

}
