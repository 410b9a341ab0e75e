/**
 * Suppresses the FindBugs EI_EXPOSE_REP warning for all code in this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
