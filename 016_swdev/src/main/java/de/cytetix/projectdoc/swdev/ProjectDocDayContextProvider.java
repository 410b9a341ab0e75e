package de.cytetix.projectdoc.swdev;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Context provider for documents of one day: the day (form field <code>day-date</code>,
 * <code>yyyy-MM-dd</code>, by default today) becomes the creation date of the document and, where
 * no name is given, its name and so its title.
 */
public class ProjectDocDayContextProvider
    extends ProjectDocContextProvider
{
  // ********************************* Constants *******************************

  private static final String DAY_DATE = "day-date";

  /**
   * Key of the document name, which also decides the title.
   */
  private static final String NAME = "projectdoc.doctype.common.name";

  // ***************************** Initialization ******************************

  public ProjectDocDayContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  // ***************************** Inheritance ******************************

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // A missing or blank day becomes today in yyyy-MM-dd, in the JVM's default time zone; the
    // formatter is created per call, as SimpleDateFormat is not thread-safe.
    final String day = StringUtils.defaultIfBlank(
        Objects.toString(blueprintContext.get(DAY_DATE), null),
        new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    // The superclass derives the creation date from this value.
    blueprintContext.put(DAY_DATE, day);
    // A given name wins; only a missing or blank name is replaced by the day string.
    if (StringUtils.isBlank(Objects.toString(blueprintContext.get(NAME), null)))
    {
      blueprintContext.put(NAME, day);
    }

    // The superclass runs last, so it sees the defaulted day and name.
    return super.updateBlueprintContext(blueprintContext);
  }
}
