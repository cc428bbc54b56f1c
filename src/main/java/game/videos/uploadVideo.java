/*
 * Lets the Cocos2d-x JavaScript layer pick a video with the system document picker, report its
 * size, upload it in chunks and play a video by URL. selectVideo stores the caller's parameters in
 * static fields and opens the picker. The activity result must then be passed to onActivityResult,
 * which copies those fields and starts a background thread. That thread queries the size, sends a
 * first uploadVideoCB callback through getVideoInfo, and splits the stream into files with
 * splitVideo. It then posts each file with uploadFile, and each server response line goes back to
 * JS through callToJS on the GL thread.
 */
package game.videos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import game.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频上传、切割、视频播放等操作
 */
public class uploadVideo {

    /**
     * Parameters from the latest successful selectVideo call; they are read when the picker result
     * arrives, and each new selection overwrites them.
     */
    private static String curIndex = "";
    private static String curOrderId = "";
    private static String curRows = "";
    private static String curToken = "";
    private static String curUrl = ""; // Url 服务器上传地址
    private static String curInterface = ""; // 上传接口
    /**
     * Serves as both the permission request code and the picker request code; onActivityResult
     * ignores any other code.
     */
    private static final int PICK_VIDEO_REQUEST = 201;
    private static final String Tag = "JS uploadVideo";

    /**
     * On Android 10 and above this returns true without asking. Below that, a missing read or
     * write grant starts the system request and returns false, so the caller must call selectVideo
     * again after the user answers.
     */
    public static boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true; // Android 10+ 使用 SAF，无需传统权限
        }
        int readStoragePermission = ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(tools.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED || writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(tools.getContext(), permissions, PICK_VIDEO_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * When permission is lacking this returns before storing anything, so the previous cur* values
     * remain and no picker opens.
     */
    public static void selectVideo(String url, final String oid, String index, String rows, String token, String interfaceType) {
        System.out.println(Tag+" selectVideo: "+interfaceType);
        boolean result = checkPermission();
        if (!result) {
            // 权限不足
            return;
        } else {
            curUrl = url;
            curOrderId = oid;
            curIndex = index;
            curRows = rows;
            curToken = token;
            // Arguments from JS can arrive as the text "null" or "undefined"; both become empty,
            // which makes uploadFile use the trading_video_update endpoint and omit the filename
            // field.
            if (Objects.equals(interfaceType,"null") || Objects.equals(interfaceType,"undefined")){
                curInterface = "";
            }else {
                curInterface = interfaceType;
            }
        }
        // CATEGORY_OPENABLE limits results to URIs that ContentResolver can open as streams, which
        // getFileSizeFromUri and splitVideo depend on.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/*");
        tools.getContext().startActivityForResult(intent, PICK_VIDEO_REQUEST);
    }

    // 通过 URI 获取视频文件的真实路径，没有路径时返回 URI 本身
    private static String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        CursorLoader loader = new CursorLoader(tools.getContext(), contentUri, proj, null, null, null);
        // loadInBackground runs the query directly on the calling thread, which here is the thread
        // delivering the activity result.
        Cursor cursor = loader.loadInBackground();
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            // Document providers often lack the DATA column, so a negative index falls through to
            // returning the URI string. The value only reaches JS in the first callback, and the
            // video itself is always read through the URI.
            if (column_index >= 0 && cursor.moveToFirst()) path = cursor.getString(column_index);
            cursor.close();
        }
        return path != null ? path : contentUri.toString();
    }

    // 第一次返回视频信息
    private static void getVideoInfo(String videoPath, long fileSize, String fileName) throws JSONException {
        JSONObject jsonRet = new JSONObject();
        // The limit is 52,428,800 bytes; a 30 MB file (31,457,280 bytes) gets code 1 with path,
        // size and name, and a larger one gets only code 0.
        if (fileSize < 50 * 1024 * 1024) {
            jsonRet.put("code", 1);
            jsonRet.put("videoPath", videoPath);
            jsonRet.put("fileSize", fileSize);
            jsonRet.put("fileName", fileName);
            System.out.println(Tag+" videoPath: " + videoPath);
            // The JSON is embedded in a single-quoted JS literal, so a quote or backslash in the
            // path would otherwise break the evaluated call.
            callToJS("uploadVideoCB('" + escapeForJS(jsonRet.toString()) + "')");
        }else {
            jsonRet.put("code", 0);
            callToJS("uploadVideoCB('" + escapeForJS(jsonRet.toString()) + "')");
        }
    }

    // 第二次请求上传视频到服务器
    public static void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
        // Cancelled picks, other request codes and results without data are dropped silently.
        if (requestCode == PICK_VIDEO_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            final Uri videoUri = data.getData();
            final String videoPath = getRealPathFromURI(videoUri); // 真实地址
            // 留下本次选择的参数，下一次选择不会改到正在上传的这次
            final String url = curUrl, oid = curOrderId, index = curIndex, rows = curRows, token = curToken, interfaceType = curInterface;
            // An empty stored URL means no upload target, so the result is ignored after the path
            // lookup.
            if (!Objects.equals(curUrl, "")) {
                // Size query, splitting and HTTP run off the main thread, where Android rejects
                // network calls.
                new Thread(() -> {
                    try {
                        long fileSize = getFileSizeFromUri(videoUri);
                        // Computed once, so the info callback and every chunk carry the same name.
                        String fileName = "chatVideo_" + System.currentTimeMillis() + ".mp4";
                        getVideoInfo(videoPath, fileSize, fileName);
                        System.out.println(Tag+" 获取文件总大小: " + fileSize);
                        // Oversized files already received code 0 from getVideoInfo; returning
                        // here skips the upload.
                        if (fileSize > 50 * 1024 * 1024) {
                            return; // 文件太大
                        }
                        doUploadVideo(url, videoUri, oid, index, rows, token, fileName, interfaceType);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    // 使用 URI 分割视频并获取大小
    public static List<File> splitVideo(Uri videoUri, int maxChunkSizeMB) {
        List<File> chunks = new ArrayList<>();
        try {
            // With 1 MB this is 1,048,576 bytes; the one buffer is reused for every chunk.
            int chunkSizeInBytes = maxChunkSizeMB * 1024 * 1024; // 转换为字节
            try (InputStream inputStream = tools.getContext().getContentResolver().openInputStream(videoUri)) {
                byte[] buffer = new byte[chunkSizeInBytes];
                int bytesRead;
                int chunkIndex = 0;
                // Each read returns at most the buffer length, and each read becomes one file, so
                // a chunk can be smaller than the maximum; a 2.5 MB stream read in full buffers
                // yields files of 1 MB, 1 MB and 0.5 MB.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // The same names in the app files directory are reused on every call, so a new
                    // split overwrites an earlier one.
                    String chunkFileName = "video_chunk_" + chunkIndex + ".dat";
                    File chunkFile = new File(tools.getContext().getFilesDir(), chunkFileName);
                    try (FileOutputStream outputStream = new FileOutputStream(chunkFile)) {
                        outputStream.write(buffer, 0, bytesRead);
                        chunks.add(chunkFile);
                        chunkIndex++;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(Tag, "Error splitting video: " + e.getMessage());
            // Any IOException discards partial chunks from the list, so doUploadVideo sends
            // nothing.
            return Collections.emptyList(); // 返回空列表表示分割失败
        }
        return chunks;
    }

    /**
     * Suppresses the lint warning that getColumnIndex can return -1.
     */
    @SuppressLint("Range")
    private static long getFileSizeFromUri(Uri uri) {
        // Stays 0 when the provider returns no row, which passes the size limit.
        long size = 0;
        Cursor cursor = null;
        try {
            cursor = tools.getContext().getContentResolver().query(uri,
                    new String[]{OpenableColumns.SIZE},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return size;
    }

    private static void uploadFile(String serverUrl, File chunkFile, int chunkNumber, int totalChunks, String oid, String index, String rows, String token,String fileName, String interfaceType) throws IOException {
        String boundary = UUID.randomUUID().toString();
        URL url;
        // A non-empty interface becomes the middle path segment, so "abc" gives serverUrl +
        // "/index/abc/index".
        if (!Objects.equals(interfaceType, "")){
            url = new URL(serverUrl + "/index/"+interfaceType+"/index");
        }else {
            url = new URL(serverUrl + "/index/trading_video_update/index");
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("User-Agent", "Java-Client");

        // The writer and the raw file bytes share one stream, so the writer is flushed before and
        // after the raw copy to keep headers, data and trailer in order.
        try (OutputStream out = conn.getOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
             FileInputStream inputStream = new FileInputStream(chunkFile)) {

            // 添加必要参数
            addFormField(writer, boundary, "chunkNumber", String.valueOf(chunkNumber));
            addFormField(writer, boundary, "totalChunks", String.valueOf(totalChunks));
            addFormField(writer, boundary, "oid", oid);
            addFormField(writer, boundary, "index", index);
            addFormField(writer, boundary, "rows", rows);
            addFormField(writer, boundary, "token", token);
            // The filename field is only sent to a custom interface.
            if (!Objects.equals(interfaceType, "")){
                addFormField(writer, boundary, "filename", fileName);
            }

            // 文件字段
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"videoChunk\"; filename=\"")
                    .append(chunkFile.getName()).append("\"").append("\r\n");
            writer.append("Content-Type: application/octet-stream").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();

            writer.append("\r\n");
            // The boundary followed by "--" closes the multipart body after the file part.
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.flush();
        }

        // 处理响应
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                // Each response line is parsed as its own JSON object, tagged with the chunk
                // number, total and file name, and sent as a separate callback; a line that is not
                // JSON ends reading of the remaining lines.
                while ((line = br.readLine()) != null) {
                    System.out.println(Tag+" 服务器响应: " + line);
                    JSONObject jsonRet = new JSONObject(line);
                    jsonRet.put("curChunk", chunkNumber);
                    jsonRet.put("totalChunks", totalChunks);
                    jsonRet.put("fileName", fileName);
                    callToJS("uploadVideoCB('" + escapeForJS(jsonRet.toString()) + "')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-200 status is only logged; JS gets no callback for this chunk and the next
            // chunk is still sent.
            System.err.println(Tag+" 上传失败，错误码: " + responseCode);
        }
        System.err.println(Tag+" uploadFile: "+url+"  ,"+interfaceType);
    }

    // 辅助方法：添加表单字段
    private static void addFormField(PrintWriter writer, String boundary, String name, String value) {
        // Each text part is a boundary line, a Content-Disposition header, a blank line, and then
        // the value followed by CRLF.
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    // 一次只传一个视频：分片文件名是固定的
    private static synchronized void doUploadVideo(String serverUrl, Uri videoUri, String oid, String index, String rows, String token,String fileName, String interfaceType) throws IOException {
        // With 1 MB chunks, a file just under the 50 MB limit becomes at least 50 requests.
        int maxShardSize = 1; // MB
        List<File> chunks = splitVideo(videoUri, maxShardSize);
        int totalChunks = chunks.size();
        // Chunks go in order with zero-based numbers; an IOException from any chunk stops the rest
        // and reaches the catch in the upload thread.
        for (int i = 0; i < chunks.size(); i++) {
            File chunkFile = chunks.get(i);
            uploadFile(serverUrl, chunkFile, i, totalChunks, oid, index, rows, token, fileName, interfaceType);
        }
    }

    // 转义反斜杠和单引号，使内容可安全放入 JS 单引号字符串
    private static String escapeForJS(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * evalString has to run on the Cocos GL thread, and the cast requires the context to be a
     * Cocos2dxActivity.
     */
    private static void callToJS(final String value) {
        ((Cocos2dxActivity)tools.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println(Tag+" Java callToJS: "+value);
                Cocos2dxJavascriptJavaBridge.evalString(value);
            }
        });
    }

    /**
     * Each call creates a new MediaPlayer that starts from its prepared callback, so this returns
     * before playback begins; an IOException from setDataSource is only printed.
     */
    public static void playVideo(String videoUrl) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoUrl); // 设置视频URL
            mediaPlayer.prepareAsync(); // 异步准备媒体
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            System.out.println(Tag+" playVideo: "+videoUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
