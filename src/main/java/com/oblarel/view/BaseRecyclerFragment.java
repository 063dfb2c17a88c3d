/*
 * Hosts a paged RecyclerView with pull-to-refresh and a shared loading, empty and error layout.
 * onActivityCreated takes the adapter from createAdapter, wires the adapter, scroll-more manager
 * and refresh listener to this fragment, then calls reload. Each load calls the subclass's
 * fetchData(nextStart, markInit); the subclass answers with onResult. onResult stores the next
 * start, fills, replaces or appends rows, or shows an empty, error or toast state, then clears
 * loadingMore. Paging runs on nextStart: reload sets it to 0, and more pages are requested only
 * while it stays above 0.
 */
package com.oblarel.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.swip.SwipeRefreshLayout;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的基类Fragment，封装好上下拉刷新、分页、空布局
 * 子类只需要实现createAdapter、fetchData两个方法
 */
@Instrumented
public abstract class BaseRecyclerFragment extends Fragment
        implements BaseRecyclerAdapter.IBaseRecyclerAdapterController,
        ILoadLayoutController,
        RecyclerViewMoreManager.MoreRecyclerCallback,
        SwipeRefreshLayout.OnRefreshListener
{
    protected View rootView;
    protected RecyclerView recyclerView;
    protected BaseRecyclerAdapter adapter;
    protected ILoadLayoutUi layoutUi;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * True from loadData until onResult; reported through isLoading, so it stays true if the
     * subclass never calls onResult.
     */
    private boolean loadingMore;
    /**
     * 0 asks for the first page. Any value above 0 means more pages exist (see hasMoreData). The -1
     * from a failed Result, or 0, means no more.
     */
    private long nextStart = 0L;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.base_recycler_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Nested scrolling is turned off here and on the list in onActivityCreated.
        refreshLayout.setNestedScrollingEnabled(false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = createAdapter();
        // With a null adapter nothing is wired, layoutUi stays null and no load starts.
        if(adapter != null){
            // Set before setAdapter so the footer holders get this fragment as their retry
            // controller.
            adapter.setController(this);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // The manager is not stored; it reports back through this fragment's
            // MoreRecyclerCallback methods.
            new RecyclerViewMoreManager(getActivity(), recyclerView, this);
            recyclerView.setAdapter(adapter);
            layoutUi = LoadLayoutUi.Builder.create(getActivity(), this, (ViewGroup) rootView.findViewById(R.id.root_container), refreshLayout).build();
            refreshLayout.setOnRefreshListener(this);
            recyclerView.setNestedScrollingEnabled(false);
            reload();
        }
    }

    /**
     * Reply a subclass builds for one fetch. nextStart defaults to -1, so a failure never signals
     * more pages.
     */
    public static class Result {

        /** 分页参数 */
        private long nextStart = -1;
        /** 列表数据 */
        private List<BaseRecyclerAdapter.IItemDataType> datas = new ArrayList<>();
        /** 空布局的文案提示 */
        private String emptyText;
        private String errorText;
        private String toastText;
        private boolean success;
        private boolean isInit;

        /**
         * Private, so instances come only from success or failure.
         */
        private Result(List<BaseRecyclerAdapter.IItemDataType> datas, boolean success){
            this.datas = datas;
            this.success = success;
        }

        public static Result success(List<BaseRecyclerAdapter.IItemDataType> datas, long nextStart){
            Result result = new Result(datas, true);
            result.datas = datas;
            result.nextStart = nextStart;
            return result;
        }

        /**
         * datas is null and success false; onResult then keeps the current nextStart, so a retry
         * asks for the same page.
         */
        public static Result failure(){
            return new Result(null, false);
        }

        /**
         * Tells onResult to replace the list instead of appending; returns this for chaining after
         * success.
         */
        public Result markInit(){
            this.isInit = true;
            return this;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "nextStart=" + nextStart +
                    ", datas=" + datas +
                    ", emptyText='" + emptyText + '\'' +
                    ", errorText='" + errorText + '\'' +
                    ", toastText='" + toastText + '\'' +
                    ", success=" + success +
                    ", isInit=" + isInit +
                    '}';
        }
    }

    /**
     * Example: 31 items are shown and a success arrives with 10 rows, nextStart 40 and isInit
     * false. addData makes 41 items with a LOADING footer, and hasMoreData returns true.
     */
    public void onResult(Result result){
        Log.d("timeout","onResult + " + System.currentTimeMillis() + " result = " + result);
        if(result != null){
            // Done for every non-null result; the empty or error state chosen below replaces the
            // content view.
            layoutUi.showContent();
            refreshLayout.setRefreshing(false);
            if(result.success){
                nextStart = result.nextStart;
                if(adapter != null){
                    // A count of 0 means setData has never run, because setData always adds the
                    // placeholder row.
                    if(adapter.getItemCount() <= 0){
                        if(result.datas != null && !result.datas.isEmpty()){
                            adapter.setData(result.datas, result.nextStart > 0);
                        } else{
                            showEmptyState(result.emptyText);
                        }
                    }else if(result.datas != null && !result.datas.isEmpty()){
                        if(result.isInit){
                            // Stops any fling before the list is replaced, then returns to the top
                            // of the new first page.
                            recyclerView.stopScroll();
                            adapter.setData(result.datas, result.nextStart > 0);
                            recyclerView.scrollToPosition(0);
                        } else{
                            adapter.addData(result.datas, result.nextStart > 0);
                        }
                    } else if(result.isInit){
                        // 没有新数据
                        showEmptyState(result.emptyText);
                    } else{
                        // An empty later page still goes through addData, so the footer moves to
                        // NONE or LOADING from nextStart.
                        adapter.addData(new ArrayList<BaseRecyclerAdapter.IItemDataType>(), result.nextStart > 0);
                    }
                } else{
                    showEmptyState(result.emptyText);
                }
            } else{
                // With rows already shown, a failure only shows a toast, falling back to the
                // network-failure string; with no rows, the error layout is shown.
                if(adapter != null && adapter.getItemCount() > 0){
                    if(!TextUtils.isEmpty(result.toastText)){
                        Utility.showToastText(getActivity().getApplicationContext(), result.toastText);
                    } else{
                        Utility.showToastText(getActivity().getApplicationContext(), getString(R.string.http_error_netfailed));
                    }
                } else{
                    showErrorState(result.errorText);
                }
                if(adapter != null){
                    // Switches the footer to the retry view when more pages were expected.
                    adapter.showLoadError();
                }
            }
        } else{
            showErrorState(null);
        }
        // Cleared for every outcome, including a null result.
        this.loadingMore = false;
    }

    private void showEmptyState(String emptyText){
        if(!TextUtils.isEmpty(emptyText)){
            layoutUi.showEmpty(emptyText);
        } else{
            layoutUi.showDefaultEmpty();
        }
    }

    private void showErrorState(String errorText){
        if(!TextUtils.isEmpty(errorText)){
            layoutUi.showError(errorText);
        } else{
            layoutUi.showDefaultError();
        }
    }

    /**
     * The full loading layout appears only while the list is empty; otherwise the refresh spinner
     * or footer shows progress.
     */
    private void loadData(boolean markInit){
        if(adapter == null || adapter.getItemCount() <= 0){
            layoutUi.showLoading(false);
        }
        loadingMore = true;
        // markInit goes through as fetchData's markInit: true from reload, false for later pages.
        fetchData(nextStart, markInit);
    }

    @Override
    public void showLoadLayout() {
        reload();
    }

    @Override
    public boolean isLoading() {
        return loadingMore;
    }

    @Override
    public boolean hasMoreData() {
        return nextStart > 0;
    }

    @Override
    public void loadMore() {
        loadData(false);
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * After an error the footer is ERROR, so scroll-triggered loading pauses until onLoadMore sets
     * LOADING again.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        return adapter == null || adapter.getLastItemState() == BaseRecyclerAdapter.LastItemState.LOADING;
    }

    /**
     * Called by the footer's error view; setLastItemState refreshes the footer to the spinner
     * before the fetch starts.
     */
    @Override
    public void onLoadMore() {
        adapter.setLastItemState(BaseRecyclerAdapter.LastItemState.LOADING);
        loadData(false);
    }

    private void reload(){
        // Reset first so fetchData receives 0 and hasMoreData reads false until the result
        // arrives.
        nextStart = 0;
        loadData(true);
    }

    /**
     * The implementation must end in onResult, built with Result.success, markInit or failure;
     * markInit true asks for the list to be replaced.
     */
    public abstract void fetchData(long nextStart, boolean markInit);
    public abstract BaseRecyclerAdapter createAdapter();

    /**
     * Each lifecycle override calls super and then forwards the event to VdsAgent.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
