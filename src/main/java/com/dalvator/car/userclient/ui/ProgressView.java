/*
 * Overlays a loading spinner that can switch to an error or no-data message with tap-to-retry. The
 * attribute constructors inflate ui_loading to fill this layout, wire the views in initView and
 * start the spin. The other methods rely on those views. loadSuccess hides the overlay. The error
 * and no-data methods show it again with the spinner stopped and a message. A tap on the message
 * or a call to reload restarts the spinner and calls the OnLoadProgressListener's onRetry.
 */
package com.dalvator.car.userclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvator.car.userclient.R;

public class ProgressView extends LinearLayout {
    private static final String TAG = "ProgressView";

    private ImageView imgLoadding;
    private LinearLayout relProgressContent;
    private TextView tvError;
    private Animation loadAnim;
    /**
     * Null until initView sets it true. Only loadSuccess sets it false, and the error and no-data
     * methods leave it unchanged.
     */
    private Boolean bShowing;
    private Context mContext;

    private OnLoadProgressListener loadListener;

    public ProgressView(Context context) {
        super(context);
        mContext = context;
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its full-size layout params are set
        // explicitly before it is added.
        relProgressContent = (LinearLayout) inflater.inflate(R.layout.ui_loading, null);
        relProgressContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        initView();

        addView(relProgressContent);
        // Consuming every touch keeps taps from reaching views beneath the visible overlay.
        relProgressContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        startAnim(context);
    }

    public void initView() {
        imgLoadding = (ImageView) relProgressContent.findViewById(R.id.ui_loadding_state_progress);

        tvError = (TextView) relProgressContent.findViewById(R.id.ui_loadding_state_error);
        tvError.setVisibility(View.GONE);
        // A tap on the message calls onRetry first, then hides the message and restarts the
        // spinner with the animation built by startAnim.
        tvError.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadListener != null) {
                    loadListener.onRetry();
                }

                tvError.setVisibility(View.GONE);
                imgLoadding.startAnimation(loadAnim);
                imgLoadding.setVisibility(View.VISIBLE);
            }
        });
        bShowing = true;
        relProgressContent.setVisibility(View.VISIBLE);

        startAnim(mContext);
    }

    private void startAnim(Context context) {
        // A linear interpolator makes the animation run at a constant rate with no easing.
        loadAnim = AnimationUtils.loadAnimation(context, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        loadAnim.setInterpolator(lin);
        imgLoadding.startAnimation(loadAnim);
    }

    /**
     * The only method that hides the whole overlay and clears bShowing.
     */
    public void loadSuccess() {
        imgLoadding.clearAnimation();
        relProgressContent.setVisibility(View.GONE);
        bShowing = false;
    }

    /**
     * The error, no-data and custom-message methods differ only in the text they show. Each makes
     * the overlay visible again in case loadSuccess hid it.
     */
    public void loadError() {
        relProgressContent.setVisibility(View.VISIBLE);
        imgLoadding.clearAnimation();
        imgLoadding.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(R.string.progress_view_error);
    }

    public void setNoData() {
        relProgressContent.setVisibility(View.VISIBLE);
        imgLoadding.clearAnimation();
        imgLoadding.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(R.string.progress_view_nodata);
    }

    public void setErrorInfo(String err) {
        relProgressContent.setVisibility(View.VISIBLE);
        imgLoadding.clearAnimation();
        imgLoadding.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(err);
    }

    /**
     * Unlike the message tap, this calls onRetry after restarting the spinner. It does not make
     * the overlay visible.
     */
    public void reload() {
        tvError.setVisibility(View.GONE);
        imgLoadding.startAnimation(loadAnim);
        imgLoadding.setVisibility(View.VISIBLE);
        if (loadListener != null) {
            loadListener.onRetry();
        }
    }

    public void setNoData(int iResId) {
        relProgressContent.setVisibility(View.VISIBLE);
        imgLoadding.clearAnimation();
        imgLoadding.setVisibility(View.GONE);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(iResId);
    }

    public Boolean isShowing() {
        return bShowing;
    }

    public void setOnLoadProgressListener(OnLoadProgressListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface OnLoadProgressListener {
        void onRetry();
    }
}
