/* Stand-in for Confluence's CreateBlueprintPageRestEntity (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

public class CreateBlueprintPageRestEntity
{}
