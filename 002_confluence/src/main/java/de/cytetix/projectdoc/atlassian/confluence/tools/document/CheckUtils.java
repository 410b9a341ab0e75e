/*
 * Compares the id of the entity a conversion context renders with the id of a projectdoc document
 * or page, to detect a document handled under the wrong context. The void overloads only log an
 * error with a stack trace on a mismatch and never throw, while the boolean overloads return the
 * result. Every context-based overload reduces to one of the two long-based ones. A context
 * without an entity is skipped by the checks but counted as a mismatch by the boolean test.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check utilities.
 */
public final class CheckUtils
{
  private static final Logger LOG = LoggerFactory.getLogger(CheckUtils.class);

  private CheckUtils()
  {
    // helper class
  }

  public static void checkContextAndDocumentHaveSameId(
      final ConversionContext conversionContext,
      final ProjectdocPropertiesDocumentFacade document)
  {
    final ContentEntityObject entity = conversionContext.getEntity();

    // A context with no entity cannot be compared, so the check does nothing rather than log.
    if (entity != null)
    {
      checkContextAndDocumentHaveSameId(entity.getId(), document.getDocumentId());
    }
  }

  public static void checkContextAndDocumentHaveSameId(
      final ConversionContext conversionContext, final ProjectdocDocument document)
  {
    final ContentEntityObject entity = conversionContext.getEntity();

    if (entity != null)
    {
      checkContextAndDocumentHaveSameId(entity.getId(),
          document.getConfluenceDocumentId());
    }
  }

  public static void checkContextAndDocumentHaveSameId(
      final ConversionContext conversionContext, final Page page)
  {
    final ContentEntityObject entity = conversionContext.getEntity();

    if (entity != null)
    {
      checkContextAndDocumentHaveSameId(entity.getId(), page.getId());
    }
  }

  public static void checkContextAndDocumentHaveSameId(final long conversionContextId,
      final long documentId)
  {
    // Example: context id 100 and document id 101 log one error, equal ids log nothing, and the
    // caller continues in both cases.
    if (conversionContextId != documentId)
    {
      // The guard avoids building the stack trace text when error logging is off.
      if (LOG.isErrorEnabled())
      {
        final String message = "projectdoc document has wrong context!!!" + '\n'
            + LoggingUtils.getCytetixStackTrace();
        LOG.error(message);
      }
    }
  }

  public static boolean isContextAndDocumentHaveSameId(
      final ConversionContext conversionContext, final Page page)
  {

    final ContentEntityObject entity = conversionContext.getEntity();

    if (entity != null)
    {
      return isContextAndDocumentHaveSameId(entity.getId(), page.getId());
    }

    // Without an entity the page counts as not matching, unlike the void checks, which stay silent
    // in that case.
    return false;
  }

  public static boolean isContextAndDocumentHaveSameId(final long conversionContextId,
      final long documentId)
  {
    return conversionContextId == documentId;
  }
}
