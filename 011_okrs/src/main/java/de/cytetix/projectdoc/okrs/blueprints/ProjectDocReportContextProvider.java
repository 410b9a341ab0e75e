/*
 * Blueprint context provider for report pages that sets the common name to a localized,
 * date-stamped title and then hands the context to the subdocument provider. It reads the creation
 * date and the template label already in the context. It formats the date as four-digit year,
 * month and day joined by hyphens. It then looks up a per-template title prefix message, with that
 * date as its only argument.
 */
package de.cytetix.projectdoc.okrs.blueprints;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderHelper;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSubdocumentContextProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProjectDocReportContextProvider extends
    ProjectDocSubdocumentContextProvider {

  public ProjectDocReportContextProvider(
      final ContextProviderSupportService support) {

    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext) {

    final ContextProviderHelper handler = createHandler(blueprintContext);
    addPropertiesToContext(handler);

    final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    // Precondition: the context must already hold a Date under this key, because both the cast and
    // the format call depend on it.
    final Date today = (Date) blueprintContext.get(
        "de.cytetix.projectdoc.creationDateInstance");
    final String templateLabel = (String) blueprintContext.get("templateLabel");
    final String formattedDate = format.format(today);
    final I18NBean i18n = user.createI18n();

    final String nameLabel = i18n
        .getText("projectdoc.doctype." + templateLabel + ".title.prefix",
            new Object[] { formattedDate });

    blueprintContext.put("projectdoc.doctype.common.name", nameLabel);

    // The name is put into the context before delegating, so the inherited processing already sees
    // it.
    super.updateBlueprintContext(blueprintContext);
    return blueprintContext;
  }

}
