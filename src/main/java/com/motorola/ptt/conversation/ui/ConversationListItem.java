/*
 * Represents one row of the conversation list: a type, a non-empty list of events, a group-head
 * flag, and a Bundle where the adapter saves view state when the row is recycled. The adapter
 * reads the type and the newest event to choose a view, and reads the id for stable item ids.
 */
package com.motorola.ptt.conversation.ui;

import android.os.Bundle;

import com.motorola.ptt.conversation.ConversationEvent;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ConversationListItem {

   /**
    * CONTROL and TIME are resolved by the adapter's own switch. Every other constant needs an
    * entry in the adapter's direction table.
    */
   enum AdapterEventType {
      CONTROL,
      TIME,
      CALL,
      ALERT,
      VOICE_NOTE,
      FULL_DUPLEX,
      TALKGROUP_CALL,
      CROWD,
      LOCATION,
      LIVE_LOCATION,
      IMAGE,
      MESSAGE,
      FILE,
      CONTACT,
      AUTO_VOICE_NOTES
   }

   private final AdapterEventType mType;
   private final boolean mIsGroupHead;

   private final List<ConversationEvent> mConversationEventList;

   /**
    * Created once per item and filled by the adapter when the row's view is recycled.
    */
   private final Bundle mSaveStateBundle = new Bundle();

   private final long mId;

   /**
    * events must be non-empty, because both branches read from it. A TIME item takes the timestamp
    * of the event at index 0 as its id, and any other item takes the id of the last element.
    */
   public ConversationListItem(AdapterEventType type, List<ConversationEvent> events, boolean isGroupHead) {
      mType = type;
      mConversationEventList = events;
      mIsGroupHead = isGroupHead;
      if (type == AdapterEventType.TIME) {
         mId = getNewestConversationEvent().getTimestamp();
      } else {
         ConversationEvent last = events.get(events.size() - 1);
         mId = last.getId();
      }
   }

   public long getId() {
      return mId;
   }

   public int getEventCount() {
      return mConversationEventList.size();
   }

   public AdapterEventType getType() {
      return mType;
   }

   /**
    * Index 0 is treated as the newest event, and getDirection and the adapter rely on this.
    */
   public ConversationEvent getNewestConversationEvent() {
      return mConversationEventList.get(0);
   }

   public Bundle getSaveStateBundle() {
      return mSaveStateBundle;
   }

   public List<ConversationEvent> getEvents() {
      return mConversationEventList;
   }

   public ConversationEvent.EventDirection getDirection() {
      return getNewestConversationEvent().getDirection();
   }

   public boolean isGroupHead() {
      return mIsGroupHead;
   }

   /**
    * An eventId of -1 always returns false without scanning. Otherwise the list is searched from
    * its last element towards index 0.
    */
   public boolean hasEvent(long eventId) {
      if (eventId != -1) {
         for (int i = mConversationEventList.size() - 1; i >= 0; i--) {
            ConversationEvent event = mConversationEventList.get(i);
            if (event.getId() == eventId) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true as soon as one event's media path names a file that exists on disk. Events
    * without media are skipped, and an empty list gives false.
    */
   public boolean hasRecordedPtt() {
      boolean exists = false;
      Iterator<ConversationEvent> iterator = mConversationEventList.iterator();

      while (!exists && iterator.hasNext()) {
         ConversationEvent conversationEvent = iterator.next();
         if (conversationEvent.getMedia() != null) {
            exists = new File(conversationEvent.getMedia().getPath()).exists();
         }
      }
      return exists;
   }

}
