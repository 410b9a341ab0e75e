/**
 * Suppresses EI_EXPOSE_REP package-wide; adapters here hand out their internal maps.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.atlassian.confluence;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
