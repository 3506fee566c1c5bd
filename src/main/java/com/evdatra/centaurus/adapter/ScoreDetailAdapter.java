/*
 * Lists point-detail entries, one inflated row per UserMsg read from the constructor's list at the
 * given position, showing only its content text.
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

import java.util.List;

/**
 * @title ScoreDetailAdapter.java
 * @desc 积分明细列表
 */
public class ScoreDetailAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
	public ScoreDetailAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ic_scoredetail_listitem, null);
        
        TextView content = (TextView) root.findViewById(R.id.scoredetail_content);
        
        // The content string is set as given, with no formatting, and no other field of the record
        // reaches the row.
        content.setText( um.getContent());
        
        return root;
    }

}
