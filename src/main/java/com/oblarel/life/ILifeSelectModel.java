package com.oblarel.life;

import com.oblarel.gallery.Image;
import com.oblarel.gallery.ImageList;

import java.util.List;

/**
 * Source of the device albums and holder of the images checked in the selection screen.
 */
public interface ILifeSelectModel {
    int getCheckedCount();

    List<Image> getCheckedImages();

    boolean addChecked(Image image);

    boolean removeChecked(long id);

    void clearChecked();

    void setCheckedImage(List<Image> checkList);

    void requestImages(LifeSelectModel.ImageAlbumRequestCallback callback);

    void loadDrafts();

    ImageList findAlbum(String albumKey);
}
