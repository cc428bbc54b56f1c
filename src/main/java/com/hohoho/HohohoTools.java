package com.hohoho;

// 渠道信息，启动时由 AppActivity 从 AndroidManifest 的 meta-data 读入
public class HohohoTools {
    public static int mChannelId;
    public static String mChannelName = "";
}
