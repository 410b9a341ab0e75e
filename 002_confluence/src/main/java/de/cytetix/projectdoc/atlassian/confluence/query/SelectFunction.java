package de.cytetix.projectdoc.atlassian.confluence.query;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlTableAndListUtils;

/**
 * Different functions that can be applied on columns.
 */
public enum SelectFunction
{
  /** Denotes a column without any function. */
  NONE(""),

  /** Denotes a column to be aligned to the left. */
  ALIGN_LEFT("<")
  {
    @Override
    public boolean applies(String selectPropertyName)
    {
      return selectPropertyName != null && selectPropertyName.endsWith(getId());
    }

    @Override
    public String apply(String input)
    {
      return input;
    }

    @Override
    public String clean(String selectString)
    {
      // Strips the one-character suffix; a string of length one, or an empty one, is returned
      // unchanged, so a bare "<" is left as is.
      final int index = selectString.length() - 1;
      if (index > 0)
      {
        return selectString.substring(0, index);
      }
      else
      {
        return selectString;
      }
    }
  },

  /** Denotes a column to be aligned to the center. */
  ALIGN_CENTER("|")
  {
    @Override
    public boolean applies(String selectPropertyName)
    {
      return selectPropertyName != null && selectPropertyName.endsWith(getId());
    }

    @Override
    public String apply(String input)
    {
      return input;
    }

    @Override
    public String clean(String selectString)
    {
      final int index = selectString.length() - 1;
      if (index > 0)
      {
        return selectString.substring(0, index);
      }
      else
      {
        return selectString;
      }
    }
  },

  /** Denotes a column to be aligned to the right. */
  ALIGN_RIGHT(">")
  {
    @Override
    public boolean applies(String selectPropertyName)
    {
      return selectPropertyName != null && selectPropertyName.endsWith(getId());
    }

    @Override
    public String apply(String input)
    {
      return input;
    }

    @Override
    public String clean(String selectString)
    {
      final int index = selectString.length() - 1;
      if (index > 0)
      {
        return selectString.substring(0, index);
      }
      else
      {
        return selectString;
      }
    }
  },

  /** Denotes a column to be rendered as a bare count value. */
  COUNT("#")
  {
    @Override
    public boolean applies(String selectPropertyName)
    {
      return selectPropertyName != null && selectPropertyName.endsWith(getId());
    }

    @Override
    public String apply(String input)
    {
      // The column value is replaced by the count that HtmlTableAndListUtils computes for the
      // rendered input.
      return String.valueOf(HtmlTableAndListUtils.count(input));
    }

    @Override
    public String clean(String selectString)
    {
      final int index = selectString.length() - 1;
      if (index > 0)
      {
        return selectString.substring(0, index);
      }
      else
      {
        return selectString;
      }
    }
  };

  // ********************************* Variables *******************************

  private final String id;

  // ***************************** Initialization ******************************

  SelectFunction(String id)
  {
    this.id = id;
  }

  // ************************* Methods *****************************************

  public String getId()
  {
    return id;
  }

  /**
   * Checks whether the given select string applies to this function.
   *
   * @param selectPropertyName
   *          the full specification of the property in the select list.
   * @return {@code true} if the select string applies to the function;
   *         {@code false} otherwise.
   */
  public boolean applies(final String selectPropertyName)
  {
    // NONE keeps this default, so it never reports a match even though its id is empty.
    return false;
  }

  /**
   * Applies the function on the input string.
   *
   * @param input
   *          the input string to process.
   * @return the processed string representing the result of the function.
   */
  public String apply(final String input)
  {
    return input;
  }

  /**
   * Determines the select function from the id the given select string ends
   * with.
   *
   * @param selectString
   *          the select string to parse.
   * @return the select function based on the given string.
   */
  public static SelectFunction fromString(final String selectString)
  {
    // COUNT is tested first, so a string ending in "#" is always COUNT; a string with no known
    // suffix maps to NONE.
    if (selectString.endsWith(COUNT.id))
    {
      return COUNT;
    }
    else if (selectString.endsWith(ALIGN_LEFT.id))
    {
      return ALIGN_LEFT;
    }
    else if (selectString.endsWith(ALIGN_CENTER.id))
    {
      return ALIGN_CENTER;
    }
    else if (selectString.endsWith(ALIGN_RIGHT.id))
    {
      return ALIGN_RIGHT;
    }
    else
    {
      return NONE;
    }
  }

  /**
   * Cleans the generated select string with potentially appended ids.
   *
   * @param selectString
   *          the select string to clean.
   * @return the cleaned select string.
   */
  @SuppressWarnings("static-method")
  public String clean(final String selectString)
  {
    return selectString;
  }
}
