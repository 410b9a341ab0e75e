/*
 * Unchecked exception for reference lookups and updates, so declared throws clauses oblige no
 * caller to catch it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

public class ReferenceException extends RuntimeException
{
  /** A serial version UID. */
  private static final long serialVersionUID = 1L;

  public ReferenceException(String message)
  {
    this(message, null);
  }

  public ReferenceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
