package lib.engine.core.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.io.File;
import java.io.FileOutputStream;

public class GenerateBarcodeAction extends Action {

	private static String sourceKey = "Source";
	private static int size = 512;

	public GenerateBarcodeAction(Context context, int id) {
		super(context, id, Action.GENERATE_BARCODE);
	}

	@Override
	public String execute() {
		try {
			// Always a 512x512 QR code of the Source text.
			BitMatrix matrix = new MultiFormatWriter().encode(getProperty(sourceKey).getValue(), BarcodeFormat.QR_CODE, size, size);
			Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			for (int x = 0; x < matrix.getWidth(); x++)
				for (int y = 0; y < matrix.getHeight(); y++)
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			// The timestamp in the name keeps earlier images; the cache folder may be cleared by
			// the system.
			File file = new File(context.getCacheDir(), "barcode" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String path = file.getAbsolutePath();
			// The returned value is the path prefixed with "[*!", stored as a key mapping back to
			// the path.
			XmlConfigManager.getInstance().putValue("[*!" + path, path);
			return "[*!" + path;
		} catch (Exception e) {
		}
		// Returns null on any failure.
		return null;
	}
}
