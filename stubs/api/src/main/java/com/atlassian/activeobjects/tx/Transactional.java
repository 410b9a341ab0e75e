/* Stand-in for ActiveObjects's Transactional (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.activeobjects.tx;

public @interface Transactional
{}
