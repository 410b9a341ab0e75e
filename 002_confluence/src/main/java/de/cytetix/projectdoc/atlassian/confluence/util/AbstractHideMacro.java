package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

/**
 * Base of licensed macros whose content may be hidden, for example by a "hide" parameter.
 */
public abstract class AbstractHideMacro extends LicenseMacro
{
  // ****************************** Constructors ******************************

  protected AbstractHideMacro(final CoreMacroServices core)
  {
    // Adds no state; the core services pass unchanged to the licence macro base.
    super(core);
  }
}
