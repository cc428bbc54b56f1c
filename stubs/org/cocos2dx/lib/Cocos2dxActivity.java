/*
 * Stand-in for the Cocos2d-x engine's activity (the real one is the engine's GL window and JS runtime,
 * which can't run here). Only what the project calls: an Activity, and runOnGLThread, which runs each
 * task in order on one "GLThread" as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public void runOnGLThread(Runnable task) {
        glThread.execute(task);
    }
}
