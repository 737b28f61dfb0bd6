/*
 * Lets the user pick a place on a map and returns its address and coordinates to the calling
 * screen. initData places a placeholder selection at the located position. initContentView then
 * runs updateMapAndList, which centres the camera, records searchCenter, resets the page and calls
 * doSearchQuery. onPoiSearched appends each page to lstPoiInfo, renders the list and sets the
 * current selection. The locate button, a map drag, the search screen's result and the retry
 * button each start a new search from page 0, and load-more asks for the next page. Confirm works
 * only after updateConfirmStatus(true), and it returns selectedItem.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.PoiListAdapter;
import com.dalvator.car.userclient.datastruct.PoiInfoDataStruct;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SelectLocationActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {
    private static final String 		TAG 							= "SelectLocationActivity";
    /**
     * Title given to the first entry of a first page when the search is centred by the locate
     * button or a map drag.
     */
    private static final String         CURRENT_LOCATION                = "[当前位置]";
    // 地图相关
    private MapView 					mapView;
    private AMap 						aMap;
    /**
     * markerCenter follows the camera target while the map moves; markerSelect jumps to a tapped
     * list item; markerLocate is shown after a place comes back from the search screen. All three
     * are created at currentPos.
     */
    private Marker 						markerCenter;
    private Marker                      markerSelect;
    private Marker                      markerLocate;
    // 搜索地址组件
    private PoiSearch 					poiSearch;
    /**
     * Kept so onPoiSearched can ignore results that belong to an earlier query, because each
     * doSearchQuery replaces it.
     */
    private PoiSearch.Query 			query;
    // 定位
    private LatLonPoint                 currentPos;
    // 全局数据
    private List<PoiInfoDataStruct> 	lstPoiInfo 						= new ArrayList<PoiInfoDataStruct>();
    private PoiListAdapter 				adapter;
    private PoiInfoDataStruct           selectedItem;
    /**
     * 1-based list position of the highlighted item, the same numbering onItemClick receives;
     * index into lstPoiInfo with iPreSelected - 1.
     */
    private int 						iPreSelected 					= 1;
    /**
     * Read once when the activity is built; compared with the located city in initContentView.
     */
    private String 						strCity 						= CarApplication.basicCache.ReadSharedPreferences("CACHE_CITY_NAME");
    private String                      strTitleDefault;
    /**
     * Zero-based page requested by doSearchQuery; load-more raises it, and an empty or failed page
     * lowers it again so the same page is asked for next time.
     */
    private int 						currentPage 					= 0;
    // 控件
    private XListView 					lstNearByView;
    private TextView 					tvEmpty;
    private ProgressView 				pvProgress;
    private TextView                    tvConfirm;
    /**
     * Centre of the latest search, reused by the retry button.
     */
    private LatLonPoint                 searchCenter;
    // 标志位
    private boolean 					bLoadMore 						= false;
    /**
     * True from doSearchQuery until onPoiSearched finishes, so load-more cannot start a second
     * request while one is pending.
     */
    private boolean 					bLoading 						= false;
    /**
     * Set only through updateConfirmStatus, which keeps the flag and the button colour in step.
     */
    private boolean                     bConfirmClickable = false;

    private Handler mHandler;
    /**
     * The what value the handler answers with a short toast.
     */
    private final int SEARCH_NO_MORE = 0;


    /**
     * 初始化
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs first because the markers and the camera use currentPos. initTitleView
        // runs before the search starts so tvConfirm exists when a result calls
        // updateConfirmStatus.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        initData();
        initTitleView();
        initContentView(savedInstanceState);
        initHandler();
    }
    private void initData(){
        // Uses the application-wide located coordinates.
        LatLng latLngPos = new LatLng(CarApplication.dCurrentLatitude, CarApplication.dCurrentLongitude);
        currentPos = convertLatLngToLatlonpoint(latLngPos);
        // This is a placeholder at the located position. The confirm button stays disabled until a
        // search returns results, the user picks an item or the search screen returns a place.
        selectedItem = new PoiInfoDataStruct("" , "" , currentPos , true);
    }


    private void initContentView(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.activity_select_location_map);
        // The MapView must receive onCreate with the saved state before getMap is used in initMap.
        mapView.onCreate(savedInstanceState);
        initMap();
        tvEmpty =  (TextView) findViewById(R.id.activity_select_location_empty_tv);
        tvEmpty.setVisibility(View.GONE);
        lstNearByView = (XListView) findViewById(R.id.activity_select_location_list);
        pvProgress = (ProgressView) findViewById(R.id.activity_select_location_pv);
        // Only paging at the bottom is enabled; pull-down refresh is not used.
        lstNearByView.setPullRefreshEnable(false);
        lstNearByView.setPullLoadEnable(true);
        pvProgress.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {

            @Override
            public void onRetry() {
                // Repeats the last search from page 0 at the same centre.
                updateMapAndList(searchCenter);
            }
        });

        ImageView imgLocate = (ImageView) findViewById(R.id.activity_select_location_img);
        imgLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing makes the next result a first page, so setPoiInfoList retitles and
                // highlights its first entry.
                if(lstPoiInfo != null){
                    lstPoiInfo.clear();
                }
                strTitleDefault = CURRENT_LOCATION;
                updateMapAndList(currentPos);
            }
        });


        /*  规则： 如果strCity和定位的城市相同，那么正常显示。
         *              如果strCity和定位的城市不同， 那么显示提示，不进行搜索。
         * */
        strTitleDefault = CURRENT_LOCATION;
        // When no located site is known, the search runs without the city check.
        if(CarApplication.locateSite != null){
            if(!strCity.equals(CarApplication.locateSite.getCity())){
                tvEmpty.setVisibility(View.VISIBLE);
                pvProgress.setVisibility(View.GONE);
                lstNearByView.setVisibility(View.GONE);
                tvEmpty.setText("定位到的地点与您选定的城市不符，请前往切换");
            }else{
                updateMapAndList(currentPos);
            }

        }else{
            updateMapAndList(currentPos);

        }

        // Runs in every branch, so the map shows the located position even when the city check
        // skipped the search.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                convertLatlonpointToLatlng(currentPos),17);
        aMap.moveCamera(cameraUpdate);


    }

    private void initHandler(){
        // Created in onCreate on the main thread, so its messages are handled there and may show
        // toasts.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case SEARCH_NO_MORE:
                        Toast.makeText(mContext , "没有数据了！" , Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }


    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // -1 is not a drawable id, so the lookup for the centre marker ends in the catch and
        // bmpDrawable stays null.
        markerSelect = addMapMarker(R.drawable.activity_select_location_red_marker);
        markerLocate = addMapMarker(R.drawable.activity_select_location_blue_marker);
        markerCenter = addMapMarker(-1);

        setCameraChangeListener();
        setMapTouchListener();
    }


    /**
     * Does not clear lstPoiInfo; the locate button, the search-screen result and the city check
     * paths reach here with it empty. Setting currentPage to 0 before doSearchQuery makes the
     * request a first page.
     */
    private void updateMapAndList(LatLonPoint target){
        pvProgress.setVisibility(View.VISIBLE);
        pvProgress.initView();
        lstNearByView.setVisibility(View.GONE);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                convertLatlonpointToLatlng(target),17);
        aMap.moveCamera(cameraUpdate);
        Log.i(TAG, "moveCamera, target: " +  target.getLatitude() + ", " + target.getLongitude());
        currentPage = 0;
        searchCenter = target;
        doSearchQuery();

    }

    /**
     * 设置移动地图监听器
     */
    private void setCameraChangeListener() {
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {}

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Keeps the centre marker under the screen centre during every camera step, not
                // just at the end.
                markerCenter.setPosition(cameraPosition.target);
            }
        });
    }

    /**
     * 设置触摸地图监听器
     */
    private void setMapTouchListener() {
        // A search runs only when the camera target at ACTION_UP differs from the target at
        // ACTION_DOWN, so a tap that does not move the map keeps the list.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener(){
            LatLng prePos;
            LatLng curPos;
            @Override
            public void onTouch(MotionEvent event) {
                switch(event.getAction()) {
                    /** 按下 */
                    case MotionEvent.ACTION_DOWN:
                        // Camera target when the finger goes down, compared on release.
                        prePos = aMap.getCameraPosition().target;
                        break;
                    /** 释放 */
                    case MotionEvent.ACTION_UP:
                        curPos = aMap.getCameraPosition().target;
                        if(!prePos.equals(curPos)){
                            pvProgress.setVisibility(View.VISIBLE);
                            pvProgress.initView();
                            tvEmpty.setVisibility(View.GONE);
                            lstNearByView.setVisibility(View.GONE);
                            if(lstPoiInfo != null){
                                lstPoiInfo.clear();
                            }
                            // A drag starts a fresh first page at the new centre, with the list
                            // cleared and progress shown.
                            currentPage = 0;
                            strTitleDefault = CURRENT_LOCATION;
                            searchCenter = convertLatLngToLatlonpoint(curPos);
                            doSearchQuery();
                        }
                        break;
                }
            }
        });
    }

    /**
     * 设置地图中间的图标
     */
    private Marker addMapMarker(int resId) {
        // Loads the drawable, turns it into a Bitmap with MathUtils, and adds a marker that cannot
        // be dragged at currentPos.
        Bitmap bmpDrawable = null;
        try {
            Drawable drawable = getResources().getDrawable(resId);
            bmpDrawable = MathUtils.drawableToBitmap(drawable);
        } catch (Resources.NotFoundException e) {


        }
        BitmapDescriptor bmpDes = BitmapDescriptorFactory.fromBitmap(bmpDrawable);
        return aMap.addMarker(new MarkerOptions()
                .position(convertLatlonpointToLatlng(currentPos))
                .icon(bmpDes)
                .draggable(false));
    }

    /**
     * 以下周期函数 为地图应有的函数。
     * */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }



    /**
     * 初始化标题栏
     * */
    private void initTitleView() {
        // The right-hand title text acts as the confirm button and starts disabled until a
        // selection is available.
        tvConfirm = (TextView)findViewById(R.id.car_title_right_text);
        updateConfirmStatus(false);
        setConfirmClickListener();
        TitleUtils utils = new TitleUtils(this);
        utils.showTitle(true);
        utils.hideAll();
        utils.showLeftImage(true);
        utils.showCenterText(true);
        utils.showRightText(true);
        utils.setLeftImageSrc(R.drawable.back_icon);
        utils.setCenterText("位置");
        utils.setRightText("确认");
        utils.setOnClickBack();

        LinearLayout searchView = (LinearLayout)findViewById(R.id.activity_select_location_search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchActivity();
            }
        });
    }

    /**
     * 搜索按钮的点击调起函数。
     */
    private void startSearchActivity(){
        Intent intent = new Intent(this, SearchAddressActivity.class);
        // The reply is handled in onActivityResult under the same request code.
        startActivityForResult(intent, Constants.SEARCH_LOCATION_CENTER_REQUEST);
    }

    private void setConfirmClickListener(){
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while disabled. The extra keys match the ones
                // onActivityResult reads from the search screen.
                if(bConfirmClickable){
                    Intent intent = new Intent();
                    intent.putExtra("search_address_extra_address", selectedItem.strAddress);
                    intent.putExtra("search_address_extra_lat", selectedItem.position.latitude);
                    intent.putExtra("search_address_extra_lon", selectedItem.position.longitude);
                    SelectLocationActivity.this.setResult(RESULT_OK, intent);
                    Log.i(TAG, "location:" + selectedItem.strAddress);
                    finish();
                }
            }
        });
    }


    /**
     * 进行搜索query。
     */
    protected void doSearchQuery() {
        // Read again on each search, unlike strCity, which is read only once.
        String strCityName = CarApplication.basicCache.ReadSharedPreferences("CACHE_CITY_NAME");
        bLoading = true;
        // An empty keyword with a place-name category, limited to the cached city, 20 results per
        // page at page currentPage. A new PoiSearch is made each time with this listener.
        query = new PoiSearch.Query("", "地名", strCityName);
        query.setPageSize(20);
        query.setPageNum(currentPage);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // Limits results to a circular bound around searchCenter.
        poiSearch.setBound(new PoiSearch.SearchBound(searchCenter, 9000000));
        poiSearch.searchPOIAsyn();
    }

    /**
     * 搜索完毕以后的回调函数。
     * @param result： 搜索结果。
     * @param rcode： 搜索代码， 为0时则代表结果正确抛出。
     * */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // Per the javadoc above, 0 is the success code.
        if (rcode == 0) {
            if(pvProgress.isShowing()){
                pvProgress.loadSuccess();
            }
            if (result != null && result.getQuery() != null) {
                // A result for an older query fails this check and is ignored, though the
                // load-more and bLoading cleanup below still runs.
                if (result.getQuery().equals(query)) {
                    List<PoiItem> poiItems = result.getPois();
                    // 如果没有搜到相关数据，那么做相应处理
                    if(poiItems == null || poiItems.size() == 0){
                        setOnNoItemFound(poiItems);
                        // Example: load-more asks for page 2 and it is empty, so currentPage
                        // returns to 1 and the next load-more asks for page 2 again.
                        if(currentPage > 0){
                            currentPage--;
                        }
                        if(bLoadMore){
                            lstNearByView.stopLoadMore();
                        }
                        bLoading = false;
                        return;
                    }
                    setPoiInfoList(poiItems);
                    setPoiListView();
                    // The first entry of a first page becomes the confirmed choice until the user
                    // taps another item; a later page keeps the choice.
                    if(currentPage == 0){
                        selectedItem = lstPoiInfo.get(0);
                    }
                    updateConfirmStatus(true);
                }
            }
        } else {
            if(pvProgress.isShowing()){
                pvProgress.loadError();
            }
            if(currentPage > 0){
                currentPage--;
            }
        }
        // Reached by the success and error paths; the empty-page path returns early after
        // setOnNoItemFound has already reset the list.
        if(bLoadMore){
            lstNearByView.stopLoadMore();
        }
        // Stops the load-more footer and stamps the current time on the list.
        resetList(true);
        bLoading = false;
    }

    /**
     * 把搜出来的值放置到展示list当中。
     * @param：poiItems:  搜索查询出来的结果，主要为一个ArrayList<PoiItem>类型
     * */
    private void setPoiInfoList(List<PoiItem> poiItems){

        // Each entry's address is city + district + snippet with no separator. The title is
        // appended only when it differs from the snippet: snippet "A Rd 1" and title "B Tower"
        // give "...A Rd 1B Tower", while a title equal to its snippet is not written twice.
        for(int i = 0 ; i < poiItems.size() ; i++){
            PoiItem poiItem = poiItems.get(i);
            // 判断标题是否和地址片段一样，如果一样的话，只取一份。
            String strAddress = poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet();
            if(!poiItem.getTitle().equals(poiItem.getSnippet())){
                strAddress += poiItem.getTitle();
            }
            PoiInfoDataStruct poiInfo = new PoiInfoDataStruct(
                    poiItem.getTitle(),
                    strAddress,
                    poiItem.getLatLonPoint(),
                    false);
            lstPoiInfo.add(poiInfo);
        }

        Log.i(TAG , "lstPoiInfo size: " + lstPoiInfo.size() + ", poiItems size: " + poiItems.size());
        // Sizes are equal only when the list was empty before this page, that is, a first page
        // after a clear. Example: page 0 with 20 items gives 20 == 20, so entry 0 is retitled and
        // highlighted; page 1 gives 40 vs 20 and is left alone.
        if(lstPoiInfo.size() == poiItems.size()){
            iPreSelected = 1;
            lstPoiInfo.get(0).strTitle = strTitleDefault;
            lstPoiInfo.get(0).bIsSelected = true;
        }

    }

    /**
     *  当搜不到数据时的相应操作。
     * */
    private void setOnNoItemFound(List<PoiItem> poiItems){
        // The empty message and a disabled confirm appear only when nothing is listed at all; an
        // empty later page just shows a toast and keeps the list.
        if((lstPoiInfo == null || lstPoiInfo.size() == 0)
            && (poiItems == null || poiItems.size() == 0)){
            tvEmpty.setVisibility(View.VISIBLE);
            lstNearByView.setVisibility(View.GONE);
            tvEmpty.setText("所有数据已加载完毕");
            updateConfirmStatus(false);
        }else{
            Toast.makeText(mContext , "没有更多数据了！" , Toast.LENGTH_SHORT).show();
        }
        resetList(true);
    }

    /**
     *   当搜到数据后listview的渲染。
     *  */
    private void setPoiListView() {
        lstNearByView.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        pvProgress.setVisibility(View.GONE);
        setListViewListener();
        // The adapter is built once on lstPoiInfo; later pages only update its count and notify,
        // because the list was changed in place.
        if (adapter == null) {
            adapter = new PoiListAdapter(this, lstPoiInfo);
            lstNearByView.setAdapter(adapter);
        } else {
            adapter.setCount(lstPoiInfo.size());
            adapter.notifyDataSetChanged();
        }
        // Only a first page scrolls back to the top; later pages keep the scroll position.
        if(currentPage == 0){
            lstNearByView.smoothScrollToPosition(0);
        }

    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {

    }

    /**
     * 针对ListItem的监听函数。
     */
    private void setListViewListener(){
        // Called on every render, so these listeners replace the previous ones.
        lstNearByView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Ignored while a request is pending; otherwise it marks load-more and asks for
                // the next page.
                if(!bLoading){
                    bLoadMore = true;
                    currentPage++;
                    doSearchQuery();
                }
            }
        });

        lstNearByView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                updateConfirmStatus(true);
                // position是从1开始的： [1.2.3.4.5...]
                Log.i(TAG, "click item position: " + position + ", pre select position: " + iPreSelected );

                // Example: tapping position 3 uses lstPoiInfo index 2.
                LatLng newPos = lstPoiInfo.get(position - 1).position;
                markerSelect.setVisible(true);
                markerSelect.setPosition(newPos);

                CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(newPos);
                aMap.moveCamera(cameraUpdate);

                // Unmarks the previous item and marks the tapped one, then redraws so only one
                // item is highlighted. iPreSelected and selectedItem then point to the new item.
                lstPoiInfo.get(iPreSelected - 1).bIsSelected = false;
                lstPoiInfo.get(position - 1).bIsSelected = true;
                adapter.notifyDataSetChanged();
                iPreSelected = position;
                selectedItem = lstPoiInfo.get(position - 1);
            }
        });
    }
    private LatLng convertLatlonpointToLatlng(LatLonPoint latLonPoint){
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }
    private LatLonPoint convertLatLngToLatlonpoint(LatLng latLng){
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }
    private void updateConfirmStatus(Boolean bEnable){
        // Orange means enabled and gray means disabled; the flag below is what the click handler
        // checks.
        if(bEnable){
            tvConfirm.setTextColor(getResources().getColor(R.color.car_orange));
        }else{
            tvConfirm.setTextColor(getResources().getColor(R.color.car_text_gray));
        }
        bConfirmClickable = bEnable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: resultCode " + resultCode + ", requestCode " + requestCode);
        if(RESULT_OK == resultCode){
            switch (requestCode) {
                // 从地址搜索进入
                case Constants.SEARCH_LOCATION_CENTER_REQUEST:
                    // A missing extra reads as 0, and a zero latitude or longitude leads to the
                    // throw below.
                    double lat = data.getDoubleExtra("search_address_extra_lat", 0);
                    double lon = data.getDoubleExtra("search_address_extra_lon", 0);
                    if(0.0 == lat || 0.0 == lon){
                        IllegalArgumentException e = new IllegalArgumentException("illegal_argment_exception");
                        e.printStackTrace();
                        throw e;
                    }
                    updateConfirmStatus(true);
                    searchCenter = new LatLonPoint(lat , lon);
                    // This title becomes the selection's title and, through strTitleDefault, the
                    // title of the first entry of the new list.
                    strTitleDefault = data.getStringExtra("search_address_extra_title");
                    selectedItem = new PoiInfoDataStruct(strTitleDefault,
                            data.getStringExtra("search_address_extra_address"), searchCenter, true);
                    // Clearing before updateMapAndList lets setPoiInfoList treat the incoming page
                    // as a first page.
                    lstPoiInfo.clear();

                    updateMapAndList(searchCenter);
                    markerLocate.setVisible(true);
                    break;
            }
        }
    }

    /**
     * Ends any refresh or load-more state on the list. When bUpdate is true, it also stores the
     * current time in yyyy-MM-dd HH:mm:ss form. A NullPointerException here is only printed.
     */
    private void resetList(Boolean bUpdate){
        try {
            lstNearByView.stopRefresh();
            lstNearByView.stopLoadMore();
            if(bUpdate){
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = sDateFormat.format(new Date());
                lstNearByView.setRefreshTime(date);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
