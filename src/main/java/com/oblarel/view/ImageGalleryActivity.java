/*
 * Lets the user pick photos or videos from a grid of thumbnails and passes the choice on when OK
 * is pressed. In normal mode a worker thread reads device media through ImageManager and the
 * ImageFetcher loads the thumbnails; in album mode the items arrive as ChooseAlbumActivity.Album
 * entries in the intent and are drawn with Fresco, with video covers made later on a worker
 * thread. Worker threads hand their results to the adapter only through the main-thread handler.
 * The adapter keeps the image list and the checked positions, which the click listener changes and
 * the OK button reads back.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.gallery.Image;
import com.oblarel.gallery.ImageCache;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.gallery.ImageList;
import com.oblarel.gallery.ImageManager;
import com.oblarel.gallery.RecyclingImageView;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseActivity {
    private GridView gridView;
    private ImageButton okButton;
    private ImageButton backButton;

    private TextView titleView;
    private Activity activity;
    private String bucketId;

    private boolean editTrip;
    private boolean singleChoice;
    private boolean albumMode;
    /**
     * Written by onDestroy on the main thread and read in the album worker's loop, so volatile
     * makes the stop visible to that thread.
     */
    private volatile boolean destroyed;

    private LocalImageAdpater adapter;
    /**
     * First read from a dimension resource, then replaced in onCreate by a width based on the
     * screen, before any cell is bound.
     */
    private int thumbnailSize;
    private int thumbnailSpacing;
    private ImageFetcher imageFetcher;

    @Override
    protected void onCreate(Bundle savedInstateBundle) {
        super.onCreate(savedInstateBundle);
        setContentView(R.layout.chose_local_image_activity);

        // Must be read before loading starts, since it chooses between the device query and the
        // album list and also changes how getView draws cells.
        albumMode = getIntent().getBooleanExtra("is_album", false);

        readIntentExtras();

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        initViews();
        setListeners();

        // The thumbnail memory cache may take 15% of the app's memory; the same params are passed
        // to initImageCache below.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.15f);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Three columns with four gaps. For example, a 1080 px wide screen with 8 px spacing gives
        // (1080 - 32) / 3 = 349 px per thumbnail.
        thumbnailSize = (metrics.widthPixels - thumbnailSpacing * 4) / 3;

        imageFetcher = new ImageFetcher(this, thumbnailSize);
        imageFetcher.setLoadingImage(R.drawable.photo_placeholder);
        imageFetcher.initImageCache(thumbnailSize, thumbnailSize, cacheParams);

        if (!singleChoice) {
            Utility.showToast(activity, R.string.toast_multiple_choice);
        }

        if (!albumMode) {
            startLoadingImages();
        } else {
            // The album list can come as a parcelable extra or, if the caller put it in the shared
            // holder, from there.
            ArrayList<ChooseAlbumActivity.Album> list = getIntent().getParcelableArrayListExtra("album");
            if (list == null && BigDataHolderStrongReference.getInstance().get("album") != null) {
                list = new ArrayList<>();
                list.addAll((ArrayList<ChooseAlbumActivity.Album>) BigDataHolderStrongReference.getInstance().get("album"));
                // The holder keeps a strong reference, so the entry is removed once it has been
                // copied into a local list.
                BigDataHolderStrongReference.getInstance().clear("album");
            }
            loadAlbumImages(list);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the early-exit flag set in onPause and rebinds the visible cells so their
		// thumbnails load again.
		imageFetcher.setExitTasksEarly(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is unpaused first so fetch tasks paused by a fling are not left waiting while they
		// exit early, and pending cache writes are flushed.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the flag stops the album thumbnail loop at its next item, before the image cache
		// is closed.
		this.destroyed = true;
		imageFetcher.closeCache();
		System.gc();
	}

    private void setListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
            	// Videos longer than 30 seconds cannot be picked; getView dims the same items so
            	// the rule is visible before the tap.
            	Image image = adapter.images.get(position);
            	if (image.getVideoSeconds() > 30) {
            		ToastUtils.showToast(ImageGalleryActivity.this, R.string.video_time_limit_tips);
            	} else {
            		// Tapping an unchecked item checks it, and in single choice mode it clears
            		// every other mark first. Tapping a checked item unchecks it only in multiple
            		// choice mode, so in single choice mode it stays checked.
            		if (!adapter.checkedPositions.get(position)) {
                        // 判断是否是单选模式
                        if (singleChoice) {        	
                        	adapter.checkedPositions.clear();
                        	adapter.notifyDataSetChanged();
                        }
                        adapter.checkedPositions.put(position, true);

                    } else if(!singleChoice) { // 多选模式下进行操作
                        adapter.checkedPositions.delete(position);
                    }
                    // The tapped cell is redrawn here; single choice also rebinds the grid.
                    adapter.updateItem(position);
            	}
            }
        });

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The column count stays 0 until the grid has a width; layout passes are retried
                // until the division gives at least one. For example, 1080 / (349 + 8) = 3.
                if (adapter.getNumColumns() == 0) {
                    final int numColumns = (int) Math.floor(gridView.getWidth() / 
                            (thumbnailSize + thumbnailSpacing));
                    if (numColumns > 0) {
                        adapter.setNumColumns(numColumns);
                    }
                }
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetch work is paused only while flinging, so fast scrolling does not start loads
                // for cells that go by at once.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The checked images come back in ascending position order, which is the grid's
                // order.
                ArrayList<Image> list = adapter.getCheckedImages();
                Intent intent = new Intent();
                // When opened from the details screen or the life story screen, the selection goes
                // back to the caller as a result under a different extra key for each, and this
                // screen closes.
                if (getIntent().getBooleanExtra("from_details", false) || getIntent().getBooleanExtra("key_from_Life_story", false)) {

					if (getIntent().getBooleanExtra("from_details", false)) {
						intent.putExtra("image_data", list);
					} else {
						intent.putParcelableArrayListExtra("cover_image_data", list);
					}
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    intent.putExtra("isEditTrip", editTrip);
                    int srcSize = list.size();
                    // Two or more images open the photo-to-POI screen. One image, or none, opens
                    // the trip editor, with the image attached only when there is exactly one.
                    if (srcSize > 1) {
                        intent.setClass(activity, TripPhotoToPoiActivity.class);
                        intent.putParcelableArrayListExtra("select_images", list);
                        startActivity(intent);
                    } else {
                        intent.setClass(activity, AMapTripEditActivity.class);
                        if (srcSize == 1) {
                            intent.putExtra("image", list.get(0));
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    // The number of chosen images is sent as the event value; this branch starts
                    // the next screen without finishing this one.
                    TCAgent.onEvent(activity,getString(R.string.talking_data_choose_photo_from_camera), srcSize + "");
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                activity.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void startLoadingImages() {
        // The media query and the cursor walk run off the main thread; results come back through
        // the handler.
        new Thread("GalleryPicker Worker") {
            public void run() {
                loadLocalImages();
            }
        }.start();
    }


    /**
     * Created with the activity, on the main thread, so posted runnables run there and only the
     * main thread touches the adapter's list.
     */
    Handler handler = new Handler();
    private void loadLocalImages() {
        // 异步加载,不然加载过多的图片，可能ANR

        ImageList allImages = queryImages(ImageManager.INCLUDE_IMAGES,
            bucketId, getContentResolver());
        
        // Every row of the cursor-backed list is copied into a plain list, so the adapter does not
        // depend on the cursor once it is closed below.
        int count = allImages.getCount();
        final List<Image> loaded = new ArrayList<>();
        // 将所有图放入ListView
        for (int i = 0; i < count; i++) {
            Image image = allImages.getImageAt(i);
            loaded.add(image);
        }
        // The adapter gets the images and is told only once, after every image is read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.images.addAll(loaded);
                adapter.refreshItems();
            }
        });
        // Closed only after the images were read out; the posted runnable uses the copied list and
        // not the cursor.
        allImages.getCursor().close();
    }

    private ImageList queryImages(int inclusion, String bucketId, ContentResolver resolver) {
        // Queries every storage location, newest first, limited to the bucket from the intent.
        return ImageManager.makeImageList(resolver,
            ImageManager.DataLocation.ALL,
            inclusion, ImageManager.SORT_DESCENDING, bucketId);
    }

    private void readIntentExtras() {

        Intent intent = getIntent();
        if (intent != null) {
            bucketId = intent.getStringExtra("bucket_id");
            editTrip = intent.getBooleanExtra("isEditTrip", false);
            // Single choice mode is tied to the life story caller and not to a separate extra.
            singleChoice = intent.getBooleanExtra("key_from_Life_story", false);
        }
    }

    /**
     * 将一些view加载到内存中
     */
    private void initViews() {
        gridView = (GridView) findViewById(R.id.glLocalImage);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        okButton.setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_title_choose_photo);
        adapter = new LocalImageAdpater();
        gridView.setAdapter(adapter);
        activity = this;
    }

    private class LocalImageAdpater extends BaseAdapter {
        private List<Image> images = new ArrayList<>();
        private int paddingLeft;
        private int paddingRight;
        private int paddingTop;
        private int paddingBottom;
        /**
         * Set by the global layout listener; while it is 0, getView gives every cell its default
         * padding.
         */
        private int numColumns = 0;
        /**
         * Keyed by adapter position, so marks refer to positions in images and not to the Image
         * objects.
         */
        private SparseBooleanArray checkedPositions = new SparseBooleanArray();


        public LocalImageAdpater() {

        }


        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.item_local_image_gridview, null);

                viewHolder = new ViewHolder();

                viewHolder.image = (RecyclingImageView) convertView.findViewById(R.id.ivPhoto);
                viewHolder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.rlCheck);
                viewHolder.trackImage = (SimpleDraweeView) convertView.findViewById(R.id.sdv_track_img);
				viewHolder.videoFlag = (ImageView) convertView.findViewById(R.id.iv_video_flag);
				viewHolder.videoTime = (TextView) convertView.findViewById(R.id.tv_video_time);
				viewHolder.videoFlagBg = convertView.findViewById(R.id.view_video_flag_bg);
				viewHolder.videoDim = convertView.findViewById(R.id.view_video_dim);
				viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
                convertView.setTag(viewHolder);

                // The padding of the first inflated cell is taken as the default for all cells,
                // because later cells get their padding replaced below.
                if (paddingTop == 0) {
                    paddingLeft = convertView.getPaddingLeft();
                    paddingRight = convertView.getPaddingRight();
                    paddingTop = convertView.getPaddingTop();
                    paddingBottom = convertView.getPaddingBottom();
                }

                // Each new cell is sized to the square thumbnail computed from the screen width;
                // recycled cells keep these sizes.
                viewHolder.image.getLayoutParams().height = thumbnailSize;
                viewHolder.image.getLayoutParams().width = thumbnailSize;
                viewHolder.checkLayout.getLayoutParams().height = thumbnailSize;
                viewHolder.trackImage.getLayoutParams().height = thumbnailSize;
                viewHolder.trackImage.getLayoutParams().width = thumbnailSize;
				viewHolder.videoDim.getLayoutParams().height = thumbnailSize;
				viewHolder.videoDim.getLayoutParams().width = thumbnailSize;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The first row gets the spacing as its top padding, and cells near the end get it as
            // their bottom padding. For example, with 10 images and 3 columns, position 9 gives 10
            // - 9 = 1 < 2 and gets it, while position 8 gives 2 and does not.
            if (position < numColumns) {
                convertView.setPadding(paddingLeft, thumbnailSpacing, paddingRight, paddingBottom);
            } else {
                if (images.size() - position < numColumns - 1) {
                    convertView
                            .setPadding(paddingLeft, paddingTop, paddingRight, thumbnailSpacing);
                } else {
                    convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }

            Image image = images.get(position);

            Logger.e("position = " + position);
            if (image != null) {
            	// Album items are drawn by the Fresco view and device items by the recycling view;
            	// each branch hides the other view, since cells are reused across items.
            	if (albumMode) {
            		viewHolder.trackImage.setVisibility(View.VISIBLE);
            		viewHolder.image.setVisibility(View.GONE);
            		if (image.isImage()) {
            			viewHolder.videoFlag.setVisibility(View.GONE);
                		viewHolder.videoTime.setVisibility(View.GONE);
						viewHolder.videoFlagBg.setVisibility(View.GONE);
						viewHolder.videoDim.setVisibility(View.GONE);
						viewHolder.videoIcon.setVisibility(View.GONE);
                        FrescoManager.load(image.dataPath).resize(thumbnailSize, thumbnailSize).placeholder(R.drawable.photo_placeholder).fadeIn(false).into(viewHolder.trackImage);
            		} else {
                        viewHolder.videoFlag.setVisibility(View.VISIBLE);
                        viewHolder.videoTime.setVisibility(View.VISIBLE);
						viewHolder.videoFlagBg.setVisibility(View.VISIBLE);
						viewHolder.videoIcon.setVisibility(View.VISIBLE);
						viewHolder.videoTime.setText(image.getVideoTimeText());
						// Dims videos over the 30 second limit that the click listener rejects.
						if (image.getVideoSeconds() > 30) {
							viewHolder.videoDim.setVisibility(View.VISIBLE);
						} else {
							viewHolder.videoDim.setVisibility(View.GONE);
						}
            			viewHolder.videoTime.setText(image.getVideoTimeText());
                        // A null cover path is replaced before loading, so the placeholder shows
                        // until the worker thread makes a cover and updateItemCover reloads the
                        // cell.
                        FrescoManager.load(image.getVideoThum() == null ? "" : image.getVideoThum()).resize(thumbnailSize, thumbnailSize).placeholder(R.drawable.photo_placeholder).failureImage(R.drawable.photo_placeholder).fadeIn(false).into(viewHolder.trackImage);
            		}
            	} else {
					// A reused cell may still show video badges from an album item, so all of them
					// are hidden here.
					viewHolder.trackImage.setVisibility(View.GONE);
					viewHolder.image.setVisibility(View.VISIBLE);
					viewHolder.videoFlag.setVisibility(View.GONE);
					viewHolder.videoTime.setVisibility(View.GONE);
					viewHolder.videoFlagBg.setVisibility(View.GONE);
					viewHolder.videoDim.setVisibility(View.GONE);
					viewHolder.videoIcon.setVisibility(View.GONE);
                	imageFetcher.loadImage(image.imageId, viewHolder.image, image.getLoadOption());
                }
            }

            // The check overlay is set on every bind, so a recycled cell never keeps another
            // position's mark.
            if (checkedPositions.get(position, false)) {
                viewHolder.checkLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            RecyclingImageView image;
            RelativeLayout checkLayout;
            SimpleDraweeView trackImage;
            ImageView videoFlag;
            TextView videoTime;
            View videoFlagBg;
            View videoDim;
            ImageView videoIcon;
        }

        /**
         * Changes only the check overlay of an on-screen cell, found by its offset from the first
         * visible position, without rebinding the whole grid.
         */
        public void updateItem(int position) {
            int first = gridView.getFirstVisiblePosition();
            View convertView = gridView.getChildAt(position - first);

          RelativeLayout checkLayout = (RelativeLayout) convertView
                         .findViewById(R.id.rlCheck);
          if (checkedPositions.get(position, false)) {
                 checkLayout.setVisibility(View.VISIBLE);
          } else {
                  checkLayout.setVisibility(View.GONE);
          }

        }

		public void updateItemCover (int position) {
			int first = gridView.getFirstVisiblePosition();
			int last = gridView.getLastVisiblePosition();
			// Only cells on screen are touched; cells off screen pick up the new cover from
			// getView when they are bound.
			if (position >= first && position <= last) {
				View convertView = gridView.getChildAt(position - first);
				SimpleDraweeView sdvTrackImage = (SimpleDraweeView) convertView.findViewById(R.id.sdv_track_img);
				TextView videoTime = (TextView) convertView.findViewById(R.id.tv_video_time);
				View videoDim = convertView.findViewById(R.id.view_video_dim);
				ImageView videoIcon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
				Image image = (Image)getItem(position);
				videoTime.setText(image.getVideoTimeText());
				if (image.isImage()) {
					videoIcon.setVisibility(View.GONE);
				} else {
					videoIcon.setVisibility(View.VISIBLE);
				}
				if (image.getVideoSeconds() > 30) {
					videoDim.setVisibility(View.VISIBLE);
				} else {
					videoDim.setVisibility(View.GONE);
				}
				// Loads the cover at 80 dp, the same size the worker thread used when making it.
				FrescoManager.load(image.getVideoThum() == null ? "" : image.getVideoThum()).resize(Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F)).placeholder(R.drawable.photo_placeholder).failureImage(R.drawable.photo_placeholder).fadeIn(false).into(sdvTrackImage);
			}
		}

        
        public void refreshItems() {
            notifyDataSetChanged();
        }
        
        /**
         * A SparseBooleanArray keeps its keys in ascending order, so the list follows grid order;
         * entries set to false are skipped.
         */
        public ArrayList<Image> getCheckedImages() {
            ArrayList<Image> newImageList = new ArrayList<Image>();
            int size = checkedPositions.size();
            
            for (int i = 0; i < size; i++) {
                if (checkedPositions.valueAt(i)) {
                    int key = checkedPositions.keyAt(i);
                    newImageList.add(images.get(key));
                }
            }
            return newImageList;
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public int getNumColumns() {
            return numColumns;
        }

    }

	private void loadAlbumImages(final ArrayList<ChooseAlbumActivity.Album> list) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				final List<Image> items = new ArrayList<>();
				// Each album entry becomes an Image carrying its path, location, MIME type,
				// capture time and video length.
				for (ChooseAlbumActivity.Album album : list) {
						Image image = new Image();
						image.setmUri(Uri.parse(album.uri));
						image.setmDataPath(album.path);
						image.setmDataPath(album.path);
						image.setmId(album.id);
						image.setLatitude(album.latitude);
						image.setLongitude(album.longitude);
						image.setmMimeType(album.mimeType);
						image.setmDateTaken(album.dateTaken);
						image.setVideoTime(album.duration);
						image.setVideoDuration(album.durationText);
						items.add(image);
				}
				// All items are shown at once first; video covers are filled in afterwards, one
				// cell at a time.
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.images.addAll(items);
						adapter.notifyDataSetChanged();
					}
				});

				// The index in items serves as the adapter position, since in album mode this
				// posted list is the only one added to the adapter.
				for (int i = 0; i < items.size() && !destroyed; i++) {
                    final int position = i;
					Image image = items.get(position);
					if (!image.isImage()) {
						// Makes an 80 dp thumbnail from the video file, saves it to storage and
						// records its path on the Image before the cell is told to reload.
						image.setVideoThum(ImageUtility.saveBitmapToStorage(ImageUtility.createVideoThumbnail(image.dataPath,
							Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F))));
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.updateItemCover(position);
							}
						});
					}
				}
			}
		}.start();
	}
}
