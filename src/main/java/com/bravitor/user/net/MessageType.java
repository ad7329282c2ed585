/*
 * Integer tags that LoginServiceProxy stores as a JsonResult's type, so a receiver can tell which
 * request a result belongs to; the fourteen values 0 to 13 are all distinct.
 */
package com.bravitor.user.net;

/**
 * 请求回来之后消息类型
 */
public final class MessageType {
	public static final int LOGIN = 0X00;
	public static final int REGIST = 0X01;
	public static final int RETRIEVE = 0X02;
	public static final int GETCODE = 0X03;
	public static final int QUICK_REGIST = 0X04;
    public static final int RETRIEVE_GETCODE = 0X05;
    public static final int BIND_GAME_USERID = 0X06;
    public static final int DEVICE_ACTIVE = 0X07;
    public static final int REQUEST_ADV_INFO = 0X08;
    public static final int REALNAME = 0X09;
    public static final int VERIFICATION = 0X0a;
    public static final int TELRIGIST = 0X0b;
    public static final int SHARE = 0X0c;
    public static final int ANNOUNCEMENT = 0X0d;
}
