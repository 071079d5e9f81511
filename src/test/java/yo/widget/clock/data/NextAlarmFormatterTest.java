/*
 * Checks NextAlarmFormatter on an old SDK level with the 24-hour setting on. Alarms come from a
 * test content provider registered under a custom ClockContract authority. The static SDK_INT is
 * overwritten through reflection and restored in tearDown. Instances keeps its rows in a static
 * list that the test fills before each query.
 */
package yo.widget.clock.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.android.deskclock.provider.AlarmInstance;
import com.android.deskclock.provider.ClockContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NextAlarmFormatterTest {
    /**
     * Read when the test instance is built, before the test changes it, so tearDown can restore
     * the real level for later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void anAlarmShowsItsTwentyFourHourTimeBeforeAndroid43() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The authority is set, and the provider registered under the same name, so the
        // formatter's alarm query reaches Instances.
        ClockContract.setAuthority("test.alarms");
        Robolectric.setupContentProvider(Instances.class, "test.alarms");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);

        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 30);
        Instances.times.add(new Object[]{1, 1, time.getTimeInMillis(), AlarmInstance.STATE_SCHEDULED});
        // The time is the second space-separated word of the text, so this assert relies on
        // exactly one word before it.
        assertEquals("15:30", NextAlarmFormatter.getNextAlarmText(context).split(" ")[1]);
        // the earlier alarm at midnight shows 0:00
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        // The 15:30 row is still in the list, so this also checks that the earlier of two
        // scheduled rows is the one shown.
        Instances.times.add(new Object[]{2, 1, time.getTimeInMillis(), AlarmInstance.STATE_SCHEDULED});
        assertEquals("0:00", NextAlarmFormatter.getNextAlarmText(context).split(" ")[1]);
    }

    /** The clock provider's alarm instances, as rows of its columns. */
    public static class Instances extends android.content.ContentProvider {
        static final List<Object[]> times = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns all rows in the AlarmInstance columns, ignoring projection,
            // selection and sort order, so any filtering or ordering is left to the formatter.
            MatrixCursor cursor = new MatrixCursor(AlarmInstance.COLUMNS);
            for (Object[] row : times) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
