/*
 * Recognizes property values that hold exactly one Confluence task. It stores the task's status
 * text as the normalized artificial property and the rendered text as the text property. Instances
 * come from create() and hold no state.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class TaskStatusPropertyValueHelper {
  private TaskStatusPropertyValueHelper() {
    // use create() instead
  }

  public static TaskStatusPropertyValueHelper create() {
    return new TaskStatusPropertyValueHelper();
  }

  public boolean handle(final ProjectdocDocument document, final DocumentProperty property) {
    final String originalValue = property.getOriginalValue();
    // The heuristic counts occurrences of the status tag. One task passes, while zero, two or more
    // leave the property unhandled and return false.
    if (heuristicTest(originalValue)) {
      final String status = calcStatus(property);

      final String propertyName = property.getName();
      // Both artificial properties derive their names from the property name through PropertyName.
      document.putPlainArtificial(PropertyName.createNormalizedPropertyName(propertyName), status);

      final String normalizedRenderedValue = property.getNormalizedRenderedValue();
      // The text property prefers the normalized rendered value and uses the status only when that
      // value is blank.
      if (StringUtils.isNotBlank(normalizedRenderedValue)) {
        document.putPlainArtificial(PropertyName.createTextPropertyName(propertyName),
            normalizedRenderedValue);
      } else {
        document.putPlainArtificial(PropertyName.createTextPropertyName(propertyName), status);
      }

      return true;
    }

    return false;
  }

  private String calcStatus(final DocumentProperty property) {
    final Element originalValueElement = property.getOriginalValueElement();
    // Takes the first ac:task anywhere in the value and only a direct ac:task-status child of it;
    // without either, the status is null.
    final Elements tasks = originalValueElement.getElementsByTag("ac:task");
    final Element task = tasks.first();
    if (null != task) {
      final Elements statusElement = JSoupUtils.getChildElementsByTag(task, "ac:task-status");
      final Element status = statusElement.first();
      if (null != status) {
        return status.text();
      }
    }

    return null;
  }

  private static boolean heuristicTest(final String originalValue) {
    // StringUtils.countMatches yields 0 for a null value, so a null stored value is not handled.
    return StringUtils.countMatches(originalValue, "<ac:task-status>") == 1;
  }
}
