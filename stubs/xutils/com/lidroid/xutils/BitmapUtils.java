// Replacement of xUtils 2 for this project: loads an image from an http(s) url, a file path or "assets/..." off the main thread, scaled to fit a max size, keeps a memory cache and hands the bitmap to the view on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps only a memory cache, so nothing loaded is written to disk and each new process fetches
 * http images again; xUtils 2 BitmapUtils also keeps a disk cache.
 */
public class BitmapUtils {

	private static final String ASSETS_PREFIX = "assets/";
	private static final int TIMEOUT = 15 * 1000;

	/** Shared by every BitmapUtils, keyed by uri and max size, sized to an eighth of the heap. */
	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The cache key each view waits for; a view reused for another uri drops the older load. */
	private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null, null);
	}

	public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig) {
		display(container, uri, displayConfig, null);
	}

	public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
		display(container, uri, null, callBack);
	}

	/**
	 * Without a callback the bitmap goes into the ImageView (or the background of another view).
	 * Without a config the image is scaled to fit the screen.
	 */
	public <T extends View> void display(final T container, final String uri, BitmapDisplayConfig displayConfig, BitmapLoadCallBack<T> callBack) {
		final BitmapLoadCallBack<T> loadCallBack = callBack != null ? callBack : new DefaultBitmapLoadCallBack<T>();
		final BitmapDisplayConfig config = displayConfig != null ? displayConfig : new BitmapDisplayConfig();
		if (container == null) {
			return;
		}
		if (uri == null || uri.length() == 0) {
			synchronized (PENDING) {
				PENDING.remove(container);
			}
			loadCallBack.onLoadFailed(container, uri, null);
			return;
		}
		final BitmapSize maxSize = maxSizeOf(config);
		final String key = uri + "#" + maxSize.getWidth() + "x" + maxSize.getHeight();
		Bitmap cached = MEMORY_CACHE.get(key);
		if (cached != null) {
			synchronized (PENDING) {
				PENDING.remove(container);
			}
			loadCallBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		synchronized (PENDING) {
			PENDING.put(container, key);
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap decoded = null;
				try {
					decoded = decode(load(uri), maxSize);
				} catch (IOException e) {
					// delivered as a failure below
				} catch (RuntimeException e) {
					// delivered as a failure below
				}
				final Bitmap bitmap = decoded;
				if (bitmap != null) {
					MEMORY_CACHE.put(key, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (PENDING) {
							if (!key.equals(PENDING.get(container))) {
								return; // the view has since been given another image
							}
							PENDING.remove(container);
						}
						if (bitmap != null) {
							loadCallBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
						} else {
							loadCallBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	/** Drops the cached bitmaps of this uri, e.g. after the file at this path was rewritten. */
	public void clearCache(String uri) {
		String prefix = uri + "#";
		for (String key : MEMORY_CACHE.snapshot().keySet()) {
			if (key.startsWith(prefix)) {
				MEMORY_CACHE.remove(key);
			}
		}
	}

	private BitmapSize maxSizeOf(BitmapDisplayConfig config) {
		BitmapSize size = config.getBitmapMaxSize();
		if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
			return size;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new BitmapSize(Math.max(metrics.widthPixels, 1), Math.max(metrics.heightPixels, 1));
	}

	private byte[] load(String uri) throws IOException {
		String lower = uri.toLowerCase();
		InputStream in;
		HttpURLConnection conn = null;
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				conn.disconnect();
				throw new IOException("HTTP " + status + " for " + uri);
			}
			in = conn.getInputStream();
		} else if (uri.startsWith(ASSETS_PREFIX)) {
			in = context.getAssets().open(uri.substring(ASSETS_PREFIX.length()));
		} else {
			in = new FileInputStream(uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Decodes at the largest power-of-two reduction that fits within maxSize. */
	private static Bitmap decode(byte[] data, BitmapSize maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / sampleSize > maxSize.getWidth() || options.outHeight / sampleSize > maxSize.getHeight()) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
