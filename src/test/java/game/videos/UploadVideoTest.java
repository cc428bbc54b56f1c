/*
 * Drives uploadVideo end to end against a local UploadServer. selectVideo opens the document
 * picker, the test returns a chosen video, and each report comes back to the engine as an
 * uploadVideoCB script whose JSON callback parses. The first report describes the picked file or
 * refuses it, and each later report carries the fields of one uploaded chunk. A new server is
 * started for each test and stopped in tearDown.
 */
package game.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestSupport;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {
    private AppActivity activity;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.launch();
        server = new UploadServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // 像选择器一样返回一个视频的 content uri
    private Uri video(int bytes, long size) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.SIZE, size);
        Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            byte[] data = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                data[i] = (byte) i;
            }
            out.write(data);
        }
        return uri;
    }

    private void pick(String interfaceType, Uri video) {
        // The interface type string picks the upload path; the other arguments are passed as
        // given.
        uploadVideo.selectVideo(server.url(), "order-9", "2", "5", "tok", interfaceType);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(video));
    }

    private static JSONObject callback(int count) throws Exception {
        String script = TestSupport.awaitScript(count);
        assertTrue(script.startsWith("uploadVideoCB('"));
        // Strips the 15-character uploadVideoCB(' prefix and the trailing ') and turns each
        // doubled backslash back into one before parsing; for uploadVideoCB('{"code":1}') that
        // leaves {"code":1}.
        return new JSONObject(script.substring(15, script.length() - 2).replace("\\\\", "\\"));
    }

    @Test
    public void uploadsInOneMegabyteChunks() throws Exception {
        // 2,621,440 bytes is 2.5 × 1,048,576, so one-megabyte chunks give three, numbered 0 to 2,
        // whose sizes must add back up to the file size.
        pick("null", video(2_621_440, 2_621_440));
        JSONObject info = callback(1);
        assertEquals(1, info.getInt("code"));
        assertEquals(2_621_440, info.getLong("fileSize"));
        assertTrue(info.getString("fileName").startsWith("chatVideo_"));
        int total = 0;
        // Chunk reports arrive in order after the info report, so chunk n is script n + 2.
        for (int chunk = 0; chunk < 3; chunk++) {
            JSONObject answer = callback(chunk + 2);
            assertEquals("/index/trading_video_update/index", answer.getString("path"));
            assertEquals(chunk, answer.getInt("curChunk"));
            assertEquals(String.valueOf(chunk), answer.getString("chunkNumber"));
            assertEquals("3", answer.getString("totalChunks"));
            assertEquals("order-9", answer.getString("oid"));
            total += answer.getInt("chunkSize");
        }
        assertEquals(2_621_440, total);
    }

    @Test
    public void namedInterfaceSendsFilename() throws Exception {
        pick("chat_video_upload", video(1000, 1000));
        JSONObject answer = callback(2);
        assertEquals("/index/chat_video_upload/index", answer.getString("path"));
        // A named interface also sends, as filename, the file name from the first report.
        assertEquals(callback(1).getString("fileName"), answer.getString("filename"));
    }

    @Test
    public void pickerWithoutCursorUploadsByUri() throws Exception {
        File file = new File(activity.getFilesDir(), "picked.mp4");
        Files.write(file.toPath(), new byte[1000]);
        // A file uri has no MediaStore row, so the report falls back to the uri itself as
        // videoPath, and the upload still reads all 1000 bytes.
        Uri uri = Uri.fromFile(file); // 查询不到 cursor
        pick("null", uri);
        assertEquals(uri.toString(), callback(1).getString("videoPath"));
        assertEquals(1000, callback(2).getInt("chunkSize"));
    }

    @Test
    public void secondPickDoesNotChangeRunningUpload() throws Exception {
        Uri first = video(1000, 1000);
        CountDownLatch release = new CountDownLatch(1);
        // The first upload's stream blocks on read until the latch is released, which keeps it
        // running while a second video is picked.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(new byte[1000]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.read(b, off, len);
            }
        });
        pick("null", first);
        callback(1);
        pick("chat_video_upload", video(500, 500));
        callback(2);
        release.countDown();
        // The two chunk reports may arrive in either order, so the first upload's report is told
        // apart by its 1000-byte chunk size; it must keep the default path, and the other report
        // must carry 500 bytes.
        JSONObject a = callback(3), b = callback(4);
        JSONObject firstAnswer = a.getInt("chunkSize") == 1000 ? a : b;
        assertEquals("/index/trading_video_update/index", firstAnswer.getString("path"));
        assertEquals(500, (a == firstAnswer ? b : a).getInt("chunkSize"));
    }

    @Test
    public void overFiftyMegabytesIsRefused() throws Exception {
        // The reported size is one byte over 50 × 1024 × 1024 while only 1000 bytes exist, so the
        // refusal goes by the reported size.
        pick("undefined", video(1000, 50 * 1024 * 1024 + 1));
        assertEquals(0, callback(1).getInt("code"));
        Thread.sleep(500);
        // After the code 0 report, no chunk report may follow within 500 ms.
        assertEquals(1, Cocos2dxJavascriptJavaBridge.scripts.size());
    }

    @Test
    public void playVideoPreparesAndStarts() {
        String url = "https://rummy.example/intro.mp4";
        // Registers a 1000 ms media with no preparation delay for this URL, so that prepare can
        // complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        uploadVideo.playVideo(url);
        // Runs the queued preparation so that the start call has happened before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(created[0].isPlaying());
    }
}
