/* Stand-in for the Atlassian platform's ContainerManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.spring.container;

public class ContainerManager
{}
