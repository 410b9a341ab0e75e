package de.cytetix.projectdoc.extension.webapi.rest.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Creates an HTTP response with the entity representation of a Java Properties
 * file.
 */
public class PropertiesResponseCreator
{
  // ********************************* Fields *********************************

  /**
   * The properties that have to be converted in the response.
   */
  private final Properties properties;

  /**
   * Written as the header comment of the stored output and also returned as the text when storing
   * fails.
   */
  private final String comment;

  // ****************************** Constructors ******************************

  public PropertiesResponseCreator(final String comment)
  {
    this.properties = new Properties();
    this.comment = comment;
  }

  // ********************************* Methods ********************************

  // --- members --------------------------------------------------------------

  public void put(final String name, final String value)
  {
    // Properties rejects null values, so a property without a value is written empty.
    properties.put(name, value != null ? value : "");
  }

  // --- to string ------------------------------------------------------------

  @Override
  public String toString()
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(32768);
    try
    {
      properties.store(out, comment);
      // Properties.store writes ISO-8859-1 and escapes other characters, so decoding with that
      // charset reproduces the text exactly.
      return out.toString("ISO-8859-1");
    }
    catch (final IOException e)
    {
      return comment;
    }
  }
}
