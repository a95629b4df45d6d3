/*
 * Shows a video in a VideoView and can record a new one with MediaRecorder into a file, swapping
 * in a SurfaceView preview while recording. playFromFile decides whether playback uses the local
 * videoPath or the url; setting keyUrl or stopping a recording switches it to the file. View
 * changes are posted to the UI thread, while start and stop events fire on the caller's thread
 * right after posting. Each layout pass that changes bounds restarts playback from the beginning
 * through showPlayer.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.data.Base64;
import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoRecorderItem extends FlexItem implements MediaPlayer.OnPreparedListener, 
MediaPlayer.OnErrorListener{
	private MediaRecorder recorder = null;
	private VideoView videoView;
	private RecorderPreview previewView;
	/**
	 * Defaults to videorecord-<id>.mp4 under quaberix on external storage; it is also the
	 * recording target.
	 */
	private String videoPath;
	private boolean playFromFile;
	/**
	 * Playback position in milliseconds, saved by pausePlayback and reset to 0 by showPlayer.
	 */
	private int resumePosition;
	
	public String url;
	/**
	 * url holds the expanded value; savedUrl is the raw template read from the XML and expanded
	 * again for each table row.
	 */
	public String savedUrl;
	
	public VideoRecorderItem(Context context, Page page, int id) {
		super(context, page, id);
		playFromFile=false;
		resumePosition=0;
		
		type=keyVideoType;
		
		videoPath=Environment.getExternalStorageDirectory().getAbsolutePath();
		videoPath+="/quaberix/videorecord-"+id+".mp4";
		
		// The view is created on the UI thread, so videoView can still be null right after
		// construction; the null check keeps it from being added twice.
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(videoView==null){
					videoView=new VideoView(appContext);
					RelativeLayout.LayoutParams videoLayout=
							new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					videoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
					addView(videoView,videoLayout);
				}
			}
		});
		
	}
	
	public void showPlayer() {	
		resumePosition=0;
		if(previewView!=null) previewView.setVisibility(View.GONE);
		if(videoView!=null) videoView.setVisibility(View.VISIBLE);
		if(playFromFile) startPlaybackFromFile();
		else startPlaybackFromUri();
		// Fired once playback is requested, not when the video is ready; ON_PREPARED marks
		// readiness.
		fireEvent(EventBinding.ON_START);
	}
	
	private void startPlaybackFromFile() {
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override public void run() {
				try{
					videoView.setVideoPath(videoPath);
					videoView.setMediaController(new MediaController(appContext));
					videoView.setOnPreparedListener(VideoRecorderItem.this);
					videoView.setOnErrorListener(VideoRecorderItem.this);
					videoView.seekTo(resumePosition);
					videoView.start();
				}catch(Exception ex){
					// Failures while setting up the player are reported as ON_ERROR instead of
					// propagating.
					fireEvent(EventBinding.ON_ERROR);
				}
			}
		});
	}
	
	private void stopPlayback(){
		// Exceptions, including from a videoView not yet created, are ignored.
		try{
			videoView.stopPlayback();
		}catch(Exception ex){			
		}
	}  
	
	public void stop(){
		stopPlayback();
		fireEvent(EventBinding.ON_STOP);
	}
	
	@Override
	public void setTableRow(Row row) {
		super.setTableRow(row);
		// Each row expands savedUrl again, so rows with different data give different urls.
		setUrl(resolveTemplate(row, savedUrl).trim());
	}
	
	public void startRecording(final Action startAction) {
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override public void run() {

				if(videoView!=null) videoView.setVisibility(View.GONE);

				final RelativeLayout.LayoutParams layoutParams=
						new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				// The previous preview is removed so only one surface drives the new recorder.
				if(previewView!=null) removeView(previewView);

				recorder = new MediaRecorder();

				// Recording starts only once this surface is created, in surfaceCreated, not here.
				previewView=new RecorderPreview(appContext, recorder);
				addView(previewView,layoutParams);

			}
		});
		// ON_START fires before the recorder is actually running.
		startAction.fireEvent(EventBinding.ON_START);
	}
	
	public void stopRecording(Action action) {
		// Requires startRecording to have run and its surface to exist; afterwards showPlayer
		// plays the recorded file.
		recorder.stop();
		playFromFile=true;
		action.fireEvent(EventBinding.ON_STOP);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		// Only layout passes that change the bounds restart playback.
		if(changed==false) return;
		showPlayer();
	}
	
	class RecorderPreview extends SurfaceView implements SurfaceHolder.Callback{
		SurfaceHolder holder;
		MediaRecorder recorder;
		
		public RecorderPreview(Context context, MediaRecorder recorder){
			super(context);
			this.recorder=recorder;
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			System.out.println("surfaceCreated");
			try{
				// MediaRecorder needs this order: sources, output format, encoders, output file
				// and preview, then prepare and start; calls out of order throw.
				recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

				recorder.setOutputFile(videoPath);
				recorder.setPreviewDisplay(holder.getSurface());
				recorder.prepare();
				recorder.start();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			System.out.println("surfaceDestroyed");
			// Releases the recorder when the preview surface goes away and clears this view's
			// reference to it.
			if(recorder!=null){
				recorder.release();
				recorder = null;
			}
		}
	}
	
	@Override
	public boolean setProperty(String key, String value){
		if(super.setProperty(key, value)) return true;
		if(key.compareTo(keyUrl)==0){
			// A keyUrl value set here is used as the local file path and switches playback to the
			// file, while getProperty for keyUrl still returns url.
			setData(value);
			playFromFile=true;
			return true;
		}
		return false;
	}
	
	@Override
	public String getProperty(String key){
		String value=super.getProperty(key);
		if(value!=null) return value;
		if(key.compareTo(keyUrl)==0) return url;
		else if(key.compareTo(keyCurrentPosition)==0){
			if(videoView==null) return value;
			// Positions and durations are whole seconds: 65400 ms gives "65".
			return (videoView.getCurrentPosition()/1000)+"";
		}
		else if(key.compareTo(keyDuration)==0){
			if(videoView==null) return value;
			return (videoView.getDuration()/1000)+"";
		}
		else return value;
	}

	@Override
	public void readPropertiesXml(Node node) {
		NodeList properties=node.getChildNodes();
		for(int j=0;j<properties.getLength();j++){
			Node property=properties.item(j);
			if(property.getNodeName().compareTo("PROPERTY")!=0) continue;

			String name=property.getAttributes().getNamedItem("Name").getNodeValue();
			String value=property.getAttributes().getNamedItem("Value").getNodeValue();
			// The XML value is both the current url and the template setTableRow expands later.
			if(name.compareTo(keyUrl)==0){
				setUrl(value);
				savedUrl=value;
			}else{
				super.readPropertiesXml(property);
			}
		}
	}
	
	public String getUrl() {
		return url;
	}

	public String getVideoData(){
		try{
			File file=new File(videoPath);
			// The buffer is sized from the file length; a missing file gives length 0, the read
			// error is printed, and the Base64 of no bytes is returned.
			byte[] bytes=new byte[(int) file.length()];

			try{
				FileInputStream fis=new FileInputStream(file);
				fis.read(bytes);
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}

			byte[] encodedBytes=Base64.encode(bytes);
			String encodedString=new String(encodedBytes);
			return encodedString;
		}catch(Exception ex){
			return "";
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		fireEvent(EventBinding.ON_PREPARED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the error to VideoView's default handling; no ON_ERROR is fired
		// here.
		return false;
	}
	
	public void setData(String data){
		try{
			videoPath=data;
		}catch(Exception ex){
		}
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	
	public void pausePlayback(){
		try{
			// The position is kept so resumePlayback can seek back to it; the event fires even if
			// the view call fails.
			resumePosition=videoView.getCurrentPosition();
			videoView.pause();
		}catch(Exception ex){			
		}
		fireEvent(EventBinding.ON_PAUSE);
	}
	
	public void resumePlayback(){
		try{
			videoView.seekTo(resumePosition);
			videoView.start();
		}catch(Exception ex){			
		}
		fireEvent(EventBinding.ON_RESUME);
	}
	
	public void startPlaybackFromUri() {
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override public void run() {
				try{
					// A null url makes Uri.parse throw, which ends up as ON_ERROR.
					videoView.setVideoURI(Uri.parse(url));
					videoView.setMediaController(new MediaController(appContext));
					videoView.setOnPreparedListener(VideoRecorderItem.this);
					videoView.setOnErrorListener(VideoRecorderItem.this);
					videoView.seekTo(resumePosition);
					videoView.start();
				}catch(Exception ex){
					fireEvent(EventBinding.ON_ERROR);
				}
			}
		});
	}
}
