/* Stand-in for Confluence's GeneralAttachmentUpdateEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.content.attachment;

public class GeneralAttachmentUpdateEvent
{}
