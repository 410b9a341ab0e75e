package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupMacroDefinitionUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * The description of a macro.
 *
 */
public class MacroDesc
{
  // --- members --------------------------------------------------------------

  /**
   * The corresponding element in the html macro storage.
   */
  private final Element element;

  /**
   * The cached level of the macro.
   */
  private MacroLevel cachedValue;

  // --- construction ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param element
   *          the corresponding element in the html macro storage.
   */
  MacroDesc(final Element element)
  {
    this.element = element;
  }

  // --- get&set --------------------------------------------------------------

  /**
   * Definition of the macro level and its defined state.
   */
  public static class MacroLevel
  {
    /**
     * The level of the header at the specified position in the page.
     */
    private final int     level;

    /**
     * Flag to indicate if level is explicit or aggregated.
     */
    private final boolean fixed;

    /**
     * Default constructor.
     *
     * @param level
     *          the level of the header at the specified position in the page.
     * @param fixed
     *          flag to indicate if level is explicit or aggregated.
     */
    public MacroLevel(final int level, final boolean fixed)
    {
      this.level = level;
      this.fixed = fixed;
    }

    // --- factory ------------------------------------------------------------

    /**
     * Returns a level corresponding to <code>h1</code>.
     *
     * @return a level corresponding to <code>h1</code>.
     */
    public static MacroLevel createLevelOne()
    {
      return new MacroLevel(1, false);
    }

    // --- get&set ------------------------------------------------------------

    /**
     * Returns the level of the header at the specified position in the page.
     *
     * @return the level of the header at the specified position in the page.
     */
    public int getLevel()
    {
      return level;
    }

    /**
     * Returns {@code true} if level is explicitly specified by a macro attribute.
     *
     * @return {@code true} if level is explicitly specified by a macro attribute.
     */
    public boolean isFixed()
    {
      return fixed;
    }

    // --- misc ---------------------------------------------------------------

    /**
     * Creates a new level with increment.
     *
     * @param value
     *          the level increment
     * @return the new MacroLevel object.
     */
    public MacroLevel inc(final int value)
    {
      final MacroLevel result;
      // A zero increment returns this same instance rather than a copy, which is fine because the
      // object is immutable.
      if (value == 0)
      {
        result = this;
      }
      else
      {
        result = new MacroLevel(getLevel() + value, fixed);
      }
      return result;
    }

    /**
     * Returns the basic level 1 headline matching the level of the starting page.
     * 
     * @param baseLevel
     *          the first headline level of the page specified using the
     *          {@link MacroUtils#PARAM_LEVEL} parameter. In this case the provided
     *          levels have to be normalized to fit into the context level specification.
     * 
     * @return the level of the headline.
     */
    public int toLevel(final int baseLevel)
    {
      // An explicit level is kept as is; a relative one is shifted so that level 1 maps onto the
      // base level, e.g. level 2 with base level 3 gives 4.
      return fixed ? level : getLevel() + baseLevel - 1;
    }

    @Override
    public String toString()
    {
      return getLevel() + "/fixed=" + fixed;
    }
  }

  /**
   * Returns the macro id of this element.
   * 
   * @return the macro id of this element.
   */
  public String getId()
  {
    // Without an element a fixed placeholder is returned; with one, an absent attribute gives an
    // empty string, not null.
    if (element != null)
    {
      final String id = element.attr("ac:macro-id");
      return id;
    }

    return "unknown";
  }

  /**
   * Returns the macro name of this element.
   * 
   * @return the macro name of this element.
   */
  public String getName()
  {
    if (element != null)
    {
      final String name = element.attr("ac:name");
      return name;
    }

    return "unknown";
  }

  /**
   * Returns the level associated with this macro.
   * 
   * @return the level associated with this macro.
   */
  public MacroLevel getMacroLevel()
  {
    // The level is computed once per instance; later changes to the element's attributes are not
    // seen after the first call.
    if (cachedValue != null)
    {
      return cachedValue;
    }

    cachedValue = calculateMacroLevel();
    return cachedValue;
  }

  /**
   * Checks if this macro is contained in the body of one of the specified macros by their name.
   * 
   * @param parentMacroNames
   *          the list of macro names that may be a parent of this element.
   * @return {@code true} if such as parent exists.
   */
  public boolean hasParentMacro(final String... parentMacroNames)
  {
    if (element == null)
    {
      return false;
    }

    Element parent = element.parent();
    while (parent != null)
    {
      // The name is compared with every candidate; an empty argument list never matches and so
      // returns false.
      final String currentParentMacroName = JSoupMacroDefinitionUtils.parseMacroName(parent);
      for (final String parentMacroName : parentMacroNames)
      {
        if (parentMacroName.equals(currentParentMacroName))
        {
          return true;
        }
      }
      parent = parent.parent();
    }

    return false;
  }

  /**
   * Returns {@code true} if this element has a corresponding html element.
   *
   * @return {@code true} if this element has a corresponding html element.
   */
  public boolean isValid()
  {
    return element != null;
  }

  // --- object basics --------------------------------------------------------

  private MacroLevel calculateMacroLevel()
  {
    if (element == null)
    {
      return MacroLevel.createLevelOne();
    }

    // A level already stored on the element itself takes precedence over walking up the parents.
    final String value = element.attr("data-de-cytetix-projectdoc-level");
    if (StringUtils.isNotBlank(value))
    {
      try
      {
        final int level = Integer.parseInt(value);
        final boolean fixed = isFixed(element);

        // The cache is also set inside the calculation, so the assignment in the caller only
        // repeats it.
        cachedValue = new MacroLevel(level, fixed);

        return cachedValue;
      }
      catch (final NumberFormatException e)
      {
        // not a valid level, calculate it from the parents
      }
    }

    // Walk up the ancestors: each enclosing section without a usable level adds one, and the walk
    // stops at the first section that has a stored or parameter level, or at a steps macro, which
    // acts as a level base.
    Element parent = element.parent();
    int counter = 1;
    boolean fixed = false;

    while (parent != null)
    {
      if (isSection(parent))
      {
        final MacroLevel cachedLevel = restoreLevelFromAttributes(parent);
        if (cachedLevel != null)
        {
          // A section with a stored level ends the walk; its level is added on top of the count so
          // far, e.g. one unnumbered section inside a section stored at level 2 gives 1 + 1 + 2 =
          // 4.
          counter += cachedLevel.level;
          fixed = cachedLevel.fixed;
          break;
        }

        final String levelString = calcLevelFromMacroAttribute(parent);
        try
        {
          // A null or non-numeric level parameter throws NumberFormatException, so the section
          // counts as one more level.
          final int level = Integer.parseInt(levelString);
          counter += level;
          fixed = true;
          break;
        }
        catch (final NumberFormatException e)
        {
          counter++;
        }
      }
      else if (isLevelBase(parent))
      {
        break;
      }

      parent = parent.parent();
    }

    // Negative or zero levels from attributes are raised to 1, so the result is never below 1.
    counter = Math.max(counter, 1);

    return new MacroLevel(counter, fixed);
  }

  /**
   * Checks if the level of the element was specified explicitly, as marked by the level-fixed attribute.
   * 
   * @param element
   *          the element to check.
   * @return {@code true} if level was explicitly specified.
   */
  private static boolean isFixed(final Element element)
  {
    final String fixedString = element.attr("data-de-cytetix-projectdoc-level-fixed");
    return "true".equals(fixedString);
  }

  private static MacroLevel restoreLevelFromAttributes(final Element element)
  {
    final String cachedLevelString = element.attr("data-de-cytetix-projectdoc-level");
    if (StringUtils.isNotBlank(cachedLevelString))
    {
      try
      {
        final int cachedLevel = Integer.parseInt(cachedLevelString);
        final boolean cachedFixed = isFixed(element);
        return new MacroLevel(cachedLevel, cachedFixed);
      }
      catch (final NumberFormatException e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Calculates the level of this element using the level attribute of the macro.
   * 
   * @param element
   *          the element to check for the level.
   * @return the level extracted form the level attribute or {@code null} if no level parameter is found.
   */
  private static String calcLevelFromMacroAttribute(final Element element)
  {
    // Only direct children are checked, so level parameters of nested macros are ignored.
    for (final Element child : element.children())
    {
      if ("ac:parameter".equals(child.tagName()))
      {
        final String parameterName = child.attr("ac:name");
        if ("level".equals(parameterName))
        {
          final String level = child.text();
          return level;
        }
      }
    }
    return null;
  }

  /**
   * Checks if the specified element contains a projectdoc section macro.
   * 
   * @param element
   *          the element to check.
   * @return {@code true} if the given element is projectdoc section.
   */
  private static boolean isSection(final Element element)
  {
    final String elementTagName = element.tagName();
    if (elementTagName.equals("ac:structured-macro"))
    {
      final String macroName = element.attr("ac:name");
      final boolean isSection = "projectdoc-section".equals(macroName);
      return isSection;
    }
    return false;
  }

  private boolean isLevelBase(final Element element)
  {
    final String elementTagName = element.tagName();
    if (elementTagName.equals("ac:structured-macro"))
    {
      final String macroName = element.attr("ac:name");
      final boolean isSection = "projectdoc-steps-macro".equals(macroName);
      return isSection;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return "Element '" + (element != null ? element.nodeName() : null) + "' cached value '" + cachedValue + "'.";
  }
}
