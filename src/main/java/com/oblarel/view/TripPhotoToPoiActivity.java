/*
 * Lets the user sort a strip of selected photos and videos into places (POIs) by dragging them
 * onto a second horizontal list, then hands the grouping to the trip editor. On creation it reads
 * the chosen images, starts video cover generation on a worker thread and fetches candidate POIs.
 * Online, it builds a coordinate list in the background and requests nearby POIs through a
 * listener whose results are routed to the UI thread by a handler; offline, it lists the trip's
 * stored POIs. Both adapters read shared activity state: selectedImages backs the photo strip, and
 * poiAdapter.pois holds each place with its assigned images. Drops, deletions and results from
 * child screens move images between these two lists and then refresh both adapters and the count
 * label.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.PhotoPoi;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.gallery.Image;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.tempt.Util;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.oblarel.view.drag.DragController;
import com.oblarel.view.drag.DragLayer;
import com.oblarel.view.drag.DragSource;
import com.oblarel.view.drag.HorizontalListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tendcloud.tenddata.TCAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Both lists stay in step: an image is either in selectedImages, shown in the photo strip, or
 * inside one PhotoPoi's images list, and every move between them is followed by
 * notifyDataSetChanged on both adapters.
 */
public class TripPhotoToPoiActivity extends BaseActivity {
    private HorizontalListView photoListView;
    private HorizontalListView poiListView;
    /**
     * Replaced in readIntent by the intent extra, so the empty list only survives when the
     * activity has no intent.
     */
    private ArrayList<Image> selectedImages = new ArrayList<>();
    private Handler uiHandler = new Handler();
    private ImageButton okButton;
    private ImageButton backButton;
    private TextView titleView;
    private TextView photoCountView;
    private ImageButton addPoiButton;
    private PhotosAdapter photosAdapter;
    private PoiAdapter poiAdapter;
    /**
     * Right padding for the last POI item only, so the final card does not sit flush against the
     * list edge.
     */
    private int photoPaddingRight;
    private DragController dragController;
    private PopDialog deleteDialog;
    /**
     * Position of the POI last tapped or long-pressed; the delete dialog and the result of the POI
     * photos screen (request 2) both act on this index, so it must be set before either opens.
     */
    private int selectedPoiPosition;
    private TextView noPhotoView;
    /**
     * Set to true by onDragEnd and to false by onDragStart; a slide animation that ends while it
     * is still false hides its row.
     */
    private boolean isDragging;
    /**
     * The image under the long-pressed row; getSelectedImages always puts it first, even when that
     * row is not in the selection.
     */
    private Image draggedImage;
    private Activity activity;
    private boolean isEditTrip;
    private ProgressDialog progressDialog;
    /**
     * JSON array of coordinate pairs for the nearby-POI request, filled on the background thread
     * in fetchPois and read back in finishLoading on the UI thread.
     */
    private JSONArray coordinates;

    private CurrentTripCenter tripCenter;
    private Trip trip;

    private NetTripManager netTripManager;

    /**
     * Created on the main thread, so every message posted from the HTTP listener is handled there
     * and may touch the adapters. arg1 of -1 means fall back to the trip's stored POIs; arg1 of 3
     * is the nearby-POI reply, with arg2 set to 1 on success and msg.obj holding the parsed list.
     */
    private Handler poiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                loadPois();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } else if (msg.arg1 == 3) {
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (1 == msg.arg2) {
                    // An empty or failed nearby result falls through to loadPois, so the user
                    // still sees the trip's own places.
                    List<NetPoi> netPois = (List<NetPoi>) msg.obj;
                    if (netPois.size() > 0) {
                        PhotoPoi tempPoi;
                        for (NetPoi tempNetPoi : netPois) {
                            tempPoi = new PhotoPoi();
                            tempPoi.poi = tempNetPoi;
                            poiAdapter.pois.add(tempPoi);
                        }
                        poiAdapter.notifyDataSetChanged();
                    } else {
                        loadPois();
                    }
                } else {
                    loadPois();
                }
            }
        }
    };
    /**
     * Turns HTTP callbacks into handler messages. A status code of 0 is sent as arg1 -1 whatever
     * the command. Otherwise only command 3 is forwarded: a 200 result is parsed into NetPoi
     * beans, and any other status goes out with arg2 0.
     */
    private HttpTask.EventListener poiRequestListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int command) {
        }

        @Override
        public void onReturnValues(String result, int command, int statusCode) {
            Message msg = new Message();
            msg.arg1 = command;
            // Example: status 0 for command 3 sends arg1 -1, which loads local POIs. Status 404
            // for command 3 sends arg1 3 with arg2 0, which also ends in loadPois. Status 200
            // sends arg1 3 with arg2 1 and the parsed list.
            if (0 == statusCode) {
                msg.arg1 = -1;
                poiHandler.sendMessage(msg);
                msg = new Message();
            } else if (command == 3) {
                if (200 == statusCode) {
                    msg.arg2 = 1;
                    msg.obj = BeanFactory.parsePoiList(result);
                } else {
                    msg.arg2 = 0;
                }
                poiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onReturnBytes(byte[] result, int command, int statusCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_photo_to_poi_activity);

        // Kept as a field so anonymous listeners and the inner adapters can use it as a Context.
        activity = this;
        // Order matters: initViews reads selectedImages and isEditTrip, and setListeners uses the
        // views, adapters and dialog that initViews creates.
        readIntent();
        initViews();
        setListeners();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            // When the extra is absent, this can leave selectedImages null; later code such as
            // fetchPois and the adapters calls size() on it directly.
            selectedImages = intent.getParcelableArrayListExtra("select_images");
            isEditTrip = intent.getBooleanExtra("isEditTrip", false);
        }
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        okButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_photo_to_poi);

        photoCountView = (TextView) findViewById(R.id.tvPhotoCount);
        noPhotoView = (TextView) findViewById(R.id.tvNoPhoto);
        // Read once here and applied in PoiAdapter.getView to whichever item is currently last.
        photoPaddingRight = getResources().getDimensionPixelSize(R.dimen.photoPaddingRight);

        if (null != selectedImages) {
            photoCountView.setText(getString(R.string.tv_photo_to_poi_count, selectedImages.size()));
        }
        photoListView = (HorizontalListView) findViewById(R.id.lvPhoto);

        photosAdapter = new PhotosAdapter();
        photoListView.setAdapter(photosAdapter);
        // Started before the POI list exists; covers arrive later through uiHandler and are
        // written into already-bound photo rows.
        generateThumbnails();

        poiListView = (HorizontalListView) findViewById(R.id.lvPoi);
        poiAdapter = new PoiAdapter();
        poiListView.setAdapter(poiAdapter);
        addPoiButton = (ImageButton) findViewById(R.id.btnAddPhotoPoi);

        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        // In edit mode the trip comes from the center's secondary slot, otherwise from the current
        // trip; loadPois lists POIs from whichever trip is chosen here.
        if (isEditTrip) {
            trip = tripCenter.getSecondaryTrip();
        } else {
            trip = tripCenter.getCurrentTrip();
        }

        progressDialog = new ProgressDialog(activity);
        // Needs progressDialog, poiAdapter and trip already set, because both of its branches end
        // up filling poiAdapter.
        fetchPois();

        dragController = new DragController(this);
        // The POI list is the only drop target; a drop reaches poiDropListener through
        // setOnItemReceiverListener in setListeners.
        dragController.addDropTarget(poiListView);

        deleteDialog = new PopDialog(activity, new String[]{getString(R.string.tv_del_photo_poi)});
        deleteDialog.setCanceledOnTouchOutside(true);

        // Paired with unregisterReceiver in onDestroy, so a POI broadcast while this screen lives
        // is put at the head of the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_add_poi");
        registerReceiver(poiReceiver, intentFilter);
    }

    /**
     * 求取POI
     */
    private void fetchPois() {
        // With no network, POIs come only from local trip data. Otherwise a background task
        // collects photo coordinates, and onPostExecute then either requests nearby POIs as
        // command 3 or falls back to loadPois when no image has a location.
        if (!Utility.isNetworkConnected(activity)) {
            loadPois();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                // Runs on the worker thread. Each image's raw longitude and latitude go through
                // AMapLocationUtility.correctCoordinate. The pair is added only when both raw
                // values are non-zero, with index 1 of the corrected array written before index 0.
                // Example: three images, one with longitude 0, yield two pairs.
                protected Void buildCoordinates(Void... params) {
                    netTripManager = new NetTripManager(getApplicationContext());
                    coordinates = new JSONArray();
                    double[] coordinate;
                    double longitude;
                    double latitude;
                    for (int i = 0; i < selectedImages.size(); i++) {
                        longitude = selectedImages.get(i).longitude;
                        latitude = selectedImages.get(i).latitude;
                        coordinate = AMapLocationUtility.correctCoordinate(longitude, latitude, getApplicationContext());
                        if (0 != longitude && 0 != latitude) {
                            JSONArray tempCoordinate = new JSONArray();
                            try {
                                tempCoordinate.put(coordinate[1]);
                                tempCoordinate.put(coordinate[0]);
                                coordinates.put(tempCoordinate);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    finishLoading(result);
                }

                // Runs on the UI thread after buildCoordinates. The dialog is dismissed before the
                // request, so no progress is shown while the nearby query is in flight; poiHandler
                // dismisses it again if it is still open.
                protected void finishLoading(Void result) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (coordinates.length() > 0) {
                        netTripManager.getNearbyPois(coordinates.toString(), 3, poiRequestListener);
                    } else {
                        loadPois();
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return buildCoordinates(params);
                }
            }.execute();
        }
    }

    /**
     * Appends, and never clears, the trip's stored POIs to poiAdapter.pois, wrapping each in a
     * PhotoPoi with no images. It does nothing when no trip was found.
     */
    public void loadPois() {
        if (null != trip) {
            List<NetPoi> netPois;
            // The second argument is a fixed filter passed through to CurrentTripCenter.
            netPois = tripCenter.getPoisByTrip(trip.id, "4");
            PhotoPoi tempPoi;
            for (NetPoi tempNetPoi : netPois) {
                tempPoi = new PhotoPoi();
                tempPoi.poi = tempNetPoi;
                poiAdapter.pois.add(tempPoi);
            }
            poiAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TCAgent.onEvent(activity, getString(R.string.talking_data_photo_to_poi), getString(R.string.talking_data_photo_to_poi_back));
    }

    private void setListeners() {
        // Disabling the button blocks a second tap from starting the editor twice. Photos still in
        // the strip are bundled as a PhotoPoi with a null poi and appended last, so the editor
        // receives every image, placed or not.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                Intent intent = new Intent();
                intent.setClass(activity, AMapTripEditActivity.class);
                if (selectedImages.size() > 0) {
                    PhotoPoi lPoi = new PhotoPoi();
                    lPoi.poi = null;
                    lPoi.images = selectedImages;
                    poiAdapter.pois.add(lPoi);
                }

                intent.putExtra("isEditTrip", isEditTrip);
                intent.putParcelableArrayListExtra("poi_images", poiAdapter.pois);
                // CLEAR_TOP returns to an existing editor instance in the task instead of stacking
                // a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                TCAgent.onEvent(activity, getString(R.string.talking_data_photo_to_poi), getString(R.string.talking_data_photo_to_poi_ok));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                TCAgent.onEvent(activity, getString(R.string.talking_data_photo_to_poi), getString(R.string.talking_data_photo_to_poi_back));
            }
        });

        addPoiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the POI search with zero coordinates and request code 1; the chosen POI
                // comes back in onActivityResult.
                Intent intent = new Intent();
                intent.putExtra("Latitude", 0);
                intent.putExtra("Longitude", 0);
                intent.setClass(getApplicationContext(), ChoosePoiActivity.class);
                // Passed through as the search box hint.
                intent.putExtra("serch_hint", "\u5730\u70b9");
                intent.putExtra("serch_type", 0);
                intent.putExtra("isEditTrip", isEditTrip);
                startActivityForResult(intent, 1);
                TCAgent.onEvent(activity, getString(R.string.talking_data_photo_to_poi), getString(R.string.talking_data_photo_to_poi_add));
            }
        });

        poiListView.setOnItemReceiverListener(poiDropListener);
        // A tap opens the POI's photo screen only when it already holds images. Request code 2
        // makes onActivityResult apply the removals to the position saved here.
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoPoi lPoi = poiAdapter.pois.get(position);
                if (lPoi.images.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(activity, TripPoiPhotosActivity.class);
                    intent.putExtra("photo_poi", lPoi);
                    startActivityForResult(intent, 2);
                    selectedPoiPosition = position;
                }
            }
        });
        poiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!deleteDialog.isShowing()) {
                    deleteDialog.show();
                }

                selectedPoiPosition = position;
                // Returning false lets the list go on handling the long press after the dialog
                // opens.
                return false;
            }
        });
        deleteDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the dialog's only option, delete: the POI's images go back to the end
                // of the strip and the POI is removed. Any tap dismisses the dialog and refreshes
                // the count.
                if (position == 0) {
                    selectedImages.addAll(poiAdapter.pois.get(selectedPoiPosition).images);
                    poiAdapter.pois.remove(selectedPoiPosition);
                    // Setting the animation mark one below the removed slot makes the card that
                    // slides into that slot play the entry animation again on its next bind.
                    poiAdapter.lastAnimatedPosition = selectedPoiPosition - 1;
                    photosAdapter.notifyDataSetChanged();
                    poiAdapter.notifyDataSetChanged();

                }

                deleteDialog.dismiss();
                photoCountView.setText(getString(R.string.tv_photo_to_poi_count, selectedImages.size()));
                if (selectedImages.size() > 0) {
                    noPhotoView.setVisibility(View.GONE);
                    photoCountView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only rows tagged "dl" plus a selected position take part in the drag visuals; rows
        // scrolled out of view have no such child and are skipped.
        dragController.setDragListener(new DragController.DragListener() {
            @Override
            public void onDragEnd() {
                // Once the drag ends, every selected row is shown again. This undoes the hiding
                // that onDragStart's animations may have done.
                int size = photosAdapter.selectedPositions.size();
                isDragging = true;
                for (int i = 0; i < size; i++) {
                    if (photosAdapter.selectedPositions.valueAt(i)) {
                        int position = photosAdapter.selectedPositions.keyAt(i);
                        final View dragView = photoListView.findViewWithTag("dl" + position);
                        if (null != dragView) {
                            dragView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onDragStart(int type, DragSource dragSource, Object result, int fromType) {
                isDragging = false;
                int dropPosition = (Integer) result;
                final int dragViewCount = photosAdapter.selectedPositions.size();
                for (int i = 0; i < dragViewCount; i++) {
                    if (photosAdapter.selectedPositions.valueAt(i)) {
                        int position = photosAdapter.selectedPositions.keyAt(i);
                        final View dragView = photoListView.findViewWithTag("dl" + position);
                        if (null == dragView || dropPosition == position) {
                            continue;
                        } else {
                            Animation animation = null;
                            // Example: dragging position 2 with positions 0 and 5 selected slides
                            // row 5 left and row 0 right.
                            if (dropPosition > position) {
                                animation = AnimationUtils.loadAnimation(activity, R.anim.photo_translate_left);
                            } else {
                                animation = AnimationUtils.loadAnimation(activity, R.anim.photo_translate_right);
                            }

                            dragView.startAnimation(animation);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {
                                    if (!isDragging) {
                                        dragView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs when selected photos are dropped on a POI item. The dragged image and the rest of the
     * selection are put at the front of that POI's images and taken out of the strip; the
     * selection is then cleared, because its positions no longer match the shorter list.
     */
    private AdapterView.OnItemClickListener poiDropListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PhotoPoi lPoi = poiAdapter.pois.get(position);
            ArrayList<Image> temp = photosAdapter.getSelectedImages();
            lPoi.images.addAll(0, temp);
            selectedImages.removeAll(temp);
            poiAdapter.notifyDataSetChanged();
            photosAdapter.notifyDataSetChanged();

            photoCountView.setText(getString(R.string.tv_photo_to_poi_count, selectedImages.size()));
            // When the strip becomes empty, the empty-state text replaces the count.
            if (selectedImages.size() == 0) {
                noPhotoView.setVisibility(View.VISIBLE);
                photoCountView.setVisibility(View.INVISIBLE);
            }

            photosAdapter.selectedPositions.clear();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(poiReceiver);
    }

    /**
     * Inserts a broadcast POI at the head of the list with no duplicate check, unlike
     * PoiAdapter.add. Setting the animation mark to the list size stops the shifted cards from
     * animating again.
     */
    private BroadcastReceiver poiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            NetPoi poi = intent.getParcelableExtra("net_poi");
            PhotoPoi lPoi = new PhotoPoi();
            lPoi.poi = poi;
            poiAdapter.pois.add(0, lPoi);
            poiAdapter.lastAnimatedPosition = poiAdapter.pois.size();
            poiAdapter.notifyDataSetChanged();
            poiListView.setSelection(0);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Request 1 adds a POI chosen in the search
        // screen; request 2 applies edits made in the POI photos screen to the item at
        // selectedPoiPosition.
        if (RESULT_OK == resultCode) {
            if (requestCode == 1) {
                NetPoi poi = data.getParcelableExtra("net_poi");

                PhotoPoi lPoi = new PhotoPoi();
                lPoi.poi = poi;
                // add skips a POI whose name already appears in the list, so choosing the same
                // place twice leaves one card.
                poiAdapter.add(lPoi);
                poiAdapter.lastAnimatedPosition = poiAdapter.pois.size();
                poiAdapter.notifyDataSetChanged();
                poiListView.setSelection(0);
            } else if (requestCode == 2) {
                // Either the whole POI was deleted and all its images return to the strip, or only
                // the returned images are moved back and the POI keeps the rest.
                boolean needDel = data.getBooleanExtra("delete_poi", false);
                if (needDel) {
                    selectedImages.addAll(poiAdapter.pois.get(selectedPoiPosition).images);
                    poiAdapter.pois.remove(selectedPoiPosition);
                } else {
                    ArrayList<Image> deleteImages = data.getParcelableArrayListExtra("delete_images");
                    selectedImages.addAll(deleteImages);
                    poiAdapter.pois.get(selectedPoiPosition).images.removeAll(deleteImages);
                }

                photosAdapter.notifyDataSetChanged();
                poiAdapter.notifyDataSetChanged();
                photoCountView.setText(getString(R.string.tv_photo_to_poi_count, selectedImages.size()));
                if (selectedImages.size() > 0) {
                    noPhotoView.setVisibility(View.GONE);
                    photoCountView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adapter for the places list. pois is read and changed directly by the activity;
     * lastAnimatedPosition marks the highest position that has played the slide-in animation.
     */
    private class PoiAdapter extends BaseAdapter {

        private ViewHolder holder;
        private int paddingLeft, paddingRight, paddingTop, paddingBottom;
        private ArrayList<PhotoPoi> pois = new ArrayList<PhotoPoi>();
        public int lastAnimatedPosition = -1;

        public int getCount() {
            // getItem and getItemId return placeholders, so callers read pois directly by
            // position.
            return null != pois ? pois.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inserts at the head unless a POI with an equal name is already listed; the name
         * comparison reads poi.poi.name on both sides.
         */
        public void add(PhotoPoi poi) {
            boolean isExist = false;
            for (PhotoPoi lPoi : pois) {
                if (poi.poi.name.equals(lPoi.poi.name)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                pois.add(0, poi);
            }
        }

        /**
         * Rows are recycled through ViewHolder. A POI with images and a non-null poi shows the
         * first image's bitmap, or its video cover through Fresco when it has no bitmap yet, plus
         * a count badge. Otherwise the row shows an empty image and no badge.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.trip_poi_item_hlistview, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tvPoiName);
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.countView = (TextView) convertView.findViewById(R.id.tvPhotoCount);
                holder.countLayout = (RelativeLayout) convertView.findViewById(R.id.rlPhotoPoiCount);
                holder.categoryView = (ImageView) convertView.findViewById(R.id.ivPoiCategory);
                holder.countCategoryView = (ImageView) convertView.findViewById(R.id.ivCountPoiCategory);
                holder.photoPoiView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_photo_poi);
                convertView.setTag(holder);

                // Captures the layout's own padding from the first inflated row so that later rows
                // can restore it after the last item was given photoPaddingRight.
                if (paddingTop == 0) {
                    paddingLeft = convertView.getPaddingLeft();
                    paddingRight = convertView.getPaddingRight();
                    paddingTop = convertView.getPaddingTop();
                    paddingBottom = convertView.getPaddingBottom();
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each position animates once when first shown. Example: with the mark at 2, binding
            // position 3 animates and moves the mark to 3, while a later rebind of position 1 does
            // not.
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.right_translate_in);
                convertView.startAnimation(animation);
                lastAnimatedPosition = position;
            }

            PhotoPoi lPoi = pois.get(position);
            if (null != lPoi.poi) {
                holder.nameView.setText(lPoi.poi.name);
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }

            if (lPoi.images.size() > 0 && lPoi.poi != null) {
                if (lPoi.images.get(0).thumbnail == null) {
                    holder.photoView.setVisibility(View.INVISIBLE);
                    holder.photoPoiView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(lPoi.images.get(0).getVideoThum())) {
                        FrescoManager.load(lPoi.images.get(0).getVideoThum()).into(holder.photoPoiView);
                    }
                } else {
                    holder.photoView.setImageBitmap(lPoi.images.get(0).thumbnail);
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoPoiView.setVisibility(View.INVISIBLE);
                }
                holder.countLayout.setVisibility(View.VISIBLE);
                holder.countView.setText("" + lPoi.images.size());
                holder.countCategoryView.setBackgroundResource(getPhotoCategoryIcon(lPoi.poi));
            } else {
                holder.photoView.setImageBitmap(null);
                holder.photoView.setVisibility(View.VISIBLE);
                holder.photoPoiView.setVisibility(View.INVISIBLE);
                holder.countLayout.setVisibility(View.GONE);
            }

            // A recycled view may have been the last item before, so the normal padding has to be
            // set again on every other position.
            if (position == getCount() - 1) {
                convertView.setPadding(paddingLeft, paddingTop, photoPaddingRight, paddingBottom);
            } else {
                convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }

            holder.categoryView.setBackgroundResource(getCategoryIcon(lPoi.poi));
            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public ImageView photoView;
            public TextView countView;
            public RelativeLayout countLayout;
            public ImageView categoryView;
            public ImageView countCategoryView;
            public SimpleDraweeView photoPoiView;
        }

        /**
         * Maps the POI category to the icon shown on the count badge, falling back to the
         * attraction icon for a null POI or an unknown category.
         */
        private int getPhotoCategoryIcon(NetPoi netPoi) {
            if (netPoi != null && Category.getPhotoCategoryIcons().containsKey(netPoi.category)) {
                return Category.getPhotoCategoryIcons().get(netPoi.category);
            }
            return R.drawable.im_poi_category_photo_attraction;
        }

        /**
         * Same lookup against the second icon map, used for the card's main category icon.
         */
        private int getCategoryIcon(NetPoi netPoi) {
            if (netPoi != null && Category.getPhotoHuiCategoryIcons().containsKey(netPoi.category)) {
                return Category.getPhotoHuiCategoryIcons().get(netPoi.category);
            }
            return R.drawable.im_poi_category_attraction;
        }
    }

    /**
     * Adapter for photos not yet placed, backed directly by selectedImages. selectedPositions
     * holds the tapped rows by list index; only true entries are stored because deselecting
     * deletes the key.
     */
    private class PhotosAdapter extends BaseAdapter {
        private ViewHolder holder;
        private SparseBooleanArray selectedPositions = new SparseBooleanArray();

        @Override
        public int getCount() {
            return selectedImages.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.trip_photo_item_hlistview, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.dragLayer = (DragLayer) convertView.findViewById(R.id.dargLayer);
                holder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.rlPhoto);
                holder.coverButton = (ImageButton) convertView.findViewById(R.id.ibSelectCover);
                holder.trackPoiView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_track_poi);
                holder.videoIconView = (ImageView) convertView.findViewById(R.id.iv_video_icon);
                holder.videoTimeView = (TextView) convertView.findViewById(R.id.tv_video_time);
                convertView.setTag(holder);
                // Every row's DragLayer reports to the one shared controller, which sends drag
                // start and end to the listener set in setListeners.
                holder.dragLayer.setDragController(dragController);
                final DragLayer rowDragLayer = holder.dragLayer;
                holder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        // Returns false outside touch mode, so no drag starts and the press is not
                        // consumed.
                        if (!v.isInTouchMode()) {
                            return false;
                        }

                        photoListView.setIsDraging(true);
                        // The badge shows how many images will move: the selection size, plus one
                        // when the pressed row is not selected itself. Example: two selected rows
                        // and a long press on a third, unselected row shows 3.
                        TextView countView = (TextView) v.findViewById(R.id.tvPhotoCount);
                        int p = (Integer) v.getTag();
                        draggedImage = selectedImages.get(p);
                        int selectedCount = photosAdapter.selectedPositions.size();
                        if (!photosAdapter.selectedPositions.get(p)) {
                            selectedCount++;
                        }
                        countView.setText("" + selectedCount);
                        dragController.startDrag(v, countView, rowDragLayer, p, DragController.DEFAULT_DRAG_ACTION);
                        return true;
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Toggles this row's selection and redraws only this row through
                        // updateItem instead of rebinding the whole list.
                        int position = (Integer) v.getTag();
                        if (!photosAdapter.selectedPositions.get(position)) {
                            photosAdapter.selectedPositions.put(position, true);
                        } else {
                            photosAdapter.selectedPositions.delete(position);
                        }
                        photosAdapter.updateItem(position);
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.dragLayer.setVisibility(View.VISIBLE);
            // The position tag is read back by the click and long-click listeners, and the "dl"
            // tag lets the drag listener find this row's layer.
            holder.photoLayout.setTag(position);
            holder.dragLayer.setTag("dl" + position);
            Image image = selectedImages.get(position);
            if (image.isImage()) {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.trackPoiView.setVisibility(View.GONE);
                if (image.thumbnail != null) {
                    holder.photoView.setImageBitmap(image.thumbnail);
                } else {
                    loadImage(image, holder.photoView);
                }
                holder.videoIconView.setVisibility(View.GONE);
                holder.videoTimeView.setVisibility(View.GONE);
            } else {
                holder.photoView.setVisibility(View.GONE);
                holder.trackPoiView.setVisibility(View.VISIBLE);
                // A missing cover path is turned into an empty string, so Fresco loads nothing
                // until generateThumbnails supplies a cover and updateItemCover reloads the row.
                String videoCoverUrl = image.getVideoThum() == null ? "" : image.getVideoThum();
                FrescoManager.load(videoCoverUrl).resize(Utility.dipToPx(getApplicationContext(), 88.0F), Utility.dipToPx(getApplicationContext(), 88.0F)).into(holder.trackPoiView);
                holder.videoIconView.setVisibility(View.VISIBLE);
                holder.videoTimeView.setVisibility(View.VISIBLE);
                holder.videoTimeView.setText(image.getVideoTimeText());
            }
            if (selectedPositions.get(position, false)) {
                holder.coverButton.setVisibility(View.VISIBLE);
            } else {
                holder.coverButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Builds the list a drop moves: draggedImage first, then every other selected image in
         * ascending position order. Example: selected positions {1, 3} with the drag started on 3
         * gives [image 3, image 1].
         */
        public ArrayList<Image> getSelectedImages() {
            ArrayList<Image> images = new ArrayList<>();
            Image image;
            int count = selectedPositions.size();
            images.add(draggedImage);
            for (int i = 0; i < count; i++) {
                if (selectedPositions.valueAt(i)) {
                    int position = selectedPositions.keyAt(i);
                    image = selectedImages.get(position);
                    if (!draggedImage.equals(image)) {
                        images.add(image);
                    }
                }
            }

            return images;
        }

        /**
         * Finds the visible child by offsetting from the first visible position. Selected rows
         * hide the video badge behind the cover button, and deselected video rows show it again.
         */
        public void updateItem(int position) {
            int firstPosition = photoListView.getFirstVisiblePosition();
            View convertView = photoListView.getChildAt(position - firstPosition);
            ImageButton coverButton = (ImageButton) convertView.findViewById(R.id.ibSelectCover);
            ViewHolder tag = (ViewHolder) convertView.getTag();
            Image image = selectedImages.get(position);
            if (selectedPositions.get(position, false)) {
                coverButton.setVisibility(View.VISIBLE);
                tag.videoIconView.setVisibility(View.INVISIBLE);
                tag.videoTimeView.setVisibility(View.INVISIBLE);
            } else {
                coverButton.setVisibility(View.GONE);
                if (!image.isImage()) {
                    tag.videoIconView.setVisibility(View.VISIBLE);
                    tag.videoTimeView.setVisibility(View.VISIBLE);
                }

            }
        }

        /**
         * Only rows currently on screen are reloaded; an off-screen row picks up the new cover
         * from getView when it is bound later.
         */
        public void updateItemCover(int position) {
            int firstPosition = photoListView.getFirstVisiblePosition();
            int lastPosition = photoListView.getLastVisiblePosition();
            if (position >= firstPosition && position <= lastPosition) {
                View view = photoListView.getChildAt(position - firstPosition);
                SimpleDraweeView photoPoiView = (SimpleDraweeView) view.findViewById(R.id.sdv_track_poi);
                Image image = (Image) getItem(position);
                String videoCover = TextUtils.isEmpty(image.getVideoThum()) ? "" : image.getVideoThum();
                FrescoManager.load(videoCover).resize(Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F)).placeholder(R.drawable.photo_placeholder)
                        .failureImage(R.drawable.photo_placeholder).fadeIn(false).into(photoPoiView);
            }
        }

        private class ViewHolder {
            public ImageView photoView;
            public DragLayer dragLayer;
            public RelativeLayout photoLayout;
            public ImageButton coverButton;
            public SimpleDraweeView trackPoiView;
            public ImageView videoIconView;
            public TextView videoTimeView;
        }
    }

    /**
     * Starts a decode only when the view is not already loading this image. The placeholder
     * drawable holds the task, so getBitmapWorkerTask can later find which load a recycled view
     * belongs to.
     */
    public void loadImage(Image image, ImageView imageView) {
        if (cancelPotentialWork(image, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.photo_placeholder);
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), placeholder, task);
            task.imageId = image.id;
            imageView.setImageDrawable(asyncDrawable);
            task.execute(image);
        }
    }

    /**
     * Returns true when a new load should start. A load for a different image is cancelled; a load
     * already running for the same image id is left to finish. Example: a row recycled from image
     * 5 to image 7 cancels the image 5 task and returns true.
     */
    public static boolean cancelPotentialWork(Image image, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (null != bitmapWorkerTask) {
            if (bitmapWorkerTask.imageId != image.id) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the task attached through an AsyncDrawable, or null when the view shows a plain
     * bitmap, has no drawable, or the task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (null != imageView) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Builds cover files for video items off the main thread at 80dp square. Each finished cover
     * is handed to the UI thread, which looks up that image's row and refreshes only that row.
     */
    private void generateThumbnails() {
        // Works on a copy so that images moved between the strip and POIs do not change the loop.
        // Each cover is found again by indexOf on the UI thread, since its position may have moved
        // or it may have left the strip.
        final ArrayList<Image> images = new ArrayList<>(selectedImages);
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < images.size(); i++) {
                    final Image image = images.get(i);
                    if (!image.isImage()) {
                        // 生成Bitmap 再生成文件
                        Bitmap bitmap = ImageUtility.createVideoThumbnail(image.path, Utility.dipToPx(getApplicationContext(), 80.0F),
                                Utility.dipToPx(getApplicationContext(), 80.0F));
                        String videoCover = ImageUtility.saveBitmapToStorage(bitmap);
                        image.setVideoThum(videoCover);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int index = selectedImages.indexOf(image);
                                if (index >= 0) {
                                    photosAdapter.updateItemCover(index);
                                }
                            }
                        });
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Decodes one image's MediaStore thumbnail off the UI thread. The ImageView is held weakly so
     * that a finished task does not keep a destroyed row alive.
     */
    class BitmapWorkerTask extends AsyncTask<Image, Object, Bitmap> {
        private long imageId = 0;
        private final WeakReference<ImageView> imageViewRef;
        private Image mImage;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Image... image) {
            return decodeThumbnail(image);
        }

        /**
         * Looks up the mini thumbnail by the imageId set in loadImage, decodes it as RGB_565 to
         * use half the memory of ARGB_8888, and rotates it by the image's stored orientation.
         */
        protected Bitmap decodeThumbnail(Image... image) {
            mImage = image[0];
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
            bitmap = Util.rotateBitmap(bitmap, mImage.getOrientation());
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        /**
         * The bitmap is applied only when the view still points at this task, which means the row
         * was not recycled for another image. The bitmap is also cached on the Image so that later
         * binds show it without decoding again.
         */
        protected void applyBitmap(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    mImage.thumbnail = bitmap;
                }
            }
        }
    }

    /**
     * A placeholder bitmap that also carries its loading task through a weak reference, letting an
     * ImageView's current drawable tell which load is in flight for it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return taskRef.get();
        }
    }

}
