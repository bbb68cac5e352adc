/*
 * Hosts the user's recorded mixes in an empty container layout and returns a chosen mix to the
 * caller as an activity result. onMediaSelected rejects entries without a positive duration;
 * otherwise it asks for deck A or B and returns the player index with the media info.
 * loadTrackInDeck returns the index along with the my-mixes table URI. The home button closes the
 * screen, and on one device brand the menu key opens the options menu on key-up.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.evlevan.common.media.MediaInfo;

public class MyMixesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_activity);

		getSupportActionBar().setTitle( R.string.my_mixes);
	}

	public void onMediaSelected(final MediaInfo mediaInfo){
		// A duration of 0 or less only shows a notice, and no result is set.
		if(mediaInfo.durationMs <= 0){
			new AlertDialog.Builder(this)
					.setMessage(R.string.invalid_track_the_duration_is_0)
					.setPositiveButton(R.string.ok, null)
					.show();
		}else{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.load_mix_in_deck);
			alertBuilder.setItems(new String[]{getString(R.string.load_mix_in_deck_s, "A"), getString(R.string.load_mix_in_deck_s, "B")},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int deckIdx) {
							int playerIdx;
							// Dialog item 0 (deck A) maps to player 0; any other item maps to
							// player 1.
							if(deckIdx == 0){
								playerIdx = 0;
							}else{
								playerIdx = 1;
							}
							// The automix controller learns the chosen player before the result is
							// returned.
							AutomixController.getInstance().updatePlayerIndex(playerIdx);
							Intent data = new Intent();
							data.putExtra("playerIdx", playerIdx);
							data.putExtra("mediaInfoKey", mediaInfo);
							setResult(RESULT_OK, data);
							finish();
						}
					});
			alertBuilder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrossDJActivity.displayNotification(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:{
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The caller's intent gains the player index and the source table URI, so the receiver knows
	 * which table the track came from.
	 */
	public void loadTrackInDeck(Intent data, int playerIdx) {
		data.putExtra("playerIdx", playerIdx);
		data.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For keys that mightCrash matches, key-down is consumed so that only key-up acts, opening
		// the options menu instead of the default handling.
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if(mightCrash(keyCode)) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * True only for the menu key on a single device brand at API level 16 (JELLY_BEAN) or lower.
	 */
	private boolean mightCrash(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MENU &&
				"LGE".equalsIgnoreCase(Build.BRAND) &&
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}
}
