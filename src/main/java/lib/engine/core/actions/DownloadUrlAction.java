package lib.engine.core.actions;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.quaberix.flexcoder.http.AsyncHttpResponseHandler;
import com.quaberix.flexcoder.http.HTTPManager;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;

// downloads the Source url into the Downloads folder; On Success once the file is written, On Error otherwise
public class DownloadUrlAction extends Action {

	private static String sourceKey = "Source";

	public DownloadUrlAction(Context context, int id) {
		super(context, id, Action.DOWNLOAD_URL);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
		events.add(new EventBinding(context, EventBinding.ON_ERROR));
	}

	@Override
	public String execute() {
		try {
			// A url with no scheme is fetched as http.
			String urlStr = getProperty(sourceKey).getValue();
			if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
				urlStr = "http://" + urlStr;
			// getName keeps only the final name, so the file lands directly in Downloads and
			// overwrites one of the same name. A url with no path segment throws and fires On
			// Error.
			final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(Uri.parse(urlStr).getLastPathSegment()).getName());
			// The request uses the escaped url; the file name comes from the unescaped one.
			HTTPManager.get(context, SystemHelper.urlEncodeSpecialChars(urlStr), null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// Creates the Downloads folder if it is missing before writing.
						file.getParentFile().mkdirs();
						try (FileOutputStream out = new FileOutputStream(file)) {
							out.write(responseBody);
						}
						fireEvent(EventBinding.ON_SUCCESS);
					} catch (Exception e) {
						fireEvent(EventBinding.ON_ERROR);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					fireEvent(EventBinding.ON_ERROR);
				}
			});
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}
}
