/*
 * Shows system-message rows with a title and a time, colored by read state, over the list passed
 * to the constructor. getView inflates a new row on each call, sets both texts and picks the
 * colors. It then passes the whole row to FontUtils.setFont.
 */
package com.evdatra.centaurus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;

import java.util.List;

/**
 * @title SystemMsgAdapter.java
 * @desc 系统消息列表
 */
public class SystemMsgAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
	public SystemMsgAdapter(Context context, int resource, List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.common_msg_listitem, null);
        TextView titleView = (TextView) root.findViewById(R.id.common_msglist_title);
        TextView timeView = (TextView) root.findViewById(R.id.common_msglist_time);
		titleView.setText(um.getTitle());
		timeView.setText(um.getTime());
		//判断消息是否已读，已读字体变成灰色
		if(um.getIsRead()==1){
			// Only an isRead of exactly 1 reaches this branch and gets gray_up; 0 or any other
			// value falls to the else and gets gray, so both views always receive a color.
			titleView.setTextColor(getContext().getResources().getColor(R.color.gray_up));
			timeView.setTextColor(getContext().getResources().getColor(R.color.gray_up));
		}else{
			titleView.setTextColor(getContext().getResources().getColor(R.color.gray));
			timeView.setTextColor(getContext().getResources().getColor(R.color.gray));
		}
		FontUtils.setFont(root);
        return root;
    }

}
