/*
 * Keeps the subclass's rows in a list with one shared placeholder row at the end, and draws that
 * row as a loading spinner, a tap-to-retry error or an end-of-list marker. setData replaces the
 * rows and addData appends in front of the placeholder. Both then set the placeholder state from
 * canMore and refresh the whole list. showLoadError switches the placeholder to error only while
 * more pages were expected. A tap on the error view calls the controller's onLoadMore, so the
 * owner can fetch the page again.
 */
package com.oblarel.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView支持分页的基类
 * 只需要实现createItemViewHolde、bindItemViewHolder、getItemType
 */

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Subclass rows followed by moreType once setData has run, so a filled adapter always counts
     * at least one row; positions given to subclasses index straight into this list.
     */
    protected List<IItemDataType> items = new ArrayList<>();
    /**
     * One shared placeholder instance; MoreType does not override equals, so addData's remove
     * finds this exact object and the re-add keeps it last.
     */
    private MoreType moreType = new MoreType();
    protected Context context;
    private IBaseRecyclerAdapterController controller;
    /**
     * Copy of the last canMore; showLoadError only acts while it is true.
     */
    private boolean loadingMore;
    public BaseRecyclerAdapter(Context context){
        this.context = context;
    }

    public enum LastItemState{
        ERROR,
        LOADING,
        NONE
    }

    /**
     * Null until setData or setLastItemState runs; HolderLastItem.show hides all three views for
     * null.
     */
    private LastItemState lastItemState;

    /**
     * Example: 20 rows with canMore true give 21 items (20 plus placeholder) and a LOADING footer;
     * canMore false gives the NONE end marker.
     */
    void setData(List<IItemDataType> datas, boolean canMore){
        loadingMore = canMore;
        items.clear();
        items.addAll(datas);
        items.add(moreType);
        if(canMore){
            lastItemState = LastItemState.LOADING;
        } else{
            lastItemState = LastItemState.NONE;
        }
        notifyDataSetChanged();
    }

    /**
     * Example: with 21 items (20 plus placeholder) and 10 new rows, the placeholder is taken out,
     * the 10 are added and it is put back, giving 31 items with the placeholder still last.
     */
    void addData(List<IItemDataType> datas, boolean canMore){
        if(this.items.isEmpty()){
            new RuntimeException("Please use setData to init adapter");
        }
        this.items.remove(moreType);
        this.items.addAll(datas);
        this.items.add(moreType);
        loadingMore = canMore;
        if(canMore){
            lastItemState = LastItemState.LOADING;
        } else{
            lastItemState = LastItemState.NONE;
        }
        notifyDataSetChanged();
        Log.d("more", "addData notifyDataSetChanged datas size = " + items.size());
    }

    /**
     * When the last page said canMore false, the footer stays NONE and the error view is not
     * shown.
     */
    public void showLoadError(){
        if(this.loadingMore){
            lastItemState = LastItemState.ERROR;
            notifyDataSetChanged();
        }
    }

    /**
     * Called for every view type other than MORE_TYPE.
     */
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);
    /**
     * position is the adapter position and indexes items directly; the placeholder row never
     * reaches this method.
     */
    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType){
            // Item types from subclasses must differ from MORE_TYPE (999), or their rows would get
            // the placeholder holder.
            case MoreType.Constants.MORE_TYPE:
                // The holder keeps the controller set at this moment, so setController has to run
                // before the footer is first created.
                viewHolder = new HolderLastItem(LayoutInflater.from(context).inflate(R.layout.load_more_item, parent, false), controller);
                break;
            default:
                viewHolder = createItemViewHolder(parent, viewType);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (items.get(position).getItemType()){
            case MoreType.Constants.MORE_TYPE:
                ((HolderLastItem)holder).show(lastItemState);
                Log.d("more", "onBindViewHolder mLastItemState = " + lastItemState + " , position = " + position);
                break;
            default:
                bindItemViewHolder(holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    /**
     * Read by the fragment to decide whether scrolling may trigger another load.
     */
    LastItemState getLastItemState(){
        return lastItemState;
    }
    void setLastItemState(LastItemState lastItemState){
        this.lastItemState = lastItemState;
        // Both calls refresh the placeholder row, which is the last index.
        notifyItemChanged(items.size() - 1);
        notifyDataSetChanged();
    }

    void setController(IBaseRecyclerAdapterController controller){
        this.controller = controller;
    }

    /**
     * Receives the retry tap from the error view.
     */
    interface IBaseRecyclerAdapterController {
        void onLoadMore();
    }

    /**
     * Each row returns its view type, used by getItemViewType and by the bind dispatch.
     */
    public interface IItemDataType{
        int getItemType();
    }

    /**更多的占位类型的UI数据**/
    class MoreType implements IItemDataType {

        @Override
        public int getItemType() {
            return Constants.MORE_TYPE;
        }

        class Constants {
            static final int MORE_TYPE = 999;
        }
    }

    /** 默认加载更多占位的ViewHolder */
    class HolderLastItem extends RecyclerView.ViewHolder {

        public View loadingView;
        public View errorView;
        public View bottomView;

        public HolderLastItem(View itemView, final IBaseRecyclerAdapterController controller) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.id_item_loading);
            errorView = itemView.findViewById(R.id.id_item_error);
            bottomView = itemView.findViewById(R.id.id_item_bottom);
            // Error view is the retry control; loading and end views take no clicks.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    controller.onLoadMore();
                }
            });
        }

        /**
         * Exactly one view is visible for each of the three states.
         */
        public void show(LastItemState lastItemState){
            bottomView.setVisibility(lastItemState == LastItemState.NONE ? View.VISIBLE : View.GONE);
            errorView.setVisibility(lastItemState == LastItemState.ERROR ? View.VISIBLE : View.GONE);
            loadingView.setVisibility(lastItemState == LastItemState.LOADING ? View.VISIBLE : View.GONE);
        }
    }
}
