package de.cytetix.projectdoc.atlassian.confluence.tools.parser;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * A helper to parse dates.
 */
public class ConfluenceDateParser
{
  // ********************************* Constants *********************************

  /**
   * The formatting for values representing a date in milliseconds since 1970 in
   * UTC.
   */
  public static final String MS_DATE_FORMAT = "%019d";

  /**
   * Input and storage format of date properties, for example "2024-03-05", as read from the
   * datetime attribute and written by createDatePicker.
   */
  public static final String STD_DATE_FORMAT = "yyyy-MM-dd";

  /**
   * Sortable compact date without separators, for example "20240305"; stored as the normalized
   * artificial property.
   */
  public static final String NORMALIZED_DATE_FORMAT = "yyyyMMdd";

  /**
   * Time of day as six digits, for example "143005" for 14:30:05; used only by
   * renderNormalizedTime.
   */
  public static final String NORMALIZED_TIME_FORMAT = "HHmmss";

  /**
   * Attribute whose value is the date as a decimal count of milliseconds; checked by parse only
   * when no time element is present.
   */
  public static final String DATA_DATE_MS = "data-projectdoc-date-ms";

  // ****************************** Initialization *******************************

  /**
   * Constructor.
   * 
   * @param outputDateFormat the formatter to render dates (without time part) to
   *          the output.
   */
  public ConfluenceDateParser(I18NBean i18n, DateFormat outputDateFormat)
  {
    // Only the plain date format is set; render and renderTime then use it, and time rendering
    // falls back to the same date-only output.
    this(i18n, null, outputDateFormat);
  }

  /**
   * Constructor.
   * 
   * @param outputFormatter the formatter to render dates (with time part) to the
   *          output.
   */
  public ConfluenceDateParser(I18NBean i18n, DateFormatter outputFormatter)
  {
    // Only the Confluence formatter is set, so render uses it and renderTime can show the time
    // part.
    this(i18n, outputFormatter, null);
  }
  
  /**
   * Exactly one of the two output formatters is expected to be non-null; render dereferences
   * outputDateFormatter whenever outputDateFormat is null, so passing both as null fails on the
   * first render.
   */
  private ConfluenceDateParser(I18NBean i18n, DateFormatter outputFormatter, DateFormat outputDateFormat)
  {
    this.i18n = i18n;
    // SimpleDateFormat keeps mutable state and is not thread-safe, so one parser instance should
    // not be shared across threads without external synchronization.
    this.inputDateFormat = new SimpleDateFormat(STD_DATE_FORMAT);
    this.outputDateFormatter = outputFormatter;
    this.outputDateFormat = outputDateFormat;
    this.normalizedDateFormat = new SimpleDateFormat(NORMALIZED_DATE_FORMAT);
    this.normalizedTimeFormat = new SimpleDateFormat(NORMALIZED_TIME_FORMAT);
  }

  // ****************************** Inner Classes ********************************

  public final class DateValue
  {
    private final String originalValue;

    private final Date date;

    private final String dateInMs;

    private final String formattedValue;

    /**
     * Derived from date in the constructor with the parser's normalized format, for example
     * "20240305".
     */
    public String normalizedValue;
    
    
    /**
     * Inner class so the constructor can reach the enclosing parser's normalizedDateFormat; date
     * must not be null.
     */
    private DateValue(String originalValue, Date date, String formattedValue)
    {
      this.originalValue = originalValue;
      this.date = date;
      this.formattedValue = formattedValue;
      // Zero-padded to 19 digits so the strings sort like the numbers, for example 1709596800000
      // becomes "0000001709596800000". A negative time yields a leading minus and breaks that
      // ordering.
      this.dateInMs = String.format(MS_DATE_FORMAT,
          Long.valueOf(date.getTime()));
      this.normalizedValue = normalizedDateFormat.format(date);
      
    }

    public String getOriginalValue()
    {
      return originalValue;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getDate()
    {
      return date;
    }

    public String getDateInMs()
    {
      return dateInMs;
    }

    public String getFormattedValue()
    {
      return formattedValue;
    }

    @Override
    public String toString()
    {
      return formattedValue;
    }
  }

  // ********************************* Fields *********************************

  private final I18NBean i18n;

  private final DateFormat inputDateFormat;

  @Nullable
  private final DateFormat outputDateFormat;

  @Nullable
  private final DateFormatter outputDateFormatter;

  private final DateFormat normalizedDateFormat;

  private final DateFormat normalizedTimeFormat;
  
  // ********************************* Methods ********************************

  /**
   * Parse a very specific format of dates only, where the time can be specified
   * in ISO format and the format of the date in the body will be an ISO date.
   * 
   * @param property the property as plain text.
   * @return the date if succeeded or {@code null} if the HTML should be parsed
   *         and was not correctly formatted or was not a date at all. The text
   *         is an HTML unescaped string.
   * @throws NullPointerException in case the property is {@code null}.
   * @throws IllegalStateException in case the property value has not been
   *           annotated.
   */
  @CheckForNull
  public DateValue parse(DocumentProperty property)
      throws NullPointerException,
      IllegalStateException
  {
    final DocumentPropertyValue value = property.getValue();
    if (value != null)
    {
      final String renderedValue = value.getRenderedValue();
      return parse(renderedValue);
    }
    else
    {
      return null;
    }
  }

  /**
   * Parse a very specific format of dates only, where the time can be specified
   * in ISO format and the format of the date in the body will be an ISO date.
   * 
   * @param renderedValue the rendered value as a fragment.
   * @return the date if succeeded or {@code null} if the date pattern was not
   *         correctly formatted or was not a date at all. The text is an HTML
   *         unescaped string.
   */
  public DateValue parse(String renderedValue)
  {
    if (renderedValue != null)
    {
      // A time element takes precedence; the millisecond attribute is only looked at when no
      // "<time " substring occurs at all.
      if(renderedValue.indexOf("<time ") != -1) {
        
        try
        {
          final Element rootElement = ConfluenceDocumentParserHelper.parseForHtmlBody(renderedValue);
          if (rootElement == null)
          {
            return null;
          }
          final Element dateTimeElement = rootElement.getElementsByTag("time").first();
          if (dateTimeElement == null)
          {
            return null;
          }
          String dateTime = dateTimeElement.attr("datetime");
          // jsoup returns an empty string, not null, for a missing attribute, so an absent
          // datetime reaches the date parse and ends in a ParseException that returns null.
          if(dateTime == null) {
            return null;
          }
  
          // DateFormat.parse reads only a leading date and ignores trailing text, so
          // "2024-03-05T10:00" yields midnight of that day.
          final Date date = inputDateFormat.parse(dateTime);
          String parsedValue = calcParsedValue(dateTimeElement, date);
  
          return new DateValue(renderedValue, date, parsedValue);
        }
        catch (ParseException e)
        {
          return null;
        }
        
      } else if (renderedValue.indexOf(DATA_DATE_MS) != -1) {
        final Element rootElement =
            ConfluenceDocumentParserHelper.parseForHtmlBody(renderedValue);
        if (rootElement != null)
        {
          final Element dateElement = rootElement.getElementsByAttribute(DATA_DATE_MS).first();
          if (dateElement != null)
          {
            // An empty or non-numeric attribute value makes parseLong throw, and the method then
            // returns null.
            String value = dateElement.attr(DATA_DATE_MS);
            try {
              long ms = Long.parseLong(value);
              Date date = new Date(ms);
              String parsedValue = render(date);
              return new DateValue(renderedValue, date, parsedValue);
            } catch(NumberFormatException e) {
              return null;
            }
          }
        }
        
      }
    }

    return null;
  }

  /**
   * Prefers the text shown inside the time element so the document keeps its rendered form; the
   * configured formatter is used only when that text is blank.
   */
  private String calcParsedValue(Element dateTimeElement, Date defaultDate)
  {
    // use date in rendered form from local configuration
    String parsedValue = dateTimeElement.text();
    if (StringUtils.isBlank(parsedValue))
    {
      parsedValue = render(defaultDate);
    }
    return parsedValue;
  }

  private String render(Date date)
  {
    final String parsedValue;
    if (outputDateFormat != null)
    {
      parsedValue = outputDateFormat.format(date);
    }
    else
    {
      parsedValue = outputDateFormatter.format(date);
    }
    return parsedValue;
  }
  

  /**
   * If the property is a core date, appropriate artificial properties are put to
   * the document.
   * 
   * @param document the document to put the artificial properties as context.
   * @param property the property to test.
   * @return {@code true} if the property was a core date a required artificial
   *         property has been written.
   */
  public boolean putPlainArtificial(ProjectdocDocument document,
      DocumentProperty property)
  {
    final DateValue dateValue = parse(property);
    if (dateValue != null)
    {
      final String name = property.getName();
      putPlainArtificial(document, name, dateValue);
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Puts a date as plain text to the document with the given property name.
   * 
   * @param document the document to render the date format to.
   * @param name the name of the property
   * @param date the date to be put to the document.
   */
  public void putPlainArtificial(ProjectdocDocument document, String name, Date date)
  {
    String parsedValue = render(date);
    // The rendered text serves as both original and formatted value, since there is no source
    // markup for a date passed in directly.
    DateValue dateValue = new DateValue(parsedValue, date, parsedValue);
    putPlainArtificial(document, name, dateValue);
  }
  
  /**
   * Puts a date as plain text to the document with the given property name.
   *
   * @param document the document to render the date format to.
   * @param name the name of the property
   * @param dateValue the date value to be put to the document.
   */
  public void putPlainArtificial(ProjectdocDocument document, String name, DateValue dateValue)
  {
    // Writes three artificial properties per date: milliseconds, display text and the compact
    // normalized form, each named from the base property name through i18n.
    final String msFormatName = Doctype.createDateMsFormatPropertyName(name, i18n);
    document.putPlainArtificial(msFormatName, dateValue.dateInMs);

    final String plainFormatName = Doctype.createDatePlainFormatPropertyName(name,
        i18n);
    document.putPlainArtificial(plainFormatName, dateValue.formattedValue);

    final String normalizedFormatName = Doctype.createDateNormalizedFormatPropertyName(name, i18n);
    document.putPlainArtificial(normalizedFormatName, dateValue.normalizedValue);
    
  }

  /**
   * Renders the given date into an date HTML element.
   * 
   * @param date the date to render.
   * @return the date rendered in an HTML fragment.
   */
  public String createDatePicker(Date date)
  {
    // The datetime attribute always gets the yyyy-MM-dd form while the visible text uses the
    // configured output formatter.
    final String normalizedFormattedDate = inputDateFormat.format(date);
    final String displayFormattedDate = render(date);
    final StringBuilder buffer = new StringBuilder(64);
    return createDatePicker(buffer, normalizedFormattedDate, displayFormattedDate).toString();
  }

  /**
   * Renders the given date (in the form used in date picker) into an date HTML 
   * element. The format is changed if the string can be parsed from ISO format 
   * into the desired format.
   * 
   * @param normalizedDate the date to render in a standardized format.
   * @return the date rendered in an HTML fragment.
   */
  public String createDatePicker(String normalizedDate)
  {
    try {
      final Date date = inputDateFormat.parse(normalizedDate);
      final String guiDate = render(date);
      return createDatePicker(normalizedDate, guiDate);
    } catch(ParseException e) {
      // An unparsable value is shown as given in both the attribute and the text instead of
      // failing.
      return createDatePicker(normalizedDate, normalizedDate);
    }
  }


  /**
   * Transforms a date into the standard format defined for date properties.
   * 
   * @param date the date to format.
   * @return the string representation of the date.
   */
  public String formatDate(Date date)
  {
    return inputDateFormat.format(date);
  }

  /**
   * Renders a date picker for a normalized and a text value.
   * 
   * @param normalizedFormattedDate the normalized value of the date.
   * @param displayFormattedDate the date to be displayed.
   * @return the HTML fragment rendering the date in form of a date picker.
   */
  public static String createDatePicker(String normalizedFormattedDate,
      String displayFormattedDate)
  {
    final StringBuilder buffer = new StringBuilder(64);
    return createDatePicker(buffer, normalizedFormattedDate, displayFormattedDate).toString();
  }


  public String renderTime(Date date)
  {
    // Without a Confluence formatter the date-only format is used, so no time of day appears.
    return outputDateFormatter != null
        ? outputDateFormatter.formatTime(date)
        : outputDateFormat.format(date);
  }

  /**
   * Renders the time part only in normalized format.
   * 
   * @param date the timestamp.
   * @return the time description from the timestamp.
   */
  public String renderNormalizedTime(Date date)
  {
    return normalizedTimeFormat.format(date);
  }
  
  
  
  public String renderTextTime(Date date)
  {
    return outputDateFormatter != null
        ? outputDateFormatter.formatTimeMedium(date)
        : outputDateFormat.format(date);
  }

  
  /**
   * Extracts the normalized original value or null, if it is not contained.
   * 
   * @param renderedValue the rendered value.
   * @return the normalized original value.
   */
  @Nullable
  public static String parseNormalizedOriginalValue(String renderedValue)
  {
    if(renderedValue != null && renderedValue.indexOf("<time ") != -1) {
      final Element rootElement = ConfluenceDocumentParserHelper.parseForHtmlBody(renderedValue);
      if(rootElement != null) {
        Element dateTimeElement = rootElement.getElementsByTag("time").first();
        if(dateTimeElement != null) {
          // Returns "" rather than null when the time element lacks a datetime attribute.
          return dateTimeElement.attr("datetime");
        }
      }
    }
    return null;
  }

  // ************************* Static Methods ***************************

  /**
   * Appends the representation of an HTML date description. The date should in a
   * format that complies with the ISO standard.
   * 
   * @param buffer the buffer to hold the representation.
   * @param datePickerDate the date to set in an ISO formatted string.
   * @param displayValue the rendered value to show in the browser.
   * @return the buffer.
   */
  public static StringBuilder createDatePicker(StringBuilder buffer,
      String datePickerDate, String displayValue)
  {
    buffer.append("<time datetime=\"");
    // Both the attribute and the text are HTML-encoded so values containing quotes or angle
    // brackets cannot break the markup.
    buffer.append(EncodingUtils.encodeHtmlAttributeValue(datePickerDate));
    buffer.append("\">");
    buffer.append(EncodingUtils.htmlEncode(displayValue));
    buffer.append("</time>");
    return buffer;
  }

}
