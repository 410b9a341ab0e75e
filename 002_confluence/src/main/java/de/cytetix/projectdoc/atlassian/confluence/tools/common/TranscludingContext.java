/*
 * Mutable value object carrying the settings used to render a heading for a transcluded property:
 * target level, whether an additional heading is rendered, whether numbering is on, and an
 * optional role restriction. The level and both flags can be changed after construction, while the
 * role stays fixed. equals and hashCode cover all four fields, so a setter call changes the hash,
 * and an instance must not be changed while it is used as a key in a hash-based collection.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

/**
 * Context information to create a heading for transclusions.
 */
public class TranscludingContext implements Serializable
{
  /**
   * Definition for serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The target headline level
   */
  private Integer headingLevel;

  /**
   * The flag defines if an additional heading is to be rendered.
   */
  private boolean hasAdditionalHeading;

  /**
   * The flag defines if automatic numbering of headings is desired == enabled.
   */
  private boolean hasNumber;

  /**
   * The projectdoc role of the desired property to display, or
   * <code>null</code> if not restricted.
   */
  private final String projectdocRole;

  /**
   * A null heading level means no level is targeted, and a null role means the display is not
   * restricted, as toString reports.
   */
  public TranscludingContext(final Integer headingLevel,
      final boolean hasAdditionalHeading, final boolean hasNumber,
      final String projectdocRole)
  {
    this.headingLevel = headingLevel;
    this.hasAdditionalHeading = hasAdditionalHeading;
    this.projectdocRole = projectdocRole;
    this.hasNumber = hasNumber;
  }

  /**
   * Null when no level is targeted.
   */
  @CheckForNull
  public Integer getHeadingLevel()
  {
    return headingLevel;
  }

  public void setHeadingLevel(Integer headingLevel)
  {
    this.headingLevel = headingLevel;
  }

  public boolean hasAdditionalHeading()
  {
    return hasAdditionalHeading;
  }

  public void setHasAdditionalHeading(final boolean hasAdditionalHeading)
  {
    this.hasAdditionalHeading = hasAdditionalHeading;
  }

  public boolean hasNumber()
  {
    return hasNumber;
  }

  public void setHasNumber(final boolean hasNumber)
  {
    this.hasNumber = hasNumber;
  }

  public String getProjectdocRole()
  {
    return projectdocRole;
  }

  @Override
  public int hashCode()
  {
    // Classic 17/37 combination; null fields contribute 0, and the boxed flags contribute Boolean
    // hash values.
    int result = 17;
    result = 37 * result + Objects.hashCode(headingLevel);
    result = 37 * result + Objects.hashCode(hasAdditionalHeading);
    result = 37 * result + Objects.hashCode(hasNumber);
    result = 37 * result + Objects.hashCode(projectdocRole);
    return result;
  }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }
    // Exact class comparison means a subclass instance never equals a base instance, which keeps
    // equals symmetric.
    if (object == null || getClass() != object.getClass())
    {
      return false;
    }

    final TranscludingContext other = (TranscludingContext) object;

    return Objects.equals(headingLevel, other.headingLevel)
    /**/&& hasAdditionalHeading == other.hasAdditionalHeading
    /**/&& hasNumber == other.hasNumber
    /**/&& Objects.equals(projectdocRole, other.projectdocRole);
  }

  @Override
  public String toString()
  {
    // Null fields print as "not targeted" and "not restricted" instead of "null".
    return "Level="
        + (headingLevel != null ? headingLevel : "not targeted")
        + " hasAdditionalHeading=" + hasAdditionalHeading +
        /**/" hasNumber=" + hasNumber +
        /**/" projectdocRole="
        + (projectdocRole != null ? projectdocRole : "not restricted");
  }
}
