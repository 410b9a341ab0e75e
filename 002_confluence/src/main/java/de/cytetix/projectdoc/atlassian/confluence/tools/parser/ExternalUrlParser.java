/*
 * Extracts absolute URLs with labels from a property value and stores them on a document as
 * artificial properties. A value that renders to an element, or a fragment containing "<a ", is
 * scanned for anchors that carry a non-blank data-projectdoc-id, a non-blank href forming an
 * absolute URI, and non-blank text. Any other fragment is split by commas and read as plain URIs,
 * each labelled with its own ASCII form. Invalid or relative URIs are dropped silently, so the
 * result may be empty but is never null. putArtificial then writes a normalized property with the
 * comma-joined URLs and a text property with the comma-joined labels.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parses an HTML fragment describing an external URL.
 */
public class ExternalUrlParser
{
  // ****************************** Inner Classes ********************************

  public static final class UrlDescriptor
  {
    private final String label;

    private final URI uri;

    private final String urlString;

    /**
     * Validate.notBlank throws IllegalArgumentException on blank input and NullPointerException on
     * null. Both parse paths check label and href before construction, and any
     * IllegalArgumentException is swallowed by their catch blocks.
     */
    private UrlDescriptor(String label, URI uri, String urlString)
    {
      this.urlString = Validate.notBlank(urlString);
      this.uri = Validate.notNull(uri);
      this.label = Validate.notBlank(label);
    }

    public String getLabel()
    {
      return label;
    }

    public URI getUri()
    {
      return uri;
    }

    public String getUrlString()
    {
      return urlString;
    }

    @Override
    public String toString()
    {
      return label + ": " + urlString;
    }
  }

  /**
   * Keeps descriptors in the order they were found; add is private, so only the enclosing parser
   * fills the list.
   */
  public static final class UrlDescriptors implements Iterable<UrlDescriptor>
  {
    private final List<UrlDescriptor> descriptors;

    private UrlDescriptors()
    {
      this.descriptors = new ArrayList<>();
    }

    @Override
    public Iterator<UrlDescriptor> iterator()
    {
      return descriptors.iterator();
    }

    public int size()
    {
      return descriptors.size();
    }

    /**
     * Returns null, not an exception, when nothing was parsed.
     */
    @Nullable
    public UrlDescriptor getFirst()
    {
      if (!descriptors.isEmpty())
      {
        return descriptors.get(0);
      }
      else
      {
        return null;
      }
    }

    public boolean isEmpty()
    {
      return descriptors.isEmpty();
    }

    private void add(UrlDescriptor descriptor)
    {
      descriptors.add(descriptor);
    }

    /**
     * Joins labels with ", ", so labels "Docs" and "Home" give "Docs, Home", and an empty list
     * gives "".
     */
    public String getLabels()
    {
      StringBuilder buffer = new StringBuilder(64);
      for (UrlDescriptor descriptor : descriptors)
      {
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
        String label = descriptor.getLabel();
        buffer.append(label);
      }
      return buffer.toString();
    }

    /**
     * Same joining as getLabels, applied to the URL strings as they were written.
     */
    public String getUrls()
    {
      StringBuilder buffer = new StringBuilder(128);
      for (UrlDescriptor descriptor : descriptors)
      {
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
        String url = descriptor.getUrlString();
        buffer.append(url);
      }
      return buffer.toString();
    }

    @Override
    public String toString()
    {
      StringBuilder buffer = new StringBuilder(256);
      for (UrlDescriptor descriptor : descriptors)
      {
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
        String stringValue = descriptor.toString();
        buffer.append(stringValue);
      }
      return buffer.toString();
    }
  }

  // ********************************* Methods ********************************

  public UrlDescriptors parse(DocumentProperty property)
      throws NullPointerException
  {
    // A null property value throws NullPointerException here. A null element falls back to parsing
    // the rendered string.
    final Element valueElement = property.getValue().getRenderedValueAsElement();
    if (valueElement != null)
    {
      final UrlDescriptors descriptors = new UrlDescriptors();
      parse(descriptors, valueElement);
      return descriptors;
    }
    else
    {
      final String propertyValue = property.getRenderedValue();
      final UrlDescriptors descriptors = parse(propertyValue);
      return descriptors;
    }
  }

  public UrlDescriptors parse(String fragment)
  {
    final UrlDescriptors descriptors = new UrlDescriptors();

    if (StringUtils.isNotBlank(fragment))
    {
      // Once an anchor is present, only anchors are considered. A fragment whose anchors lack
      // data-projectdoc-id yields no descriptors and does not fall back to comma splitting.
      if (fragment.contains("<a "))
      {
        final Element body = JSoupUtils.parseForHtmlBody(fragment);
        if (body != null)
        {
          parse(descriptors, body);
        }
      }
      else
      {
        for (final String element : Utils.splitByComma(fragment))
        {
          try
          {
            // URI.create throws IllegalArgumentException for invalid syntax, which the catch below
            // turns into skipping the entry.
            final URI uri = URI.create(element);
            if (uri.isAbsolute())
            {
              // The ASCII form serves as both label and URL string, so non-ASCII characters appear
              // percent-encoded in both.
              final String text = uri.toASCIIString();
              final UrlDescriptor descriptor = new UrlDescriptor(text, uri,
                  text);
              descriptors.add(descriptor);
            }
          }
          catch (IllegalArgumentException e)
          {
            // ignore invalid values
          }
        }
      }
    }

    return descriptors;
  }

  private void parse(final UrlDescriptors descriptors,
      final Element valueElement)
  {
    final Elements anchors = valueElement.getElementsByTag("a");
    for (final Element anchor : anchors)
    {
      // Anchors without this attribute are ignored even when they hold a valid absolute link.
      String projectdocIdDataAttribute = anchor.attr("data-projectdoc-id");
      if (StringUtils.isNotBlank(projectdocIdDataAttribute))
      {
        String href = anchor.attr("href");
        if (StringUtils.isNotBlank(href))
        {
          try
          {
            // The href is kept verbatim as the URL string, while the parsed URI is used only for
            // the absolute check and getUri.
            URI uri = URI.create(href);
            if(uri.isAbsolute()) {
              String label = anchor.text();
              if (StringUtils.isNotBlank(label))
              {
                final UrlDescriptor descriptor = new UrlDescriptor(label, uri,
                    href);
                descriptors.add(descriptor);
              }
            }
          }
          catch (IllegalArgumentException e)
          {
            // ignore invalid values
          }
        }
      }
    }
  }

  public boolean putArtificial(UrlDescriptors descriptors,
      ProjectdocDocument document, DocumentProperty property)
  {
    // Nothing is written when no URL was found.
    if (descriptors.isEmpty())
    {
      return false;
    }

    final String name = property.getName();
    // No artificial properties are created for a name that is already a normalized or text
    // property name.
    if (PropertyName.isNormalizedOrTextProperty(name))
    {
      return false;
    }

    final String urls = descriptors.getUrls();
    // The normalized property holds the comma-joined URLs.
    document.putPlainArtificial(PropertyName.createNormalizedPropertyName(name),
        urls);

    final String labels = descriptors.getLabels();
    final String htmlEncodedLabels = EncodingUtils.htmlEncode(labels);
    // The labels are stored both HTML-encoded and raw, and the text property name is derived from
    // the same base name.
    document.putPlainArtificialAlreadyEncoded(
        PropertyName.createTextPropertyName(name), htmlEncodedLabels, labels);

    return true;
  }

  public boolean putArtificial(final ProjectdocDocument document,
      final DocumentProperty property)
  {
    // May throw NullPointerException when the property has no value, as in
    // parse(DocumentProperty).
    UrlDescriptors descriptors = parse(property);
    if (!descriptors.isEmpty())
    {
      // This reports true as soon as any descriptor was parsed; the boolean returned by the
      // three-argument overload is not consulted.
      putArtificial(descriptors, document, property);
      return true;
    }

    return false;
  }
}
