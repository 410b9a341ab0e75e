/*
 * Holds one HTTP response as fixed values: its URI, body stream, status code, status text and
 * success flag. Values are set on the nested Builder and frozen by build(). StreamHandler creates
 * a builder with the URI, then adds the in-memory body copy, code and text once a response
 * arrives. It clears the success flag only when the response reports failure. The status checks
 * below use only the stored code, while isSuccessful returns the builder flag, so the two can
 * differ.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import java.io.InputStream;
import java.net.URI;

/**
 * A response with an input stream for the content (the response body).
 */
public class StreamResponse implements RemoteResponse {
  // ********************************* Fields *********************************

  /**
   * The URI this response originated from.
   */
  private final URI uri;

  /**
   * The stream representing the response.
   */
  private final InputStream stream;

  /**
   * The status code.
   */
  private final int statusCode;

  /**
   * True unless the builder got withSuccessful(false); this is not derived from statusCode.
   */
  private final boolean successful;

  /**
   * "n/a" unless a message was given to the builder; passing null stores null.
   */
  private final String statusMessage;

  // ***************************** Initialization *****************************

  /**
   * Initializes this instance from a builder.
   *
   * @param builder the builder.
   */
  private StreamResponse(final Builder builder) {
    // Values are copied when build() runs, so later builder calls do not change this instance,
    // though the stream object itself is shared.
    this.uri = builder.uri;
    this.stream = builder.stream;
    this.statusCode = builder.statusCode;
    this.successful = builder.successful;
    this.statusMessage = builder.statusMessage;
  }

  // ********************************* Classes ********************************

  static final class Builder {
    private URI uri;

    private InputStream stream;

    /**
     * Stays 0 if withCode is never called, which makes isFailed return true.
     */
    private int statusCode;

    private boolean successful = true;

    private String statusMessage = "n/a";

    public Builder withUri(final URI uri) {
      this.uri = uri;
      return this;
    }

    public URI getUri() {
      return uri;
    }

    public Builder withStream(final InputStream stream) {
      this.stream = stream;
      return this;
    }

    public Builder withCode(final int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public Builder withSuccessful(final boolean successful) {
      this.successful = successful;
      return this;
    }

    public Builder withStatusMessage(final String statusMessage) {
      this.statusMessage = statusMessage;
      return this;
    }

    // ********************************* Methods ********************************

    public static Builder create() {
      return new Builder();
    }

    /**
     * Each call yields a new instance, but all of them share the builder's current stream object.
     */
    public StreamResponse build() {
      return new StreamResponse(this);
    }
  }

  // ********************************* Methods ********************************

  @Override
  public URI getUri() {
    return uri;
  }

  /**
   * Returns the input stream of the response.
   *
   * @return the stream.
   */
  public InputStream getInputStream() {
    // The same stream object is returned on every call, so reading it advances the position seen
    // by the next caller.
    return stream;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public boolean isSuccessful() {
    return successful;
  }

  @Override
  public String getStatusMessage() {
    return statusMessage;
  }

  @Override
  public boolean isFailed() {
    // Only 200 to 299 count as not failed, for example 204 gives false and 302 gives true.
    return statusCode < 200 || statusCode > 299;
  }

  @Override
  public boolean isNotFound() {
    return statusCode == 404;
  }

  @Override
  public boolean isNotPermitted() {
    // Both 401 and 403 count here, whereas SerializableResponse checks only 403.
    return statusCode == 403 || statusCode == 401;
  }
}
