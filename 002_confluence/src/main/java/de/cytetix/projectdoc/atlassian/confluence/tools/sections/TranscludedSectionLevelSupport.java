package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ContentMarkerMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;

import java.util.Objects;

/**
 * Manages the level a transcluded section is included at.
 *
 * <p>
 * The level is determined by the base level of the refernce point in the
 * transcluding document and the local level of the heading as defined in the
 * transcluded document.
 * </p>
 *
 * <p>
 * The relationship between transcluding and transcluded level is outlined in
 * the following.
 * </p>
 *
 * <pre>
 *   1
 *   +- 1.1
 *   +- 1.2
 * 2
 *   +- 2.1
 *   +- 2.2
 * </pre>
 *
 * <p>
 * For example, if the base level is 3, the level for transcluded heading with
 * level 1 will be start at level 3 with sub headings at levels 4 and below.
 * </p>
 *
 */
public final class TranscludedSectionLevelSupport
{
  //
  // constants
  // ============================================================================

  /**
   * Specifies whether a title rendering overrule is suppressed for the
   * transcluded element. The value can be {@code true} or {@code false}.
   */
  public static final String PARAM_SUPPRESS_TITLE_OVERRULE =
      "de.cytetix.projectdoc.suppressTitleOverrule";

  //
  // attributes
  // ==========================================================================

  /**
   * The manager for the base level settings.
   */
  private final TranscludingSectionLevelSupport transcludingLevelManager;

  /**
   * The clipboard to copy between page context.
   */
  private final CopyConversionContextHelper copyContextHelper;

  /**
   * The context passed to the constructor; it may get its show-title property set to false during
   * construction.
   */
  private final ConversionContext transcludedPageContext;

  /**
   * This macro may have its "show-title" parameters changed to false during construction.
   */
  private final TranscludedMacroDefinition macro;

  /**
   * Indicates whether the first heading of the thranscluded page should be
   * rendered or not.
   */
  private final boolean renderHeading;

  /**
   * The base level of the transcluding page a transcluded section is placed.
   */
  private final MacroDesc.MacroLevel transcludingBase;

  /**
   * The local level of the transcluded page.
   */
  private final MacroDesc.MacroLevel transcludedLevel;

  /**
   * Indicates whether {@link #calcIfHeadingIsRendered(TransclusionMarkers)}
   * returns {@code true} or {@code false}.
   */
  private final Boolean suppressTitleOverrule;

  //
  // constructors
  // ==========================================================================

  /**
   * Constructor.
   *
   * @param transcludingLevelManager
   *          helper for the level.
   * @param conversionContext
   *          the page context the indirectly transcluded block is placed.
   * @param macro
   *          the macro definition to render.
   * @param ids
   *          the headers rendered.
   * @param suppressRenderHeading
   *          {@code true} if the title render is suppressed by definition; in
   *          this case no show title handling is added to the transcluded page
   *          context, {@code false} otherwise.
   */
  TranscludedSectionLevelSupport(final TranscludingSectionLevelSupport transcludingLevelManager,
      final ConversionContext conversionContext, final TranscludedMacroDefinition macro,
      final TransclusionMarkers ids, final boolean suppressRenderHeading)
  {
    this.transcludingLevelManager = transcludingLevelManager;
    this.transcludedPageContext = conversionContext;
    this.copyContextHelper = CopyConversionContextHelper.createFromContext(conversionContext);

    this.macro = macro;

    final String showTitleKey = PropertyName.createContextKey("show-title");
    // Only the exact string "true" sets the flag; null, "TRUE" or any other value leaves the
    // overrule active.
    this.suppressTitleOverrule = "true".equals(macro.getParameter(PARAM_SUPPRESS_TITLE_OVERRULE));
    // The order matters: the suppress flag must be read first, since calcIfHeadingIsRendered
    // checks it.
    this.renderHeading = suppressRenderHeading ? false : calcIfHeadingIsRendered(ids);
    if (!renderHeading)
    {
      // The parameter, the typed parameter and the page context all get the flag, so any reader of
      // the title setting sees the same value.
      macro.setParameter("show-title", "false");
      macro.setTypedParameter("show-title", Boolean.FALSE);
      conversionContext.setProperty(showTitleKey, Boolean.FALSE);
    }

    final MacroDesc.MacroLevel targetBase = transcludingLevelManager.getLevelBase();
    // A hidden heading lowers the base by one, so the next visible heading takes the level the
    // hidden one would have had.
    this.transcludingBase = renderHeading ? targetBase : targetBase.inc(-1);
    // This must run after the macro is assigned, because it reads the macro's "level" parameter.
    this.transcludedLevel = calcLevel();
  }

  //
  // business methods
  // ==========================================================================

  private boolean calcIfHeadingIsRendered(final TransclusionMarkers ids)
  {
    // When the overrule is suppressed, the heading is never rendered, whatever the markers
    // request.
    if (Objects.equals(suppressTitleOverrule, Boolean.TRUE))
    {
      // The title overrule is suppressed for this transclusion.
      return false;
    }

    // The content marker title is checked first; the macro's "title" parameter is the fallback.
    // Either may be null when passed to the markers.
    final String id = ContentMarkerMacro.getTitle(macro.getMacroDefinition());
    final String idToCheck = id != null ? id : macro.getParameter("title");
    return ids.headerRenderingRequested(idToCheck);
  }

  //
  // getters / setters
  // ==========================================================================

  public ConversionContext getTranscludedPageContext()
  {
    return transcludedPageContext;
  }

  public TranscludedMacroDefinition getMacro()
  {
    return macro;
  }

  /**
   * Indicates whether {@link #calcIfHeadingIsRendered(TransclusionMarkers)}
   * returns {@code true} or {@code false}.
   *
   * @return {@code true} if the render flag is ignored, {@code false} otherwise.
   */
  public boolean suppressTitleOverrule()
  {
    // A null flag counts as false.
    return Objects.equals(suppressTitleOverrule, Boolean.TRUE);
  }

  public TranscludingSectionLevelSupport getLevelManager()
  {
    return transcludingLevelManager;
  }

  public boolean isRenderHeading()
  {
    return renderHeading;
  }

  public MacroDesc.MacroLevel getTranscludingBase()
  {
    return transcludingBase;
  }

  public MacroDesc.MacroLevel getTranscludedLevel()
  {
    return transcludedLevel;
  }

  /**
   * Indicates whether the level of the first section has been set by the user.
   *
   * @return {@code true} if the first section header level is manually set, {@code false}
   * otherwise.
   */
  public boolean isTargetHeadingLevelSpecified()
  {
    // The manager suppresses the first heading title exactly when the target heading level was
    // specified.
    return transcludingLevelManager.isSuppressFirstHeadingTitle();
  }

  public ConversionContext createConversionContext()
  {
    return createConversionContextWithMacro(null);
  }

  public ConversionContext createConversionContextWithMacro(final MacroDefinition macro)
  {
    return createConversionContextWithMacro(copyContextHelper, macro);
  }

  /**
   * Builds a fresh context from the helper and copies only the listed projectdoc properties, so
   * the navigator, tracker, id creator and transcluded state reach nested rendering.
   */
  public static ConversionContext createConversionContextWithMacro(final CopyConversionContextHelper copyContextHelper,
      final MacroDefinition macro)
  {
    final ConversionContext context = copyContextHelper.create();

    copyContextHelper.copyProperty(context, JSoupIntraPageNavigator.KEY);
    copyContextHelper.copyProperty(context, "de.cytetix.projectdoc.transclusion.tracker");
    copyContextHelper.copyProperty(context, "de.cytetix.projectdoc.htmlElementIdCreator");
    copyContextHelper.copyProperty(context, "de.cytetix.projectdoc.transcluded");

    // A null macro leaves "macroDefinition" unset instead of storing null.
    if (macro != null)
    {
      context.setProperty("macroDefinition", macro);
    }

    return context;
  }

  public int calcCorrectedLevel()
  {
    final int transcludingBaseLevelValue = transcludingBase.getLevel();
    final int transcludedLevelValue = transcludedLevel.getLevel();
    // This is the offset to add to a transcluded heading's local level. For example, base 3 and
    // local level 1 give 2, so a local level 2 heading becomes level 4.
    final int levelCorrector = transcludingBaseLevelValue - transcludedLevelValue;
    return levelCorrector;
  }

  private MacroDesc.MacroLevel calcLevel()
  {
    // The navigator is taken from the transcluded page context, so that context must already hold
    // one.
    final IntraPageNavigator navigator = JSoupIntraPageNavigator.fetchFrom(transcludedPageContext);
    // The "level" parameter may be missing; the navigator decides how a null string maps to a
    // level.
    final String levelString = macro.getParameter("level");
    final MacroDesc.MacroLevel level = navigator.calcLevel(transcludedPageContext, levelString);
    return level;
  }

  //
  // Object
  // ==========================================================================

  @Override
  public String toString()
  {
    return "renderHeading=" + renderHeading + ", transcludingBase=" + transcludingBase + ", transcludedLevel="
        + transcludedLevel + ", transcludingLevelManager=" + transcludingLevelManager + ", heading="
        + macro.getParameter("title");
  }
}
