/**
 * Suppresses the SpotBugs exposed-internal-representation warning for every class in this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.webapi.rest.types;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
