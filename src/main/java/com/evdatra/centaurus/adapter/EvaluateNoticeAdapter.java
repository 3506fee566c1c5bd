/*
 * Builds comment-notice rows from UserMsg records: the avatar, a styled sentence saying what the
 * sender commented on, the comment text and the time. getView inflates each row fresh from the
 * item at its position in the list handed to the constructor. The sentence is assembled as HTML
 * font tags and converted with Html.fromHtml, and the record's notice type picks its wording.
 * Tapping an avatar opens FriendDetailActivity for that sender.
 */
package com.evdatra.centaurus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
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
import com.evdatra.centaurus.util.NoticeType;

import java.util.List;

/**
 * @title EvaluateNoticeAdapter.java
 * @desc 评论列表
 */
public class EvaluateNoticeAdapter extends ArrayAdapter<UserMsg> {

	private List<UserMsg> list;
	
    /**头像显示封装**/
    BitmapUtils bitmapUtils;
    /**
     * Every row shares this callback; when an avatar download fails it calls the library's handler
     * first, then forces the default head image.
     */
    BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>(){
        @Override
        public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
            super.onLoadFailed(imageView, uri, drawable);
            imageView.setImageResource(R.drawable.default_user_head);//加载失败显示的默认图片
        } 
    };
	
	public EvaluateNoticeAdapter(Context context, int resource,
			List<UserMsg> objects) {
		super(context, resource, objects);
		this.list = objects;
		bitmapUtils = new BitmapUtils(context);
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserMsg um = list.get(position);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.evaluate_notice_listitem, null);
        
        ImageView headIcon = (ImageView) root.findViewById(R.id.evaluate_notice_listitem_headIcon);
        TextView content = (TextView) root.findViewById(R.id.evaluate_notice_listitem_content);
        TextView time = (TextView) root.findViewById(R.id.evaluate_notice_listitem_time);
        TextView evaluate = (TextView) root.findViewById(R.id.evaluate_notice_listitem_evaluate);
        
        //头像获取
        if(um.getHeadIcon()!=null&&!TextUtils.isEmpty(um.getHeadIcon())){
        	//显示头像
            bitmapUtils.display(headIcon, um.getHeadIcon(), cb);
        }
        
        StringBuffer html = new StringBuffer();
        html.append("<font color=\"black\" size=\"14sp\">"+um.getNickName()+"</font>");
        
        // The three type checks are separate ifs that compare with equals against each NoticeType
        // value, so a record whose type matches none shows just the nickname; for example, an
        // Evaluate record titled Spring reads nickname, the topic phrase, then “Spring”.
        if(NoticeType.Evaluate.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 评论了你的话题 </font>");
        	html.append("<font color=\"black\" size=\"14sp\"> “"+um.getTitle()+"” </font>");
        }
        if(NoticeType.EvaluateToClothesRoom.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 评论了你的衣橱照片</font>");
        }
        
        if(NoticeType.EvaluateToEvaluate.getValue().equals(um.getNoticeType())){
        	html.append("<font color=\"#908586\" size=\"14sp\"> 评论了你关于话题 </font>");
        	html.append("<font color=\"black\" size=\"14sp\"> “"+um.getTitle()+"” </font>");
        	html.append("<font color=\"#908586\" size=\"14sp\"> 的评论 </font>");
        }
        
        content.setText(Html.fromHtml(html.toString()));
        time.setText(um.getTime());
        evaluate.setText(um.getContent());
        
        // The sender id goes into the view's tag so the click handler reads it from the clicked
        // view; there it is cast to Integer, so the stored id must box to Integer.
        headIcon.setTag(um.getUserId());
        headIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity receives the id under the extra key user_id and is started from the
				// adapter's own context.
				Intent intent = new Intent(getContext(), FriendDetailActivity.class);
				intent.putExtra("user_id", (Integer)v.getTag());
				getContext().startActivity(intent);
			}
		});
        
        return root;
    }

}
