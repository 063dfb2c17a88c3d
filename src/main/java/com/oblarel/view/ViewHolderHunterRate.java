/*
 * Caches a row of three OblaRelRateView widgets, one each for the receive-order, good-comment and
 * reply rates, looked up once by id so an adapter binding the row can set each rate without
 * searching the view tree again.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.oblarel.R;
import com.oblarel.view.customview.OblaRelRateView;

public class ViewHolderHunterRate extends RecyclerView.ViewHolder {
    public OblaRelRateView receiveOrderRateView;
    public OblaRelRateView goodCommentRateView;
    public OblaRelRateView replyRateView;
    public ViewHolderHunterRate(View itemView) {
        super(itemView);
        receiveOrderRateView = (OblaRelRateView) itemView.findViewById(R.id.receiveOrder_rate);
        goodCommentRateView = (OblaRelRateView) itemView.findViewById(R.id.goodComment_rate);
        replyRateView = (OblaRelRateView) itemView.findViewById(R.id.reply_rate);
    }
}
