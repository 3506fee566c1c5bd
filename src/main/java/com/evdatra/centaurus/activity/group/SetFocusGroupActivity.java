/*
 * Shows a list of interest groups fetched from the server, in one of two modes chosen by the
 * "is_show_title" extra. With the title bar shown, which is the default, each row's button sends
 * the group id and name to PostTopicActivity.chooseSendGroupHandler and closes the page. With the
 * title bar hidden, a row opens InterestGroupDetailActivity and its button toggles following
 * through focusGroup and cancelFocusGroup. onCreate fills focusedGroupHashMap from the local
 * database before the first loadData, so that showData can mark followed rows. Follow changes are
 * written to the local database and passed on to MyFocusGroupFragment.reloadDataHandler.
 */
package com.evdatra.centaurus.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserFocusGroup;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.view.CircularImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetFocusGroupActivity extends BaseActivity {

	public final static String tag = "SetFocusGroupActivity";
	private TitleBarFragment titleBarFragment;
	/**
	 * Selects the mode for the whole page: true means choose-a-group mode with a progress dialog,
	 * false means browse-and-follow mode with no dialog. It stays true when the extra is missing.
	 */
	private boolean isShowTitleBar = true;
	/**
	 * Static, so other screens can ask this page to reload; any message runs loadData. It is null
	 * before onCreate and after onDestroy, so senders must check it first.
	 */
	public static Handler reloadDataHandler = null;

	@ViewInject(R.id.dataListView)
	private LinearLayout dataListView;
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;

	@ViewInject(R.id.dataScrollView)
	private ScrollView dataScrollView;

	/**
	 * Holds the current user's followed groups, keyed by group id. It is filled only once, by
	 * loadFocusedGroup during onCreate. focusGroup and cancelFocusGroup change the database and
	 * the button but never this map.
	 */
	private HashMap<Integer, UserFocusGroup> focusedGroupHashMap = new HashMap<Integer, UserFocusGroup>();

	private ParsecProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_focus_group);
		ViewUtils.inject(this);

		FontUtils.setFont(getWindow().getDecorView());

		// Creates the reload handler before any loading, so a reload request can be received once
		// the page is set up.
		handler();

		// Must run before loadData, because loadData's callbacks use progressDialog and the mode
		// flag set here.
		initView();

		// Runs before loadData so the followed-group map is already filled when showData reads it.
		loadFocusedGroup();

		loadData();
	}

	private void initView() {
		progressDialog = new ParsecProgressDialog(this);

		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);

		Bundle bundle = getIntent().getExtras();
		// Without the extra, or without the key, the default choose mode is kept.
		if (bundle != null && (bundle.containsKey("is_show_title"))) {
			isShowTitleBar = bundle.getBoolean("is_show_title");
		}

		if (!isShowTitleBar) {
			titleBarFragment.getView().setVisibility(View.GONE);
		} else {
			titleBarFragment.setTitleLabel("选择兴趣小组");
		}

	}

	private void handler() {
		// The handler is created in onCreate on the main thread and binds to that thread's looper,
		// so loadData runs on the main thread whenever a message arrives.
		reloadDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loadData();
			}
		};
	}

	@Override
	protected void onDestroy() {
		// 静态handler不再指向已销毁的页面
		reloadDataHandler = null;
		super.onDestroy();
	}

	/**
	 * Retry runs a full reload, the same request onCreate makes.
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View view) {
		loadData();
	}

	private void loadData() {
		// 請求服務器
		RequestParams param = new RequestParams();

		// userId is sent only for a logged-in user; anonymous users get the plain list.
		if (isLogin()) {
			param.addBodyParameter("userId",
					String.valueOf(SystemUtils.getUserID(this)));
		}

		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.GET_INTEREST_GROUP_LIST,
						param,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception,
									String msg) {
								// The dialog is shown in onStart only in choose mode, so it is
								// dismissed under the same condition.
								if (isShowTitleBar) {
									progressDialog.dismiss();
								}
								// Rows from an earlier load stay in place; only the empty view
								// appears, with the error text on the retry button.
								tryAginButton
										.setText(getString(R.string.http_error_hint));
								notFoundDataView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								SystemUtils.log(null, "所有兴趣小组列表JSON数据:"
										+ response.result);
								if (isShowTitleBar) {
									progressDialog.dismiss();
								}
								try {
									JSONObject jsonObj = new JSONObject(
											response.result);
									JSONArray jsonArray = jsonObj
											.getJSONArray("lst");
									// Old rows are removed only when new ones arrive. Retry,
									// onRestart and reloadDataHandler therefore replace the list
									// instead of appending to it, and an empty reply keeps the old
									// rows hidden behind the empty view.
									if (jsonArray.length() > 0) {// 確保返回的數據不為0，才隱藏空列表圖
										dataListView.removeAllViews();
										showData(jsonArray);
										dataScrollView
												.setVisibility(View.VISIBLE);
										notFoundDataView
												.setVisibility(View.GONE);
									} else {
										dataScrollView
												.setVisibility(View.GONE);
										notFoundDataView
												.setVisibility(View.VISIBLE);
									}

								} catch (JSONException e) {
									// A reply without a "lst" array, or one that does not parse,
									// is treated like an empty list.
									e.printStackTrace();
									dataScrollView.setVisibility(View.GONE);
									notFoundDataView.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onStart() {
								if (isShowTitleBar) {
									progressDialog.show();
								}
							}
						});
	}

	/**
	 * 顯示數據
	 * 
	 * @param jsonArray
	 */
	private void showData(JSONArray jsonArray) {
		// One try covers the whole loop, so a bad field in row i stops the loop: rows before i
		// stay added and later rows are dropped. The font call after the try still runs.
		try {
			JSONObject jsonObj = new JSONObject();
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);
				// These are final so the click listeners created below can capture each row's own
				// values.
				final int groupID = jsonObj.getInt("id");
				final String groupIconUrl = jsonObj.getString("iconUrl");
				final String groupName = jsonObj.getString("title");

				View view = LayoutInflater.from(this).inflate(
						R.layout.ic_group_add_focus_list_item, null);

				LinearLayout itemButton = (LinearLayout) view
						.findViewById(R.id.itemButton);
				// Only browse mode makes the row itself open the group's detail page.
				if (!isShowTitleBar) {
					itemButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									SetFocusGroupActivity.this,
									InterestGroupDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("group_id", groupID);
							bundle.putString("group_name", groupName);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}

				CircularImage groupIconImageView = (CircularImage) view
						.findViewById(R.id.groupIconImageView);
				BaseApplication.getInstance().bitmapUtils
						.display(groupIconImageView, groupIconUrl);

				TextView groupNameTextView = (TextView) view
						.findViewById(R.id.groupNameTextView);
				groupNameTextView.setText(groupName);

				TextView focusTotalTextView = (TextView) view
						.findViewById(R.id.focusTotalTextView);
				focusTotalTextView.setText("关注人数:"
						+ jsonObj.getString("concernNum"));

				TextView topicTotalTextView = (TextView) view
						.findViewById(R.id.topicTotalTextView);
				topicTotalTextView.setText("话题总数:"
						+ jsonObj.getString("totalArticle"));

				final Button focusButton = (Button) view
						.findViewById(R.id.focusButton);

				// Defaults to 0 when "isConcern" is missing or JSON null; 1 means the server
				// reports the group as followed.
				int isConcern = 0;

				if (!jsonObj.isNull("isConcern")) {
					isConcern = jsonObj.getInt("isConcern");// 该兴趣小组用户是否已添加关注1已添加 0没添加
				}

				// In choose mode every row shows the choose button and the follow state is
				// ignored.
				if (isShowTitleBar) {
					focusButton.setText("选择");
					focusButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// If no PostTopicActivity handler exists, the tap does nothing and
							// this page stays open.
							if (PostTopicActivity.chooseSendGroupHandler != null) {
								Message message = new Message();
								message.obj = groupName;
								message.arg1 = groupID;
								PostTopicActivity.chooseSendGroupHandler
										.sendMessage(message);
								finish();
							}
						}
					});
				} else {
					// A row counts as followed if either the local map or the server says so. For
					// example, group 7 saved locally but with isConcern 0 still shows the unfollow
					// button.
					if (focusedGroupHashMap.containsKey(groupID)
							|| isConcern == 1) {
						focusButton.setText("取消关注");
						focusButton.setTextColor(getResources().getColor(
								R.color.gray_up));
						focusButton
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.button_click_gray_border));

						focusButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								cancelFocusGroup(String.valueOf(groupID),
										focusButton);
							}
						});

					} else {
						// Following always sends the stored user id, so a logged-out user is sent
						// to log in instead.
						focusButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (!isLogin()) {
									goLogin(SetFocusGroupActivity.this, null);
								} else {
									focusGroup(String.valueOf(groupID),
											focusButton);
								}
							}
						});
					}
				}
				// Rows are added in the order of the server array.
				dataListView.addView(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Applied after all rows are inflated, because the font set in onCreate covered only the
		// views that existed then.
		FontUtils.setFont(dataListView);
	}

	private void focusGroup(final String groupID, final Button focusButton) {

		// 請求服務器
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId",
				String.valueOf(SystemUtils.getUserID(this)));
		// Same parameter names as cancelFocusGroup; the server tells them apart only by the
		// endpoint.
		param.addBodyParameter("interestingId", groupID);

		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.POST_USER_FOCUS_GROUP,
						param,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception,
									String msg) {
								Toast.makeText(
										SetFocusGroupActivity.this,
										getString(R.string.http_error_hint),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									JSONObject jsonObj = new JSONObject(
											response.result);
									// The server's message is shown whatever the status, so
									// failures are reported with the server's own text.
									Toast.makeText(SetFocusGroupActivity.this,
											jsonObj.getString("msg"),
											Toast.LENGTH_SHORT).show();
									// On success, the button is switched in place and its listener
									// is rebound to cancelFocusGroup, so the row toggles without
									// reloading the list.
									if (jsonObj.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {// 關注成功後,保存到本地,再改變button狀態
										UserFocusGroup userFocusGroup = new UserFocusGroup();
										userFocusGroup.setGroup_id(Integer
												.valueOf(groupID));
										userFocusGroup
												.setUser_id(SystemUtils
														.getUserID(SetFocusGroupActivity.this));
										// A database error is only printed; the button still
										// changes.
										try {
											BaseApplication.getInstance()
													.dbUtils
													.save(userFocusGroup);
										} catch (DbException e) {
											e.printStackTrace();
										}

										focusButton.setText("取消关注");
										focusButton.setTextColor(getResources()
												.getColor(R.color.gray_up));
										focusButton
												.setBackgroundDrawable(getResources()
														.getDrawable(
																R.drawable.button_click_gray_border));

										focusButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														cancelFocusGroup(
																groupID,
																focusButton);
													}
												});

										// The fragment's handler is null when that fragment is not
										// active, so it is notified only if it exists.
										if (MyFocusGroupFragment.reloadDataHandler != null) {
											MyFocusGroupFragment.reloadDataHandler
													.sendEmptyMessage(0);
										}
									}

								} catch (JSONException e) {
									// A reply that does not parse hides the whole list and shows
									// the empty view, even though only this follow request was
									// affected.
									e.printStackTrace();
									dataScrollView.setVisibility(View.GONE);
									notFoundDataView.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onStart() {
								Toast.makeText(SetFocusGroupActivity.this,
										getString(R.string.in_progress),
										Toast.LENGTH_SHORT).show();
							}
						});
	}

	private void cancelFocusGroup(final String groupID,
			final Button focusButton) {
		// 請求服務器
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId",
				String.valueOf(SystemUtils.getUserID(this)));
		param.addBodyParameter("interestingId", groupID);

		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.POST_USER_CANCEL_FOCUS_GROUP,
						param,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception,
									String msg) {
								Toast.makeText(
										SetFocusGroupActivity.this,
										getString(R.string.http_error_hint),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									JSONObject jsonObj = new JSONObject(
											response.result);
									Toast.makeText(SetFocusGroupActivity.this,
											jsonObj.getString("msg"),
											Toast.LENGTH_SHORT).show();
									if (jsonObj.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {// 取消关注成功后,从本地删除,再改变button状态
										try {
											// The delete matches both group id and user id, so
											// rows saved for other users on this device remain.
											BaseApplication
													.getInstance()
													.dbUtils
													.delete(UserFocusGroup.class,
															WhereBuilder
																	.b("group_id",
																			"=",
																			groupID)
																	.and("user_id",
																			"=",
																			SystemUtils
																					.getUserID(SetFocusGroupActivity.this)));
										} catch (DbException e) {
											e.printStackTrace();
										}

										// Restores the not-followed look and rebinds the button to
										// focusGroup, the reverse of the switch in focusGroup.
										focusButton.setText("+ 关注");
										focusButton.setTextColor(getResources()
												.getColor(R.color.pink));
										focusButton
												.setBackgroundDrawable(getResources()
														.getDrawable(
																R.drawable.button_click_pink_border));

										focusButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														focusGroup(groupID,
																focusButton);
													}
												});
										// Notifies the fragment only when its handler exists, as
										// focusGroup does.
										if (MyFocusGroupFragment.reloadDataHandler != null) {
											MyFocusGroupFragment.reloadDataHandler
													.sendEmptyMessage(0);
										}

									}

								} catch (JSONException e) {
									// Handled like a bad follow reply: the list is hidden and the
									// empty view is shown.
									e.printStackTrace();
									dataScrollView.setVisibility(View.GONE);
									notFoundDataView.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onStart() {
								Toast.makeText(SetFocusGroupActivity.this,
										getString(R.string.in_progress),
										Toast.LENGTH_SHORT).show();
							}
						});

	}

	/**
	 * 獲取本地保存的已關注的小組
	 */
	private void loadFocusedGroup() {
		// A logged-out user gets no lookup, so the map stays empty and only the server's isConcern
		// can mark rows as followed.
		boolean isLogin = isLogin();
		try {
			if (isLogin) {// 用戶已登陸
				List<UserFocusGroup> userFocusGroups = BaseApplication
						.getInstance()
						.dbUtils
						.findAll(
								Selector.from(UserFocusGroup.class).where(
										"user_id",
										"=",
										SystemUtils
												.getUserID(SetFocusGroupActivity.this)));// 查询当前用户关注的所有小组
				// Both null and an empty result leave the map unchanged.
				if (userFocusGroups != null && userFocusGroups.size() > 0) {
					Iterator<UserFocusGroup> iterator = userFocusGroups
							.iterator();
					UserFocusGroup userFocusGroup = new UserFocusGroup();
					while (iterator.hasNext()) {
						userFocusGroup = iterator.next();
						// If the same group id is saved more than once, the last row found
						// replaces the earlier one under that key.
						focusedGroupHashMap.put(userFocusGroup.getGroup_id(),
								userFocusGroup);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// Reloads each time the page comes back from the stopped state, for example after
		// returning from a detail page, so follow changes made elsewhere appear.
		// focusedGroupHashMap is not reloaded here.
		loadData();
		super.onRestart();
	}

}
