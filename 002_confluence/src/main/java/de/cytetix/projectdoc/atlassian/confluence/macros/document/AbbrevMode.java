package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Refers to the abbreviation mode that may be configured on wiki and contextual
 * links.
 */
public class AbbrevMode {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The name of the configuration parameter to choose the abbreviation mode.
   */
  private static final String PARAM_ABBREV_MODE = "abbrev-mode";

  /**
   * The value of the configuration parameter that does not render an
   * abbreviation element with the tooltip, but renders a native title
   * attribute.
   */
  private static final String ABBREV_MODE_NONE = "none";

  /**
   * The value of the configuration parameter that renders an abbreviation
   * element with the name as the tooltip and the abbreviation as the label.
   */
  private static final String ABBREV_MODE_NAME = "name";

  /**
   * The value of the configuration parameter that renders an abbreviation
   * element with the short-name as the tooltip and the abbreviation as the
   * label.
   */
  private static final String ABBREV_MODE_SHORT_NAME = "short-name";

  // --- members --------------------------------------------------------------

  /**
   * The abbreviation mode.
   */
  private final String abbrevMode;

  /**
   * The mode to determine to rendering.
   */
  private final LowerCaseMode lowerCaseMode;

  /**
   * The current I18n bean.
   */
  private final I18NBean i18n;

  /**
   * The conversion context used for rendering.
   */
  private final ConversionContext conversionContext;

  /**
   * The target of the link or <code>null</code> if the document could not be
   * found.
   */
  private final @Nullable RenderingPropertiesDocument document;

  private final TemplatePlaceholderReplacer replacer;

  // ****************************** Initialization ****************************

  // --- construction ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param parameters the configuration parameters.
   * @param i18n the current I18n bean.
   * @param conversionContext the conversion context used for rendering.
   * @param document the target of the link or <code>null</code> if not found.
   * @param replacer the context specific replacer of template placeholders.
   */
  public AbbrevMode(final Map<String, String> parameters, final I18NBean i18n,
      final ConversionContext conversionContext,
      final @Nullable RenderingPropertiesDocument document,
      final TemplatePlaceholderReplacer replacer) {
    // Without the parameter the mode defaults to "none", so links render a plain title tooltip and
    // an unabbreviated label.
    this.abbrevMode = MacroUtils.getParameter(parameters, PARAM_ABBREV_MODE,
        ABBREV_MODE_NONE);
    this.lowerCaseMode = new LowerCaseMode(parameters, i18n);

    this.i18n = i18n;
    this.conversionContext = conversionContext;

    this.document = document;
    this.replacer = replacer;
  }

  // ********************************* Methods ********************************

  // --- renderLinkTooltip ----------------------------------------------------

  /**
   * Renders the tooltip of an anchor element for the configured abbreviation
   * mode.
   *
   * @param buffer the buffer writing to.
   */
  public void renderLinkTooltip(final StringBuilder buffer) {
    renderLinkTooltip(buffer, null);
  }

  /**
   * Renders the tooltip of an anchor element for the configured abbreviation
   * mode.
   *
   * @param buffer the buffer writing to.
   * @param overridingTooltip an optional override for a tooltip.
   */
  public void renderLinkTooltip(final StringBuilder buffer,
      final String overridingTooltip) {
    // In the name and short-name modes the tooltip is carried by the abbrev element written by
    // renderLabel, so writing a title here as well would give the link two tooltips.
    switch (abbrevMode) {
    case ABBREV_MODE_NAME:
    case ABBREV_MODE_SHORT_NAME:
      // we do not render a title attribute, since we did render an abbrev
      // element
      break;

    case ABBREV_MODE_NONE:
    // Any unknown mode value is treated like "none", so a misspelled parameter still gets the
    // plain tooltip.
    default:
      renderTooltip(buffer, overridingTooltip);
      break;
    }
  }

  private void renderTooltip(final StringBuilder buffer,
      final String overridingTooltip) {
    // A non-blank override wins; otherwise the document's short description is used, and nothing
    // is written if that is blank or the document is missing.
    if (StringUtils.isNotBlank(overridingTooltip)) {
      renderTooltipInternal(buffer, overridingTooltip);
    } else if (document != null) {
      final String tooltip = document
          .getRenderedPropertyByKey("projectdoc.doctype.common.shortDescription");
      if (StringUtils.isNotBlank(tooltip)) {
        renderTooltipInternal(buffer, tooltip);
      }
    }
  }

  private void renderTooltipInternal(final StringBuilder buffer,
      final String tooltip) {
    // Template placeholders in the tooltip are replaced before rendering, for overrides and
    // document properties alike.
    final String replacedTooltip = WikiLinkMacro.handleTemplate(tooltip, replacer);

    final String uniqueHtmlId = conversionContext.getPageContext()
        .getElementIdCreator().generateId();
    // The prepender is used so the tooltip markup goes in front of what the buffer already holds,
    // whereas renderAbbrevTooltip appends it inside the opening abbrev tag.
    TooltipHelper.renderTooltip(uniqueHtmlId,
        TooltipHelper.Buffer.prepender(buffer), replacedTooltip);
  }

  // --- renderLabel ----------------------------------------------------------

  /**
   * Renders the label of the element for the configured abbreviation mode.
   *
   * @param buffer the buffer writing to.
   * @param overrideLabel an optional override for a label.
   * @param overrideTooltip an optional override for a tooltip.
   */
  public void renderLabel(final StringBuilder buffer,
      final String overrideLabel, final String overrideTooltip) {
    switch (abbrevMode) {
    case ABBREV_MODE_NAME:
      // Without a target document nothing is written in this mode, not even the override label.
      if (document != null) {
        final String label = StringUtils.isNotBlank(overrideLabel)
            ? overrideLabel : calcLabelProperty(document).getRenderedValue();

        final String tooltip = StringUtils.isNotBlank(overrideTooltip)
            ? overrideTooltip
            : document
                .getRenderedPropertyByKey("projectdoc.doctype.common.name");

        renderAbbrevTooltip(buffer, label, tooltip);
      }
      break;

    case ABBREV_MODE_SHORT_NAME:
      if (document != null) {
        final LabelAndTooltip shortName = calcShortName(document, overrideLabel,
            overrideTooltip);
        renderAbbrevTooltip(buffer, shortName.label, shortName.tooltip);
      }
      break;

    case ABBREV_MODE_NONE:
    // The override label is appended as given, so a null override appends the text "null".
    default: {
      buffer.append(overrideLabel);
    }
      break;
    }
  }

  // ****************************** Inner Classes *****************************

  private static final class LabelAndTooltip {
    private final String label;

    private final String tooltip;

    private LabelAndTooltip(final DocumentProperty label,
        final DocumentProperty tooltip) {
      this(label.getRenderedValue(), tooltip.getRenderedValue());
    }

    private LabelAndTooltip(final String overrideLabel,
        final DocumentProperty tooltipProperty) {
      this(overrideLabel, tooltipProperty.getRenderedValue());
    }

    private LabelAndTooltip(final DocumentProperty labelProperty,
        final String overrideTooltip) {
      this(labelProperty.getRenderedValue(), overrideTooltip);
    }

    private LabelAndTooltip(final String label, final String tooltip) {
      this.label = label;
      this.tooltip = tooltip;
    }
  }

  /**
   * Each side takes its override when one is non-blank, and is otherwise looked up from the
   * document's properties.
   */
  private LabelAndTooltip calcShortName(
      final RenderingPropertiesDocument document, final String overrideLabel,
      final String overrideTooltip) {
    final boolean hasOverrideLabel = StringUtils.isNotBlank(overrideLabel);
    final boolean hasOverrideTooltip = StringUtils.isNotBlank(overrideTooltip);
    if (hasOverrideLabel && hasOverrideTooltip) {
      return new LabelAndTooltip(overrideLabel, overrideTooltip);
    }

    // Here the label comes from the override, so no label property is passed and the short-name
    // tooltip is not compared against it.
    if (hasOverrideLabel) {
      final DocumentProperty tooltipProperty = calcTooltipProperty(document,
          null);
      return new LabelAndTooltip(overrideLabel, tooltipProperty);
    }

    // The label is looked up as abbreviation, then short name, then name, taking the first that
    // renders non-blank; it is computed once and also passed to the tooltip lookup for the
    // duplicate check.
    final DocumentProperty labelProperty = calcLabelProperty(document);
    if (hasOverrideTooltip) {
      return new LabelAndTooltip(labelProperty, overrideTooltip);
    }

    final DocumentProperty tooltipProperty = calcTooltipProperty(document,
        labelProperty);
    return new LabelAndTooltip(labelProperty, tooltipProperty);
  }

  private DocumentProperty calcLabelProperty(
      final RenderingPropertiesDocument document) {
    final String abbreviationName = i18n
        .getText("projectdoc.doctype.common.abbreviation");
    // Property names are the localized texts of the keys, so lookups depend on the language of the
    // I18n bean.
    DocumentProperty labelProperty = document.getProperty(abbreviationName);
    if (DocumentProperty.isBlankRendered(labelProperty)) {
      final String shortNameName = i18n
          .getText("projectdoc.doctype.common.shortName");
      labelProperty = document.getProperty(shortNameName);

      if (DocumentProperty.isBlankRendered(labelProperty)) {
        final String nameName = i18n.getText("projectdoc.doctype.common.name");
        labelProperty = document.getProperty(nameName);
      }
    }
    return labelProperty;
  }

  private DocumentProperty calcTooltipProperty(
      final RenderingPropertiesDocument document,
      final @Nullable DocumentProperty labelProperty) {
    // Starts as null only so that each branch below can assign it.
    DocumentProperty tooltipProperty = null;
    // Outside the short-name mode the tooltip is always the name property.
    if (ABBREV_MODE_SHORT_NAME.equals(abbrevMode)) {
      final String shortNameName = i18n
          .getText("projectdoc.doctype.common.shortName");
      tooltipProperty = document.getProperty(shortNameName);

      // When the short name is blank or only repeats the label, the tooltip falls back to the
      // name, so an abbreviation is never explained by its own text.
      if (DocumentProperty.isBlankRendered(tooltipProperty) || (labelProperty != null
          && labelProperty.getRenderedValue().equals(tooltipProperty.getRenderedValue()))) {
        final String nameName = i18n.getText("projectdoc.doctype.common.name");
        tooltipProperty = document.getProperty(nameName);
      }
    } else {
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      tooltipProperty = document.getProperty(nameName);
    }
    return tooltipProperty;
  }

  private void renderAbbrevTooltip(final StringBuilder buffer,
      final String label, final String tooltip) {
    // A blank label writes nothing at all, not even an empty element, so the link is left without
    // a label in this mode.
    if (StringUtils.isNotBlank(label)) {
      // The tag is left open so that the tooltip attributes are written into it before the closing
      // angle bracket.
      buffer.append("<abbrev");

      final String uniqueHtmlId = conversionContext.getPageContext()
          .getElementIdCreator().generateId();
      TooltipHelper.renderTooltip(uniqueHtmlId,
          TooltipHelper.Buffer.appender(buffer), tooltip);

      buffer.append('>');
      // Only the label passes through the lower-case mode; the tooltip is written as given.
      buffer.append(toLowerCase(label));
      buffer.append("</abbrev>");
    }
  }

  // --- setter/getter --------------------------------------------------------

  public String toLowerCase(final String label) {
    return lowerCaseMode.toLowerCase(label);
  }

  /**
   * Lets callers skip abbreviation handling when the plain mode is configured.
   */
  public boolean isNone() {
    return ABBREV_MODE_NONE.equals(abbrevMode);
  }

}
