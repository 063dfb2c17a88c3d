/*
 * Rebuilds the current user's draft list from files on each resume. Each file's JSON array becomes
 * a DraftBox with its spot items, an optional trip, the first item's description and a cover from
 * the first image. The list is sorted newest first and shown through DrafeBoxAdapter. The adapter
 * reports delete and re-edit taps back through its item listener. Delete asks for confirmation and
 * removes the file before the row. Re-edit either hands the draft back as this screen's result or
 * opens LifeStoryActivity directly, depending on show_title.
 */
package com.oblarel.life;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblarel.R;
import com.oblarel.bean.DraftBox;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.Utility;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.adapter.DrafeBoxAdapter;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the current user's drafts, one file each, newest first. It runs either standalone with a
 * title bar or hosted in a OblaRelActivity without one.
 */
public class DraftBoxActivity extends BaseActivity implements View.OnClickListener, DrafeBoxAdapter.OnItemClickListener {
    /**
     * The same list instance is given to the adapter in initViews, so loadDrafts clears and
     * refills it in place and then notifies the adapter; assigning a new list would leave the
     * adapter showing the old one.
     */
    private List<DraftBox> drafts;
    private DrafeBoxAdapter adapter;
    private TextView editButton;
    /**
     * Flipped by the edit button and toggleEditMode, and forced back to false when a delete
     * empties the list or when a hosting OblaRelActivity is present during a reload.
     */
    private boolean editMode;
    private RecyclerView recyclerView;
    /**
     * Read again on every resume; loadDrafts builds its directory from user.id, so loading only
     * runs when a user is returned.
     */
    private User user;
    private ImageView backButton;
    /**
     * Read from the "show_title" extra, defaulting to true. Besides the top bar, it decides how
     * re-edit and back behave.
     */
    boolean showTitle;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_box);
        applyTitleVisibility();
        // Must exist before initViews, which hands this list to the adapter.
        drafts = new ArrayList<>();
        initViews();
        TCAgent.onEvent(this,getString(R.string.tc_label_pv_draftbox));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means drafts saved or deleted on other screens
        // appear on return. With no current user the list keeps its previous contents.
        user = UserCenter.getInstance(this).loadCurrentUser();
        if (null != user){    
            loadDrafts();               
        }
    }

    private void applyTitleVisibility() {
        showTitle = getIntent().getBooleanExtra("show_title", true);
        findViewById(R.id.top_bar).setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        editButton = (TextView) this.findViewById(R.id.tv_draft_edit);
        backButton = (ImageView) this.findViewById(R.id.iv_draft_back);
        recyclerView = (RecyclerView) this.findViewById(R.id.rv_draft_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new DrafeBoxAdapter(this,drafts);
        recyclerView.setAdapter(adapter);
        // Routes the adapter's onDelete and onReEdit callbacks to this activity.
        adapter.setItemDeleteListener(this);

        bindListeners();
    }
    
    private void bindListeners(){
        editButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.tv_draft_edit:
                // The label names the action that leaves the current mode: "finish" while editing,
                // "edit" otherwise.
                editMode = !editMode;
                adapter.changeEditMode(editMode);
                if (editMode){
                    editButton.setText(R.string.finish);
                }else{
                    editButton.setText(R.string.display_spot_eidt);
                }
                break;
            case R.id.iv_draft_back:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelete(int index) {
        confirmDelete(index);
    }

    @Override
    public void onReEdit(int index) {

        // Re-edit only proceeds when isUploadingWithTip returns false. The analytics event below
        // is sent either way.
        if (!Utility.isUploadingWithTip(this)) {
            DraftBox draft = drafts.get(index);
            // With a title bar, the draft's cache path, spot items and trip are put in the result
            // intent with RESULT_TO_STEPTWO and this screen finishes. Without one, it is hosted
            // and launches LifeStoryActivity itself.
            if (showTitle) {
                Intent intent = new Intent();
                intent.putExtra("draft_cache_path", draft.getCachePath());
                intent.putParcelableArrayListExtra("draft_cache_data", draft.getSpot());
                intent.putExtra("draft_trip", (Parcelable) draft.getNetTrip());
                setResult(LifeSelectFragment.RESULT_TO_STEPTWO, intent);
                finish();
            } else {
                LifeStoryActivity.launchFromDraft(this, draft.getSpot(), draft.getNetTrip(), draft.getCachePath(), true);
            }
        }
        TCAgent.onEvent(this, getString(R.string.tv_event_click_click_draftreedit));
    }


    /**
     * The index is captured when the dialog opens and used only when confirm is pressed; cancel
     * just dismisses.
     */
    private void confirmDelete(final int index) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage(getString(R.string.draft_delete_tips));
        dialog.setTitle(R.string.tv_prompt);
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.spot_cancal), new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int which) {
                VdsAgent.onClick(this, dialogInterface, which);
                dialogInterface.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirmed), new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int which) {
                VdsAgent.onClick(this, dialogInterface, which);
                DraftBox draft = drafts.get(index);
                File file = new File(draft.getCachePath());
                // The row is removed only after the file is deleted, so a failed delete leaves
                // both the file and the row in place and the list stays in step with the
                // directory.
                if(file.exists() && file.isFile()){
                    if (file.delete()){
                        drafts.remove(index);
                        adapter.notifyDataSetChanged();
                        // Once the last draft is gone, the edit button is hidden, a hosting parent
                        // is told the list is empty, and edit mode is cleared so the adapter does
                        // not stay in delete mode.
                        if (drafts.isEmpty()){
                            editButton.setVisibility(View.GONE);
                            if (getOblaRelParent() != null) {
                                getOblaRelParent().controlEditButton(drafts.isEmpty());
                            }
                            editMode = false;
                            adapter.changeEditMode(editMode);
                        }
                    }
                }
            }
        });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    /**
     * Every regular file in DRAFT_DIR + user.id becomes one draft; subdirectories are skipped, and
     * a missing directory leaves the list empty. For example, a file holding [description(type 1),
     * image(type 2), poi(type 0), trip(no type)] gives three spot items, that description, the
     * image as cover, and the trip parsed from the last element.
     */
    private void loadDrafts(){
        drafts.clear();
        File directory = new File(LocalCache.DRAFT_DIR + user.id);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            for (File file : files){
                if (file.isFile()){
                    DraftBox draft = new DraftBox();
                    draft.setLastModify(file.lastModified());
                    draft.setCachePath(file.getPath());
                    JSONArray jsonArray = LocalCache.readJsonArray(file);
                    draft.setNetTrip(parseNetTrip(jsonArray));
                    ArrayList<ISpotPreviewItem> spotPreviewItemArrayList = parseSpotItems(jsonArray);
                    draft.setSpot(spotPreviewItemArrayList);
                    // A description is only taken from the first item; a description later in the
                    // list is ignored.
                    if (!spotPreviewItemArrayList.isEmpty() && spotPreviewItemArrayList.get(0) instanceof SpotPreviewDescription) {
                        SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) spotPreviewItemArrayList.get(0);
                        draft.setDescription(spotPreviewDescription.getDescription());
                    }
                    // The cover is the first image item only; drafts without images never get
                    // haveImage set here.
                    for (ISpotPreviewItem spotPreviewItem : spotPreviewItemArrayList) {
                        if (spotPreviewItem instanceof SpotPreviewImage) {
                            SpotPreviewImage imageItem = (SpotPreviewImage)spotPreviewItem;
                            draft.setCover(imageItem.getSurcePath());
                            draft.setHaveImage(true);
                            break;
                        }
                    }
                    drafts.add(draft);
                }
            }
         }
         // Only a hosting OblaRelActivity is told whether the list is empty, and edit mode is
         // reset only in that case.
         if(getOblaRelParent()!=null){
             getOblaRelParent().controlEditButton(drafts.isEmpty());
            editMode = false;
            adapter.changeEditMode(editMode);
         }
        Collections.sort (drafts, new SortComparator());
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the array's order and maps type 0 to SpotPreviewPoi, 1 to SpotPreviewDescription and 2
     * to SpotPreviewImage. Other types, and objects without a "type" key such as the trip, are
     * dropped. A null or empty array gives an empty list, never null.
     */
    private ArrayList<ISpotPreviewItem> parseSpotItems(JSONArray jsonArray) {
        ArrayList<ISpotPreviewItem> result = new ArrayList<>();
        if (jsonArray == null || jsonArray.isEmpty()) {
            return result;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject curItemObject = jsonArray.getJSONObject(i);
            if (!curItemObject.containsKey("type")) {
                continue;
            }
            int type = curItemObject.getIntValue("type");
            if (type == 0) {
                result.add(jsonArray.getObject(i, SpotPreviewPoi.class));
            } else if (type == 1) {
                result.add(jsonArray.getObject(i, SpotPreviewDescription.class));
            } else if (type == 2) {
                result.add(jsonArray.getObject(i, SpotPreviewImage.class));
            }
        }
        return result;
    }

    // The trip is stored as the last element, the one without a "type" key
    private NetTrip parseNetTrip(JSONArray jsonArray) {
        // Returns null for a null or empty array, or when the last element carries a "type" key.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return null;
        }
        JSONObject lastObject = jsonArray.getJSONObject(jsonArray.size() - 1);
        if (lastObject.containsKey("type")) {
            return null;
        } else {
            return jsonArray.getObject(jsonArray.size() - 1, NetTrip.class);
        }
    }


    // Newest drafts first
    private class SortComparator implements Comparator {
        /**
         * Only the sign of the long difference is returned, so large millisecond gaps are not
         * truncated by an int cast. Example: o1 at 2000 and o2 at 1000 give 1000, so the method
         * returns -1 and o1 sorts first.
         */
        public int compare(Object o1, Object o2) {
            long result = ((DraftBox) o1).getLastModify() - ((DraftBox) o2).getLastModify();
            if(result < 0)
                return 1;
            if(result > 0)
                return -1;
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // When hosted without a title, back is passed to the parent activity if there is one.
        // Standalone, the draft count result is set before the default back handling.
        if (!showTitle) {
            if(getParent() != null) { 
                getParent().onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            finishWithResult();
            super.onBackPressed();
        }
    }

    private void finishWithResult() {
        Intent result = new Intent();
        // The result carries the current number of drafts under "draft_num".
        result.putExtra("draft_num", drafts.size());
        setResult(LifeSelectFragment.RESULT_NULL_UPDATE, result);
        finish();
    }
    
    /**
     * Unlike the edit click in onClick, this changes the adapter's mode without updating the edit
     * button's label.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        adapter.changeEditMode(editMode);
    }
    /**
     * Returns null when the screen is not hosted by a OblaRelActivity, for example when started
     * standalone.
     */
    private OblaRelActivity getOblaRelParent() {
        Activity parent = getParent();
        if (parent instanceof OblaRelActivity) {
            return (OblaRelActivity) parent;
        } else {
            return null;
        }
    }
}
