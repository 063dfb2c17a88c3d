/*
 * Holds lazily built lookup tables that map integer category codes to drawable resource ids and
 * Chinese display names, plus string-keyed variants of the same codes. Each getter checks its
 * static field, fills a HashMap on the first call and returns that same map on every later call,
 * so all callers share one mutable instance. Most category maps use the codes 1, 5 to 12, 14, 15
 * and 19, with differences noted per getter, and 1000 appears only in integer-keyed maps. Calling
 * get with a code a map lacks returns null, so callers must handle that case.
 */
package com.oblarel.bean;

import com.oblarel.R;

import java.util.HashMap;
import java.util.Map;

public class Category {

    /**
     * Each map field stays null until its getter first runs, so reading a field directly before
     * then sees null; go through the getters.
     */
    public static Map<Integer, Integer> categoryIcons;
    public static Map<Integer, Integer> photoCategoryIcons;
    public static Map<Integer, Integer> photoHuiCategoryIcons;
    public static Map<Integer, String> categoryNames;
    public static Map<String, Integer> detailTypeIcons;
    public static Map<String, Integer> bluebgIcons;
    public static Map<Integer, Integer> browseCategoryIcons;
    public static Map<Integer, Integer> mapCategoryIcons;
    public static Map<Integer, Integer> poiCategoryIcons;
    public static Map<Integer, Integer> cityTypeIcons;

    /**
     * Uses the same codes as the other icon maps, except that 8 is absent and 21 is present, so
     * get(8) returns null here while get(21) finds a drawable.
     */
    public static Map<Integer, Integer> getPoiCategoryIcons() {
        if (poiCategoryIcons == null) {
            // The map is built only while the field is null, so a second call skips this block and
            // returns the filled map, including any entries callers added.
            poiCategoryIcons = new HashMap<Integer, Integer>();
            poiCategoryIcons.put(1, R.drawable.im_poi_category_choosepoi_car);
            poiCategoryIcons.put(5, R.drawable.im_poi_category_choosepoi_restaurant);
            poiCategoryIcons.put(6, R.drawable.im_poi_category_choosepoi_shoping);
            poiCategoryIcons.put(7, R.drawable.im_poi_category_choosepoi_life);
            poiCategoryIcons.put(9, R.drawable.im_poi_category_choosepoi_hospital);
            poiCategoryIcons.put(10, R.drawable.im_poi_category_choosepoi_hotel);
            poiCategoryIcons.put(11, R.drawable.im_poi_category_choosepoi_attraction);
            poiCategoryIcons.put(12, R.drawable.im_poi_category_choosepoi_business);
            poiCategoryIcons.put(14, R.drawable.im_poi_category_choosepoi_education);
            poiCategoryIcons.put(15, R.drawable.im_poi_category_choosepoi_traffic);
            poiCategoryIcons.put(19, R.drawable.im_poi_category_choosepoi_street);
            poiCategoryIcons.put(21, R.drawable.im_poi_category_choosepoi_relaxation);

            // Code 1000 gets the _na drawable, and getCategoryNames names that code 其他地点.
            poiCategoryIcons.put(1000, R.drawable.im_poi_category_choosepoi_na);
        }

        return poiCategoryIcons;
    }

    /**
     * Thirteen entries: codes 1, 5 to 12, 14, 15, 19 and 1000, each mapped to its map-style
     * drawable.
     */
    public static Map<Integer, Integer> getMapCategoryIcons() {
        if (mapCategoryIcons == null) {
            mapCategoryIcons = new HashMap<Integer, Integer>();
            mapCategoryIcons.put(11, R.drawable.im_poi_category_map_attraction);
            mapCategoryIcons.put(10, R.drawable.im_poi_category_map_hotel);
            mapCategoryIcons.put(5, R.drawable.im_poi_category_map_restaurant);
            mapCategoryIcons.put(15, R.drawable.im_poi_category_map_traffic);
            mapCategoryIcons.put(8, R.drawable.im_poi_category_map_relaxation);
            mapCategoryIcons.put(6, R.drawable.im_poi_category_map_shoping);
            mapCategoryIcons.put(1, R.drawable.im_poi_category_map_car);
            mapCategoryIcons.put(7, R.drawable.im_poi_category_map_life);
            mapCategoryIcons.put(14, R.drawable.im_poi_category_map_education);
            mapCategoryIcons.put(19, R.drawable.im_poi_category_map_street);
            mapCategoryIcons.put(12, R.drawable.im_poi_category_map_business);
            mapCategoryIcons.put(9, R.drawable.im_poi_category_map_hospital);
            mapCategoryIcons.put(1000, R.drawable.im_poi_category_map_na);
        }

        return mapCategoryIcons;
    }

    /**
     * Has the same thirteen codes as getMapCategoryIcons but points at the browse drawables; for
     * example, get(8) returns the relaxation drawable.
     */
    public static Map<Integer, Integer> getBrowseCategoryIcons() {
        if (browseCategoryIcons == null) {
            browseCategoryIcons = new HashMap<Integer, Integer>();
            browseCategoryIcons.put(11, R.drawable.im_poi_category_browse_attraction);
            browseCategoryIcons.put(10, R.drawable.im_poi_category_browse_hotel);
            browseCategoryIcons.put(5, R.drawable.im_poi_category_browse_restaurant);
            browseCategoryIcons.put(15, R.drawable.im_poi_category_browse_traffic);
            browseCategoryIcons.put(8, R.drawable.im_poi_category_browse_relaxation);
            browseCategoryIcons.put(6, R.drawable.im_poi_category_browse_shoping);
            browseCategoryIcons.put(1, R.drawable.im_poi_category_browse_car);
            browseCategoryIcons.put(7, R.drawable.im_poi_category_browse_life);
            browseCategoryIcons.put(14, R.drawable.im_poi_category_browse_education);
            browseCategoryIcons.put(19, R.drawable.im_poi_category_browse_street);
            browseCategoryIcons.put(12, R.drawable.im_poi_category_browse_business);
            browseCategoryIcons.put(9, R.drawable.im_poi_category_browse_hospital);
            browseCategoryIcons.put(1000, R.drawable.im_poi_category_browse_na);
        }

        return browseCategoryIcons;
    }

    /**
     * The plain variant, with the same thirteen codes. The order of the put calls has no effect,
     * because HashMap iteration order does not follow insertion order.
     */
    public static Map<Integer, Integer> getCategoryIcons() {
        if (categoryIcons == null) {
            categoryIcons = new HashMap<Integer, Integer>();
            categoryIcons.put(11, R.drawable.im_poi_category_attraction);
            categoryIcons.put(10, R.drawable.im_poi_category_hotel);
            categoryIcons.put(5, R.drawable.im_poi_category_restaurant);
            categoryIcons.put(15, R.drawable.im_poi_category_traffic);
            categoryIcons.put(8, R.drawable.im_poi_category_relaxation);
            categoryIcons.put(6, R.drawable.im_poi_category_shoping);
            categoryIcons.put(1, R.drawable.im_poi_category_car);
            categoryIcons.put(7, R.drawable.im_poi_category_life);
            categoryIcons.put(14, R.drawable.im_poi_category_education);
            categoryIcons.put(19, R.drawable.im_poi_category_street);
            categoryIcons.put(12, R.drawable.im_poi_category_business);
            categoryIcons.put(9, R.drawable.im_poi_category_hospital);
            categoryIcons.put(1000, R.drawable.im_poi_category_na);
        }

        return categoryIcons;
    }

    /**
     * Has the same thirteen codes as getCategoryIcons, mapped to the photo drawables.
     */
    public static Map<Integer, Integer> getPhotoCategoryIcons() {
        if (photoCategoryIcons == null) {
            photoCategoryIcons = new HashMap<Integer, Integer>();
            photoCategoryIcons.put(11, R.drawable.im_poi_category_photo_attraction);
            photoCategoryIcons.put(10, R.drawable.im_poi_category_photo_hotel);
            photoCategoryIcons.put(5, R.drawable.im_poi_category_photo_restaurant);
            photoCategoryIcons.put(15, R.drawable.im_poi_category_photo_traffic);
            photoCategoryIcons.put(8, R.drawable.im_poi_category_photo_relaxation);
            photoCategoryIcons.put(6, R.drawable.im_poi_category_photo_shoping);
            photoCategoryIcons.put(1, R.drawable.im_poi_category_photo_car);
            photoCategoryIcons.put(7, R.drawable.im_poi_category_photo_life);
            photoCategoryIcons.put(14, R.drawable.im_poi_category_photo_education);
            photoCategoryIcons.put(19, R.drawable.im_poi_category_photo_street);
            photoCategoryIcons.put(12, R.drawable.im_poi_category_photo_business);
            photoCategoryIcons.put(9, R.drawable.im_poi_category_photo_hospital);
            photoCategoryIcons.put(1000, R.drawable.im_poi_category_photo_na);
        }

        return photoCategoryIcons;
    }

    /**
     * Has the same thirteen codes again, mapped to the photo_hui drawables, so any code valid in
     * getPhotoCategoryIcons also resolves here.
     */
    public static Map<Integer, Integer> getPhotoHuiCategoryIcons() {
        if (photoHuiCategoryIcons == null) {
            photoHuiCategoryIcons = new HashMap<Integer, Integer>();
            photoHuiCategoryIcons.put(11, R.drawable.im_poi_category_photo_hui_attraction);
            photoHuiCategoryIcons.put(10, R.drawable.im_poi_category_photo_hui_hotel);
            photoHuiCategoryIcons.put(5, R.drawable.im_poi_category_photo_hui_restaurant);
            photoHuiCategoryIcons.put(15, R.drawable.im_poi_category_photo_hui_traffic);
            photoHuiCategoryIcons.put(8, R.drawable.im_poi_category_photo_hui_relaxation);
            photoHuiCategoryIcons.put(6, R.drawable.im_poi_category_photo_hui_shoping);
            photoHuiCategoryIcons.put(1, R.drawable.im_poi_category_photo_hui_car);
            photoHuiCategoryIcons.put(7, R.drawable.im_poi_category_photo_hui_life);
            photoHuiCategoryIcons.put(14, R.drawable.im_poi_category_photo_hui_education);
            photoHuiCategoryIcons.put(19, R.drawable.im_poi_category_photo_hui_street);
            photoHuiCategoryIcons.put(12, R.drawable.im_poi_category_photo_hui_business);
            photoHuiCategoryIcons.put(9, R.drawable.im_poi_category_photo_hui_hospital);
            photoHuiCategoryIcons.put(1000, R.drawable.im_poi_category_photo_hui_na);
        }
        return photoHuiCategoryIcons;
    }

    /**
     * Gives text labels for the same thirteen codes; for example, get(5) returns 餐厅 and get(1000)
     * returns 其他地点. The keys match the icon maps, so one code can fetch both a name and an icon.
     */
    public static Map<Integer, String> getCategoryNames() {
        if (categoryNames == null) {
            categoryNames = new HashMap<Integer, String>();
            categoryNames.put(11, "景点");
            categoryNames.put(10, "旅店");
            categoryNames.put(5, "餐厅");
            categoryNames.put(15, "交通地点");
            categoryNames.put(8, "娱乐信息地点");
            categoryNames.put(6, "购物地点");
            categoryNames.put(1, "车辆服务地点");
            categoryNames.put(7, "生活服务地点");
            categoryNames.put(14, "科教文化地点");
            categoryNames.put(19, "楼宇街道地点");
            categoryNames.put(12, "商务机构地点");
            categoryNames.put(9, "医疗地点");
            categoryNames.put(1000, "其他地点");
        }

        return categoryNames;
    }

    /**
     * Keyed by decimal strings rather than Integer, so callers must pass "5": an Integer 5 finds
     * nothing. There are twelve entries and no "1000", so get("1000") returns null.
     */
    public static Map<String, Integer> getDetailTypeIcons() {
        if (detailTypeIcons == null) {
            detailTypeIcons = new HashMap<String, Integer>();
            detailTypeIcons.put("11", R.drawable.im_poi_details_type_attraction);
            detailTypeIcons.put("10", R.drawable.im_poi_details_type_hotel);
            detailTypeIcons.put("5", R.drawable.im_poi_details_type_restaurant);
            detailTypeIcons.put("15", R.drawable.im_poi_details_type_traffic);
            detailTypeIcons.put("8", R.drawable.im_poi_details_type_relaxation);
            detailTypeIcons.put("6", R.drawable.im_poi_details_type_shopping);
            detailTypeIcons.put("1", R.drawable.im_poi_details_type_car);
            detailTypeIcons.put("7", R.drawable.im_poi_details_type_life);
            detailTypeIcons.put("14", R.drawable.im_poi_details_type_education);
            detailTypeIcons.put("19", R.drawable.im_poi_details_type_street);
            detailTypeIcons.put("12", R.drawable.im_poi_details_type_business);
            detailTypeIcons.put("9", R.drawable.im_poi_details_type_hospital);
        }

        return detailTypeIcons;
    }

    /**
     * String-keyed like getDetailTypeIcons, but it adds "13" and likewise has no "1000", giving
     * thirteen entries in all.
     */
    public static Map<String, Integer> getBluebgIcons() {
        if (bluebgIcons == null) {
            bluebgIcons = new HashMap<String, Integer>();
            bluebgIcons.put("11", R.drawable.bluebg_attraction);
            bluebgIcons.put("10", R.drawable.bluebg_hotel);
            bluebgIcons.put("5", R.drawable.bluebg_restaurant);
            bluebgIcons.put("15", R.drawable.bluebg_traffic);
            bluebgIcons.put("8", R.drawable.bluebg_relaxation);
            bluebgIcons.put("6", R.drawable.bluebg_shopping);
            bluebgIcons.put("1", R.drawable.bluebg_car);
            bluebgIcons.put("7", R.drawable.bluebg_life);
            bluebgIcons.put("14", R.drawable.bluebg_education);
            bluebgIcons.put("19", R.drawable.bluebg_street);
            bluebgIcons.put("12", R.drawable.bluebg_business);
            bluebgIcons.put("13", R.drawable.bluebg_experience);
            bluebgIcons.put("9", R.drawable.bluebg_hospital);
        }

        return bluebgIcons;
    }

    /**
     * Uses a code space separate from the categories: only keys 1, 2 and 3 exist, and any other
     * code returns null.
     */
    public static Map<Integer, Integer> getCityTypeIcons() {
        if (cityTypeIcons == null) {
            cityTypeIcons = new HashMap<Integer, Integer>();
            cityTypeIcons.put(1, R.drawable.im_count_city_type_country);
            cityTypeIcons.put(2, R.drawable.im_count_city_type_province);
            cityTypeIcons.put(3, R.drawable.im_count_city_type_city);
        }
        return cityTypeIcons;

    }
}
