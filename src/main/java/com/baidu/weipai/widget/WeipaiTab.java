/*
 * Bottom tab bar with five tabs, indexed HOME 0 to SETTING 4, drawn over an indicator image that
 * startAnimation slides sideways. onClick maps view ids to indices. onTabClick then swaps the
 * selected and plain icons through switchDrawable, records the previous tab for backOldSelect and
 * sends the new index as an empty message to the handler from setHandler. onTabChange and
 * selectTab update the icons and the current tab without sending a message, and selectTab leaves
 * the previous tab unchanged. Each tab's width is the screen width divided by five. The shared
 * static sTabHeight is set from a dimension first and then on each measure pass.
 */
package com.baidu.weipai.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.weipai.R;

import java.util.ArrayList;
import java.util.List;

public class WeipaiTab extends FrameLayout implements View.OnClickListener {
    private static final String TAG = WeipaiTab.class.getSimpleName();

    private static final boolean debug = true;
    
    public static final int HOME    = 0;
    public static final int DYNC    = 1;
    public static final int TAKE    = 2;
    public static final int MY      = 3;
    public static final int SETTING = 4;
    
    private View mTabView;
    /**
     * Must match the number of tabs, since it divides the screen width into slot widths.
     */
    private static final int TabCount = 5;
    
    private View mHome;
    private ImageView mHomeImg;
    private View mDync;
    private ImageView mDyncImg;
    private View mTake;
    private ImageView mTakeImg;
    private View mMy;
    private ImageView mMyImg;
    private View mSetting;
    private ImageView mSettingImg;
    
    /**
     * Static, so every instance shares one value, and the last bar measured sets it.
     */
    public static int sTabHeight;
    private int mTabWidth;
    /**
     * mTabCur is the selected index. mTabOld holds the tab before the last onTabClick or
     * onTabChange and is used by backOldSelect.
     */
    private int mTabCur = HOME;
    private int mTabOld = HOME;
    
    private List<ImageView> mImageViews;
    
    private ImageView mImageview;
    private Handler mHandler;
    
    public WeipaiTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTabWidth = context.getResources().getDisplayMetrics().widthPixels/TabCount;
        sTabHeight = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);
        // Added before the inflated bar, so it is drawn beneath the tab views and sized to one
        // slot.
        mImageview = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mTabWidth, sTabHeight);
        mImageview.setLayoutParams(lp);
        addView(mImageview);
        /*tab*/
        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout and returns this view, so mTabView is
        // the tab bar itself.
        mTabView = layoutInflater.inflate(R.layout.home_bottom_bar, this);
        initView();
    }

    private void initView() {
        mHome = mTabView.findViewById(R.id.home);
        mHomeImg = (ImageView)mTabView.findViewById(R.id.homeimg);
        
        mDync = mTabView.findViewById(R.id.dynamic);
        mDyncImg = (ImageView)mTabView.findViewById(R.id.dynamicimg);
        
        mTake = mTabView.findViewById(R.id.takephoto);
        mTakeImg = (ImageView)mTabView.findViewById(R.id.takephotoimg);
        
        mMy = mTabView.findViewById(R.id.myboard);
        mMyImg = (ImageView)mTabView.findViewById(R.id.myboardimg);
        
        mSetting = mTabView.findViewById(R.id.setting);
        mSettingImg = (ImageView)mTabView.findViewById(R.id.settingimg);
        
        mHome.setOnClickListener(this);
        mDync.setOnClickListener(this);
        mTake.setOnClickListener(this);
        mMy.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        
        mImageViews = new ArrayList<ImageView>();
        mImageViews.add(mHomeImg);
        mImageViews.add(mDyncImg);
        mImageViews.add(mSettingImg);
        mImageViews.add(mMyImg);
        mImageViews.add(mTakeImg);
    }
    
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    
    /**
     * Slides from the current tab's slot to the target slot in absolute pixels. On a 1080 px wide
     * screen each slot is 216 px, so going from tab 1 to tab 3 moves the image from x 216 to 648.
     * mTabCur is not changed here, so call this before the selection methods update it if the
     * slide should start at the old tab.
     */
    public void startAnimation(int taget){
        /* TranslateAnimation(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue)
         * fromXValue, toXValue：X轴上的开始位置，结束位置
         * fromYValue, toYValue：Y轴上的开始位置，结束位置*/
        
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, mTabCur*mTabWidth,//x轴开始坐标  
                Animation.ABSOLUTE, mTabWidth*taget,//x轴结束坐标  
                Animation.RELATIVE_TO_SELF, 0.0f,//y轴开始坐标  
                Animation.RELATIVE_TO_SELF, 0.0f//y轴结束坐标  
                );
        translateAnimation.setDuration(200);//设置动画持续时间  
        // Without fill-after, the image would jump back to its start once the 200 ms run ends.
        translateAnimation.setFillAfter(true);//动画结束后保持动画的最后状态  
        mImageview.startAnimation(translateAnimation);//开始动画
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records the height from the parent's measure spec, replacing the dimension value set in
        // the constructor.
        sTabHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    private void sendMessage(int what){
        // Without a handler, clicks still change the selection but nothing is notified.
        if(mHandler!=null){
            mHandler.sendEmptyMessage(what);
        }
    }
    
    public void selectTab(int tabNum){
        switchDrawable(mTabCur, tabNum);
        mTabCur = tabNum;
    }
    
    public void backOldSelect(){
        // Returns to the tab saved before the last change. mTabOld itself is not updated, so
        // calling this twice in a row leaves the same tab selected.
        switchDrawable(mTabCur,mTabOld);
        mTabCur = mTabOld;          
    }
    
    public void switchDrawable(int tabdisplay,int tabselect){
        // Equal indices do nothing, so reselecting the current tab keeps its icon. Indices outside
        // 0 to 4 match no case and leave the icons unchanged.
        if(tabdisplay!=tabselect){
            switch (tabselect) {
                case WeipaiTab.HOME:
                    mHomeImg.setImageResource(R.drawable.home_sel);
                    setSelectBackground(mHome);
                    break;
                case WeipaiTab.DYNC:
                    mDyncImg.setImageResource(R.drawable.dync_sel);
                    setSelectBackground(mDync);
                    break;
                case WeipaiTab.TAKE:
                    mTakeImg.setImageResource(R.drawable.take_sel);  
                    setSelectBackground(mSetting);
                    break;
                case WeipaiTab.MY:
                    mMyImg.setImageResource(R.drawable.my_sel);
                    setSelectBackground(mTake);
                    break;
                case WeipaiTab.SETTING:
                    mSettingImg.setImageResource(R.drawable.setting_sel);
                    setSelectBackground(mMy);
                    break;
            }
            
            // The previous tab's icon is reset after the new tab's icon is set, using the same
            // index constants.
            switch (tabdisplay) {
                case WeipaiTab.HOME:
                    mHomeImg.setImageResource(R.drawable.home);
                    setUnSelectBackground(mHome);
                    break;
                case WeipaiTab.DYNC:
                    mDyncImg.setImageResource(R.drawable.dync);
                    setUnSelectBackground(mDync);
                    break;
                case WeipaiTab.TAKE:
                    mTakeImg.setImageResource(R.drawable.take);
                    setUnSelectBackground(mSetting);
                    break;
                case WeipaiTab.MY:
                    mMyImg.setImageResource(R.drawable.my);
                    setUnSelectBackground(mTake);
                    break;
                case WeipaiTab.SETTING:
                    mSettingImg.setImageResource(R.drawable.setting);
                    setUnSelectBackground(mMy);
                    break;
            }
        }
    }
    private void setSelectBackground(View aView) {
    }
    
    private void setUnSelectBackground(View aView) {
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                onTabClick(HOME);
                break;
            case R.id.dynamic:
                onTabClick(DYNC);
                break;
            case R.id.takephoto:
                onTabClick(TAKE);
                break;
            case R.id.myboard:
                onTabClick(MY);
                break;
            case R.id.setting:
                onTabClick(SETTING);
                break;
        }
    }
    
    public void onTabClick(int tabNum){
        // Icons are switched before mTabCur changes, because switchDrawable needs the old index to
        // reset its icon.
        switchDrawable(mTabCur, tabNum);
        mTabOld = mTabCur;
        mTabCur = tabNum;  
        // The message's what is the new tab index, and it is sent even when the same tab is
        // clicked again.
        sendMessage(mTabCur);
    }
    
    public void onTabChange(int tabNum){
        switchDrawable(mTabCur, tabNum);
        mTabOld = mTabCur;
        mTabCur = tabNum;  
    }

    public int getCurrentTab(){
        return mTabCur;
    }
}
