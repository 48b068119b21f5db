/*
 * Turns the schedule blocks stored in Settings into a single pending alarm that tells
 * ScheduleAlarmService to switch tracking on or off. start loads and sorts the blocks, sets the
 * scheduler-enabled flag, logs them and calls scheduleAlarmFor. That method finds the first block
 * covering the given day that has not yet ended and either fires at once or sets the alarm for
 * that block's start or end; when nothing fits it steps to the next day. A ConfigChangeEvent from
 * EventBus triggers restart, which clears the cached list so it is reloaded. Logged texts and
 * service names pass through decryptString, which uses tables built once by initCipher and the
 * calling frame's class and method name.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {
    /**
     * Shared instance created lazily by getInstance; onTerminate sets it back to null so the next
     * getInstance builds and registers a fresh one.
     */
    private static TSScheduleManager instance;

    /**
     * Parsed blocks sorted by start time; empty means "not loaded yet", which both start and
     * scheduleAlarmFor test before loading.
     */
    private List<Schedule> schedules = new ArrayList<Schedule>();
    private SimpleDateFormat dateFormat;

    // Lookup tables, round keys, nonce and caller stack depth used by decryptString.
    private static Object[] cipherState;

    /**
     * Returns the shared manager, constructing it on the first call or after onTerminate has
     * cleared it.
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * Each new instance registers itself for ConfigChangeEvent; the isRegistered check matters
     * because EventBus throws when the same subscriber is registered twice.
     */
    public TSScheduleManager() {
        this.dateFormat = new SimpleDateFormat(Schedule.decryptString(decryptString("")), Locale.US);

        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * ASYNC delivery runs this on an EventBus background thread, so restart is synchronized
     * against start and scheduleAlarmFor running on other threads.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(Schedule.decryptString(decryptString("")))) {
            // Restart scheduler, if currently running.
            restart(event.getContext());
        }
    }

    /**
     * Start scheduling tracking.
     */
    public synchronized void start(Context context) {
        // First start loads from Settings; with no valid block, stop clears the flag and cancels
        // any leftover alarm. With blocks already loaded and the flag set, it only warns and
        // leaves the existing alarm untouched.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(Schedule.decryptString(decryptString("")));
            return;
        }

        // The flag is set before the alarm is placed so that stop and restart see the scheduler as
        // running.
        Settings.setSchedulerEnabled(true);

        // Builds one log block: a header, one boxed row per schedule, then a closing line.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Schedule.decryptString(decryptString(""))));
        for (Schedule schedule : schedules) {
            sb.append(TSLog.boxRow(schedule.toString()));
        }
        sb.append(Schedule.decryptString(decryptString("")));

        TSLog.logger.info(sb.toString());
        // The current time and the tracking-enabled setting decide whether the next alarm turns
        // tracking on or off.
        scheduleAlarmFor(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    /**
     * Stop scheduling tracking.  This cancels the start/stop schedule.
     */
    public void stop(Context context) {
        // Logs only when the scheduler was running, but always clears the flag and cancels the
        // alarm, so calling it twice is harmless.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(Schedule.decryptString(decryptString(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * After a schedule change, restart the scheduler (if enabled)
     */
    public synchronized void restart(Context context) {
        // Reload schedules
        schedules.clear();

        // When the scheduler is running, stop it and restart.
        if (Settings.getSchedulerEnabled()) {
            // Clearing the list beforehand makes start take its load branch, so edited schedules
            // are read again; when the scheduler is off, the list is simply reloaded on the next
            // use.
            TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
            // The old alarm is cancelled first so only the one set by start remains pending.
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * Schedules the next alarm for a given Calendar entry.
     * Stop events get scheduled if currently on; otherwise start event gets scheduled for next available schedule.
     */
    public synchronized void scheduleAlarmFor(Context context, Calendar calendar, Boolean currentlyOn) {
        // Same lazy load as start, but this path never sets the scheduler-enabled flag.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        }

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); containsDay is tested against
        // this value.
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString("")) + calendarDay
                + Schedule.decryptString(decryptString(""))));

        // Find the next schedule-block.
        Schedule nextSchedule = null;
        // alignToDate is called with the probe calendar before each comparison. Because the list
        // is sorted by start, the first block that contains the day and whose end is still after
        // the probe is the earliest such block.
        for(Schedule schedule : schedules) {
            schedule.alignToDate(calendar);
            if (schedule.containsDay(calendarDay) && calendar.before(schedule.endCalendar)) {
                nextSchedule = schedule;
                break;
            }
        }

        if (nextSchedule != null) {
            // Toggle now, or set the alarm for the schedule's start or end.
            if (calendar.after(nextSchedule.startCalendar) && calendar.before(nextSchedule.endCalendar)) {
                // Inside the block: if tracking is off, an ON alarm is set for the probe time
                // itself, so it fires right away; if it is on, an OFF alarm waits for the block's
                // end.
                if (!currentlyOn) {
                    TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
                    setAlarm(context, true, calendar);
                } else {
                    setAlarm(context, false, nextSchedule.endCalendar);
                }
            } else if (calendar.before(nextSchedule.startCalendar)) {
                // Before the block: tracking that is on is switched off now, otherwise an ON alarm
                // is set for the block's start.
                if (currentlyOn) {
                    TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
                    setAlarm(context, false, calendar);
                } else {
                    setAlarm(context, true, nextSchedule.startCalendar);
                }
            } else if (calendar.after(nextSchedule.endCalendar)) {
                if (currentlyOn) {
                    TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
                    setAlarm(context, false, calendar);
                } else {
                    TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
                    // Moves the probe to the next day at hour 0, minute 0; seconds and
                    // milliseconds are kept, so Tue 22:15:30 becomes Wed 00:00:30, and the search
                    // repeats from there.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);

                    scheduleAlarmFor(context, calendar, currentlyOn);
                }
            } else {
                // Reached when the probe equals startCalendar exactly, being neither before nor
                // after it; only a warning is logged and no alarm is set.
                TSLog.logger.warn(TSLog.warn(Schedule.decryptString(decryptString(""))));
            }
        } else {
            // Cannot find a scheduled date-range.  Stop if on; otherwise set "current" date -> tomorrow.
            if (currentlyOn) {
                TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString(""))));
                // With no block left today, tracking that is on is switched off immediately.
                setAlarm(context, false, calendar);
            } else {
                TSLog.logger.debug(TSLog.calendar(Schedule.decryptString(decryptString("")) + calendarDay
                        + Schedule.decryptString(decryptString(""))));
                // While off, the probe moves to the next midnight and the method recurses until
                // some day has a block.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);

                scheduleAlarmFor(context, calendar, currentlyOn);
            }
        }
    }

    /**
     * Cancel any previous {@link ScheduleAlarmService} start/stop schedule.
     */
    private void cancelAlarm(Context context) {
        // Request code 0 and the same target service as setAlarm make this match the pending
        // alarm, because PendingIntent matching ignores extras.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, ScheduleAlarmService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Schedule.decryptString(decryptString("")));
        alarmManager.cancel(pi);
    }

    /**
     * Schedule a {@link ScheduleAlarmService} alarm.
     * @param nextState  whether the {@link ScheduleAlarmService} should switch "ON" or "OFF"
     * @param calendar used to generate date.
     */
    private void setAlarm(Context context, Boolean nextState, Calendar calendar) {
        // The application context keeps the PendingIntent independent of whichever component
        // called in.
        context = context.getApplicationContext();
        Locale locale = Locale.getDefault();

        // The log title holds the ON/OFF choice, the alarm time formatted with dateFormat, and the
        // weekday name in the device's default locale.
        String title = TSLog.calendar(Schedule.decryptString(decryptString(""))
                + ((nextState) ? Schedule.decryptString(decryptString("")) : Schedule.decryptString(decryptString("")))
                + Schedule.decryptString(decryptString("")) + this.dateFormat.format(calendar.getTime())
                + Schedule.decryptString(decryptString("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)
        );

        TSLog.logger.info(title);

        Intent ssIntent = new Intent(context, ScheduleAlarmService.class);
        // The boolean extra tells the service which state to switch to when the alarm fires.
        ssIntent.putExtra(Schedule.decryptString(decryptString("")), nextState);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same identity, so at most
        // one start/stop alarm is pending.
        PendingIntent pi = PendingIntent.getService(context, 0, ssIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Schedule.decryptString(decryptString("")));

        // API 23+ uses setExactAndAllowWhileIdle so the alarm also fires in Doze; API 19–22 needs
        // setExact because plain set became inexact there; older releases treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    private boolean loadSchedules() {
        // Returns false for a missing or empty array; otherwise each entry is parsed and appended
        // to the existing list, so callers invoke this only when the list is empty.
        JSONArray schedule = Settings.getSchedule();

        if (schedule == null || schedule.length() == 0) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptString(decryptString(""))));
            return false;
        }
        String string;
        for(int i=0;i<schedule.length();i++) {
            try {
                string = schedule.getString(i);
                Schedule schedulePoint = new Schedule(string);
                schedules.add(schedulePoint);
            } catch (JSONException e) {
                // An entry that throws JSONException is logged and skipped, and the remaining
                // entries still load.
                TSLog.logger.error(TSLog.error(Schedule.decryptString(decryptString(""))), e);
            }
        }

        // Sorts by start calendar ascending; equal starts return 0, and Collections.sort is
        // stable, so such blocks keep their order from Settings.
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule schedule1, Schedule schedule2) {
                if (schedule1.startCalendar.before(schedule2.startCalendar)) {
                    return -1;
                } else if (schedule1.startCalendar.after(schedule2.startCalendar)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // True when at least one entry parsed, even if others failed.
        return !schedules.isEmpty();
    }

    /**
     * Handle termination.
     * Honour Settings.stopOnTerminate
     */
    public void onTerminate(Context context) {
        // Alarms are cancelled only when stopOnTerminate is set; unregistering and clearing the
        // singleton always happen.
        if (Settings.getStopOnTerminate()) {
            this.stop(context);
        }
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        instance = null;
    }

    private static final int rotateRight(int value, int distance) {
        // A negative shift uses only the low five bits, so << -8 acts as << 24, giving a 32-bit
        // rotate.
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of a word.
    private static final int subWord(byte[] sbox, int word) {
        // Replaces each of the four bytes through the S-box; the top byte needs no mask because <<
        // 24 pushes its sign bits out.
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
    }

    // Builds the block cipher tables and round keys used by decryptString.
    private static final void initCipher() {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = x;
            // Each step XORs x with its doubled value; when bit 7 is set, XOR with 283 clears bit
            // 8, so entries stay within 0–255.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // exp[255 - i] is the multiplicative inverse of exp[i], so this loop fills every S-box
            // entry except index 0, which is set above.
            int inverse = exp[255 - i];
            int v = inverse | inverse << 8;
            sbox[exp[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
        }

        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int doubled = s << 1 ^ (s >>> 7) * 283;
            // Packs the doubled byte, the byte twice and their XOR into one word; table1–3 are
            // that word rotated by 8, 16 and 24 bits so each column needs only one lookup.
            int t = (s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled;
            table0[i] = t;
            table1[i] = t << 8 | t >>> -8;
            table2[i] = t << 16 | t >>> -16;
            table3[i] = t << 24 | t >>> -24;
        }

        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }

        byte[] key = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        int keyWords = 4;
        int rounds = keyWords + 6;
        // Four key words and 10 rounds need (10 + 1) * 4 = 44 round-key words.
        int[] roundKeys = new int[(rounds + 1) * 4];
        for (int i = 0; i < 4; i++) {
            int j = i * 4;
            roundKeys[i] = key[j] & 0xff | (key[j + 1] & 0xff) << 8
                    | (key[j + 2] & 0xff) << 16 | key[j + 3] << 24;
        }

        // + binds tighter than <<, so this is (10 + 1) << 2 = 44, matching the array length.
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[i - 1];
            if (i % keyWords == 0) {
                // Every fourth word is rotated, substituted and XORed with the next round
                // constant, indexed 0 for i = 4, 1 for i = 8, and so on up to 9 for i = 40.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }

        int[] nonce = new int[] { 0, 0, 0, 0 };

        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = nonce;
        cipherState = state;
        // Must run after cipherState is assigned, because findCallerFrame writes slot 7 of that
        // array.
        findCallerFrame();
    }

    // Records the stack depth of the frame matching a fixed class-and-method-name hash.
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Index 0 is the getStackTrace frame itself, so the search starts at 1; the first
            // matching frame's depth is reused by every later decryptString call.
            for (int i = 1; i < stackTrace.length; i++) {
                String name = stackTrace[i].getClassName() + stackTrace[i].getMethodName();
                if (name.hashCode() == -179087955) {
                    cipherState[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // If reading the stack throws, depth 3 is used instead.
            cipherState[7] = 3;
        }
    }

    // Deobfuscates an embedded string with a keystream seeded by the calling method's name.
    static final String decryptString(String s) {
        if (cipherState == null) {
            initCipher();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame = ((Integer) cipherState[7]).intValue();
        // The keystream seed comes from the frame at the recorded depth, so the same input text
        // gives different output when reached through a different caller.
        int hash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();

        int[] nonce = (int[]) cipherState[6];
        // The 128-bit block is the caller hash repeated in four words and XORed with the nonce.
        int s0 = hash ^ nonce[0];
        int s1 = hash ^ nonce[1];
        int s2 = hash ^ nonce[2];
        int s3 = hash ^ nonce[3];

        int[] rk = (int[]) cipherState[5];
        int[] t0 = (int[]) cipherState[1];
        int[] t1 = (int[]) cipherState[2];
        int[] t2 = (int[]) cipherState[3];
        int[] t3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i % 8 == 0) {
                // Encrypt the state block to produce the next 8 keystream chars.
                int x0 = s0 ^ rk[0];
                int x1 = s1 ^ rk[1];
                int x2 = s2 ^ rk[2];
                int x3 = s3 ^ rk[3];
                int round;
                // Initial key XOR plus four loop passes of two table rounds each covers 8 rounds;
                // the loop exits with round = 36.
                for (round = 4; round < 36; round += 8) {
                    int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24] ^ rk[round];
                    int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24] ^ rk[round + 1];
                    int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24] ^ rk[round + 2];
                    int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24] ^ rk[round + 3];
                    x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24] ^ rk[round + 4];
                    x1 = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24] ^ rk[round + 5];
                    x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24] ^ rk[round + 6];
                    x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24] ^ rk[round + 7];
                }
                int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24] ^ rk[round];
                int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24] ^ rk[round + 1];
                int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24] ^ rk[round + 2];
                int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24] ^ rk[round + 3];
                // The ninth round uses rk[36..39]; this last round uses S-box lookups only, with
                // rk[40..43], the final words of the 44.
                int last = round + 4;
                // The encrypted block replaces the state, so each group of 8 chars uses the
                // encryption of the previous block.
                s0 = (sbox[y0 & 0xff] & 0xff) ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ rk[last];
                s1 = (sbox[y1 & 0xff] & 0xff) ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ rk[last + 1];
                s2 = (sbox[y2 & 0xff] & 0xff) ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ rk[last + 2];
                s3 = (sbox[y3 & 0xff] & 0xff) ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ rk[last + 3];
            }
            // Each 32-bit word supplies two chars, high 16 bits first and then low 16, and the
            // char cast keeps only those 16 bits. Because XOR undoes itself, the same call both
            // encodes and decodes.
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (s0 >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (s0 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (s1 >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (s1 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (s2 >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (s2 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (s3 >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (s3 ^ chars[i]);
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }
}
