/* Stand-in for Confluence's KeyedBandanaContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

/**
 * A context named by a key; contexts with equal keys share their values.
 */
public interface KeyedBandanaContext extends BandanaContext
{
  String getContextKey();
}
