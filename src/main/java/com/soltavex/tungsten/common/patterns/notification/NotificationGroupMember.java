package com.soltavex.tungsten.common.patterns.notification;

/**
 * A member of a notification group. The router keeps no notification groups, so its listeners and
 * notifiers only ever return empty maps of these.
 */
public class NotificationGroupMember
{
}
