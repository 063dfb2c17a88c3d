/*
 * Items in a user info list report the view type that renders them.
 */
package com.oblarel.view;

public interface IUserInfoItem {
    int getViewType();
}
