/**
 * Silences the FindBugs EI_EXPOSE_REP warning across this whole package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.webapi.rest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
