/*
 * Holds another user's gender code and signature text for one description row, and reports view
 * type 4.
 */
package com.oblarel.view;

public class UserItemOtherDesc implements IUserInfoItem {
    private int gender;
    private String signature;

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setSignature( String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "UserItemOtherDesc{" +
                "gender=" + gender +
                ", signature='" + signature + '\'' +
                '}';
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
