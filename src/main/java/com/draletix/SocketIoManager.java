/*
 * Manages one Socket.IO client to the server and passes each incoming "message" payload to
 * ToyMessenger. connect builds a socket under socketLock when none exists and registers listeners.
 * On the connect event it sends an encoded "join" and queues ConnectTask, which fetches the
 * parent-online status and sends info. Disconnect, timeout and error events go to
 * handleDisconnect, which clears the flags and queues a ReconnectTask while reconnectAllowed is
 * set. disconnect(action) blocks reconnects until resetConnection or connect allows them again,
 * and a 20-unit check restarts a connection attempt that got no event.
 */
package com.draletix;

import android.os.HandlerThread;
import android.text.TextUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import com.draletix.android.Application;
import com.draletix.ble.connection.BleConnection;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.networkevents.NetworkUtils;

import org.json.JSONObject;

public class SocketIoManager
{
    /**
     * Tag for the reconnect task. handleDisconnect enqueues a new ReconnectTask only when findTask
     * with this key returns null, so repeated disconnect events do not stack reconnects.
     */
    public static final String RECONNECT_TASK_KEY = "SOCKETIO_RECONNECT";
    /**
     * A String literal is interned, so any code that synchronizes on this same literal shares the
     * monitor used for singleton creation.
     */
    public static final String SOCKET_IO_INIT_LOCK_KEY = "SOCKET_IO_INIT_LOCK";

    /**
     * Delay passed to scheduleOnExecutor before the wake lock is released once the parent goes
     * offline.
     */
    public static final int DISCONNECT_WAKELOCK_SECONDS = 60;

    private static SocketIoManager instance = null;

    /**
     * resetConnection, disconnect and connect all synchronize on socketLock, so these paths
     * exclude each other.
     */
    private static Object socketLock = new Object();
    private Socket socket;

    /**
     * Runs once the socket is gone. disconnect sets it, and runPendingDisconnect runs it on a new
     * thread and clears it. It is static, so it is shared by all instances.
     */
    private static Runnable pendingDisconnectAction = null;

    /**
     * Set true only by the connect event. handleDisconnect, disconnect and resetConnection set it
     * false, and reconnectIfDisconnected reads it.
     */
    private boolean connected;
    private boolean parentOnline;

    /**
     * disconnect clears it, and connect and resetConnection set it. handleDisconnect and
     * ReconnectTask both check it before reconnecting.
     */
    private boolean reconnectAllowed = true;
    /**
     * True from just before socket.connect() until the first connect, disconnect, message,
     * connect_error or connect_timeout event. While it is true, connect refuses to start when
     * deviceId still equals the current team socket id. scheduleReconnectCheck resets the
     * connection if it is still true.
     */
    private boolean pendingReconnect = false;

    /**
     * Set after the first successful reachability check. This class never clears it, so later
     * connects skip both the check and the 2000 ms pause.
     */
    private static boolean pingPassed = false;
    /**
     * Team socket id the current socket was opened with. disconnect and resetConnection empty it
     * so the guard in connect no longer matches.
     */
    private static String deviceId = "";

    public static SocketIoManager getInstance()
    {
        synchronized (SOCKET_IO_INIT_LOCK_KEY)
        {
            if (instance == null)
            {
                instance = new SocketIoManager();
            }
        }

        return instance;
    }

    /**
     * Does nothing while shutdown has started, or while an attempt with the same team socket id is
     * still pending. Inside the lock it also does nothing if a socket already exists. When the
     * server is unreachable it runs handleDisconnect and returns before any reconnect check is
     * scheduled.
     */
    public void connect()
    {
        if (!Application.getInstance().getSmartToyApplicationDelegate().isShutdownInitiated() &&
            !(pendingReconnect && deviceId.equals(AppUtils.getTeamSocketId())))
        {
            synchronized (socketLock)
            {
                if (socket == null)
                {
                    if (!pingPassed)
                    {
                        if (!ServerApi.checkServerReachable())
                        {
                            AppLog.error("Socket ping failed.");
                            handleDisconnect();
                            return;
                        }
                        else
                        {
                            try
                            {
                                // Pauses 2000 ms while still holding socketLock, so
                                // resetConnection and disconnect on other threads wait for this
                                // pause too.
                                Thread.sleep(2000);
                            }
                            catch (Exception ex)
                            {
                                AppLog.warn(ex);
                            }

                            pingPassed = true;
                        }
                    }

                    try
                    {
                        // forceNew asks for a fresh manager and timeout is 40000 ms. With
                        // reconnection off, the library does not retry by itself; retries come
                        // only from ReconnectTask and scheduleReconnectCheck.
                        IO.Options options = new IO.Options();

                        options.forceNew = true;
                        options.timeout = 40000;
                        options.reconnection = false;
                        options.reconnectionDelay = 5000;
                        options.reconnectionDelayMax = 10000;

                        // Recorded before connecting so the pending-reconnect guard at the top of
                        // connect compares against the id of this attempt.
                        deviceId = AppUtils.getTeamSocketId();

                        socket = IO.socket(AppUtils.SERVER_URL + ":3443", options);
                        reconnectAllowed = true;

                        // Marks the socket connected, builds {"deviceID": id} (adding "isToy":
                        // true when not a parent) and emits "join" with its encoded form. The emit
                        // is skipped if encoding gives an empty string; ConnectTask is queued
                        // either way.
                        socket.on("connect",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    connected = true;
                                    pendingReconnect = false;
                                    deviceId = AppUtils.getTeamSocketId();
                                    AppLog.debug("Socket IO connected, deviceId = " + deviceId);

                                    JSONObject json = new JSONObject();
                                    try
                                    {
                                        json.put("deviceID", deviceId);

                                        if (!Application.getInstance().isParent())
                                            json.put("isToy", true);
                                    }
                                    catch (Exception ex)
                                    {
                                        AppLog.error(ex);
                                    }

                                    String encodedString = AppUtils.xorEncodeBase64(json.toString());
                                    if (!TextUtils.isEmpty(encodedString))
                                    {
                                        // This listener does not hold socketLock, so the
                                        // disconnect listener or disconnect() on another thread
                                        // can set socket to null after the connect event.
                                        if (socket == null)
                                            return;

                                        socket.emit("join", encodedString, null);
                                    }

                                    AsyncTaskHandler.getInstance().enqueueTask(
                                        new ConnectTask(deviceId), AsyncTaskHandler.TaskPriority.ASAP);
                                }
                            });

                        // Tears the socket down so connect can build a new one. It runs a waiting
                        // disconnect action first, then handleDisconnect, which queues a reconnect
                        // only while reconnectAllowed is true. After disconnect(action), the
                        // action runs and no reconnect follows. Exceptions, such as an empty p1 at
                        // p1[0], are only logged.
                        socket.on("disconnect",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    try
                                    {
                                        pendingReconnect = false;
                                        AppLog.error("Socket disconnect - %s", p1[0]);

                                        socket.off();
                                        socket.close();
                                        socket = null;

                                        runPendingDisconnect();
                                        handleDisconnect();
                                    }
                                    catch (Exception ex)
                                    {
                                        AppLog.warn(ex);
                                    }
                                }
                            });

                        // Passes the first event argument as a string to ToyMessenger with the
                        // SOCKET_IO channel.
                        socket.on("message",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    if (p1 != null)
                                    {
                                        pendingReconnect = false;
                                        AppLog.debug("Message: " + p1[0].toString());

                                        String msg = p1[0].toString();
                                        ToyMessenger.getInstance().handleIncomingMessage(msg, null, ToyMessenger.ConnectionChannel.SOCKET_IO);
                                    }
                                }
                            });

                        // disconnect(null) clears reconnectAllowed and any waiting disconnect
                        // action. The handleDisconnect call that follows therefore queues no
                        // ReconnectTask, and pendingReconnect is already false, so the 20-unit
                        // check does nothing either. Connecting again needs resetConnection or
                        // connect.
                        socket.on("connect_error",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    pendingReconnect = false;
                                    AppLog.debug("EVENT_CONNECT_ERROR is" + p1[0].toString());

                                    disconnect(null);
                                    NetworkUtils.checkNetworkWhenEmbedded();
                                    handleDisconnect();
                                }
                            });

                        // Leaves the socket in place. If handleDisconnect queues a ReconnectTask,
                        // resetConnection later finds the socket not connected, closes it and
                        // calls connect.
                        socket.on("connect_timeout",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    pendingReconnect = false;
                                    AppLog.debug("EVENT_CONNECT_TIMEOUT is" + p1[0].toString());
                                    handleDisconnect();
                                }
                            });

                        socket.on("error",
                            new Emitter.Listener()
                            {
                                @Override
                                public void call(Object... p1)
                                {
                                    AppLog.debug("EVENT_ERROR is" + p1[0].toString());
                                }
                            });

                        // Set before connecting, so a second connect with the same id is refused,
                        // and so scheduleReconnectCheck can tell when no event arrived.
                        pendingReconnect = true;
                        socket.connect();
                    }
                    catch (Exception ex)
                    {
                        AppLog.error(ex);
                    }
                    finally
                    {
                        // Runs even when building the socket threw, so a failed attempt is still
                        // checked later.
                        scheduleReconnectCheck();
                    }
                }
            }
        }
        else
        {
            AppLog.error("Shutdown initiated. Don't connect over Socket.IO // OR In connecting state");
        }
    }

    /**
     * Sets reconnectAllowed back to true, undoing disconnect(). Clearing deviceId stops
     * connect()'s pending-reconnect guard from matching. When socket.connected() is false the socket is
     * dropped and connect() builds a new one.
     */
    public void resetConnection()
    {
        AppLog.error("reset SocketIO Connection");

        connected = false;
        reconnectAllowed = true;

        synchronized (socketLock)
        {
            if (socket != null)
            {
                deviceId = "";

                // A connected socket is only asked to disconnect. Its "disconnect" listener then
                // closes it and, with reconnectAllowed now true, handleDisconnect queues the
                // reconnect.
                if (socket.connected())
                {
                    socket.disconnect();
                }
                else
                {
                    socket.off();
                    socket.close();
                    socket = null;

                    // Called while holding socketLock. Java monitors are reentrant, so the
                    // synchronized block inside connect does not block here.
                    connect();
                }

                Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.SocketIO_Status, null);
            }
            else
            {
                connect();
            }
        }

        if (Application.getInstance().isRunning())
            BleConnection.getInstance().onResume();
    }

    /**
     * Marks both the socket and the parent offline, which schedules the wake lock release, then
     * calls BleConnection.onResume while the application runs. It queues a ReconnectTask only when
     * reconnects are allowed, the task handler is active and no task with RECONNECT_TASK_KEY is
     * already queued.
     */
    private void handleDisconnect()
    {
        connected = false;
        setParentOnline(false);

        if (Application.getInstance().isRunning())
            BleConnection.getInstance().onResume();

        // check and insert a reconnect task in queue, if we allow reconnect
        if (reconnectAllowed &&
            AsyncTaskHandler.getInstance().isActive() &&
            AsyncTaskHandler.getInstance().findTask(RECONNECT_TASK_KEY, AsyncTaskHandler.TaskPriority.ASAP) == null)
        {
            AppLog.error("handleReconnectOnDisconnect: adding task in queue");
            AsyncTaskHandler.getInstance().enqueueTask(new ReconnectTask(RECONNECT_TASK_KEY), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Posts on the executor and returns at once, and the post's result is discarded.
     */
    public void postMessageAsync(final String message)
    {
        Application.getInstance().runOnExecutor(new Runnable()
        {
            public void run()
            {
                ServerApi.postSocketMessage(message, AppUtils.getTeamSocketId());
            }
        });
    }

    /**
     * Runs the post on a new thread and blocks the caller in join until it returns. The result
     * comes back through a one-element array, and the method returns false if an exception or
     * interruption occurs.
     */
    public boolean postMessage(final String message)
    {
        boolean posted = false;
        try
        {

            final boolean[] pubResult = new boolean[1];

            Thread t = new HandlerThread("SocketIOPost")
            {

                @Override
                public void run()
                {
                    pubResult[0] = ServerApi.postSocketMessage(message, AppUtils.getTeamSocketId());
                }
            };

            t.start();
            t.join();

            posted = pubResult[0];

        }
        catch (Exception ex)
        {
            AppLog.warn(ex);
        }

        return posted;
    }

    public void sendInitialCall()
    {
        AppLog.error("SocketIO sendInitialCall");
        ToyMessenger.getInstance().sendInfo(false);
    }

    /**
     * Acts only when not connected and a team socket id exists. resetConnection then runs on the
     * executor, not on the caller's thread.
     */
    public void reconnectIfDisconnected()
    {
        if (!connected && !TextUtils.isEmpty(AppUtils.getTeamSocketId()))
        {
            Application.getInstance().runOnExecutor(new Runnable()
            {
                public void run()
                {
                    resetConnection();
                }

            });
        }
    }

    /**
     * Reconnects stay blocked until resetConnection or connect sets reconnectAllowed again. If
     * socket.connected() is true, the action waits for the "disconnect" event instead of running now.
     */
    public void disconnect(Runnable action)
    {
        AppLog.error("disconnectSocketConnection");

        // Replaces any earlier waiting action, so only the last one passed in runs.
        pendingDisconnectAction = action;
        connected = false;
        reconnectAllowed = false;
        deviceId = "";

        synchronized (socketLock)
        {
            if (socket != null)
            {
                if (socket.connected())
                {
                    socket.disconnect();
                }
                else
                {
                    socket.off();
                    socket.close();
                    socket = null;

                    runPendingDisconnect();
                }

                Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.SocketIO_Status, null);
            }
            else
            {
                runPendingDisconnect();
            }
        }

        if (Application.getInstance().isRunning())
            BleConnection.getInstance().onResume();
    }

    /**
     * Every call records a Parents_App_Status stat. Going online acquires the wake lock at once;
     * going offline schedules a release after DISCONNECT_WAKELOCK_SECONDS, and handleDisconnect
     * does that on every disconnect.
     */
    public void setParentOnline(boolean parentOnline)
    {
        this.parentOnline = parentOnline;

        // update parent Online status to stats
        Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.Parents_App_Status, null);

        if (this.parentOnline)
        {
            Application.getInstance().acquireWakeLock();
        }
        else
        {
            Application.getInstance().scheduleOnExecutor(new Runnable()
            {
                @Override
                public void run()
                {
                    Application.getInstance().releaseWakeLock();
                }

            }, DISCONNECT_WAKELOCK_SECONDS);
        }
    }

    public boolean isParentOnline()
    {
        return parentOnline;
    }

    /**
     * Clears the field after starting the thread, so each action runs at most once.
     */
    private void runPendingDisconnect()
    {
        if (pendingDisconnectAction != null)
        {
            new Thread(pendingDisconnectAction).start();
            pendingDisconnectAction = null;
        }
    }

    /**
     * Example: an attempt starts and no connect, disconnect, error, timeout or message event
     * arrives within 20.0. pendingReconnect is then still true, so it is cleared and
     * resetConnection closes the unconnected socket and connects again.
     */
    public void scheduleReconnectCheck()
    {
        Application.getInstance().scheduleOnExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                if (pendingReconnect)
                {
                    pendingReconnect = false;
                    resetConnection();
                }
            }

        }, 20.0);
    }

    /**
     * Checks reconnectAllowed again when it runs, because disconnect may have been called after
     * the task was queued.
     */
    private class ReconnectTask extends AsyncTaskHandler.AsyncTask2<Boolean>
    {
        public ReconnectTask(String key)
        {
            this.setTag(key);
            this.setPersistent(false);
        }

        @Override
        public Boolean call()
        {
            if (reconnectAllowed)
                reconnectIfDisconnected();

            return true;
        }

    }

    /**
     * The id is copied at construction so the task queries the id that joined, even if the shared
     * deviceId changes later.
     */
    private class ConnectTask extends AsyncTaskHandler.AsyncTask2<Boolean>
    {
        private String deviceId;

        public ConnectTask(String deviceId)
        {
            this.deviceId = deviceId;

            this.setTag("SocketIOConnectAsyncTask");
            this.setPersistent(false);
        }

        @Override
        public Boolean call()
        {
            try
            {
                // check parent online status
                JSONObject jObj = ServerApi.getParentOnlineStatus(this.deviceId);
                // A null response or a missing or false field counts as parent offline.
                boolean isParentOnline = jObj != null ? jObj.optBoolean("isParentOnline") : false;

                setParentOnline(isParentOnline);

                // update socket online status to stats
                Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.SocketIO_Status, null);

                sendInitialCall();
            }
            catch (Exception ex)
            {
                AppLog.warn(ex);
            }

            return true;
        }

    }
}
