package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import com.atlassian.plugins.rest.common.Status;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status model to send the list of detected and fixed issues with properties.
 */
@XmlRootElement
@SuppressFBWarnings("URF_UNREAD_FIELD")
public class ReportModel
{
  // ********************************* Fields *********************************

  /**
   * The plugin descriptor.
   */
  @XmlElement
  private Status.Plugin plugin;

  /**
   * The status code of the response.
   */
  @XmlElement(name = "status-code")
  private Integer code;

  /**
   * The sub-status code of the response.
   */
  @XmlElement(name = "sub-code")
  private Integer subCode;

  /**
   * A human readable message.
   */
  @XmlElement(name = "message")
  private String message;

  /**
   * The revision description for the resource changed.
   */
  @XmlElement(name = "etag")
  private String eTag;

  /**
   * Nested report holding the per-page cleaner results and their total issue count.
   */
  @XmlElement(name = "report")
  private PropertyCleanerReports report;

  // ****************************** Initializer *******************************

  public ReportModel()
  {
    // do nothing.
  }

  public ReportModel(Status status, PropertyCleanerReports report)
  {
    // Copies the status fields but not the links to created or updated resources.
    this.plugin = status.getPlugin();
    this.code = status.getCode();
    this.subCode = status.getSubCode();
    this.message = status.getMessage();
    this.eTag = status.getETag();
    this.report = report;
  }

  public ReportModel(Status.Plugin plugin, Integer code, Integer subCode,
      String message, String eTag, PropertyCleanerReports report)
  {
    this.plugin = plugin;
    this.code = code;
    this.subCode = subCode;
    this.message = message;
    this.eTag = eTag;
    this.report = report;
  }

  // ***************************** Accessors / Mutators ***********************

  public Integer getCode()
  {
    return code;
  }

  public String getETag()
  {
    return eTag;
  }
}
