/*
 * Callback interface receiving an exception together with its related FetchResult.
 */
package b.c.a.c0.callback;

import app.net.io.loader.FetchResult;

public interface FetchListener {
  void onError(Exception exception, FetchResult data);
}
