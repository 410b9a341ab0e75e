/*
 * Names the actor, goal and business value property keys of a user story, all under the prefix
 * projectdoc.doctype.user-story, plus a shared instance built with that identifier.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

/**
 * The specific attributes of a user story document.
 */
public final class UserStoryDoctype extends Doctype
{
  public static final String ACTOR = "projectdoc.doctype.user-story.actor";

  public static final String GOAL = "projectdoc.doctype.user-story.goal";

  public static final String BUSINESS_VALUE =
      "projectdoc.doctype.user-story.business-value";

  public static final UserStoryDoctype INSTANCE = new UserStoryDoctype();

  public UserStoryDoctype()
  {
    super("user-story");
  }
}
