/*
 * Shows the user's comment notices (EvaluateAll) in a pull-to-refresh list, one page per request.
 * Pulling down reloads from page one, and pulling up fetches the next page if the last known page
 * count allows it. Replies are parsed into UserMsg entries in a list shared with the adapter. The
 * page fields are advanced only when a reply succeeds. A tap inspects the entry's notice type:
 * comments on articles open a topic or collocation article screen chosen by articleType, and
 * comments on a wardrobe photo open that photo's comment screen.
 */
package com.evdatra.centaurus.listener;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.activity.collocation.CollocationDetailActivity;
import com.evdatra.centaurus.activity.group.TopicDetailActivity;
import com.evdatra.centaurus.activity.user.UserCloakroomPhotoCommentActivity;
import com.evdatra.centaurus.adapter.EvaluateNoticeAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.common.CommonRequestCallBack.DisplayDataInterface;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.NoticeType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluateNoticeListener implements DisplayDataInterface,
		OnItemClickListener, OnRefreshListener2<ListView> {

	Activity ctx;

	PullToRefreshListView listview;

	EvaluateNoticeAdapter adapter;

	/**
	 * Held by reference together with the adapter; it is only changed here and then announced with
	 * notifyDataSetChanged.
	 */
	List<UserMsg> list;

	public static final int PAGE_SIZE = 10;
	/**
	 * Last page actually shown. displayData advances it after a successful paged reply, never the
	 * request code.
	 */
	int pageNo = 1;

	/**
	 * Page total from the last successful reply. It is 0 until the first one, which blocks pull-up
	 * requests.
	 */
	int pageCount;

	/**
	 * Chosen by the pull handlers: true means the next reply is appended, false means it replaces
	 * the list.
	 */
	boolean isPaged = false;

	public EvaluateNoticeListener(Activity act, PullToRefreshListView lv,
			EvaluateNoticeAdapter apt, List<UserMsg> lt) {
		list = lt;
		ctx = act;
		listview = lv;
		adapter = apt;
		lv.setAdapter(adapter);
	}

	@Override
	public void displayData(String json, boolean isCache, String url) {
		try {
			// Stopped before parsing, so the indicator ends even when the JSON below fails.
			listview.onRefreshComplete();

			JSONObject obj = new JSONObject(json);

			if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
				// 加载更多

				if (isPaged) {
					addItems(obj);
					// Advanced only after a successful append. For example, pageNo 1 with page 2
					// requested becomes 2 here.
					pageNo++;
				} else {
					// 刷新，清空
					list.clear();
					// Old rows are removed only when the reload succeeds, so a failed refresh
					// leaves them in place.
					addItems(obj);
				}

				// A missing "map" object makes this throw, and the error text is shown as a toast
				// by the catch.
				pageCount = obj.optJSONObject("map").optInt("pageCount");

				// For example, with pageCount 4 and pageNo 4, the mode drops to PULL_FROM_START
				// and pull-up is hidden; with pageNo 3, BOTH keeps it available.
				if (pageNo >= pageCount) {
					listview.setMode(Mode.PULL_FROM_START);
				} else {
					listview.setMode(Mode.BOTH);
				}

				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void processFail(HttpException exception, String msg) {
		// Leaves the page fields and list as they were, so the next pull repeats the same request.
		listview.onRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 列表带下拉刷新头部，位置需减一
		UserMsg um = list.get(position - 1);

		// Evaluate and EvaluateToEvaluate entries open the article given by tid;
		// EvaluateToClothesRoom opens the photo's comment screen. Any other type does nothing on
		// tap.
		if (NoticeType.Evaluate.getValue().equals(um.getNoticeType())
				|| NoticeType.EvaluateToEvaluate.getValue().equals(um.getNoticeType())) {
			gotoWhichActivity(um.getTid(), um.getArticleType());
		}else if(NoticeType.EvaluateToClothesRoom.getValue().equals(um.getNoticeType())){
			
			Intent intent = new Intent(ctx, UserCloakroomPhotoCommentActivity.class);
			
			// For wardrobe comments, tid is passed as the photo id rather than an article id.
			intent.putExtra("photo_id", um.getTid());
			
			ctx.startActivity(intent);
			
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(ctx,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Returns to page one before sending, so the reply is handled as a fresh list.
		pageNo = 1;
		isPaged = false;
		asyncRequest(false, pageNo, PAGE_SIZE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(ctx,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		isPaged = true;
		// Only requests a page the server reported, e.g. pageNo 3 with pageCount 3 sends nothing.
		if (pageCount >= (pageNo + 1)) {
			asyncRequest(false, pageNo + 1, PAGE_SIZE);
		}
	}

	private void addItems(JSONObject obj) {
		// Each element's "msg" is a JSON string that is parsed again into msgObj.
		JSONArray array = obj.optJSONObject("map").optJSONArray("list");

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {

				JSONObject noticeObj = array.optJSONObject(i);

				// A broken entry is logged and skipped, and the loop continues with the next one.
				try {
					JSONObject msgObj = new JSONObject(noticeObj.optString("msg"));

					UserMsg um = new UserMsg();

					um.setTitle(msgObj.optString("articleTitle"));

					um.setTime(noticeObj.optString("createTimeStr"));
					um.setNoticeId(noticeObj.optLong("id"));

					um.setHeadIcon(msgObj.optString("headIcon"));
					um.setNickName(msgObj.optString("nickName"));

					um.setUserId(msgObj.optInt("userId"));
					um.setNoticeType(msgObj.optString("noticeType"));
					// optInt yields 0 when articleType or tid is missing, and articleType 0 routes
					// a tap to the collocation screen.
					um.setArticleType(msgObj.optInt("articleType"));
					um.setTid(msgObj.optInt("tid"));

					// The reply text is kept so the adapter can show what was written.
					um.setContent(msgObj.optString("replyContent"));

					// Any readTime key counts as read, regardless of its value.
					if (noticeObj.has("readTime")) {
						// 已读
						um.setIsRead(1);
					} else {
						// 未读
						um.setIsRead(0);
					}

					list.add(um);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Posts user id, page, size and the EvaluateAll type, so the list mixes every comment subtype
	 * that onItemClick later tells apart. The pageNo argument shadows the field and does not
	 * change it.
	 */
	public void asyncRequest(boolean display, int pageNo, int pageSize) {
		// Built with a timeout of 5000 ms.
		HttpUtils http = new HttpUtils(5000);

		RequestParams params = new RequestParams();

		params.addQueryStringParameter("userId",
				SystemUtils.getUserID(ctx) + "");
		params.addQueryStringParameter("pageNo", pageNo + "");
		params.addQueryStringParameter("pageSize", pageSize + "");
		params.addQueryStringParameter("noticeType", NoticeType.EvaluateAll.getValue());

		// This listener is passed as the DisplayDataInterface, so the reply comes back through
		// displayData or processFail.
		CommonRequestCallBack crcb = new CommonRequestCallBack(this, ctx, ctx.getFragmentManager(),
				true, API.API_USER_NOTICE_LIST);
		crcb.setDisplayProgressDialog(display);

		http.send(HttpRequest.HttpMethod.POST, API.API_USER_NOTICE_LIST, params, crcb);
	}
	
	/**
	 * 
	 * @param artid
	 *            文章ID
	 * @param artType
	 *            >0专题文章，否则搭配文章
	 */
	private void gotoWhichActivity(Integer artid, Integer artType) {
		// Any value above 0, e.g. 1, opens the topic screen; 0 or a negative value opens the
		// collocation screen. Both receive the id under "art_id".
		if (artType > 0) {
			Intent intent = new Intent(ctx, TopicDetailActivity.class);
			intent.putExtra("art_id", artid);
			ctx.startActivity(intent);
		} else {
			Intent intent = new Intent(ctx, CollocationDetailActivity.class);
			intent.putExtra("art_id", artid);
			ctx.startActivity(intent);
		}
	}
}
