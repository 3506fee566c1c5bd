/*
 * Lets the user edit their profile and post it to the server. onCreate injects the views, then
 * initView loads the user ID and the cached UserInfo from BaseApplication, and readUserInfo copies
 * the non-empty profile values into the edit fields. A tap on the submit button runs
 * updateUserInfo, which checks the nickname and birthday, copies the field texts into the string
 * fields and posts them to API.UPDATE_USER_INFO. On a success status the user center reload
 * handler is signalled and the activity finishes; any other status leaves the form open and shows
 * the server's message.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity {

    public static final String TAG = "EditUserInfoActivity";

    @ViewInject(R.id.nickNameEditText)
    private EditText nickNameEditText;

    @ViewInject(R.id.birthdayEditText)
    private EditText birthdayEditText;

    @ViewInject(R.id.areaEditText)
    private EditText areaEditText;

    @ViewInject(R.id.likeBrandEditText)
    private EditText likeBrandEditText;

    @ViewInject(R.id.likeMagazineEditText)
    private EditText likeMagazineEditText;

    @ViewInject(R.id.submitButton)
    private Button submitButton;

    @ViewInject(R.id.backButton)
    private LinearLayout backButton;

    /**
     * Filled once in initView; the ssid in the posted update request comes from this value.
     */
    private int userID;

    private String userInfoJsonStr;

    /**
     * These hold the last values read from the fields by updateUserInfo, and they are what gets
     * posted; birthday is only overwritten when its field is non-empty.
     */
    private String nickName = "";

    private String address = "";

    private String sex = "";

    private String birthday = "";

    private String likeBrand = "";

    private String likeMagazine;

    /**
     * Replaced in initView by the application's cached instance, which readUserInfo then reads.
     */
    private UserInfo userInfo = new UserInfo();

    private TitleBarFragment titleBarFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        // Fills the @ViewInject fields, which FontUtils, initView and readUserInfo all depend on,
        // so it must run right after setContentView.
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());
        initView();
        // Runs last because it reads the userInfo that initView just loaded into the injected
        // fields.
        readUserInfo();
    }

    private void initView() {
        userID = SystemUtils.getUserID(this);
        userInfo = BaseApplication.getInstance().getUserInfo(true);
        titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel("修改资料");
    }

    /**
     * Only non-empty values are written, so an empty profile value leaves that field with the
     * layout's own text rather than clearing it.
     */
    public void readUserInfo() {
        if (!TextUtils.isEmpty(userInfo.getNickName())) {
            nickNameEditText.setText(userInfo.getNickName());
        }

        if (!TextUtils.isEmpty(userInfo.getBirthday())) {
            birthdayEditText.setText(userInfo.getBirthday());
        }

        if (!TextUtils.isEmpty(userInfo.getAddress())) {
            areaEditText.setText(userInfo.getAddress());
        }

        if (!TextUtils.isEmpty(userInfo.getLikeBrands())) {
            likeBrandEditText.setText(userInfo.getLikeBrands());
        }

        if (!TextUtils.isEmpty(userInfo.getLikeMagz())) {
            likeMagazineEditText.setText(userInfo.getLikeMagz());
        }
    }

    @OnClick(R.id.submitButton)
    public void submitButtoOnClick(View v) {
        updateUserInfo();
    }

    public void updateUserInfo() {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("ssid",
                String.valueOf(SystemUtils.getUserID(this)));
        // The nickname is checked after trimming but stored untrimmed: an all-space entry is
        // rejected, while " Amy " passes and is sent with its spaces.
        if (TextUtils.isEmpty(nickNameEditText.getText().toString().trim())) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else {
            nickName = nickNameEditText.getText().toString();
        }
        address = areaEditText.getText().toString();
        // An empty birthday field skips the DateUtil.isDate check and leaves birthday as it was,
        // so a first submit sends the initial empty value; a non-empty text that fails the check
        // stops the submit with a toast.
        if (!TextUtils.isEmpty(birthdayEditText.getText())) {
            if (!DateUtil.isDate(birthdayEditText.getText().toString())) {
                Toast.makeText(this, "生日日期格式不对", Toast.LENGTH_SHORT).show();
                return;
            }
            birthday = birthdayEditText.getText().toString();
        }
        likeBrand = likeBrandEditText.getText().toString();
        likeMagazine = likeMagazineEditText.getText().toString();

        // The server field names differ from the UI: the area text is sent as address, the
        // birthday as showBirthday, likeBrand as brand and likeMagazine as magazine.
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("ssid",
                String.valueOf(userID));
        ajaxParams.addBodyParameter("nickName", nickName);
        ajaxParams.addBodyParameter("showBirthday", birthday);
        ajaxParams.addBodyParameter("address", address);
        ajaxParams.addBodyParameter("brand", likeBrand);
        ajaxParams.addBodyParameter("magazine", likeMagazine);
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.UPDATE_USER_INFO,
                ajaxParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(EditUserInfoActivity.this,
                                EditUserInfoActivity.this.getString(R.string.http_fail_hint),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int status = jsonObject.getInt("status");
                            // On the success constant the user center is told to reload through
                            // its static handler when one is set, then a toast is shown and the
                            // activity closes.
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {

                                if (UserCenterFragment.reloadUserInfoHandler != null) {
                                    UserCenterFragment.reloadUserInfoHandler.sendEmptyMessage(0);
                                }
                                Toast.makeText(EditUserInfoActivity.this,
                                        "修改成功",
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(EditUserInfoActivity.this,
                                        jsonObject.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that isn't JSON, or lacks status or msg, only logs the stack
                            // trace; the user gets no toast.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        // Called when the request starts, so this in-progress toast comes before
                        // either result toast.
                        Toast.makeText(EditUserInfoActivity.this,
                                getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }
}
