/*
 * Declares the callbacks of the photo selection screen; the default methods only forward alternate
 * names to the abstract ones, so implementers write the abstract set.
 */
package com.oblarel.life;

/**
 * Receives the clicks of the photo selection screen (grid, album picker and title bar).
 */
public interface ILifeSelectUiController {
    void onBackPressed();

    void showAlbumPicker();

    void onPickerListItemClicked(int position);

    void onImageClicked(int position);

    void onImageChecked(int position);

    void onConfirmSelection();

    void onNextStep();

    void openCamera();

    String getCurrentAlbumKey();

    /**
     * Overriding an alias such as onBack changes only that entry point; direct calls to
     * onBackPressed still reach the original.
     */
    default void onBack() {
        onBackPressed();
    }

    default void onTitleClick() {
        showAlbumPicker();
    }

    default void onComplete() {
        onConfirmSelection();
    }

    default void onPreview() {
        onNextStep();
    }

    default void onTakePhoto() {
        openCamera();
    }

    default String getSelectedKey() {
        return getCurrentAlbumKey();
    }
}
