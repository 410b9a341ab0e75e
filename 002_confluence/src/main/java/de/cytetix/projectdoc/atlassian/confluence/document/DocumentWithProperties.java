/*
 * Lets callers look up a document property by its name.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

public interface DocumentWithProperties
{
  DocumentProperty getProperty(String propertyName);
}
