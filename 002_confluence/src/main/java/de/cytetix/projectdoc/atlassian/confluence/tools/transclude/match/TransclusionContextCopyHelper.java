/*
 * Copies, wraps and appends over the two TransclusionContext kinds, SingleTransclusionContext and
 * StackedTransclusionContext. The dispatching methods treat anything that is not stacked as
 * single, or the reverse, so another implementation fails with a ClassCastException. Some methods
 * return fresh objects, while the addCopy variants change a given stack in place and return it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

/**
 * Utility class to copy a transclusion context using the conversion context of
 * another.
 */
public final class TransclusionContextCopyHelper {
  // --- construction ---------------------------------------------------------

  private TransclusionContextCopyHelper() {
    // utility class
  }

  // --- business -------------------------------------------------------------

  public static TransclusionContext copy(
      final TransclusionContext transclusionContext) {
    // Copies through the matching constructor; a stacked copy holds a new copy of each member.
    if (transclusionContext instanceof SingleTransclusionContext) {
      return copySingle((SingleTransclusionContext) transclusionContext);
    } else {
      return copyStacked((StackedTransclusionContext) transclusionContext);
    }
  }

  public static SingleTransclusionContext copySingle(
      final SingleTransclusionContext transclusionContext) {
    return new SingleTransclusionContext(transclusionContext);
  }

  public static StackedTransclusionContext copyStacked(
      final StackedTransclusionContext transclusionContext) {
    return new StackedTransclusionContext(transclusionContext);
  }

  public static StackedTransclusionContext ensureStacked(
      final TransclusionContext transclusionContext) {
    // A stack is returned as the same object, so the caller's later adds change it; a single is
    // wrapped in a new one-member stack without being copied.
    if (transclusionContext instanceof StackedTransclusionContext) {
      return (StackedTransclusionContext) transclusionContext;
    } else {
      return new StackedTransclusionContext(
          (SingleTransclusionContext) transclusionContext);
    }
  }

  public static SingleTransclusionContext copy(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext) {
    if (transclusionContext instanceof StackedTransclusionContext) {
      // For a stack only the current member is used, so the result is always a single context
      // bound to the given conversion context.
      return new SingleTransclusionContext(conversionContext,
          ((StackedTransclusionContext) transclusionContext).getCurrent());
    }

    return new SingleTransclusionContext(conversionContext,
        (SingleTransclusionContext) transclusionContext);
  }

  public static TransclusionContext addCopy(
      final TransclusionContext transclusionContext) {
    if (transclusionContext instanceof StackedTransclusionContext) {
      // copyLast appends to the given stack and returns it, so the caller's stack grows by one.
      return ((StackedTransclusionContext) transclusionContext).copyLast();
    }

    // A single is left unchanged: the new stack holds only a copy of it.
    return new StackedTransclusionContext(
        new SingleTransclusionContext(
            (SingleTransclusionContext) transclusionContext));
  }

  public static TransclusionContext addCopy(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext) {
    // Appends a member built from the current one with the new conversion context and returns the
    // same stack.
    if (transclusionContext instanceof StackedTransclusionContext) {
      ((StackedTransclusionContext) transclusionContext).add(
          new SingleTransclusionContext(conversionContext,
              ((StackedTransclusionContext) transclusionContext).getCurrent()));
      return transclusionContext;
    }

    // For a single the result is a new single rather than a stack, so the returned kind depends on
    // the input kind.
    return new SingleTransclusionContext(conversionContext,
        (SingleTransclusionContext) transclusionContext);
  }

}
