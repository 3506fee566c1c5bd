/*
 * A grid screen for picking local images. onCreate takes the image list from LocalImageHelper and
 * binds directly to the helper's own checked list, so every tap edits shared state rather than a
 * copy. The adapter decodes a downsampled thumbnail for each cell and shows its checked state.
 * Tapping a cell toggles the image within the limit, and the finish button marks the helper as
 * confirmed before closing. Leaving by the back button sets neither the flag nor a result, but the
 * checked list keeps whatever was toggled.
 */
package com.evdatra.centaurus.plugin.album2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper.LocalFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 本地相册选图页面：网格列出设备上的图片（传入 ExtraKey.LOCAL_FOLDER_NAME 时只列该文件夹），
 * 点图片勾选/取消，最多选 ExtraKey.MAX_SELECT_PHOTO_SIZE 张；
 * 点完成时选中的图片留在 LocalImageHelper 并置 resultOk，返回 RESULT_OK
 */
public class LocalAlbum extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private int maxSize;
	private List<LocalFile> images;
	private List<LocalFile> checkedItems;
	private TextView finishTextView;
	private int thumbnailSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_local);
		// Without this extra, up to 9 images can be picked. A null folder name lists all images
		// and leaves the title as laid out.
		maxSize = getIntent().getIntExtra(ExtraKey.MAX_SELECT_PHOTO_SIZE, 9);
		String folderName = getIntent().getStringExtra(ExtraKey.LOCAL_FOLDER_NAME);
		if (folderName != null) {
			((TextView) findViewById(R.id.album_title)).setText(folderName);
		}
		// Thumbnail edge in pixels is 100dp, for example 300px at density 3.0. loadThumbnail
		// divides each image's shorter side by this value to choose its sample size.
		thumbnailSize = (int) (100 * getResources().getDisplayMetrics().density);
		images = LocalImageHelper.getInstance().getImages(this, folderName);
		checkedItems = LocalImageHelper.getInstance().getCheckedItems();
		finishTextView = (TextView) findViewById(R.id.album_finish);
		finishTextView.setOnClickListener(this);
		findViewById(R.id.album_back).setOnClickListener(this);
		GridView gridView = (GridView) findViewById(R.id.local_album_list);
		gridView.setAdapter(new ImageAdapter());
		gridView.setOnItemClickListener(this);
		showCheckedCount();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// contains and remove match LocalFile objects by reference, because LocalFile does not
		// define equals. A checked file can always be unchecked, even at the limit. A new file is
		// refused with a toast once maxSize items are checked, and the checkbox is then left as it
		// was.
		LocalFile file = images.get(position);
		if (checkedItems.contains(file)) {
			checkedItems.remove(file);
		} else if (checkedItems.size() >= maxSize) {
			Toast.makeText(this, "最多选择" + maxSize + "张照片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			checkedItems.add(file);
		}
		((CheckBox) view.findViewById(R.id.id_item_select)).setChecked(checkedItems.contains(file));
		showCheckedCount();
	}

	@Override
	public void onClick(View v) {
		// Only the finish button sets the flag and RESULT_OK. The back button falls through to
		// finish() with the default result, RESULT_CANCELED.
		if (v.getId() == R.id.album_finish) {
			LocalImageHelper.getInstance().setResultOk(true);
			setResult(RESULT_OK);
		}
		finish();
	}

	private void showCheckedCount() {
		// With 3 of 9 picked, the label shows the finish string followed by (3/9).
		finishTextView.setText(getString(R.string.finish) + "(" + checkedItems.size() + "/" + maxSize + ")");
	}

	/**
	 * 按缩略图大小抽样解码图片
	 */
	private Bitmap loadThumbnail(String uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight, without allocating pixels. The
			// stream is opened a second time because the first decode has consumed it.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Sample size is the shorter side divided by thumbnailSize, at least 1. A 4000x3000
			// image with 300px thumbnails gives 3000/300 = 10, which the decoder rounds down to
			// the power of two 8, for a bitmap of about 500x375.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / thumbnailSize);
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(Uri.parse(uri));
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			// An unreadable URI yields null, which leaves the cell's ImageView empty.
			return null;
		}
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are. Both the image and the checkbox are
			// overwritten below, so nothing from the previous position remains.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.plugin_album_grid_item, parent, false);
			}
			LocalFile file = images.get(position);
			((ImageView) convertView.findViewById(R.id.id_item_image)).setImageBitmap(loadThumbnail(file.getOriginalUri()));
			((CheckBox) convertView.findViewById(R.id.id_item_select)).setChecked(checkedItems.contains(file));
			return convertView;
		}
	}
}
