/*
 * Starts the app through TestSupport.launch, checks that Bugly was set up with the app id from the
 * manifest, and checks that one BuglyAgent.postException call adds exactly one record to Bugly's
 * own crash table.
 */
package game;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.javascript.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Bugly 一个进程只初始化一次：给它自己的 sandbox，让 AppActivity 的 initSDK 真正生效
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.bugly")
public class BuglyAgentTest {

    // Bugly 记录在它自己数据库 t_cr 表里的异常条数
    private static int buglyCrashRecords() {
        // Opens Bugly's database file directly and read-only, so the count does not go through
        // Bugly's API.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("bugly_db_").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor records = db.rawQuery("SELECT * FROM t_cr", null)) {
            return records.getCount();
        }
    }

    @Test
    public void buglyGetsManifestAppIdAndExceptions() throws Exception {
        TestSupport.launch();
        assertEquals("rummy-bugly-app-id", CrashReport.getAppID());
        int before = buglyCrashRecords();
        BuglyAgent.postException(4, "JS", "TypeError: x is undefined", "at game.js:10");
        // Polls up to 100 times at 50 ms, about 5 s at most, until the count moves; the final
        // assert then fails if it never moved or grew by more than one.
        for (int i = 0; i < 100 && buglyCrashRecords() == before; i++) {
            Thread.sleep(50); // Bugly 在自己的线程里记录
        }
        assertEquals(before + 1, buglyCrashRecords());
    }
}
