/*
 * Shows a conversation's list items in a RecyclerView, one event view per item. setData copies the
 * items and the contact map out of a ConversationAdapterData and keeps that object for later
 * binds. getItemViewType turns each item into an AdapterViewType ordinal, using its type, the
 * control subtype, or the direction of its newest event. onCreateViewHolder turns that ordinal
 * back into the matching EventView, and onBindViewHolder finds a Contact and passes the data, the
 * item, the contact and the current recording info to the view. setData must be called before any
 * bind, because getContact reads mData without a null check.
 */
package com.motorola.ptt.conversation.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.event.ui.AlertBubbleView;
import com.motorola.ptt.conversation.event.ui.ContactBubbleView;
import com.motorola.ptt.conversation.event.ui.CrowdAliasChangedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdBubbleView;
import com.motorola.ptt.conversation.event.ui.CrowdCallJoinedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdDeletedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserAddedControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserLeftControlView;
import com.motorola.ptt.conversation.event.ui.CrowdUserRemovedControlView;
import com.motorola.ptt.conversation.event.ui.EventView;
import com.motorola.ptt.conversation.event.ui.FileBubbleView;
import com.motorola.ptt.conversation.event.ui.FullDuplexBubbleView;
import com.motorola.ptt.conversation.event.ui.ImageBubbleView;
import com.motorola.ptt.conversation.event.ui.LiveLocationBubbleView;
import com.motorola.ptt.conversation.event.ui.LocationBubbleView;
import com.motorola.ptt.conversation.event.ui.MessageBubbleView;
import com.motorola.ptt.conversation.event.ui.PrivateBubbleView;
import com.motorola.ptt.conversation.event.ui.TalkgroupBubbleView;
import com.motorola.ptt.conversation.event.ui.TalkgroupControlView;
import com.motorola.ptt.conversation.event.ui.TimeSectionView;
import com.motorola.ptt.conversation.event.ui.VoiceNoteBubbleView;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationItemViewHolder> {

   private static final String TAG = "ConversationAdapter";
   /**
    * Maps an item type, then a direction, to a view type, for every item type except CONTROL and
    * TIME, which getItemViewType handles itself. An AdapterEventType with no entry here and no
    * case in that switch makes requireNonNull throw the first time such an item is laid out.
    */
   private static final Map<ConversationListItem.AdapterEventType, Map<EventDirection, AdapterViewType>> sAdapterTypes;

   static {
      Map<ConversationListItem.AdapterEventType, Map<EventDirection, AdapterViewType>> types = new HashMap<>();

      Map<EventDirection, AdapterViewType> callTypes = new HashMap<>();
      callTypes.put(EventDirection.Incoming, AdapterViewType.CALL_INCOMING);
      callTypes.put(EventDirection.Outgoing, AdapterViewType.CALL_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.CALL, callTypes);

      Map<EventDirection, AdapterViewType> pendingTypes = new HashMap<>();
      pendingTypes.put(EventDirection.Incoming, AdapterViewType.ALERT_INCOMING);
      pendingTypes.put(EventDirection.Outgoing, AdapterViewType.ALERT_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.ALERT, pendingTypes);

      Map<EventDirection, AdapterViewType> voiceNoteTypes = new HashMap<>();
      voiceNoteTypes.put(EventDirection.Incoming, AdapterViewType.VOICE_NOTE_INCOMING);
      voiceNoteTypes.put(EventDirection.Outgoing, AdapterViewType.VOICE_NOTE_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.VOICE_NOTE, voiceNoteTypes);

      Map<EventDirection, AdapterViewType> messageTypes = new HashMap<>();
      messageTypes.put(EventDirection.Incoming, AdapterViewType.MESSAGE_INCOMING);
      messageTypes.put(EventDirection.Outgoing, AdapterViewType.MESSAGE_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.MESSAGE, messageTypes);

      Map<EventDirection, AdapterViewType> fullDuplexTypes = new HashMap<>();
      fullDuplexTypes.put(EventDirection.Incoming, AdapterViewType.FULL_DUPLEX_INCOMING);
      fullDuplexTypes.put(EventDirection.Outgoing, AdapterViewType.FULL_DUPLEX_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.FULL_DUPLEX, fullDuplexTypes);

      Map<EventDirection, AdapterViewType> talkgroupTypes = new HashMap<>();
      talkgroupTypes.put(EventDirection.Incoming, AdapterViewType.TALKGROUP_INCOMING);
      talkgroupTypes.put(EventDirection.Outgoing, AdapterViewType.TALKGROUP_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.TALKGROUP_CALL, talkgroupTypes);

      Map<EventDirection, AdapterViewType> crowdTypes = new HashMap<>();
      crowdTypes.put(EventDirection.Incoming, AdapterViewType.CROWD_INCOMING);
      crowdTypes.put(EventDirection.Outgoing, AdapterViewType.CROWD_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.CROWD, crowdTypes);

      Map<EventDirection, AdapterViewType> locationTypes = new HashMap<>();
      locationTypes.put(EventDirection.Incoming, AdapterViewType.LOCATION_INCOMING);
      locationTypes.put(EventDirection.Outgoing, AdapterViewType.LOCATION_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.LOCATION, locationTypes);

      Map<EventDirection, AdapterViewType> liveLocationTypes = new HashMap<>();
      liveLocationTypes.put(EventDirection.Incoming, AdapterViewType.LIVE_LOCATION_INCOMING);
      liveLocationTypes.put(EventDirection.Outgoing, AdapterViewType.LIVE_LOCATION_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.LIVE_LOCATION, liveLocationTypes);

      Map<EventDirection, AdapterViewType> imageTypes = new HashMap<>();
      imageTypes.put(EventDirection.Incoming, AdapterViewType.IMAGE_INCOMING);
      imageTypes.put(EventDirection.Outgoing, AdapterViewType.IMAGE_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.IMAGE, imageTypes);

      Map<EventDirection, AdapterViewType> fileTypes = new HashMap<>();
      fileTypes.put(EventDirection.Incoming, AdapterViewType.FILE_INCOMING);
      fileTypes.put(EventDirection.Outgoing, AdapterViewType.FILE_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.FILE, fileTypes);

      Map<EventDirection, AdapterViewType> contactTypes = new HashMap<>();
      contactTypes.put(EventDirection.Incoming, AdapterViewType.CONTACT_INCOMING);
      contactTypes.put(EventDirection.Outgoing, AdapterViewType.CONTACT_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.CONTACT, contactTypes);

      Map<EventDirection, AdapterViewType> autoVoiceNotesTypes = new HashMap<>();
      autoVoiceNotesTypes.put(EventDirection.Incoming, AdapterViewType.AUTO_VOICE_NOTES_INCOMING);
      autoVoiceNotesTypes.put(EventDirection.Outgoing, AdapterViewType.AUTO_VOICE_NOTES_OUTGOING);
      types.put(ConversationListItem.AdapterEventType.AUTO_VOICE_NOTES, autoVoiceNotesTypes);

      // The table is wrapped read-only because it is static and shared by every adapter instance
      // once the class is initialised.
      sAdapterTypes = Collections.unmodifiableMap(types);
   }

   /**
    * RecyclerView carries these constants as plain ints: getItemViewType returns ordinal() and
    * onCreateViewHolder decodes it with values(). Both sides use the same enum, so the order of
    * the constants can change freely, but any new constant needs a case in onCreateViewHolder.
    */
   private enum AdapterViewType {
      CALL_INCOMING,
      CALL_OUTGOING,
      ALERT_INCOMING,
      ALERT_OUTGOING,
      VOICE_NOTE_INCOMING,
      VOICE_NOTE_OUTGOING,
      FULL_DUPLEX_INCOMING,
      FULL_DUPLEX_OUTGOING,
      TALKGROUP_INCOMING,
      TALKGROUP_OUTGOING,
      TALKGROUP_CONTROL,
      CROWD_INCOMING,
      CROWD_OUTGOING,
      LOCATION_INCOMING,
      LOCATION_OUTGOING,
      LIVE_LOCATION_INCOMING,
      LIVE_LOCATION_OUTGOING,
      IMAGE_INCOMING,
      IMAGE_OUTGOING,
      FILE_INCOMING,
      FILE_OUTGOING,
      CONTACT_INCOMING,
      CONTACT_OUTGOING,
      MESSAGE_INCOMING,
      MESSAGE_OUTGOING,
      CROWD_DELETED_CONTROL,
      CROWD_ALIAS_CHANGED_CONTROL,
      CROWD_USER_ADDED_CONTROL,
      CROWD_USER_REMOVED_CONTROL,
      CROWD_USER_LEFT_CONTROL,
      CROWD_JOINED_CONTROL,
      TIME_SECTION,
      AUTO_VOICE_NOTES_INCOMING,
      AUTO_VOICE_NOTES_OUTGOING
   }

   /**
    * Passed unchanged to every bound view, and stays null until setRecordingInfo is called.
    */
   private RecordingInfo mRecordingInfo = null;

   /**
    * The adapter's own copy of the items. Every position RecyclerView passes in indexes into this
    * list, so it must only change together with a notify call, as setData does.
    */
   private final List<ConversationListItem> mConversationListItems = new ArrayList<>();
   /**
    * Contacts keyed by address, filled by setData and read by getContact.
    */
   private final Map<String, Contact> mContactMap = new HashMap<>();

   /**
    * The object given to the last setData call. It stays null before that call, and both
    * getContact and every view bind depend on it.
    */
   private ConversationAdapterData mData;

   /**
    * The id comes from ConversationListItem: the newest event's timestamp for TIME items, and the
    * id of the last event in the item's list for all others.
    */
   @Override
   public long getItemId(int position) {
      return mConversationListItems.get(position).getId();
   }

   @Override
   public ConversationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      EventView eventView;
      // viewType is an ordinal produced by getItemViewType. A value outside the enum, such as -1,
      // throws ArrayIndexOutOfBoundsException here, before the switch is reached.
      AdapterViewType type = AdapterViewType.values()[viewType];
      switch (type) {
         case CALL_INCOMING:
         case CALL_OUTGOING: {
            // The boolean tells the view it is an outgoing bubble. Each paired case below passes
            // true only for its own OUTGOING constant, so CALL_INCOMING gives false and
            // CALL_OUTGOING gives true.
            eventView = new PrivateBubbleView(parent.getContext(), (type == AdapterViewType.CALL_OUTGOING));
            break;
         }
         case ALERT_INCOMING:
         case ALERT_OUTGOING: {
            eventView = new AlertBubbleView(parent.getContext(), (type == AdapterViewType.ALERT_OUTGOING));
            break;
         }
         case VOICE_NOTE_INCOMING:
         case VOICE_NOTE_OUTGOING:
         // Automatic voice notes use the same view class as ordinary ones, and either outgoing
         // kind sets the outgoing flag.
         case AUTO_VOICE_NOTES_INCOMING:
         case AUTO_VOICE_NOTES_OUTGOING: {
            eventView = new VoiceNoteBubbleView(parent.getContext(), (type == AdapterViewType.VOICE_NOTE_OUTGOING || type == AdapterViewType.AUTO_VOICE_NOTES_OUTGOING));
            break;
         }
         case MESSAGE_INCOMING:
         case MESSAGE_OUTGOING: {
            eventView = new MessageBubbleView(parent.getContext(), (type == AdapterViewType.MESSAGE_OUTGOING));
            break;
         }
         case FULL_DUPLEX_INCOMING:
         case FULL_DUPLEX_OUTGOING: {
            eventView = new FullDuplexBubbleView(parent.getContext(), (type == AdapterViewType.FULL_DUPLEX_OUTGOING));
            break;
         }
         case TALKGROUP_INCOMING:
         case TALKGROUP_OUTGOING: {
            eventView = new TalkgroupBubbleView(parent.getContext(), (type == AdapterViewType.TALKGROUP_OUTGOING));
            break;
         }
         // Control views and the time section are built without a direction flag.
         case TALKGROUP_CONTROL: {
            eventView = new TalkgroupControlView(parent.getContext());
            break;
         }
         case CROWD_INCOMING:
         case CROWD_OUTGOING: {
            eventView = new CrowdBubbleView(parent.getContext(), (type == AdapterViewType.CROWD_OUTGOING));
            break;
         }
         case LOCATION_INCOMING:
         case LOCATION_OUTGOING: {
            eventView = new LocationBubbleView(parent.getContext(), (type == AdapterViewType.LOCATION_OUTGOING));
            break;
         }
         case LIVE_LOCATION_INCOMING:
         case LIVE_LOCATION_OUTGOING: {
            eventView = new LiveLocationBubbleView(parent.getContext(), (type == AdapterViewType.LIVE_LOCATION_OUTGOING));
            break;
         }
         case IMAGE_INCOMING:
         case IMAGE_OUTGOING: {
            eventView = new ImageBubbleView(parent.getContext(), (type == AdapterViewType.IMAGE_OUTGOING));
            break;
         }
         case FILE_INCOMING:
         case FILE_OUTGOING: {
            eventView = new FileBubbleView(parent.getContext(), (type == AdapterViewType.FILE_OUTGOING));
            break;
         }
         case CONTACT_INCOMING:
         case CONTACT_OUTGOING: {
            eventView = new ContactBubbleView(parent.getContext(), (type == AdapterViewType.CONTACT_OUTGOING));
            break;
         }
         case CROWD_DELETED_CONTROL: {
            eventView = new CrowdDeletedControlView(parent.getContext());
            break;
         }
         case CROWD_ALIAS_CHANGED_CONTROL: {
            eventView = new CrowdAliasChangedControlView(parent.getContext());
            break;
         }
         case CROWD_USER_ADDED_CONTROL: {
            eventView = new CrowdUserAddedControlView(parent.getContext());
            break;
         }
         case CROWD_USER_REMOVED_CONTROL: {
            eventView = new CrowdUserRemovedControlView(parent.getContext());
            break;
         }
         case CROWD_USER_LEFT_CONTROL: {
            eventView = new CrowdUserLeftControlView(parent.getContext());
            break;
         }
         case CROWD_JOINED_CONTROL: {
            eventView = new CrowdCallJoinedControlView(parent.getContext());
            break;
         }
         case TIME_SECTION: {
            eventView = new TimeSectionView(parent.getContext());
            break;
         }
         // Every constant in AdapterViewType has a case above, so this is reached only if a
         // constant is added without a case here.
         default: {
            OLog.e(TAG, "Unsupported view type.");
            throw new IllegalArgumentException("Unsupported view type:" + viewType);
         }
      }

      // The holder casts its view to EventView, which every branch above provides.
      return new ConversationItemViewHolder(eventView);
   }

   @Override
   public void onBindViewHolder(ConversationItemViewHolder holder, int position) {
      // Binding reads the same list that getItemViewType used, so the view built for this position
      // matches the item.
      ConversationListItem item = mConversationListItems.get(position);
      Contact contact = getContact(item);
      // The view gets the shared adapter data along with the item, so it can read the conversation
      // or crowd itself. mRecordingInfo may be null.
      holder.eventView.bind(mData, item, contact, mRecordingInfo);
   }

   /**
    * Chooses the address whose contact is shown. In a crowd (getCrowd non-null) it is the
    * originator of the item's newest event. Otherwise, outgoing items use the local dispatch id
    * from MainApp and incoming items use the conversation's address. For example, an incoming
    * message in a one-to-one conversation shows the contact stored under the conversation's
    * address.
    */
   private Contact getContact(ConversationListItem item) {
      String address;
      if (mData.getCrowd() != null) {
         address = item.getNewestConversationEvent().getOriginatorAddress();
      } else {
         if (item.getDirection() == EventDirection.Outgoing) {
            address = MainApp.getInstance().getIpDispatch().getDispatchId();
         } else {
            address = mData.getConversation().getAddress();
         }
      }

      // When the map has no entry, a new Contact is built from the address alone, so the view
      // always receives a non-null Contact.
      return mContactMap.get(address) != null ? mContactMap.get(address) : new Contact(address);
   }

   @Override
   public void onViewRecycled(ConversationItemViewHolder holder) {
      super.onViewRecycled(holder);
      // The holder may have no adapter position, for example after its item was removed or the
      // data set changed. Nothing is saved then, because there is no item to hold the state.
      int position = holder.getAdapterPosition();
      if (position != RecyclerView.NO_POSITION) {
         ConversationListItem item = mConversationListItems.get(position);
         // The state goes into the item's own Bundle, so it lasts only as long as that item
         // object. Items that a later setData replaces start with empty bundles.
         holder.eventView.onSaveInstanceState(item.getSaveStateBundle());
      }
   }

   @Override
   public int getItemViewType(int position) {
      ConversationListItem item = mConversationListItems.get(position);
      AdapterViewType type = null;
      switch (item.getType()) {
         case CONTROL: {
            // The subtype string must match an EventControlSubtype constant name exactly;
            // Enum.valueOf throws for any other string.
            EventControlSubtype subtype = EventControlSubtype.valueOf(item.getNewestConversationEvent().getSubtype());
            if (subtype != null) {
               switch (subtype) {
                  // Joining and leaving a talkgroup share one control view.
                  case TalkgroupJoined:
                  case TalkgroupLeft: {
                     type = AdapterViewType.TALKGROUP_CONTROL;
                     break;
                  }
                  case CrowdCallDeleted: {
                     type = AdapterViewType.CROWD_DELETED_CONTROL;
                     break;
                  }
                  case CrowdCallAliasChanged: {
                     type = AdapterViewType.CROWD_ALIAS_CHANGED_CONTROL;
                     break;
                  }
                  case CrowdCallUserAdded: {
                     type = AdapterViewType.CROWD_USER_ADDED_CONTROL;
                     break;
                  }
                  case CrowdCallUserRemoved: {
                     type = AdapterViewType.CROWD_USER_REMOVED_CONTROL;
                     break;
                  }
                  case CrowdCallLeft: {
                     type = AdapterViewType.CROWD_USER_LEFT_CONTROL;
                     break;
                  }
                  case CrowdCallJoined: {
                     type = AdapterViewType.CROWD_JOINED_CONTROL;
                     break;
                  }
                  // Any other control subtype leaves type null here and falls back to the
                  // talkgroup control view below.
                  default: {
                     type = null;
                     break;
                  }
               }
            }
            // So every CONTROL item gets a view type; a subtype not listed above is drawn by
            // TalkgroupControlView.
            if (type == null) {
               type = AdapterViewType.TALKGROUP_CONTROL;
            }
            break;
         }
         case TIME: {
            type = AdapterViewType.TIME_SECTION;
            break;
         }
         default: {
            // For content items the newest event's direction picks the view. For example, an IMAGE
            // item whose newest event is Outgoing gives IMAGE_OUTGOING, and the ordinal of that
            // constant is returned.
            Map<EventDirection, AdapterViewType> directionMap = sAdapterTypes.get(item.getType());
            // Fails with NullPointerException for an item type missing from sAdapterTypes.
            Objects.requireNonNull(directionMap);
            type = directionMap.get(item.getNewestConversationEvent().getDirection());
            break;
         }
      }

      // A direction with no entry in the inner map leaves type null and returns -1, which
      // onCreateViewHolder cannot decode.
      return type != null ? type.ordinal() : -1;
   }

   @Override
   public int getItemCount() {
      return mConversationListItems.size();
   }

   /**
    * Copies the items and contacts into the adapter's own collections, so later changes to the
    * lists inside data show up only after another setData call. mData is assigned first because
    * the copies are read from it.
    */
   public void setData(ConversationAdapterData data) {
      mData = data;
      mConversationListItems.clear();
      mConversationListItems.addAll(mData.getConversationListItems());
      mContactMap.clear();
      mContactMap.putAll(mData.getContactMap());
      // Every row is rebound, since the adapter cannot tell which items changed.
      notifyDataSetChanged();
   }

   /**
    * All rows are rebound so every view receives the new recording info, even though most items
    * may not use it.
    */
   public void setRecordingInfo(RecordingInfo info) {
      mRecordingInfo = info;
      notifyDataSetChanged();
   }

   /**
    * The position indexes the copied list; a value out of range throws IndexOutOfBoundsException.
    */
   public ConversationListItem getConversationItem(int position) {
      return mConversationListItems.get(position);
   }
}
