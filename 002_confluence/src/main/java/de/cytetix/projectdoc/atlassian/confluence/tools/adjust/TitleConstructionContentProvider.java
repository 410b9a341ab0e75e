/*
 * Sets a title prefix in the blueprint context for four doctypes: category, tag, stakeholder and
 * subject. Each one also sets "titleEncodingControl" to "prepend". Any other doctype, including
 * null, leaves the context untouched, because equals is called on the literal.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

public class TitleConstructionContentProvider
{
  // ********************************** Code **********************************

  public void adjust(final ProjectDocContext blueprintContext,
      final String doctype)
  {
    if ("category".equals(doctype))
    {
      final String titleEncoding = "/ ";
      blueprintContext.put("titleEncoding", titleEncoding);
      blueprintContext.put("titleEncodingControl", "prepend");
    }
    else if ("tag".equals(doctype))
    {
      final String titleEncoding = "#";
      blueprintContext.put("titleEncoding", titleEncoding);
      blueprintContext.put("titleEncodingControl", "prepend");
    }
    else if ("stakeholder".equals(doctype))
    {
      final String titleEncoding = "@";
      blueprintContext.put("titleEncoding", titleEncoding);
      blueprintContext.put("titleEncodingControl", "prepend");
    }
    else if ("subject".equals(doctype))
    {
      // Only the category and subject prefixes carry a trailing space before the title.
      final String titleEncoding = "§ ";
      blueprintContext.put("titleEncoding", titleEncoding);
      blueprintContext.put("titleEncodingControl", "prepend");
    }
  }
}
