/*
 * Lays out a private conversation as a list of message bubbles and time dividers built from
 * UserMsg records. getView compares each record's userId with the signed-in id from
 * SystemUtils.getUserID and chooses one of three layouts. settingDisplayView fills the two bubble
 * layouts: it loads the avatar through a shared BitmapUtils and sets the message text. Only
 * bubbles from the other party get an avatar that opens FriendDetailActivity.
 */
package com.evdatra.centaurus.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.UserMsg;

import java.util.List;

/**
 * @title UserDialogsAdapter.java
 * @desc 私信具体详情列表
 */
public class UserDialogsAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
    /**头像显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * All bubbles share this callback, so a failed avatar load in either layout ends on the
     * default head image.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_user_head);//加载失败显示的默认图片
        } 
    };
	
	public UserDialogsAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        /**以id来分别判断左右显示不同布局**/
        if(um.getUserId() != SystemUtils.getUserID(getContext())){//如果是别人跟你说的话
        	// A userId of -2 marks a divider row that shows only the time; for example, with a
        	// signed-in id of 7, userId 7 gets the self layout, 12 gets the other-party layout,
        	// and -2 gets the time row.
        	if (um.getUserId() == -2) {//判断是否为时间
        		root = inflater.inflate(R.layout.ic_user_dialogs_itemtime, null);
        		TextView tv = (TextView)root.findViewById(R.id.userdialogs_listitem_time);
        		tv.setText(um.getTime());
			}else{
				root = inflater.inflate(R.layout.ic_user_dialogs_itemother, null);
				//公用设值方法
				settingDisplayView(root,um);
			}
        }else{//自己发的
        	root = inflater.inflate(R.layout.ic_user_dialogs_itemself, null);
        	//公用设值方法
			settingDisplayView(root,um);
        }
        
        return root;
    }
    
    /**
     * 设值显示方法，头像、内容等
     */
    private void settingDisplayView(View root,UserMsg um){
        // Both bubble layouts must contain these two ids, since this method fills either one.
        ImageView headIcon = (ImageView) root.findViewById(R.id.userdialogs_listitem_headIcon);
        TextView content = (TextView) root.findViewById(R.id.userdialogs_listitem_content);
        //头像获取
        if(um.getHeadIcon()!=null&&!TextUtils.isEmpty(um.getHeadIcon())){
        	//显示头像
            bitmapUtils.display(headIcon, um.getHeadIcon(), cb);
        }
        content.setText(um.getContent());
        
        //设置点击事件
        if(um.getUserId() != SystemUtils.getUserID(getContext())){
            // 点击头像
            headIcon.setTag(um.getUserId());
            // This check repeats the self test so own messages get no click handler; the tag
            // carries the sender id, which is cast to Integer on click and sent as user_id.
            headIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), FriendDetailActivity.class);
					intent.putExtra("user_id", (Integer)v.getTag());
					getContext().startActivity(intent);
				}
			});
        }
    }

}
