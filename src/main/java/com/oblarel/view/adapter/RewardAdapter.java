/*
 * Lists the people who paid a reward, one row each: photo, name, pay date with a fixed text
 * suffix, and the amount with a currency suffix. The amount is shown only when setShowPrice(true)
 * was called before the rows are drawn. Row views are reused through a tag-held ViewHolder, so
 * each field is set on every getView call.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.PaymentPerson;
import com.oblarel.http.FrescoManager;
import com.oblarel.view.customview.CircleGifDraweeView;

import java.util.List;

public class RewardAdapter extends BaseAdapter {

    private Context context;
    private List<PaymentPerson> rewardList;
    /**
     * Defaults to false, so prices stay hidden until setShowPrice(true).
     */
    private boolean showPrice;
    
    public RewardAdapter(Context context, List<PaymentPerson> rewardList) {
        this.context = context;
        this.rewardList = rewardList;
    }

    @Override
    public int getCount() {
        return rewardList.size();
    }

    @Override
    public Object getItem(int position) {
        return rewardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        String aboutText = null;
        // findViewById runs only when a row is first inflated; reused rows take their views from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_reward_list, parent, false);
            holder = new ViewHolder();
            holder.photoView = (CircleGifDraweeView)convertView.findViewById(R.id.dv_user_photo);
            holder.nameText = (TextView)convertView.findViewById(R.id.tv_user_name);
            holder.aboutText = (TextView)convertView.findViewById(R.id.tv_user_about);
            holder.priceText = (TextView)convertView.findViewById(R.id.tv_pay_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        PaymentPerson tmpPerson = rewardList.get(position);
        // The text is getPayDate joined with a fixed suffix, so a null date appears as "null".
        aboutText = tmpPerson.getPayDate() + " 打赏了此游记";
        holder.nameText.setText(tmpPerson.getName());
        holder.aboutText.setText(aboutText);
        if (!TextUtils.isEmpty(tmpPerson.getPhoto())) {
            FrescoManager.load(tmpPerson.getPhoto()).into(holder.photoView);
        } else {
            // A recycled row must not keep the previous person's photo.
            holder.photoView.setController(null);
        }
        if (showPrice) {
            // The price is joined with a fixed currency suffix. The branches set visibility both
            // ways, so recycled rows follow the current flag.
            holder.priceText.setText(tmpPerson.getPrice() + "元");
            holder.priceText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the price's space, so row layout is the same whether or not prices
            // show.
            holder.priceText.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    
    /**
     * Only stores the flag. Rows already drawn change only after the list is redrawn, for example
     * after notifyDataSetChanged.
     */
    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }
    
    class ViewHolder {
        CircleGifDraweeView photoView;
        TextView nameText;
        TextView aboutText;
        TextView priceText;
    }
}
