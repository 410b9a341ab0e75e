/* Stand-in for Confluence's EditorImagePlaceholder (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

public interface EditorImagePlaceholder
{}
