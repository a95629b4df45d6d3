/*
 * Plays the video at the "url" extra full screen in a VideoView with media controls. A progress
 * bar stays visible until the player reports it is prepared, and then playback starts. On a
 * playback error the activity finishes and shows a short toast.
 */
package com.quaberix.flexcoder2.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.elrorix.ouno.vbuyback.R;

public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private VideoView videoView;
	private ProgressBar progressBar;

	public void setFullScreen(){
		// A window feature must be requested before any content is set, which is why onCreate
		// calls this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void playVideo(String videoUrl){
		// This only starts loading; playback begins in onPrepared, once the player is ready.
		videoView.setVideoURI(Uri.parse(videoUrl));
		videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.setOnPreparedListener(this);           
        videoView.setOnErrorListener(this);
	}
	
	public void loadVideo(String videoUrl){
		playVideo(videoUrl);
	}
	
	public void showToast(String message){
		Toast.makeText(VideoPlayerActivity.this, message,
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calling this after setContentView would make requestWindowFeature throw.
		setFullScreen();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video);
		
		videoView = (VideoView) findViewById(R.id.videoView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		loadVideo(getIntent().getExtras().getString("url"));

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// finish only schedules closing, so the toast below still appears. Returning true marks
		// the error as handled, so no completion callback follows.
		finish();
		showToast("Video cihazınız tarafından oynatılamıyor.");
		return true;
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the progress bar once the video is prepared.
		progressBar.setVisibility(View.GONE);
		videoView.start();
	}

}
