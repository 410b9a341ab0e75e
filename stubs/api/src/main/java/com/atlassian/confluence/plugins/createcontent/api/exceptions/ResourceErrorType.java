/* Stand-in for Confluence's ResourceErrorType (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.exceptions;

/**
 * Why a blueprint page cannot be created.
 */
public enum ResourceErrorType
{
  PARAMETER_MISSING,
  INVALID_SPACE_KEY,
  INVALID_BLUEPRINT,
  PERMISSION_USER_CREATE_PAGE,
  PERMISSION_USER_VIEW_PAGE,
  DUPLICATED_TITLE,
  DUPLICATED_TITLE_INDEX
}
