/* Stand-in for the Atlassian platform's PublicApi (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.annotations;

public @interface PublicApi
{}
