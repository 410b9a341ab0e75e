/*
 * Builds an error message box listing unknown names, and writes debug entries about single unknown
 * names to the "names" health-check logger. Instances come only from the two factories, which fix
 * the pair of i18n keys used for the box title and message. renderUnknownNames encodes the names
 * into an ordered list and passes it, with the name count and the debug-mode property name, as
 * message arguments. healthLog is static and uses no instance state.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.health;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.DocumentationDebuggingMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.Collection;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Renders messages on unknown names and logs them for health checks.
 */
@SuppressWarnings(
{ "PMD.DataClass", "PMD.ClassNamingConventions" })
public final class UnknownNamesHelper
{
  // --- members --------------------------------------------------------------

  private final I18NBean i18n;
  // Resolved through i18n to the title of the rendered box.
  private final String titleKey;
  // Its text receives three arguments: name count, list HTML and debug-mode property name.
  private final String messageKey;

  // --- constructors ---------------------------------------------------------

  private UnknownNamesHelper(final I18NBean i18n, final String titleKey,
      final String messageKey)
  {
    this.i18n = i18n;
    this.titleKey = titleKey;
    this.messageKey = messageKey;
  }

  // --- factory methods ------------------------------------------------------

  public static UnknownNamesHelper createTerms(final I18NBean i18n)
  {
    return new UnknownNamesHelper(i18n,
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-index-entries-table-macro.debugMessage",
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-index-entries-table-macro.intro");
  }

  public static UnknownNamesHelper createNameList(final I18NBean i18n)
  {
    return new UnknownNamesHelper(i18n,
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-name-list.debugMessage",
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-name-list.intro");
  }

  // --- business -------------------------------------------------------------

  public String renderUnknownNames(final Collection<String> names)
  {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("<ol>");
    for (final String name : names)
    {
      // Each name is HTML-encoded so markup in a name shows as text; an empty collection yields
      // "<ol></ol>" and a count of 0.
      buffer.append("<li>").append(EncodingUtils.htmlEncode(name)).append("</li>");
    }
    buffer.append("</ol>");

    final String title = i18n.getText(titleKey);
    final String debugModePropertyName = DocumentationDebuggingMode.DEBUG_MODE.getName();
    // Argument positions must match the placeholders in the message text: count first, list
    // second, property name third.
    final String message = i18n.getText(messageKey, new Object[]
      {
          Integer.valueOf(names.size()), buffer.toString(),
          debugModePropertyName
      });
    return MessageRenderer.renderErrorMessageBox(title, message);
  }

  // A null ceo selects the shorter message; a null spaceKey is logged as it is.
  public static void healthLog(@Nullable final String spaceKey,
      @Nullable final ContentEntityObject ceo, final String unknownName)
  {
    final Logger log = ProjectdocLoggingComponents
        .getHealthCheckLog("names");
    // The guard skips building the argument array and calling the entity getters when debug output
    // is off.
    if (log.isDebugEnabled())
    {
      if (ceo != null)
      {
        log.debug("UNKNOWN NAME: '{}' on entity {}:{} ({}).",
            new Object[]
              {
                  unknownName, spaceKey, ceo.getDisplayTitle(),
                  ceo.getIdAsString()
              });
      }
      else
      {
        log.debug("UNKNOWN NAME: '{}' on unknown entity.", unknownName);
      }
    }
  }
}
