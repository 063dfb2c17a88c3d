/*
 * Queries the device media store for images and videos (or only videos when the "change_video"
 * extra is true), groups each item by its parent folder name, and lists one summary row per
 * folder. onCreate runs the steps in a fixed order: loadAlbums fills albumGroups, groupAlbums
 * turns that map into the albums summary list, the adapter is bound, and then loadAlbumCovers
 * makes video thumbnails on a background thread and posts row refreshes back to the list. Tapping
 * a row puts that folder's item list in a shared holder under the key "album" and opens either a
 * video chooser or the image gallery. A 1011 result from a started screen is passed back to this
 * screen's caller.
 */
package com.oblarel.view;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 从手机相册选照片,先查找到图片文件夹
 */
public class ChooseAlbumActivity extends BaseActivity {

    // views
    private ImageButton backButton;
    private TextView titleView;
    private ListView albumListView;

    // variables
    private boolean changeVideo;
    /**
     * Folder summaries in display order. The adapter and the cover thread both index into this
     * list, so a position means the same folder in both.
     */
    private List<Album> albums;
    /**
     * Maps a folder name to its items in query order, newest first. Only the last path segment is
     * the key, so two folders with the same name in different places merge into one entry.
     */
    private HashMap<String, List<Album>> albumGroups = new HashMap<>();
    /**
     * Media whose path does not start with this prefix is skipped in loadAlbums.
     */
    private String storageRoot = Environment.getExternalStorageDirectory().getPath();
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_album);
        // Must be read before loadAlbums, because it chooses the query selection.
        changeVideo = getIntent().getBooleanExtra("change_video", false);
        initViews();
        loadAlbums();
        // Must follow loadAlbums. An empty map gives an empty list and an empty ListView.
        albums = groupAlbums(albumGroups);
        adapter = new AlbumAdapter(this, albums);
        albumListView.setAdapter(adapter);
        // Runs after the adapter is set, because the cover thread calls adapter.updateItemCover.
        loadAlbumCovers();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        albumListView = (ListView) findViewById(R.id.lv_album_list);

        titleView.setText(R.string.tv_title_choose_albums);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                if (changeVideo) {
                    // The summary at this position supplies the folder name used as the key. The
                    // cast holds because loadAlbums stores only ArrayList values, and the list
                    // passed on is the same object kept in albumGroups.
                    ArrayList<Album> photos = (ArrayList<Album>) albumGroups.get(albums.get(position).albumName);
                    Intent intent = new Intent(ChooseAlbumActivity.this, ChooseVideoActivity.class);
                    // The item list goes through the holder instead of the intent extras.
                    BigDataHolderStrongReference.getInstance().put("album", photos);
                    // Request code 1010. onActivityResult acts only on result code 1011.
                    startActivityForResult(intent, 1010);
                } else {
                    ArrayList<Album> photos = (ArrayList<Album>) albumGroups.get(albums.get(position).albumName);
                    // Reuses the incoming intent so that its extras travel to the gallery, with
                    // is_album added.
                    Intent intent = getIntent();
                    intent.setClass(ChooseAlbumActivity.this, ImageGalleryActivity.class);
                    BigDataHolderStrongReference.getInstance().put("album", photos);
                    intent.putExtra("is_album", true);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code and non-null data are checked, not the request code. Any started
        // screen that returns 1011 with data makes this one forward that data and close.
        if (resultCode == 1011 && data != null) {
            setResult(1011, data);
            finish();
        }
    }

    public void loadAlbums() {
        // The location and date-taken columns come from the image columns. Each row reads them
        // whether it is an image or a video.
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DURATION
        };
        String selection;
        if (changeVideo) {
            // Built by concatenating constant integers, so the query needs no selection arguments.
            // Video mode asks for videos only, and the default mode asks for images or videos.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        final Uri MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        // Calling loadInBackground directly runs the query synchronously on the calling thread,
        // which is the main thread when called from onCreate. Results are sorted newest first by
        // date added.
        Cursor cursor = new CursorLoader(this,
                MEDIA_EXTERNAL_CONTENT_URI, projection, selection, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC").loadInBackground();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // Skips rows with zero or unknown size, and rows outside the storage root. For
                // example, with root "/storage/emulated/0", the path
                // "/storage/emulated/0/DCIM/Camera/a.jpg" is kept.
                if (size <= 0 || !path.startsWith(storageRoot)) continue;
                Album p = new Album();
                int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                // The folder label is the parent directory's name. For
                // "/storage/emulated/0/DCIM/Camera/a.jpg" this is "Camera".
                String label = new File(path).getParentFile().getName();
                p.latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                p.longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                p.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                p.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                p.albumName = label;
                p.path = path;

                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    p.isVideo = false;
                } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    p.isVideo = true;
                    // DURATION is in milliseconds, and integer division gives whole seconds, so
                    // 65400 becomes 65.
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)) / 1000;
                    p.durationText = ImageUtility.formatDuration(duration);
                    p.duration = duration;
                }

                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                // The content uri is built by appending the row id to a base uri.
                p.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString();
                p.id = id;
                // The first item seen for a label creates that label's list. Later items are
                // appended, which keeps newest-first order.
                if (!albumGroups.containsKey(label)) {
                    ArrayList<Album> ps = new ArrayList<Album>();
                    ps.add(p);
                    albumGroups.put(label, ps);
                } else {
                    albumGroups.get(label).add(p);
                }
            }
            cursor.close();
        }
    }

    /**
     * 将包含若干图片的相册列表根据父目录进行分类合并
     */
    private List<Album> groupAlbums(HashMap<String, List<Album>> albumGroups) {
        // Makes one summary per map entry. The count is the list size as a string, and the path
        // and video flag are copied from the first item, which is the newest because of the query
        // order. That item is the folder's cover.
        final ArrayList<Album> albums = new ArrayList<Album>();
        if (albumGroups.size() != 0) {
            Iterator<Map.Entry<String, List<Album>>> it = albumGroups.entrySet().iterator();
            while (it.hasNext()) {
                Album album = new Album();
                Map.Entry<String, List<Album>> pairs = it.next();
                String albumName = pairs.getKey();
                List<Album> p = pairs.getValue();
                album.albumName = albumName;
                album.count = String.valueOf(p.size());
                album.path = p.get(0).path;
                album.isVideo = p.get(0).isVideo;
                // 照相机分类放第一位
                if (Environment.DIRECTORY_DCIM.equals(albumName)){
                    albums.add(0, album);
                } else if ("Camera".equals(albumName)) {
                    albums.add(0, album);
                } else {
                    albums.add(album);
                }
            }
        }
        return albums;
    }

    /**
     * 创建视频缩略图
     */
    private void loadAlbumCovers() {
        // Only video summaries get work here. Each gets a thumbnail 80dp square saved to storage,
        // and its coverPath is set, before a refresh of its row is posted. Image rows load
        // straight from their file in getView.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bitmap;
                for (int i = 0; i < albums.size(); i++) {
                    Album album = albums.get(i);
                    if (album.isVideo) {
                        bitmap = ImageUtility.createVideoThumbnail(album.path,
                                Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F));
                        album.coverPath = ImageUtility.saveBitmapToStorage(bitmap);
                        // A final copy of the loop index for the posted Runnable.
                        final int position = i;
                        // Posting runs the refresh on the UI thread, where views may be touched.
                        albumListView.post(new Runnable() {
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

    private class AlbumAdapter extends BaseAdapter {

        private Context context;
        private List<Album> albums;

        public AlbumAdapter(Context context, List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as a tag, which saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_album, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (SimpleDraweeView)convertView.findViewById(R.id.sdv_thumbnail);
                holder.titleText = (TextView)convertView.findViewById(R.id.tv_album_title);
                holder.countText = (TextView)convertView.findViewById(R.id.tv_album_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            Album album = albums.get(position);
            if (album.isVideo) {
                // Before the thumbnail exists, an empty uri is passed, and the placeholder and
                // failure image stand in for it.
                String uri = TextUtils.isEmpty(album.coverPath) ? "" : album.coverPath;
                FrescoManager.loadFile(uri).resize(Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F))
                        .placeholder(R.drawable.photo_placeholder).failureImage(R.drawable.photo_placeholder).autoPlayAnimations(false).into(holder.thumbnail);
            } else {
                // Image folders show their newest file, loaded through a file uri built from its
                // path.
                FrescoManager.loadUri(UriUtil.getUriForFile(new File(album.path)))
                .placeholder(R.drawable.photo_placeholder).failureImage(R.drawable.photo_placeholder).autoPlayAnimations(false).resize(Utility.dipToPx(context, 80.0F), Utility.dipToPx(context, 80.0F))
                .into(holder.thumbnail);
            }
            holder.titleText.setText(album.albumName);
            holder.countText.setText(album.count);
            return convertView;
        }

        /**
         * Only rows on screen are redrawn. Off-screen rows pick up the new cover the next time
         * getView binds them, because coverPath is already set on the summary.
         */
        public void updateItemCover(int position) {
            int firstVisiblePosition = albumListView.getFirstVisiblePosition();
            int lastVisiblePosition = albumListView.getLastVisiblePosition();
            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                // getChildAt takes an index relative to the first visible row. For position 7 with
                // first visible 5, the child index is 2.
                View view = albumListView.getChildAt(position - firstVisiblePosition);
                SimpleDraweeView thumbnail = (SimpleDraweeView)view.findViewById(R.id.sdv_thumbnail);
                Album album = (Album) getItem(position);
                String uri = album.coverPath;
                if (album == null || TextUtils.isEmpty(album.coverPath)) {
                    uri = "";
                }
                FrescoManager.loadFile(uri).resize(Utility.dipToPx(getApplicationContext(), 80.0F), Utility.dipToPx(getApplicationContext(), 80.0F))
                        .placeholder(R.drawable.photo_placeholder).failureImage(R.drawable.photo_placeholder).autoPlayAnimations(false).into(thumbnail);
            }
        }

        class ViewHolder {
            SimpleDraweeView thumbnail;
            TextView titleText;
            TextView countText;
        }
    }

    /**
     * Serves both as a media item and as a folder summary; the summary fills only albumName, count,
     * path and isVideo.
     */
    public static class Album implements Parcelable {
        public String path;
        public String uri;
        public long id;
        public boolean isVideo;
        public double latitude;
        public double longitude;
        public long dateTaken;
        public String mimeType;
        public String albumName;
        public String count;
        public String coverPath;
        public String durationText;
        /**
         * Whole seconds, from the millisecond DURATION divided by 1000.
         */
        public int duration;

        public Album() {
        }

        /**
         * Must read fields in exactly the order writeToParcel writes them. Any change to one side
         * must be made to the other.
         */
        public Album(Parcel parcel) {
            this.path = parcel.readString();
            this.uri = parcel.readString();
            this.id = parcel.readLong();
            this.albumName = parcel.readString();
            this.count = parcel.readString();
            // The boolean is stored as a byte, 1 for true and 0 for false.
            this.isVideo = parcel.readByte() == 1;
            this.latitude = parcel.readDouble();
            this.longitude = parcel.readDouble();
            this.mimeType = parcel.readString();
            this.dateTaken = parcel.readLong();
            this.coverPath = parcel.readString();
            this.durationText = parcel.readString();
            this.duration = parcel.readInt();
        }

        @Override
        public int describeContents() {
            // No special contents such as file descriptors are declared.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.path);
            parcel.writeString(this.uri);
            parcel.writeLong(this.id);
            parcel.writeString(this.albumName);
            parcel.writeString(this.count);
            parcel.writeByte((byte) (this.isVideo ? 1 : 0));
            parcel.writeDouble(this.latitude);
            parcel.writeDouble(this.longitude);
            parcel.writeString(this.mimeType);
            parcel.writeLong(this.dateTaken);
            parcel.writeString(this.coverPath);
            parcel.writeString(this.durationText);
            parcel.writeInt(this.duration);
        }

        public static final Creator<Album> CREATOR = new Creator<Album>() {

            @Override
            public Album createFromParcel(Parcel parcel) {
                return new Album(parcel);
            }

            @Override
            public Album[] newArray(int size) {
                return new Album[size];
            }
        };
    }
}
