/*
 * Decides when the server connection is kept, dropped or restored as the app moves between
 * foreground and background. onPause does nothing when keep-in-background is set; otherwise it
 * posts a delayed unavailable presence and calls scheduleDisconnection. That call either restarts
 * the connection when it must be kept or posts a delayed disconnect check. onResume cancels both
 * delayed tasks, reconnects if disconnected and sends a default presence on a live channel. The
 * two tasks hold the daemon weakly and re-check push tokens, queued messages, screen and
 * foreground state when they fire.
 */
package com.elvavo.connect.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ExecutorTask;
import com.elvavo.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

public class ApplicationDaemon
{
	private static final String TAG = ApplicationDaemon.class.getSimpleName();
	/**
	 * When true, onPause leaves the connection alone, and setting it cancels any pending
	 * disconnect check.
	 */
	private boolean keepConnectedInBackground = false;
	/**
	 * Both tasks are kept as fields so the instance posted earlier is the one passed to
	 * cancelMainThread.
	 */
	private Runnable disconnectTask = new DisconnectCheckTask(this);
	private Runnable unavailablePresenceTask = new UnavailablePresenceTask(this);
	private ConnectionManager host;
	/**
	 * Set only by dispose and never cleared, so a disposed daemon stays inert.
	 */
	private boolean disposed = false;

	public ApplicationDaemon(ConnectionManager host)
	{
		this.host = host;
	}

	/**
	 * True only when both the GCM and the JPush tokens are null or empty; a single stored token is
	 * enough to allow disconnection.
	 */
	private boolean hasNoPushToken()
	{
		String gcmKey = ElvavoDatabase.ServerSettings.gcmPushToken.getString();
		String jpushKey = ElvavoDatabase.ServerSettings.jpushPushToken.getString();

		if (TextUtils.isEmpty(gcmKey) && TextUtils.isEmpty(jpushKey))
		{
			ElvavoLog.warn(TAG, "DO NOT disconnect, NO push token was uploaded, we need to keep connecting");
			return true;
		}
		return false;
	}

	/**
	 * GCM wake-ups are off when no push token is stored, so the link has to be kept by reconnecting.
	 */
	public boolean isGcmDisabled()
	{
		return hasNoPushToken();
	}

	/**
	 * Example: with a stored push token and two queued messages this returns true; with a token
	 * and an empty queue it returns false.
	 */
	public boolean shouldKeepConnection()
	{
		// Keep alive if there are some messages waiting
		return hasNoPushToken() || MessageQueueHandler.getInstance().getQueueSize() > 0;
	}

	/**
	 * The first process whose name matches the package name, ignoring case, decides the result:
	 * foreground or visible importance gives true, any other importance false. A null list or no
	 * match also gives false.
	 */
	protected boolean isAppForeground()
	{
		Context context = host.getContext();

		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
		String myPackage = context.getPackageName();

		if (procInfos != null)
		{
			for (ActivityManager.RunningAppProcessInfo info : procInfos)
			{
				if (info.processName.equalsIgnoreCase(myPackage))
				{
					switch (info.importance)
					{
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
							return true;
						default:
							return false;
					}
				}
			}
		}
		else
		{
			ElvavoLog.debug(TAG, "App " + myPackage + " NOT running");
		}
		return false;
	}

	protected boolean isScreenOn()
	{
		Context context = host.getContext();

		PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerMgr.isScreenOn();
	}

	/**
	 * The screen state is read first, and && skips the process scan when the screen is off.
	 */
	public boolean isUserActive()
	{
		boolean isScreenOn = isScreenOn();
		return isScreenOn && isAppForeground();
	}

	/**
	 * Counts as connected only when an active network exists and its state is CONNECTED; a
	 * connecting network or no network gives false.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		return activeNetwork != null && NetworkInfo.State.CONNECTED == activeNetwork.getState();
	}

	/**
	 * interval is in seconds, so 30 posts the check 30000 ms later. The pending check is cancelled
	 * first, so repeated calls restart the countdown instead of stacking checks. Nothing is posted
	 * while the connection must be kept.
	 */
	public void scheduleDisconnect(final int interval)
	{
		try
		{
			synchronized (this)
			{
				ServiceExecutor.cancelMainThread(disconnectTask);

				if (!shouldKeepConnection())
				{
					ElvavoLog.warn(TAG, "Disconnect in " + interval + " seconds...");

					ServiceExecutor.postDelayed(disconnectTask, interval * 1000);
				}
			}
		}
		catch (Exception e)
		{
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
		}
	}

	public void cancelDisconnect()
	{
		ServiceExecutor.cancelMainThread(disconnectTask);
	}

	/**
	 * Runs on an executor task and does nothing until an application key is stored and a channel
	 * exists. When disconnected with a known username, it copies the username, alias, token and
	 * secret from the account into the channel configuration. The heartbeat is then started
	 * whether or not the host is connected.
	 */
	public void startReconnection()
	{
		new ExecutorTask()
		{
			@Override
			public void run()
			{
				try
				{
					if (ElvavoDatabase.SdkSettings.applicationKey.getString() == null)
					{
						ElvavoLog.debug("Application has not registered to SDK yet!");
						return;
					}

					Channel channel = host.getChannel();
					if (channel == null)
					{
						ElvavoLog.error("Cannot startReconnection as ElvavoChannel is null!!!");
						return;
					}

					String jid = host.getAccount().getUsername();
					String host_url = host.getAccount().getAlias();
					if (jid != null && !host.isConnected())
					{
						String user_token = host.getAccount().getToken();
						String user_secret = host.getAccount().getSecret();

						channel.getConfiguration().setUsername(jid);
						channel.getConfiguration().setAlias(host_url);
						channel.getConfiguration().setToken(user_token);
						channel.getConfiguration().setSecret(user_secret);
					}
					host.heartbeat.start();
				}
				catch (Exception e)
				{
					ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
				}
			}
		}.submit();
	}

	/**
	 * Unlike startReconnection, this proceeds only while the host is connected, and it hands the
	 * switch to the heartbeat.
	 */
	public void reconnectToDefaultServer()
	{
		new ExecutorTask()
		{
			@Override
			public void run()
			{
				try
				{
					if (ElvavoDatabase.SdkSettings.applicationKey.getString() == null)
					{
						ElvavoLog.debug("Application has not registered to SDK yet!");
						return;
					}

					Channel channel = host.getChannel();
					if (channel == null)
					{
						ElvavoLog.error("Cannot startReconnection as ElvavoChannel is null!!!");
						return;
					}

					if (!host.isConnected())
					{
						ElvavoLog.error("ElvavoConnect is not connected, should try default server first");
						return;
					}

					host.heartbeat.reconnectToDefaultServer();
				}
				catch (Exception e)
				{
					ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
				}
			}
		}.submit();
	}

	public void onResume(Context context)
	{
		if (isDisposed())
		{
			ElvavoLog.error("ApplicationDaemon has been disposed.");
			return;
		}

		ElvavoLog.debug(TAG, "application onResume");

		// Cancelling both delayed tasks stops a pending disconnect or unavailable presence from
		// firing after the app returns.
		ServiceExecutor.cancelMainThread(disconnectTask);
		ServiceExecutor.cancelMainThread(unavailablePresenceTask);
		cancelDisconnect();

		// startReconnection only submits work, so the channel checked below may not be connected
		// yet; the presence is sent only if it already is.
		if (!host.isConnected())
		{
			startReconnection();
		}

		// A getChannel call that throws is logged and treated as no channel, so no presence is
		// sent.
		Channel channel = null;
		try
		{
			channel = host.getChannel();
		}
		catch (Exception e)
		{
			ElvavoLog.errorWithThrowable("applicationOnResume - ElvavoService.getChannel()", e);
		}

		if (channel != null && channel.isConnected())
		{
			ElvavoPresence presence = new ElvavoPresence();
			host.sendPresence(presence);
		}
	}

	public void onPause()
	{
		if (isDisposed())
		{
			ElvavoLog.error("ApplicationDaemon has been disposed.");
			return;
		}

		ElvavoLog.debug(TAG, "application onPause");

		if (keepConnectedInBackground)
		{
			ElvavoLog.debug("XMPP keep connection in background.");
		}
		else
		{
			// A negative stored value falls back to 15 seconds; zero posts the unavailable
			// presence with no delay.
			int keepOnlineStateSecond = ElvavoDatabase.SdkSettings.backgroundKeepOnlineSeconds.getInt();
			if (keepOnlineStateSecond < 0)
			{
				keepOnlineStateSecond = 15;
				ElvavoLog.warn("keepOnlineStateSecond is set to smaller than 0. Use 15 as default.");
			}

			// The unavailable presence is posted whether or not the connection itself ends up kept
			// by scheduleDisconnection.
			ServiceExecutor.postDelayed(unavailablePresenceTask, keepOnlineStateSecond * 1000);

			scheduleDisconnection();
		}
	}

	/**
	 * When the connection must be kept, it is restored if the network is up instead of being
	 * dropped. Otherwise the disconnect check is posted after the account's heartbeat interval,
	 * which scheduleDisconnect treats as seconds.
	 */
	protected void scheduleDisconnection()
	{
		ElvavoLog.debug("tryToScheduleDisconnection");

		if (shouldKeepConnection())
		{
			if (isNetworkConnected(host.getContext()))
			{
				ElvavoLog.debug(TAG, "Scheduling reconnection");
				startReconnection();
			}
			else
			{
				ElvavoLog.debug(TAG, "Network not available");
			}
		}
		else
		{
			scheduleDisconnect(host.getAccount().getHeartbeatInterval());
		}
	}

	/**
	 * Both pending tasks are cancelled before the fields are nulled. onResume and onPause return
	 * early afterwards, and the tasks check isDisposed before they touch host.
	 */
	public synchronized void dispose()
	{
		if (isDisposed())
		{
			ElvavoLog.debug("ApplicationDaemon has been disposed.");
			return;
		}

		disposed = true;

		cancelDisconnect();

		ServiceExecutor.cancelMainThread(unavailablePresenceTask);
		disconnectTask = null;
		unavailablePresenceTask = null;
		host = null;
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	/**
	 * Turning the flag on cancels a pending disconnect check. Turning it off re-evaluates at once
	 * through scheduleDisconnection, whatever the foreground state.
	 */
	public synchronized void setKeepConnectedInBackground(boolean keepConnectedInBackground)
	{
		this.keepConnectedInBackground = keepConnectedInBackground;

		if (keepConnectedInBackground)
			cancelDisconnect();
		else
			scheduleDisconnection();
	}

	/**
	 * Holds the daemon through a weak reference, so a posted task does not keep it alive.
	 */
	private static class DisconnectCheckTask implements Runnable
	{
		private final WeakReference<ApplicationDaemon> daemon;

		public DisconnectCheckTask(ApplicationDaemon applicationDaemon)
		{
			daemon = new WeakReference<ApplicationDaemon>(applicationDaemon);
		}

		public void run()
		{
			try
			{
				ApplicationDaemon appDaemon = daemon.get();
				if (appDaemon == null || appDaemon.isDisposed())
				{
					ElvavoLog.debug("ApplicationDaemon has been released.");
					return;
				}

				// Disconnects only when the connection need not be kept and the user is inactive.
				// An active user when the check fires ends this round without scheduling another.
				if (!appDaemon.shouldKeepConnection())
				{
					if (!appDaemon.isUserActive())
					{
						ElvavoLog.debug("App in background after timeout, no need to keep connection");

						if (appDaemon.host.isConnected())
						{
							appDaemon.host.disconnectInBackground();
						}
						else
						{
							ElvavoLog.debug("Disconnected already.");
						}

					}
					else
					{
						ElvavoLog.info("App back to foreground, do not disconnect!");
					}
				}
				else
				{
					// Push token exists and the user is inactive: try to schedule the disconnection again
					boolean shouldKeepConnection = !appDaemon.hasNoPushToken() && !appDaemon.isUserActive();
					// scheduleDisconnection re-evaluates: while messages are still queued it calls
					// startReconnection, otherwise it posts a new disconnect check.
					if (shouldKeepConnection)
					{
						ElvavoLog.info("App back to background, try to disconnect again!");
						appDaemon.scheduleDisconnection();
					}
				}
			}
			catch (Exception e)
			{
				ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
			}
		}
	}

	/**
	 * Sends an unavailable presence when the grace period posted by onPause ends, unless the
	 * daemon was released, disposed or has no host.
	 */
	private static class UnavailablePresenceTask implements Runnable
	{
		private final WeakReference<ApplicationDaemon> daemon;

		public UnavailablePresenceTask(ApplicationDaemon applicationDaemon)
		{
			daemon = new WeakReference<ApplicationDaemon>(applicationDaemon);
		}

		public void run()
		{
			ApplicationDaemon appDaemon = daemon.get();
			if (appDaemon == null || appDaemon.isDisposed())
			{
				ElvavoLog.debug("ApplicationDaemon has been released.");
				return;
			}

			if (appDaemon.host != null)
			{
				ElvavoPresence presence = new ElvavoPresence(ElvavoPresence.Type.unavailable);
				appDaemon.host.sendPresence(presence);
			}
		}
	}
}
