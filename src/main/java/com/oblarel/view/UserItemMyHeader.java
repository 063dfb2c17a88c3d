package com.oblarel.view;

/**
 * Header of the user's own profile (view type 0). Besides the common header data it carries the
 * unread private message count and whether other notifications wait.
 */
public class UserItemMyHeader extends BaseUserItemHeader implements IUserInfoItem {
    private int messageCount;
    private boolean hasActivity;

    public int getMessageCount() {
        return messageCount;
    }

    /**
     * True when notifications wait while no private message is unread; the header then shows a
     * plain dot instead of a count.
     */
    public boolean hasUnreadMessage() {
        return hasActivity;
    }

    public void setHasActivity(boolean hasActivity) {
        this.hasActivity = hasActivity;
    }

    public void setUnreadState(int messageCount, boolean hasNotification) {
        this.messageCount = messageCount;
        this.hasActivity = messageCount == 0 && hasNotification;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
