package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculates a pattern matching to supply a conversion specification to render
 * a property of a document.
 */
public final class MatchRenderer {
  // ********************************** Constants *****************************

  /**
   * Parameter to specify the regular expression to match.
   */
  private static final String PARAM_MATCHER = "match-pattern";

  /**
   * Parameter to specify the template reference or the template to render the
   * value of a property if <code>PARAM_MATCHER</code> matches the value of the
   * property.
   */
  private static final String PARAM_RENDERER = "render-template";

  // ********************************** Fields ********************************

  private final String matchSpecification;
  /**
   * Compiled once at creation, so an invalid expression fails when the renderer is created, not
   * when it is applied.
   */
  private final Pattern pattern;

  private final String renderTemplate;

  // ********************************* Initialization *************************

  private MatchRenderer(final String matchSpecification, final Pattern pattern,
      final String renderTemplate) {
    this.matchSpecification = matchSpecification;
    this.pattern = pattern;
    this.renderTemplate = renderTemplate;
  }

  // ********************************* Factory Methods ************************

  /**
   * Creates a renderer from user parameters.
   * 
   * @param console the console to resolve template references.
   * @param parameters the macro parameters provided by the user.
   * @return the renderer or <code>null</code> if no match pattern is
   *         specified.
   */
  @Nullable
  public static MatchRenderer create(final SpaceAdminConsole console,
      final Map<String, String> parameters) {
    final String matchSpecification = parameters.get(PARAM_MATCHER);
    // A blank match pattern means no renderer at all, even if a render template is given.
    if (StringUtils.isNotBlank(matchSpecification)) {
      final String rendererTemplate = parameters.get(PARAM_RENDERER);
      // The template may be a reference or a literal; the console resolves or encodes it before it
      // is stored.
      final String resolvedRenderTemplate =
          console.resolveTemplateReferenceOrEncode(rendererTemplate);
      return create(matchSpecification, resolvedRenderTemplate);
    } else {
      return null;
    }
  }

  /**
   * Creates a matcher.
   * 
   * @param matchSpecification the pattern to match.
   * @param renderTemplate the template with placeholders <code>${n}</code> for
   *          the groups of the match.
   * @return the matcher.
   */
  public static MatchRenderer create(final String matchSpecification,
      final String renderTemplate) {
    // Throws PatternSyntaxException for an invalid expression.
    final Pattern pattern = Pattern.compile(matchSpecification);
    return new MatchRenderer(matchSpecification, pattern, renderTemplate);
  }

  // ********************************* Rendering ******************************

  /**
   * Applies the pattern match of the property value and replaces the
   * placeholders <code>${n}</code> of the template with the matched groups.
   * 
   * @param propertyValue the property value to process.
   * @return the rendered version of the property value.
   */
  @Nullable
  public String apply(@Nullable final String propertyValue) {
    // A blank value or template, or a value the pattern does not match, returns the value
    // unchanged.
    if (StringUtils.isNotBlank(propertyValue)
        && StringUtils.isNotBlank(renderTemplate)) {
      final Matcher matcher = pattern.matcher(propertyValue);
      // matches() needs the whole value to match, not just a part of it.
      if (matcher.matches()) {
        final int count = matcher.groupCount();
        final String[] match = new String[count];
        final String[] replace = new String[count];
        // Groups are numbered from 1. For example, with pattern "(\w+)-(\d+)" on "abc-12" and
        // template "${2}:${1}", the result is "12:abc".
        for (int i = 1; i <= count; i++) {
          matcher.group(i);

          match[i - 1] = "${" + i + "}";
          // A group that took no part in the match gives null, which replaceEach skips, so its
          // placeholder stays in the output.
          replace[i - 1] = matcher.group(i);
        }
        final String result =
            StringUtils.replaceEach(renderTemplate, match, replace);
        return result;
      }
    }

    return propertyValue;
  }
}
