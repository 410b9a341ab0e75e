/* Stand-in for Confluence's MarshallerMetricsConsumer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.impl.content.render.xhtml.analytics;

/**
 * Receives metrics of a conversion; the project only passes consumers on.
 */
public interface MarshallerMetricsConsumer
{
}
