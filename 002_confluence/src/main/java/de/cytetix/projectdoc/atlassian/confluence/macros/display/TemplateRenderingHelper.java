/*
 * Renders a template string for one document by running a placeholder replacer over it and returns
 * the result as a WhereConstraint. The constructor reads the property names listed in the
 * lowercase-properties macro parameter once. Each render call then hands that list, together with
 * the bootstrap manager and document creator, to a fresh replacer. Calls share only these final
 * fields.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a template using the generic properties table.
 *
 * <p>
 * This class is for internal use and may be changed or accessed in future
 * versions without further notice.
 * </p>
 */
final class TemplateRenderingHelper
{
  // ********************************* Constants ******************************

  /**
   * The name of the macro parameter to provide properties in lower case.
   */
  static final String PARAM_LOWER_CASE_PROPERTIES = "lowercase-properties";

  // ********************************* Fields *********************************

  private final BootstrapManager bootstrapManager;
  private final PropertiesDocumentCreator creator;
  /**
   * Names taken from the lowercase-properties parameter, or an empty set when it is blank; the
   * same collection goes to every replacer built by render.
   */
  private final Collection<String> lowercasePropertyNames;

  // ****************************** Initialization ******************************

  public TemplateRenderingHelper(final BootstrapManager bootstrapManager,
      final PropertiesDocumentCreator creator,
      final Map<String, String> parameters)
  {
    this.bootstrapManager = bootstrapManager;
    this.creator = creator;
    this.lowercasePropertyNames = calcLowerCasePropertyNames(parameters);
  }

  // ********************************* Methods ********************************

  static Collection<String> calcLowerCasePropertyNames(
      final Map<String, String> parameters)
  {
    final String paramValue = MacroUtils.getParameter(parameters,
        PARAM_LOWER_CASE_PROPERTIES, null);
    // Blank covers an absent parameter (the default is null), an empty value and a whitespace-only
    // value; all of these give an immutable empty set.
    if (StringUtils.isBlank(paramValue))
    {
      return Collections.emptySet();
    }

    final String[] split = Utils.splitByComma(paramValue);
    // The result is a fixed-size list backed by the split array, with one entry per part returned
    // by Utils.splitByComma, so callers cannot add to or remove from it.
    final List<String> names = Arrays.asList(split);

    return names;
  }

  WhereConstraint render(final String template, final I18NBean i18n,
      final ConversionContext conversionContext,
      final PropertiesDocument document)
  {
    // A new replacer and adapter are built on each call from this conversion context and document,
    // so nothing from one template carries over into the next.
    final TemplatePlaceholderReplacer replacer =
        new TemplatePlaceholderReplacer(bootstrapManager, i18n,
            conversionContext, creator, new TemplatePropertiesAdapter(
                conversionContext, document), lowercasePropertyNames);
    final WhereConstraint content = replacer.execute(template);
    return content;
  }

}
