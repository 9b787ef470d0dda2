/*
 * Shows rows of an image and a text, fetching images over HTTP on worker threads and keeping
 * decoded bitmaps in a cache keyed by URL. On a cache miss, getView calls loadImage, which
 * downloads the image on a new thread. Back on the UI thread, loadImage stores the bitmap and sets
 * it on every visible row whose ImageView is tagged with that URL. The cache and the in-flight set
 * are read and changed only on the UI thread, so they need no locking.
 */
package elt.nhcue.gssphd.scribbles.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import elt.nhcue.gssphd.R;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 塗鴉牆列表：每列一張圖加一段文字，圖片在背景執行緒下載
 */
public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	private static final String TAG = "ImageAndTextListAdapter";

	private Activity activity;
	private ListView listView;
	// 以網址為key的圖片快取（只在主執行緒存取）
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Holds the URLs with a download in progress, so a second thread is not started for the same
	 * image. An entry is removed before the result is checked, so a failed download is retried by
	 * the next getView.
	 */
	private HashSet<String> loading = new HashSet<String>();

	public ImageAndTextListAdapter(Activity activity, List<ImageAndText> imageAndTexts, ListView listView) {
		super(activity, 0, imageAndTexts);
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = activity.getLayoutInflater().inflate(R.layout.scrrible_list_image_and_text, parent, false);
		}
		ImageAndText imageAndText = getItem(position);

		TextView textView = (TextView) rowView.findViewById(R.id.scrrible_list_text);
		textView.setText(imageAndText.getText());

		ImageView imageView = (ImageView) rowView.findViewById(R.id.scrrible_list_image);
		String imageUrl = imageAndText.getImageUrl();
		// The tag records which URL this row wants now. A recycled row gets the new URL, so a late
		// download for its old URL no longer matches it.
		imageView.setTag(imageUrl);
		Bitmap bitmap = null;
		if (imageUrl != null && imageCache.containsKey(imageUrl)) {
			// The soft reference may have been cleared under memory pressure, so get() can return
			// null and the image is fetched again.
			bitmap = imageCache.get(imageUrl).get();
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// Clearing the image first stops a recycled row from showing the previous row's
			// picture while the new one loads.
			imageView.setImageDrawable(null);
			if (imageUrl != null && !imageUrl.equals(""))
				loadImage(imageUrl);
		}
		return rowView;
	}

	// 背景下載圖片，完成後在主執行緒放到仍顯示該網址的列上
	private void loadImage(final String imageUrl) {
		if (loading.contains(imageUrl))
			return;
		loading.add(imageUrl);
		new Thread() {
			public void run() {
				final Bitmap bitmap = loadImageFromUrl(imageUrl);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loading.remove(imageUrl);
						if (bitmap == null)
							return;
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						for (int i = 0; i < listView.getChildCount(); i++) {
							ImageView imageView = (ImageView) listView.getChildAt(i)
									.findViewById(R.id.scrrible_list_image);
							if (imageView != null && imageUrl.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap loadImageFromUrl(String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and any exception also yields
			// null, so callers treat null as a failed load.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			Log.d(TAG, "load image fail: " + imageUrl + " " + e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
