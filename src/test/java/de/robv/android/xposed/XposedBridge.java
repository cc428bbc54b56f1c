package de.robv.android.xposed;

import java.util.concurrent.Callable;

// 测试用：像 Xposed 一样经由 XposedBridge 调用被 hook 的方法
public class XposedBridge {
    /**
     * Calls straight through, so this class sits on the caller's stack.
     */
    public static <T> T handleHookedMethod(Callable<T> method) throws Exception {
        return method.call();
    }
}
