/*
 * Starts AudioService from onCreate and then finishes right away, so the activity shows no screen
 * of its own.
 */
package com.obtevex.remodio.player.stb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AudioMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, AudioService.class);
		startService(intent);
		finish();
	}

}
