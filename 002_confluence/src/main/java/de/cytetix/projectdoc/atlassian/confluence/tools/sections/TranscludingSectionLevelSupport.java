package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;

/**
 * Manages the indirect levels for headings in transcluded blocks in case the
 * headings are enabled.
 *
 */
public final class TranscludingSectionLevelSupport
{
  //
  // attributes
  // ==========================================================================

  private final LevelBaseCalculator calculator;

  private final int siteBaseLevel;

  /**
   * The level of the transcluding level the heading is to be rendered.
   */
  private final MacroDesc.MacroLevel levelBase;

  //
  // constructors
  // ==========================================================================

  /**
   * Constructor.
   *
   * @param macroContext
   *          the macro context to manage the level for.
   */
  public TranscludingSectionLevelSupport(final ProjectdocMacroContext macroContext)
  {
    // The conversion context comes from the same macro context as the calculator.
    this(new LevelBaseCalculator(macroContext), macroContext.getConversionContext());
  }

  public TranscludingSectionLevelSupport(final LevelBaseCalculator calculator,
      final ConversionContext conversionContext)
  {
    this.calculator = calculator;

    // site level:
    this.siteBaseLevel = Headings.getHeadingStartingLevel(conversionContext);
    // Starting level 1 gives an increment of 0; starting level 3 gives 2.
    final int siteBaseLevelIncrement = siteBaseLevel - 1;

    final MacroDesc.MacroLevel originalLevelBase = calculator.calcLevelBase();
    // When the document name is shown as its own heading, the transcluded sections sit one level
    // deeper.
    if (calculator.isRenderDocNameAsHeading())
    {
      if (!originalLevelBase.isFixed())
      {
        // A level that is not fixed is shifted by the site start as well. For example, starting
        // level 2 gives inc(2).
        this.levelBase = originalLevelBase.inc(1 + siteBaseLevelIncrement);
      }
      else
      {
        // A fixed level is user-chosen, so only the document-name heading shifts it, not the site
        // start.
        this.levelBase = originalLevelBase.inc(1);
      }
    }
    else
    {
      if (!originalLevelBase.isFixed())
      {
        // Only a positive increment shifts the level; a starting level of 1 or lower leaves the
        // base unchanged.
        this.levelBase =
            siteBaseLevelIncrement > 0 ? originalLevelBase.inc(siteBaseLevelIncrement) : originalLevelBase;
      }
      else
      {
        // A fixed level without a document-name heading is used exactly as given.
        this.levelBase = originalLevelBase;
      }
    }
  }

  /**
   * Indicates whether a heading with the page name is rendered above the
   * transcluded realted headings.
   *
   * @return {@code true} if the page name is rendered as a separate heading,
   *         {@code false} otherwise.
   */
  public boolean isRenderDocNameAsHeading()
  {
    return calculator.isRenderDocNameAsHeading();
  }

  public boolean isSuppressFirstHeadingTitle()
  {
    return calculator.isTargetHeadingLevelSpecified();
  }

  public MacroDesc.MacroLevel getLevelBase()
  {
    return levelBase;
  }

  public ConversionContext getConversionContext()
  {
    return calculator.getConversionContext();
  }

  public TranscludedSectionLevelSupport createTranscludedSection(final ConversionContext transcludedPageContext,
      final TranscludedMacroDefinition macro, final TransclusionMarkers ids, final boolean suppressRenderHeading)
  {
    return new TranscludedSectionLevelSupport(this, transcludedPageContext, macro, ids, suppressRenderHeading);
  }

  public boolean suppressFirstSection(final boolean isFirstSection)
  {
    // The first section is suppressed only when no target heading level was specified.
    return !isSuppressFirstHeadingTitle() && isFirstSection;
  }

  //
  // Object
  // ==========================================================================

  @Override
  public String toString()
  {
    return "levelBaseCalculator= " + calculator + ", levelBase=" + levelBase;
  }
}
