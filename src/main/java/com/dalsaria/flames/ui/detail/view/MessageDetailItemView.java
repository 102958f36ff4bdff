/*
 * Builds a detail row in code: a scaled icon, a weighted column with the title and up to three
 * content lines, then an action button and a "查看详情" button that both start hidden. Callers fill
 * the texts and icon through the setters, call showItem to pick which button is visible and
 * focused, and call refreshStatus to relabel the action button from a download state. Both buttons
 * report to one OnItemListener, and clicks made before setListener is called do nothing.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.app.model.AppDownloadState;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.util.ImageLoader;
import com.dalsaria.gonzalez.ScreenAdapter;

/**
 * 消息详情的内容栏: 图标, 标题, 内容, 操作按钮(应用的下载/安装/运行状态)和详情按钮
 */
public class MessageDetailItemView extends LinearLayout {

    public interface OnItemListener {
        void onActionClick();

        void onDetailClick();
    }

    /**
     * These type codes are matched as strings in showItem, and any other type shows neither
     * button.
     */
    private static final String TYPE_MARKET = "4";
    private static final String TYPE_APP = "7";

    private FlaImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView actionView;
    private TextView detailView;
    private OnItemListener listener;

    public MessageDetailItemView(Context context) {
        super(context);
        init();
    }

    public MessageDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, which fixes the child order as icon, text column, action button,
     * detail button; every size goes through ScreenAdapter.scale.
     */
    private void init() {
        ScreenAdapter screen = ScreenAdapter.getInstance();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC000000);
        setPadding(screen.scale(60), screen.scale(30), screen.scale(60), screen.scale(30));

        iconView = new FlaImageView(getContext());
        addView(iconView, new LayoutParams(screen.scale(120), screen.scale(120)));

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives the text column the space left over after the icon and the
        // visible buttons.
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textsParams.leftMargin = screen.scale(30);
        addView(texts, textsParams);
        titleView = newText(36);
        texts.addView(titleView);
        contentView = newText(28);
        contentView.setMaxLines(3);
        texts.addView(contentView);

        actionView = addButton();
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick();
                }
            }
        });
        detailView = addButton();
        detailView.setText("查看详情");
        detailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDetailClick();
                }
            }
        });
    }

    private TextView newText(int size) {
        TextView text = new TextView(getContext());
        text.setTextColor(0xFFFFFFFF);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is the scaled pixel value, not sp.
        text.setTextSize(0, ScreenAdapter.getInstance().scale(size));
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private TextView addButton() {
        ScreenAdapter screen = ScreenAdapter.getInstance();
        TextView button = newText(30);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.fla_button_bg);
        button.setFocusable(true);
        // GONE keeps the button out of the row's width until showItem shows it.
        button.setVisibility(GONE);
        LayoutParams params = new LayoutParams(screen.scale(220), screen.scale(80));
        params.leftMargin = screen.scale(30);
        addView(button, params);
        return button;
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * 应用消息显示操作按钮; 市场消息在市场未安装时显示操作按钮(下载市场), 否则显示详情按钮;
     * 其他消息两者都不显示
     */
    public void showItem(String type, AppDownloadState state) {
        // A null state counts as ready. Example: type "4" with a state whose appStatus is not
        // installed shows only the action button, type "4" with a null state shows only the detail
        // button, and type "7" shows the action button whatever the state.
        boolean marketReady = state == null || state.appStatus == AppDownloadState.AppStatus.installed;
        boolean action = TextUtil.isEquals(type, TYPE_APP)
                || TextUtil.isEquals(type, TYPE_MARKET) && !marketReady;
        boolean detail = TextUtil.isEquals(type, TYPE_MARKET) && marketReady;
        actionView.setVisibility(action ? VISIBLE : GONE);
        detailView.setVisibility(detail ? VISIBLE : GONE);
        // Focus moves to the shown button so remote keys land on it; with neither button shown,
        // focus stays where it was.
        if (action) {
            actionView.requestFocus();
        } else if (detail) {
            detailView.requestFocus();
        }
    }

    public void refreshStatus(String type, AppDownloadState state) {
        // A null state leaves the previous label in place.
        if (state != null) {
            actionView.setText(state.getAppStatusStr());
        }
    }

    public void setIcon(String url) {
        // -1 means no placeholder, so the old icon stays until the new bitmap arrives.
        ImageLoader.getInstance().load(getContext(), url, iconView, -1);
    }

    public void setContentTitle(String title) {
        titleView.setText(title);
    }

    public void setContentTxt(String text) {
        contentView.setText(text);
    }
}
