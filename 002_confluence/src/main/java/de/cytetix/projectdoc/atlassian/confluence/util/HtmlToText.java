/*
 * Turns an HTML string into plain text with one left-to-right character scan, without building a
 * tree. Each call to toText gets a fresh Processor, whose flags track whether the scan is inside a
 * tag and whether that tag is opening or closing. The tag's name is collected until a space or the
 * closing '>', and the name then picks the action: a break, a list comma, a block newline, or a
 * bail-out that returns the input unchanged. The supportBlocks flag is fixed at construction and
 * decides whether newlines survive.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Converts HTML snippets to plain text.
 */
public class HtmlToText {
  /**
   * If a tag with any of these names is found, whether opening or closing, conversion stops and
   * the whole original input is returned.
   */
  private static final Set<String> MEDIA_HTML_ELEMENT_NAMES;
  static {
    final Set<String> elements = new HashSet<String>();
    Collections.addAll(elements, "img", //
        "object", //
        "embed", //
        "audio", //
        "video", //
        "applet" //
        );
    MEDIA_HTML_ELEMENT_NAMES = elements;
  }
  /**
   * These names are only acted on when supportBlocks is true, and a newline is then added after
   * both the opening and the closing tag.
   */
  private static final Set<String> HTML_BLOCK_ELEMENT_NAMES;
  static {
    final Set<String> block = new HashSet<String>();
    Collections.addAll(block, "pre", //
        "p" //
        );
    HTML_BLOCK_ELEMENT_NAMES = block;
  }

  private final boolean supportBlocks;

  public HtmlToText() {
    this(false);
  }

  public HtmlToText(final boolean supportBlocks) {
    this.supportBlocks = supportBlocks;
  }

  // ********************************* Inner Classes *********************************

  private final class Processor {
    private boolean inTag;

    private boolean inStartTag;

    private boolean inEndTag;

    /**
     * Lets a run of whitespace collapse into one space, and is also set after an added break or
     * list comma so that no extra space follows them.
     */
    private boolean lastCharWasWhitespace;

    /**
     * Set by the first space inside a tag so that attributes are not appended to the name; for
     * example, "<img src=x>" yields the name "img".
     */
    private boolean elementNameRecognized;

    private final StringBuilder buffer;

    private final StringBuilder elementBuffer = new StringBuilder();

    private Processor(final int inputLength) {
      this.buffer = new StringBuilder(inputLength);
    }

    private String createText() {
      return buffer.toString();
    }

    private void processInput(final int inputLength, final String htmlInput) {
      for (int i = 0; i < inputLength; i++) {
        final char c = htmlInput.charAt(i);

        if (c == '<') {
          inTag = true;
          inStartTag = true;
        } else if (inTag && (c == '/')) {
          // A slash right after '<' (empty name so far) marks a closing tag and clears inStartTag.
          // A later slash, as in "<br/>", sets inEndTag but keeps inStartTag, so that break is
          // still recognised.
          inEndTag = true;
          if (elementBuffer.length() == 0) {
            inStartTag = false;
          }
        }

        append(c);

        if (c == '>') {
          boolean quit = false;

          final String elementName = elementBuffer.toString();
          // Names are compared case-sensitively, so "<BR>" or "<LI>" get no special handling.
          if (inStartTag && "br".equals(elementName)) {
            if (supportBlocks) {
              buffer.append('\n');
            } else {
              buffer.append(' ');
            }
            lastCharWasWhitespace = true;
          } else if ("ul".equals(elementName) || "ol".equals(elementName)) {
            // Removes the separator left by the last item, so "<ul><li>a</li><li>b</li></ul>"
            // becomes "a, b".
            if (inEndTag && buffer.toString().endsWith(", ")) {
              buffer.setLength(buffer.length() - 2);
            }
          } else if (inEndTag && "li".equals(elementName)) {
            buffer.append(", ");
            lastCharWasWhitespace = true;
          } else if (MEDIA_HTML_ELEMENT_NAMES.contains(elementName)) {
            // Discards the text built so far and returns the input unchanged.
            buffer.setLength(0);
            buffer.append(htmlInput);
            quit = true;
          } else if (supportBlocks && HTML_BLOCK_ELEMENT_NAMES.contains(elementName)) {
            buffer.append('\n');
          }

          // Resets the tag state so that the next '<' starts with an empty name.
          elementBuffer.setLength(0);
          elementNameRecognized = false;

          inEndTag = false;
          inTag = false;

          // Media elements cause the whole input to be returned unchanged.
          if (quit) {
            return;
          }
        }
      }
    }

    private void append(final char c) {
      if (inTag) {
        if (!elementNameRecognized) {
          // Character.isSpaceChar is true only for Unicode space and separator characters, not for
          // tab.
          if (Character.isSpaceChar(c)) {
            elementNameRecognized = true;
          } else if ((c != '<') && (c != '>') && (c != '/')) {
            elementBuffer.append(c);
          }
        }
      } else if (!Utils.isWhitespaceOrSimilar(c)) {
        buffer.append(c);
        lastCharWasWhitespace = false;
      } else {
        // With blocks on, each newline is kept, even in a run; other whitespace collapses to a
        // single space.
        if (supportBlocks && '\n' == c) {
          buffer.append(c);
        } else if (!lastCharWasWhitespace) {
          buffer.append(' ');
        }
        lastCharWasWhitespace = true;
      }
    }
  }

  // **************************** Access and Update ******************************

  /**
   * Converts a snippet of text including HTML elements to plain text by removing
   * the tags and collapsing whitespace. Line breaks become spaces (or newlines
   * if blocks are supported), list items are separated by commas, and input
   * containing a media element is returned unchanged.
   *
   * @param htmlInput the HTML to convert.
   * @return the corresponding simplified text.
   */
  public String toText(final String htmlInput) {
    final Processor processor = process(htmlInput);
    final String text = processor.createText();
    return text;
  }

  private Processor process(final String htmlInput) {
    // A null input throws NullPointerException here; an empty input returns an empty string.
    final int inputLength = htmlInput.length();
    final Processor processor = new Processor(inputLength);
    processor.processInput(inputLength, htmlInput);
    return processor;
  }
}
