package com.evrelio.dissuereader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

public class TdiWebImageView extends AppCompatImageView {

	private static final String TAG = "TdiWebImageView";
	private DownloadTask task = null;
	public int width;
	public int height;
	private TdiImageViewDelegate delegate;

	public TdiWebImageView(Context context) {
		super(context);
	}

	public TdiWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TdiWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
	}

	public void setDelegate(TdiImageViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void setImageUrl(final String url, final String savePath) {
		try {
			if (task == null) {
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// THREAD_POOL_EXECUTOR is used from API 11 so downloads run in parallel; older
					// versions fall back to execute().
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savePath);
				} else {
					task.execute(url, savePath);
				}
			} else {
				// The previous task is cancelled before replacement, so a RUNNING one cannot show its
				// image, or save it for the issue now bound, after the new task starts.
				switch (task.getStatus()) {
					case FINISHED:
					case PENDING:
						task.cancel(true);
						task = new DownloadTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savePath);
						} else {
							task.execute(url, savePath);
						}
						break;
					case RUNNING:
						task.cancel(true);
						task = new DownloadTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// a rejected start here is dropped without retrying
							try {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savePath);
							} catch (RejectedExecutionException rejected) {
							}
						} else {
							task.execute(url, savePath);
						}
						break;
				}

			}
		} catch (RejectedExecutionException exception) {
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setImageUrl(url, savePath);
					}
				}, 1500);
			} catch (Exception e) {
			}
		}
	}

	private class DownloadTask extends AsyncTask<String, Void, TaskData>
	{

		String imageUrl;
		Resources resources;

		/**
		 * Ratios are rounded, not floored: a 2000x1000 image against 320x260 gives round(6.25)=6
		 * and round(3.85)=4, so 4. A zero result is treated by BitmapFactory as 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
			final int imageHeight = options.outHeight;
			final int imageWidth = options.outWidth;
			int inSampleSize = 1;

			if (imageHeight > reqHeight || imageWidth > reqWidth) {

				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) imageHeight / (float) reqHeight);
				final int widthRatio = Math.round((float) imageWidth / (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will guarantee
				// a final image with both dimensions larger than or equal to the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}

			return inSampleSize;
		}

		public Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// On this pass we setup options to only return the bitmap height & width
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
			// outHeight.
			BitmapFactory.decodeFile(path, options);

			// Setup inSampledSize based on desired width/height
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// On this pass we actually decode the file
			options.inJustDecodeBounds = false;

			Bitmap bitmap;
			try
			{
				bitmap = BitmapFactory.decodeFile(path, options);
			}
			catch (OutOfMemoryError e2)
			{
				// try again after gc
				System.gc();

				try
				{
					Log.w(TAG, "Could not decode file due to out of memory error. Retrying with higher sample size", e2);
					// The second attempt decodes at half the previous resolution; if it also fails
					// the result is null.
					options.inSampleSize = options.inSampleSize * 2;
					bitmap = BitmapFactory.decodeFile(path, options);

				}
				catch (OutOfMemoryError e3)
				{
					Log.e(TAG, "Could not decode file due to out of memory error", e2);
					bitmap = null;
				}
			}
			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			if (delegate != null)
			{
				delegate.startedLoadingImage();
			}
			// Resources are read here on the UI thread for use in doInBackground.
			resources = getResources();
		}

		@Override
		protected TaskData doInBackground(String... params) {
			if (!this.isCancelled()) {
				String url = params[0];
				String savePath = params[1];
				imageUrl = url;

				File saveFile = new File(savePath);

				if (saveFile.exists()) {
					Bitmap bitmap;

					// width and height stay 0 until onSizeChanged runs, so a cached file decoded
					// before layout uses 260x320.
					if (width > 0 && height > 0)
					{
						bitmap = decodeScaledBitmap(savePath, width, height);
					}
					else
					{
						// if we don't have a width or height, just use generic values
						bitmap = decodeScaledBitmap(savePath, 260, 320);
					}
					BitmapDrawable image = new BitmapDrawable(resources, bitmap);
					return new TaskData(imageUrl, image, savePath, false);
				} else {
					InputStream urlData;
					try {
						urlData = new URL(imageUrl).openConnection().getInputStream();
						if (!isCancelled()) {
							// A downloaded image is not scaled; it is decoded at full size from
							// the stream.
							BitmapDrawable image = new BitmapDrawable(resources, urlData);
							return new TaskData(imageUrl, image, savePath, true);
						}
					} catch (Exception e) {
						Log.e("TdiWeb Image View", "failed to load image at: " + imageUrl + "With error: " + e.toString());
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(TaskData data) {
			if (data == null) {
				Log.e("TdiWeb Image View", "Data returned was null");
			} else {
				final BitmapDrawable image = data.image;
				final String url = data.url;
				String localPath = data.localPath;

				if (image != null && !this.isCancelled() && url != null) {

					// Only a cached file is shown on the view; a downloaded image is written to
					// localPath as JPEG at quality 90 and the delegate is told its size.
					if (!data.downloaded) {
						setImageDrawable(image);
					} else {
						File saveFile = new File(localPath);
						// An existing file at localPath is never overwritten, and the delegate is
						// not called when saving fails; a failed save leaves no file behind, so the
						// image is downloaded again next time.
						if (!saveFile.exists()) {
							try {
								saveFile.createNewFile();
								OutputStream outStream = new FileOutputStream(saveFile);
								boolean saved = image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, outStream);
								outStream.close();
								if (!saved) {
									throw new IOException("the image could not be written");
								}
								if (delegate != null)
								{
									delegate.imageDownloadedWithWidth(image.getBitmap().getWidth(), image.getBitmap().getHeight());
								}
							} catch (Exception exception) {
								Log.e(TAG, "failed to save image at: " + localPath, exception);
								saveFile.delete();
							}
						}
					}
				}
			}
		}
	}

	private class TaskData {
		public String url;
		public BitmapDrawable image;
		public String localPath;
		public boolean downloaded;

		public TaskData(String url, BitmapDrawable image, String localPath, boolean downloaded) {
			this.url = url;
			this.image = image;
			this.localPath = localPath;
			this.downloaded = downloaded;
		}
	}
}
