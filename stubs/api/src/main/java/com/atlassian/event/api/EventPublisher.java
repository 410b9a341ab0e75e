/* Stand-in for the Atlassian platform's EventPublisher (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.event.api;

public class EventPublisher
{}
