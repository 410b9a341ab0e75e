package de.cytetix.projectdoc.atlassian.confluence.document.diff;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates differences between two documents.
 */
public class ProjectdocDocumentDiffer
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocDocumentDiffer.class);

  /**
   * Used to fetch internationalized texts.
   */
  private final I18NBean i18n;

  /**
   * The renderer to generate the canonical representation of a property.
   */
  private final FragmentRenderer renderer;

  /**
   * The original context.
   */
  private final ConversionContext oldContext;

  /**
   * The context of the macro implementation to get context details like the
   * space key.
   */
  private final ConversionContext newContext;

  // ****************************** Initializer *******************************

  /**
   * Creates a new differencer.
   *
   * @param i18n used to fetch internationalized texts.
   * @param renderer the renderer to generate the canonical representation of a
   *          property.
   * @param oldContext the original context.
   * @param newContext the context of the macro implementation to get context
   *          details like the space key.
   */
  public ProjectdocDocumentDiffer(final I18NBean i18n,
      final FragmentRenderer renderer, final ConversionContext oldContext,
      final ConversionContext newContext)
  {
    this.i18n = i18n;
    this.renderer = renderer;
    this.oldContext = oldContext;
    this.newContext = newContext;
  }

  /**
   * Creates a new differencer without an original context.
   *
   * @param i18n used to fetch internationalized texts.
   * @param renderer the renderer to generate the canonical representation of a
   *          property.
   * @param newContext the context of the macro implementation to get context
   *          details like the space key.
   */
  public ProjectdocDocumentDiffer(final I18NBean i18n,
      final FragmentRenderer renderer, final ConversionContext newContext)
  {
    // With a null old context, any value rendered through oldContext comes back as the empty
    // string; see prepareProperty.
    this(i18n, renderer, null, newContext);
  }

  // ****************************** Business Methods **************************

  /**
   * Creates a {@link Diff} consisting of all properties of a document that was
   * added to the macro.
   *
   * @param newDocument the document to create the addition record for.
   * @return the {@code Diff} for the document.
   */
  public Diff createNewDocumentDiff(final PropertiesDocument newDocument)
  {
    final Map<String, DocumentProperty> documentProperties = newDocument
        .getDiffProperties(i18n);

    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // The document fills the old-document slots and the new location stays null, so isMoved is
    // false and getOldVersion returns -1.
    final Diff diff = new Diff(null, newDocument, newDocument.getDocumentId(),
        newDocument.getSpaceKey(), newDocument.getDisplayTitle(),
        newDocument.getDoctype(), getDocumentName(newDocument), null, null);

    for (final DocumentProperty property : documentProperties.values())
    {
      // Rendered without the future request cache, because an added document is reported as it is
      // now.
      final String propertyValue = prepareProperty(cache, newContext,
          property, false);
      diff.addPropertyAdded(property.getName(), propertyValue);
    }

    return diff;
  }

  /**
   * Creates a {@link Diff} consisting of all properties of a document that was
   * removed from the macro.
   *
   * @param deletedDocument the document to create the removal record for.
   * @return the {@code Diff} for the document.
   */
  public Diff createDeleteDocumentDiff(final PropertiesDocument deletedDocument)
  {
    final Map<String, DocumentProperty> documentProperties = deletedDocument
        .getDiffProperties(i18n);

    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // The deleted document is passed as newDocument, so getNewDocument returns the removed
    // document and getNewVersion reports its version.
    final Diff diff = new Diff(null, deletedDocument,
        deletedDocument.getDocumentId(), deletedDocument.getSpaceKey(),
        deletedDocument.getDisplayTitle(), deletedDocument.getDoctype(),
        getDocumentName(deletedDocument), null, null);

    for (final DocumentProperty property : documentProperties.values())
    {
      // Rendered with newContext even though the document is the removed one, because no old
      // context is needed to render it.
      final String propertyValue = prepareProperty(cache, newContext,
          property, false);
      diff.addPropertyRemoved(property.getName(), propertyValue);
    }

    return diff;
  }

  /**
   * Calculates the difference between an original document and a modified
   * document.
   *
   * @param oldDocument the original document.
   * @param newDocument the document in staged mode with modifications not yet
   *          published.
   * @return the {@code Diff} for the document.
   */
  public Diff diff(final PropertiesDocument oldDocument,
      final PropertiesDocument newDocument)
  {
    final String oldSpaceKey = oldDocument.getSpaceKey();
    final String oldTitle = oldDocument.getDisplayTitle();

    final String newSpaceKey = newDocument.getSpaceKey();
    final String newTitle = newDocument.getDisplayTitle();

    final String oldDoctype = oldDocument.getDoctype();
    final String oldName = getDocumentName(oldDocument);

    // The id comes from the new document, and debug output shows the old document's id. These can
    // differ.
    final Diff diff = new Diff(oldDocument, newDocument,
        newDocument.getDocumentId(), oldSpaceKey, oldTitle, oldDoctype, oldName,
        newSpaceKey, newTitle);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("{}.{} ({}): Calculating differences ...", oldSpaceKey,
          oldTitle, oldDocument.getDocumentId());
    }

    final Map<String, DocumentProperty> oldDocumentProperties = oldDocument
        .getProperties();

    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();

    for (final DocumentProperty oldProperty : oldDocumentProperties.values())
    {
      final String propertyName = oldProperty.getName();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("{}.{} ({}): Checking differences on property {} ...",
            oldSpaceKey, oldTitle, oldDocument.getDocumentId(), propertyName);
      }

      final DocumentProperty newProperty = newDocument
          .getProperty(propertyName);
      if (newProperty != null)
      {
        // Old values render with the future cache off and new values with it on, so staged
        // modifications appear only on the new side.
        final String oldPropertyValue = prepareProperty(cache, oldContext,
            oldProperty, false);
        final String newPropertyValue = prepareProperty(cache, newContext,
            newProperty, true);

        if (!StringUtils.equals(oldPropertyValue, newPropertyValue))
        {
          diff.addValueChanged(propertyName, oldPropertyValue, newPropertyValue);
        }

        // A change only in the property controls is also recorded as UPDATED with the rendered
        // values. If both the value and the controls differ, two identical Change entries are
        // added.
        if (!StringUtils.equals(oldProperty.getControlsAsString(),
            newProperty.getControlsAsString()))
        {
          diff.addValueChanged(propertyName, oldPropertyValue, newPropertyValue);
        }
      }
      else
      {
        final String oldPropertyValue = prepareProperty(cache, oldContext,
            oldProperty, false);
        diff.addPropertyRemoved(propertyName, oldPropertyValue);
      }
    }

    // Title and space key changes are reported under their localized labels, so the property name
    // in these Changes depends on the locale.
    if (!Objects.equals(oldTitle, newTitle))
    {
      final String titleName = i18n
          .getText("projectdoc.doctype.common.title");
      diff.addValueChanged(titleName, oldTitle, newTitle);
    }

    if (!Objects.equals(oldSpaceKey, newSpaceKey))
    {
      final String spaceKeyName = i18n
          .getText("projectdoc.doctype.common.spaceKey");
      diff.addValueChanged(spaceKeyName, oldSpaceKey, newSpaceKey);
    }

    // The ancestor names are compared explicitly.
    final DocumentProperty oldProperty = oldDocument
        .getProperty("AncestorNames");
    final DocumentProperty newProperty = newDocument
        .getProperty("AncestorNames");

    // A missing property counts as null. If it is absent on both sides, StringUtils.equals(null,
    // null) is true and nothing is recorded.
    final String oldPropertyValue = oldProperty != null
        ? prepareProperty(cache, oldContext, oldProperty, false) : null;
    final String newPropertyValue = newProperty != null
        ? prepareProperty(cache, newContext, newProperty, true) : null;
    if (!StringUtils.equals(oldPropertyValue, newPropertyValue))
    {
      diff.addValueChanged("AncestorNames",
          oldPropertyValue, newPropertyValue);
    }

    final Map<String, DocumentProperty> newDocumentProperties = newDocument
        .getProperties();
    // Second pass over only the new document's properties, so properties missing from the old
    // document are recorded as ADDED after all updates and removals.
    for (final DocumentProperty newDocumentProperty : newDocumentProperties
        .values())
    {
      final String propertyName = newDocumentProperty.getName();
      final DocumentProperty oldDocumentProperty = oldDocument
          .getProperty(propertyName);
      if (oldDocumentProperty == null)
      {
        diff.addPropertyAdded(propertyName,
            prepareProperty(cache, newContext, newDocumentProperty, true));
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("{}.{} ({}): Calculated differences:\n{}", oldSpaceKey,
          oldTitle, oldDocument.getDocumentId(), diff);
    }

    return diff;
  }

  // ****************************** Helper Methods ****************************

  @Nullable
  private String getDocumentName(final PropertiesDocument oldDocument)
  {
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    // The lookup uses the localized label of the name property as its key.
    final DocumentProperty nameProperty = oldDocument.getProperty(nameName);
    if (nameProperty != null)
    {
      // Returns the unrendered original value, not the rendered one.
      final String name = nameProperty.getValue().getOriginalValue();
      return name;
    }

    return null;
  }

  private String prepareProperty(final ProjectdocDocumentCache cache,
      final ConversionContext conversionContext,
      final DocumentProperty property, final boolean useFutureRequestCache)
  {
    // Without a context nothing can be rendered. The empty result is stored as null by Change, so
    // such values look unset.
    if (conversionContext == null)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Calculating value for property '{}' without an evaluation context. The normalized original value is '{}'. Returning the empty value.",
            property.getName(), property.getNormalizedOriginalValue());

      }

      return StringUtils.EMPTY;
    }

    if (renderer != null)
    {
      // Saves the cache mode so it can be restored after rendering. Other callers on the same
      // request thread keep the mode they expect even if rendering throws.
      final boolean oldUseFutureRequestCache = cache
          .isFutureRequestCacheInUse();

      try
      {
        cache.useFutureRequestCache(useFutureRequestCache);

        final String renderedValue = property.renderAndSet(conversionContext,
            renderer);
        return renderedValue;
      }
      finally
      {
        // Restores only when the mode was actually switched, avoiding a redundant call.
        if (useFutureRequestCache != oldUseFutureRequestCache)
        {
          cache.useFutureRequestCache(oldUseFutureRequestCache);
        }
      }
    }
    else
    {
      // Without a renderer, old and new are compared on normalized source text instead of rendered
      // output.
      final String normalizedOriginalValue = property
          .getNormalizedOriginalValue();

      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Calculating value for property '{}' without renderer requires to return the normalized original value '{}'.",
            property.getName(), normalizedOriginalValue);
      }

      return normalizedOriginalValue;
    }
  }
}
