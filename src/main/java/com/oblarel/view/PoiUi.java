/*
 * Owns the picker's views and turns user input into IPoiUiController calls, while the controller
 * drives it back through IPoiUi. The constructor finds every view from the window's decor view, so
 * setContentView must already have run. It then wires listeners and attaches a PoiListAdapter to
 * normalList and a PoiSearchAdapter to searchList. The nearby list and the search list share
 * normalContainer and are swapped by showNormalPoiLayout and showSearchPoiLayout, while
 * customContainer is shown for the custom scene. showLoading hides both containers until one of
 * the layout methods is called.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetPois;
import com.oblarel.sharepreferences.SceneStore;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.FlowLayout;
import com.oblarel.view.customview.ImageTextView;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class PoiUi implements View.OnClickListener, IPoiUi {
    private RelativeLayout titleBar;
    private ImageView backButton;
    private ImageView saveButton;
    private DropDownListView searchList;
    private RelativeLayout normalContainer;
    private RelativeLayout customContainer;
    private TextView hideNormalButton;
    private TextView showNormalButton;
    private ListView normalList;
    private FlowLayout sceneContainer;
    private LoadAnimationView loadingView;
    private EditText sceneEdit;
    private EditText searchEdit;
    private ImageButton clearButton;
    private Activity activity;
    private IPoiUiController controller;
    private PoiListAdapter normalAdapter;
    private PoiSearchAdapter searchAdapter;
    // 底色
    private View colorView;
    private View footerView;
    private Button createButton;

    private View decorView;

    /**
     * Each flag makes its page-view event fire at most once for this instance.
     */
    private boolean normalStatSent;
    private boolean customStatSent;

    public PoiUi(Activity activity, IPoiUiController controller) {
        this.activity = activity;
        this.controller = controller;
        decorView = this.activity.getWindow().getDecorView();
        // Views must be bound before listeners, and both before the adapters are attached.
        bindViews();
        bindListeners();
        // The controller is also handed to both adapters, so row taps reach it directly.
        normalAdapter = new PoiListAdapter(activity, controller);
        normalList.setAdapter(normalAdapter);
        searchAdapter = new PoiSearchAdapter(activity, controller);
        searchList.setAdapter(searchAdapter);
    }

    private void bindViews() {
        // The two title buttons are looked up inside the title bar, and everything else across the
        // whole window.
        titleBar = (RelativeLayout) decorView.findViewById(R.id.poi_temp_title);
        backButton = (ImageView) titleBar.findViewById(R.id.poi_back);
        saveButton = (ImageView) titleBar.findViewById(R.id.poi_save);
        normalContainer = (RelativeLayout) decorView.findViewById(R.id.poi_normal_container);
        customContainer = (RelativeLayout) decorView.findViewById(R.id.poi_custom_container);
        loadingView = (LoadAnimationView) decorView.findViewById(R.id.poi_loading);
        normalList = (ListView) decorView.findViewById(R.id.poi_list_normal);
        sceneContainer = (FlowLayout) decorView.findViewById(R.id.fl_scene_container);
        hideNormalButton = (TextView) decorView.findViewById(R.id.hide_normal_poi);
        //找到正常显示时候的按钮
        showNormalButton = (TextView) decorView.findViewById(R.id.show_normal_poi);
        sceneEdit = (EditText) decorView.findViewById(R.id.et_scene_description);
        searchList = (DropDownListView) decorView.findViewById(R.id.lvPois);
        searchEdit = (EditText) decorView.findViewById(R.id.poi_edit_search);
        clearButton = (ImageButton) decorView.findViewById(R.id.ib_clear);
        colorView = decorView.findViewById(R.id.poi_color_view);
    }

    private void bindListeners() {
        showNormalButton.setOnClickListener(this);
        hideNormalButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL covers an Enter key press. Empty text does nothing, and otherwise the
                // keyboard is hidden before the search starts. Returning false lets the editor's
                // default handling run too.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    CharSequence text = VdsAgent.trackEditTextSilent(searchEdit);
                    if (!TextUtils.isEmpty(text)) {
                        Utility.hideInput(activity);
                        controller.onSearchClick(text.toString());
                    }
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the search field has text.
                if (!TextUtils.isEmpty(VdsAgent.trackEditTextSilent(searchEdit))) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // 不需要下拉刷新
        searchList.setPullRefreshEnable(false);
        // Load-more starts off and is turned on through setPullLoadEnable once a page reports more
        // rows.
        searchList.setPullLoadEnable(false);
        searchList.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Load-more goes through loadMorePoi, which requests the next page of the current
                // keyword search.
                controller.loadMorePoi();
            }

        });
    }

    @Override
    public void setNearbyPoiData(PoiSelectList selectedPoiList, String location) {
        // Check state lives in the given PoiSelectList, which the activity updates before calling
        // refreshPoiLists.
        normalAdapter.setData(selectedPoiList);
        normalAdapter.setCurrentLocation(location);
    }

    @Override
    public void showLoading() {
        // The spinner runs alone until switchLayout or showSearchPoiLayout stops it.
        normalContainer.setVisibility(View.GONE);
        customContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
    }

    @Override
    public void showCustomPoiLayout(boolean isShowAnim) {
        switchLayout(false, isShowAnim);
        // The keyboard is raised on the search field, not the scene field.
        Utility.showInput(searchEdit, (Context) activity);
    }

    //正常的 包括最近的地点和已有的地点
    @Override
    public void showNormalPoiLayout(boolean isShowAnim) {
        // Both branches equal switchLayout(true, isShowAnim). The rest shows the nearby list, the
        // color view and the hide button and hides the search list, undoing showSearchPoiLayout.
        if (isShowAnim) {
            switchLayout(true, true);
        } else {
            switchLayout(true, false);
        }
        hideNormalButton.setVisibility(View.VISIBLE);
        normalList.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.GONE);
        colorView.setVisibility(View.VISIBLE);
    }

    /**
     * 切换layout
     * @param isNormal 是正常layout还是自定场景layout
     */
    private void switchLayout(boolean isNormal, boolean isShowAnim) {
        // Analytics for each layout is sent the first time it appears.
        if (isNormal) {
            trackPoiShown();
        } else {
            trackCustomShown();
        }
        normalContainer.setVisibility(isNormal ? View.VISIBLE : View.GONE);
        customContainer.setVisibility(isNormal ? View.GONE : View.VISIBLE);
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
        // The normal layout slides the top in and the bottom out, and the custom layout does the
        // reverse, each with its own anim resource.
        if (isShowAnim) {
            Animation showTopAnim = AnimationUtils.loadAnimation(activity, isNormal ? R.anim.scene_top_translate_in : R.anim.scene_top_translate_out);
            normalContainer.startAnimation(showTopAnim);

            Animation showBottomAnim = AnimationUtils.loadAnimation(activity, isNormal ? R.anim.scene_bottom_translate_out : R.anim.scene_bottom_translate_in);
            customContainer.startAnimation(showBottomAnim);
        }
    }

    @Override
    public void showSearchPoiLayout() {
        // Search results reuse normalContainer: the nearby list, the color view and the hide
        // button are hidden, and the search list is shown in their place.
        normalContainer.setVisibility(View.VISIBLE);
        customContainer.setVisibility(View.GONE);
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
        hideNormalButton.setVisibility(View.GONE);
        normalList.setVisibility(View.GONE);
        searchList.setVisibility(View.VISIBLE);
        colorView.setVisibility(View.GONE);
    }

    @Override
    public void setCustomHistoryWords(List<SceneStore> sceneStores) {
        // Old chips are cleared first, so a second call replaces the chips rather than adding to
        // them.
        sceneContainer.removeAllViews();
        if (sceneStores == null || sceneStores.isEmpty()) {
            return;
        }
        for (int i = 0; i < sceneStores.size(); i++) {
            RelativeLayout inflate =
                    (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.poi_scene_item, null);
            ImageTextView textView = (ImageTextView) inflate.findViewById(R.id.it_scene);
            textView.setText(sceneStores.get(i).getStoreValue());
            textView.setTextSize(14f);
            textView.setTextColor(activity.getResources().getColor(R.color.tv_scene_textcolor));
            // The scene text is stored as the tag so onClick can copy it into the scene field.
            textView.setTag(sceneStores.get(i).getStoreValue());
            textView.setOnClickListener(this);
            sceneContainer.addView(inflate);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The four fixed buttons are matched by view identity, and the clear button and scene
        // chips by id in the switch below. Every chip shares the id it_scene.
        if (view == showNormalButton) {
            controller.showNormalPoi();
        } else if (view == hideNormalButton) {
            controller.showCustomPoi();
        } else if (view == saveButton) {
            // The keyboard is hidden before the controller may finish the activity.
            Utility.hideKeyboard(view, activity) ;
            controller.saveSelection();
        } else if (view == backButton){
            controller.cancelSelection();
        }
        switch (view.getId()) {
            case R.id.ib_clear:
                searchEdit.setText("");
                break;

            case R.id.it_scene:
                // Fills the scene field with the chip's trimmed text.
                sceneEdit.setText(view.getTag().toString().trim());
                sceneEdit.setSelection(((String) view.getTag()).length());
                break;
        }
    }

    @Override
    public void refreshPoiLists() {
        // Only refreshes both adapters. The loading view itself is hidden by switchLayout or
        // showSearchPoiLayout.
        normalAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    // 给ListView设置数据
    @Override
    public void setPoiSearchData(NetPois result) {
        searchAdapter.setData(result.pois);

    }

    @Override
    public String getCustomScene() {
        // Returns the trimmed scene text, or null when the field has none.
        return VdsAgent.trackEditTextSilent(sceneEdit)  == null ? null
                : VdsAgent.trackEditTextSilent(sceneEdit).toString().trim();
    }

    @Override
    public void showCreatePoiFooter() {
        // The footer and its button are inflated once and reused for every later search.
        if (footerView == null) {
            footerView = LayoutInflater.from(activity).inflate(R.layout.poi_search_footer, null, false);
            createButton = (Button) footerView.findViewById(R.id.poi_create_new);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    controller.addNewPoi();
                }
            });
        }
        // Added each time the last page arrives. hideCreatePoiFooter takes it off when a new search
        // starts.
        searchList.addFooterView(footerView);
    }

    @Override
    public void hideCreatePoiFooter() {
        // Removal is skipped when the list reports no footers.
        if (searchList.getFooterViewsCount() > 0) {
            searchList.removeFooterView(footerView);
        }
    }

    @Override
    public void setPullLoadEnable(boolean isHaveData) {
        searchList.setPullLoadEnable(isHaveData);
    }

    @Override
    public void hideCustomSceneButton() {
        // Only the hide button is hidden here. The layout switch itself happens in
        // showCustomPoiLayout.
        hideNormalButton.setVisibility(View.GONE);
    }

    @Override
    public void setCustomScene(String customSceneStore) {
        sceneEdit.setText(customSceneStore);
        // Puts the cursor at the end, so the text must be non-null.
        sceneEdit.setSelection(customSceneStore.length());
    }

    @Override
    public void showNoSelectionToast() {
        Utility.showToast((Context) activity, R.string.alert_no_select_poi);
    }

    @Override
    public void showNoSceneToast() {
        Utility.showToast((Context) activity, R.string.alert_no_custom_poi);
    }

    private void trackPoiShown() {
        // Sends the page-view event with the normal-layout label at most once per PoiUi.
        if (!normalStatSent) {
            normalStatSent = true;
            Logger.debug("event", "statisticShowPoi tc_event_pv_spotscenario");
            TCAgent.onEvent(activity, activity.getString(R.string.tc_event_pv_spotscenario), activity.getString(R.string.tc_label_poibinding));
        }
    }

    private void trackCustomShown() {
        // Sends the same event with the custom label, guarded by its own flag.
        if (!customStatSent) {
            customStatSent = true;
            Logger.debug("event", "statisticShowCustomPoi tc_event_pv_spotscenario");
            TCAgent.onEvent(activity, activity.getString(R.string.tc_event_pv_spotscenario), activity.getString(R.string.tc_label_customizing));
        }
    }

    @Override
    public void showPoiErrorToast() {
        // Shown after any failed nearby or search request while the activity is still open.
        Utility.showToast((Context) activity, R.string.poi_error);
    }
}
