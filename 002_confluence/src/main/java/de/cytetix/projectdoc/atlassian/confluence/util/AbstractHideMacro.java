package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;

public abstract class AbstractHideMacro extends LicenseMacro
{
  protected AbstractHideMacro(final CoreMacroServices core)
  {
    super(core);
  }
}
