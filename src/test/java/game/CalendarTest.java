/*
 * Exercises CalendarUtils against a CalendarProvider registered in the test. Adding an event first
 * asks for calendar permissions and writes only after a grant reaches
 * AppActivity.onRequestPermissionsResult, and a denial writes nothing. Deletion removes only the
 * event matching title, description and start time, and the reminder-time helper takes months
 * counted from one. Every result is read back by querying the provider's tables.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.android.providers.calendar.CalendarProvider;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
    /**
     * Used only as a start time; each event ends one hour later, at BEGIN + 3_600_000 ms.
     */
    private static final long BEGIN = 1_800_000_000_000L;
    private AppActivity activity;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        activity = TestSupport.launch();
    }

    // 某张表里各行的 column 值
    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        // With no projection, selection or sort, every column of every row comes back; the wanted
        // column is picked by name, and the lookup throws if the table lacks it.
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private void answerPermissions(int result) {
        // Replays the answer with request code 123, the code the add call is checked to request
        // with, and the same result for both permissions.
        activity.onRequestPermissionsResult(123, PERMISSIONS, new int[]{result, result});
    }

    @Test
    public void addAsksThenAddsOnGrantOnce() {
        // Without the permissions, this call only asks for them; the rows appear after the grant
        // below.
        CalendarUtils.addCalendarEvent("Tournament", "Final table", BEGIN, BEGIN + 3_600_000, 15);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("Rummy"), column("calendars", "account_name"));
        assertEquals(List.of("Tournament"), column("events", "title"));
        String eventId = column("events", "_id").get(0);
        assertEquals(List.of(eventId), column("extendedproperties", "event_id"));
        assertEquals(List.of("15"), column("reminders", "minutes"));
        assertEquals(List.of(eventId), column("reminders", "event_id"));

        // A second add with the permissions already held must reuse the one calendar and must not
        // duplicate the event, so each table still has one row.
        CalendarUtils.addCalendarEvent("Tournament", "Final table", BEGIN, BEGIN + 3_600_000, 15);
        assertEquals(1, column("calendars", "_id").size());
        assertEquals(1, column("events", "_id").size());
    }

    @Test
    public void denialAddsNothing() {
        CalendarUtils.addCalendarEvent("Tournament", "Final table", BEGIN, BEGIN + 3_600_000, 15);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(0, column("events", "_id").size());
    }

    @Test
    public void deleteRemovesOnlyTheMatchingEvent() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        CalendarUtils.addCalendarEventRemind("Tournament", "Final table", BEGIN, BEGIN + 3_600_000, 15);
        CalendarUtils.addCalendarEventRemind("Cash game", "Daily", BEGIN, BEGIN + 3_600_000, 5);
        final int[] successes = {0};
        // Matches on title, description and start time; the Cash game event shares the start time
        // but differs in title and description.
        CalendarUtils.deleteCalendarEventRemind(activity, "Tournament", "Final table", BEGIN, new CalendarUtils.onCalendarRemindListener() {
            @Override
            public void onSuccess() {
                successes[0]++;
            }

            @Override
            public void onFailed(Status status) {
            }
        });
        assertEquals(1, successes[0]);
        assertEquals(List.of("Cash game"), column("events", "title"));
    }

    @Test
    public void remindTimeMonthFromOne() {
        Calendar calendar = Calendar.getInstance();
        // A month argument of 1 must come out as Calendar.JANUARY, which is 0 in
        // java.util.Calendar.
        calendar.setTimeInMillis(CalendarUtils.remindTimeCalculator(2026, 1, 15, 9, 30));
        assertEquals(Calendar.JANUARY, calendar.get(Calendar.MONTH));
        assertEquals(15, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
    }
}
