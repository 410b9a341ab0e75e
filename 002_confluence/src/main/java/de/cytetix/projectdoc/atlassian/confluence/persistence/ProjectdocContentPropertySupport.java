/*
 * Marks pages as projectdoc documents through a string content property with the value "true", and
 * manages the labels used for the same purpose. Writing and removing the marker go through
 * ContentPropertyManager, and labels are added through LabelManager. Label checks go through
 * MacroUtils. The marker checks treat a null page or a missing or different value as unmarked.
 * migrate() swaps the global "projectdoc" label for the content property.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds content properties to pages that are added to the document index.
 */
public class ProjectdocContentPropertySupport implements ProjectdocMarkerSupport
{
  // ********************************* Fields *********************************

  private static final String PROJECTDOC_KEY =
      "de.cytetix.projectdoc.document-marker";

  /**
   * Also records failures to set or read the marker, which are logged rather than thrown.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocContentPropertySupport.class);

  // --- members --------------------------------------------------------------

  /**
   * The manager for storing and retrieving content properties.
   */
  private final ContentPropertyManager contentPropertyManager;

  /**
   * Used only by ensureLabeledWith() to attach a missing label.
   */
  private final LabelManager labelManager;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   * 
   * @param contentPropertyManager the manager for storing and retrieving
   *          content properties.
   */
  public ProjectdocContentPropertySupport(
      final ContentPropertyManager contentPropertyManager,
      final LabelManager labelManager)
  {
    this.contentPropertyManager = contentPropertyManager;
    this.labelManager = labelManager;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public void ensureProjectdocDocumentMarkerOn(final Page page)
  {
    // The marker is written only when the property is absent or blank, so any existing non-blank
    // value, even one other than "true", is left as it is.
    if (StringUtils.isBlank(
        contentPropertyManager.getStringProperty(page, PROJECTDOC_KEY)))
    {
      try
      {
        contentPropertyManager.setStringProperty(page, PROJECTDOC_KEY, "true");
      }
      catch (final Exception e)
      {
        // The exception is swallowed and not passed to the logger, so the caller goes on as if the
        // marker had been set.
        LOG.error("Cannot set property {} to true for page {}.", PROJECTDOC_KEY,
            page.getId());
      }
    }
  }

  @Override
  public void removeProjectdocDocumentMarkerFrom(final Page page)
  {
    // Removes the property whatever its value, so a later hasProjectdocMarker() call returns
    // false.
    contentPropertyManager.removeProperty(page, PROJECTDOC_KEY);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasProjectdocMarker(final AbstractPage page)
  {
    if (page == null)
    {
      return false;
    }

    // Only the exact string "true" counts as a marker; any other value, including "TRUE", does
    // not.
    if ("true".equals(contentPropertyManager.getStringProperty(page,
        PROJECTDOC_KEY)))
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean hasProjectdocMarker(final ContentEntityObject page)
  {
    if (page == null)
    {
      return false;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Checking projectdoc marker on "
          + (page instanceof AbstractPage
              ? ((AbstractPage) page).getSpaceKey() + "."
              : "")
          + page.getDisplayTitle() + " (" + page.getIdAsString() + ") ...");
    }

    // Unlike the AbstractPage overload, this one catches runtime failures from the property lookup
    // and reports the entity as unmarked.
    try
    {
      final String markerValue =
          contentPropertyManager.getStringProperty(page, PROJECTDOC_KEY);
      if (!"true".equals(markerValue))
      {
        return false;
      }

      return true;
    }
    catch (final RuntimeException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Failed to check projectdoc marker on "
            + (page instanceof AbstractPage
                ? ((AbstractPage) page).getSpaceKey() + "."
                : "")
            + page.getDisplayTitle() + " (" + page.getIdAsString() + "): "
            + e.getMessage() + "\n Assuming entity is not a projectdoc document.");
      }
      return false;
    }
  }

  @Override
  public boolean hasProjectdocLabel(final ContentEntityObject page)
  {
    // Checks for the fixed label "projectdoc", which is separate from the content-property marker.
    return MacroUtils.isLabeledWith(page, "projectdoc");
  }

  @Override
  public void ensureLabeledWith(final String label, final Page currentPage)
  {
    // Adds the label only when it is missing, so calling this again does not add a second one.
    if (!MacroUtils.isLabeledWith(currentPage, label))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Require to label page '" + currentPage.getTitle() + "' ("
            + currentPage.getIdAsString() + ").");
      }

      // A new Label object is built from the name.
      labelManager.addLabel(currentPage, new Label(label));
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Page '" + currentPage.getTitle() + "' ("
            + currentPage.getIdAsString() + ") already labelled: "
            + currentPage.getLabels());
      }
    }
  }

  @Override
  public boolean hasLabel(final String label, final Page page)
  {
    return MacroUtils.isLabeledWith(page, label);
  }

  /**
   * Returns true only if a global "projectdoc" labelling was found and replaced by the
   * content-property marker.
   */
  public boolean migrate(final Page page)
  {
    for (Labelling labelling : page.getLabellings())
    {
      final Label label = labelling.getLabel();
      if (MacroUtils.isGlobalLabel(label, "projectdoc"))
      {
        // The method returns right after this removal, so the loop never goes on over the changed
        // labelling collection, and at most one labelling is removed per call.
        page.removeLabelling(labelling);
        ensureProjectdocDocumentMarkerOn(page);
        return true;
      }
    }
    return false;
  }

  /**
   * Ensures that the page is marked as a projectdoc document by a content
   * property, used when the projectdoc label is removed.
   * 
   * @param page the page to have the marker applied.
   */
  void ensureMarkerOnLabelRemove(final Page page)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Adding content property to mark the page '"
          + page.getIdAsString() + "' with title '" + page.getDisplayTitle()
          + "' as projectdoc document.");
    }
    // Like every caller of ensureProjectdocDocumentMarkerOn(), this leaves an existing non-blank
    // marker value unchanged.
    ensureProjectdocDocumentMarkerOn(page);
  }
}
