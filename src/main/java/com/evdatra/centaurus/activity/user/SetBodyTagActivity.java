/*
 * Shows four grids of selectable body-feature tags (height, body style, weight, skin colour) and
 * sends each choice to the server as soon as it is tapped. onCreate first loads the current user
 * in initView, then loadUserTagItemList gets the tag catalogue, either from the JSON string cached
 * by SystemUtils or from a GET request whose "map" object is cached. saveTagItemList parses the
 * four arrays into tagHashMap through storeTagItem, then inflates one button per tag and
 * highlights the one whose id matches the user's stored id. A tap re-highlights that grid through
 * setButtonStyle and posts only that category's field through updateUserInfo, which on success
 * signals UserCenterFragment to reload the user info.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserBodyTagItem;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetBodyTagActivity extends BaseActivity {

    private static final String tag = SetBodyTagActivity.class.getSimpleName();

    /**
     * Overwritten in initView with the application's current user; its four tag-id strings decide
     * which buttons start highlighted.
     */
    private UserInfo userInfo = new UserInfo();

    /**
     * Keyed by "TAG_HEIGHT", "TAG_BODY", "TAG_WEIGHT" and "TAG_SKIN"; saveTagItemList reads all
     * four keys, so all four lists must be stored before any buttons are built.
     */
    private HashMap<String, ArrayList<UserBodyTagItem>> tagHashMap = new HashMap<String, ArrayList<UserBodyTagItem>>();

    private TitleBarFragment titleBarFragment;

    private ParsecProgressDialog parsecProgressDialog;

    /**
     * Each grid receives one inflated tag-button layout per tag, and setButtonStyle relies on
     * every child holding a Button with id setButton.
     */
    @ViewInject(R.id.heightTagGridLayout)
    private GridLayout heightTagGridLayout;

    @ViewInject(R.id.bodyTagGridLayout)
    private GridLayout bodyTagGridLayout;

    @ViewInject(R.id.weightTagGridLayout)
    private GridLayout weightTagGridLayout;

    @ViewInject(R.id.skinTagGridLayout)
    private GridLayout skinTagGridLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_body_tag);
        // Fills the @ViewInject grid fields; it must run after setContentView and before anything
        // touches the grids.
        ViewUtils.inject(this);

        // Covers only the views that exist now, which is why saveTagItemList applies the font
        // again after adding its buttons.
        FontUtils.setFont(this.getWindow().getDecorView());
        initView();
        handler();
        // Runs last because building the buttons compares tag ids against the userInfo loaded in
        // initView.
        loadUserTagItemList();
    }

    private void initView() {
        userInfo = BaseApplication.getInstance().getUserInfo(false);
        parsecProgressDialog = new ParsecProgressDialog(this);

        titleBarFragment = (TitleBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel("身体特征设定");
    }

    public void handler() {

    }



    /**
     * Either path ends in saveTagItemList; on the cached path the buttons are built synchronously
     * during onCreate, on the network path later in the response callback.
     */
    private void loadUserTagItemList() {
        // Use the cached tag items if present, otherwise fetch them from the server
        if (!TextUtils.isEmpty(SystemUtils.getBodyTagItems(this))) {
            try {
                SystemUtils.log(null, SystemUtils.getBodyTagItems(this));
                JSONObject jsonObject = new JSONObject(SystemUtils.getBodyTagItems(this));
                // Accepts both shapes: a wrapper object holding "map", or the map itself, which is
                // what the network branch below caches.
                if (! jsonObject.isNull("map")) {
                    saveTagItemList(jsonObject.getJSONObject("map"));
                } else {
                    saveTagItemList(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
                    API.GET_USER_TAG_ITEM_LIST,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String msg) {
                            showMessageDialog(SetBodyTagActivity.this,
                                    getString(R.string.http_error_hint));
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                // Any other status is ignored, so nothing is cached and the grids
                                // stay empty.
                                if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                    // The string is cached before it is parsed, so later launches
                                    // take the cached branch and make no request.
                                    SystemUtils.setBodyTagItems(SetBodyTagActivity.this, jsonObject.getString("map") );
                                    saveTagItemList(jsonObject.getJSONObject("map"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * getJSONArray throws if any of the four lists is missing, which aborts before any button is
     * added to any grid.
     */
    private void saveTagItemList(JSONObject jsonObject) throws JSONException {
        JSONArray heightTagJsonArray = jsonObject.getJSONArray("heightList");
        storeTagItem("TAG_HEIGHT", heightTagJsonArray);
        JSONArray bodyTagJsonArray = jsonObject.getJSONArray("styleList");
        storeTagItem("TAG_BODY", bodyTagJsonArray);
        JSONArray weightTagJsonArray = jsonObject.getJSONArray("weightList");
        storeTagItem("TAG_WEIGHT", weightTagJsonArray);
        JSONArray skinColorTagJsonArray = jsonObject.getJSONArray("skinColorList");
        storeTagItem("TAG_SKIN", skinColorTagJsonArray);

        LinearLayout.LayoutParams buttonLayoutParam =
                new LinearLayout.LayoutParams(dip2px(this, 100), dip2px(this, 50));
        buttonLayoutParam.setMargins(5, 5, 5, 5);
        buttonLayoutParam.weight = 1.0f;

        UserBodyTagItem bodyTagItem = new UserBodyTagItem();
        for (int i = 0;i < tagHashMap.get("TAG_HEIGHT").size();i++) {
            bodyTagItem = tagHashMap.get("TAG_HEIGHT").get(i);



            // Inflated without a parent; setButtonStyle casts each grid child to LinearLayout, so
            // the root of this layout must be one.
            final View butView = LayoutInflater.from(this).inflate(R.layout.ic_tag_set_button, null);
            // Kept as a String to compare with the user's stored id and to send in the request;
            // final so the click listener can capture it.
            final String tagID = String.valueOf(bodyTagItem.getTagID());
            Button button = (Button) butView.findViewById(R.id.setButton);
            // The tag holds the boxed int id, which setButtonStyle unboxes to find the selected
            // button.
            button.setTag(bodyTagItem.getTagID());
            // Only height labels are split: a six-character name like "ABCDEF" shows "ABC" on the
            // first line and "DEF" in smaller grey text below; names of up to three characters are
            // shown unchanged.
            if (bodyTagItem.getTagName().length() > 3) {
                String firstLine = bodyTagItem.getTagName().substring(0, 3);
                String secondLine = bodyTagItem.getTagName().substring(3, bodyTagItem.getTagName().length());

                button.setText(Html.fromHtml(firstLine + "<br/>" +
                        "<font size=\"2\" color=\"#A69D9D\">" + secondLine + "</font>"));
            } else {
                button.setText(bodyTagItem.getTagName());
            }
            if (userInfo.getHeightTagId().equals(tagID)) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
                button.setTextColor(getResources().getColor(R.color.white));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-highlights the tapped button first, then posts the height id alone; the
                    // null arguments are skipped by updateUserInfo.
                    setButtonStyle(heightTagGridLayout, Integer.parseInt(tagID));
                    updateUserInfo(tagID, null, null, null, null);
                }
            });
            heightTagGridLayout.addView(butView);

        }

        // Same construction as the height loop, but the label is shown on a single line.
        for (int i = 0;i < tagHashMap.get("TAG_WEIGHT").size();i++) {
            bodyTagItem = tagHashMap.get("TAG_WEIGHT").get(i);

            final String tagID = String.valueOf(bodyTagItem.getTagID());
            View butView = LayoutInflater.from(this).inflate(R.layout.ic_tag_set_button, null);
            Button button = (Button) butView.findViewById(R.id.setButton);
            button.setTag(bodyTagItem.getTagID());
            button.setText(bodyTagItem.getTagName());
            if (userInfo.getWeightTagId().equals(tagID)) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
                button.setTextColor(getResources().getColor(R.color.white));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonStyle(weightTagGridLayout, Integer.parseInt(tagID));
                    updateUserInfo(null, tagID, null, null, null);
                }
            });
            weightTagGridLayout.addView(butView);

        }

        for (int i = 0;i < tagHashMap.get("TAG_BODY").size();i++) {
            bodyTagItem = tagHashMap.get("TAG_BODY").get(i);

            final String tagID = String.valueOf(bodyTagItem.getTagID());
            View butView = LayoutInflater.from(this).inflate(R.layout.ic_tag_set_button, null);
            Button button = (Button) butView.findViewById(R.id.setButton);
            button.setTag(bodyTagItem.getTagID());
            button.setText(bodyTagItem.getTagName());
            if (userInfo.getBodyTagId().equals(tagID)) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
                button.setTextColor(getResources().getColor(R.color.white));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonStyle(bodyTagGridLayout, Integer.parseInt(tagID));
                    updateUserInfo(null, null, tagID, null, null);
                }
            });
            bodyTagGridLayout.addView(butView);

        }

        for (int i = 0;i < tagHashMap.get("TAG_SKIN").size();i++) {
            bodyTagItem = tagHashMap.get("TAG_SKIN").get(i);

            final String tagID = String.valueOf(bodyTagItem.getTagID());
            View butView = LayoutInflater.from(this).inflate(R.layout.ic_tag_set_button, null);
            Button button = (Button) butView.findViewById(R.id.setButton);
            button.setTag(bodyTagItem.getTagID());
            button.setText(bodyTagItem.getTagName());
            if (userInfo.getSkinTagId().equals(tagID)) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
                button.setTextColor(getResources().getColor(R.color.white));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonStyle(skinTagGridLayout, Integer.parseInt(tagID));
                    updateUserInfo(null, null, null, tagID, null);
                }
            });
            skinTagGridLayout.addView(butView);

        }

        // Applies the font to the buttons just added, which the call in onCreate could not reach.
        FontUtils.setFont(this.getWindow().getDecorView());
    }

    /**
     * Leaves exactly the button whose tag equals tagID pink with white text and resets all others
     * to white with black text; with ids 5, 6 and 7 and tagID 7, only the third button stays pink.
     */
    public void setButtonStyle(GridLayout boxView, int tagID) {
        for (int i = 0;i < boxView.getChildCount();i ++) {
            LinearLayout linearLayout = (LinearLayout) boxView.getChildAt(i);
            Button button = (Button) linearLayout.findViewById(R.id.setButton);
            // The cast unboxes the tag, so this compares values rather than Integer identity.
            if ((Integer) button.getTag() == tagID) {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_pink));
                button.setTextColor(getResources().getColor(R.color.white));
            } else {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_click_white));
                button.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Each element must carry an int "id" and a "labelName", or getInt/getString throws; an empty
     * array stores an empty list and leaves that grid empty. Calling it again replaces the list
     * stored under the same key.
     */
    private void storeTagItem(String TAG_NAME, JSONArray jsonArray) throws JSONException {
        JSONObject tagObj = new JSONObject();
        ArrayList<UserBodyTagItem> tagArrayList = new ArrayList<UserBodyTagItem>();
        for (int i = 0;i < jsonArray.length();i++) {
            tagObj = jsonArray.getJSONObject(i);
            UserBodyTagItem item = new UserBodyTagItem();
            item.setTagID(tagObj.getInt("id"));
            item.setTagName(tagObj.getString("labelName"));
            tagArrayList.add(item);
        }
        tagHashMap.put(TAG_NAME, tagArrayList);
    }

    /**
     * ssid is always sent, while null or empty fields are left out, so the server only receives
     * the changed category; tapping weight tag 12 posts ssid and bodyWeight=12.
     */
    public void updateUserInfo(String heightTagID, String weightTagID, String bodyTagID, String skinTagID, String intro) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("ssid", String.valueOf(SystemUtils.getUserID(this)));
        if (!TextUtils.isEmpty(heightTagID)) {
            requestParams.addBodyParameter("bodyHeight", heightTagID);
        }
        if (!TextUtils.isEmpty(weightTagID)) {
            requestParams.addBodyParameter("bodyWeight", weightTagID);
        }
        if (!TextUtils.isEmpty(bodyTagID)) {
            requestParams.addBodyParameter("bodyStyle", bodyTagID);
        }
        if (!TextUtils.isEmpty(skinTagID)) {
            requestParams.addBodyParameter("skinColor", skinTagID);
        }
        if (!TextUtils.isEmpty(intro)) {
            requestParams.addBodyParameter("intro", intro);
        }
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.UPDATE_USER_INFO,
                requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // A network failure only shows a toast; the highlight already set by
                        // setButtonStyle stays in place.
                        Toast.makeText(SetBodyTagActivity.this, getString(R.string.http_fail_hint), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                // The handler is a static field that may be null, for example when
                                // no UserCenterFragment has set it, so the reload signal is
                                // skipped then.
                                if (UserCenterFragment.reloadUserInfoHandler != null) {
                                    UserCenterFragment.reloadUserInfoHandler.sendEmptyMessage(0);
                                }
                            } else {
                                // Shows the server's own "msg" text when the status is not
                                // success.
                                Toast.makeText(SetBodyTagActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    class GetUserInfoAPIParam {
        private int ssid;

        public int getSsid() {
            return ssid;
        }

        public void setSsid(int ssid) {
            this.ssid = ssid;
        }
    }

}
