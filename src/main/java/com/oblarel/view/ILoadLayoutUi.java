package com.oblarel.view;

/**
 * Switches a screen part between its content and a loading, empty or error state.
 */
public interface ILoadLayoutUi {

    /**
     * With overContent the content stays visible under the loading animation; otherwise the
     * animation takes the content's place.
     */
    void showLoading(boolean overContent);

    /**
     * Leaves the loading state and shows the content.
     */
    void showContent();

    /**
     * Text the empty state shows when none is given.
     */
    void setEmptyText(String text);

    void showEmpty(String text);

    void showDefaultEmpty();

    void showError(String text);

    void showDefaultError();
}
