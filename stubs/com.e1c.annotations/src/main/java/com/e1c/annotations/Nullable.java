// Stand-in for the module com.e1c.annotations, which no registry serves: a plain marker annotation.
package com.e1c.annotations;

public @interface Nullable
{
}
