package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import javax.annotation.CheckForNull;

/**
 * Decides per macro context whether transcluded content is suppressed, and how. The first two
 * answers are cached for the arbiter's lifetime; the mode and the parameter check are not.
 */
public class TransclusionSuppressionArbiter
{
  /**
   * The property <code>suppress-transclusion</code> of the space. Indicates
   * whether the content of transcluded documents should be suppressed.
   */
  public static final PropertyName SPACE_PROPERTY_SUPPRESS_TRANSLUSION =
      new PropertyName("suppress-transclusion", true);

  private static final PropertyName SPACE_PROPERTY_SUPPRESS_TRANSLUSION_MODE =
      new PropertyName("suppress-transclusion-mode", true);

  private static final String PARAM_USE_SELECT_FOR_SUPPRESSION_ONLY =
      "use-select-for-suppress-transclusion-only";

  // ********************************* Fields *********************************

  private final ProjectdocMacroContext macroContext;
  private final FragmentCachingContext fragmentCachingContext;

  /**
   * A null value means not yet computed. Once set it is never recomputed, so later context changes
   * are not seen.
   */
  private Boolean suppressionActivated;
  private Boolean propertiesTableRequested;

  // ****************************** Initializers ******************************

  public TransclusionSuppressionArbiter(
      final ProjectdocMacroContext macroContext,
      final FragmentCachingContext fragmentCachingContext)
  {
    this.macroContext = macroContext;
    this.fragmentCachingContext = fragmentCachingContext;
  }

  // ****************************** Inner Classes *****************************

  public enum SuppressionMode
  {
    LINKS_ONLY("links-only"),

    PROPERTIES_TABLE("properties-table");

    private String id;

    private SuppressionMode(final String id)
    {
      this.id = id;
    }

    /**
     * Any unknown or null id falls back to LINKS_ONLY, so a typo in the space property silently
     * selects links only.
     */
    private static SuppressionMode fromString(final String id)
    {
      if (PROPERTIES_TABLE.id.equals(id))
      {
        return PROPERTIES_TABLE;
      }
      else
      {
        return LINKS_ONLY;
      }
    }
  }

  // ********************************* Methods ********************************

  public ProjectdocMacroContext getMacroContext()
  {
    return macroContext;
  }

  public FragmentCachingContext getFragmentCachingContext()
  {
    return fragmentCachingContext;
  }

  /**
   * Returns <code>true</code> if the creation of a properties table is
   * requested.
   * 
   * @return <code>true</code> if a properties table should be shown (i.e. the
   *         feature is activated and the properties table mode of operation is
   *         set); <code>false</code> if no table should be displayed.
   */
  public boolean isPropertiesTableRequested()
  {
    if (propertiesTableRequested != null)
    {
      return propertiesTableRequested;
    }

    // This is cached. The mode only matters while suppression is active.
    propertiesTableRequested = isSuppressionActivated()
        && SuppressionMode.PROPERTIES_TABLE == getSuppressionMode();
    return propertiesTableRequested;
  }

  /**
   * Returns <code>true</code> if the suppression of transclusion is activated.
   * <p>
   * This method takes into account whether the Lucene runtime is active or not.
   * </p>
   * 
   * @return {@code true}, if the suppression of the transclusion of documents
   *         is active, {@code false} otherwise.
   */
  public boolean isSuppressionActivated()
  {
    if (suppressionActivated != null)
    {
      return suppressionActivated;
    }

    final boolean isLuceneMode =
        TransclusionMode.isLuceneRuntimeContext(macroContext);
    if (isLuceneMode)
    {
      // Suppression is never active in the Lucene runtime context.
      suppressionActivated = !isLuceneMode;
      return suppressionActivated;
    }

    final Object flag =
        macroContext.getProperty(SPACE_PROPERTY_SUPPRESS_TRANSLUSION);
    if (flag != null)
    {
      if (flag instanceof String)
      {
        // Any string other than "true", ignoring case, means false.
        suppressionActivated = Boolean.parseBoolean((String) flag);
        return suppressionActivated;
      }
      else if (flag instanceof Boolean)
      {
        suppressionActivated = ((Boolean) flag).booleanValue();
        return suppressionActivated;
      }
    }

    // Missing values and values of any other type both disable suppression.
    suppressionActivated = Boolean.FALSE;
    return suppressionActivated;
  }

  public SuppressionMode getSuppressionMode()
  {
    final String modeString = getSuppressionModeAsString();

    return SuppressionMode.fromString(modeString);
  }

  @CheckForNull
  private String getSuppressionModeAsString()
  {
    final Object modeInstance = macroContext
        .getProperty(SPACE_PROPERTY_SUPPRESS_TRANSLUSION_MODE);
    if (modeInstance != null)
    {
      // Non-string values are converted by toString before matching the mode id.
      return String.valueOf(modeInstance);
    }

    return null;
  }

  /**
   * Returns <code>true</code> if only select macros should be suppressed
   * during transclusion.
   * 
   * @return <code>true</code> if the macro parameter
   *         <code>use-select-for-suppress-transclusion-only</code> is set,
   *         <code>false</code> otherwise.
   */
  public boolean isSelectSuppressionOnly()
  {
    return macroContext.getParameterAsBoolean(
        PARAM_USE_SELECT_FOR_SUPPRESSION_ONLY, false);
  }

  // **************************** Inherited Methods ***************************

  // ******************************** Helpers *********************************

}
