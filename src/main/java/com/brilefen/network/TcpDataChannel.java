/*
 * Carries DataChannel over a TCP socket, framing each packet with an 8-byte header of body size
 * and channel number. The constructor starts three threads: one writes frames from a single queue,
 * one reads frames and routes them to the data queue, the command handler or a virtual channel,
 * and one watches timestamps to send keepalives and drop silent connections. Callers either queue
 * a frame and return, or queue it with a done event and block until the writer reports the
 * outcome. I/O errors, malformed frames and bad commands on the reader end in close, which marks
 * the channel broken, closes the socket, wakes waiting readers and senders with disconnect errors
 * and interrupts the other threads.
 */
package com.brilefen.network;

import com.brilefen.lafrpc.RpcDisconnectedException;
import com.brilefen.lafrpc.RpcException;
import com.brilefen.lafrpc.RpcInternalException;
import com.brilefen.utils.Event;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpDataChannel extends DataChannel {

	private static final Logger logger = Logger.getLogger(TcpDataChannel.class.getName());

	private final Socket connection;
	/**
	 * One queue for every channel number; doSend is the only code that writes to the socket, so
	 * frames never interleave.
	 */
	private final BlockingQueue<SendPacket> sendingQueue = new LinkedBlockingQueue<SendPacket>();
	private final Thread sendingThread;
	private final Thread receivingThread;
	private Thread keepaliveThread;

	/**
	 * Time of the last frame received and handled, and below it the time of the last frame
	 * written; doKeepalive compares both with keepaliveTimeout.
	 */
	private final AtomicLong lastActiveTimestamp = new AtomicLong(System.currentTimeMillis());
	private final AtomicLong lastKeepaliveTimestamp = new AtomicLong(System.currentTimeMillis());

	/**
	 * Milliseconds; 0 disables keepalive.
	 */
	private long keepaliveTimeout;

	/**
	 * TCP_NODELAY and a read timeout of 0, which blocks without limit, are applied best-effort
	 * with failures ignored. The worker threads start here, so the socket is read and written from
	 * construction on.
	 */
	public TcpDataChannel(Socket connection, int pole) {
		super(pole);
		this.connection = connection;
		try {
			this.connection.setTcpNoDelay(true);
		} catch (SocketException e) {
			// ignore.
		}
		try {
			this.connection.setSoTimeout(0);
		} catch (SocketException e) {
			// ignore.
		}
		sendingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doSend();
			}
		});
		receivingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doReceive();
			}
		});
		keepaliveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doKeepalive();
			}
		});
		sendingThread.start();
		receivingThread.start();
		keepaliveThread.start();
		keepaliveTimeout = 10000;
	}

	/**
	 * Body size comes first, then the channel number, both big-endian. Negative sizes are rejected
	 * here; the upper bound is checked by doReceive against maxPacketSize.
	 */
	private static PacketHeader unpackHeader(byte[] data) {
		if (data == null || data.length != 8) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.BIG_ENDIAN);
		PacketHeader header = new PacketHeader();
		header.packetSize = buffer.getInt();
		header.channelNumber = buffer.getInt();
		if (header.packetSize < 0) {
			return null;
		}
		return header;
	}

	private static byte[] packHeader(int packetSize, int channelNumber) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(packetSize);
		buffer.putInt(channelNumber);
		return buffer.array();
	}

	public String getPeerAddress() {
		return connection.getRemoteSocketAddress().toString();
	}

	public float getKeepaliveTimeout() {
		return keepaliveTimeout / 1000.0f;
	}

	/**
	 * Takes seconds: 2.5 becomes 2500 ms. A non-zero value resets both timestamps so the timeout
	 * counts from now and starts a keepalive thread if none exists; zero interrupts the thread and
	 * waits for it to exit.
	 */
	public void setKeepaliveTimeout(float keepaliveTimeout) {
		this.keepaliveTimeout = (long) (keepaliveTimeout * 1000.0f);
		if (this.keepaliveTimeout != 0) {
			lastActiveTimestamp.set(System.currentTimeMillis());
			lastKeepaliveTimestamp.set(System.currentTimeMillis());
			if (keepaliveThread == null) {
				keepaliveThread = new Thread(new Runnable() {
					@Override
					public void run() {
						doKeepalive();
					}
				});
				keepaliveThread.start();
			}
		} else if (keepaliveThread != null) {
			keepaliveThread.interrupt();
			try {
				keepaliveThread.join();
			} catch (InterruptedException e) {

			}
			keepaliveThread = null;
		}
	}

	public Socket getConnection() {
		return connection;
	}

	@Override
	public void close() {
		// The broken flag is flipped under the lock so only the first call does the teardown;
		// later calls return at once.
		lock.lock();
		try {
			if (broken) {
				return;
			}
			broken = true;
		} finally {
			lock.unlock();
		}

		try {
			connection.close();
		} catch (IOException e) {
			// ignore
		}

		// Sixteen markers let up to sixteen readers each wake from take with an exception; later
		// readers fail through recvPacket's broken check.
		RpcDisconnectedException disconnected = new RpcDisconnectedException();
		for (int i = 0; i < 16; ++i) {
			try {
				receivingQueue.put(disconnected);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Waiting blocking senders are woken with a disconnect error; queued-only frames are
		// dropped.
		while (!sendingQueue.isEmpty()) {
			SendPacket packet = sendingQueue.poll();
			if (packet == null) {
				break;
			}
			if (packet.done != null) {
				packet.done.send(new RpcDisconnectedException());
			}
		}
		// The calling thread is not interrupted, since close is also called from the worker
		// threads themselves.
		if (Thread.currentThread() != sendingThread) {
			sendingThread.interrupt();
		}
		if (Thread.currentThread() != receivingThread) {
			receivingThread.interrupt();
		}
		if (Thread.currentThread() != keepaliveThread && keepaliveThread != null) {
			keepaliveThread.interrupt();
		}
	}

	private void doSend() {
		while (true) {
			SendPacket sendPacket;
			try {
				// Blocks until a frame is queued; an interrupt, as sent by close, ends the loop.
				sendPacket = sendingQueue.take();
			} catch (InterruptedException e) {
				close();
				return;
			}

			boolean broken;
			lock.lock();
			try {
				broken = this.broken;
			} finally {
				lock.unlock();
			}
			// A frame taken after close is failed rather than written to the closed socket.
			if (broken) {
				if (sendPacket.done != null) {
					sendPacket.done.send(new RpcDisconnectedException());
				}
				close();
				return;
			}
			// Header and body are joined into one buffer and written in a single call.
			byte[] header = packHeader(sendPacket.packet.length, sendPacket.channelNumber);
			try {
				IoUtils.sendall(connection, IoUtils.concat(header, sendPacket.packet));
			} catch (IOException e) {
				if (sendPacket.done != null) {
					sendPacket.done.send(new RpcDisconnectedException());
				}
				close();
				return;
			}
			if (sendPacket.done != null) {
				sendPacket.done.send(true);
			}
			// Any written frame counts as outgoing activity, so a busy connection sends no
			// keepalives.
			lastKeepaliveTimestamp.set(System.currentTimeMillis());
		}
	}

	private void doReceive() {
		while (true) {
			byte[] header;
			byte[] packet;
			PacketHeader packetHeader;
			try {
				// An empty result from recvall ends the loop and closes the channel.
				header = IoUtils.recvall(connection, 8);
				if (IoUtils.isEmpty(header)) {
					close();
					return;
				}

				packetHeader = unpackHeader(header);
				// An oversized body closes the connection instead of being read.
				if (packetHeader == null || packetHeader.packetSize > maxPacketSize) {
					close();
					return;
				}
				packet = IoUtils.recvall(connection, packetHeader.packetSize);
				if (IoUtils.isEmpty(packet)) {
					close();
					return;
				}
			} catch (SocketTimeoutException e) {
				logger.finest("got timeout exception, forget to keep alive?");
				close();
				return;
			} catch (IOException e) {
				logger.log(Level.FINE, "got io exception while receiving.", e);
				close();
				return;
			}

			// Channel 1 goes to receivingQueue, 0 to handleCommand, and any other number to the
			// registered virtual channel.
			if (packetHeader.channelNumber == DataChannelNumber) {
				// The slow-down is asked before the put, so it goes out when 255 or more bodies
				// are already queued; the put itself does not block because the queue has no
				// bound.
				if (receivingQueue.size() > capacity - 1) {
					byte[] slowDownPacket = packSlowDownRequest();
					try {
						putPacketInSendingQueue(CommandChannelNumber, slowDownPacket);
					} catch (RpcException e) {
						close();
						return;
					}
				}
				try {
					receivingQueue.put(packet);
				} catch (InterruptedException e) {
					close();
					return;
				}
			} else if (packetHeader.channelNumber == CommandChannelNumber) {
				if (!handleCommand(packet)) {
					close();
					return;
				}
			} else {
				VirtualDataChannel channel;
				lock.lock();
				try {
					if (!channels.containsKey(packetHeader.channelNumber)) {
						// The continue skips the lastActiveTimestamp update, so data for unknown
						// channels does not count as activity.
						logger.warning("drop channel data." + packetHeader.channelNumber);
						continue;
					}
					channel = channels.get(packetHeader.channelNumber);
				} finally {
					lock.unlock();
				}
				try {
					channel.handleIncomingPacket(packet);
				} catch (InterruptedException e) {
					close();
					return;
				} catch (RpcException e) {
					close();
					return;
				}
			}
			lastActiveTimestamp.set(System.currentTimeMillis());
		}
	}

	/**
	 * Checks once a second. With the default 10000 ms it closes after more than 10 s without a
	 * handled incoming frame, and queues a keepalive after more than 5 s without a written frame;
	 * the peer's handleCommand accepts it and its arrival refreshes the peer's own timer.
	 */
	private void doKeepalive() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			// Read on every pass, so setting the timeout to 0 ends the loop.
			if (keepaliveTimeout == 0) {
				return;
			}
			long now = System.currentTimeMillis();
			if (now - lastActiveTimestamp.get() > keepaliveTimeout) {
				close();
				return;
			}
			if (now - lastKeepaliveTimestamp.get() > keepaliveTimeout / 2) {
				lastKeepaliveTimestamp.set(now);
				try {
					putPacketInSendingQueue(CommandChannelNumber, packKeepaliveRequest());
				} catch (RpcException e) {
					close();
					return;
				}
			}
		}
	}

	@Override
	protected boolean sendPacket(int channelNumber, byte[] packet) throws RpcException {
		lock.lock();
		try {
			if (broken) {
				throw new RpcDisconnectedException();
			}
		} finally {
			lock.unlock();
		}

		SendPacket p = new SendPacket();
		p.done = new Event<Object>();
		p.channelNumber = channelNumber;
		p.packet = packet;

		try {
			sendingQueue.put(p);
		} catch (InterruptedException e) {
			throw new RpcDisconnectedException("interrupted");
		}

		try {
			Object result = p.done.take();
			if (result instanceof RpcException) {
				throw (RpcException)result;
			}
			if (!(result instanceof Boolean)) {
				throw new RpcInternalException();
			}
			return (Boolean)result;
		} catch (InterruptedException e) {
			throw new RpcDisconnectedException("interrupted");
		}
	}

	@Override
	protected boolean putPacketInSendingQueue(int channelNumber, byte[] packet) throws RpcException {
		lock.lock();
		try {
			if (broken) {
				return false;
			}
		} finally {
			lock.unlock();
		}
		SendPacket p = new SendPacket();
		p.channelNumber = channelNumber;
		p.packet = packet;
		p.done = null;
		try {
			sendingQueue.put(p);
		} catch (InterruptedException e) {
			throw new RpcDisconnectedException("interrupted");
		}
		return true;
	}

	@Override
	protected void cleanChannel(int channelNumber) {
		// 把指定号码的通道从虚拟通道表中去掉
		lock.lock();
		try {
			if (!channels.containsKey(channelNumber)) {
				return;
			}
			channels.remove(channelNumber);
		} finally {
			lock.unlock();
		}
		// 清空所有它相关发送队列
		cleanSendingPacket(channelNumber, new CleanSendingPacket() {
			@Override
			public boolean check(byte[] packet) {
				return true;
			}
		});
		// 销毁远端的资源
		try {
			notifyChannelClosed(channelNumber);
		} catch (RpcException e) {
			// ignore.
		}
	}

	@Override
	protected void cleanSendingPacket(int channelNumber, CleanSendingPacket check) {
		List<SendPacket> remains = new ArrayList<SendPacket>();
		while (!sendingQueue.isEmpty()) {
			SendPacket packet = sendingQueue.poll();
			if (packet == null) {
				break;
			}
			if (packet.channelNumber != channelNumber || !check.check(packet.packet)) {
				remains.add(packet);
				continue;
			}
			if (packet.done != null) {
				packet.done.send(new RpcDisconnectedException());
			}
		}
		for (SendPacket packet : remains) {
			try {
				sendingQueue.put(packet);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	protected int headerSize() {
		return 8;
	}

	private static class PacketHeader {
		public int packetSize;
		public int channelNumber;
	}

	/**
	 * done is null for queued-only frames and an Event for blocking sends, which doSend answers
	 * with true or an exception.
	 */
	private static class SendPacket {
		byte[] packet;
		int channelNumber;
		Event<Object> done;
	}
}
