/*
 * Message-centre screen with three swipeable tabs of notices, each a pull-to-refresh list.
 * onCreate clears the new-message flag, both in stored settings and, through UserCenterFragment's
 * static handler, in that fragment. It then builds each list with its own adapter and listener,
 * starts its first load, and hands the three views to the pager adapter in tab order. Tab buttons
 * and pages are kept in step both ways: onCheckedChanged moves the pager and slides the glide
 * block, and onPageSelected checks the matching button.
 */
package com.evdatra.centaurus.activity.msg;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.activity.user.UserCenterFragment;
import com.evdatra.centaurus.adapter.AttentNoticeAdapter;
import com.evdatra.centaurus.adapter.EvaluateNoticeAdapter;
import com.evdatra.centaurus.adapter.PraiseNoticeAdapter;
import com.evdatra.centaurus.adapter.SystemNoticeIndexPagerAdapter;
import com.evdatra.centaurus.conf.SystemUtils;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.listener.AttentNoticeListener;
import com.evdatra.centaurus.listener.EvaluateNoticeListener;
import com.evdatra.centaurus.listener.PraiseNoticeListener;
import com.evdatra.centaurus.model.UserMsg;
import com.evdatra.centaurus.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知消息列表页面
 *
 */
public class SystemNoticeIndexActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener,ViewPager.OnPageChangeListener {
	
	@ViewInject(R.id.tab_radio_group)
	RadioGroup radioGroup;
	@ViewInject(R.id.pager_content)
	ViewPager viewPager;
	@ViewInject(R.id.glide_block)
	View glideBlock;
	
	/**
	 * Id of the first tab button. Page i corresponds to button id firstTabBtnId + i.
	 */
	static final int firstTabBtnId = R.id.system_notice_attent;
	
	/**
	 * The three list views in page order: index 0 attent, 1 evaluate, 2 praise. This order must
	 * match the order of the tab button ids.
	 */
	List<View> list;
	/**
	 * Horizontal offset the glide block last slid to. It starts at 0 and becomes the start point
	 * of the next slide.
	 */
	float glideBlockX;
	SystemNoticeIndexPagerAdapter pageAdapter;
	
	PullToRefreshListView attent_view;
	PullToRefreshListView evaluate_view;
	PullToRefreshListView praise_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_notice_index);
		ViewUtils.inject(this);
		
		FontUtils.setFont(getWindow().getDecorView());
		
		TitleBarFragment titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title_bar_fragment);
		titleBarFragment.setTitleLabel("消息中心");
		
		// 设置新消息、系统消息、更新提示状态
		SystemUtils.setHasNewMsgState(this, false);
		// 请求同步显示更新提示状态 
		if(UserCenterFragment.newMsgFlagHandler!=null){
			// The handler is static and may be null, hence the check. obj carries false, matching
			// the state just stored.
			Message msg = new Message();
			msg.obj=false;
			UserCenterFragment.newMsgFlagHandler.sendMessage(msg);
		}
		
		list = new ArrayList<View>();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		//关注
		attent_view = (PullToRefreshListView)layoutInflater.inflate(R.layout.inflate_ptrf_listview, null);
		// Each proxy sets the label for one end of the list: the first for pulling from the start,
		// the second for pulling from the end.
		attent_view.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		attent_view.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		list.add(attent_view);
		List<UserMsg> attentDataList = new ArrayList<UserMsg>();
		// The adapter and the listener share the same list instance, so rows the listener adds
		// appear through the adapter.
		AttentNoticeAdapter attentAdpt = new AttentNoticeAdapter(this, 0,attentDataList);
		AttentNoticeListener attentltr = new AttentNoticeListener(SystemNoticeIndexActivity.this,attent_view,attentAdpt,attentDataList);
		attent_view.setOnRefreshListener(attentltr);
		// Starts the first load right away, so every tab fetches data even if it is never opened.
		// The other two tabs repeat this call with the same arguments.
		attentltr.asyncRequest(true, 1, 10);
		// This one listener handles both refreshes and row taps for the tab.
		attent_view.setOnItemClickListener(attentltr);
		
		//评论
		evaluate_view = (PullToRefreshListView)layoutInflater.inflate(R.layout.inflate_ptrf_listview, null);
		evaluate_view.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		evaluate_view.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		list.add(evaluate_view);
		List<UserMsg> evaluateDataList = new ArrayList<UserMsg>();
		EvaluateNoticeAdapter evalAdpt = new EvaluateNoticeAdapter(this, 0,evaluateDataList);
		EvaluateNoticeListener evaluateltr = new EvaluateNoticeListener(SystemNoticeIndexActivity.this,evaluate_view,evalAdpt,evaluateDataList);
		evaluate_view.setOnRefreshListener(evaluateltr);
		evaluateltr.asyncRequest(true, 1, 10);
		evaluate_view.setOnItemClickListener(evaluateltr);
		
		//喜欢
		praise_view = (PullToRefreshListView)layoutInflater.inflate(R.layout.inflate_ptrf_listview, null);
		praise_view.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		praise_view.getLoadingLayoutProxy(false, true).setPullLabel("上提刷新");
		list.add(praise_view);
		List<UserMsg> praiseDataList = new ArrayList<UserMsg>();
		PraiseNoticeAdapter praiseAdpt = new PraiseNoticeAdapter(this, 0,praiseDataList);
		PraiseNoticeListener praiseltr = new PraiseNoticeListener(SystemNoticeIndexActivity.this,praise_view,praiseAdpt,praiseDataList);
		praise_view.setOnRefreshListener(praiseltr);
		praiseltr.asyncRequest(true, 1, 10);
		praise_view.setOnItemClickListener(praiseltr);
		
		// The pager shows the views in list order, so the add order above fixes which page each
		// tab button opens.
		pageAdapter = new SystemNoticeIndexPagerAdapter(list);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// tab button ids are consecutive, starting at firstTabBtnId
		if (viewPager.getCurrentItem() != checkedId % firstTabBtnId) {
			animGlideBlock();
			
			viewPager.setCurrentItem(checkedId % firstTabBtnId, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int pageIndex) {
		// Page i maps back to button firstTabBtnId + i. The guard skips re-checking a button that
		// is already checked.
		if(radioGroup.getCheckedRadioButtonId() != firstTabBtnId + pageIndex)
			radioGroup.check(firstTabBtnId + pageIndex);
	}
	
	/**
	 * 滑块移动
	 */
	private void animGlideBlock() {
		// Slides the block from the last stored offset to the checked button's X over 200 ms.
		// fillAfter keeps it drawn at the end, and saving that X makes it the start of the next
		// slide.
		View view = findViewById(radioGroup.getCheckedRadioButtonId());
		TranslateAnimation anim = new TranslateAnimation(glideBlockX,
				view.getX(), 0, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		glideBlock.startAnimation(anim);
		glideBlockX = view.getX();
	}
}
