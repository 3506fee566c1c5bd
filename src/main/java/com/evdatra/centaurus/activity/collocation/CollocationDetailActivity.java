/*
 * Shows one outfit post identified by the "art_id" extra and lets the user interact with it.
 * loadData fetches the post, renderView fills the photo pager, author, body tags and counts, and
 * then chains loadCommentData, which pages through top-level comments and their nested replies.
 * From here the user can like the post or a comment, post a comment with up to five photos queued
 * for upload, reply to a comment, save the post as a favourite, report it, and share it through
 * ShareSDK. photoUrlList and photoViewList feed the auto-rotating pager, commentPageNo drives
 * comment paging, currentReplyCommentID switches the submit button between posting a comment and
 * replying, and photoArrayList holds the photos waiting to go with the next comment. onCreate must
 * run initView (which reads the id), then handler() (which creates the handlers the loop thread
 * and share callbacks post to), then loadData.
 */
package com.evdatra.centaurus.activity.collocation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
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
import com.evdatra.centaurus.activity.friend.FriendDetailActivity;
import com.evdatra.centaurus.activity.pub.ImageRotateActivity;
import com.evdatra.centaurus.activity.pub.ManyPicBrowseActivity;
import com.evdatra.centaurus.activity.pub.SinglerPicBrowseActivity;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ChoosePhotoDialog;
import com.evdatra.centaurus.fragment.MessageDialog;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.model.Photo;
import com.evdatra.centaurus.model.UserActionTargetParam;
import com.evdatra.centaurus.model.UserInfo;
import com.evdatra.centaurus.plugin.album2.LocalAlbum;
import com.evdatra.centaurus.plugin.album2.LocalImageHelper;
import com.evdatra.centaurus.service.PhotoUploadQueue;
import com.evdatra.centaurus.util.AppUtil;
import com.evdatra.centaurus.util.DateUtil;
import com.evdatra.centaurus.util.FileUtils;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.ImageUtils;
import com.evdatra.centaurus.util.JsonUtil;
import com.evdatra.centaurus.util.MD5Util;
import com.evdatra.centaurus.util.UriUtils;
import com.evdatra.centaurus.view.CircularImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搭配详情主页
 * 
 */
public class CollocationDetailActivity extends BaseActivity implements Handler.Callback, View.OnTouchListener
{

    private static final String TAG = "CollocationDetailActivity";
    /**
     * Tag on the trailing "load more" or "no comments" TextView in commentListView, so
     * renderCommentView can find and remove that view before it appends the next page of comments.
     */
    private static final String TAG_LOAD_MORE = "tag_load_more";

    @ViewInject(R.id.collocationSummaryTextView)
    private TextView collocationSummaryTextView;

    @ViewInject(R.id.userHeadImageView)
    private CircularImage userHeadImageView;

    @ViewInject(R.id.userNameTextView)
    private TextView userNameTextView;

    @ViewInject(R.id.publishDateTextView)
    private TextView publishDateTextView;

    @ViewInject(R.id.heightTagTextView)
    private TextView heightTagTextView;

    @ViewInject(R.id.weightTagTextView)
    private TextView weightTagTextView;

    @ViewInject(R.id.bodyTagTextView)
    private TextView bodyTagTextView;

    @ViewInject(R.id.skinTagTextView)
    private TextView skinTagTextView;

    @ViewInject(R.id.clickGoodButton)
    private LinearLayout clickGoodButton;

    @ViewInject(R.id.clickCommentButton)
    private LinearLayout clickCommentButton;

    @ViewInject(R.id.clickGoodsTotalTextView)
    private TextView clickGoodsTotalTextView;

    @ViewInject(R.id.commentTotalTextView)
    private TextView commentTotalTextView;

    @ViewInject(R.id.commentView)
    private LinearLayout commentView;

    @ViewInject(R.id.commentEditText)
    private EditText commentEditText;

    @ViewInject(R.id.favButton)
    private Button favButton;

    @ViewInject(R.id.photoViewPager)
    private ViewPager photoViewPager;

    @ViewInject(R.id.commentListView)
    private LinearLayout commentListView;

    @ViewInject(R.id.pageNoView)
    private LinearLayout pageNoView;

    /**
     * Parallel lists: view i in photoViewList displays URL i from photoUrlList. The
     * pull-to-refresh listener clears both before reloading, and the pager adapter's count is
     * photoViewList.size().
     */
    private ArrayList<String> photoUrlList = new ArrayList<String>();
    private ArrayList<View> photoViewList = new ArrayList<View>();

    // 当前广告标识,用于指示当前是广告列表的哪条内容
    private int curPageIndex = 0;
    // 轮播线程与主线程(setPrimaryItem)都会写
    private volatile int loopIdex = 0;
    // 线程:轮播图集,重新加载或界面销毁时结束
    private Thread loopThread;
    /**
     * One-based comment page that is sent to the server. Page 1 clears the list before rendering,
     * the "load more" view increments it, and a successful comment or reply resets it to 1.
     */
    private int commentPageNo = 1;
    /**
     * Page size sent with every comment request; the server's pageCount decides whether a "load
     * more" view is added.
     */
    private int commentPageSize = 10;
    /**
     * Post id from the "art_id" extra. It is the target id in detail, comment, like, favourite,
     * report and share-point requests, and it is appended to shareLinkUrl.
     */
    private int collID = 0;
    /**
     * Post content text; it doubles as the share text, and subReport sends at most its first 30
     * characters as the report title.
     */
    private String collTitle = "";
    private String userHeadUrl = "";
    /**
     * The same pattern is passed to DateUtil.dateDiff as the format of both timestamps. It formats
     * "now" and converts reply timestamps from milliseconds so both sides of the diff match.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 0 means the submit button posts a new comment on the post; a value above 0 is the id of the
     * comment being replied to. Tapping a comment or its reply button sets it, and
     * clearInputButtonOnClick clears it. While it is above 0, photos cannot be added.
     */
    private int currentReplyCommentID = 0;
    private InputMethodManager imm;
    /**
     * Replaced in initView by the application's stored user. renderView compares its height,
     * weight, body and skin tag ids with the post's labels.
     */
    private UserInfo userInfo = new UserInfo();

    // 公共控件
    @ViewInject(R.id.notFoundDataView)
    private LinearLayout notFoundDataView;

    @ViewInject(R.id.dataScrollView)
    private PullToRefreshScrollView dataScrollView;

    @ViewInject(R.id.dataView)
    private LinearLayout dataView;

    @ViewInject(R.id.goodImageView)
    private ImageView goodImageView;

    @ViewInject(R.id.tryAginButton)
    private Button tryAginButton;

    // 分享文字
    private String shareText = "";

    // 分享图片Url
    private String shareImageUrl = "";

    // 分享连接
    private String shareLinkUrl = API.API_DOMAIN + "/clean_share_show_detail?articleId=";

    /**
     * Filled from the detail response and set to true after a successful like, so
     * clickOnGoodButtonOnClick refuses a second like on the post.
     */
    private boolean isPraise = false;

    // 举报
    @ViewInject(R.id.reportView)
    private LinearLayout reportView;

    /**
     * Injected from reportButton1. initView declares a local LinearLayout with the same name for
     * the title bar's custom button, which is a separate view.
     */
    @ViewInject(R.id.reportButton1)
    private TextView reportButton;

    @ViewInject(R.id.reportButton2)
    private TextView reportButton2;

    @ViewInject(R.id.reportButton3)
    private TextView reportButton3;

    @ViewInject(R.id.reportButton4)
    private TextView reportButton4;

    @ViewInject(R.id.closeReportViewButton)
    private ImageView closeReportViewButton;

    // 添加图片
    private ArrayList<Photo> photoArrayList = new ArrayList<Photo>();

    // 照片压缩高度
    final int PHOTO_COMPRESS_HEIGHT = 480;

    @ViewInject(R.id.closeCommentImageView)
    private ImageView closeCommentImageView;

    @ViewInject(R.id.addImageButton)
    private ImageView addImageButton;

    // 图片浏览GridView
    @ViewInject(R.id.picGridView)
    private GridLayout picGridView;

    /**
     * Every path that addPhotoToView records, with no duplicates; delPhoto removes a path when its
     * photo is deleted.
     */
    private ArrayList<String> photoPathList = new ArrayList<String>();

    // 头部菜单
    private TitleBarFragment titleBarFragment;

    /**
     * Camera output location. Its path is also stored through SystemUtils.setImageUri, and
     * onActivityResult reads it back from there rather than from this field.
     */
    public Uri imageURI;

    /**
     * Dismissed at the end of every onActivityResult, whichever request returned.
     */
    private ChoosePhotoDialog choosePhotoDialog;

    public ParsecProgressDialog progressDialog;

    // 最大容许的照片上传数量
    private final static int MAX_PHOTO_UPLOAD_NUM = 5;

    /**
     * Caps the decoded size of comment thumbnails at 80 by 80 pixels; it is passed to every
     * bitmapUtils.display call inside the comment list.
     */
    private BitmapDisplayConfig bc = new BitmapDisplayConfig();

    // 线程-回复切换广告图片
    private Handler switchAdsHandler;

    // 线程-广告指示点
    private Handler tagPointHandler;

    // 图片浏览数组,格式为 序号|URL
    private String[] photoArray;
    // 线程:分享回调
    private Handler shareCallbackHandler;
    // 评论数与赞数
    private String commentTotal;
    /**
     * Both counts are kept as server strings and parsed to int only when they are incremented
     * locally, so they must hold numeric text.
     */
    private String goodTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collocation_detail);
        // Must run before initView: until injection the @ViewInject fields are null and the
        // @OnClick methods are not bound.
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());

        // Order matters: initView sets collID, which loadData sends, and handler() must create
        // switchAdsHandler before the loop thread started during rendering posts to it.
        initView();
        handler();
        loadData();
    }

    private void initView()
    {
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Applies to the thumbnails rendered through bc in the comment list, not to the main photo
        // pager.
        bc.setBitmapMaxSize(new BitmapSize(80, 80));
        choosePhotoDialog = new ChoosePhotoDialog(CollocationDetailActivity.this);
        progressDialog = new ParsecProgressDialog(this);
        // May replace the default UserInfo; renderView checks for null before comparing tag ids.
        userInfo = BaseApplication.getInstance().getUserInfo(false);
        commentEditText.clearFocus();

        // 从Bundle中获取搭配ID
        Bundle bundle = getIntent().getExtras();
        // With the extra present, the id is appended to the share link; id 42, for example, gives
        // a link ending in "articleId=42". Without it, finish() is called and collID stays 0.
        if (bundle != null && bundle.containsKey("art_id"))
        {
            collID = bundle.getInt("art_id");
            shareLinkUrl += collID;
        }
        else
        {
            finish();
        }

        titleBarFragment = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel("搭配详情");
        titleBarFragment.showCustomButton();
        titleBarFragment.setCustomBtnIcon(R.drawable.report);
        LinearLayout reportButton = (LinearLayout) titleBarFragment.getView().findViewById(R.id.customButton);
        // The title bar's custom button opens or closes the report panel for logged-in users and
        // sends everyone else to login.
        reportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isLogin())
                {
                    showHideReportView();
                }
                else
                {
                    goLogin(CollocationDetailActivity.this, null);
                }
            }
        });

        dataScrollView.getLoadingLayoutProxy(false, true).setPullLabel("下拉刷新");
        // Only pulling down from the top triggers a refresh; there is no pull-up loading on this
        // screen.
        dataScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        dataScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                // The photo lists are cleared and the adapter notified before reloading, so the
                // pager drops the old pages (getItemPosition returns POSITION_NONE). Otherwise
                // playPhoto would append the new URLs and views after the old ones.
                if (photoViewList != null)
                {
                    photoViewList.clear();
                }
                if (photoUrlList != null)
                {
                    photoUrlList.clear();
                }
                if (photoViewPager.getAdapter() != null)
                {
                    photoViewPager.getAdapter().notifyDataSetChanged();
                }
                loadData();
            }
        });
    }

    /**
     * Creates three Handlers on the main thread during onCreate, so their handleMessage runs on
     * the UI thread. The loop thread and the share listener post here instead of touching views
     * directly.
     */
    private void handler()
    {
        // 线程:广告指示点
        tagPointHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Redraws the dot indicator, filling the dot at curPageIndex. It only runs with
                // more than one page, because buildPageView creates one dot per photo only in that
                // case. It assumes pageNoView has as many children as photoViewList has views.
                int adsListSize = photoViewList.size();
                if (adsListSize > 1)
                {
                    for (int i = 0; i < adsListSize; i++)
                    {
                        TextView view = (TextView) pageNoView.getChildAt(i);
                        if (i == curPageIndex)
                        {
                            view.setText(" ● ");
                        }
                        else
                        {
                            view.setText(" ○ ");
                        }
                    }
                }

            };
        };

        // 线程:切换广告
        switchAdsHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // msg.arg1 is the page index from the loop thread. The bounds check drops a
                // message whose index no longer fits, for example one posted just before a refresh
                // cleared the list.
                int adsIndex = msg.arg1;
                if (adsIndex >= 0 && adsIndex < photoViewList.size())
                {
                    photoViewPager.setCurrentItem(adsIndex);
                }
            };
        };

        // 线程:分享回调
        shareCallbackHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Receives the code posted by platformActionListener. Only SHARE_OK calls
                // shareGetPoint; the other codes just show a toast.
                switch (msg.arg1)
                {
                    case SystemConfig.SHARE_OK:
                        Toast.makeText(CollocationDetailActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                        shareGetPoint();
                        break;

                    case SystemConfig.SHARE_ERROR:
                        Toast.makeText(CollocationDetailActivity.this, "分享取消或发生错误", Toast.LENGTH_SHORT).show();
                        break;

                    case SystemConfig.SHARE_CANCEL:
                        Toast.makeText(CollocationDetailActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
                        break;
                }
            };
        };
    }

    /**
     * 1、获取搭配详情数据。
     */
    private void loadData()
    {
        // The request body is a single "json" form field holding this map. A logged-in user sends
        // their id; a guest sends userId -1 plus a client id prefixed with "guest_", as
        // loadCommentData does too.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("artId", collID);
        if (isLogin())
        {
            paramMap.put("userId", SystemUtils.getUserID(this));
        }
        else
        {
            paramMap.put("userId", -1);
            paramMap.put("clientId", "guest_" + SystemUtils.getClientId(this));
        }
        RequestParams ajaxParams = new RequestParams();
        SystemUtils.log(TAG, "取得搭配详情参数:" + JsonUtil.toJson(paramMap));
        ajaxParams.addBodyParameter("json", JsonUtil.toJson(paramMap));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.GET_COLLOCATION_DETAIL_DATA,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onStart()
                                                         {
                                                             // Shows the progress dialog and hides the not-found
                                                             // view before the request goes out.
                                                             progressDialog.show();
                                                             notFoundDataView.setVisibility(View.GONE);
                                                         }

                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             SystemUtils.log(TAG, "搭配详情数据:" + response.result);
                                                             progressDialog.dismiss();
                                                             notFoundDataView.setVisibility(View.GONE);
                                                             JSONObject jsonObject = null;
                                                             try
                                                             {
                                                                 // The status decides the screen. Success renders the
                                                                 // "map" object, a shielded post shows a toast and
                                                                 // closes the activity, and any other status shows
                                                                 // the not-found view. renderView throws
                                                                 // JSONException for any missing key, which lands in
                                                                 // the catch below, so an incomplete payload also
                                                                 // shows the not-found view.
                                                                 jsonObject = new JSONObject(response.result);
                                                                 if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                 {
                                                                     dataView.setVisibility(View.VISIBLE);
                                                                     dataScrollView.onRefreshComplete();
                                                                     renderView(jsonObject.getJSONObject("map"));
                                                                 }
                                                                 else if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SHIELD)
                                                                 {
                                                                     // 被屏蔽
                                                                     Toast.makeText(CollocationDetailActivity.this, "该搭配内容被屏蔽,禁止查看!", Toast.LENGTH_SHORT).show();
                                                                     finish();
                                                                 }
                                                                 else
                                                                 {
                                                                     dataView.setVisibility(View.GONE);
                                                                     notFoundDataView.setVisibility(View.VISIBLE);
                                                                 }
                                                             }
                                                             catch (JSONException e)
                                                             {
                                                                 e.printStackTrace();
                                                                 dataView.setVisibility(View.GONE);
                                                                 notFoundDataView.setVisibility(View.VISIBLE);
                                                             }

                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             // On a network failure the data view is hidden and
                                                             // the not-found view, which holds the retry button,
                                                             // is shown.
                                                             notFoundDataView.setVisibility(View.VISIBLE);
                                                             progressDialog.dismiss();
                                                             dataScrollView.onRefreshComplete();
                                                             dataView.setVisibility(View.GONE);
                                                         }

                                                     });
    }

    /**
     * Renders the "map" object in this order: photo list and pager, article fields, body tags,
     * like state and counts, then the first comment page. Every get* call throws on a missing key,
     * which aborts the rest of the rendering.
     */
    private void renderView(JSONObject dataJson) throws JSONException
    {
        JSONArray picJsonArray = dataJson.getJSONArray("picList");
        // initPhotoList must fill photoUrlList before playPhoto builds one ImageView per URL.
        initPhotoList(picJsonArray);
        playPhoto();

        JSONObject article = dataJson.getJSONObject("article");

        // Kept final so the head-image listener can open this author's profile.
        final int userID = article.getInt("userId");

        collTitle = article.getString("content");
        // The post content is both the summary shown on screen and the text used by every share
        // button.
        shareText = collTitle;
        collocationSummaryTextView.setText(collTitle);

        userHeadUrl = article.getString("headIcon");

        if (TextUtils.isEmpty(userHeadUrl))
        {
            userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
        }
        else
        {
            BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, userHeadUrl);
        }
        userHeadImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CollocationDetailActivity.this, FriendDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", userID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        userNameTextView.setText(article.getString("nickName"));
        // showPublicTime is a server string in the same pattern as dateFormat; DateUtil.dateDiff
        // compares it with the current time and the result is shown followed by the publish
        // suffix.
        String dateDiff = DateUtil.dateDiff(article.getString("showPublicTime"), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
        publishDateTextView.setText(dateDiff + " 发布");

        JSONArray bodyTagJsonArray = dataJson.getJSONArray("labelList");

        // The like and comment counts are read as strings; clickGood and referershCollCommentTotal
        // parse and increment them later.
        goodTotal = article.getString("praise");
        commentTotal = article.getString("evaluate");

        // For each label on the post, the category selects one of four tag views, and that view
        // turns pink only when the user's own tag id for the category equals the label's labelId.
        // For example, a label whose category is TAG_HEIGHT_CATEGORY_ID and whose labelId equals
        // userInfo.getHeightTagId() turns heightTagTextView pink. Labels of other categories are
        // ignored.
        for (int i = 0; i < bodyTagJsonArray.length(); i++)
        {
            JSONObject bodyTagJsonObject = bodyTagJsonArray.getJSONObject(i);
            switch (bodyTagJsonObject.getInt("category"))
            {
                case SystemConfig.TAG_HEIGHT_CATEGORY_ID:
                    if (userInfo != null && userInfo.getHeightTagId().equals(bodyTagJsonObject.getString("labelId")))
                    {
                        heightTagTextView.setTextAppearance(this, R.style.bodyTagStylePink);
                        heightTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
                    }
                    break;
                case SystemConfig.TAG_WEIGHT_CATEGORY_ID:
                    if (userInfo != null && userInfo.getWeightTagId().equals(bodyTagJsonObject.getString("labelId")))
                    {
                        weightTagTextView.setTextAppearance(this, R.style.bodyTagStylePink);
                        weightTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
                    }
                    break;
                case SystemConfig.TAG_BODY_CATEGORY_ID:
                    if (userInfo != null && userInfo.getBodyTagId().equals(bodyTagJsonObject.getString("labelId")))
                    {
                        bodyTagTextView.setTextAppearance(this, R.style.bodyTagStylePink);
                        bodyTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
                    }
                    break;
                case SystemConfig.TAG_SKIN_CATEGORY_ID:
                    if (userInfo != null && userInfo.getSkinTagId().equals(bodyTagJsonObject.getString("labelId")))
                    {
                        skinTagTextView.setTextAppearance(this, R.style.bodyTagStylePink);
                        skinTagTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_pink));
                    }
                    break;
            }
        }

        // A server value of true shows the filled like icon; the flag also blocks a second like on
        // the post.
        isPraise = dataJson.getBoolean("isPraise");
        if (isPraise)
        {
            goodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_pink_full));
        }
        clickGoodsTotalTextView.setText("赞 " + goodTotal);
        commentTotalTextView.setText("评论 " + commentTotal);
        // The comment page is requested only after the detail has rendered, so comments never load
        // for a post that failed to load.
        loadCommentData();
    }

    /**
     * 初始化图片URL列表
     * 
     * @param photoJsonArray
     * @throws JSONException
     */
    private void initPhotoList(JSONArray photoJsonArray) throws JSONException
    {
        // photoArray is created only when there are at least two pictures. Its entries have the
        // form "index|url"; pictures a and b, for example, give "0|a" and "1|b".
        // ManyPicBrowseActivity receives this array.
        if (photoJsonArray.length() > 1)
        {
            photoArray = new String[photoJsonArray.length()];
        }
        for (int i = 0; i < photoJsonArray.length(); i++)
        {
            String picUrl = photoJsonArray.getJSONObject(i).getString("url");
            if (i == 0)
            {
                // The first picture becomes the share image.
                shareImageUrl = picUrl;
            }
            photoUrlList.add(picUrl);
            if (photoArray != null)
            {
                photoArray[i] = i + "|" + picUrl;
            }
        }
    }

    /**
     * 2、收藏
     */
    @OnClick(R.id.favButton)
    private void favButtonOnClick(View v)
    {
        if (isLogin())
        {
            doFav();
        }
        else
        {
            goLogin(this, null);
        }
    }

    @OnClick(R.id.clearInputButton)
    private void clearInputButtonOnClick(View v)
    {
        // Clearing the input also leaves reply mode and removes the hint that named the comment
        // being replied to.
        if (currentReplyCommentID > 0)
        {
            currentReplyCommentID = 0;
            commentEditText.setHint("");
        }
        commentEditText.setText("");
    }

    private void doFav()
    {
        // Unlike the other requests, favourites are sent as plain form fields rather than a "json"
        // body. The server's "msg" is shown whatever the status is.
        RequestParams ajaxParams = new RequestParams();
        ajaxParams.addBodyParameter("userId", String.valueOf(SystemUtils.getUserID(this)));
        ajaxParams.addBodyParameter("itemId", String.valueOf(collID));
        ajaxParams.addBodyParameter("itemType", SystemConfig.FAV_TYPE_COLL);
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.POST_FAVORITE,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             JSONObject jsonObject = null;
                                                             try
                                                             {
                                                                 jsonObject = new JSONObject(response.result);
                                                                 Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                             }
                                                             catch (JSONException e)
                                                             {
                                                                 e.printStackTrace();
                                                             }

                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });
    }

    /**
     * 播放藏品照片循环
     */
    private void playPhoto()
    {
        // 如果网络中没有请求到，获取本地数据
        if (photoUrlList.isEmpty())
        {
            ArrayList<String> localPhotoList = SystemUtils.getLocalCollPicList(BaseApplication.getInstance().dbUtils, collID);
            if (localPhotoList != null && localPhotoList.size() > 0)
            {
                photoUrlList.addAll(localPhotoList);
                shareImageUrl = photoUrlList.get(0);
            }
        }
        if (photoUrlList != null)
        {
            // The dots are built from photoUrlList before the views are created, so their count
            // matches the number of pages.
            buildPageView();// 构建广告条数和滚动点
            for (int i = 0; i < photoUrlList.size(); i++)
            {
                // Final copies let each click listener keep its own URL and index.
                final String photoUrl = photoUrlList.get(i);
                final int photoIndex = i;
                ImageView photoImageView = new ImageView(this);
                // 第一张图片显示动画效果
                if (i == 0)
                {
                    photoImageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                }
                photoImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A single picture opens the single-picture browser with its URL; several
                        // pictures open the multi-picture browser with photoArray and the index
                        // that was tapped.
                        if (photoUrlList.size() == 1)
                        {
                            Intent intent = new Intent(CollocationDetailActivity.this, SinglerPicBrowseActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("photo_url", photoUrl);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(CollocationDetailActivity.this, ManyPicBrowseActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArray("string_array", photoArray);
                            bundle.putInt("photo_id", photoIndex);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
                BaseApplication.getInstance().bitmapUtils.display(photoImageView, photoUrl);

                photoViewList.add(photoImageView);
            }
            // A new adapter is set on every render and the pager returns to page 0. loopPlayAd
            // then restarts the rotation for the new page count.
            photoViewPager.setAdapter(new AdsPicPagerAdapter());
            photoViewPager.setCurrentItem(0);
            loopPlayAd();
        }
    }

    /**
     * 构建分页数等
     */
    private void buildPageView()
    {
        // Dots are created only for two or more pictures; removeAllViews stops them piling up
        // across reloads. With three pictures, for example, the row starts as filled, empty,
        // empty.
        int focusAdsTotal = photoUrlList.size();
        if (focusAdsTotal > 1)
        {
            pageNoView.removeAllViews();
            pageNoView.setVisibility(View.VISIBLE);
            for (int i = 0; i < focusAdsTotal; i++)
            {
                TextView pagePointView = new TextView(this);
                pagePointView.setTextAppearance(this, R.style.ShadowStyle);
                pagePointView.setTextSize(8);
                pagePointView.setTextColor(getResources().getColor(R.color.white));
                if (i == 0)
                {
                    pagePointView.setText(" ● ");
                }
                else
                {
                    pagePointView.setText(" ○ ");
                }
                pageNoView.addView(pagePointView);
            }
        }
        else
        {
            pageNoView.setVisibility(View.GONE);
        }
    }

    /**
     * 切换图集
     */
    public void loopPlayAd()
    {
        // Any earlier rotation thread is interrupted first. The interrupt makes its current or
        // next sleep throw, and that thread returns.
        if (loopThread != null)
        {
            loopThread.interrupt();
        }
        if (photoUrlList.size() > 1)
        {
            // The page count is captured once. The loop posts loopIdex, sleeps 5000 ms, increments
            // it, and wraps to 0 when it reaches photoTotal. With three photos it shows 0, 1, 2,
            // 0, and so on, one page every five seconds. setPrimaryItem writes loopIdex when the
            // user swipes, so after a manual swipe to page 1 the next tick shows page 2.
            final int photoTotal = photoViewList.size();
            loopThread = new Thread()
            {
                public void run()
                {
                    loopIdex = 0;
                    while (true)
                    {
                        if (loopIdex >= photoTotal)
                        {
                            loopIdex = 0;
                        }
                        Message message = new Message();
                        message.arg1 = loopIdex;
                        switchAdsHandler.sendMessage(message);
                        try
                        {
                            // 休眠5秒播放
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            // Returning on interrupt is the only way the loop ends; onDestroy and
                            // the next loopPlayAd call rely on it.
                            return;
                        }
                        loopIdex++;
                    }
                };
            };
            loopThread.start();
        }
    }

    /**
     * 点赞,点赞有两种处理,一种是对一级评论点赞,另外一种是对搭配故事点赞
     * 
     * @param commentID
     */
    private void clickGood(final int commentID, final TextView commentGoodTotalView, final ImageView commentGoodImageView)
    {
        // Sends a like as a UserActionTargetParam serialized into the "json" field. Guests send
        // their "guest_" client id as the userId.
        RequestParams ajaxParams = new RequestParams();
        UserActionTargetParam requestParam = new UserActionTargetParam();
        if (isLogin())
        {
            requestParam.setUserId(String.valueOf(SystemUtils.getUserID(this)));
        }
        else
        {
            requestParam.setUserId("guest_" + SystemUtils.getClientId(this));
        }
        // 对评论点赞
        if (commentID > 0)
        {
            requestParam.setTid(commentID);
            requestParam.setEvaluateId(commentID);
            requestParam.setTargetCode("PraiseToEvaluate");
        }
        else
        {
            // 搭配故事点赞
            requestParam.setTid(collID);
            requestParam.setTargetCode("Praise");
        }
        ajaxParams.addBodyParameter("json", JsonUtil.object2Json(requestParam));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.POST_USER_ACTION_TARGET,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             SystemUtils.log(null, "搭配点赞接口返回结果:" + response.result);
                                                             JSONObject jsonObject = null;
                                                             try
                                                             {
                                                                 jsonObject = new JSONObject(response.result);
                                                                 if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                 {
                                                                     if (commentID > 0)
                                                                     {
                                                                         // 如果是对一级评论点赞,则需要处理点赞总数等相关信息
                                                                         commentGoodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_gray_full));
                                                                         // The count is parsed from the text currently shown
                                                                         // and increments it, so "7" becomes "8". This local
                                                                         // variable hides the goodTotal field, which is not
                                                                         // changed in this branch.
                                                                         int goodTotal = Integer.parseInt(commentGoodTotalView.getText().toString());
                                                                         goodTotal++;
                                                                         commentGoodTotalView.setText(String.valueOf(goodTotal));
                                                                     }
                                                                     else
                                                                     {
                                                                         // 对搭配点赞
                                                                         int temp = Integer.parseInt(goodTotal) + 1;
                                                                         isPraise = true;
                                                                         goodTotal = String.valueOf(temp);
                                                                         goodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_pink_full));
                                                                         clickGoodsTotalTextView.setText("赞 " + goodTotal);
                                                                     }
                                                                 }
                                                                 else
                                                                 {
                                                                     // Any status other than success shows the server's
                                                                     // message and leaves the views unchanged.
                                                                     Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }
                                                             catch (JSONException e)
                                                             {
                                                                 e.printStackTrace();
                                                             }
                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });
    }

    /**
     * 3、点赞。
     */
    @OnClick(R.id.clickGoodButton)
    public void clickOnGoodButtonOnClick(View v)
    {
        if (isLogin())
        {
            // Liking the post needs a login and is refused locally once isPraise is true.
            if (!isPraise)
            {
                clickGood(0, null, null);
            }
            else
            {
                Toast.makeText(this, "您已经点过赞了", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            goLogin(this, null);
        }
    }

    /**
     * 重试按钮点击事件
     * 
     * @param v
     */
    @OnClick(R.id.tryAginButton)
    public void tryAginButtonOnClick(View v)
    {
        loadData();
    }

    /**
     * 4、提交评论。
     */
    @OnClick(R.id.subCommentButton)
    public void subCommentButtonOnClick(View v)
    {
        if (isLogin())
        {
            // 回复一级评论或评论搭配
            if (currentReplyCommentID > 0)
            {
                subReplyComment();
            }
            else
            {
                subCollComment();
            }
        }
        else
        {
            goLogin(this, null);
        }
    }

    @OnClick(R.id.shareButton)
    public void shareButtonOnClick(View v)
    {

    }

    @OnClick(R.id.shareWeixinButton)
    public void shareWeixinButtonOnClick(View v)
    {
        // Sharing to Wechat.NAME first checks with AppUtil.isPkgInstalled for the client package
        // and shows a toast when it is missing.
        if (AppUtil.isPkgInstalled(this, "com.tencent.mm"))
        {
            OnekeyShare oks = new OnekeyShare();
            oks.setPlatform(Wechat.NAME);
            oks.setTitle(shareText);
            oks.setText(shareText);
            oks.setUrl(shareLinkUrl);
            if (!TextUtils.isEmpty(shareImageUrl))
            {
                if (shareImageUrl.indexOf("http://") >= 0)
                {
                    oks.setImageUrl(shareImageUrl);
                }
                else
                {
                    File picFilePath = new File(shareImageUrl);
                    if (picFilePath.exists())
                    {
                        oks.setImagePath(shareImageUrl);
                    }
                }
            }
            oks.setSilent(false);
            oks.setCallback(platformActionListener);
            oks.show(this);
        }
        else
        {
            Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.shareWXFriendGroupButton)
    public void shareWXFriendGroupButtonOnClick(View v)
    {
        if (AppUtil.isPkgInstalled(this, "com.tencent.mm"))
        {
            OnekeyShare oks = new OnekeyShare();
            oks.setPlatform(WechatMoments.NAME);
            // Same as the Wechat share except for the WechatMoments.NAME platform and the disabled
            // single sign-on authorization.
            oks.disableSSOWhenAuthorize();
            oks.setTitle(shareText);
            oks.setText(shareText);
            oks.setUrl(shareLinkUrl);
            if (!TextUtils.isEmpty(shareImageUrl))
            {
                if (shareImageUrl.indexOf("http://") >= 0)
                {
                    oks.setImageUrl(shareImageUrl);
                }
                else
                {
                    File picFilePath = new File(shareImageUrl);
                    if (picFilePath.exists())
                    {
                        oks.setImagePath(shareImageUrl);
                    }
                }
            }
            oks.setSilent(false);
            oks.setCallback(platformActionListener);
            oks.show(this);
        }
        else
        {
            Toast.makeText(this, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.shareSingWeiboButton)
    public void shareSinaWeiboButtonOnClick(View v)
    {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(SinaWeibo.NAME);
        // This platform gets no title or URL field, so the link is appended to the text after
        // "---", for example the post text, then "---", then shareLinkUrl.
        oks.setText(shareText + "---" + shareLinkUrl);
        if (!TextUtils.isEmpty(shareImageUrl))
        {
            if (shareImageUrl.indexOf("http://") >= 0)
            {
                oks.setImageUrl(shareImageUrl);
            }
            else
            {
                File picFilePath = new File(shareImageUrl);
                if (picFilePath.exists())
                {
                    oks.setImagePath(shareImageUrl);
                }
            }
        }
        oks.setSilent(false);
        oks.setCallback(platformActionListener);
        oks.show(this);
    }

    @OnClick(R.id.shareQQButton)
    public void shareQQButtonOnClick(View v)
    {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(QZone.NAME);
        // The link goes in setTitleUrl instead of setUrl; the title and the text are both the post
        // content.
        oks.setText(shareText);
        if (!TextUtils.isEmpty(shareImageUrl))
        {
            if (shareImageUrl.indexOf("http://") >= 0)
            {
                oks.setImageUrl(shareImageUrl);
            }
            else
            {
                File picFilePath = new File(shareImageUrl);
                if (picFilePath.exists())
                {
                    oks.setImagePath(shareImageUrl);
                }
            }
        }
        oks.setTitle(shareText);
        oks.setTitleUrl(shareLinkUrl);
        oks.setSilent(false);
        oks.setCallback(platformActionListener);
        oks.show(this);
    }

    /**
     * 关闭举报View
     * 
     * @param v
     */
    @OnClick(R.id.closeReportViewButton)
    public void closeReportViewButtonOnClick(View v)
    {
        showHideReportView();
    }

    @OnClick({ R.id.reportButton1, R.id.reportButton2, R.id.reportButton3, R.id.reportButton4 })
    public void reportButtonOnClick(View v)
    {
        // Each report button's tag, set in the layout, is sent as the report type; a button
        // without a tag would throw here. The panel is then closed.
        subReport(v.getTag().toString());
        showHideReportView();
    }

    /**
     * 提交举报信息
     * 
     * @param reportContent
     */
    private void subReport(String reportContent)
    {
        // A logged-in user sends their id and anyone else sends 0. The title is the content cut to
        // 30 characters, so 45 characters of content send only the first 30.
        RequestParams ajaxParams = new RequestParams();
        HashMap<String, Object> pm = new HashMap<String, Object>();
        pm.put("targetId", collID);
        pm.put("userId", SystemUtils.getUserID(this) > 0 ? SystemUtils.getUserID(this) : 0);
        pm.put("reportType", reportContent);
        pm.put("targetTitle", collTitle.length() > 30 ? collTitle.substring(0, 30) : collTitle);
        ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.POST_REPORT,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onStart()
                                                         {
                                                             // A toast appears as soon as the request starts,
                                                             // before any result arrives.
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.in_progress), Toast.LENGTH_SHORT).show();
                                                         }

                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             JSONObject jsonObject = null;
                                                             try
                                                             {
                                                                 jsonObject = new JSONObject(response.result);
                                                                 if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                 {
                                                                     Toast.makeText(CollocationDetailActivity.this, "感谢您的举报!", Toast.LENGTH_SHORT).show();

                                                                 }
                                                                 else
                                                                 {
                                                                     Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }
                                                             catch (JSONException e)
                                                             {
                                                                 e.printStackTrace();
                                                                 Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                             }

                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });

    }

    /**
     * 加载藏品评论信息
     */
    private void loadCommentData()
    {
        // Requests whatever page commentPageNo currently holds; callers set the page before
        // calling. Guests send userId -1 and a "guest_" client id, like loadData.
        RequestParams ajaxParams = new RequestParams();
        HashMap<String, Object> pm = new HashMap<String, Object>();
        pm.put("articleId", collID);
        pm.put("pageNo", commentPageNo);
        pm.put("pageSize", commentPageSize);
        if (isLogin())
        {
            pm.put("userId", SystemUtils.getUserID(this));
        }
        else
        {
            pm.put("userId", -1);
            pm.put("clientId", "guest_" + SystemUtils.getClientId(this));
        }

        ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.GET_COLLOCATION_COMMENT_DATA,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             SystemUtils.log(null, "搭配详情评论数据:" + response.result);
                                                             JSONObject jsonObject = null;
                                                             try
                                                             {
                                                                 jsonObject = new JSONObject(response.result);
                                                                 if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                 {
                                                                     // A "map" holding "pageCount" and "list" is
                                                                     // rendered; any other status shows the server's
                                                                     // message.
                                                                     renderCommentView(jsonObject.getJSONObject("map"));
                                                                 }
                                                                 else
                                                                 {
                                                                     Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }
                                                             catch (JSONException e)
                                                             {
                                                                 e.printStackTrace();
                                                                 Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                             }
                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });
    }

    /**
     * 藏品评论列表
     * 
     * @param jsonObject
     * @throws JSONException
     */
    private void renderCommentView(JSONObject jsonObject) throws JSONException
    {
        // 第1页则清空列表,并删除最后的"点击加载更多评论"文字显示
        if (commentPageNo == 1)
        {
            // Page 1 replaces the whole list. Later pages keep the rendered comments and only
            // remove the trailing marker view below, then append.
            commentListView.removeAllViews();
        }
        if (commentListView.findViewWithTag(TAG_LOAD_MORE) != null)
        {
            commentListView.removeView(commentListView.findViewWithTag(TAG_LOAD_MORE));
        }
        int pageCount = jsonObject.getInt("pageCount");
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        if (jsonArray.length() > 0)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject job = jsonArray.getJSONObject(i);
                // Each top-level comment is inflated without a parent and added to commentListView
                // after all of its parts are bound.
                View view = LayoutInflater.from(this).inflate(R.layout.ic_collocation_comment_list_item, null);

                // 1级评论ID
                final int commentID = job.getInt("id");

                final int userId = job.getInt("userId");
                CircularImage userHeadImageView = (CircularImage) view.findViewById(R.id.userHeadImageView);
                // A null headIcon shows the default head image; any other value is loaded as a
                // URL.
                if (job.isNull("headIcon"))
                {
                    userHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
                }
                else
                {
                    BaseApplication.getInstance().bitmapUtils.display(userHeadImageView, job.getString("headIcon"));
                }
                userHeadImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", userId);
                        jumpActivity(CollocationDetailActivity.this, FriendDetailActivity.class, bundle);
                    }
                });

                TextView userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
                // A null nickName is shown with the fixed visitor label.
                userNameTextView.setText(job.isNull("nickName") ? "游客" : job.getString("nickName"));

                TextView commentTimeTextView = (TextView) view.findViewById(R.id.commentTimeTextView);
                // showEvaluateTime is a string in the same pattern as dateFormat, diffed against
                // the current time.
                String dateDiff = DateUtil.dateDiff(job.getString("showEvaluateTime"), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
                commentTimeTextView.setText(dateDiff);
                final TextView commentContextTextView = (TextView) view.findViewById(R.id.commentContextTextView);
                commentContextTextView.setText(job.getString("content"));
                // Tapping the comment text enters reply mode for this comment. The hint shows at
                // most 16 characters followed by "..."; a 20-character comment, for example, shows
                // its first 16. Replies cannot carry photos, so pending photo files are deleted
                // from disk and the photo grid is emptied.
                commentContextTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        currentReplyCommentID = commentID;
                        String temp = commentContextTextView.getText().toString();
                        if (temp.length() > 16)
                        {
                            temp = temp.substring(0, 16) + "...";
                        }
                        commentEditText.setHint("评论:" + temp);

                        // 不能进行图片上传
                        for (int i = 0; i < photoArrayList.size(); i++)
                        {
                            Photo photo = photoArrayList.get(i);
                            if (!TextUtils.isEmpty(photo.getPhotoPath()))
                            {
                                File file = new File(photo.getPhotoPath());
                                if (file.exists())
                                {
                                    file.delete();
                                }
                            }
                        }
                        photoArrayList.clear();
                        closeCommentImageView.setVisibility(View.GONE);
                        picGridView.removeAllViews();
                    }
                });

                // 显示评论的照片
                GridLayout commentPhotoGridView = (GridLayout) view.findViewById(R.id.commentPhotoGridView);
                // The local photoArray hides the field of the same name and uses the same
                // "index|url" format. After the loop tempPicUrl holds the last URL, which is the
                // only URL when there is a single picture.
                JSONArray picJsonArray = job.getJSONArray("piclist");
                if (picJsonArray.length() > 0)
                {
                    String tempPicUrl = "";
                    final String[] photoArray = new String[picJsonArray.length()];
                    for (int p = 0; p < picJsonArray.length(); p++)
                    {
                        tempPicUrl = picJsonArray.getJSONObject(p).getString("url");
                        photoArray[p] = p + "|" + tempPicUrl;
                    }
                    // Several pictures become a thumbnail grid whose items open the multi-picture
                    // browser at their own index; a single picture opens the single-picture
                    // browser.
                    if (picJsonArray.length() > 1)
                    {
                        for (int p = 0; p < picJsonArray.length(); p++)
                        {
                            final int photoIndex = p;
                            final String picUrl = picJsonArray.getJSONObject(p).getString("url");
                            View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
                            ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
                            photoImageView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Intent intent = new Intent(CollocationDetailActivity.this, ManyPicBrowseActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArray("string_array", photoArray);
                                    bundle.putInt("photo_id", photoIndex);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            // 能过bitmapUtils来管理加载图片,可以对图片进行压缩
                            BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
                            commentPhotoGridView.addView(photoView);
                        }
                    }
                    else
                    {
                        final String picUrl = tempPicUrl;
                        View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
                        ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
                        photoImageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("photo_url", picUrl);
                                Intent intent = new Intent(CollocationDetailActivity.this, SinglerPicBrowseActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                        // 能过bitmapUtils来管理加载图片,可以对图片进行压缩
                        BaseApplication.getInstance().bitmapUtils.display(photoImageView, tempPicUrl, bc);
                        commentPhotoGridView.addView(photoView);
                    }
                    // 显示评论图片显示View
                    commentPhotoGridView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // 如果上传图片失败,则显示本地还保存有本地路径的图片
                    ArrayList<String> localCommentPicPathList = SystemUtils.getLocalCommentPicList(BaseApplication.getInstance().dbUtils, commentID);
                    if (localCommentPicPathList != null)
                    {
                        final int picTotal = localCommentPicPathList.size();
                        final String[] photoArray = new String[picTotal];
                        String tempPicUrl = "";
                        for (int p = 0; p < picTotal; p++)
                        {
                            tempPicUrl = localCommentPicPathList.get(p);
                            photoArray[p] = p + "|" + tempPicUrl;
                        }
                        if (picTotal > 1)
                        {
                            for (int p = 0; p < picTotal; p++)
                            {
                                final int photoIndex = p;
                                final String picUrl = localCommentPicPathList.get(p);
                                View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
                                ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
                                photoImageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Intent intent = new Intent(CollocationDetailActivity.this, ManyPicBrowseActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putStringArray("string_array", photoArray);
                                        bundle.putInt("photo_id", photoIndex);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                                // 能过bitmapUtils来管理加载图片,可以对图片进行压缩
                                BaseApplication.getInstance().bitmapUtils.display(photoImageView, picUrl, bc);
                                commentPhotoGridView.addView(photoView);
                            }
                        }
                        else
                        {
                            final String picUrl = tempPicUrl;
                            View photoView = LayoutInflater.from(this).inflate(R.layout.ic_photo_item, null);
                            ImageView photoImageView = (ImageView) photoView.findViewById(R.id.photoImageView);
                            photoImageView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("photo_url", picUrl);
                                    Intent intent = new Intent(CollocationDetailActivity.this, SinglerPicBrowseActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            // 能过bitmapUtils来管理加载图片,可以对图片进行压缩
                            BaseApplication.getInstance().bitmapUtils.display(photoImageView, tempPicUrl, bc);
                            commentPhotoGridView.addView(photoView);
                        }
                        // 显示评论图片显示View
                        commentPhotoGridView.setVisibility(View.VISIBLE);
                    }

                }

                final TextView commentGoodTotalView = (TextView) view.findViewById(R.id.commentGoodTotalTextView);
                // The count text is taken as given; clickGood later parses it as an int to
                // increment it.
                commentGoodTotalView.setText(job.getString("praiseCount"));

                final ImageView commentGoodImageView = (ImageView) view.findViewById(R.id.commentGoodImageView);
                // The praised state is captured when the item is rendered and decides whether a
                // tap on the comment's like button sends a like or shows the already-liked toast.
                final boolean isCommentPraised = job.getBoolean("isPraise");
                if (isCommentPraised)
                {
                    commentGoodImageView.setImageDrawable(getResources().getDrawable(R.drawable.good_gray_full));
                }
                LinearLayout commentClickGoodButton = (LinearLayout) view.findViewById(R.id.commentClickGoodButton);
                commentClickGoodButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isLogin())
                        {
                            if (!isCommentPraised)
                            {
                                clickGood(commentID, commentGoodTotalView, commentGoodImageView);
                            }
                            else
                            {
                                Toast.makeText(CollocationDetailActivity.this, "此评论您已经赞过了", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            goLogin(CollocationDetailActivity.this, null);
                        }
                    }
                });

                LinearLayout replyCommentButton = (LinearLayout) view.findViewById(R.id.replyCommentButton);
                // The reply button does the same as tapping the comment text: it enters reply
                // mode, sets the truncated hint and discards pending photos.
                replyCommentButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        currentReplyCommentID = commentID;
                        String temp = commentContextTextView.getText().toString();
                        if (temp.length() > 16)
                        {
                            temp = temp.substring(0, 16) + "...";
                        }
                        commentEditText.setHint("评论:" + temp);
                        // 不能进行图片上传
                        for (int i = 0; i < photoArrayList.size(); i++)
                        {
                            Photo photo = photoArrayList.get(i);
                            if (!TextUtils.isEmpty(photo.getPhotoPath()))
                            {
                                File file = new File(photo.getPhotoPath());
                                if (file.exists())
                                {
                                    file.delete();
                                }
                            }
                        }
                        photoArrayList.clear();
                        closeCommentImageView.setVisibility(View.GONE);
                        picGridView.removeAllViews();
                    }
                });

                LinearLayout secondCommentView = (LinearLayout) view.findViewById(R.id.secondCommentView);
                LinearLayout secondCommentListView = (LinearLayout) view.findViewById(R.id.secondCommentListView);
                final LinearLayout moreSecondCommentListView = (LinearLayout) view.findViewById(R.id.moreSecondCommentListView);
                final Button showMoreSecondCommentButton = (Button) view.findViewById(R.id.showMoreSecondCommentButton);
                // "remark" is a string holding a JSON array of replies. The first three replies go
                // into the visible list and the rest into the collapsible list; with five replies,
                // for example, three show, two are hidden and the toggle button appears.
                if (!job.isNull("remark"))
                {
                    final JSONArray replyCommentJsonArray = new JSONArray(job.getString("remark"));
                    final int replyCommentTotal = replyCommentJsonArray.length();
                    for (int j = 0; j < replyCommentTotal; j++)
                    {
                        final JSONObject rjob = replyCommentJsonArray.getJSONObject(j);
                        final int subUserId = rjob.getInt("userId");
                        View subCommentView = LayoutInflater.from(this).inflate(R.layout.ic_collocation_comment_list_sub_item, null);
                        final CircularImage subUserHeadImageView = (CircularImage) subCommentView.findViewById(R.id.userHeadImageView);
                        // A missing iconUrl, or one of five characters or fewer, shows the default
                        // head image.
                        if (rjob.isNull("iconUrl") || rjob.optString("iconUrl").length() <= 5)
                        {
                            subUserHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_head));
                        }
                        else
                        {
                            BaseApplication.getInstance().bitmapUtils.display(subUserHeadImageView, rjob.getString("iconUrl"));
                        }
                        subUserHeadImageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", subUserId);
                                jumpActivity(CollocationDetailActivity.this, FriendDetailActivity.class, bundle);
                            }
                        });

                        TextView subUserNameTextView = (TextView) subCommentView.findViewById(R.id.userNameTextView);
                        subUserNameTextView.setText(rjob.getString("nickName"));

                        TextView subPublicTimeTextView = (TextView) subCommentView.findViewById(R.id.commentTimeTextView);
                        // publicTime is epoch milliseconds; it is formatted with dateFormat first
                        // so both arguments to dateDiff share one pattern.
                        String subDataDiff = DateUtil.dateDiff(dateFormat.format(new Date(rjob.getLong("publicTime"))), dateFormat.format(new Date()), "yyyy-MM-dd HH:mm:ss");
                        subPublicTimeTextView.setText(subDataDiff);

                        TextView subCommentContextTextView = (TextView) subCommentView.findViewById(R.id.commentContextTextView);
                        subCommentContextTextView.setText(rjob.getString("content"));

                        if (j < 3)
                        {
                            secondCommentListView.addView(subCommentView);
                        }
                        else
                        {
                            moreSecondCommentListView.addView(subCommentView);
                        }
                    }
                    secondCommentView.setVisibility(View.VISIBLE);
                    // 如果二级评论超过了3条,则进行折叠显示
                    if (replyCommentTotal > 3)
                    {
                        showMoreSecondCommentButton.setVisibility(View.VISIBLE);
                        showMoreSecondCommentButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // isShown decides the toggle: the hidden replies collapse if they
                                // are visible, and otherwise fade in, and the button label changes
                                // to match.
                                if (moreSecondCommentListView.isShown())
                                {
                                    moreSecondCommentListView.setVisibility(View.GONE);
                                    showMoreSecondCommentButton.setText("显示更多回复");
                                }
                                else
                                {
                                    Animation animation = AnimationUtils.loadAnimation(CollocationDetailActivity.this, R.anim.fade);
                                    moreSecondCommentListView.setAnimation(animation);
                                    moreSecondCommentListView.setVisibility(View.VISIBLE);
                                    showMoreSecondCommentButton.setText("显示部分回复");
                                }
                            }
                        });
                    }
                }

                commentListView.addView(view);
            }

            // A "load more" view is added only while pages remain. With pageCount 3, pages 1 and 2
            // end with it and page 3 does not. Tapping it increments the page and fetches the next
            // batch, which is appended.
            if (commentPageNo < pageCount)
            {
                TextView loadMoreTextView = new TextView(this);
                loadMoreTextView.setTag(TAG_LOAD_MORE);
                loadMoreTextView.setTextAppearance(this, R.style.NormalTextGrayTheme);
                loadMoreTextView.setTextSize(12);
                loadMoreTextView.setText("点击显示更多评论");
                loadMoreTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        commentPageNo++;
                        loadCommentData();
                    }
                });

                commentListView.addView(loadMoreTextView);
            }
        }
        else
        {
            // An empty first page shows a no-comments view carrying the same tag, so the next
            // render removes it; tapping it reloads the current page. An empty later page adds
            // nothing.
            if (commentPageNo == 1)
            {
                TextView noCommentTextView = new TextView(this);
                noCommentTextView.setTag(TAG_LOAD_MORE);
                noCommentTextView.setTextAppearance(this, R.style.NormalTextGrayTheme);
                noCommentTextView.setTextSize(12);
                noCommentTextView.setText(getString(R.string.no_comment_msg));
                noCommentTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        loadCommentData();
                    }
                });

                commentListView.addView(noCommentTextView);
            }
        }

        // The font is applied again because all of these comment views were created after
        // onCreate's setFont call.
        FontUtils.setFont(commentListView);
    }

    /**
     * 评论藏品
     */
    private void subCollComment()
    {
        // Blank input is refused locally and no request is sent.
        if (TextUtils.isEmpty(commentEditText.getText()))
        {
            Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            RequestParams ajaxParams = new RequestParams();
            HashMap<String, Object> pm = new HashMap<String, Object>();
            // A new comment is a user action with target code "Evaluate" on the post id.
            pm.put("tid", collID);
            pm.put("content", commentEditText.getText().toString());
            pm.put("userId", SystemUtils.getUserID(this));
            pm.put("targetCode", "Evaluate");
            ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
            BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                         API.POST_USER_ACTION_TARGET,
                                                         ajaxParams,
                                                         new RequestCallBack<String>()
                                                         {
                                                             @Override
                                                             public void onSuccess(ResponseInfo<String> response)
                                                             {
                                                                 hideInput();
                                                                 JSONObject jsonObject = null;
                                                                 try
                                                                 {
                                                                     jsonObject = new JSONObject(response.result);
                                                                     if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                     {
                                                                         Toast.makeText(CollocationDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                                                                         commentEditText.setText("");
                                                                         // On success the input is cleared, the comment count
                                                                         // goes up by one locally, the list goes back to page
                                                                         // 1 and is reloaded, and any pending photos are
                                                                         // queued under the new comment's id.
                                                                         referershCollCommentTotal();
                                                                         commentPageNo = 1;
                                                                         closeCommentImageView.setVisibility(View.GONE);
                                                                         // 评论成功之后,将图片加入上传队列
                                                                         int evaluateId = jsonObject.getJSONObject("map").getInt("evaluateId");
                                                                         uploadCommentImage(evaluateId);
                                                                         loadCommentData();
                                                                     }
                                                                     else
                                                                     {
                                                                         Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                 }
                                                                 catch (JSONException e)
                                                                 {
                                                                     e.printStackTrace();
                                                                 }
                                                             }

                                                             @Override
                                                             public void onFailure(HttpException error, String msg)
                                                             {
                                                                 Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                             }
                                                         });
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideInput()
    {
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
    }

    /**
     * 刷新藏品回复总数
     */
    private void referershCollCommentTotal()
    {
        // Increments the locally held count and shows it; "12", for example, becomes 13 on screen.
        // commentTotal must be numeric text, because Integer.valueOf throws otherwise.
        int temp = Integer.valueOf(commentTotal);
        temp++;
        commentTotal = String.valueOf(temp);
        commentTotalTextView.setText("评论 " + temp);
    }

    /**
     * 回复一级评论
     */
    private void subReplyComment()
    {
        if (TextUtils.isEmpty(commentEditText.getText()))
        {
            Toast.makeText(this, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            RequestParams ajaxParams = new RequestParams();
            HashMap<String, Object> pm = new HashMap<String, Object>();
            pm.put("content", commentEditText.getText().toString());
            pm.put("userId", SystemUtils.getUserID(this));
            // A reply goes to a separate endpoint and is keyed by the selected comment's id, with
            // no post id. After success currentReplyCommentID and the hint stay set until the
            // clear-input button is used.
            pm.put("evaluateId", currentReplyCommentID);
            ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
            BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                         API.POST_COLLOCATION_REPLY_COMMENT,
                                                         ajaxParams,
                                                         new RequestCallBack<String>()
                                                         {
                                                             @Override
                                                             public void onSuccess(ResponseInfo<String> response)
                                                             {
                                                                 hideInput();
                                                                 JSONObject jsonObject = null;
                                                                 try
                                                                 {
                                                                     jsonObject = new JSONObject(response.result);
                                                                     if (jsonObject.getInt("status") == SystemConfig.API_RESPONSE_STATE_SUCCESS)
                                                                     {
                                                                         Toast.makeText(CollocationDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                                                                         commentEditText.setText("");
                                                                         commentPageNo = 1;
                                                                         loadCommentData();
                                                                     }
                                                                     else
                                                                     {
                                                                         Toast.makeText(CollocationDetailActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                 }
                                                                 catch (JSONException e)
                                                                 {
                                                                     e.printStackTrace();
                                                                 }
                                                             }

                                                             @Override
                                                             public void onFailure(HttpException error, String msg)
                                                             {
                                                                 Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                             }
                                                         });
        }
    }

    /**
     * 显示隐藏举报View
     */
    private void showHideReportView()
    {
        // isShown decides the direction: a hidden panel slides up into view and a visible panel
        // slides down out of it.
        if (!reportView.isShown())
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
            reportView.setAnimation(animation);
            reportView.setVisibility(View.VISIBLE);
        }
        else
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
            reportView.setAnimation(animation);
            reportView.setVisibility(View.GONE);
        }
    }

    // 分享事件回调处理
    PlatformActionListener platformActionListener = new PlatformActionListener()
    {
        @Override
        public void onError(Platform platform, int action, Throwable t)
        {
            // 操作失败的处理代码
            t.printStackTrace();
            Message message = new Message();
            message.arg1 = SystemConfig.SHARE_ERROR;
            shareCallbackHandler.sendMessage(message);
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res)
        {
            // 分享成功的处理代码
            Message message = new Message();
            message.arg1 = SystemConfig.SHARE_OK;
            shareCallbackHandler.sendMessage(message);
        }

        @Override
        public void onCancel(Platform platform, int action)
        {
            // 分享取消的处理代码
            Message message = new Message();
            message.arg1 = SystemConfig.SHARE_ERROR;
            shareCallbackHandler.sendMessage(message);
        }
    };

    /**
     * 分享获取积分
     */
    private void shareGetPoint()
    {
        RequestParams ajaxParams = new RequestParams();
        HashMap<String, Object> pm = new HashMap<String, Object>();
        // Records a "Share" action for the post after a successful share; guests send userId 0.
        // The response is only logged.
        pm.put("userId", isLogin() ? SystemUtils.getUserID(this) : 0);
        pm.put("tid", collID);
        pm.put("targetCode", "Share");
        ajaxParams.addBodyParameter("json", JsonUtil.toJson(pm));
        SystemUtils.log(null, "分享获取积分请求参数:" + JsonUtil.toJson(pm));
        BaseApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
                                                     API.POST_USER_ACTION_TARGET,
                                                     ajaxParams,
                                                     new RequestCallBack<String>()
                                                     {
                                                         @Override
                                                         public void onSuccess(ResponseInfo<String> response)
                                                         {
                                                             SystemUtils.log(null, "分享获取积分接口返回结果:" + response.result);
                                                         }

                                                         @Override
                                                         public void onFailure(HttpException error, String msg)
                                                         {
                                                             Toast.makeText(CollocationDetailActivity.this, getString(R.string.http_error_hint), Toast.LENGTH_SHORT).show();
                                                         }
                                                     });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Interrupting the rotation thread ends its loop, so it stops posting page switches after
        // the activity is destroyed.
        if (loopThread != null)
        {
            loopThread.interrupt();
        }
        // 结束sharesdk注册
        ShareSDK.stopSDK(this);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        return false;
    }

    /**
     * Created lazily on the first event of a gesture and recycled on ACTION_UP, so each gesture
     * measures its own speed.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * 横向滚动的最小距离
     */
    private static final int XDISTANCE_MIN = 150;
    /**
     * 横向滑动的最小速度
     */
    private static final int XSPEED_MIN = 200;

    /**
     * Raw screen X coordinates, so a swipe is measured independently of which view received the
     * event.
     */
    private float xDown, xMove;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every event is added to the tracker before the switch, so the velocity read during
        // ACTION_MOVE includes the current move.
        createVelocityTracker(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                xMove = event.getRawX();
                // A right swipe closes the screen once it covers more than 150 px and moves faster
                // than 200 px/s. Going down at 100 and moving to 300 gives a distance of 200,
                // which finishes when the speed is, say, 500. A leftward move has a negative
                // distance and never finishes. Returning true consumes every event.
                int distanceX = (int) (xMove - xDown);
                int xSpeed = getScrollVelocity();
                if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN)
                {
                    finish();
                }
                break;
            case MotionEvent.ACTION_UP:
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    /**
     * 创建VelocityTracker对象,并将触摸content界面的滑动事件加入到VelocityTracker当中。
     * 
     * @param event
     */
    private void createVelocityTracker(MotionEvent event)
    {
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 回收VelocityTracker对象。
     */
    private void recycleVelocityTracker()
    {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * 获取手指在content界面滑动的速度。
     * 
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity()
    {
        // 1000 gives pixels per second, and the absolute value ignores direction, which the signed
        // distance check handles instead.
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    /**
     * 显示选择照片对话框
     */
    private void showPhotoChooseDialog(String title)
    {
        // The dialog is shown first so that its title, buttons and window exist before they are
        // configured; its width is then set to the screen width.
        choosePhotoDialog.show();
        choosePhotoDialog.setTitle(title);
        choosePhotoDialog.getAlbumButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPhoneAlbum();
            }
        });
        choosePhotoDialog.getCameraButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPhoneCamera();
            }
        });
        // 对话框宽度与屏幕同宽
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = choosePhotoDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        choosePhotoDialog.getWindow().setAttributes(lp);
    }

    public void openPhoneAlbum()
    {
        Intent intent = new Intent(CollocationDetailActivity.this, LocalAlbum.class);
        // The album may select only the remaining allowance; with 2 photos pending, for example,
        // at most 3 more can be picked.
        intent.putExtra("max_select_photo_size", MAX_PHOTO_UPLOAD_NUM - photoArrayList.size());
        startActivityForResult(intent, SystemConfig.PHOTO_FROM_ALBUM);
    }

    public void openPhoneCamera()
    {
        // Without mounted external storage the camera cannot write its file, so a message is shown
        // and nothing is started.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            showMessageDialog(this, "SD卡不可用,无法保存照片!");
            return;
        }
        // 调用Android系统的拍照功能
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is a timestamp to the second, e.g. yyyyMMddHHmmss plus ".jpg", created in
        // the store directory. The path is stored through SystemUtils.setImageUri so
        // onActivityResult can find the photo even if this activity is recreated while the camera
        // is open.
        String fileName = DateUtil.getToday("yyyyMMddHHmmss") + ".jpg";
        File file = new File(SystemConfig.FILE_STORE_BASE_PATH);
        if (!file.exists() && !file.isDirectory())
        {
            file.mkdirs();
        }
        imageURI = Uri.fromFile(new File(SystemConfig.FILE_STORE_BASE_PATH, fileName));
        // 将照片保存的路径记录保存起来,便于生命周期的转换
        SystemUtils.setImageUri(this, imageURI.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 设置照片质量
        startActivityForResult(intent, SystemConfig.PHOTO_FROM_CAMERA);// 用户点击了从照相机获取
    }

    /**
     * 添加到显示路径View里,并将图片路径保存到ArrayList里
     * 
     * @param photoPath
     *            图片路径
     */
    public void addPhotoToView(final String photoPath)
    {
        // 记录整个操作的所有图片路径,便于处理操作过程出错
        savePhotoPath(photoPath);
        // A pending comment photo starts with zero width and height and is not a cover;
        // uploadCommentImage copies the cover flag into the queue.
        Photo newPhoto = new Photo();
        newPhoto.setPhotoPath(photoPath);
        newPhoto.setPhotoWidth(0);
        newPhoto.setPhotoHeight(0);
        newPhoto.setCover(false);
        photoArrayList.add(newPhoto);

        final Photo addedPhoto = newPhoto;

        // 创建对应图片的View对象
        View view = LayoutInflater.from(this).inflate(R.layout.ic_image_view, null);

        // The delete button looks the Photo up by identity at click time, because deleting an
        // earlier photo shifts the later indexes in both photoArrayList and picGridView.
        FrameLayout delPhotoButton = (FrameLayout) view.findViewById(R.id.delPhotoButton);
        delPhotoButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // 删除前面的照片后下标会变化,点击时再取当前下标
                delPhotoSureDialog(photoArrayList.indexOf(addedPhoto));
            }
        });

        ImageView picImageView = (ImageView) view.findViewById(R.id.photoImageView);
        picImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CollocationDetailActivity.this, SinglerPicBrowseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("photo_url", photoPath);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        BaseApplication.getInstance().bitmapUtils.display(picImageView, photoPath);

        picGridView.addView(view);

        // The first added photo reveals the grid and its show or hide toggle.
        if (!picGridView.isShown())
        {
            picGridView.setVisibility(View.VISIBLE);
            closeCommentImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 对原始图片进行图片旋转操作
     * 
     * @param rawUri
     */
    private void rotateImage(Uri rawUri)
    {
        // The rotate screen receives the image URI as a string and the request code; its result
        // comes back through BaseApplication.cropedImageBitMap rather than the result Intent.
        Intent intent = new Intent(this, ImageRotateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("crop_image_uri", rawUri.toString());
        bundle.putInt("result_code", SystemConfig.PHOTO_ROTATE_RESULT);
        intent.putExtras(bundle);
        startActivityForResult(intent, SystemConfig.PHOTO_ROTATE_RESULT);
    }

    /**
     * 删除照片
     * 
     * @param photoIndex
     */
    private void delPhoto(int photoIndex)
    {
        // 删除本地文件并删除集合内存储的信息
        File file = new File(photoArrayList.get(photoIndex).getPhotoPath());
        if (file.exists())
        {
            file.delete();
        }
        photoPathList.remove(photoArrayList.get(photoIndex).getPhotoPath());

        photoArrayList.remove(photoIndex);

        picGridView.removeViewAt(photoIndex);
    }

    /**
     * 删除照片确认窗口
     */
    public void delPhotoSureDialog(final int photoIndex)
    {
        // Deletion happens only after the user confirms; cancelling just closes the dialog.
        final Dialog dialog = new MessageDialog(CollocationDetailActivity.this, R.style.DefaultDialogStyle);
        dialog.show();
        TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
        msgTextView.setText("确定要删除此照片？");
        Button sureButton = (Button) dialog.findViewById(R.id.sureButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        sureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                delPhoto(photoIndex);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 处理拍照、相册选择和图片旋转的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked; each branch detects success from its own evidence, such as
        // whether the file exists, the helper's result flag, or whether a bitmap is present.
        super.onActivityResult(requestCode, resultCode, data);
        // 如果用户点击了拍照键
        if (requestCode == SystemConfig.PHOTO_FROM_CAMERA)
        {
            // The camera path comes back from SystemUtils, and a missing file means nothing was
            // taken. A captured photo is compressed to a height of 480 and sent to the rotate
            // screen; it is added to the grid only when the rotate result arrives.
            String photoPath = SystemUtils.getImageUri(this);
            File file = new File(photoPath);
            if (file.exists())
            {
                // 根据返回图像路径，进行图像压缩处理
                ImageUtils.compressImage(photoPath, PHOTO_COMPRESS_HEIGHT);
                // 图片旋转处理
                rotateImage(Uri.parse(photoPath));
                // 扫描照片到系统相机中
                SystemUtils.saveImageToGallery(getApplicationContext(), photoPath);
            }
        }
        else if (requestCode == SystemConfig.PHOTO_FROM_ALBUM)
        {
            // The album screen reports through LocalImageHelper. The flag is reset before the
            // checked items are read so a later result is not mistaken for this one, and the
            // checked list is cleared whatever happens.
            if (LocalImageHelper.getInstance().isResultOk())
            {
                // 置空
                LocalImageHelper.getInstance().setResultOk(false);
                List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
                for (int i = 0; i < files.size(); i++)
                {
                    LocalImageHelper.LocalFile localFile = files.get(i);
                    String imagePath;
                    // 根据不同的系统依照不同的处理方法
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        imagePath = UriUtils.getPath(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
                    }
                    else
                    {
                        imagePath = UriUtils.getPathOld(getApplicationContext(), Uri.parse(localFile.getOriginalUri()));
                    }
                    SystemUtils.log(TAG, "返回照片路径:" + imagePath);
                    File file = new File(imagePath);
                    // 重新命名文件
                    String newFileName = MD5Util.getMD5(file.getName().getBytes()) + ".jpg";
                    // 复制目标文件
                    File objFile = new File(SystemConfig.FILE_STORE_BASE_PATH + newFileName);
                    // 将原图片复制到临时文件夹进行,方便进行图片压缩和上传
                    boolean coped = FileUtils.copyFile(file, objFile);
                    if (coped)
                    {
                        // 根据返回图像路径，进行图像压缩处理
                        ImageUtils.compressImage(objFile.getPath(), PHOTO_COMPRESS_HEIGHT);
                        addPhotoToView(objFile.getPath());
                    }
                }
            }
            LocalImageHelper.getInstance().getCheckedItems().clear();
        }
        else if (requestCode == SystemConfig.PHOTO_ROTATE_RESULT)
        {
            // The rotated bitmap is saved as "rotated.jpg" and copied over the original camera
            // path. The cache entry for that path is cleared so the thumbnail shows the rotated
            // image instead of a cached one, and the shared bitmap reference is then released.
            Bitmap bitmap = BaseApplication.getInstance().cropedImageBitMap;
            if (bitmap != null)
            {
                try
                {
                    String rotatedImageFileName = "rotated.jpg";
                    ImageUtils.saveBitmpFile(bitmap, SystemConfig.FILE_STORE_BASE_PATH, rotatedImageFileName);
                    String photoPath = SystemUtils.getImageUri(this);
                    File objFile = new File(photoPath);
                    boolean copyed = FileUtils.copyFile(new File(SystemConfig.FILE_STORE_BASE_PATH + rotatedImageFileName), objFile);
                    if (copyed)
                    {
                        // 根据bitmapUtils缓存机制,需要先清空缓存,然后再插入照片
                        BaseApplication.getInstance().bitmapUtils.clearCache(photoPath);
                        addPhotoToView(objFile.getPath());
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                BaseApplication.getInstance().cropedImageBitMap = null;
            }
            else
            {
                SystemUtils.log(TAG, "旋转图片后未正常返回Bitmap");
            }
        }
        else
        {
            SystemUtils.log(TAG, "用户未选择照片");
        }

        choosePhotoDialog.dismiss();
    }

    /**
     * 保存所有图片路径到集合
     * 
     * @param photoPath
     */
    private void savePhotoPath(String photoPath)
    {
        // Keeps photoPathList free of duplicates; adding the same path twice records it once.
        if (!photoPathList.contains(photoPath))
        {
            photoPathList.add(photoPath);
        }
    }

    /**
     * 添加照片按钮
     * 
     * @param v
     */
    @OnClick(R.id.addImageButton)
    private void addImageButtonOnClick(View v)
    {
        // Photos are refused in reply mode. A size above 4 means the limit of 5 in
        // MAX_PHOTO_UPLOAD_NUM has been reached, so 4 pending photos still allow one more.
        if (currentReplyCommentID > 0)
        {
            showMessageDialog(CollocationDetailActivity.this, "一级评论才可以添加照片");
        }
        else if (photoArrayList.size() > 4)
        {
            showMessageDialog(CollocationDetailActivity.this, "最多允许添加5张照片");
        }
        else
        {
            showPhotoChooseDialog("添加照片到评论");
        }
    }

    /**
     * 显示/隐藏照片展示View
     * 
     * @param v
     */
    @OnClick(R.id.closeCommentImageView)
    private void closeCommentImageViewOnClick(View v)
    {
        // Only shows or hides the pending-photo grid and swaps the toggle icon; the photos
        // themselves stay pending.
        if (picGridView.isShown())
        {
            picGridView.setVisibility(View.GONE);
            closeCommentImageView.setImageDrawable(getResources().getDrawable(R.drawable.ss));
        }
        else
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade);
            picGridView.setAnimation(animation);
            picGridView.setVisibility(View.VISIBLE);
            closeCommentImageView.setImageDrawable(getResources().getDrawable(R.drawable.sq));
        }
    }

    /**
     * 将所有图片信息保存到PhotoUploadQueue图片上传队列
     * 
     * @param commentId
     */
    private void uploadCommentImage(int commentId)
    {
        // One queue row is saved per pending photo, keyed by the new comment id, with a fixed type
        // of 3 and sortNo set to the photo's position, so three photos get sortNo 0, 1 and 2. A
        // failed save is logged and the others still go ahead. The files stay on disk for the
        // queue, and only the in-memory list and the grid are cleared.
        if (photoArrayList.size() > 0)
        {
            // 先遍历,并加入图片上传信息到数据库缓存库,等待上传
            int i = 0;
            for (Photo photo : photoArrayList)
            {
                PhotoUploadQueue photoUploadQueue = new PhotoUploadQueue();
                // 评论图片
                photoUploadQueue.setType(3);
                photoUploadQueue.setArticleId(commentId);
                photoUploadQueue.setCover(photo.isCover());
                photoUploadQueue.setFilePath(photo.getPhotoPath());
                photoUploadQueue.setWidth(0);
                photoUploadQueue.setHeight(0);
                photoUploadQueue.setSortNo(i);
                try
                {
                    BaseApplication.getInstance().dbUtils.save(photoUploadQueue);
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
                i++;
            }
            // 清空图片ArrayList
            photoArrayList.clear();
            picGridView.removeAllViews();
        }
    }

    // 滚动图片适配器
    class AdsPicPagerAdapter extends PagerAdapter
    {

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount()
        {
            return photoViewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "";
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object)
        {
            // Only a real page change updates curPageIndex, moves the rotation index to the shown
            // page and posts a dot redraw. The repeated calls for the same page do nothing.
            if (curPageIndex != position)
            {
                curPageIndex = position;
                // 让自动轮播从当前位置开始
                loopIdex = curPageIndex;
                tagPointHandler.sendEmptyMessage(0);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(photoViewList.get(position));
            return photoViewList.get(position);
        }
    }
}
