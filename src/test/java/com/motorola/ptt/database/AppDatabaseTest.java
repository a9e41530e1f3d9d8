/*
 * Exercises each DAO against a fresh in-memory Room database that is built before every test and
 * closed after it, so no rows carry over between tests. Main-thread queries are allowed, so every
 * DAO call runs inline on the test thread. Each test inserts parent rows and then children keyed
 * by the ids that insert returns or that the test sets. It then checks the query methods that
 * filter by date string, remote id, pending flag or order. Finally it deletes parents to show that
 * child rows go with them.
 */
package com.motorola.ptt.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.room.Room;

import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Phone;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;
import com.motorola.ptt.notification.internal.model.InternalNotification;
import com.motorola.ptt.notification.internal.model.NotificationStatus;
import com.motorola.ptt.report.model.ReportTemplate;
import com.motorola.ptt.schedule.absence.model.Absence;
import com.motorola.ptt.schedule.task.model.Task;
import com.motorola.ptt.schedule.task.model.TaskActivity;
import com.motorola.ptt.schedule.task.model.TaskActivityEvent;
import com.motorola.ptt.schedule.task.model.TaskEvent;
import com.motorola.ptt.schedule.task.model.TaskLocationEvent;
import com.motorola.ptt.schedule.task.model.TaskStatus;
import com.motorola.ptt.schedule.trade.form.model.Form;
import com.motorola.ptt.schedule.trade.form.model.FormQuestion;
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption;
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer;
import com.motorola.ptt.schedule.trade.form.model.ThemeItem;
import com.motorola.ptt.schedule.trade.survey.model.Survey;
import com.motorola.ptt.schedule.workday.model.Location;
import com.motorola.ptt.schedule.workday.model.Workday;
import com.motorola.ptt.schedule.workday.model.WorkdayEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The version 10 schema built by AppDatabase_Impl, read and written through every DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Replaced in setUp for every test, so each test sees an empty schema.
     */
    private AppDatabase db;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void profileViewJoinsChildRowsAndDeletingTheProfileCascades() {
        // The profile's key is its ufmi string. The Date with a millisecond value of 1000 is read
        // back equal, so the stored form keeps the full millisecond value.
        Profile profile = new Profile("1*2*3", "Ann", new Date(1000L));
        db.profileDao().insert(profile);
        // Child rows pass a null id so that SQLite assigns one, and each child points at its owner
        // through the profile's ufmi. Phones are inserted one at a time, emails as a list.
        db.phoneDao().insert(new Phone(null, "1*2*3", "5551234", 1));
        db.emailDao().insert(Arrays.asList(new Email(null, "1*2*3", "a@b.c", 2)));
        db.ufmiDao().insert(new Ufmi(null, "1*2*3", "4*5*6"));
        // A second profile with no children, so selectProfile has to pick the right row by its
        // key.
        db.profileDao().insert(new Profile("7*8*9"));

        ProfileView view = db.profileDao().selectProfile("1*2*3");
        assertEquals("Ann", view.getProfile().getName());
        assertEquals(new Date(1000L), view.getProfile().getLastUpdated());
        assertEquals("5551234", view.getPhones().get(0).getNumber());
        assertEquals("a@b.c", view.getEmails().get(0).getEmail());
        assertEquals("4*5*6", view.getUfmis().get(0).getUfmi());
        // Two keys are asked for but only one exists; the missing key adds no element, so the size
        // is 1.
        assertEquals(1, db.profileDao().selectProfiles(Arrays.asList("1*2*3", "0*0*0")).size());

        // update matches on the primary key, so renaming the same object rewrites the stored row.
        profile.setName("Bea");
        db.profileDao().update(profile);
        // Deleting phones by their owner's ufmi leaves that profile's email and ufmi rows in
        // place.
        db.phoneDao().deleteByProfileUfmi("1*2*3");
        view = db.profileDao().selectProfile("1*2*3");
        assertEquals("Bea", view.getProfile().getName());
        assertTrue(view.getPhones().isEmpty());

        // Deleting the profile removes its email and ufmi rows. Re-inserting the same key and
        // finding no email shows that the children were deleted, not just hidden by the join.
        db.profileDao().delete(profile);
        assertNull(db.profileDao().selectProfile("1*2*3"));
        db.profileDao().insert(profile);
        assertTrue(db.profileDao().selectProfile("1*2*3").getEmails().isEmpty());
    }

    @Test
    public void workdayEventsFollowTheirWorkday() {
        // insert returns the new row id, which becomes the events' workdayId.
        long workdayId = db.workdayDao().insert(new Workday(null, "2024-05-02"));
        WorkdayEvent event = new WorkdayEvent();
        event.setWorkdayId(workdayId);
        event.setCategory(0);
        event.setTimestamp(10L);
        // The location's coordinates come back from selectByWorkday, so the nested Location is
        // stored together with the event.
        event.setLocation(new Location("Office", "Main St", "1.5,2.5", ""));
        event.setPending(true);
        db.workdayEventDao().insert(event);

        List<WorkdayEvent> events = db.workdayEventDao().selectByWorkday(workdayId);
        assertEquals("1.5,2.5", events.get(0).getLocation().getCoordinates());
        // The event was flagged as pending, so it is the one row returned.
        assertEquals(1, db.workdayEventDao().selectPendingWorkdayEvents().size());
        // Dates are compared as strings, and the stored day lies inside the two bounds.
        assertEquals(1, db.workdayDao().selectBetweenDate("2024-05-01", "2024-05-03").size());
        assertEquals(workdayId, (long) db.workdayDao().select("2024-05-02").getId());

        // deleteWorkdayByDate returns the number of rows it removed. The empty selectByWorkday
        // that follows shows that the workday's events were removed with it.
        assertEquals(1, db.workdayDao().deleteWorkdayByDate("2024-05-02"));
        assertTrue(db.workdayEventDao().selectByWorkday(workdayId).isEmpty());
    }

    @Test
    public void taskQueriesSelectByDateRangeAndPendingState() {
        Task task = new Task();
        // The remote id is used later for lookup and deletion. It is separate from the local id
        // that insert returns.
        task.setRemoteId(7L);
        task.setDate("2024-05-02");
        // Checked after the lookup, to show that the boolean survives storage.
        task.setStartLocationMandatory(true);
        long taskId = db.taskDao().insert(task);

        TaskEvent taskEvent = new TaskEvent();
        taskEvent.setTaskId(taskId);
        taskEvent.setStatus(TaskStatus.WORKING);
        taskEvent.setPending(true);
        // Task events are inserted as a list and point at the task by its local id.
        db.taskEventDao().insert(Collections.singletonList(taskEvent));

        TaskActivity activity = new TaskActivity();
        activity.setTaskId(taskId);
        // The activity's generated id becomes its events' activityId.
        long activityId = db.taskActivityDao().insert(activity);
        TaskActivityEvent activityEvent = new TaskActivityEvent();
        activityEvent.setActivityId(activityId);
        activityEvent.setPending(true);
        db.taskActivityEventDao().insert(activityEvent);

        TaskLocationEvent locationEvent = new TaskLocationEvent();
        locationEvent.setTaskId(taskId);
        locationEvent.setPending(true);
        db.taskLocationEventDao().insert(locationEvent);

        // Finds the task by its remote id within a date range.
        Task stored = db.taskDao().selectBetweenDateByRemoteId("2024-05-01", "2024-05-03", 7L);
        assertTrue(stored.isStartLocationMandatory());
        // A range whose start and end are both the task's day still matches it, so both bounds are
        // inclusive. A range entirely after that day finds nothing.
        assertEquals(1, db.taskDao().selectBetween("2024-05-02", "2024-05-02").size());
        assertTrue(db.taskDao().selectBetween("2024-05-03", "2024-05-04").isEmpty());
        assertEquals(TaskStatus.WORKING, db.taskEventDao().selectByTask(taskId).get(0).getStatus());
        // selectPendingTaskEvents takes the flag as an argument; true matches the one event
        // inserted as pending.
        assertEquals(1, db.taskEventDao().selectPendingTaskEvents(true).size());
        assertEquals(activityId, (long) db.taskActivityDao().selectById(activityId).getId());
        assertEquals(1, db.taskActivityEventDao().selectPendingTaskActivityEvents(activityId, true).size());
        assertEquals(1, db.taskLocationEventDao().selectPending().size());

        // Removing the task by its remote id also empties its activities, their events and its
        // location events, as the three checks that follow show.
        db.taskDao().deleteTaskByRemoteId(7L);
        assertTrue(db.taskActivityDao().selectByTaskId(taskId).isEmpty());
        assertTrue(db.taskActivityEventDao().selectByActivityId(activityId).isEmpty());
        assertTrue(db.taskLocationEventDao().selectPending().isEmpty());
    }

    @Test
    public void formsQuestionsAndSurveys() {
        Form form = new Form();
        form.setRemoteId(30L);
        form.setDate("2024-05-02");
        form.setPosId(4L);
        // The date and posId together are what select filters on below.
        long formId = db.formDao().insert(form);

        // markAsSent returns the count of changed rows, which is 1 for an existing id.
        assertEquals(1, db.formDao().markAsSent(formId));
        assertTrue(db.formDao().selectById(formId).isSent());
        assertEquals(1, db.formDao().select("2024-05-02", 4L).size());
        // Of the two remote ids asked for, only 30 is stored, so one form comes back.
        assertEquals(1, db.formDao().selectByRemoteId(Arrays.asList(30L, 31L)).size());

        FormQuestion second = new FormQuestion();
        second.setFormId(formId);
        second.setOrder(2);
        FormQuestion first = new FormQuestion();
        first.setFormId(formId);
        first.setOrder(1);
        // The order-2 question is inserted first. Getting the order-1 question back first
        // therefore shows that selectByFormId sorts by order, not by insertion.
        db.formQuestionDao().insert(second);
        long firstId = db.formQuestionDao().insert(first);
        assertEquals(firstId, (long) db.formQuestionDao().selectByFormId(formId).get(0).getId());
        // The option carries remote id 5 and is linked to the first question through firstId.
        db.formQuestionOptionDao().insert(new FormQuestionOption(null, "yes", 5L, 1, firstId, true));
        assertEquals(5L, db.formQuestionOptionDao().selectByFormQuestionId(firstId).get(0).getRemoteId());
        ThemeItem themeItem = new ThemeItem();
        themeItem.setFormId(formId);
        db.themeItemDao().insert(themeItem);
        assertEquals(1, db.themeItemDao().selectByFormId(formId).size());

        // The draft keeps the default pending value, which is what deleteDraftsByFormId later
        // tells apart from the pending survey.
        Survey draft = new Survey();
        draft.setFormId(formId);
        Survey pending = new Survey();
        pending.setFormId(formId);
        pending.setPending(true);
        db.surveyDao().insert(draft);
        long pendingId = db.surveyDao().insert(pending);
        SurveyAnswer answer = new SurveyAnswer();
        answer.setSurveyId(pendingId);
        answer.setFormId(formId);
        answer.setRemoteQuestionId(9L);
        db.surveyItemDao().insert(answer);

        // The pending survey was inserted last, and latestId returns its id.
        assertEquals(pendingId, db.surveyDao().latestId());
        assertEquals(2, db.surveyDao().selectByFormIdList(Collections.singletonList(formId)).size());
        // Only the draft is removed; the pending survey and its answer stay, as the checks below
        // show.
        db.surveyDao().deleteDraftsByFormId(Collections.singletonList(formId));
        List<Survey> left = db.surveyDao().selectByFormId(formId);
        assertEquals(1, left.size());
        assertEquals(pendingId, (long) left.get(0).getId());
        assertEquals(1, db.surveyDao().selectPending().size());
        assertEquals(1, db.surveyItemDao().findByFormId(formId).size());
        // Takes a list of question remote ids and a list of survey ids; the one answer matches
        // both and is removed.
        db.surveyItemDao().deleteByQuestionId(Collections.singletonList(9L), Collections.singletonList(pendingId));
        assertTrue(db.surveyItemDao().selectBySurveyId(pendingId).isEmpty());
    }

    @Test
    public void notificationsAbsencesAndReportTemplates() {
        InternalNotification notification = new InternalNotification();
        notification.setRemoteId(11L);
        // The status is passed as an enum here, while some DAO methods below take its name string
        // instead.
        notification.setStatus(NotificationStatus.NOT_VISUALIZED);
        db.internalNotificationDao().insert(notification);
        assertEquals(1, db.internalNotificationDao().getCountNotificationsByStatus(NotificationStatus.NOT_VISUALIZED.name()));
        // The row is found by its remote id, and its status is rewritten to the visualized name.
        db.internalNotificationDao().changeNotificationStatus(11L, NotificationStatus.VISUALIZED.name());
        assertEquals(1, db.internalNotificationDao().selectByStatus(NotificationStatus.VISUALIZED).size());
        db.internalNotificationDao().removeNotificationsByRemoteId(Collections.singletonList(11L));
        assertTrue(db.internalNotificationDao().selectAll().isEmpty());

        Absence absence = new Absence();
        absence.setRemoteId(3L);
        absence.setDate("2024-05-02");
        db.absenceDao().insert(Collections.singletonList(absence));
        assertEquals(1, db.absenceDao().selectByRange("2024-05-01", "2024-05-31").size());
        db.absenceDao().deleteByRemoteId(3L);
        assertTrue(db.absenceDao().selectByRange("2024-05-01", "2024-05-31").isEmpty());

        ReportTemplate older = new ReportTemplate();
        older.setCreationDate("2024-05-01");
        ReportTemplate newer = new ReportTemplate();
        newer.setCreationDate("2024-05-02");
        // The templates are inserted oldest first. getSortedTemplates returns the newer one first,
        // so it sorts descending on the creation date string.
        db.reportTemplateDao().insert(Arrays.asList(older, newer));
        assertEquals("2024-05-02", db.reportTemplateDao().getSortedTemplates().get(0).getCreationDate());
        // getTemplates filters on an exact creation date string, so only the older template
        // matches.
        assertEquals(1, db.reportTemplateDao().getTemplates("2024-05-01").size());
    }
}
