/*
 * JAXB-mapped response that carries one long running task URL as a url element under a
 * long-running-task root. Because the access type is NONE, only the annotated url field is bound.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response containing the URL of a long running task.
 */
@XmlRootElement(name = "long-running-task")
@XmlAccessorType(XmlAccessType.NONE)
public class LongRunningTaskResponse
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  @XmlElement(name = "url")
  private String url;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public LongRunningTaskResponse()
  {
    // needed for JAXB
  }

  /**
   * The URI must be non-null; calling normalize on null throws a NullPointerException.
   */
  public LongRunningTaskResponse(URI url)
  {
    this.url = url.normalize().toASCIIString();
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inherited Methods *************************

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  public String getUrl()
  {
    return url;
  }

  // --- to String/HashCode/Equals --------------------------------------------
}
