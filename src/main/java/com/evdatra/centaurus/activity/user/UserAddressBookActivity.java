/*
 * Shows the signed-in user's followed users (list type 1) or followers (list type 2) as a grid of
 * recent follows plus sections grouped by letter, with a letter bar for jumping and a nickname
 * search; in select mode it also lets the user pick up to three people to invite. onCreate injects
 * the views, builds two main-thread handlers, reads the intent extras, posts one request and
 * builds the letter bar. The reply goes to showData, which rebuilds the views and refills two
 * maps: the letter bar reads letter-to-offset and the search reads user id to user data. In select
 * mode the picks collect in a map that selectedUserBack turns into "id|nickname" strings and posts
 * to PostTopicActivity's static handler before finishing.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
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
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.group.PostTopicActivity;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.view.CircularImage;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注的人类
 */
public class UserAddressBookActivity extends BaseActivity {
	/**
	 * Log tag; showData logs the raw reply under it.
	 */
	public static final String tag = "UserAddressBookActivity";
	@ViewInject(R.id.notFoundDataView)
	private LinearLayout notFoundDataView;
	@ViewInject(R.id.tryAginButton)
	private Button tryAginButton;
	@ViewInject(R.id.dataScrollView)
	private ScrollView dataScrollView;
	@ViewInject(R.id.dataListView)
	private LinearLayout dataListView;
	@ViewInject(R.id.curSelectAlphIndexTextView)
	private TextView curSelectAlphIndexTextView;
	@ViewInject(R.id.alphIndexListView)
	private LinearLayout alphIndexListView;
	// 搜索栏
	@ViewInject(R.id.keyEditText)
	private EditText keyEditText;
	// 搜索结果列表
	@ViewInject(R.id.searchResultListView)
	private LinearLayout searchResultListView;
	/**
	 * Found in onCreate through initView; its left button is rewired only in select mode.
	 */
	private TitleBarFragment titleBarFragment;

	/**
	 * Shown by the request's onStart and dismissed on both success and failure.
	 */
	private ParsecProgressDialog progressDialog;
	@ViewInject(R.id.latestFocusUserListView)
	private LinearLayout latestFocusUserListView;
	@ViewInject(R.id.latestFocusUserGridView)
	private GridLayout latestFocusUserGridView;
	// 字母索引
	private HashMap<String, Integer> alphHashMap = new HashMap<String, Integer>();

	/**
	 * The 27 section keys, in display order; showData looks each one up as a key of the reply, and
	 * initAlphIndexList makes one letter-bar entry per key.
	 */
	private String[] alphIndexArray = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	// 用户列表关系
	private HashMap<String, UserItem> userViewHashMap = new HashMap<String, UserAddressBookActivity.UserItem>();
	private boolean isSelectUser = false; // 是否为选择用户模式
	private HashMap<Integer, String> choosedUserHashMap = new HashMap<Integer, String>(); // 选择邀请的用户列表
	// 关注的人或者Fans的人列表
	private int listType = 1; // 1:表示我关注的人列表，2:表示关注我的人列表
	private int alphSize = 0;
	/**
	 * Both handlers are created in onCreate on the main thread, so they run their UI changes there
	 * even when the message is sent from a background thread.
	 */
	private Handler hideAlephViewHandler;
	private Handler hideSearchResultListViewHandler;

	/**
	 * The order matters: views must be injected before initView uses keyEditText, and the handlers
	 * must exist before the first text change or letter tap can send to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_address_book);
		ViewUtils.inject(this);
		FontUtils.setFont(getWindow().getDecorView());
		handler();
		initView();
		// The request is asynchronous, so the letter bar is built before any sections exist; until
		// the reply arrives, a tap only shows the letter bubble and does not scroll.
		loadData();
		initAlphIndexList();
	}

	private void initView() {
		// Extras are optional; without them the screen is a plain list of followed users (type 1)
		// with no invite buttons.
		Bundle extraBunble = getIntent().getExtras();
		if (extraBunble != null) {
			if (extraBunble.containsKey("is_select_user"))
				isSelectUser = extraBunble.getBoolean("is_select_user");
			if (extraBunble.containsKey("list_type"))
				listType = extraBunble.getInt("list_type");
		}
		progressDialog = new ParsecProgressDialog(this);
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
		if (listType == 1)
			titleBarFragment.setTitleLabel("我关注的人");
		else if (listType == 2)
			titleBarFragment.setTitleLabel("关注我的人");
		// Only select mode needs the title-bar back button to hand the picks back; otherwise its
		// default action stays.
		if (isSelectUser) {
			titleBarFragment.getLeftButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedUserBack();
				}
			});
		}
		keyEditText.addTextChangedListener(mTextWatcher);
	}

	private void handler() {
		hideAlephViewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				curSelectAlphIndexTextView.setVisibility(View.GONE);
			}
		};
		hideSearchResultListViewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message is handled later on the main thread, so the view is hidden only if
				// it is still shown at that moment.
				if (searchResultListView.isShown())
					searchResultListView.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Shares loadData with the first load; showData clears the old rows, so a retry does not add
	 * duplicates.
	 */
	@OnClick(R.id.tryAginButton)
	public void tryAginButtonOnClick(View v) {
		loadData();
	}

	/**
	 * Sends one POST with a single "json" form field holding the current user id and listType, as
	 * serialized by JsonUtil.
	 */
	private void loadData() {
		RequestParams params = new RequestParams();
		RequestParam requestParam = new RequestParam();
		requestParam.setMy_id(SystemUtils.getUserID(this));
		requestParam.setListType(listType);
		params.addBodyParameter("json", JsonUtil.object2Json(requestParam));
		BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				API.GET_USER_FOCUS_LIST, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						// On a network failure the retry button gets the error hint text and the
						// empty view is shown; the list keeps whatever it had before.
						tryAginButton.setText(UserAddressBookActivity.this.getString(R.string.http_error_hint));
						notFoundDataView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							showData(jsonObject);
							dataScrollView.setVisibility(View.VISIBLE);
							notFoundDataView.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
							dataScrollView.setVisibility(View.GONE);
							notFoundDataView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onStart() {
						progressDialog.show();
					}

				});
	}

	/**
	 * 显示数据
	 */
	private void showData(JSONObject jsonObject) throws JSONException {
		Log.v(tag, "showdata:" + jsonObject.toString());
		// 重试时先清掉上次已加上的行
		latestFocusUserGridView.removeAllViews();
		dataListView.removeAllViews();
		alphHashMap.clear();
		userViewHashMap.clear();
		// A missing or null "lastestConcern" skips the grid, and an empty array leaves the grid's
		// container hidden.
		if (!jsonObject.isNull("lastestConcern")){
			if (jsonObject.getJSONArray("lastestConcern").length()>0){
				JSONArray latestFocusUserJsonArray = jsonObject.getJSONArray("lastestConcern");
				for (int j = 0; j < latestFocusUserJsonArray.length(); j++) {
					JSONObject jsonObj = latestFocusUserJsonArray.getJSONObject(j);
					final int userID = jsonObj.getInt("other_id");
					final String userNickName = jsonObj.getString("other_name");
					View view = LayoutInflater.from(this).inflate(R.layout.ic_user_list_item_2, null);
					LinearLayout itemButton = (LinearLayout) view.findViewById(R.id.itemButton);
					itemButton.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(UserAddressBookActivity.this, FriendDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", userID);
							intent.putExtras(bundle);
							UserAddressBookActivity.this.startActivity(intent);
						}
					});
					CircularImage userHeadImageView = (CircularImage) view.findViewById(R.id.userHeadImageView);
					// An empty icon URL shows the bundled default head; otherwise the image loads
					// through the shared bitmap loader.
					if (!TextUtils.isEmpty(jsonObj.getString("iconUrl")))
						BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, jsonObj.getString("iconUrl")); // 头像
					else
						userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
					TextView userNickNameTextView = (TextView) view.findViewById(R.id.userNickNameTextView);
					userNickNameTextView.setText(userNickName);
					latestFocusUserGridView.addView(view);
				}
				latestFocusUserListView.setVisibility(View.VISIBLE);
			}
		}
		for (int i = 0; i < alphIndexArray.length; i++) {
			JSONArray alphJsonArray;
			// optJSONArray returns null when the letter key is absent or not an array, so letters
			// with no users add no section and no entry in alphHashMap.
			alphJsonArray = jsonObject.optJSONArray(alphIndexArray[i]);
			if (alphJsonArray != null && alphJsonArray.length() > 0) {
				// The value is measured before this section is appended, and the letter bar later
				// passes it to scrollTo as the y offset where this section starts.
				alphHashMap.put(alphIndexArray[i], Integer.valueOf(this.getViewHeight(dataListView)));
				View alphIndexView = LayoutInflater.from(this).inflate(R.layout.ic_user_alph_index, null);
				TextView alphTextView = (TextView) alphIndexView.findViewById(R.id.alphTextView);
				alphTextView.setText(alphIndexArray[i]);
				LinearLayout userListView = (LinearLayout) alphIndexView.findViewById(R.id.userListView);
				for (int j = 0; j < alphJsonArray.length(); j++) {
					final JSONObject jsonObj = alphJsonArray.getJSONObject(j);
					UserItem userItem = new UserItem();
					userItem.setUserId(jsonObj.getString("other_id"));
					userItem.setUserNickName(jsonObj.getString("other_name"));
					// Stores an empty string when there is no icon, so searchKey can check it with
					// TextUtils.isEmpty.
					userItem.setUserHeadUrl(TextUtils.isEmpty(jsonObj.getString("iconUrl")) ? "" : jsonObj.getString("iconUrl"));
					// other_id is read as text but must be numeric, because the detail screen and
					// the invite map take it as an int.
					final int userID = Integer.parseInt(userItem.getUserId());
					final String userNickName = userItem.getUserNickName();
					View userItemView = LayoutInflater.from(this).inflate(R.layout.ic_user_list_item, null);
					LinearLayout itemButton = (LinearLayout) userItemView.findViewById(R.id.itemButton);
					itemButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(UserAddressBookActivity.this, FriendDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", userID);
							intent.putExtras(bundle);
							UserAddressBookActivity.this.startActivity(intent);
						}
					});
					CircularImage userHeadImageView = (CircularImage) userItemView.findViewById(R.id.userHeadImageView);
					if (!TextUtils.isEmpty(jsonObj.getString("iconUrl")))
						BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, jsonObj.getString("iconUrl")); // 头像
					else
						userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
					TextView userNickNameTextView = (TextView) userItemView.findViewById(R.id.userNickNameTextView);
					userNickNameTextView.setText(jsonObj.getString("other_name"));
					// Keyed by user id, so users with the same nickname are all found by search.
					userViewHashMap.put(userItem.getUserId(), userItem);
					userListView.addView(userItemView);
					// Each row gets its own click handler that closes over this row's id, name and
					// button, so a button toggles only its own user.
					if (isSelectUser) {
						final Button inviteUserButton = (Button) userItemView.findViewById(R.id.inviteUserButton);
						inviteUserButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (choosedUserHashMap.containsKey(userID)) { // 已经被选择
									choosedUserHashMap.remove(userID);
									inviteUserButton.setText("邀请");
									inviteUserButton.setTextColor(getResources().getColor(R.color.pink));
									inviteUserButton
											.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink_border));
								} else {
									// size() > 2 caps the picks at three: with ids 5, 8 and 9
									// already chosen, size is 3, so a fourth tap shows the toast
									// and adds nothing, while tapping a chosen user still removes
									// them.
									if (choosedUserHashMap.size() > 2) {
										Toast.makeText(UserAddressBookActivity.this, "最多邀请3个用户", Toast.LENGTH_SHORT).show();
										return;
									}
									choosedUserHashMap.put(userID, userNickName);
									inviteUserButton.setText("已邀请");
									inviteUserButton.setTextColor(getResources().getColor(R.color.white));
									inviteUserButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
								}
							}
						});
						inviteUserButton.setVisibility(View.VISIBLE);
					}
				}
				dataListView.addView(alphIndexView);
			}
		}
		// Applies the app font to the rows just inflated, which the decor-view pass in onCreate
		// did not reach.
		FontUtils.setFont(dataListView);
	}

	/**
	 * 搜索内容改变监听
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		// Saved in onTextChanged, which runs before afterTextChanged for the same edit, so it is
		// set by the time it is read.
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the box hides the results; any other text rebuilds them from scratch.
			if (temp.length() == 0) {
				hideSearchResultListViewHandler.sendEmptyMessage(0);
			} else {
				searchKey();
			}
		}
	};

	/**
	 * 搜索关键词
	 */
	public void searchKey() {
		searchResultListView.removeAllViews();
		String searchKey = keyEditText.getText().toString();
		Iterator<String> userIdIterator = userViewHashMap.keySet().iterator();
		UserItem userItem = new UserItem();
		while (userIdIterator.hasNext()) {
			userItem = userViewHashMap.get(userIdIterator.next());
			if (userItem.getUserNickName().contains(searchKey)) {
				final int userID = Integer.parseInt(userItem.getUserId());
				View userItemView = LayoutInflater.from(this).inflate(R.layout.ic_user_list_item, null);
				LinearLayout itemButton = (LinearLayout) userItemView.findViewById(R.id.itemButton);
				itemButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserAddressBookActivity.this, FriendDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("user_id", userID);
						intent.putExtras(bundle);
						UserAddressBookActivity.this.startActivity(intent);
					}
				});
				CircularImage userHeadImageView = (CircularImage) userItemView.findViewById(R.id.userHeadImageView);
				if (!TextUtils.isEmpty(userItem.getUserHeadUrl()))
					BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, userItem.getUserHeadUrl()); // 头像
				else
					userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
				TextView userNickNameTextView = (TextView) userItemView.findViewById(R.id.userNickNameTextView);
				userNickNameTextView.setText(userItem.getUserNickName());
				searchResultListView.addView(userItemView);
			}
		}
		// The results are made visible only when at least one nickname matches.
		if (searchResultListView.getChildCount() > 0)
			searchResultListView.setVisibility(View.VISIBLE);
	}

	private void constractAplphList() {

	}

	/**
	 * 初始化搜索索引列表栏
	 */
	private void initAlphIndexList() {
		for (int i = 0; i < alphIndexArray.length; i++) {
			final String alph = alphIndexArray[i];
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(alph);
			textView.setTextColor(getResources().getColor(R.color.gray));
			textView.setTextSize(14);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params.weight = 1;
			textView.setLayoutParams(params);
			textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_transparent_gray));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Letters with no section do not scroll, but still show the bubble so the tap
					// gets a response.
					if (alphHashMap.containsKey(alph)) {
						dataScrollView.scrollTo(0, alphHashMap.get(alph));
					}
					curSelectAlphIndexTextView.setText(alph);
					curSelectAlphIndexTextView.setVisibility(View.VISIBLE);
					// Each tap starts a thread that waits about one second and then asks the
					// main-thread handler to hide the bubble, since the view must not be changed
					// from this thread.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(1000);
								hideAlephViewHandler.sendEmptyMessage(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();

				}
			});
			alphIndexListView.addView(textView);
		}
	}

	@Override
	public void onBackPressed() {
		selectedUserBack();
	}

	/**
	 * 选择用户完毕后按返回键时操作
	 */
	private void selectedUserBack() {
		// Encodes each pick as id and nickname joined by "|", so id 42 with nickname "Ann" becomes
		// "42|Ann"; the array follows HashMap order, not the order of selection.
		if (choosedUserHashMap.size() > 0) {
			String cuser[] = new String[choosedUserHashMap.size()];
			int uid, i = 0;
			Iterator<Integer> uidIterator = choosedUserHashMap.keySet().iterator();
			while (uidIterator.hasNext()) {
				uid = uidIterator.next();
				cuser[i] = uid + "|" + choosedUserHashMap.get(uid);
				i++;
			}
			Message msg = new Message();
			msg.obj = cuser;
			// The result is sent only while PostTopicActivity's static handler is set; otherwise
			// the picks are dropped and the screen still closes.
			if (PostTopicActivity.inviteFocusHandler != null)
				PostTopicActivity.inviteFocusHandler.sendMessage(msg);
		}
		finish();
	}

	/**
	 * One user's search data, keyed by id in userViewHashMap; the id is kept as text and parsed
	 * when a row is clicked.
	 */
	class UserItem {
		private String userId;
		private String userNickName;
		private String userHeadUrl;

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserNickName() {
			return userNickName;
		}

		public void setUserNickName(String userNickName) {
			this.userNickName = userNickName;
		}

		public String getUserHeadUrl() {
			return userHeadUrl;
		}

		public void setUserHeadUrl(String userHeadUrl) {
			this.userHeadUrl = userHeadUrl;
		}
	}

	/**
	 * Request body for loadData, serialized by JsonUtil into the "json" form field.
	 */
	class RequestParam {
		private int my_id;
		private int listType;

		public int getMy_id() {
			return my_id;
		}

		public void setMy_id(int my_id) {
			this.my_id = my_id;
		}

		public int getListType() {
			return listType;
		}

		public void setListType(int listType) {
			this.listType = listType;
		}
	}
}
