/*
 * Turns the parameters and body of the index macros into query parameters by rewriting the given
 * parameter map in place. runAdjustments defaults the doctype to the glossary item doctype and
 * defaults sort-by to the localized index key, sort key and name. It also adds a where clause
 * matching the names read from the body. The names stay on the helper so a caller can compare them
 * with the search result afterwards. getDoctype alone needs neither body nor i18n bean.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.index;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.GlossaryItemDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class IndexHelper {

  // ********************************* Constants *********************************

  static final String KEY = IndexHelper.class.getName();

  // ********************************** Fields ***********************************

  private final Map<String, String> parameters;

  private final String body;

  private final I18NBean i18n;

  /**
   * Null until adjustWhereClause has run; after that it holds the names in body order, possibly
   * with duplicates.
   */
  private List<String> names;

  // ****************************** Initialization *******************************

  IndexHelper(Map<String, String> parameters, String body, I18NBean i18n) {
    this.parameters = parameters;
    this.body = body;
    this.i18n = i18n;
  }

  // ********************************* Methods ***********************************

  List<String> getNames() {
    return names;
  }

  /**
   * adjustSortBy and adjustWhereClause call i18n, so runAdjustments needs a helper built with a
   * non-null I18NBean.
   */
  void runAdjustments() {
    adjustDoctype();
    adjustSortBy();
    adjustWhereClause();
  }

  void adjustDoctype() {
    final String value = getDoctype();
    parameters.put("doctype", value);
  }

  String getDoctype() {
    final String value = parameters.get("doctype");
    if (StringUtils.isBlank(value)) {
      return GlossaryItemDoctype.INSTANCE.getId();
    }
    return value;
  }

  void adjustWhereClause() {
    // When the body yields no names, the where parameter is left untouched.
    names = extractNames(body);
    if (names.isEmpty()) {
      return;
    }

    final StringBuilder whereString = new StringBuilder(2048);
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    whereString.append('(');
    // Example: names Alpha and Beta with the name label "Name" give ($<Name>=[Alpha] OR
    // $<Name>=[Beta]) once the last " OR " is cut.
    for (final String name : names) {
      whereString.append("$<").append(nameName).append(">=[").append(name)
          .append("] OR ");
    }
    final int length = whereString.length();
    if (length == 0) {
      return;
    }

    // drop the trailing " OR "
    whereString.setLength(length - 4);
    whereString.append(')');

    final String whereStringOrig =
        MacroUtils.getParameter(parameters, "where", null);
    final String newWhereString;
    // An existing where condition is kept and further restricted, so "X" becomes "X AND (...)".
    if (!StringUtils.isBlank(whereStringOrig)) {
      newWhereString = whereStringOrig + " AND " + whereString.toString();
    } else {
      newWhereString = whereString.toString();
    }

    parameters.put("where", newWhereString);
  }

  private List<String> extractNames(String body) {
    final List<String> names = new ArrayList<String>(64);
    try {
      final BufferedReader reader = new BufferedReader(new StringReader(body));
      // Only the first character of the separator is used, and a blank separator splits on spaces.
      final String separator =
          MacroUtils.getParameter(parameters, IndexMacro.PARAM_SEPARATOR, ",");

      char separatorChar;
      final boolean separateByNewLine;
      // The parameter value is the two characters backslash and n, which selects one name per
      // line.
      if ("\\n".equals(separator)) {
        separateByNewLine = true;
        separatorChar = ' ';
      } else {
        separateByNewLine = false;

        if (StringUtils.isBlank(separator)) {
          separatorChar = ' ';
        } else {
          separatorChar = separator.charAt(0);
        }
      }

      String line = null;
      while ((line = reader.readLine()) != null) {
        // lines containing '=' are skipped
        if (line.indexOf('=') == -1) {
          if (separateByNewLine) {
            if (StringUtils.isNotBlank(line)) {
              names.add(line.trim());
            }
          } else {
            // Each token from splitting is kept unless it is blank.
            final String[] newNames = Utils.splitByChar(line, separatorChar);
            for (final String name : newNames) {
              if (StringUtils.isNotBlank(name)) {
                names.add(name);
              }
            }
          }
        }
      }
    } catch (final IOException e) {
      // no processing possible...
    }

    return names;
  }

  void adjustSortBy() {
    final String value = parameters.get("sort-by");
    // An explicit sort-by value is left as given.
    if (StringUtils.isBlank(value)) {
      final String indexKeyName =
          i18n.getText("projectdoc.doctype.common.indexKey");
      final String sortKeyName =
          i18n.getText("projectdoc.doctype.common.sortKey");
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final String defaultValue =
          indexKeyName + ", " + sortKeyName + ", " + nameName;

      parameters.put("sort-by", defaultValue);
    }
  }
}
