/* Stand-in for Confluence's CreateButtonService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.services;

public class CreateButtonService
{}
