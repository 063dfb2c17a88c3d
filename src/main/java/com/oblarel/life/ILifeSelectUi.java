/*
 * Declares the view calls for the life-select screen. Two separate lists each have their own
 * getter, setter and appender: the selectable grid of ILifeSelectItem and the picker list of
 * LifeSelectModel.Item. The remaining calls drive picker visibility, per-item selection, the
 * preview, counts and the maximum-selection alert.
 */
package com.oblarel.life;

import android.view.View;

import java.util.List;

public interface ILifeSelectUi {
    void loadImages();
    void initUi();
    void scrollToTop();

    void showPicker();
    void hidePicker();
    void clearSelection();
    void changeTitle(String title);
    void setItemSelected(boolean selected, int index);

    List<ILifeSelectItem> getSelectUiData();
    void setSelectUiData(List<ILifeSelectItem> items);
    void addSelectUiData(List<ILifeSelectItem> items);
    
    List<LifeSelectModel.Item> getPickerListData();
    void setPickerListData(List<LifeSelectModel.Item> items);
    void addPickerListData(LifeSelectModel.Item item);
    
    void refreshPreview();
    void alertMaxNum(int maxNum);
    boolean isMultiSelect();
    void setCompleteCount(int num);
    View getPickerView();
    void setNoPhotoLayoutVisablity(boolean isVisable);
    void finishSelect();
}
