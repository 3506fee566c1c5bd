/*
 * Shows the signed-in user's received private messages as one row per contact, above summary lines
 * for invite, expert-reply and system messages. Two POST requests, one for the contact list and
 * one for the summaries, share the callback ddi, which tells the responses apart by URL. A row is
 * deleted in steps: its delete button stores the row in delItemView, a confirmation dialog calls
 * delPrvMsg, and only after the server reports success does removeItemViewHandler remove that
 * stored row. Pulling the scroll view re-sends both requests, and opening the screen clears the
 * new-mail flag.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgOtherUserListActivity extends BaseActivity {

	@ViewInject(R.id.msgOtherUserContainer)
	LinearLayout container;

	@ViewInject(R.id.msgOtherUser_expertReply)
	TextView expertReply;
	@ViewInject(R.id.msgOtherUser_expertReplyTime)
	TextView expertReplyTime;
	@ViewInject(R.id.msgOtherUser_invateMsg)
	TextView invate;
	@ViewInject(R.id.msgOtherUser_invateTime)
	TextView invateTime;
	@ViewInject(R.id.msgOtherUser_sysmsg)
	TextView sysmsg;
	@ViewInject(R.id.msgOtherUser_sysmsgTime)
	TextView sysmsgTime;
	@ViewInject(R.id.msgOtherUserScrollView)
	PullToRefreshScrollView scrollview;

	/**
	 * Loads contact head icons for the rows; cb swaps in the default head when a load fails.
	 */
	BitmapUtils bitmapUtils;

	/**
	 * Row picked for deletion. It is set when a row's delete button is tapped and read by
	 * removeItemViewHandler only after the server confirms the delete.
	 */
	private View delItemView;

	/**
	 * Removes delItemView from the container. It is created in onCreate, so it posts to the main
	 * thread's looper.
	 */
	private Handler removeItemViewHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapUtils = new BitmapUtils(this);

		setContentView(R.layout.activity_msg_other_user_list);
		// Injection must come before any use of the annotated fields or click handlers, because
		// until then those fields are null.
		ViewUtils.inject(this);
		// 为Activity设置字体
		FontUtils.setFont(getWindow().getDecorView());
		TitleBarFragment title = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		title.setTitleLabel("收到的私信");
		// A pull re-sends both requests without the progress dialog; the initial load below shows
		// it.
		scrollview.setOnRefreshListener(refreshlistener);
		scrollview.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
		// Both responses go to ddi, which routes each one by URL, so the order they arrive in does
		// not matter.
		asyncRequestUserList(true);
		asyncUserMsgIndex(true);
		removeItemViewHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				container.removeView(delItemView);
			}

		};

		// 去掉新消息提示
		SystemUtils.setHasNewPrvMailState(this, false);
		// The user-center screen is told to hide its new-mail mark only if its static handler
		// exists; obj = false carries the cleared state.
		if (UserCenterFragment.newMailFlagHandler != null) {
			Message message = new Message();
			message.obj = false;
			UserCenterFragment.newMailFlagHandler.sendMessage(message);
		}
	}

	/**
	 * Inflates one row for um, binds its fields and appends it to the container. Each call only
	 * appends, so the caller must clear the container first to avoid duplicate rows.
	 */
	private void addItem(final UserMsg um) {
		final View rootView = LayoutInflater.from(this).inflate(
				R.layout.ic_msg_other_user_listitem, null);
		ImageView im = (ImageView) rootView
				.findViewById(R.id.msgotheruser_listitem_headIcon);
		TextView time = (TextView) rootView
				.findViewById(R.id.msgotheruser_listitem_time);
		TextView content = (TextView) rootView
				.findViewById(R.id.msgotheruser_listitem_content);
		TextView nickName = (TextView) rootView
				.findViewById(R.id.msgotheruser_listitem_nickName);

		final HorizontalScrollView itemHorizontalScrollView = (HorizontalScrollView) rootView
				.findViewById(R.id.itemHorizontalScrollView);
		LinearLayout itemView = (LinearLayout) rootView
				.findViewById(R.id.itemView);
		// The visible part is made exactly one screen wide and 80dp high, so the delete button
		// beside it stays off-screen until the row is scrolled sideways.
		itemView.setLayoutParams(new LinearLayout.LayoutParams(
				getScreenWidth(), dip2px(this, 80)));

		LinearLayout delItemButton = (LinearLayout) rootView
				.findViewById(R.id.delItemButton);
		delItemButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remembers which row to remove once the server confirms the delete.
				delItemView = rootView;
				showDelMsgSureDialog(um.getUserId());
			}
		});
		// An empty icon URL goes straight to the default head; a URL that fails to load is handled
		// by cb.
		if (!TextUtils.isEmpty(um.getHeadIcon())) {
			bitmapUtils.display(im, um.getHeadIcon(), cb);
		} else {
			im.setImageDrawable(getResources().getDrawable(
					R.drawable.default_user_head));
		}
		time.setText(um.getTime());
		content.setText(um.getContent());
		nickName.setText(um.getNickName());
		// The tag carries the message to the click listener, which reads it back from v.
		itemView.setTag(um);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on a row that has been swiped open only scrolls it closed; only a tap on a
				// closed row opens the conversation with that contact.
				if (itemHorizontalScrollView.getScrollX() > 0) {
					itemHorizontalScrollView.scrollTo(0, 0);
				} else {
					UserMsg u = (UserMsg) v.getTag();
					Intent intent = new Intent(getBaseContext(),
							UserDialogsActivity.class);
					intent.putExtra("OTHER_NICKNAME", u.getNickName());
					intent.putExtra("OTHER_USER_HEADICON", u.getHeadIcon());
					intent.putExtra("OTHER_USER_ID", u.getUserId());
					startActivity(intent);
				}
			}
		});
		container.addView(rootView);
	}

	/**
	 * Page 1 with a page size of 10000 fetches every contact in one request; the display flag
	 * controls the progress dialog and the timeout is 5000 ms.
	 */
	private void asyncRequestUserList(boolean display) {
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("userId",
				SystemUtils.getUserID(this) + "");
		params.addQueryStringParameter("pageNo", 1 + "");
		params.addQueryStringParameter("pageSize", 10000 + "");

		CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,
				getFragmentManager(), true,
				API.API_USERMSG_LIST);
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST, API.API_USERMSG_LIST,
				params, crcb);
	}

	/**
	 * Fetches the texts and times of the three summary lines for ddi to fill in.
	 */
	private void asyncUserMsgIndex(boolean display) {
		HttpUtils http = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("userId",
				SystemUtils.getUserID(this) + "");
		CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,
				getFragmentManager(), true,
				API.API_USERMSG_INDEX);
		crcb.setDisplayProgressDialog(display);
		http.send(HttpRequest.HttpMethod.POST, API.API_USERMSG_INDEX,
				params, crcb);
	}

	/**
	 * The three click handlers below are wired up by ViewUtils.inject and each opens the full list
	 * for one message type.
	 */
	@OnClick(R.id.msgOtherUser_sysmsg_r)
	public void goSystemMsgList(View view) {
		Intent intent = new Intent(getBaseContext(), SystemMsgActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.msgOtherUser_invateMsg_r)
	public void goInviteMsgList(View view) {
		Intent intent = new Intent(getBaseContext(), InviteMsgListActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.msgOtherUser_expertReply_r)
	public void goExpertReplyMsgList(View view) {
		Intent intent = new Intent(getBaseContext(), ExpertReplyMsgListActivity.class);
		startActivity(intent);
	}

	/**
	 * 下拉刷新，重新请求私信列表和消息概要
	 */
	PullToRefreshBase.OnRefreshListener<ScrollView> refreshlistener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		// Stamps the time of the pull as the last-updated label, then re-sends both requests
		// without the progress dialog.
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// 下拉刷新
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			asyncRequestUserList(false);
			asyncUserMsgIndex(false);
		};
	};

	BitmapLoadCallBack<ImageView> cb = new DefaultBitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadFailed(ImageView imageView, String uri, Drawable drawable) {
			super.onLoadFailed(imageView, uri, drawable);
			imageView.setImageResource(R.drawable.default_user_head);
		};
	};

	/**
	 * Single response handler for both requests. onRefreshComplete runs first so the pull spinner
	 * stops even if parsing fails. A non-success status shows the server's msg, and any exception,
	 * including a missing map object, is shown as a short toast.
	 */
	CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
		@Override
		public void displayData(String json, boolean isCache, String url) {
			scrollview.onRefreshComplete();
			try {
				JSONObject obj = new JSONObject(json);
				if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
					// The summary response fills the six summary TextViews; a missing key becomes
					// an empty string through optString.
					if (API.API_USERMSG_INDEX.equals(url)) {
						JSONObject map = obj.optJSONObject("map");
						invate.setText(map.optString("invite"));
						invateTime.setText(map.optString("inviteTime"));
						expertReply.setText(map.optString("expertReply"));
						expertReplyTime.setText(map
								.optString("expertReplyTime"));
						sysmsg.setText(map.optString("sysmsg"));
						sysmsgTime.setText(map.optString("sysmsgTime"));
					}
					// The list response rebuilds the rows from scratch, so a refresh never
					// duplicates them. A missing lst leaves the list empty.
					if (API.API_USERMSG_LIST.equals(url)) {
						// 移除所有
						container.removeAllViews();
						JSONArray array = obj.optJSONArray("lst");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.optJSONObject(i);
								UserMsg um = new UserMsg();
								um.setContent(item.optString("content"));
								um.setHeadIcon(item.optString("headIcon"));
								um.setNickName(item.optString("otherName"));
								um.setTime(item.optString("time"));
								// otherId becomes the user id that both the delete and the
								// conversation screen use.
								um.setUserId(item.optInt("otherId"));
								addItem(um);
							}
						}
					}

				} else {
					Toast.makeText(getApplicationContext(),
							obj.optString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void processFail(HttpException exception, String msg) {
			// On a network failure the spinner is only stopped and the current rows stay as they
			// are.
			scrollview.onRefreshComplete();
		}
	};

	/**
	 * 显示删除信息弹窗
	 */
	public void showDelMsgSureDialog(final int firendUserId) {
		final Dialog dialog = new MessageDialog(this, R.style.DefaultDialogStyle);
		dialog.show();
		TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
		msgTextView.setText("您确定要删除吗？");
		Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		sureButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				// The dialog closes right after the request is sent, whatever the server later
				// answers.
				delPrvMsg(firendUserId);

				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
	}

	/**
	 * 删除某个联系人的所有私信
	 * @param firendUserId
	 */
	private void delPrvMsg(final int firendUserId) {
		// Sent as body parameters through the application-wide HttpUtils rather than through
		// CommonRequestCallBack, so errors are toasted here.
		RequestParams ajaxParams = new RequestParams();
		ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils
				.getUserID(this)));
		ajaxParams.addBodyParameter("otherId", String.valueOf(firendUserId));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.DEL_PRV_MSG, ajaxParams,new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						Toast.makeText(MsgOtherUserListActivity.this,
								getString(R.string.http_error_hint),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// getInt throws when status is missing; the catch below only prints
							// that, with no toast. On success the handler removes the remembered
							// row.
							if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
								removeItemViewHandler.sendEmptyMessage(0);
								Toast.makeText(MsgOtherUserListActivity.this,
										"删除成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(MsgOtherUserListActivity.this,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
