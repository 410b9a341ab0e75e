/* Stand-in for ActiveObjects's ModelVersion (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.external;

public class ModelVersion
{}
