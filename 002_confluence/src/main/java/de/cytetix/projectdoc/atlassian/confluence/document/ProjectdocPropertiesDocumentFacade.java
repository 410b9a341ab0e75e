/*
 * Declares a view of a Confluence page combined with its projectdoc properties. It covers
 * identity, space and titles, doctype tests, property maps split into regular and artificial
 * entries, and factories for the conversion contexts used to render them.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

public interface ProjectdocPropertiesDocumentFacade
    extends DocumentWithProperties
{
  /**
   * Virtual status is not stored by the facade; it is read from the Confluence document on every
   * call, so getConfluenceDocument() must not return null.
   */
  default boolean isVirtual()
  {
    return getConfluenceDocument().isVirtual();
  }

  /**
   * May be null, so callers must check it before reading page data such as the version.
   */
  @Nullable
  Page getPage();

  ProjectdocDocument getProjectdocDocument();

  ConfluenceDocument getConfluenceDocument();

  long getDocumentId();

  String getSpaceKey();

  String getTitle();

  String getDisplayTitle();

  String getUrlPath();

  String getDoctype();

  Date getLastModificationDate();

  boolean isOfType(final I18NBean i18n, final String doctypeId);

  boolean isOfType(final String doctypeName, final String doctypeId);

  Map<String, DocumentProperty> getNonArtificialProperties();

  Map<String, DocumentProperty> getArtificialProperties();

  Map<String, DocumentProperty> getDiffProperties(final I18NBean i18n);

  Map<String, DocumentProperty> getProperties();

  ConversionContext createContext(final ConversionContext baseContext);

  ConversionContext createNoTrackingContext(final ConversionContext baseContext);

  ConversionContext createSpaceConsoleContext();

  ConversionContext createSpaceConsoleContext(final ConversionContext baseContext);

  ConversionContext createContext();
}
