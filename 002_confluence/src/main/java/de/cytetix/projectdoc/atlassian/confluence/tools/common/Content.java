/*
 * Holds a piece of transclusion content: either a fixed input string or a StringBuilder that
 * output is appended to, together with a TranscludingContext carrying heading level and heading
 * flags, and a creation date. toString, equality and the shortened form read the input when
 * present and the buffer otherwise. createCopy starts a fresh buffer that shares the same context
 * object, and the level and heading setters write straight into that context.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.Validate;

public final class Content implements Serializable
{

  // ****************************** Constants *********************************

  private static final long serialVersionUID = 1L;

  // ****************************** Fields ************************************

  // --- members --------------------------------------------------------------

  private final Date creationDate;

  /**
   * append requires a buffer, which only the StringBuilder constructor and createCopy provide.
   */
  private final StringBuilder buffer;

  private final String input;

  /**
   * The input-string constructor rejects null, the Date-taking ones replace null with a default
   * context, and the StringBuilder constructor stores it as given; the level and heading methods
   * dereference it.
   */
  private TranscludingContext context;

  // ****************************** Constructors ******************************

  public Content(final StringBuilder buffer, final TranscludingContext context)
  {
    this.buffer = buffer;
    this.input = null;
    this.context = context;

    this.creationDate = new Date();
  }

  public Content(final String input, final TranscludingContext context)
  {
    Validate.notNull(context,
        "The context for a transclusion must not be 'null'.");

    this.input = input;
    this.context = context;

    this.buffer = null;
    this.creationDate = new Date();
  }

  public Content(final String input, final TranscludingContext context,
      final long timestamp)
  {
    this(input, context, new Date(timestamp));
  }

  public Content(final String input, final TranscludingContext context,
      final Date creationDate)
  {
    this.input = input;
    this.context = context != null ? context : new TranscludingContext(null, false, false, null);

    this.buffer = null;
    // The date is copied, so later changes to the caller's Date do not alter this content.
    this.creationDate = new Date(creationDate.getTime());
  }

  private Content(final String input, final TranscludingContext context,
      final Date creationDate, final StringBuilder buffer)
  {
    this.input = input;
    this.context = context != null ? context : new TranscludingContext(null, false, false, null);

    this.buffer = buffer;
    this.creationDate = new Date(creationDate.getTime());
  }

  // ****************************** Inquirers *********************************

  public Content createCopy()
  {
    // The copy shares the context by reference, so level or heading changes on it also show on the
    // original; the input and creation date carry over and the buffer starts empty with capacity
    // 512.
    return new Content(input, context, creationDate, new StringBuilder(512));
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public Date getCreationDate()
  {
    return creationDate;
  }

  public TranscludingContext getTranscludingContext()
  {
    return context;
  }

  public void setContext(final TranscludingContext context)
  {
    this.context = context;
  }

  public StringBuilder getBuffer()
  {
    return buffer;
  }

  public void setLevel(final Integer levelBase)
  {
    this.context.setHeadingLevel(levelBase);
  }

  @CheckForNull
  public Integer getLevel()
  {
    return context.getHeadingLevel();
  }

  public void setHasAdditionalHeading(final boolean hasAdditionalHeading)
  {
    context.setHasAdditionalHeading(hasAdditionalHeading);
  }

  public void setHasNumber(final boolean hasNumber)
  {
    context.setHasNumber(hasNumber);
  }

  public StringBuilder append(final String input)
  {
    buffer.append(input);
    return buffer;
  }

  public StringBuilder append(final StringBuilder builder)
  {
    return buffer.append(builder);
  }

  // ****************************** Mutators **********************************

  public boolean isEmpty()
  {
    // Only the buffer is inspected; content built from an input string alone reports empty
    // whatever its text.
    if (buffer != null)
    {
      final EmptyPageBodyHelper emptyHelper = EmptyPageBodyHelper.createIgnoreAllElements();
      return emptyHelper.isEmpty(buffer.toString());
    }

    return true;
  }

  // ****************************** Inherited Methods *************************

  @Override
  public int hashCode()
  {
    // Hashes only the context; equals additionally compares the text, so equal objects still share
    // a hash code.
    return Objects.hashCode(context);
  }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }

    if (object == null || getClass() != object.getClass())
    {
      return false;
    }

    final Content info = (Content) object;
    return Objects.equals(context, info.context)
        && toString().equals(info.toString());
  }

  public String toShortenedString()
  {
    // Cuts to at most 128 characters, e.g. a 300-character input yields its first 128, while a
    // 50-character one is returned whole.
    return input != null
        ? input.substring(0, Math.min(128, input.length()))
        : buffer.subSequence(0, Math.min(128, buffer.length())).toString();

  }

  @Override
  public String toString()
  {
    return input != null ? input : buffer.toString();
  }

  // --- business -------------------------------------------------------------

  public void append(final Content content)
  {
    append(content.buffer);
  }
}
