/*
 * Writes alphabetical index section headings into a shared buffer and later widens each heading
 * into a range once the next key is known. initNormIndex records four buffer offsets, each just
 * after the key in the div class, the element id, the element class and the label. addToBuffer
 * uses these offsets to rewrite or extend the previous heading. Callers close each section with
 * closeIndex or use reinitIndex, and finish with closeFinally, which extends the last heading to
 * Z. Content may be appended between headings, but anything inserted before the recorded offsets
 * would shift them.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;

public class IndexRenderer
{
  // ********************************* Fields *********************************

  private final StringBuilder buffer;
  private final String indexHtmlElementName;

  /**
   * Offsets stay -1 until the first heading is written, and positionAfterLastIndexKeyCss is the
   * value tested for that.
   */
  private int positionAfterLastIndexKeyDivCss = -1;
  private int positionAfterLastIndexKeyId = -1;
  private int positionAfterLastIndexKeyCss = -1;
  private int positionAfterLastIndexKey = -1;
  private String lastIndex;
  /**
   * True while the current heading is the first one and already shows a range such as A - C, so
   * its end is replaced rather than appended to.
   */
  private boolean override;

  // ****************************** Constructors ******************************

  public IndexRenderer(final StringBuilder buffer)
  {
    this(buffer, null);
  }

  public IndexRenderer(final StringBuilder buffer,
      final ProjectdocMacroContext macroContext)
  {
    this.buffer = buffer;
    this.indexHtmlElementName = PrintQuirkMode.getIndexHtmlElementName(macroContext);
  }

  // ********************************** Tools *********************************

  public StringBuilder getBuffer()
  {
    return buffer;
  }

  /**
   * Prepares the index key of a new index in the document.
   *
   * @param index the index key created. Nothing is appended, if the index key
   *          matches the last initiated index key.
   * @return <code>true</code> if a new index key was prepared.
   */
  public boolean initIndex(final String index)
  {
    final String normIndex = normalizeIndex(index);
    // Keys are compared after normalization, so Ä following A adds nothing.
    if (normIndex.equals(lastIndex))
    {
      return false;
    }
    else
    {
      return initNormIndex(normIndex);
    }
  }

  /**
   * Returns the normalized index, if not yet rendered.
   *
   * @param index the index key to check.
   * @return the normalized index field, if it is not the last field. Otherwise
   *         <code>null</code> is returned.
   */
  public String isRendered(final String index)
  {
    final String normIndex = normalizeIndex(index);
    if (normIndex.equals(lastIndex))
    {
      return null;
    }
    else
    {
      return normIndex;
    }
  }

  /**
   * For the first heading, a range starting at A or 0 is put in front when the key does not start
   * with A. For every later heading, the previous heading is first widened up to the character
   * before the new key.
   */
  public boolean initNormIndex(final String normIndex)
  {
    final String[] labelAndId;
    if (positionAfterLastIndexKeyCss != -1)
    {
      final String previousIndex = calcPrev(normIndex);
      if (previousIndex != null)
      {
        addToBuffer(previousIndex);
      }

      labelAndId = new String[] {normIndex, normIndex};
      override = false;
    }
    else
    {
      labelAndId = calcFirstLabel(normIndex);
      override = !"A".equals(labelAndId[0]);
    }

    lastIndex = normIndex;

    buffer
      .append("<div class=\"projectdoc-index ")
        .append(labelAndId[1]);
    // Each offset lies directly after a copy of the key, so later edits can work at the key's end.
    positionAfterLastIndexKeyDivCss = buffer.length();
    buffer
          .append("\">\n")
      .append("<").append(indexHtmlElementName).append(" id=\"Index-")
        .append(labelAndId[1]);
    positionAfterLastIndexKeyId = buffer.length();
    buffer
          .append("\" class=\"projectdoc-index ")
        .append(labelAndId[1]);
    positionAfterLastIndexKeyCss = buffer.length();
    buffer
          .append("\">")
        .append(labelAndId[0]);
    positionAfterLastIndexKey = buffer.length();
    buffer
        .append("</").append(indexHtmlElementName).append(">\n");

    return true;
  }

  private void addToBuffer(final String previousIndex)
  {
    if (override)
    {
      // Replaces the trailing key in all four places. For example, first key C wrote A - C and
      // A-C, and a following F turns them into A - E and A-E. The edits run from the last offset
      // to the first, so the earlier offsets stay valid.
      final int length = lastIndex.length();
      buffer.replace(positionAfterLastIndexKey - length,
          positionAfterLastIndexKey, previousIndex);
      buffer.replace(positionAfterLastIndexKeyCss - length,
          positionAfterLastIndexKeyCss, previousIndex);
      buffer.replace(positionAfterLastIndexKeyId - length,
          positionAfterLastIndexKeyId, previousIndex);
      buffer.replace(positionAfterLastIndexKeyDivCss - length,
          positionAfterLastIndexKeyDivCss, previousIndex);
    }
    else
    {
      final String insertLabel = " - " + previousIndex;
      buffer.insert(positionAfterLastIndexKey, insertLabel);
      final String insertId = "-" + previousIndex;
      buffer.insert(positionAfterLastIndexKeyCss, insertId);
      buffer.insert(positionAfterLastIndexKeyId, insertId);
      buffer.insert(positionAfterLastIndexKeyDivCss, insertId);
    }
  }

  /**
   * Decomposes the input to NFD and drops combining marks, modifier letters and modifier symbols,
   * so É becomes E.
   */
  public static String normalizeIndex(final String input)
  {
    String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
    normalized = normalized.replaceAll("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+", "");
    return normalized;
  }

  /**
   * Returns the character before the new key's first character, or null when it equals the last
   * key's first character; for example, F after E gives null.
   */
  private String calcPrev(final String index)
  {
    final char prev = normalizePrev(index);
    final char lastIni = lastIndex.charAt(0);
    return prev == lastIni ? null : String.valueOf(prev);
  }

  /**
   * Returns one less than the first character, except that A gives 9 instead of @, so digit keys
   * are closed off before A.
   */
  private char normalizePrev(final String index)
  {
    final char ini = index.charAt(0);
    final char prev = (char) (ini - 1);
    if ('@' != prev)
    {
      return prev;
    }
    return '9';
  }

  /**
   * The key must not be empty, or charAt throws. A numeric key such as 7 yields the label 0 - 7
   * and the id 0-7.
   */
  private String[] calcFirstLabel(final String index)
  {
    final String[] label;
    final char ini = index.charAt(0);

    if ('A' != ini)
    {
      override = true;
      if (StringUtils.isNumeric(index))
      {
        label = new String[] {"0 - " + index, "0-" + index};
      }
      else
      {
        label = new String[] {"A - " + index, "A-" + index};
      }
    }
    else
    {
      label = new String[] {index, index};
    }

    return label;
  }

  /**
   * Closes the open section and starts the next one only when the normalized key differs from the
   * last one.
   */
  public boolean reinitIndex(final String index)
  {
    final String normIndex = isRendered(index);
    if (normIndex != null)
    {
      closeIndex();
      initNormIndex(normIndex);
      return true;
    }
    return false;
  }

  /**
   * Close the current index.
   */
  public void closeIndex()
  {
    buffer.append("</div>\n");
  }

  /**
   * Ends the rendering of the index.
   */
  public void closeFinally()
  {
    // Extends the last heading to Z unless it already is Z; because it works on the recorded
    // offsets, at least one heading must have been started.
    if (!"Z".equals(lastIndex))
    {
      addToBuffer("Z");
    }

    closeIndex();
  }

  @Override
  public String toString()
  {
    return buffer.toString();
  }

}
