package com.belletor.dialer;

/**
 * 拨号盒子的固定指令。帧格式：A5 命令 长度(整帧字节数) 数据... 55；
 * 请求 N 的应答为 N+1（成功）或 N+2（失败）。
 */
public class DefineConst {
	// 挂机，应答 A5 11 04 55 / A5 12 04 55
	public static final byte[] BT_ORDER_HANGUP = { (byte) 0xa5, 0x10, 0x04, 0x55 };
	// 读取区号，应答 A5 64 长度 区号 55 / A5 65 04 55
	public static final byte[] BT_ORDER_GETPRE = { (byte) 0xa5, 0x63, 0x04, 0x55 };
	// 读取分机号（拨号前缀），应答 A5 54 长度 分机号 55 / A5 55 04 55
	public static final byte[] BT_ORDER_GET_GS = { (byte) 0xa5, 0x53, 0x04, 0x55 };
	// 读取未接来电，应答若干 A5 32 来电帧 / A5 33 04 55
	public static final byte[] BT_ORDER_MISSCALL = { (byte) 0xa5, 0x31, 0x04, 0x55 };
	// 回应盒子的保持连接 A5 80
	public static final byte[] BT_ORDER_KEEPLINK = { (byte) 0xa5, (byte) 0x81, 0x04, 0x55 };
}
