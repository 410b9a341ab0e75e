/* Stand-in for Confluence's SpaceBlueprint (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.impl;

public class SpaceBlueprint
{}
