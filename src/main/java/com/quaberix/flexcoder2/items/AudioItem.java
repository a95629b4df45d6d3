/*
 * Plays audio from a local file or a URL through an Android MediaPlayer, and records microphone
 * audio to a cache file through a MediaRecorder. setData and setUrl pick the source, whether the
 * value comes from XML, a table row or an audio pick result; play() then takes the synchronous
 * file path when audioFile is set, or the asynchronous URL path otherwise. Player, recorder,
 * paused and recording fields hold the shared state, and each lifecycle step is reported through
 * fireEvent. getAudioData and getDataJson expose the current audio, the latter as Base64 file
 * content.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import app.actions.SourceRefItem;
import app.data.Base64;
import app.data.Row;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioItem extends FlexItem implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ActivityResultHandler {

	public AudioItem(Context context, Page pa,int parentLayoutId) {
		super(context,pa,parentLayoutId);
		type = FlexItem.keyAudioType;
	}
	
	/**
	 * Any exception, including the one thrown when player is already null, is swallowed, so
	 * callers can invoke this unconditionally.
	 */
	private void stopPlayer() {
		try {
			player.stop();
			player.release();
			player = null;
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * prepareAsync returns at once, so ON_START, the duration reading and start() happen in the
	 * prepared callback; an IOException from setDataSource fires no event.
	 */
	private void playUrl(String urlString) {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AudioItem.this.fireEvent(EventBinding.ON_START);
				duration = player.getDuration();
				mp.start();
			}
		});
		
		try {
			player.setDataSource(urlString);
			player.prepareAsync();// prepare playback in background
		}catch(IOException e) {
			
		}
	}
	
	/**
	 * prepare() blocks until ready, so duration is known before start(); on IOException player is
	 * nulled, which tells play() not to fire ON_START.
	 */
	private void playFile() {
		player = new MediaPlayer();
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(audioFile.getAbsolutePath());
			player.prepare();
			duration = player.getDuration();
			player.start();
		}catch(IOException e) {
			player.release();
			player = null;
			fireEvent(EventBinding.ON_ERROR);
		}
	}
	
	public void stopAudio(){
		stopPlayer();
		fireEvent(EventBinding.ON_STOP);
	}
	
	@Override
	public void onCancel(){
		if (resultAction != null)resultAction.fireEvent(EventBinding.ON_ERROR);
	}
	
	@Override
	public void onVideoResult(Uri uri) {
		
	}
	
	/**
	 * Registers this item as the activity's result handler so onAudioResult and onCancel come back
	 * here.
	 */
	public void setResultAction(SourceRefItem action){
		resultAction = action;
		DynamicActivity.instance.setActivityResultHandler(this);
	}
	
	@Override
	public void setTableRow(Row row) {
		if(row == null) {
			return;
		}
		super.setTableRow(row);
		// The raw XML values saved by readPropertiesXml are resolved again against each row, which
		// is why templates are stored apart from data and url.
		if(dataTemplate != null && !dataTemplate.equals("")) {
			setData(resolveTemplate(row, dataTemplate));
		}
		if(urlSource != null && !urlSource.equals("")) {
			url = resolveTemplate(row, urlSource);
		}
	}

	@Override
	public void onFileResult(File file, boolean remove) {
		
	}
	
	@Override
	public boolean setProperty(String key,String value){
		// Base properties win; keyUrl and keyData are tried only when super reports the key
		// unhandled, and any other key returns false.
		if (!super.setProperty(key, value)){
			if (key.compareTo(keyUrl) == 0){
				setUrl(value);
				return true;
			}else if (key.compareTo(keyData) == 0){
				setData(value);
				return true;
			}
		}else return true;
		return false;
	}
	
	@Override
	public void onContactResult(Uri uri) {
		
	}
	
	@Override
	public void onAudioResult(Uri uri) {
		if(uri != null) {
			String filePath = SystemHelper.copyUriToCacheFile(uri).getAbsolutePath();
			setData("[*!" + filePath);
			if(resultAction != null)resultAction.fireEvent(EventBinding.ON_SUCCESS);
		}
	}
	
	@Override
	public String getProperty(String propName) {
		
		// These keys are answered only when super returns null; an unknown key stays null.
		String propValue = super.getProperty(propName);
		if(propValue == null) {
			if(propName.compareTo(FlexItem.keyUrl) == 0) {
				if(audioFile != null) {
					propValue = audioFile.getAbsolutePath();
				}else {
					propValue = url; 
				}
			}else if(propName.compareTo(FlexItem.keyCurrentPosition) == 0) {
				
				if(player != null) {
					// Whole seconds, e.g. 61500 ms gives "61"; with no player the value stays
					// null.
					propValue = player.getCurrentPosition()/1000 + "";
				}
			}else if(propName.compareTo(FlexItem.keyDuration) == 0) {
				
				if(player != null) {
					// Integer division comes first, so 61900 ms gives 61; once the player is
					// released the duration cached at start is used.
					propValue = Math.round((float)(player.getDuration()/1000)) + "";
				}else {
					propValue = Math.round((float)(duration/1000L)) + "";
				}
			}else if(propName.compareTo(FlexItem.keyAmplitude) == 0) {
				
				if(recorder != null) {
					// getMaxAmplitude peaks at 32767, so the result runs from about 0 to 12:
					// 32767/2700 = 12.1 gives 12.
					propValue = Math.round(recorder.getMaxAmplitude()*1.0/2700) + "";
				}
			}else if(propName.compareTo(FlexItem.keyData) == 0) {
				propValue = getAudioData();
			}
			
		}
		
		return propValue;
	}

	@Override
	public void readPropertiesXml(Node rootNode) {
		// Each PROPERTY node also goes to the base reader; url and data are applied now and kept
		// as templates for setTableRow.
		NodeList items = rootNode.getChildNodes();
		for(int i=0;i<items.getLength();i++) {
			Node node = items.item(i);
			if(node.getNodeName().compareTo("PROPERTY") == 0){
				String propertyName = node.getAttributes().getNamedItem("Name").getNodeValue();
				String propertyValue = node.getAttributes().getNamedItem("Value").getNodeValue();
		        
				super.readPropertiesXml(node);
				
				if(propertyName.compareTo(keyUrl) == 0) {
					setUrl(propertyValue);
					urlSource = propertyValue;
				}else if(propertyName.compareTo(keyData) == 0) {
					setData(propertyValue);
					dataTemplate = propertyValue;
				}
			}
		}//end for
    }
	
	public void setUrl(String urlPath) {
		url = urlPath;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * dataUri keeps the raw value; any value without the prefix, null included, clears audioFile
	 * so play() falls back to url.
	 */
	public void setData(String dataPath) {
		dataUri = dataPath;
		
		// A "[*!" prefix marks a local file path
		if(dataPath != null && dataPath.startsWith("[*!")) {
			audioFile = new File(dataPath.substring(3));
		} else {
			audioFile = null;
		}
	}
	
	/**
	 * A playing player is stopped but not released before being replaced; for a file ON_START
	 * fires here, for a URL from the prepared callback.
	 */
	public void play() {
		if(player != null) {
			if(player.isPlaying()){
				player.stop();
			}
		}
		
		if(audioFile != null) {
			playFile();
			if(player != null)fireEvent(EventBinding.ON_START);
		} else {
			playUrl(url);
		}
	}
	
	/**
	 * Five random letters A–Z (65 plus 0..25), a dash, then the current time in milliseconds.
	 */
	public String generateFileName()
    {
        long timestamp = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++)sb.append((char)((int)(Math.random() * 26) + 65));
        sb.append("-");
        sb.append(timestamp);
        return sb.toString();
    }
	
	/**
	 * The position is saved so resumePlayback can seek back; ON_PAUSE fires even when the call
	 * throws, e.g. with no player.
	 */
	public void pausePlayback() {
		
		try {
			if(player.isPlaying()) {
				pausePosition = player.getCurrentPosition();
				player.pause();
			}
			
			paused = true;
		}catch(Exception e) {
			
		}
		
		fireEvent(EventBinding.ON_PAUSE);
	}
	
	public void resumePlayback() {
		
		try {
			if(paused == true) {
				player.seekTo(pausePosition);
				player.start();
				pausePosition = 0;
				paused = false;
			}
		}catch(Exception e) {
			
		}
		
		fireEvent(EventBinding.ON_RESUME);
	}
	
	/**
	 * Records AMR-NB into a 3GPP file under the external cache's audios/records folder; a call
	 * while already recording, or a failed prepare, fires ON_ERROR on both the action and the
	 * item.
	 */
	public void startRecording(Action action) {
		if(!recording) {
			recordPath = getContext().getExternalCacheDir() + File.separator + "audios" + File.separator + "records" + File.separator;
			File recordDir = new File(recordPath);
			if(!recordDir.exists()) {
				recordDir.mkdirs();
			}
			recordPath = recordPath + generateFileName() + ".3gp";
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(recordPath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				recorder.prepare();
				recorder.start();
				recording = true;
				if(action != null)action.fireEvent(EventBinding.ON_START);
			}catch(IOException e) {
				recorder.release();
				recorder = null;
				if(action != null)action.fireEvent(EventBinding.ON_ERROR);
				fireEvent(EventBinding.ON_ERROR);
			}
		} else {
			if(action != null)action.fireEvent(EventBinding.ON_ERROR);
			fireEvent(EventBinding.ON_ERROR);
		}
	}
	
	/**
	 * audioFile now points at the finished recording, so play() and getAudioData use it; dataUri
	 * holds the bare path until getAudioData adds the prefix.
	 */
	public void stopRecording(Action action) {
		if(!recording) {
			if(action != null)action.fireEvent(EventBinding.ON_ERROR);
			return;
		}
		audioFile = new File(recordPath);
		dataUri = audioFile.getAbsolutePath();
		
		recorder.stop();
		recorder.release();
		recording = false;
		recorder = null;
		if(action != null)action.fireEvent(EventBinding.ON_STOP);
	}
	
	/**
	 * With a file present, the prefixed path is stored in XmlConfigManager mapped to the plain
	 * path and becomes dataUri; otherwise dataUri is returned as last set.
	 */
	public String getAudioData() {
		if(audioFile != null) {
			XmlConfigManager.getInstance().putValue("[*!" + audioFile.getAbsolutePath(), audioFile.getAbsolutePath());
			dataUri = "[*!" + audioFile.getAbsolutePath();
		}
		
		return dataUri;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayer();
		fireEvent(EventBinding.ON_FINISH);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer also call onCompletion, so ON_ERROR is followed by
		// ON_FINISH.
		fireEvent(EventBinding.ON_ERROR);
		return false;
	}
	
	@Override
	public JsonObject getDataJson() {
		String data = getAudioData();

		String encoded = "";
		if(data != null) {
			if(data.startsWith("[*!")) {
				data = data.substring(3);
			}
			
			try {
				File dataFile = new File(data);
				byte[] content = SystemHelper.readFileBytes(dataFile);
				byte[] encodedContent = Base64.encode(content);
				encoded = new String(encodedContent);
			}catch(Exception fe) {
				
			}
		}
		
		JsonObject json = new JsonObject();
		json.addProperty("name", "audio.mp3");
		json.addProperty("content", encoded);
		
		return json;
	}
	
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	
	private String recordPath = null;

	private int pausePosition = 0;
	private boolean paused = false;
	private boolean recording = false;
	
	/**
	 * Milliseconds, set when playback starts and kept after release for keyDuration.
	 */
	public long duration;
	
	public SourceRefItem resultAction;
	public String url = null;
	public String urlSource = null;
	public String dataUri = null;
	public String dataTemplate = null;
	
	public File audioFile;
	
}
