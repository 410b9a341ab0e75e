/*
 * Describes one auto-increment rule: which doctypes it applies to, which parent property names the
 * sequence, and which IncrementFunction computes the values. The Factory builds rules from
 * explicit arguments, from defaults, or from the text form that toString produces, filling in the
 * default parent property name and a default function. increment reads the current value from the
 * parent's content property and advances it. When nothing is stored yet, it starts a new sequence
 * from a prefix found on the parent document.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AutoIncrementSupport;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json.JsonDoctypesIncrementSpecification;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Specifies the doctype to listen for property changes and the target sequence
 * for the auto increment.
 */
public class DoctypesIncrementSpecification
{
  // ****************************** Constants *********************************

  private static final Pattern PATTERN = Pattern.compile(
      "^\\s*\\§\\s*([^{]*)\\s*\\{\\s*([^,]*?)\\s*\\,\\s*([^}]*)\\}\\s*$");

  // ****************************** Instance members **************************

  private final List<String> doctypes;

  /**
   * Used both as the sequence id from which the content property key is derived and as the first
   * place to look for a prefix.
   */
  private final String parentPropertyName;

  private final IncrementFunction incrementFunction;

  private final ProjectdocAccessContext projectdocAccessContext;

  // ****************************** Constructors ******************************

  private DoctypesIncrementSpecification(final List<String> doctypes,
      final String parentPropertyName, final IncrementFunction incrementFunction,
      final ProjectdocAccessContext renderContext)
  {
    this.doctypes = doctypes;
    this.parentPropertyName = parentPropertyName;
    this.incrementFunction = incrementFunction;
    this.projectdocAccessContext = renderContext;
  }

  // ********************************* Methods ********************************

  public static final class Factory
  {
    private final String defaultParentPropertyName;

    private final IncrementFunction.Factory incrementFunctionFactory;

    private final ProjectdocAccessContext renderContext;

    public Factory(final String defaultParentPropertyName,
        final IncrementFunction.Factory incrementFunctionFactory,
        final ProjectdocAccessContext renderContext)
    {
      this.defaultParentPropertyName = defaultParentPropertyName;
      this.incrementFunctionFactory = incrementFunctionFactory;
      this.renderContext = renderContext;
    }

    public IncrementFunction.Factory getIncrementFunctionFactory()
    {
      return incrementFunctionFactory;
    }

    public DoctypesIncrementSpecification create(final List<String> doctypes,
        final String parentPropertyName, final IncrementFunction incrementFunction)
    {
      // A blank name falls back to the factory default, and a null function is replaced by a fresh
      // default function.
      final String actualParentPropertyName =
          StringUtils.isNotBlank(parentPropertyName) ? parentPropertyName
              : defaultParentPropertyName;
      final IncrementFunction actualIncrementFunction =
          incrementFunction != null ? incrementFunction
              : incrementFunctionFactory.create();
      final DoctypesIncrementSpecification specification =
          new DoctypesIncrementSpecification(doctypes,
              actualParentPropertyName, actualIncrementFunction, renderContext);
      return specification;
    }

    public DoctypesIncrementSpecification create()
    {
      // An empty doctype list makes accept return true for every doctype.
      final DoctypesIncrementSpecification specification =
          new DoctypesIncrementSpecification(Collections.emptyList(),
              defaultParentPropertyName, incrementFunctionFactory.create(),
              renderContext);
      return specification;
    }

    public DoctypesIncrementSpecification fromString(final String value)
    {
      List<String> doctypes = Collections.emptyList();
      String parentPropertyName = defaultParentPropertyName;
      IncrementFunction incrementFunction = incrementFunctionFactory.create();

      final Matcher matcher = PATTERN.matcher(value);
      if (matcher.find())
      {
        final int groupCount = matcher.groupCount();

        if (groupCount > 0)
        {
          final String doctypesString = matcher.group(1);
          doctypes = Utils.splitByCommaToList(doctypesString);

          if (groupCount > 1)
          {
            parentPropertyName = matcher.group(2);

            if (groupCount > 2)
            {
              final String incrementFunctionString = matcher.group(3);

              if (StringUtils.isNotBlank(incrementFunctionString))
              {
                incrementFunction = incrementFunctionFactory
                    .fromString(incrementFunctionString);
              }
            }
          }
        }

        final DoctypesIncrementSpecification specification =
            new DoctypesIncrementSpecification(doctypes,
                parentPropertyName, incrementFunction, renderContext);

        return specification;
      }

      throw new IllegalArgumentException(
          "Cannot parse doctypes increment specification '" + value
              + "'. Pattern '" + PATTERN.pattern() + "' does not match.");
    }

    public String getText(final String key)
    {
      return renderContext.getText(key);
    }
  }

  public String getParentPropertyName()
  {
    return parentPropertyName;
  }

  public Comparator<String> comparator()
  {
    return incrementFunction.comparator();
  }

  public boolean accept(final String doctype)
  {
    return doctypes.isEmpty() || doctypes.contains(doctype);
  }

  /**
   * Increments the value for the given content property and document
   * combination.
   *
   * @param parentDocument the document to fetch the current value and that
   *          hosts the entry for the content property.
   * @param childDoctype the doctype of the child that triggered the
   *          calculation.
   * @return the value.
   */
  public String increment(final PropertiesDocument parentDocument, final String childDoctype)
  {
    // The parent property name doubles as the sequence id from which the content property key is
    // built.
    final String sequenceId = parentPropertyName;
    final String key = AutoIncrementSupport.createContentPropertyName(sequenceId);
    final String incrementValue =
        projectdocAccessContext.fetchContentProperty(parentDocument, key);
    // A stored value is advanced; for example, stored PRJ-00020 with format 5 and step 10 yields
    // PRJ-00030.
    if (incrementValue != null)
    {
      return incrementFunction.increment(incrementValue);
    }

    // Without a stored value, a new sequence starts from the rendered parent property, then from
    // the parent's auto identifier, and finally from the literal ID, which gives ID-00010 with
    // default settings.
    final String rootPrefix = projectdocAccessContext.fetchRenderedValue(parentDocument, parentPropertyName);
    if (StringUtils.isNotBlank(rootPrefix))
    {
      return incrementFunction.initValue(rootPrefix);
    }

		// The auto identifier name is localized, so it is looked up through getText.
		final String autoIdentifierName =
				projectdocAccessContext.getText("projectdoc.doctype.common.autoIdentifier");
    final String parentPrefix = projectdocAccessContext.fetchRenderedValue(parentDocument, autoIdentifierName);
    if (StringUtils.isNotBlank(parentPrefix))
    {
      return incrementFunction.initValue(parentPrefix);
    }

    return incrementFunction.initValue("ID");
  }

  public JsonDoctypesIncrementSpecification toJson()
  {
    return new JsonDoctypesIncrementSpecification(doctypes, parentPropertyName,
        incrementFunction.toJson());
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(128);

    buffer.append('§');

    for (final String doctype : doctypes)
    {
      buffer.append(doctype).append(", ");
    }
    if (buffer.length() > 1)
    {
      buffer.setLength(buffer.length() - 2);
    }
    buffer.append('{');

    buffer.append(parentPropertyName).append(", ");
    buffer.append(incrementFunction);
    buffer.append('}');

    return buffer.toString();
  }
}
