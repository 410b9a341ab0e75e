/* Stand-in for the Atlassian platform's AsynchronousPreferred (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event class whose listeners may be called asynchronously. The stand-in publisher calls
 * all listeners synchronously.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsynchronousPreferred
{}
