/*
 * Turns property values that embed a Jira structured macro into plain text in which each macro is
 * replaced by its issue key. toText first applies a substring heuristic, then runs the
 * HTML-to-text conversion with a visitor that copies ordinary text and substitutes macro keys. The
 * result is returned only when at least one key was substituted, otherwise null.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.property;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupHtmlToText;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class JiraMacroPropertyValueHelper {
  private static class Visitor implements NodeVisitor {
    private final StringBuilder buffer = new StringBuilder(1024);

    private boolean transformed;

    @Override
    public void head(final Node node, final int depth) {
      // <ac:structured-macro ac:name="jira" ac:schema-version="1" ac:macro-id="bef7a66f-d120-4a49-a89d-adcc88681bde">
      // <ac:parameter ac:name="columns">key,summary,type,created,updated,due,assignee,reporter,priority,status,resolution</ac:parameter>
      // <ac:parameter ac:name="key">PRJ-1</ac:parameter>
      // <ac:parameter ac:name="server">System JIRA</ac:parameter>
      // <ac:parameter ac:name="serverId">0feb7c02-9510-3a67-9da5-db7b3c799ab1</ac:parameter>
      // </ac:structured-macro>

      if (node instanceof TextNode) {
        final Node parent = node.parent();
        // Text inside macro parameters or directly inside the macro element is skipped, so values
        // such as columns or server never reach the output; the key is added only by the macro
        // branch below.
        if (parent != null && isExcludedElement(parent.nodeName())) {
          return;
        }

        final String wholeText = ((TextNode) node).getWholeText();
        if (StringUtils.isNotBlank(wholeText)) {
          append(wholeText);
        } else {
          // Whitespace-only text collapses to a single space, which keeps neighbouring words
          // apart.
          append(" ");
        }
      } else if ("ac:structured-macro".equals(node.nodeName())
          && "jira".equals(node.attr("ac:name"))) {
        for (final Node child : node.childNodes()) {
          // Only parameters named key that are direct children of the macro are read; a macro with
          // key PRJ-1 adds "PRJ-1" to the output.
          if ("ac:parameter".equals(child.nodeName()) && "key".equals(child.attr("ac:name"))) {
            final String wholeText = ((Element) child).text();
            if (StringUtils.isNotBlank(wholeText)) {
              // Success is marked only for a non-blank key, so a macro without one leaves toText
              // returning null.
              transformed = true;
              append(wholeText);
            }
          }
        }
      }
    }

    private boolean isExcludedElement(final String nodeName) {
      return "ac:parameter".equals(nodeName) || "ac:structured-macro".equals(nodeName);
    }

    @Override
    public void tail(final Node node, final int depth) {
      // See head.
    }

    private void append(final String text) {
      buffer.append(text);
    }

    @Override
    public String toString() {
      return buffer.toString();
    }

    public boolean hasTransformed() {
      return transformed;
    }
  }

  public static boolean heuristicTest(final String originalValue) {
    // A null value yields false; a match only means the attribute text occurs somewhere, and the
    // transformed flag decides the final result.
    return originalValue != null && originalValue.contains("ac:name=\"jira\"");
  }

  public static String toText(final Element originalValueElement, final String originalValue) {
    if (heuristicTest(originalValue)) {
      final Visitor visitor = new Visitor();
      final String text = JSoupHtmlToText.toText(originalValueElement, visitor);
      return visitor.hasTransformed() ? text : null;
    }

    return null;
  }
}
