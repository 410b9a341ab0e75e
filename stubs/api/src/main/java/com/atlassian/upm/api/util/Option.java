/* Stand-in for UPM's Option (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.upm.api.util;

/**
 * A value that may be absent.
 */
public final class Option<T>
{
  private static final Option<?> NONE = new Option<Object>(null);

  private final T value;

  private Option(final T value)
  {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static <T> Option<T> none()
  {
    return (Option<T>) NONE;
  }

  public static <T> Option<T> option(final T value)
  {
    return value == null ? Option.<T> none() : new Option<T>(value);
  }

  public boolean isDefined()
  {
    return value != null;
  }

  public T get()
  {
    if (value == null)
    {
      throw new IllegalStateException("Option has no value.");
    }
    return value;
  }
}
