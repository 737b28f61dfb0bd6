/*
 * Lets the user search for places by keyword within the cached city and returns the chosen place
 * to the calling activity. Pressing search on the keyboard clears the list and requests page 0.
 * Scrolling to the bottom requests the next page. Both paths go through doSearchQuery, which
 * starts an asynchronous AMap POI search whose answer arrives in onPoiSearched. That callback
 * appends the page to lstPoiInfo, which the adapter also reads, and clears bLoading so another
 * page may be requested. Tapping a row puts its title, address and coordinates into a result
 * intent and finishes.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.PoiListAdapter;
import com.dalvator.car.userclient.datastruct.PoiInfoDataStruct;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.MathUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchAddressActivity extends BaseActivity implements
		PoiSearch.OnPoiSearchListener {
	private static final String TAG = "SearchAddressActivity";
	private EditText etKeyView;
	private ProgressView pvProgress;
	private XListView lvResult;
	private TextView tvCancel;
	private PoiSearch poiSearch;
	private PoiSearch.Query query;
	private PoiListAdapter adapter;
	/**
	 * Read once when the activity is constructed and used as the city of every query it sends.
	 */
	private String strCity = CarApplication.basicCache
			.ReadSharedPreferences("CACHE_CITY_NAME");
	/**
	 * Zero-based page number: set to 0 by a new keyword, raised by load-more, and lowered again
	 * when a search fails.
	 */
	private int currentPage = 0;
	private String strSearchKey;// 查询关键字
	/**
	 * The adapter holds this same list, so adding to it or clearing it changes the rows only once
	 * notifyDataSetChanged is called.
	 */
	private List<PoiInfoDataStruct> lstPoiInfo = new ArrayList<PoiInfoDataStruct>();

	private boolean bLoadMore = false;// 是否加载更多
	/**
	 * True from doSearchQuery until its callback, so onLoadMore cannot start a second request and
	 * advance currentPage twice.
	 */
	private boolean bLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_adress);
		setViewListeners();

		showKeyboard();
	}

	private void setViewListeners() {
		etKeyView = (EditText) this
				.findViewById(R.id.activity_search_address_key_ev);
		pvProgress = (ProgressView) this
				.findViewById(R.id.activity_search_address_pv);
		lvResult = (XListView) this
				.findViewById(R.id.activity_search_address_result_list);
		tvCancel = (TextView) this
				.findViewById(R.id.search_activity_title_tv); 

		adapter = new PoiListAdapter(this, lstPoiInfo);
		lvResult.setAdapter(adapter);
		setListViewListener();

		etKeyView.setOnEditorActionListener(editorActionListener);

		tvCancel.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish();
				CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
			}
		});
		
		lvResult.setPullRefreshEnable(false);// 不允许下拉刷新
		lvResult.setPullLoadEnable(true);// 允许上滑加载

		// Retrying reruns the search with the current keyword and page.
		pvProgress.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
			@Override
			public void onRetry() {
				doSearchQuery();
			}
		});
	}

	/**
	 * 开始进行poi搜索
	 */
	protected void doSearchQuery() {
		bLoading = true;
		// A new Query is built for each request and kept in the field, so onPoiSearched can tell
		// whether a result belongs to the latest request.
		query = new PoiSearch.Query(strSearchKey, "", strCity);
		query.setPageSize(20);
		query.setPageNum(currentPage);
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// For an illegal keyword it shows an error, empties the field and returns false,
				// so no search starts.
				if (!MathUtils.isStringLegal(etKeyView.getText().toString())) {
					etKeyView.setError("请输入搜索关键字");
					etKeyView.setText("");
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etKeyView.getWindowToken(), 0); // 强制隐藏键盘
					pvProgress.setVisibility(View.VISIBLE);
					strSearchKey = etKeyView.getText().toString();
					// A new keyword restarts paging and re-enables load-more, which setNoMoreData
					// may have turned off for the previous keyword.
					currentPage = 0;
					lvResult.setPullLoadEnable(true);
					// Old rows are cleared before the first page arrives, so results from two
					// keywords never share the list.
					if (lstPoiInfo != null && lstPoiInfo.size() > 0) {
						lstPoiInfo.clear();
						adapter.setCount(0);
						adapter.notifyDataSetChanged();
					}
					doSearchQuery();
					return true;
				}
			}
			return false;
		}
	};

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// An rCode of 0 is handled as success; any other value shows the error state.
		if (rCode == 0) {
			if (pvProgress.isShowing())
				pvProgress.loadSuccess();
			if (result != null && result.getQuery() != null) { // 搜索poi的结果
				// A response to an older query, such as one for an earlier keyword, is dropped
				// instead of being appended to the current list.
				if (result.getQuery().equals(query)) { // 是否是同一条
					List<PoiItem> poiItems = getPoiItems(result);
					setOnNoItemFound(result);
					setPoiInfoList(poiItems);
					
					// With pages of 20, a page of 3 items marks the end of the data, while a page
					// of 12 still allows load-more.
					if (poiItems.size() < 5) {
						lvResult.setNoMoreData();
					}
				}
			}
		} else {
			if (pvProgress.isShowing())
				pvProgress.loadError();
			// A failed search steps the page back, so the next load-more asks for the same page.
			if (currentPage > 0)
				currentPage--;
		}
		// Once a load-more has happened, bLoadMore stays true, so this runs after every later
		// response.
		if (bLoadMore)
			lvResult.stopLoadMore();

		// The list footer and header are stopped after every response, whether it succeeded or
		// failed.
		resetList(true);
		bLoading = false;
	}

	private List<PoiItem> getPoiItems(PoiResult result) {
		List<PoiItem> poiItems = result.getPois(); // 取得当前页的poiitem数据，页数从数字0开始
		if (poiItems.size() == 0) {
			Log.w(TAG, "onPoiSearched , nothing found!");
		}
		return poiItems;
	}

	/**
	 * 添加列表数据
	 * 
	 * @param poiItems
	 */
	private void setPoiInfoList(List<PoiItem> poiItems) {
		for (int i = 0; i < poiItems.size(); i++) {
			PoiItem poiItem = poiItems.get(i);

			// The address joins province, city, district and snippet with no separator between
			// them.
			PoiInfoDataStruct poiInfo = new PoiInfoDataStruct(poiItem.getTitle(), poiItem
					.getProvinceName()
					+ poiItem.getCityName()
					+ poiItem.getAdName()
					+ poiItem.getSnippet(), poiItem.getLatLonPoint(), false);

			lstPoiInfo.add(poiInfo);
		}
		lvResult.setVisibility(View.VISIBLE);

		// The adapter count always covers the whole accumulated list, not only the page just
		// added.
		adapter.setCount(lstPoiInfo.size());
		adapter.notifyDataSetChanged();

		Log.i(TAG, "lstPoiInfo size: " + lstPoiInfo.size() + ", poiItems size: " + poiItems.size());
	}

	private void setOnNoItemFound(PoiResult result) {
		result.getSearchSuggestionCitys();
	}

	private void setListViewListener() {
		lvResult.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				if (!bLoading) {
					bLoadMore = true;
					// The page is raised before the request is sent; if the search fails,
					// onPoiSearched steps it back.
					currentPage++;
					doSearchQuery();
				}
			}
		});

		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from lstPoiInfo, so tapping position 1 reads
				// element 0.
				PoiInfoDataStruct item = lstPoiInfo.get(position - 1);
				Intent intent = new Intent(SearchAddressActivity.this, SelectLocationActivity.class); 
				intent.putExtra("search_address_extra_title", item.strTitle);
				intent.putExtra("search_address_extra_address", item.strAddress);
				intent.putExtra("search_address_extra_lat", item.position.latitude);
				intent.putExtra("search_address_extra_lon", item.position.longitude);
				// The caller reads the title, address, latitude and longitude under these four
				// extra keys.
				setResult(RESULT_OK, intent);
				finishActivity();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden whenever the activity pauses, including when it closes after a
		// row is tapped.
		EditText etSearchKey = (EditText) findViewById(R.id.activity_search_address_key_ev);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(),
				0);
	}

	/**
	 * 重置列表
	 * 
	 * @param bUpdate
	 */
	private void resetList(Boolean bUpdate) {
		try {
			lvResult.stopRefresh();
			lvResult.stopLoadMore();
			// When bUpdate is true, the list's refresh time is set to the current time in the
			// format shown.
			if (bUpdate) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				lvResult.setRefreshTime(date);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
