/*
 * Loads the user's past orders (finished, rated or canceled) and shows them in a ListView, or an
 * empty-state text when none come back. A load runs on create, on every resume, on a ProgressView
 * retry and after a comment is committed, and each one starts an OrderListTask with the same
 * status filter. The shared listener rebuilds the adapter only when the hash returned with the
 * list differs from the one last shown. The adapter receives notifyInterface, so rows can also
 * trigger a reload.
 */
package com.dalvator.car.userclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.OrderListAdapter;
import com.dalvator.car.userclient.datastruct.OrderItemDataStruct;
import com.dalvator.car.userclient.datastruct.OrderListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyOrderList;
import com.dalvator.car.userclient.interfaces.INotifyUpdateStatus;
import com.dalvator.car.userclient.task.OrderListTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.ButtonClickUtils;
import com.dalvator.car.userclient.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史订单界面
 * 
 *
 */
public class HistoryOrderActivity extends BaseActivity
{
    private static final String TAG = "HistoryOrderActivity";
    
    private ListView lvHistoryOrder;
    private TextView tvEmpty;
    private ProgressView pgView;
    private OrderListAdapter adapter;
    
    /**
     * A copy owned by this activity and handed to the adapter.
     */
    private List<OrderItemDataStruct> lstOrders;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_order);
        setViewData();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads each time the screen comes back to the front, so status changes made elsewhere
        // appear.
        getOrderList();
    }
    
    private void setViewData()
    {
        lvHistoryOrder = (ListView)findViewById(R.id.activity_history_order_list);
        tvEmpty = (TextView)findViewById(R.id.activity_history_order_empty_tv);
        tvEmpty.setVisibility(View.GONE);
        pgView = (ProgressView)findViewById(R.id.car_progress_pv);
        // Retry reruns the same request, and the listener then updates the progress view.
        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() 
        {
            @Override
            public void onRetry() 
            {
                getOrderList();
            }
        });
        getOrderList();
    }
    
    /**
     * bLoading is set true when a load starts and false after a successful callback; strLastHash
     * holds the hash of the list currently bound to the adapter.
     */
    private boolean bLoading = false;
    private String strLastHash = "";
    private void getOrderList()
    {
        bLoading = true;
        OrderListTask orderListTask = new OrderListTask(orderListListener);
        // The last argument is a pipe-separated set of statuses that limits the result to
        // finished, rated and canceled orders.
        orderListTask.execute(new OrderListRequestParam(0, 100, "FINISHED_BY_STU|FINSHIED_BY_COACH|RATED|CANCELED_BY_COACH|CANCELED_BY_STU"));
    }
    
    /**
     * 获取订单列表监听
     */
    private INotifyOrderList orderListListener = new INotifyOrderList() 
    {

        @Override
        public void notifyChange(Object data, String hash, int resultCode)
        {
            // The error state is shown only while the progress view is visible; a failed load
            // leaves bLoading true.
            if (Constants.TASK_SUCCESS != resultCode)
            {
                if (pgView.isShowing())
                    pgView.loadError();
            }
            else
            {
                if (pgView.isShowing())
                    pgView.loadSuccess();
                if (data != null)
                {
                    List<OrderItemDataStruct> lData = (List<OrderItemDataStruct>)data;
                    // A non-empty list shows the list view and hides the empty text before the
                    // hash check, so visibility is corrected even when nothing is rebuilt.
                    if (lData.size() > 0)
                    {
                        lvHistoryOrder.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                        // An unchanged hash keeps the current adapter and returns before bLoading
                        // is reset.
                        if (hash.equals(strLastHash))
                            return;
                        strLastHash = hash;
                        // A new list and adapter are created for each changed result rather than
                        // updating the old adapter.
                        lstOrders = new ArrayList<OrderItemDataStruct>();
                        lstOrders.addAll(lData);
                        adapter = new OrderListAdapter(HistoryOrderActivity.this, notifyInterface, lstOrders, true);
                        lvHistoryOrder.setAdapter(adapter);
                    }
                    else
                    {
                        // An empty result hides both the list and the progress view and shows the
                        // empty-state text.
                        lvHistoryOrder.setVisibility(View.GONE);
                        pgView.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                }
                bLoading = false;
            }
        }
    };

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK return from the comment request reloads the list; other results are
        // ignored.
        if (Activity.RESULT_OK == resultCode)
        {
            switch (requestCode)
            {
            case Constants.COMMIT_COMMENT_REQUEST:
                notifyInterface.updateStatus();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Given to the adapter and used after a comment; it repeats the same request through
     * orderListListener, so an unchanged hash still skips the rebuild.
     */
    private INotifyUpdateStatus notifyInterface = new INotifyUpdateStatus() 
    {
        @Override
        public void updateStatus()
        {
            OrderListTask orderListTask = new OrderListTask(orderListListener);
            orderListTask.execute(new OrderListRequestParam(0, 100, "FINISHED_BY_STU|FINSHIED_BY_COACH|RATED|CANCELED_BY_COACH|CANCELED_BY_STU"));
        }
    };
    
    public void clickBack(View view)
    {
        // Ignores a rapid second tap so that finish and the exit animation run once.
        if (!ButtonClickUtils.isFastDoubleClick())
        {
            finish();
            CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
        }
    }
}
