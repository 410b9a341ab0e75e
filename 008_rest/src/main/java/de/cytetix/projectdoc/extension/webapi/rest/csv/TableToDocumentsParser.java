package de.cytetix.projectdoc.extension.webapi.rest.csv;

import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototype;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeFactory;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeParser;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parses a horizontal CSV file where a line represents a single projectdoc
 * document.
 */
public class TableToDocumentsParser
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
   *          creates the individual document prototypes.
   */
  private TableToDocumentsParser(final CSVFormat csvFormat,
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
   *          creates the individual document prototypes.
   * @return the new instance.
   */
  public static TableToDocumentsParser create(final CSVFormat csvFormat,
      final DocumentPrototypeFactory documentPrototypeFactory) {
    return new TableToDocumentsParser(csvFormat, documentPrototypeFactory);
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
    // The first record supplies the column names, and each following record becomes one document
    // keyed by those names.
    final CSVParser records = csvFormat.withFirstRecordAsHeader()
        .withAutoFlush(true).parse(reader);

    try {
      final DocumentPrototypes propertyMaps =
          DocumentPrototypes.create();
      for (final CSVRecord record : records) {
        // Header names become property names, for example header "name,type" with row "A,B" gives
        // name to A and type to B.
        final Map<String, String> values = record.toMap();
        final DocumentPrototype propertyMap =
            documentPrototypeFactory.create(values);

        propertyMaps.add(propertyMap);
      }

      return propertyMaps;
    } finally {
      // Closing the parser also ends reading from the reader, whether parsing succeeds or fails.
      records.close();
    }
  }
}
