/*
 * Supplies images to Html.fromHtml without blocking. Each getDrawable call returns an empty
 * LevelListDrawable at once and starts a thread that downloads and decodes the source URL. When a
 * bitmap arrives, the UI thread adds it as level 1, sizes the drawable to the bitmap's pixel size
 * and sets the TextView's text again so layout makes room for it.
 */
package com.evdatra.centaurus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Html.fromHtml的图片加载器: 先返回空图,后台下载完成后换上图片并刷新TextView
 */
public class URLImageParser implements Html.ImageGetter {

	private TextView container;
	private Context context;

	public URLImageParser(TextView container, Context context) {
		this.container = container;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(final String source) {
		// The same drawable object is returned now and filled in later, so the Spanned text keeps
		// a reference that becomes visible once level 1 is set.
		final LevelListDrawable drawable = new LevelListDrawable();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					InputStream in = new URL(source).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// A stream that is not a decodable image gives null; like an IOException, it
				// leaves the drawable empty with zero bounds.
				if (bitmap == null) {
					return;
				}
				// View and drawable changes must run on the UI thread, so post hands the swap from
				// the download thread to it.
				container.post(new Runnable() {
					@Override
					public void run() {
						drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
						drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
						drawable.setLevel(1);
						// 重新设置文字,让TextView按图片的新尺寸重新排版
						container.setText(container.getText());
					}
				});
			}
		}).start();
		return drawable;
	}
}
