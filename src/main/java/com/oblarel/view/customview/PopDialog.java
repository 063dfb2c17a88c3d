/*
 * Builds a modal list picker: a dialog with an optional title, a cancel label that closes it, and
 * a ListView of strings backed by an inner adapter. The full constructor inflates the layout,
 * sizes the list from the screen width, and hands the adapter its own ArrayList copy of the items.
 * Each later item method edits that list and then calls notifyDataSetChanged so an open list
 * redraws. Every other constructor delegates to the full one, so the dialog and adapter fields are
 * set before any method runs.
 */
package com.oblarel.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Logger;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class PopDialog {
    private Dialog dialog;
    /**
     * Kept as a field so setOnItemClick can attach a listener after construction.
     */
    private ListView listView;
    private Context context;
    /**
     * Owns the live item list; the add, remove and lookup methods reach into its items field
     * directly.
     */
    private PopDialogNewAdapter adapter;

    /**
     * Cancelable by default, so the back key closes the dialog.
     */
    public PopDialog(Context context, String content, String[] items) {
        this(context, content, items, true);
    }

    public PopDialog(Context context, String content, String[] items, boolean cancelable) {
        this.context = context;
        dialog = new Dialog(context, R.style.customerDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When false the back key no longer cancels, but the cancel label still closes the dialog
        // because it calls dismiss directly.
        dialog.setCancelable(cancelable);
        LayoutInflater inflater = LayoutInflater.from(context);
        View parent = inflater.inflate(R.layout.pop_dialog_new, null);

        TextView tvTitle = (TextView) parent.findViewById(R.id.tvTitle);
        TextView tvCancel = (TextView) parent.findViewById(R.id.tvCancel);
        // Calls dismiss rather than cancel, so a listener set through setCancelListener does not
        // fire from this label; only the dismiss listener does.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });

        listView = (ListView) parent.findViewById(R.id.lvItem);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        // Leaves a margin of four times 16dp: on a 1080px-wide screen where 16dp is 48px, the list
        // gets 1080 - 192 = 888px.
        width = width - 4 * DisplayUtils.dpToPx(PopDialog.this.context, 16.0F);
        Logger.debug("popDialog", "width = " + width);
        // The list is a child of the inflated root, so it already carries params from the layout
        // XML; only their width is replaced.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = width;
        listView.setLayoutParams(params);


        // A null or empty title hides the title view instead of showing a blank row.
        if (content == null || content.isEmpty()) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(content);
        }

        dialog.setContentView(parent);
        // The adapter copies the array into its own list, so later edits go through this dialog's
        // methods, not the caller's array.
        adapter = new PopDialogNewAdapter(items);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public PopDialog(Context context, String[] items) {
        this(context, null, items, true);
    }

    public void show() {
        // A second call while the dialog is open does nothing. Since dialog is declared as Dialog,
        // the instanceof test holds whenever it is non-null, so showing goes through
        // VdsAgent.showDialog.
        if (!dialog.isShowing()) {
            Dialog shownDialog = dialog;
            if (!(shownDialog instanceof Dialog)) {
                shownDialog.show();
            } else {
                VdsAgent.showDialog(shownDialog);
            }
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    public void dismiss() {
        // Only a showing dialog is dismissed, so repeated calls do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Fires on a back-key or outside-touch cancel, not on the cancel label, which dismisses.
     */
    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void removeItem(int index) {
        // Only the upper bound is checked: an index at or past the count is ignored, while a
        // negative index reaches ArrayList.remove, which throws.
        if (index < adapter.getCount()) {
            adapter.items.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    public int addItem(String item) {
        adapter.items.add(item);
        adapter.notifyDataSetChanged();
        // The new item is always last, so with two items the returned index is 2.
        return adapter.items.size() - 1;
    }

    public boolean removeItemByValue(String object) {
        // Removes only the first equal item; the list is redrawn even when nothing matched, and
        // the result tells whether anything was removed.
        boolean b = adapter.items.remove(object);
        adapter.notifyDataSetChanged();
        return b;
    }

    public int indexOfItem(String object) {
        int count = adapter.items.size();
        int k = -1;
        // The loop does not stop at a match, so the last equal item wins: for a, b, a and a search
        // for a, the result is 2; no match gives -1.
        for (int i = 0; i < count; i++) {
            if (adapter.items.get(i).equals(object)) {
                k = i;
            }
        }
        return k;
    }

    public boolean containsItem(String object) {
        return adapter.items.contains(object);
    }

    public int getItemCount() {
        return adapter.getCount();
    }

    /**
     * The listener gets the row view, whose tag holds the item string, and the position; getItem
     * returns null and getItemId returns 0, so those adapter lookups give nothing useful.
     */
    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }


    /**
     * Gives each row a background by its place in the list: a single row gets the one-item shape,
     * otherwise with three items positions 0, 1 and 2 get first, middle and last.
     */
    private class PopDialogAdapter extends BaseAdapter {
        private List<String> items;
        PopDialog popDialog;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            // A row is inflated only when the ListView offers no recycled view; a recycled row is
            // rebound below.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(popDialog.context);
                item = mInflater.inflate(R.layout.first_item_pop_dialog, null);
            }
            TextView tvItem = (TextView) item.findViewById(R.id.tvItem);

            if (getCount() == 1) {
                tvItem.setBackgroundResource(R.drawable.one_item_popdialog);
            } else {
                if (position == 0) {
                    tvItem.setBackgroundResource(R.drawable.first_item_popdialog);
                } else if (position == getCount() - 1) {
                    tvItem.setBackgroundResource(R.drawable.last_item_popdialog);
                } else {
                    tvItem.setBackgroundResource(R.drawable.middle_item_popdialog);
                }
            }

            String s = items.get(position);
            item.setTag(s);
            tvItem.setText(s);
            return item;
        }

    }


    /**
     * The adapter the dialog uses: plain rows with no position-based background, backed by a
     * mutable copy of the constructor's array.
     */
    private class PopDialogNewAdapter extends BaseAdapter {
        private List<String> items;

        public PopDialogNewAdapter(String[] items) {
            // A null array throws here; null elements are copied as they are.
            int count = items.length;
            this.items = new ArrayList<String>();

            for (int i = 0; i < count; i++) {
                this.items.add(items[i]);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            // A row is inflated only when no recycled view is offered.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                item = mInflater.inflate(R.layout.first_item_pop_dialog_new, null);
            }
            TextView tvItem = (TextView) item.findViewById(R.id.tvItem);


            String s = items.get(position);
            // The tag holds the item string so click handlers can read the choice from the row
            // view.
            item.setTag(s);
            tvItem.setText(s);
            return item;
        }

    }

}
