/*
 * Runs the draw screen: a ring image spins slowly while idle and fast while a draw runs, and
 * tapping it triggers a server draw after a short pause. onCreateView builds both spin animations,
 * wires the title bar, ring and tips click handlers, and fetches the tips text; onResume reloads
 * the winner count and restarts the right spin. The isLottery flag is shared state: startLottery
 * sets it and locks the ring, and every place that restarts the spin reads it to choose fast or
 * slow. A tap posts a delayed message to lotteryHandler, whose handler calls lottery(); the draw
 * callbacks then unlock the ring, return to the slow spin and show the server's message.
 */
package com.evdatra.centaurus.activity.master;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.LotteryDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类是关于 抽奖界面的
 *
 */
public class LotteryFragment extends BaseFragment {


    private final static String ADD_PHOTO_TAG = "ADD_PHOTO_BUTTON";

    public static final String INTENT_LOTTERY_ACTION = "android.intent.action.lottery_start";

    private TitleBarFragment titleBarFragment;

    /**
     * Filled in by ViewUtils.inject in onCreateView, so it is null before that call.
     */
    @ViewInject(R.id.ring_imageview)
    private ImageView ringImageview;
    @ViewInject(R.id.lottery_user_num)
    private TextView lotteryUserNumTextView;
    @ViewInject(R.id.lottery_tips_textview)
    private TextView tipsTextView;
    /**
     * Set in onAttach, which Android runs before onCreateView, so the requests started from
     * onCreateView already have a context.
     */
    Context mContext;

    public static final int HANDLE_FIRST_CIRCLE = 999;
    public static final int HANDLE_SECOND_CIRCLE = 998;
    public static final int HANDLE_THIRD_CIRCLE = 997;
    Animation ringAnimation;
    Animation fastRingAnimation;
    Animation animation1, animation2, animation3;

    int unusedTicketNum = 0;
    int lotteryUserNum = 0;
    Timer timer = new Timer();

    public static final String TAG = "LotteryActivity";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lottery, container, false);
        ViewUtils.inject(this, view);
        FontUtils.setFont(view);
        // Both animations turn 0 to 359 degrees about the view's centre, repeat forever and use a
        // linear interpolator, so the speed is steady; they differ only in duration, 3000 ms per
        // turn idle versus 500 ms while drawing, six times faster.
        ringAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ringAnimation.setRepeatCount(Animation.INFINITE);
        ringAnimation.setInterpolator(new LinearInterpolator());
        ringAnimation.setDuration(3000);

        fastRingAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fastRingAnimation.setRepeatCount(Animation.INFINITE);
        fastRingAnimation.setInterpolator(new LinearInterpolator());
        fastRingAnimation.setDuration(500);
        initView();
        loadLotteryTips();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The winner count is fetched again on every resume, so it refreshes after returning from
        // the records screen.
        loadLotteryNum();
        // The spin matches the current state, so a draw still running when the fragment resumes
        // keeps the fast spin.
        if (isLottery) {
            startFastRing();
        } else {
            startRing();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void initView() {
        titleBarFragment = (TitleBarFragment) getChildFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.showBackButton(false);
        titleBarFragment.setTitleLabel(getString(R.string.collocator));

        //显示右上角的按钮
        titleBarFragment.showCustomButton();
        titleBarFragment.setCustomBtnIcon(R.drawable.lottery_records);
        // Logged-out users are sent to login; otherwise the records screen opens and the saved
        // lottery status is cleared, which hides the title bar tips marker on the next
        // showChangeData.
        titleBarFragment.getCustomButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLogin())
                    goLogin(mContext, null);
                else {
                    titleBarFragment.setCustomBtnClick(LotteryRecordsActivity.class, new Bundle());
                    SystemUtils.setLotteryStatus(mContext,false);
                }
            }
        });


        ringImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A draw starts only when logged in and no draw is running; otherwise goLogin is
                // called.
                if (!isLogin() || isLottery)
                    goLogin(mContext, null);
                else {
                    // The ring is locked and spun fast at once, but the request itself waits for
                    // lotteryHandler to fire 3000 ms later.
                    startLottery(true);
                    startFastRing();
                    lotteryHandler.sendMessageDelayed(new Message(), 3000);
                }
            }
        });

        tipsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tipsStr stays null until loadLotteryTips succeeds, so taps before then do
                // nothing.
                if (tipsStr != null)
                    showLotteryMessageDialog(mContext, tipsStr);
            }
        });
        // Created here, after the ring click listener that uses it; the field is read only when a
        // tap happens, so it is set by then.
        lotteryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SystemUtils.log("LotteryActivity", "正在抽奖");
                lottery();

            }
        };
    }

    /**
     * 显示抽奖前提示信息对话框
     *
     * @param context
     * @param pushMsg
     */
    public void showLotteryMessageDialog(Context context, Spanned pushMsg) {
        final LotteryDialog dialog = new LotteryDialog(context, R.style.DefaultDialogStyle);
        dialog.show();
        TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
        msgTextView.setText(pushMsg);
        Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    private void startRing() {
        ringImageview.clearAnimation();
        ringImageview.startAnimation(ringAnimation);
    }

    private void startFastRing() {
        ringImageview.clearAnimation();
        ringImageview.startAnimation(fastRingAnimation);
    }


    private Handler lotteryHandler;

    /**
     * Shows the winner count and shows or hides the title bar tips marker from the saved lottery
     * status, which a successful draw sets to true and opening the records clears.
     */
    private void showChangeData() {

        lotteryUserNumTextView.setText(String.valueOf(lotteryUserNum));
        if(SystemUtils.getLotteryStatus(mContext)){
            titleBarFragment.showTipsView(true);
        }else{
            titleBarFragment.showTipsView(false);
        }
    }

    boolean isLottery = false;

    /**
     * Sets the shared isLottery flag and disables the ring while it is true, so a second tap
     * cannot queue another draw; true locks, false unlocks.
     */
    private void startLottery(boolean status) {
        isLottery = status;
        if (status) {
            ringImageview.setClickable(false);
            ringImageview.setEnabled(false);
        } else {
            ringImageview.setClickable(true);
            ringImageview.setEnabled(true);
        }
    }

    /**
     * Posts the user id wrapped as a one-field JSON string under the body parameter "json", unlike
     * the other requests, which send userId directly.
     */
    private void lottery() {

        RequestParams ajaxParams = new RequestParams();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", String.valueOf(SystemUtils.getUserID(mContext)));
            ajaxParams.addBodyParameter("json", json.toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_LOTTERY_DRAW,
                ajaxParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On a network error the user sees the generic error dialog and the ring
                        // returns to the unlocked slow spin.
                        showMessageDialog(mContext, getString(R.string.http_error_hint));
                        startLottery(false);
                        startRing();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        startRing();
                        startLottery(false);
                        // The server's "msg" is shown whatever the status; the saved lottery
                        // status is set only on success. A missing "status" key throws and skips
                        // the dialog.
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int status = jsonObject.getInt("status");
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                SystemUtils.setLotteryStatus(mContext,true);
                                showChangeData();
                            }
                            showMessageDialog(mContext, jsonObject.optString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStart() {
                        // Locks again when the request starts, keeping the ring disabled for the
                        // whole round trip.
                        startLottery(true);
                    }
                }

        );

    }

    /**
     * Fetches the counts; failures are ignored and the old values stay on screen.
     */
    private void loadLotteryNum() {
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_LOTTERY_WINNERNUM,
                ajaxParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int status = jsonObject.getInt("status");
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                // unusedCount and winnerNum fall back to 0 when absent, since
                                // optInt is used.
                                unusedTicketNum = jsonObject.optInt("unusedCount");
                                lotteryUserNum = jsonObject.optInt("winnerNum");
                                showChangeData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStart() {

                    }
                }

        );

    }

    /**
     * HTML tip text for the dialog, parsed once from the settings response.
     */
    Spanned tipsStr;

    /**
     * Walks the "descriptions" array and keeps only entries whose paramType is 5; if several
     * match, the last one wins. Entries without paramType are skipped, and an absent or empty
     * array leaves tipsStr unchanged.
     */
    private void loadLotteryTips() {
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(mContext)));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_PARAM_SETTING_DESCRIPTIONS,
                ajaxParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int status = jsonObject.getInt("status");
                            if (status == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                                if (!jsonObject.has("descriptions"))
                                    return;
                                JSONArray desArray = jsonObject.optJSONArray("descriptions");
                                if (desArray == null || desArray.length() <= 0)
                                    return;
                                for (int i = 0; i < desArray.length(); i++) {
                                    JSONObject des = desArray.getJSONObject(i);
                                    if (!des.has("paramType"))
                                        continue;
                                    switch (des.optInt("paramType")) {
                                        case 5:
                                            tipsStr = Html.fromHtml(des.optString("paramText"));
                                            break;
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStart() {

                    }
                }

        );
    }
/**
 * Handles only HANDLE_FIRST_CIRCLE, reloading the counts and returning to the slow spin; other
 * message codes are ignored.
 */
public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLE_FIRST_CIRCLE:
                loadLotteryNum();
                startRing();
                break;
        }
    }

};
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment again restarts the spin that matches isLottery, just as onResume
        // does.
        if(!hidden){
            if (isLottery) {
                startFastRing();
            } else {
                startRing();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the spin while not visible; onResume starts it again.
        ringImageview.clearAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed draw message so lottery() does not run after the fragment is
        // destroyed.
        lotteryHandler.removeCallbacksAndMessages(null);
    }

}
