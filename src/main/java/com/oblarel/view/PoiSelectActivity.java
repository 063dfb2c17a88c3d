/*
 * Runs the place picker screen and hands the chosen place back to the caller through setResult.
 * The field state selects one of three modes: nearby places loaded through IPoiModel, a typed
 * custom scene, or keyword search, and saveSelection picks the result path from it. The model
 * answers through onPoiResult and onPoiError, with infoType 0 for nearby and 1 for search. All
 * view changes go through the IPoiUi built in onCreate. Search paging combines page, searching and
 * staleReplies so that load-more never overlaps a pending request and one reply is skipped for
 * each search replaced while still in flight.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.oblarel.R;
import com.oblarel.bean.PoiBean;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetPois;
import com.oblarel.sharepreferences.CustomScenePreference;
import com.oblarel.sharepreferences.SceneStore;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PoiSelectActivity extends Activity implements IPoiModel.PoiModelCallback<Object>, IPoiUiController {
    private int launchType = 0;

    // 0: 附近的POI 1: 自定义场景 2: 关键字搜索
    private int state = 0;

    private HashMap<Double, Double> latLngMap;

    private IPoiUi ui;
    private IPoiModel model;

    // 附近的POI列表
    private PoiSelectList poiSelectList;

    // 当前的list中的location
    private String location;

    private CustomScenePreference customScenePreference;

    private List<SceneStore> sceneStores;

    private NetPois searchResults;

    // 关键字的POI搜索页码
    private int page = 0;

    // 当前的关键字
    private String keyword;

    private boolean searching;

    // 被新关键字取代、仍未返回的请求数
    private int staleReplies;

    /**
     * Builds the launch intent and starts this screen on behalf of the fragment, so the result
     * arrives in the fragment's onActivityResult under nRequestCode.
     */
    public static void startPoiSelect(Fragment fragment, int launchType, long poiId, String location, HashMap<Double, Double> latLngMap, int nRequestCode) {
        Intent i = createIntent(launchType, poiId, location, latLngMap);
        i.setClass(fragment.getActivity(), PoiSelectActivity.class);
        fragment.startActivityForResult(i, nRequestCode);
    }

    /**
     * The location extra is added only when non-empty, and readIntent turns a missing one into an
     * empty string.
     */
    public static Intent createIntent(int launchType, long poiId, String location, HashMap<Double, Double> latLngMap) {
        Intent i = new Intent();
        i.putExtra("latlng_map", latLngMap);
        i.putExtra("launch_type", launchType);
        if (!TextUtils.isEmpty(location)) {
            i.putExtra("poi_location", location);
        }
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_select);

        // readIntent must run first, because it sets latLngMap, launchType, state and location,
        // which the rest of onCreate reads.
        readIntent();

        sceneStores = new ArrayList<>();
        customScenePreference = new CustomScenePreference(this);
        sceneStores = customScenePreference.loadScenes("scene_description_history");

        ui = new PoiUi(this, this);
        // With no saved scenes yet, a default scene from resources is saved under the same
        // "_scene_description" key suffix that returnCustomScene uses and becomes the only history
        // entry.
        if (sceneStores.isEmpty()) {
            SceneStore sceneStore = new SceneStore();
            String defaultMessage = getResources().getString(R.string.poi_default_scene);
            sceneStore.setStoreValue(defaultMessage);
            customScenePreference.saveScene(defaultMessage + "_scene_description", sceneStore);
            sceneStores.add(sceneStore);
        }
        ui.setCustomHistoryWords(sceneStores);

        model = new PoiModel(this);

        // Launch type 0 opens on the nearby list and loads it at once. Any other type opens the
        // custom layout without animation and leaves the nearby list unloaded until showNormalPoi.
        if (launchType == 0) {
            searchNearby(latLngMap);
        } else {
            ui.showCustomPoiLayout(false);
            // 自定义
            if (!TextUtils.isEmpty(location) && sceneStores != null && !sceneStores.isEmpty()) {
                // The passed location is put into the scene field only when it exactly equals a
                // saved scene. For example, "Home" is filled in only if a saved scene reads
                // "Home".
                boolean isExist = false;
                for (int i = 0; i < sceneStores.size(); i++) {
                    if (sceneStores.get(i).getStoreValue().equals(location)) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    ui.setCustomScene(location);
                }
            }
        }
    }

    private void readIntent() {
        // 坐标为空或为0时使用当前定位
        Intent i = getIntent();
        latLngMap = (HashMap<Double, Double>) i.getSerializableExtra("latlng_map");
        // Example: {0.0 → 116.3} or {39.9 → 0.0} counts as no coordinate and is replaced by the
        // current position, while a map of two or more entries is kept even if one of them holds a
        // zero.
        if (latLngMap == null || latLngMap.isEmpty() ||
                (latLngMap.size() == 1 && (latLngMap.containsKey(new Double(0)) || latLngMap.containsValue(new Double(0))))) {
            Pair<Double, Double> pair = AMapLocationUtility.getCurrentLatLng(this);
            latLngMap = new HashMap<>();
            latLngMap.put(pair.first, pair.second);
        }
        launchType = i.getIntExtra("launch_type", 0);
        // The starting state follows the launch type, so saveSelection returns the matching kind of
        // result.
        state = launchType;
        location = i.getStringExtra("poi_location");
        if (TextUtils.isEmpty(location)) {
            location = "";
        }
    }

    // 请求附近的POI
    private void searchNearby(HashMap<Double, Double> latlngMap) {
        ui.showLoading();
        model.loadNearbyPois(latlngMap, this, 0);
    }

    @Override
    public void onPoiItemClicked(PoiBean poiBean, int infoType) {
        // 更新POI列表的选中状态
        poiSelectList.updateChecked(poiBean, infoType);
        ui.refreshPoiLists();
    }

    @Override
    public void onCheckSearchPoi(NetPoi poi) {
        // Search rows exist only after the first search page has set searchResults, so it is
        // non-null here.
        searchResults.checkPoi(poi);
        ui.refreshPoiLists();
    }

    @Override
    public void saveSelection() {
        // Each state has its own result path: nearby selection, typed custom scene, or checked
        // search result. Any other value does nothing.
        switch (state) {
            case 0:
                returnSelectedPoi();
                break;
            case 1:
                returnCustomScene(ui.getCustomScene());
                break;
            case 2:
                returnSearchedPoi();
                break;
            default:
                break;
        }
    }

    private void returnSelectedPoi() {
        // If no nearby list was ever loaded, for example because the load failed, saving cancels
        // instead.
        if (poiSelectList == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The checked PoiBean becomes a NetPoi carrying only region, name, net id and verified
            // flag.
            NetPoi selectPoi = toNetPoi(poiSelectList.getCheckedPoi());
            // When nothing is checked, the screen stays open and showNoSelectionToast shows the
            // no-selection toast.
            if (selectPoi == null) {
                ui.showNoSelectionToast();
            } else {
                Intent intent = new Intent();
                intent.putExtra("net_poi", selectPoi);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void returnCustomScene(String scene) {
        // getCustomScene trims the text, so empty or whitespace-only input is refused with a
        // toast.
        if (!TextUtils.isEmpty(scene)) {
            //保存自定义的scene到sharepreference
            SceneStore sceneStore = new SceneStore();
            sceneStore.setStoreValue(scene);
            // Keying by the scene text means saving the same scene again writes under the same
            // key.
            customScenePreference.saveScene(scene + "_scene_description", sceneStore);

            // Only the alias and the hiding flag are set on the returned NetPoi.
            NetPoi customPoi = new NetPoi();
            customPoi.setLocation_alias(scene);
            customPoi.setIs_hiding_location(true);
            Intent intent = new Intent();
            intent.putExtra("net_poi", customPoi);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            //提示没有输入场景描述
            ui.showNoSceneToast();
        }
    }

    private void returnSearchedPoi() {
        // searchResults stays null until a first search page arrives, so saving in search state
        // before that cancels.
        if (searchResults == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            NetPoi selectPoi = searchResults.getmSelectedPoi();
            if (selectPoi == null) {
                ui.showNoSelectionToast();
            } else {
                Intent intent = new Intent();
                intent.putExtra("net_poi", selectPoi);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private NetPoi toNetPoi(PoiBean poiBean) {
        if (poiBean == null) {
            return null;
        }
        NetPoi netPoi = new NetPoi();
        netPoi.spot_region = poiBean.getSpotRegion();
        netPoi.name = poiBean.getName();
        netPoi.netId = poiBean.getNetId();
        netPoi.verified = poiBean.isVerified();
        return netPoi;
    }

    @Override
    public void showCustomPoi() {
        ui.showCustomPoiLayout(true);
        ui.hideCustomSceneButton();
        // The state switches right away, so a save while on the custom layout returns the typed
        // scene.
        state = 1;
    }

    @Override
    public void showNormalPoi() {
        // The nearby list is loaded only the first time it is needed, such as after a custom-mode
        // launch. Later switches reuse it and animate.
        if (poiSelectList == null) {
            searchNearby(latLngMap);
        } else {
            ui.showNormalPoiLayout(true);
        }
        state = 0;
    }

    @Override
    public void onSearchClick(String keyword) {
        // A new keyword restarts paging at offset 0 with pages of 20. page advances only when
        // onPoiResult accepts a reply.
        page = 0;

        this.keyword = keyword;
        // Uses whichever entry the map's iterator yields first. readIntent leaves at least one
        // entry.
        Set<Double> keySet = latLngMap.keySet();
        Iterator<Double> iterator = keySet.iterator();
        double latitude = iterator.next();
        double longitude = latLngMap.get(latitude);
        ui.showLoading();
        // Any create-place footer left from the previous search is removed before new results
        // load.
        ui.hideCreatePoiFooter();
        // Example: searching "cafe" and then "tea" before "cafe" answers raises staleReplies to 1,
        // so the first search reply to arrive is skipped and only the next one is shown.
        if (searching) {
            staleReplies++;
        }
        searching = true;
        state = 2;
        model.searchPois(keyword, 0, latitude, longitude,
                0, 20, this, 1);
    }

    // api 更新完数据后的回调
    @Override
    public void onPoiResult(Object result, int infoType) {
        switch (infoType) {
            case 0:
                if (result instanceof PoiSelectList) {
                    PoiSelectList poiList = (PoiSelectList) result;
                    if (poiList != null) {
                        poiSelectList = poiList;
                        // A row whose name matches the launch location starts checked.
                        if (!TextUtils.isEmpty(location)) {
                            poiSelectList.checkPoi(location);
                        }
                        // 通知ui更新附近的POI表
                        ui.setNearbyPoiData(poiList, location);
                        ui.showNormalPoiLayout(false);
                    }
                }
                break;
            case 1:
                // A skipped reply leaves searching set, because the newer request is still
                // pending.
                if (staleReplies > 0) {
                    staleReplies--;
                    break;
                }
                searching = false;
                if (result instanceof NetPois) {
                    // Page 0 replaces the results and shows the search layout, while later pages
                    // append to the shown list. Example: once page 0 is accepted, page becomes 1,
                    // so the next loadMorePoi asks for offset 20.
                    if (page == 0) {
                        searchResults = (NetPois) result;
                        ui.setPoiSearchData(searchResults);
                        ui.showSearchPoiLayout();
                    } else {
                        appendPois((NetPois) result);
                        ui.refreshPoiLists();
                    }
                    // Load-more stays enabled only while the merged result's hasMore is true. On
                    // the last page the create-place footer appears instead.
                    ui.setPullLoadEnable(searchResults.hasMore);
                    if (!searchResults.hasMore) {
                        ui.showCreatePoiFooter();
                    }
                    page += 1;
                }
                break;
            default:
                break;
        }
    }

    private void appendPois(NetPois result) {
        // This appends into the same list the search adapter holds, so refreshPoiLists's
        // notifyDataSetChanged shows the new rows.
        searchResults.pois.addAll(result.pois);
        searchResults.hasMore = result.hasMore;
    }

    //api 出错的回调
    @Override
    public void onPoiError(int errorCode, String errorMsg, int infoType) {
        // For a search error, a pending stale count is used up first. Otherwise searching is
        // cleared so loadMorePoi can ask again.
        if (infoType == 1) {
            if (staleReplies > 0) {
                staleReplies--;
            } else {
                searching = false;
            }
        }
        // View calls are skipped once the activity is finishing, but the error is still logged.
        if (!isFinishing()) {
            ui.showNormalPoiLayout(false);
            ui.showPoiErrorToast();
        }
        Logger.error("poi", "errorCode = " + errorCode + " errorMsg = " + errorMsg);
    }

    @Override
    public void loadMorePoi() {
        // Ignored while any search request is pending, so two pages are never requested at once.
        if (searching) {
            return;
        }
        Set<Double> keySet = latLngMap.keySet();
        Iterator<Double> iterator = keySet.iterator();
        double latitude = iterator.next();
        double longitude = latLngMap.get(latitude);
        searching = true;
        model.searchPois(keyword, 0, latitude, longitude,
                page * 20, 20, this, 1);
    }

    @Override
    public void addNewPoi() {
        Set<Double> keySet = latLngMap.keySet();
        Iterator<Double> iterator = keySet.iterator();
        double latitude = iterator.next();
        double longitude = latLngMap.get(latitude);
        Intent intent = new Intent();
        intent.setClass(this, AMapAddPoiActivity.class);
        // fromType is forwarded from this screen's own launch intent and defaults to 1 when
        // absent.
        intent.putExtra("fromType", getIntent().getIntExtra("fromType", 1));
        intent.putExtra("Latitude",latitude);
        intent.putExtra("Longitude",longitude);
        intent.putExtra("serch_keyword", keyword);
        intent.putExtra("serch_type",0);
        // The add screen gets the current keyword and the first map entry's coordinates, and its
        // result returns under request code 0.
        startActivityForResult(intent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add passes the add screen's result intent on unchanged as this screen's
        // result.
        if(resultCode == RESULT_OK && requestCode ==0){  //添加地点成功后直接返回结果
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void cancelSelection(){
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same cancel path as the title bar's back button.
        cancelSelection();
    }
}
