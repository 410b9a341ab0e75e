/* Stand-in for Confluence's BlueprintModuleDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.extensions;

public class BlueprintModuleDescriptor
{}
