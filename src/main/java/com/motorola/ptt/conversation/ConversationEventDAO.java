/*
 * Reads and writes conversation events through the app's content provider, turning them to and
 * from ContentValues and cursor rows. Writes go through addEvent, which inserts the event row,
 * stamps its conversation with the event's timestamp and can add per-recipient statuses. The
 * addMedia, addLocation and addLiveLocation variants first insert the attached content and store
 * its id on the event. Reads use three column lists whose paired enums give each column's
 * position, and getCompleteEvent rebuilds an event with its location, media, live location and
 * status rows from the events view. Deletes remove event rows before their attached content, and a
 * group of live-location queries filters that view by session number and originator.
 */
package com.motorola.ptt.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.entry.LiveLocationEntry;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.util.PttUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConversationEventDAO {

	/**
	 * Column order is fixed: EventProjectionIndexes reads each column by its position here, and
	 * the first fifteen entries of COMPLETE_EVENT_PROJECTION repeat this list in the same order,
	 * so getEvent can parse rows of either projection. Adding or reordering a column means
	 * changing the enum to match.
	 */
	public static final String[] EVENT_PROJECTION = new String[] {
			"_id",
			"timestamp",
			"duration",
			"direction",
			"missed",
			"is_new",
			"type",
			"subtype",
			"originator_address",
			"control_message_data",
			"conversation_id",
			"location_id",
			"media_id",
			"live_location_id",
			"number_of_streamed" };

	/**
	 * Log tag for failed queries and failed batch updates.
	 */
	private String TAG = ConversationEventDAO.class.getSimpleName();

	/**
	 * Each constant's ordinal is the index of the same-named column in EVENT_PROJECTION; for
	 * example Type.ordinal() is 6, the position of "type".
	 */
	private enum EventProjectionIndexes {
		Id,
		Timestamp,
		Duration,
		Direction,
		Missed,
		IsNew,
		Type,
		Subtype,
		OriginatorAddress,
		ControlMessageData,
		ConversationId,
		LocationId,
		MediaId,
		LiveLocationId,
		NumberOfStreamed
	}

	/**
	 * Columns read from the new-events URI; NewEventsProjectionIndexes must follow this order,
	 * with MediaRemoteId standing for "remote_id".
	 */
	private static final String[] NEW_EVENTS_PROJECTION = new String[] {
			"_id",
			"address",
			"originator_address",
			"type",
			"subtype",
			"timestamp",
			"missed",
			"control_message_data",
			"conversation_id",
			"crowd_id",
			"media_id",
			"remote_id",
			"text",
			"path"
	};

	private enum NewEventsProjectionIndexes {
		Id,
		Address,
		OriginatorAddress,
		Type,
		Subtype,
		Timestamp,
		Missed,
		ControlMessageData,
		ConversationId,
		CrowdId,
		MediaId,
		MediaRemoteId,
		Text,
		Path
	}

	/**
	 * Superset of EVENT_PROJECTION used with the events view, adding location, media, status and
	 * live location columns; getCompleteEvent reads several consecutive rows for one event when it
	 * has several statuses.
	 */
	private static final String[] COMPLETE_EVENT_PROJECTION = new String[] {
			"_id",
			"timestamp",
			"duration",
			"direction",
			"missed",
			"is_new",
			"type",
			"subtype",
			"originator_address",
			"control_message_data",
			"conversation_id",
			"location_id",
			"media_id",
			"live_location_id",
			"number_of_streamed",
			"location_remote_id",
			"latitude",
			"longitude",
			"media_remote_id",
			"text",
			"path",
			"name",
			"size",
			"thumbnail_path",
			"status_id",
			"status_address",
			"status",
			"status_timestamp",
			"live_location_latitude",
			"live_location_longitude",
			"session_number",
			"live_location_duration",
			"last_updated"
	};

	/**
	 * Ordinals index COMPLETE_EVENT_PROJECTION; the first fifteen constants line up with
	 * EventProjectionIndexes, so LocationRemoteId is 15 and LastUpdated is 32.
	 */
	private enum CompleteEventsProjectionIndexes {
		Id,
		Timestamp,
		Duration,
		Direction,
		Missed,
		IsNew,
		Type,
		Subtype,
		OriginatorAddress,
		ControlMessageData,
		ConversationId,
		LocationId,
		MediaId,
		LiveLocationId,
		NumberOfStreamed,
		LocationRemoteId,
		Latitude,
		Longitude,
		MediaRemoteId,
		Text,
		Path,
		Name,
		Size,
		ThumbnailPath,
		StatusId,
		StatusAddress,
		Status,
		StatusTimestamp,
		LiveLocationLatitude,
		LiveLocationLongitude,
		SessionNumber,
		LiveLocationDuration,
		LastUpdated
	}

	/**
	 * Looks up the conversation for the address with true as getConversation's last argument and
	 * forwards the status to the main overload; addMedia, addLocation and addLiveLocation go
	 * through here.
	 */
	private boolean addEvent(Context context, String address,
							 ConversationEvent event, EventStatus.Status eventStatus) {
		ConversationDAO conversationDAO = new ConversationDAO();
		Conversation conversation = conversationDAO.getConversation(context, address, true);

		return addEvent(context, conversation, event, eventStatus);
	}

	/**
	 * Same lookup as the private overload but passes a null status, so no EventStatus rows are
	 * written.
	 */
	public boolean addEvent(Context context, String address,
			ConversationEvent event) {
		ConversationDAO conversationDAO = new ConversationDAO();
		Conversation conversation = conversationDAO.getConversation(context, address, true);

		return addEvent(context, conversation, event, null);
	}

	/**
	 * Steps run in order and stop at the first failure: insert the event row, take its id from the
	 * returned URI, copy the event timestamp onto the conversation and save it, then add statuses
	 * if a status was given. A false result does not undo steps already done, so the inserted row
	 * remains even when a later step fails.
	 */
	public boolean addEvent(Context context, Conversation conversation,
			ConversationEvent event, EventStatus.Status eventStatus) {

		// The conversation id must be set before getContentValues runs, since that copies it into
		// the insert.
		event.setConversationId(conversation.getId());
		ContentResolver contentResolver = context.getContentResolver();

		Uri uri = contentResolver.insert(
				NdmContract.CONVERSATION_EVENTS_URI, getContentValues(event));
		boolean result = uri != null;

		if (result) {
			long id = ContentUris.parseId(uri);
			// An id of zero or less parsed from the URI counts as a failed insert.
			result = id > 0;

			if (result) {
				// Storing the id here lets addEventStatus tie each status to this row.
				event.setId(id);
				conversation.setLastEventTimestamp(event.getTimestamp());
				ConversationDAO conversationDAO = new ConversationDAO();
				result = conversationDAO.updateConversation(context, conversation);
				if(result && eventStatus != null) {
					result = addEventStatus(context, event, conversation.getAddress(), eventStatus);
				}

			}
		}

		return result;
	}

	/**
	 * Builds one status per recipient with the given value and timestamp 0, stores them on the
	 * event and saves them through EventStatusDAO. For a crowd address on an event that is not
	 * incoming, each crowd member other than this device's dispatch id gets an entry; a crowd of
	 * A, B and the local user yields entries for A and B. Any other case gets a single entry keyed
	 * by the conversation address.
	 */
	private boolean addEventStatus(Context context, ConversationEvent event, String conversationAddress, EventStatus.Status status) {
		HashMap<String, EventStatus> statusMap = new HashMap<>();
		long id = event.getId();
		if (PttUtils.isValidCrowdAddress(conversationAddress) && event.getDirection() != ConversationEvent.EventDirection.Incoming) {
			// The crowd is loaded with the application context rather than the context passed in.
			Crowd crowd = new CrowdDAO().getCrowd(MainApp.getInstance().getApplicationContext(), conversationAddress, true);
			String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
			for(CrowdMember member: crowd.getCrowdMembers()){
				String address = member.getAddress();
				if(!myAddress.equals(address)) {
					statusMap.put(address, new EventStatus(id, address, status, 0L));
				}
			}
		} else {
			statusMap.put(conversationAddress, new EventStatus(id, conversationAddress, status, 0L));
		}
		event.setEventStatusMap(statusMap);
		EventStatusDAO eventStatusDAO = new EventStatusDAO();
		return eventStatusDAO.addStatus(context, event);
	}

	/**
	 * Writes every mapped column onto the row with the event's id; true only when the provider
	 * reports exactly one changed row, so a missing row gives false.
	 */
	public boolean updateEvent(Context context, ConversationEvent event) {
		Uri uri = ContentUris.withAppendedId(
				NdmContract.CONVERSATION_EVENTS_URI, event.getId());
		ContentResolver contentResolver = context.getContentResolver();
		int result = contentResolver
				.update(uri, getContentValues(event), null, null);
		return result == 1;
	}

	/**
	 * Content cleanup runs only when exactly one row was deleted, because && skips
	 * deleteEventContent otherwise.
	 */
	public boolean deleteEvent(Context context, ConversationEvent event) {
		Uri uri = ContentUris.withAppendedId(
				NdmContract.CONVERSATION_EVENTS_URI, event.getId());
		ContentResolver contentResolver = context.getContentResolver();
		int result = contentResolver.delete(uri, null, null);
		return (result == 1) && deleteEventContent(context, event);
	}

	/**
	 * Deletes all given rows in one provider batch, then removes each event's content, and returns
	 * true only if every batch result reports exactly one row. Content removal results do not
	 * affect the return value, and an empty list gives true.
	 */
	public boolean deleteEvents(Context context, List<ConversationEvent> events) throws RemoteException, OperationApplicationException {
		boolean result;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		Uri uri = NdmContract.CONVERSATION_EVENTS_URI;

		for (ConversationEvent event : events) {
			ContentProviderOperation op =
					ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri,event.getId())).build();
			ops.add(op);

		}

		ContentProviderResult[] resultBatch = context.getContentResolver().applyBatch(
				"com.motorola.ptt.data.v2.com.motorola.mototalk",ops);
		// Content is removed only after its events, so no reload finds an event without it. Batch
		// exceptions reach the caller, and the content then stays.
		for (ConversationEvent event : events) {
			deleteEventContent(context, event);
		}

		result = true;
		// The loop stops at the first count that is not 1; for counts 1, 0, 1 it ends after the
		// second result with false.
		for(int i=0;i<resultBatch.length && result;i++) {
			if(resultBatch[i].count == 1) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Removes only one kind of content, checked in the order media, location, live location; ids
	 * below zero mean no content, and an event with none returns true.
	 */
	private boolean deleteEventContent(Context context, ConversationEvent event) {
		boolean result = true;
		if (event.getMediaId() >= 0) {
			MediaDAO mediaDAO = new MediaDAO();
			result = mediaDAO.deleteMediaContent(context, event.getMediaId());
		} else if (event.getLocationId() >= 0) {
			LocationDAO locationDAO = new LocationDAO();
			result = locationDAO.deleteLocation(context, event.getLocationId());
		} else if (event.getLiveLocationId() >= 0) {
			LiveLocationDao liveLocationDao = new LiveLocationDao();
			result = liveLocationDao.deleteLiveLocation(event.getLiveLocation(), context, event);
		}

		return result;
	}

	/**
	 * Marks every event of the conversation as not new in a single update; the conversation id
	 * travels on the URI as a query parameter rather than in a selection, so the provider does the
	 * filtering.
	 */
	public void clearNewEvents(Context context,
			Conversation conversation) {
		Uri uri = NdmContract.CONVERSATION_EVENTS_URI
				.buildUpon()
				.appendQueryParameter(
						"conversation_id",
						String.valueOf(conversation.getId())).build();
		ContentValues cv = new ContentValues();
		cv.put("is_new", false);
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, cv, null, null);
	}

	/**
	 * Does nothing when getConversation returns null for the address.
	 */
	public void clearNewEvents(Context context,
			String address) {
		ConversationDAO conversationDAO = new ConversationDAO();
		Conversation conversation = conversationDAO.getConversation(context, address, false);
		if (conversation != null) {
			clearNewEvents(context, conversation);
		}
	}

	/**
	 * Returns the open view cursor, which the caller must close. Positions are compared with _id:
	 * both set gives an inclusive range, so 10 and 20 become _id BETWEEN 10 AND 20; only
	 * firstPosition gives _id >= firstPosition; a firstPosition of -1 applies no _id filter and
	 * endPosition is ignored. Read rows with getCompleteEvent, which can consume several rows per
	 * event.
	 */
	public Cursor getCompleteEventsCursor(Context context, long conversationId, long firstPosition, long endPosition) {
		Uri uri = NdmContract.CONVERSATION_EVENTS_VIEW_URI
				.buildUpon()
				.appendQueryParameter(
						"conversation_id",
						String.valueOf(conversationId)).build();

		String selectionClause = null;
		if(firstPosition > -1 && endPosition > -1) {
			selectionClause = "_id"
					+ " BETWEEN "
					+ firstPosition + " AND " + endPosition;
		} else if (firstPosition > -1) {
			selectionClause = "_id" + " >= " + firstPosition;
		}

		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(uri, COMPLETE_EVENT_PROJECTION,
				selectionClause, null, null);
	}

	/**
	 * Collects call events that have media and are at least oldestThan milliseconds old. A
	 * negative age is clamped to 0, making the cutoff now; with now at 1,000,000 and oldestThan
	 * 60,000 the clause becomes timestamp <= 940000. A failed query is logged and gives an empty
	 * list.
	 */
	public List<ConversationEvent> getEventsOlderThan(Context context, long oldestThan) {
		List<ConversationEvent> events = null;
		long timestamp = System.currentTimeMillis() - Math.max(0, oldestThan);
		String selectionClause = "type = " + ConversationEvent.EventType.Call.ordinal()
				+ " AND timestamp <= " + timestamp + " AND media_id IS NOT NULL";

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					NdmContract.CONVERSATION_EVENTS_VIEW_URI, COMPLETE_EVENT_PROJECTION,
					selectionClause, null, null);
		} catch (Exception e) {
			String message = "Error retrieving cursor:\n" + e.getMessage();
			OLog.e(TAG, message);
		}

		if(cursor != null) {
			// The row count only sizes the list, since getCompleteEvent can consume several rows
			// for one event.
			events = new ArrayList<ConversationEvent>(cursor.getCount());
			try {
				while (cursor.moveToNext()) {
					events.add(getCompleteEvent(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		return events == null ? Collections.<ConversationEvent>emptyList() : events;
	}

	/**
	 * Selects all events with event status == Pending.
	 * @param context
	 * @return List of events
	 */
	public List<ConversationEvent> getAllPendingEvents(Context context) {
		// The status filter is passed as a query parameter holding the ordinal of Pending, leaving
		// the selection to the provider.
		Uri uri = NdmContract.CONVERSATION_EVENTS_VIEW_URI
				.buildUpon()
				.appendQueryParameter(
						"event_status",
						String.valueOf(EventStatus.Status.Pending.ordinal()))
				.build();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, COMPLETE_EVENT_PROJECTION, null, null, null);

		List<ConversationEvent> events = null;

		if (cursor != null) {
			events = new ArrayList<ConversationEvent>(cursor.getCount());
			try {
				while (cursor.moveToNext()) {
					events.add(getCompleteEvent(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		return events == null ? Collections.<ConversationEvent>emptyList() : events;
	}

	/**
	 * Reads every row of the new-events URI into NewEvent objects; a null cursor gives an empty
	 * list.
	 */
	public List<NewEvent> getNewEvents(Context context) {
		List<NewEvent> newEvents = null;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(NdmContract.NEW_EVENTS_URI,
				NEW_EVENTS_PROJECTION, null,
				null, null);

		if (cursor != null) {
			newEvents = new ArrayList<NewEvent>(cursor.getCount());
			try {
				while (cursor.moveToNext()) {
					newEvents.add(getNewEvent(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		return newEvents == null ? Collections.<NewEvent>emptyList() : newEvents;
	}

	/**
	 * Starts from getEvent, which reads only the first fifteen columns, then attaches each content
	 * object whose id is not -1 and fills it from the view's extra columns. Media size is set only
	 * when its column is not null.
	 */
	public ConversationEvent getCompleteEvent(Cursor cursor) {
		ConversationEvent event = getEvent(cursor);
		long locationId = event.getLocationId();
		if (locationId != -1) {
			LocationInfo location = new LocationInfo();
			location.setId(locationId);
			location.setRemoteId(cursor
					.getString(CompleteEventsProjectionIndexes.LocationRemoteId
							.ordinal()));
			location.setCoordinates(
					cursor.getDouble(CompleteEventsProjectionIndexes.Latitude
							.ordinal()), cursor
							.getDouble(CompleteEventsProjectionIndexes.Longitude
									.ordinal()));

			event.setLocation(location);
		}

		long mediaId = event.getMediaId();
		if (mediaId != -1) {
			RemoteMedia media = new RemoteMedia();
			media.setId(mediaId);
			media.setRemoteId(cursor
					.getString(CompleteEventsProjectionIndexes.MediaRemoteId
							.ordinal()));
			media.setText(cursor
					.getString(CompleteEventsProjectionIndexes.Text.ordinal()));
			media.setPath(cursor
					.getString(CompleteEventsProjectionIndexes.Path.ordinal()));
			media.setName(cursor
					.getString(CompleteEventsProjectionIndexes.Name.ordinal()));
			if (!cursor
					.isNull(CompleteEventsProjectionIndexes.Size.ordinal())) {
				media.setSize(cursor
						.getLong(CompleteEventsProjectionIndexes.Size
								.ordinal()));
			}
			media.setThumbnailPath(cursor
					.getString(CompleteEventsProjectionIndexes.ThumbnailPath
							.ordinal()));

			event.setMedia(media);
		}

		long liveLocationId = event.getLiveLocationId();
		if(liveLocationId != -1) {
			LiveLocation liveLocation = new LiveLocation(
					cursor.getDouble(CompleteEventsProjectionIndexes.LiveLocationLatitude.ordinal()),
					cursor.getDouble(CompleteEventsProjectionIndexes.LiveLocationLongitude.ordinal()),
					cursor.getLong(CompleteEventsProjectionIndexes.LastUpdated.ordinal()),
					cursor.getInt(CompleteEventsProjectionIndexes.LiveLocationDuration.ordinal()),
					cursor.getString(CompleteEventsProjectionIndexes.SessionNumber.ordinal()));
			liveLocation.setLiveLocationId(liveLocationId);
			event.setLiveLocation(liveLocation);
		}

		// A null status id means the row carries no status, so no status map is set and the cursor
		// is not moved.
		if(!cursor.isNull(CompleteEventsProjectionIndexes.StatusId.ordinal())) {
			long eventStatusId = cursor.getLong(CompleteEventsProjectionIndexes.StatusId.ordinal());
			HashMap<String, EventStatus> eventStatusMap = new HashMap<>();
			long eventId = event.getId();
			// One row per status: gather all rows of this event, then step back to its last row
			do {
				EventStatus eventStatus = new EventStatus();
				eventStatus.setId(eventStatusId);
				eventStatus.setConversationEventId(eventId);
				eventStatus.setAddress(cursor.getString(CompleteEventsProjectionIndexes.StatusAddress.ordinal()));
				// The stored integer indexes EventStatus.Status.values(), so that enum's order
				// must stay as stored.
				eventStatus.setStatus(EventStatus.Status.values()[cursor.getInt(CompleteEventsProjectionIndexes.Status.ordinal())]);
				eventStatus.setTimestamp(cursor.getLong(CompleteEventsProjectionIndexes.StatusTimestamp.ordinal()));
				eventStatusMap.put(eventStatus.getAddress(), eventStatus);
			} while (cursor.moveToNext() && (cursor.getLong(CompleteEventsProjectionIndexes.Id.ordinal()) == eventId));
			event.setEventStatusMap(eventStatusMap);
			// Without this step a caller's moveToNext loop would skip the first row of the
			// following event. When the loop ran past the end, this returns to the last row and
			// the caller's next moveToNext returns false.
			cursor.moveToPrevious();
		}

		return event;
	}

	/**
	 * Maps a row of NEW_EVENTS_PROJECTION; the crowd id becomes -1 when null, and media is
	 * attached only when media_id is present, filled with just its id, remote id, text and path.
	 */
	private NewEvent getNewEvent(Cursor cursor) {
		NewEvent event = new NewEvent();
		event.setId(cursor.getLong(NewEventsProjectionIndexes.Id.ordinal()));
		event.setAddress(cursor.getString(NewEventsProjectionIndexes.Address
				.ordinal()));
		event.setOriginatorAddress(cursor
				.getString(NewEventsProjectionIndexes.OriginatorAddress
						.ordinal()));
		// Type is stored as an ordinal of ConversationEvent.EventType and looked up through
		// values().
		event.setType(ConversationEvent.EventType.values()[cursor
				.getInt(NewEventsProjectionIndexes.Type.ordinal())]);
		event.setSubtype(cursor
				.getInt(NewEventsProjectionIndexes.Subtype.ordinal()));
		event.setTimestamp(cursor
				.getLong(NewEventsProjectionIndexes.Timestamp.ordinal()));
		event.setMissed(cursor
				.getInt(NewEventsProjectionIndexes.Missed.ordinal()) > 0);
		event.setControlMessageData(cursor
				.getString(NewEventsProjectionIndexes.ControlMessageData
						.ordinal()));
		event.setConversationId(cursor
				.getLong(NewEventsProjectionIndexes.ConversationId.ordinal()));

		long crowdId = -1;
		if (!cursor.isNull(NewEventsProjectionIndexes.CrowdId.ordinal())) {
			crowdId = cursor
					.getLong(NewEventsProjectionIndexes.CrowdId.ordinal());
		}
		event.setCrowdId(crowdId);

		if (!cursor.isNull(NewEventsProjectionIndexes.MediaId.ordinal())) {
			RemoteMedia media = new RemoteMedia();
			media.setId(cursor
					.getLong(NewEventsProjectionIndexes.MediaId.ordinal()));
			media.setRemoteId(cursor
					.getString(NewEventsProjectionIndexes.MediaRemoteId
							.ordinal()));
			media.setText(cursor
					.getString(NewEventsProjectionIndexes.Text.ordinal()));
			media.setPath(cursor
					.getString(NewEventsProjectionIndexes.Path.ordinal()));

			event.setMedia(media);
		}

		return event;
	}

	/**
	 * Queries the newest-events URI for call-type rows of the conversation and parses only the
	 * first row with the base projection, so no media, location or status is attached; null when
	 * nothing matches.
	 */
	public ConversationEvent getNewestPttEvent(Context context,
			Conversation conversation) {
		ConversationEvent event = null;
		String selectionClause = "type"
				+ " = " + ConversationEvent.EventType.Call.ordinal();

		String convParameter = String.valueOf(conversation.getId());
		Uri uri = NdmContract.CONVERSATION_EVENTS_NEWEST_URI
				.buildUpon()
				.appendQueryParameter(
						"conversation_id",
						convParameter).build();

		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(uri, EVENT_PROJECTION, selectionClause, null,
					null);

			if ((cursor != null) && (cursor.moveToNext())) {
				event = getEvent(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return event;
	}

	/**
	 * Null when getConversation returns null for the address.
	 */
	public ConversationEvent getNewestPttEvent(Context context, String address) {
		ConversationDAO dao = new ConversationDAO();
		Conversation conv = dao.getConversation(context, address, false);

		return conv != null ? getNewestPttEvent(context, conv) : null;
	}

	/**
	 * Loads every event of the given type from the view, each built by getCompleteEvent; the type
	 * ordinal is bound as a selection argument.
	 */
	public List<ConversationEvent> getContentEvents(Context context,
			ConversationEvent.EventType type) {
		Uri uri = NdmContract.CONVERSATION_EVENTS_VIEW_URI;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = "type"
				+ "=?";
		String[] selectionArgs = { Integer.toString(type.ordinal()) };
		Cursor cursor = contentResolver.query(uri, COMPLETE_EVENT_PROJECTION,
				selection, selectionArgs, null);

		List<ConversationEvent> events = null;

		if (cursor != null) {
			try {
				events = new ArrayList<ConversationEvent>(cursor.getCount());

				while (cursor.moveToNext()) {
					events.add(getCompleteEvent(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		return events == null ? Collections.<ConversationEvent>emptyList() : events;
	}

	/**
	 * Returns the first view row whose id column matches: Media uses media_remote_id, Location
	 * uses location_remote_id, and LiveLocation compares live_location_id with the given string.
	 * Any other type throws before querying, and no matching row gives null.
	 */
	public ConversationEvent getContentEvent(Context context, String id,
			ConversationEvent.EventType type) {

		ConversationEvent result = null;

		String idSelection = "";
		String idColumn = "";
		String[] selectionArgs = null;

		switch (type) {
			case Media:
				idSelection = "media_remote_id";
				idColumn = "?";
				selectionArgs = new String[]{String.valueOf(id)};
				break;
			case Location:
				idSelection = "location_remote_id";
				idColumn = "?";
				selectionArgs = new String[]{String.valueOf(id)};
				break;
			case LiveLocation:
				idSelection = "live_location_id";
				idColumn = "?";
				selectionArgs = new String[]{String.valueOf(id)};
				break;
			default:
				throw new InvalidParameterException("Type must be either RemoteMedia, or Location");
		}

		String selectionClause = idSelection
				+ " = " + idColumn;
		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = contentResolver.query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI, COMPLETE_EVENT_PROJECTION,
				selectionClause, selectionArgs, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = getCompleteEvent(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Inserts the media first so its id can be stored on the event; if that insert fails no event
	 * is written.
	 */
	public boolean addMedia(Context context, String address,
			ConversationEvent event, RemoteMedia media, EventStatus.Status eventStatus) {

		MediaDAO mediaDAO = new MediaDAO();
		boolean result = mediaDAO.addMedia(context, media);

		if (result) {
			event.setMediaId(media.getId());
			event.setMedia(media);
			result = addEvent(context, address, event, eventStatus);
		}

		return result;
	}

	/**
	 * With media, the content is inserted first and the event is skipped if that fails; either way
	 * the event goes through the overload without a status, so no EventStatus rows are added.
	 */
	public boolean addEvent(Context context, String address,
			ConversationEvent event, Media media) {

		boolean result;

		if(media != null) {
			MediaDAO mediaDAO = new MediaDAO();
			result = mediaDAO.addMedia(context, media);

			if (result) {
				event.setMediaId(media.getId());
				event.setMedia(media);
				result = addEvent(context, address, event);
			}
		} else {
			result = addEvent(context, address, event);
		}

		return result;
	}

	/**
	 * Same order as addMedia: the location row is inserted, its id copied onto the event, then the
	 * event added with the given status.
	 */
	public boolean addLocation(Context context, String address,
			ConversationEvent event, LocationInfo location, EventStatus.Status eventStatus) {

		LocationDAO locationDAO = new LocationDAO();
		boolean result = locationDAO.addLocation(context, location);

		if (result) {
			event.setLocationId(location.getId());
			event.setLocation(location);
			result = addEvent(context, address, event, eventStatus);
		}

		return result;
	}

	/**
	 * The live location must come back with a positive id, otherwise no event is written.
	 */
	public boolean addLiveLocation(Context context, String address, ConversationEvent event, LiveLocation liveLocation, EventStatus.Status eventStatus) {
		LiveLocationDao liveLocationDao = new LiveLocationDao();
		long liveLocationId = liveLocationDao.insertLiveLocation(liveLocation, context);
		boolean result = liveLocationId > 0;

		if (result) {
			event.setLiveLocationId(liveLocationId);
			event.setLiveLocation(liveLocation);
			result = addEvent(context, address, event, eventStatus);
		}

		return result;
	}

	/**
	 * Builds the values for insert and update. Optional columns are written only when set:
	 * duration and the three content ids need a value of at least 0, so -1 leaves them out, and
	 * number_of_streamed is written only for the AutoVoiceNotes subtype.
	 */
	private ContentValues getContentValues(ConversationEvent event) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp",
				event.getTimestamp());
		if (event.getDuration() >= 0) {
			cv.put("duration",
					event.getDuration());
		}
		// Enums are stored as ordinals, matching the values() lookups in getEvent.
		cv.put("direction", event
				.getDirection().ordinal());
		cv.put("missed", event.isMissed());
		cv.put("type", event.getType()
				.ordinal());
		cv.put("subtype", event.getSubtype());
		cv.put("originator_address",
				event.getOriginatorAddress());
		cv.put("control_message_data",
				event.getControlMessageData());
		cv.put("is_new", event.isNewEvent());
		cv.put("conversation_id",
				event.getConversationId());
		if (event.getLocationId() >= 0) {
			cv.put("location_id",
					event.getLocationId());
		}
		if (event.getMediaId() >= 0) {
			cv.put("media_id",
					event.getMediaId());
		}
		if(event.getLiveLocationId() >= 0) {
			cv.put("live_location_id", event.getLiveLocationId());
		}
		if (event.getSubtype() == ConversationEvent.EventMediaSubtype.AutoVoiceNotes
				.ordinal()) {
			cv.put("number_of_streamed",
					event.getNumberOfStreamed());
		}

		return cv;
	}

	/**
	 * Works on any cursor whose first fifteen columns follow EVENT_PROJECTION, which includes the
	 * complete projection. Nullable columns are read only when present; otherwise duration and the
	 * content ids keep whatever value a new ConversationEvent starts with.
	 */
	public ConversationEvent getEvent(Cursor cursor) {
		ConversationEvent event = new ConversationEvent();
		event.setId(cursor.getLong(EventProjectionIndexes.Id.ordinal()));
		event.setTimestamp(cursor.getLong(EventProjectionIndexes.Timestamp
				.ordinal()));
		if (!cursor.isNull(EventProjectionIndexes.Duration.ordinal())) {
			event.setDuration(cursor
					.getLong(EventProjectionIndexes.Duration.ordinal()));
		}
		event.setDirection(ConversationEvent.EventDirection.values()[cursor
				.getInt(EventProjectionIndexes.Direction.ordinal())]);
		event.setMissed(cursor.getInt(EventProjectionIndexes.Missed.ordinal()) > 0);
		event.setNewEvent(cursor.getInt(EventProjectionIndexes.IsNew.ordinal()) > 0);
		event.setType(ConversationEvent.EventType.values()[cursor
				.getInt(EventProjectionIndexes.Type.ordinal())]);
		event.setSubtype(cursor.getInt(EventProjectionIndexes.Subtype.ordinal()));
		event.setOriginatorAddress(cursor
				.getString(EventProjectionIndexes.OriginatorAddress.ordinal()));
		event.setControlMessageData(cursor
				.getString(EventProjectionIndexes.ControlMessageData.ordinal()));
		event.setConversationId(cursor
				.getLong(EventProjectionIndexes.ConversationId.ordinal()));
		if (!cursor.isNull(EventProjectionIndexes.MediaId.ordinal())) {
			event.setMediaId(cursor.getLong(EventProjectionIndexes.MediaId
					.ordinal()));
		}
		if (!cursor.isNull(EventProjectionIndexes.LocationId.ordinal())) {
			event.setLocationId(cursor.getLong(EventProjectionIndexes.LocationId
					.ordinal()));
		}
		if (!cursor.isNull(EventProjectionIndexes.LiveLocationId.ordinal())) {
			long liveLocationId = cursor.getLong(EventProjectionIndexes.LiveLocationId.ordinal());
			// A stored live location id of 0 is treated as none and mapped to -1, the value
			// getCompleteEvent checks for.
			event.setLiveLocationId(liveLocationId == 0 ? -1 : liveLocationId);
		}
		// Mirrors getContentValues, which writes this column only for AutoVoiceNotes.
		if (event.getSubtype() == ConversationEvent.EventMediaSubtype.AutoVoiceNotes
				.ordinal()) {
			event.setNumberOfStreamed(cursor
					.getLong(EventProjectionIndexes.NumberOfStreamed.ordinal()));
		}
		return event;
	}

	/**
	 * Returns the raw cursor for one event row by id; the caller parses it with getEvent(Cursor)
	 * and must close it.
	 */
	public Cursor getEvent(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(
				NdmContract.CONVERSATION_EVENTS_URI, id);
		ContentResolver contentResolver = context.getContentResolver();

		return contentResolver.query(uri, EVENT_PROJECTION, null, null, null);
	}

	/**
	 * Returns the first view row matching both session number and originator, built by
	 * getCompleteEvent, or null when none match.
	 */
	public ConversationEvent selectLiveLocationBySessionIdAndAddress(String sessionNumber, String address, Context context) {
		ConversationEvent result = null;
		Cursor liveLocation = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"session_number" + " = ? AND " + "originator_address" + " = ?",
				new String[]{
						sessionNumber,
						address},
				null
		);
		if(liveLocation != null) {
			try {
				if (liveLocation.moveToFirst()) {
					result = getCompleteEvent(liveLocation);
				}
			} finally {
				liveLocation.close();
			}
		}

		return result;
	}

	/**
	 * Adds one LiveLocation per matching row; rows without a session number are excluded.
	 */
	public ArrayList<LiveLocation> selectLiveLocationsByConversationId(Integer conversationId, Context context) {
		ArrayList<LiveLocation> result = new ArrayList<LiveLocation>();

		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"conversation_id" + " = ? AND " + "session_number" + " IS NOT NULL",
				new String[]{conversationId.toString()},
				null);

		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					result.add(getLiveLocationFromConversationEventsViewColumns(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * True when any view row has a session number and was sent from this device's dispatch id;
	 * only the row count is used.
	 */
	public boolean haveActiveLiveLocations(Context context) {
		boolean result;
		String myAddress = MainApp.getInstance().ipDispatch.getDispatchId();
		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"session_number" + " IS NOT NULL AND " + "originator_address" + " = ?",
				new String[]{myAddress},
				null);
		result = cursor != null && cursor.getCount() > 0;
		if(cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns an empty list rather than null when the query gives no cursor.
	 */
	public List<LiveLocation> selectActiveLiveLocationsByAddress(String address, Context context) {
		List<LiveLocation> result;

		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"session_number" + " IS NOT NULL AND " + "originator_address" + " = ?",
				new String[]{address},
				null);
		if(cursor != null) {
			result = new ArrayList<>();
			try {
				while (cursor.moveToNext()) {
					result.add(getLiveLocationFromConversationEventsViewColumns(cursor));
				}
			} finally {
				cursor.close();
			}
		} else {
			result = new ArrayList<>();
		}

		return result;
	}

	/**
	 *
	 * @param userAddress
	 * @param context
	 * @return Each Live Location uniquely combines name/alias and ufmi.
	 */
	public List<LiveLocationEntry> selectActiveLiveLocationEntriesByAddress(String userAddress, Context context){
		List<LiveLocationEntry> result;
		LinkedHashSet<LiveLocationEntry> resultSet = new LinkedHashSet<LiveLocationEntry>();

		// Newest first, so the insertion-ordered set keeps the newest of any entries it treats as
		// equal, because adding an equal entry leaves the existing one in place.
		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"session_number" + " IS NOT NULL AND "
						+ "originator_address" + " = ?",
				new String[]{userAddress},
				"timestamp" + " DESC");

			// Created once and reused for each row's conversation and crowd lookups.
			ConversationDAO conversationDAO = new ConversationDAO();
			CrowdDAO crowdDAO = new CrowdDAO();
		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					LiveLocation liveLocation = getLiveLocationFromConversationEventsViewColumns(cursor);

					Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

					Long conversationId = cursor.getLong(cursor.getColumnIndex("conversation_id"));
					Conversation conversation = conversationDAO.getConversation(context, conversationId.longValue());

					String alias = null;
					// A crowd id of -1 means the conversation has no crowd, so the alias stays
					// null; otherwise the crowd's alias is used.
					if (conversation.getCrowdId() != -1) {
						Crowd crowd = crowdDAO.getCrowd(context, conversation.getCrowdId(), false);
						alias = crowd.getAlias();
					}

					LiveLocationEntry liveLocationEntry = new LiveLocationEntry(
							alias,
							conversation.getAddress(),
							timestamp,
							null,
							liveLocation);
					resultSet.add(liveLocationEntry);
				}
			} finally {
				cursor.close();
			}
		}
		result = new ArrayList<LiveLocationEntry>(resultSet);

		return result;
	}

	/**
	 * Maps each originator to its live location in the session; when one originator has several
	 * rows, the last one read replaces the earlier ones.
	 */
	public HashMap<String, LiveLocation> selectLiveLocationsBySessionId(String sessionId, Context context) {
		HashMap<String, LiveLocation> result = new HashMap<>();
		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"session_number" + " = ?",
				new String[]{sessionId},
				null
		);

		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					result.put(
						cursor.getString(cursor.getColumnIndex("originator_address")),
						getLiveLocationFromConversationEventsViewColumns(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * @param context
	 * @param conversationId
	 * @return the session number of the first live location found in the conversation,
	 * or an empty string if there is none.
	 */
	public String getActiveCurrentSession(Context context, long conversationId) {
		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				"conversation_id" + " = ? AND " + "session_number" + " IS NOT NULL",
				new String[]{String.valueOf(conversationId)},
				null
		);
		String result = "";

		if(cursor != null) {
			try {
				// The cursor has not moved yet, so isAfterLast is true only when it is empty and
				// the empty string stays; otherwise the first row's session number is read.
				if(!cursor.isAfterLast()){
					cursor.moveToFirst();
					result = cursor.getString(cursor.getColumnIndex("session_number"));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Clears the session of the live locations of the given ufmis in the given session
	 * and stores their reported coordinates.
	 * @param locationsByUfmi
	 * @param session
	 * @param context
	 * @return true if every live location was updated
	 */
	public Boolean updateBundleLiveLocation(ArrayList<LocationByUfmi> locationsByUfmi, String session, Context context) {

        //Builds query string.
		StringBuilder ufmiList = new StringBuilder();
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(String.valueOf(session));

		Map<String, LocationByUfmi> ufmiMap = new HashMap<>();
        // Each ufmi adds one placeholder and one argument after the session; for three ufmis the
        // list becomes ?,?,? and the arguments are session, u1, u2, u3. A repeated ufmi keeps the
        // last entry in the map.
        for (LocationByUfmi ufmiLocation : locationsByUfmi) {
            ufmiMap.put(ufmiLocation.getUfmi(), ufmiLocation);
            ufmiList.append("?,");
            selectionArgs.add(String.valueOf(ufmiLocation.getUfmi()));
        }
        // Drops the trailing comma left by the loop.
        ufmiList.deleteCharAt(ufmiList.length() - 1);

        String selectionClause = "session_number" + " = ?" + " AND " +
                "originator_address" + " IN ("
                + ufmiList.toString() + ")";

		boolean result = false;

		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				selectionClause,
				selectionArgs.toArray(new String[0]),
				null
		);

		if(cursor != null) {

			try {

                cursor.moveToFirst();

                // Gathers, per ufmi, the live location ids of the matching events;
                // getCompleteEvent leaves the cursor on the last row of each event, so moveToNext
                // advances to the next event.
                while (!cursor.isAfterLast()) {
                    ConversationEvent conversationEvent = getCompleteEvent(cursor);
                    if (conversationEvent != null) {
						// requireNonNull throws if a row's originator has no entry in the ufmi
						// map.
						Objects.requireNonNull(ufmiMap.get(conversationEvent.getOriginatorAddress())).addLiveLocationId(conversationEvent.getLiveLocationId());
                        cursor.moveToNext();
                    }
                }

                Uri uri = NdmContract.LIVE_LOCATION_URI;
                ContentValues cv = new ContentValues();
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                // One update per ufmi: clears session_number and stores that ufmi's coordinates as
                // strings on the live location rows whose ids were gathered above.
                for (LocationByUfmi locationByUfmi : locationsByUfmi) {
					String latitude = "" + locationByUfmi.getLatitude();
					String longitude = "" + locationByUfmi.getLongitude();

					cv.putNull("session_number");
					cv.put("latitude", latitude);
					cv.put("longitude", longitude);

					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
					builder.withValues(cv);
					builder.withSelection("_id IN "
							+ Objects.requireNonNull(ufmiMap.get(locationByUfmi.getUfmi())).getIdsForQuery(), null);
					ContentProviderOperation operation = builder.build();
					ops.add(operation);
                }

                // apply operations in batch...
                ContentProviderResult[] results = context.getContentResolver().applyBatch("com.motorola.ptt.data.v2.com.motorola.mototalk", ops);

                // True only when every operation reports a count of exactly 1; a batch exception
                // is logged and leaves the result false.
                result = true;
				for (int i = 0; i < results.length && result; i++) {
					result = results[i].count == 1;
				}

			} catch (OperationApplicationException e) {
                String sError = "Couldn't update live locations sessions.";
                OLog.e(TAG, sError);
            } catch (RemoteException e) {
                String sError = "Couldn't update live locations sessions.";
                OLog.e(TAG, sError);
            } finally {
                cursor.close();
            }
        }
		return result;
	}

	/**
	 * Matches rows whose status address is the requester and whose session matches, and returns
	 * the live location id from the last such row, or -1 when none match.
	 */
	public long getLiveLocationId(Context context, String sessionNumber, String requester) {
		long result = -1;
		String selectionClause = "status_address" + " = ? AND " +
				"session_number" + " = ?";

		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				selectionClause,
				new String[]{String.valueOf(requester), String.valueOf(sessionNumber)}, null);

		if (cursor != null) {
			try {
				// The cursor has not moved, so isAfterLast is true only when no row matched.
				if (!cursor.isAfterLast()) {
					cursor.moveToLast();
					result = cursor.getLong(cursor.getColumnIndex("live_location_id"));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * True when the view has any row with this live location id sent from this device's dispatch
	 * id; the id is inlined as a number while the address is bound as an argument.
	 */
	public boolean isMyLiveLocation(Context context, long liveLocationId) {
		boolean result = false;

		String myAddress = MainApp.getInstance().ipDispatch.getDispatchId();
		String selectionClause = "live_location_id" + " = " + liveLocationId + " AND " +
				"originator_address" + " = ?";

		Cursor cursor = context.getContentResolver().query(
				NdmContract.CONVERSATION_EVENTS_VIEW_URI,
				COMPLETE_EVENT_PROJECTION,
				selectionClause,
				new String[]{String.valueOf(myAddress)}, null);
		if(cursor != null) {
			try {
				result = !cursor.isAfterLast();
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Reads columns by name rather than by enum position, so it works with any projection that
	 * includes these six view columns.
	 */
	private LiveLocation getLiveLocationFromConversationEventsViewColumns(Cursor cursor) {
		long liveLocationId = cursor.getLong(cursor.getColumnIndex("live_location_id"));
		double liveLocationLat = cursor.getDouble(cursor.getColumnIndex("live_location_latitude"));
		double liveLocationLong = cursor.getDouble(cursor.getColumnIndex("live_location_longitude"));
		long liveLocationLastUpdate = cursor.getLong(cursor.getColumnIndex("last_updated"));
		int liveLocationDuration = cursor.getInt(cursor.getColumnIndex("live_location_duration"));
		String liveLocationSessionNumber = cursor.getString(cursor.getColumnIndex("session_number"));

		LiveLocation result = new LiveLocation(liveLocationLat, liveLocationLong, liveLocationLastUpdate, liveLocationDuration, liveLocationSessionNumber);
		result.setLiveLocationId(liveLocationId);

		return result;
	}
}
