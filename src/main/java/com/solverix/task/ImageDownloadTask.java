/*
 * Downloads an image from a URL on a background thread, rounds its corners with a value of 20, and
 * sets it on an ImageView on the UI thread. params[0] is the URL and params[1] the target view. An
 * empty URL or any failure leaves the result null, which onPostExecute still sets on the view.
 */
package com.solverix.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.solverix.util.PictureUtils;
import com.solverix.util.StringUtils;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap>{
	private String tag = "ImageDownloadTask";
	private ImageView imageView = null;
	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bmp = null;
		// The view is read before the URL check, so onPostExecute has a target even when nothing
		// is downloaded.
		imageView = (ImageView) params[1];
		try {
			if(params[0] != null && StringUtils.isNotEmpty(params[0].toString())){
				URL url = new URL((String)params[0]);
				InputStream input = url.openStream();
				bmp = BitmapFactory.decodeStream(input);
				bmp = PictureUtils.getRoundedCornerBitmap(bmp, 20f);
			}
		} catch (Exception e) {
			Log.e(tag, "Download Image Error!");
		}
		return bmp;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
	}
}
