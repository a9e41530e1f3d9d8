/*
 * Turns stored conversation events into the short or long text shown for them, and decides when
 * two neighbouring events may be merged into one recents entry. getEventDescription unpacks a
 * RecentConversation and switches on the event type, passing subtype-specific work to the media,
 * call and control helpers; crowd control events go one level further, to
 * getCrowdControlEventDescription, which compares the local dispatch id with the originator and
 * the crowd owner. Many branches finish by wrapping a base label in the incoming format, with a
 * sender name, or in the outgoing format. All methods are static and the class holds no fields, so
 * calls can come in any order.
 */
package com.motorola.ptt.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.DateUtils;

public class ConversationEventUtils {
    /**
     * Checks whether two events can be grouped to be displayed as a single item in
     * the list of recents.
     *
     * @param first the first event to be compared.
     * @param second the second event to be compared.
     * @return {@code true} if two events can be displayed as a single item.
     */
    public static boolean areEventsGroupable(ConversationEvent first, ConversationEvent second) {
        // The events should both be calls or both be alerts, with the same subtype.
        boolean isSameType = (second.getType() == ConversationEvent.EventType.Call
                || second.getType() == ConversationEvent.EventType.Alert)
                && first.getType() == second.getType();
        // Compared with ==, so the subtype values must be identical; together with isSameType this
        // keeps, for example, a missed private call apart from a missed talkgroup call even when
        // both come from the same sender on the same day.
        boolean isSameSubtype = first.getSubtype() == second.getSubtype();
        /* the events should be either both missed or both not missed. */
        boolean isSameMissedState = first.isMissed() == second.isMissed();
        /* either the events should both have the same originator
            or both have no originator */
        boolean isSameOriginator = (first.getOriginatorAddress() == null && second.getOriginatorAddress() == null)
                || (first.getOriginatorAddress() != null && first.getOriginatorAddress().equals(second.getOriginatorAddress()));
        // The calendar-day test is left to DateUtils.isSameDate on the two raw timestamps, so two
        // missed calls from one sender, one late in the evening and one early the next morning,
        // stay separate entries.
        boolean isMadeInSameDay = DateUtils.isSameDate(first.getTimestamp(),
                second.getTimestamp());
        // All five conditions must hold. isSameType alone already rules out media, control,
        // location and live-location events, because it requires the second event to be a call or
        // an alert and the first to have the very same type.
        return isSameType && isSameSubtype && isSameMissedState
                && isSameOriginator && isMadeInSameDay;
    }

    /**
     * With longText true, single-party calls and alerts drop the outgoing prefix and crowd calls
     * drop the sender prefix, while short text adds them; media, location and control texts come
     * out the same either way, since longText never reaches those branches.
     */
    static public String getEventDescription(Context context, RecentConversation conversation, boolean longText) {
        // Copies each field of the conversation into the private overload, which holds all of the
        // branching.
        return getEventDescription(context,
                conversation.getDirection(),
                conversation.getType(),
                conversation.getSubtype(),
                conversation.isMissed(),
                conversation.getOriginatorAddress(),
                conversation.getOriginatorName(),
                conversation.getControlMessageData(),
                conversation.getCrowdOwnerAddress(),
                conversation.getCrowdOwnerName(),
                conversation.getMedia(), longText);
    }

    /**
     * mSubtype is read according to type: as an ordinal of EventMediaSubtype for Media, as an
     * ordinal of EventCallSubtype for Call, and as a value handed to EventControlSubtype.valueOf
     * for Control. For Media and Call an index outside the enum's range makes values()[...] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String getEventDescription(Context context,
                                             ConversationEvent.EventDirection direction,
                                             ConversationEvent.EventType type,
                                             int mSubtype,
                                             boolean missed,
                                             String originatorAddress,
                                             String originatorName,
                                             String controlMessageData,
                                             String crowdOwnerAddress,
                                             String crowdOwnerName,
                                             RemoteMedia remoteMedia,
                                             boolean longText)
    {
        String eventDescription = null;

        // A non-null crowd owner address marks the event as part of a crowd; only then do incoming
        // media, location and live-location texts get the sender's name in front.
        boolean isCrowd = crowdOwnerAddress != null;

        // A type that matches none of these cases leaves eventDescription null, and that null is
        // returned to the caller.
        switch (type) {
            case Media:
                ConversationEvent.EventMediaSubtype subType = ConversationEvent.EventMediaSubtype.values()[mSubtype];
                eventDescription = getMediaEventDescription(context, direction, subType, isCrowd, originatorAddress,
                        originatorName, remoteMedia);
                break;
            case Call:
                eventDescription = getCallEventDescription(context, originatorAddress, originatorName, missed,
                        direction, ConversationEvent.EventCallSubtype.values()[mSubtype], longText);
                break;
            case Control:
                eventDescription = getControlEventDescription(context, mSubtype, originatorAddress, originatorName,
                        controlMessageData, crowdOwnerAddress, crowdOwnerName);
                break;
            case Location:
                eventDescription = context.getString(R.string.conversation_location);
                // The sender name falls back to the address when the name is null or empty, since
                // TextUtils.isEmpty treats both the same.
                final String fromName = !TextUtils.isEmpty(originatorName) ? originatorName :
                        originatorAddress;

                // Three outcomes: an incoming crowd event gets the sender-prefixed incoming
                // format, an incoming one-to-one event keeps the bare label, and any direction
                // other than Incoming gets the outgoing format.
                if (direction == ConversationEvent.EventDirection.Incoming) {
                    if (isCrowd) {
                        eventDescription = context.getString(
                                R.string.conversation_incoming_notification_format, fromName,
                                eventDescription);
                    }
                } else {
                    eventDescription = context.getString(
                            R.string.conversation_outgoing_notification_format, eventDescription);
                }
                break;
            case LiveLocation:
                eventDescription = context.getString(R.string.conversation_live_location);
                // Same three-way formatting as the Location case, only starting from the
                // live-location label.
                final String name = !TextUtils.isEmpty(originatorName) ? originatorName :
                        originatorAddress;

                if (direction == ConversationEvent.EventDirection.Incoming) {
                    if (isCrowd) {
                        eventDescription = context.getString(
                                R.string.conversation_incoming_notification_format, name,
                                eventDescription);
                    }
                } else {
                    eventDescription = context.getString(
                            R.string.conversation_outgoing_notification_format, eventDescription);
                }
                break;
            case Alert:
                // A missed alert always gets the missed-alert label, whatever its direction or
                // text length; an alert that was not missed is wrapped in the outgoing format only
                // for short text on a non-incoming event.
                if (missed) {
                    eventDescription = context.getString(R.string.conversation_incoming_missed_alert);
                } else {
                    eventDescription = context.getString(R.string.conversation_alert);
                    if (!longText) {
                        if (direction != ConversationEvent.EventDirection.Incoming) {
                            eventDescription = context.getString(
                                    R.string.conversation_outgoing_notification_format, eventDescription);
                        }
                    }
                }
                break;
        }

        return eventDescription;
    }

    private static String getControlEventDescription(Context context,
            int type, String originatorAddress,
            String originatorName, String controlMessageData,
            String crowdOwnerAddress, String crowdOwnerName)
    {
        String eventDescription = null;
        // The raw int is turned into an EventControlSubtype here only to choose a branch; the
        // crowd helper receives the same int and converts it again itself.
        ConversationEvent.EventControlSubtype subtype = ConversationEvent.EventControlSubtype.valueOf(type);
        // The six crowd subtypes share one helper that needs the originator, the owner and the
        // extra message data; talkgroup join and leave need none of these and map to fixed labels.
        // Any other control subtype leaves the result null.
        switch (subtype) {
            case CrowdCallDeleted:
            case CrowdCallAliasChanged:
            case CrowdCallJoined:
            case CrowdCallLeft:
            case CrowdCallUserAdded:
            case CrowdCallUserRemoved:
                eventDescription = getCrowdControlEventDescription(context,
                        type, originatorAddress, originatorName, controlMessageData,
                        crowdOwnerAddress, crowdOwnerName);
                break;
            case TalkgroupLeft: {
                eventDescription = context.getString(R.string.conversation_tg_left);
                break;
            }
            case TalkgroupJoined: {
                eventDescription = context.getString(R.string.conversation_tg_joined);
                break;
            }
        }
        return eventDescription;
    }

    private static String getCrowdControlEventDescription(Context context,
            int type, String originatorAddress,
            String originatorName, String controlMessageData,
            String crowdOwnerAddress, String crowdOwnerName)
    {
        String eventDescription = null;
        // The local dispatch id is the reference point: when it equals the crowd owner address the
        // owner texts are chosen, and when it equals the originator address the second-person
        // texts such as conversation_crowd_added_you are chosen. The id must be non-null, because
        // equals is called on it.
        String selfNumber = MainApp.getInstance().getIpDispatch().getDispatchId();
        // Display names fall back to the matching address when the name is empty, so the from and
        // owner arguments show the address for contacts that have no name.
        String from = TextUtils.isEmpty(originatorName) ? originatorAddress : originatorName;
        String owner = TextUtils.isEmpty(crowdOwnerName) ? crowdOwnerAddress : crowdOwnerName;
        boolean isAuthor = selfNumber.equals(crowdOwnerAddress);
        boolean isUser = selfNumber.equals(originatorAddress);
        ConversationEvent.EventControlSubtype subtype = ConversationEvent.EventControlSubtype.valueOf(type);

        // Subtypes not listed here leave the result null; the only caller in this class passes
        // just the six crowd subtypes.
        switch (subtype) {
            case CrowdCallDeleted:
                if (isAuthor) {
                    // The crowd you own was deleted
                    eventDescription = context.getString(
                            R.string.conversation_crowd_deleted_owner);
                } else {
                    // The crowd owned by someone else was deleted
                    eventDescription = context.getString(
                            R.string.conversation_crowd_deleted, owner);
                }
                break;

            case CrowdCallAliasChanged:
                if (isAuthor) {
                    // You changed the alias to [alias]
                    eventDescription = context.getString(
                            R.string.conversation_crowd_owner_changed_alias,
                            controlMessageData);
                } else {
                    // The owner changed the alias to [alias]
                    eventDescription = context.getString(
                            R.string.conversation_crowd_changed_alias,
                            owner, controlMessageData);
                }
                break;

            // A join event is worded as the creation of the crowd and is keyed on ownership, not
            // on who the originator is.
            case CrowdCallJoined:
                if (isAuthor) {
                    // You created the crowd
                    eventDescription = context.getString(
                            R.string.conversation_crowd_created_owner);
                } else {
                    // The owner created the crowd
                    eventDescription = context.getString(
                            R.string.conversation_crowd_created, owner);
                }
                break;

            case CrowdCallLeft:
                // Only the originator check matters here; whether the local user owns the crowd
                // does not change the text.
                if (isUser) {
                    // You were removed from the crowd
                    eventDescription = context.getString(R.string.conversation_crowd_removed_self);
                } else {
                    // Another user was removed from the crowd
                    eventDescription = context.getString(
                            R.string.conversation_crowd_removed, from);
                }
                break;

            case CrowdCallUserAdded:
                // isUser is tested before isAuthor, so when the local id is both the originator
                // and the crowd owner the text is conversation_crowd_added_you, not the owner
                // variant.
                if (isUser)
                {
                    eventDescription = context.getString(R.string.conversation_crowd_added_you);
                }
                else if (isAuthor) /* the author of the crowd added someone */ {
                    eventDescription = context.getString(R.string.conversation_crowd_owner_added, from);
                } else {
                    eventDescription = context.getString(R.string.conversation_crowd_added, from);
                }
                break;
            // Same precedence as CrowdCallUserAdded: self first, then owner, then the generic
            // removed text, which is the same string CrowdCallLeft uses for other users.
            case CrowdCallUserRemoved:
                if (isUser) {
                    eventDescription = context.getString(R.string.conversation_crowd_removed_you);
                } else if (isAuthor) {
                    eventDescription = context.getString(R.string.conversation_crowd_owner_removed, from);
                } else /* an user removed another user */ {
                    eventDescription = context.getString(R.string.conversation_crowd_removed, from);
                }
                break;
        }

        return eventDescription;
    }

    private static String getCallEventDescription(Context context, String originatorAddress,
                                                  String originatorName, boolean missed, ConversationEvent.EventDirection direction, ConversationEvent.EventCallSubtype mSubtype,
                                                  boolean longText) {
        String eventDescription;
        // Private, FullDuplex and Talkgroup follow one pattern: a missed call gets its missed
        // label whatever the direction, and a call that was not missed is wrapped in the outgoing
        // format only for short text on a non-incoming call. For example, an answered outgoing
        // Talkgroup call in short text becomes the outgoing format around conversation_talkgroup,
        // while the same call in long text is just conversation_talkgroup.
        switch (mSubtype) {
            case Private:
                if (missed) {
                    eventDescription = context.getString(R.string.conversation_incoming_missed_ptt);
                } else {
                    eventDescription = context.getString(R.string.conversation_ptt_call);
                    if (!longText) {
                        if (direction != ConversationEvent.EventDirection.Incoming) {
                            eventDescription = context.getString(
                                    R.string.conversation_outgoing_notification_format, eventDescription);
                        }
                    }
                }
                break;
            case FullDuplex:
                if (missed) {
                    // Missed full-duplex call
                    eventDescription = context.getString(R.string.conversation_incoming_missed_full_duplex);
                } else {
                    eventDescription = context.getString(R.string.conversation_full_duplex);
                    if (!longText) {
                        if (direction != ConversationEvent.EventDirection.Incoming) {
                            eventDescription = context.getString(
                                    R.string.conversation_outgoing_notification_format, eventDescription);
                        }
                    }
                }
                break;
            case Talkgroup:
                if (missed) {
                    eventDescription = context.getString(R.string.conversation_incoming_missed_tg);
                } else {
                    eventDescription = context.getString(R.string.conversation_talkgroup);
                    if (!longText) {
                        if (direction != ConversationEvent.EventDirection.Incoming) {
                            eventDescription = context.getString(
                                    R.string.conversation_outgoing_notification_format, eventDescription);
                        }
                    }
                }
                break;
            // Crowd calls differ: in short text the sender name, falling back to the address, is
            // put in front for incoming calls and for every missed call, whatever its direction.
            case Crowd:
                final String name = (!TextUtils.isEmpty(originatorName)) ? originatorName :
                        originatorAddress;

                // Long text never adds a prefix and only chooses between the missed and the
                // regular crowd-call labels.
                if (longText) {
                    if (missed) {
                        eventDescription = context.getString(
                                R.string.conversation_missed_crowd_call);
                    } else {
                        eventDescription = context.getString(R.string.conversation_crowd_call);
                    }
                } else {
                    // A missed crowd call always uses the incoming format with the sender, even
                    // when direction is not Incoming.
                    if (missed) {
                        eventDescription = context.getString(
                                R.string.conversation_incoming_notification_format, name,
                                context.getString(R.string.conversation_missed_crowd_call));
                    } else {
                        eventDescription = context.getString(R.string.conversation_crowd_call);

                        if (direction == ConversationEvent.EventDirection.Incoming) {
                            eventDescription = context.getString(
                                    R.string.conversation_incoming_notification_format,  name,
                                    eventDescription);
                        } else {
                            eventDescription = context.getString(
                                    R.string.conversation_outgoing_notification_format,
                                    eventDescription);
                        }
                    }
                }
                break;
            // Any other call subtype has no description and yields null.
            default:
                eventDescription = null;
                break;
        }
        return eventDescription;
    }

    private static String getMediaEventDescription(Context context,
                                                   ConversationEvent.EventDirection direction,
                                                   ConversationEvent.EventMediaSubtype mediaSubtype,
                                                   boolean isCrowd,
                                                   String originatorAddress,
                                                   String originatorName,
                                                   RemoteMedia remoteMedia) {
        String eventDescription = null;
        String fromName;

        // The base label depends only on the subtype; direction and crowd membership are applied
        // afterwards, in the same way for every subtype. A subtype not listed here leaves the
        // label null before that formatting step.
        switch (mediaSubtype) {
            case VoiceNote:
                eventDescription = context.getString(R.string.conversation_voice_note);
                break;
            case Image:
                eventDescription = context.getString(R.string.conversation_image);
                break;
            case File:
                eventDescription = context.getString(R.string.conversation_file);
                break;
            case Contact:
                eventDescription = context.getString(R.string.conversation_contact);
                break;
            case TextOnly:
                // Text-only messages show the message itself in double quotes instead of a fixed
                // label, so remoteMedia must be non-null for this subtype; for the text hi the
                // label becomes "hi" with the quotes. No other subtype reads remoteMedia.
                eventDescription = "\"" + remoteMedia.getText() + "\"";
                break;
            case AutoVoiceNotes:
                eventDescription = context.getString(R.string.conversation_recorded_ptt);
                break;
        }

        // Incoming one-to-one media keeps the bare label; incoming crowd media gets the sender in
        // front, so an image from a member with an empty name and address 1001 becomes the
        // incoming format filled with 1001 and the image label.
        if (direction == ConversationEvent.EventDirection.Incoming) {
            if (isCrowd) {
                fromName = !TextUtils.isEmpty(originatorName) ? originatorName :
                        originatorAddress;
                eventDescription = context.getString(
                        R.string.conversation_incoming_notification_format, fromName,
                        eventDescription);
            }
        } else {
            // Every direction other than Incoming, including sent text messages, is wrapped in the
            // outgoing format around the quoted text or the label.
            eventDescription = context.getString(
                    R.string.conversation_outgoing_notification_format, eventDescription);
        }

        return eventDescription;
    }
}
