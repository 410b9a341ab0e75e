package de.cytetix.projectdoc.extension.webapi.rest.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;

import java.util.Date;
import java.util.Objects;

import javax.ws.rs.core.EntityTag;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model for a section.
 * <p>
 * This model is only responsible to represent the extracted identified content.
 * For the patched document (that may contain some modifications introduced by
 * the patch), use the model {@link SectionInputModel}.
 * </p>
 *
 */
@XmlRootElement(name = "section")
@XmlAccessorType(XmlAccessType.FIELD)
public class SectionModel
{
  // ********************************* Feature ********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(SectionModel.class);

  // --- members --------------------------------------------------------------

  @XmlAttribute(name = "document-id")
  private Long id;

  @XmlElement(name = "document-url")
  private String documentUrl;

  @XmlElement
  private String title;

  @XmlElement
  private String content;

  @XmlTransient
  private String tag;

  @XmlTransient
  private Date lastModifiedDate;

  // --- construction ---------------------------------------------------------

  public SectionModel()
  {
    // required for JAXB
  }

  private SectionModel(Long id, String tag, Date lastModifiedDate,
      String baseUrl, String title, String content)
  {
    this.id = id;
    this.tag = tag;
    // Stored without a copy, unlike PropertyModel, so the caller's Date stays shared with this
    // model.
    this.lastModifiedDate = lastModifiedDate;
    this.documentUrl = baseUrl;
    this.title = title;
    this.content = content;
  }

  /**
   * Renders the content according to a resource mode. Only the content is changed; the marker and
   * other identity are kept.
   */
  public static final class Renderer
  {
    private final XhtmlContentHandler xhtmlContent;
    private final ConversionContext conversionContext;
    private final ResourceMode mode;

    public Renderer(XhtmlContentHandler xhtmlContent,
        ConversionContext conversionContext, ResourceMode mode)
    {
      this.xhtmlContent = xhtmlContent;
      this.conversionContext = conversionContext;
      this.mode = mode;
    }

    public ResourceMode getMode()
    {
      return mode;
    }

    public IdentifiedContent render(IdentifiedContent content)
    {
      try
      {
        // Any failure of rendering falls back to the unrendered content, so rendering never makes
        // a request fail.
        final String renderedContent = xhtmlContent.render(content.getContent(),
            conversionContext);
        return IdentifiedContent.copy(content, renderedContent);
      }
      catch (Exception e)
      {
        // return the original content then
        return content;
      }
    }
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param documentId
   *          the ID of the model.
   * @param tag
   *          the tag string.
   * @param lastModifiedDate
   *          the last modified date of the model.
   * @param documentUrl
   *          the reference URL of the content.
   * @param renderer
   *          the renderer providing the mode for creation (rendered, original,
   *          normalized).
   * @param content
   *          the content used to create the model instance from.
   * @return the model instance created from the content.
   */
  public static SectionModel create(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, Renderer renderer,
      IdentifiedContent content)
  {
    final SectionModel model;

    // NORMALIZED_RENDERED is rendered the same way as RENDERED; every other mode returns the
    // original markup.
    switch (renderer.getMode())
    {
      case RENDERED:
      case NORMALIZED_RENDERED:
        model = rendered(documentId, tag, lastModifiedDate, documentUrl,
            renderer.render(content));
        break;
      default:
        model = original(documentId, tag, lastModifiedDate, documentUrl,
            content);
        break;
    }

    return model;
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param mode
   *          the mode for creation (rendered, original, normalized).
   * @param documentId
   *          the ID of the model.
   * @param tag
   *          the tag string.
   * @param lastModifiedDate
   *          the last modified date of the model.
   * @param documentUrl
   *          the reference URL of the content.
   * @param sectionName
   *          the title of the section.
   * @param sectionText
   *          the text used to create the model instance from.
   * @return the model instance created from the content.
   */
  public static SectionModel create(ResourceMode mode, Long documentId,
      String tag, Date lastModifiedDate, String documentUrl,
      String sectionName, String sectionText)
  {
    final String nodeList;
    switch (mode)
    {
      case RENDERED:
      case NORMALIZED_RENDERED:
        // The rendered mode only sets the toHtml flag, and toXml ignores that flag.
        nodeList = toXml(documentUrl, sectionText, true);
        break;
      default:
        nodeList = toXml(documentUrl, sectionText, false);
        break;
    }

    final SectionModel model = new SectionModel(documentId, tag,
        lastModifiedDate, documentUrl, sectionName, nodeList);

    return model;
  }

  /**
   * Creates a new rendered model from the semantics of the input.
   *
   * @param documentId
   *          the ID of the model.
   * @param tag
   *          the tag of the model.
   * @param lastModifiedDate
   *          the last modified date of the model.
   * @param documentUrl
   *          the reference URL of the content.
   * @param content
   *          the content used to create the model instance from.
   * @return the model instance created from the content.
   */
  public static SectionModel rendered(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, IdentifiedContent content)
  {
    final String nodeList = toXml(documentUrl, content.getContent(), true);

    final SectionModel model = new SectionModel(documentId, tag,
        lastModifiedDate, documentUrl, content.getMarker(), nodeList);

    return model;
  }

  /**
   * Creates a new original model from the semantics of the input.
   *
   * @param documentId
   *          the ID of the model.
   * @param tag
   *          the tag of the model.
   * @param lastModifiedDate
   *          the last modified date of the model.
   * @param documentUrl
   *          the reference URL of the content.
   * @param content
   *          the content used to create the model instance from.
   * @return the model instance created from the content (without markup
   *         processing).
   */
  public static SectionModel original(Long documentId, String tag,
      Date lastModifiedDate, String documentUrl, IdentifiedContent content)
  {
    final String nodeList = toXml(documentUrl, content.getContent(), false);

    final SectionModel model = new SectionModel(documentId, tag,
        lastModifiedDate, documentUrl, content.getMarker(), nodeList);

    return model;
  }

  /**
   * Maps blank content to null, which leaves the content element out of the output. Otherwise the
   * content is returned unchanged; neither baseUrl nor toHtml affects the result.
   */
  private static String toXml(String baseUrl, String content, boolean toHtml)
  {
    if (StringUtils.isBlank(content))
    {
      return null;
    }

    return content;
  }

  private static String normalize(String baseUrl, String content)
  {
    // Compact XML syntax, so the cleaned fragment keeps self-closed tags and has no added
    // whitespace.
    final Document.OutputSettings settings = new Document.OutputSettings();
    settings.prettyPrint(false);
    settings.syntax(Document.OutputSettings.Syntax.xml);

    // Removes markup not on the relaxed whitelist. baseUrl is used to resolve relative links.
    final String normalized = Jsoup.clean(content, baseUrl,
        Whitelist.relaxed(), settings);

    return normalized;
  }

  /**
   * Returns the ID of the model.
   *
   * @return the ID of the model.
   */
  public Long getId()
  {
    return id;
  }

  /**
   * Returns the title of the section.
   *
   * @return the title of the section.
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Returns the HTML fragment of the model.
   *
   * @return the HTML fragment of the model.
   */
  public String getText()
  {
    return content;
  }

  /**
   * Creates a weak ETAG from the properties of the model.
   *
   * @return the weak ETAG calculated from the properties of the model.
   */
  public EntityTag createTag()
  {
    // Derived from id, title, content and documentUrl. Equal models therefore get the same tag,
    // but a hash collision can also give two different models the same tag.
    final int tag = hashCode();
    return new EntityTag(String.valueOf(tag), true);
  }

  /**
   * The tag and the modification date are left out, so the hash depends only on the data that is
   * serialized.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(id, title, content, documentUrl);
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    else if (object == null || getClass() != object.getClass())
    {
      return false;
    }

    final SectionModel other = (SectionModel) object;

    return Objects.equals(this.id, other.id)
        && Objects.equals(this.title, other.title)
        && Objects.equals(this.documentUrl, other.documentUrl)
        && Objects.equals(this.content, other.content);
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return id + "=" + Objects.toString(title, "")
        + (StringUtils.isNotBlank(documentUrl) ? " (" + documentUrl + ')' : "");
  }
}
