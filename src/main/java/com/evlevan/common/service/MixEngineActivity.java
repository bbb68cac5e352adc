package com.evlevan.common.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the activities that need the mix engine: on creation it starts the app's mix service,
 * whose onCreate creates the mix session and sets its mode.
 */
public abstract class MixEngineActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs on every onCreate, recreation included. Starting a service that is already
		// running does not create it again; it only delivers another onStartCommand.
		startService(new Intent(getApplicationContext(), getMusicServiceClass()));
	}

	protected abstract Class<? extends MixEngineService> getMusicServiceClass();
}
