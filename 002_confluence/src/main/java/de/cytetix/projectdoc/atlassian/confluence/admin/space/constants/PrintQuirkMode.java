package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Constants and support methods for print channel dependent output.
 * <p>
 * The print quirks enable special markup or rendering for print channels, for
 * example definitions that are not rendered as DL/DT/DD markup.
 * </p>
 * <p>
 * Supported quirk modes are:
 * <ul>
 * <li><code>word</code>: Renders for a Word print channel.</li>
 * <li><code>pdf</code>: Renders for a PDF print channel.</li>
 * <li><code>scroll-office</code>: Renders for Scroll Office, for example with
 * table layout processing instructions.</li>
 * </ul>
 * </p>
 * <p>
 * The quirks modes are activated via {@link #PRINT_QUIRK_MODES}. They only
 * apply if the pretended role is <code>printer</code>.
 * </p>
 */
public final class PrintQuirkMode
{
  /**
   * List of print quirk modes.
   *
   * @see #PRINT_QUIRK_MODE_WORD
   * @see #PRINT_QUIRK_MODE_PDF
   * @see #PRINT_QUIRK_MODE_SCROLL_OFFICE
   */
  public static final PropertyName PRINT_QUIRK_MODES = new PropertyName(
      "print-quirk-modes", true);

  /**
   * Tells the ProjectDoc macros to render HTML for a Word print channel.
   *
   * @see #PRINT_QUIRK_MODES
   */
  public static final String PRINT_QUIRK_MODE_WORD = "word";

  /**
   * Tells the ProjectDoc macros to render HTML for a PDF print channel.
   *
   * @see #PRINT_QUIRK_MODES
   */
  public static final String PRINT_QUIRK_MODE_PDF = "pdf";

  /**
   * Turns on to optimize for Scroll Office.
   *
   * @see #PRINT_QUIRK_MODES
   */
  public static final String PRINT_QUIRK_MODE_SCROLL_OFFICE = "scroll-office";

  /**
   * Enforces not to use the print layout quirks, but CSS.
   */
  public static final PropertyName PREFER_CSS =
      new PropertyName("prefer-css", true);

  /**
   * Renders the index element as a heading (<code>h1</code>) instead of a
   * <code>span</code> when printing.
   */
  public static final PropertyName INDEX_AS_HEADING =
      new PropertyName("index-as-heading", true);

  /**
   * The list of quirk modes that do not support definition lists in print.
   */
  public static final List<String> DEFINITION_LIST_NOT_SUPPORTED_FORMATS =
      Collections.unmodifiableList(
          Arrays.asList(PRINT_QUIRK_MODE_PDF, PRINT_QUIRK_MODE_SCROLL_OFFICE,
              PRINT_QUIRK_MODE_WORD));

  // ********************************* Constructors *****************************

  /**
   * Default constructor to avoid instantiation.
   */
  private PrintQuirkMode()
  {
    // This constructor intentionally left blank.
  }

  // ********************************* Methods **********************************

  public static boolean supportsDefinitionLists(final List<String> quirkModes)
  {
    // containsAny from commons-collections works on raw collections, so the unchecked warning is
    // suppressed here. Any one of the word, pdf or scroll-office modes is enough to report that
    // definition lists are unsupported.
    @SuppressWarnings("unchecked")
    final boolean notSupportsDefinitionLists = CollectionUtils
        .containsAny(quirkModes, DEFINITION_LIST_NOT_SUPPORTED_FORMATS);
    // Inverted so callers ask the positive question. An empty list of quirk modes yields true,
    // meaning definition lists are supported.
    return !notSupportsDefinitionLists;
  }

  /**
   * Checks only the configured quirk modes and ignores the pretended role, unlike
   * isPrinterAndInMode.
   */
  public static boolean isInMode(final ProjectdocMacroContext macroContext,
      final String mode)
  {
    // The null default is passed through, so this relies on getPropertyAsList returning a list for
    // contains to be called on.
    final List<String> quirkModes =
        macroContext.getPropertyAsList(PRINT_QUIRK_MODES, null);
    return quirkModes.contains(mode);
  }

  /**
   * Determines if a printer is pretended with an enabled quirk mode.
   *
   * @param macroContext the context properties to pick the right quirk mode
   *          from.
   * @param mode the quirk mode to test.
   *
   * @return {@code true} if the pretend being a printer has been set up and the
   *         given quirk mode is actually enabled, {@code false} else.
   */
  public static boolean isPrinterAndInMode(
      final ProjectdocMacroContext macroContext, final String mode)
  {
    // The role is read from the plain property name "pretend-being-a", not from a PropertyName
    // constant.
    final String pretendedRole =
        macroContext.getProperty("pretend-being-a", null);
    // Quirk modes count only for the printer role. Any other role, or no role, gives false without
    // reading the modes.
    if ("printer".equals(pretendedRole))
    {
      final List<String> quirkModes =
          macroContext.getPropertyAsList(PRINT_QUIRK_MODES, null);
      return quirkModes.contains(mode);
    }

    return false;
  }

  /**
   * Determines if a printer is pretended.
   *
   * @param macroContext the context properties to pick the pretended role
   *          from.
   *
   * @return {@code true} if the pretend being a printer has been set up,
   *         {@code false} else.
   */
  public static boolean isPrinter(final ProjectdocMacroContext macroContext)
  {
    final String pretendedRole =
        macroContext.getProperty("pretend-being-a", null);
    // The literal goes first so that a null role yields false instead of throwing.
    return "printer".equals(pretendedRole);
  }

  /**
   * Determines if definition list quirks shall be rendered instead of a
   * definition list (<code>&lt;dt&gt;</code>, <code>&lt;dd&gt;</code>).
   *
   * @param macroContext the context properties to pick the quirk modes from.
   * @param pretendedRole the role to pick the rendering mode for.
   *
   * @return {@code true} if definition list quirks shall be rendered,
   *         {@code false} else.
   */
  public static boolean determineDefinitionListQuirkMode(
      final ProjectdocMacroContext macroContext, final String pretendedRole)
  {
    // The default is false, so every role other than printer renders a real definition list.
    boolean definitionListQuirkModeEnabled = false;
    if ("printer".equals(pretendedRole))
    {
      final List<String> quirkModes =
          macroContext.getPropertyAsList(PRINT_QUIRK_MODES, null);
      // Quirks apply only when some active mode lacks definition list support and "prefer-css" is
      // not listed among the quirk modes. For example, modes [pdf] give true, while [pdf,
      // prefer-css] give false.
      if (!PrintQuirkMode.supportsDefinitionLists(quirkModes)
          && !quirkModes.contains(PREFER_CSS.getName()))
      {
        definitionListQuirkModeEnabled = true;
      }
    }
    return definitionListQuirkModeEnabled;
  }

  /**
   * Determines if definition list quirks shall be rendered instead of a
   * definition list (<code>&lt;dt&gt;</code>, <code>&lt;dd&gt;</code>).
   *
   * @param macroContext the context properties to pick the quirk modes from.
   *
   * @return {@code true} if definition list quirks shall be rendered,
   *         {@code false} else.
   */
  public static boolean determineDefinitionListQuirkMode(
      final ProjectdocMacroContext macroContext)
  {
    // Same as the two-argument overload, with the role taken from the context.
    final String pretendedRole =
        macroContext.getProperty("pretend-being-a", null);
    return determineDefinitionListQuirkMode(macroContext, pretendedRole);
  }

  /**
   * Only the quirk modes property is carried over to the target context.
   */
  public static void copyProperties(final ConversionContext sourceContext,
      final ConversionContext targetContext)
  {
    ContextPropertyUtils.copyProperty(sourceContext, targetContext,
        PRINT_QUIRK_MODES);
  }

  public static String getIndexHtmlElementName(
      final ProjectdocMacroContext macroContext)
  {
    // A null context is allowed here and falls back to span.
    if (macroContext != null)
    {
      // "index-as-heading" is looked up as a quirk mode value inside print-quirk-modes, and it
      // counts only for the printer role.
      final boolean indexAsHeading =
          isPrinterAndInMode(macroContext, INDEX_AS_HEADING.getName());
      if (indexAsHeading)
      {
        return "h1";
      }
    }

    return "span";
  }
}
