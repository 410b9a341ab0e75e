/* Stand-in for Confluence's MarshallerMetricsConsumer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.impl.content.render.xhtml.analytics;

public class MarshallerMetricsConsumer
{}
