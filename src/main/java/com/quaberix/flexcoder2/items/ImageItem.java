/*
 * Shows one image in one of two modes: a single zoomable view for a resource image or a plain
 * color, or a swipeable pager for a comma-separated url list. Visibility switches between the two.
 * Properties arrive through setProperty or XML and trigger a reload, and view changes are posted
 * to the activity's UI thread, so callers may run on any thread. The pager adapter reports load
 * progress through the listener methods, which drive the spinner. An optional centered frame marks
 * the area that getCropImage cuts out.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ImageCallback;
import com.quaberix.flexcoder2.interfaces.ImageItemListener;
import com.quaberix.flexcoder2.interfaces.ImagePagerAdapter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PICTURE: the image of a resource (ImageSource) in a TouchImageView, or one or more
 * comma separated urls in a ViewPager; optional zoom, load indicator and crop frame.
 */
public class ImageItem extends FlexItem implements ImageItemListener {

	public ImageSource imageSource = new ImageSource(-1);
	public String url = "";
	/**
	 * Raw url value from XML. setTableRow passes it through resolveTemplate with each new row.
	 */
	public String urlTemplate;
	public String scaleType = "Matrix";
	public boolean zoomingEnable = false;
	public boolean indicatorEnable = false;

	private TouchImageView imageView;
	private ViewPager pager;
	private ImagePagerAdapter adapter;
	private ProgressBar indicator;
	private View cropFrame;

	public ImageItem(Context context, Page page, int id) {
		super(context, page, id);
		type = keyPictureType;

		imageView = new TouchImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		adapter = new ImagePagerAdapter(context, this);
		adapter.loadListener = this;
		adapter.bindClickListener(imageView);
		pager = new ViewPager(context);
		pager.setAdapter(adapter);
		pager.setVisibility(View.GONE);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reloads the page that became visible, for example after swiping to the second
				// url.
				adapter.reloadImage(position);
			}
		});
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		indicator = new ProgressBar(context);
		indicator.setVisibility(View.GONE);
		LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l.addRule(CENTER_IN_PARENT);
		addView(indicator, l);
	}

	public void loadImage() {
		if (imageSource.getInputType() == ImageSource.TYPE_URL) {
			setUrl(imageSource.url);
			return;
		}
		// The bitmap is fetched on the calling thread before the post, so only the view update
		// runs on the UI thread. Color sources load no bitmap.
		final Bitmap bitmap = imageSource.getInputType() == ImageSource.TYPE_COLOR ? null : imageSource.getBitmap();
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				pager.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageView.touchEnabled = zoomingEnable;
				applyScaleType(scaleType, imageView);
				if (imageSource.getInputType() == ImageSource.TYPE_COLOR)
					imageView.setBackgroundColor(Color.parseColor(imageSource.url));
				imageView.setImageBitmap(bitmap);
				// The zoom is reset so a new image does not inherit the previous pan and scale.
				imageView.resetZoom();
			}
		});
	}

	public void setUrl(String value) {
		url = value;
		// "a.jpg,b.jpg" gives two pager pages. Spaces around the commas are not trimmed.
		final String[] urls = value.split(",");
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				imageView.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
				adapter.setUrls(urls);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void applyScaleType(String type, TouchImageView view) {
		try {
			// Names like "fit center" map to FIT_CENTER, and "Matrix" maps to MATRIX. Unknown
			// names throw inside the try and leave the scale type unchanged.
			view.setScaleType(ImageView.ScaleType.valueOf(type.toUpperCase().replace(' ', '_')));
		} catch (Exception e) {
		}
	}

	public void setImageInterface(ImageCallback callback) {
		imageView.setImageInterface(callback);
		// Pager views that already exist in the adapter receive the callback as well.
		for (TouchImageView view : adapter.views)
			view.setImageInterface(callback);
	}

	public void onImageClick() {
		requestDefaultFocus();
	}

	private TouchImageView getShownView() {
		// The visible mode decides which view the crop frame and touch settings apply to.
		return pager.getVisibility() == View.VISIBLE ? adapter.getView(pager.getCurrentItem()) : imageView;
	}

	// a frame of the given ratio ("w:h") over the image; the image can be moved and zoomed under it
	public void showCrop(final boolean show, final boolean keepSquare, final String ratio) {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				if (cropFrame != null)
					removeView(cropFrame);
				cropFrame = null;
				// After the frame is hidden, touch stays on only when zooming is enabled.
				getShownView().touchEnabled = show || zoomingEnable;
				if (!show)
					return;
				float r = 0;
				try {
					String[] parts = ratio.split(":");
					// "4:3" gives 1.333 and "2" alone gives 2. Unparsable text leaves 0, so the
					// frame covers the whole item.
					r = Float.parseFloat(parts[0]) / (parts.length > 1 ? Float.parseFloat(parts[1]) : 1);
				} catch (Exception e) {
				}
				if (keepSquare)
					r = 1;
				int w = getWidth(), h = getHeight();
				if (r > 0) {
					// The frame is the largest box of ratio r inside the item. For a 1000x500
					// item, r=1 gives 500x500 and r=4 gives 1000x250.
					if (w > h * r)
						w = (int) (h * r);
					else
						h = (int) (w / r);
				}
				GradientDrawable border = new GradientDrawable();
				border.setStroke(3, Color.WHITE);
				cropFrame = new View(getContext());
				cropFrame.setBackgroundDrawable(border);
				LayoutParams l = new LayoutParams(w, h);
				l.addRule(CENTER_IN_PARENT);
				addView(cropFrame, l);
			}
		});
	}

	// the part of the shown bitmap under the crop frame (the whole bitmap without one)
	public Bitmap getCropImage() {
		TouchImageView view = getShownView();
		// Requires the shown drawable to be a BitmapDrawable.
		Bitmap source = ((BitmapDrawable) view.getDrawable()).getBitmap();
		if (cropFrame == null)
			return source;
		RectF rect = new RectF(cropFrame.getLeft(), cropFrame.getTop(), cropFrame.getRight(), cropFrame.getBottom());
		Matrix inverse = new Matrix();
		view.getImageMatrix().invert(inverse);
		// The inverted image matrix maps the frame from view coordinates into drawable
		// coordinates. This works because the views fill the item.
		inverse.mapRect(rect);
		// The drawable's intrinsic width can differ from the bitmap's pixel width, so the
		// rectangle is rescaled. A 2000 px bitmap with an intrinsic width of 1000 gives a scale of
		// 2.
		float scale = source.getWidth() / (float) view.getDrawable().getIntrinsicWidth();
		// Clamping to the bitmap keeps the region valid when the frame reaches past the image
		// edges.
		int left = (int) Math.max(0, rect.left * scale), top = (int) Math.max(0, rect.top * scale);
		int right = (int) Math.min(source.getWidth(), rect.right * scale), bottom = (int) Math.min(source.getHeight(), rect.bottom * scale);
		return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
	}

	@Override
	public void setTableRow(Row row) {
		// A null row leaves the item untouched, including its base class state.
		if (row == null)
			return;
		super.setTableRow(row);
		if (urlTemplate != null)
			setUrl(resolveTemplate(row, urlTemplate));
	}

	@Override
	public boolean setProperty(String key, String value) {
		// Base class properties take precedence; only keys it rejects are handled here. Returning
		// false tells the caller the key is unknown.
		if (super.setProperty(key, value))
			return true;

		if (key.compareTo(keyResource) == 0) {
			imageSource.parseSource(value);
			loadImage();
		} else if (key.compareTo(keyUrl) == 0) {
			setUrl(value);
		} else if (key.compareTo(keyScaleType) == 0) {
			scaleType = value;
			applyScaleType(scaleType, imageView);
		} else if (key.compareTo(keyZoomingEnable) == 0) {
			zoomingEnable = Boolean.parseBoolean(value);
			imageView.touchEnabled = zoomingEnable;
		} else if (key.compareTo(keyIndicatorEnable) == 0) {
			indicatorEnable = Boolean.parseBoolean(value);
		} else
			return false;
		return true;
	}

	@Override
	public String getProperty(String key) {
		String value = super.getProperty(key);
		if (value != null)
			return value;

		if (key.compareTo(keyResource) == 0)
			return imageSource.serialize();
		else if (key.compareTo(keyUrl) == 0)
			return url;
		else if (key.compareTo(keyScaleType) == 0)
			return scaleType;
		else if (key.compareTo(keyZoomingEnable) == 0)
			return "" + zoomingEnable;
		else if (key.compareTo(keyIndicatorEnable) == 0)
			return "" + indicatorEnable;
		// Unknown keys return null, the same value the base class gave.
		return value;
	}

	@Override
	public void readPropertiesXml(Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node el = list.item(i);
			if (el.getNodeName().compareTo("PROPERTY") != 0) continue;
			String name = el.getAttributes().getNamedItem("Name").getNodeValue();
			String value = el.getAttributes().getNamedItem("Value").getNodeValue();

			if (name.compareTo("ResourceId") == 0) {
				// ResourceId is read only from XML. The value is the key, and readXml gets the
				// element itself for further source details.
				imageSource.setCacheKey(Integer.parseInt(value));
				imageSource.readXml(el);
				loadImage();
			} else if (name.compareTo(keyUrl) == 0) {
				// Keeping the raw value as the template lets setTableRow resolve it again for each
				// row.
				urlTemplate = value;
				setUrl(value);
			} else if (!setProperty(name, value))
				super.readPropertiesXml(el);
		}
	}

	private void showIndicator(final boolean show) {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				indicator.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onStart() {
		// The spinner appears at load start only when indicatorEnable is set. Completion, cancel
		// and failure all hide it.
		showIndicator(indicatorEnable);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
	}

	@Override
	public void onLoadComplete() {
		showIndicator(false);
	}

	@Override
	public void onLoadCancelled() {
		showIndicator(false);
	}

	@Override
	public void onLoadFailed() {
		showIndicator(false);
	}
}
