package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.handler.TitleOnParentPageDoctypeContextProviderHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.PageTitleReplacements;

import org.apache.commons.lang3.StringUtils;

/**
 * Context provider for document blueprints: fills in the common properties, resolves
 * the placeholders in name, short description and title, and adds the parent page title to the
 * title where the doctype is placed on a parent of the doctype its parent property refers to.
 */
public class ProjectDocContextProvider extends AbstractProjectDocContextProvider
{
  // --- constants --------------------------------------------------------------------------------

  private static final String NAME = "projectdoc.doctype.common.name";

  // --- construction -----------------------------------------------------------------------------

  /**
   * @deprecated use {@link #ProjectDocContextProvider(TemplateRendererHelper,
   *      ContextProviderSupportService)} to provide a {@link TemplateRendererHelper}.
   */
  @Deprecated
  public ProjectDocContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  public ProjectDocContextProvider(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    super(templateRenderer, support);
  }

  // --- business ---------------------------------------------------------------------------------

  /**
   * The increment is applied before the title is adjusted, so the adjustment keeps the identifier
   * in front of the title.
   */
  @Override
  protected BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
  {
    // All steps read and write the context through this one helper, so each step sees what the
    // steps before it put there.
    final ContextProviderHelper handler = createHandler(blueprintContext);
    addPropertiesToContext(handler);
    adjustShortDescription(handler);
    updateBlueprintContextWithStandards(handler, blueprintContext);
    adjustNameAndTitle(handler);
    // Runs after name and title are adjusted, so the final update sees the adjusted values;
    // cleanup comes last.
    updateContextFinally(blueprintContext);
    cleanupContextFinally(blueprintContext);
    return blueprintContext;
  }

  /**
   * Replaces the placeholders in the name and title. A blank title is taken from the name; with
   * the parent page title requested, " - @parentPageTitle" is appended to it.
   */
  private void adjustNameAndTitle(final ContextProviderHelper handler)
  {
    final ProjectDocContext context = handler.getBlueprintContext();

    // A blank name is left as it is; only a non-blank name gets its placeholders replaced and the
    // doctype adjustment.
    final String name = context.getAsString(NAME);
    if (StringUtils.isNotBlank(name))
    {
      final String replacedName = handler.replaceAllPlaceholder(name);
      context.put(NAME, calcAdjustedName(context, replacedName));
    }

    // Read after the name is stored back, so a blank title falls back to the adjusted name, not
    // the raw one.
    String title = StringUtils.defaultIfBlank(context.getTitle(), context.getAsString(NAME));
    // With neither a title nor a name there is nothing to adjust.
    if (StringUtils.isBlank(title))
    {
      return;
    }
    // The contains check keeps a title that already holds the parent page title from getting it
    // twice; "Minutes" becomes "Minutes - @parentPageTitle".
    if (isTitleOnParentPage(handler)
        && !title.contains(PageTitleReplacements.PARENT_PAGE_TITLE))
    {
      title = title + " - " + PageTitleReplacements.PARENT_PAGE_TITLE;
    }
    handler.replaceAndAdjustTitleAndRelated(title, false);
  }

  /**
   * Hook for subclasses; by default the doctype's title encoding is prepended to the name whose
   * placeholders are already replaced.
   */
  protected String calcAdjustedName(final ProjectDocContext blueprintContext,
      final String replacedName)
  {
    return support.getDoctypeService().adjustName(blueprintContext.getTemplateLabel(),
        replacedName);
  }

  /**
   * Hook for subclasses; by default the parent page title is added where the blueprint does not
   * switch it off and the parent page is a document of the doctype the parent property refers to.
   */
  protected boolean isTitleOnParentPage(final ContextProviderHelper handler)
  {
    final TitleOnParentPageDoctypeContextProviderHandler titleHandler =
        new TitleOnParentPageDoctypeContextProviderHandler(support, handler);
    // handle() runs only when the handler is activated.
    return titleHandler.isActivated() && titleHandler.handle();
  }
}
