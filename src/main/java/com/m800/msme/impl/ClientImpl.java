/*
 * Wraps the native client behind the client interface and keeps one shared wrapper, stored in a
 * static map under a fixed key. The first createInstance or createDefaultInstance call builds the
 * wrapper, registers the event center as the native delegate and installs the client feature.
 * Later calls return that same wrapper. Listener registration goes through the shared event
 * center, calls come back as CallSession wrappers, and push Bundles are turned into native string
 * maps with short keys before the engine sees them. Each method that uses the native client first
 * checks it for null, logs, and returns a neutral value.
 */
package com.m800.msme.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.msme.api.AudioController;
import com.m800.msme.api.ClientListener;
import com.m800.msme.api.CommonLog;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.VideoCall;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMEClient;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMEClientState;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;

/*
 *
 * Single shared wrapper around the native MSME client
 *
 * */
public class ClientImpl implements M800Client {

	private static final String TAG = "M800Client";

	private static final String INSTANCE_KEY = "MSMEClient-Singleton";

	/**
	 * Holds at most one entry, under INSTANCE_KEY.
	 */
	private static Map<String, ClientImpl> instances = new HashMap<String, ClientImpl>();

	private Context context;

	//MSME client native 
	private final MSMEClient client;

	private void setContext(Context ctx) {
		context = ctx;
	}

	public Context getContext() {
		return context;
	}

	protected static ClientImpl createInstance(Context ctx) {
		MSMEClient jniClient = MSMEClient.createClient();
		ClientImpl msmeClient = getInstance(jniClient);
		// The context is overwritten on the shared wrapper each time, so the most recent caller's
		// context is the one getContext returns.
		msmeClient.setContext(ctx);
		return msmeClient;
	}

	protected static ClientImpl createDefaultInstance() {
		MSMEClient jniClient = MSMEClient.createClient();
		return getInstance(jniClient);
	}
	
	/**
	 * When a wrapper already exists, the native client passed in is ignored and no delegate is
	 * added, so the event center is registered only once.
	 */
	protected static ClientImpl getInstance(MSMEClient jniClient) {

		ClientImpl instance = instances.get(INSTANCE_KEY);

		if (instance == null) {
			
			instance = new ClientImpl(jniClient);
			jniClient.addClientDelegate(ClientEventCenter.getInstance());
			instances.put(INSTANCE_KEY, instance);
		}
		
		return instance;
	}
	
	/**
	 * The field must be assigned before the log line, because getMediaEngineName reads it and
	 * returns an empty name when it is null.
	 */
	public ClientImpl(MSMEClient jniClient) {
		this.client = jniClient;
		CommonLog.verbose2(TAG, "Create client with c++ object:" + client);

		CommonLog.verbose2(TAG, "Using media engine:" + this.getMediaEngineName());
		
		if ( client != null) 
			client.setClientFeature(ClientFeatureImpl.getInstance());
	}

	@Override
	public M800ClientState getState() {
		M800ClientState state = M800ClientState.Stopped;
		if (client == null) {
			CommonLog.error2(TAG, "getState()-Exit(), NO JNI CLIENT");			
			return state;
		}

		// Matches the native state by its SWIG integer value. Finialized maps to Stopped, and any
		// value not listed is logged and also reported as Stopped.
		MSMEClientState jniState = client.clientState();
		int clientState = jniState.swigValue();
		if (clientState == MSMEClientState.Finialized.swigValue()) {
			state = M800ClientState.Stopped;
		} else if (clientState == MSMEClientState.Initializing.swigValue()) {
			state = M800ClientState.Initializing;
		} else if (clientState == MSMEClientState.Initialized.swigValue()) {
			state = M800ClientState.Initialized;
		} else if (clientState == MSMEClientState.Configurating.swigValue()) {
			state = M800ClientState.Configurating;
		} else if (clientState == MSMEClientState.Ready.swigValue()) {
			state = M800ClientState.Ready;
		} else if (clientState == MSMEClientState.Registered.swigValue()) {
			state = M800ClientState.Registered;
		} else {
			CommonLog.error2(TAG, "NOT APPLICABLE");
		}

		return state;
	}

	@Override
	public void configure(M800ClientConfiguration configuration) {
		if (client == null) {
			CommonLog.error2(TAG, "start()-Exit(), NO JNI CLIENT");
			return;
		}
		
		// The cast requires a configuration built by createConfiguration; any other implementation
		// throws ClassCastException. ICE is turned on here whatever the caller set, and then the
		// native client starts with that configuration.
		ClientConfigurationImpl config = (ClientConfigurationImpl) configuration;

		MSMEClientConfiguration msmeConfig = config.getConfiguration();

		msmeConfig.setEnabledICE(true);

		client.start(msmeConfig);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (client == null) {
			CommonLog.error2(TAG, "stop()-Exit(), NO JNI CLIENT");
			return;
		}

		client.stop(enabled);
	}

	@Override
	public M800ClientConfiguration getConfiguration() {
		if (client == null) {
			CommonLog.error2(TAG, "getCurrentConfiguration()-Exit(), NO JNI CLIENT");
			return null;
		}

		// Builds a new wrapper on every call around the configuration the native client holds, or
		// returns null when the engine has none.
		MSMEClientConfiguration configuration = client.configuration();
		ClientConfigurationImpl config = null;
		if (configuration != null)
			config = new ClientConfigurationImpl(configuration);

		return config;
	}

	@Override
	public void addListener(ClientListener listener) {
		CommonLog.verbose2(TAG, "addClientDelegate:" + listener);
		ClientEventCenter.getInstance().addClientDelegate(listener);
	}

	@Override
	public void removeListener(ClientListener listener) {
		CommonLog.verbose2(TAG, "removeClientDelegate" + listener);
		ClientEventCenter.getInstance().removeClientDelegate(listener);

	}

	@Override
	public VideoCall startCall(String calleeNumber, String seviceId, String callId, Map<String, String> extras, String callIdPrefix) {
        CallSession call = null;

		// Each extra is copied as a string pair; a null map yields an empty feature map.
		StringMap callFeature = new StringMap();
		if (extras!= null) {
			for (String key : extras.keySet()) {
				callFeature.set(key, extras.get(key));
				CommonLog.verbose2(TAG, "CreateCall key:" + key + " value:" + extras.get(key));
			}
		}

		if (client == null) {
			CommonLog.error2(TAG, "createCall()-Exit(), NO JNI CLIENT");
			return null;
		}

		// An empty or null call id forces an empty service id, and a null service id also becomes
		// empty. For example, callId "" with seviceId "svc" sends "" to the engine.
		if (TextUtils.isEmpty(callId)) {
			seviceId = "";
		}
		
		if ( seviceId == null)
			seviceId = "";

		MSMECall jniCall = client.createCall(calleeNumber, seviceId, callId, callFeature, callIdPrefix, false);

        // A null native call gives a null result instead of a session.
        if (jniCall!= null) {
			call = CallSession.getCallSession(jniCall);
		}

		return call;
	}

	@Override
	public M800Call getCall(String callId) {
		if (client == null) {
			CommonLog.error2(TAG, "getCall()-Exit(), NO JNI CLIENT");
			return null;
		}
		// A null or empty id returns null without asking the engine.
		if ((callId != null) && !callId.isEmpty()) {
			MSMECall jniCall = client.getCall(callId);

			return CallSession.getCallSession(jniCall);
		}

		return null;
	}

	@Override
	public M800Call getActiveCall() {
		// The engine lists the calls that have not ended; the first of them is the active one.
		String[] calls = getServices();
		return calls.length > 0 ? getCall(calls[0]) : null;
	}

	@Override
	public String[] getServices() {
		String[] calls;
		if (client == null) {
			CommonLog.error2(TAG, "getCurrentCalls()-Exit(), NO JNI CLIENT");
			return new String[0];
		}
		StringList calllist = client.getCurrentCalls();
		// The array is sized from the native list and filled in the engine's order, which
		// getActiveCall relies on when it takes the first entry.
		calls = new String[(int) calllist.size()];
		for (int i = 0; i < calllist.size(); i++) {
			calls[i] = calllist.get(i);
		}

		return calls;

	}

	@Override
	public IncomingCall newCall(Bundle pushInfo) {
        CallSession call = null;
		CommonLog.verbose2(TAG, "catchRemoteNotification()");

		if (pushInfo == null) {
			CommonLog.error2(TAG, "catchRemoteNotification()-Exit(-1) push info is null.");
            return null;
		}

		if (client == null) {
			CommonLog.error2(TAG, "catchRemoteNotification()-Exit(-2), NO JNI CLIENT");
            return null;
		}
        // Only incoming-call or missed-call pushes go on; anything else returns null before any
        // conversion.
        if (!M800CallNotification.isIncomingCall(pushInfo) && !M800CallNotification.isMissedCall(pushInfo)) {
            CommonLog.error2(TAG, "catchRemoteNotification()-Exit(-3), Neither incoming call nor missed call notification");
            return null;
        }

        CommonLog.verbose2(TAG, "catchRemoteNotification()-pushInfo:"+pushInfo);
        // All Bundle extras are copied as strings first, then the engine's short keys are added:
        // "t" from type, and "f" from caller with "c" from callId when a caller is present. A
        // Bundle without caller gets only "t".
        StringMap push = TypeConverter.toStringMap(pushInfo);
        
        //DO ANDROID MAPPING
        push.set("t", pushInfo.getString("type"));
        if (pushInfo.containsKey("caller")) {
        	push.set("f", pushInfo.getString("caller"));
        	push.set("c", pushInfo.getString("callId"));
        }

		// Engine exceptions are logged and swallowed, so the caller sees null, just as when the
		// engine produces no call.
		try {
			MSMECall jniCall = client.catchRemoteNotification(push);
			if (jniCall != null) {
                call = CallSession.getCallSession(jniCall);
                CommonLog.verbose2(TAG, "catchRemoteNotification()-Exit(0)");
            }
        } catch (Exception e) {
			CommonLog.errorWithThrowable(TAG, "CatchRemoteNotification() throw a exception:",e);
		}
        return call;
	}

	@Override
	public void processPush(Bundle pushInfo) {
		CommonLog.verbose2(TAG, "rejectCallSinceBusyWithRemoteNotification()");

		if (pushInfo == null) {
			CommonLog.error2(TAG, "rejectCallSinceBusyWithRemoteNotification()-Exit() push info is null.");
			return ;
		}

		if (client == null) {
			CommonLog.error2(TAG, "rejectCallSinceBusyWithRemoteNotification()-Exit(), NO JNI CLIENT");
			return ;
		}

        CommonLog.verbose2(TAG, "rejectCallSinceBusyWithRemoteNotification()-pushInfo:"+pushInfo);
        // Uses the same conversion as newCall but without the incoming or missed check, so every
        // non-null push is handed to the engine's busy rejection.
        StringMap push = TypeConverter.toStringMap(pushInfo);
        
        //DO ANDROID MAPPING
        push.set("t", pushInfo.getString("type"));
        if (pushInfo.containsKey("caller")) {
        	push.set("f", pushInfo.getString("caller"));
        	push.set("c", pushInfo.getString("callId"));
        }

		// Failures are only logged; the method reports no outcome to the caller.
		try {
			client.rejectCallSinceBusyWithRemoteNotification(push);
        } catch (Exception e) {
			CommonLog.errorWithThrowable(TAG, "rejectCallSinceBusyWithRemoteNotification() throw a exception:",e);
		}

	}
	
	
	public String getMediaEngineName() {
		if (client == null) {
			CommonLog.error2(TAG, "getMediaEngineName()-Exit(), NO JNI CLIENT");
			return "";
		}
		
		return client.getMediaEngineName();
	}

	@Override
	public AudioController getAudioController() {
		// Returns the shared audio controller directly, without the availability check that
		// ClientFactory.getCallEngine makes.
		return MSMEAudioController.getInstance();
	}

	@Override
	public void stop() {
		if (client == null) {
			CommonLog.error2(TAG, "notifyNetworkChange()-Exit(), NO JNI CLIENT");
			return;
		}
		
		client.notifyNetworkChange();
	}

}
