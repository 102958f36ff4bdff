/*
 * Two-button bar for stepping to the previous and next message, built in code with sizes scaled by
 * ScreenAdapter. Each click goes to the OnSwitchListener given to setListener; clicks made before
 * a listener is set are dropped. beginSwitch and endSwitch disable and re-enable both buttons
 * around a switch, and hideControls hides them.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.flames.R;
import com.dalsaria.gonzalez.ScreenAdapter;

/**
 * 消息详情的上一条/下一条按钮, 按键翻页由页面处理, 按钮只响应点击
 */
public class LastAndNextView extends RelativeLayout {

    public interface OnSwitchListener {
        void onLastClick(View view);

        void onNextClick(View view);
    }

    private TextView lastView;
    private TextView nextView;
    private OnSwitchListener listener;

    public LastAndNextView(Context context) {
        super(context);
        init();
    }

    public LastAndNextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The left button is previous and the right is next; init runs from both constructors.
        lastView = addButton("上一条", ALIGN_PARENT_LEFT);
        nextView = addButton("下一条", ALIGN_PARENT_RIGHT);
        lastView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLastClick(v);
                }
            }
        });
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClick(v);
                }
            }
        });
    }

    private TextView addButton(String text, int align) {
        ScreenAdapter screen = ScreenAdapter.getInstance();
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFFFFFFF);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled value is used as pixels directly.
        button.setTextSize(0, screen.scale(28));
        button.setBackgroundResource(R.drawable.fla_button_bg);
        // Not focusable, so the buttons never take key focus and act on touch clicks only.
        button.setFocusable(false);
        // A scaled 140 by 70 box, centered vertically, with scaled 40 margins on both sides,
        // pinned to the given parent edge.
        LayoutParams params = new LayoutParams(screen.scale(140), screen.scale(70));
        params.addRule(align);
        params.addRule(CENTER_VERTICAL);
        params.leftMargin = screen.scale(40);
        params.rightMargin = screen.scale(40);
        addView(button, params);
        return button;
    }

    public void setListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public void hideControls() {
        // GONE also removes the buttons from layout, not only from sight.
        lastView.setVisibility(GONE);
        nextView.setVisibility(GONE);
    }

    // 切换中不响应点击
    public void beginSwitch() {
        lastView.setEnabled(false);
        nextView.setEnabled(false);
    }

    public void endSwitch() {
        // Must follow every beginSwitch, or both buttons stay disabled.
        lastView.setEnabled(true);
        nextView.setEnabled(true);
    }
}
