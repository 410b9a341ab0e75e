/*
 * One document property: its name, original and rendered values, each raw or normalized, a section
 * flag and controls.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.domain;

public interface ProjectdocDocumentProperty
{
  String getName();

  String getRenderedValue();

  String getNormalizedRenderedValue();

  String getOriginalValue();

  String getNormalizedOriginalValue();

  boolean isSection();

  boolean hasControl(String controlName);
}
