/*
 * Multiplexes one connection into a data channel (number 1), a command channel (number 0) and
 * numbered virtual channels, leaving framing and I/O to a subclass through the abstract hooks.
 * Commands sent on channel 0 open, confirm and destroy virtual channels, and pause or resume the
 * peer's sending on the data channel. One side calls makeChannel; the peer sees the number in
 * pendingChannels and accepts it through getChannel or takeChannel, which answers with a
 * confirmation. The lock guards the channel tables, the name and the size limits, while packets
 * are queued for sending outside it.
 */
package com.brilefen.network;

import com.brilefen.lafrpc.RpcDisconnectedException;
import com.brilefen.lafrpc.RpcException;
import com.brilefen.lafrpc.RpcInternalException;
import com.brilefen.utils.Event;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对一个建立好的数据通道的抽象。
 */
public abstract class DataChannel {
	// 命令通道的 channelNumber
	public static int CommandChannelNumber = 0;
	// 数据通道的 channelNumber
	public static int DataChannelNumber = 1;
	/**
	 * The pole is the step added to nextChannelNumber for each locally made channel, so the two
	 * ends count in opposite directions.
	 */
	public static int NegativePole = -1;
	public static int PositivePole = 1;

	/**
	 * Upper bound on a packet body, checked on send and, in the TCP subclass, on receive; both
	 * setters keep payloadSizeHint at most maxPacketSize minus headerSize().
	 */
	protected int maxPacketSize = 64 * 1024;
	protected int payloadSizeHint = 1400;
	protected String name;

	/**
	 * Virtual channels by number, both those made here and those accepted from pendingChannels;
	 * read and changed only under lock.
	 */
	protected HashMap<Integer, VirtualDataChannel> channels = new HashMap<Integer, VirtualDataChannel>();
	/**
	 * Numbers the peer asked to create that no local caller has accepted yet; being a TreeSet,
	 * takeChannel hands them out lowest first.
	 */
	protected Set<Integer> pendingChannels = new TreeSet<Integer>();
	/**
	 * Holds byte[] bodies for the data channel and, after close, RpcDisconnectedException markers;
	 * recvPacket tells them apart by type.
	 */
	protected BlockingQueue<Object> receivingQueue = new LinkedBlockingQueue<Object>();
	/**
	 * Flow-control threshold: the receive side asks for a slow-down when 255 or more bodies are
	 * queued, and recvPacket asks to resume when a take leaves exactly 254.
	 */
	protected int capacity = 255;
	/**
	 * Open while the peer accepts data: set at construction, cleared by a SLOW_DOWN command, set
	 * again by GO_THROUGH; sendPacket waits on it.
	 */
	protected Event<Object> goThrough = new Event<Object>();
	protected ReentrantLock lock = new ReentrantLock();

	protected int pole = 0;
	protected int nextChannelNumber = 0;
	protected volatile boolean broken = false;

	/**
	 * Rejects any pole but ±1. Since 0 and 1 are the command and data channels and makeChannel
	 * adds pole before use, the positive side gets 3, 4, 5 and the negative side -2, -3, -4, so
	 * the two ends never pick the same number.
	 */
	public DataChannel(int pole) {
		if (pole != PositivePole && pole != NegativePole) {
			throw new RuntimeException();
		}
		this.pole = pole;
		if (this.pole == PositivePole) {
			this.nextChannelNumber = 2;
		} else {
			this.nextChannelNumber = -1;
		}
		this.broken = false;
		goThrough.set();
	}

	/**
	 * Command frames are one type byte, followed by a big-endian 4-byte channel number for the
	 * make, made and destroy kinds (5 bytes), or nothing else for the rest (1 byte).
	 */
	private static byte[] packMakeChannelRequest(int channelNumber) {
		ByteBuffer buffer = ByteBuffer.allocate(5);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.MAKE_CHANNEL_REQUEST);
		buffer.putInt(channelNumber);
		return buffer.array();
	}

	private static byte[] packChannelMadeRequest(int channelNumber) {
		ByteBuffer buffer = ByteBuffer.allocate(5);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.CHANNEL_MADE_REQUEST);
		buffer.putInt(channelNumber);
		return buffer.array();
	}

	private static byte[] packGoThroughRequest() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.GO_THROUGH_REQUEST);
		return buffer.array();
	}

	protected static byte[] packSlowDownRequest() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.SLOW_DOWN_REQUEST);
		return buffer.array();
	}

	private static byte[] packDestroyChannelRequest(int channelNumber) {
		ByteBuffer buffer = ByteBuffer.allocate(5);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.DESTROY_CHANNEL_REQUEST);
		buffer.putInt(channelNumber);
		return buffer.array();
	}

	protected static byte[] packKeepaliveRequest() {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put((byte) Command.KEEPALIVE_REQUEST);
		return buffer.array();
	}

	/**
	 * Accepts only lengths that match the type: 5 bytes for commands carrying a channel number, 1
	 * byte otherwise; a mismatch or unknown type gives null, which handleCommand turns into false.
	 */
	private static Command unpackCommand(byte[] data) {
		if (data.length != 1 && data.length != 5) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.BIG_ENDIAN);
		Command command = new Command();
		command.type = buffer.get();
		if (command.type == Command.MAKE_CHANNEL_REQUEST) {
			if (data.length != 5) {
				return null;
			}
			command.channelNumber = buffer.getInt();
		} else if (command.type == Command.CHANNEL_MADE_REQUEST) {
			if (data.length != 5) {
				return null;
			}
			command.channelNumber = buffer.getInt();
		} else if (command.type == Command.GO_THROUGH_REQUEST) {
			if (data.length != 1) {
				return null;
			}
		} else if (command.type == Command.SLOW_DOWN_REQUEST) {
			if (data.length != 1) {
				return null;
			}
		} else if (command.type == Command.DESTROY_CHANNEL_REQUEST) {
			if (data.length != 5) {
				return null;
			}
			command.channelNumber = buffer.getInt();
		} else if (command.type == Command.KEEPALIVE_REQUEST) {
			if (data.length != 1) {
				return null;
			}
		} else {
			return null;
		}
		return command;
	}

	@Override
	public String toString() {
		String state = "ok";
		if (broken) {
			state = "closed";
		}
		return "<DataChannel (name=" + name + ", state=" + state + ")>";
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	/**
	 * Example: with the TCP header of 8 bytes, setting 1000 lowers a 1400 hint to 992; this setter
	 * never raises the hint.
	 */
	public void setMaxPacketSize(int maxPacketSize) {
		lock.lock();
		try {
			this.maxPacketSize = maxPacketSize;
			payloadSizeHint = Math.min(payloadSizeHint, maxPacketSize - headerSize());
		} finally {
			lock.unlock();
		}
	}

	public int getPayloadSizeHint() {
		return payloadSizeHint;
	}

	public void setPayloadSizeHint(int payloadSizeHint) {
		lock.lock();
		try {
			// A requested hint is clipped to what fits in one packet after the header.
			this.payloadSizeHint = Math.min(payloadSizeHint, maxPacketSize - headerSize());
		} finally {
			lock.unlock();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		lock.lock();
		try {
			this.name = name;
		} finally {
			lock.unlock();
		}
	}

	public boolean isOk() {
		return !broken;
	}

	/**
	 * 发送一个消息包，如果对方一直不处理这个消息导致通道阻塞，则自己也阻塞。
	 *
	 * @param packet 要发送的内容
	 * @throws RpcException 如果发生异常
	 * @throws InterruptedException 如果被打断
	 */
	public boolean sendPacket(byte[] packet) throws RpcException, InterruptedException {
		// The lock only guards reading maxPacketSize; the wait on goThrough comes after release,
		// so a sender paused by the peer's slow-down does not hold the lock.
		lock.lock();
		try {
			if (packet.length > maxPacketSize) {
				throw new RpcInternalException("packet size is too large than " + maxPacketSize);
			}
		} finally {
			lock.unlock();
		}
		goThrough.await(true);
		// In TcpDataChannel this blocks until the writer thread reports the frame written or
		// failed.
		return sendPacket(DataChannelNumber, packet);
	}

	/**
	 * 异步发送一个消息包，不会阻塞调用线程。
	 *
	 * @param packet 要发送的内容
	 * @throws RpcException 如果超出通道最大大小
	 */
	public boolean sendPacketAsync(byte[] packet) throws RpcException {
		lock.lock();
		try {
			if (packet.length > maxPacketSize) {
				throw new RpcInternalException("packet size is too large than " + maxPacketSize);
			}
		} finally {
			lock.unlock();
		}

		// Skips both the goThrough wait and the completion wait, so the peer's slow-down request
		// does not hold it back.
		return putPacketInSendingQueue(DataChannelNumber, packet);
	}

	/**
	 * 接受一个消息包。如果对方一直不发送这个消息包，则自己也阻塞。
	 * 
	 * @return 消息包内容
	 * @throws RpcException 如果发生异常
	 */
	public byte[] recvPacket() throws RpcException {
		lock.lock();
		try {
			// Once broken, an empty queue makes this fail at once instead of blocking on take.
			if (broken && receivingQueue.isEmpty()) {
				throw new RpcDisconnectedException();
			}
		} finally {
			lock.unlock();
		}
		Object packet;
		try {
			packet = receivingQueue.take();
		} catch (InterruptedException e) {
			throw new RpcDisconnectedException();
		}
		// Disconnection markers put by close surface here as the thrown exception.
		if (packet instanceof RpcException) {
			throw ((RpcException) packet);
		}
		// 缓冲区刚降到容量以下时，告诉对方可以恢复速度。
		if (receivingQueue.size() == capacity - 1) {
			// With capacity 255 this fires when a take leaves exactly 254 packets, matching the
			// receive side, which asks for a slow-down once 255 or more are queued.
			byte[] goThroughPacket = packGoThroughRequest();
			putPacketInSendingQueue(CommandChannelNumber, goThroughPacket);
		}
		// Anything other than a body or an exception is reported as an internal error.
		if (!(packet instanceof byte[])) {
			throw new RpcInternalException();
		}
		return (byte[]) packet;
	}

	/**
	 * 创建一个新的数据通道
	 */
	public VirtualDataChannel makeChannel() throws RpcException {
		// Number allocation and registration happen under lock so concurrent calls get distinct
		// numbers; the MAKE_CHANNEL request is then queued without waiting, and the peer's
		// CHANNEL_MADE later sets the channel's notPending event.
		lock.lock();
		int channelNumber;
		VirtualDataChannel channel;
		try {
			nextChannelNumber += pole;
			channelNumber = nextChannelNumber;
			channel = new VirtualDataChannel(this, channelNumber, PositivePole);
			// Virtual channels get 4 bytes less than this channel for both limits: by default
			// 65532 and 1396.
			channel.setMaxPacketSize(maxPacketSize - 4);
			channel.setPayloadSizeHint(payloadSizeHint - 4);
			channels.put(channelNumber, channel);
		} finally {
			lock.unlock();
		}

		byte[] command = packMakeChannelRequest(channelNumber);
		putPacketInSendingQueue(CommandChannelNumber, command);
		return channel;
	}

	/**
	 * Accepts one specific pending number: returns null if the peer has not asked for it or it was
	 * already taken or destroyed, otherwise registers it and confirms with CHANNEL_MADE.
	 */
	public VirtualDataChannel getChannel(int channelNumber) throws RpcException {
		VirtualDataChannel channel;
		lock.lock();
		try {
			if (!pendingChannels.contains(channelNumber)) {
				return null;
			}
			channel = new VirtualDataChannel(this, channelNumber, NegativePole);
			channel.setMaxPacketSize(maxPacketSize - 4);
			channel.setPayloadSizeHint(payloadSizeHint - 4);
			pendingChannels.remove(channelNumber);
			channels.put(channelNumber, channel);
		} finally {
			lock.unlock();
		}
		byte[] command = packChannelMadeRequest(channelNumber);
		putPacketInSendingQueue(CommandChannelNumber, command);
		return channel;
	}

	/**
	 * Like getChannel but accepts the lowest pending number, or returns null at once when none is
	 * pending.
	 */
	public VirtualDataChannel takeChannel() throws RpcException {
		int channelNumber;
		VirtualDataChannel channel;
		lock.lock();
		try {
			Iterator<Integer> i = pendingChannels.iterator();
			if (!i.hasNext()) {
				return null;
			}
			channelNumber = i.next();
			i.remove();
			channel = new VirtualDataChannel(this, channelNumber, NegativePole);
			channel.setMaxPacketSize(maxPacketSize - 4);
			channel.setPayloadSizeHint(payloadSizeHint - 4);
			channels.put(channelNumber, channel);
		} finally {
			lock.unlock();
		}

		byte[] command = packChannelMadeRequest(channelNumber);
		putPacketInSendingQueue(CommandChannelNumber, command);
		return channel;
	}

	protected boolean handleCommand(byte[] data) {
		// A false return makes the TCP receiver close the whole connection, so a malformed or
		// unknown command is fatal.
		Command command = unpackCommand(data);
		if (command == null) {
			return false;
		}
		if (command.type == Command.MAKE_CHANNEL_REQUEST) {
			// 别人要创建一个新通道
			lock.lock();
			try {
				pendingChannels.add(command.channelNumber);
			} finally {
				lock.unlock();
			}
		} else if (command.type == Command.CHANNEL_MADE_REQUEST) {
			// Yes, 别人确认创建了通道
			lock.lock();
			VirtualDataChannel channel;
			try {
				// A confirmation for a number not in channels, such as one already cleaned up, is
				// ignored but still counts as valid.
				if (!channels.containsKey(command.channelNumber)) {
					return true;
				}
				channel = channels.get(command.channelNumber);
			} finally {
				lock.unlock();
			}
			// 设置通道可用
			channel.notPending.set();
		} else if (command.type == Command.DESTROY_CHANNEL_REQUEST) {
			// 别人要销毁一个通道
			VirtualDataChannel channel = null;
			lock.lock();
			try {
				// A destroy for a channel never accepted just drops it from pending; for an open
				// one the channel is closed after the lock is released.
				if (pendingChannels.contains(command.channelNumber)) {
					pendingChannels.remove(command.channelNumber);
				} else if (channels.containsKey(command.channelNumber)) {
					channel = channels.get(command.channelNumber);
				}
			} finally {
				lock.unlock();
			}
			// 通知程序中“以为还有的”通道发现关闭了。
			if (channel != null) {
				channel.close();
			}
		} else if (command.type == Command.SLOW_DOWN_REQUEST) {
			// 对方要求降低速度
			goThrough.clear();
		} else if (command.type == Command.GO_THROUGH_REQUEST) {
			// 对方要求恢复正常速度
			goThrough.set();
		} else if (command.type == Command.KEEPALIVE_REQUEST) {
			// 保活包，无需处理。
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Queues a DESTROY_CHANNEL request for the peer; skipped once broken, since the queue no
	 * longer accepts packets.
	 */
	protected void notifyChannelClosed(int channelNumber) throws RpcException {
		if (broken) {
			return;
		}
		putPacketInSendingQueue(CommandChannelNumber, packDestroyChannelRequest(channelNumber));
	}

	/**
	 * In TcpDataChannel, a true result for a queued body of the given channel removes that packet.
	 */
	interface CleanSendingPacket {
		boolean check(byte[] packet);
	}

	/**
	 * Transport hooks: headerSize is the per-packet overhead used in the size limits, sendPacket
	 * waits until the packet is written, and putPacketInSendingQueue only queues it.
	 */
	abstract protected void cleanChannel(int channelNumber);
	abstract protected void cleanSendingPacket(int channelNumber, CleanSendingPacket cleanSendingPacket);
	abstract protected int headerSize();
	abstract protected boolean sendPacket(int channelNumber, byte[] packet) throws RpcException;
	abstract protected boolean putPacketInSendingQueue(int channelNumber, byte[] packet) throws RpcException;
	abstract public void close();
}
