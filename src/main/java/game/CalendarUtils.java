/*
 * Adds events with reminders to the device calendar through the Calendar content provider, and can
 * delete them again. addCalendarEvent first checks read and write permission. When either is
 * missing, it stores its arguments in static caches and asks for permission, and
 * onRequestPermissionsResult later replays them into addCalendarEventRemind. That method finds or
 * creates a calendar, reuses a matching event or inserts a new one, then attaches an extended
 * property and a reminder row to it. Failures are printed to standard output rather than thrown.
 */
package game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {
    /**
     * All four names share one value, which names the account when a calendar is created and is
     * repeated in the query parameters of every sync-adapter write.
     */
    private static String CALENDARS_NAME = "Rummy";
    private static String CALENDARS_ACCOUNT_NAME = "Rummy";
    private static String CALENDARS_ACCOUNT_TYPE = "Rummy";
    private static String CALENDARS_DISPLAY_NAME = "Rummy";
    /**
     * Ties the permission request in addCalendarEvent to its result in onRequestPermissionsResult;
     * results with any other code are ignored there.
     */
    private static final int REQUEST_CODE_CALENDAR = 123;
    /**
     * Only one pending request fits in these caches, so a second addCalendarEvent call before the
     * permission result overwrites the first one's arguments.
     */
    private static String titleCache, descriptionCache;
    private static long begintimeCache, endtimeCache;
    private static int remindMinutesCache;

    private final static String calanderEventURL = "content://com.android.calendar/events";
    private final static String calanderRemiderURL = "content://com.android.calendar/reminders";

    private final static String calanderURL = "content://com.android.calendar/calendars";

    /**
     * Returns an existing calendar id when one is found. Otherwise it inserts the account calendar
     * and queries again to read the id back. It returns -1 when both the lookup and the insert
     * fail.
     */
    private static int checkAndAddCalendarAccounts(Context context) {
        int oldId = checkCalendarAccounts(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                return checkCalendarAccounts(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 检查是否存在Rummy日历账户
     *
     * @param context,
     */
    @SuppressLint("Range")
    private static int checkCalendarAccounts(Context context) {
        // No selection is passed, so any calendar on the device counts, not only this account's;
        // ascending access level decides which row comes first.
        Cursor cursor = context.getContentResolver().query(Uri.parse(calanderURL), null, null, null, "calendar_access_level ASC ");
        if (null == cursor) {
            return -1;
        }

        try {
            int count = cursor.getCount();
            //存在现有账户，取第一个账户的id返回
            if (count > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            // Runs on both return paths, so the cursor is closed whether or not a calendar was
            // found.
            if (null != cursor) {
                cursor.close();
            }

        }
    }

    /**
     * 添加Rummy日历账户
     *
     * @param context,
     * @return 增加账户的返回
     */
    private static long addCalendarAccount(Context context) {
        // The device's default zone at insert time becomes the calendar's time zone.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(calanderURL);
        // Inserting into the calendars table is only allowed for sync adapters, so the URI carries
        // CALLER_IS_SYNCADAPTER together with the account name and type the new row belongs to.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the trailing numeric segment of the returned URI, e.g. ".../calendars/5"
        // gives 5; a null result from a rejected insert maps to -1.
        long id = result == null ? -1 : ContentUris.parseId(result);
        return id;
    }

    private static Uri insertCalendarEvent(Context context, long calId, String title, String description, long dtStart, long dtEnd) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);

        event.put(CalendarContract.Events.CALENDAR_ID, calId);
        // Start and end are epoch milliseconds; the provider also requires EVENT_TIMEZONE on
        // insert, which is set below from the device default.
        event.put(CalendarContract.Events.DTSTART, dtStart);
        event.put(CalendarContract.Events.DTEND, dtEnd);
        //允许通知
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        //时区设置
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        // Null here means the provider rejected the insert, which addCalendarEventRemind checks
        // before using the URI.
        Uri newEvent = context.getContentResolver().insert(Uri.parse(calanderEventURL), event);
        return newEvent;
    }

    @SuppressLint("Range")
    private static String queryCalendarEvent(Context context, long calId, String title, String description, long dtStart, long dtEnd) {
        String id = "";
        // Appending dtStart and then dtEnd to the Instances URI selects every instance overlapping
        // that window, across all calendars, so the loop below filters by calendar itself.
        Uri uri = CalendarContract.Instances.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();
        ContentUris.appendId(builder, dtStart);
        ContentUris.appendId(builder, dtEnd);
        Cursor query = context.getContentResolver().query(builder.build(), null, null, null, null);
        if (query != null && query.moveToFirst()) {
            do {
                String strTitle = query.getString(query.getColumnIndex(CalendarContract.Events.TITLE));
                String strDesc = query.getString(query.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                long calendarId = query.getLong(query.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                long begin = query.getLong(query.getColumnIndex(CalendarContract.Events.DTSTART));

                // TextUtils.equals treats two nulls as equal, so a null description matches an
                // event without one; the start time must match to the millisecond.
                if (TextUtils.equals(title, strTitle) && TextUtils.equals(description, strDesc) && calId == calendarId && begin == dtStart) {
                    // The row's EVENT_ID is returned, not the instance's own id, so reminders and
                    // properties attach to the event itself.
                    id = query.getString(query.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                    break;
                }

            } while (query.moveToNext());
        }
        if (query != null) query.close();

        // An empty string means no match and tells the caller to insert a new event.
        return id;
    }

    /**
     * Both permissions are needed because the remind path both queries and inserts; without them
     * the call is deferred rather than rejected.
     */
    public static void addCalendarEvent(@NonNull String title, String description, long dtStart, long dtEnd, int preMinutes) {
        int writePermission = ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.WRITE_CALENDAR);
        int readPermission = ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.READ_CALENDAR);
        if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
            addCalendarEventRemind(title, description, dtStart, dtEnd, preMinutes);
        } else {
            titleCache = title;
            descriptionCache = description;
            begintimeCache = dtStart;
            endtimeCache = dtEnd;
            remindMinutesCache = preMinutes;
            // The cached event is only added later if onRequestPermissionsResult is called with
            // REQUEST_CODE_CALENDAR.
            ActivityCompat.requestPermissions(tools.getContext(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, REQUEST_CODE_CALENDAR);
        }
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 授予结果数组
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_CALENDAR) {
            // 检查权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addCalendarEventRemind(titleCache, descriptionCache, begintimeCache, endtimeCache, remindMinutesCache);
            } else {
                // 权限未被授予，可以提示用户
                System.out.println("Calendar permission denied");
            }
        }
    }

    /**
     * @param title         事件标题
     * @param description   事件描述
     * @param begintime     事件开始时间
     * @param endtime       事件结束时间
     * @param remindMinutes 提前提醒分钟数
     */
    public static void addCalendarEventRemind(@NonNull String title, String description, long begintime, long endtime, int remindMinutes) {
        // Order matters: a calendar id is needed before the event lookup, and an event id before
        // the extended property and reminder rows. Each step returns early on failure, leaving
        // earlier inserts in place. A new extended-property row and a new reminder row are
        // inserted on every call, even when an existing event is reused.
        Context context = tools.getContext();
        //获取日历账户，并且不存在时添加默认账户
        int oldId = checkAndAddCalendarAccounts(context);
        if (oldId < 0) {
            System.out.println("addCalendar failed:" + oldId);
            return;
        }

        // Reusing an event with the same title, description, calendar and start keeps repeated
        // calls from creating duplicate events.
        String event_id = queryCalendarEvent(context, oldId, title, description, begintime, endtime);
        if (TextUtils.isEmpty(event_id)) {
            //添加日历事件
            Uri newEvent = insertCalendarEvent(context, oldId, title, description, begintime, endtime);
            if (newEvent == null) {
                System.out.println("addCalendar failed: newEvent == null");
                return;
            }

            // Converting the numeric id to a string lets both branches feed the same event_id into
            // the rows below.
            event_id = "" + ContentUris.parseId(newEvent);
        }

        //添加后台提醒
        Uri uri = CalendarContract.ExtendedProperties.CONTENT_URI;
        // Extended properties can only be written as a sync adapter, hence the same account query
        // parameters used when the calendar was created.
        uri = uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.ExtendedProperties.EVENT_ID, event_id);
        values.put(CalendarContract.ExtendedProperties.VALUE, "{\"need_alarm\":true}");
        values.put(CalendarContract.ExtendedProperties.NAME, "agenda_info");

        Uri reminderResult = context.getContentResolver().insert(uri, values);
        if (reminderResult == null) {
            System.out.println("addCalendar failed: extendedPropUri == null");
            return;
        }

        //添加前台提醒
        ContentValues reminders = new ContentValues();
        reminders.put(CalendarContract.Reminders.EVENT_ID, event_id);
        // Minutes before the start at which the alert fires, e.g. 15 with a 10:00 start alerts at
        // 09:45; METHOD_ALERT requests an on-device alert.
        reminders.put(CalendarContract.Reminders.MINUTES, remindMinutes);

        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri calanderRemiderUri = context.getContentResolver().insert(Uri.parse(calanderRemiderURL), reminders);
        if (calanderRemiderUri == null) {
            System.out.println("addCalendar failed: calanderRemiderURL == null");
            return;
        }

        System.out.println("java addCalendar Success," + title + "," + description + "," + remindMinutes);
    }

    /**
     * 删除事件和该事件提前提醒
     */
    public static void deleteCalendarEventRemind(Context context, String title, String description, long begintime, CalendarUtils.onCalendarRemindListener listener) {
        // Scans every event in the provider, with no selection, deleting each whose title,
        // description and start match. onSuccess fires once per deleted event and nothing fires
        // when none match. A delete that removes no rows reports REMIND_ERROR and stops the scan.
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(calanderEventURL), null,
                null, null, null);

        if (null == eventCursor) {
            return;
        }

        try {
            int count = eventCursor.getCount();
            if (count > 0) {
                eventCursor.moveToFirst();
                while (!eventCursor.isAfterLast()) {
                    String strTitle = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                    String strDesc = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    long begin = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART));

                    // A null or empty title or description never matches, so such events cannot be
                    // removed through this method.
                    if (!TextUtils.isEmpty(title) && title.equals(strTitle)
                            && !TextUtils.isEmpty(description) && description.equals(strDesc)
                            && begin == begintime) {

                        //删除事件
                        int id = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID));
                        // The id is appended to the events URI so the delete addresses exactly
                        // that row.
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventURL), id);

                        int rows = context.getContentResolver().delete(deleteUri, null, null);

                        if (rows < 1) {
                            //事件删除失败
                            if (null != listener) {
                                listener.onFailed(CalendarUtils.onCalendarRemindListener.Status.REMIND_ERROR);
                            }
                            return;
                        }

                        if (null != listener) {
                            listener.onSuccess();
                        }
                    }

                    eventCursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed on every exit, including the early return after a failed
            // delete.
            if (null != eventCursor) {
                eventCursor.close();
            }
        }
    }

    /**
     * 获取时间戳
     *
     * @param month 月份，从1开始
     */
    public static long remindTimeCalculator(int year, int month, int day, int hour, int minute) {
        // Calendar months are zero-based, so month 3 becomes index 2, March; seconds and
        // milliseconds are not set and keep the current clock's values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * 查询日历和日历提醒事件回调
     */
    public interface onCalendarRemindListener {
        void onSuccess();

        /**
         * Only REMIND_ERROR is raised in this class, by a failed delete.
         */
        public enum Status {
            CALENDAR_ERR,
            EVENT_ERROR,
            REMIND_ERROR
        }

        void onFailed(Status status);
    }
}
