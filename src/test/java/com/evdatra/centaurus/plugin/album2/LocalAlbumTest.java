/*
 * Tests the LocalAlbum picker against a fake MediaStore. MediaProvider, registered under the
 * MediaStore authority, lists test files as images whose _id is their index plus one, and each
 * content uri is readable as its file. The test writes three PNGs, opens the album with a limit of
 * two, picks two, sees a third refused with a toast, and checks the picked content uris in
 * LocalImageHelper's checked items. NATIVE graphics mode encodes and decodes the PNGs for real, so
 * thumbnails get drawables.
 */
package com.evdatra.centaurus.plugin.album2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.evdatra.centaurus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 测试用的 MediaStore 图片表：images 里的文件，_id 为下标+1 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test and the provider instance Robolectric creates share one list; it
		 * outlives a test until put clears it.
		 */
		static final List<File> images = new ArrayList<File>();

		/** Puts the files in MediaStore, each readable through its content uri, and registers this provider. */
		public static void put(List<File> files) {
			// put replaces rather than appends, so the first file given always gets id 1.
			images.clear();
			images.addAll(files);
			for (int i = 0; i < files.size(); i++) {
				final File file = files.get(i);
				// Each open of the uri gets a fresh FileInputStream; a missing file surfaces as an
				// unchecked exception, since the supplier cannot throw checked ones.
				shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
						ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), () -> {
							try {
								return new FileInputStream(file);
							} catch (FileNotFoundException e) {
								throw new RuntimeException(e);
							}
						});
			}
			// The provider is registered after the list is filled, on every call.
			Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/** The images' _ids, or one image's file (_data) when the uri names it. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String last = uri.getLastPathSegment();
			// A uri ending in digits names one image: id 2 returns images.get(1)'s path under
			// _data; any other uri lists every id from 1 to the list size.
			if (last != null && last.matches("\\d+")) {
				MatrixCursor one = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				File image = images.get(Integer.parseInt(last) - 1);
				one.addRow(new Object[] { image == null ? null : image.getPath() });
				return one;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
			for (int i = 0; i < images.size(); i++) {
				cursor.addRow(new Object[] { i + 1 });
			}
			return cursor;
		}

		/** The media scan (the camera's file:// output is turned into a content:// uri): the file joins MediaStore. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The scanned path is appended, so its id is the new size: with three images listed, a
			// scan gives id 4.
			images.add(new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size()));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri reports as PNG.
			return "image/png";
		}

		/**
		 * Writes are ignored here: insert stores nothing, and delete and update report no rows
		 * changed.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void picksTwoImagesAndHandsThemBack() throws Exception {
		List<File> images = new ArrayList<File>();
		for (int i = 0; i < 3; i++) {
			File file = tmp.newFile("img" + i + ".png");
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			images.add(file);
		}
		MediaProvider.put(images);
		// The helper is a singleton, so choices left by an earlier run are cleared first.
		LocalImageHelper.getInstance().getCheckedItems().clear();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalAlbum.class);
		intent.putExtra(ExtraKey.MAX_SELECT_PHOTO_SIZE, 2);
		Activity album = Robolectric.buildActivity(LocalAlbum.class, intent).setup().get();
		// Runs the work posted to the main looper, so the grid is filled and thumbnails are set
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) album.findViewById(R.id.local_album_list);
		assertEquals(3, grid.getCount());
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.id_item_image)).getDrawable());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Positions 0 and 2 are images 1 and 3; the second pick reaches the limit of two.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// 已选满2张，第3张不再选中
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("最多选择2张照片", ShadowToast.getTextOfLatestToast());
		album.findViewById(R.id.album_finish).performClick();

		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		LocalImageHelper helper = LocalImageHelper.getInstance();
		assertTrue(helper.isResultOk());
		List<LocalImageHelper.LocalFile> files = helper.getCheckedItems();
		assertEquals(2, files.size());
		// Checked items keep the order of picking: position 0 as _id 1, then position 2 as _id 3,
		// each as its content uri string.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1).toString(), files.get(0).getOriginalUri());
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3).toString(), files.get(1).getOriginalUri());
	}
}
