/*
 * Static factory for the package's path patterns, which callers combine into trees with and, or
 * and not and then test with matches. It validates input and maps null or empty arguments to
 * neutral forms: null strings become "", an empty and() becomes any(), an empty or() becomes
 * none(). Array arguments are cloned before being stored.
 */
package com.e1c.chassis.http.path;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import java.util.Arrays;
import java.util.Objects;

public final class UrlPathPatterns {

    @Nonnull
    public static IUrlPathPattern and(@Nullable IUrlPathPattern... patterns) {
        if (patterns == null || patterns.length == 0) {
            // An empty conjunction matches everything, since no condition can fail.
            return any();
        }
        // Nulls are rejected here, once, so the composite's loops never meet a null child.
        if (Arrays.stream(patterns).anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Patterns list must not contain nulls.");
        }
        return new AndPathPattern(patterns.clone());
    }

    @Nonnull
    public static IUrlPathPattern eq(@Nullable String path) {
        // A null path is treated as the empty encoded path.
        return new EqPathPattern(UrlPath.ofEncodedPath(null == path ? "" : path));
    }

    @Nonnull
    public static IUrlPathPattern not(IUrlPathPattern pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Specify pattern to negate.");
        }
        return new NotPathPattern(pattern);
    }

    @Nonnull
    public static IUrlPathPattern or(@Nullable IUrlPathPattern... patterns) {
        if (patterns == null || patterns.length == 0) {
            // An empty disjunction matches nothing, since no alternative can succeed.
            return none();
        }
        if (Arrays.stream(patterns).anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Patterns list must not contain nulls.");
        }
        return new OrPathPattern(patterns.clone());
    }

    @Nonnull
    public static IUrlPathPattern starts(@Nullable String path) {
        // A null prefix becomes "", giving a pattern that matches any non-null path.
        return new StartsPathPattern(null == path ? "" : path);
    }

    @Nonnull
    public static IUrlPathPattern starts(@Nullable UrlPath path) {
        return new StartsPathPattern(null == path ? "" : path.get());
    }

    @Nonnull
    public static IUrlPathPattern ends(@Nullable String path) {
        return new EndsPathPattern(null == path ? "" : path);
    }

    @Nonnull
    public static IUrlPathPattern ends(@Nullable UrlPath path) {
        return new EndsPathPattern(null == path ? "" : path.get());
    }

    @Nonnull
    public static IUrlPathPattern any() {
        return AnyPathPattern.getInstance();
    }

    @Nonnull
    public static IUrlPathPattern none() {
        return NonePathPattern.getInstance();
    }

    private UrlPathPatterns() {
    }

}
