/*
 * Fills a personal activity feed in which each row shows how long ago the entry was posted, an
 * optional picture, and the text. getView inflates a new row for the UserDynamic at the position.
 * It asks DateUtil for the gap between the entry's time and the current time, then loads the
 * picture through one shared BitmapUtils. Finally it applies FontUtils.setFont to the whole row,
 * after every text is set.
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
import com.evdatra.centaurus.model.UserDynamic;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;

import java.util.List;

/**
 * @title UserDynamicAdapter.java
 * @desc 个人动态列表
 */
public class UserDynamicAdapter extends ArrayAdapter<UserDynamic> {

	private List<UserDynamic> list;
	
    /**图片显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * Unlike the avatar lists, a failed picture load here falls back to default_pic.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_pic);//加载失败显示的默认图片
        } 
    };
	
	public UserDynamicAdapter(Context context, int resource,
			List<UserDynamic> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserDynamic dyn = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ic_user_dynamic_listitem, null);
        
        TextView time = (TextView) root.findViewById(R.id.userdynamic_listitem_time);
        // This view holds the post's picture. It keeps the layout's image when
        // the URL is null or empty.
        ImageView pic = (ImageView) root.findViewById(R.id.userdynamic_listitem_pic);
        TextView content = (TextView) root.findViewById(R.id.userdynamic_listitem_content);
        
        // Both time strings given to dateDiff share the single pattern passed as its third
        // argument, and the current time is formatted with that same pattern.
        String timeStr = DateUtil.dateDiff(dyn.getTime(), DateUtil.getToday("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
        time.setText(timeStr);
        
        //动态图像获取
        if(dyn.getPicUrl()!=null&&!TextUtils.isEmpty(dyn.getPicUrl())){
        	//显示图片
            bitmapUtils.display(pic, dyn.getPicUrl(), cb);
        }
        content.setText(dyn.getContent());
        /**设置字体**/
        FontUtils.setFont(root);
        
        return root;
    }

}
