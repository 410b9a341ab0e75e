package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.fugue.Option;

import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

import java.util.Optional;

/**
 * A transcluded macro definition together with the transclusion context used
 * for placeholder substitution and the conversion context of the document the
 * macro is rendered in.
 */
public class TranscludedMacroDefinition
{
  /**
   * Supplies the placeholder substitution used by replacePlaceholders.
   */
  private final TransclusionContext  transclusionContext;
  private final ConversionContext    conversionContext;
  private final MacroDefinition      macroDefinition;

  /**
   * No argument is checked for null. replacePlaceholders needs the transclusion context, the
   * delegates need the macro definition, and toString and getEntity need the conversion context.
   */
  public TranscludedMacroDefinition(
      final TransclusionContext transclusionContext,
      final ConversionContext conversionContext,
      final MacroDefinition macroDefinition)
  {
    this.transclusionContext = transclusionContext;
    this.conversionContext = conversionContext;
    this.macroDefinition = macroDefinition;
  }

  /**
   * Replaces the variable placeholders with the context's properties
   * 
   * @param definition
   *          the content to process.
   * @return the definition with the expressions replaced.
   */
  public String replacePlaceholders(final String definition)
  {
    return transclusionContext.replacePlaceholders(definition);
  }

  public TransclusionContext getTransclusionContext()
  {
    return transclusionContext;
  }

  public ConversionContext getConversionContext()
  {
    return conversionContext;
  }

  public MacroDefinition getMacroDefinition()
  {
    return macroDefinition;
  }

  /**
   * @see MacroDefinition#getMacroId()
   */
  @Deprecated
  public Option<MacroId> getMacroId()
  {
    return macroDefinition.getMacroId();
  }

  /**
   * @see MacroDefinition#getMacroIdentifier()
   */
  public Optional<MacroId> getMacroIdentifier()
  {
    return macroDefinition.getMacroIdentifier();
  }

  /**
   * @see MacroDefinition#getName()
   */
  public String getName()
  {
    return macroDefinition.getName();
  }

  /**
   * @see MacroDefinition#getBodyText()
   */
  public String getBodyText()
  {
    return macroDefinition.getBodyText();
  }

  /**
   * @see MacroDefinition#setParameter(String, String)
   */
  public void setParameter(final String key, final String value)
  {
    // This mutates the wrapped definition in place, so every holder of the same MacroDefinition
    // sees the change.
    macroDefinition.setParameter(key, value);
  }

  /**
   * @see MacroDefinition#getParameter(String)
   */
  public String getParameter(final String key)
  {
    return macroDefinition.getParameter(key);
  }

  /**
   * @see MacroDefinition#setTypedParameter(String, Object)
   */
  public void setTypedParameter(final String key, final Object value)
  {
    macroDefinition.setTypedParameter(key, value);
  }

  /**
   * Accesses the entity provided by the conversion context.
   * 
   * @return the entity in the conversion context.
   */
  public ContentEntityObject getEntity()
  {
    return getConversionContext().getEntity();
  }

  // **************************** Inherited Methods ***************************

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();

    final ConversionContext conversionContext = getConversionContext();
    // This assumes the context carries an entity. A null entity makes toString throw.
    final ContentEntityObject entity = conversionContext.getEntity();

    buffer.append("Page: ").append(conversionContext.getSpaceKey()).append('.')
        .append(entity.getDisplayTitle()).append(" (")
        .append(entity.getIdAsString()).append(')');

    // Delegates to the macro definition's own toString.
    buffer.append("\nMacro: ").append(macroDefinition);

    return buffer.toString();
  }
}
