/*
 * Shows the device's photo albums as a list, each row with a cover thumbnail, title and photo
 * count, and opens the chosen album in ImageGalleryActivity. onStart creates a fresh adapter and
 * starts a background thread. That thread queries the media store for an all-images entry first,
 * then one entry per bucket, and posts each row to the main thread through the shared handler so
 * the adapter is only changed there. onStop sets the cancelled flag, waits for the thread, empties
 * the adapter and releases every ImageList recorded in imageLists. Thumbnails come from an
 * ImageFetcher whose cache is set up in onCreate, paused in onPause and closed in onStop.
 */
package com.oblarel.view;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.gallery.BitmapManager;
import com.oblarel.gallery.Image;
import com.oblarel.gallery.ImageCache;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.gallery.ImageList;
import com.oblarel.gallery.ImageManager;
import com.oblarel.gallery.RecyclingImageView;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoManagerActivity extends BaseActivity {
	Handler handler = new Handler();
	private int thumbnailSize;
	private ImageFetcher imageFetcher;
	private GalleryPickerAdapter adapter;
	/**
	 * Written on the main thread by startWorker and cancelWorker and read by the worker between
	 * queries; volatile so the worker sees a change without locking.
	 */
	volatile boolean cancelled = false;
	/**
	 * Every list opened by loadImageList, kept so releaseImageLists can release them once the
	 * worker has stopped.
	 */
	ArrayList<ImageList> imageLists = new ArrayList<ImageList>();
	private Thread workerThread;
	private ListView albumListView;
	private static final String allImagesBucketId = ImageManager.ALL_IMAGES_BUCKET_ID;
	private ImageButton backButton;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallerypicker);
		albumListView = (ListView) findViewById(R.id.lvGrallery);
		backButton = (ImageButton) findViewById(R.id.btnBack);
		titleView=(TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.tv_title_choose_albums);
		setupListeners();
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.1f);
		thumbnailSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_cover_size);
		// Thumbnails are square, so the same pixel size is passed as both width and height to the
		// fetcher and its cache.
		imageFetcher = new ImageFetcher(this, thumbnailSize);
		imageFetcher.setLoadingImage(R.drawable.photo_placeholder);
		imageFetcher.initImageCache(thumbnailSize,thumbnailSize, cacheParams);
	}

	private void setupListeners() {
		albumListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					@Instrumented
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						VdsAgent.onItemClick(this, parent, view, position, id);
						// The clicked position indexes straight into adapter.items, which holds
						// rows in the order they were posted.
						Item item = adapter.items.get(position);
						// Reuses the launching intent, so its extras (such as from_details or
						// key_from_Life_story) travel on to the gallery together with the new
						// bucket_id.
						Intent intent=getIntent();
						intent.setClass(PhotoManagerActivity.this,
								ImageGalleryActivity.class);
						intent.putExtra("bucket_id", item.bucketId);
						// Callers from details or life story expect a result: request codes 200
						// and 2001 come back through onActivityResult, which passes an OK result
						// up and closes this screen. Otherwise the gallery is started without
						// waiting for a result.
						if(intent.getBooleanExtra("from_details", false)==true){
							startActivityForResult(intent, 200);
						}
						else if (intent.getBooleanExtra("key_from_Life_story", false)) {
							intent.putExtra("key_from_Life_story", true);
							startActivityForResult(intent, 2001);
						}
						else{
              				startActivity(intent);
						}
					}
				});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter on each start, because onStop drops the old one and detaches it from the
		// list.
		adapter = new GalleryPickerAdapter(getLayoutInflater());
		albumListView.setAdapter(adapter);
		startWorker();
	}

	private void startWorker() {
		// Reset before the thread is created so a worker started after an earlier cancel runs to
		// the end.
		cancelled = false;
		workerThread = new Thread("GalleryPicker Worker") {
			@Override
			public void run() {
				loadAlbums();
			}
		};
		// Registers the worker with BitmapManager so decoding on it is allowed; cancelWorker
		// revokes this before joining.
		BitmapManager.getInstance().allowThreadDecoding(workerThread);
		workerThread.start();
	}

	/**
	 * Runs on the worker thread. The all-images entry is queried first so it becomes the first
	 * row, then the buckets, with the cancelled flag checked between stages so a stop ends the
	 * work early.
	 */
	private void loadAlbums() {
		ArrayList<Item> items = new ArrayList<Item>();
		addAllImagesAlbum(items);
		if (cancelled)
			return;
		collectAlbums(items);
		if (cancelled)
			return;
		checkStorageSpace();
	}

	private void collectAlbums(ArrayList<Item> items) {
		HashMap<String, String> albumSet = ImageManager.getBucketIds(
				getContentResolver(), ImageManager.INCLUDE_IMAGES);
		if (cancelled)
			return;
		for (Map.Entry<String, String> entry : albumSet.entrySet()) {
			String bucketId = entry.getKey();
			// Skips null bucket ids and the all-images id, since that entry was already added by
			// addAllImagesAlbum.
			if (bucketId == null || bucketId.equals(allImagesBucketId)) {
				continue;
			}

			final ImageList imageList = loadImageList(
					1, bucketId,
					getContentResolver());
			if (cancelled)
				return;

			// Title is the bucket's display name from the map value, cover is the bucket's first
			// image, count is the number of images in it.
			final Item item = new Item(5, bucketId,
					entry.getValue(), imageList.getImageAt(0),
					imageList.getCount());
			items.add(item);
			// The adapter is only touched on the main thread, so the row is handed over through
			// the handler rather than added here.
			handler.post(new Runnable() {
				@Override
				public void run() {
					addAlbumItem(item);
				}
			});
			// The cursor is closed once cover and count have been read; the list itself stays in
			// imageLists until releaseImageLists.
			imageList.getCursor().close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result from the gallery is forwarded with its data as this activity's own result,
		// and this screen closes; other results leave it open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK,data);
			finish();
		}
	}

	private void checkStorageSpace() {
		String directory = Environment.getExternalStorageDirectory().toString();
		StatFs stat = new StatFs(directory);
		// Free bytes are available blocks times block size, with the long cast making the product
		// 64-bit. For example, 500 blocks of 4096 bytes give 2,048,000 bytes, below the
		// 2,097,152-byte (2 MB) limit, so onLowStorage is posted.
		long remaining = stat.getAvailableBlocks() * (long) stat.getBlockSize();
		if (remaining < 2 * 1024 * 1024L) {
			handler.post(new Runnable() {
				public void run() {
					onLowStorage();
				}
			});
		}
	}

	private void onLowStorage() {
	}

	private void addAllImagesAlbum(ArrayList<Item> items) {
		final ImageList allImageList = loadImageList(
				1, ImageManager.ALL_IMAGES_BUCKET_ID,
				getContentResolver());
		// When cancelled or when there are no images at all, no all-images row is added. The list
		// is already in imageLists and is still released on stop.
		if (cancelled || allImageList.isEmpty()) {
			return;
		}
		final Item allImageAlbumItem = new Item(2,
				ImageManager.ALL_IMAGES_BUCKET_ID, getResources().getString(
						R.string.tv_albums), allImageList.getImageAt(0),
				allImageList.getCount());
		items.add(allImageAlbumItem);
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				addAlbumItem(allImageAlbumItem);
			}
		});
		allImageList.getCursor().close();
	}

	private ImageList loadImageList(int type, String bucketId,
			ContentResolver resolver) {
		// Queries all storage locations for the given bucket. The list is recorded before it is
		// returned, so it is released even if the caller stops early.
		ImageList list = ImageManager.makeImageList(resolver,
				ImageManager.DataLocation.ALL, type,
				2, bucketId);

		imageLists.add(list);
		return list;
	}

	private void addAlbumItem(final Item item) {
		// Reached only through handler posts on the main thread; refresh tells the ListView to
		// redraw with the new row.
		adapter.addItem(item);
		adapter.refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the fetcher is told to end its tasks early and write out its cache;
		// onResume switches early exit off again.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The worker must be stopped before the adapter field is cleared, because cancelWorker
		// empties the adapter through this.adapter.
		cancelWorker();
		adapter = null;
		albumListView.setAdapter(null);
		imageFetcher.closeCache();
	}

	/**
	 * Order matters here. Decoding and pending thumbnail requests are cancelled so the worker's
	 * blocking calls return, and the flag makes it stop at its next check. join then waits for it
	 * before the lists it uses are released. If no worker was started, nothing is done.
	 */
	private void cancelWorker() {
		if (workerThread != null) {
			BitmapManager.getInstance().cancelThreadDecoding(workerThread);
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(
					getContentResolver(), -1);
			cancelled = true;
			try {
				// An interrupt during the wait is ignored and cleanup continues.
				workerThread.join();
			} catch (InterruptedException e) {
			}
			workerThread = null;
			handler.removeMessages(0);
			this.adapter.clearItems();
			this.adapter.refresh();

			releaseImageLists();
		}
	}

	private void releaseImageLists() {
		for (ImageList list : imageLists) {
			list.release();
		}
		imageLists.clear();
	}

	static class Item {
		public final int type;
		public final String bucketId;
		public final String title;
		public final Image cover;
		public final int count;

		public Item(int type, String bucketId, String title, Image cover,
				int count) {
			this.type = type;
			this.bucketId = bucketId;
			this.title = title;
			this.cover = cover;
			this.count = count;
		}
	}

	class GalleryPickerAdapter extends BaseAdapter {

		/**
		 * Rows in display order, appended by addItem on the main thread.
		 */
		ArrayList<Item> items = new ArrayList<PhotoManagerActivity.Item>();
		LayoutInflater inflater;
		private ViewHolder holder;

		/**
		 * Row padding is read from the first inflated row so that the first and last rows can
		 * double their top or bottom gap.
		 */
		private int paddingLeft;
		private int paddingTop;
		private int paddingRight;
		private int paddingBottom;

		GalleryPickerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public void addItem(Item item) {
			items.add(item);
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		public void clearItems() {
			items.clear();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.gallery_picker_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.title);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);
				holder.thumbnail = (RecyclingImageView) convertView
						.findViewById(R.id.thumbnail);
				convertView.setTag(holder);
				
				// Captured once. A paddingTop of 0 also means "not yet captured", so a layout with
				// zero top padding is simply re-read for each new row.
				if (paddingTop == 0) {
					paddingLeft = convertView.getPaddingLeft();
					paddingRight = convertView.getPaddingRight();
					paddingTop = convertView.getPaddingTop();
					paddingBottom = convertView.getPaddingBottom();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 gets a doubled top gap and the last row a doubled bottom gap; a single row
			// counts as row 0 and gets only the top. Every branch sets all four values because
			// recycled views keep the padding of their previous position.
			if (position == 0) {
				convertView.setPadding(paddingLeft, paddingTop * 2,
						paddingRight, paddingBottom);
			} else if (position == items.size() - 1) {
				convertView.setPadding(paddingLeft, paddingTop, paddingRight,
						paddingBottom * 2);
			} else {
				convertView.setPadding(paddingLeft, paddingTop, paddingRight,
						paddingBottom);
			}

			Item item = items.get(position);
			holder.titleView.setText(item.title);

			// The photo count is formatted into the tv_photo_count string resource.
			holder.countView.setText(getString(R.string.tv_photo_count,
					item.count));
			Image image = item.cover;
			if (image != null) {

				// The cover thumbnail is loaded by image id into the row's recycling view; rows
				// without a cover skip the load.
				imageFetcher.loadImage(Long.valueOf(image.id), holder.thumbnail);
			}

			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView countView;
			ImageView thumbnail;
		}
	}
}
