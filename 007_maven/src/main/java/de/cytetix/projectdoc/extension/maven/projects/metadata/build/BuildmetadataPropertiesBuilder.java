/*
 * Turns a buildmetadata XML stream into flat dotted properties. build parses the stream with
 * jsoup, finds the single buildmetadata element and walks it with a Visitor. The Visitor's head
 * callback keeps a stack of dotted prefixes, one per depth, and records the text of each leaf
 * element under its dotted path. Profile and misc entries get special keys.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts project metaData.
 */
public class BuildmetadataPropertiesBuilder
{
  private static final Logger LOG =
      LoggerFactory.getLogger(BuildmetadataPropertiesBuilder.class);

  /**
   * Traverses the nodes of metaData documents to create the properties to be
   * stored with a Confluence page.
   */
  private static final class Visitor implements NodeVisitor
  {
    /**
     * The details of the data collected.
     */
    private final BuildmetadataProperties properties =
        new BuildmetadataProperties();

    /**
     * The depth in the tree of nodes.
     */
    private int currentDepth;

    /**
     * The number of profile elements met.
     */
    private int profileCount;

    /**
     * The list of prefixes composed from the current stack of elements.
     */
    private final List<String> prefixes = new ArrayList<String>();

    /**
     * Creates a new visitor.
     */
    private Visitor()
    {
      // Seeds the prefix stack so the root element at depth 0 finds a slot to replace; from then
      // on the stack holds one key per depth, from 0 to currentDepth.
      prefixes.add("");
    }

    // --- methods --------------------------------------------------------------

    /**
     * Computes the dotted key of the element and adds the text of leaf
     * elements as properties.
     */
    @Override
    public void head(final Node node, final int depth)
    {
      if (node instanceof Element && !(node instanceof Document))
      {
        final Element element = (Element) node;

        // Returning to a shallower depth pops the keys of the deeper elements just left; for
        // example, going from depth 3 back to 1 removes the keys at 3 and 2.
        while (currentDepth > depth)
        {
          prefixes.remove(currentDepth);
          currentDepth--;
        }

        final String prefix;
        // A sibling replaces the key of the previous element at this depth and takes its parent's
        // key as prefix, while a child takes the current top as prefix and deepens the stack.
        if (currentDepth == depth)
        {
          prefixes.remove(currentDepth);
          prefix = currentDepth > 0 ? prefixes.get(currentDepth - 1) : "";
        }
        else
        {
          prefix = prefixes.get(currentDepth);
          currentDepth++;
        }

        final String name = element.tagName();
        final String key = depth > 0 ? (prefix + '.' + name) : name;
        prefixes.add(key);

        if (element.children().isEmpty())
        {
          final String value = element.text();
          if (StringUtils.isNotEmpty(value))
          {
            // Repeated profile leaves are numbered from 1 in document order; for example, a
            // profile with text release and source attribute pom yields profile.1.name=release and
            // profile.1.source=pom under this key.
            if ("buildmetadata.runtime.maven.profiles.profile".equals(key))
            {
              profileCount++;
              final String profileKeyPrefix = key + '.' + profileCount;
              properties.addProperty(profileKeyPrefix + ".name", value);

              final String source = element.attr("source");
              if (StringUtils.isNotBlank(source))
              {
                properties.addProperty(profileKeyPrefix + ".source", source);
              }
            }
            else if ("buildmetadata.misc.metadata".equals(key))
            {
              // Misc metadata is keyed by its name attribute; for example, name foo with text bar
              // gives buildmetadata.misc.foo=bar, and a value without a name is dropped.
              final String miscKey = element.attr("name");
              if (StringUtils.isNotBlank(miscKey))
              {
                properties.addProperty("buildmetadata.misc." + miscKey, value);
              }
            }
            else
            {
              // Leaves reached by the same dotted path twice overwrite the earlier value.
              properties.addProperty(key, value);
            }
          }
        }
      }
    }

    @Override
    public void tail(final Node node, final int depth)
    {
      // not interested in tail nodes
    }
  }

  public BuildmetadataProperties build(final InputStream inputStream,
      final String buildmetadataXmlUri) throws IOException
  {
    final Visitor visitor = new Visitor();

    if (inputStream != null)
    {
      final Document document =
          Jsoup.parse(inputStream, "UTF-8", buildmetadataXmlUri);
      final Elements elements = document.getElementsByTag("buildmetadata");
      // Zero or several buildmetadata elements yield empty properties, and so does a null stream.
      if (elements.size() == 1)
      {
        elements.get(0).traverse(visitor);
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Cannot traverse document {}. Expected 1 buildmetadata element, but there were {}.",
            buildmetadataXmlUri, String.valueOf(elements.size()));
      }
    }

    return visitor.properties;
  }

}
