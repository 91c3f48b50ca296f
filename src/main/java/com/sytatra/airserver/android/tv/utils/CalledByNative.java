/*
 * Marks methods invoked from native code; CLASS retention keeps the mark in class files but not at
 * runtime.
 */
package com.sytatra.airserver.android.tv.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
    String value() default "";
}
