/*
 * Lets the user pick one cover image from frames sampled out of a single video, whose path arrives
 * in the "edit_path" extra, and returns the chosen image path with result code 100. initViews
 * reads the path, sizes and wires the grid, then calls loadCoverFrames. That method starts a
 * background thread which reads the video duration, posts one empty placeholder per planned frame,
 * and saves each sampled frame to storage. Each saved frame replaces its placeholder in coverPaths
 * through a post to the grid, so coverPaths changes only on the main thread. A tap selects a path
 * only once it is non-empty, and confirm returns it.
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
import com.oblarel.utility.ImageUtility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseVideoCoverActivity extends BaseActivity {

    private GridView coverGrid;
    private CoverAdapter adapter;

    private ImageButton backButton;
    private ImageButton confirmButton;
    private TextView titleView;

    /**
     * One entry per planned frame: an empty string while pending, then the saved image path.
     */
    private List<String> coverPaths;
    /**
     * Holds at most one path, the current selection.
     */
    private List<String> selectedPaths;

    private int thumbnailSize;
    private int thumbnailSpacing;

    private TextView changeCoverText;

    private String editPath;

    private int resultCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video_cover);

        coverPaths = new ArrayList<String>();
        selectedPaths = new ArrayList<String>();

        initViews();

        bindListeners();
    }

    private void initViews() {

        editPath = getIntent().getStringExtra("edit_path");

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Three columns with four spacing gaps across the screen width replace the dimension read
        // above. For example, 720 px wide with 8 px spacing gives (720 - 32) / 3 = 229.
        thumbnailSize = (metrics.widthPixels - thumbnailSpacing * 4) / 3;

        backButton = (ImageButton) findViewById(R.id.btnBack);
        confirmButton = (ImageButton) findViewById(R.id.btnOK);
        confirmButton.setVisibility(View.VISIBLE);
        titleView = (TextView)this.findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_title_choose_photo);

        changeCoverText = (TextView) findViewById(R.id.tv_change_cover);

        coverGrid = (GridView) findViewById(R.id.gv_video_cover);
        adapter = new CoverAdapter(this, coverPaths);
        coverGrid.setAdapter(adapter);
        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                String selectedPath = coverPaths.get(position);

                // Pending placeholders are empty, so a tap is ignored until that frame is saved.
                if (!TextUtils.isEmpty(selectedPath)) {
                    selectedPaths.clear();
                    selectedPaths.add(selectedPath);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Started after the adapter exists, because the thread's posts notify it.
        loadCoverFrames(editPath);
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
                // Does nothing until a frame has been selected.
                if (!selectedPaths.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("return_cover_path", selectedPaths.get(0));
                    setResult(resultCode, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Renders coverPaths by reference; that list is changed only inside posts to the main thread.
     */
    private class CoverAdapter extends BaseAdapter {
        private List<String> paths;

        private int paddingTop;
        private int paddingLeft;
        private int paddingBottom;
        private int paddingRight;

        private int columnCount = 0;
        private Context context;

        public CoverAdapter(Context context, List<String> paths) {
            this.context = context;
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return this.paths.size();
        }

        @Override
        public Object getItem(int i) {
            return paths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_video_cover, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.checkLayout = (RelativeLayout) itemView.findViewById(R.id.rl_check);
                holder.coverView = (SimpleDraweeView) itemView.findViewById(R.id.sdv_video_cover);

                // 只在第一次创建时记录原始内边距
                if (paddingTop == 0) {
                    paddingLeft = itemView.getPaddingLeft();
                    paddingRight = itemView.getPaddingRight();
                    paddingTop = itemView.getPaddingTop();
                    paddingBottom = itemView.getPaddingBottom();
                }

                // Sizes are fixed once per inflated cell, and recycled cells keep them.
                holder.coverView.getLayoutParams().height = thumbnailSize;
                holder.coverView.getLayoutParams().width = thumbnailSize;
                holder.checkLayout.getLayoutParams().height = thumbnailSize;
                itemView.setTag(holder);
            } else {
                itemView = convertView;
            }

            ViewHolder holder = (ViewHolder) itemView.getTag();
            // Top spacing goes on the first row and bottom spacing on the last row, which starts
            // at (size - 1) / columns * columns. With 8 frames in 3 columns that is 6, so
            // positions 6 and 7 get the bottom spacing.
            columnCount = coverGrid.getNumColumns();
            if (position < columnCount) {
                itemView.setPadding(paddingLeft, thumbnailSpacing, paddingRight, paddingBottom);
            } else if (position >= (paths.size() - 1) / columnCount * columnCount) {
                itemView.setPadding(paddingLeft, paddingTop, paddingRight, thumbnailSpacing);
            } else {
                itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            // The check mark is matched by path. An empty placeholder never becomes the selection,
            // because taps on empty paths are ignored.
            if (selectedPaths.contains(paths.get(position))) {
                holder.checkLayout.setVisibility(View.VISIBLE);
            } else {
                holder.checkLayout.setVisibility(View.GONE);
            }

            FrescoManager.load(paths.get(position)).resize(thumbnailSize, thumbnailSize).into(holder.coverView);
            return itemView;
        }


        /**
         * Redraws one visible cell with placeholder and failure images and no fade. Off-screen
         * positions are skipped and get their path on the next getView.
         */
        public void updateItemCover(final int position) {
            int first = coverGrid.getFirstVisiblePosition() , last = coverGrid.getLastVisiblePosition();
            if (position < first || position > last) {
                return ;
            }

            View view = coverGrid.getChildAt(position - first);
            SimpleDraweeView coverView = (SimpleDraweeView) view.findViewById(R.id.sdv_video_cover);
            String path = (String)getItem(position);
            FrescoManager.load(path)
                    .resize(thumbnailSize, thumbnailSize)
                    .placeholder(R.drawable.photo_placeholder)
                    .failureImage(R.drawable.photo_placeholder)
                    .fadeIn(false)
                    .into(coverView);
        }


        class ViewHolder {
            SimpleDraweeView coverView;
            RelativeLayout checkLayout;
        }
    }


    /**
     * For 8 seconds or more, the plan is 8 frames at duration / 7 steps: 14000 ms gives 2000 ms
     * steps and offsets 0 to 14000. Below that, it is one frame per whole second plus one: 5400 ms
     * gives 6 frames at offsets 0 to 5000. The while loop walks the same offsets, so it fills
     * exactly the posted placeholder slots.
     */
    private void loadCoverFrames(final String path) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(path);
                    // The duration metadata is in milliseconds. A missing value makes parseLong
                    // throw NumberFormatException, an IllegalArgumentException caught below, so no
                    // placeholders are added.
                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    long timeIntervel = 1000;
                    long timeOffset = 0;
                    int imageCount = 0;
                    if (duration >= 8000) {
                        imageCount = 8; // 滚动图个数
                        timeIntervel = duration / 7; // 每个滚动图之间的时间间隔
                    } else {
                        // The cast applies to duration before the division; durations under 8000
                        // fit in an int.
                        imageCount = (int) duration / 1000 + 1;
                        timeIntervel = 1000;
                    }

                    final int placeholderCount = imageCount;
                    // Posted before any frame update, so on the main thread the slots exist before
                    // any remove(slot) runs.
                    coverGrid.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < placeholderCount; i++) {
                                coverPaths.add("");
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

                    int position = 0;
                    while (timeOffset <= duration) {
                        Bitmap bitmap = null;
                        if (timeOffset == 0) {//第一张使用默认帧
                            bitmap = mediaMetadataRetriever.getFrameAtTime();
                        } else {
                            // getFrameAtTime takes microseconds, hence the * 1000. OPTION_CLOSEST
                            // asks for the frame nearest that time rather than a nearby key frame.
                            bitmap = mediaMetadataRetriever.getFrameAtTime(timeOffset * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        }
                        final String coverPath = ImageUtility.saveBitmapToStorage(bitmap);
                        // The slot index is copied to a final local for the runnable, and position
                        // moves on for the next frame.
                        final int slot = position;
                        position++;

                        coverGrid.post(new Runnable() {
                            @Override
                            public void run() {
                                // Removing and then inserting at the same index keeps the list's
                                // length and order unchanged.
                                coverPaths.remove(slot);
                                coverPaths.add(slot, coverPath);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        timeOffset += timeIntervel;
                    }
                } catch (IllegalArgumentException ex) {

                } catch (RuntimeException ex) {

                } finally {
                    // Any failure above ends sampling silently, and the retriever is released in
                    // every case.
                    try {
                        mediaMetadataRetriever.release();
                    } catch (RuntimeException | IOException ex) {

                    }
                }

            }
        }.start();
    }

}
