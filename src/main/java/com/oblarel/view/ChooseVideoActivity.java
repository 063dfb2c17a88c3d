/*
 * Lets the user pick one video from a list of albums passed in by the caller, and returns the
 * video's path together with a saved first-frame cover image. onCreate creates the lists and sets
 * up the grid and buttons. loadVideos then fills videoItems one-to-one from albums and starts a
 * background thread that grabs and saves each video's first frame. Each saved cover is written
 * onto its item, and the visible cell is refreshed through a post to the grid. A tap selects an
 * item only once its cover exists and its duration is at most 30; confirm returns the cover path
 * and the matching album path with result code 1011.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.ToastUtils;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseVideoActivity extends BaseActivity {

    /**
     * One grid entry built from an album. coverPath stays empty until the background thread stores
     * a saved frame path into it.
     */
    class VideoItem  {
        String title ;
        String coverPath ;
        String videoPath ;
        int duration;
    }

    private GridView coverGrid;
    private CoverAdapter adapter;

    private ImageButton backButton;
    private ImageButton confirmButton;
    private TextView titleView;

    private List<VideoItem> videoItems;
    /**
     * Holds at most one cover path, the current selection. The adapter shows a cell as checked
     * when its cover path is in this list.
     */
    private List<String> selectedPaths;

    private int thumbnailSize;
    private int thumbnailSpacing;

    /**
     * Kept in the same order as videoItems, so a grid position is also an index into this list.
     */
    private ArrayList<ChooseAlbumActivity.Album> albums;

    /**
     * Grid position of the last accepted tap. It is meaningful only while selectedPaths is
     * non-empty.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video);

        // Both lists must exist before initViews runs, because the adapter is given videoItems by
        // reference.
        videoItems = new ArrayList<VideoItem>();
        selectedPaths = new ArrayList<String>();

        initViews();

        bindListeners();

        // Runs last because it fills videoItems and notifies the adapter that initViews created.
        loadVideos();
    }

    private void initViews() {
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Overrides the dimension just read: three columns across the screen with four spacing
        // gaps. For example, width 1080 and spacing 12 give (1080 - 48) / 3 = 344 px per side.
        thumbnailSize = (metrics.widthPixels - thumbnailSpacing * 4) / 3;

        backButton = (ImageButton) findViewById(R.id.btnBack);
        confirmButton = (ImageButton) findViewById(R.id.btnOK);
        confirmButton.setVisibility(View.VISIBLE);
        titleView = (TextView)this.findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_title_choose_photo);

        coverGrid = (GridView) findViewById(R.id.gv_video_cover);
        adapter = new CoverAdapter(this, videoItems);
        coverGrid.setAdapter(adapter);
        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                String selectedPath = videoItems.get(position).coverPath;

                // Over-long videos are refused before the cover check, which leaves the previous
                // selection untouched.
                if (videoItems.get(position).duration > 30) {//电影时长30s限制
                    ToastUtils.showToast(ChooseVideoActivity.this,R.string.video_time_limit_tips);
                    return ;
                }

                // An empty cover means the frame is not saved yet, so the tap is ignored.
                // Otherwise the single selection is replaced and the grid is redrawn to move the
                // check mark.
                if (!TextUtils.isEmpty(selectedPath)) {
                    selectedIndex = position;
                    selectedPaths.clear();
                    selectedPaths.add(selectedPath);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Nothing happens until something is selected. selectedIndex can index albums
                // because videoItems was built from it in the same order.
                if (!selectedPaths.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("return_cover_path", selectedPaths.get(0));

                    intent.putExtra("return_video_path",albums.get(selectedIndex).path);

                    setResult(1011, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Renders videoItems by reference, so changes made elsewhere show up after a notify or an
     * updateItemCover call.
     */
    private class CoverAdapter extends BaseAdapter {
        private List<VideoItem> items;

        private int paddingTop;
        private int paddingLeft;
        private int paddingBottom;
        private int paddingRight;

        private int columnCount = 0;
        private Context context;

        public CoverAdapter(Context context, List<VideoItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_video_choose, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.checkLayout = (RelativeLayout) itemView.findViewById(R.id.rl_check);
                holder.coverView = (SimpleDraweeView) itemView.findViewById(R.id.sdv_video_cover);
                holder.durationText = (TextView) itemView.findViewById(R.id.tv_video_time);
                holder.dimView = itemView.findViewById(R.id.view_video_dim);

                // 只在第一次创建时记录原始内边距
                if (paddingTop == 0) {
                    paddingLeft = itemView.getPaddingLeft();
                    paddingRight = itemView.getPaddingRight();
                    paddingTop = itemView.getPaddingTop();
                    paddingBottom = itemView.getPaddingBottom();
                }

                // Cells are sized once, when inflated; recycled views keep these sizes.
                holder.coverView.getLayoutParams().height = thumbnailSize;
                holder.coverView.getLayoutParams().width = thumbnailSize;
                holder.checkLayout.getLayoutParams().height = thumbnailSize;
                holder.dimView.getLayoutParams().height = thumbnailSize;
                holder.dimView.getLayoutParams().width = thumbnailSize;
                itemView.setTag(holder);
            } else {
                itemView = convertView;
            }

            ViewHolder holder = (ViewHolder) itemView.getTag();
            // The column count is read from the grid on every bind. First-row cells get
            // thumbnailSpacing as top padding and last-row cells get it as bottom padding. The
            // last row starts at (size - 1) / columns * columns, so 7 items in 3 columns give 6.
            // The first-row test runs first, so a grid with a single row gets only the top
            // spacing.
            columnCount = coverGrid.getNumColumns();
            if (position < columnCount) {
                itemView.setPadding(paddingLeft, thumbnailSpacing, paddingRight, paddingBottom);
            } else if (position >= (items.size() - 1) / columnCount * columnCount) {
                itemView.setPadding(paddingLeft, paddingTop, paddingRight, thumbnailSpacing);
            } else {
                itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            // The check mark follows selectedPaths, matched by cover path.
            if (selectedPaths.contains(items.get(position).coverPath)) {
                holder.checkLayout.setVisibility(View.VISIBLE);
            } else {
                holder.checkLayout.setVisibility(View.GONE);
            }

            // The dim overlay marks the same over-30 items that the tap handler refuses.
            if (items.get(position).duration > 30) {//电影时长30s限制
                holder.dimView.setVisibility(View.VISIBLE);
            } else {
                holder.dimView.setVisibility(View.GONE);
            }

            holder.durationText.setText(ImageUtility.formatDuration(items.get(position).duration));

            String coverPath = items.get(position).coverPath;
            // A null cover is turned into an empty string before loading.
            coverPath = TextUtils.isEmpty(coverPath) ? "" : coverPath;
            FrescoManager.load(coverPath).resize(thumbnailSize, thumbnailSize).into(holder.coverView);
            return itemView;
        }


        /**
         * Refreshes one cell in place without a full notify; it is called from the posted
         * runnables once a cover is saved. Positions outside the visible range return early, and
         * those cells pick up the stored coverPath in getView when scrolled in. getChildAt counts
         * from the first visible position, so position - first selects the right child.
         */
        public void updateItemCover(final int position) {
            int first = coverGrid.getFirstVisiblePosition() , last = coverGrid.getLastVisiblePosition();
            if (position < first || position > last) {
                return ;
            }
            View view = coverGrid.getChildAt(position - first);
            SimpleDraweeView coverView = (SimpleDraweeView) view.findViewById(R.id.sdv_video_cover);

            TextView durationText = (TextView) view.findViewById(R.id.tv_video_time);
            View dimView = view.findViewById(R.id.view_video_dim);

            VideoItem item = (VideoItem) getItem(position);
            durationText.setText(ImageUtility.formatDuration(item.duration));
            if (item.duration > 30) {//电影时长30s限制
                dimView.setVisibility(View.VISIBLE);
            } else {
                dimView.setVisibility(View.GONE);
            }

            FrescoManager.load(item.coverPath)
                    .resize(thumbnailSize, thumbnailSize)
                    .placeholder(R.drawable.photo_placeholder)
                    .failureImage(R.drawable.photo_placeholder)
                    .fadeIn(false)
                    .into(coverView);
        }


        class ViewHolder {
            SimpleDraweeView coverView;
            RelativeLayout checkLayout;
            TextView durationText;
            View dimView;
        }
    }



    /**
     * Reads albums from the intent extra. If that is absent, it copies the list held in the shared
     * holder under the same key and then clears that entry.
     */
    private void loadVideos() {
        Intent intent = getIntent();
        albums = intent.getParcelableArrayListExtra("album");
        if (albums == null) {
            albums = new ArrayList<ChooseAlbumActivity.Album>();
            ArrayList<ChooseAlbumActivity.Album> held = (ArrayList<ChooseAlbumActivity.Album>) BigDataHolderStrongReference.getInstance().get("album");
            if (held != null) {
                albums.addAll(held);
            }
            BigDataHolderStrongReference.getInstance().clear("album");
        }

        // Builds one item per album, in the same order and with an empty cover, so the grid shows
        // durations at once while the covers load.
        for (ChooseAlbumActivity.Album al:albums) {
            VideoItem item = new VideoItem();
            item.videoPath = al.path;
            item.coverPath = "";
            item.duration = al.duration;
            item.title = al.durationText;
            videoItems.add(item);
        }

        adapter.notifyDataSetChanged();

        // 后台截取每个视频的首帧作为封面
        new Thread() {
            @Override
            public void run() {
                super.run();

                // i tracks the list position and is advanced for failures too, so each post refers
                // to the right cell.
                int i = 0;
                // A single retriever is reused for every video and released after the loop.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                for (VideoItem vItem: videoItems) {
                    try {
                        // A video that cannot be opened keeps its empty cover, so it can never be
                        // selected.
                        mediaMetadataRetriever.setDataSource(vItem.videoPath);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        i++;
                        continue;
                    }
                    Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
                    String coverPath = ImageUtility.saveBitmapToStorage(bitmap);
                    // Written on this thread; the UI reads it when the posted update or a later
                    // getView runs.
                    vItem.coverPath = coverPath;

                    final int position = i;
                    // UI changes must run on the main thread, so the cell refresh is posted
                    // through the grid.
                    coverGrid.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.updateItemCover(position);
                        }
                    });
                    i++;
                }

                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
