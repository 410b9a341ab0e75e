/* Stand-in for Confluence's CreateBlueprintPageEntity (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.services.model;

public class CreateBlueprintPageEntity
{}
