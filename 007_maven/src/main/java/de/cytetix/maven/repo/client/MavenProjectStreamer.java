package de.cytetix.maven.repo.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.apache.maven.project.MavenProject;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Writes the model of a project as JSON, following the elements of its POM: an element with text
 * becomes a string, a list element (such as <code>developers</code> or <code>modules</code>) an
 * array, any other element an object. Attributes (only found in plugin configurations) are left
 * out.
 */
public class MavenProjectStreamer
{
  // *********************************** API **********************************

  // --- business -------------------------------------------------------------

  public void writeAsJson(final Writer writer, final MavenProject project)
      throws IOException, XmlPullParserException
  {
    final StringWriter xml = new StringWriter(4096);
    new MavenXpp3Writer().write(xml, project.getModel());
    final Xpp3Dom pom = Xpp3DomBuilder.build(new StringReader(xml.toString()));

    final JsonGenerator json = new JsonFactory().createJsonGenerator(writer);
    json.useDefaultPrettyPrinter();
    write(json, pom);
    json.flush();
  }

  private static void write(final JsonGenerator json, final Xpp3Dom element)
      throws IOException
  {
    final Xpp3Dom[] children = element.getChildren();
    if (children.length == 0)
    {
      json.writeString(element.getValue());
    }
    else if (isList(element))
    {
      json.writeStartArray();
      for (final Xpp3Dom child : children)
      {
        write(json, child);
      }
      json.writeEndArray();
    }
    else
    {
      json.writeStartObject();
      for (final Xpp3Dom child : children)
      {
        json.writeFieldName(child.getName());
        write(json, child);
      }
      json.writeEndObject();
    }
  }

  /**
   * An element is a list if all its children share one name, and there is more than one or the
   * element is named as their plural (<code>dependencies</code> of <code>dependency</code>).
   */
  private static boolean isList(final Xpp3Dom element)
  {
    final String name = element.getName();
    final String childName = element.getChild(0).getName();
    return element.getChildren(childName).length == element.getChildCount()
        && (element.getChildCount() > 1 || name.equals(childName + 's')
            || name.equals(StringUtils.removeEnd(childName, "y") + "ies"));
  }
}
