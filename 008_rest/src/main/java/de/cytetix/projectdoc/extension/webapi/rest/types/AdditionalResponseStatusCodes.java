package de.cytetix.projectdoc.extension.webapi.rest.types;

import javax.ws.rs.core.Response;

/**
 * Status not defined in the JAX-RS Response.Status enum, exposed through the StatusType interface
 * so it can be passed wherever a standard status is accepted.
 */
public enum AdditionalResponseStatusCodes implements Response.StatusType
{
    /**
     * The response body contains multi-status XML message.
     */
    MULTI_STATUS(207, Response.Status.Family.SUCCESSFUL, "Multi-Status");

    /**
     * The code of the HTTP status.
     */
    private final int code;

    /**
     * The HTTP status family.
     */
    private final Response.Status.Family family;

    /**
     * The HTTP reason phrase
     */
    private final String reasonPhrase;

    /**
     * Creates the status with its code, family and reason phrase.
     *
     * @param statusCode       the code of the HTTP status.
     * @param statusFamily     the HTTP status family.
     * @param statusPhrase     the HTTP reason phrase.
     */
    private AdditionalResponseStatusCodes(final int statusCode,
                                          final Response.Status.Family statusFamily, final String statusPhrase)
    {
        // The values are fixed per constant and never change after construction, so the getters
        // need no synchronization.
        this.code = statusCode;
        this.family = statusFamily;
        this.reasonPhrase = statusPhrase;
    }

    // ---getter---------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatusCode()
    {
        return code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response.Status.Family getFamily()
    {
        return family;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReasonPhrase()
    {
        return reasonPhrase;
    }
}
