/*
 * Wraps one Socket.IO client session for the room named by deviceId. openSocket() pings the server
 * once per process, builds the socket, registers listeners, connects and starts a 10-unit
 * watchdog. On "connect" it joins the room and checks the toy's online status in the background.
 * Incoming "message" payloads are decoded with AppUtils.xorDecodeBase64 into JSON. Ordinary ones
 * carry OP/DT/ACC/ID and go to ToyMessageHandler; "internal" ones carry toy_status. Outgoing
 * messages are encoded the same way but posted through ServerApi rather than emitted on the
 * socket. The connected, connecting and toyOnline flags are written from listener threads,
 * executor tasks and callers, and changes in toy state are pushed out through notifyToyStatus().
 */
package com.draletix.mobile.app;

import android.text.TextUtils;

import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOConnection {

	/**
	 * Shared by all instances; it guards socket teardown in disconnect().
	 */
	private static Object lock = new Object();

	/**
	 * Random per-instance id, used only in log lines.
	 */
	private String instanceId = "";

	private String deviceId;

	private io.socket.client.Socket socket;

	private boolean connected;

	private boolean connecting = false;

	private boolean toyOnline;

	/**
	 * Static, so after one successful ping no later instance pings again for the life of the
	 * process.
	 */
	private static boolean socketPinged = false;

	/**
	 * Set by disconnect(); runDisconnectCallback() runs it once, either directly or from the
	 * "disconnect" listener.
	 */
	private Runnable pendingDisconnectCallback = null;

	private SocketIOConnection() {
	}

	public SocketIOConnection(String deviceId) {
		this.deviceId = deviceId;
		this.instanceId = AppUtils.generateUuid();
	}

	public void openSocket() {
		if (deviceId != null) {
			// disconnect() sets deviceId to null, so the null check above makes a later openSocket
			// on a disconnected instance do nothing.
			synchronized (deviceId) {
				// A non-null socket means this instance was already opened, so repeated calls
				// return without effect.
				if (socket == null) {
					connecting = true;
					AppLog.error("*** socket instance init = " + instanceId);
					if (!socketPinged) {
						AppLog.error("*** Socket ping called = " + instanceId);
						// When the ping fails, connecting is cleared so a retry is not blocked,
						// and retryConnection is scheduled with a delay of 10.0.
						if (!ServerApi.checkServerReachable()) {
							AppLog.error("*** Socket ping failed = " + instanceId);
							connecting = false;
							Application.getInstance().scheduleOnExecutor(new Runnable() {
								@Override
								public void run() {
									SocketConnectionManager.getInstance().retryConnection();
								}

							}, 10.0);
							return;
						} else {
							try {
								// Blocks this thread for 2000 ms after a successful ping before
								// the socket is built.
								Thread.sleep(2000);
							} catch (Exception ex) {
								AppLog.error(ex);
							}
							socketPinged = true;
						}
					}

					try {
						io.socket.client.IO.Options options = new io.socket.client.IO.Options();
						// The connect timeout is 40000 ms. The client may reconnect on its own,
						// with delays growing from 5000 ms up to 20000 ms, until reconnection is
						// switched off in the teardown paths.
						options.timeout = 40000;
						options.forceNew = true;
						options.reconnection = true;
						options.reconnectionDelay = 5000;
						options.reconnectionDelayMax = 20000;

						socket = io.socket.client.IO.socket(String.format("%s:%s", AppUtils.SERVER_URL, "3443"), options);
						socket.on("connect", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								connecting = false;
								connected = true;

								AppLog.error("Server connect");
								AppLog.error("*** socket instance connect = " + instanceId);

								// Joining the room comes first so that relayed messages can
								// arrive. The status check runs on the executor.
								joinRoom();
								authenticateAsync();

							}
						});

						socket.on("disconnect", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								AppLog.error("Server disconnect");
								AppLog.error("*** socket instance disconnect = " + instanceId);

								// Listeners are removed and auto-reconnect is turned off before
								// closing, so this dead socket cannot revive. Nulling the field
								// lets a later openSocket build a fresh one.
								socket.off();
								socket.io().reconnection(false);
								socket.close();

								socket = null;
								connecting = false;
								connected = false;
								toyOnline = false;

								AppLog.error("*** socket instance disconnect done = " + instanceId);

								notifyToyStatus();

								// Completes a disconnect() that found the socket connected and
								// left the callback pending.
								runDisconnectCallback();
							}
						});

						socket.on("message", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								connecting = false;
								// The payload is expected as a String in args[0]; any other type
								// is ignored.
								if (args == null) {
									return;
								}

								Object rawMessage = args[0];
								if (rawMessage instanceof String) {
									JSONObject jsonObject;

									try {
										String message = rawMessage.toString();
										if (TextUtils.isEmpty(message)) {
											return;
										}

										String decodedMessage = AppUtils.xorDecodeBase64(message);

										jsonObject = new JSONObject(decodedMessage);

										String messageType = jsonObject.optString("type");

										// Anything without type "internal" is a relayed toy
										// message. Internal events fall through to the toy_status
										// handling below.
										if (TextUtils.isEmpty(messageType) || !messageType.equalsIgnoreCase("internal")) {
											String operation = jsonObject.optString("OP");
											String data = jsonObject.optString("DT");
											String account = jsonObject.optString("ACC");
											String id = jsonObject.optString("ID");

											if (TextUtils.isEmpty(operation)) {
												AppLog.debug("A message without operation");
												return;
											}

											// OP holds the MessageType ordinal as a decimal
											// string; for example, "3" selects values()[3]. A
											// non-numeric value or one out of range throws, is
											// caught below, and the message is dropped.
											int opeTypeValue = Integer.parseInt(operation.toUpperCase());
											ToyMessenger.MessageType opType = ToyMessenger.MessageType.values()[opeTypeValue];

											// notify toy connected, when any message came thru
											if (!toyOnline && isRelayedOperation(opType)) {
												toyOnline = true;
												notifyToyStatus();
											}

											AppLog.debug("%s IN OP: %s Room ID: %s Message = %s", ToyMessenger.ConnectionChannel.SOCKET_IO, opType.toString(), AppUtils.getTeamSocketId(), message);

											ToyMessageHandler.getInstance().handleMessage(opType, data, account, id, ToyMessenger.ConnectionChannel.SOCKET_IO);
											return;
										}
									} catch (Exception e) {
										AppLog.debug("It should have worked, Need to check what went wrong here, message: ", rawMessage == null ? "null" : rawMessage);
										AppLog.warn(e);
										return;
									}

									// toy/device internal events
									try {
										// getString throws when the key is absent; that is caught
										// below and only logged.
										String toyStatus = jsonObject.getString("toy_status");
										// Any status other than "online", in any letter case, is
										// treated as offline.
										if (toyStatus != null && toyStatus.equalsIgnoreCase("online")) {
											AppLog.error("Toy connected");

											toyOnline = true;
											final ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
											if (toy != null) {
												toy.playBeepSound();
												toy.requestToyInfo();
											}
										} else {
											AppLog.error("Toy disconnected");

											toyOnline = false;
											notifyToyStatus();
										}
									} catch (Exception e) {
										try {
											AppLog.debug("Need to check what went wrong here, message: ", rawMessage == null ? "null" : rawMessage);
											AppLog.warn(e);
										} catch (Exception ex) {
											AppLog.debug("It should have worked, Need to check what went wrong here, message: ", rawMessage == null ? "null" : rawMessage);
											AppLog.warn(ex);
										}
									}
								}

							}
						});

						// Flags are reset and listeners told the toy is offline, but the socket
						// object is kept.
						socket.on("connect_error", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								AppLog.error("EVENT_CONNECT_ERROR is" + args[0].toString());
								connecting = false;
								connected = false;
								toyOnline = false;
								notifyToyStatus();

							}
						});

						socket.on("connect_timeout", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								AppLog.error("EVENT_CONNECT_TIMEOUT is" + args[0].toString());

								connecting = false;
								connected = false;
								toyOnline = false;
								notifyToyStatus();
							}
						});

						socket.on("error", new io.socket.emitter.Emitter.Listener() {
							@Override
							public void call(Object... args) {
								AppLog.error("EVENT_ERROR is" + args[0].toString());
							}
						});

						AppLog.debug("Server Call: Open socket ::: %s:%s", AppUtils.SERVER_URL, "3443");

						AppLog.error("*** socket instance done = " + instanceId);

						socket.connect();

						// If still connecting after the delay, the watchdog tears this socket down
						// and retries.
						scheduleConnectTimeout();
					} catch (Exception ex) {
						AppLog.error(ex);
					}
				}
			}
		}
	}

	/**
	 * Emits "join" with a JSON string holding the room's deviceID and isParent=true; nothing is
	 * sent once the socket is null.
	 */
	public void joinRoom() {
		String token = deviceId;

		AppLog.error(token);

		JSONObject data = new JSONObject();
		try {
			data.put("deviceID", token);
			data.put("isParent", true);
			if (socket != null) {
				socket.emit("join", data.toString(), null);
			}
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	/**
	 * If there is no current toy or its API token is empty, toyOnline is left unchanged. Otherwise
	 * the server status is fetched on the executor, and a positive result makes the toy beep and
	 * request its info.
	 */
	public void authenticateAsync() {
		final ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
		if (currentToy != null) {
			final String token = currentToy.getApiToken();
			if (TextUtils.isEmpty(token)) {
				AppLog.debug("%s Token is null, wait till we receive one from connected toy", deviceId);
			} else {
				Application.getInstance().runOnExecutor(new Runnable() {
					@Override
					public void run() {
						toyOnline = ServerApi.getToyOnlineStatus(deviceId, token);
						if (toyOnline) {
							ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
							if (toy != null) {
								toy.playBeepSound();
								toy.requestToyInfo();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Blocking variant: it returns the server's online status, or false when there is no current
	 * toy or token. In the false case toyOnline is not touched.
	 */
	public boolean authenticate() {
		final ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
		if (currentToy != null) {
			final String token = currentToy.getApiToken();
			if (TextUtils.isEmpty(token)) {
				AppLog.debug("%s Token is null, wait till we receive one from connected toy", deviceId);
			} else {
				toyOnline = ServerApi.getToyOnlineStatus(deviceId, token);
				return toyOnline;
			}
		}

		return false;
	}

	/**
	 * Does nothing without a current toy. Otherwise it reports the current toyOnline value as
	 * either connected or disconnected.
	 */
	public void notifyToyStatus() {
		ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
		if (currentToy != null) {
			AppLog.error(deviceId + " toy connected: " + toyOnline + " type: ");

			if (toyOnline) {
				ToyMessageHandler.getInstance().notifyToyConnected(currentToy);
			} else {
				ToyMessageHandler.getInstance().handleToyDisconnect(currentToy);
			}
		}
	}

	/**
	 * While a connection attempt is in progress, the request is rescheduled every 3.0 until
	 * connecting clears. Clearing deviceId makes a later openSocket on this instance do nothing.
	 */
	public void disconnect(final Runnable callback) {

		AppLog.error("disconnectSocketConnection");

		if (!connecting) {
			pendingDisconnectCallback = callback;

			connected = false;
			this.deviceId = null;

			synchronized (lock) {
				if (socket != null) {
					// A connected socket is only asked to disconnect; the "disconnect" listener
					// then finishes teardown and runs the callback. An unconnected socket is torn
					// down here and the callback runs at once.
					if (socket.connected()) {
						socket.io().reconnection(false);
						socket.disconnect();
					} else {
						socket.io().reconnection(false);
						socket.off();
						socket.close();

						socket = null;

						runDisconnectCallback();
					}
				} else {
					runDisconnectCallback();
				}
			}
		} else {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					disconnect(callback);
				}
			};

			Application.getInstance().scheduleOnExecutor(runnable, 3.0);
		}
	}

	private void runDisconnectCallback() {
		if (pendingDisconnectCallback != null) {
			// The callback runs on a new thread and the field is cleared, so each pending callback
			// runs at most once.
			new Thread(pendingDisconnectCallback).start();
			pendingDisconnectCallback = null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isToyOnline() {
		return toyOnline;
	}

	public void setToyOnline(boolean toyOnline) {
		this.toyOnline = toyOnline;
	}

	/**
	 * Builds JSON with OP as the type ordinal and DT as msg.toString(). putOpt leaves out ID and
	 * ACC when they are null. The result is encoded with AppUtils.xorEncodeBase64 and posted for
	 * this room; the return value is whatever ServerApi.postSocketMessage reports.
	 */
	public boolean sendMessage(ToyDevice toy, Object msg, ToyMessenger.MessageType type) {
		JSONObject data = new JSONObject();
		try {
			data.put("OP", type.ordinal());
			data.put("DT", msg.toString());
			data.putOpt("ID", toy.getToyId());
			data.putOpt("ACC", UserSession.getUserId());
		} catch (JSONException e) {
			AppLog.error(e);
		}

		msg = data.toString();
		msg = AppUtils.xorEncodeBase64((String) msg);

		AppLog.debug("SocketIO OUT OP: %s Room ID: %s Message = %s", type.toString(), deviceId, msg);

		return ServerApi.postSocketMessage(msg.toString(), deviceId);
	}

	/**
	 * Pauses BLE when it is connected or connecting to an address other than this toy's BLE device
	 * name.
	 */
	public void pauseBleIfOtherToy(ToyDevice toy) {
		if ((BleCentralProvider.getInstance().isConnected()||BleCentralProvider.getInstance().isConnecting())
				&& BleCentralProvider.getInstance().getDeviceAddress() != null
				&& !BleCentralProvider.getInstance().getDeviceAddress().equals(toy.getBleDeviceName())) {
			BleCentralProvider.getInstance().onPause();
		}
	}

	public String getInstanceId() {
		return instanceId;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void scheduleConnectTimeout() {
		Application.getInstance().scheduleOnExecutor(new Runnable() {
			@Override
			public void run() {
				// Clearing connecting first lets disconnect() proceed at once instead of
				// rescheduling itself, and its callback then starts a fresh attempt.
				if (connecting) {
					connecting = false;

					disconnect(new Runnable() {
						@Override
						public void run() {
							SocketConnectionManager.getInstance().retryConnection();
						}
					});
				}
			}
		}, 10.0);
	}

	/**
	 * Operations that only the toy sends. Seeing one of them over the socket marks the toy online.
	 */
	private boolean isRelayedOperation(ToyMessenger.MessageType type) {
		switch (type) {
		case PACK_COMPLETED:
		case INFO:
		case PROCESS_NETWORK_SSIDS:
		case SSID_CONNECTION_STATUS:
		case BATTERY_STATUS:
		case API_TOKEN:
		case SETUP_STATUS:
		case TOY_STATS:
		case NETWORK_WITHOUT_INTERNET:
		case SETUP_STATE:
		case ALARM_FIRED:
		case NETWORK_CONNECTION_FAILURE:
		case CURRENT_ACTIVITY:
		case TOY_UPDATE_STATUS:
		case PLAY_STARTED:
		case AVS_ENABLED:
		case ENABLE_AVS_FAILED:
		case TOY_VOLUME_UPDATED:
			return true;
		default:
			return false;
		}
	}
}
