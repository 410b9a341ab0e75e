/*
 * Exposes an internal document property through the public property interface, forwarding each
 * call unchanged to the wrapped object.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.services;

import de.cytetix.projectdoc.atlassian.confluence.api.domain.ProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

final class ProjectdocDocumentPropertyWrapper
    implements ProjectdocDocumentProperty
{
  /**
   * Never null once constructed, because create is the only path to the private constructor.
   */
  private final DocumentProperty delegate;

  private ProjectdocDocumentPropertyWrapper(final DocumentProperty delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Returns null for a null property, so callers can pass a lookup result straight in; for example
   * a name with no property yields null rather than a wrapper.
   */
  static ProjectdocDocumentProperty create(final DocumentProperty delegate)
  {
    if (delegate != null)
    {
      return new ProjectdocDocumentPropertyWrapper(delegate);
    }
    return null;
  }

  @Override
  public String getName()
  {
    return delegate.getName();
  }

  @Override
  public String getNormalizedOriginalValue()
  {
    return delegate.getNormalizedOriginalValue();
  }

  @Override
  public String getNormalizedRenderedValue()
  {
    return delegate.getNormalizedRenderedValue();
  }

  @Override
  public String getOriginalValue()
  {
    return delegate.getOriginalValue();
  }

  @Override
  public String getRenderedValue()
  {
    return delegate.getRenderedValue();
  }

  @Override
  public boolean isSection()
  {
    return delegate.isSection();
  }

  @Override
  public boolean hasControl(final String controlName)
  {
    return delegate.hasControl(controlName);
  }
}
