/* Stand-in for the Atlassian plugin framework's CharSequenceDownloadableResource (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A resource whose (UTF-8) text is the text of the original resource as changed by
 * {@link #transform(CharSequence)}.
 */
public abstract class CharSequenceDownloadableResource implements DownloadableResource
{
  private final DownloadableResource originalResource;

  protected CharSequenceDownloadableResource(final DownloadableResource originalResource)
  {
    this.originalResource = originalResource;
  }

  protected abstract CharSequence transform(CharSequence originalContent);

  @Override
  public void streamResource(final OutputStream out) throws IOException
  {
    final ByteArrayOutputStream original = new ByteArrayOutputStream();
    originalResource.streamResource(original);
    final CharSequence transformed =
        transform(new String(original.toByteArray(), StandardCharsets.UTF_8));
    out.write(transformed.toString().getBytes(StandardCharsets.UTF_8));
  }
}
