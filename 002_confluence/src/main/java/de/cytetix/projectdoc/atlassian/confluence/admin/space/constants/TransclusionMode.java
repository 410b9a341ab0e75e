package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import javax.annotation.Nullable;

/**
 * Constants for transclusions and helpers to access the Lucene runtime context
 * flag in the conversion context.
 */
public class TransclusionMode
{
  // ****************************** Constants *********************************

  /**
   * Constant to flag the lucene runtime context.
   */
  public static final String PD_LUCENE_CONTEXT_KEY =
      "de.cytetix.projectdoc.lucene.context";

  /**
   * The confluence space property to control the visibility of the date in a
   * transclusion-box macro.
   */
  public static final String SP_TRANSCLUSION_BOX_SUPPRESS_DATE =
      "transclusion-box.suppress-date";

  /**
   * The confluence space property to control the format of the date in a
   * transclusion-box macro.
   */
  public static final String SP_TRANSCLUSION_BOX_DATE_FORMAT =
      "transclusion-box.date-format";

  /**
   * The space property that enables the suppressing of an error message if the
   * targeted section of an document is missing
   */
  public static final String SP_DELEGATE_DOCUMENT_SUPPRESS_ERROR_MSG_FOR_MISSING_SECTIONS =
      "delegate-document.suppress-error-message.section";

  // ****************************** Constructors ********************************

  /**
   * Default constructor to avoid instantiation.
   */
  private TransclusionMode()
  {
    // This constructor intentionally left blank.
  }

  // ****************************** Methods *************************************

  /**
   * Queries the conversion context to determine if a runtime context is present
   * which is used by ProjectDoc to access Lucene attributes while rendering.
   *
   * @param loadContext the properties load context holding the conversion
   *          context.
   * @return {@code true} if a Lucene runtime context is present, {@code false}
   *         else.
   */
  public static boolean isLuceneRuntimeContext(
      final PropertiesLoadContext loadContext)
  {
    // Delegates to the conversion context held by the load context.
    return isLuceneRuntimeContext(loadContext.getBaseContext());
  }

  /**
   * Queries the conversion context to determine if a runtime context is present
   * which is used by ProjectDoc to access Lucene attributes while rendering.
   *
   * @param conversionContext the conversion context, whose properties to access.
   * @return {@code true} if a Lucene runtime context is present, {@code false}
   *         else.
   */
  public static boolean isLuceneRuntimeContext(
      @Nullable final ConversionContext conversionContext)
  {
    // A null conversion context counts as no Lucene context.
    if (conversionContext != null)
    {
      final Object isLuceneContext =
          conversionContext
              .getProperty(PD_LUCENE_CONTEXT_KEY, null);
      // Only a Boolean value of true enables the flag. A value such as the String "true" does not.
      return isLuceneRuntimeContextSet(isLuceneContext);
    }
    return false;
  }

  /**
   * Queries the conversion context to determine if a runtime context is present
   * which is used by ProjectDoc to access Lucene attributes while rendering.
   *
   * @param macroContext the macro context, which conversion context will be
   *          accessed.
   * @return {@code true} if a Lucene runtime context is present, {@code false}
   *         else.
   */
  public static boolean isLuceneRuntimeContext(
      final ProjectdocMacroContext macroContext)
  {
    // This overload has no null check for the macro context itself.
    final Object isLuceneContext =
        macroContext.getConversionContextProperty(PD_LUCENE_CONTEXT_KEY);
    return isLuceneRuntimeContextSet(isLuceneContext);
  }

  /**
   * Any non-Boolean value, including null, yields false.
   */
  private static boolean isLuceneRuntimeContextSet(final Object isLuceneContext)
  {
    if (isLuceneContext instanceof Boolean)
    {
      return ((Boolean) isLuceneContext).booleanValue();
    }
    return false;
  }

  public static void setLuceneRuntimeContext(
      final ConversionContext conversionContext)
  {
    // Stored as Boolean.TRUE so that isLuceneRuntimeContextSet recognizes it.
    conversionContext.setProperty(PD_LUCENE_CONTEXT_KEY, Boolean.TRUE);
  }
}
