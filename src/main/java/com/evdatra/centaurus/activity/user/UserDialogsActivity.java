/*
 * Shows a private-message conversation between the signed-in user and one other user, and lets the
 * signed-in user send replies. onCreate clears the unread-mail flag and reads the other user's id,
 * nickname and icon from the intent. It then either fetches that user's profile first or loads the
 * conversation straight away. The profile, conversation and send requests all report to the one
 * callback, ddi, which branches on the request URL. A profile reply retitles the screen and loads
 * the conversation, a send reply clears the input and reloads, and a conversation reply rebuilds
 * the shared list in place.
 */
package com.evdatra.centaurus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.adapter.UserDialogsAdapter;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话
 */
public class UserDialogsActivity extends BaseActivity {

    private static final String TAG = "UserDialogsActivity";
    public static final String OTHER_USER_HEADICON = "OTHER_USER_HEADICON";
    public static final String OTHER_USER_ID = "OTHER_USER_ID";
    public static final String OTHER_NICKNAME = "OTHER_NICKNAME";

    @ViewInject(R.id.user_dialogs_listview)
    PullToRefreshListView listview;
    @ViewInject(R.id.user_dialogs_replybtn)
    Button replyBtn;
    @ViewInject(R.id.user_dialogs_replytext)
    EditText replyText;
    List<UserMsg> list;
    UserDialogsAdapter adapter;
    Integer otherUserId;
    String otherUserHeadIcon,otherUserNickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the stored unread flag first, then, only if the user center has registered its
        // handler, posts a Message whose obj is false so that screen can drop its new-mail
        // indicator too.
        SystemUtils.setHasNewPrvMailState(this, false);
        if (UserCenterFragment.newMailFlagHandler != null) {
            Message message = new Message();
            message.obj = false;
            UserCenterFragment.newMailFlagHandler.sendMessage(message);
        }

        setContentView(R.layout.activity_user_dialogs);
        ViewUtils.inject(this);

        Intent intent = this.getIntent();
        otherUserHeadIcon = intent.getStringExtra(OTHER_USER_HEADICON);
        // A missing extra yields 0, and that 0 is later sent unchanged as otherId, ssid and
        // receiver.
        otherUserId = intent.getIntExtra(OTHER_USER_ID, 0);
        otherUserNickName = intent.getStringExtra(OTHER_NICKNAME);

        TitleBarFragment titleBarFragment= (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel(otherUserNickName);

        list = new ArrayList<>();
        // The adapter is bound to this same list instance, so ddi must mutate it in place
        // (clear/add/reverse) rather than replace it, or the view would stop reflecting the data.
        adapter = new UserDialogsAdapter(this, 0, list);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(refreshlistener);
        // The (false, true) arguments select only the end-side loading layout, so only the pull-up
        // label changes.
        listview.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");

        // The head icon placeholder means the other user's info must be loaded first
        if ("WebLoading".equals(otherUserHeadIcon)) {
            try {
                asyncRequestUserInfo(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            asyncRequest(true);
        }
    }


    /**
     * A pull stamps the current date and time as the last-updated label, then reloads the
     * conversation with no progress dialog.
     */
    PullToRefreshBase.OnRefreshListener<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            asyncRequest(false);
        }
    };


    CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
        @Override

        public void displayData(String json, boolean isFromCache,String requestUlr) {
            // Runs before any parsing so the refresh spinner stops even when the reply is
            // malformed or its status is not success.
            listview.onRefreshComplete();
            try {
                JSONObject obj = new JSONObject(json);
                // Any status other than success is silently ignored: no branch runs and the list
                // keeps its previous contents.
                if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                    if(API.GET_USER_INFO.equals(requestUlr))
                    {
                        // The profile values overwrite the intent ones, so the conversation load
                        // chained here gives the other user's rows the real icon and nickname.
                        // This is why the profile request must finish before the conversation
                        // request.
                        otherUserNickName =obj.optJSONObject("user").optString("nickName") ;
                        otherUserHeadIcon =obj.optJSONObject("user").optString("iconUrl") ;
                        TitleBarFragment titleBarFragment= (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
                        titleBarFragment.setTitleLabel(otherUserNickName);
                        asyncRequest(true);
                    }
                    if(API.API_USER_MSG_SEND.equals(requestUlr))
                    {
                        replyText.getText().clear();
                        asyncRequest(true);
                    }
                    if(API.API_USER_DIALOGS.equals(requestUlr))
                    {
                        // The list is emptied before refilling, so each conversation reply
                        // replaces rather than appends. A missing "list" array leaves it empty.
                        list.clear();
                        JSONArray array = obj.optJSONArray("list");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                UserMsg um = new UserMsg();
                                um.setTime(item.optString("showcreatetime"));
                                um.setContent(item.optString("message"));
                                um.setUserId(item.optInt("sender"));
                                // A message whose sender equals the stored user id gets the
                                // signed-in user's own icon and nickname; every other message gets
                                // the other user's.
                                if(SystemUtils.getUserID(getBaseContext()) == item.optInt("sender"))
                                {
                                    um.setHeadIcon(SystemUtils.getUserHeadUrl(getBaseContext()));
                                    um.setNickName(BaseApplication.getInstance().getUserInfo(false).getNickName());
                                }else{
                                    um.setHeadIcon(otherUserHeadIcon);
                                    um.setNickName(otherUserNickName);
                                }
                                list.add(um);
                            }
                        }
                        // The received order is flipped so the array's first element ends up at
                        // the bottom; for example, items [c, b, a] display as a, b, c.
                        Collections.reverse(list);
                        adapter.notifyDataSetChanged();
                    }
                    // Runs after every successful reply, including profile and send replies,
                    // jumping to the last row (count − 1) so the end of the conversation is
                    // visible.
                    ListView lv = listview.getRefreshableView();
                    lv.setSelection(lv.getCount() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        public void processFail(HttpException exception, String json) {
            // A failed request only stops the refresh spinner; nothing is shown to the user here.
            listview.onRefreshComplete();
        }
    };

    /**
     * Loads the conversation between the stored user id and otherUserId. The two ids go as query
     * parameters on a POST, with a 5000 ms timeout. display decides whether the callback shows its
     * progress dialog: true on first load, false on pull-to-refresh.
     */
    private void asyncRequest(boolean display) {
        HttpUtils http = new HttpUtils(5000);
        RequestParams params = new RequestParams();

        params.addQueryStringParameter("userId", SystemUtils.getUserID(this)+"");
        params.addQueryStringParameter("otherId",otherUserId+"");
        CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,  getFragmentManager(), true, API.API_USER_DIALOGS);
        crcb.setDisplayProgressDialog(display);
        http.send(HttpRequest.HttpMethod.POST,API.API_USER_DIALOGS,params, crcb);
    }
    /**
     * Sends the other user's id under the key "ssid" inside a JSON string passed as the single
     * "json" parameter. A JSONException from put propagates to onCreate, which only prints it, so
     * the conversation is then never loaded.
     */
    private void asyncRequestUserInfo(boolean display) throws JSONException {

        HttpUtils http = new HttpUtils(5000);
        RequestParams params = new RequestParams();

        JSONObject obj = new JSONObject();
        obj.put("ssid", otherUserId);
        params.addQueryStringParameter("json", obj.toString());

        CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,  getFragmentManager(), true, API.GET_USER_INFO);
        crcb.setDisplayProgressDialog(display);
        http.send(HttpRequest.HttpMethod.POST, API.GET_USER_INFO,params, crcb);

    }
    /**
     * Rejects an empty input with a toast. Otherwise it posts sender, receiver and message text,
     * leaving the progress-dialog setting at the callback's default. The input is cleared only
     * once ddi sees a successful send reply, so a failed send keeps the typed text.
     */
    @OnClick(R.id.user_dialogs_replybtn)
    public void sendMsg(View view)
    {
        if(TextUtils.isEmpty(replyText.getText()))
        {
            Toast.makeText(getApplicationContext(), "不能发送空消息", Toast.LENGTH_SHORT).show();
        }else{
            HttpUtils http = new HttpUtils(5000);
            RequestParams params = new RequestParams();

            params.addQueryStringParameter("sender", SystemUtils.getUserID(this)+"");
            params.addQueryStringParameter("receiver",otherUserId+"");
            params.addQueryStringParameter("message",replyText.getText().toString());

            SystemUtils.log(TAG, "发送私信参数: sender:" + SystemUtils.getUserID(this)+"" +" receiver:"+otherUserId+ " message:" +replyText.getText().toString());
            CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,  getFragmentManager(), true, API.API_USER_MSG_SEND);

            http.send(HttpRequest.HttpMethod.POST,API.API_USER_MSG_SEND,params, crcb);
        }




    }

}
