package com.oblarel.view;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Shows the photos of a trip, handed over as "data" (a list of PhotoInfo), in a grid to choose
 * from. OK returns the chosen photos under "data". A subclass may allow a single choice only and
 * act on it in onConfirm.
 */
public class ChosePhotoActivity extends BaseActivity {

    private static final int COLUMNS = 3;

    /**
     * One photo of a trip: a local track photo (photoPath, thumbPath, netTrackId once the track
     * is synced) or a photo of a trip on the server (photoUrl, thumbnailUrl, trackId of its way
     * point).
     */
    public static class PhotoInfo implements Parcelable {
        public String photoPath;
        public String thumbPath;
        public long netTrackId;
        public String photoUrl;
        public String thumbnailUrl;
        public long trackId;

        public PhotoInfo() {
        }

        protected PhotoInfo(Parcel in) {
            photoPath = in.readString();
            thumbPath = in.readString();
            netTrackId = in.readLong();
            photoUrl = in.readString();
            thumbnailUrl = in.readString();
            trackId = in.readLong();
        }

        /**
         * The full-size photo: the local file when there is one, otherwise the server url.
         */
        public String getPhoto() {
            return !TextUtils.isEmpty(photoPath) ? photoPath : photoUrl;
        }

        /**
         * The small version for lists, falling back to the full-size photo.
         */
        public String getThumbnail() {
            if (!TextUtils.isEmpty(thumbPath)) {
                return thumbPath;
            }
            if (!TextUtils.isEmpty(photoPath)) {
                return photoPath;
            }
            return !TextUtils.isEmpty(thumbnailUrl) ? thumbnailUrl : photoUrl;
        }

        /**
         * The server id of the way point the photo belongs to, or 0 while it has none.
         */
        public long getWaypointId() {
            return netTrackId > 0 ? netTrackId : trackId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(photoPath);
            dest.writeString(thumbPath);
            dest.writeLong(netTrackId);
            dest.writeString(photoUrl);
            dest.writeString(thumbnailUrl);
            dest.writeLong(trackId);
        }

        public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
            @Override
            public PhotoInfo createFromParcel(Parcel in) {
                return new PhotoInfo(in);
            }

            @Override
            public PhotoInfo[] newArray(int size) {
                return new PhotoInfo[size];
            }
        };
    }

    protected ArrayList<PhotoInfo> photos;
    /**
     * Chosen flags by position in photos.
     */
    protected boolean[] chosen;

    private GridView photoGrid;
    private PhotoAdapter adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.chose_photo_activity);
        // Called after setContentView so the base class wires the back button.
        super.onCreate(savedInstanceState);
        photos = getIntent().getParcelableArrayListExtra("data");
        if (photos == null) {
            photos = new ArrayList<PhotoInfo>();
        }
        chosen = new boolean[photos.size()];
        cellSize = DisplayUtils.getScreenWidth(this) / COLUMNS;

        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(getTitleRes());
        TextView emptyText = (TextView) findViewById(R.id.tvEmpty);
        emptyText.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        ImageButton okButton = (ImageButton) findViewById(R.id.btnOK);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(getChosenPhotos());
            }
        });

        photoGrid = (GridView) findViewById(R.id.gvPhotos);
        photoGrid.setNumColumns(COLUMNS);
        adapter = new PhotoAdapter();
        photoGrid.setAdapter(adapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
            }
        });
    }

    protected int getTitleRes() {
        return R.string.chose_photo_title;
    }

    /**
     * Whether choosing a photo clears the previous choice.
     */
    protected boolean isSingleChoice() {
        return false;
    }

    protected void toggle(int position) {
        boolean value = !chosen[position];
        if (isSingleChoice()) {
            for (int i = 0; i < chosen.length; i++) {
                chosen[i] = false;
            }
        }
        chosen[position] = value;
        adapter.notifyDataSetChanged();
    }

    protected ArrayList<PhotoInfo> getChosenPhotos() {
        ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i]) {
                list.add(photos.get(i));
            }
        }
        return list;
    }

    /**
     * Returns the chosen photos to the caller.
     */
    protected void onConfirm(ArrayList<PhotoInfo> chosenPhotos) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("data", chosenPhotos);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Paths that are not web addresses are local files.
     */
    protected static boolean isLocal(String path) {
        return !TextUtils.isEmpty(path) && !path.startsWith("http");
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChosePhotoActivity.this).inflate(
                        R.layout.chose_photo_item_gridview, parent, false);
                holder = new ViewHolder();
                holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
                holder.checkView = (ImageView) convertView.findViewById(R.id.ivCheck);
                holder.photoView.getLayoutParams().width = cellSize;
                holder.photoView.getLayoutParams().height = cellSize;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String thumbnail = photos.get(position).getThumbnail();
            if (isLocal(thumbnail)) {
                FrescoManager.loadFile(thumbnail).placeholder(R.drawable.photo_placeholder)
                        .resize(cellSize, cellSize).into(holder.photoView);
            } else if (!TextUtils.isEmpty(thumbnail)) {
                FrescoManager.loadUrl(thumbnail).placeholder(R.drawable.photo_placeholder)
                        .resize(cellSize, cellSize).into(holder.photoView);
            }
            holder.checkView.setVisibility(chosen[position] ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    static class ViewHolder {
        SimpleDraweeView photoView;
        ImageView checkView;
    }
}
