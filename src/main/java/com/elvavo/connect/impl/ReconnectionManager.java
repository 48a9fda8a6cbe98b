/*
 * Drives automatic reconnection of ConnectionManager's channel on a single-thread executor, with
 * at most one ReconnectionRunnable active at a time. isAllowedReconnection is the gate, checked
 * before scheduling, before each attempt and after each wait. The runnable repeats a cycle: try to
 * reconnect, grow the wait, count it down to listeners second by second. It stops when the gate
 * closes, the user is authenticated, or the thread is interrupted. cancelReconnection closes the
 * gate for good and stops the executor.
 */
package com.elvavo.connect.impl;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.ConnectionListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the automatic reconnection of the channel.
 * <p/>
 * While reconnection is allowed, a reconnection attempt is made and then the
 * manager waits before the next one. The wait starts at 1 second and grows
 * after every 5 attempts, up to 15 seconds. Listeners of the channel are
 * notified of failed attempts and of the remaining wait time.
 */
public class ReconnectionManager {
    private static final String logTag = ReconnectionManager.class.getSimpleName();
    private final ConnectionManager connectionManager;

    private Future<?> reconnectFuture;
    private ExecutorService executor;

    /**
     * Once cancelReconnection sets this, nothing in the class clears it. Every later
     * isAllowedReconnection then returns false, and this instance schedules no further
     * reconnection.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public ReconnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void start() {
        attemptReconnect();
    }

    public void reconnectToBackup() {
        Channel conn = connectionManager.getChannel();

        if (conn != null) {
            ElvavoLog.debug(logTag, "Channel is reconnecting to backup!");
            // The server is switched before handleConnectionError is called, so whatever the
            // channel does on that error happens with the backup already selected.
            // reconnectToDefaultServer follows the same order for the main server.
            conn.switchToBackupServer();
            conn.handleConnectionError(new RuntimeException("Reconnecting to backup because message sent timeout"));
        } else {
            ElvavoLog.error(logTag, "Channel is null");
        }
    }

    public void reconnectToDefaultServer() {
        Channel conn = connectionManager.getChannel();

        if (conn != null) {
            ElvavoLog.debug(logTag, "Channel is reconnecting to the main server!");
            conn.getConfig().resetToMainServer();
            conn.handleConnectionError(new RuntimeException("Reconnecting to the main server"));
        } else {
            ElvavoLog.error(logTag, "Channel is null");
        }
    }

    /**
     * The checks run in a fixed order, and the first failing one decides and logs its reason. Any
     * exception, for example from a null connection argument, is logged and yields false.
     * Authentication and username are read from the argument, but the null check is on the
     * manager's current channel.
     */
    public boolean isAllowedReconnection(Channel connection, boolean isForce) {
        boolean result = false;

        try {
            if (cancelled.get()) {
                ElvavoLog.warn(logTag, "NOT ALLOWED! RECONNECTION MANAGER IS CANCELLED");
            } else if (connectionManager.getChannel() == null) {
                ElvavoLog.warn(logTag, "NOT ALLOWED! CHANNEL IS NULL");
            } else if (!ApplicationDaemon.isNetworkConnected(connectionManager.getContext())) {
                ElvavoLog.warn(logTag, "NOT ALLOWED! NETWORK IS NOT AVAILABLE");
            } else if (connection.isAuthenticated()) {
                ElvavoLog.info(logTag, "NOT ALLOWED! ALREADY CONNECTED WITH VALID USER");
            } else {
                String currentUserInfoInConnection = connection.getConfiguration().getUsername();
                // A username equal to getUnregisteredKey counts as no user, so an unregistered
                // session never reconnects automatically.
                if (TextUtils.isEmpty(currentUserInfoInConnection) || connection.getConfiguration().getUnregisteredKey().equals(currentUserInfoInConnection)) {
                    ElvavoLog.debug(logTag, "NOT ALLOWED! USERNAME IS NULL OR EMPTY");
                } else if (connection.isConnectingToBackup()) {
                    ElvavoLog.warn(logTag, "NOT ALLOWED! IS TRYING TO CONNECT TO BACKUP SERVER NOW");
                } else {
                    // unless forced, reconnect only in the foreground or when GCM is not used
                    if (!isForce && !connectionManager.getAppStateManager().isAppForeground() && !connectionManager.getAppStateManager().isGcmDisabled()) {
                        ElvavoLog.warn(logTag, "NOT ALLOWED! APPLICATION IS IN BACKGROUND AND GCM ENABLED");
                    } else {
                        result = true;
                        ElvavoLog.debug(logTag, "ALLOWED TO RECONNECT..." + "isChannelConnected:" + connection.isConnected());
                    }
                }
            }
        } catch (Exception ex) {
            ElvavoLog.errorWithThrowable(logTag, "isAllowedReconnection failed:", ex);
        }

        return result;
    }

    protected synchronized void attemptReconnect() {
        scheduleReconnection(false);
    }

    protected synchronized void scheduleReconnection(final boolean isForce) {
        boolean allowed = isAllowedReconnection(connectionManager.getChannel(), isForce);

        if (!allowed)
            return;

        // A task that is still running is left alone, so repeated calls never start a second loop.
        // The executor is recreated only when it was never made or has been shut down.
        if ((reconnectFuture == null) || (reconnectFuture.isDone())) {
            if ((executor == null) || (executor.isShutdown())) {
                executor = Executors.newSingleThreadExecutor();
            }
            reconnectFuture = executor.submit(new ReconnectionRunnable(isForce));
        }
    }

    protected synchronized void cancelReconnection() {
    	ElvavoLog.debug(logTag, "Start to cancel reconnection..");

        // The flag is set before the executor stops, so a running loop sees the closed gate at its
        // next check even if the interrupt does not reach it.
        cancelled.set(true);

        if (executor != null) {
            executor.shutdown();
            try {
                // Shutdown is graceful first. After 10 seconds the worker is interrupted, and
                // after 10 more a thread still running is only logged. The caller can block for up
                // to 20 seconds.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS))
                        ElvavoLog.error(logTag, "Thread did not terminate:" + executor);
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        }

        // The future is also cancelled directly in case the task is still running after the
        // executor shutdown.
        if ((reconnectFuture != null) && (reconnectFuture.isDone() == false)) {
            reconnectFuture.cancel(true);
            ElvavoLog.debug(logTag, "Cancel mReconnectionTaskFuture");
        }
        ElvavoLog.debug(logTag, "Cancel reconnection, done");
    }

    protected void notifyReconnectionFailed(Exception e) {
        Channel channel = connectionManager.getChannel();
        if (channel != null) {
            for (ConnectionListener listener : channel.getConnectionListeners()) {
                // Each listener is called in its own try block, so a listener that throws does not
                // stop the rest from being notified.
                try {
                    listener.onConnectFailed(e);
                } catch (Exception ex) {
                    ElvavoLog.errorWithThrowable(logTag, "notifyReconnectionFailed:", ex);
                }
            }
        }
    }

    protected void notifyAttemptToReconnectIn(int remainingTime) {
        ElvavoLog.debug(logTag, "Channel is going to reconnect in " + remainingTime + " seconds.");
        if (connectionManager.getChannel() != null) {
            for (ConnectionListener listener : connectionManager.getChannel().getConnectionListeners()) {
                try {
                    // Listeners receive the seconds left before the next attempt. The countdown
                    // sends each value from the current wait down to 1, or 0 once the user is
                    // authenticated.
                    listener.onErrorCode(remainingTime);
                } catch (Exception e) {
                    ElvavoLog.errorWithThrowable(logTag, "notify Attempt To Reconnect In" + remainingTime, e);
                }
            }
        }
    }

    protected void forceReconnection() {
        ElvavoLog.debug(logTag, "forceReconnection()");
        scheduleReconnection(true);
    }

    private class ReconnectionRunnable implements Runnable {
        private final boolean isForce;
        /**
         * Separate from the manager's AtomicBoolean of the same name; only this runnable's loop
         * reads it.
         */
        private boolean cancelled = false;

        public ReconnectionRunnable(boolean isForce) {
            this.isForce = isForce;
        }

        @Override
        public void run() {
            try {
                // attempt reconnecting @ interval
                reconnect();
            } catch (Exception e) {
                cancelled = true;
                ElvavoLog.errorWithThrowable(logTag, "ReconnectionRunnable reconnect() failed due to exception:", e);
            } finally {
                // Clearing the future on every exit lets scheduleReconnection see that no task is
                // running.
                reconnectFuture = null;
            }
        }

        private void reconnect() throws InterruptedException {
            // number of retries at each interval level
            int retriesAtLevel = 0;
            int reconnectInterval = 1;
            // number of retries before the interval grows
            int retriesAtLevelMax = 5;
            // max interval of retry: 15 seconds
            int reconnectIntervalMax = 15;
            ElvavoLog.debug(logTag, "Initial reconnection wait in secs: " + reconnectInterval);
            Channel connection = null;

            do {
                connection = connectionManager.getChannel();

                if (connection != null) {
                    // An authenticated connection means the goal is reached: setting the local
                    // flag ends the loop at once and skips the wait.
                    if (connection.isAuthenticated()) {
                        ElvavoLog.debug(logTag, "Already has valid user connection, stop whole reconnection task");
                        this.cancelled = true;
                        break;
                    }
                    if (isAllowedReconnection(connection, isForce)) {
                        ElvavoLog.warn(logTag, "Attempt to reconnect now by " + this);
                        try {
                            // Settings are refreshed before each attempt so that it uses the
                            // values stored now. A failed attempt is reported to listeners, and
                            // the loop carries on to the wait.
                            connection.getConfiguration().refresh();
                            connection.reconnect();

                        } catch (Exception e) {
                            // notify the reconnection has failed
                            ElvavoLog.errorWithThrowable(logTag, "Failed to reconnect", e);
                            notifyReconnectionFailed(e);
                        }
                    }
                }

                // increment the reconnect interval
                if (reconnectInterval < reconnectIntervalMax && ++retriesAtLevel >= retriesAtLevelMax) {
                    // The enclosing test counts every pass. Attempts 1 to 4 wait 1 s. The 5th
                    // raises the wait to 5 s for attempts 5 to 9, the 10th raises it to 10 s for
                    // attempts 10 to 14, and the 15th raises it to 15 s. It then stays at 15 s
                    // because the first condition fails.
                    reconnectInterval += (reconnectInterval == 1 ? 4 : 5); // 1st time increment to 5
                    if (reconnectInterval > reconnectIntervalMax) {
                        retriesAtLevel = 0;
                        reconnectInterval = reconnectIntervalMax;
                    } else
                        retriesAtLevel = 0;
                }
                ElvavoLog.debug(logTag, "Reconnect wait in secs: " + reconnectInterval);

                // Counts down one second per step. Thread.interrupted clears the interrupt flag,
                // so the thrown InterruptedException is what carries the interrupt to run, which
                // sets the local flag. When the user is authenticated, i becomes 0, so listeners
                // get 0 and the wait ends after that sleep.
                for (int i = reconnectInterval; i > 0; --i) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Reconnection task is interrupted.");
                    }
                    // notify UI
                    if ((connection != null) && connection.isAuthenticated())
                        i = 0; // reset to 0
                    notifyAttemptToReconnectIn(i);
                    Thread.sleep(1000);
                }
            } while (!Thread.interrupted() && isAllowedReconnection(connection, isForce)
                    && !cancelled);

            // The log shows null when no channel was present on the last pass; otherwise it shows
            // whether that channel is connected.
            ElvavoLog.warn(logTag, "Reconnection finished! result:" + (connection==null? null: connection.isConnected()) + ",reconnection task will stop now");
        }
    }
}
