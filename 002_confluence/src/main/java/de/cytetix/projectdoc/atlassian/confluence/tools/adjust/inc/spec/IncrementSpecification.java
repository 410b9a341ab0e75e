/*
 * Parses an increment configuration into an ordered list of DoctypesIncrementSpecification entries
 * and uses it to compute a child's new value from a parent document. The configuration is either a
 * JSON object or a plain string of §-prefixed sections, and Factory.fromString picks the syntax.
 * increment reads the parent's doctype property, picks the first entry that accepts that doctype
 * and delegates to it. The same class also acts as IncrementIdParser, joining and splitting an
 * identifier and a value around a delimiter, and toString writes the specification back in the
 * syntax it was parsed from.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.json.JsonIncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The configuration of one or many {@link IncrementFunction} to be executed
 * depending on the document type of a parent.
 */
public final class IncrementSpecification implements IncrementIdParser
{
  // ****************************** Inner Classes *****************************

  /** Builds the specification based on input. */
  public static final class Factory
  {
    // ********************************* Fields *********************************

    private final String doctypeName;

    /**
     * Builds each per-doctype entry, both from string or JSON input and as a default via create()
     * when the input yields no entries.
     */
    private final DoctypesIncrementSpecification.Factory doctypesIncrementSpecificationFactory;

    /**
     * Reaches only the parser from createIncrementIdParser; specifications built by fromString use
     * DEFAULT_DELIMITER.
     */
    private final String delimiter;

    // ***************************** Initializer ******************************

    public Factory(final String doctypeName,
        final DoctypesIncrementSpecification.Factory doctypesIncrementSpecificationFactory)
    {
      this(doctypeName, doctypesIncrementSpecificationFactory, DEFAULT_DELIMITER);
    }

    public Factory(final String doctypeName,
        final DoctypesIncrementSpecification.Factory doctypesIncrementSpecificationFactory, final String delimiter)
    {
      this.doctypeName = doctypeName;
      this.doctypesIncrementSpecificationFactory = doctypesIncrementSpecificationFactory;
      this.delimiter = delimiter;
    }

    // ********************************* Methods ********************************

    public IncrementIdParser createIncrementIdParser()
    {
      // Returned typed as IncrementIdParser, so callers reach only prefix and parsePrefix; the
      // instance holds no doctype property name and no entries.
      return new IncrementSpecification(false, null, null, delimiter);
    }

    public IncrementSpecification fromString(final String value)
    {
      if (isJson(value))
      {
        final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
        try
        {
          final JsonIncrementSpecification specification = mapper.readValue(value.getBytes(StandardCharsets.UTF_8),
              JsonIncrementSpecification.class);
          final List<DoctypesIncrementSpecification> specs = specification
              .getDoctypesAsDo(doctypesIncrementSpecificationFactory);
          // A JSON object without entries, such as {} or one with an empty specs array, still
          // yields one default entry from create().
          final List<DoctypesIncrementSpecification> actualSpecs = specs == null || specs.isEmpty() ? Collections
                  .singletonList(doctypesIncrementSpecificationFactory.create()) : specs;
          return new IncrementSpecification(true, doctypeName, actualSpecs, DEFAULT_DELIMITER);
        } catch (final Exception e)
        {
          // Any failure while reading the JSON or building entries is reported as
          // IllegalArgumentException carrying only the original message.
          throw new IllegalArgumentException("Cannot parse JSON increment specification: " + e.getMessage());
        }
      }
      else
      {
        final List<DoctypesIncrementSpecification> doctypesSpecs = new ArrayList<DoctypesIncrementSpecification>();
        if (StringUtils.isNotBlank(value))
        {
          final String doctypesSpecsString = value;
          // The pattern escapes the section sign so it matches literally. Splitting "§a §b" gives
          // "", "a " and "b"; the blank leading piece is skipped and each other piece gets its §
          // put back, so the factory sees "§a " and "§b".
          final String[] specs = doctypesSpecsString.split("\\\u00a7");
          for (final String spec : specs)
          {
            if (!StringUtils.isBlank(spec))
            {
              final String fullSpec = '\u00a7' + spec;
              final DoctypesIncrementSpecification doctypesSpec = doctypesIncrementSpecificationFactory
                  .fromString(fullSpec);
              doctypesSpecs.add(doctypesSpec);
            }
          }
        }
        else
        {
          // A null or blank configuration still gets one default entry.
          doctypesSpecs.add(doctypesIncrementSpecificationFactory.create());
        }

        return new IncrementSpecification(false, doctypeName, doctypesSpecs, DEFAULT_DELIMITER);
      }
    }

    /**
     * Treats the value as JSON when, after trimming, it starts with '{' and has at least two
     * characters; a lone "{" falls through to the plain syntax.
     */
    private boolean isJson(final String value)
    {
      if (StringUtils.isBlank(value))
      {
        return false;
      }
      else
      {
        final String trimmed = value.trim();
        return trimmed.length() > 1 && trimmed.charAt(0) == '{';
      }
    }

  }

  // ********************************* Fields *********************************

  /**
   * The default delimiter used to separate the prefix added to the value from
   * the actual value.
   */
  public static final String DEFAULT_DELIMITER = " ";

  /**
   * Records whether the specification came from JSON, so toString writes it back in the same
   * syntax.
   */
  private final boolean isJason;

  /**
   * Name of the parent document property whose value selects the entry.
   */
  private final String doctypeName;

  /**
   * Order matters, because selectDoctypeSpec returns the first entry that accepts a doctype.
   */
  private final List<DoctypesIncrementSpecification> doctypesSpecs;

  private final String delimiter;

  // ****************************** Initializer *******************************

  private IncrementSpecification(final boolean isJason, final String doctypeName,
      final List<DoctypesIncrementSpecification> doctypesSpecs, final String delimiter)
  {
    this.isJason = isJason;
    this.doctypeName = doctypeName;
    this.doctypesSpecs = doctypesSpecs;
    this.delimiter = delimiter;
  }

  // ********************************* Methods ********************************

  /**
   * Looks up the {@link IncrementFunction} for a parent document and applies
   * the increment to the child document.
   *
   * @param parentDocument the document with properties configuring this
   *          increment.
   * @param childDoctype the doctype of the child document whose property shall
   *          be incremented
   * @return the new value or {@code null}.
   * @throws IllegalArgumentException if the parent document does not contain
   *           the required properties.
   */
  @CheckForNull
  public String increment(final PropertiesDocument parentDocument, final String childDoctype)
      throws IllegalArgumentException
  {
    // Throws when the parent lacks the doctype property; a present property whose normalized value
    // is null makes this method return null.
    final String doctypeValue = fetchDoctypeOf(parentDocument);
    if (doctypeValue != null)
    {
      final DoctypesIncrementSpecification doctypesSpec = selectDoctypeSpec(doctypeValue);
      if (doctypesSpec != null)
      {
        return doctypesSpec.increment(parentDocument, childDoctype);
      }
    }

    return null;
  }

  private String fetchDoctypeOf(final PropertiesDocument parentDocument)
  {
    final DocumentProperty doctypeProperty = parentDocument.getProperty(doctypeName);
    final String doctypeValue = fetchDoctypeValue(parentDocument, doctypeProperty);
    return doctypeValue;
  }

  private String fetchDoctypeValue(final PropertiesDocument parentDocument, final DocumentProperty doctypeProperty)
  {
    if (doctypeProperty != null)
    {
      final String doctypeValue = doctypeProperty.getNormalizedOriginalValue();
      return doctypeValue;
    }

    // The message includes this specification's toString, rendered as JSON or plain syntax
    // depending on isJason.
    throw new IllegalArgumentException("Parent document '" + parentDocument.getDisplayTitle() + " ("
        + parentDocument.getDocumentId() + ") has no value for the " + doctypeName + " property: " + this);
  }

  @CheckForNull
  public DoctypesIncrementSpecification selectDoctypeSpec(final String doctype)
  {
    // Linear scan: if two entries accept the same doctype, the earlier one wins and the later one
    // is never used for it.
    for (final DoctypesIncrementSpecification doctypesSpec : doctypesSpecs)
    {
      if (doctypesSpec.accept(doctype))
      {
        return doctypesSpec;
      }
    }

    return null;
  }

  @Override
  public String prefix(final String identifier, final String propertyValue)
  {
    // With the default delimiter, prefix("3", "Draft") gives "3 Draft".
    return identifier + delimiter + propertyValue;
  }

  @Override
  public String parsePrefix(final String propertyValue)
  {
    // Splits at the first delimiter, so "3 Draft copy" yields "3"; a value starting with the
    // delimiter yields an empty identifier, and one without it yields null.
    final int index = propertyValue.indexOf(delimiter);
    if (index != -1)
    {
      final String identifier = propertyValue.substring(0, index);
      return identifier;
    }
    else
    {
      return null;
    }
  }

  public String toJson() throws IllegalStateException
  {
    final JsonIncrementSpecification spec = new JsonIncrementSpecification();

    // Each entry converts itself to its JSON counterpart and is appended in list order.
    for (final DoctypesIncrementSpecification doctypesSpec : doctypesSpecs)
    {
      spec.add(doctypesSpec.toJson());
    }

    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
    try
    {
      final String json = mapper.writeValueAsString(spec);
      return json;
    } catch (final Exception e)
    {
      // Serialization failures surface as IllegalStateException carrying only the original
      // message.
      throw new IllegalStateException("Cannot export specification in JSON format: " + e.getMessage());
    }
  }

  public String toSpecificationString()
  {
    final StringBuilder buffer = new StringBuilder(256);
    for (final DoctypesIncrementSpecification doctypesSpec : doctypesSpecs)
    {
      // Entries are joined by single spaces using their toString; the trailing space is cut below,
      // and an empty list gives an empty string.
      buffer.append(doctypesSpec).append(' ');
    }
    if (!doctypesSpecs.isEmpty())
    {
      buffer.setLength(buffer.length() - 1);
    }
    return buffer.toString();
  }

  // ************************** Generated Code ********************************

  @Override
  public String toString()
  {
    if (isJason)
    {
      return toJson();
    }
    return toSpecificationString();
  }
}
