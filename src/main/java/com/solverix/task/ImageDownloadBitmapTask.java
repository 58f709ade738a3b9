/*
 * An AsyncTask whose doInBackground returns a null Bitmap for any parameters.
 */
package com.solverix.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageDownloadBitmapTask extends AsyncTask<Object,Object,Bitmap>{

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bitmap = null;
		
		return bitmap;
	}

}
