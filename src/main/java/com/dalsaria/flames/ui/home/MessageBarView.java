/*
 * Shows the title of the newest unread message beside a "消息中心" item, both sized from design values
 * that the setters store and updateItems rescales. setMessageData picks the first unread list
 * entry. While the view is attached, DownloadMessage events from the EventBus mark matching
 * entries read and trigger a new pick. When nothing unread is left, the message item hides and the
 * MessageReadChangeListener is told. OK clicks the focused item, which opens
 * MessageDetailActivity.
 */
package com.dalsaria.flames.ui.home;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.provider.download.control.message.DownloadMessage;
import com.dalsaria.flames.provider.message.listener.MessageReadChangeListener;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventSubscription;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.dalsaria.gonzalez.ScreenAdapter;

/**
 * 首页消息条: 最新一条未读消息和其旁的消息中心, 左右键在两项间移动, 确定键打开消息详情;
 * 消息读过后换下一条未读, 没有未读时隐藏消息项并通知已读
 */
public class MessageBarView extends RelativeLayout {

    /**
     * Any getIsRead value other than this counts as unread, and onMessageRead writes it to the
     * entries it marks.
     */
    private static final String READ_YES_STATUS = "read_yes";

    private final TextView messageItem;
    private final TextView centerItem;
    /**
     * Background resource ids; 0 means unset, and updateBackgrounds then leaves the current
     * background alone.
     */
    private int messageFocus;
    private int messageNormal;
    private int centerFocus;
    private int centerNormal;
    /**
     * Design units, all 0 until their setters run; ScreenAdapter.scale is applied each time they
     * are used.
     */
    private int messageWidth;
    private int centerWidth;
    private int gonHeight;
    private int itemLeftMargin;
    private int itemRightMargin;
    private int gonMarginRight;
    /**
     * One RelativeLayout rule is given to both items, so they share an anchor and overlap.
     */
    private int gravity = ALIGN_PARENT_LEFT;

    private ALLMessagePageData pageData;
    private MessageData message;
    private MessageReadChangeListener readChangeListener;
    private EventSubscription<DownloadMessage> readSubscriber;

    public MessageBarView(Context context) {
        super(context);
        messageItem = newItem();
        messageItem.setGravity(Gravity.CENTER_VERTICAL);
        messageItem.setVisibility(GONE);
        // newItem adds each item as it is made, so centerItem is the later child and is drawn over
        // the message item where they overlap.
        centerItem = newItem();
        centerItem.setGravity(Gravity.CENTER);
        centerItem.setText("消息中心");
        messageItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open(message);
            }
        });
        centerItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The center item opens the first entry whether or not it was read; a null or
                // empty list does nothing.
                if (pageData != null && !CollectionUtil.isEmpty(pageData.getMessageList())) {
                    open(pageData.getMessageList().get(0));
                }
            }
        });
        updateItems();
    }

    private TextView newItem() {
        final TextView item = new TextView(getContext());
        item.setFocusable(true);
        item.setSingleLine(true);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setTextColor(0xFFFFFFFF);
        item.setTextSize(0, ScreenAdapter.getInstance().scale(30));
        item.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both backgrounds are redrawn on any focus change, since focus passing between
                // the items changes both.
                updateBackgrounds();
            }
        });
        addView(item);
        return item;
    }

    private void updateBackgrounds() {
        int message = messageItem.isFocused() ? messageFocus : messageNormal;
        int center = centerItem.isFocused() ? centerFocus : centerNormal;
        if (message != 0) {
            messageItem.setBackgroundResource(message);
        }
        if (center != 0) {
            centerItem.setBackgroundResource(center);
        }
    }

    // 两项按对齐方式叠放, 消息中心盖在消息项的一端, 标题让出它的宽度
    private void updateItems() {
        ScreenAdapter screen = ScreenAdapter.getInstance();
        LayoutParams messageParams = new LayoutParams(screen.scale(messageWidth), screen.scale(gonHeight));
        messageParams.addRule(gravity);
        messageItem.setLayoutParams(messageParams);
        // The right padding reserves room for the center item plus a margin: with centerWidth 200
        // and itemRightMargin 20, the title text ends scale(220) before the message item's right
        // edge.
        messageItem.setPadding(screen.scale(itemLeftMargin), 0, screen.scale(centerWidth + itemRightMargin), 0);
        LayoutParams centerParams = new LayoutParams(screen.scale(centerWidth), screen.scale(gonHeight));
        centerParams.addRule(gravity);
        centerItem.setLayoutParams(centerParams);
        updateBackgrounds();
    }

    public void setMessageFocus(int resId) {
        messageFocus = resId;
        updateBackgrounds();
    }

    public void setMessageNormal(int resId) {
        messageNormal = resId;
        updateBackgrounds();
    }

    public void setCenterFocus(int resId) {
        centerFocus = resId;
        updateBackgrounds();
    }

    public void setCenterNormal(int resId) {
        centerNormal = resId;
        updateBackgrounds();
    }

    public void setMessageWidth(int width) {
        messageWidth = width;
        updateItems();
    }

    public void setCenterWidth(int width) {
        centerWidth = width;
        updateItems();
    }

    public void setGonHeight(int height) {
        gonHeight = height;
        updateItems();
    }

    public void setItemLeftMargin(int margin) {
        itemLeftMargin = margin;
        updateItems();
    }

    public void setItemRightMargin(int margin) {
        itemRightMargin = margin;
        updateItems();
    }

    /**
     * 两项的对齐规则(RelativeLayout 的规则, 如 ALIGN_PARENT_RIGHT)
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        updateItems();
    }

    public void setGonMarginRight(int margin) {
        gonMarginRight = margin;
        // Without params there is nothing to update yet; the margin is applied on the next
        // setLayoutParams call through the override below.
        if (getLayoutParams() != null) {
            setLayoutParams(getLayoutParams());
        }
    }

    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        // Each MarginLayoutParams passed in, from a parent or a caller, gets the scaled
        // gonMarginRight as its right margin in place of any other; other params pass unchanged.
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).rightMargin = ScreenAdapter.getInstance().scale(gonMarginRight);
        }
        super.setLayoutParams(params);
    }

    public void setMessageReadChangeListener(MessageReadChangeListener listener) {
        readChangeListener = listener;
    }

    public void setMessageData(ALLMessagePageData allMessagePageData) {
        pageData = allMessagePageData;
        showNewestUnread();
    }

    // 列表在前的消息较新
    private void showNewestUnread() {
        MessageData unread = null;
        if (pageData != null && pageData.getMessageList() != null) {
            for (MessageData data : pageData.getMessageList()) {
                if (!TextUtil.isEquals(data.getIsRead(), READ_YES_STATUS)) {
                    unread = data;
                    break;
                }
            }
        }
        if (unread != null) {
            message = unread;
            messageItem.setText(unread.getTitle());
            messageItem.setVisibility(VISIBLE);
        } else if (messageItem.getVisibility() == VISIBLE) {
            // Only a change from visible to hidden notifies, so repeated calls with nothing
            // unread, or a message item that was never shown, report nothing; message still holds
            // the last shown entry, which is passed on with true.
            boolean focused = messageItem.isFocused();
            messageItem.setVisibility(GONE);
            // Focus is read before hiding, because hiding the focused item drops its focus; the
            // center item then takes it.
            if (focused) {
                centerItem.requestFocus();
            }
            if (readChangeListener != null) {
                readChangeListener.onReadChange(true, message);
            }
        }
    }

    private void open(MessageData data) {
        // A message item click before any message was shown passes null and does nothing.
        if (data == null) {
            return;
        }
        if (getContext() instanceof Activity) {
            MessageDetailActivity.startForResult((Activity) getContext(), data);
        } else {
            MessageDetailActivity.start(getContext(), data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && !ok) {
            return super.dispatchKeyEvent(event);
        }
        // These four keys are consumed on both down and up, but only down acts. Left on the
        // message item and right on the center item do nothing, so left and right never move focus
        // out of the bar.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (ok) {
                View focused = findFocus();
                if (focused != null) {
                    // The focused item gets the same click as a touch, so OK runs the click
                    // listeners set in the constructor.
                    focused.performClick();
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && centerItem.isFocused()
                    && messageItem.getVisibility() == VISIBLE) {
                messageItem.requestFocus();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && messageItem.isFocused()) {
                centerItem.requestFocus();
            }
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops a second registration if the view is attached again before a
        // detach; the message id in each event is matched against entry openids.
        if (readSubscriber == null) {
            readSubscriber = EventBus.getInstance().register(DownloadMessage.class);
            readSubscriber
                    .observeOn(Schedulers.eventMain())
                    .subscribe(readSubscriber.new Subscriber<DownloadMessage>(1) {
                        @Override
                        public void onEvent(DownloadMessage downloadMessage) {
                            onMessageRead(downloadMessage.getMessageId());
                        }
                    });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (readSubscriber != null) {
            EventBus.getInstance().unregister(DownloadMessage.class, readSubscriber);
            readSubscriber = null;
        }
    }

    private void onMessageRead(String openid) {
        if (pageData == null || pageData.getMessageList() == null) {
            return;
        }
        // Every entry with a matching openid is marked in place, duplicates included; an unmatched
        // id changes nothing but still reruns the pick.
        for (MessageData data : pageData.getMessageList()) {
            if (TextUtil.isEquals(data.getOpenid(), openid)) {
                data.setIsRead(READ_YES_STATUS);
            }
        }
        showNewestUnread();
    }
}
