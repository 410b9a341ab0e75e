/* Stand-in for the Atlassian platform's Option (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.fugue;

/**
 * A value that may be absent.
 */
public final class Option<T>
{
  private final T value;

  private Option(final T value)
  {
    this.value = value;
  }

  /**
   * Returns an option holding the value; a {@code null} value gives an empty option.
   */
  public static <T> Option<T> option(final T value)
  {
    return new Option<T>(value);
  }

  public boolean isDefined()
  {
    return value != null;
  }

  public T get()
  {
    // Throws IllegalStateException here; fugue's empty option throws NoSuchElementException.
    if (value == null)
    {
      throw new IllegalStateException("Option has no value.");
    }
    return value;
  }
}
