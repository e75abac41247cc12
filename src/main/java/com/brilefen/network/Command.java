package com.brilefen.network;

/**
 * 这个类是用来控制虚拟数据通道的。
 */

public class Command {
	/**
	 * Type codes go in the first byte of a command packet; the parser rejects zero as an unknown
	 * type.
	 */
	public static final int INVALID_COMMAND = 0x00;

	// 创建一个序号为 channel_number 的数据通道
	public static final int MAKE_CHANNEL_REQUEST = 0x01;

	// 确认已创建序号为 channel_number 的数据通道
	public static final int CHANNEL_MADE_REQUEST = 0x02;

	// 销毁序号为 channel_number 是数据通道
	public static final int DESTROY_CHANNEL_REQUEST = 0x03;

	// 降低数据传输速度，我缓冲快满了。
	public static final int SLOW_DOWN_REQUEST = 0x04;

	// 恢复数据传输速度，我缓冲区差不多空了。
	public static final int GO_THROUGH_REQUEST = 0x05;

	// 保活包
	public static final int KEEPALIVE_REQUEST = 0x06;



	// 协议类型
	public int type;
	// 通道号码
	public int channelNumber;

	/**
	 * Stays an invalid command on channel 0 until the parser fills in the fields.
	 */
	public Command() {
		this.type = INVALID_COMMAND;
		this.channelNumber = 0;
	}
}
