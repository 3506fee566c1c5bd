/*
 * Collects a written suggestion from the user and posts it to the evaluate endpoint. onCreate
 * inflates the layout, injects the text field, applies the app font and sets the title.
 * submitClick checks the text length and sends a JSON payload, and ddi reports the outcome,
 * closing the screen only on success.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提意见/建议
 */

public class UserEvaluateActivity extends BaseActivity{
    @ViewInject(R.id.evaluateEditView)
    EditText evaluateEditView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_evaluate);
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());
        TitleBarFragment titleBarFragment= (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel("提意见");
    }

    /**
     * Text shorter than two characters, for example "a" with length 1, puts an error on the field
     * instead of sending. Otherwise the entered content is wrapped in a JSON object with the fixed
     * targetCode "Suggestion", point 1 and a literal remark, and sent as the single "json"
     * parameter. A JSONException from put is thrown to the caller.
     */
    public void submitClick(View view) throws JSONException {
        if(evaluateEditView.getText().length()<2){
            evaluateEditView.setError("亲，建议请保持在2字以上哦");
        }else{
            HttpUtils http = new HttpUtils(5000);
            RequestParams params = new RequestParams();

            JSONObject json = new JSONObject();
            json.put("userId", SystemUtils.getUserID(getApplicationContext()));
            json.put("targetCode", "Suggestion");
            json.put("content", evaluateEditView.getText().toString());
            json.put("point", 1);
            json.put("remark", "remark");

            params.addQueryStringParameter("json", json.toString());

            CommonRequestCallBack crcb = new CommonRequestCallBack(ddi, this,  getFragmentManager(), true, API.API_USER_EVALUATE);

            http.send(HttpRequest.HttpMethod.POST, API.API_USER_EVALUATE, params, crcb);
        }
    }

    /**
     * On a success status it thanks the user and finishes the activity. Any other status shows the
     * server's "msg" text and keeps the screen open, so the user can edit and resubmit. A parse
     * error is shown as a short toast.
     */
    CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
        @Override
        public void displayData(String json, boolean isFromCache,String url) {
            try {
                JSONObject obj = new JSONObject(json);
                if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                    Toast.makeText(getApplicationContext(), "提交成功，感谢您的反馈", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), obj.optString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // A failed request does nothing here, so the activity stays open with the text intact.
        @Override
        public void processFail(HttpException exception, String json) {
        }
    };
}
