/**
 * Suppresses the SpotBugs EI_EXPOSE_REP warning for this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
