/*
 * Lists a user's favorites: each row shows the elapsed time since the item's time, an optional
 * picture, the content, and a type label from Favorite.getTypeStr. getView inflates a new row for
 * the item at the position and computes the time text with DateUtil.dateDiff against the current
 * time. It loads the picture through one BitmapUtils shared by all rows.
 */
package com.evdatra.centaurus.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.model.Favorite;
import com.evdatra.centaurus.util.DateUtil;

import java.util.List;

/**
 * @title UserFavoriteAdapter.java
 * @desc 个人收藏列表
 */
public class UserFavoriteAdapter extends ArrayAdapter<Favorite> {

	private List<Favorite> list;
	
    /**图片显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * A failed picture download ends on default_pic, after the library's own failure handling.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_pic);//加载失败显示的默认图片
        } 
    };
	
	public UserFavoriteAdapter(Context context, int resource,
			List<Favorite> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Favorite fav = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ic_user_favorite_listitem, null);
        
        TextView time = (TextView) root.findViewById(R.id.userfavorite_listitem_time);
        // This view holds the favorite's picture. It keeps the layout's image
        // when the URL is null or empty.
        ImageView pic = (ImageView) root.findViewById(R.id.userfavorite_listitem_pic);
        TextView content = (TextView) root.findViewById(R.id.userfavorite_listitem_content);
        TextView type = (TextView) root.findViewById(R.id.userfavorite_listitem_type);
        
        // The stored time and the current time both go to dateDiff under the one yyyy-MM-dd
        // HH:mm:ss pattern given as its third argument.
        String timeStr = DateUtil.dateDiff(fav.getTime(), DateUtil.getToday("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
        time.setText(timeStr);
        
        //收藏图像获取
        if(fav.getPicUrl()!=null&&!TextUtils.isEmpty(fav.getPicUrl())){
        	//显示图片
            bitmapUtils.display(pic, fav.getPicUrl(), cb);
        }
        
        content.setText(fav.getContent());
        // The type label is shown exactly as the model supplies it, with no mapping done here.
        type.setText(fav.getTypeStr()); 
        
        return root;
    }

}
