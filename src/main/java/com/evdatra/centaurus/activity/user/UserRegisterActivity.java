/*
 * Registers a new account in two phases: the user first asks for an SMS code for a validated phone
 * number or email, then submits that code for verification. The auth-code click stores the number
 * in `phone`, sends the SMS request, disables the button and starts a background countdown. That
 * countdown updates the button only through the two Handlers created in initView. Registration
 * then runs through verification, the `asr` callback, `subReg` and the register POST; on success
 * it runs `autoLogin` and finally `logined`, which refreshes other screens and routes by
 * `toWhere`. A code must be requested before registering, because every later step reads `phone`.
 */
package com.evdatra.centaurus.activity.user;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.evdatra.centaurus.activity.MainActivity;
import com.evdatra.centaurus.activity.NotificationActivity;
import com.evdatra.centaurus.activity.collocation.AttenCollocationListFragment;
import com.evdatra.centaurus.activity.collocation.SimilarCollocationListFragment;
import com.evdatra.centaurus.activity.group.AllGroupFragment;
import com.evdatra.centaurus.activity.group.MyFocusGroupFragment;
import com.evdatra.centaurus.activity.group.SetFocusGroupActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.LeanCloudSmsUtil;
import com.evdatra.centaurus.util.PushUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseActivity {

    public static final String TAG = "UserRegisterActivity";
    // 接收跳转过来的参数
    private String toWhere = "";
    @ViewInject(R.id.phoneOrMailEditText)
    private EditText phoneOrMailEditText;
    @ViewInject(R.id.getAuthCodeButton)
    private Button getAuthCodeButton;
    @ViewInject(R.id.nicknameEditText)
    private EditText nicknameEditText;
    @ViewInject(R.id.passwordEditText)
    private EditText passwordEditText;
    @ViewInject(R.id.repeatPasswordEditText)
    private EditText repeatPasswordEditText;
    @ViewInject(R.id.registerButton)
    private Button registerButton;
    @ViewInject(R.id.goLoginButton)
    private TextView goLoginButton;
    @ViewInject(R.id.authCodeEditText)
    private EditText authCodeEditText;
    private boolean isSMSAuthPass = false;
    /**
     * Set only after the auth-code button's format check passes, and empty until then.
     * Verification, the register request's login name and the stored login name all use this
     * value, not the current text of the input field.
     */
    private String phone = "";
    private String authCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        // Injection must follow `setContentView` so the annotated fields and click methods bind to
        // views that exist in the inflated layout.
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());

        initView();
    }

    private void initView() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, `toWhere` keeps its empty default, so `logined` routes nowhere and just
        // finishes.
        if (bundle != null && bundle.containsKey("to_where")) {
            this.toWhere = bundle.containsKey("to_where") ? bundle
                    .getString("to_where") : "-";
        }

        // Created on the main thread during `onCreate`, so `handleMessage` runs on the UI thread;
        // the countdown thread cannot touch the button directly and posts its text here as
        // `msg.obj`.
        setGetAuthCodeButtonTextHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getAuthCodeButton.setText((String) msg.obj);
                super.handleMessage(msg);
            }

        };

        // Only re-enables the button; the message's contents are ignored.
        setGetAuthCodeClickAbleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getAuthCodeButton.setClickable(true);
                super.handleMessage(msg);
            }
        };
    }

    @OnClick(R.id.backButton)
    public void backButtonOnClick(View view) {
        finish();
    }

    /**
     * 注册验证
     */
    @OnClick(R.id.registerButton)
    public void registerButtonOnClick(View view) {
        // An empty code shows a field error and sends nothing; verification only starts with a
        // non-empty code.
        if (TextUtils.isEmpty(authCodeEditText.getText())) {
            authCodeEditText.setError("请输入短信验证码!");
        } else {
            authCode = authCodeEditText.getText().toString();
            // Checks the code against `phone` as captured when the code was requested, not the
            // field's current content; the outcome arrives later through `asr`.
            LeanCloudSmsUtil.verifyCode(authCode, phone, asr);
        }
    }

    /**
     * Receives the verification result; success continues straight into `subReg`, while failure
     * only shows a toast so the user can correct the code and press register again.
     */
    LeanCloudSmsUtil.AsyncSmsResult asr = new LeanCloudSmsUtil.AsyncSmsResult() {
        @Override
        public void resultProcess(boolean isSuccess) {
            if (isSuccess) {
                Toast.makeText(UserRegisterActivity.this, "验证成功,正在完成注册.",
                        Toast.LENGTH_SHORT).show();
                subReg();
            } else {
                Toast.makeText(UserRegisterActivity.this,
                        "验证失败,请重新输入短信验证码.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 注册请求
     */
    private void subReg() {
        // Checks run in the order phone, password, repeated password, equality, nickname; the
        // first failure returns before any network request is made.
        RegisterRequestParam userRequestParam = new RegisterRequestParam();
        // 注册短信验证码已验证的号码
        String phoneOrMail = phone;
        if (phoneOrMail.matches("^(13|15|18|14|17)\\d{9}$")
                || phoneOrMail
                .matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
            userRequestParam.setLoginName(phoneOrMail);
        } else {
            phoneOrMailEditText.setError("请输入正确的手机号");
            return;
        }

        if (TextUtils.isEmpty(passwordEditText.getText())) {
            passwordEditText.setError("请输入密码!");
            return;
        } else {
            if (TextUtils.isEmpty(repeatPasswordEditText.getText())) {
                repeatPasswordEditText.setError("请再输入一次密码");
                return;
            } else {
                // An exact string comparison, so "abc" and "abc " count as different and stop the
                // registration with a toast.
                if (!passwordEditText.getText().toString()
                        .equals(repeatPasswordEditText.getText().toString())) {
                    Toast.makeText(this, "两次输入的密码不相同,请检查!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            userRequestParam.setPwd(passwordEditText.getText().toString());
        }

        if (TextUtils.isEmpty(nicknameEditText.getText())) {
            nicknameEditText.setError("请输入昵称");
            return;
        }
        userRequestParam.setNickName(nicknameEditText.getText().toString());

        RequestParams params = new RequestParams();
        // The whole request is one form field named "json" that holds the serialized
        // `RegisterRequestParam`.
        params.addBodyParameter("json", JsonUtil.object2Json(userRequestParam));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.POST_USER_REGISTER, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        Toast.makeText(UserRegisterActivity.this,
                                getString(R.string.in_progress),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        SystemUtils.log(TAG, "注册成功后返回数据:" + responseInfo.result);
                        JSONObject json = null;
                        try {
                            json = new JSONObject(responseInfo.result);
                            // A success status expects a "msg" object and an integer "ssid"; a
                            // missing "ssid" throws `JSONException`, which is caught below, so no
                            // login happens. For other statuses, "msg" is read as a plain string
                            // and shown.
                            if (json.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                JSONObject msg = json.optJSONObject("msg");
                                // 向系统状态栏发送推送消息
                                showNotification(msg.optString("title"), msg.toString());

                                // The returned id and the verified phone are saved as the login
                                // identity before `autoLogin` uses the id.
                                int uid = json.getInt("ssid");
                                SystemUtils.setLoginName(UserRegisterActivity.this, phone);
                                SystemUtils.setLoginUserID(UserRegisterActivity.this, uid);
                                // 自动登陆
                                autoLogin(uid);
                            } else {
                                // 注册错误
                                Toast.makeText(UserRegisterActivity.this,
                                        json.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Only a transport failure reaches here; there is no automatic retry.
                        showMessageDialog(UserRegisterActivity.this,
                                "网络异常,请检查后重试");
                    }
                });

    }

    private void showNotification(String title, String jsonStr) {
        // The shared counter is incremented first, so the notify id, the intent extra and the
        // `PendingIntent` request code all use the same new value, e.g. 5 becomes 6 for all three.
        // This keeps earlier notifications from being replaced.
        SystemConfig.NOTIFICATION_ID++;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.logo, title, System.currentTimeMillis());
        // The two default flags are distinct bits, so adding them gives the same result as a
        // bitwise OR.
        notification.defaults = Notification.DEFAULT_SOUND + Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // `NotificationActivity` receives the full "msg" JSON text and the id of the notification
        // that opened it.
        notificationIntent.putExtra("push_msg_content", jsonStr);
        notificationIntent.putExtra("notification_msg_id", SystemConfig.NOTIFICATION_ID);
        PendingIntent contentItent = PendingIntent.getActivity(this, SystemConfig.NOTIFICATION_ID, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Rebuilds the notification through a builder so that the app name becomes the title, the
        // server's "title" becomes the text, and a tap fires `contentItent`.
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(getResources().getString(R.string.app_name)).setContentText(title).setContentIntent(contentItent).build();
        nm.notify(SystemConfig.NOTIFICATION_ID, notification);
    }

    /**
     * 获取短信验证码并开始倒计时
     */
    @OnClick(R.id.getAuthCodeButton)
    private void getAuthCodeButtonOnClick(View v) {
        // Uses the same two patterns as `subReg`; an invalid entry shows an error and nothing is
        // sent.
        String phoneOrMail = phoneOrMailEditText.getText().toString();
        if (phoneOrMail.matches("^(13|15|18|14|17)\\d{9}$")
                || phoneOrMail
                .matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {

        } else {
            phoneOrMailEditText.setError("请输入正确的手机号");
            return;
        }

        // `phone` is only updated after the format check passes, so a failed attempt keeps any
        // earlier valid number.
        phone = phoneOrMailEditText.getText().toString();


        LeanCloudSmsUtil.requestSMS(phone, LeanCloudSmsUtil.SMS_TYPE_REG, getBaseContext());


        // Stays unclickable until the countdown thread signals `setGetAuthCodeClickAbleHandler`,
        // which blocks repeated SMS requests during the wait.
        getAuthCodeButton.setClickable(false);


        // 60秒倒计时,结束后恢复按钮可点击
        new Thread() {
            @Override
            public void run() {
                boolean isStop = false;
                // Trace: it posts "60秒后重试", sleeps one second and decrements; after posting
                // "1秒后重试" and sleeping, `num` reaches 0 and the loop ends. That gives 60 updates
                // over about 60 seconds before the button is re-enabled.
                int num = 60;
                while (!isStop) {
                    String btnText = num + "秒后重试";
                    Message message = new Message();
                    message.obj = btnText;
                    setGetAuthCodeButtonTextHandler.sendMessage(message);
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    num--;
                    if (num == 0) {
                        isStop = true;
                    }
                }
                // The receiving handler ignores the message code and only restores clickability.
                setGetAuthCodeClickAbleHandler.sendEmptyMessage(100);
            }
        }.start();

    }

    /**
     * Both are assigned in `initView` during `onCreate`, so they exist before any countdown thread
     * can post to them.
     */
    private Handler setGetAuthCodeButtonTextHandler;
    private Handler setGetAuthCodeClickAbleHandler;


    /**
     * 自动登录
     */
    private void autoLogin(final int uid) {
        // Sends the user id as the string value of "ssid" inside the "json" field, e.g. uid 42
        // becomes {"ssid":"42"}.
        RequestParams params = new RequestParams();
        Map<String, String> param = new HashMap<String, String>();
        param.put("ssid", String.valueOf(uid));
        params.addBodyParameter("json", JsonUtil.toJson(param));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.GET_USER_INFO, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        Toast.makeText(UserRegisterActivity.this,
                                "正在自动登录,请稍候...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String userInfo = responseInfo.result;
                        SystemUtils.log(null, "取得远程用户信息：" + userInfo);
                        JSONObject returnJson = null;
                        try {
                            returnJson = new JSONObject(userInfo);
                            // Any status other than success is ignored silently, so the user stays
                            // on this screen without routing or feedback.
                            if (returnJson.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                // The raw response text is stored as the user info, and `logined`
                                // only runs after it is saved and the push state is updated.
                                SystemUtils.setUserInfo(getBaseContext(), userInfo);
                                // update push state
                                PushUtil.updatePushState(uid, UserRegisterActivity.this);
                                logined();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A transport failure here gives no feedback, and the activity stays open.
                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                });
    }

    private void logined() {
        // Each screen's static handler is non-null only while that screen has one set; the null
        // checks skip screens that were never created.
        if (null != UserCenterFragment.reloadUserInfoHandler) {
            UserCenterFragment.reloadUserInfoHandler.sendEmptyMessage(100);
        }
        if (null != SimilarCollocationListFragment.reloadDataHandler) {
            SimilarCollocationListFragment.reloadDataHandler
                    .sendEmptyMessage(100);
        }
        if (null != AttenCollocationListFragment.reloadDataHandler) {
            AttenCollocationListFragment.reloadDataHandler.sendEmptyMessage(100);
        }
        if (null != SetFocusGroupActivity.reloadDataHandler) {
            SetFocusGroupActivity.reloadDataHandler.sendEmptyMessage(0);
        }
        if (null != MyFocusGroupFragment.reloadDataHandler) {
            MyFocusGroupFragment.reloadDataHandler.sendEmptyMessage(100);
        }
        if (null != AllGroupFragment.reloadDataHandler) {
            AllGroupFragment.reloadDataHandler.sendEmptyMessage(100);
        }
        Intent jumpIntentLogin = null;
        // Maps the origin to a `MainActivity` tab: to_master_index gives 1, to_post_collocation 2,
        // to_user_center 3, to_my_similar 4, to_my_atten 5 and to_my_focus_group 6. For example,
        // "to_user_center" opens tab 3.
        if (toWhere.equals("to_master_index")) {
            SystemUtils.log(null, "登录前点击了主屏搭配师按钮");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 1);
            startActivity(jumpIntentLogin);
        } else if (toWhere.equals("to_post_collocation")) {
            SystemUtils.log(null, "登录前点击了主屏秀搭配按钮");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 2);
            startActivity(jumpIntentLogin);
        } else if (toWhere.equals("to_user_center")) {
            SystemUtils.log(null, "登录前点击了用户中心");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 3);
            startActivity(jumpIntentLogin);
        } else if (toWhere.equals("to_my_similar")) {
            SystemUtils.log(null, "登录前点击了与我相似的搭配按钮");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 4);
            startActivity(jumpIntentLogin);
        } else if (toWhere.equals("to_my_atten")) {
            SystemUtils.log(null, "登录前点击了我关注的按钮");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 5);
            startActivity(jumpIntentLogin);
        } else if (toWhere.equals("to_my_focus_group")) {
            SystemUtils.log(null, "登录前点击我关注兴趣小组列表");
            jumpIntentLogin = new Intent(UserRegisterActivity.this,
                    MainActivity.class);
            jumpIntentLogin.putExtra("tab_id", 6);
            startActivity(jumpIntentLogin);
        }
        // Runs on every path, including an unmatched `toWhere`, so the registration screen always
        // closes after login.
        finish();
    }

    /**
     * 去登录
     */
    @OnClick(R.id.goLoginButton)
    private void goLoginButton(View view) {
        // `finish()` follows so this screen is removed rather than left behind the login screen.
        goLogin(UserRegisterActivity.this, null);
        finish();
    }

    /**
     * 注册参数
     */
    class RegisterRequestParam {
        private String loginName;

        private String pwd;

        private String nickName;

        public String getLoginName() {
            return loginName;
        }

        public void setLoginName(String loginName) {
            this.loginName = loginName;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

    }

}
