/*
 * Shows destination search results for a keyword passed in by the launching intent or typed into
 * the search box. onCreate reads the keyword, sets up views and listeners, creates the API client
 * and runs the first search; later searches start from the keyboard's search action. Each search
 * cancels the request before it, and a successful response is flattened into title, topic and
 * paired-product rows for the adapter, or the empty view is shown. Tapping a row opens its URL in
 * a web view and may log an analytics event read from the row's tags.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.DestinationSearchResultItem;
import com.oblarel.bean.DestinationSearchResultProduct;
import com.oblarel.bean.DestinationSearchResultTitle;
import com.oblarel.net.bean.DestinationSearchResult;
import com.oblarel.net.bean.NetBase;
import com.oblarel.net.bean.Product;
import com.oblarel.net.bean.ProductData;
import com.oblarel.net.bean.Topic;
import com.oblarel.net.bean.TopicData;
import com.oblarel.net.retrofit.ApiService;
import com.oblarel.net.retrofit.DestinationApi;
import com.oblarel.observer.observable.SearchProductObservable;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.DestinationSearchResultAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DestinationSearchResultActivity extends BaseActivity {

    /**
     * Comes from the intent extra and is later replaced by the trimmed text the user types;
     * search() does nothing while it is null or empty.
     */
    private String keyword;

    private EditText searchEdit;

    private LoadAnimationView loadAnimationView;

    private RecyclerView recyclerView;

    private DestinationSearchResultAdapter adapter;

    private DestinationApi api;

    private ImageButton backButton;

    private TextView emptyView;

    /**
     * The most recent request, kept so the next search() can cancel it before starting a new one.
     */
    private Call<NetBase<DestinationSearchResult>> searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the search box may
        // already hold text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_destination_search_result);

        // Order matters: readIntent must run before initViews so the box is prefilled, and views,
        // listeners and the API must exist before search() uses the adapter, loader and api.
        readIntent();
        initViews();
        setListeners();
        initApi();
        search();
    }

    private void initViews() {
        searchEdit = (EditText) findViewById(R.id.etSearch);
        if (!TextUtils.isEmpty(keyword)) {
            searchEdit.setText(keyword);
            // Puts the cursor after the prefilled keyword so the user can keep typing.
            searchEdit.setSelection(keyword.length());
        }

        backButton = (ImageButton) findViewById(R.id.btnBack);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        recyclerView = (RecyclerView) findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new DestinationSearchResultAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) findViewById(R.id.tv_empty);

    }

    private void setListeners() {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Utility.hideInput(DestinationSearchResultActivity.this);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch to the list for scrolling and row clicks; the
                // only side effect is closing the keyboard on a finger down.
                return false;
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is also accepted, so an Enter key press searches as well as the
                // keyboard's search action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL) {
                    String s = VdsAgent.trackEditTextSilent(searchEdit).toString();
                    if (!TextUtils.isEmpty(s)) {
                        // A whitespace-only entry such as "  " passes the isEmpty check but trims
                        // to length 0 and shows the toast; " Paris " becomes the keyword "Paris".
                        // A fully empty box is ignored with no message.
                        if (s.trim().length() == 0) {
                            //输入框为空
                            Utility.showToastText(getApplicationContext(), getString(R.string.search_not_empty));
                        } else {
                            keyword = s.trim();
                            search();
                            // Publishes the new keyword after the search has been started.
                            SearchProductObservable.getInstance().setData(keyword);
                        }

                    }

                }
                // True is returned for every action id, so the event is always consumed, even when
                // no search ran.
                return true;//按键已经处理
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

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Rows without a String tag, or with an empty one, do nothing on click.
                if (v.getTag() instanceof String) {
                    String url = (String) v.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        WebViewActivity.start(DestinationSearchResultActivity.this, url);

                        // The analytics event is sent only when both the second and third tags are
                        // non-empty strings, and only after the web page has been started.
                        if (v.getTag(R.id.tag_second) instanceof String
                                && v.getTag(R.id.tag_third) instanceof String) {
                            String eventId = (String) v.getTag(R.id.tag_second);
                            String eventLabel = (String) v.getTag(R.id.tag_third);
                            if (!TextUtils.isEmpty(eventId)
                                    && !TextUtils.isEmpty(eventLabel)) {
                                TCAgent.onEvent(DestinationSearchResultActivity.this, eventId, eventLabel);
                            }
                        }
                    }

                }
            }
        });

    }

    private void initApi() {
        api = ApiService.create(DestinationApi.class);
    }


    /**
     * 读取传入的参数
     */
    private void readIntent() {

        Intent intent = getIntent();
        if (intent != null) {
            // The extra key must match the one used in start(); if it is missing, keyword stays
            // null and no first search runs.
            keyword = intent.getStringExtra("key_key_work");
        }
    }

    private void search() {
        if (!TextUtils.isEmpty(keyword)) {
            // The loader is shown before the request is sent and hidden again in both callbacks.
            showLoading();
            // Only the latest keyword's request may update the list.
            if (searchCall != null) {
                // Cancelling makes the old call end in onFailure with isCanceled true, where it
                // returns at once, so only the newest keyword's response can change the list.
                searchCall.cancel();
            }
            searchCall = api.searchDestinations(keyword);
            searchCall
                    .enqueue(new Callback<NetBase<DestinationSearchResult>>() {

                        @Override
                        public void onResponse(Call<NetBase<DestinationSearchResult>> call, Response<NetBase<DestinationSearchResult>> response) {
                            if (response != null && response.body() != null) {
                                // Status 0 is treated as success; any other status, or a missing
                                // response or body, shows the empty view.
                                if (response.body().getStatus() == 0) {
                                    DestinationSearchResult data = response.body().getData();
                                    bindResult(data);
                                    // The empty check uses the adapter's count after binding, so a
                                    // result whose topics and products hold no data rows still
                                    // shows the empty view.
                                    if (adapter.getItemCount() <= 0) {
                                        showEmpty();
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                } else {

                                    showEmpty();
                                }
                            } else {

                                showEmpty();

                            }
                            // Every onResponse path ends by hiding the loader and the keyboard.
                            hideLoading();
                            hideKeyboard();
                        }

                        @Override
                        public void onFailure(Call<NetBase<DestinationSearchResult>> call, Throwable t) {
                            // A request cancelled by a newer search must not hide the loader, show
                            // a toast or empty the list while the newer request is still running.
                            if (call.isCanceled()) {
                                return;
                            }
                            hideLoading();
                            Utility.showToast(getApplicationContext(), R.string.toast_error_network);
                            showEmpty();
                            hideKeyboard();
                        }
                    });
        }
    }


    /**
     * 显示结果为空
     */
    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        // The adapter is given null items together with the visible empty text.
        adapter.setItmes(null);
    }

    /**
     * 退出键盘
     */
    private void hideKeyboard() {
        Utility.hideInput(this);
    }

    /**
     * 绑定返回的数据
     * 条目类型：0 标题，1 专题，2 商品
     */
    private void bindResult(DestinationSearchResult result) {
        // Rows are built in order: for each topic with data, a title row (type 0) then one row per
        // TopicData (type 1); then for each product group, a title row followed by type 2 rows
        // that each hold up to two ProductData. Nothing is bound when result is null.
        if (result != null) {
            List<DestinationSearchResultItem> list = new ArrayList<>();
            List<Topic> topics = result.getTopic();
            if (topics != null) {
                int size = topics.size();
                for (int i = 0; i < size; i++) {
                    Topic topic = topics.get(i);
                    List<TopicData> datas = topic.getData();
                    if (datas != null) {
                        int s = datas.size();
                        for (int j = 0; j < s; j++) {
                            TopicData topicData = datas.get(j);
                            // The title is added only before the first data item, so a group whose
                            // data list is null or empty adds no rows, not even its title.
                            if (j == 0) {
                                //第一步添加标题
                                DestinationSearchResultTitle title = new DestinationSearchResultTitle(topic.getTitle(), topic.getUrl());
                                list.add(new DestinationSearchResultItem(0, title));
                            }
                            //第二部添加数据
                            list.add(new DestinationSearchResultItem(1, topicData));
                        }
                    }

                }
            }

            List<Product> products = result.getProduct();
            if (products != null) {
                int size = products.size();
                for (int i = 0; i < size; i++) {

                    Product product = products.get(i);
                    List<ProductData> productDatas = product.getData();
                    if (productDatas != null) {

                        int size1 = productDatas.size();
                        // Stepping by two pairs products per row: with 5 items, j takes 0, 2 and
                        // 4, giving rows [p0,p1], [p2,p3] and [p4].
                        for (int j = 0; j < size1; j += 2) {
                            ProductData productData = productDatas.get(j);
                            if (j == 0) {
                                //第一步添加标题
                                DestinationSearchResultTitle title = new DestinationSearchResultTitle(product.getTitle(), product.getUrl());
                                list.add(new DestinationSearchResultItem(0, title));
                            }
                            //第二步添加数据（将商品按照两项放入一个对象）
                            DestinationSearchResultProduct productItem = new DestinationSearchResultProduct();
                            productItem.add(productData);
                            // With an odd count the last row holds a single product.
                            if (j + 1 < size1) {
                                productItem.add(productDatas.get(j + 1));
                            }
                            list.add(new DestinationSearchResultItem(2, productItem));

                        }
                    }
                }
            }
            // The built list replaces the adapter's items, even when it is empty.
            adapter.setItmes(list);
        }
    }

    private void hideLoading() {
        loadAnimationView.stopLoading();
        // Stops the animation and also removes the view from the layout.
        loadAnimationView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadAnimationView.startLoading();
        loadAnimationView.setVisibility(View.VISIBLE);
    }


    /**
     * Opens the search result screen, storing the keyword under the same extra key that readIntent
     * reads.
     */
    public static void start(String keyword, Activity activity) {

        Intent intent = new Intent(activity, DestinationSearchResultActivity.class);
        intent.putExtra("key_key_work", keyword);

        activity.startActivity(intent);
    }


}
