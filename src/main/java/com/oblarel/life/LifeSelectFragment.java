/*
 * Drives a photo-picking screen: it inflates one of two layouts and lets a model load gallery
 * albums on a worker thread. The model reports back through the album callbacks, and each album is
 * turned into a list of date headers and image cells for the UI. The model's checked-image list is
 * kept in step with the cell check marks. The fragment also launches the camera and a draft box
 * activity, handles both results in onActivityResult, and shows a reused popup with the draft
 * count. When the host activity implements the callback interface, it receives back, confirm,
 * preview, next-step and draft events. The model and UI are built in onActivityCreated, so the
 * methods that use them assume that has run.
 */
package com.oblarel.life;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.oblarel.R;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.gallery.Image;
import com.oblarel.gallery.ImageList;
import com.oblarel.sharepreferences.SpotEditorPreviewPreferences;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.GeoDegree;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.DraftBoxPop;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class LifeSelectFragment extends Fragment implements ILifeSelectUiController, LifeSelectModel.ImageAlbumRequestCallback {
    private int draftNum; //草稿数量
    private ILifeSelectUi ui;
    private ILifeSelectModel model;
    /**
     * Bucket key of the album on screen. It is null until an album is picked, and reset sets it to
     * "" before choosing the first picker entry. In findAlbum, both null and empty select the
     * all-images list.
     */
    private String albumKey;
    /**
     * Upper bound on checked images; canAddImage compares the model's count against it, and reset
     * can replace it.
     */
    private int maxCount;
    /**
     * Set only when the attached activity implements the callback interface; otherwise it stays
     * null.
     */
    private LifeSelectFragmentCallback mCallback;
    /**
     * Kept with a trailing slash because it is concatenated directly with cameraPhotoName to form
     * the file path.
     */
    private String cameraPhotoDir = Environment.getExternalStorageDirectory() + "/Oblarel/CameraPhoto/";
    /**
     * Name of the last camera shot, a millisecond timestamp plus ".jpg". It is also stored in
     * preferences, and onActivityResult reads it back from there.
     */
    private String cameraPhotoName = "";
    private View rootView;
    /**
     * Read from the arguments; 1 selects the add-photo layout and makes back always finish the
     * activity.
     */
    private int displayType;
    /**
     * Created lazily in showDraftPop and reused; it stays null until a draft count has been
     * reported.
     */
    private DraftBoxPop draftBoxPop;
    public LifeSelectFragment() {
    }

    /**
     * Implemented by the host activity to take navigation and result events from this fragment.
     */
    public interface LifeSelectFragmentCallback {

        void goBack();

        void onConfirm();

        void openPreview(int index, int maxCount);

        boolean isStepActive();

        boolean isDraftShowing();

        void draftToStep2(Intent intent);

        void onNextStep();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with the provided parameters.
     *
     * @param maxCount The max number of images that can be selected
     * @return A new instance of fragment LifeSelectFragment.
     */
    public static LifeSelectFragment newInstance(int maxCount) {
        // Only maxCount goes into the arguments, so an instance made here reads displayType as 0
        // in onCreate and uses the life story layout.
        LifeSelectFragment fragment = new LifeSelectFragment();
        Bundle args = new Bundle();
        args.putInt("maxCount", maxCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so absent arguments leave a limit of 0
            // and display type 0.
            maxCount = getArguments().getInt("maxCount");
            displayType = getArguments().getInt("displayType");
        }

        // Empties the track photo directory each time the fragment is created.
        FileUtil.deleteFile(PathUtility.getTrackPhotoDirTwo());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, mCallback stays null.
        if (activity instanceof LifeSelectFragmentCallback) {
            mCallback = (LifeSelectFragmentCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (displayType == 1) {
            // Display type 1 uses the add-photo layout; any other value uses the life story
            // layout.
            rootView = inflater.inflate(R.layout.fragment_hunter_add_photo, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_life_story, container, false);
        }
        // Kept because the UI is built on it in onActivityCreated and showDraftPop posts its
        // runnable on it.
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, not in onCreateView, because both need the activity and the UI also needs
        // the already inflated rootView.
        model = new LifeSelectModel(getActivity());
        ui = new LifeSelectUi(getActivity(), rootView, this);

        // Starts the worker; album items and the all-images list arrive later on this thread
        // through onUpdateItem and onResultImageList.
        model.requestImages(this);

        // Must follow requestImages: loadDrafts reports through the callback that requestImages
        // stores, and it runs synchronously here.
        model.loadDrafts();

        TCAgent.onEvent(getActivity(), getString(R.string.tc_event_pv_picselect));
        Logger.debug("event", "------onActivityCreated tc_event_pv_picselect");
    }

    @Override
    public void onUpdateItem(LifeSelectModel.Item item) {
        // Picker entries without a cover image are not added.
        if (ui != null && item != null && item.cover != null) {
            ui.addPickerListData(item);
        }
    }

    @Override
    public void onResultImageList(ImageList imageList) {
        // A null or empty list shows the no-photo layout instead. The padding item is added only
        // when the grid had no data, so it is appended once.
        if (ui != null && imageList != null && !imageList.isEmpty()) {

            List<ILifeSelectItem> items = buildItems(imageList);
            if (ui.getSelectUiData() == null || ui.getSelectUiData().isEmpty()) {
                items.add(new LifeSelectItemPadding());
            }
            ui.addSelectUiData(items);
        } else if (ui != null) {
            ui.setNoPhotoLayoutVisablity(true);
        }
    }

    /**
     * Walks the list in order and emits a date header whenever an image's yyyy-MM-dd day differs
     * from the image that started the current header. Each image cell gets its list index as order
     * and its position within that day as space type. Example: days A, A, B give header A,
     * cell(order 0, space 0), cell(1, 1), header B, cell(2, 0).
     */
    private List<ILifeSelectItem> buildItems(@NonNull ImageList imageList) {
        List<ILifeSelectItem> items = new ArrayList<>();

        Image image = null;
        int dateIndex = 0;
        for (int i = 0; i < imageList.getCount(); i++) {
            // Null entries are skipped, so they leave gaps in the order numbers because order uses
            // i.
            if (imageList.getImageAt(i) == null) {
                continue;
            }

            if (image == null || !Utility.formatDate(image.getDateTaken(), "yyyy-MM-dd").equals(Utility.formatDate(imageList.getImageAt(i).getDateTaken(), "yyyy-MM-dd"))) {
                image = imageList.getImageAt(i);
                if (image != null) {
                    items.add(buildDateItem(image.getDateTaken()));
                    dateIndex = 0;
                } else {
                    continue;
                }
            }

            LifeSelectItemImg itemImg = buildImageItem(imageList.getImageAt(i), i, getSpaceTypeForIndex(dateIndex));
            items.add(itemImg);
            dateIndex++;
        }
        return items;
    }

    /**
     * Cycles 0, 1, 2 by position within a day; for example, dateIndex 4 gives (3 + 4) % 3 = 1.
     */
    private int getSpaceTypeForIndex(int dateIndex) {
        return (3 + dateIndex) % 3;
    }

    private LifeSelectItemDate buildDateItem(long time) {
        LifeSelectItemDate itemDate = new LifeSelectItemDate();
        // Header text is the date as yyyy.MM.dd followed by a space and the weekday name.
        itemDate.setText(Utility.formatDate(time, "yyyy.MM.dd") + " " + Utility.getWeekdayName(time));
        return itemDate;
    }

    /**
     * Marks the cell checked when any image in the model's checked list has the same id. This lets
     * selections survive rebuilding the grid for another album.
     */
    private LifeSelectItemImg buildImageItem(Image image, int order, int spaceType) {
        LifeSelectItemImg itemImg = new LifeSelectItemImg();
        itemImg.setOrder(order);
        itemImg.setSpaceType(spaceType);
        for (int i = 0; i < model.getCheckedCount(); i++) {
            Image existImg = model.getCheckedImages().get(i);
            if (existImg != null && image != null && existImg.getId() == image.getId()) {
                itemImg.setChecked(true);
                break;
            }
        }
        itemImg.setImage(image);
        return itemImg;
    }

    @Override
    public void onBackPressed() {
        // Display type 1 always finishes; any other type lets handleBack consume the press first.
        if (displayType != 1) {
            if (!handleBack()) {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Leaving multi-select takes priority over stepping back in the host. It returns false when
     * neither applies, so the caller finishes the activity.
     */
    public boolean handleBack() {
        if (ui.isMultiSelect()) {
            ui.finishSelect();
            return true;
        }

        if (mCallback != null && mCallback.isStepActive()) {
            mCallback.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void showAlbumPicker() {
        // Does nothing until the grid has data.
        if (ui.getSelectUiData() == null || ui.getSelectUiData().isEmpty()) {
            return;
        }

        if (ui.isMultiSelect()) {
            ui.finishSelect();
        } else {
            TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_selectalbum));
            ui.clearSelection();
        }
    }

    /**
     * Looks up the clicked entry's album by key and remembers the key for getAlbumImages and
     * getCurrentAlbumKey. It then rebuilds the grid with a trailing padding item, sets the title
     * to the album name, and leaves multi-select.
     */
    @Override
    public void onPickerListItemClicked(int position) {
        if (ui == null || ui.getPickerListData() == null) {
            return;
        }
        LifeSelectModel.Item item = ui.getPickerListData().get(position);
        ImageList imageList = model.findAlbum(item.key);
        albumKey = item.key;
        ui.showPicker();
        List<ILifeSelectItem> items = buildItems(imageList);
        items.add(new LifeSelectItemPadding());
        ui.setSelectUiData(items);
        ui.changeTitle(item.name);
        ui.finishSelect();
    }

    @Override
    public void onImageClicked(int position) {
        TCAgent.onEvent(getActivity(), getString(R.string.tc_event_pv_pickinpreview));
        Logger.debug("event", "------onImageClicked tc_event_pv_pickinpreview");
        mCallback.openPreview(position, maxCount);
    }

    /**
     * Only image cells toggle. Unchecking removes the image from the model by id, and when the
     * count drops to 0 it hides the picker and reloads images. Checking is refused with an alert
     * once the limit is reached. In both cases the cell and the count change only when the model
     * reports success.
     */
    @Override
    public void onImageChecked(int position) {
        if (ui.getSelectUiData() != null) {
            ILifeSelectItem data = ui.getSelectUiData().get(position);
            // View type 0 is LifeSelectItemImg, which makes the cast valid; headers and padding
            // fall through untouched.
            if (data.getViewType() == 0) {
                LifeSelectItemImg itemImg = (LifeSelectItemImg) data;
                if (itemImg.isChecked()) {
                    if (model.removeChecked(itemImg.getImage().getId())) {
                        ui.setItemSelected(false, position);
                        int count = getCheckedImages() == null ? 0 : getCheckedImages().size();
                        ui.setCompleteCount(count);
                        if (count == 0) {
                            ui.hidePicker();
                            ui.loadImages();
                        }

                    }
                } else {
                    // For example, with maxCount 9 and 9 images already checked, the alert is
                    // shown and nothing is added.
                    if (canAddImage()) {
                        if (model.addChecked(itemImg.getImage())) {
                            ui.refreshPreview();
                            ui.scrollToTop();

                            ui.setItemSelected(true, position);
                            ui.setCompleteCount(getCheckedImages() == null ? 0 :  getCheckedImages().size());
                        }
                    } else {
                        ui.alertMaxNum(maxCount);
                    }
                }
            }
        }
    }

    /**
     * Strict less-than: with maxCount 9, an add is allowed at count 8 and refused at 9.
     */
    public boolean canAddImage() {
        return model.getCheckedCount() < maxCount;
    }

    /**
     * Returns null only before onActivityCreated has built the model.
     */
    public List<Image> getCheckedImages() {
        return model != null ? model.getCheckedImages() : null;
    }

    /**
     * Copies the current album's images, in order, into a new list. It returns null when no loaded
     * list matches albumKey.
     */
    public List<Image> getAlbumImages() {
        ImageList imageList = model.findAlbum(albumKey);
        List<Image> images = null;
        if (imageList != null) {
            images = new ArrayList<>();
            for (int i = 0; i < imageList.getCount(); i++) {
                images.add(imageList.getImageAt(i));
            }
        }

        return images;
    }

    @Override
    public void onConfirmSelection() {
        mCallback.onConfirm();
    }

    @Override
    public String getCurrentAlbumKey() {
        return albumKey;
    }

    /**
     * Clears the selection and applies the new limit. If the picker has entries, it then reopens
     * the first entry as the current album, much like onPickerListItemClicked. With no entries,
     * albumKey stays "".
     */
    public void reset(int maxCount) {
        ui.loadImages();
        ui.hidePicker();
        albumKey = "";
        this.maxCount = maxCount;
        model.clearChecked();
        ui.setCompleteCount(0);
        if (ui.getPickerListData() != null && !ui.getPickerListData().isEmpty()) {
            if (ui.isMultiSelect()) {
                ui.finishSelect();
            }
            LifeSelectModel.Item item = ui.getPickerListData().get(0);
            ImageList imageList = model.findAlbum(item.key);
            albumKey = item.key;
            ui.showPicker();
            List<ILifeSelectItem> items = buildItems(imageList);
            items.add(new LifeSelectItemPadding());
            ui.setSelectUiData(items);
            ui.changeTitle(item.name);
        }

    }

    @Override
    public void onNextStep() {
        // The host's next step is triggered only when at least one image is checked.
        if (getCheckedImages() != null && !getCheckedImages().isEmpty()) {
            mCallback.onNextStep();
        }
    }

    @Override
    public void onDraftNum(int draftNum) {
        // The count is recorded and the popup shown 500 ms later only when the host is not in a
        // step.
        if (!mCallback.isStepActive()) {
            this.draftNum = draftNum;
            showDraftPop(draftNum, 500);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        VdsAgent.onFragmentHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
        // Hiding dismisses the popup. Showing again redisplays it at once with the last count, but
        // only if the popup was created before and the host is neither in a step nor showing
        // drafts.
        if (hidden) {
            if (draftBoxPop != null) {
                draftBoxPop.dismiss();
            }

        } else {
            if (draftBoxPop != null && !mCallback.isStepActive() && !mCallback.isDraftShowing()) {
                showDraftPop(draftNum, 0);
            }
        }
    }

    /**
     * Request codes for the camera and the draft box. The two public result codes are what
     * onActivityResult compares against the draft box's result.
     */
    private static final int REQUEST_CAMERA_PHOTO = 101;
    private static final int REQUEST_DRAFT_BOX = 102;
    public static final int RESULT_NULL_UPDATE = 103;
    public static final int RESULT_TO_STEPTWO = 104;

    @Override
    public void openCamera() {
        TCAgent.onEvent(getActivity(), getString(R.string.tv_event_click_picselectwithcamera));
        if (!canAddImage()) {
            Utility.showToastText(getActivity(), getString(R.string.life_max_num_alert, "" + maxCount));
        } else {
            Intent cameraIntent = new Intent();
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraPhotoName = System.currentTimeMillis() + ".jpg";
            Uri uri = createPhotoUri(cameraPhotoName);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cameraIntent, REQUEST_CAMERA_PHOTO);
            SpotEditorPreviewPreferences mPreferences = SpotEditorPreviewPreferences.getInstance();
            mPreferences.setTakePhoto(cameraPhotoName);
        }
    }


    /**
     * Creates the camera photo directory if needed and returns the file uri for the given photo name.
     */
    private Uri createPhotoUri(String cameraPhotoName) {
        File fileDir = new File(cameraPhotoDir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(cameraPhotoDir, cameraPhotoName);
        return Uri.fromFile(file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result is used only if it is OK and the file exists. It becomes an Image with
        // the file path and, if EXIF reading succeeds, GPS coordinates. That image is appended
        // directly to the model's checked list, the host is told to confirm, and a media scan is
        // requested.
        if (requestCode == REQUEST_CAMERA_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                SpotEditorPreviewPreferences mPreferences = SpotEditorPreviewPreferences.getInstance();
                cameraPhotoName = mPreferences.getTakePhotoName();
                File pic = new File(cameraPhotoDir, cameraPhotoName);
                if (pic.exists()) {
                    List<Image> checkedImages = model.getCheckedImages();
                    Image image = new Image();

                    image.setmDataPath(cameraPhotoDir + cameraPhotoName);

                    try {
                        ExifInterfaceImpl mExif = new ExifInterfaceImpl(cameraPhotoDir
                                + cameraPhotoName);
                        if (mExif != null) {
                            GeoDegree geoDegree = new GeoDegree(mExif);
                            image.setLatitude(geoDegree.getLatitude());
                            image.setLongitude(geoDegree.getLongitude());
                        }
                    } catch (IOException e) {
                        // An EXIF read error only prints the stack trace; the image is still added
                        // without coordinates.
                        e.printStackTrace();
                    }
                    checkedImages.add(image);
                    mCallback.onConfirm();
                    scanMediaFile(getActivity(), cameraPhotoDir + cameraPhotoName);
                }
            }
        } else if (requestCode == REQUEST_DRAFT_BOX) {
            // RESULT_NULL_UPDATE carries the new "draft_num". A value of 0 or less, including a
            // missing extra, dismisses the popup; otherwise the stored count and the popup are
            // updated. RESULT_TO_STEPTWO hands the whole intent to the host.
            if (resultCode == RESULT_NULL_UPDATE && data != null) {
                if (draftBoxPop != null) {
                    int draftNum = data.getIntExtra("draft_num", 0);
                    if (draftNum <= 0) {
                        draftBoxPop.dismiss();
                    } else {
                        this.draftNum = draftNum;
                        draftBoxPop.setDraftNum(draftNum);
                    }
                }
            } else if (resultCode == RESULT_TO_STEPTWO && data != null) {
                mCallback.draftToStep2(data);
            }
        }

    }

    /**
     * Asks the media scanner to index the file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with
     * the file's uri.
     */
    public static void scanMediaFile(Context mContext, String newName) {
        File file = new File(newName);
        Uri contentUri = Uri.fromFile(file);
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
    }

    /**
     * Makes the given list the model's checked list; setCheckedImage stores the reference itself.
     * The grid is then reloaded and every image cell's check mark reset to whether its id appears
     * in that list. Preview refresh and scroll run once per matching cell.
     */
    public void updateCheckList(List<Image> checkList) {
        model.setCheckedImage(checkList);
        ui.hidePicker();
        ui.loadImages();
        for (int i = 0; i < ui.getSelectUiData().size(); i++) {
            ILifeSelectItem item = ui.getSelectUiData().get(i);
            if (item.getViewType() == 0) {
                LifeSelectItemImg itemImg = (LifeSelectItemImg) item;
                itemImg.setChecked(false);
                for (int j = 0; j < checkList.size(); j++) {
                    if (itemImg.getImage()._id == checkList.get(j).getId()) {
                        itemImg.setChecked(true);
                        ui.refreshPreview();
                        ui.scrollToTop();
                        break;
                    }
                }
            }

        }
        // Runs after all check marks are set, then the count is refreshed from the new list.
        ui.initUi();
        ui.setCompleteCount(getCheckedImages() == null ? 0 : getCheckedImages().size());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the popup window does not stay up after the fragment is destroyed.
        if (draftBoxPop != null) {
            draftBoxPop.dismiss();
        }
    }

    /**
     * Runs on rootView's queue after delay ms. One popup is created and reused, shown 16 dp below
     * the picker view, with its launch listener reset on each call. A fragment that has left by
     * then shows nothing; a hidden one shows it when it is shown again.
     */
    private void showDraftPop(final int draftNum, long delay) {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (draftBoxPop == null) {
                    draftBoxPop = new DraftBoxPop(getActivity());
                }
                draftBoxPop.setLaunch(new DraftBoxPop.LaunchDraftView() {
                    @Override
                    public void launchDraftView() {
                        Intent intent = new Intent(getActivity(), DraftBoxActivity.class);
                        startActivityForResult(intent, REQUEST_DRAFT_BOX);
                    }
                });
                // The count and launch listener are updated even while hidden, so onHiddenChanged
                // later shows current data.
                draftBoxPop.setDraftNum(draftNum);
                if (isHidden()) {
                    return;
                }
                DraftBoxPop popupWindow = draftBoxPop;
                View show_pop = ui.getPickerView();
                // The 16 dp offset is converted to pixels for the current display.
                int px = Utility.dipToPx(getActivity(), 16.0F);
                // Both branches anchor the popup below the picker view with the pixel offset; a
                // PopupWindow is shown through VdsAgent.
                if (!(popupWindow instanceof PopupWindow)) {
                    popupWindow.showAsDropDown(show_pop, 0, px);
                } else {
                    VdsAgent.showAsDropDown((PopupWindow) popupWindow, show_pop, 0, px);
                }
                draftBoxPop.update();
            }
        }, delay);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * These lifecycle and visibility hooks only forward to VdsAgent besides calling the
     * superclass.
     */
    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
