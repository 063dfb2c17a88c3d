/*
 * Drives the photo-picking screen: it binds the layout's views, builds a three-column grid of
 * photo items and a drop-down list of picker entries, and forwards every click to the controller.
 * The constructor's order matters: views are bound first, the image fetcher is built before both
 * adapters take it, and setupViews runs last because it attaches the select adapter. The
 * controller pushes data and state back through the ILifeSelectUi methods, which update the two
 * adapters, the complete-button count, the preview toggle and the lazily inflated no-photo
 * message.
 */
package com.oblarel.life;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.gallery.ImageCache;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class LifeSelectUi implements View.OnClickListener, ILifeSelectUi {
    private View rootView;
    private Activity activity;
    private LifeSelectAdapter selectAdapter;
    private LifePopAdapter popAdapter;
    private ILifeSelectUiController controller;
    private ImageFetcher imageFetcher;
    //  ui
    private RelativeLayout titleBar;
    private RecyclerView photoList;
    private ListView popList;
    private ImageView backView;
    private TextView titleView;
    private RelativeLayout titleContainer;
    private ImageView titleIndicator;
    private Button completeButton;
    private TextView previewView;
    private ImageView takePhotoView;
    private ViewStub nullPhotoStub;
    private TextView noPhotoView;

    public LifeSelectUi(Activity activity, View rootView, ILifeSelectUiController controller) {
        this.activity = activity;
        this.rootView = rootView;
        this.controller = controller;
        bindViews();
        initImageFetcher();
        // Three columns; the span lookup below decides whether an item fills one of them or the
        // whole row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3);
        initSelectAdapter();
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int count;
                // Returns 0 while there is no data. Otherwise an item of type 0 takes one column
                // and anything else, including a null entry, spans all 3. For example, two image
                // items followed by a type-1 item lay out as two cells and then a full-width row.
                if (selectAdapter == null || selectAdapter.getData() == null || selectAdapter.getData().isEmpty()) {
                    count = 0;
                } else {
                    ILifeSelectItem item = selectAdapter.getData().get(position);
                    if (item == null) {
                        count = 3;
                    } else {
                        count = (item.getType() == 0 ? 1 : 3);
                    }
                }

                return count;
            }
        });
        photoList.setLayoutManager(gridLayoutManager);
        photoList.setItemAnimator(new DefaultItemAnimator());
        // Spaces image cells so all three columns keep equal width; see SpacesItemDecoration.
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration();
        photoList.addItemDecoration(spacesItemDecoration);
        setupViews();
    }

    private void bindViews() {
        photoList = (RecyclerView) rootView.findViewById(R.id.life_select_list);
        backView = (ImageView) rootView.findViewById(R.id.life_select_back);
        titleView = (TextView) rootView.findViewById(R.id.life_select_title);
        titleContainer = (RelativeLayout) rootView.findViewById(R.id.life_title_container);
        titleIndicator = (ImageView) rootView.findViewById(R.id.life_title_indicator);
        completeButton = (Button) rootView.findViewById(R.id.life_select_complete);
        previewView = (TextView) rootView.findViewById(R.id.life_preview);
        nullPhotoStub = (ViewStub) rootView.findViewById(R.id.null_photo_stub);
        noPhotoView = (TextView) rootView.findViewById(R.id.no_photo_layout);
        takePhotoView = (ImageView) rootView.findViewById(R.id.iv_take_photo);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.life_select_titlebar);
    }

    /**
     * Expects bindViews and initSelectAdapter to have run, since it attaches selectAdapter and
     * wires listeners onto the bound views.
     */
    public void setupViews() {
        photoList.setAdapter(selectAdapter);
        popList = (ListView) rootView.findViewById(R.id.life_pop_list);
        // The pop-up list shares the thumbnail fetcher and the controller with the grid adapter.
        popAdapter = new LifePopAdapter(activity, imageFetcher, controller);
        popList.setAdapter(popAdapter);
        backView.setOnClickListener(this);
        titleContainer.setOnClickListener(this);
        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Rebinds every visible cell once scrolling stops, so cells refresh after a fling
                // instead of during it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    selectAdapter.notifyDataSetChanged();
            }
        });
        completeButton.setOnClickListener(this);
        // The complete button starts with a count of 0; setCompleteCount updates it later.
        completeButton.setText(activity.getString(R.string.finish_num, 0));
        previewView.setOnClickListener(this);
        // Preview starts selected and unclickable, and refreshPreview enables it. hidePicker puts
        // it back in this state.
        previewView.setSelected(true);
        previewView.setClickable(false);
        takePhotoView.setOnClickListener(this);
    }

    private void initSelectAdapter() {
        selectAdapter = new LifeSelectAdapter(activity, imageFetcher, controller);
    }

    /**
     * Builds the thumbnail loader. Its memory cache may use 15% of the available memory, and each
     * thumbnail is decoded at a quarter of the screen width, e.g. 1080 px wide gives 270x270.
     */
    private void initImageFetcher() {
        Resources resources = activity.getResources();
        resources.getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "thumbs");
        cacheParams.setMemCacheSizePercent(0.15f);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int size = displayMetrics.widthPixels / 4;

        imageFetcher = new ImageFetcher(activity, size);
        imageFetcher.setLoadingImage(R.drawable.photo_placeholder);
        imageFetcher.initImageCache(size, size, cacheParams);
    }

    @Override
    public void initUi() {
        selectAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPickerListData(List<LifeSelectModel.Item> data) {
        popAdapter.setData(data);
        popAdapter.notifyDataSetChanged();
    }

    @Override
    public void addPickerListData(LifeSelectModel.Item item) {
        popAdapter.addData(item);
        popAdapter.notifyDataSetChanged();
    }

    @Override
    public List<LifeSelectModel.Item> getPickerListData() {
        // popAdapter is only null before setupViews has run, and callers then get null rather than
        // an empty list.
        return popAdapter == null ? null : popAdapter.getData();
    }

    @Override
    public void loadImages() {

    }

    @Override
    public void scrollToTop() {

    }

    /**
     * Slides the picker list in from the top and switches the title arrow icon; isMultiSelect
     * reports true while the list is visible.
     */
    @Override
    public void clearSelection() {
        popList.setVisibility(View.VISIBLE);
        titleIndicator.setImageResource(R.drawable.life_story_picker);
        Animation popInAnim = AnimationUtils.loadAnimation(activity, R.anim.pop_top_in);
        popList.startAnimation(popInAnim);
    }

    @Override
    public boolean isMultiSelect() {
        return popList.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finishSelect() {
        // Visibility is set to GONE before the exit animation starts, so the list is already out
        // of layout while it animates.
        popList.setVisibility(View.GONE);
        titleIndicator.setImageResource(R.drawable.life_story_picker_all);
        Animation popOutAnim = AnimationUtils.loadAnimation(activity, R.anim.pop_top_out);
        popList.startAnimation(popOutAnim);
    }

    @Override
    public void addSelectUiData(List<ILifeSelectItem> data) {
        // Null or empty input is ignored, so the grid never scrolls for nothing.
        if (data == null || data.isEmpty()) return;
        selectAdapter.addData(data);
        selectAdapter.notifyDataSetChanged();
        photoList.invalidate();
        // Jumps to the newest item at the end of the list.
        photoList.scrollToPosition(selectAdapter.getItemCount() - 1);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Each case forwards the click to one controller callback; clicks from any other view are
        // ignored.
        switch (v.getId()) {
            case R.id.life_select_back:
                controller.onBack();
                break;
            case R.id.life_title_container:
                controller.onTitleClick();
                break;
            case R.id.life_select_complete:
                controller.onComplete();
                break;
            case R.id.life_preview:
                controller.onPreview();
                break;
            case R.id.iv_take_photo:
                controller.onTakePhoto();
            default:
                break;
        }
    }

    @Override
    public void setSelectUiData(List<ILifeSelectItem> data) {
        selectAdapter.setData(data);
        selectAdapter.notifyDataSetChanged();
        photoList.scrollToPosition(selectAdapter.getItemCount() - 1);
    }

    @Override
    public void setItemSelected(boolean isSelected, int index) {
        ((LifeSelectItemImg) selectAdapter.getData().get(index)).setChecked(isSelected);
        selectAdapter.notifyItemChanged(index);
    }

    @Override
    public List<ILifeSelectItem> getSelectUiData() {
        return selectAdapter.getData();
    }

    @Override
    public void alertMaxNum(int maxNum) {
        Utility.showToastText(activity, activity.getString(R.string.life_max_num_alert, maxNum));
    }

    @Override
    public void setCompleteCount(int count) {
        completeButton.setText(activity.getString(R.string.finish_num, count));
    }

    @Override
    public void refreshPreview() {
        previewView.setClickable(true);
        previewView.setSelected(false);
    }

    @Override
    public void changeTitle(@Nullable String title) {
        // Null and empty titles both clear the text.
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);
    }

    @Override
    public void setNoPhotoLayoutVisablity(boolean visable) {
        // The no-photo view lives inside a ViewStub. If it was not found in bindViews, the stub is
        // inflated on first show and the view is looked up again. Hiding before it exists does
        // nothing.
        if (visable) {
            if (noPhotoView == null) {
                nullPhotoStub.inflate();
                noPhotoView = (TextView) rootView.findViewById(R.id.no_photo_layout);
            }
            noPhotoView.setVisibility(View.VISIBLE);
        } else {
            if (noPhotoView == null) {
                return;
            }
            noPhotoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPicker() {
        popAdapter.notifyDataSetChanged();
    }

    @Override
    public void hidePicker() {
        previewView.setSelected(true);
        previewView.setClickable(false);
    }

    @Override
    public View getPickerView() {
        // The title bar is what callers get as the picker's view.
        return titleBar;
    }

    /**
     * Gives image cells horizontal gaps that add up to the same total in each column. cutPadding
     * is a third of a 6 dp budget. The left column gives all of it to its right side, the middle
     * splits it in halves, and the right column gives it to its left side, so each column loses
     * one cutPadding. If the budget comes out as 18 px, cutPadding is 6, giving offsets of 0/6,
     * 3/3 and 6/0.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        int imagePadding = Utility.dipToPx(activity, 3.0F);
        int cutPadding;

        public SpacesItemDecoration() {
            int totalPadding = Utility.dipToPx(activity, 6.0F);
            // Integer division, so a budget that is not a multiple of 3 drops the remainder.
            cutPadding = totalPadding / 3;
            Logger.debug("padding", "totalPadding = " + totalPadding + " , cutPadding = " + cutPadding + " , image padding = " + imagePadding);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Looks the item up by adapter position in the same list the span lookup reads.
            ILifeSelectItem item = selectAdapter.getData().get(parent.getChildAdapterPosition(view));
            // Only image items (type 0) get offsets; full-width rows are left untouched.
            if (item.getType() == 0) {
                switch (((LifeSelectItemImg) item).getSpaceType()) {
                    case 0:
                        outRect.left = 0;
                        outRect.right = cutPadding;
                        // Half of imagePadding at top and bottom, so two stacked rows end up
                        // imagePadding apart.
                        outRect.bottom = imagePadding / 2;
                        outRect.top = imagePadding / 2;
                        break;
                    case 1:
                        outRect.left = cutPadding / 2;
                        outRect.right = cutPadding / 2;
                        outRect.bottom = imagePadding / 2;
                        outRect.top = imagePadding / 2;
                        break;
                    case 2:
                        outRect.left = cutPadding;
                        outRect.right = 0;
                        outRect.bottom = imagePadding / 2;
                        outRect.top = imagePadding / 2;
                        break;
                }
            }
        }
    }
}
