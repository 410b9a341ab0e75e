/*
 * Serializable pair holding an outgoing Confluence link together with the id of the page it points
 * to, so the link and its target travel as one object. Both fields are fixed at construction and
 * are only read through the getters.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.links.OutgoingLink;

import java.io.Serializable;

/**
 * A bidirectional link defines a link to a page and its reverse link.
 */
public class BiLink implements Serializable
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // --- members --------------------------------------------------------------

  private final OutgoingLink outgoingLink;
  /**
   * A primitive, so it always holds a value, while the link reference is stored exactly as passed.
   */
  private final long destinationPageId;

  // ****************************** Initialization ****************************

  public BiLink(final OutgoingLink outgoingLink, final long destinationPageId)
  {
    this.outgoingLink = outgoingLink;
    this.destinationPageId = destinationPageId;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  public OutgoingLink getOutgoingLink()
  {
    return outgoingLink;
  }

  public long getDestinationPageId()
  {
    return destinationPageId;
  }
}
