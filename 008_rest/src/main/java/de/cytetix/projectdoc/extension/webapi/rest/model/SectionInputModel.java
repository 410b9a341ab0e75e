package de.cytetix.projectdoc.extension.webapi.rest.model;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The model for a section.
 * <p>
 * This model is intended for modifications to documents. Hence, titles and
 * content can be adjusted for given identified sections.
 * </p>
 *
 */
@XmlRootElement(name = "section")
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressFBWarnings("URF_UNREAD_FIELD")
public class SectionInputModel
{
  // ********************************* Feature ********************************

  // --- members --------------------------------------------------------------

  @XmlAttribute(name = "document-id")
  private Long id;

  @XmlElement(name = "document-url")
  private String documentUrl;

  @XmlElement
  private String title;

  @XmlElement
  private String content;

  @XmlElement
  private String position;

  @XmlElement(name = "ref")
  private String referenceSection;

  // --- construction ---------------------------------------------------------

  public SectionInputModel()
  {
    // required for JAXB
  }

  /**
   * documentUrl is stored from the baseUrl parameter.
   */
  private SectionInputModel(Long id, String baseUrl, String title,
      String content, String position, String referenceSection)
  {
    this.id = id;
    this.documentUrl = baseUrl;
    this.title = title;
    this.content = content;
    this.position = position;
    this.referenceSection = referenceSection;
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param documentUrl
   *          the reference URL of the content.
   * @param content
   *          the content used to create the model instance from.
   * @return the model instance created from the content.
   */
  public static SectionInputModel create(String documentUrl,
      IdentifiedContent content)
  {
    final SectionInputModel model = new SectionInputModel(null, documentUrl,
        content.getMarker(), content.getContent(), null, null);
    return model;
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param documentUrl
   *          the reference URL of the content.
   * @param title
   *          the title of the section.
   * @param content
   *          the text used to create the model instance from.
   * @return the model instance created from the content.
   */
  public static SectionInputModel create(String documentUrl, String title,
      String content)
  {
    final SectionInputModel model = new SectionInputModel(null, documentUrl,
        title, content, null, null);
    return model;
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param documentUrl
   *          the reference URL of the content.
   * @param title
   *          the title of the section.
   * @param content
   *          the text used to create the model instance from.
   * @param position
   *          the preference of the position of the section.
   * @return the model instance created from the content.
   */
  public static SectionInputModel create(String documentUrl, String title,
      String content, String position)
  {
    final SectionInputModel model = new SectionInputModel(null, documentUrl,
        title, content, position, null);
    return model;
  }

  /**
   * Creates a new model from the semantics of the input.
   *
   * @param documentUrl
   *          the reference URL of the content.
   * @param title
   *          the title of the section.
   * @param content
   *          the text used to create the model instance from.
   * @param position
   *          the preference of the position of the section.
   * @param referenceSection
   *          the reference section if any.
   * @return the model instance created from the content.
   */
  public static SectionInputModel create(String documentUrl, String title,
      String content, String position, String referenceSection)
  {
    final SectionInputModel model = new SectionInputModel(null, documentUrl,
        title, content, position, referenceSection);
    return model;
  }

  // --- get&set --------------------------------------------------------------

  public Long getId()
  {
    return id;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getText()
  {
    return content;
  }

  public String getPositionString()
  {
    return position;
  }

  public SectionLocator.Position getPosition() throws IllegalArgumentException
  {
    return SectionLocator.Position.toPosition(position);
  }

  public String getReferenceSection()
  {
    return referenceSection;
  }

  // --- business -------------------------------------------------------------

  public static Section toSection(SectionInputModel sectionModel)
  {
    final String sectionName = sectionModel.getTitle();
    final String referenceSection = sectionModel.getReferenceSection();
    // When no explicit reference is given, the section's own title serves as its locator
    // reference.
    final String reference = StringUtils.isNotBlank(referenceSection)
        ? referenceSection
        : sectionName;
    final SectionLocator.SectionRef sectionRef =
        new SectionLocator.SectionRef(reference);
    // Throws IllegalArgumentException if the position text cannot be parsed.
    final SectionLocator.Position position = SectionLocator.Position
        .toPosition(sectionModel.getPositionString());
    final SectionLocator locator = new SectionLocator(position, sectionRef);

    // The new section is named after the title even when it is located relative to another
    // section.
    final Section sectionEntity = new Section(locator, sectionName);
    sectionEntity.append(sectionModel.content);
    return sectionEntity;
  }

  /**
   * Returns an error message, or null when the model is valid. Only the title is required.
   */
  String validate()
  {
    if (StringUtils.isBlank(title))
    {
      return "Title is missing for section with body '"
          + StringUtils.defaultString(content, "<none>") + "'.";
    }

    return null;
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
  }
}
