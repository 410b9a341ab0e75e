package de.cytetix.projectdoc.extension.webapi.rest.csv;

import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototype;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeFactory;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeParser;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parses a vertical CSV file transposing two columns in property name and
 * value.
 */
public class CsvDocumentParser
    implements DocumentPrototypeParser {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  // --- members --------------------------------------------------------------

  /**
   * The format for the individual lines.
   */
  private final CSVFormat csvFormat;

  /**
   * Creates new document prototypes.
   */
  private final DocumentPrototypeFactory documentPrototypeFactory;

  // ********************************* Methods ********************************

  // --- init -----------------------------------------------------------------

  /**
   * Private constructor to enforce factory method.
   *
   * @param csvFormat
   *          the format for the individual lines.
   * @param documentPrototypeFactory
   *          the factory to create new prototypes.
   */
  private CsvDocumentParser(final CSVFormat csvFormat,
      final DocumentPrototypeFactory documentPrototypeFactory) {
    this.csvFormat = csvFormat;
    this.documentPrototypeFactory = documentPrototypeFactory;
  }

  /**
   * Creates a new instance.
   *
   * @param csvFormat
   *          the format for the individual lines.
   * @param documentPrototypeFactory
   *          the factory to create new prototypes.
   * @return the new instance.
   */
  public static CsvDocumentParser create(final CSVFormat csvFormat,
      final DocumentPrototypeFactory documentPrototypeFactory) {
    return new CsvDocumentParser(csvFormat, documentPrototypeFactory);
  }

  // --- business -------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentPrototypes execute(final InputStream inputStream,
      final String encoding)
      throws IOException {
    final Reader reader = new InputStreamReader(inputStream, encoding);
    return execute(reader);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentPrototypes execute(final Reader reader)
      throws IOException {
    // Closing the parser in the finally block also ends reading from the reader passed in.
    final CSVParser records = csvFormat.withAutoFlush(true).parse(reader);

    // Insertion order keeps the property order of the file, and a repeated key keeps its first
    // position but takes the last value.
    final Map<String, String> values = new LinkedHashMap<String, String>();
    try {
      for (final CSVRecord record : records) {
        final int valueCount = record.size();
        // Each record is one name and value pair, for example "title,Intro" gives title to Intro.
        // A record with only a name gets an empty value, and records with three or more fields are
        // skipped without notice.
        if (2 == valueCount) {
          final String key = record.get(0);
          final String value = record.get(1);
          values.put(key, value);
        } else if (1 == valueCount) {
          final String key = record.get(0);
          values.put(key, "");
        }
      }

      // The whole file always yields exactly one prototype, even when the file is empty and the
      // map has no entries.
      final DocumentPrototype prototype =
          documentPrototypeFactory.create(values);
      final DocumentPrototypes prototypes =
          DocumentPrototypes.create();
      prototypes.add(prototype);
      return prototypes;
    } finally {
      records.close();
    }
  }
}
