/* Stand-in for the Atlassian platform's BandanaContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bandana;

import java.io.Serializable;

/**
 * A context under which values are stored; a value not found in a context is
 * looked up in its parent.
 */
public interface BandanaContext extends Serializable
{
  BandanaContext getParentContext();

  boolean hasParentContext();
}
