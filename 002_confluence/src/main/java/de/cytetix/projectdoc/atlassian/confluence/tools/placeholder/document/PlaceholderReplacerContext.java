package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import de.cytetix.projectdoc.atlassian.confluence.query.ParentExpander;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * An immutable object holding the context of the placeholder replacer.
 */
public class PlaceholderReplacerContext
{
  // --- members --------------------------------------------------------------

  /**
   * Processes parent references and expands values.
   */
  private final ParentExpander parentExpander;

  /**
   * The parser to compile function calls.
   */
  private final FunctionCallParser functionParser;

  /**
   * The doctypes nested placeholder resolution.
   */
  private final String[] doctypes;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param parentExpander
   *          resolves parent references and expands placeholders in values.
   * @param functionParser
   *          the parser of function calls.
   * @param doctypes
   *          the doctypes for nested placeholder resolution.
   */
  public PlaceholderReplacerContext(final ParentExpander parentExpander,
      final FunctionCallParser functionParser, final String[] doctypes)
  {
    this.parentExpander = parentExpander;
    this.functionParser = functionParser;
    // The array is copied so later changes by the caller do not reach this context. A null array
    // fails here.
    this.doctypes = Arrays.copyOf(doctypes, doctypes.length);
  }

  // --- business -------------------------------------------------------------

  public ParentExpander getParentExpander()
  {
    return parentExpander;
  }

  public FunctionCallParser getFunctionParser()
  {
    return functionParser;
  }

  /**
   * The internal array is returned without a copy, so callers must not modify it.
   */
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public String[] getDoctypes()
  {
    return doctypes;
  }
}
