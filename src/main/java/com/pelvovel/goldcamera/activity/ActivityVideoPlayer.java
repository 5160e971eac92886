/*
 * Plays one video whose URI string arrives in the "videoUri" intent extra, using a VideoView with
 * a standard MediaController. A non-cancelable loading dialog stays up until the player is
 * prepared. The playback position survives recreation through the "Position" key in the instance
 * state. On prepare, playback seeks to that position and only autoplays when it is zero, so a
 * restored video waits paused. A phone state listener is registered in onResume and removed in
 * onPause, and it pauses playback when a call rings or is answered. The activity finishes when the
 * video ends.
 */
package com.pelvovel.goldcamera.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

/**
 * Class to play in-app videos.
 */
public class ActivityVideoPlayer extends AbstractAppPauseActivity {
	private MediaController mediaController;
	private ProgressDialog loadingDialog;

	FrameLayout videoFrameLayout;
	String videoUri;
	private VideoView videoView;
	/**
	 * Ringing and off-hook both pause a playing video; idle does nothing, so playback does not
	 * resume on its own after a call.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (videoView.isPlaying()) {
					videoView.pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (videoView.isPlaying()) {
					videoView.pause();
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	/**
	 * Position in milliseconds; 0 means a fresh start and triggers autoplay in onPrepared.
	 */
	private int savedPosition = 0;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		getSupportActionBar().hide();

		if (mediaController == null) {
			mediaController = new MediaController(this);
		}

		Intent myIntent = getIntent();
		videoUri = myIntent.getStringExtra("videoUri");

		videoView = findViewById(R.id.video_view);
		videoFrameLayout = findViewById(R.id.videoFrameLayout);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading video...");
		loadingDialog.setCancelable(false);
		// The dialog cannot be cancelled by the user; only onPrepared or onDestroy dismiss it.
		loadingDialog.show();

		// Any failure while setting up the source is only printed.
		try {
			videoView.setMediaController(mediaController);
			final Uri uri = Uri.parse(videoUri);
			videoView.setVideoURI(uri);
			// VideoView remembers start() as its target state and begins playing once the media is
			// prepared.
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		videoView.requestFocus();

		// For a restored position of 15000, the player seeks to 15000 ms and pauses; for 0, it
		// seeks to 0 and starts.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingDialog.dismiss();
				videoView.seekTo(savedPosition);
				if (savedPosition == 0) {
					videoView.start();
				} else {
					videoView.pause();
				}
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes away so that its window is not left
		// attached.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// LISTEN_NONE stops call-state callbacks while the activity is not in the foreground.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the value is ready when onPrepared later seeks. The direct
		// seekTo also applies it if the player is already prepared.
		savedPosition = savedInstanceState.getInt("Position");
		videoView.seekTo(savedPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		videoFrameLayout.setBackgroundColor(0xff000000);

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the current position in milliseconds, then pauses so playback does not run on in
		// the background.
		savedInstanceState.putInt("Position", videoView.getCurrentPosition());
		videoView.pause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Hides the status bar in sticky immersive mode but leaves the navigation bar visible.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN);

		}
	}
}
