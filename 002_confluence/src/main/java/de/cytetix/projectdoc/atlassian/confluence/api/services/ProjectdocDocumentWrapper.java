/*
 * Exposes a rendering properties document through the public document interface. Plain getters
 * forward to the wrapped document, while property lookups wrap each result in a property wrapper,
 * so they return the public property type.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.services;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.api.domain.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.api.domain.ProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

import java.util.Date;

import javax.annotation.Nullable;

final class ProjectdocDocumentWrapper implements ProjectdocDocument
{
  /**
   * Never null, since create is the only caller of the private constructor.
   */
  private final RenderingPropertiesDocument delegate;

  private ProjectdocDocumentWrapper(final RenderingPropertiesDocument delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Returns null instead of a wrapper when the service found no document, which the document
   * manager passes on as its own null result.
   */
  @Nullable
  static ProjectdocDocument create(final RenderingPropertiesDocument delegate)
  {
    if (delegate != null)
    {
      return new ProjectdocDocumentWrapper(delegate);
    }
    return null;
  }

  @Override
  public Page getPage()
  {
    return delegate.getPage();
  }

  @Override
  public String getUrlPath()
  {
    return delegate.getUrlPath();
  }

  @Override
  public long getDocumentId()
  {
    return delegate.getDocumentId();
  }

  @Override
  public String getTitle()
  {
    return delegate.getTitle();
  }

  @Override
  public String getDisplayTitle()
  {
    return delegate.getDisplayTitle();
  }

  @Override
  @Nullable
  public ProjectdocDocumentProperty getProperty(final String propertyName)
  {
    // A name with no matching property gives null from the delegate, and create keeps it null.
    return ProjectdocDocumentPropertyWrapper
        .create(delegate.getProperty(propertyName));
  }

  @Override
  @Nullable
  public ProjectdocDocumentProperty getPropertyByKey(final String propertyKey)
  {
    return ProjectdocDocumentPropertyWrapper
        .create(delegate.getPropertyByKey(propertyKey));
  }

  @Override
  public Date getLastModificationDate()
  {
    return delegate.getLastModificationDate();
  }

  @Override
  public String getSpaceKey()
  {
    return delegate.getSpaceKey();
  }
}
