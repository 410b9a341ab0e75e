/* Stand-in for Confluence's GeneralAttachmentCreateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.attachment;

public class GeneralAttachmentCreateEvent
{}
