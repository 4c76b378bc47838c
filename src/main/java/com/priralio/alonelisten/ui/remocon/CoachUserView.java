/*
 * Shows a four-page tutorial overlay with a ViewPager of tutorial images, one text panel per page
 * and a row of page indicators. The constructor finds every child view, fills the pager through
 * the inner adapter, syncs the display to the first page and then attaches the layout. Each page
 * selection runs ChangePageImage, which shows the matching text panel, highlights the matching
 * indicator and relabels the two bottom buttons. On the last page the left button becomes a
 * checkbox. A shared touch listener darkens the button text on press. On release it advances a
 * page, toggles mAgainVisible, or passes the click to the listener given at construction, first
 * storing the preference if the box is checked.
 */
package com.priralio.alonelisten.ui.remocon;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priralio.alonelisten.R;
import com.priralio.alonelisten.manager.UserDataManager;
import com.priralio.alonelisten.ui.RemoconView;
import com.priralio.alonelisten.ui.component.NanumTextView;

import java.util.ArrayList;

public class CoachUserView extends RemoconView {
    private Context mContext = null;
    private OnClickListener mListener = null;

    /**
     * Text panels indexed by page position. Panel i is visible only while page i is current.
     */
    private ArrayList<LinearLayout> mDepthViewList = null;
    private ViewPager mViewPager = null;
    /**
     * Page indicators, one per page. ChangePageImage and the right-button handler both take its
     * size minus one as the last page index.
     */
    private ArrayList<ImageView> mImageViewList = null;

    private LinearLayout mBottomLeftBtn = null;
    private ImageView mLeftBtnImg = null;
    private NanumTextView mLeftBtnText = null;

    private RelativeLayout mBottomRightBtn = null;
    private NanumTextView mRightBtnText = null;

    /**
     * Checkbox state on the last page. ChangePageImage resets it to false whenever another page is
     * selected, so it can be true only while the last page is shown.
     */
    private boolean mAgainVisible = false;

    public CoachUserView(Context c, OnClickListener l) {
        super(c);

        mContext = c;
        mListener = l;

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, and added with addView only after all lookups and listeners
        // are set up.
        View inflateLayout = layoutInflater.inflate(R.layout.controller_coach, this, false);

        mDepthViewList = new ArrayList<LinearLayout>();
        mDepthViewList.add((LinearLayout)inflateLayout.findViewById(R.id.coach_text_depth1));
        mDepthViewList.add((LinearLayout)inflateLayout.findViewById(R.id.coach_text_depth2));
        mDepthViewList.add((LinearLayout)inflateLayout.findViewById(R.id.coach_text_depth3));
        mDepthViewList.add((LinearLayout)inflateLayout.findViewById(R.id.coach_text_depth4));

        mImageViewList = new ArrayList<ImageView>();
        mImageViewList.add((ImageView)inflateLayout.findViewById(R.id.coach_page_img_1));
        mImageViewList.add((ImageView)inflateLayout.findViewById(R.id.coach_page_img_2));
        mImageViewList.add((ImageView)inflateLayout.findViewById(R.id.coach_page_img_3));
        mImageViewList.add((ImageView)inflateLayout.findViewById(R.id.coach_page_img_4));

        mBottomLeftBtn = (LinearLayout) inflateLayout.findViewById(R.id.coach_left_btn);
        mBottomLeftBtn.setOnTouchListener(mBtnTouchListener);

        mLeftBtnImg = (ImageView) inflateLayout.findViewById(R.id.coach_check_img);
        // The checkbox image stays hidden until ChangePageImage reaches the last page.
        mLeftBtnImg.setVisibility(View.GONE);

        mLeftBtnText = (NanumTextView) inflateLayout.findViewById(R.id.coach_left_text);
        mLeftBtnText.setText(R.string.coach_text_close);

        mBottomRightBtn = (RelativeLayout) inflateLayout.findViewById(R.id.coach_right_btn);
        mBottomRightBtn.setOnTouchListener(mBtnTouchListener);

        mRightBtnText = (NanumTextView) inflateLayout.findViewById(R.id.coach_right_text);
        mRightBtnText.setText(R.string.coach_text_next);

        mViewPager = (ViewPager) inflateLayout.findViewById(R.id.CoachViewPager);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        ArrayList<Integer> mCoachPageList = new ArrayList<Integer>();
        mCoachPageList.add(R.mipmap.img_tutorial01);
        mCoachPageList.add(R.mipmap.img_tutorial02);
        mCoachPageList.add(R.mipmap.img_tutorial03);
        mCoachPageList.add(R.mipmap.img_tutorial04);
        // Four image resources, matching the four panels and four indicators. The index-based
        // loops in ChangePageImage rely on these counts being equal.
        CoachAdpater mCoachAdpater = new CoachAdpater(mContext, mCoachPageList);
        mViewPager.setAdapter(mCoachAdpater);

        // Brings the buttons, panels and indicators in line with the pager's current item before
        // any page change is reported.
        ChangePageImage(mViewPager.getCurrentItem());

        addView(inflateLayout);
    }

    /**
     * Only page selection matters here. The scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ChangePageImage(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class CoachAdpater extends PagerAdapter {
        private Context mContext = null;
        private ArrayList<Integer> mResourceList = null;

        public CoachAdpater(Context c, ArrayList<Integer> list) {
            mContext = c;
            mResourceList = list;
        }

        /**
         * Builds a full-size ImageView for the page, with the tutorial image as its background,
         * and adds it to the pager. The view itself is returned as the page key, so
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setBackgroundResource(mResourceList.get(position));
            container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            return view;
        }

        @Override
        public int getCount() {

            // A null list gives an empty pager instead of throwing.
            if(mResourceList == null) {
                return 0;
            }

            return mResourceList.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * For example, with four indicators size is 3. Page 3 shows the checkbox and the again and
     * start labels. Page 1 resets the checkbox to unchecked, shows panel 1 and selects indicator
     * 1.
     */
    private void ChangePageImage(int curPageIdx) {

        // This is the last page index, not the page count.
        int size = mImageViewList.size() - 1;

        if(curPageIdx == size) {
            mLeftBtnImg.setVisibility(View.VISIBLE);
            mLeftBtnText.setText(R.string.coach_text_again_visible);

            mRightBtnText.setText(R.string.coach_text_app_start);

        } else {
            // Leaving the last page clears the check, so returning to it always starts unchecked.
            mAgainVisible = false;
            mLeftBtnImg.setImageResource(R.mipmap.btn_checkbox_nor);
            mLeftBtnImg.setVisibility(View.GONE);
            mLeftBtnText.setText(R.string.coach_text_close);

            mRightBtnText.setText(R.string.coach_text_next);
        }

        if(mDepthViewList != null && mDepthViewList.size() > 0) {
            for(int i=0; i<mDepthViewList.size(); i++) {
                LinearLayout mView = mDepthViewList.get(i);

                if(i == curPageIdx) {
                    mView.setVisibility(View.VISIBLE);
                } else {
                    mView.setVisibility(View.GONE);
                }
            }
        }

        if(mImageViewList != null && mImageViewList.size() > 0) {
            for(int i=0; i<mImageViewList.size(); i++) {
                ImageView mView = mImageViewList.get(i);

                if(i == curPageIdx) {
                    mView.setImageResource(R.mipmap.icon_page_select);
                } else {
                    mView.setImageResource(R.mipmap.icon_page_nor);
                }
            }
        }
    }

    private OnClickListener mBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }

            if (mListener != null) {
                mListener.onClick(v);
            }
        }
    };

    /**
     * Handles both bottom buttons by view id. ACTION_DOWN on either button returns true, so the
     * view keeps receiving the gesture, including its ACTION_UP.
     */
    private OnTouchListener mBtnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.getId() == R.id.coach_left_btn) {
                    mLeftBtnText.setTextColor(Color.parseColor("#333333"));
                    return true;
                } else if (v.getId() == R.id.coach_right_btn) {
                    mRightBtnText.setTextColor(Color.parseColor("#333333"));
                    return true;
                }

            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                if(v.getId() == R.id.coach_left_btn) {
                    mLeftBtnText.setTextColor(Color.parseColor("#a1a2a2"));

                    // Before the last page the left button closes; on the last page it toggles the checkbox
                    if(mViewPager.getCurrentItem() < 3) {
                        // On pages 0 to 2, 3 being the last index of four pages, the release is
                        // passed to the owner's listener with the left button as the view.
                        if(mListener != null) {
                            mListener.onClick(v);
                        }
                    } else {

                        // The image is set from the old flag before it flips: an unchecked box
                        // shows the selected image and then becomes true.
                        if(mAgainVisible) {
                            mLeftBtnImg.setImageResource(R.mipmap.btn_checkbox_nor);
                        } else {
                            mLeftBtnImg.setImageResource(R.mipmap.btn_checkbox_select);
                        }

                        mAgainVisible = !mAgainVisible;
                    }

                } else if(v.getId() == R.id.coach_right_btn) {
                    mRightBtnText.setTextColor(Color.parseColor("#525252"));

                    // The right button always reads the pager's live position, so a swipe and a
                    // tap lead to the same result.
                    int curPageIdx = mViewPager.getCurrentItem();

                    // On the last page the right button finishes. A checked box stores
                    // PREF_COACH_VISIBLE as true, and then the owner's listener gets the click.
                    if(curPageIdx == mImageViewList.size()-1) {
                        if(mAgainVisible) {
                            UserDataManager.instance().putBoolean(UserDataManager.PREF_COACH_VISIBLE, true);
                        }

                        if(mListener != null) {
                            mListener.onClick(v);
                        }
                    } else {
                        // Otherwise the pager moves one page forward. setCurrentItem fires
                        // onPageSelected, which relabels the buttons for the new page.
                        ++curPageIdx;
                        mViewPager.setCurrentItem(curPageIdx);
                    }
                }
            }

            // Returned for every ACTION_UP, for other actions, and for an ACTION_DOWN on an id
            // that matches neither button.
            return false;
        }
    };

    /**
     * Lets the owner read the checkbox state. It is true only while the last page is shown and its
     * box is checked.
     */
    public boolean isAgainVisible() {
        return mAgainVisible;
    }
}
