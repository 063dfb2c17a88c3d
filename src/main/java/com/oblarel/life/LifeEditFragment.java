/*
 * Edits a post held as one list of rows (a description row, image rows, then a location-and-time
 * row) shown in a RecyclerView, and either passes it on to the publishing screen (requestType 0)
 * or saves it to the server directly (requestType 1). The static factories put the start data into
 * arguments, and onCreateView reads them through initData before it builds the views and
 * listeners. Row buttons call back into onStoryClick, which changes items and notifies the
 * adapter, and the POI and trip pickers return through onActivityResult. pathByKey pairs each
 * newly added image's generated upload key with its local path, and uploadSpots hands those pairs
 * to UploadSpotService after a successful save. In requestType 0, unfinished work is written to a
 * JSON draft file from onPause or from the draft menu.
 */
package com.oblarel.life;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.UploadSpotParams;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.gallery.Image;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.service.UploadSpotService;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.utility.Utility;
import com.oblarel.view.PoiSelectActivity;
import com.oblarel.view.SpotDisplaysDetailsActivity;
import com.oblarel.view.adapter.LifeEditorAdapter;
import com.oblarel.view.customview.PopDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The add-image buttons depend on storyActivity, which onAttach sets only when the host is a
 * LifeStoryActivity.
 */
@Instrumented
public class LifeEditFragment extends Fragment implements LifeEditorAdapter.IStoryClickListener {
    // 发布游记故事列表
    private List<ISpotPreviewItem> items;
    private RecyclerView recyclerView;
    private LifeEditorAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver finishReceiver;

    /**
     * Set when the view is built. New image rows and the new POI row use it as their timestamp,
     * and both pickers start from it and write the chosen time back here.
     */
    private long createdTime;
    private ImageView backButton;
    private TextView rightTitleView;
    private LifeStoryActivity storyActivity;
    /**
     * Row whose add button was last tapped; addNewStory inserts the picked images just after it.
     */
    private int currentPosition;
    private PopDialog modifyTimeDialog;
    /**
     * Row the time menu was opened for. It is a field because the menu dialog and its listener are
     * built once and reused, so the listener must read the current row at click time.
     */
    private int timeMenuPosition;
    private TextView saveView;
    /**
     * Copy of the description row's text. While it is empty, both the save and publish buttons
     * refuse to go on, and hasEditedContent counts it as unedited.
     */
    private String description;
    /**
     * type and tagId are set only by newInstanceWithType and are copied onto the POI row that
     * initData creates.
     */
    private String type;
    private String tagId;
    // 图和对应的七牛的key组成的String
    private Map<String, String> pathByKey;
    private NetTripManager tripManager;
    /**
     * Chosen trip, null until one is picked or passed in. Saving with none substitutes a new
     * NetTrip with isDefault set.
     */
    private NetTrip trip;
    // 1表示零星游记，0表示故事流
    private int requestType;
    /**
     * File the editor was opened from when started from a draft; empty otherwise. Re-saves reuse
     * its file name, and quitting or discarding may delete it.
     */
    private String draftCachePath;
    /**
     * Path returned by the last automatic save in onPause; onResume deletes that file unless the
     * editor was opened from a draft.
     */
    private String draftFilePath;
    private PopDialog draftDialog;

    /**
     * Request codes that onActivityResult uses to tell the POI picker's result from the trip
     * picker's.
     */
    private final int REQUEST_POI = 11;
    private final int REQUEST_TRIP = 12;

    private int touchSlop = 0;
    /**
     * Gate for the automatic save in onPause. onResume sets it back to true, and it is cleared
     * after a quit or a draft-menu choice so the pause caused by finish() does not write the draft
     * again.
     */
    private boolean shouldSaveDraft = true;

    /**
     * Story-flow mode (requesttype 0) starting from gallery images. The cast to ArrayList means
     * the list passed in must be an ArrayList at runtime.
     */
    public static LifeEditFragment newInstance(List<Image> storyList) {
        LifeEditFragment fragment = new LifeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("storylist", (ArrayList<? extends Parcelable>) storyList);
        bundle.putInt("requesttype", 0);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance, and also forwards type and tagId, which initData copies onto the new
     * POI row.
     */
    public static LifeEditFragment newInstanceWithType(List<Image> storyList, String type, String tagId) {
        LifeEditFragment fragment = new LifeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("storylist", (ArrayList<? extends Parcelable>) storyList);
        bundle.putInt("requesttype", 0);
        bundle.putString("type", type);
        bundle.putString("tagId", tagId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Story-flow mode with a trip already chosen, so the publish button can go straight on when
     * the trip has a name.
     */
    public static LifeEditFragment newInstanceWithTrip(List<Image> storyList, NetTrip trip) {
        LifeEditFragment fragment = new LifeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("storylist", (ArrayList<? extends Parcelable>) storyList);
        bundle.putParcelable("trip", trip);
        bundle.putInt("requesttype", 0);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Save mode (requesttype 1). The rows are taken as given under "onspotlist", so they must
     * already end with a SpotPreviewPoi row.
     */
    public static LifeEditFragment newInstanceForSpots(List<ISpotPreviewItem> items, NetTrip trip) {
        LifeEditFragment fragment = new LifeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("onspotlist", (ArrayList<? extends Parcelable>) items);
        bundle.putParcelable("trip", trip);
        bundle.putInt("requesttype", 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reopens a saved draft in story-flow mode. The key "draft_caceh_path" must match the one
     * initData reads, spelling included.
     */
    public static LifeEditFragment newInstanceFromDraft(ArrayList<ISpotPreviewItem> items, String filePath, NetTrip trip) {
        LifeEditFragment fragment = new LifeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("draft_list", items);
        bundle.putString("draft_caceh_path", filePath);
        bundle.putInt("requesttype", 0);
        bundle.putParcelable("trip", trip);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 2;
        // Analytics page-view event marking entry into the editor.
        TCAgent.onEvent(getActivity(), getString(R.string.tc_event_pv_editaspot),
                getString(R.string.tc_label_inedit));
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        // Turns the automatic save back on, because a quit or draft-menu choice may have turned it
        // off before this resume.
        shouldSaveDraft = true;
        // Only the copy written by this editor's own onPause is removed; a draft the editor was
        // opened from is left in place.
        if (TextUtils.isEmpty(draftCachePath) && !TextUtils.isEmpty(draftFilePath)) {
            // 不是从草稿进入时，删除onPause中自动保存的草稿文件
            new File(draftFilePath).delete();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken before initData because the image rows and the POI row built there read
        // createdTime.
        createdTime = System.currentTimeMillis();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oblarel.finishstory");
        // Any "com.oblarel.finishstory" local broadcast closes the host activity.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().finish();
            }
        };
        // Paired with unregisterReceiver in onDestroy. The receiver calls getActivity(), so it
        // must not outlive the fragment.
        broadcastManager.registerReceiver(finishReceiver, filter);
        View root = inflater.inflate(R.layout.fragment_life_edit, container, false);
        // The order matters: initData fills items and trip, which initViews hands to the adapter,
        // and bindListeners needs the views that initViews looks up.
        initData();
        initViews(root);
        bindListeners();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(finishReceiver);
        // Empties the task list held by the shared UploadManagerSpot when the editor is destroyed.
        UploadManagerSpot.getInstance().getTask().clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves storyActivity null.
        if (activity instanceof LifeStoryActivity) {
            storyActivity = (LifeStoryActivity) activity;
        }
    }

    /**
     * Fills items from the first argument list that is present, checked in the order onspotlist,
     * storylist, draft_list. Only the storylist branch builds the row layout itself: a description
     * at 0, the images, then a SpotPreviewPoi last. The other branches copy rows as given. Later
     * code counts images as size - 2 and casts the last row to SpotPreviewPoi, so those lists must
     * keep the same shape.
     */
    private void initData() {
        tripManager = new NetTripManager(getActivity());
        items = new ArrayList<ISpotPreviewItem>();
        // Only rows built through buildSpotImages add entries here; rows restored from spots or a
        // draft add none.
        pathByKey = new HashMap<String, String>();

        Bundle arguments = getArguments();
        if (arguments != null) {
            List<ISpotPreviewItem> spots = arguments.getParcelableArrayList("onspotlist");
            List<Image> storyList = arguments.getParcelableArrayList("storylist");
            List<ISpotPreviewItem> draftItems = arguments.getParcelableArrayList("draft_list");
            draftCachePath = arguments.getString("draft_caceh_path");
            // The description field is copied from the first description row so the
            // empty-description checks see text that already exists.
            if(spots != null) {
                items.addAll(spots);
                for(ISpotPreviewItem itemPreivew : items) {
                    if(itemPreivew instanceof SpotPreviewDescription) {
                        description = ((SpotPreviewDescription) itemPreivew).getDescription();
                        break;
                    }
                }
            } else if(storyList !=null) {
                type = arguments.getString("type");
                tagId = arguments.getString("tagId");
                // The local list shadows the items field, hence the explicit this.items on the
                // next lines.
                final List<SpotPreviewImage> items = buildSpotImages(storyList);
                this.items.addAll(items);

                // The empty description row goes to the head of the list, ahead of the images
                // already added.
                SpotPreviewDescription description = new SpotPreviewDescription();
                this.items.add(0, description);

                // The closing POI row starts at createdTime and carries type and tagId, which are
                // null unless newInstanceWithType was used.
                SpotPreviewPoi poi = new SpotPreviewPoi();
                poi.setSpotTime(createdTime);
                poi.setCityHunterType(type);
                poi.setTagetId(tagId);
                this.items.add(poi);
            } else if(draftItems != null) {
                items.addAll(draftItems);
                for(ISpotPreviewItem itemPreivew : items) {
                    if(itemPreivew instanceof SpotPreviewDescription) {
                        description = ((SpotPreviewDescription) itemPreivew).getDescription();
                        break;
                    }
                }
            }

            // Bundle.getInt returns 0 when the key is missing, which selects story-flow mode.
            requestType = arguments.getInt("requesttype");
            trip = arguments.getParcelable("trip");
        }
    }

    private void initViews(View root) {
        backButton = (ImageView) root.findViewById(R.id.iv_life_story_title_left);
        rightTitleView = (TextView) root.findViewById(R.id.iv_life_story_title_right);
        saveView = (TextView) root.findViewById(R.id.tv_life_editor_save);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv_life_story_list);
        adapter = new LifeEditorAdapter(getActivity(), items, LifeEditFragment.this);
        adapter.setNetTrip(trip);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // 从编辑器内编辑发布时列表头部为右侧游记按钮显示
        // 从零星游记编辑页编辑发布后列表头部为保存按钮显示
        if (requestType == 0) {
            rightTitleView.setVisibility(View.VISIBLE);
            saveView.setVisibility(View.INVISIBLE);
        } else if (requestType == 1) {
            rightTitleView.setVisibility(View.INVISIBLE);
            saveView.setVisibility(View.VISIBLE);
        }

        // Closes the soft keyboard when a drag begins. The focus check is needed because the
        // window token comes from the focused view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        && getActivity().getCurrentFocus() != null) {
                    ((InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getActivity()
                                    .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // In story-flow mode, a description or any image offers the save-or-discard draft
                // menu; otherwise, and always in save mode, only a quit confirmation is shown.
                if(requestType == 0) {
                    if(hasEditedContent()) {
                        showDraftMenu();
                    }else {
                        showQuitDialog();
                    }
                } else {
                    showQuitDialog();
                }
                TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_backtohome),
                        getString(R.string.tc_label_inedit));
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // An empty description blocks saving and scrolls to row 0, where the description
                // row sits.
                if(TextUtils.isEmpty(description)) {
                    ToastUtils.showToast(getActivity(), R.string.empty_description_tips);
                    recyclerView.scrollToPosition(0);
                } else {
                    // Saving needs a trip, so a default one stands in when none was chosen.
                    if(trip == null) {
                        trip = new NetTrip();
                        trip.isDefault = true;
                    }

                    if(Utility.isNetworkConnected(getActivity())) {
                        // Only image rows go into the JSON; the description and the last row, cast
                        // to SpotPreviewPoi, are passed to editSpot separately.
                        uploadSpots(buildStoryJson(items), (SpotPreviewPoi) items.get(items.size() - 1));
                    } else {
                        Utility.showToastText(getActivity(), getString(R.string.no_net_bar_text));
                    }
                    TCAgent.onEvent(getActivity(), getString(R.string.talking_data_save_click));
                }
            }
        });
        rightTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if(TextUtils.isEmpty(description)) {
                    ToastUtils.showToast(getActivity(), R.string.empty_description_tips);
                    recyclerView.scrollToPosition(0);
                } else {
                    // Records the draft file this editor came from with UploadManagerSpot before
                    // moving on to the publishing step.
                    UploadManagerSpot.getInstance().setDraftPath(draftCachePath);
                    // 未选择游记时先alert弹出提示
                    if (trip != null && !TextUtils.isEmpty(trip.name)) {
                        // Keeps the automatic save on, so the pause caused by opening the next
                        // screen writes the current draft.
                        shouldSaveDraft = true;
                        SpotDisplaysDetailsActivity.launchForStep2Edit(getActivity(), trip, items);
                    } else {
                        showStoryTipDialog();
                    }
                }

            }
        });
    }

    /**
     * Sends the edit through NetTripManager.editSpot. On status 0 with a photo_map, it builds one
     * UploadSpotParams per pathByKey entry and copies photo ids into the matching image rows. It
     * then starts UploadSpotService with uploadtype 2, returns items and trip as RESULT_OK, and
     * finishes.
     */
    private void uploadSpots(String storyJson,
                             SpotPreviewPoi spotPreviewPoi) {
        tripManager.editSpot(trip, description, storyJson,
                spotPreviewPoi, new HttpTask.EventListener() {
                    @Override
                    public void onStart(int action) {

                    }

                    @Override
                    public void onReturnValues(String result,
                                               int action, int status) {
                        // The reply can arrive after the fragment has left its activity; touching
                        // getActivity() then would fail, so the result is dropped.
                        if(getActivity() == null || getActivity().isFinishing()
                                || !isAdded()) return;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Any status other than 0 shows the failure toast. Status 0
                                // without a photo_map does nothing, and the editor stays open.
                                if (jsonObject.optInt("status") == 0) {
                                    JSONObject data = jsonObject
                                            .optJSONObject("data");
                                    JSONObject map = data.optJSONObject("photo_map");
                                    Map<String, String> photoIdMap = new HashMap<String, String>();
                                    if (map != null) {
                                        List<UploadSpotParams> list = new ArrayList<UploadSpotParams>();
                                        // Only keys of images still in the list remain here,
                                        // because the delete dialog removes a deleted image's key.
                                        for (Map.Entry<String, String> entry : pathByKey.entrySet()) {
                                            String key = entry.getKey();
                                            String path = entry.getValue();

                                            UploadSpotParams params =
                                                    new UploadSpotParams();
                                            params.setFilePath(path);
                                            params.setQiNiuKey(key);
                                            // The photo id is stored as the text of the JSON array
                                            // found under the same key in photo_map.
                                            params.setPhotoId(map.optJSONArray(key).toString());
                                            list.add(params);

                                            photoIdMap.put(key, map.optJSONArray(key).toString());
                                        }
                                        for (ISpotPreviewItem spotPreviewItem : items) {
                                            if (spotPreviewItem instanceof SpotPreviewImage) {
                                                SpotPreviewImage image = (SpotPreviewImage) spotPreviewItem;
                                                if (photoIdMap.containsKey(image.getQiNiuKey())) {
                                                    // extractDigits keeps only the digits of the array
                                                    // text, so "[105]" becomes detail id "105".
                                                    image.setDetailId(extractDigits(photoIdMap.get(image.getQiNiuKey())));
                                                }
                                            }
                                        }
                                        Intent intent = new Intent(getActivity(), UploadSpotService.class);
                                        // The list is cast to Serializable to go into the intent;
                                        // uploadtype 2 and the current time go to the service as
                                        // extras.
                                        intent.putExtra("imagemap", (Serializable) list);
                                        intent.putExtra("time", System.currentTimeMillis());
                                        intent.putExtra("uploadtype", 2);
                                        getActivity().startService(intent);
                                        Intent resultIntent = new Intent();
                                        // The changed rows and the trip used go back to the
                                        // caller, which receives them as RESULT_OK.
                                        resultIntent.putParcelableArrayListExtra("spotdata", (ArrayList<? extends Parcelable>) items);
                                        resultIntent.putExtra("trip", (Parcelable) trip);
                                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                        getActivity().finish();
                                    }
                                } else {
                                    showSaveFailedToast();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showSaveFailedToast();
                            }
                        } else {
                            showSaveFailedToast();
                        }

                    }



                    @Override
                    public void onReturnBytes(byte[] data,
                                              int action, int status) {

                    }

                }, 1);
    }

    private void showSaveFailedToast() {
        // Posted to the UI thread so the toast works whichever thread delivers the network
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getActivity(), getString(R.string.save_failed));
            }
        });
    }

    /**
     * Builds a JSON array with one object per image row, in list order. Each object has type "1",
     * the image text, photo_key, an ISO-formatted created date, optional lat and lng, and id.
     * Description and POI rows are skipped.
     */
    private String buildStoryJson(List<ISpotPreviewItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (ISpotPreviewItem spotPreviewItems : items) {
                if(spotPreviewItems instanceof SpotPreviewImage) {
                    SpotPreviewImage spotPreviewImage = (SpotPreviewImage) spotPreviewItems;
                    JSONObject imgObject = new JSONObject();
                    imgObject.put("type", "1");
                    imgObject.put("text", spotPreviewImage.getImgDescription());
                    // A local image with no detail id yet sends its upload key; images already
                    // known to the server send an empty key and are matched by id.
                    if (spotPreviewImage.isLocalImage()) {
                        if(TextUtils.isEmpty(spotPreviewImage.getDetailId())) {
                            imgObject.put("photo_key",
                                    spotPreviewImage.getQiNiuKey());
                        } else {
                            imgObject.put("photo_key", "");
                        }
                    } else {
                        imgObject.put("photo_key", "");
                    }
                    imgObject.put("photo_date_created", ISODateUtils.format(spotPreviewImage.getCreatedTime()));
                    // A coordinate of exactly 0 is treated as missing and left out of the object.
                    if (spotPreviewImage.getLatitude() != 0)
                        imgObject.put("lat",
                                spotPreviewImage.getLatitude());
                    if (spotPreviewImage.getLongitude() != 0.0)
                        imgObject.put("lng",
                                spotPreviewImage.getLongitude());
                    imgObject.put("id",
                            (TextUtils.isEmpty(spotPreviewImage.getDetailId()) ?
                                    "" : spotPreviewImage.getDetailId()));
                    array.put(imgObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Inserts after the row whose add button was tapped. With currentPosition 2 and three images,
     * they land at 3, 4 and 5, and notifyItemRangeChanged gets start 2 and count 4.
     */
    public void addNewStory(List<Image> images) {
        // A null list from the picker leaves items unchanged. New rows also get pathByKey entries
        // through buildSpotImages.
        if(images != null) {
            final List<SpotPreviewImage> spotPreviewImages = buildSpotImages(images);
            this.items.addAll(currentPosition + 1, spotPreviewImages);
            adapter.notifyItemRangeInserted(currentPosition + 1, spotPreviewImages.size());
            adapter.notifyItemRangeChanged(currentPosition, spotPreviewImages.size() + 1);
        }
    }

    /**
     * Turns gallery images into checked local image rows stamped with createdTime. Each gets a
     * generated upload key, which is also recorded in pathByKey with the file path so uploadSpots
     * can send the file after saving.
     */
    private List<SpotPreviewImage> buildSpotImages(final List<Image> images) {
        final List<SpotPreviewImage> newItems = new ArrayList<SpotPreviewImage>();
        for(Image image : images) {
            SpotPreviewImage spotPreviewImage = new SpotPreviewImage();
            spotPreviewImage.setSurcePath(image.getPath());
            spotPreviewImage.setLocalImage(true);
            spotPreviewImage.setLatitude(image.getLatitude());
            spotPreviewImage.setLongitude(image.getLongitude());
            spotPreviewImage.setCreatedTime(createdTime);
            spotPreviewImage.setCheck(true);
            spotPreviewImage.setPhotoKey(EncodeUtils.encode(spotPreviewImage.getSurcePath()));
            // The key is "photo_d_", today's date as yyyy_MM_dd, the encoded path, the encoded
            // current millis, then "." and the file extension. The millis part makes the same file
            // added again later get a different key.
            final String qiniuKey = "photo_d_"
                    + Utility.formatDate(System.currentTimeMillis(), "yyyy_MM_dd") + "_"
                    + spotPreviewImage.getPhotoKey() + EncodeUtils.encode(String.valueOf(System.currentTimeMillis()))
                    + "." + Utility.getFileExtension(spotPreviewImage.getSurcePath());
            spotPreviewImage.setQiNiuKey(qiniuKey);
            pathByKey.put(qiniuKey, image.getPath());
            newItems.add(spotPreviewImage);
        }
        return newItems;
    }

    @Override
    public void onStoryClick(View v, final int position) {
        // Dispatches on the id of the tapped view inside a row.
        switch (v.getId()) {
            case R.id.iv_delete_story:
                showDeleteStoryDialog(position);
                break;
            case R.id.iv_add_new_story_image:
            case R.id.iv_add_des_story:
                // size - 2 counts the rows that are neither the description nor the POI. The cap
                // is 18: with 20 rows (18 images) the toast shows; with 12 rows (10 images) the
                // picker may add 8 more.
                if (items.size() - 2 >= 18) {
                    ToastUtils.showToast(getActivity(), R.string.choose_image_limite);
                } else {
                    storyActivity.showSelectFragment(18 - (items.size() - 2));
                    // Stored so that addNewStory, called when the picker returns, inserts after
                    // this row.
                    currentPosition = position;
                    if (requestType == 0) {
                        TCAgent.onEvent(getActivity(),
                                getString(R.string.tc_event_click_appendspotpic),
                                getString(R.string.tc_label_inedit));
                    } else if (requestType == 1) {
                        TCAgent.onEvent(getActivity(),
                                getString(R.string.tc_event_click_appendspotpic),
                                getString(R.string.tc_label_inonespotreedit));
                    }
                }
                break;
            case R.id.iv_move_up_story:
                // Remove-then-insert moves the row up one place. The range change covers both
                // swapped rows so their controls redraw for their new places.
                ISpotPreviewItem spotPreviewItem = items.remove(position);
                items.add(position - 1, spotPreviewItem);
                adapter.notifyItemMoved(position, position - 1);
                adapter.notifyItemRangeChanged(position - 1, 2);
                break;
            case R.id.iv_move_down_story:
                // Same as moving up, one place down; the refresh starts at the original position
                // and covers the two swapped rows.
                ISpotPreviewItem movedItem = items.remove(position);
                items.add(position + 1, movedItem);
                adapter.notifyItemMoved(position, position + 1);
                adapter.notifyItemRangeChanged(position, 2);
                break;
            case R.id.tv_sotry_time:
                showModifyTimeMenu(position);
                if (requestType == 0) {
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_edittime),
                            getString(R.string.tc_label_inedit));
                } else if (requestType == 1) {
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_resetspottime),
                            getString(R.string.tc_label_inonespotreedit));
                }
                break;
            // Trip picker that allows creating a new trip.
            case R.id.tv_add_story_collection:
                openTripSelect(true);
                break;

            case R.id.tv_story_location:
                // The location row is always taken as the last row.
                openPoiSelect((SpotPreviewPoi) items.get(items.size() - 1));
                if (requestType == 1) {
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_describespotscenario),
                            getString(R.string.tc_label_inonespotreedit));
                } else if (requestType == 0) {
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_describespotscenario),
                            getString(R.string.tc_label_inedit));
                }
                break;
            case R.id.tv_trip_name:
                // The rows are handed to UploadManagerSpot before the trip picker opens. Both
                // modes open the same picker with the current trip and differ only in the
                // analytics event.
                UploadManagerSpot.getInstance().setPreviewItems(items);
                if (requestType == 0) {
                    SelectTripActivity.startSelectTrip(this, trip, REQUEST_TRIP, true);
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_addintotrip),
                            getString(R.string.tc_label_inedit));
                } else if (requestType == 1) {
                    SelectTripActivity.startSelectTrip(this, trip, REQUEST_TRIP, true);
                    TCAgent.onEvent(getActivity(),
                            getString(R.string.tc_event_click_switchspottrip),
                            getString(R.string.tc_label_inonespotreedit));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a returned intent is handled; resultCode is not checked, so any result that carries
        // data is applied.
        if (data != null) {
            if (requestCode == REQUEST_TRIP) {
                trip = data.getParcelableExtra("trip");
                // The adapter gets the new trip through setNetTrip before the row is refreshed.
                adapter.setNetTrip(trip);
                adapter.notifyItemChanged(items.size());
            } else if (requestCode == REQUEST_POI) {
                NetPoi netPoi = data.getParcelableExtra("net_poi");
                SpotPreviewPoi poi = (SpotPreviewPoi) items.get(items.size() - 1);
                poi.setHidingLocation(netPoi.isIs_hiding_location());
                // With the location hidden, the POI id goes to 0 and verified to false; otherwise
                // both come from the picked NetPoi.
                if (poi.isHidingLocation()) {
                    poi.setPoiId(0);
                    poi.setVerified(false);
                } else {
                    poi.setPoiId(netPoi.netId);
                    poi.setVerified(netPoi.verified);
                }
                poi.setLocationAlias(netPoi.getLocation_alias());
                poi.setPoiLocaiton(netPoi.name);
                poi.setPoiRegion(netPoi.spot_region);
                // Full refresh after the POI fields change.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row editors call this to push typed text back. A description row also updates the
     * description field used by the save and publish checks; an image row stores its own caption;
     * other rows are ignored.
     */
    public void setItemDescription(final String description, final int position) {
        ISpotPreviewItem item = this.items.get(position);
        if(item instanceof SpotPreviewDescription) {
            SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) item;
            spotPreviewDescription.setDescription(description);

            this.description = description;
        } else if(item instanceof SpotPreviewImage) {
            SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
            spotPreviewImage.setImgDescription(description);
        }
    }

    /**
     * The menu is built once; timeMenuPosition is updated before every show so the shared listener
     * acts on the row just tapped.
     */
    private void showModifyTimeMenu(final int position) {
        if (modifyTimeDialog == null) {
            String[] itemStrs = new String[]{getResources().getString(R.string.modify_date), getResources().
                    getString(R.string.modify_time)};
            modifyTimeDialog = new PopDialog(getActivity(), itemStrs);
            modifyTimeDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                    VdsAgent.onItemClick(this, parent, view, position1, id);
                    switch (position1) {
                        case 0:
                            showDatePicker(timeMenuPosition);
                            break;
                        case 1:
                            showTimePicker(timeMenuPosition);
                            break;
                    }
                }
            });
        }
        timeMenuPosition = position;
        modifyTimeDialog.show();
    }

    private void showTimePicker(final int position) {
        modifyTimeDialog.dismiss();
        // Hour and minute for the picker come from createdTime, the last time chosen.
        int currentHour = Integer.parseInt(Utility.formatDate(createdTime, "HH"));
        int currentMinute = Integer.parseInt(Utility.formatDate(createdTime, "mm"));
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), 5, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Keeps the date part of createdTime and replaces only the hour and minute, then
                // parses the result with the pattern "yyyy.MM.dd HH:mm".
                long time = Utility.parseDate(Utility.formatDate(createdTime, "yyyy.MM.dd") + " " + String.valueOf(hourOfDay)
                        + ":" + String.valueOf(minute), "yyyy.MM.dd HH:mm");
                // The time is written only when the tapped row is the POI row; createdTime then
                // follows it so the next picker opens at the new value.
                if (items.get(position) instanceof SpotPreviewPoi) {
                    SpotPreviewPoi spotPreviewPoi = (SpotPreviewPoi) items.get(position);
                    spotPreviewPoi.setSpotTime(time);
                    adapter.notifyItemChanged(position);
                    createdTime = time;
                }
            }
        }, currentHour, currentMinute, true) {
            @Override
            protected void onStop() {

            }
        };
        if (!(timePickerDialog instanceof TimePickerDialog)) {
            timePickerDialog.show();
        } else {
            VdsAgent.showDialog(timePickerDialog);
        }
    }

    private void showDatePicker(final int position) {
        modifyTimeDialog.dismiss();
        int currentYear = Integer.parseInt(Utility.formatDate(createdTime, "yyyy"));
        // formatDate gives a 1-based month but the picker takes 0-based months. Hence currentMonth
        // - 1 here and monthOfYear + 1 in onDateSet: March arrives as 2 and is written as 3.
        int currentMonth = Integer.parseInt(Utility.formatDate(createdTime, "MM"));
        int currentDay = Integer.parseInt(Utility.formatDate(createdTime, "dd"));
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), 5, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Keeps the hour and minute of createdTime and replaces only the date.
                String timeStr = Utility.formatDate(createdTime, "HH:mm");
                long time = Utility.parseDate(String.valueOf(year) + "."
                        + String.valueOf(monthOfYear + 1) + "."
                        + String.valueOf(dayOfMonth) + " " + timeStr, "yyyy.MM.dd HH:mm");
                // Writes to the first POI row found instead of the tapped position, then updates
                // createdTime to match.
                for (int i = 0; i < items.size(); i++) {
                    ISpotPreviewItem spotPreviewItem = items.get(i);
                    if (spotPreviewItem instanceof SpotPreviewPoi) {
                        SpotPreviewPoi spotPreviewPoi = (SpotPreviewPoi) items.get(i);
                        spotPreviewPoi.setSpotTime(time);
                        adapter.notifyItemChanged(i);
                        createdTime = time;
                        break;
                    }
                }

            }
        }, currentYear, currentMonth - 1, currentDay) {
            @Override
            protected void onStop() {

            }
        };
        // The newest date the picker allows is the current moment.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        if (!(datePickerDialog instanceof DatePickerDialog)) {
            datePickerDialog.show();
        } else {
            VdsAgent.showDialog(datePickerDialog);
        }
    }

    /**
     * Opens the POI picker with the location row's state and the coordinates of the images. Only
     * images with both latitude and longitude non-zero count, and since the map is keyed by
     * latitude, two images with the same latitude keep the longitude of the later one.
     */
    private void openPoiSelect(SpotPreviewPoi spotPreviewPoi) {
        HashMap<Double, Double> locations = new HashMap<Double, Double>();
        for (ISpotPreviewItem item : this.items) {
            if (item instanceof SpotPreviewImage) {
                SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
                if (spotPreviewImage.getLatitude() != 0.0 && spotPreviewImage.getLongitude() != 0.0)
                    locations.put(spotPreviewImage.getLatitude(),
                            spotPreviewImage.getLongitude());
            }
        }
        String poiLocaiton = spotPreviewPoi.getPoiLocaiton();
        // Falls back to the location alias when no POI name is set.
        if (TextUtils.isEmpty(poiLocaiton)) {
            poiLocaiton = spotPreviewPoi.getLocationAlias();
        }
        // The hiding flag is passed as 1 for hidden and 0 for shown, with the spot time and the
        // collected coordinates.
        PoiSelectActivity.startPoiSelect(this,
                spotPreviewPoi.isHidingLocation() ? 1 : 0,
                spotPreviewPoi.getSpotTime(), poiLocaiton, locations, REQUEST_POI);
    }

    private boolean isTitleShown = false;

    /**
     * Records whether the title is shown; when it is not, the soft keyboard is forced closed. In
     * both cases the header button for the current mode is set visible.
     */
    public void updateTitle(boolean isTitleShown) {
        this.isTitleShown = isTitleShown;
        if(requestType == 0) {
            if(isTitleShown) {
                rightTitleView.setVisibility(View.VISIBLE);
            } else {
                rightTitleView.setVisibility(View.VISIBLE);
                Utility.closeKeybordQiangZhi(recyclerView);
            }
        } else if(requestType == 1) {
            if(isTitleShown) {
                saveView.setVisibility(View.VISIBLE);
            } else {
                saveView.setVisibility(View.VISIBLE);
                Utility.closeKeybordQiangZhi(recyclerView);
            }
        }
    }

    /**
     * Back-press path for the host, with the same choice as the back button: the draft menu in
     * story-flow mode when there is content, otherwise the quit confirmation.
     */
    public void handleBackPressed() {
        if(requestType == 0) {
            if(hasEditedContent()) {
                showDraftMenu();
            } else {
                showQuitDialog();
            }
        } else {
            showQuitDialog();
        }
    }

    private void showQuitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage(getActivity().getString(R.string.life_edit_quit_message));
        dialog.setTitle(R.string.tv_prompt);
        dialog.setIcon(0);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().
                getString(R.string.tempt_cancal),
                new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
        dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(R.string.tempt_quit),
                new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        // A draft the editor was opened from is deleted on quit only when nothing
                        // is left in it.
                        if(!TextUtils.isEmpty(draftCachePath) && !hasEditedContent()) {
                            new File(draftCachePath).delete();
                        }
                        // Cleared before finish() so the pause that follows does not write the
                        // draft again.
                        shouldSaveDraft = false;
                        getActivity().finish();
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private void showDeleteStoryDialog(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage("确定删除这张图片和图片描述吗?");
        dialog.setTitle(R.string.tv_prompt);
        dialog.setIcon(0);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().
                        getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                    }
                });
        dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(R.string.confirm_delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        // The row is removed and its pathByKey entry dropped, so uploadSpots will
                        // not send the deleted file.
                        ISpotPreviewItem spotPreviewItem = items.remove(position);
                        if (spotPreviewItem instanceof SpotPreviewImage) {
                            SpotPreviewImage spotPreviewImage = (SpotPreviewImage) spotPreviewItem;
                            if (pathByKey.containsKey(spotPreviewImage.getQiNiuKey())) {
                                pathByKey.remove(spotPreviewImage.getQiNiuKey());
                            }
                        }
                        adapter.notifyItemRemoved(position);
                        // Refreshes the three rows around the gap so their controls redraw;
                        // deleting row 3 refreshes rows 2 to 4.
                        adapter.notifyItemRangeChanged(position - 1, 3);
                        if (requestType == 0) {
                            TCAgent.onEvent(getActivity(),
                                    getString(R.string.tc_event_click_removespotpic),
                                    getString(R.string.tc_label_inedit));
                        } else if (requestType == 1) {
                            TCAgent.onEvent(getActivity(),
                                    getString(R.string.tc_event_click_removespotpic),
                                    getString(R.string.tc_label_inonespotreedit));
                        }

                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    /**
     * Removes every non-digit character; "[105]" gives "105", and text with no digits gives an
     * empty string.
     */
    private String extractDigits(String src) {
        return Pattern.compile("[^0-9]").matcher(src).replaceAll("").trim()
                .toString();
    }

    /**
     * Hands the rows to UploadManagerSpot, then opens the default trip picker. In save mode new
     * trips are always allowed, whatever the argument says.
     */
    private void openTripSelect(boolean isAllowCreateNewTrip) {
        UploadManagerSpot.getInstance().setPreviewItems(items);
        if(requestType == 0) {
            SelectTripActivity.startSelectTripDefault(this, REQUEST_TRIP, isAllowCreateNewTrip);
            TCAgent.onEvent(getActivity(),
                    getString(R.string.tc_event_click_addintotrip),
                    getString(R.string.tc_label_inedit));
        } else if(requestType == 1) {
            SelectTripActivity.startSelectTripDefault(this, REQUEST_TRIP, true);
            TCAgent.onEvent(getActivity(),
                    getString(R.string.tc_event_click_switchspottrip),
                    getString(R.string.tc_label_inonespotreedit));
        }
    }

    private void showStoryTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage(getActivity().getString(R.string.choose_story_tips));
        dialog.setTitle(R.string.tv_prompt);
        dialog.setIcon(0);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().
                getString(R.string.not_need),
                new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        // "Not needed" goes on with a new default trip and opens the publishing
                        // step, keeping the automatic save on for the pause that follows.
                        shouldSaveDraft = true;
                        trip = new NetTrip();
                        trip.isDefault = true;
                        SpotDisplaysDetailsActivity.launchForStep2Edit(getActivity(), trip, items);
                    }
                });
        dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(R.string.dialog_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VdsAgent.onClick(this, dialogInterface, i);
                        // Confirming opens the trip picker without the option to create a new
                        // trip.
                        shouldSaveDraft = true;
                        openTripSelect(false);
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    /**
     * Built once and shown again on later calls. Saving serializes the rows with fastjson, adds
     * the trip as the last array element when there is one, writes the file under
     * LocalCache.CACHE_DIR plus the user id, and finishes. Discarding deletes the draft file the
     * editor was opened from. Both choices turn off the automatic save so finish() does not write
     * a second copy.
     */
    private void showDraftMenu() {
        if(draftDialog == null) {
            String[] menus = new String[]{"保存草稿", "舍弃草稿"};

            draftDialog = new PopDialog(getActivity(), "草稿箱", menus);
            draftDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    switch (position) {
                        case 0:
                            shouldSaveDraft = false;
                            com.alibaba.fastjson.JSONArray array = (com.alibaba.fastjson.JSONArray) JSON.
                                    toJSON(items);
                            if(trip != null) {
                                array.add((com.alibaba.fastjson.JSONObject) JSON.toJSON(trip));
                            }
                            User user = UserCenter.getInstance(getActivity()).loadCurrentUser();
                            // When the editor came from a draft, that draft's file name is passed
                            // so the save reuses its name.
                            LocalCache.saveToFile(array, new File(LocalCache.CACHE_DIR + user.id),
                                    TextUtils.isEmpty(draftCachePath)? "" : getFileName(draftCachePath));
                            getActivity().finish();

                            TCAgent.onEvent(getActivity(), getString
                                    (R.string.tv_event_click_savedraft));
                            break;
                        case 1:
                            shouldSaveDraft = false;

                            if(!TextUtils.isEmpty(draftCachePath)) {
                                new File(draftCachePath).delete();
                            }
                            getActivity().finish();

                            TCAgent.onEvent(getActivity(), getString
                                    (R.string.tv_event_click_discarddraft));
                            break;
                    }
                    draftDialog.dismiss();
                }
            });
        }
        draftDialog.show();
    }

    /**
     * Returns the text after the last "/": "a/b/c.json" gives "c.json". A path with no "/" comes
     * back whole because lastIndexOf returns -1.
     */
    private String getFileName(String path) {
        String filename = path.substring(path.lastIndexOf("/") + 1, path.length());
        return filename;
    }

    private boolean hasEditedContent() {
        // size - 2 counts the rows besides the description and POI rows. With only those two rows,
        // the result depends on the description alone.
        return !TextUtils.isEmpty(description) || items.size() - 2 > 0;
    }

    /**
     * Automatic draft save, only in story-flow mode, only while shouldSaveDraft is set, and only
     * when there is content. The file is built the same way as in the draft menu.
     */
    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
        if(requestType == 0 && shouldSaveDraft && hasEditedContent()) {
            com.alibaba.fastjson.JSONArray array = (com.alibaba.fastjson.JSONArray) JSON.
                    toJSON(items);
            if (trip != null) {
                array.add((com.alibaba.fastjson.JSONObject) JSON.toJSON(trip));
            }
            User user = UserCenter.getInstance(getActivity()).loadCurrentUser();
            // The returned path is kept so onResume can delete this copy and the publishing step
            // can find it through UploadManagerSpot.
            draftFilePath = LocalCache.saveToFile(array, new File(LocalCache.CACHE_DIR + user.id),
                    TextUtils.isEmpty(draftCachePath) ? "" : getFileName(draftCachePath)).getPath();
            UploadManagerSpot.getInstance().setDraftPath(draftFilePath);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the hidden-state change to the VdsAgent analytics hook.
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards the visibility hint to the VdsAgent analytics hook.
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }

}
