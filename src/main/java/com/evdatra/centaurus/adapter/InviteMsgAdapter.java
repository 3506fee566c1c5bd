/*
 * Shows review-invitation rows: the inviter's avatar and nickname, the time, and a fixed prompt
 * naming the topic title. getView inflates a new row for the item at the position in the list
 * given to the constructor. It loads the avatar through one BitmapUtils shared by all rows and
 * makes the avatar open FriendDetailActivity for the inviter.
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
import com.evdatra.centaurus.model.UserMsg;

import java.util.List;

/**
 * @title InviteMsgAdapter.java
 * @desc 邀请点评列表
 */
public class InviteMsgAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
    /**头像显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * On a failed avatar load, the default head image replaces whatever the library set.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_user_head);//加载失败显示的默认图片
        } 
    };
	
	public InviteMsgAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ic_invite_msg_list_item, null);
        
        // When the avatar URL is null or empty, no load starts and this view keeps the layout's
        // own image.
        ImageView headIcon = (ImageView) root.findViewById(R.id.invitemsg_listitem_headIcon);
        TextView time = (TextView) root.findViewById(R.id.invitemsg_listitem_time);
        TextView content = (TextView) root.findViewById(R.id.invitemsg_listitem_content);
        TextView nickName = (TextView) root.findViewById(R.id.invitemsg_listitem_nickName);
        
        //头像获取
        if(um.getHeadIcon()!=null&&!TextUtils.isEmpty(um.getHeadIcon())){
        	//显示头像
            bitmapUtils.display(headIcon, um.getHeadIcon(), cb);
        } 
        time.setText(um.getTime());
        // The title sits inside curly quotes in the prompt; a null title shows as the text null.
        content.setText("邀请您点评话题“"+um.getTitle()+"”");
        nickName.setText(um.getNickName());
        
        // The tag carries the inviter's id to the click handler, which casts it to Integer and
        // passes it as user_id.
        headIcon.setTag(um.getUserId());
        headIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FriendDetailActivity.class);
				intent.putExtra("user_id", (Integer)v.getTag());
				getContext().startActivity(intent);
			}
		});
        
        return root;
    }

}
