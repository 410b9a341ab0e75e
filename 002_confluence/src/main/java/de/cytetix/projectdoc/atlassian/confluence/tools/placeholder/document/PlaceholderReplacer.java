/*
 * Turns template text into where-constraint clauses by handling each placeholder kind reported by
 * AbstractTemplateHandler: square brackets become normalized property names, curly brackets become
 * rendered property values or function results, and angle brackets register exact-match property
 * names. handleValue then writes the value side, covering comma lists, '^' parent expansion, '°'
 * ancestor type alternatives and ${...(...)} function calls. Values are resolved by running a
 * fresh non-compact replacer with the same context, renderer and properties over the value text,
 * so placeholders nest recursively. Where a value cannot be resolved, the NEVER_MATCHING_VALUE
 * text is written in its place.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ParentExpander;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint.ValueMatcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.Call;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.CallContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.CallResult;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.CallSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionCallParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.ImmutableCallContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.StringCallSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.AbstractTemplateHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation for replacing parameter placeholders by their value.
 */
public class PlaceholderReplacer extends BaseTemplateHandler
{
  // --- constants ------------------------------------------------------------

  private static final String NEVER_MATCHING_VALUE = "#PROJECTDOC_UNDEFINED"
      + 'x';

  // --- members --------------------------------------------------------------

  /**
   * The context data required.
   */
  private final PlaceholderReplacerContext context;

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
   * @param context
   *          the context of the parser.
   * @param compactName
   *          the compact name flag passed to the base handler.
   * @param conversionContext
   *          the conversion context to use for finding properties on the page.
   * @param renderer
   *          the renderer of nested properties.
   * @param properties
   *          the properties to use to detect matching children.
   */
  public PlaceholderReplacer(final PlaceholderReplacerContext context,
      final boolean compactName, final ConversionContext conversionContext,
      final FragmentRenderer renderer, final TemplateProperties properties)
  {
    // Expander, parser and doctypes are read out of the shared context, which is also kept so
    // toMatcher and expandList can pass it to nested replacers.
    super(compactName, conversionContext, renderer, properties);
    this.context = context;
    this.parentExpander = context.getParentExpander();
    this.functionParser = context.getFunctionParser();
    this.doctypes = context.getDoctypes();
  }

  // --- TemplateParameterHandler ---------------------------------------------

  @Override
  protected boolean parsesForRendering()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleSquareBracketPlaceholder(final WhereConstraint where,
      final Id id)
  {
    // Square-bracket placeholders name a property, so only the normalized name is written, with no
    // value lookup.
    final String normalized = Utils.normalizePropertyName(id.getIdentifier());
    where.append(normalized);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleCurlyBracketPlaceholder(final WhereConstraint where,
      final Id id)
  {
    final String value = id.getIdentifier();
    // A defined property wins: its value is rendered with this handler's context and renderer, and
    // the normalized rendered text is HTML-decoded before it joins the query.
    final DocumentProperty property = properties.getProperty(value);
    if (property != null)
    {
      property.renderAndSet(conversionContext, renderer);

      final String replacement = property.getNormalizedRenderedValue();
      final String normalized = EncodingUtils.htmlDecode(replacement);

      where.append(normalized);
    }
    else
    {
      // An undefined name is tried as a function call; if that throws IllegalArgumentException,
      // NEVER_MATCHING_VALUE is appended so the clause still gets a value.
      try
      {
        final String functionValue = renderFunction(value);
        where.append(functionValue);
      }
      catch (final IllegalArgumentException e)
      {
        where.append(NEVER_MATCHING_VALUE);
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   * Adds the normalized parameter name to the where constraint unless the
   * value uses a list operator.
   */
  @Override
  protected void handleAngleBracketPlaceholder(final WhereConstraint where,
      final Id id, final Id value)
  {
    // With a list operator, handleValue writes the name once per list element, so writing it here
    // too would duplicate it.
    if (!hasListOperator(value))
    {
      final String normalized = Utils.normalizePropertyName(id.getIdentifier());
      where.addExactMatchPropertyName(normalized);
      where.append(normalized);
    }
  }

  /**
   * Writes the value side of a placeholder and returns true; returns false only when nothing was
   * added to where, which happens for a blank list text or a blank resolved value.
   */
  @Override
  protected boolean handleValue(final WhereConstraint where, final Id id,
      final Id value)
  {
    if (hasListOperator(value))
    {
      final String connector = calcConnector(value);
      final String stringValue = value.getIdentifier();
      if (StringUtils.isNotBlank(stringValue))
      {
        final String normalized =
            Utils.normalizePropertyName(id.getIdentifier());

        // Each comma-separated element is first resolved on its own, so one element may expand to
        // text holding further commas before the split.
        final String expandedListOfElements = expandList(stringValue);
        final String[] arrayOfElements =
            Utils.splitByComma(expandedListOfElements);

        if (arrayOfElements.length > 0)
        {
          // For name tags, elements a and b and connector c the loop writes (tagsExact=(A) c
          // tagsExact=(B)), where A and B are what addExactMatchPropertyValue writes; the length
          // check above guarantees at least one pass.
          final Iterator<String> elements =
              Arrays.asList(arrayOfElements).iterator();
          where.append('(');
          do
          {
            where.addExactMatchPropertyName(normalized);
            where.append(normalized).append("Exact=(");
            final ValueMatcher matcher = toMatcher(elements.next());
            if (StringUtils.isNotBlank(matcher.toString()))
            {
              // This list branch hands the doctypes field to the parent expander as it is, without
              // the getDoctypes fallback used by the single-value branch below.
              if (value.getStartDelimiter() == '^' && parentExpander != null)
              {
                final String expanded =
                    parentExpander.expand(doctypes, id.getIdentifier(),
                        matcher.toString());
                where.append(expanded);
              }
              else if (value.getStartDelimiter() == '\u00b0')
              {
                // For '°' the exact value is ORed with the same value against the id-prefixed and
                // plain AncestorTypeNamesExact fields, e.g. for id parent: v OR
                // parentAncestorTypeNamesExact = v OR AncestorTypeNamesExact = v).
                final String antiTokenized =
                    where.addExactMatchPropertyValue(matcher);
                where.append(" OR ").append(id.getIdentifier())
                    .append("AncestorTypeNames").append("Exact")
                    .append(" = ").append(antiTokenized).append(" OR ")
                    .append("AncestorTypeNames").append("Exact")
                    .append(" = ").append(antiTokenized).append(')');
              }
              else
              {
                where.addExactMatchPropertyValue(matcher);
              }
            }
            else
            {
              where.addExactMatchPropertyValue(matcher);
            }
            where.append(')');

            if (elements.hasNext())
            {
              where.append(' ').append(connector).append(' ');
            }
          }
          while (elements.hasNext());

          where.append(')');
          return true;
        }
        else
        {
          where.addExactMatchPropertyName(normalized);
          where.append(normalized).append("Exact=(");
          where.append('[').append(NEVER_MATCHING_VALUE).append(']').append(')');
          // A list that splits into no elements still yields nameExact=([NEVER_MATCHING_VALUE]),
          // so the placeholder contributes a value.
          return true;
        }
      }
    }
    else if (value.getStartDelimiter() == '^' && parentExpander != null)
    {
      // getDoctypes is called only here, where parentExpander is known to be non-null, which its
      // translation lookup relies on.
      final String[] doctypes = getDoctypes();
      final ValueMatcher matcher = toMatcher(value);

      if (StringUtils.isNotBlank(matcher.toString()))
      {
        final String expanded =
            parentExpander.expand(doctypes, id.getIdentifier(),
                matcher.toString());
        where.append(expanded);
        return true;
      }
    }
    else if (value.getStartDelimiter() == '\u00b0')
    {
      final ValueMatcher matcher = toMatcher(value);
      if (StringUtils.isNotBlank(matcher.toString()))
      {
        final String antiTokenized = where.addExactMatchPropertyValue(matcher);
        where.append(" OR ").append(id.getIdentifier())
            .append("AncestorTypeNames").append("Exact").append(" = ")
            .append(antiTokenized).append(" OR ").append("AncestorTypeNames")
            .append("Exact").append(" = ").append(antiTokenized).append(')');
        return true;
      }
    }
    else if (isFunction(value))
    {
      // For ${f(x)} the substring drops the leading ${ and the trailing }, leaving f(x) for the
      // function parser; isFunction has already checked both ends and the '('.
      final String functionId = value.getIdentifier();
      final CallSpecification specification = StringCallSpecification
          .fromString(functionId.substring(2, functionId.length() - 1));
      final Call call = functionParser.compile(specification);
      final CallContext callContext = ImmutableCallContext.create();

      final CallResult<?> result = call.execute(callContext);
      final String renderedValue = result.getRenderedValue();

      // The function's rendered output is itself run through a nested replacer, so it may contain
      // further placeholders.
      final ValueMatcher matcher = toMatcher(renderedValue);

      if (StringUtils.isNotBlank(matcher.toString()))
      {
        where.addExactMatchPropertyValue(matcher);

        final char endDelimiter = value.getEndDelimiter();
        // A zero char means the value has no end delimiter; any other delimiter is echoed after
        // the value.
        if (endDelimiter != '\0')
        {
          where.append(endDelimiter);
        }
        return true;
      }
    }
    else
    {
      final ValueMatcher matcher = toMatcher(value);
      if (StringUtils.isNotBlank(matcher.toString()))
      {
        where.addExactMatchPropertyValue(matcher);

        final char endDelimiter = value.getEndDelimiter();
        if (endDelimiter != '\0')
        {
          where.append(endDelimiter);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Unlike the function branch of handleValue, the text goes to the parser as it is, without
   * stripping a ${ } wrapper, and any exception reaches the caller.
   */
  private String renderFunction(final String value)
  {
    final CallSpecification specification = StringCallSpecification
        .fromString(value);
    final Call call = functionParser.compile(specification);
    final CallContext callContext = ImmutableCallContext.create();

    final CallResult<?> result = call.execute(callContext);
    final String renderedStartValue = result.getRenderedValue();

    return renderedStartValue;
  }

  private boolean isFunction(final Id value)
  {
    final String id = value.getIdentifier();
    return isFunction(id);
  }

  private boolean isFunction(final String id)
  {
    // For ${f(x)} all three checks pass; ${name} fails for lack of '(' and falls to the last
    // branch of handleValue.
    return id.startsWith("${") && id.charAt(id.length() - 1) == '}'
        && id.indexOf('(') != -1;
  }

  /**
   * Doctypes resolve in order: the configured array when it is non-empty, then the value of this
   * document's doctype property, whose name comes from the expander's translations, and finally
   * the single entry generic.
   */
  private String[] getDoctypes()
  {
    // The context stores an Arrays.copyOf copy, so this array is never null, only possibly empty.
    if (doctypes.length > 0)
    {
      return doctypes;
    }

    final String doctypeName = parentExpander.getTranslations().getDoctypeName();
    final DocumentProperty doctypeProperty = properties.getProperty(doctypeName);
    if (doctypeProperty != null)
    {
      final String doctype = doctypeProperty.getNormalizedOriginalValue();
      return new String[]
        { doctype };
    }

    return new String[]
      { "generic" };
  }

  protected ValueMatcher toMatcher(final Id id)
  {
    final ValueMatcher matcher = toMatcher(id.getIdentifier());
    return matcher;
  }

  /**
   * The id is parsed by a nested non-compact replacer; if it contained a '$' yet resolved to a
   * blank clause, the placeholder had no value and a NEVER_MATCHING_VALUE matcher is returned,
   * otherwise the clause is anti-tokenized.
   */
  protected ValueMatcher toMatcher(final String id)
  {
    final PlaceholderReplacer replacer =
        new PlaceholderReplacer(context, false, conversionContext, renderer,
            properties);
    final WhereConstraint value = replacer.execute(id);
    final String clause = value.getWhereClause();

    if (id.indexOf('$') != -1 && StringUtils.isBlank(clause))
    {
      return new ValueMatcher(NEVER_MATCHING_VALUE);
    }
    else
    {
      final String antiTokenized = MacroUtils.antiTokenize(clause);
      return new ValueMatcher(antiTokenized);
    }
  }

  /**
   * Each comma element is replaced separately by one nested replacer and the clauses are joined
   * with commas; setLength drops the trailing comma, so a,{b} becomes the clause for a, a comma,
   * then the clause for {b}.
   */
  protected String expandList(final String elements)
  {
    final PlaceholderReplacer replacer =
        new PlaceholderReplacer(context, false, conversionContext, renderer,
            properties);
    final StringBuilder buffer = new StringBuilder(256);
    for (final String element : Utils.splitByComma(elements))
    {
      final WhereConstraint value = replacer.execute(element);
      final String clause = value.getWhereClause();
      buffer.append(clause).append(',');
    }
    buffer.setLength(buffer.length() - 1);

    return buffer.toString();
  }
}
