/*
 * Keeps an ordered stack of single transclusion contexts, oldest first, and answers each
 * TransclusionContext query by picking one member. The last member (current) gives the conversion
 * context, IDs and the specified check, and the first (original) decides transitive transclusion.
 * Matching, rejection and unique IDs go to the member in charge, which is the one set by
 * copyAndSwitch, or the original when none is set. The copy-and-* methods return new stacks built
 * through the copy constructor and leave the caller's stack unchanged, while add and copyLast
 * change this stack in place.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive.TransclusionContextsValidator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The transclusion context realizing a stack of contexts.
 */
public class StackedTransclusionContext implements TransclusionContext {
  // --- members --------------------------------------------------------------

  private final Deque<SingleTransclusionContext> transclusionContexts =
      new ArrayDeque<SingleTransclusionContext>();

  /**
   * Context whose match rules apply after a switch; null means the original is in charge, which
   * getInCharge resolves.
   */
  private SingleTransclusionContext inCharge;

  // --- constructor ----------------------------------------------------------

  public StackedTransclusionContext(
      final SingleTransclusionContext transclusionContext) {
    // Seeds the stack with one element, so getCurrent and getOriginal both return this context
    // until more are added; ArrayDeque rejects a null element with a NullPointerException.
    transclusionContexts.add(transclusionContext);
  }

  public StackedTransclusionContext(final StackedTransclusionContext context) {
    // Builds a new SingleTransclusionContext for each member in the same order, so later adds to
    // the copy leave the source's deque untouched.
    for (final SingleTransclusionContext single : context.transclusionContexts) {
      final SingleTransclusionContext copy =
          TransclusionContextCopyHelper.copySingle(single);

      transclusionContexts.addLast(copy);
    }

    // The in-charge reference is taken over as is, so it points at the source's object, not at one
    // of the copies made above.
    inCharge = context.inCharge;
  }

  // --- get&set --------------------------------------------------------------

  public SingleTransclusionContext getCurrent() {
    // The newest member; ArrayDeque throws NoSuchElementException if the stack is empty.
    return transclusionContexts.getLast();
  }

  /**
   * Always yields null here, so the pointing branches in matches and isExplicitlyRejected are
   * skipped and only the context in charge decides.
   */
  public SingleTransclusionContext getCurrentPointing() {
    return null;
  }

  public SingleTransclusionContext getOriginal() {
    return transclusionContexts.getFirst();
  }

  private SingleTransclusionContext getInCharge() {
    // Falls back to the first member when no switch is active.
    return inCharge != null ? inCharge : getOriginal();
  }

  // --- business -------------------------------------------------------------

  public StackedTransclusionContext copyAndSwitch(
      final SingleTransclusionContext newTransclusionContext,
      final boolean doSwitch) {
    // Works on a copy so this stack keeps its members and in-charge state; in the copy the new
    // context becomes both the current member and the one in charge.
    final StackedTransclusionContext copy = new StackedTransclusionContext(this);
    copy.add(newTransclusionContext);
    copy.inCharge = newTransclusionContext;
    return copy;
  }

  public StackedTransclusionContext copyAndUnswitch(
      final SingleTransclusionContext newTransclusionContext,
      final boolean doSwitch) {
    final StackedTransclusionContext copy = new StackedTransclusionContext(this);
    copy.add(newTransclusionContext);
    // Clearing the field puts the original back in charge, even if this stack was switched.
    copy.inCharge = null;
    return copy;
  }

  public StackedTransclusionContext copyAndAdd(
      final SingleTransclusionContext newTransclusionContext) {
    // Appends without touching the copy's in-charge state, so a switch carried over from this
    // stack stays active.
    final StackedTransclusionContext copy = new StackedTransclusionContext(this);
    copy.add(newTransclusionContext);
    return copy;
  }

  public void add(final SingleTransclusionContext transclusionContext) {
    transclusionContexts.addLast(transclusionContext);
  }

  public void add(final StackedTransclusionContext transclusionContext) {
    // Appends the other stack's member objects themselves, in their order; that stack's in-charge
    // setting is not taken over.
    transclusionContexts.addAll(transclusionContext.transclusionContexts);
  }

  public void add(final TransclusionContext transclusionContext) {
    // Any implementation other than SingleTransclusionContext is cast to the stacked type, so a
    // third kind fails with a ClassCastException.
    if (transclusionContext instanceof SingleTransclusionContext) {
      add((SingleTransclusionContext) transclusionContext);
    } else {
      add((StackedTransclusionContext) transclusionContext);
    }
  }

  /**
   * Unlike the copy-and-* methods, this changes this stack: it appends a copy of the current
   * member and returns this same object rather than a new stack.
   */
  public StackedTransclusionContext copyLast() {
    final SingleTransclusionContext current = getCurrent();
    final SingleTransclusionContext copy = new SingleTransclusionContext(current);

    add(copy);
    return this;
  }

  @Override
  public ConversionContext getConversionContext() {
    final SingleTransclusionContext current = getCurrent();
    return current.getConversionContext();
  }

  @Override
  public TransclusionMarkers getIds() {
    final SingleTransclusionContext current = getCurrent();
    return current.getIds();
  }

  @Override
  public boolean hasSpecified() {
    final SingleTransclusionContext current = getCurrent();
    return current.hasSpecified();
  }

  @Override
  public SingleTransclusionContext.MatchReport matches(final String markerId,
      final String tags) {
    final SingleTransclusionContext inCharge = getInCharge();

    final SingleTransclusionContext pointing = getCurrentPointing();
    if (pointing != null) {
      final SingleTransclusionContext.MatchReport currentReport =
          pointing.matches(markerId, tags);
      // A pointing context's report wins when that context is itself in charge, or when the report
      // neither matches nor matches explicitly; otherwise the context in charge decides.
      if (inCharge == pointing
          || (!currentReport.isMatch() && !currentReport.isMatchExplicit())) {
        return currentReport;
      }
    }
    // With no pointing context, the context in charge decides, e.g. the member passed to the
    // latest copyAndSwitch.
    return inCharge.matches(markerId, tags);
  }

  @Override
  public boolean isExplicitlyRejected(final String markerId, final String tags) {
    final SingleTransclusionContext inCharge = getInCharge();

    final SingleTransclusionContext pointing = getCurrentPointing();
    if (pointing != null) {
      final boolean isExplicitlyRejected =
          pointing.isExplicitlyRejected(markerId, tags);
      // A rejection from the pointing context is final; otherwise that context decides only when
      // it is the one in charge.
      if (inCharge == pointing || isExplicitlyRejected) {
        return isExplicitlyRejected;
      }
    }

    return inCharge.isExplicitlyRejected(markerId, tags);
  }

  @Override
  public boolean isAllowTransitiveTransclusion() {
    // Transitive transclusion is always decided by the first member, however deep the stack is and
    // whoever is in charge.
    final SingleTransclusionContext original = getOriginal();
    return original.isAllowTransitiveTransclusion();
  }

  @Override
  public boolean isUniqueId() {
    final SingleTransclusionContext inCharge = getInCharge();
    return inCharge.isUniqueId();
  }

  @Override
  public String getUniqueId() {
    final SingleTransclusionContext inCharge = getInCharge();
    return inCharge.getUniqueId();
  }

  @Override
  public String replacePlaceholders(final String content) {
    String input = content;
    // Walks from newest to oldest and feeds each result into the next member; for a stack [A, B,
    // C] the content passes through C, then B, then A.
    final Iterator<SingleTransclusionContext> i =
        transclusionContexts.descendingIterator();
    while (i.hasNext()) {
      final TransclusionContext transclusionContext = i.next();
      input = transclusionContext.replacePlaceholders(input);
    }
    return input;
  }

  /**
   * Checks if a macro can be transcluded even in case the original {@code id}
   * is not used.
   *
   * @param macroDefinition
   *          the definition of a marker macro found.
   * @return {@code true} if the {@code macroDefinition} can be transcluded.
   */
  public boolean isValidMacro(final MacroDefinition macroDefinition) {
    // The validator is built from every member of the stack, not only the current one.
    final TransclusionContextsValidator validator =
        TransclusionContextsValidator.create(transclusionContexts);
    final boolean result = validator.isValid(macroDefinition);
    return result;
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    // Reports switched as true while the in-charge field is set.
    buffer.append("Stack of transclusion contexts (switched=")
        .append(inCharge != null).append("):");
    for (final TransclusionContext context : transclusionContexts) {
      buffer.append("\n\n # ").append(context);
    }
    return buffer.toString();
  }

}
