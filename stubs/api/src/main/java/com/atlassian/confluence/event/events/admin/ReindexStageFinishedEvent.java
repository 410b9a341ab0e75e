/* Stand-in for Confluence's ReindexStageFinishedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.admin;

public class ReindexStageFinishedEvent
{}
