/*
 * Builds an XML-bound summary of a health check. convert walks the page list once, wrapping each
 * page in a PageDescriptor for the pages element and collecting page IDs into a comma-separated
 * attribute. It then joins the traversed space keys the same way. Each joined string is stored
 * next to a count, so clients can read totals without splitting the strings.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.service.health.PageList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The report on the pages found by a health check and the spaces checked.
 *
 */
@XmlRootElement(name = "health-report")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthReport implements Serializable
{
  // ********************************* Feature ********************************

  // --- members --------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  /**
   * Page IDs joined with ", " in iteration order, for example "12, 34"; it is empty when the list
   * holds no pages.
   */
  @XmlAttribute(name = "id-list")
  private String idList;

  @XmlAttribute(name = "hit-count")
  private int hitCount;

  @XmlAttribute(name = "checked-spaces")
  private String checkSpaces;

  @XmlAttribute(name = "checked-spaces-count")
  private int checkedSpacesCount;

  /**
   * Filled only through add; it starts empty and is serialized as one element per descriptor.
   */
  @XmlElement
  private final List<PageDescriptor> pages = new ArrayList<>();

  // --- construction ---------------------------------------------------------

  public static HealthReport convert(String baseUrl, PageList pageList)
  {
    final HealthReport report = new HealthReport();

    // One buffer is reused for both joined strings and is cleared before the space keys are
    // appended.
    final StringBuilder buffer = new StringBuilder(128);

    for (final Page page : pageList)
    {
      final PageDescriptor pageDescriptor = new PageDescriptor(baseUrl, page);
      report.add(pageDescriptor);
      buffer.append(page.getId()).append(", ");
    }
    // detach ", "
    if (buffer.length() > 2)
    {
      // Each entry ends with ", ", so cutting two characters leaves a clean list: pages 12 and 34
      // give "12, 34, " and then "12, 34". An empty buffer skips the cut.
      buffer.setLength(buffer.length() - 2);
    }
    report.idList = buffer.toString();

    // Taken from the list size rather than counted in the loop.
    report.hitCount = pageList.size();

    // Reset before reuse; otherwise the space keys would follow the page IDs in the same string.
    buffer.setLength(0);
    final List<String> traversedSpaceKeys = pageList.getTraversedSpaceKeys();
    for (final String spaceKey : traversedSpaceKeys)
    {
      buffer.append(spaceKey).append(", ");
    }
    // detach ", "
    if (buffer.length() > 2)
    {
      buffer.setLength(buffer.length() - 2);
    }
    report.checkSpaces = buffer.toString();
    report.checkedSpacesCount = traversedSpaceKeys.size();

    return report;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  public void add(PageDescriptor page)
  {
    pages.add(page);
  }

  // --- object basics --------------------------------------------------------

}
