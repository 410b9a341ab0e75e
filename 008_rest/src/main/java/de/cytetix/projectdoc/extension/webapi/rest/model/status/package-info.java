/**
 * Suppresses the exposed-representation warning for every class in this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
