/* Stand-in for the Atlassian plugin framework's DownloadableResource (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource a plugin serves, such as a web resource file.
 */
public interface DownloadableResource
{
  void streamResource(OutputStream out) throws IOException;
}
