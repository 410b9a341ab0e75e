/*
 * Checks whether a macro reached through a chain of nested transclusion contexts is still selected
 * at every level of that chain. isValid seeds the last slot of a reference array with the macro,
 * then has an inner Cursor check each context index from the last down to 1. At each index the
 * Cursor asks whether that context accepts some macro recorded at or above it. A macro counts as
 * accepted when its marker id and tags give the context a match or an explicit match, tested on
 * the macro itself, its parents or its children. One level with no accepted macro makes the result
 * false; stacks with fewer than two contexts are always valid.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext.MatchReport;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionHandler;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class TransclusionContextsValidator
{
  /**
   * Context stack shared with the Cursor; with createWithoutCopy this is the caller's own array,
   * so later writes to it change what is checked.
   */
  private final SingleTransclusionContext[] transclusionContexts;

  /**
   * Parallel to the contexts: slot i holds the macro most recently accepted while checking index
   * i, or null. Cleared by the Cursor constructor on each isValid call.
   */
  private final MacroReference[] macroReferences;

  /**
   * Replaced on every isValid call; carries the indices between recursive match calls.
   */
  private Cursor cursor;

  /**
   * Wrapper so a slot can be empty or replaced by a parent or child macro that matched instead of
   * the original.
   */
  private static final class MacroReference
  {
    private final MacroDefinition macroDefinition;

    private MacroReference(final MacroDefinition macroDefinition)
    {
      this.macroDefinition = macroDefinition;
    }
  }

  // SUPPRESS CHECKSTYLE InnerTypeLast 14 Lines
  private final class Cursor
  {
    /**
     * Index of the context whose markers are being tested; moves from the last index down to 1.
     */
    private int validationIndex;
    /**
     * Slot currently tried for this validation; starts at validationIndex and only grows, so match
     * recurses at most once per slot plus one final call.
     */
    private int checkIndex;
    /**
     * Last index of the stack, where the validated macro is seeded; fixed for the cursor's
     * lifetime.
     */
    private final int endIndex;

    /**
     * Clears every slot so nothing from an earlier isValid call survives, then seeds the last slot
     * with the macro to validate.
     */
    private Cursor(final int validationIndex,
        final MacroDefinition macroDefinition)
    {
      this.validationIndex = validationIndex;
      checkIndex = validationIndex;
      endIndex = validationIndex;
      Arrays.fill(macroReferences, null);
      macroReferences[validationIndex] = new MacroReference(macroDefinition);
    }

    /**
     * May return null, in which case callers skip the parent and child searches and report no
     * match.
     */
    private IntraPageNavigator getNavigator(
        final SingleTransclusionContext transclusionContext)
    {
      final ConversionContext conversionContext =
          transclusionContext.getConversionContext();
      return JSoupIntraPageNavigator.fetchFrom(conversionContext);
    }

    /**
     * Tests the seeded macro, or failing that its nearest matching parent, and writes the accepted
     * macro back into the last slot so lower levels start from it.
     */
    private boolean initialMatchesMacroOrParent()
    {
      // Slot and validated context coincide here because match only calls this while
      // validationIndex equals endIndex.
      final int index = endIndex;

      final SingleTransclusionContext transclusionContext =
          transclusionContexts[validationIndex];
      final MacroReference macroReference = macroReferences[index];

      if (macroReference != null)
      {
        final MacroReference newMacroReference =
            matchesMacroOrParent(transclusionContext, macroReference);
        if (newMacroReference != null)
        {
          macroReferences[index] = newMacroReference;
          return true;
        }
      }

      return false;
    }

    /**
     * Returns true at the first slot from checkIndex upward where the validated context accepts a
     * macro, storing that macro in the slot. Example with three contexts and validationIndex 1:
     * slot 1 is empty, so parents of the transclusion macro of context 1 are tried. If none match,
     * slot 2 (filled by the previous level) is tried with its children. If that fails too,
     * checkIndex becomes 3 and the result is false.
     */
    private boolean match()
    {
      // Check if all end tags have been checked.
      if (checkIndex > endIndex)
      {
        return false;
      }

      // Check for the initial iteration if the macro on the current level
      // matches the last transclusion macro or one of its parents, if present.
      // If not, the check index is increased and we use the same code path as
      // for all other checks.
      if (endIndex == checkIndex && validationIndex == endIndex)
      {
        if (initialMatchesMacroOrParent())
        {
          return true;
        }
        // The initial-branch condition can no longer hold, so the recursion sees checkIndex past
        // endIndex and returns false.
        checkIndex += 1;
        return match();
      }

      final int index = checkIndex;
      final SingleTransclusionContext transclusionContext =
          transclusionContexts[index];
      final MacroReference macroReference = macroReferences[index];

      // A filled slot means a higher level accepted this macro; the current level may accept it
      // directly or one of its children.
      if (macroReference != null)
      {
        final MacroReference newMacroReference =
            matchMacroOrChild(transclusionContext, macroReference);
        if (newMacroReference != null)
        {
          macroReferences[index] = newMacroReference;
          return true;
        }

        checkIndex += 1;
        return match();
      }

      // An empty slot falls back to the macro that performed the transclusion at this level, as
      // stored in the conversion context; only its parents are tested.
      final ConversionContext conversionContext =
          transclusionContext.getConversionContext();
      final TransclusionMacroContext macroContext =
          TransclusionMacroContext.getFromContext(conversionContext);
      if (macroContext != null)
      {
        final MacroDefinition transclusionMacro =
            macroContext.getMacroDefinition();
        final MacroReference newMacroReference =
            matchesParentOfTransclusionMacro(transclusionContext,
                transclusionMacro);

        if (newMacroReference != null)
        {
          macroReferences[index] = newMacroReference;
          return true;
        }

        checkIndex += 1;
        return match();
      }

      // Neither a recorded macro nor a transclusion macro: this slot cannot satisfy the check.
      checkIndex += 1;
      return match();
    }

    /**
     * Returns the given reference unchanged when it matches. Otherwise it walks upward through
     * getParentMacro, passing the names projectdoc-section and projectdoc-content-marker, until
     * that returns null, and returns a new reference to the first ancestor that matches. Returns
     * null when none matches or no navigator exists.
     */
    private MacroReference matchesMacroOrParent(
        final SingleTransclusionContext transclusionContext,
        final MacroReference macroReference)
    {
      final SingleTransclusionContext validatedTransclusionContext =
          transclusionContexts[validationIndex];

      final MatchReport report =
          matchReport(validatedTransclusionContext, macroReference);

      if (!report.isMatch() && !report.isMatchExplicit())
      {
        final IntraPageNavigator navigator =
            getNavigator(transclusionContext);

        if (navigator != null)
        {
          MacroDefinition macroDefinition = macroReference.macroDefinition;
          do
          {
            final MacroLocator locator =
                navigator.fetchMacroLocator(macroDefinition);
            macroDefinition = navigator.getParentMacro(locator,
                "projectdoc-section", "projectdoc-content-marker");

            if (macroDefinition != null)
            {
              final MatchReport parentReport =
                  matchReport(validatedTransclusionContext, macroDefinition);
              if (parentReport.isMatch() || parentReport.isMatchExplicit())
              {
                return new MacroReference(macroDefinition);
              }
            }
          } while (macroDefinition != null);
        }

        return null;
      }

      return macroReference;
    }

    /**
     * Same acceptance rule as the parent search, but when the macro itself fails, the list from
     * getChildMacros is scanned in order and the first matching child wins.
     */
    private MacroReference matchMacroOrChild(
        final SingleTransclusionContext transclusionContext,
        final MacroReference macroReference)
    {
      final SingleTransclusionContext validatedTransclusionContext =
          transclusionContexts[validationIndex];

      final MatchReport report =
          matchReport(validatedTransclusionContext, macroReference);

      if (!report.isMatch() && !report.isMatchExplicit())
      {
        final IntraPageNavigator navigator =
            getNavigator(transclusionContext);

        if (navigator != null)
        {
          final MacroDefinition macroDefinition = macroReference.macroDefinition;

          final MacroLocator locator = navigator.fetchMacroLocator(macroDefinition);
          final List<MacroDefinition> macroDefinitions = navigator.getChildMacros(locator,
              "projectdoc-section", "projectdoc-content-marker");
          if (!macroDefinitions.isEmpty())
          {

            for (final MacroDefinition childMacroDefinition : macroDefinitions)
            {
              final MatchReport childReport =
                  matchReport(validatedTransclusionContext, childMacroDefinition);
              if (childReport.isMatch() || childReport.isMatchExplicit())
              {
                return new MacroReference(childMacroDefinition);
              }
            }
          }
        }

        return null;
      }

      return macroReference;
    }

    /**
     * Unlike the other two searches, the transclusion macro itself is never tested; the walk
     * starts at its first parent.
     */
    private MacroReference matchesParentOfTransclusionMacro(
        final SingleTransclusionContext transclusionContext,
        final MacroDefinition transclusionMacro)
    {
      final SingleTransclusionContext validatedTransclusionContext =
          transclusionContexts[validationIndex];

      final IntraPageNavigator navigator =
          getNavigator(transclusionContext);

      if (navigator != null)
      {
        MacroDefinition macroDefinition = transclusionMacro;
        do
        {
          final MacroLocator locator = navigator.fetchMacroLocator(macroDefinition);
          macroDefinition = navigator.getParentMacro(locator,
              "projectdoc-section", "projectdoc-content-marker");

          if (macroDefinition != null)
          {
            final MatchReport parentReport =
                matchReport(validatedTransclusionContext, macroDefinition);
            if (parentReport.isMatch() || parentReport.isMatchExplicit())
            {
              return new MacroReference(macroDefinition);
            }
          }
        } while (macroDefinition != null);
      }

      return null;
    }

    private MatchReport matchReport(
        final SingleTransclusionContext transclusionContext,
        final MacroReference macroReference)
    {
      return matchReport(transclusionContext, macroReference.macroDefinition);
    }

    /**
     * Acceptance depends only on the marker id and tags read by TransclusionHandler; callers treat
     * both a match and an explicit match as success.
     */
    private MatchReport matchReport(
        final SingleTransclusionContext transclusionContext,
        final MacroDefinition macroDefinition)
    {
      final String markerId = TransclusionHandler.fetchMarker(macroDefinition);
      final String tags = TransclusionHandler.getTags(macroDefinition);
      final MatchReport report = transclusionContext.matches(markerId, tags);
      return report;
    }

    /**
     * Restarts the slot scan at the new level while keeping slot contents from earlier levels.
     * Index 0 is rejected, so the first context of the stack is never validated; the field is
     * assigned before the check.
     */
    public void setValidationIndex(final int index)
    {
      this.validationIndex = index;
      if (validationIndex < 1)
      {
        throw new IllegalStateException(
            "Validation index must not be below 1, but is '" + validationIndex
                + "'.");
      }
      this.checkIndex = index;
    }
  }

  private TransclusionContextsValidator(
      final SingleTransclusionContext[] transclusionContexts)
  {
    this.transclusionContexts = transclusionContexts;
    this.macroReferences = new MacroReference[transclusionContexts.length];
  }

  private Cursor initCursor(
      final SingleTransclusionContext[] transclusionContexts,
      final MacroDefinition macroDefinition)
  {
    final int transclusionContextCount = transclusionContexts.length;
    // The macro is seeded at the last index, so it is first tested against the last context in the
    // stack.
    return new Cursor(transclusionContextCount - 1, macroDefinition);
  }

  public static TransclusionContextsValidator create(
      final Deque<SingleTransclusionContext> transclusionContexts)
  {
    // The deque's iteration order becomes array order, so its first element becomes index 0.
    final SingleTransclusionContext[] stack =
        transclusionContexts
            .toArray(new SingleTransclusionContext[transclusionContexts.size()]);
    return new TransclusionContextsValidator(stack);
  }

  public static TransclusionContextsValidator createWithoutCopy(
      final SingleTransclusionContext[] stack)
  {
    // Keeps the caller's array itself; modifying it afterwards changes what this validator checks.
    return new TransclusionContextsValidator(stack);
  }

  /**
   * Accepted parents and children are written back into the slots, so a lower level tests what the
   * level above accepted rather than the original macro. The first failing level returns false
   * immediately.
   */
  public boolean isValid(final MacroDefinition macroDefinition)
  {
    final int transclusionContextCount = transclusionContexts.length;
    if (transclusionContextCount > 1)
    {
      cursor = initCursor(transclusionContexts, macroDefinition);

      for (int i = transclusionContextCount - 1; i > 0; i--)
      {
        cursor.setValidationIndex(i);
        if (!cursor.match())
        {
          return false;
        }
      }
    }

    return true;
  }
}
