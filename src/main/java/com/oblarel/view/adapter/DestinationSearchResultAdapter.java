/*
 * Feeds a RecyclerView with search results of three kinds: titles, topics, and rows of up to two
 * product cards. Each item's getType() serves both as the view type and as the branch taken when
 * binding. The constructor computes card sizes and paddings once from the screen width.
 * onBindViewHolder applies them, choosing a product row's bottom padding from its position and the
 * type of the next item. When a click listener has been set, each clickable view gets a URL tag,
 * two keyed tags and the shared listener.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.DestinationSearchResultItem;
import com.oblarel.bean.DestinationSearchResultProduct;
import com.oblarel.bean.DestinationSearchResultTitle;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.bean.ProductData;
import com.oblarel.net.bean.TopicData;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.ViewHolderDestinationSearchResultProduct;
import com.oblarel.view.ViewHolderDestinationSearchResultTitle;
import com.oblarel.view.ViewHolderDestinationSearchResultTopic;

import java.util.List;

public class DestinationSearchResultAdapter extends RecyclerView.Adapter
{
    private List<DestinationSearchResultItem> items;

    private Context context;
    private LayoutInflater inflater;
    private int itemWidth;
    private int coverHeight;
    private int tallCardHeight;
    private int gap;
    private int titleBottomPadding;
    private int lastRowBottomPadding;
    private int firstTitleTopPadding;
    private int firstTitleBottomPadding;
    private int titleTopPadding;
    private View.OnClickListener clickListener;

    public DestinationSearchResultAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Two cards per row fill the width left after the row's 10 dp left and right padding and a
        // 10 dp space between the cards, hence 30 dp. On a 1080 px screen where 30 dp is 90 px:
        // itemWidth = (1080 - 90) / 2 = 495, coverHeight = (int) (495 / 1.341) = 369, and
        // tallCardHeight = (int) (495 * 1.26) = 623.
        itemWidth = (DisplayUtils.getScreenWidth(context) - Utility.dipToPx(context, 30.0F)) / 2;
        coverHeight = (int) (itemWidth / 1.341f);
        tallCardHeight = (int) (itemWidth * 1.26f);
        gap = Utility.dipToPx(context, 10.0F);
        titleBottomPadding = Utility.dipToPx(context, 20.0F);
        lastRowBottomPadding = Utility.dipToPx(context, 40.0F);
        firstTitleTopPadding = Utility.dipToPx(context, 44.0F);
        firstTitleBottomPadding = Utility.dipToPx(context, 25.0F);
        titleTopPadding = Utility.dipToPx(context, 53.0F);
    }

    /**
     * Replaces the list by reference and redraws everything; items stays null, and the count 0,
     * until this is called.
     */
    public void setItmes(List<DestinationSearchResultItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Applies only to rows bound after this call, because tags and the listener are attached
     * during binding.
     */
    public void setOnClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    // view types: 0 = title, 1 = topic, 2 = product row
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        // viewType comes from getItemViewType, which reads the same getType() that
        // onBindViewHolder switches on. That keeps the holder casts in binding consistent with the
        // layout inflated here.
        switch (viewType)
        {
            case 0:
                View titleView = inflater.inflate(R.layout.destination_search_result_item_title, parent, false);
                holder = new ViewHolderDestinationSearchResultTitle(titleView);
                break;
            case 1:
                View topicView = inflater.inflate(R.layout.destination_search_result_item_topic, parent, false);
                holder = new ViewHolderDestinationSearchResultTopic(topicView);
                break;
            case 2:
                View productView = inflater.inflate(R.layout.destination_search_result_item_product, parent, false);
                holder = new ViewHolderDestinationSearchResultProduct(productView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        DestinationSearchResultItem item = items.get(position);
        switch (item.getType())
        {
            case 0:
                // Binds only when the data object has the expected class; otherwise the recycled
                // holder keeps whatever it showed before.
                if (item.getData() instanceof DestinationSearchResultTitle)
                {
                    ViewHolderDestinationSearchResultTitle titleHolder = (ViewHolderDestinationSearchResultTitle) holder;
                    DestinationSearchResultTitle data = (DestinationSearchResultTitle) item.getData();
                    titleHolder.titleView.setText(data.getTitle());

                    // The first title sits at the top of the list with 44 dp above and 25 dp
                    // below; later titles get 53 dp above and 20 dp below. This pairs with the
                    // zero bottom padding of a product row placed just before a title.
                    if (position == 0)
                    {
                        titleHolder.rootView.setPadding(gap, firstTitleTopPadding, gap, firstTitleBottomPadding);
                    }
                    else
                    {
                        titleHolder.rootView.setPadding(gap, titleTopPadding, gap, titleBottomPadding);
                    }

                    if (null != clickListener)
                    {
                        // The plain tag holds the URL, tag_second an event label string, and
                        // tag_third the title. Topics and product cards get the same three tags,
                        // with a different label than titles.
                        titleHolder.rootView.setTag(data.getUrl());
                        titleHolder.rootView.setTag(R.id.tag_second, context
                                .getString(R.string.tc_event_click_search_result_page_title));
                        titleHolder.rootView.setTag(R.id.tag_third, data.getTitle());
                        titleHolder.rootView.setOnClickListener(clickListener);
                    }
                }
                break;
            case 1:
                if (item.getData() instanceof TopicData)
                {
                    ViewHolderDestinationSearchResultTopic topicHolder = (ViewHolderDestinationSearchResultTopic) holder;
                    TopicData data = (TopicData) item.getData();
                    topicHolder.titleView.setText(data.getTitle());
                    topicHolder.subTitleView.setText(data.getSubTitle());
                    // GONE removes an empty subtitle from the layout instead of leaving a blank
                    // line under the title.
                    topicHolder.subTitleView.setVisibility(TextUtils.isEmpty(data.getSubTitle()) ? View.GONE
                            : View.VISIBLE);

                    if (null != clickListener)
                    {
                        topicHolder.rootView.setTag(data.getUrl());
                        topicHolder.rootView.setTag(R.id.tag_second, context
                                .getString(R.string.tc_event_click_search_result_page_entry));
                        topicHolder.rootView.setTag(R.id.tag_third, data.getTitle());
                        topicHolder.rootView.setOnClickListener(clickListener);
                    }
                }
                break;
            case 2:
                if (item.getData() instanceof DestinationSearchResultProduct)
                {
                    ViewHolderDestinationSearchResultProduct productHolder = (ViewHolderDestinationSearchResultProduct) holder;
                    List<ProductData> data = ((DestinationSearchResultProduct) item.getData()).getProducts();
                    // A product row holds one or two products. Index 1 fills the right card; index
                    // 0 always fills the left card, so the product list must not be empty.
                    if (data.size() > 1)
                    {
                        productHolder.rightContainer.setVisibility(View.VISIBLE);
                        // Layout params are rebuilt on each bind from the precomputed sizes. The
                        // right card is pinned to the parent's right edge, while the left card
                        // keeps the default left position, leaving the 10 dp space between them.
                        RelativeLayout.LayoutParams rightContainerParams = new RelativeLayout.LayoutParams(itemWidth,
                                tallCardHeight);
                        rightContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        productHolder.rightContainer.setLayoutParams(rightContainerParams);

                        ProductData productData = data.get(1);
                        RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams(itemWidth,
                                coverHeight);
                        productHolder.rightImage.setLayoutParams(rightImageParams);
                        if (!TextUtils.isEmpty(productData.getCoverImageUrl()))
                        {
                            FrescoManager.loadUrl(productData.getCoverImageUrl()).resize(itemWidth,
                                    coverHeight).into(productHolder.rightImage);
                        }
                        productHolder.rightText.setText(productData.getTitle());
                        // With neither a star nor a comment score, the title may use two lines and
                        // the rating line is hidden; otherwise the title drops to one line to make
                        // room.
                        if (TextUtils.isEmpty(productData.getStar()) && TextUtils.isEmpty(productData.getCommentScore()))
                        {
                            productHolder.rightText.setMaxLines(2);
                            productHolder.rightStartAndComment.setVisibility(View.GONE);
                        }
                        else
                        {
                            productHolder.rightText.setMaxLines(1);
                            productHolder.rightStartAndComment.setVisibility(View.VISIBLE);
                            // Builds the rating text from whichever parts are non-empty. Star
                            // "4.5" with score "8.9" gives "4.5 / 8.9"; an empty or null star with
                            // score "8.9" gives "8.9"; star "4.5" with an empty score gives "4.5".
                            StringBuilder startAndComment = new StringBuilder(productData.getStar() == null ? ""
                                    : productData.getStar());
                            if (TextUtils.isEmpty(startAndComment))
                            {
                                startAndComment.append(productData.getCommentScore());
                            }
                            else if (!TextUtils.isEmpty(productData.getCommentScore()))
                            {
                                startAndComment.append(" / ").append(productData.getCommentScore());
                            }
                            productHolder.rightStartAndComment.setText(startAndComment.toString());
                        }

                        productHolder.rightCountry.setText(productData.getLocation());
                        productHolder.rightCountry.setVisibility(TextUtils.isEmpty(productData.getLocation()) ?
                                View.GONE : View.VISIBLE);
                        // Concatenation with an empty string turns the price into text, whatever
                        // its type.
                        productHolder.rightPrice.setText("" + productData.getPrice());

                        if (null != clickListener)
                        {
                            productHolder.rightContainer.setTag(productData.getUrl());
                            productHolder.rightContainer.setTag(R.id.tag_second, context
                                    .getString(R.string.tc_event_click_search_result_page_entry));
                            productHolder.rightContainer.setTag(R.id.tag_third, productData.getTitle());
                            productHolder.rightContainer.setOnClickListener(clickListener);
                        }
                    }
                    else
                    {
                        // INVISIBLE keeps the right card's space in the layout, unlike GONE.
                        productHolder.rightContainer.setVisibility(View.INVISIBLE);
                    }

                    RelativeLayout.LayoutParams leftContainerParams = new RelativeLayout.LayoutParams(itemWidth,
                            tallCardHeight);
                    productHolder.leftContainer.setLayoutParams(leftContainerParams);

                    ProductData productData = data.get(0);
                    RelativeLayout.LayoutParams leftImageParams = new RelativeLayout.LayoutParams(itemWidth,
                            coverHeight);
                    productHolder.leftImage.setLayoutParams(leftImageParams);
                    if (!TextUtils.isEmpty(productData.getCoverImageUrl()))
                    {
                        FrescoManager.loadUrl(productData.getCoverImageUrl()).resize(itemWidth,
                                coverHeight).into(productHolder.leftImage);
                    }
                    productHolder.leftText.setText(productData.getTitle());
                    // The left card follows the same title-line and rating rules as the right
                    // card.
                    if (TextUtils.isEmpty(productData.getStar()) && TextUtils.isEmpty(productData.getCommentScore()))
                    {
                        productHolder.leftText.setMaxLines(2);
                        productHolder.leftStartAndComment.setVisibility(View.GONE);
                    }
                    else
                    {
                        productHolder.leftText.setMaxLines(1);
                        productHolder.leftStartAndComment.setVisibility(View.VISIBLE);
                        StringBuilder startAndComment = new StringBuilder(productData.getStar() == null ? ""
                                : productData.getStar());
                        if (TextUtils.isEmpty(startAndComment))
                        {
                            startAndComment.append(productData.getCommentScore());
                        }
                        else if (!TextUtils.isEmpty(productData.getCommentScore()))
                        {
                            startAndComment.append(" / ").append(productData.getCommentScore());
                        }
                        productHolder.leftStartAndComment.setText(startAndComment.toString());
                    }

                    productHolder.leftCountry.setText(productData.getLocation());
                    productHolder.leftCountry.setVisibility(TextUtils.isEmpty(productData.getLocation()) ?
                            View.GONE : View.VISIBLE);
                    productHolder.leftPrice.setText("" + productData.getPrice());

                    // The last item gets 40 dp of bottom padding to end the list. A row followed
                    // by a title gets none, since the title brings its own top padding. A row
                    // followed by another product row gets the 10 dp gap, matching the horizontal
                    // space between cards.
                    if (position == getItemCount() - 1)
                    {
                        productHolder.rootView.setPadding(gap, 0, gap, lastRowBottomPadding);
                    }
                    else
                    {
                        // no bottom gap when a title follows
                        if (getItemViewType(position + 1) == 0)
                        {
                            productHolder.rootView.setPadding(gap, 0, gap, 0);
                        }
                        else
                        {
                            productHolder.rootView.setPadding(gap, 0, gap, gap);
                        }
                    }

                    if (null != clickListener)
                    {
                        productHolder.leftContainer.setTag(productData.getUrl());
                        productHolder.leftContainer.setTag(R.id.tag_second, context
                                .getString(R.string.tc_event_click_search_result_page_entry));
                        productHolder.leftContainer.setTag(R.id.tag_third, productData.getTitle());
                        productHolder.leftContainer.setOnClickListener(clickListener);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Requires items to be set. onBindViewHolder calls this for position + 1 only when
        // position is not the last one.
        return items.get(position).getType();
    }
}
