package lib.engine.core.actions;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;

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
	public String getTitle() {
		try {
			String urlStr = getProperty(sourceKey).getValue();
			if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
				urlStr = "http://" + urlStr;
			Uri uri = Uri.parse(urlStr);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			if (uri.getLastPathSegment() != null)
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
			((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
			attachListener(EventBinding.ON_SUCCESS);
		} catch (Exception e) {
			attachListener(EventBinding.ON_ERROR);
		}
		return null;
	}
}
