/*
 * Holds three integer rates for a list item of view type 7: a good-comment rate, a received-order
 * rate and a reply rate. The setters store values unchanged with no range check, and toString
 * prints all three on one line.
 */
package com.oblarel.view;

public class UserInfoHunterRate implements IUserInfoItem {

    private int goodCommentRate;
    private int receiveOrderRate;
    private int replyRate;

    public int getGoodCommentRate() {
        return goodCommentRate;
    }

    public void setGoodCommentRate(int goodCommentRate) {
        this.goodCommentRate = goodCommentRate;
    }

    public int getReceiveOrderRate() {
        return receiveOrderRate;
    }

    public void setReceiveOrderRate(int receiveOrderRate) {
        this.receiveOrderRate = receiveOrderRate;
    }

    public int getReplyRate() {
        return replyRate;
    }

    public void setReplyRate(int replyRate) {
        this.replyRate = replyRate;
    }

    @Override
    public String toString() {
        return "UserItemHunterRate{" +
                "goodCommentRate=" + goodCommentRate +
                ", receiveOrderRate=" + receiveOrderRate +
                ", replyRate=" + replyRate +
                '}';
    }

    @Override
    public int getViewType() {
        return 7;
    }
}
