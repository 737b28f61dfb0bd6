/*
 * Lays out strings as tag chips that wrap into rows. Each row is a horizontal LinearLayout added
 * to this view. setData stores the list and waits for the first pre-draw to record the view's
 * width and build the rows. updateData rebuilds at once with the width already recorded. Each chip
 * reads the background, text color, deletable flag and click listener when it is created, so
 * changes apply at the next rebuild. If the last string fails MathUtils.isStringLegal, that chip
 * gets a fixed background and no close icon.
 */
package com.dalvator.car.userclient.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TagsLinearLayoutView extends LinearLayout {
    private List<String> lData = new ArrayList<String>();

    private Context mContext;

    /**
     * Stays 0 until the first pre-draw. A rebuild before then fits nothing, so each tag starts a
     * new row.
     */
    private int iWidth = 0;

    /**
     * Once true it never resets, so only the first pre-draw records the width.
     */
    private Boolean bHasMeasured = false;

    private Boolean bDeletable = false;

    private int iTextColor = 0;

    private int iBackgroundRes;

    private android.view.View.OnClickListener itemClickListener = null;

    /**
     * constructor
     *
     * @param context
     */
    public TagsLinearLayoutView(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * constructor
     *
     * @param context
     * @param attr
     */
    public TagsLinearLayoutView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
    }

    /**
     * set the item click listener
     *
     * @param listener
     *            the listener
     */
    public void setItemClickListener(OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * set true if the item is deletable, default is not deletable
     *
     * @param bDeletable
     */
    public void setDeletable(Boolean bDeletable) {
        this.bDeletable = bDeletable;
    }

    /**
     * set data
     *
     * @param data
     *            the list to display
     */
    public void setData(List<String> data) {
        // The list is kept by reference, and getDataList returns that same object.
        this.lData = data;
        initView();
    }

    private void initView() {
        ViewTreeObserver vto = getViewTreeObserver();

        // update the viewer
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Lays out once, on the first pre-draw, when the width is known. Later setData
                // calls add listeners that find bHasMeasured already true, so only updateData
                // re-lays out. Each listener runs once and removes itself.
                getViewTreeObserver().removeOnPreDrawListener(this);
                if (!bHasMeasured) {
                    iWidth = getWidth();
                    updateTagsContent();

                    bHasMeasured = true;
                }

                // Returning true lets the frame draw.
                return true;
            }
        });
    }

    /**
     * update the tag content
     */
    private void updateTagsContent() {
        // Each rebuild discards every row and recreates all chips from lData.
        this.removeAllViews();
        if (null != lData) {
            int iAddWidth = 0;
            LinearLayout linearItem = this.newLayout();
            this.addView(linearItem);

            for (int i = 0; i < lData.size(); i++) {
                View view = newTagItem(i, lData.get(i));
                // A spec of 0 is UNSPECIFIED, so the chip reports its natural width.
                view.measure(0, 0);
                int iItemWidth = view.getMeasuredWidth();
                // Each chip costs its width plus 10 px. With width 500 and chips 200, 200 and 100,
                // the totals are 210 and 420, then 530 is not below 500, so the third chip starts
                // a new row at 110. A first chip that does not fit leaves the row made before the
                // loop empty.
                if (iAddWidth + iItemWidth + 10 < iWidth) {
                    linearItem.addView(view);
                    iAddWidth = iAddWidth + iItemWidth + 10;
                } else {
                    linearItem = this.newLayout();
                    this.addView(linearItem);
                    linearItem.addView(view);
                    iAddWidth = iItemWidth + 10;
                }
            }
        }
    }

    private View newTagItem(int iIndex, String strContent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.car_comment_item, null, false);
        TextView tvName = (TextView) view.findViewById(R.id.car_comment_item_tv);
        ImageView imgClose = (ImageView) view.findViewById(R.id.car_comment_item_close_img);

        int maxIndex = lData.size() - 1;

        // The else branch applies only to the last item, and only when its string fails
        // isStringLegal.
        if (MathUtils.isStringLegal(lData.get(iIndex)) || iIndex != maxIndex) {
            if (0 != iBackgroundRes) {
                view.setBackgroundResource(iBackgroundRes);
            }
            if (!bDeletable) {
                imgClose.setVisibility(GONE);
            } else {
                imgClose.setVisibility(VISIBLE);
            }
        } else {
            view.setBackgroundResource(R.drawable.car_comment_round_corner_bg1);
            imgClose.setVisibility(GONE);
        }

        if (null != this.itemClickListener) {
            view.setOnClickListener(itemClickListener);
        }
        // Stores the list index so the shared click listener can find which string was tapped.
        view.setTag(R.id.comment_tag_index, iIndex);

        tvName.setText(strContent);

        // 0 means no color was set, so color value 0 cannot be applied.
        if (0 != iTextColor) {
            tvName.setTextColor(iTextColor);
        }

        LinearLayout.LayoutParams lPram = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins in pixels: left 5, top 10, right 10, bottom 5.
        lPram.setMargins(5, 10, 10, 5);
        view.setLayoutParams(lPram);

        return view;
    }

    /**
     * update the content
     */
    public void updateData(List<String> lData) {
        // Uses the stored width without measuring again. Before the first pre-draw it is still 0.
        this.lData = lData;
        updateTagsContent();
    }

    /**
     * create new layout
     *
     * @return
     */
    private LinearLayout newLayout() {
        LinearLayout linearItem = new LinearLayout(mContext);
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearItem.setOrientation(LinearLayout.HORIZONTAL);
        linearItem.setLayoutParams(param);
        return linearItem;
    }

    /**
     * get data list
     *
     * @return
     */
    public List<String> getDataList() {
        return lData;
    }

    /**
     * set item background
     *
     * @param resId
     *            back
     */
    public void setItemBackground(int resId) {
        // Read in newTagItem, so this takes effect only at the next setData or updateData layout.
        iBackgroundRes = resId;
    }

    /**
     * set text color
     *
     * @param color
     *            the text color
     */
    public void setTextColor(int color) {
        iTextColor = color;
    }
}
