/*
 * Turns a list of UserMsg records into follow-notice rows, each showing the sender's avatar, a
 * line naming who followed, and the time. The constructor keeps the caller's list, which is the
 * same list ArrayAdapter holds, and creates one BitmapUtils that all rows share. getView reads the
 * item at the position from that list and inflates a fresh row on each call. Avatars load through
 * the shared callback, which swaps in the default head image when a download fails.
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
import com.evdatra.centaurus.model.UserMsg;

import java.util.List;

/**
 * @title AttentNoticeAdapter.java
 * @desc 关注列表
 */
public class AttentNoticeAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
    /**头像显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * Runs for every avatar load in this adapter: after the library's own failure handling, it
     * overwrites the image with the bundled default head.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_user_head);//加载失败显示的默认图片
        } 
    };
	
	public AttentNoticeAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.attent_notice_listitem, null);
        
        ImageView headIcon = (ImageView) root.findViewById(R.id.attent_notice_listitem_headIcon);
        TextView content = (TextView) root.findViewById(R.id.attent_notice_listitem_content);
        TextView time = (TextView) root.findViewById(R.id.attent_notice_listitem_time);
        
        //头像获取
        if(um.getHeadIcon()!=null&&!TextUtils.isEmpty(um.getHeadIcon())){
        	//显示头像
            bitmapUtils.display(headIcon, um.getHeadIcon(), cb);
        }
        
        // A null nickname becomes the text null through string concatenation.
        content.setText(um.getNickName()+" 关注了你");
        time.setText(um.getTime());
        
        return root;
    }

}
