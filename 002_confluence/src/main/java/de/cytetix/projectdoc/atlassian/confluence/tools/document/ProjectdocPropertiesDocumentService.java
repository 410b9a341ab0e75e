package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the properties from a page.
 */
public interface ProjectdocPropertiesDocumentService
{
  /**
   * Fetches the properties document with the supplied page as the source for
   * the document.
   * 
   * @param page
   *          the page holding the document properties.
   */
  @Deprecated
  @Nullable
  RenderingPropertiesDocument fetchProjectdocDocument(final Page page);

  /**
   * Fetches the properties document with the supplied page as the source for
   * the document.
   * 
   * @param conversionContext
   *          the conversion context of the original (macro) request.
   * @param page
   *          the page holding the document properties.
   */
  @Nullable
  RenderingPropertiesDocument fetchProjectdocDocument(
      @Nonnull final ConversionContext conversionContext,
      @Nonnull final Page page);

  /**
   * Fetches the properties document with the supplied page as the source for
   * the document.
   * 
   * @param i18n
   *          the i18n of the user.
   * @param page
   *          the page holding the document properties.
   */
  @Nullable
  RenderingPropertiesDocument fetchProjectdocDocument(
      @Nonnull final I18NBean i18n, @Nonnull final Page page);

  /**
   * Fetches the properties document with the supplied page as the source for
   * the document.
   * 
   * @param page
   *          the page holding the document properties.
   * @param loadContext
   *          the context for loading the properties.
   */
  @Nullable
  RenderingPropertiesDocument fetchProjectdocDocument(
      @Nonnull Page page, @Nonnull PropertiesLoadContext loadContext);

  /**
   * Fetches the properties document with the supplied page as the source for
   * the document.
   * 
   * @param i18n
   *          the i18n of the user.
   * @param page
   *          the page holding the document properties.
   * @param loadContext
   *          the context for loading the properties.
   */
  @Nullable
  RenderingPropertiesDocument fetchProjectdocDocument(
      @Nonnull I18NBean i18n, @Nonnull Page page,
      @Nonnull PropertiesLoadContext loadContext);

  /**
   * Finds the references to other page using a name, considering the context.
   * <p>
   * It is strongly advised not to use this method in the regular rendering of
   * properties but only in non-critical reporting and assistance. The reason is
   * that there is a performance penalty associated with resolving the names.
   * </p>
   * 
   * @param query
   *          the query for the names, their scope, and the resolution context.
   * @return the list of matches references with all matching pages.
   */
  List<NameRef> findNameReferences(@Nonnull final NameRefQuery query);
}
