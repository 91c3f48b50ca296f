/*
 * Exposes a native lookup that returns a named resource as text.
 */
package com.sytatra.airserver.android.tv.cast;

public class ResourceProvider  {
    public static native String getResourceAsString(String resource);
}
