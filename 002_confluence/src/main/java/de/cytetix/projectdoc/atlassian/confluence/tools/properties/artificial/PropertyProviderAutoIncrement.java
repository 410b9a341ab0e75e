/*
 * Adds the autoIdentifier property from the prefix of the document title. This only happens when
 * no user-supplied autoIdentifier exists, a title property is present, and auto-increment is
 * activated for the doctype in the space console.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AutoIncrementSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.IncrementIdSupport;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the auto identifier property if enabled.
 */
final class PropertyProviderAutoIncrement
{
  static void addAutoIncrement(final I18NBean i18n,
      final SpaceAdminConsole spaceConsole, final String doctype,
      final ProjectdocDocument document)
  {
    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.autoIdentifier"))
    {
      final String titleName = i18n.getText("projectdoc.doctype.common.title");
      final DocumentProperty titleProperty = document.getProperty(titleName);
      if (titleProperty != null)
      {
        final IncrementIdSupport support =
            AutoIncrementSupport.create(spaceConsole, i18n);
        if (support.isActivatedFor(doctype))
        {
          final String title = titleProperty.getNormalizedOriginalValue();
          // The parsed prefix is added only when it is non-blank. Otherwise the document gets no
          // autoIdentifier.
          final String autoIdentifier = support.parsePrefix(title);
          if (StringUtils.isNotBlank(autoIdentifier))
          {
            AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
                "projectdoc.doctype.common.autoIdentifier", autoIdentifier);
          }
        }
      }
    }
  }
}
