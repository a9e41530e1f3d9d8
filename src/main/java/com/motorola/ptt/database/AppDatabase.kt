/*
 * Declares the Room database at schema version 10. It holds profile contact data, workday and task
 * schedules, trade forms and surveys, report templates, internal notifications and absences. Room
 * generates the concrete class, and each abstract accessor hands out the DAO for one group of
 * those tables. The companion keeps a chain of migrations that brings an on-device file forward
 * from an older version. getInstance builds one cached instance with that chain registered, and
 * Room runs the needed steps in order when it first opens an older file.
 */
package com.motorola.ptt.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.motorola.ptt.database.dao.EmailDao
import com.motorola.ptt.database.dao.PhoneDao
import com.motorola.ptt.database.dao.ProfileDao
import com.motorola.ptt.database.dao.UfmiDao
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao
import com.motorola.ptt.report.dao.ReportTemplateDao
import com.motorola.ptt.schedule.absence.dao.AbsenceDao
import com.motorola.ptt.schedule.task.dao.TaskActivityDao
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao
import com.motorola.ptt.schedule.workday.dao.WorkdayDao
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao
import kotlin.jvm.JvmStatic

/**
 * After any migration, Room checks that the resulting tables match these entity classes in
 * columns, types, nullability, defaults and indexes, and throws if they differ. Every change to an
 * entity therefore needs both a version bump and a matching migration. The chain below starts at 1
 * and then covers each step from 3 to 10, so version 2 has no registered path.
 */
@Database(entities = [(com.motorola.ptt.model.profile.Profile::class), (com.motorola.ptt.model.profile.Email::class), (com.motorola.ptt.model.profile.Phone::class), (com.motorola.ptt.model.profile.Ufmi::class), (com.motorola.ptt.schedule.workday.model.Workday::class), (com.motorola.ptt.schedule.workday.model.WorkdayEvent::class), (com.motorola.ptt.schedule.task.model.Task::class), (com.motorola.ptt.schedule.task.model.TaskEvent::class), (com.motorola.ptt.schedule.task.model.TaskActivity::class), (com.motorola.ptt.schedule.task.model.TaskActivityEvent::class), (com.motorola.ptt.schedule.task.model.TaskLocationEvent::class), (com.motorola.ptt.report.model.ReportTemplate::class), (com.motorola.ptt.schedule.trade.form.model.Form::class), (com.motorola.ptt.schedule.trade.form.model.FormQuestion::class), (com.motorola.ptt.schedule.trade.form.model.FormQuestionOption::class), (com.motorola.ptt.schedule.trade.form.model.ThemeItem::class), (com.motorola.ptt.schedule.trade.survey.model.Survey::class), (com.motorola.ptt.schedule.trade.form.model.SurveyAnswer::class), (com.motorola.ptt.notification.internal.model.InternalNotification::class), (com.motorola.ptt.schedule.absence.model.Absence::class)], version = 10)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room's generated subclass implements each accessor. The returned DAO queries the tables
     * listed in the entities array above.
     */
    abstract fun profileDao(): ProfileDao

    /**
     * No migration here creates the email, phone or ufmi tables. Migration 3 to 4 deletes from
     * them and indexes them, so they must already exist in the version 1 schema.
     */
    abstract fun emailDao(): EmailDao

    abstract fun phoneDao(): PhoneDao

    abstract fun ufmiDao(): UfmiDao

    abstract fun workdayDao(): WorkdayDao

    abstract fun workdayEventDao(): WorkdayEventDao

    abstract fun taskDao(): TaskDao

    abstract fun taskEventDao(): TaskEventDao

    abstract fun taskActivityDao(): TaskActivityDao

    abstract fun taskActivityEventDao(): TaskActivityEventDao

    abstract fun taskLocationEventDao(): TaskLocationEventDao

    abstract fun formDao(): FormDao

    abstract fun formQuestionDao(): FormQuestionDao

    abstract fun formQuestionOptionDao(): FormQuestionOptionDao

    abstract fun themeItemDao(): ThemeItemDao

    abstract fun surveyDao(): SurveyDao

    abstract fun surveyItemDao(): SurveyItemDao

    abstract fun reportTemplateDao(): ReportTemplateDao

    abstract fun internalNotificationDao(): InternalNotificationDao

    abstract fun absenceDao(): AbsenceDao

    companion object {
        /**
         * Only MIGRATION_1_3 logs with this tag.
         */
        private const val TAG = "AppDatabase"
        /**
         * This single step spans two versions, so Room applies it to a version 1 file and lands
         * directly on 3. It creates the workday and task tables and their child tables. The
         * foreign keys use ON DELETE CASCADE, so when SQLite foreign key enforcement is on,
         * deleting a parent row removes its children.
         */
        private val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Logs the step's bounds, for example "migrate version: 1 to version: 3".
                OLog.d(TAG, "migrate version: " + this.startVersion + " to version: " + this.endVersion)
                // Boolean flags are stored as INTEGER 0/1 with NOT NULL DEFAULT 0. timezone falls
                // back to 'UTC' when a row gives none.
                database.execSQL("CREATE TABLE IF NOT EXISTS workday ( id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, start_time INTEGER, start_time_tolerance INTEGER, end_time INTEGER, end_time_tolerance INTEGER, start_interval INTEGER, end_interval INTEGER, interval INTEGER, location TEXT, location_tolerance REAL, evidence_support INTEGER NOT NULL DEFAULT 0, is_location_mandatory INTEGER NOT NULL DEFAULT 0, is_recurrent INTEGER, remote_id INTEGER, timezone TEXT NOT NULL DEFAULT 'UTC');")
                database.execSQL("CREATE TABLE IF NOT EXISTS workday_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER, timestamp INTEGER, location TEXT, workday_id INTEGER, notes TEXT NOT NULL DEFAULT '', offset INTEGER, evidence_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(workday_id) REFERENCES workday(id) ON DELETE CASCADE);")
                // Task rows inserted without a title get the literal 'Task'.
                database.execSQL("CREATE TABLE IF NOT EXISTS task ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, title TEXT NOT NULL DEFAULT 'Task', date TEXT, description TEXT, location TEXT, location_tolerance INTEGER, start_timestamp INTEGER, end_timestamp INTEGER, timezone TEXT);")
                // Only task_id is constrained to a local task row. remote_task_id is a plain
                // integer, and no index or key ties it to task.remote_id.
                database.execSQL("CREATE TABLE IF NOT EXISTS task_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, timestamp INTEGER, status INTEGER NOT NULL DEFAULT 0, text_evidence TEXT, photo_evidence TEXT, pending INTEGER, task_id INTEGER, remote_task_id INTEGER, FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                database.execSQL("CREATE TABLE IF NOT EXISTS task_activity ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, task_id INTEGER, remote_task_id INTEGER, description TEXT, evidence_type INTEGER NOT NULL DEFAULT 0, activity_status INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                // Deleting a task cascades two levels. It removes its task_activity rows, and
                // those removals in turn delete their task_activity_event rows.
                database.execSQL("CREATE TABLE IF NOT EXISTS task_activity_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, finish_timestamp INTEGER, remote_activity_id INTEGER, next_activity_status INTEGER, evidence TEXT, activity_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(activity_id) REFERENCES task_activity(id) ON DELETE CASCADE)")
                // id is already the primary key, so this unique pair never rejects a row. Two
                // workdays may share the same remote_id. The same holds for the other (id,
                // remote_id) unique indexes below. Unlike the table statements, these index
                // statements lack IF NOT EXISTS, so execSQL throws if an index of that name
                // already exists.
                database.execSQL("CREATE UNIQUE INDEX index_workday_id_remote_id ON workday (id, remote_id)")
                database.execSQL("CREATE INDEX index_workday_date ON workday (date)")
                database.execSQL("CREATE INDEX index_workday_event_workday_id ON workday_event (workday_id)")
                // The is_pending and pending indexes serve lookups of rows flagged 1. Such rows
                // are presumably awaiting upload, but the code only shows the flag and its index.
                database.execSQL("CREATE INDEX index_workday_event_is_pending ON workday_event (is_pending)")
                database.execSQL("CREATE INDEX index_task_date ON task (date)")
                database.execSQL("CREATE UNIQUE INDEX index_task_id_remote_id ON task (id, remote_id)")
                database.execSQL("CREATE UNIQUE INDEX index_task_event_id_remote_id ON task_event (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_event_task_id ON task_event (task_id)")
                database.execSQL("CREATE INDEX index_task_event_pending ON task_event (pending)")
                database.execSQL("CREATE UNIQUE INDEX index_task_activity_id_remote_id ON task_activity (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_activity_task_id ON task_activity (task_id)")
                database.execSQL("CREATE UNIQUE INDEX index_task_activity_event_id_remote_id ON task_activity_event (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_activity_event_is_pending ON task_activity_event (is_pending)")
                database.execSQL("CREATE INDEX index_task_activity_event_activity_id ON task_activity_event (activity_id)")
            }
        }
        /**
         * Adds location and evidence flags to task, then creates the location event, form,
         * question, option, theme, survey, answer, notification and absence tables. It also
         * rebuilds the contact tables with uniqueness rules.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN ... NOT NULL only with a non-null default. Every
                // existing task row gets 0 here. remote_pos_id has no default, so it is NULL for
                // existing rows.
                database.execSQL("ALTER TABLE task ADD COLUMN is_location_event_enabled INTEGER NOT NULL DEFAULT 0;")
                database.execSQL("ALTER TABLE task ADD COLUMN is_start_location_mandatory INTEGER NOT NULL DEFAULT 0;")
                database.execSQL("ALTER TABLE task ADD COLUMN remote_pos_id INTEGER;")
                database.execSQL("ALTER TABLE task ADD COLUMN is_evidence_mandatory INTEGER NOT NULL DEFAULT 0")
                // category is stored as text and defaults to 'UNDEFINED'. The same pattern is used
                // for form.theme and form_question.type below.
                database.execSQL("CREATE TABLE IF NOT EXISTS task_location_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, task_remote_id INTEGER, timestamp INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL DEFAULT 'UNDEFINED', FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                database.execSQL("CREATE INDEX index_task_location_event_is_pending ON task_location_event(is_pending)")
                database.execSQL("CREATE INDEX index_task_location_event_task_id ON task_location_event(task_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS form ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, date TEXT, title TEXT, description TEXT, is_mandatory INTEGER, theme TEXT NOT NULL DEFAULT 'UNDEFINED', is_sent INTEGER, pos_id INTEGER, has_goal INTEGER NOT NULL DEFAULT 0);")
                database.execSQL("CREATE UNIQUE INDEX index_form_id_remote_id ON form(id, remote_id)")
                database.execSQL("CREATE INDEX index_form_pos_id ON form(pos_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS form_question ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, is_required INTEGER NOT NULL DEFAULT 0, question_order INTEGER, title TEXT, type TEXT NOT NULL DEFAULT 'UNDEFINED', form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                // A given remote question id may appear once per form. For example, remote_id 7
                // may exist under forms 1 and 2, but not twice under form 1. Because SQLite treats
                // NULLs as distinct in a unique index, rows with a NULL remote_id never conflict.
                database.execSQL("CREATE UNIQUE INDEX index_form_question_remote_id_form_id ON form_question(remote_id, form_id)")
                database.execSQL("CREATE INDEX index_form_question_form_id ON form_question(form_id)")
                // Unlike form_question, both remote_id and question_id are NOT NULL here. Each
                // option must therefore carry a remote id and belong to a question.
                database.execSQL("CREATE TABLE IF NOT EXISTS form_question_option ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, remote_id INTEGER NOT NULL, question_order INTEGER, question_id INTEGER NOT NULL, FOREIGN KEY(question_id) REFERENCES form_question(id) ON DELETE CASCADE);")
                database.execSQL("CREATE UNIQUE INDEX index_form_question_option_remote_id_question_id ON form_question_option(remote_id, question_id)")
                database.execSQL("CREATE INDEX index_form_question_option_question_id ON form_question_option(question_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS theme_item ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                database.execSQL("CREATE UNIQUE INDEX index_theme_item_remote_id_form_id ON theme_item(remote_id, form_id)")
                database.execSQL("CREATE INDEX index_theme_item_form_id ON theme_item(form_id)")
                // is_working defaults to 1, while is_pending defaults to 0, so a newly inserted
                // survey row starts in the working state.
                database.execSQL("CREATE TABLE IF NOT EXISTS survey ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, form_remote_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, is_working INTEGER NOT NULL DEFAULT 1, timestamp INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                database.execSQL("CREATE INDEX index_survey_form_id ON survey(form_id)")
                // survey_id is the only foreign key. form_id, question_id, theme_id and the remote
                // ids are plain integers, so deleting a form or question does not touch answers
                // through this table.
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_answer ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, remote_form_id INTEGER, question_id INTEGER, remote_question_id INTEGER, theme_id INTEGER, remote_product_id INTEGER, remote_brand_id INTEGER, survey_id INTEGER, remote_pos_id INTEGER, answer TEXT, FOREIGN KEY(survey_id) REFERENCES survey(id) ON DELETE CASCADE); ")
                database.execSQL("CREATE INDEX index_survey_answer_form_id ON survey_answer(form_id)")
                // Each survey holds at most one answer per question and theme pair. An answer with
                // a NULL theme_id never collides with another, because NULLs are distinct in
                // SQLite unique indexes.
                database.execSQL("CREATE UNIQUE INDEX index_survey_answer_survey_id_question_id_theme_id ON survey_answer(survey_id, question_id, theme_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS internal_notification ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, type TEXT DEFAULT 'UNDEFINED', timestamp INTEGER, description TEXT NOT NULL DEFAULT '', ufmi TEXT NOT NULL DEFAULT '', status TEXT DEFAULT 'UNDEFINED'); ")
                database.execSQL("CREATE INDEX index_internal_notification_id ON internal_notification(id)")
                // Each remote notification id is stored once. Rows with a NULL remote_id can
                // repeat without conflict.
                database.execSQL("CREATE UNIQUE INDEX index_internal_notification_remote_id ON internal_notification(remote_id)")
                // Existing contact rows are cleared so the new unique indexes can be created
                database.execSQL("DELETE FROM email")
                database.execSQL("DELETE FROM phone")
                database.execSQL("DELETE FROM ufmi")
                // Because the rows were deleted first, the three contact tables start empty at
                // version 4 and keep nothing from version 3.
                database.execSQL("CREATE UNIQUE INDEX index_email_profile_ufmi_email ON email(profile_ufmi, email)")
                database.execSQL("CREATE UNIQUE INDEX index_phone_profile_ufmi_number ON phone(profile_ufmi, number)")
                database.execSQL("CREATE UNIQUE INDEX index_ufmi_profile_ufmi_ufmi ON ufmi(profile_ufmi, ufmi)")
                // type defaults to 'OTHER'. The unique (date, remote_id) index lets the same
                // remote absence appear under different dates, but only once per date.
                database.execSQL("CREATE TABLE IF NOT EXISTS absence ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER,description TEXT, type TEXT NOT NULL DEFAULT 'OTHER', date TEXT, start_timestamp INTEGER, end_timestamp INTEGER, timezone TEXT); ")
                database.execSQL("CREATE UNIQUE INDEX index_absence_date_remote_id ON absence(date, remote_id)")
                database.execSQL("CREATE INDEX index_absence_date ON absence(date)")
            }
        }
        /**
         * Forms that existed before version 5 are treated as allowing multiple answers, because
         * the default is 1.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE form ADD COLUMN allows_multiple_answers INTEGER NOT NULL DEFAULT 1;")
            }
        }
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both bounds are nullable REAL with no default, so questions from before version
                // 6 have no minimum or maximum.
                database.execSQL("ALTER TABLE form_question ADD COLUMN min_answer_value REAL ; ")
                database.execSQL("ALTER TABLE form_question ADD COLUMN max_answer_value REAL ;")
            }
        }
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The NO ACTION foreign keys reject deleting a form or question that a template
                // still references when enforcement is on. They do not cascade or null the
                // reference.
                database.execSQL("CREATE TABLE IF NOT EXISTS report_template ( id INTEGER PRIMARY KEY AUTOINCREMENT, creation_timestamp INTEGER, creation_date TEXT, name TEXT, start_date INTEGER, end_date INTEGER, form_id INTEGER, form_remote_id INTEGER, question_id INTEGER, aggregation_type INTEGER NOT NULL DEFAULT 0, main_axis INTEGER NOT NULL DEFAULT 0, FOREIGN KEY (form_id) REFERENCES form(id) ON DELETE NO ACTION, FOREIGN KEY (question_id) REFERENCES form_question(id) ON DELETE NO ACTION);")
                // id is already the primary key, so this unique index adds no further constraint.
                database.execSQL("CREATE UNIQUE INDEX index_report_template_id ON report_template(id)")
                database.execSQL("CREATE INDEX index_report_template_creation_date ON report_template(creation_date)")
            }
        }
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // remote_parent_option_id is nullable. is_active defaults to 1, so every question
                // and option from before version 8 stays active.
                database.execSQL("ALTER TABLE form_question ADD COLUMN remote_parent_option_id INTEGER ;")
                database.execSQL("ALTER TABLE form_question ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE form_question_option ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
            }
        }
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing notifications get a NULL name.
                database.execSQL("ALTER TABLE internal_notification ADD COLUMN name TEXT ;")
            }
        }
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing forms and surveys both start at version 0. Each survey's form_version
                // then equals the version of the form it was recorded against.
                database.execSQL("ALTER TABLE form ADD COLUMN version INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE survey ADD COLUMN form_version INTEGER NOT NULL DEFAULT 0")
            }
        }
        /**
         * Holds the single built database. It is null until the first getInstance call and is
         * reused afterwards.
         */
        private var instance: AppDatabase? = null

        // Lazily builds the shared database with every schema migration registered
        @JvmStatic
        fun getInstance(context: Context): AppDatabase {
            // The instance is built only on the first call. Later calls return the cached database
            // and ignore their context argument.
            if (instance == null) {
                // applicationContext keeps the cached database from holding on to an Activity.
                // Room picks the registered steps that chain from the file's version to 10. A
                // version 4 file, for example, runs 4 to 5, 5 to 6 and so on through 9 to 10, in
                // that order.
                instance = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "database").addMigrations(MIGRATION_1_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10).build()
            }
            // Kotlin cannot smart-cast a mutable property, so the elvis operator is needed to
            // return a non-null type. The throw is reached only if instance is null at this point.
            return instance ?: throw NullPointerException()
        }
    }
}
