/*
 * Holds serializable page content together with its identity. Ref pairs the fragment's
 * PageFragmentId with the optional id of the page that references it, and the fragment delegates
 * its id getters to that Ref. The two-argument constructor leaves the referencing page null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

public class PageFragment implements Serializable
{
  public static final class Ref implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final PageFragmentId id;
    private final Long referencingPageId;

    private Ref(final PageFragmentId id, final Long referencingPageId)
    {
      this.id = id;
      this.referencingPageId = referencingPageId;
    }

    public PageFragmentId getId()
    {
      return id;
    }

    @CheckForNull
    public Long getReferencingPageId()
    {
      return referencingPageId;
    }

    @Override
    public int hashCode()
    {
      // Hashes only the id; this stays consistent with equals because equal refs always have equal
      // ids.
      return id.hashCode();
    }

    @Override
    public boolean equals(Object object)
    {
      if (this == object)
        return true;
      if (object == null || getClass() != object.getClass())
        return false;

      final Ref other = (Ref) object;

      // Both the ids and the referencing page ids must match; two null page ids count as equal.
      return id.equals(other.id)
          && Objects.equals(referencingPageId, other.referencingPageId);
    }

    @Override
    public String toString()
    {
      return (referencingPageId != null ? referencingPageId + " pointing to "
          : "") + id;
    }
  }

  private static final long serialVersionUID = 1L;

  private final Ref ref;
  private final Content content;

  public PageFragment(PageFragmentId id, Content content)
  {
    this(id, content, null);
  }

  public PageFragment(PageFragmentId id, Content content,
      Long referencingPageId)
  {
    this.ref = new Ref(id, referencingPageId);
    this.content = content;
  }

  public Ref getRef()
  {
    return ref;
  }

  public PageFragmentId getId()
  {
    return ref.id;
  }

  public Content getContent()
  {
    return content;
  }

  @CheckForNull
  public Long getReferencingPageId()
  {
    return ref.referencingPageId;
  }

  public String toShortenedString()
  {
    // Uses the content's shortened form for compact output, whereas toString includes the full
    // content.
    return "[" + ref + ": " + content.toShortenedString() + "]";
  }

  @Override
  public String toString()
  {
    return "[" + ref + ": " + content + "]";
  }
}
