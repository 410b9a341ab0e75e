/*
 * Tracks a one-way flag for whether properties have been expanded, plus a set of reference
 * strings; getRefs hands out the live set, so callers add to it directly and duplicates collapse.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import java.util.HashSet;
import java.util.Set;

public final class RefsTracker
{
    private boolean propertiesExpanded;

    private final Set<String> refs = new HashSet<String>();

    // ****************************************************************************
    // Public Methods
    // ****************************************************************************

    public boolean isPropertiesExpanded()
    {
        return propertiesExpanded;
    }

    public void propertiesExpanded()
    {
        propertiesExpanded = true;
    }

    public Set<String> getRefs()
    {
        return refs;
    }


}
