/*
 * Blueprint context provider that first runs the inherited context update, then appends a
 * localized quality label in parentheses to the page title, and then applies the final update
 * step. The title is read from and written to the context passed in, while the context returned by
 * the superclass is the one that goes to updateContextFinally and is returned.
 */
package de.cytetix.projectdoc.swdev;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

import org.apache.commons.lang3.StringUtils;

public class ProjectDocContextQualityProvider
    extends ProjectDocContextProvider
{
  public ProjectDocContextQualityProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    final BlueprintContext context = super.updateBlueprintContext(blueprintContext);

    adjustTitle(blueprintContext);
    updateContextFinally(context);

    return context;
  }

  private void adjustTitle(final BlueprintContext blueprintContext)
  {
    final String title = String.valueOf((Object) blueprintContext
        .get(BlueprintContextKeys.CONTENT_PAGE_TITLE.key()));
    if (StringUtils.isNotBlank(title))
    {
      final I18NBean i18n = user.createI18n();
      final String labelForQuality = i18n
          .getText("projectdoc.quality.template.title");
      if (StringUtils.isNotBlank(labelForQuality))
      {
        // For example, a title of Login and a label of Quality yield Login (Quality); a blank
        // title or a blank label leaves the title unchanged.
        final String newTitle = title + " (" + labelForQuality + ")";

        blueprintContext.setTitle(newTitle);
      }
    }

  }
}
