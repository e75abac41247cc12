/*
 * Base holder for a stream transfer: init copies the Rpc's serialization and stores the place
 * flags, virtual channel and raw socket, and setReady releases threads blocked in waitForReady.
 */
package com.brilefen.lafrpc;

import com.brilefen.network.VirtualDataChannel;
import com.brilefen.utils.Event;
import com.brilefen.utils.Ignored;

import java.net.Socket;

abstract public class UseStream {

	/**
	 * Bit flags combined with |; the default place, ServerSide | ValueOfResponse, is 1 | 8 = 9.
	 */
	public static final int ParamInRequest = 4;
	public static final int ValueOfResponse = 8;
	public static final int ServerSide = 1;
	public static final int ClientSide = 2;

	public boolean preferRawSocket = true;

	protected Serialization serialization;

	protected VirtualDataChannel channel = null;
	protected Socket rawSocket;
	protected int place = ServerSide | ValueOfResponse;

	public UseStream() {

	}

	public void init(Rpc rpc, int place, VirtualDataChannel channel, Socket rawSocket) {
		serialization = rpc.getSerialization();
		this.place = place;
		this.channel = channel;
		this.rawSocket = rawSocket;
	}

	private final Event<Ignored> ready = new Event<Ignored>();

	public void setReady() {
		ready.set();
	}

	public void waitForReady() throws InterruptedException {
		ready.await();
	}

}
