/*
 * Builds the outfit home screen: a pull-to-refresh scroll view holding an ad carousel, a three-tab
 * bar and three child list fragments, of which only the one at pageIndex is shown. Ads are fetched
 * by a POST request, stored in the local database by saveAds, read back by loadAdsData and turned
 * into ViewPager pages by playAds, so the carousel always shows the stored rows rather than the
 * raw response. A background thread from loopPlayAd advances the carousel every five seconds by
 * posting to switchAdsHandler, and the adapter's setPrimaryItem feeds manual swipes back into the
 * shared focusLoopIdex and curAdsIndex. onAttach must run before onCreateView, because initView
 * builds the dialog from mContext, and handler() must run before any ads play.
 */
package com.evdatra.centaurus.activity.collocation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.ViewUtils;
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
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.conf.SystemConfig;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.model.Advertis;
import com.evdatra.centaurus.util.FontUtils;
import com.evdatra.centaurus.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 穿搭首页
 */
@SuppressLint("ClickableViewAccessibility")
public class CollocationIndexFragment extends BaseFragment {
	private static final String TAG = "CollocationIndexFragment";
	private Context mContext;
	/**
	 * Static, so the static showProgress and closeProgress reach the dialog built by the most
	 * recent initView call.
	 */
	private static ParsecProgressDialog progressDialog;
	@ViewInject(R.id.dataScrollView)
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView scrollView; // 刷新对象
	@ViewInject(R.id.adsViewPager)
	private ViewPager adsViewPager;
	/**
	 * Index of the visible tab and child fragment: 0 is all, 1 is similar, 2 is attention;
	 * switchView, chgTabStyle and both pull callbacks branch on it.
	 */
	private int pageIndex = 0;
	@ViewInject(R.id.allButton)
	private LinearLayout allButton;
	@ViewInject(R.id.attenButton)
	private LinearLayout attenButton;
	@ViewInject(R.id.simiButton)
	private LinearLayout simiButton;
	@ViewInject(R.id.allBtnLabel)
	private TextView allBtnLabel;
	@ViewInject(R.id.simiBtnLabel)
	private TextView simiBtnLabel;
	@ViewInject(R.id.attenBtnLabel)
	private TextView attentBtnLabel;
	@ViewInject(R.id.adsPageNoView)
	private LinearLayout adsPageNoView;

	@ViewInject(R.id.allBtnStyleLine)
	private LinearLayout allBtnStyleLine;
	@ViewInject(R.id.simiBtnStyleLine)
	private LinearLayout simiBtnStyleLine;
	@ViewInject(R.id.attenBtnStyleLine)
	private LinearLayout attenBtnStyleLine;
	@ViewInject(R.id.focusPlayView)
	private FrameLayout focusPlayView;

	// 浮动Tab按钮
	@ViewInject(R.id.floatTopTabBar)
	private LinearLayout floatTopTabBar;
	@ViewInject(R.id.floatAllButton)
	private LinearLayout floatAllButton;
	@ViewInject(R.id.floatAttenButton)
	private LinearLayout floatAttenButton;
	@ViewInject(R.id.floatSimiButton)
	private LinearLayout floatSimiButton;
	@ViewInject(R.id.floatAllBtnLabel)
	private TextView floatAllBtnLabel;
	@ViewInject(R.id.floatSimiBtnLabel)
	private TextView floatSimiBtnLabel;
	@ViewInject(R.id.floatAttenBtnLabel)
	private TextView floatAttentBtnLabel;
	@ViewInject(R.id.floatAllBtnStyleLine)
	private LinearLayout floatAllBtnStyleLine;
	@ViewInject(R.id.floatSimiBtnStyleLine)
	private LinearLayout floatSimiBtnStyleLine;
	@ViewInject(R.id.floatAttenBtnStyleLine)
	private LinearLayout floatAttenBtnStyleLine;

	/**
	 * While true, showProgress does not show the dialog; both pull callbacks set it, and
	 * setIsPulling is the only place here that clears it.
	 */
	private static boolean isPulling = false;

	private AllCollocationListFragment allCollocationListFragment;
	private SimilarCollocationListFragment similarCollocationListFragment;
	private AttenCollocationListFragment attenCollocationListFragment;

	private Fragment[] mFragments;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	// 广告列表数据SOURCE
	private ArrayList<Advertis> adsList = new ArrayList<Advertis>();
	private ArrayList<View> adsViewList = new ArrayList<View>(); // 广告视图集合
	// 当前显示的广告位置，默认为0
	private int curAdsIndex = 0;
	// 对应轮询循环广告，默认为0；轮播线程与主线程(setPrimaryItem)都会写
	private volatile int focusLoopIdex = 0;
	// 轮播广告的线程，重新播放或界面销毁时结束
	private Thread loopThread;

	// 更新焦点广告Tag
	private Handler tagPointHandler;
	// 切换ViewPager中的广告
	private Handler switchAdsHandler;
	// 浮动切换按钮效果
	private Handler toggleFloatBarHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The call order below matters: injection fills the @ViewInject fields that initView and
		// handler() use, and switchView must run before the first remote ads arrive.
		View view = inflater.inflate(R.layout.fragment_collocation_index,
				container, false);
		ViewUtils.inject(this, view); // 注入view和事件
		FontUtils.setFont(view);
		initView();
		handler();
		initDataView();
		loadRemoteAdsData();
		return view;
	}

	private void initView() {
		progressDialog = new ParsecProgressDialog(mContext);
		mFragments = new Fragment[3];
		fragmentManager = this.getChildFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();

		// The three children are found by id in the child fragment manager and kept both in
		// mFragments, for index-based show and hide, and in typed fields for refreshData and
		// loadMoreData calls.
		mFragments[0] = fragmentManager
				.findFragmentById(R.id.allCollocationListFragment);
		allCollocationListFragment = (AllCollocationListFragment) mFragments[0];
		mFragments[1] = fragmentManager
				.findFragmentById(R.id.similarCollocationListFragment);
		similarCollocationListFragment = (SimilarCollocationListFragment) mFragments[1];
		mFragments[2] = fragmentManager
				.findFragmentById(R.id.attenCollocationListFragment);
		attenCollocationListFragment = (AttenCollocationListFragment) mFragments[2];

		/** ---- 刷新 ---- **/
		mPullRefreshScrollView.getLoadingLayoutProxy(false, true)
				.setPullLabel("下拉刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多");
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					/**
					 * 下拉刷新
					 */
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isPulling = true;
						// An empty view list means no ads were shown yet, for example after a
						// failed or empty first load, so a pull-down retries the remote ad request
						// as well.
						if (adsViewList.size() == 0) {
							loadRemoteAdsData();
						}
						// 下拉刷新业务代码
						switch (pageIndex) {
						case 0:
							allCollocationListFragment.refreshData();
							break;
						case 1:
							similarCollocationListFragment.refreshData();
							break;
						case 2:
							attenCollocationListFragment.refreshData();
							break;
						}
						// onRefreshComplete runs as soon as the child's call returns, so the pull
						// indicator is closed without waiting for the child's data.
						closePorgressDialog();
					}

					/**
					 * 上拉加载更多
					 */
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Unlike pull-down, pull-up never reloads ads; it only asks the visible
						// child for its next page.
						isPulling = true;
						// 上拉刷新业务代码
						switch (pageIndex) {
						case 0:
							allCollocationListFragment.loadMoreData();
							break;
						case 1:
							similarCollocationListFragment.loadMoreData();
							break;
						case 2:
							attenCollocationListFragment.loadMoreData();
							break;
						}
						closePorgressDialog();
					}
				});
		scrollView = mPullRefreshScrollView.getRefreshableView();
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the floating copy of the tab bar once the scroll offset passes 611,
				// checked on every touch event; returning false leaves the event to the ScrollView
				// so scrolling still works.
				if (v.getScrollY() > 611) {
					floatTopTabBar.setVisibility(View.VISIBLE);
				} else {
					floatTopTabBar.setVisibility(View.GONE);
				}
				return false;
			}
		});
	}

	private void handler() {
		toggleFloatBarHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Applies the same 611 threshold as the touch listener, but reads the scroll
				// offset from arg1 of the message.
				if (msg.arg1 > 611) {
					floatTopTabBar.setVisibility(View.VISIBLE);
				} else {
					floatTopTabBar.setVisibility(View.GONE);
				}
				super.handleMessage(msg);
			}
		};

		tagPointHandler = new Handler() {
			public void handleMessage(Message msg) {
				int adsListSize = adsList.size();
				// Dots exist only when there are at least two ads, matching buildPageView, so a
				// single ad never reaches getChildAt and its cast.
				if (adsListSize > 1) {
					for (int i = 0; i < adsListSize; i++) {
						TextView view = (TextView) adsPageNoView.getChildAt(i);
						// The dot at curAdsIndex turns black and every other dot white; with three
						// ads and curAdsIndex 1 the colors are white, black, white.
						if (i == curAdsIndex) {
							view.setTextColor(getResources().getColor(
									R.color.black));
							view.setText(" ● ");
						} else {
							view.setTextColor(getResources().getColor(
									R.color.white));
							view.setText(" ● ");
						}
					}
				}
			}
		};

		switchAdsHandler = new Handler() {
			public void handleMessage(Message msg) {
				int adsPosition = msg.arg1;
				// The bounds check matters because playAds can clear and rebuild adsViewList while
				// a message from an older loop is still queued.
				if (adsPosition >= 0 && adsPosition < adsViewList.size()) {
					adsViewPager.setCurrentItem(adsPosition);
				}
			}
		};
	}

	private void initDataView() {
		switchView();
	}

	private void switchView() {
		// Each call starts a fresh transaction that hides all three children and then shows the
		// one at pageIndex, so exactly one is visible; every slot in mFragments must be non-null.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2]);
		fragmentTransaction.show(mFragments[pageIndex]).commit();
	}

	private void chgTabStyle() {
		// All six labels and lines are reset to gray and hidden first, then the chosen tab is
		// marked pink in both the inline bar and its floating copy, so the two bars always match.
		clearTabStyle();
		switch (pageIndex) {
		case 0:
			allBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			allBtnStyleLine.setVisibility(View.VISIBLE);

			floatAllBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			floatAllBtnStyleLine.setVisibility(View.VISIBLE);
			break;
		case 1:
			simiBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			simiBtnStyleLine.setVisibility(View.VISIBLE);

			floatSimiBtnLabel
					.setTextColor(getResources().getColor(R.color.pink));
			floatSimiBtnStyleLine.setVisibility(View.VISIBLE);
			break;
		case 2:
			attentBtnLabel.setTextColor(getResources().getColor(R.color.pink));
			attenBtnStyleLine.setVisibility(View.VISIBLE);

			floatAttentBtnLabel.setTextColor(getResources()
					.getColor(R.color.pink));
			floatAttenBtnStyleLine.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void clearTabStyle() {
		allBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		allBtnStyleLine.setVisibility(View.INVISIBLE);

		floatAllBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		floatAllBtnStyleLine.setVisibility(View.INVISIBLE);

		simiBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		simiBtnStyleLine.setVisibility(View.INVISIBLE);

		floatSimiBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		floatSimiBtnStyleLine.setVisibility(View.INVISIBLE);

		attentBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		attenBtnStyleLine.setVisibility(View.INVISIBLE);

		floatAttentBtnLabel.setTextColor(getResources().getColor(R.color.gray));
		floatAttenBtnStyleLine.setVisibility(View.INVISIBLE);
	}

	/**
	 * 加载本地焦点位广告
	 */
	private void loadLocalAds() {
		loadAdsData();
		// loadAdsData only shows the frame when findAll returns non-null, so this size check
		// decides whether the frame stays visible, since an empty list is not null.
		if (adsList.size() > 0) {
			focusPlayView.setVisibility(View.VISIBLE);
			playAds();
		} else {
			focusPlayView.setVisibility(View.GONE);
		}
	}

	/**
	 * 保存广告数据
	 * 
	 * @param adsJsonArray
	 * @throws JSONException
	 */
	private void saveAds(JSONArray adsJsonArray) throws JSONException {
		try {
			// Replaces the whole table: every stored ad is deleted before the new rows are saved
			// in array order.
			BaseApplication.getInstance().dbUtils.deleteAll(Advertis.class);
			JSONObject adsJsonObj = null;
			for (int i = 0; i < adsJsonArray.length(); i++) {
				// A missing key makes getString or getInt throw JSONException, which leaves the
				// table with only the rows saved so far; the caller's catch then skips
				// loadLocalAds, so nothing is redrawn.
				adsJsonObj = adsJsonArray.getJSONObject(i);
				Advertis newAds = new Advertis();
				newAds.setAdTitle(adsJsonObj.getString("adName"));
				newAds.setAdImageUrl(adsJsonObj.getString("url"));
				newAds.setPlaySort(adsJsonObj.getInt("orderNum"));
				newAds.setJumpUrl(adsJsonObj.getString("adUrl"));
				BaseApplication.getInstance().dbUtils.save(newAds);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载广告数据
	 */
	private void loadAdsData() {
		Log.d("加载焦点位广告", TAG);
		// Cleared first so repeated loads never duplicate entries, and so a DbException leaves the
		// list empty rather than stale.
		adsList.clear();
		try {
			List<Advertis> advertis = BaseApplication.getInstance().dbUtils
					.findAll(Advertis.class);
			if (advertis != null) {
				adsList.addAll(advertis);
				focusPlayView.setVisibility(View.VISIBLE);
			} else {
				focusPlayView.setVisibility(View.GONE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 循环播放广告
	private void playAds() {
		// Old pages are dropped before inflating, so the list index of each view stays equal to
		// its position in adsList and in the pager.
		adsViewList.clear();
		buildPageView();
		for (int i = 0; i < adsList.size(); i++) {
			final Advertis advertis = adsList.get(i);
			View adsView = LayoutInflater.from(mContext).inflate(
					R.layout.ic_ads_item_view, null);
			ImageView adsImageView = (ImageView) adsView.findViewById(R.id.adsImageView);
			// Only the first page gets the slide-in animation, since it is the page shown right
			// after setCurrentItem(0).
			if (i == 0) {
				adsImageView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in));
			}
			// A click listener is added only when the ad has a jump URL; the click then hands that
			// URL to the system with ACTION_VIEW.
			if (!TextUtils.isEmpty(advertis.getJumpUrl())) {
				adsImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(advertis.getJumpUrl());
						intent.setData(content_url);
						startActivity(intent);
					}
				});
			}
			SystemUtils.log("CollocationIndexFragment", "广告图片URL:" + advertis.getAdImageUrl());
			BaseApplication.getInstance().bitmapUtils.display(adsImageView,
					advertis.getAdImageUrl());
			adsViewList.add(adsView); // 保存视图
		}
		// A new adapter is set on every rebuild, so the pager drops all pages made from the
		// previous view list.
		adsViewPager.setAdapter(new AdsPicPagerAdapter());
		adsViewPager.setCurrentItem(0);
		loopPlayAd();
	}

	private void buildPageView() {
		int focusAdsTotal = adsList.size();
		// Dots are built only for two or more ads; with zero or one ad the dot row is hidden and
		// tagPointHandler does nothing.
		if (focusAdsTotal > 1) {
			adsPageNoView.removeAllViews();
			adsPageNoView.setVisibility(View.VISIBLE);
			for (int i = 0; i < focusAdsTotal; i++) {
				TextView pagePointView = new TextView(mContext);
				pagePointView.setTextAppearance(mContext, R.style.ShadowStyle);
				pagePointView.setTextSize(8);
				if (i == 0) {
					pagePointView
							.setTextColor(getResources().getColor(R.color.black));
					pagePointView.setText(" ● ");
				} else {
					pagePointView.setTextColor(getResources()
							.getColor(R.color.white));
					pagePointView.setText(" ● ");
				}
				adsPageNoView.addView(pagePointView);
			}
		} else {
			adsPageNoView.setVisibility(View.GONE);
		}
	}

	public void loopPlayAd() {
		// Any earlier loop is interrupted first, so at most one thread posts switch messages; an
		// interrupt during sleep ends that thread, and an interrupt between sleeps makes the next
		// sleep throw at once.
		if (loopThread != null) {
			loopThread.interrupt();
		}
		// The loop starts only for two or more ads; adsTotal is read once, so later list changes
		// rely on the bounds check in switchAdsHandler.
		if (adsList.size() > 1) {
			final int adsTotal = adsViewList.size();
			loopThread = new Thread() {
				@Override
				public void run() {
					focusLoopIdex = 0;
					while (true) {
						// With three ads the thread posts 0, 1, 2, then wraps to 0, with five
						// seconds between messages. If the user swipes to page 2 during a sleep,
						// setPrimaryItem sets the index to 2, the increment makes it 3, and it
						// wraps to 0.
						if (focusLoopIdex >= adsTotal) {
							focusLoopIdex = 0;
						}
						Message message = new Message();
						message.arg1 = focusLoopIdex;
						switchAdsHandler.sendMessage(message);
						try {
							Thread.sleep(1000 * 5);
						} catch (InterruptedException e) {
							return;
						}
						focusLoopIdex++;
					}
				}
			};
			loopThread.start();
		}
	}

	class AdsPicPagerAdapter extends PagerAdapter {

		/**
		 * 复写此方法判断View和Object的关系
		 * 
		 * 判定是否由对象生成界面，官方指点是这么写的 return view==object;
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so a plain identity test matches a
			// view to its key.
			return view == object;
		}

		@Override
		public int getCount() {
			return adsViewList.size();
		}

		/**
		 * 复写此方法，从ViewGroup中移除一个View 从容器中销毁一个View，即从一个容器移动到回收仓库
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as gone whenever the data set
			// changes, so pages are always rebuilt instead of reused by position.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			// The pager calls this repeatedly for the same page, so the indexes change and the
			// dots are redrawn only when the primary page really changes.
			if (curAdsIndex != position) {
				curAdsIndex = position;
				// Syncing the loop index here makes automatic play continue from the page the user
				// swiped to, not from the thread's own count.
				focusLoopIdex = position;
				tagPointHandler.sendEmptyMessage(0);
			}
		}

		/**
		 * getView()之外复写此方法可以返回任何你想返回的内容即Object的类型，起码与addView的类型对应。
		 * 向ViewGroup中插入一个View,当作一个容器用的方法，这个方法是把一个View放入一个ViewGroup， 此处要稍微注意一下返回值，正常情况下我们得到的
		 * 是一个container,但是这里需要的返回值是一个Object所以我们可以这样做
		 * container.addView(view);return view;事实上parent.addView或
		 * addView相当于在adapter的getView
		 * 中调用parent.addView(view);在listview和gridview的item布局中是以直接返回view的
		 * 方式 很显然的是这里也可以这样做,不赘述
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view object is added and returned, which is what isViewFromObject compares
			// against.
			container.addView(adsViewList.get(position));
			return adsViewList.get(position);
		}
	}

	/**
	 * 读取远程广告图片参数实体
	 * 
	 */
	class RequestAdsDataUrlParam {
		/**
		 * Serialized by JsonUtil into the "json" body parameter of the ad request;
		 * loadRemoteAdsData always sets it to "Android".
		 */
		private String deviceTpye;

		public RequestAdsDataUrlParam() {
		}

		public String getDeviceTpye() {
			return deviceTpye;
		}

		public void setDeviceTpye(String deviceTpye) {
			this.deviceTpye = deviceTpye;
		}
	}

	/**
	 * 更新焦点位数据
	 */
	private void loadRemoteAdsData() {
		RequestParams ajaxParams = new RequestParams();
		RequestAdsDataUrlParam requestParam = new RequestAdsDataUrlParam();
		requestParam.setDeviceTpye("Android");
		ajaxParams.addBodyParameter("json",
				JsonUtil.object2Json(requestParam));
		BaseApplication
				.getInstance()
				.httpUtils
				.send(HttpRequest.HttpMethod.POST,
						API.GET_ADS_DATA,
						ajaxParams, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error, String msg) {
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								// 离开界面后才到的回复不再显示
								if (!isAdded()) {
									return;
								}
								SystemUtils.log(TAG, "广告数据:" + response.result);
								try {
									JSONObject jsonObject = new JSONObject(
											response.result);
									int resultCode = jsonObject
											.getInt("status");
									// Any other status still calls loadLocalAds, so ads saved by
									// an earlier successful request stay on screen; a parse error
									// reaches neither branch.
									if (resultCode == SystemConfig.API_RESPONSE_STATE_SUCCESS) {
										saveAds(jsonObject
												.getJSONArray("list"));
										loadLocalAds();
									} else {
										loadLocalAds();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * 切换全部穿搭页签
	 * 
	 * @param v
	 */
	@OnClick({ R.id.allButton, R.id.floatAllButton })
	public void allButtonOnClick(View v) {
		pageIndex = 0;
		chgTabStyle();
		switchView();
		// A tab switch makes no touch event, so the floating bar's visibility is checked again
		// here against the same 611 threshold.
		if (scrollView.getScrollY() > 611) {
			floatTopTabBar.setVisibility(View.VISIBLE);
		} else {
			floatTopTabBar.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.simiButton, R.id.floatSimiButton })
	public void simiButtonOnClick(View v) {
		pageIndex = 1;
		chgTabStyle();
		switchView();
		if (scrollView.getScrollY() > 611) {
			floatTopTabBar.setVisibility(View.VISIBLE);
		} else {
			floatTopTabBar.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.attenButton, R.id.floatAttenButton })
	public void attenButtonOnClick(View v) {
		pageIndex = 2;
		chgTabStyle();
		switchView();
		if (scrollView.getScrollY() > 611) {
			floatTopTabBar.setVisibility(View.VISIBLE);
		} else {
			floatTopTabBar.setVisibility(View.GONE);
		}
	}

	public void closePorgressDialog() {
		// Ends the pull-to-refresh animation only; despite its name it does not touch
		// progressDialog.
		mPullRefreshScrollView.onRefreshComplete();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored here because initView, playAds and buildPageView build views from mContext during
		// onCreateView, which runs after attach.
		mContext = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the carousel thread so it no longer posts to switchAdsHandler once the fragment is
		// destroyed.
		if (loopThread != null) {
			loopThread.interrupt();
		}
	}

	/**
	 * 切换全部穿搭页签
	 */
	public void switchAllCollocationTab() {
		// Goes through the click handler with the inline tab view, so style, child fragment and
		// floating-bar state all update as if the user had tapped it.
		allButtonOnClick(allButton);
	}

	/**
	 * 切换我的穿搭页签
	 */
	public void switchMySimilarTab() {
		simiButtonOnClick(simiButton);
	}

	/**
	 * 切换我的关注页签
	 */
	public void switchMyAttenTab() {
		attenButtonOnClick(attenButton);
	}

	public void refreshMySimilarView() {
		// Refreshes the similar list even while another tab is visible; it does not change
		// pageIndex.
		similarCollocationListFragment.refreshData();
	}

	public void refreshMyAttenView() {
		attenCollocationListFragment.refreshData();
	}

	/**
	 * 关闭ProgressDialog
	 */
	public static void closeProgress() {
		// Acts on the static dialog, so it needs an earlier initView call on some instance; before
		// that the field is null.
		progressDialog.dismiss();
	}

	/**
	 * 显示ProgressDialog
	 */
	public static void showProgress() {
		// The dialog is skipped during pull-to-refresh because the pull header already shows
		// progress.
		if (!isPulling) {
			progressDialog.show();
		}
	}

	/**
	 * 设置是否为正在下拉
	 */
	public static void setIsPulling(boolean isPull) {
		isPulling = isPull;
	}
}
