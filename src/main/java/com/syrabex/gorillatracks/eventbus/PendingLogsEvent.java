package com.syrabex.gorillatracks.eventbus;

/**
 * Sticky EventBus event telling the dashboard that daily logs wait to be sent.
 */
public class PendingLogsEvent {
}
