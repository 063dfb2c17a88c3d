package com.oblarel.view.display;

import com.oblarel.bean.SpotDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture row of up to three images of one spot.
 */
public class DisplayItemImgs extends BaseDisplayItem {
    private List<DisplayImage> images = new ArrayList<DisplayImage>();

    @Override
    public int getType() {
        return TYPE_IMGS;
    }

    public List<DisplayImage> getImages() {
        return images;
    }

    /**
     * One image of the row. An image with a caption shows the caption mark.
     */
    public static class DisplayImage {
        private boolean hasDesc;
        private String url;
        private SpotDetail img;

        public void setHasDesc(boolean hasDesc) {
            this.hasDesc = hasDesc;
        }

        public boolean hasMark() {
            return hasDesc;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setImg(SpotDetail img) {
            this.img = img;
        }

        public SpotDetail getImg() {
            return img;
        }

        public SpotDetail getSpotDetail() {
            return img;
        }
    }
}
