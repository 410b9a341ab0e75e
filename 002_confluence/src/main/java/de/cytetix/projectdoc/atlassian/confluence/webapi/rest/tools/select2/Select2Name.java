package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.NameElement;

/**
 * One Select2 option: the id is the selected value, the text the displayed label. A disabled
 * option is shown but cannot be selected.
 */
public final class Select2Name
{
  private String id;

  private String text;

  /**
   * Boxed so that null, as set by the two short constructors, stays distinct from false.
   */
  private Boolean disabled;

  /**
   * Id and text both hold the term.
   */
  public Select2Name(final String term)
  {
    // The same string serves as the selected value and as the displayed label.
    this(term, term, null);
  }

  public Select2Name(final NameElement element)
  {
    // The element's id becomes the value and its label the displayed text.
    this(element.getId(), element.getLabel(), null);
  }

  public Select2Name(final String id, final String text, final Boolean disabled)
  {
    this.id = id;
    this.text = text;
    this.disabled = disabled;
  }

  public String getId()
  {
    return id;
  }

  public void setId(final String id)
  {
    this.id = id;
  }

  public String getText()
  {
    return text;
  }

  public void setText(final String text)
  {
    this.text = text;
  }

  public Boolean getDisabled()
  {
    return disabled;
  }

  public void setDisabled(final Boolean disabled)
  {
    this.disabled = disabled;
  }
}
