/**
 * Turns off the FindBugs warning about exposing internal representation for every class in this
 * package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
