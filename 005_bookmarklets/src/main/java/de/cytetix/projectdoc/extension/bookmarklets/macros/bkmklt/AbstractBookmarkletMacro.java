/*
 * Common base for the bookmarklet macros, holding the message resolver and page builder service
 * that subclasses use to localise text and require web resources while rendering.
 */
package de.cytetix.projectdoc.extension.bookmarklets.macros.bkmklt;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.macro.ProjectdocMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

public abstract class AbstractBookmarkletMacro extends ProjectdocMacro
{
  /**
   * Both fields are set once in the constructor, and subclasses read them directly.
   */
  protected final I18nResolver i18n;

  protected final PageBuilderService pageBuilderService;

  protected AbstractBookmarkletMacro(final ProjectdocUser user,
      final CoreMacroServices services, final I18nResolver i18n,
      final PageBuilderService pageBuilderService)
  {
    super(user, services);
    this.i18n = i18n;
    this.pageBuilderService = pageBuilderService;
  }
}
