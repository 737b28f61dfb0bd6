/*
 * Lets the user pick a city from a list that CityListTask loads, and search it locally. The full
 * result is kept in lstCityList and shown through one adapter. A search from the keyboard copies
 * the matching entries into lstSearchResult and swaps that list into the adapter, and the close
 * icon swaps the full list back. A ProgressView shows loading and error states, and its retry runs
 * the request again. Both back paths finish with a top-to-bottom exit animation, and onPause hides
 * the soft keyboard.
 */
package com.dalvator.car.userclient.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.CityListAdapter;
import com.dalvator.car.userclient.datastruct.CityInfoDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.CityListTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwitchCityActivity extends BaseActivity {
    private static final String TAG = "SwitchCityActivity";

    private ListView lvResult;
    /**
     * Replaced by the task's own list on success, so the adapter only shows it after it is handed
     * over again with setData.
     */
    private List<CityInfoDataStruct> lstCityList = new ArrayList<CityInfoDataStruct>();
    /**
     * Reused for every search, and cleared before each refill.
     */
    private List<CityInfoDataStruct> lstSearchResult = new ArrayList<CityInfoDataStruct>();
    private CityListAdapter adapter;
    private TextView tvEmpty;
    private EditText etKeyword;
    /**
     * The last keyword submitted with the search action.
     */
    private String strKey;
    private TextView tvCancel;
    private ImageView imgClose;
    private TextView tvBack;
    private ProgressView pgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_city);
        initViewData();
        getCityList();
        showKeyboard();
    }

    private void initViewData() {
        pgView = (ProgressView)findViewById(R.id.car_progress_pv);
        lvResult = (ListView)findViewById(R.id.activity_switch_city_result_list_lv);
        tvEmpty = (TextView)findViewById(R.id.activity_switch_city_empty_result_tv);
        etKeyword = (EditText)findViewById(R.id.search_city_keyword_et);
        tvCancel = (TextView)findViewById(R.id.search_city_cancel_tv);
        imgClose = (ImageView)findViewById(R.id.search_close);
        tvBack = (TextView)findViewById(R.id.car_title_left_tv);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                CarApplication.animExitTopToBottom(SwitchCityActivity.this);
            }
        });

        // The progress view is visible from the start, while the list and the empty text stay
        // hidden until a result arrives.
        pgView.setVisibility(View.VISIBLE);
        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                // Retry resets the progress view, hides the list, empties the current city list
                // and sends the request again.
                pgView.initView();
                lvResult.setVisibility(View.GONE);
                lstCityList.clear();
                getCityList();
            }
        });

        lvResult.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        adapter = new CityListAdapter(SwitchCityActivity.this, lstCityList);
        lvResult.setAdapter(adapter);
        setSearchData();
    }

    private void setSearchData() {
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always shows the full list; if lstCityList is empty, this gives a blank list
                // without the empty-result text.
                lvResult.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
                etKeyword.setText("");
                adapter.setData(lstCityList);
                adapter.notifyDataSetChanged();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the keyboard; the keyword and the shown results stay as they
                // are.
                UiUtils.hideKeyboard(etKeyword);
            }
        });

        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bSearch = false;
                // Any other editor action returns false, so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    strKey = etKeyword.getText().toString();
                    // A rejected keyword shows a toast asking for one and returns false, leaving
                    // the list unchanged.
                    if (!MathUtils.isStringLegal(strKey)) {
                        Toast.makeText(mContext, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                        bSearch = false;
                    } else {
                        //close keyboard
                        UiUtils.hideKeyboard(etKeyword);
                        pgView.initView();
                        pgView.setVisibility(View.VISIBLE);
                        lvResult.setVisibility(View.GONE);

                        //build list
                        lstSearchResult.clear();
                        // Matching is a case-sensitive substring test with String.contains: for
                        // example, key "an" matches "Xian" but not "XIAN".
                        for (int i = 0; i < lstCityList.size(); i++) {
                            if (lstCityList.get(i).strName.contains(strKey)) {
                                lstSearchResult.add(lstCityList.get(i));
                            }
                        }

                        // Filtering runs synchronously, so the progress view is hidden at once;
                        // with no matches only the empty text shows, while lstCityList stays
                        // intact for the close icon.
                        if (lstSearchResult.size() != 0) {
                            pgView.setVisibility(View.GONE);
                            lvResult.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                            adapter.setData(lstSearchResult);
                            adapter.notifyDataSetChanged();
                        } else {
                            pgView.setVisibility(View.GONE);
                            lvResult.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        }
                        // Returning true marks the search action as handled.
                        bSearch = true;
                    }
                }

                return bSearch;
            }
        });

    }

    private void getCityList() {
        CityListTask cityListTask = new CityListTask(cityListListener);
        cityListTask.execute();
    }

    private INotifyCommon cityListListener = new INotifyCommon() {

        @Override
        public void notifyChange(Object data, int resultCode) {
            if (Constants.TASK_SUCCESS == resultCode) {
                // loadSuccess is called only while the progress view is showing.
                if (pgView.isShowing()) {
                    pgView.loadSuccess();
                }

                // Success with null data is handled like an error: a toast, then the retry text.
                if(data == null) {
                    Toast.makeText(mContext, "异常！请求成功但数据为空", Toast.LENGTH_SHORT).show();
                    pgView.loadError();
                    return;
                }

                // Unchecked cast; from here on, searches and the close icon work on this list from
                // the task.
                lstCityList = (List<CityInfoDataStruct>)data;
                // An empty list from a successful request shows the empty-result text instead of
                // the list.
                if(lstCityList.size() != 0) {
                    lvResult.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                    adapter.setData(lstCityList);
                    adapter.notifyDataSetChanged();
                } else {
                    lvResult.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure, data is cast to String and shown only if MathUtils.isStringLegal
                // accepts it; the error state then offers retry.
                String info = (String) data;
                if (MathUtils.isStringLegal(info)) {
                    Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
                }

                if(pgView.isShowing()) {
                    pgView.loadError();
                }
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {

        }
    };

    /** 返回事件 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bBack = false;

        // Back is handled on ACTION_DOWN with the same finish and exit animation as the title back
        // button; all other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            CarApplication.animExitTopToBottom(this);
            bBack = true;
        } else {
            bBack = super.onKeyDown(keyCode, event);
        }

        return bBack;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyword view is looked up again so the soft keyboard is hidden whenever the screen
        // pauses, including when it finishes.
        EditText etKeywordView = (EditText) findViewById(R.id.search_city_keyword_et);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etKeywordView.getWindowToken(), 0);
    }
}
