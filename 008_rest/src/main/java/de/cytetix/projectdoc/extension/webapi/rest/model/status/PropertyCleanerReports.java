/*
 * Wraps per-page property cleaner reports, together with the total number of issues they list, for
 * XML output. The list constructor sums each report's item count right away. The no-arg form
 * leaves the count at -1, which getIssueCount treats as not yet computed and then fills in lazily
 * from pageReports.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyCleanerReport;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status model to send the list of detected (but not necessarily fixed) issues
 * with properties when cleaning them.
 */
@XmlRootElement
public class PropertyCleanerReports
{
  // ********************************* Fields *********************************

  @XmlElement(name = "issue-count")
  private int issueCount = -1;

  /**
   * The type attribute tells JAXB the element class of the list.
   */
  @XmlElement(name = "page-reports", type = PropertyCleanerReport.class)
  private List<PropertyCleanerReport> pageReports;

  // ****************************** Initializer *******************************

  public PropertyCleanerReports()
  {
    // do nothing.
  }

  public PropertyCleanerReports(List<PropertyCleanerReport> pageReports)
  {
    this.pageReports = pageReports;
    // Computed eagerly, so serializing the field directly gives the real total rather than -1.
    this.issueCount = countIssues(pageReports);
  }

  private static int countIssues(List<PropertyCleanerReport> pageReports)
  {
    int count = 0;
    for (final PropertyCleanerReport pageReport : pageReports)
    {
      // Adds item counts; for example, pages with 2, 0 and 3 items give 5.
      count += pageReport.getItemCount();
    }
    return count;
  }

  // ***************************** Accessors / Mutators ***********************

  public int getIssueCount()
  {
    // A negative value marks a count not yet computed; the computed result is stored, so later
    // calls skip the loop.
    if (issueCount < 0)
    {
      issueCount = countIssues(pageReports);
    }
    return issueCount;
  }
}
