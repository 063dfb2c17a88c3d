/*
 * Shows a list of saved drafts in a RecyclerView. The first row is either a header (type 0) or,
 * when there are no drafts, a tall empty view (type 2); every later row is a draft card (type 1).
 * onCreateViewHolder and onBindViewHolder only cast and pass on to createHolder and bindHolder.
 * bindHolder sets the card's size, text, cover image and click handlers. changeEditMode stores a
 * flag that bindHolder reads, then rebinds every row. Row taps go to the OnItemClickListener as
 * indexes into draftList, not as adapter positions.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.DraftBox;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class DrafeBoxAdapter extends RecyclerView.Adapter {
    /**
     * Used for inflating layouts and for turning dip values into pixels.
     */
    private Context context;
    /**
     * Gets both re-edit and delete taps, despite the setter's name.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Read only in bindHolder. Changed through changeEditMode, which rebinds the rows so the new
     * margins show.
     */
    private boolean editMode;
    /**
     * May be null or empty. Both cases count as "no drafts" and give one empty-view row.
     */
    private List<DraftBox> draftList;
    
    public DrafeBoxAdapter(Context context, List<DraftBox> draftList) {
        this.context = context;
        this.draftList = draftList;
    }

    public void setItemDeleteListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // There is always one extra row at position 0. No drafts gives 1 row (the empty view), and
        // 3 drafts give 4 rows (a header plus 3 cards).
        if (draftList == null || draftList.isEmpty()) {
            return 1;
        }
        return draftList.size() + 1;
    }

    /**
     * Maps each view type from getItemViewType to its layout and holder class.
     */
    public DraftBoxBaseHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        DraftBoxBaseHolder holder = null;
        if (viewType == 0) {
            View itemForView = layoutInflater.inflate(R.layout.draft_header, parent, false);
            holder = new DraftHeaderHolder(itemForView);
        } else if (viewType == 1) {
            View itemForView = layoutInflater.inflate(R.layout.item_draft_box, parent, false);
            holder = new DraftListHolder(itemForView);
        } else if (viewType == 2) {
            View itemForView = layoutInflater.inflate(R.layout.draft_empty_view, parent, false);
            // The empty view fills the screen width, and its height is the screen height less
            // DisplayUtils.dpToPx(context, 80). On a 1920 px tall screen where that call returns
            // 240, the height is 1680.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(DisplayUtils.getScreenWidth(
                    context), DisplayUtils.getScreenHeight(context)
                    - DisplayUtils.dpToPx(context, 80.0F));
            itemForView.setLayoutParams(layoutParams);
            holder = new DraftEmptyHolder(itemForView);
        }
        return holder;
    }

    public void bindHolder(DraftBoxBaseHolder holder, final int position) {
        // Only holders of view type 1 are bound. Other rows keep their inflated content as is.
        if (holder.getItemViewType() != 1) {
            return;
        }
        // Adapter positions start at 1 for drafts because of the first row, so position 1 reads
        // draftList index 0 and position 3 reads index 2.
        final DraftBox tmpDraft = draftList.get(position - 1);
        DraftListHolder draftListHolder = (DraftListHolder)holder;
        // Both branches set every margin and the width, because holders are reused. Without this,
        // a row bound in one mode would keep the other mode's margins.
        if (editMode) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)draftListHolder.cardLayout.getLayoutParams();
            // In edit mode the left margin is minus dipToPx(100), which moves the card that far
            // left. The width stays at the screen width, so the card's right part goes past its
            // normal place.
            layoutParams.leftMargin = - Utility.dipToPx(context, 100);
            layoutParams.rightMargin = Utility.dipToPx(context, 8);
            layoutParams.width = DisplayUtils.getScreenWidth(context);
            draftListHolder.cardLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)draftListHolder.cardLayout.getLayoutParams();
            layoutParams.leftMargin = Utility.dipToPx(context, 8);
            layoutParams.rightMargin = Utility.dipToPx(context, 8);
            layoutParams.width = DisplayUtils.getScreenWidth(context);
            draftListHolder.cardLayout.setLayoutParams(layoutParams);
        }
        // 判断是否有照片
        if (TextUtils.isEmpty(tmpDraft.getCoverUrl())) {
            // With no cover, the row and the card are both dipToPx(158) tall, the image is hidden,
            // and the description gets 15sp text and up to 4 lines.
            ViewGroup.LayoutParams layoutParams = draftListHolder.rootLayout.getLayoutParams();
            layoutParams.height = Utility.dipToPx(context, 158);
            draftListHolder.rootLayout.setLayoutParams(layoutParams);
            
            ViewGroup.LayoutParams cardParams = draftListHolder.cardLayout.getLayoutParams();
            cardParams.height = Utility.dipToPx(context, 158);
            draftListHolder.cardLayout.setLayoutParams(cardParams);
            
            draftListHolder.coverImage.setVisibility(View.GONE);
            draftListHolder.descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            draftListHolder.descText.setMaxLines(4);
            draftListHolder.descText.setText(tmpDraft.getDescription());
        } else {
            // With a cover, the row and card are dipToPx(128) tall, and the description drops to
            // 13sp and 3 lines. The branches set the same properties, so a recycled row never
            // keeps the other branch's look.
            ViewGroup.LayoutParams layoutParams = draftListHolder.rootLayout.getLayoutParams();
            layoutParams.height = Utility.dipToPx(context, 128);
            draftListHolder.rootLayout.setLayoutParams(layoutParams);
            
            ViewGroup.LayoutParams cardParams = draftListHolder.cardLayout.getLayoutParams();
            cardParams.height = Utility.dipToPx(context, 128);
            draftListHolder.cardLayout.setLayoutParams(cardParams);
            
            draftListHolder.coverImage.setVisibility(View.VISIBLE);
            draftListHolder.descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            draftListHolder.descText.setMaxLines(3);
            draftListHolder.descText.setText(tmpDraft.getDescription());
            // The image is requested at dipToPx(128) square, which matches the row height, and the
            // placeholder shows until it loads.
            FrescoManager.load(tmpDraft.getCoverUrl())
                    .resize(Utility.dipToPx(context, 128), Utility.dipToPx(context, 128))
                    .placeholder(R.drawable.photo_placeholder)
                    .into(draftListHolder.coverImage);
        }
        draftListHolder.timeText.setText(Utility.formatDate(tmpDraft.getTime(), "yyyy.MM.dd HH:mm"));
        // A new listener is attached on each bind and replaces the one from the holder's earlier
        // row. It reports position - 1, the draftList index captured when the row was bound.
        draftListHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                itemClickListener.onReEdit(position - 1);
            }
        });
        draftListHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                itemClickListener.onDelete(position - 1);
            }
        });
    }

    /**
     * Only position 0 is special.
     */
    @Override
    public int getItemViewType(int position) {
        // Type 2 appears only at position 0 and only with no drafts, so the draft-card branch of
        // bindHolder never runs on an empty list.
        if (position == 0) {
            if (draftList == null || draftList.isEmpty()) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which makes bindHolder apply the margins for
     * the new mode.
     */
    public void changeEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        DraftBoxBaseHolder baseHolder = (DraftBoxBaseHolder)holder;
        bindHolder(baseHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public interface OnItemClickListener {
        void onReEdit(int position);

        void onDelete(int position);
    }
}
