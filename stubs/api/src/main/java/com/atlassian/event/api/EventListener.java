/* Stand-in for the Atlassian platform's EventListener (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.event.api;

public @interface EventListener
{}
