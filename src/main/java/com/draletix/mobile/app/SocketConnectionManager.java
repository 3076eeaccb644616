/*
 * Process-wide singleton that owns at most one SocketIOConnection, tied to the team socket id from
 * AppUtils. connect() creates the connection if absent and opens it on a new thread. disconnect()
 * asks it to close and drops the reference. retryConnection() does both when the connection is
 * missing, idle or bound to a different id. Sending prefers the socket when isConnected() holds,
 * meaning network, socket and toy are all up. Otherwise it falls back to BLE if the toy has a BLE
 * link, and drops the message when neither path is available. The method monitor plus the static
 * lock guard every swap of socketIO.
 */
package com.draletix.mobile.app;

import android.text.TextUtils;

import com.draletix.ToyMessenger;
import com.draletix.android.Application;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

public class SocketConnectionManager {

	private static SocketConnectionManager instance = new SocketConnectionManager();

	private static Object lock = new Object();

	private SocketIOConnection socketIO = null;

	public static SocketConnectionManager getInstance() {
		return instance;
	}

	private SocketConnectionManager() {
	}

	/**
	 * The reference is cleared at once, although the old socket may finish closing later and only
	 * then run the callback.
	 */
	public synchronized void disconnect(final Runnable callback) {
		synchronized (lock) {
			if (socketIO != null) {
				AppLog.error("*** disconnectOverSocketIO. disconnecting - " + socketIO.getInstanceId());
				socketIO.disconnect(callback);
			}
			socketIO = null;
		}
	}

	public boolean isConnected() {
		return AppUtils.isNetworkAvailable() && socketIO != null && socketIO.isConnected() && socketIO.isToyOnline();
	}

	public synchronized void connect() {
		// With an empty team id nothing is created or opened.
		if (!TextUtils.isEmpty(AppUtils.getTeamSocketId())) {
			synchronized (lock) {
				if (socketIO == null) {
					socketIO = new SocketIOConnection(AppUtils.getTeamSocketId());
				}
				// openSocket can block, since it pings the server and sleeps, so it runs on its
				// own thread. The thread rereads socketIO, so if disconnect cleared it first, the
				// open is skipped.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (socketIO != null) {
							socketIO.openSocket();
						}
					}
				}).start();
			}
		}
	}

	public synchronized void retryConnection() {
		synchronized (lock) {
			// Reconnects when there is no connection, when it is neither connected nor connecting,
			// or when the team id changed. For example, a socket opened for id "A" while the team
			// id is now "B" is replaced. An empty team id never counts as a change.
			if (socketIO == null || (!socketIO.isConnected() && !socketIO.isConnecting())
					|| (!TextUtils.isEmpty(AppUtils.getTeamSocketId()) && !socketIO.getDeviceId().equals(AppUtils.getTeamSocketId()))) {
				AppLog.error("*** retrySocketIOConnection");
				// disconnect and connect take the same monitor and lock; Java locks are reentrant,
				// so calling them here cannot deadlock.
				disconnect(null);
				connect();
			}
		}
	}

	public SocketIOConnection getSocketIO() {
		return socketIO;
	}

	public void send(final ToyDevice toy, final String msg, final ToyMessenger.MessageType type, final BleCentralProvider.CentralCallback callback) {
		sendAsync(toy, msg, type, null, callback);
	}

	public boolean trySend(final ToyDevice toy, final String msg, final ToyMessenger.MessageType type, final BleCentralProvider.CentralCallback callback) {
		return trySendWithCallback(toy, msg, type, null, callback);
	}

	/**
	 * Runs on the application executor. runnable runs after the message is handed to either path.
	 * If neither socket nor BLE is available, nothing is sent and neither runnable nor callback is
	 * invoked.
	 */
	public void sendAsync(final ToyDevice toy, final String msg, final ToyMessenger.MessageType type, final Runnable runnable, final BleCentralProvider.CentralCallback callback) {
		Application.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				// A local snapshot keeps the send from seeing null if disconnect clears the field
				// between the check and the call.
				final SocketIOConnection io = socketIO;
				if (isConnected() && io != null) {
					io.sendMessage(toy, msg, type);
					if (runnable != null) {
						runnable.run();
					}
				} else if (toy.isBleConnected()) {
					BleCentralProvider.getInstance().sendMessage(toy, msg, type, callback);
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		});
	}

	/**
	 * Synchronous variant. The socket path returns whatever the HTTP post reports, and runnable
	 * runs only on success. The BLE path returns true as soon as the message is handed over. It
	 * returns false when neither path is available.
	 */
	public boolean trySendWithCallback(final ToyDevice toy, final String msg, final ToyMessenger.MessageType type, final Runnable runnable, final BleCentralProvider.CentralCallback callback) {
		boolean result = false;
		final SocketIOConnection io = socketIO;
		if (isConnected() && io != null) {
			result = io.sendMessage(toy, msg, type);
			if (result && runnable != null) {
				runnable.run();
			}
		} else if (toy.isBleConnected()) {
			BleCentralProvider.getInstance().sendMessage(toy, msg, type, callback);
			result = true;
			if (runnable != null) {
				runnable.run();
			}
		}
		return result;
	}

}
