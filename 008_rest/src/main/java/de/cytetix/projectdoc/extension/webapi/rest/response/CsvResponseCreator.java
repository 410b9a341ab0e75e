/*
 * Renders a list of documents as CSV text for the body of an HTTP response. It keeps all the ETag,
 * caching and link handling of DefaultResponseCreator and replaces only its convert hook. The
 * constructor turns the comma-separated select string into the column list, and CsvConfig supplies
 * the delimiter and record separator. convert writes a header row of the selected names, then one
 * record per document with the values in that column order.
 */
package de.cytetix.projectdoc.extension.webapi.rest.response;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Creates an HTTP response with the entity representation of Comma Separated
 * Values (CSV).
 * <p>
 * If no data is provided, an empty response is created.
 * </p>
 */
public class CsvResponseCreator extends DefaultResponseCreator
{
  // ********************************* Fields *********************************

  /**
   * The properties to print to CSV.
   */
  private final String[] select;

  /**
   * The configuration to use.
   */
  private final CsvConfig config;

  // ****************************** Constructors ******************************

  public CsvResponseCreator(final UriInfo uriInfo, final Request request,
      final ResponseConfig responseConfig, final String select,
      final CsvConfig config)
  {
    super(uriInfo, request, responseConfig);
    // The order of the names here fixes both the header row and the column order of every record.
    this.select = Utils.splitByComma(select);
    this.config = config;
  }

  // ****************************** Inner Classes *****************************

  public static final class CsvConfig
  {
    private final char separator;
    private final char quote;
    private final String lineSeparator;

    public CsvConfig(final char separator, final String lineSeparator)
    {
      this.separator = separator;
      // The quote character is always a double quote; only the separator and the line separator
      // can be configured.
      this.quote = '"';
      this.lineSeparator = lineSeparator;
    }

    public char getSeparator()
    {
      return separator;
    }

    public char getQuote()
    {
      return quote;
    }

    public String getLineSeparator()
    {
      return lineSeparator;
    }
  }

  // ********************************* Methods ********************************

  // --- members --------------------------------------------------------------

  @Override
  protected Object convert(final DocumentsModel documentsModel)
      throws IllegalStateException
  {
    final List<DocumentModel> documents = documentsModel.getDocuments();
    // With no documents no header row is written either, so the body is the empty string.
    if (!documents.isEmpty())
    {
      final StringWriter writer = new StringWriter(8192);
      try
      {
        // Passing select to withHeader makes the printer write the header row as soon as it is
        // created, before any record.
        final CSVPrinter printer = CSVFormat.EXCEL.withAutoFlush(true)
            .withDelimiter(config.getSeparator()).withQuote(config.getQuote())
            .withHeader(select).withRecordSeparator(config.getLineSeparator())
            .print(writer);
        // The list is reused for every document and cleared after each record, so no values carry
        // over from one record to the next.
        final List<String> entries = new ArrayList<>(select.length);
        for (final DocumentModel document : documents)
        {
          final Map<String, String> propertiesMap = document.getPropertiesMap();
          for (final String propertyName : select)
          {
            final String value = propertiesMap.get(propertyName);
            if (value != null)
            {
              entries.add(value);
            }
            else
            {
              // A missing property still takes its cell so the columns stay aligned; for select
              // name,type and a document with only name=A, the record is A followed by an empty
              // cell.
              entries.add("");
            }
          }
          printer.printRecord(entries);
          entries.clear();
        }
      }
      catch (final IOException e)
      {
        throw new IllegalStateException("Cannot write CSV: " + e.getMessage());
      }
      return writer.toString();
    }
    else
    {
      return "";
    }
  }
}
