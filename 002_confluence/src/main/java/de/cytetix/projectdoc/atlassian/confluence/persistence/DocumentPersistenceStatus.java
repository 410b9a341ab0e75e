package de.cytetix.projectdoc.atlassian.confluence.persistence;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The status of a document. Ideally a document is valid and up to date.
 *
 */
public enum DocumentPersistenceStatus
{
  /**
   * The document has errors and has not been updated.
   */
  INVALID_AND_OUTDATED(false, false),
  /**
   * The document is valid, but has not been updated.
   */
  VALID(true, false),
  /**
   * The document is up to date, but has errors.
   */
  CURRENT(false, true),
  /**
   * The document is up to date and valid.
   */
  VALID_AND_CURRENT(true, true);

  // --- members --------------------------------------------------------------

  private final boolean valid;

  private final boolean current;

  // --- constructors ---------------------------------------------------------

  private DocumentPersistenceStatus(final boolean isValid,
      final boolean isCurrent)
  {
    this.valid = isValid;
    this.current = isCurrent;
  }

  // --- business -------------------------------------------------------------

  public static DocumentPersistenceStatus from(final boolean valid,
      final boolean current)
  {
    // Maps the two flags onto the four constants; CURRENT is the case of up to date but invalid,
    // not of valid and current.
    if(valid)
    {
      if(current)
      {
        return VALID_AND_CURRENT;
      }
      else
      {
        return VALID;
      }
    }
    else
    {
      if(current)
      {
        return CURRENT;
      }
      else
      {
        return INVALID_AND_OUTDATED;
      }
    }
  }


  public boolean isValid()
  {
    return valid;
  }

  public boolean isCurrent()
  {
    return current;
  }

  /**
   * Only VALID_AND_CURRENT returns true here.
   */
  public boolean isValidAndCurrent()
  {
    return valid && current;
  }

  /**
   * Prints both flags as JSON, for example {"valid":true,"current":false} for VALID.
   */
  @Override
  public String toString()
  {
    // @formatter:off
    return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
      .append("valid", valid)
      .append("current", current)
      .toString();
    // @formatter:on
  }
}
