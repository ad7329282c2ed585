/*
 * Stores one main-activity class name in a static field, and the last call to the setter wins.
 */
package com.meldelia.ltx.xgpush.receiver;

/**
 * 推送消息接收, 保存主界面的完整类名
 */
public class MessageReceiver {

    private static String mainActFullName;

    public static void setMainActFullName(String name) {
        mainActFullName = name;
    }
}
