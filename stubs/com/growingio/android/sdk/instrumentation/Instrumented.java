/*
 * Stand-in for the GrowingIO SDK's Instrumented annotation: a marker on classes and methods that
 * were instrumented for tracking. It carries no behaviour.
 */
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
