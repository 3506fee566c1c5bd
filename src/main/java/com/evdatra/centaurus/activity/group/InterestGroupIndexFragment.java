/*
 * Builds the interest-group home screen with three tabs: all groups, groups the user follows, and
 * hot topics. Each tab is a child fragment declared in this fragment's layout, switched by hiding
 * all three and showing the one at pageIndex. Logged-in users start on the followed-groups tab and
 * others on all groups. Choosing the followed tab while logged out calls goLogin with
 * "to_my_focus_group" and keeps the current tab. The title bar's custom button opens
 * PostTopicActivity with no group extras, or the login flow. switchMyFocusGroupTab and
 * switchAllGroupTab let outside code select a tab by simulating a click.
 */
package com.evdatra.centaurus.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseFragment;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

public class InterestGroupIndexFragment extends BaseFragment {
    @ViewInject(R.id.allGroupTabButton)
    private LinearLayout allGroupTabButton;
    @ViewInject(R.id.allGroupTabLabel)
    private TextView allGroupTabLabel;
    @ViewInject(R.id.allGroupTabLine)
    private LinearLayout allGroupTabLine;
    @ViewInject(R.id.myFocusGroupTabButton)
    private LinearLayout myFocusGroupTabButton;
    @ViewInject(R.id.myFocusGroupTabLabel)
    private TextView myFocusGroupTabLabel;
    @ViewInject(R.id.myFocusGroupTabLine)
    private LinearLayout myFocusGroupTabLine;
    @ViewInject(R.id.hotTopicTabButton)
    private LinearLayout hotTopicTabButton;
    @ViewInject(R.id.hotTopicTabLabel)
    private TextView hotTopicTabLabel;
    @ViewInject(R.id.hotTopicTabLine)
    private LinearLayout hotTopicTabLine;
    @ViewInject(R.id.contentView)
    private FrameLayout      contentView;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager     fragmentManager;
    /**
     * Set in onAttach, which runs before onCreateView, so the click handlers built there can rely
     * on it.
     */
    private Context mContext;
    /**
     * Indexes 0, 1 and 2 map to all groups, followed groups and hot topics, in the same order as
     * the cases in chgTabStyle and tabClick.
     */
    private Fragment []      mFragments; 
    private int pageIndex = 0;
    private TitleBarFragment titleBarFragment;
    private AllGroupFragment allGroupFragment;
    private MyFocusGroupFragment myFocusGroupFragment;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_interest_group_index, container, false);
        // Injecting against the inflated root binds the @ViewInject fields and the @OnClick
        // tabClick. It must happen before initView reads those views.
        ViewUtils.inject(this,v);
        FontUtils.setFont(v);
        // The child manager is used because the title bar and the three tab fragments are nested
        // inside this fragment's own layout.
        fragmentManager = getChildFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
                
        initView();
        handler();
        initDataView();
        
        return v;
    }

    private void initView() {
        titleBarFragment = (TitleBarFragment)fragmentManager.findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.showBackButton(false);
        titleBarFragment.setTitleLabel("兴趣小组");
        
        // 投稿按钮
        titleBarFragment.showCustomButton();
        titleBarFragment.setCustomBtnIcon(R.drawable.post_topic);
        titleBarFragment.getCustomButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin()) {
                    Intent intent = new Intent(mContext,PostTopicActivity.class);
                    startActivity(intent);    
                } else {
                    goLogin(mContext,null);    
                }
            }
        });
        
        mFragments = new Fragment[3]; 
        mFragments[0] = fragmentManager.findFragmentById(R.id.allGroupFragment);
        // The casts require the layout to declare an AllGroupFragment and a MyFocusGroupFragment
        // at these ids; any other fragment type there throws ClassCastException.
        allGroupFragment = (AllGroupFragment)mFragments[0];
        mFragments[1] = fragmentManager.findFragmentById(R.id.myFocusGroupFragment);
        myFocusGroupFragment = (MyFocusGroupFragment)mFragments[1];
        mFragments[2] = fragmentManager.findFragmentById(R.id.hotTopicFragment);
    }

    private void initDataView() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1.0f;
        // The start tab depends on login. A logged-in user gets pageIndex 1 (followed groups);
        // anyone else gets 0 (all groups).
        if (isLogin()) {
            pageIndex = 1;
            chgTabStyle();
            switchView();
        } else {
            pageIndex = 0;
            chgTabStyle();
            switchView();
        }
    }

    private void handler() {

    }
    
    // 高亮当前标签
    private void chgTabStyle(){
        clearTabStyle();
        switch(pageIndex) {
        case 0:
            allGroupTabLabel.setTextColor(getResources().getColor(R.color.pink));
            allGroupTabLine.setVisibility(View.VISIBLE);
            break;
        case 1:
            myFocusGroupTabLabel.setTextColor(getResources().getColor(R.color.pink));
            myFocusGroupTabLine.setVisibility(View.VISIBLE);
            break;
        case 2:
            hotTopicTabLabel.setTextColor(getResources().getColor(R.color.pink));
            hotTopicTabLine.setVisibility(View.VISIBLE);
            break;
        default:
                
        }
    }
    // 重置所有标签样式
    private void clearTabStyle(){
        allGroupTabLabel.setTextColor(getResources().getColor(R.color.gray));
        allGroupTabLine.setVisibility(View.INVISIBLE);
        
        myFocusGroupTabLabel.setTextColor(getResources().getColor(R.color.gray));
        myFocusGroupTabLine.setVisibility(View.INVISIBLE);
        
        hotTopicTabLabel.setTextColor(getResources().getColor(R.color.gray));
        hotTopicTabLine.setVisibility(View.INVISIBLE);
    }

    @OnClick({ R.id.allGroupTabButton, R.id.myFocusGroupTabButton, R.id.hotTopicTabButton })
    public void tabClick(View v) {
        switch (v.getId()) {
        case R.id.allGroupTabButton:
            pageIndex = 0;
            break;
        case R.id.myFocusGroupTabButton:
            // When logged out, pageIndex keeps its previous value, so the calls below redraw the
            // tab that was already selected. goLogin receives "to_my_focus_group" as its second
            // argument.
            if (isLogin()) {
                pageIndex = 1;
            } else {
                goLogin(mContext, "to_my_focus_group");    
            }
            break;
        case R.id.hotTopicTabButton:
            pageIndex = 2;
            break;
        default:
        }
        chgTabStyle();
        switchView();
    }
    
    // 切换显示的页面
    private void switchView(){
        // All three are hidden before one is shown. For example, pageIndex 2 leaves only the
        // hot-topic fragment visible.
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2]); 
        fragmentTransaction.show(mFragments[pageIndex]).commit();
    }
    
    
    /**
     * performClick goes through tabClick, so the login check applies. refreshData then reloads the
     * list, or shows a login prompt when logged out.
     */
    public void switchMyFocusGroupTab(){    	
    	myFocusGroupTabButton.performClick();    	
    	myFocusGroupFragment.refreshData();
    }
    
    /**
     * Selecting tab 0 needs no login, so this always ends on the all-groups fragment.
     */
    public void switchAllGroupTab(){    	
    	allGroupTabButton.performClick();    	
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

}
