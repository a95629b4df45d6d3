package com.elrorix.ouno.vbuyback;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app from its launcher under Robolectric, prints the screen, then plays the
 * user's steps given in -Dsteps, printing the screen after each: "tap ID; longtap ID; type ID text; ime ID done|search|send;
 * back; swipe ID; wait MS; restart; prop ID Name; png FILE".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppDriver app = AppDriver.start();
		System.out.println("== started\n" + app.screen() + app.dialog());
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			// Limit 3 keeps spaces in the third word: "type 5 a b" types "a b".
			String[] w = step.trim().split(" ", 3);
			// An empty -Dsteps or a trailing ";" gives an empty step, which is skipped.
			if (w[0].isEmpty())
				continue;
			switch (w[0]) {
			case "tap": app.tap(Integer.parseInt(w[1])); break;
			case "longtap": app.longTap(Integer.parseInt(w[1])); break;
			case "type": app.type(Integer.parseInt(w[1]), w.length > 2 ? w[2] : ""); break;
			// Any word other than search or send means done.
			case "ime": app.imeAction(Integer.parseInt(w[1]), w[2].equals("search") ? EditorInfo.IME_ACTION_SEARCH
					: w[2].equals("send") ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE); break;
			case "back": app.back(); break;
			case "swipe": app.swipe(Integer.parseInt(w[1])); break;
			// Later steps act on the new driver.
			case "restart": app = AppDriver.start(); break;
			case "wait": app.settle(Long.parseLong(w[1])); break;
			// prop, png and map use continue, so no screen is printed after them.
			case "prop": System.out.println(w[1] + "." + w[2] + " = " + app.property(Integer.parseInt(w[1]), w[2])); continue;
			case "png": app.png(w[1]); System.out.println("wrote " + w[1]); continue;
			// substring(7) drops "dialog ", so the rest, spaces included, is the text; taptext and
			// location do the same.
			case "dialog": app.pressDialog(step.trim().substring(7)); break;
			case "taptext": app.tapText(step.trim().substring(8)); break;
			case "pull": app.pull(Integer.parseInt(w[1])); break;
			case "map": System.out.print(app.map(Integer.parseInt(w[1]))); continue;
			case "marker": app.tapMarker(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "mapbutton": app.tapMapButton(Integer.parseInt(w[1]), w[2]); break;
			case "permission": app.answerPermission(w[1].equals("allow")); break;
			case "location": app.location(step.trim().substring(9)); break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println("== " + step.trim() + (app.activity.isFinishing() ? " (the app closed)" : "") + "\n" + app.screen() + app.dialog());
			// Drains the activities started during the step, so each is printed once.
			for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity()) != null;)
				System.out.println("started " + i.toUri(0));
		}
	}
}
