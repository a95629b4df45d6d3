/*
 * Robolectric tests that build a page of media items and buttons, tap the buttons through
 * AppDriver, and check which event texts reach label 201 and what the items' properties become.
 * Each test starts its own app through start(). Robolectric shadows supply the media player, video
 * view, activity results and permission prompts, and the Provider class answers content queries
 * and inserts for the media store. An activity an action starts for a result is answered with
 * answer() after the tap that started it. Permission prompts are answered with answerPermission
 * before the action's events are checked.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.quaberix.flexcoder2.items.FlexItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Media actions run from a button through the app to Robolectric's media services, and their answers back to the events. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/** Starts an export whose page 2 holds label 201 (where events write), the given items and the page's events. */
	static AppDriver start(String objs, String data, String... pageEvents) {
		// Label 201 starts as "-", so any event that marks it shows a change. The extra data and
		// the page events follow the label's own data.
		return AppDriver.start(export(pages(withEvents(page(2, obj(201, "LABEL", 200, 0, 0, 320, 30) + objs, data(201, prop("Text", "-")) + data), pageEvents))));
	}

	/** Button 203+n, in row n. */
	static String buttonObj(int id) {
		// Buttons are stacked 30 pixels apart from y 40: 203 at 40, 204 at 70, 208 at 190.
		return obj(id, "BUTTON", 200, 0, 40 + (id - 203) * 30, 320, 28);
	}

	/** Change Value of label 201 to the text: shows that an event ran. */
	static String mark(String text) {
		return set(201, "Text", text);
	}

	/** An action on item `item` of page 2 (its Source), with its own events. */
	static String src(String type, int item, String... events) {
		// copyOf grows the events by one empty slot, which the Source reference fills, so the
		// source always comes after the action's own events.
		String[] parts = Arrays.copyOf(events, events.length + 1);
		parts[events.length] = ref("Source", 2, item, "Id");
		return action(type, parts);
	}

	static String label(AppDriver app) {
		return app.property(201, "Text");
	}

	/** The activity the app started for a result, answered as the camera, gallery or contacts app does. */
	static Intent answer(AppDriver app, int resultCode, Intent data) {
		// getNextStartedActivityForResult removes the request from the shadow's queue, so each
		// call answers the next pending request. receiveResult delivers it, and idle lets the app
		// handle it before the caller checks labels.
		Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		shadowOf(app.activity).receiveResult(request, resultCode, data);
		app.idle();
		return request;
	}

	/** The device's media store or contacts: a row (its columns and values) per URI path; an insert makes a file row. */
	public static class Provider extends ContentProvider {
		/**
		 * The map is keyed by URI path. Each value holds the column names at index 0 and the
		 * single row's values at index 1.
		 */
		final Map<String, Object[][]> rows = new HashMap<>();

		static Provider register(String authority) {
			// Robolectric creates the provider and registers it under the authority, so resolver
			// calls on that authority reach this instance.
			return Robolectric.setupContentProvider(Provider.class, authority);
		}

		Provider row(String path, String[] columns, Object... values) {
			// A second row for the same path replaces the first. Returning this allows chaining
			// after register.
			rows.put(path, new Object[][] { columns, values });
			return this;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Object[][] row = rows.get(uri.getPath());
			// An unknown path gives a cursor with no columns and no rows rather than null.
			MatrixCursor c = new MatrixCursor(row == null ? new String[0] : (String[]) row[0]);
			if (row != null)
				c.addRow(row[1]);
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The new id is one more than the rows held, and the cache file takes the count before
			// the new row is added. With no rows, insert gives .../1 backed by media0.jpg.
			Uri item = uri.buildUpon().appendPath("" + (rows.size() + 1)).build();
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + rows.size() + ".jpg");
			// Recording the DATA column lets a later query on the new URI return the file path.
			row(item.getPath(), new String[] { MediaStore.MediaColumns.DATA }, file.getAbsolutePath());
			// Writes the app makes through the resolver to the new URI land in that cache file.
			// The checked exception is wrapped because the supplier cannot throw it.
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
				try {
					return new FileOutputStream(file);
				} catch (java.io.FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			});
			return item;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets the main looper's clock run on (media preparation, playback). */
	static void play(long ms) {
		// idleFor advances the main looper's clock and runs whatever falls due, such as a playing
		// clip's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A picture file as a camera or gallery leaves it. */
	static void writeImage(OutputStream out) throws Exception {
		// This writes a 64x48 red bitmap as JPEG at quality 90. The stream is closed here, so each
		// caller passes a fresh one.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	static File cacheFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	@Test
	public void audioPlaysPausesResumesStopsAndRecords() {
		String url = "http://localhost/song.mp3";
		// MediaInfo gives the clip a 3000 ms duration and no preparation delay, so it completes
		// once 3000 ms of play have passed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Buttons 203 to 208 start, pause, resume and stop the audio, then start and stop a
		// recording; the recording actions carry their own On Start and On Stop.
		AppDriver app = start(obj(210, "AUDIO", 200, 0, 0, 1, 1) + buttonObj(203) + buttonObj(204) + buttonObj(205) + buttonObj(206)
				+ buttonObj(207) + buttonObj(208),
				data(210, prop("Url", url), event("On Start", mark("started")), event("On Pause", mark("paused")),
						event("On Resume", mark("resumed")), event("On Stop", mark("stopped")), event("On Finish", mark("finished")))
						+ touch(203, src("Start Audio", 210)) + touch(204, src("Audio Pause", 210))
						+ touch(205, src("Audio Resume", 210)) + touch(206, src("Stop Audio", 210))
						+ touch(207, src("Audio Record Start", 210, event("On Start", mark("recording"))))
						+ touch(208, src("Audio Record Stop", 210, event("On Stop", mark("recorded")))));
		app.tap(203);
		// Ten milliseconds lets preparation finish and playback begin before On Start is checked.
		play(10);
		assertEquals("started", label(app));
		app.tap(204);
		assertEquals("paused", label(app));
		app.tap(205);
		assertEquals("resumed", label(app));
		// 4000 ms exceeds the 3000 ms duration, so playback completes and On Finish replaces the
		// resumed text.
		play(4000);
		assertEquals("finished", label(app));
		// Starting again and then stopping shows that Stop Audio fires On Stop on a playing item.
		app.tap(203);
		play(10);
		app.tap(206);
		assertEquals("stopped", label(app));

		app.tap(207);
		// Recording waits for the permission answer before its On Start runs.
		app.answerPermission(true);
		assertEquals("recording", label(app));
		app.tap(208);
		assertEquals("recorded", label(app));
		// The recorded file's path is stored in Data behind the same [*! prefix the other tests
		// give file paths, under an audios/records folder with a .3gp name.
		assertTrue(app.property(210, "Data"), app.property(210, "Data").matches("\\[\\*!.*/audios/records/.*\\.3gp"));
	}

	@Test
	public void videoPlaysPausesResumesStopsAndRecords() {
		AppDriver app = start(obj(211, "VIDEO", 200, 0, 100, 320, 200) + buttonObj(203) + buttonObj(204) + buttonObj(205)
				+ buttonObj(206) + buttonObj(207) + buttonObj(208),
				data(211, prop("Url", "http://localhost/v.mp4"), event("On Start", mark("started")), event("On Pause", mark("paused")),
						event("On Resume", mark("resumed")), event("On Stop", mark("stopped")))
						+ touch(203, src("Start Video", 211)) + touch(204, src("Video Pause", 211))
						+ touch(205, src("Video Resume", 211)) + touch(206, src("Stop Video", 211))
						+ touch(207, src("Video Record Start", 211, event("On Start", mark("recording"))))
						+ touch(208, src("Video Record Stop", 211, event("On Stop", mark("recorded")))));
		FlexItem item = app.item(211);
		// The shadow of the VideoView inside the item reports the URI, path and state the app gave
		// it.
		ShadowVideoView video = shadowOf(AppDriver.find(item, VideoView.class));
		// Stop on a video that never started still fires On Stop.
		app.tap(206);
		assertEquals("stopped", label(app));
		app.tap(203);
		assertEquals("started", label(app));
		assertEquals("http://localhost/v.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		app.tap(204);
		assertEquals("paused", label(app));
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		app.tap(205);
		assertEquals("resumed", label(app));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// No permission prompt is answered in this test before the video recording events run.
		app.tap(207);
		assertEquals("recording", label(app));
		app.tap(208);
		assertEquals("recorded", label(app));
		app.tap(203);
		// After a recording, Start Video plays the recorded file, whose name carries the item id
		// 211.
		assertTrue(video.getVideoPath(), video.getVideoPath().endsWith("/videorecord-211.mp4"));
	}

	@Test
	public void screenCaptureTakesTheCameraImageAndPrintScreenSavesTheScreen() throws Exception {
		// The media store provider is registered before the app starts, so the capture's insert
		// has somewhere to go.
		Provider.register(MediaStore.AUTHORITY);
		AppDriver app = start(obj(212, "SNAPSHOT", 200, 0, 250, 100, 100) + buttonObj(203) + buttonObj(204),
				data(212, "") + touch(203, src("Screen Capture", 212, event("On Success", mark("captured")), event("On Error", mark("failed"))))
						+ touch(204, src("Print Screen", 212, event("On Success", mark("printed")))));
		// This grants the permission the app asks for on start, before the capture is tapped.
		app.answerPermission(true);
		app.tap(203);
		// peek leaves the request queued, so answer() below can still consume it.
		Intent camera = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The image is written to the EXTRA_OUTPUT path the app supplied, as a camera does, before
		// the result arrives.
		writeImage(new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// A camera given an output location answers without data, so the app must read the file it
		// named.
		answer(app, Activity.RESULT_OK, null);
		assertEquals("captured", label(app));
		// Data holds the captured file behind the [*! prefix.
		assertTrue(app.property(212, "Data"), app.property(212, "Data").startsWith("[*!"));

		app.tap(204);
		// Print Screen starts no activity, and its success is reported directly on the tap.
		assertEquals("printed", label(app));
	}

	@Test
	public void cropsThePicturesImage() throws Exception {
		File jpg = cacheFile("pic.jpg");
		// The picture's resource points at a real JPEG in the cache, through the [*! prefix.
		writeImage(new FileOutputStream(jpg));
		Provider.register(MediaStore.AUTHORITY);
		AppDriver app = start(obj(212, "SNAPSHOT", 200, 0, 250, 100, 100) + obj(213, "PICTURE", 200, 100, 250, 200, 200)
				+ buttonObj(203) + buttonObj(204),
				data(212, "") + data(213, prop("Resource", "[*!" + jpg.getAbsolutePath()))
						+ touch(203, action("Start Cropping", ref("Source", 2, 213, "Id"), text("Keep Square", "true"), text("Crop Ratio", "")))
						+ touch(204, action("Crope Image", ref("Image", 2, 213, "Id"), ref("Image Factory", 2, 212, "Id"),
								event("On Success", mark("cropped")))));
		app.answerPermission(true);
		app.tap(203);
		app.tap(204);
		assertEquals("cropped", label(app));
		assertTrue(app.property(212, "Data"), app.property(212, "Data").startsWith("[*!"));
	}

	@Test
	public void videoCaptureTakesTheCamerasVideo() throws Exception {
		File mp4 = cacheFile("clip.mp4");
		// An empty file is enough, since only its path is checked.
		new FileOutputStream(mp4).close();
		AppDriver app = start(obj(214, "VIDEO RECORD", 200, 0, 250, 100, 100) + buttonObj(203),
				data(214, "") + touch(203, src("Video Capture", 214, event("On Success", mark("captured")), event("On Error", mark("failed")))));
		app.tap(203);
		app.answerPermission(true);
		// The camera's answer carries the clip's file URI as its data, and the returned request
		// shows which action was started.
		Intent camera = answer(app, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp4)));
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		assertEquals("captured", label(app));
		// Url takes the plain file path from the returned URI, with no prefix.
		assertEquals(mp4.getAbsolutePath(), app.property(214, "Url"));
	}

	@Test
	public void galleryPickAndCancelledPickReachSuccessAndError() throws Exception {
		File jpg = cacheFile("picked.jpg");
		writeImage(new FileOutputStream(jpg));
		// The row maps the gallery's content URI to the picked file's path through the DATA
		// column.
		Provider.register(MediaStore.AUTHORITY).row("/external/images/media/9", new String[] { MediaStore.MediaColumns.DATA }, jpg.getAbsolutePath());
		// With UseCamera false and UseGallery true, Screen Capture starts a pick instead of the
		// camera.
		AppDriver app = start(obj(212, "SNAPSHOT", 200, 0, 250, 100, 100) + buttonObj(203),
				data(212, prop("UseCamera", "false") + prop("UseGallery", "true"))
						+ touch(203, src("Screen Capture", 212, event("On Success", mark("picked")), event("On Error", mark("failed")))));
		app.answerPermission(true);
		app.tap(203);
		answer(app, Activity.RESULT_OK, null); // the gallery answers OK without a picked image
		assertEquals("failed", label(app));
		app.tap(203);
		// The content URI resolves through Provider to picked.jpg, and On Success runs.
		answer(app, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("picked", label(app));
		assertTrue("the user's picture stays in the gallery", jpg.exists());
		app.tap(203);
		// A cancelled pick also runs On Error.
		answer(app, Activity.RESULT_CANCELED, null);
		assertEquals("failed", label(app));
	}

	@Test
	public void deniedPermissionsReachTheErrorPath() {
		AppDriver app = start(obj(212, "SNAPSHOT", 200, 0, 250, 100, 100) + obj(214, "VIDEO RECORD", 200, 0, 350, 100, 100)
				+ obj(210, "AUDIO", 200, 0, 0, 1, 1) + buttonObj(203) + buttonObj(204) + buttonObj(205) + buttonObj(206),
				data(212, "") + data(214, "") + touch(203, src("Screen Capture", 212, event("On Error", mark("no camera"))))
						+ touch(204, src("Video Capture", 214, event("On Error", mark("no video"))))
						+ touch(205, src("Audio Record Start", 210, event("On Error", mark("no mic"))))
						+ touch(206, src("Print Screen", 212, event("On Error", mark("no storage")))));
		// The first denial answers the permission asked at start. Each tap below asks again and is
		// denied.
		app.answerPermission(false);
		app.tap(203);
		app.answerPermission(false);
		assertEquals("no camera", label(app));
		app.tap(204);
		app.answerPermission(false);
		assertEquals("no video", label(app));
		app.tap(205);
		app.answerPermission(false);
		assertEquals("no mic", label(app));
		app.tap(206);
		app.answerPermission(false);
		assertEquals("no storage", label(app));
	}

	@Test
	public void audioOfAMissingFileAndARecordStopWithoutARecordingAnswerErrors() {
		String path = cacheFile("gone.mp3").getAbsolutePath();
		// The shadow player throws FileNotFoundException when given this path, as if the file were
		// gone.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
		AppDriver app = start(obj(210, "AUDIO", 200, 0, 0, 1, 1) + buttonObj(203) + buttonObj(204),
				data(210, prop("Data", "[*!" + path), event("On Start", mark("started")), event("On Error", mark("error")))
						+ touch(203, src("Start Audio", 210)) + touch(204, src("Audio Record Stop", 210, event("On Error", mark("not recording")))));
		app.tap(203);
		assertEquals("error", label(app));
		// Stopping a recording that never started runs the action's own On Error.
		app.tap(204);
		assertEquals("not recording", label(app));
	}

	@Test
	public void snapshotBase64IsEmptyBeforeAnyPicture() {
		AppDriver app = start(obj(212, "SNAPSHOT", 200, 0, 250, 100, 100) + buttonObj(203),
				data(212, "") + touch(203, action("Change Value", ref("Source", 2, 212, "Base64"), ref("Assign", 2, 201, "Text"))));
		app.answerPermission(true);
		app.tap(203);
		// No picture exists yet, so the copied Base64 is empty.
		assertEquals("", label(app));
	}
}
