/*
 * Parses a Maven-style artifact coordinate into an immutable descriptor and renders it back out as
 * POM XML, request arguments, repository paths, a colon id or a search query. The coordinate comes
 * either as a colon-separated id or as an XML element whose child elements name the fields.
 * fromString picks the parser by the first character. Both parsers fill a private Builder, and its
 * build step rejects a blank group or artifact id, so every instance holds both. Fields not given
 * stay null except the type, which starts as jar, and the renderers skip null fields.
 */
package de.cytetix.projectdoc.extension.infosys.macros.nexus;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArtifactDescriptor
{
  // --- members --------------------------------------------------------------

  private final String groupId;
  private final String artifactId;
  private final String type;
  private final String version;
  private final String classifier;

  // --- constructors ---------------------------------------------------------

  /**
   * Private constructor that gets a builder.
   * 
   * @param builder the builder that sets the properties when building a new
   *          instance.
   */
  private ArtifactDescriptor(final Builder builder)
  {
    groupId = builder.groupId;
    artifactId = builder.artifactId;
    type = builder.type;
    version = builder.version;
    classifier = builder.classifier;
  }

  // --- inner classes --------------------------------------------------------

  private static final class Builder
  {
    // --- members ------------------------------------------------------------

    private String groupId;
    private String artifactId;
    /**
     * Starts as jar so a descriptor without a type names a plain jar; toXml and toString leave
     * this default out.
     */
    private String type = "jar";
    private String version;
    private String classifier;

    // --- get&set ------------------------------------------------------------

    private void setGroupId(final String groupId)
    {
      this.groupId = groupId;
    }

    private void setArtifactId(final String artifactId)
    {
      this.artifactId = artifactId;
    }

    private void setType(final String type)
    {
      this.type = type;
    }

    private void setVersion(final String version)
    {
      this.version = version;
    }

    private void setClassifier(String classifier)
    {
      this.classifier = classifier;
    }

    /**
     * Maps an XML element name to its setter; names match case-sensitively, and any other name,
     * such as scope, is ignored rather than rejected.
     */
    private void set(final String name, final String value)
    {
      if ("groupId".equals(name))
      {
        setGroupId(value);
      }
      else if ("artifactId".equals(name))
      {
        setArtifactId(value);
      }
      else if ("type".equals(name))
      {
        setType(value);
      }
      else if ("version".equals(name))
      {
        setVersion(value);
      }
      else if ("classifier".equals(name))
      {
        setClassifier(value);
      }
    }

    // --- general ------------------------------------------------------------

    private ArtifactDescriptor build()
    {
      // Only group and artifact id are checked, so those two getters never return null on a built
      // instance; version, type and classifier may be anything or null.
      if (StringUtils.isBlank(groupId) || StringUtils.isBlank(artifactId))
      {
        throw new IllegalArgumentException("Group and artifactId required.");
      }

      return new ArtifactDescriptor(this);
    }
  }

  // --- factory --------------------------------------------------------------

  public static ArtifactDescriptor fromString(final String anyContent)
  {
    // Null or blank input fails here. After trimming, a leading '<' selects the XML parser and any
    // colon selects the id parser; anything else, such as a bare artifact name, is rejected.
    Validate.notBlank(anyContent);
    final String trimmedContent = Utils.trim(anyContent);
    if (trimmedContent.charAt(0) == '<')
    {
      // xml
      return fromXml(trimmedContent);
    }
    
    if (trimmedContent.indexOf(':') != -1)
    {
      return fromId(trimmedContent);
    }

    throw new IllegalArgumentException(
        "Neither an artifact decriptor string nor an XML.");
  }

  public static ArtifactDescriptor fromId(
      final String artifactDescriptor)
      throws IllegalArgumentException
  {
    final String[] parts = artifactDescriptor.split(":");
    final int length = parts.length;

    final Builder builder = new Builder();
    // The number of fields decides the layout: two to five are accepted, and any other count is
    // rejected in the default branch.
    switch (length)
    {
      case 2:
        // group:artifact
        builder.setGroupId(parts[0]);
        builder.setArtifactId(parts[1]);
        break;

      case 3:
        // group:artifact:version
        builder.setGroupId(parts[0]);
        builder.setArtifactId(parts[1]);
        builder.setVersion(parts[2]);
        break;

      case 4:
      {
        builder.setGroupId(parts[0]);
        builder.setArtifactId(parts[1]);
        // Four fields are ambiguous, so a last field starting with a digit is read as a version:
        // org.example:lib:war:1.0 gives type war and version 1.0, while
        // org.example:lib:1.0:sources gives version 1.0 and classifier sources with the type left
        // at jar.
        final String isThisAVersion = parts[3];
        // group:artifact:version:classifier or group:artifact:type:version
        if (Character.isDigit(isThisAVersion.charAt(0)))
        {
          // group:artifact:type:version
          builder.setType(parts[2]);
          builder.setVersion(isThisAVersion);
        }
        else
        {
          // group:artifact:version:classifier
          builder.setVersion(parts[2]);
          builder.setClassifier(isThisAVersion);
        }
      }
        break;

      case 5:
        // group:artifact:type:version:classifier
        builder.setGroupId(parts[0]);
        builder.setArtifactId(parts[1]);
        builder.setType(parts[2]);
        builder.setVersion(parts[3]);
        builder.setClassifier(parts[4]);
        break;

      default:
        throw new IllegalArgumentException("Cannot parse artifact descriptor: "
            + artifactDescriptor);
    }

    return builder.build();
  }

  public static ArtifactDescriptor fromXml(final String xmlSnippet)
      throws IllegalArgumentException
  {
    Validate.notNull(xmlSnippet);

    final Builder builder = new Builder();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    try
    {
      // no DOCTYPE, so no external entities can be resolved
      factory.setFeature(
          "http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder parser = factory.newDocumentBuilder();

      final InputStream is =
          new ByteArrayInputStream(xmlSnippet.getBytes("UTF-8"));
      Document document = parser.parse(is);
      Element root = document.getDocumentElement();

      // Only direct children of the root are read and the root's own name is ignored, so
      // dependency and plugin both work;
      // <dependency><groupId>org.example</groupId><artifactId>lib</artifactId></dependency> yields
      // org.example:lib with type jar. Text nodes between elements are skipped, and a repeated
      // element overwrites the earlier value.
      final NodeList children = root.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        final Node node = children.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
          final Element element = (Element) node;
          final String nodeName = element.getNodeName();
          final String content = element.getTextContent();
          builder.set(nodeName, content);
        }
      }
    }
    catch (final Exception e)
    {
      // Any parser or configuration error, including a rejected DOCTYPE, is rethrown as
      // IllegalArgumentException carrying the cause's message and the snippet; the cause itself is
      // not attached.
      throw new IllegalArgumentException(
          "Parse error (" + e.getMessage() + "): " + xmlSnippet);
    }

    return builder.build();
  }

  // --- get&set --------------------------------------------------------------

  public String getGroupId()
  {
    return groupId;
  }

  public String getArtifactId()
  {
    return artifactId;
  }

  public String getType()
  {
    return type;
  }

  public String getVersion()
  {
    return version;
  }

  public String getClassifier()
  {
    return classifier;
  }

  // --- general --------------------------------------------------------------

  public String toXml(final boolean isLibrary)
  {
    final StringBuilder buffer = new StringBuilder(256);
    // isLibrary picks the root element name: dependency for true, plugin for false.
    final String rootElementName = isLibrary ? "dependency" : "plugin";

    buffer.append('<').append(rootElementName).append(">\n");

    buffer.append("  <groupId>").append(groupId).append("</groupId>\n");
    buffer.append("  <artifactId>").append(artifactId)
        .append("</artifactId>\n");
    if (type != null && !"jar".equals(type))
    {
      buffer.append("  <type>").append(type).append("</type>\n");
    }
    if (version != null)
    {
      buffer.append("  <version>").append(version).append("</version>\n");
    }
    if (classifier != null)
    {
      buffer.append("  <classifier>").append(classifier)
          .append("</classifier>\n");
    }

    buffer.append("</").append(rootElementName).append(">\n");

    return buffer.toString();
  }

  public String toRequestArguments()
  {
    final StringBuilder buffer = new StringBuilder(256);

    // Produces g, a, e, v and c arguments, e.g. g=org.example&a=lib&e=jar&v=1.0; since the type
    // starts as jar, the e argument appears even for a default type.
    buffer.append("g=").append(groupId);
    buffer.append("&a=").append(artifactId);
    if (type != null)
    {
      buffer.append("&e=").append(type);
    }
    if (version != null)
    {
      buffer.append("&v=").append(version);
    }
    if (classifier != null)
    {
      buffer.append("&c=").append(classifier);
    }

    return buffer.toString();
  }

  public String toPath()
  {
    final StringBuilder buffer = new StringBuilder(256);

    // Builds a repository-layout path with the group's dots turned into slashes: org.example, lib,
    // 1.0, classifier sources and type jar give org/example/lib/1.0/lib-1.0-sources.jar, while
    // without a version only org/example/lib is returned.
    buffer.append(groupId.replace('.', '/'));
    buffer.append('/').append(artifactId);
    if (version != null)
    {
      buffer.append('/').append(version);
      buffer.append('/').append(artifactId);
      buffer.append('-').append(version);
      if (classifier != null)
      {
        buffer.append('-').append(classifier);
      }
      if (type != null)
      {
        buffer.append('.').append(type);
      }
    }

    return buffer.toString();
  }

  public String toArtifactPath()
  {
    final StringBuilder buffer = new StringBuilder(256);

    // Unlike toPath, the group keeps its dots, e.g. org.example/lib/1.0.
    buffer.append(groupId);
    buffer.append('/').append(artifactId);
    if (version != null)
    {
      buffer.append('/').append(version);
    }

    return buffer.toString();
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(256);

    buffer.append(groupId);
    buffer.append(':').append(artifactId);
    // Writes the layout fromId reads back: with the jar type omitted, org.example:lib:1.0:sources
    // round-trips with version and classifier in the right fields, and a non-jar type sits before
    // the version, as in org.example:lib:war:1.0.
    if (type != null && !"jar".equals(type))
    {
      buffer.append(':').append(type);
    }
    if (version != null)
    {
      buffer.append(':').append(version);
    }
    if (classifier != null)
    {
      buffer.append(':').append(classifier);
    }

    return buffer.toString();
  }

  public String toSearchQuery()
  {
    final StringBuilder buffer = new StringBuilder(256);

    // Joins field filters with %20, the URL-encoded space, e.g.
    // q=g:org.example%20a:lib%20v:1.0%20p:jar.
    buffer.append("q=");
    buffer.append("g:").append(groupId);
    buffer.append("%20a:").append(artifactId);
    if (version != null)
    {
      buffer.append("%20v:").append(version);
    }
    if (classifier != null)
    {
      buffer.append("%20l:").append(classifier);
    }
    if (type != null)
    {
      buffer.append("%20p:").append(type);
    }

    return buffer.toString();
  }
}
