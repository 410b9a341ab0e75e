/**
 * Suppresses the FindBugs EI_EXPOSE_REP warning for every class in this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
