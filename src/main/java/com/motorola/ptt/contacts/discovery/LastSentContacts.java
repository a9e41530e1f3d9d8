package com.motorola.ptt.contacts.discovery;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to keep the last sent list of contact discovery info.
 *
 * The list is persisted to a file so it can be compared with a newly built list later on.
 */
public final class LastSentContacts {
    private static final String TAG = LastSentContacts.class.getSimpleName();
    private static final String FILE_NAME = "lastSentContacts.json";
    private static final String JSON_TAG_LAST_SENT_ARRAY = "LastSentContactDiscoveryInfo";
    private static final String JSON_TAG_TYPE = "type";
    private static final String JSON_TAG_KEY = "key";
    private static LastSentContacts sInstance;
    private final ReadWriteLock mFileLock = new ReentrantReadWriteLock();
    private final Context mAppContext;
    private List<ContactDiscoveryInfo> mLastSentContactInfoList;
    private Thread mLoaderThread;
    private volatile boolean mIsLoading;

    private LastSentContacts() {
        mAppContext = MainApp.getInstance();
        load();
    }

    public static LastSentContacts getInstance() {
        if(sInstance == null) {
            sInstance = new LastSentContacts();
        }

        return sInstance;
    }

    public List<ContactDiscoveryInfo> getList() {
        if(mIsLoading) {
            try {
                // Waits at most one second for the loader. After that the current list is
                // returned, or an empty one if loading has not yet assigned it.
                mLoaderThread.join(1000);
            } catch(InterruptedException e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        // The list stays null when the file was missing or could not be parsed. This creates an
        // empty one so callers never receive null.
        if(mLastSentContactInfoList == null) {
            mLastSentContactInfoList = Collections.synchronizedList(new ArrayList<ContactDiscoveryInfo>());
        }

        return mLastSentContactInfoList;
    }

    /**
     * Method used to update the last sent list. It calls a save method to keep the new List into
     * the file. That's why it overwrites the previous list.
     *
     * @param infoList the new list to be kept and saved.
     */
    public void setLastSentContactInfoList(List<ContactDiscoveryInfo> infoList) {
        // Equality is element by element and in order, so an unchanged list skips both the copy
        // and the file rewrite.
        if(!getList().equals(infoList)) {
            // Clearing and refilling keeps the same list instance that callers already got from
            // getList.
            mLastSentContactInfoList.clear();
            mLastSentContactInfoList.addAll(infoList);
            save();
        }
    }

    /**
     * This method clears the last send list. If there was a previous list, it will be overwritten.
     */
    public void clear() {
        if(mLastSentContactInfoList != null) {
            mLastSentContactInfoList.clear();
            save();
        }
    }

    /**
     * Method used to compare the last sent list with another list.
     *
     * @param list as Contact info list to compare.
     * @return true if the list equals the last sent list, or false if it differs or there is no
     * last sent list.
     */
    @Override
    public boolean equals(Object list) {
        // Compares the held list with the argument, not with another LastSentContacts. Returns
        // false while no list has been loaded or created.
        return (mLastSentContactInfoList != null && mLastSentContactInfoList.equals(list));
    }

    /**
     * Async save method. Writes the last sent contacts list into a file.
     */
    private void save() {
        // Each call starts its own thread. The list is read when the thread runs toJson, not at
        // the moment save was called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStreamWriter osw = null;
                try {
                    // The write lock excludes the loader's read lock, so a load never reads a file
                    // that is only partly written.
                    mFileLock.writeLock().lock();
                    OLog.v(TAG, "Starting saving list to file");
                    // MODE_PRIVATE replaces any existing content instead of appending to it.
                    FileOutputStream fos = mAppContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                    osw = new OutputStreamWriter(fos);
                    osw.write(toJson());
                    OLog.v(TAG, "File successfuly saved.");
                } catch(FileNotFoundException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch(IOException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } catch(JSONException e) {
                    OLog.e(TAG, "Unable to save last sent contacts file.", e);
                } finally {
                    try {
                        if(osw != null) {
                            // Flush before close so the buffered JSON text reaches the file.
                            osw.flush();
                            osw.close();
                        }
                    } catch(IOException e) {
                        OLog.e(TAG, e.getMessage());
                    }

                    // Released in finally so a failed open or write still frees the lock for later
                    // saves and loads.
                    mFileLock.writeLock().unlock();
                }
            }
        }).start();
    }

    /**
     * Async load method. Loads file that keeps track of the last sent contacts list if exists.
     * If the file can't be parsed or read, it is deleted.
     */
    private void load() {
        mLoaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader br = null;
                try {
                    mFileLock.readLock().lock();
                    OLog.v(TAG, "Starting loading list from file");
                    br = new BufferedReader(new InputStreamReader(mAppContext.openFileInput(FILE_NAME)));

                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line terminators. The JSON still parses because whitespace
                    // between tokens carries no meaning.
                    while((line = br.readLine()) != null) {
                        builder.append(line);
                    }

                    fromJson(builder.toString());
                    OLog.v(TAG, "Successfuly loaded list from file, " +
                            mLastSentContactInfoList.size() + " sent contacts found.");
                } catch(FileNotFoundException e) {
                    // A missing file is the normal case before the first save. The list then stays
                    // null until getList creates it.
                    OLog.v(TAG, "file not found, initializing last sent contacts with empty list.");
                } catch(IOException e) {
                    OLog.e(TAG, "Unable to load last sent contacts file, deleting it.", e);
                    // An unreadable file is deleted so later starts begin empty instead of failing
                    // on it again.
                    mAppContext.deleteFile(FILE_NAME);
                } catch(JSONException | IllegalArgumentException e) {
                    OLog.e(TAG, "Unable to load last sent contacts file, deleting it.", e);
                    mAppContext.deleteFile(FILE_NAME);
                } finally {
                    try {
                        if(br != null) {
                            br.close();
                        }
                    } catch(IOException e) {
                        OLog.e(TAG, e.getMessage());
                    }

                    mFileLock.readLock().unlock();
                }

                // Cleared only after the read lock is released.
                mIsLoading = false;
            }
        });

        // The flag is set before the loader thread starts, and getList checks it before joining.
        mIsLoading = true;
        mLoaderThread.start();
    }

    /**
     * Transforms the last sent contacts list into its JSON representation.
     *
     * @return String as JSON representation of the last send contacts list.
     * @throws JSONException If the list can't be written as JSON.
     */
    private String toJson() throws JSONException {

        JSONArray contactsInfoListJson = new JSONArray();
        // Iterating a synchronized list needs the list's own monitor. Holding it keeps a
        // concurrent clear or addAll from changing the list mid-loop.
        synchronized (mLastSentContactInfoList) {
            for (ContactDiscoveryInfo cdi : mLastSentContactInfoList) {
                JSONObject item = new JSONObject();
                // The type is stored as its enum constant name, and fromJson reads it back with
                // valueOf. Stored names must match the constants.
                item.put(JSON_TAG_TYPE, cdi.getType().name());
                item.put(JSON_TAG_KEY, cdi.getKey());
                contactsInfoListJson.put(item);
            }
        }

        JSONObject lastSentContactsJson = new JSONObject();
        lastSentContactsJson.put(JSON_TAG_LAST_SENT_ARRAY, contactsInfoListJson);
        // A list with two entries becomes
        // {"LastSentContactDiscoveryInfo":[{"type":...,"key":...},{"type":...,"key":...}]}.
        return lastSentContactsJson.toString();
    }

    /**
     * @param json JSON text to be parsed into the last sent contacts list.
     */
    private void fromJson(String json) throws JSONException {
        final JSONObject mainJsonObject = new JSONObject(json);
        // A missing array tag throws JSONException, which load treats as a corrupt file and
        // deletes.
        final JSONArray contactsInfoListJson = mainJsonObject.getJSONArray(JSON_TAG_LAST_SENT_ARRAY);
        final int total = contactsInfoListJson.length();
        List<ContactDiscoveryInfo> infoList = new ArrayList<>(total);

        for (int i = 0; i < total; i++) {
            JSONObject item = contactsInfoListJson.getJSONObject(i);
            final String type = item.getString(JSON_TAG_TYPE);
            final String key = item.getString(JSON_TAG_KEY);
            final ContactDiscoveryInfo info = new ContactDiscoveryInfo(ContactDiscoveryType.valueOf(type), key);
            infoList.add(info);
        }

        // The field is assigned only after every item has parsed, so a failure partway through
        // leaves it unchanged.
        mLastSentContactInfoList = Collections.synchronizedList(infoList);
    }
}
