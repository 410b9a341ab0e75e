package de.cytetix.projectdoc.extension.webapi.rest.csv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;

/**
 * Manages available CSV formats to be used by the parser.
 */
public class CsvFormatFactory {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The ID of the format to produce a classic CSV file.
   */
  public static final String TABLE_CSV = "projectdoc-csv";

  /**
   * The ID of the format to produce a CSV file compatible to Microsoft Excel.
   */
  public static final String TABLE_EXCEL = "projectdoc-excel";

  /**
   * The singleton instance of this class.
   */
  public static final CsvFormatFactory INSTANCE = new CsvFormatFactory();

  /**
   * The collection of available and predefined formats.
   */
  private final static Map<String, CSVFormat> FORMATS;

  static {
    final Map<String, CSVFormat> map = new HashMap<String, CSVFormat>();
    // Same delimiter as the library EXCEL format, with trimmed fields, a backslash escape and a
    // double quote as quote character.
    map.put(TABLE_CSV, CSVFormat.EXCEL.withTrim().withEscape('\\').withQuote(
        '\"'));
    // Uses a semicolon as field delimiter, for Excel setups that separate fields with it.
    map.put(TABLE_EXCEL, CSVFormat.EXCEL.withDelimiter(';').withTrim()
        .withEscape('\\').withQuote('\"'));
    FORMATS = Collections.unmodifiableMap(map);
  }

  // --- members --------------------------------------------------------------

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  /**
   * Fetches a known format by its name as defined in {@link #FORMATS} or the
   * predefined formats of the library. Note that if a name matches a format in
   * {@link #FORMATS}, this format is returned and not a predefined format of
   * the library.
   *
   * @param formatName
   *          the name of the format.
   * @return the format matching the name.
   * @throws IllegalArgumentException
   *           thrown in case no such format exists.
   */
  public CSVFormat fetch(final String formatName)
      throws IllegalArgumentException {
    // Local names are checked first, so they take precedence over a library format with the same
    // name.
    CSVFormat format = FORMATS.get(formatName);
    if (format == null) {
      try {
        // CSVFormat.valueOf throws for unknown names; the exception is swallowed so that one
        // message listing every valid name is thrown below.
        format = CSVFormat.valueOf(formatName);
      } catch (final IllegalArgumentException e) {
        // handle after this block.
      }
    }

    if (format == null) {
      final StringBuilder buffer = new StringBuilder(128);
      buffer.append("Unknown format '").append(formatName);
      buffer.append("'. Known formats are:");
      for (final String name : FORMATS.keySet()) {
        buffer.append("\n ").append(name);
      }
      for (final CSVFormat.Predefined predefined : CSVFormat.Predefined
          .values()) {
        buffer.append("\n ").append(predefined.name());
      }
      final String message = buffer.toString();
      throw new IllegalArgumentException(message);
    }

    return format;
  }

  /**
   * Gets the default format.
   *
   * @return the default format.
   */
  public CSVFormat getDefault() {
    // Never null, because TABLE_CSV is always put into the map.
    return FORMATS.get(TABLE_CSV);
  }
}
