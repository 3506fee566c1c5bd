/*
 * Renders like-notice rows as a time plus one styled sentence saying who liked what. The sentence
 * is built from HTML font tags, with its wording chosen by comparing the record's notice type
 * against three NoticeType values. It is shown through Html.fromHtml, and no avatar is loaded.
 */
package com.evdatra.centaurus.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdatra.centaurus.R;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.NoticeType;

import java.util.List;

/**
 * @title PraiseNoticeAdapter.java
 * @desc 赞列表
 */
public class PraiseNoticeAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
	public PraiseNoticeAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ic_praise_notice_listitem, null);
        
        TextView time = (TextView) root.findViewById(R.id.praise_notice_listitem_time);
        TextView content = (TextView) root.findViewById(R.id.praise_notice_listitem_content);
        
        StringBuffer html = new StringBuffer();
        // htmlEncode escapes the nickname and the titles before they go into the markup, so a
        // nickname like A&B becomes A&amp;B, and fromHtml shows it back as A&B instead of reading
        // it as a tag or entity.
        html.append("<font color=\"black\" size=\"14sp\">"+TextUtils.htmlEncode(um.getNickName())+"</font>");
        // Each branch is a separate if; a type matching none leaves only the nickname in the
        // sentence.
        if(NoticeType.Praise.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 赞了你的话题 </font>");
        	html.append("<font color=\"black\" size=\"14sp\"> “"+TextUtils.htmlEncode(um.getTitle())+"” </font>");
        }
        if(NoticeType.PraiseToClothesRoom.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 赞了你的衣橱照片</font>");
        }
        
        if(NoticeType.PraiseToEvaluate.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 赞了你关于话题 </font>");
        	html.append("<font color=\"black\" size=\"14sp\"> “"+TextUtils.htmlEncode(um.getTitle())+"” </font>");
        	html.append("<font color=\"#908586\" size=\"14sp\"> 的评论 </font>");
        }
        content.setText(Html.fromHtml(html.toString()));
        
        time.setText(um.getTime());
        return root;
    }

}
