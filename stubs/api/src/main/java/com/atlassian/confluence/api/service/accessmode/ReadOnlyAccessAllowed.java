/* Stand-in for Confluence's ReadOnlyAccessAllowed (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.api.service.accessmode;

public @interface ReadOnlyAccessAllowed
{}
