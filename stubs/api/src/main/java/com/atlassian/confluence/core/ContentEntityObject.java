/* Stand-in for Confluence's ContentEntityObject (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content of the host: a title, a body in storage format and a version, with
 * its labels, attachments, content properties and permissions. A historical
 * version points to the latest version of its content.
 */
public abstract class ContentEntityObject extends ConfluenceEntityObject
    implements Labelable
{
  // ******************************** Constants *******************************

  public static final String CURRENT = "current";

  public static final String DELETED = "deleted";

  // ********************************* Fields *********************************

  private String title;

  private String bodyAsString = "";

  private int version;

  private String versionComment;

  private String contentStatus = CURRENT;

  private ContentEntityObject latestVersion;

  private List<Labelling> labellings = new ArrayList<>();

  private List<Attachment> attachments = new ArrayList<>();

  private Map<String, String> properties = new HashMap<>();

  private Map<String, ContentPermissionSet> permissionSets = new HashMap<>();

  // ********************************* Methods ********************************

  /**
   * Returns the type of the content, such as {@code page}.
   */
  public abstract String getType();

  /**
   * Returns the path of the content's view, relative to the context path.
   */
  public abstract String getUrlPath();

  public String getTitle()
  {
    return title;
  }

  public void setTitle(final String title)
  {
    this.title = title;
  }

  public String getDisplayTitle()
  {
    return getTitle();
  }

  public String getBodyAsString()
  {
    return bodyAsString;
  }

  public void setBodyAsString(final String bodyAsString)
  {
    this.bodyAsString = bodyAsString;
  }

  /**
   * Returns the version number, 0 until the content is first saved.
   */
  public int getVersion()
  {
    return version;
  }

  public void setVersion(final int version)
  {
    this.version = version;
  }

  public String getVersionComment()
  {
    return versionComment;
  }

  public void setVersionComment(final String versionComment)
  {
    this.versionComment = versionComment;
  }

  /**
   * Sets the status, {@link #CURRENT} or {@link #DELETED} (in the trash).
   */
  public void setContentStatus(final String contentStatus)
  {
    this.contentStatus = contentStatus;
  }

  public boolean isCurrent()
  {
    return CURRENT.equals(contentStatus);
  }

  public boolean isDeleted()
  {
    return DELETED.equals(contentStatus);
  }

  public ContentStatus getContentStatusObject()
  {
    if (!isLatestVersion())
    {
      return ContentStatus.HISTORICAL;
    }
    return isDeleted() ? ContentStatus.TRASHED : ContentStatus.CURRENT;
  }

  /**
   * Tells whether the content has not been saved yet.
   */
  public boolean isNew()
  {
    return !isPersistent();
  }

  public boolean isLatestVersion()
  {
    return latestVersion == null;
  }

  /**
   * Returns the latest version of the content, this one if it is the latest.
   */
  public ContentEntityObject getLatestVersion()
  {
    return latestVersion != null ? latestVersion : this;
  }

  /**
   * Makes this content a historical version of the given latest version.
   */
  public void setLatestVersion(final ContentEntityObject latestVersion)
  {
    this.latestVersion = latestVersion;
  }

  /**
   * Tells whether the content goes into the search index: the latest version
   * of current content.
   */
  public boolean isIndexable()
  {
    return isLatestVersion() && isCurrent();
  }

  public ContentEntityObject getEntity()
  {
    return this;
  }

  public PageContext toPageContext()
  {
    return new PageContext(this);
  }

  @Override
  public List<Label> getLabels()
  {
    final List<Label> labels = new ArrayList<>(labellings.size());
    for (final Labelling labelling : labellings)
    {
      labels.add(labelling.getLabel());
    }
    return labels;
  }

  @Override
  public List<Labelling> getLabellings()
  {
    return labellings;
  }

  @Override
  public void addLabelling(final Labelling labelling)
  {
    labellings.add(labelling);
  }

  @Override
  public void removeLabelling(final Labelling labelling)
  {
    labellings.remove(labelling);
  }

  /**
   * Returns the attachments of the content, all their versions included.
   */
  public List<Attachment> getAttachments()
  {
    return attachments;
  }

  public void addAttachment(final Attachment attachment)
  {
    attachments.add(attachment);
  }

  /**
   * Returns the permissions of the given type (such as {@code View}) set on
   * the content, or {@code null} if none are set.
   */
  public ContentPermissionSet getContentPermissionSet(final String type)
  {
    return permissionSets.get(type);
  }

  void setContentPermissionSet(final String type,
      final ContentPermissionSet permissionSet)
  {
    permissionSets.put(type, permissionSet);
  }

  Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Returns a copy with its own lists of labels, attachments, properties and
   * permissions.
   */
  @Override
  public ContentEntityObject clone()
  {
    final ContentEntityObject copy = (ContentEntityObject) super.clone();
    copy.labellings = new ArrayList<>(labellings);
    copy.attachments = new ArrayList<>(attachments);
    copy.properties = new HashMap<>(properties);
    copy.permissionSets = new HashMap<>(permissionSets);
    return copy;
  }
}
