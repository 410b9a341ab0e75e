package de.cytetix.projectdoc.atlassian.confluence.service.finder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Reports for a set of spaces whether each contains projectdoc documents or
 * whether scanning it failed.
 */
@XmlRootElement(name = "space-report")
@XmlAccessorType(XmlAccessType.NONE)
public class ProjectdocSpaceReport
{
  // ****************************** Inner Classes *****************************

  /**
   * Simple bean holding data for a space report.
   */
  @XmlRootElement(name = "space")
  @XmlAccessorType(XmlAccessType.NONE)
  public static class SpaceReport
  {
    /**
     * The key of the space.
     */
    @XmlElement(name = "space-key")
    private String spaceKey;

    /**
     * False both when the space has no projectdoc documents and when scanning failed; check the
     * error message to tell the two apart.
     */
    @XmlElement(name = "has-projectdoc-documents")
    private boolean hasProjectdocDocuments;

    /**
     * If set, then there was an error with the bound {@link #spaceKey}.
     */
    @XmlElement(name = "error")
    private String errorMessage;

    /**
     * Default constructor
     */
    public SpaceReport()
    {
      // nothing to do.
    }

    /**
     * Callers outside this class use createSuccess or createError. The public no-argument
     * constructor exists for JAXB.
     */
    private SpaceReport(final String spaceKey,
        final boolean hasProjectdocDocuments, final String errorMessage)
    {
      this.spaceKey = spaceKey;
      this.hasProjectdocDocuments = hasProjectdocDocuments;
      this.errorMessage = errorMessage;
    }

    /**
     * Creates a {@code SpaceReport} for a successfully scanned project space.
     * 
     * @param spaceKey
     *          the key of the analyzed space.
     * @param hasProjectdocDocuments
     *          {@code true} if the space contains projectdoc documents.
     * @return a created report instance.
     */
    public static SpaceReport createSuccess(final String spaceKey,
        final boolean hasProjectdocDocuments)
    {
      // A success report never carries an error message, so a null error message marks a
      // successful scan.
      return new SpaceReport(spaceKey, hasProjectdocDocuments, null);
    }

    /**
     * Returns {@code true} if the space contains projectdoc documents.
     * 
     * @return {@code true} if the space contains projectdoc documents.
     */
    public boolean isHasProjectdocDocuments()
    {
      return hasProjectdocDocuments;
    }

    /**
     * Creates a {@code SpaceReport} for a space that failed to be scanned.
     * 
     * @param spaceKey
     *          the key of the analyzed space.
     * @param errorMessage
     *          the message to report.
     * @return a created report instance.
     */
    public static SpaceReport createError(final String spaceKey,
        final String errorMessage)
    {
      // The flag is always false for an error report, even though whether the space holds
      // documents is unknown.
      return new SpaceReport(spaceKey, false, errorMessage);
    }

    /**
     * Returns the key of the space.
     * 
     * @return the key of the space.
     */
    public String getSpaceKey()
    {
      return spaceKey;
    }

    /**
     * Returns the error message, if set.
     * 
     * @return the error message or {@code null} if there was no error.
     */
    public String getErrorMessage()
    {
      return errorMessage;
    }

    // ********************************* toString *******************************

    @Override
    public String toString()
    {
      // The key and the message are joined with no separator, for example "ABCfailed". A blank
      // error message adds nothing.
      return this.spaceKey
          + (StringUtils.isNotBlank(errorMessage) ? errorMessage : "");
    }
  }

  // ******************************** Members *********************************

  /**
   * The elements collected.
   */
  @XmlElement(name = "spaces")
  private final List<SpaceReport> reports = new ArrayList<SpaceReport>();

  // ******************************** Methods *********************************

  /**
   * Adds a report for a space.
   * 
   * @param spaceReport
   *          the report to add.
   */
  public void addReport(final SpaceReport spaceReport)
  {
    // Reports are kept in insertion order and duplicates are not checked. Only JAXB reads the
    // list, through the "spaces" element, because no getter exists.
    this.reports.add(spaceReport);
  }

}
