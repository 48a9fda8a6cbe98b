/*
 * Static entry point that hands out the client, the audio controller and configuration objects,
 * each only when the native media engine reports itself available; otherwise the caller gets null
 * and an error is logged. The first createClient call stores the context and initializes the
 * engine loader. That same call also initializes the Android audio director and attaches it to the
 * native audio object when one exists. The stored context is shared static state, read back
 * through getContext.
 */
package com.m800.msme.impl;

import android.content.Context;

import com.m800.msme.api.AudioController;
import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEAudio;

public class ClientFactory {
	
	private static final String TAG = "M800ClientFactory";
	
	/**
	 * Stays null until the first createClient call with a non-null context. It is set before the
	 * availability check, so later calls skip initialize even if the engine was not loaded the
	 * first time.
	 */
	private static Context context = null;
	
	private static void initialize(Context ctx) {
		CommonLog.verbose2(TAG, "setClientContext()");
		context = ctx;
		
		if (!M800MediaEngineLoader.isAvailable()) {
			CommonLog.error2(TAG, "ERROR:Call engine not loaded!");
			return;
		}
		
		M800MediaEngineLoader.initialize(ctx);

		CommonLog.verbose2(TAG, "setClientContext-Exit()");

	}
	
	public static Context getContext() {
		return context;
	}
	
	public static M800Client createClient(Context ctx) {
		if (context == null) {
			ClientFactory.initialize(ctx);
		} 
		
		M800Client client = null;
		
		if (!M800MediaEngineLoader.isAvailable()) {
			CommonLog.error2(TAG, "ERROR:Call engine not loaded!");
		} else {
			client = ClientImpl.createInstance(ctx);
			M800AndroidAudioDirectorImpl androidAudio = M800AndroidAudioDirectorImpl.getInstance();
			// The audio director is a singleton, so this block runs only while it reports itself
			// uninitialized; later clients reuse the director already attached to the native audio
			// object.
			if ( androidAudio.isInitialized() == false) {
				androidAudio.initialize(ctx);
				
				MSMEAudio audio = MSMEAudio.getAudioRef();
				if ( audio != null)
					audio.setAndriodAudioDirector(androidAudio);
			}
		}
		
		return client;
	}

	public static AudioController getCallEngine() {
		
		AudioController controller = null;
		
		if (!M800MediaEngineLoader.isAvailable()) {
			CommonLog.error2(TAG, "ERROR:Call engine not loaded!");
		} else {
			controller = MSMEAudioController.getInstance();
		}
		
		return controller;
	}

	public static M800ClientConfiguration createConfiguration() {
		
		ClientConfigurationImpl configure = null;
		
		if (!M800MediaEngineLoader.isAvailable()) {
			CommonLog.error2(TAG, "ERROR:Call engine not loaded!");
		} else {
			configure = new ClientConfigurationImpl();
		}
		
		return configure;
	}
	
	public static M800ClientConfiguration.ServerConfig createResourceConfiguration() {
		
		ResourceClientConfiguration configure = null;
		
		if (!M800MediaEngineLoader.isAvailable()) {
			CommonLog.error2(TAG, "ERROR:Call engine not loaded!");
		} else {
			configure = new ResourceClientConfiguration();
		}
		
		return configure;
	}	
	

	public static boolean isEngineLoaded() {
		return M800MediaEngineLoader.isAvailable();
	}

}
