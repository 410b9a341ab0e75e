/* Stand-in for Confluence's SpaceContentEntityObject (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

public class SpaceContentEntityObject
{}
