/*
 * Shows a set of images full screen in a swipeable pager so the user can page through them and
 * tick or untick each one, with a header carrying a back button, a check toggle and a "current /
 * total" title, and a footer with a complete button showing how many are selected. The host
 * activity acts as the delegate: it supplies the selected list and, outside preview mode, the full
 * image list, and it receives the selection on back or complete. The arguments are read in
 * onCreate after onAttach has stored the delegate, and the views are built in onCreateView.
 * Ticking and unticking add to or remove from the delegate's selected list directly. A single tap
 * on a photo slides the header and footer out or back in.
 */
package com.oblarel.life;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.gallery.Image;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.photodraweeview.OnViewTapListener;
import com.oblarel.view.customview.photodraweeview.PhotoDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class LifeImgePagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, OnViewTapListener {

    // view

    private ViewPager viewPager;

    /**
     * Holds the images shown by the pager; it is refilled from images in setupPager.
     */
    private LifeImagePagerAdapter pagerAdapter;

    private RelativeLayout headerLayout;

    private RelativeLayout footerLayout;

    private View backView;

    private TextView titleView;

    private ImageView checkView;

    private Button completeButton;

    private LinearLayout completeLayout;

    // extras

    /**
     * 是否用于预览额已选的照片
     */
    private boolean forPreview;

    /**
     * 是否猎人
     */
    private boolean isHunter;

    /**
     * 单次选择的总张数
     */
    private int totalSize;

    /**
     * 当前展示图片位置
     */
    private int currentPosition;

    /**
     * In preview mode this is the same list object as selectedImages; otherwise it is the
     * delegate's full list.
     */
    private List<Image> images;

    // selected images
    private List<Image> selectedImages;

    private OnLifeImagePagerDelegate delegate;

    /**
     * Must be implemented by the host activity; onAttach only keeps the activity as delegate when
     * it implements this interface.
     */
    public interface OnLifeImagePagerDelegate {

        void onPagerBackPressed(List<Image> selectedImages);

        void onFinish(List<Image> selectedImages);

        List<Image> getSelectedImages();

        List<Image> getAllImages();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnLifeImagePagerDelegate) {
            delegate = (OnLifeImagePagerDelegate) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // Missing keys fall back to false or 0; newPreviewInstance never sets the total size or
        // position, so preview starts at page 0 with totalSize 0, which is harmless because the
        // limit check is skipped in preview.
        forPreview = arguments.getBoolean("key_for_preview", false);
        isHunter = arguments.getBoolean("key_is_hunter", false);
        totalSize = arguments.getInt("key_total_size", 0);
        currentPosition = arguments.getInt("key_current_position", 0);
        if (delegate != null) {
            selectedImages = delegate.getSelectedImages();
            // Preview pages only through the already chosen images; normal mode pages through
            // every image the delegate offers.
            if (forPreview) {
                images = selectedImages;
            } else {
                images = delegate.getAllImages();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_image_pager, container, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View contentView) {
        headerLayout = (RelativeLayout) contentView.findViewById(R.id.lay_image_header);
        backView = contentView.findViewById(R.id.iv_image_back);
        backView.setOnClickListener(this);
        checkView = (ImageView) contentView.findViewById(R.id.iv_image_check);
        // Hunter mode only swaps the check drawable; the toggle logic is the same.
        if (isHunter) {
            checkView.setImageResource(R.drawable.hunter_preview_check_selector);
        }
        checkView.setOnClickListener(this);
        titleView = (TextView) contentView.findViewById(R.id.tv_image_title);

        footerLayout = (RelativeLayout) contentView.findViewById(R.id.lay_image_footer);
        completeButton = (Button) contentView.findViewById(R.id.btn_hunter_complete);
        completeLayout = (LinearLayout) contentView.findViewById(R.id.ll_complete);
        completeLayout.setOnClickListener(this);
        viewPager = (ViewPager) contentView.findViewById(R.id.vp_image_pager);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new LifeImagePagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        setupPager();
    }

    /**
     * Loads the images, jumps to the start page, then fills the header title and the complete
     * count for that page.
     */
    private void setupPager() {
        pagerAdapter.clear();
        pagerAdapter.addAll(images);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        // Posted so the lookup runs after the pager has built its pages; a page view is found by
        // an id equal to its position, and only a PhotoDraweeView gets the tap listener.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                View view = viewPager.findViewById(currentPosition);
                if (view instanceof PhotoDraweeView) {
                    ((PhotoDraweeView) view).setOnViewTapListener(LifeImgePagerFragment.this);
                }
            }
        });
        updateCompleteCount();
        updatePageInfo(currentPosition);
    }

    /**
     * 更新照片页面基本信息
     */
    private void updatePageInfo(int position) {
        Image image = pagerAdapter.getImage(position);
        checkView.setSelected(selectedImages.contains(image));
        checkView.setTag(image);
        titleView.setText((position + 1) + " / " + pagerAdapter.getCount());
    }

    /**
     * 更新完成选择按钮中已选个数
     */
    private void updateCompleteCount() {
        int size = selectedImages.size();
        if (size == 0) {
            completeButton.setText("0");
        } else {
            completeButton.setText(size + "");
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.iv_image_back: {
                // Back and complete both hand the live selected list to the delegate and leave the
                // choice of what happens next to it.
                delegate.onPagerBackPressed(selectedImages);
            } break;
            case R.id.iv_image_check: {
                // The toggle's new state is the opposite of its current selected state.
                boolean isChecked = !v.isSelected();
                // Only a new tick outside preview is limited: with totalSize 9 and 9 already
                // selected, a tenth tick shows the limit toast and returns before the toggle or
                // the list changes; unticking is never blocked.
                if (isChecked && !forPreview && selectedImages.size() >= totalSize) {
                    Utility.showToastText(getActivity(), getString(R.string.life_max_num_alert, totalSize));
                    return;
                }
                v.setSelected(isChecked);
                // The tag was set by updatePageInfo for the page on screen.
                Image image = (Image) v.getTag();
                if (isChecked) {
                    selectedImages.add(image);
                } else {
                    selectedImages.remove(image);
                }
                updateCompleteCount();
            } break;
            case R.id.ll_complete: {
                delegate.onFinish(selectedImages);
            } break;
            default:
                break;
        }
    }


    @Override
    public void onViewTap(View view, float x, float y) {
        if (getActivity() != null) {
            if (headerLayout.isShown()) {
                headerLayout.clearAnimation();
                headerLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_titlebar_top_out));
                headerLayout.setVisibility(View.GONE);
            } else {
                headerLayout.clearAnimation();
                headerLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_titlebar_top_in));
                headerLayout.setVisibility(View.VISIBLE);
            }
            if (footerLayout.isShown()) {
                footerLayout.clearAnimation();
                footerLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_titlebar_bottom_out));
                footerLayout.setVisibility(View.GONE);
            } else {
                footerLayout.clearAnimation();
                footerLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_titlebar_bottom_in));
                footerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updatePageInfo(position);
        View view = viewPager.findViewById(position);
        if (view instanceof PhotoDraweeView) {
            ((PhotoDraweeView) view).setOnViewTapListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 返回预览以选列表
     */
    public static LifeImgePagerFragment newPreviewInstance(boolean isHunter) {
        LifeImgePagerFragment fragment = new LifeImgePagerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_for_preview", true);
        bundle.putBoolean("key_is_hunter", isHunter);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 返回当前列表
     *
     * @param currentPosition 当前位置
     * @param totalSize       选择总张数
     */
    public static LifeImgePagerFragment newInstance(int currentPosition, int totalSize, boolean isHunter) {
        LifeImgePagerFragment fragment = new LifeImgePagerFragment();
        Bundle args = new Bundle();
        args.putInt("key_current_position", currentPosition);
        args.putInt("key_total_size", totalSize);
        args.putBoolean("key_for_preview", false);
        args.putBoolean("key_is_hunter", isHunter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the live selected list, not a copy.
     */
    public List<Image> getSelectedImages() {
        return selectedImages;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
