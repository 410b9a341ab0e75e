/**
 * Silences FindBugs warnings about exposing mutable internal state, for this package.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
package de.cytetix.projectdoc.extension.infosys.macros;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
