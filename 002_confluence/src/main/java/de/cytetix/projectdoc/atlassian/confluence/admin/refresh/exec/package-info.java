/**
 * Suppresses the FindBugs EI_EXPOSE_REP warning for all classes in this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
