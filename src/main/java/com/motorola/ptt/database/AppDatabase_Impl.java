/*
 * Defines the app's concrete Room database: it builds the SQLite open helper, whose callback
 * creates twenty tables with their indexes and foreign keys at schema version 10. After a
 * migration, the same callback checks the live schema against matching definitions, and it turns
 * on foreign key enforcement every time a connection opens. The invalidation tracker receives the
 * same twenty table names, so observers hear about writes to them. clearAllTables empties every
 * table in one transaction and then compacts the file. Each DAO getter lazily builds one
 * implementation bound to this database and caches it in a volatile field. Table definitions in
 * createAllTables, validateMigration, dropAllTables, clearAllTables and the tracker list must be
 * kept in step by hand.
 */
package com.motorola.ptt.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.motorola.ptt.database.dao.EmailDao;
import com.motorola.ptt.database.dao.EmailDao_Impl;
import com.motorola.ptt.database.dao.PhoneDao;
import com.motorola.ptt.database.dao.PhoneDao_Impl;
import com.motorola.ptt.database.dao.ProfileDao;
import com.motorola.ptt.database.dao.ProfileDao_Impl;
import com.motorola.ptt.database.dao.UfmiDao;
import com.motorola.ptt.database.dao.UfmiDao_Impl;
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao;
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao_Impl;
import com.motorola.ptt.report.dao.ReportTemplateDao;
import com.motorola.ptt.report.dao.ReportTemplateDao_Impl;
import com.motorola.ptt.schedule.absence.dao.AbsenceDao;
import com.motorola.ptt.schedule.absence.dao.AbsenceDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskActivityDao;
import com.motorola.ptt.schedule.task.dao.TaskActivityDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao;
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskDao;
import com.motorola.ptt.schedule.task.dao.TaskDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskEventDao;
import com.motorola.ptt.schedule.task.dao.TaskEventDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao;
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormDao;
import com.motorola.ptt.schedule.trade.form.dao.FormDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao;
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao_Impl;
import com.motorola.ptt.schedule.workday.dao.WorkdayDao;
import com.motorola.ptt.schedule.workday.dao.WorkdayDao_Impl;
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao;
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements the abstract DAO getters of AppDatabase; mDatabase, mCallbacks, getOpenHelper and the
 * transaction methods used below are inherited from the base classes.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Holds the ProfileDao built on the first call to profileDao() and null until then. It is
   * volatile so that the unlocked read in the getter sees an instance that another thread stored
   * inside the synchronized block.
   */
  private volatile ProfileDao _profileDao;

  /**
   * Each DAO field from here down follows the same rule as _profileDao: it is written at most
   * once, under the lock in its getter, and read without the lock afterwards.
   */
  private volatile PhoneDao _phoneDao;

  private volatile EmailDao _emailDao;

  private volatile UfmiDao _ufmiDao;

  private volatile WorkdayDao _workdayDao;

  private volatile WorkdayEventDao _workdayEventDao;

  private volatile TaskDao _taskDao;

  private volatile TaskEventDao _taskEventDao;

  private volatile TaskLocationEventDao _taskLocationEventDao;

  private volatile TaskActivityDao _taskActivityDao;

  private volatile TaskActivityEventDao _taskActivityEventDao;

  private volatile FormDao _formDao;

  private volatile FormQuestionDao _formQuestionDao;

  private volatile FormQuestionOptionDao _formQuestionOptionDao;

  private volatile ThemeItemDao _themeItemDao;

  private volatile SurveyItemDao _surveyItemDao;

  private volatile SurveyDao _surveyDao;

  private volatile InternalNotificationDao _internalNotificationDao;

  private volatile AbsenceDao _absenceDao;

  private volatile ReportTemplateDao _reportTemplateDao;

  /**
   * The base class calls this while setting up the database, and the helper returned here is what
   * actually opens the file. Table creation, post-migration checks and per-open setup all run
   * through the RoomOpenHelper callback assembled in this method.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // 10 is the schema version the file is opened at: a new file goes through createAllTables, and
    // an older file runs the migrations from the configuration and then validateMigration. The
    // first string after this delegate is the identity hash that createAllTables also stores in
    // room_master_table; on open, RoomOpenHelper compares the stored value with it and rejects a
    // mismatch, and the second string is an alternative value it also accepts. Any change to a
    // table definition therefore needs the stored and passed hashes to change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      // Runs on a file that has no schema yet, and again after dropAllTables when a destructive
      // fallback is taken. Statements run in the order written, each table followed by its
      // indexes.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // profile is keyed by its text column ufmi, which must be non-null, and phone, email and
        // ufmi all reference this key. The extra index on ufmi is also listed in
        // validateMigration, so removing it here without removing it there would make every
        // post-migration check fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`ufmi` TEXT NOT NULL, `name` TEXT, `last_updated` INTEGER, `image_hash` TEXT, PRIMARY KEY(`ufmi`))");
        _db.execSQL("CREATE  INDEX `index_profile_ufmi` ON `profile` (`ufmi`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phone` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `number` TEXT NOT NULL, `type` INTEGER, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_phone_profile_ufmi` ON `phone` (`profile_ufmi`)");
        // Lets a (profile_ufmi, number) pair appear at most once. Inserting the same number twice
        // for one profile raises a constraint error unless the insert carries its own conflict
        // clause.
        _db.execSQL("CREATE UNIQUE INDEX `index_phone_profile_ufmi_number` ON `phone` (`profile_ufmi`, `number`)");
        // Mirrors phone: rows cascade away with their profile, and the unique index that follows
        // allows each email address only once per profile.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `email` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `email` TEXT NOT NULL, `type` INTEGER, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_email_profile_ufmi` ON `email` (`profile_ufmi`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_email_profile_ufmi_email` ON `email` (`profile_ufmi`, `email`)");
        // Same shape as phone and email: the ufmi column holds the child value and profile_ufmi
        // holds the owning profile's key. The unique pair index allows a given value only once
        // under each profile.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ufmi` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `ufmi` TEXT NOT NULL, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_ufmi_profile_ufmi` ON `ufmi` (`profile_ufmi`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_ufmi_profile_ufmi_ufmi` ON `ufmi` (`profile_ufmi`, `ufmi`)");
        // workday has no foreign keys. evidence_support, is_location_mandatory and timezone are
        // NOT NULL, so every insert must supply them, while all the time, interval and tolerance
        // columns may be null. location_tolerance is stored as REAL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workday` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` TEXT, `start_time` INTEGER, `start_time_tolerance` INTEGER, `end_time` INTEGER, `end_time_tolerance` INTEGER, `start_interval` INTEGER, `end_interval` INTEGER, `interval` INTEGER, `location` TEXT, `location_tolerance` REAL, `evidence_support` INTEGER NOT NULL, `is_location_mandatory` INTEGER NOT NULL, `is_recurrent` INTEGER, `remote_id` INTEGER, `timezone` TEXT NOT NULL)");
        // id is already unique on its own, so this index never stops two rows from sharing a
        // remote_id: rows with id 1 and id 2 can both carry remote_id 7.
        _db.execSQL("CREATE UNIQUE INDEX `index_workday_id_remote_id` ON `workday` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_workday_date` ON `workday` (`date`)");
        // A workday_event row cascades away with its workday. Because workday_id is nullable and
        // SQLite skips the check for null child keys, an event with no workday is accepted and
        // never cascaded. notes and is_pending must always be given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workday_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `category` INTEGER, `timestamp` INTEGER, `location` TEXT, `workday_id` INTEGER, `notes` TEXT NOT NULL, `offset` INTEGER, `evidence_path` TEXT, `is_pending` INTEGER NOT NULL, FOREIGN KEY(`workday_id`) REFERENCES `workday`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_workday_event_workday_id` ON `workday_event` (`workday_id`)");
        // A plain index on is_pending speeds up queries that filter events by that flag.
        _db.execSQL("CREATE  INDEX `index_workday_event_is_pending` ON `workday_event` (`is_pending`)");
        // task has no foreign key of its own but is the parent of task_event, task_location_event
        // and task_activity. title and the three is_* flags are NOT NULL, and every other column
        // may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `title` TEXT NOT NULL, `date` TEXT, `description` TEXT, `location` TEXT, `location_tolerance` INTEGER, `start_timestamp` INTEGER, `end_timestamp` INTEGER, `timezone` TEXT, `remote_pos_id` INTEGER, `is_start_location_mandatory` INTEGER NOT NULL, `is_location_event_enabled` INTEGER NOT NULL, `is_evidence_mandatory` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_task_id_remote_id` ON `task` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_task_date` ON `task` (`date`)");
        // task_event rows cascade from task through task_id, while remote_task_id is an
        // unconstrained copy. Unlike the is_pending columns elsewhere, pending here is nullable,
        // so a query on it must treat null separately.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `timestamp` INTEGER, `status` INTEGER NOT NULL, `text_evidence` TEXT, `photo_evidence` TEXT, `pending` INTEGER, `task_id` INTEGER, `remote_task_id` INTEGER, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_task_event_id_remote_id` ON `task_event` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_task_event_task_id` ON `task_event` (`task_id`)");
        _db.execSQL("CREATE  INDEX `index_task_event_pending` ON `task_event` (`pending`)");
        // Only task_id is tied to task; task_remote_id is an unchecked value. category is stored
        // as TEXT NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_location_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `task_id` INTEGER, `task_remote_id` INTEGER, `timestamp` INTEGER, `is_pending` INTEGER NOT NULL, `category` TEXT NOT NULL, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_task_location_event_task_id` ON `task_location_event` (`task_id`)");
        _db.execSQL("CREATE  INDEX `index_task_location_event_is_pending` ON `task_location_event` (`is_pending`)");
        // task_activity cascades from task, and task_activity_event in turn cascades from
        // task_activity. Deleting task 4 therefore removes its activities first and, through them,
        // each of their events: a two-step cascade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_activity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `task_id` INTEGER, `remote_task_id` INTEGER, `description` TEXT, `evidence_type` INTEGER NOT NULL, `activity_status` INTEGER NOT NULL, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_task_activity_id_remote_id` ON `task_activity` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_task_activity_task_id` ON `task_activity` (`task_id`)");
        // task_activity_event links to its activity by local activity_id, and remote_activity_id
        // is kept alongside without a constraint. is_pending is NOT NULL and gets its own index
        // below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_activity_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `finish_timestamp` INTEGER, `remote_activity_id` INTEGER, `next_activity_status` INTEGER, `evidence` TEXT, `activity_id` INTEGER, `is_pending` INTEGER NOT NULL, FOREIGN KEY(`activity_id`) REFERENCES `task_activity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_task_activity_event_id_remote_id` ON `task_activity_event` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_task_activity_event_is_pending` ON `task_activity_event` (`is_pending`)");
        _db.execSQL("CREATE  INDEX `index_task_activity_event_activity_id` ON `task_activity_event` (`activity_id`)");
        // form has no foreign key of its own but is the parent of form_question, theme_item and
        // survey, which cascade, and of report_template, which does not. version, has_goal,
        // allows_multiple_answers and theme are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `date` TEXT, `title` TEXT, `description` TEXT, `is_mandatory` INTEGER, `theme` TEXT NOT NULL, `is_sent` INTEGER, `pos_id` INTEGER, `has_goal` INTEGER NOT NULL, `allows_multiple_answers` INTEGER NOT NULL, `version` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_form_id_remote_id` ON `form` (`id`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_form_pos_id` ON `form` (`pos_id`)");
        // Questions cascade away with their form. min_answer_value and max_answer_value are REAL,
        // and remote_parent_option_id is stored without any foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form_question` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` TEXT, `is_required` INTEGER NOT NULL, `question_order` INTEGER, `title` TEXT, `type` TEXT NOT NULL, `form_id` INTEGER, `remote_id` INTEGER, `min_answer_value` REAL, `max_answer_value` REAL, `remote_parent_option_id` INTEGER, `is_active` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A remote question id may repeat across forms but only once within a form: remote_id 5
        // under forms 1 and 2 is accepted, twice under form 1 is rejected. SQLite treats nulls in
        // a unique index as distinct, so rows with a null remote_id or form_id never collide here.
        _db.execSQL("CREATE UNIQUE INDEX `index_form_question_remote_id_form_id` ON `form_question` (`remote_id`, `form_id`)");
        _db.execSQL("CREATE  INDEX `index_form_question_form_id` ON `form_question` (`form_id`)");
        // Here remote_id and question_id are NOT NULL, so every option must belong to a question.
        // Deleting a form removes its questions by cascade, and those deletions then remove their
        // options.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form_question_option` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` TEXT, `remote_id` INTEGER NOT NULL, `question_order` INTEGER, `question_id` INTEGER NOT NULL, `is_active` INTEGER NOT NULL, FOREIGN KEY(`question_id`) REFERENCES `form_question`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_form_question_option_remote_id_question_id` ON `form_question_option` (`remote_id`, `question_id`)");
        _db.execSQL("CREATE  INDEX `index_form_question_option_question_id` ON `form_question_option` (`question_id`)");
        // Theme items cascade from form, and the unique index that follows allows each remote
        // theme id only once per form.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `theme_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `form_id` INTEGER, `remote_id` INTEGER, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_theme_item_remote_id_form_id` ON `theme_item` (`remote_id`, `form_id`)");
        _db.execSQL("CREATE  INDEX `index_theme_item_form_id` ON `theme_item` (`form_id`)");
        // survey_answer declares a key into survey before survey is created a few statements
        // later. SQLite accepts this because the parent table is only looked up when rows are
        // written. Of its id columns, only survey_id is enforced; form_id, question_id and
        // theme_id are plain integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `survey_answer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `form_id` INTEGER, `remote_form_id` INTEGER, `question_id` INTEGER, `remote_question_id` INTEGER, `theme_id` INTEGER, `remote_product_id` INTEGER, `remote_brand_id` INTEGER, `survey_id` INTEGER, `remote_pos_id` INTEGER, `answer` TEXT, FOREIGN KEY(`survey_id`) REFERENCES `survey`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_survey_answer_form_id` ON `survey_answer` (`form_id`)");
        // Allows one answer per question and theme within a survey. Because nulls are distinct in
        // a unique index, two answers for survey 3, question 9 with a null theme_id are both
        // accepted.
        _db.execSQL("CREATE UNIQUE INDEX `index_survey_answer_survey_id_question_id_theme_id` ON `survey_answer` (`survey_id`, `question_id`, `theme_id`)");
        // Surveys cascade from form, and answers cascade from survey, so deleting a form clears
        // its surveys and then their answers. is_pending, is_working and form_version must always
        // be set.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `survey` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `form_id` INTEGER, `form_remote_id` INTEGER, `is_pending` INTEGER NOT NULL, `is_working` INTEGER NOT NULL, `timestamp` INTEGER, `form_version` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_survey_form_id` ON `survey` (`form_id`)");
        // internal_notification has no foreign keys. The unique index on remote_id allows at most
        // one row per non-null remote id, and description and ufmi are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `internal_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `type` TEXT, `timestamp` INTEGER, `description` TEXT NOT NULL, `ufmi` TEXT NOT NULL, `name` TEXT, `status` TEXT)");
        _db.execSQL("CREATE  INDEX `index_internal_notification_id` ON `internal_notification` (`id`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_internal_notification_remote_id` ON `internal_notification` (`remote_id`)");
        // absence has no foreign keys. Its unique index pairs date with remote_id, so the same
        // remote id may appear on different dates but only once per date.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `absence` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `description` TEXT, `type` TEXT NOT NULL, `date` TEXT, `start_timestamp` INTEGER, `end_timestamp` INTEGER, `timezone` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_absence_date_remote_id` ON `absence` (`date`, `remote_id`)");
        _db.execSQL("CREATE  INDEX `index_absence_date` ON `absence` (`date`)");
        // Both keys use ON DELETE NO ACTION, so deleting a form or form_question that a
        // report_template row still points at fails while foreign_keys is on, instead of
        // cascading. The check runs at the end of the statement, or at commit when deferred as in
        // clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `report_template` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `creation_timestamp` INTEGER, `creation_date` TEXT, `name` TEXT, `start_date` INTEGER, `end_date` INTEGER, `form_id` INTEGER, `form_remote_id` INTEGER, `question_id` INTEGER, `aggregation_type` INTEGER NOT NULL, `main_axis` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`question_id`) REFERENCES `form_question`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE UNIQUE INDEX `index_report_template_id` ON `report_template` (`id`)");
        _db.execSQL("CREATE  INDEX `index_report_template_creation_date` ON `report_template` (`creation_date`)");
        // room_master_table holds a single row with the identity hash that RoomOpenHelper reads on
        // every open to confirm the file matches this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the existing row when createAllTables runs again after
        // dropAllTables, which leaves this table in place, so it never fails on the existing key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c9f6039a194149cf882e42a875d9a0ab\")");
      }

      // Drops the twenty entity tables listed in createAllTables; room_master_table is not
      // dropped. A table added to the schema must also be added here, or a destructive reset would
      // leave its old copy behind.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `profile`");
        _db.execSQL("DROP TABLE IF EXISTS `phone`");
        _db.execSQL("DROP TABLE IF EXISTS `email`");
        _db.execSQL("DROP TABLE IF EXISTS `ufmi`");
        _db.execSQL("DROP TABLE IF EXISTS `workday`");
        _db.execSQL("DROP TABLE IF EXISTS `workday_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task`");
        _db.execSQL("DROP TABLE IF EXISTS `task_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task_location_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task_activity`");
        _db.execSQL("DROP TABLE IF EXISTS `task_activity_event`");
        _db.execSQL("DROP TABLE IF EXISTS `form`");
        _db.execSQL("DROP TABLE IF EXISTS `form_question`");
        _db.execSQL("DROP TABLE IF EXISTS `form_question_option`");
        _db.execSQL("DROP TABLE IF EXISTS `theme_item`");
        _db.execSQL("DROP TABLE IF EXISTS `survey_answer`");
        _db.execSQL("DROP TABLE IF EXISTS `survey`");
        _db.execSQL("DROP TABLE IF EXISTS `internal_notification`");
        _db.execSQL("DROP TABLE IF EXISTS `absence`");
        _db.execSQL("DROP TABLE IF EXISTS `report_template`");
      }

      // Runs after the tables of a new file have been created. The callbacks registered on the
      // database builder get a chance to seed data; the null check covers a database built with
      // none.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, in this order: mDatabase is set first so that inherited methods
      // relying on it work inside the later steps.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is prepared before user callbacks run, so any callback that
        // reads or writes already finds it set up.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations to an existing file. For each of the twenty tables it builds the
      // expected description, reads the live one with TableInfo.read, and throws
      // IllegalStateException on the first mismatch, showing both descriptions. A migration that
      // misses one column, index or key therefore stops the database from opening.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column takes the name, the declared type, a not-null flag and the column's position in
        // the primary key, where 0 means not part of the key. ufmi is declared TEXT NOT NULL
        // PRIMARY KEY, which gives true and 1. The map capacity matches the four columns.
        final HashMap<String, TableInfo.Column> _columnsProfile = new HashMap<String, TableInfo.Column>(4);
        _columnsProfile.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 1));
        _columnsProfile.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsProfile.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", false, 0));
        _columnsProfile.put("image_hash", new TableInfo.Column("image_hash", "TEXT", false, 0));
        // profile declares no foreign keys, so the expected set is empty and the live table must
        // also have none.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfile = new HashSet<TableInfo.Index>(1);
        _indicesProfile.add(new TableInfo.Index("index_profile_ufmi", false, Arrays.asList("ufmi")));
        final TableInfo _infoProfile = new TableInfo("profile", _columnsProfile, _foreignKeysProfile, _indicesProfile);
        // The live description comes from the open database itself, so the comparison below
        // reflects the migrated file, not the create statements.
        final TableInfo _existingProfile = TableInfo.read(_db, "profile");
        if (!_infoProfile.equals(_existingProfile)) {
          throw new IllegalStateException("Migration didn't properly handle profile(com.motorola.ptt.model.profile.Profile).\n"
                  + " Expected:\n" + _infoProfile + "\n"
                  + " Found:\n" + _existingProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsPhone = new HashMap<String, TableInfo.Column>(4);
        // id is declared INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, and SQLite reports it
        // as nullable, so the expected flag is false. Writing true here would make every check of
        // this table fail.
        _columnsPhone.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsPhone.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0));
        _columnsPhone.put("number", new TableInfo.Column("number", "TEXT", true, 0));
        _columnsPhone.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhone = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey takes the referenced table, the on-delete action, the on-update action, the
        // child columns and the parent columns. Here phone.profile_ufmi points at profile.ufmi
        // with CASCADE on delete and NO ACTION on update, matching the phone create statement.
        _foreignKeysPhone.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesPhone = new HashSet<TableInfo.Index>(2);
        _indicesPhone.add(new TableInfo.Index("index_phone_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        // Index takes the name, a unique flag and the ordered column list. Swapping number ahead
        // of profile_ufmi would no longer match the live index and would make the check throw.
        _indicesPhone.add(new TableInfo.Index("index_phone_profile_ufmi_number", true, Arrays.asList("profile_ufmi", "number")));
        final TableInfo _infoPhone = new TableInfo("phone", _columnsPhone, _foreignKeysPhone, _indicesPhone);
        final TableInfo _existingPhone = TableInfo.read(_db, "phone");
        if (!_infoPhone.equals(_existingPhone)) {
          throw new IllegalStateException("Migration didn't properly handle phone(com.motorola.ptt.model.profile.Phone).\n"
                  + " Expected:\n" + _infoPhone + "\n"
                  + " Found:\n" + _existingPhone);
        }
        // email is checked exactly like phone, with email in place of number in both the column
        // map and the unique index.
        final HashMap<String, TableInfo.Column> _columnsEmail = new HashMap<String, TableInfo.Column>(4);
        _columnsEmail.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsEmail.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0));
        _columnsEmail.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsEmail.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmail = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysEmail.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesEmail = new HashSet<TableInfo.Index>(2);
        _indicesEmail.add(new TableInfo.Index("index_email_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        _indicesEmail.add(new TableInfo.Index("index_email_profile_ufmi_email", true, Arrays.asList("profile_ufmi", "email")));
        final TableInfo _infoEmail = new TableInfo("email", _columnsEmail, _foreignKeysEmail, _indicesEmail);
        final TableInfo _existingEmail = TableInfo.read(_db, "email");
        if (!_infoEmail.equals(_existingEmail)) {
          throw new IllegalStateException("Migration didn't properly handle email(com.motorola.ptt.model.profile.Email).\n"
                  + " Expected:\n" + _infoEmail + "\n"
                  + " Found:\n" + _existingEmail);
        }
        // The ufmi table has three columns here, so the map is sized 3. Its unique index pairs
        // profile_ufmi with ufmi.
        final HashMap<String, TableInfo.Column> _columnsUfmi = new HashMap<String, TableInfo.Column>(3);
        _columnsUfmi.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsUfmi.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0));
        _columnsUfmi.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUfmi = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysUfmi.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesUfmi = new HashSet<TableInfo.Index>(2);
        _indicesUfmi.add(new TableInfo.Index("index_ufmi_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        _indicesUfmi.add(new TableInfo.Index("index_ufmi_profile_ufmi_ufmi", true, Arrays.asList("profile_ufmi", "ufmi")));
        final TableInfo _infoUfmi = new TableInfo("ufmi", _columnsUfmi, _foreignKeysUfmi, _indicesUfmi);
        final TableInfo _existingUfmi = TableInfo.read(_db, "ufmi");
        if (!_infoUfmi.equals(_existingUfmi)) {
          throw new IllegalStateException("Migration didn't properly handle ufmi(com.motorola.ptt.model.profile.Ufmi).\n"
                  + " Expected:\n" + _infoUfmi + "\n"
                  + " Found:\n" + _existingUfmi);
        }
        // workday has sixteen columns and no foreign keys. The not-null flags must match the
        // create statement one for one: true only for evidence_support, is_location_mandatory and
        // timezone.
        final HashMap<String, TableInfo.Column> _columnsWorkday = new HashMap<String, TableInfo.Column>(16);
        _columnsWorkday.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsWorkday.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsWorkday.put("start_time", new TableInfo.Column("start_time", "INTEGER", false, 0));
        _columnsWorkday.put("start_time_tolerance", new TableInfo.Column("start_time_tolerance", "INTEGER", false, 0));
        _columnsWorkday.put("end_time", new TableInfo.Column("end_time", "INTEGER", false, 0));
        _columnsWorkday.put("end_time_tolerance", new TableInfo.Column("end_time_tolerance", "INTEGER", false, 0));
        _columnsWorkday.put("start_interval", new TableInfo.Column("start_interval", "INTEGER", false, 0));
        _columnsWorkday.put("end_interval", new TableInfo.Column("end_interval", "INTEGER", false, 0));
        _columnsWorkday.put("interval", new TableInfo.Column("interval", "INTEGER", false, 0));
        _columnsWorkday.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        // location_tolerance is REAL here, but task's column of the same name is INTEGER, so the
        // two cannot share one column definition.
        _columnsWorkday.put("location_tolerance", new TableInfo.Column("location_tolerance", "REAL", false, 0));
        _columnsWorkday.put("evidence_support", new TableInfo.Column("evidence_support", "INTEGER", true, 0));
        _columnsWorkday.put("is_location_mandatory", new TableInfo.Column("is_location_mandatory", "INTEGER", true, 0));
        _columnsWorkday.put("is_recurrent", new TableInfo.Column("is_recurrent", "INTEGER", false, 0));
        _columnsWorkday.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsWorkday.put("timezone", new TableInfo.Column("timezone", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkday = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkday = new HashSet<TableInfo.Index>(2);
        // Both workday indexes are listed, and the unique one must keep its id, remote_id column
        // order.
        _indicesWorkday.add(new TableInfo.Index("index_workday_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesWorkday.add(new TableInfo.Index("index_workday_date", false, Arrays.asList("date")));
        final TableInfo _infoWorkday = new TableInfo("workday", _columnsWorkday, _foreignKeysWorkday, _indicesWorkday);
        final TableInfo _existingWorkday = TableInfo.read(_db, "workday");
        if (!_infoWorkday.equals(_existingWorkday)) {
          throw new IllegalStateException("Migration didn't properly handle workday(com.motorola.ptt.schedule.workday.model.Workday).\n"
                  + " Expected:\n" + _infoWorkday + "\n"
                  + " Found:\n" + _existingWorkday);
        }
        // Nine columns, with notes and is_pending not null. offset is an SQL keyword, but as a map
        // key it is only a name and needs no quoting.
        final HashMap<String, TableInfo.Column> _columnsWorkdayEvent = new HashMap<String, TableInfo.Column>(9);
        _columnsWorkdayEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsWorkdayEvent.put("category", new TableInfo.Column("category", "INTEGER", false, 0));
        _columnsWorkdayEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsWorkdayEvent.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsWorkdayEvent.put("workday_id", new TableInfo.Column("workday_id", "INTEGER", false, 0));
        _columnsWorkdayEvent.put("notes", new TableInfo.Column("notes", "TEXT", true, 0));
        _columnsWorkdayEvent.put("offset", new TableInfo.Column("offset", "INTEGER", false, 0));
        _columnsWorkdayEvent.put("evidence_path", new TableInfo.Column("evidence_path", "TEXT", false, 0));
        _columnsWorkdayEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkdayEvent = new HashSet<TableInfo.ForeignKey>(1);
        // Expects the workday_event key to workday with CASCADE on delete. A migration that
        // rebuilds this table without ON DELETE CASCADE is caught here.
        _foreignKeysWorkdayEvent.add(new TableInfo.ForeignKey("workday", "CASCADE", "NO ACTION", Arrays.asList("workday_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWorkdayEvent = new HashSet<TableInfo.Index>(2);
        _indicesWorkdayEvent.add(new TableInfo.Index("index_workday_event_workday_id", false, Arrays.asList("workday_id")));
        _indicesWorkdayEvent.add(new TableInfo.Index("index_workday_event_is_pending", false, Arrays.asList("is_pending")));
        final TableInfo _infoWorkdayEvent = new TableInfo("workday_event", _columnsWorkdayEvent, _foreignKeysWorkdayEvent, _indicesWorkdayEvent);
        final TableInfo _existingWorkdayEvent = TableInfo.read(_db, "workday_event");
        if (!_infoWorkdayEvent.equals(_existingWorkdayEvent)) {
          throw new IllegalStateException("Migration didn't properly handle workday_event(com.motorola.ptt.schedule.workday.model.WorkdayEvent).\n"
                  + " Expected:\n" + _infoWorkdayEvent + "\n"
                  + " Found:\n" + _existingWorkdayEvent);
        }
        // Fourteen task columns. is_start_location_mandatory, is_location_event_enabled,
        // is_evidence_mandatory and title are the only not-null entries besides the key.
        final HashMap<String, TableInfo.Column> _columnsTask = new HashMap<String, TableInfo.Column>(14);
        _columnsTask.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTask.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsTask.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsTask.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsTask.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsTask.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsTask.put("location_tolerance", new TableInfo.Column("location_tolerance", "INTEGER", false, 0));
        _columnsTask.put("start_timestamp", new TableInfo.Column("start_timestamp", "INTEGER", false, 0));
        _columnsTask.put("end_timestamp", new TableInfo.Column("end_timestamp", "INTEGER", false, 0));
        _columnsTask.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0));
        _columnsTask.put("remote_pos_id", new TableInfo.Column("remote_pos_id", "INTEGER", false, 0));
        _columnsTask.put("is_start_location_mandatory", new TableInfo.Column("is_start_location_mandatory", "INTEGER", true, 0));
        _columnsTask.put("is_location_event_enabled", new TableInfo.Column("is_location_event_enabled", "INTEGER", true, 0));
        _columnsTask.put("is_evidence_mandatory", new TableInfo.Column("is_evidence_mandatory", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTask = new HashSet<TableInfo.Index>(2);
        _indicesTask.add(new TableInfo.Index("index_task_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTask.add(new TableInfo.Index("index_task_date", false, Arrays.asList("date")));
        final TableInfo _infoTask = new TableInfo("task", _columnsTask, _foreignKeysTask, _indicesTask);
        final TableInfo _existingTask = TableInfo.read(_db, "task");
        if (!_infoTask.equals(_existingTask)) {
          throw new IllegalStateException("Migration didn't properly handle task(com.motorola.ptt.schedule.task.model.Task).\n"
                  + " Expected:\n" + _infoTask + "\n"
                  + " Found:\n" + _existingTask);
        }
        // task_event has three indexes to match: the unique id/remote_id pair, task_id and
        // pending.
        final HashMap<String, TableInfo.Column> _columnsTaskEvent = new HashMap<String, TableInfo.Column>(9);
        _columnsTaskEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTaskEvent.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsTaskEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsTaskEvent.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsTaskEvent.put("text_evidence", new TableInfo.Column("text_evidence", "TEXT", false, 0));
        _columnsTaskEvent.put("photo_evidence", new TableInfo.Column("photo_evidence", "TEXT", false, 0));
        // pending is expected nullable, in line with the create statement; declaring it NOT NULL
        // in a migration would fail this check.
        _columnsTaskEvent.put("pending", new TableInfo.Column("pending", "INTEGER", false, 0));
        _columnsTaskEvent.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0));
        _columnsTaskEvent.put("remote_task_id", new TableInfo.Column("remote_task_id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskEvent = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTaskEvent.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskEvent = new HashSet<TableInfo.Index>(3);
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_task_id", false, Arrays.asList("task_id")));
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_pending", false, Arrays.asList("pending")));
        final TableInfo _infoTaskEvent = new TableInfo("task_event", _columnsTaskEvent, _foreignKeysTaskEvent, _indicesTaskEvent);
        final TableInfo _existingTaskEvent = TableInfo.read(_db, "task_event");
        if (!_infoTaskEvent.equals(_existingTaskEvent)) {
          throw new IllegalStateException("Migration didn't properly handle task_event(com.motorola.ptt.schedule.task.model.TaskEvent).\n"
                  + " Expected:\n" + _infoTaskEvent + "\n"
                  + " Found:\n" + _existingTaskEvent);
        }
        // task_location_event keeps category as TEXT and not null; an INTEGER category, as
        // workday_event uses, would not match.
        final HashMap<String, TableInfo.Column> _columnsTaskLocationEvent = new HashMap<String, TableInfo.Column>(6);
        _columnsTaskLocationEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTaskLocationEvent.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0));
        _columnsTaskLocationEvent.put("task_remote_id", new TableInfo.Column("task_remote_id", "INTEGER", false, 0));
        _columnsTaskLocationEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsTaskLocationEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0));
        _columnsTaskLocationEvent.put("category", new TableInfo.Column("category", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskLocationEvent = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTaskLocationEvent.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskLocationEvent = new HashSet<TableInfo.Index>(2);
        _indicesTaskLocationEvent.add(new TableInfo.Index("index_task_location_event_task_id", false, Arrays.asList("task_id")));
        _indicesTaskLocationEvent.add(new TableInfo.Index("index_task_location_event_is_pending", false, Arrays.asList("is_pending")));
        final TableInfo _infoTaskLocationEvent = new TableInfo("task_location_event", _columnsTaskLocationEvent, _foreignKeysTaskLocationEvent, _indicesTaskLocationEvent);
        final TableInfo _existingTaskLocationEvent = TableInfo.read(_db, "task_location_event");
        if (!_infoTaskLocationEvent.equals(_existingTaskLocationEvent)) {
          throw new IllegalStateException("Migration didn't properly handle task_location_event(com.motorola.ptt.schedule.task.model.TaskLocationEvent).\n"
                  + " Expected:\n" + _infoTaskLocationEvent + "\n"
                  + " Found:\n" + _existingTaskLocationEvent);
        }
        // task_activity requires evidence_type and activity_status to be not null, while its link
        // columns task_id and remote_task_id stay nullable.
        final HashMap<String, TableInfo.Column> _columnsTaskActivity = new HashMap<String, TableInfo.Column>(7);
        _columnsTaskActivity.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTaskActivity.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsTaskActivity.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0));
        _columnsTaskActivity.put("remote_task_id", new TableInfo.Column("remote_task_id", "INTEGER", false, 0));
        _columnsTaskActivity.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsTaskActivity.put("evidence_type", new TableInfo.Column("evidence_type", "INTEGER", true, 0));
        _columnsTaskActivity.put("activity_status", new TableInfo.Column("activity_status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskActivity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTaskActivity.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskActivity = new HashSet<TableInfo.Index>(2);
        _indicesTaskActivity.add(new TableInfo.Index("index_task_activity_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskActivity.add(new TableInfo.Index("index_task_activity_task_id", false, Arrays.asList("task_id")));
        final TableInfo _infoTaskActivity = new TableInfo("task_activity", _columnsTaskActivity, _foreignKeysTaskActivity, _indicesTaskActivity);
        final TableInfo _existingTaskActivity = TableInfo.read(_db, "task_activity");
        if (!_infoTaskActivity.equals(_existingTaskActivity)) {
          throw new IllegalStateException("Migration didn't properly handle task_activity(com.motorola.ptt.schedule.task.model.TaskActivity).\n"
                  + " Expected:\n" + _infoTaskActivity + "\n"
                  + " Found:\n" + _existingTaskActivity);
        }
        // Eight task_activity_event columns, with is_pending the only not-null one besides the
        // key.
        final HashMap<String, TableInfo.Column> _columnsTaskActivityEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsTaskActivityEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTaskActivityEvent.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsTaskActivityEvent.put("finish_timestamp", new TableInfo.Column("finish_timestamp", "INTEGER", false, 0));
        _columnsTaskActivityEvent.put("remote_activity_id", new TableInfo.Column("remote_activity_id", "INTEGER", false, 0));
        _columnsTaskActivityEvent.put("next_activity_status", new TableInfo.Column("next_activity_status", "INTEGER", false, 0));
        _columnsTaskActivityEvent.put("evidence", new TableInfo.Column("evidence", "TEXT", false, 0));
        _columnsTaskActivityEvent.put("activity_id", new TableInfo.Column("activity_id", "INTEGER", false, 0));
        _columnsTaskActivityEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskActivityEvent = new HashSet<TableInfo.ForeignKey>(1);
        // The parent here is task_activity, joined on activity_id; this is the second step of the
        // task cascade chain.
        _foreignKeysTaskActivityEvent.add(new TableInfo.ForeignKey("task_activity", "CASCADE", "NO ACTION", Arrays.asList("activity_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskActivityEvent = new HashSet<TableInfo.Index>(3);
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_is_pending", false, Arrays.asList("is_pending")));
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_activity_id", false, Arrays.asList("activity_id")));
        final TableInfo _infoTaskActivityEvent = new TableInfo("task_activity_event", _columnsTaskActivityEvent, _foreignKeysTaskActivityEvent, _indicesTaskActivityEvent);
        final TableInfo _existingTaskActivityEvent = TableInfo.read(_db, "task_activity_event");
        if (!_infoTaskActivityEvent.equals(_existingTaskActivityEvent)) {
          throw new IllegalStateException("Migration didn't properly handle task_activity_event(com.motorola.ptt.schedule.task.model.TaskActivityEvent).\n"
                  + " Expected:\n" + _infoTaskActivityEvent + "\n"
                  + " Found:\n" + _existingTaskActivityEvent);
        }
        // form has twelve columns and no foreign keys; theme, has_goal, allows_multiple_answers
        // and version are the not-null ones.
        final HashMap<String, TableInfo.Column> _columnsForm = new HashMap<String, TableInfo.Column>(12);
        _columnsForm.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsForm.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsForm.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsForm.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsForm.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsForm.put("is_mandatory", new TableInfo.Column("is_mandatory", "INTEGER", false, 0));
        _columnsForm.put("theme", new TableInfo.Column("theme", "TEXT", true, 0));
        _columnsForm.put("is_sent", new TableInfo.Column("is_sent", "INTEGER", false, 0));
        _columnsForm.put("pos_id", new TableInfo.Column("pos_id", "INTEGER", false, 0));
        _columnsForm.put("has_goal", new TableInfo.Column("has_goal", "INTEGER", true, 0));
        _columnsForm.put("allows_multiple_answers", new TableInfo.Column("allows_multiple_answers", "INTEGER", true, 0));
        _columnsForm.put("version", new TableInfo.Column("version", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysForm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesForm = new HashSet<TableInfo.Index>(2);
        _indicesForm.add(new TableInfo.Index("index_form_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesForm.add(new TableInfo.Index("index_form_pos_id", false, Arrays.asList("pos_id")));
        final TableInfo _infoForm = new TableInfo("form", _columnsForm, _foreignKeysForm, _indicesForm);
        final TableInfo _existingForm = TableInfo.read(_db, "form");
        if (!_infoForm.equals(_existingForm)) {
          throw new IllegalStateException("Migration didn't properly handle form(com.motorola.ptt.schedule.trade.form.model.Form).\n"
                  + " Expected:\n" + _infoForm + "\n"
                  + " Found:\n" + _existingForm);
        }
        // form_question has twelve columns; is_required, type and is_active are not null.
        // min_answer_value and max_answer_value are REAL.
        final HashMap<String, TableInfo.Column> _columnsFormQuestion = new HashMap<String, TableInfo.Column>(12);
        _columnsFormQuestion.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsFormQuestion.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsFormQuestion.put("is_required", new TableInfo.Column("is_required", "INTEGER", true, 0));
        _columnsFormQuestion.put("question_order", new TableInfo.Column("question_order", "INTEGER", false, 0));
        _columnsFormQuestion.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsFormQuestion.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsFormQuestion.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0));
        _columnsFormQuestion.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsFormQuestion.put("min_answer_value", new TableInfo.Column("min_answer_value", "REAL", false, 0));
        _columnsFormQuestion.put("max_answer_value", new TableInfo.Column("max_answer_value", "REAL", false, 0));
        _columnsFormQuestion.put("remote_parent_option_id", new TableInfo.Column("remote_parent_option_id", "INTEGER", false, 0));
        _columnsFormQuestion.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFormQuestion = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFormQuestion.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFormQuestion = new HashSet<TableInfo.Index>(2);
        // The unique index lists remote_id before form_id, as in the create statement.
        _indicesFormQuestion.add(new TableInfo.Index("index_form_question_remote_id_form_id", true, Arrays.asList("remote_id", "form_id")));
        _indicesFormQuestion.add(new TableInfo.Index("index_form_question_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoFormQuestion = new TableInfo("form_question", _columnsFormQuestion, _foreignKeysFormQuestion, _indicesFormQuestion);
        final TableInfo _existingFormQuestion = TableInfo.read(_db, "form_question");
        if (!_infoFormQuestion.equals(_existingFormQuestion)) {
          throw new IllegalStateException("Migration didn't properly handle form_question(com.motorola.ptt.schedule.trade.form.model.FormQuestion).\n"
                  + " Expected:\n" + _infoFormQuestion + "\n"
                  + " Found:\n" + _existingFormQuestion);
        }
        // Unlike most remote_id columns, the option's remote_id is expected not null, and
        // question_id is as well.
        final HashMap<String, TableInfo.Column> _columnsFormQuestionOption = new HashMap<String, TableInfo.Column>(6);
        _columnsFormQuestionOption.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsFormQuestionOption.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsFormQuestionOption.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0));
        _columnsFormQuestionOption.put("question_order", new TableInfo.Column("question_order", "INTEGER", false, 0));
        _columnsFormQuestionOption.put("question_id", new TableInfo.Column("question_id", "INTEGER", true, 0));
        _columnsFormQuestionOption.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFormQuestionOption = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFormQuestionOption.add(new TableInfo.ForeignKey("form_question", "CASCADE", "NO ACTION", Arrays.asList("question_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFormQuestionOption = new HashSet<TableInfo.Index>(2);
        _indicesFormQuestionOption.add(new TableInfo.Index("index_form_question_option_remote_id_question_id", true, Arrays.asList("remote_id", "question_id")));
        _indicesFormQuestionOption.add(new TableInfo.Index("index_form_question_option_question_id", false, Arrays.asList("question_id")));
        final TableInfo _infoFormQuestionOption = new TableInfo("form_question_option", _columnsFormQuestionOption, _foreignKeysFormQuestionOption, _indicesFormQuestionOption);
        final TableInfo _existingFormQuestionOption = TableInfo.read(_db, "form_question_option");
        if (!_infoFormQuestionOption.equals(_existingFormQuestionOption)) {
          throw new IllegalStateException("Migration didn't properly handle form_question_option(com.motorola.ptt.schedule.trade.form.model.FormQuestionOption).\n"
                  + " Expected:\n" + _infoFormQuestionOption + "\n"
                  + " Found:\n" + _existingFormQuestionOption);
        }
        // theme_item has four nullable columns, apart from the key, and one cascading key to form.
        final HashMap<String, TableInfo.Column> _columnsThemeItem = new HashMap<String, TableInfo.Column>(4);
        _columnsThemeItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsThemeItem.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsThemeItem.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0));
        _columnsThemeItem.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThemeItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysThemeItem.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesThemeItem = new HashSet<TableInfo.Index>(2);
        _indicesThemeItem.add(new TableInfo.Index("index_theme_item_remote_id_form_id", true, Arrays.asList("remote_id", "form_id")));
        _indicesThemeItem.add(new TableInfo.Index("index_theme_item_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoThemeItem = new TableInfo("theme_item", _columnsThemeItem, _foreignKeysThemeItem, _indicesThemeItem);
        final TableInfo _existingThemeItem = TableInfo.read(_db, "theme_item");
        if (!_infoThemeItem.equals(_existingThemeItem)) {
          throw new IllegalStateException("Migration didn't properly handle theme_item(com.motorola.ptt.schedule.trade.form.model.ThemeItem).\n"
                  + " Expected:\n" + _infoThemeItem + "\n"
                  + " Found:\n" + _existingThemeItem);
        }
        // Eleven survey_answer columns, all nullable; only survey_id carries a foreign key.
        final HashMap<String, TableInfo.Column> _columnsSurveyAnswer = new HashMap<String, TableInfo.Column>(11);
        _columnsSurveyAnswer.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsSurveyAnswer.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("remote_form_id", new TableInfo.Column("remote_form_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("remote_question_id", new TableInfo.Column("remote_question_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("theme_id", new TableInfo.Column("theme_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("remote_product_id", new TableInfo.Column("remote_product_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("remote_brand_id", new TableInfo.Column("remote_brand_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("survey_id", new TableInfo.Column("survey_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("remote_pos_id", new TableInfo.Column("remote_pos_id", "INTEGER", false, 0));
        _columnsSurveyAnswer.put("answer", new TableInfo.Column("answer", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveyAnswer = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSurveyAnswer.add(new TableInfo.ForeignKey("survey", "CASCADE", "NO ACTION", Arrays.asList("survey_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurveyAnswer = new HashSet<TableInfo.Index>(2);
        _indicesSurveyAnswer.add(new TableInfo.Index("index_survey_answer_form_id", false, Arrays.asList("form_id")));
        // The three-column unique index must keep the survey_id, question_id, theme_id order to
        // match.
        _indicesSurveyAnswer.add(new TableInfo.Index("index_survey_answer_survey_id_question_id_theme_id", true, Arrays.asList("survey_id", "question_id", "theme_id")));
        final TableInfo _infoSurveyAnswer = new TableInfo("survey_answer", _columnsSurveyAnswer, _foreignKeysSurveyAnswer, _indicesSurveyAnswer);
        final TableInfo _existingSurveyAnswer = TableInfo.read(_db, "survey_answer");
        if (!_infoSurveyAnswer.equals(_existingSurveyAnswer)) {
          throw new IllegalStateException("Migration didn't properly handle survey_answer(com.motorola.ptt.schedule.trade.form.model.SurveyAnswer).\n"
                  + " Expected:\n" + _infoSurveyAnswer + "\n"
                  + " Found:\n" + _existingSurveyAnswer);
        }
        // survey requires is_pending, is_working and form_version to be not null, and has a single
        // index on form_id.
        final HashMap<String, TableInfo.Column> _columnsSurvey = new HashMap<String, TableInfo.Column>(7);
        _columnsSurvey.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsSurvey.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0));
        _columnsSurvey.put("form_remote_id", new TableInfo.Column("form_remote_id", "INTEGER", false, 0));
        _columnsSurvey.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0));
        _columnsSurvey.put("is_working", new TableInfo.Column("is_working", "INTEGER", true, 0));
        _columnsSurvey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsSurvey.put("form_version", new TableInfo.Column("form_version", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurvey = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSurvey.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurvey = new HashSet<TableInfo.Index>(1);
        _indicesSurvey.add(new TableInfo.Index("index_survey_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoSurvey = new TableInfo("survey", _columnsSurvey, _foreignKeysSurvey, _indicesSurvey);
        final TableInfo _existingSurvey = TableInfo.read(_db, "survey");
        if (!_infoSurvey.equals(_existingSurvey)) {
          throw new IllegalStateException("Migration didn't properly handle survey(com.motorola.ptt.schedule.trade.survey.model.Survey).\n"
                  + " Expected:\n" + _infoSurvey + "\n"
                  + " Found:\n" + _existingSurvey);
        }
        // internal_notification has eight columns, no foreign keys and two indexes: a plain one on
        // id and a unique one on remote_id.
        final HashMap<String, TableInfo.Column> _columnsInternalNotification = new HashMap<String, TableInfo.Column>(8);
        _columnsInternalNotification.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsInternalNotification.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsInternalNotification.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsInternalNotification.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsInternalNotification.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsInternalNotification.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 0));
        _columnsInternalNotification.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsInternalNotification.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInternalNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInternalNotification = new HashSet<TableInfo.Index>(2);
        _indicesInternalNotification.add(new TableInfo.Index("index_internal_notification_id", false, Arrays.asList("id")));
        _indicesInternalNotification.add(new TableInfo.Index("index_internal_notification_remote_id", true, Arrays.asList("remote_id")));
        final TableInfo _infoInternalNotification = new TableInfo("internal_notification", _columnsInternalNotification, _foreignKeysInternalNotification, _indicesInternalNotification);
        final TableInfo _existingInternalNotification = TableInfo.read(_db, "internal_notification");
        if (!_infoInternalNotification.equals(_existingInternalNotification)) {
          throw new IllegalStateException("Migration didn't properly handle internal_notification(com.motorola.ptt.notification.internal.model.InternalNotification).\n"
                  + " Expected:\n" + _infoInternalNotification + "\n"
                  + " Found:\n" + _existingInternalNotification);
        }
        // absence has eight columns; type is the only not-null one besides the key.
        final HashMap<String, TableInfo.Column> _columnsAbsence = new HashMap<String, TableInfo.Column>(8);
        _columnsAbsence.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsAbsence.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0));
        _columnsAbsence.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsAbsence.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsAbsence.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsAbsence.put("start_timestamp", new TableInfo.Column("start_timestamp", "INTEGER", false, 0));
        _columnsAbsence.put("end_timestamp", new TableInfo.Column("end_timestamp", "INTEGER", false, 0));
        _columnsAbsence.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAbsence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAbsence = new HashSet<TableInfo.Index>(2);
        // The unique index is on date then remote_id, and a second plain index covers date alone.
        _indicesAbsence.add(new TableInfo.Index("index_absence_date_remote_id", true, Arrays.asList("date", "remote_id")));
        _indicesAbsence.add(new TableInfo.Index("index_absence_date", false, Arrays.asList("date")));
        final TableInfo _infoAbsence = new TableInfo("absence", _columnsAbsence, _foreignKeysAbsence, _indicesAbsence);
        final TableInfo _existingAbsence = TableInfo.read(_db, "absence");
        if (!_infoAbsence.equals(_existingAbsence)) {
          throw new IllegalStateException("Migration didn't properly handle absence(com.motorola.ptt.schedule.absence.model.Absence).\n"
                  + " Expected:\n" + _infoAbsence + "\n"
                  + " Found:\n" + _existingAbsence);
        }
        // report_template has eleven columns; aggregation_type and main_axis are not null.
        final HashMap<String, TableInfo.Column> _columnsReportTemplate = new HashMap<String, TableInfo.Column>(11);
        _columnsReportTemplate.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsReportTemplate.put("creation_timestamp", new TableInfo.Column("creation_timestamp", "INTEGER", false, 0));
        _columnsReportTemplate.put("creation_date", new TableInfo.Column("creation_date", "TEXT", false, 0));
        _columnsReportTemplate.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsReportTemplate.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0));
        _columnsReportTemplate.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
        _columnsReportTemplate.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0));
        _columnsReportTemplate.put("form_remote_id", new TableInfo.Column("form_remote_id", "INTEGER", false, 0));
        _columnsReportTemplate.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0));
        _columnsReportTemplate.put("aggregation_type", new TableInfo.Column("aggregation_type", "INTEGER", true, 0));
        _columnsReportTemplate.put("main_axis", new TableInfo.Column("main_axis", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReportTemplate = new HashSet<TableInfo.ForeignKey>(2);
        // Both keys are expected with NO ACTION for delete and update. Changing either to CASCADE
        // in a migration would fail this check.
        _foreignKeysReportTemplate.add(new TableInfo.ForeignKey("form", "NO ACTION", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        _foreignKeysReportTemplate.add(new TableInfo.ForeignKey("form_question", "NO ACTION", "NO ACTION", Arrays.asList("question_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesReportTemplate = new HashSet<TableInfo.Index>(2);
        _indicesReportTemplate.add(new TableInfo.Index("index_report_template_id", true, Arrays.asList("id")));
        _indicesReportTemplate.add(new TableInfo.Index("index_report_template_creation_date", false, Arrays.asList("creation_date")));
        final TableInfo _infoReportTemplate = new TableInfo("report_template", _columnsReportTemplate, _foreignKeysReportTemplate, _indicesReportTemplate);
        final TableInfo _existingReportTemplate = TableInfo.read(_db, "report_template");
        if (!_infoReportTemplate.equals(_existingReportTemplate)) {
          throw new IllegalStateException("Migration didn't properly handle report_template(com.motorola.ptt.report.model.ReportTemplate).\n"
                  + " Expected:\n" + _infoReportTemplate + "\n"
                  + " Found:\n" + _existingReportTemplate);
        }
      }
    }, "c9f6039a194149cf882e42a875d9a0ab", "3d6a28b944a4d2105deefc4db98493b0");
    // The configuration carries the context and database name from the Room configuration, plus
    // the callback built above, which the helper invokes on create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the Room configuration decides which SQLite helper implementation opens the
    // file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * The tracker watches exactly these twenty tables. A table left out of this list would not
   * notify observers when it changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "profile","phone","email","ufmi","workday","workday_event","task","task_event","task_location_event","task_activity","task_activity_event","form","form_question","form_question_option","theme_item","survey_answer","survey","internal_notification","absence","report_template");
  }

  /**
   * Deletes every row from every entity table but keeps the schema and room_master_table. It must
   * run off the main thread, and it ends by checkpointing and compacting the file.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // defer_foreign_keys is used from API level 21 (LOLLIPOP) on; older levels switch enforcement
    // off entirely instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Inside the transaction, foreign key checks wait until commit. Deleting form while
        // report_template rows still point at it, with NO ACTION, would otherwise fail at once. By
        // commit report_template is empty too, so no violation remains.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // The delete order does not need to follow parent-child order, because checks are deferred
      // or disabled. Deleting profile may also remove phone, email and ufmi rows through their
      // cascades before those tables' own deletes run.
      _db.execSQL("DELETE FROM `profile`");
      _db.execSQL("DELETE FROM `phone`");
      _db.execSQL("DELETE FROM `email`");
      _db.execSQL("DELETE FROM `ufmi`");
      _db.execSQL("DELETE FROM `workday`");
      _db.execSQL("DELETE FROM `workday_event`");
      _db.execSQL("DELETE FROM `task`");
      _db.execSQL("DELETE FROM `task_event`");
      _db.execSQL("DELETE FROM `task_location_event`");
      _db.execSQL("DELETE FROM `task_activity`");
      _db.execSQL("DELETE FROM `task_activity_event`");
      _db.execSQL("DELETE FROM `form`");
      _db.execSQL("DELETE FROM `form_question`");
      _db.execSQL("DELETE FROM `form_question_option`");
      _db.execSQL("DELETE FROM `theme_item`");
      _db.execSQL("DELETE FROM `survey_answer`");
      _db.execSQL("DELETE FROM `survey`");
      _db.execSQL("DELETE FROM `internal_notification`");
      _db.execSQL("DELETE FROM `absence`");
      _db.execSQL("DELETE FROM `report_template`");
      // Marks the transaction for commit. If any delete throws first, endTransaction in finally
      // rolls back and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back in every case, and is the point where deferred foreign key checks
      // are run.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log back into the main file, and the cursor is
      // closed right away because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one. When it runs, it shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the common path returns the cached instance with only a volatile
   * read. The first callers synchronise on this database and re-test for null, so only one
   * ProfileDao_Impl is ever built even when two threads race, and both get the same object.
   */
  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDao_Impl(this);
        }
        return _profileDao;
      }
    }
  }

  /**
   * Same lazy pattern as profileDao(): PhoneDao_Impl is built once, with this database, and shared
   * by every caller.
   */
  @Override
  public PhoneDao phoneDao() {
    if (_phoneDao != null) {
      return _phoneDao;
    } else {
      synchronized(this) {
        if(_phoneDao == null) {
          _phoneDao = new PhoneDao_Impl(this);
        }
        return _phoneDao;
      }
    }
  }

  /**
   * EmailDao is created on first request under the database lock and reused from then on.
   */
  @Override
  public EmailDao emailDao() {
    if (_emailDao != null) {
      return _emailDao;
    } else {
      synchronized(this) {
        if(_emailDao == null) {
          _emailDao = new EmailDao_Impl(this);
        }
        return _emailDao;
      }
    }
  }

  /**
   * The null re-test inside the lock is what stops a second UfmiDao_Impl from replacing one
   * another thread has just stored.
   */
  @Override
  public UfmiDao ufmiDao() {
    if (_ufmiDao != null) {
      return _ufmiDao;
    } else {
      synchronized(this) {
        if(_ufmiDao == null) {
          _ufmiDao = new UfmiDao_Impl(this);
        }
        return _ufmiDao;
      }
    }
  }

  /**
   * WorkdayDao follows the same once-only construction, receiving this database in its
   * constructor.
   */
  @Override
  public WorkdayDao workdayDao() {
    if (_workdayDao != null) {
      return _workdayDao;
    } else {
      synchronized(this) {
        if(_workdayDao == null) {
          _workdayDao = new WorkdayDao_Impl(this);
        }
        return _workdayDao;
      }
    }
  }

  @Override
  public WorkdayEventDao workdayEventDao() {
    if (_workdayEventDao != null) {
      return _workdayEventDao;
    } else {
      synchronized(this) {
        if(_workdayEventDao == null) {
          _workdayEventDao = new WorkdayEventDao_Impl(this);
        }
        return _workdayEventDao;
      }
    }
  }

  /**
   * Every getter synchronises on the same object, this database, so creating one DAO briefly
   * blocks the first creation of any other, but not reads of ones already cached.
   */
  @Override
  public TaskDao taskDao() {
    if (_taskDao != null) {
      return _taskDao;
    } else {
      synchronized(this) {
        if(_taskDao == null) {
          _taskDao = new TaskDao_Impl(this);
        }
        return _taskDao;
      }
    }
  }

  @Override
  public TaskEventDao taskEventDao() {
    if (_taskEventDao != null) {
      return _taskEventDao;
    } else {
      synchronized(this) {
        if(_taskEventDao == null) {
          _taskEventDao = new TaskEventDao_Impl(this);
        }
        return _taskEventDao;
      }
    }
  }

  @Override
  public TaskLocationEventDao taskLocationEventDao() {
    if (_taskLocationEventDao != null) {
      return _taskLocationEventDao;
    } else {
      synchronized(this) {
        if(_taskLocationEventDao == null) {
          _taskLocationEventDao = new TaskLocationEventDao_Impl(this);
        }
        return _taskLocationEventDao;
      }
    }
  }

  @Override
  public TaskActivityDao taskActivityDao() {
    if (_taskActivityDao != null) {
      return _taskActivityDao;
    } else {
      synchronized(this) {
        if(_taskActivityDao == null) {
          _taskActivityDao = new TaskActivityDao_Impl(this);
        }
        return _taskActivityDao;
      }
    }
  }

  @Override
  public TaskActivityEventDao taskActivityEventDao() {
    if (_taskActivityEventDao != null) {
      return _taskActivityEventDao;
    } else {
      synchronized(this) {
        if(_taskActivityEventDao == null) {
          _taskActivityEventDao = new TaskActivityEventDao_Impl(this);
        }
        return _taskActivityEventDao;
      }
    }
  }

  /**
   * FormDao is built lazily like the others; after the first call, this method never takes the
   * lock again.
   */
  @Override
  public FormDao formDao() {
    if (_formDao != null) {
      return _formDao;
    } else {
      synchronized(this) {
        if(_formDao == null) {
          _formDao = new FormDao_Impl(this);
        }
        return _formDao;
      }
    }
  }

  @Override
  public FormQuestionDao formQuestionDao() {
    if (_formQuestionDao != null) {
      return _formQuestionDao;
    } else {
      synchronized(this) {
        if(_formQuestionDao == null) {
          _formQuestionDao = new FormQuestionDao_Impl(this);
        }
        return _formQuestionDao;
      }
    }
  }

  @Override
  public FormQuestionOptionDao formQuestionOptionDao() {
    if (_formQuestionOptionDao != null) {
      return _formQuestionOptionDao;
    } else {
      synchronized(this) {
        if(_formQuestionOptionDao == null) {
          _formQuestionOptionDao = new FormQuestionOptionDao_Impl(this);
        }
        return _formQuestionOptionDao;
      }
    }
  }

  @Override
  public ThemeItemDao themeItemDao() {
    if (_themeItemDao != null) {
      return _themeItemDao;
    } else {
      synchronized(this) {
        if(_themeItemDao == null) {
          _themeItemDao = new ThemeItemDao_Impl(this);
        }
        return _themeItemDao;
      }
    }
  }

  /**
   * SurveyItemDao_Impl is constructed at most once per database instance and returned to all later
   * callers.
   */
  @Override
  public SurveyItemDao surveyItemDao() {
    if (_surveyItemDao != null) {
      return _surveyItemDao;
    } else {
      synchronized(this) {
        if(_surveyItemDao == null) {
          _surveyItemDao = new SurveyItemDao_Impl(this);
        }
        return _surveyItemDao;
      }
    }
  }

  @Override
  public SurveyDao surveyDao() {
    if (_surveyDao != null) {
      return _surveyDao;
    } else {
      synchronized(this) {
        if(_surveyDao == null) {
          _surveyDao = new SurveyDao_Impl(this);
        }
        return _surveyDao;
      }
    }
  }

  /**
   * InternalNotificationDao is cached in its volatile field after the first synchronized creation.
   */
  @Override
  public InternalNotificationDao internalNotificationDao() {
    if (_internalNotificationDao != null) {
      return _internalNotificationDao;
    } else {
      synchronized(this) {
        if(_internalNotificationDao == null) {
          _internalNotificationDao = new InternalNotificationDao_Impl(this);
        }
        return _internalNotificationDao;
      }
    }
  }

  /**
   * AbsenceDao follows the same pattern: an unlocked fast path, then a locked null re-test before
   * construction.
   */
  @Override
  public AbsenceDao absenceDao() {
    if (_absenceDao != null) {
      return _absenceDao;
    } else {
      synchronized(this) {
        if(_absenceDao == null) {
          _absenceDao = new AbsenceDao_Impl(this);
        }
        return _absenceDao;
      }
    }
  }

  /**
   * Last of the twenty getters; ReportTemplateDao_Impl is created on first use and then returned
   * unchanged for the life of this database object.
   */
  @Override
  public ReportTemplateDao reportTemplateDao() {
    if (_reportTemplateDao != null) {
      return _reportTemplateDao;
    } else {
      synchronized(this) {
        if(_reportTemplateDao == null) {
          _reportTemplateDao = new ReportTemplateDao_Impl(this);
        }
        return _reportTemplateDao;
      }
    }
  }
}
