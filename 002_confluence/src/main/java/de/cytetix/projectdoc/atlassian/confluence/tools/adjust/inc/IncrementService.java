/*
 * Declares string-keyed counters advanced by a step, gated by a system-property feature switch.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc;

public interface IncrementService
{
  public static final String FEATURE =
      "projectdoc.darkfeature.increment-placeholder";

  public static boolean isFeatureOn()
  {
    final String on = System.getProperty(FEATURE);
    // The switch is on only when the value is exactly "true".
    return "true".equals(on);
  }

  String increment(String key);

  String increment(String key, int step);
}
