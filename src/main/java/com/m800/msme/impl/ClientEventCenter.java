/*
 * Acts as the single native client delegate and fans each native client event out to every
 * registered ClientListener. Listeners are held weakly in a concurrent map keyed by their hashCode
 * as a string. Each callback iterates that map, skips collected listeners, wraps the native client
 * through ClientImpl.getInstance (and, for incoming calls, the call through
 * CallSession.getCallSession), then invokes one listener method. An exception from a listener is
 * logged and swallowed, so the remaining listeners still run.
 */
package com.m800.msme.impl;

import com.m800.msme.api.ClientListener;
import com.m800.msme.api.CommonLog;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientDelegate;
import com.m800.msme.jni.MSMEClientRef;
import com.m800.msme.jni.StringMap;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientEventCenter extends MSMEClientDelegate {

	/**
	 * Created eagerly at class load; the private constructor makes this the only instance.
	 */
	private static ClientEventCenter instance = new ClientEventCenter();

	/**
	 * ConcurrentHashMap lets callbacks iterate while listeners are added or removed without
	 * ConcurrentModificationException. Because keys are hashCode strings, two distinct listeners
	 * with equal hash codes share one key and the second is treated as a duplicate.
	 */
	private Map<String, WeakReference<ClientListener>> delegates = new ConcurrentHashMap<String, WeakReference<ClientListener>>();

	public static ClientEventCenter getInstance() {
		return instance;
	}

	private ClientEventCenter() {

	}

	public void addClientDelegate(ClientListener clientListener) {
		CommonLog.verbose("M800ClientEventCenter", "addClientDeleate()");
		// rc is only logged: 0 added, 1 duplicate key, -1 null listener.
		int rc = 0;

		if (clientListener == null) {
			CommonLog.error2("M800ClientEventCenter",
					"Error: cannot add null delegate.");
			rc = -1;
		} else {

			String hashCode = String.valueOf(clientListener.hashCode());

			// A key stays present even after its listener is collected, until removeClientDelegate
			// is called with a listener of the same hash code.
			if (this.delegates.containsKey(hashCode)) {
				CommonLog.warn("M800ClientEventCenter",
						"Warning: already had this delegate:" + clientListener);
				rc = 1;
			} else {
				this.delegates.put(hashCode, new WeakReference<ClientListener>(
						clientListener));
			}
		}

		CommonLog.verbose("M800ClientEventCenter", "addClientDelegate()-Exit:"
				+ rc);
	}

	public void removeClientDelegate(ClientListener clientListener) {

		if (clientListener == null) {
			CommonLog.warn("M800ClientEventCenter",
					"Warning: cannot remove null delegate");
		} else {
			String hashCode = String.valueOf(clientListener.hashCode());

			// Removes whatever entry has the same hash code, whether or not it is this exact
			// listener.
			this.delegates.remove(hashCode);
		}
	}

	@Override
	public boolean isNeedToRemove() {
		return false;
	}

	@Override
	public String uniqueKey() {
		// No toString override here, so this is Object.toString of the single instance.
		return this.toString();
	}

	@Override
	public void onClientInitialized(MSMEClientRef clientRef, StringMap params) {

		CommonLog.verbose("M800ClientEventCenter", "onClientInitialized");

		// Collected listeners are skipped but their entries are not removed from the map.
		Iterator<WeakReference<ClientListener>> iter = this.delegates.values()
				.iterator();

		while (iter.hasNext()) {
			WeakReference<ClientListener> delegateRef = iter.next();
			ClientListener delegate = delegateRef.get();
			if (delegate != null) {
				// The native client is locked and wrapped once per live listener, inside the loop.
				MSMEClient client = clientRef.lock();
				ClientImpl clientWrapper = ClientImpl.getInstance(client);
				try {
					// The native params map is not forwarded; listeners receive null.
					delegate.onClientInfo(clientWrapper, null);
				} catch (Exception ex) {
					CommonLog
							.error2("M800ClientEventCenter",
									"onClientInitialized() - Cannot execute on delegate:"
											+ delegate);
				}

			}
		}

	}

	@Override
	public void onClientReady(MSMEClientRef clientRef, StringMap params) {
		CommonLog.verbose("M800ClientEventCenter", "onClientReady");

		Iterator<WeakReference<ClientListener>> iter = this.delegates.values()
				.iterator();

		while (iter.hasNext()) {
			WeakReference<ClientListener> delegateRef = iter.next();
			ClientListener delegate = delegateRef.get();
			if (delegate != null) {
				MSMEClient client = clientRef.lock();
				ClientImpl clientWrapper = ClientImpl.getInstance(client);
				try {
					// Ready is delivered as onNotification, again with null instead of params.
					delegate.onNotification(clientWrapper, null);
				} catch (Exception ex) {
					CommonLog
							.error2("M800ClientEventCenter",
									"onClientReady() - Cannot execute on delegate:"
											+ delegate);
				}

			}
		}

	}

	@Override
	public void onClientNotReady(MSMEClientRef clientRef, int error,
			StringMap params) {
		CommonLog.verbose("M800ClientEventCenter", "onClientNotReady");

		Iterator<WeakReference<ClientListener>> iter = this.delegates.values()
				.iterator();

		while (iter.hasNext()) {
			WeakReference<ClientListener> delegateRef = iter.next();
			ClientListener delegate = delegateRef.get();
			if (delegate != null) {
				MSMEClient client = clientRef.lock();
				ClientImpl clientWrapper = ClientImpl.getInstance(client);
				try {
					// The native error code is passed through unchanged.
					delegate.onClientStatus(clientWrapper, error, null);
				} catch (Exception ex) {
					CommonLog
							.error2("M800ClientEventCenter",
									"onClientNotReady() - Cannot execute on delegate:"
											+ delegate);
				}
			}
		}

	}

    @Override
    public void onClientRegistered(MSMEClientRef clientRef, StringMap params) {

        CommonLog.verbose("M800ClientEventCenter", "onClientRegistered");

        Iterator<WeakReference<ClientListener>> iter = this.delegates.values().iterator();

        while(iter.hasNext()) {
            WeakReference<ClientListener> delegateRef = iter.next();
            ClientListener delegate = delegateRef.get();
            if(delegate != null) {
                MSMEClient client = clientRef.lock();
                ClientImpl clientWrapper = ClientImpl.getInstance(client);

                try {
                    // Registration is delivered as onPushReceived with null params.
                    delegate.onPushReceived(clientWrapper, null);
                } catch (Exception ex) {
                    CommonLog.error2("M800ClientEventCenter", "onClientRegistered() - Cannot execute on delegate:" + delegate);
                }


            }
        }
    }

	@Override
	public void onIncomingCall(MSMEClientRef clientRef, MSMECallRef callRef,
			StringMap reason) {
		CommonLog.verbose("M800ClientEventCenter", "onIncomingCall");

		Iterator<WeakReference<ClientListener>> iter = this.delegates.values()
				.iterator();

		while (iter.hasNext()) {
			WeakReference<ClientListener> delegateRef = iter.next();
			ClientListener delegate = delegateRef.get();
			if (delegate != null) {
                MSMEClient client = clientRef.lock();
                // getCallSession returns the cached wrapper for the call id, so every listener
                // gets the same session object for one call.
                MSMECall call = callRef.lock();

                ClientImpl clientWrapper = ClientImpl.getInstance(client);
                CallSession callSession = CallSession.getCallSession(call);

				try {
					// The native reason map is passed through as is.
					delegate.onIncomingCall(clientWrapper, callSession, reason);
				} catch (Exception ex) {
					CommonLog
							.error2("M800ClientEventCenter",
									"onIncomingCall() - Cannot execute on delegate:"
											+ delegate);
				}

			}
		}

	}

	@Override
	public void onOodResponse(MSMEClientRef clientRef, long first, long second,
			short code, boolean flag) {

		CommonLog.verbose("M800ClientEventCenter", "onOodResponse");

		Iterator<WeakReference<ClientListener>> iter = this.delegates.values()
				.iterator();

		while (iter.hasNext()) {
			WeakReference<ClientListener> delegateRef = iter.next();
			ClientListener delegate = delegateRef.get();
			if (delegate != null) {
				MSMEClient client = clientRef.lock();
				ClientImpl clientWrapper = ClientImpl.getInstance(client);
				try {
					// All four native values are forwarded unchanged.
					delegate.onClientEvent(clientWrapper, first, second, code,
							flag);
				} catch (Exception ex) {
					CommonLog
							.error2("M800ClientEventCenter",
									"onOodResponse() - Cannot execute on delegate:"
											+ delegate);
				}

			}
		}

	}

}
