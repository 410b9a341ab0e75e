/*
 * Collects, while a page body's macros are walked, the transclusion markers whose tags parameter
 * shares a tag with the selecting tags, or every marker when no tags are selecting, and then picks
 * one of them at random. The collected list only grows, so an instance serves a single walk before
 * getSelectedMacroDefinition is called.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContentHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects transclusion markers matching the selecting tags and selects one of
 * them randomly.
 */
class RandomSelectionHandler
    implements MacroDefinitionHandler
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final Collection<String> selectingTags;

  private final List<MacroDefinition> macroDefinitions =
      new ArrayList<MacroDefinition>(128);

  private final Random random = new Random();

  // ****************************** Constructors ******************************

  public RandomSelectionHandler(Collection<String> selectingTags)
  {
    // Must not be null, since handle calls isEmpty on it.
    this.selectingTags = selectingTags;
  }

  // ********************************* Methods ********************************

  @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "It is okay to be predictable in the sequence of selections shown.")
  MacroDefinition getSelectedMacroDefinition()
  {
    final int size = macroDefinitions.size();
    if (size == 0)
    {
      // No matching marker was found; callers receive null.
      return null;
    }
    if (size == 1)
    {
      return macroDefinitions.get(0);
    }

    // Uniform index from 0 to size-1; with three candidates each has a one-in-three chance.
    final int selected = random.nextInt(size);

    return macroDefinitions.get(selected);
  }

  @Override
  public void handle(final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();
    if (IdentifiedContentHandler.isTransclusionMarker(macroName))
    {
      final String specifiedTags = macroDefinition.getParameter("tags");

      if (selectingTags.isEmpty())
      {
        macroDefinitions.add(macroDefinition);
      }
      else if (StringUtils.isNotBlank(specifiedTags))
      {
        // Reached only for markers with non-blank tags; markers without tags never match once
        // selecting tags are given.
        final String[] tagsOnMacro =
            Utils.SPLIT_PATTERN.split(Utils.trim(specifiedTags));
        for (final String tag : tagsOnMacro)
        {
          if (selectingTags.contains(tag))
          {
            macroDefinitions.add(macroDefinition);
            // Returning here keeps a marker with several matching tags from being added more than
            // once.
            return;
          }
        }
      }
    }
  }
}
