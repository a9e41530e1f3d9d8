/*
 * Implements ProfileDao with Room adapters and hand-built queries, running every write in its own
 * transaction. Inserts use INSERT OR REPLACE, while updates and deletes match rows on ufmi.
 * ProfileView reads go through __queryProfileViews, which loads the profile rows first. It then
 * fills the phone, email and ufmi lists with one IN query per child table, splitting key sets
 * larger than Room's bind limit into chunks. The LiveData selects watch all four tables, so a
 * change to any child row re-runs the read.
 */
package com.motorola.ptt.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.database.converters.DateTypeConverter;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Phone;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Reads and writes the `profile` table. A ProfileView is the profile row plus the phone, email
 * and ufmi rows whose profile_ufmi equals its ufmi. Only the four columns of the table are stored;
 * the child lists and the track-location answer of a Profile are not.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDao_Impl implements ProfileDao {
  // Every statement, transaction and invalidation tracker goes through this database.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row that violates a unique constraint is deleted and replaced, so the
  // insert does not fail.
  private final EntityInsertionAdapter<Profile> __insertionAdapterOfProfile;

  private final EntityDeletionOrUpdateAdapter<Profile> __deletionAdapterOfProfile;

  // UPDATE OR ABORT: a constraint violation undoes the statement and throws, which skips
  // setTransactionSuccessful and rolls back the transaction.
  private final EntityDeletionOrUpdateAdapter<Profile> __updateAdapterOfProfile;

  // One prepared DELETE reused across clearTable calls; every acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfile = new EntityInsertionAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // The column order matches bind positions 1 to 4 in __bindProfile.
        return "INSERT OR REPLACE INTO `profile`(`ufmi`,`name`,`last_updated`,`image_hash`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        __bindProfile(stmt, value);
      }
    };
    this.__deletionAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `profile` WHERE `ufmi` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        // A null ufmi binds NULL, and = NULL matches no row, so such a profile is never deleted.
        if (value.getUfmi() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUfmi());
        }
      }
    };
    this.__updateAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // SET and WHERE bind the same ufmi, so this rewrites the name, last_updated and image_hash
        // of the row with that ufmi and never changes the key; when no row matches, nothing
        // changes.
        return "UPDATE OR ABORT `profile` SET `ufmi` = ?,`name` = ?,`last_updated` = ?,`image_hash` = ? WHERE `ufmi` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        __bindProfile(stmt, value);
        // Position 5 is the ufmi in the WHERE clause.
        if (value.getUfmi() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUfmi());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM profile";
        return _query;
      }
    };
  }

  // Binds positions 1 to 4 in table column order for both insert and update; each null field binds
  // NULL.
  private static void __bindProfile(SupportSQLiteStatement stmt, Profile value) {
    if (value.getUfmi() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getUfmi());
    }
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    // The Date reaches SQLite as a long, and a null from the converter binds NULL.
    final Long _tmp = DateTypeConverter.toLong(value.getLastUpdated());
    if (_tmp == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, _tmp);
    }
    if (value.getImageHash() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getImageHash());
    }
  }

  @Override
  public long insert(final Profile profile) {
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite gives the written row.
      long _result = __insertionAdapterOfProfile.insertAndReturnId(profile);
      // Marking success before endTransaction commits the work; an exception skips this line, and
      // endTransaction in finally then rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Profile> profiles) {
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so one failing row rolls back every row; the ids
      // come back in list order.
      List<Long> _result = __insertionAdapterOfProfile.insertAndReturnIdsList(profiles);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Profile profile) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so deleting a profile that is not stored
      // is not reported.
      __deletionAdapterOfProfile.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Profile> profiles) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfProfile.handleMultiple(profiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Profile profile) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProfile.handle(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Profile> profiles) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProfile.handleMultiple(profiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // The shared statement is acquired before the transaction and released in finally, even when
    // the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Deletes from profile only; the child tables are not named in this statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ProfileView>> select() {
    // A write to any of the four tables re-runs the read, because child rows change a ProfileView
    // as much as the profile row does; true asks Room to run the callable inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"phone","email","ufmi","profile"}, true, new Callable<List<ProfileView>>() {
      @Override
      public List<ProfileView> call() throws Exception {
        // null selects every profile.
        return __queryProfileViews(null);
      }
    });
  }

  @Override
  public LiveData<ProfileView> select(final String ufmi) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"phone","email","ufmi","profile"}, true, new Callable<ProfileView>() {
      @Override
      public ProfileView call() throws Exception {
        final List<ProfileView> _views = __queryProfileViews(ufmi);
        // When no row has this ufmi, the LiveData emits null.
        return _views.isEmpty() ? null : _views.get(0);
      }
    });
  }

  @Override
  public ProfileView selectProfile(final String ufmi) {
    // Runs on the calling thread, unlike the LiveData forms.
    final List<ProfileView> _views = __queryProfileViews(ufmi);
    return _views.isEmpty() ? null : _views.get(0);
  }

  @Override
  public List<Profile> selectProfiles(final List<String> ufmis) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM profile WHERE ufmi IN (");
    final int _inputSize = ufmis.size();
    // One ? per element, so three ufmis give IN (?,?,?); the whole list is bound in one statement
    // and is not chunked like the child fetches.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : ufmis) {
      // A null element binds NULL, which IN never matches.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Profile> _result = new ArrayList<Profile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // These are plain Profile rows; their child lists are not loaded here.
        _result.add(__entityCursorConverter_comMotorolaPttModelProfileProfile(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs "SELECT * FROM profile", or with "WHERE ufmi = ?" when ufmi is given, and fills each
   * view's children, all in one transaction.
   */
  private List<ProfileView> __queryProfileViews(final String ufmi) {
    final String _sql = ufmi == null ? "SELECT * FROM profile" : "SELECT * FROM profile WHERE ufmi = ?";
    // The bind count must match the placeholders: 0 for all rows, 1 for a single ufmi.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, ufmi == null ? 0 : 1);
    if (ufmi != null) {
      _statement.bindString(1, ufmi);
    }
    // Profile rows and child rows are read in one transaction, so no write can land between the
    // parent query and the child queries.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Each map's values are the same list objects that are set on the views below, so the
        // child fetches fill the views through the maps.
        final HashMap<String, ArrayList<Phone>> _collectionPhones = new HashMap<String, ArrayList<Phone>>();
        final HashMap<String, ArrayList<Email>> _collectionEmails = new HashMap<String, ArrayList<Email>>();
        final HashMap<String, ArrayList<Ufmi>> _collectionUfmis = new HashMap<String, ArrayList<Ufmi>>();
        final List<ProfileView> _result = new ArrayList<ProfileView>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ProfileView _item = new ProfileView();
          final Profile _tmpProfile = __entityCursorConverter_comMotorolaPttModelProfileProfile(_cursor);
          _item.setProfile(_tmpProfile);
          // A null ufmi becomes a null map key, which the IN query binds as NULL and never
          // matches, so that view's lists stay empty. If two rows shared a ufmi, put would replace
          // the map entry and leave the earlier view's lists unfilled.
          final String _tmpKey = _tmpProfile.getUfmi();
          final ArrayList<Phone> _tmpPhones = new ArrayList<Phone>();
          final ArrayList<Email> _tmpEmails = new ArrayList<Email>();
          final ArrayList<Ufmi> _tmpUfmis = new ArrayList<Ufmi>();
          _collectionPhones.put(_tmpKey, _tmpPhones);
          _collectionEmails.put(_tmpKey, _tmpEmails);
          _collectionUfmis.put(_tmpKey, _tmpUfmis);
          // The views hold the very lists that were just put in the maps, so they are filled by
          // reference.
          _item.setPhones(_tmpPhones);
          _item.setEmails(_tmpEmails);
          _item.setUfmis(_tmpUfmis);
          _result.add(_item);
        }
        // Children load after all profiles are read, with one query per child table rather than
        // per profile: 50 profiles cost 1 + 3 queries.
        __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_collectionPhones);
        __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_collectionEmails);
        __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_collectionUfmis);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      // The transaction ends only after the cursor is closed and the statement released, because
      // the two finally blocks are nested.
      __db.endTransaction();
    }
  }

  // getColumnIndex gives -1 for a missing column, and that field is then left unset, so a select
  // holding only some of the columns can use this too.
  private Profile __entityCursorConverter_comMotorolaPttModelProfileProfile(Cursor cursor) {
    final Profile _entity = new Profile();
    final int _cursorIndexOfUfmi = cursor.getColumnIndex("ufmi");
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfLastUpdated = cursor.getColumnIndex("last_updated");
    final int _cursorIndexOfImageHash = cursor.getColumnIndex("image_hash");
    if (_cursorIndexOfUfmi != -1) {
      _entity.setUfmi(cursor.getString(_cursorIndexOfUfmi));
    }
    if (_cursorIndexOfName != -1) {
      _entity.setName(cursor.getString(_cursorIndexOfName));
    }
    if (_cursorIndexOfLastUpdated != -1) {
      // getLong on NULL returns 0, so the isNull check keeps a missing date as null on its way to
      // DateTypeConverter.toDate.
      final Long _tmp = cursor.isNull(_cursorIndexOfLastUpdated) ? null : cursor.getLong(_cursorIndexOfLastUpdated);
      _entity.setLastUpdated(DateTypeConverter.toDate(_tmp));
    }
    if (_cursorIndexOfImageHash != -1) {
      _entity.setImageHash(cursor.getString(_cursorIndexOfImageHash));
    }
    return _entity;
  }

  /**
   * Builds "SELECT <columns> FROM <table> WHERE profile_ufmi IN (?,...)" for the keys of the map.
   */
  private RoomSQLiteQuery __relationshipQuery(String columns, String table, Set<String> keys) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Example: columns `id`,`profile_ufmi`,`ufmi`, table ufmi and keys {"a","b"} give SELECT
    // `id`,`profile_ufmi`,`ufmi` FROM `ufmi` WHERE `profile_ufmi` IN (?,?); placeholders are bound
    // in set order, which does not affect the result.
    _stringBuilder.append("SELECT ").append(columns).append(" FROM `").append(table).append("` WHERE `profile_ufmi` IN (");
    final int _inputSize = keys.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (String _item : keys) {
      // A null key binds NULL, which IN never matches.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return _stmt;
  }

  // Splits a map into maps of at most RoomDatabase.MAX_BIND_PARAMETER_CNT (999) entries that keep
  // the same value lists, so filling a chunk fills the caller's views; 2000 keys give chunks of
  // 999, 999 and 2.
  private static <V> List<HashMap<String, V>> __chunkMap(final HashMap<String, V> map) {
    final List<HashMap<String, V>> _chunks = new ArrayList<HashMap<String, V>>();
    HashMap<String, V> _chunk = new HashMap<String, V>();
    for (Map.Entry<String, V> _entry : map.entrySet()) {
      // The check comes before put, so a chunk is closed only when another entry needs room, and
      // no empty chunk follows a full one.
      if (_chunk.size() == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
        _chunks.add(_chunk);
        _chunk = new HashMap<String, V>();
      }
      _chunk.put(_entry.getKey(), _entry.getValue());
    }
    // The last chunk is always added; it can be empty only for an empty map, which no caller
    // passes.
    _chunks.add(_chunk);
    return _chunks;
  }

  private void __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(final HashMap<String, ArrayList<Phone>> _map) {
    // With no keys no query runs, so an empty IN list is never built.
    if (_map.isEmpty()) {
      return;
    }
    // Over the bind limit, a recursive call fetches each chunk within the limit, and the return
    // skips the oversized query.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      for (HashMap<String, ArrayList<Phone>> _chunk : __chunkMap(_map)) {
        __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_chunk);
      }
      return;
    }
    // The column order fixes the cursor indexes below: 0 is id, 1 is profile_ufmi, 2 is number and
    // 3 is type.
    final RoomSQLiteQuery _stmt = __relationshipQuery("`id`,`profile_ufmi`,`number`,`type`", "phone", _map.keySet());
    final Cursor _cursor = __db.query(_stmt);
    try {
      while(_cursor.moveToNext()) {
        // Each row goes to its parent's list by profile_ufmi; a key missing from this map gives
        // null, and that row is skipped.
        final ArrayList<Phone> _tmpRelation = _map.get(_cursor.getString(1));
        if (_tmpRelation != null) {
          // isNull keeps a NULL id or type as null instead of the 0 that getLong or getInt would
          // return.
          final Long _tmpId = _cursor.isNull(0) ? null : _cursor.getLong(0);
          final Integer _tmpType = _cursor.isNull(3) ? null : _cursor.getInt(3);
          _tmpRelation.add(new Phone(_tmpId, _cursor.getString(1), _cursor.getString(2), _tmpType));
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  private void __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(final HashMap<String, ArrayList<Email>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      for (HashMap<String, ArrayList<Email>> _chunk : __chunkMap(_map)) {
        __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_chunk);
      }
      return;
    }
    // Same layout as the phone fetch, with the email address in column 2.
    final RoomSQLiteQuery _stmt = __relationshipQuery("`id`,`profile_ufmi`,`email`,`type`", "email", _map.keySet());
    final Cursor _cursor = __db.query(_stmt);
    try {
      while(_cursor.moveToNext()) {
        final ArrayList<Email> _tmpRelation = _map.get(_cursor.getString(1));
        if (_tmpRelation != null) {
          final Long _tmpId = _cursor.isNull(0) ? null : _cursor.getLong(0);
          final Integer _tmpType = _cursor.isNull(3) ? null : _cursor.getInt(3);
          _tmpRelation.add(new Email(_tmpId, _cursor.getString(1), _cursor.getString(2), _tmpType));
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  private void __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(final HashMap<String, ArrayList<Ufmi>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      for (HashMap<String, ArrayList<Ufmi>> _chunk : __chunkMap(_map)) {
        __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_chunk);
      }
      return;
    }
    // The ufmi table has no type column, so these rows carry only id, profile_ufmi and ufmi.
    final RoomSQLiteQuery _stmt = __relationshipQuery("`id`,`profile_ufmi`,`ufmi`", "ufmi", _map.keySet());
    final Cursor _cursor = __db.query(_stmt);
    try {
      while(_cursor.moveToNext()) {
        final ArrayList<Ufmi> _tmpRelation = _map.get(_cursor.getString(1));
        if (_tmpRelation != null) {
          final Long _tmpId = _cursor.isNull(0) ? null : _cursor.getLong(0);
          _tmpRelation.add(new Ufmi(_tmpId, _cursor.getString(1), _cursor.getString(2)));
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }
}
