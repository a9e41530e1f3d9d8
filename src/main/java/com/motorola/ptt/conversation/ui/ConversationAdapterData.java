/*
 * Bundles what ConversationAdapter needs for one render: the conversation, an optional crowd, the
 * list items and contacts keyed by address. A non-null crowd makes the adapter look up contacts by
 * each event's originator. The adapter copies the list and the map in setData and reads the
 * conversation and crowd on every bind.
 */
package com.motorola.ptt.conversation.ui;

import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.util.contactLoad.Contact;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConversationAdapterData {

   private final Conversation mConversation;
   private final Crowd mCrowd;
   private final Map<String, Contact> mContactMap;
   private final List<ConversationListItem> mConversationListItems;

   /**
    * A null list or map is replaced by an empty read-only one, so those getters never return null.
    * Non-null collections are kept as given, without copying.
    */
   ConversationAdapterData(Conversation conversation, Crowd crowd, List<ConversationListItem> conversationListItems, Map<String, Contact> contactMap) {
      mConversation = conversation;
      mCrowd = crowd;
      mContactMap = contactMap == null ? Collections.emptyMap() : contactMap;
      mConversationListItems = conversationListItems == null ? Collections.emptyList() : conversationListItems;
   }

   public Conversation getConversation() {
      return mConversation;
   }

   public Crowd getCrowd() {
      return mCrowd;
   }

   public List<ConversationListItem> getConversationListItems() {
      return mConversationListItems;
   }

   public Map<String, Contact> getContactMap() {
      return mContactMap;
   }
}
