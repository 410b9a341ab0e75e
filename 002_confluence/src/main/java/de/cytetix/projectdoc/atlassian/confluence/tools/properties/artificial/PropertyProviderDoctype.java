package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.platform.ProjectdocLongRunningTaskContext;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures a document carries a doctype, taken from its doctype property or from its doctype field.
 */
public final class PropertyProviderDoctype
{
  private static final Logger LOG = LoggerFactory
      .getLogger(PropertyProviderDoctype.class);

  private final I18NBean i18n;

  public PropertyProviderDoctype(final I18NBean i18n)
  {
    this.i18n = i18n;
  }

  public void fixDoctype(final ProjectdocDocument document)
  {
    calcDoctype(i18n, document);
  }

  /**
   * Evaluates the doctype of the document.
   *
   * @param i18n the bean to get internationalized text messages.
   * @param document the document to derive the doctype from.
   *
   * @return the evaluated doctype or {@code null} if it could not be found and no value has been
   *         explicitly set.
   */
  @Nullable
  static String calcDoctype(final I18NBean i18n,
      final ProjectdocDocument document)
  {
    // The doctype property takes precedence over the field. It fills the field only when the field
    // is blank and never overwrites a set field.
    final String doctypePropertyName = i18n
        .getText("projectdoc.doctype.common.doctype");
    final DocumentProperty property = document.getProperty(doctypePropertyName);
    if (property != null)
    {
      final String doctype = property.getNormalizedOriginalValue();
      if (StringUtils.isNotBlank(doctype))
      {
        if (StringUtils.isBlank(document.getDoctype()))
        {
          document.setDoctype(doctype);
        }
        return doctype;
      }
    }

    final String doctype = document.getDoctype();
    if (StringUtils.isNotBlank(doctype))
    {
      // With no usable property, the field value is written back as a hidden plain property, so
      // later lookups find it by name.
      final DocumentPropertyValue value = DocumentPropertyValue
          .createPlainLiteral(doctype, doctype, "hide");
      document.put(doctypePropertyName, value);
      return doctype;
    }

    /*
     * Note: Neither the artificial properties nor the non-artificial properties have a doctype
     * value. This is most probably the case for a preview content.
     */
    if (document.isPreview())
    { return "fake-doctype-for-preview"; }

    // Inside long-running tasks the missing doctype is logged only at debug level, so batch runs
    // do not flood the warning log.
    if (!ProjectdocLongRunningTaskContext.isLongRunningTaskContext())
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Cannot determine doctype of document {} by property name '{}' or by the explicitly set field.",
            document.getConfluenceDocumentId(), doctypePropertyName);
      }
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug(
              "Cannot determine doctype of document {} by property name '{}' or by the explicitly set field.",
              document.getConfluenceDocumentId(), doctypePropertyName);
    }
    return null;
  }
}
