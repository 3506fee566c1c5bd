/*
 * Shows one interest group's topics under two tabs, new and hot. Each tab is a fragment declared
 * in the layout, and the tabs are switched by hiding both and showing the one at pageIndex. The
 * group id and name arrive as "group_id" and "group_name" intent extras. They set the title bar
 * label and are passed on to PostTopicActivity when a logged-in user taps the title bar's custom
 * button; otherwise goLogin runs instead. showProgress and closeProgress share one progress
 * dialog, which initView creates.
 */
package com.evdatra.centaurus.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evdatra.centaurus.R;
import com.evdatra.centaurus.activity.BaseActivity;
import com.evdatra.centaurus.fragment.ParsecProgressDialog;
import com.evdatra.centaurus.fragment.TitleBarFragment;
import com.evdatra.centaurus.util.FontUtils;

public class InterestGroupDetailActivity extends BaseActivity {
    @ViewInject(R.id.bestNewTopicTabButton)
    private LinearLayout bestNewTopicTabButton;
    @ViewInject(R.id.bestNewTopicTabLabel)
    private TextView bestNewTopicTabLabel;
    @ViewInject(R.id.bestNewTopicTabLine)
    private LinearLayout bestNewTopicTabLine;
    @ViewInject(R.id.bestHotTopicTabButton)
    private LinearLayout bestHotTopicTabButton;
    @ViewInject(R.id.bestHotTopicTabLabel)
    private TextView bestHotTopicTabLabel;
    @ViewInject(R.id.bestHotTopicTabLine)
    private LinearLayout bestHotTopicTabLine;
    @ViewInject(R.id.contentView)
    private FrameLayout      contentView;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager     fragmentManager;
    /**
     * Index 0 holds the new-topic fragment and index 1 the hot-topic fragment, so pageIndex must
     * stay 0 or 1 for switchView to index it.
     */
    private Fragment []      mFragments; 
    private int pageIndex = 0;
    private int groupID;
    private String groupName;
    private TitleBarFragment titleBarFragment;
    
    private ParsecProgressDialog parsecProgressDialog;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle =getIntent().getExtras();
        // Only a bundle holding group_id supplies the group. group_name is read from the same
        // bundle and is null if it was not put there.
        if(bundle!=null && bundle.containsKey("group_id")){
            groupID = bundle.getInt("group_id");
            groupName = bundle.getString("group_name");
        } else {
            finish();
        }
        setContentView(R.layout.activity_interest_group_detail);
        // Fills the @ViewInject fields and binds tabClick through @OnClick. It must follow
        // setContentView and precede initView and initDataView, which both touch the injected tab
        // views.
        ViewUtils.inject(this);
        FontUtils.setFont(getWindow().getDecorView());
        
        initView();
        initDataView();
    }

    private void initView() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        mFragments = new Fragment[2]; 
        parsecProgressDialog  = new ParsecProgressDialog(InterestGroupDetailActivity.this);
        
        // The title bar is a fragment declared in the layout, so it is looked up rather than
        // added, and groupName becomes its label.
        titleBarFragment = (TitleBarFragment)getSupportFragmentManager().findFragmentById(R.id.title_bar_fragment);
        titleBarFragment.setTitleLabel(groupName);
        
        // Both topic fragments also come from the layout, so switchView only hides and shows them
        // and never adds or replaces them.
        mFragments[0] = fragmentManager.findFragmentById(R.id.newTopicFragment);
        mFragments[1] = fragmentManager.findFragmentById(R.id.hotTopicFragment);
        
        // 投稿按钮
        titleBarFragment.showCustomButton();
        titleBarFragment.setCustomBtnIcon(R.drawable.post_topic);
        titleBarFragment.getCustomButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post screen receives the same group_id and group_name extras that this
                // activity was started with.
                if (isLogin()) {
                    Intent intent = new Intent(InterestGroupDetailActivity.this,PostTopicActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("group_id",groupID);
                    bundle.putString("group_name",groupName);
                    intent.putExtras(bundle);
                    InterestGroupDetailActivity.this.startActivity(intent);
                } else {
                    goLogin(InterestGroupDetailActivity.this, null);
                }
            }
        });
    }

    private void initDataView() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1.0f;
        // The detail screen opens on the hot tab (index 1), overriding the field's initial 0.
        pageIndex = 1;

        chgTabStyle();
        switchView();
    }
    
    // 高亮当前标签
    private void chgTabStyle(){
        // Greying both tabs and hiding both underlines first means only the selected tab ends pink
        // with a visible line. A pageIndex outside 0..1 leaves both grey.
        clearTabStyle();
        switch(pageIndex) {
        case 0:
            bestNewTopicTabLabel.setTextColor(getResources().getColor(R.color.pink));
            bestNewTopicTabLine.setVisibility(View.VISIBLE);
            break;
        case 1:
            bestHotTopicTabLabel.setTextColor(getResources().getColor(R.color.pink));
            bestHotTopicTabLine.setVisibility(View.VISIBLE);
            break;
        default:
                
        }
        
    }
    // 重置所有标签样式
    private void clearTabStyle(){
        bestNewTopicTabLabel.setTextColor(getResources().getColor(R.color.gray));
        bestNewTopicTabLine.setVisibility(View.INVISIBLE);
        
        bestHotTopicTabLabel.setTextColor(getResources().getColor(R.color.gray));
        bestHotTopicTabLine.setVisibility(View.INVISIBLE);
    }

    @OnClick({ R.id.bestNewTopicTabButton, R.id.bestHotTopicTabButton })
    public void tabClick(View v) {
        // Any other id leaves pageIndex unchanged, and the styling and display below are reapplied
        // as they were.
        switch (v.getId()) {
        case R.id.bestNewTopicTabButton:
            pageIndex = 0;
            break;
        case R.id.bestHotTopicTabButton:
            pageIndex = 1;
            break;
        default:
        }
        chgTabStyle();
        switchView();
    }
    
    // 切换显示的页面
    private void switchView(){
        // Each switch builds a new transaction that hides both fragments and shows the selected
        // one in a single commit. For example, pageIndex 0 leaves the new-topic fragment visible
        // and the hot one hidden.
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]); 
        fragmentTransaction.show(mFragments[pageIndex]).commit();
    }

    /**
     * Both progress methods use the dialog created in initView, so they only work after onCreate
     * has run.
     */
    public void closeProgress() {
        parsecProgressDialog.dismiss();
    }

    public void showProgress() {
        parsecProgressDialog.show();
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }
}
