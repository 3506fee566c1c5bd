/*
 * Shows system information as HTML in a WebView and checks whether a newer app version exists.
 * onCreate injects the views, sets the title and creates an UpdateUtil. If the launching intent
 * carries a Version, it goes straight to UpdateUtil, which starts an update when it reports a
 * newer version; otherwise getSystemVersion posts a version request whose response is handled by
 * updateUtil.callback. getSystemInfo always runs afterwards, and its response reaches ddi through
 * CommonRequestCallBack, which loads the "content" field into the WebView.
 */
package com.evdatra.centaurus.activity.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.conf.API;
import com.evdatra.centaurus.BaseApplication;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.common.CommonRequestCallBack;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.GetVersionRequestParam;
import com.evdatra.centaurus.model.Version;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.UpdateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoActivity extends BaseActivity {

    /**
     * Intent extra key under which a caller passes an already fetched Version object.
     */
    public static final String INTENT_VERSION_INFO = "version_info";

    @ViewInject(R.id.system_info_webview)
    WebView systemInfoWebView;

    UpdateUtil updateUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        ViewUtils.inject(this);

        TitleBarFragment titleBarFragment = (TitleBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel("系统信息");

        // Created before the version branch because both paths use it, either directly or through
        // its callback field.
        updateUtil = new UpdateUtil(this, true);

        // Use the passed version info if present, otherwise ask the server
        Version version = (Version) this.getIntent().getSerializableExtra(INTENT_VERSION_INFO);
        if (version != null) {
            updateUtil.setNewVersion(version);
            if (updateUtil.hasNewVersion()) {
                updateUtil.updateApp();
            }
        } else {
            getSystemVersion();
        }

        // Runs whichever version path was taken; the two requests are independent.
        getSystemInfo();
    }

    private void getSystemVersion() {
        GetVersionRequestParam getVersionRequestParam = new GetVersionRequestParam();
        RequestParams params = new RequestParams();
        // The whole request goes as a single "json" body field holding the serialized parameter
        // object.
        params.addBodyParameter("json", JsonUtil.object2Json(getVersionRequestParam));

        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_GET_VERSION,
                params, updateUtil.callback
        );

    }

    private void getSystemInfo() {
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                API.API_GET_SYSTEMINFO, new RequestParams(),
                new CommonRequestCallBack(ddi, this, getFragmentManager(), true, API.API_GET_SYSTEMINFO)
        );
    }

    /**
     * Initialised as a field when the activity is constructed, so it already exists when
     * getSystemInfo passes it in onCreate.
     */
    CommonRequestCallBack.DisplayDataInterface ddi = new CommonRequestCallBack.DisplayDataInterface() {
        @Override
        public void displayData(String body, boolean isFormCache, String extra) {
            try {
                JSONObject obj = new JSONObject(body);
                // optInt yields 0 when "status" is missing, so only an explicit success status
                // loads the HTML; otherwise the WebView stays as it was.
                if (obj.optInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
                    systemInfoWebView.loadDataWithBaseURL(null, obj.optString("content"), "text/html", "utf-8", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void processFail(HttpException error, String msg) {

        }
    };


}
