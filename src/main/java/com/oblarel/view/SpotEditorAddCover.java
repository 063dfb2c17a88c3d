/*
 * Lets the user pick one cover image for a trip from a grid. onCreate sets up the image fetcher
 * and views, shows a loading state, and then fills spotImages in two steps. First it adds the
 * checked preview images held by UploadManagerSpot. Then, when the trip-detail request returns, it
 * appends every remote photo found under the day, spot and detail lists. Tapping a cell makes that
 * image the only checked one, and the OK button returns it to the caller as the "img" extra with
 * RESULT_OK.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.gallery.ImageCache;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.view.adapter.SpotEditorCoverAdapter;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotEditorAddCover extends BaseActivity implements View.OnClickListener, ILoadLayoutController {
    private GridView coverGrid;
    private ImageButton okButton, backButton;
    private TextView titleView;

    private SpotEditorCoverAdapter coverAdapter;
    private ImageFetcher imageFetcher;
    private NetTripManager netTripManager;
    private String tripId;
    /**
     * Passed to the adapter at creation and appended to by loadCheckedImages and the remote load.
     * The grid click listener indexes this list by row position, so its order is the grid order:
     * local images first, then remote ones.
     */
    private List<SpotPreviewImage> spotImages = null;

    private LoadLayoutUi loadLayoutUi;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.chose_cover_activity);

        netTripManager = new NetTripManager(this);
        // May be null when the extra is absent; it is passed unchanged to getTripDetail.
        tripId = getIntent().getStringExtra("tripid");

        spotImages = new ArrayList<>();

        initImageFetcher();
        initViews();

        // Must run after initViews, because coverGrid is handed in as the content view and is only
        // assigned there.
        loadLayoutUi = LoadLayoutUi.Builder.create(this, this, (ViewGroup)this.findViewById(R.id.load_container), coverGrid).build();

        // The loading state stays until the remote callback switches to content or to the empty
        // view; loadCheckedImages alone never changes it.
        showLoading();

        loadCheckedImages();
    }

    private void initViews() {
        coverGrid = (GridView) findViewById(R.id.glCover);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.cover_setting);

        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Assumes adapter positions map one-to-one onto spotImages.
                SpotPreviewImage image = spotImages.get(position);

                // Keeps a single selection by emptying the checked list and adding only the tapped
                // image. Tapping the image that is already checked changes nothing, so a selection
                // can be moved but not cleared.
                if (!coverAdapter.getCheckedImages().contains(image)) {
                    coverAdapter.getCheckedImages().clear();
                    coverAdapter.getCheckedImages().add(image);

                    coverAdapter.notifyDataSetChanged();
                }
            }
        });

        // initImageFetcher runs before initViews in onCreate, so imageFetcher is already set when
        // the adapter is built.
        coverAdapter = new SpotEditorCoverAdapter(this, spotImages, imageFetcher);
        coverGrid.setAdapter(coverAdapter);

        bindClickListeners();
    }

    private void bindClickListeners() {
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void loadCheckedImages() {
        // Only SpotPreviewImage items flagged as checked are kept; other ISpotPreviewItem kinds
        // and unchecked images are skipped. A null or empty list skips straight to the remote
        // load.
        List<ISpotPreviewItem> checkedImages = UploadManagerSpot.getInstance().getPreviewItems();

        if (checkedImages != null && checkedImages.size() > 0) {
            for (ISpotPreviewItem checkedItem : checkedImages) {
                if (checkedItem instanceof SpotPreviewImage) {
                    SpotPreviewImage checkedImage = (SpotPreviewImage) checkedItem;
                    if (checkedImage.isCheck()) {
                        spotImages.add(checkedImage);
                    }
                }
            }

            // OK becomes visible as soon as one candidate exists; otherwise it keeps its layout
            // visibility until remote images arrive.
            if (!spotImages.isEmpty()) {
                okButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs whether or not local images were found.
        loadRemoteImages();
    }

    private void initImageFetcher() {
        int previewImageSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        int previewImageSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Three columns and four spacing gaps. For example, a 1080 px wide screen with 8 px
        // spacing gives (1080 - 32) / 3 = 349 px per column, and integer division drops the
        // remainder.
        int columnWidth = (dm.widthPixels - previewImageSpacing * 4) / 3;
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        imageFetcher = new ImageFetcher(this, columnWidth);
        imageFetcher.setLoadingImage(R.drawable.photo_placeholder);
        // The cache is sized for square thumbnails one column wide.
        imageFetcher.initImageCache(columnWidth, columnWidth, cacheParams);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
        case R.id.btnOK:
            // With nothing checked, OK does nothing and the screen stays open. Only the first
            // checked image is returned, and it is cast to Parcelable so it can travel in the
            // Intent.
            if (!coverAdapter.getCheckedImages().isEmpty()) {
                Intent data = new Intent();
                data.putExtra("img", (Parcelable) coverAdapter.getCheckedImages().get(0));
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        case R.id.btnBack:
            finish();
            break;
        }
    }

    private void loadRemoteImages() {
        // Parsed images go into a local list first; spotImages and the views are only touched
        // inside the runOnUiThread block.
        netTripManager.getTripDetail(tripId, 100, new HttpTask.EventListener() {

            @Override
            public void onStart(int requestId) {

            }

            @Override
            public void onReturnValues(String response, int requestId, int httpStatusCode) {
                final List<SpotPreviewImage> remoteImages = new ArrayList<>();
                try {
                    // An empty response, a non-zero status or missing arrays all leave
                    // remoteImages empty. That empty list still reaches the UI block, which then
                    // shows the empty state if there are no local images either.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response), dataJson;
                        JSONArray jsonArray, spotListArray, detailListArray;
                        if (jsonObject.optInt("status") == 0) {
                            dataJson = jsonObject.optJSONObject("data");
                            jsonArray = dataJson != null ? dataJson.optJSONArray("day_list") : null;
                            // Walks day_list, then spot_list, then detail_list; a missing array at
                            // any level ends that level's loop.
                            for (int x = 0; jsonArray != null && x < jsonArray.length(); x++) {
                                spotListArray = jsonArray.optJSONObject(x).optJSONArray("spot_list");
                                for (int y = 0; spotListArray != null && y < spotListArray.length(); y++) {
                                    detailListArray = spotListArray.optJSONObject(y).optJSONArray("detail_list");
                                    for (int z = 0; detailListArray != null && z < detailListArray.length(); z++) {
                                        JSONObject detailObject = detailListArray.optJSONObject(z);
                                        SpotPreviewImage spotImage = new SpotPreviewImage();
                                        spotImage.setRemoteUrl(detailObject.optString("photo_s"));
                                        spotImage.setDetailId(detailObject.optString("detail_id"));

                                        // Details with a missing or empty photo_s are dropped, so
                                        // every remote entry has a URL to load.
                                        if (!TextUtils.isEmpty(spotImage.getRemoteUrl())) {
                                            remoteImages.add(spotImage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Images parsed before the exception stay in remoteImages and are still added
                    // below.
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spotImages.addAll(remoteImages);
                        if (!spotImages.isEmpty()) {
                            okButton.setVisibility(View.VISIBLE);
                        }
                        coverAdapter.notifyDataSetChanged();

                        // The empty view shows only when both the local and remote images are
                        // absent.
                        showEmpty(spotImages.isEmpty());
                    }
                });
            }

            @Override
            public void onReturnBytes(byte[] bytes, int requestId, int httpStatusCode) {
            }
        });
    }

    /**
     * Required by ILoadLayoutController but does nothing; the load state is driven by showLoading
     * and showEmpty.
     */
    @Override
    public void showLoadLayout() {

    }

    public void showLoading() {
        loadLayoutUi.showLoading(true);
    }

    public void showEmpty(boolean empty) {
        if (empty) {
            loadLayoutUi.showDefaultEmpty();
        } else {
            loadLayoutUi.showContent();
        }
    }
}
