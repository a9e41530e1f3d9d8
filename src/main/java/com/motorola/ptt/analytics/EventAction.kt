/*
 * Serves as a namespace for enums whose constant names AnalyticsWrapper records as "action"
 * values.
 */
package com.motorola.ptt.analytics

/**
 * What the user did in an analytics event.
 */
class EventAction {
    enum class AddToCrowdAction { None, JustAdd, OpenConversation }
    enum class ContactBubbleInteraction { ADDED, OPEN_CONVERSATION, INVITED }
    enum class MediaDetailsEventAction { SHORT, LONG }
}
