/*
 * Static bridge from the game engine to the Bugly crash-reporting SDK. initSDK must run once with
 * the app id before postException forwards script-side errors. Each forwarded error is also echoed
 * to standard output.
 */
package game;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BuglyAgent
{
    public static void initSDK(Cocos2dxActivity activity,String bugly_id)
    {
        Context context = activity.getApplicationContext();
        // The false flag turns off the SDK's debug mode.
        CrashReport.initCrashReport(context, bugly_id, false);
    }

    public static void postException(int crashType, String crashAppId, String crashMessage, String crashStack){
        CrashReport.postException(crashType, crashAppId, crashMessage, crashStack, null);
        System.out.println("postException: "+crashType+ ","+crashAppId+ ","+crashMessage+ ","+crashStack);
    }
}
