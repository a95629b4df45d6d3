/*
 * Downloads the file named by the "url" extra on an AsyncTask into an elrorix folder on external
 * storage, shows progress in a bar, then hands the saved path to DynamicActivity.instance.openFile
 * and finishes. If a non-empty file with the same name is already there, it is opened without
 * reading the response. downloadStatus is shared by the UI thread and the worker: cancelDownload
 * sets CANCEL, the worker's IOException handler sets ERROR, and onDownloadFinished acts on the
 * final value. Pressing back disconnects, cancels the task, deletes the file and closes the
 * activity.
 */
package com.quaberix.flexcoder2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrorix.ouno.vbuyback.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfficeFileDownloaderActivity extends Activity{
   
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Static, so it keeps the path of the last download even across activity instances.
     */
    private static String downloadedFilePath;
    /**
     * Reset to SUCCESS at the start of each doInBackground run; only cancel or an IOException
     * change it.
     */
    private DownloadStatus downloadStatus = DownloadStatus.DOWNLOAD_SUCCESS;
    
    public enum DownloadStatus {

        DOWNLOAD_SUCCESS,
        DOWNLOAD_ERROR,
        DOWNLOAD_CANCEL
    }

    /**
     * Does nothing when no download was started. Once the status is CANCEL, the worker's catch
     * leaves it unchanged, so onDownloadFinished neither opens the file nor shows the error
     * dialog.
     */
    private void cancelDownload(){
        if(downloadTask !=null){
            downloadStatus = DownloadStatus.DOWNLOAD_CANCEL;
            if (downloadTask.connection != null)
                downloadTask.connection.disconnect();
            downloadTask.cancel(true);
            // Deletes the partly written file so a later attempt is not served a truncated copy by
            // the existing-file check.
            if (downloadedFilePath != null)
                new File(downloadedFilePath).delete();
            this.finish();
        }
    }
    
    private void showErrorDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("HATA: Dosya indirilemedi..");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "TAMAM", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OfficeFileDownloaderActivity.this.finish();				
			}
		});
        dialog.show();
    }
  
	
    
  
    public void setFullScreen(){
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  
    FileDownloadTask downloadTask;

    
    /**
     * A new task is made on each call because an AsyncTask instance can only be executed once.
     */
    public void startDownload(String url){
		downloadTask = new FileDownloadTask(progressBar);
    	downloadTask.execute(url);
    }
    
    @Override
    public void onBackPressed() {
        cancelDownload();
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before content is set, so this runs before
    	// super.onCreate and setContentView.
    	setFullScreen();
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.office_file_viewer);
        
        progressBar = (ProgressBar)findViewById(R.id.downloadingProgressBar);
        loadingText = (TextView)findViewById(R.id.textViewLoading);
        
        // The launching intent must carry extras with a "url" string; with no extras, getExtras
        // returns null and this line throws.
        startDownload(getIntent().getExtras().getString("url"));

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    int progress;
    String fileName;
    static int downloadCount = 0;
    
    private class FileDownloadTask extends AsyncTask<String, Integer, Void> {

    	public HttpURLConnection connection;
    	ProgressBar progressBar;
    
    	
    	public FileDownloadTask(ProgressBar progressBar){
    		this.progressBar = progressBar;
    	}
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... sUrl) {
            try {
            	downloadStatus = DownloadStatus.DOWNLOAD_SUCCESS;
                URL url = new URL(sUrl[0]);
                Log.i("UI", url.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // pathName ends in "/" so appending fileName forms the full path stored in
                // downloadedFilePath.
                String pathName = Environment.getExternalStorageDirectory() +"/elrorix/";
                File mDirectory = new File(pathName);
                mDirectory.mkdirs();

                fileName = "Track";

                downloadCount++;

                // The name is everything after the last "/", so a url ending in /docs/report.pdf
                // saves as report.pdf; any query string stays part of the name.
                fileName =  sUrl[0].substring(sUrl[0].lastIndexOf("/")+1);
                downloadedFilePath = pathName +fileName;
                File outFile = new File(mDirectory, fileName);

					
                // A non-empty file with this name counts as already downloaded, even if an earlier
                // run left it incomplete.
                if(outFile.length()>0){
                	onDownloadFinished();
                	return null;
                }

                    // download the file
                FileOutputStream output = new FileOutputStream(outFile);
                InputStream input       = connection.getInputStream();

                byte data[]     = new byte[1024];
                long total     = 0;
                int count;


                    // Reads up to 1024 bytes per pass. With fileLength 2048 and 1024 bytes read so
                    // far, progress is 1024*100/2048 = 50; when the length is unknown (-1),
                    // progress stays 0. total is a long, so total*100 cannot overflow an int.
                    while ((count = input.read(data)) != -1) {
                        // publishing the progress....
                        total += count;
                        progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                        publishProgress(progress);
                        output.write(data, 0, count);
                    }




                output.close();
                input.close();
                onDownloadFinished();

            } catch (IOException e) {
            	// A CANCEL set by cancelDownload is kept, so a disconnect caused by the user is
            	// not reported as an error.
            	if(downloadStatus == DownloadStatus.DOWNLOAD_SUCCESS){
                    downloadStatus = DownloadStatus.DOWNLOAD_ERROR;
                }
                // fileName is set only once the url has been parsed, so earlier failures skip the
                // delete.
                if (fileName != null)
                    new File(downloadedFilePath).delete();
                e.printStackTrace();
                onDownloadFinished();
            }
            return null;
        }
        
        /**
         * Runs on the worker thread, so UI work is posted through
         * DynamicActivity.instance.runOnUiThread. A CANCEL status matches neither branch and does
         * nothing.
         */
        protected void onDownloadFinished(){

            if(downloadStatus == DownloadStatus.DOWNLOAD_SUCCESS){
                DynamicActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            	DynamicActivity.instance.openFile(downloadedFilePath);
                            	OfficeFileDownloaderActivity.this.finish();
                            } catch (Exception exc) {
                            }
                        }
                    });
            }else if(downloadStatus == DownloadStatus.DOWNLOAD_ERROR){
                DynamicActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bar is hidden before the dialog, whose button closes the
                            // activity.
                            progressBar.setVisibility(View.GONE);
                            showErrorDialog();
                        }
                    });

            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the 0–100 value passed to publishProgress.
            progressBar.setProgress(progress[0]);
        }
    }
}
