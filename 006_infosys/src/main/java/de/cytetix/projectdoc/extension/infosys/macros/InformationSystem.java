/*
 * Immutable value of an information system's id, type and base URI, used when links are built.
 * Both constructors end in the validating one, so a blank id or type, or a null URI, never yields
 * an instance. The string constructor parses the URI with LinkValidator first. toString renders
 * "id (type): uri" with the URI in ASCII form.
 */
package de.cytetix.projectdoc.extension.infosys.macros;

import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;

import java.net.URI;

import org.apache.commons.lang3.Validate;

/**
 * Represents an information system used for the creation of links.
 */
public class InformationSystem
{
  // ********************************* Constants *******************************

  // ********************************* Fields **********************************

  private final String id;

  private final String type;

  private final URI uri;

  // ****************************** Initialization *****************************

  public InformationSystem(final String id, final String type, final URI uri)
  {
    // With commons-lang3, a null id or type throws NullPointerException and a blank one throws
    // IllegalArgumentException.
    this.id = Validate.notBlank(id);
    this.type = Validate.notBlank(type);
    this.uri = Validate.notNull(uri);
  }

  public InformationSystem(final String id, final String type,
      final String uri) throws IllegalArgumentException
  {
    // The string is turned into a URI before validation, so a string LinkValidator rejects fails
    // here.
    this(id, type, LinkValidator.create(uri));
  }

  // ****************************** Inner Classes ******************************

  // ************************* Initialize/Destruct *****************************

  // ****************************** Inherited Methods **************************

  // ******************************** Methods **********************************

  // *************************** Inner and Anonymous Classes *******************

  // *************************** Standard Methods ******************************

  public String getId()
  {
    return id;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Returns the base URI that systems such as EaImageSystem extend with a file name.
   */
  public URI getUrl()
  {
    return uri;
  }

  @Override
  public String toString()
  {
    // toASCIIString escapes non-ASCII characters, so the printed form stays plain ASCII.
    return id + " (" + type + "): " + uri.toASCIIString();
  }

}
