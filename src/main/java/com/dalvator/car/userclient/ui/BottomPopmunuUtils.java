/*
 * Shows a full-width popup at the bottom for choosing a photo source. The caller's layout must
 * contain take-photo, pick-photo and cancel text views plus a top container. Take-photo and
 * pick-photo clicks go to the caller's listener. Cancel dismisses the popup, and so does a tap
 * released above the top container.
 */
package com.dalvator.car.userclient.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvator.car.userclient.R;

public class BottomPopmunuUtils extends PopupWindow {
    private View mMenuView;
    private TextView tvTakePhoto;
    private TextView tvPickPhoto;
    private TextView tvCancel;

    /**
     * layoutId must define all four ids used below; a missing one leaves a null view that throws
     * at its first call.
     */
    public BottomPopmunuUtils(Activity context, View.OnClickListener itemsOnClick, int layoutId) {
        super(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMenuView = inflater.inflate(layoutId, null);
        tvTakePhoto =
                (TextView) mMenuView.findViewById(R.id.self_profile_activity_popmenu_tv_takephoto);
        tvPickPhoto =
                (TextView) mMenuView.findViewById(R.id.self_profile_activity_popmenu_tv_pickphoto);
        tvCancel = (TextView) mMenuView.findViewById(R.id.self_profile_activity_popmenu_tv_cancel);

        // 取消按钮
        tvCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }
        });

        // 设置按钮监听
        tvPickPhoto.setOnClickListener(itemsOnClick);
        // One listener serves both items, so it must tell them apart by view id. Nothing here
        // dismisses the popup after such a click.
        tvTakePhoto.setOnClickListener(itemsOnClick);

        setContentView(mMenuView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 0xb0000000 is black at alpha 176 of 255, about 69% opaque, used as the dimmed backdrop.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // The top container's top edge, relative to mMenuView, is where the visible menu
                // begins. If it is at 600 px, a release at y = 300 dismisses and one at y = 700
                // does not.
                int height =
                        mMenuView
                                .findViewById(R.id.self_profile_activity_popmenu_ll_top).getTop();
                int y = (int) event.getY();
                // Only the release of a touch is checked. Returning true consumes every touch on
                // the menu view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }
}
