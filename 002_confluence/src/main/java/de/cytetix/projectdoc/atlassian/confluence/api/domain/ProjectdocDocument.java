/*
 * Read-only view of a document: its page, identifier, space key, titles, URL path, last change
 * date and properties looked up by name or by key.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.domain;

import com.atlassian.confluence.pages.Page;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Context of a rendered page in Confluence.
 */
public interface ProjectdocDocument
{
  @Nullable
  Page getPage();

  long getDocumentId();

  String getSpaceKey();

  String getTitle();

  String getDisplayTitle();

  String getUrlPath();

  Date getLastModificationDate();

  @Nullable
  ProjectdocDocumentProperty getProperty(String propertyName);

  @Nullable
  ProjectdocDocumentProperty getPropertyByKey(String propertyKey);
}
