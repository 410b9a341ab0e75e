/*
 * Names the property keys of a resource document, each a string under the prefix
 * projectdoc.doctype.resource, and offers a shared instance whose constructor passes the
 * identifier resource to the Doctype superclass.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

public final class ResourceDoctype extends Doctype
{
  public static final String PARENT = "projectdoc.doctype.resource.parent";

  public static final String CHILDREN =
      "projectdoc.doctype.resource.children";

  public static final String AUTHORS = "projectdoc.doctype.resource.authors";

  public static final String PUBLISHER =
      "projectdoc.doctype.resource.publisher";

  public static final String TYPE = "projectdoc.doctype.resource.type";

  public static final String VERSION = "projectdoc.doctype.resource.version";

  public static final String PUBLICATION_DATE =
      "projectdoc.doctype.resource.publicationDate";

  public static final String LICENSE = "projectdoc.doctype.resource.license";

  public static final String LOCATION =
      "projectdoc.doctype.resource.location";

  public static final String RATING = "projectdoc.doctype.resource.rating";

  public static final String SUMMARY = "projectdoc.doctype.resource.summary";

  /**
   * Shared instance created at class load; the public constructor still allows further instances,
   * all built with the same identifier.
   */
  public static final ResourceDoctype INSTANCE = new ResourceDoctype();

  public ResourceDoctype()
  {
    super("resource");
  }
}
