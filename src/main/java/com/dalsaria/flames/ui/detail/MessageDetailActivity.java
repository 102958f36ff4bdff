/*
 * Shows a set of messages as a paged picture carousel, with a detail panel for the current
 * message's app, its download and install state, and its actions. onCreate creates the presenter,
 * reads the starting message, builds the views and subscribes to download and install events. When
 * page data arrives through onMessagePageLoaded, loadMessages turns each message into one picture
 * URL and one AppMessageItem, in the same order, so a page index is also an item index. Swipes,
 * D-pad keys and the control view move between pages with wrap-around, and bus events update item
 * states and refresh the panel until onDestroy unregisters them.
 */
package com.dalsaria.flames.ui.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.dalsaria.flames.R;
import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.download.control.listener.DownloadEvent;
import com.dalsaria.flames.provider.download.control.event.CarpoEvent;
import com.dalsaria.flames.provider.download.control.event.CarpoEventType;
import com.dalsaria.flames.provider.download.control.message.DownloadMessage;
import com.dalsaria.flames.provider.app.model.AppDownloadState;
import com.dalsaria.flames.provider.app.model.AppStatusType;
import com.dalsaria.flames.provider.message.model.AppMessageItem;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventSubscription;
import com.dalsaria.flames.provider.support.rx.observer.NextObserver;
import com.dalsaria.flames.provider.support.rx.observer.ObserverAdapter;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalsariaMarket;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.ToastUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.ui.util.ImageLoader;
import com.dalsaria.flames.ui.base.BaseActivity;
import com.dalsaria.flames.ui.base.adapter.MessagePagerAdapter;
import com.dalsaria.flames.ui.base.report.DownloadNoticeType;
import com.dalsaria.flames.ui.base.report.DownloadNotifier;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.base.view.FlaViewPager;
import com.dalsaria.flames.ui.detail.view.LastAndNextView;
import com.dalsaria.flames.ui.detail.view.MessageDetailItemView;
import com.dalsaria.gonzalez.ScreenAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息详细页面
 */

public class MessageDetailActivity extends BaseActivity implements MessageDetailContract.Viewer {

    private FlaViewPager viewPager;
    private LastAndNextView controlView;
    MessageDetailItemView itemView;

    MessageSaver presenter;
    private MessagePagerAdapter pagerAdapter;

    /**
     * Index shared by picUrls, pager pages and messageItems; it stays valid only because
     * loadMessages appends one URL and one item per message in the same order.
     */
    private int currentIndex;
    /**
     * One URL per message, appended on the work scheduler in loadMessages; duplicates are kept, so
     * a URL does not identify a single page.
     */
    private List<String> picUrls = new ArrayList<>();

    MessageData currentMessage;
    private List<AppMessageItem> messageItems = new ArrayList<>();
    /**
     * Package name to item, read by install events; type "4" items are stored under the market's
     * package when a market is present.
     */
    Map<String, AppMessageItem> messageItemsByPackage = new HashMap<>();

    /**
     * Set from the loaded page data and may be null; every type "4" match against the market
     * package checks it first.
     */
    private DalsariaMarket market;
    EventSubscription<CarpoEvent> installSubscriber;
    private EventSubscription<DownloadEvent> downloadSubscriber;

    /**
     * The message travels as a Serializable extra under "message", which readIntentMessage reads
     * back.
     */
    public static void start(Context context, MessageData messageData) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("message", messageData);
        context.startActivity(intent);
    }

    /**
     * Uses request code 5; the back key sets result code 6 before the activity closes.
     */
    public static void startForResult(Activity activity, MessageData messageData) {
        Intent intent = new Intent(activity, MessageDetailActivity.class);
        intent.putExtra("message", messageData);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preloadDomain();
        presenter = new MessageSaver(this);
        setContentView(R.layout.fla_activity_message_detail);
        readIntentMessage();
        initViews();
        subscribeDownloadEvents();
    }

    /**
     * Runs DownloadNotifier.preloadHost on the RxJava io thread; the observer ignores every
     * signal, and an IOException thrown in doOnNext is routed by RxJava to the observer's onError.
     */
    private void preloadDomain() {
        Observable.just("").doOnNext(new Consumer<String>() {
            @Override
            public void accept(String domain) throws IOException {
                DownloadNotifier.preloadHost("app.store.example");

            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(Schedulers.main())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    private void readIntentMessage() {
        // Only the starting message; setupPager looks for its picture to pick the first page and
        // checks it for null.
        currentMessage = (MessageData) getIntent().getSerializableExtra("message");
        presenter.init();
    }

    /**
     * Builds the page model off the main thread: the list is flattened, each picture URL is
     * appended, each message gets a download state from the presenter and the current market, and
     * each item is indexed by package. toList gathers the items so setupPager runs once on the
     * main scheduler. For messages [A, B, C], picUrls becomes [a, b, c] and messageItems [A', B',
     * C'].
     */
    private void loadMessages(List<MessageData> messageDatas) {
        Observable.just(messageDatas)
                .observeOn(Schedulers.work())
                .flatMap(new Function<Object, Observable<MessageData>>() {
                    @Override
                    public Observable<MessageData> apply(Object o) {
                        return toMessageObservable(o);
                    }

                    public Observable<MessageData> toMessageObservable(Object o) {
                        // The single emitted object is the list passed to Observable.just, so it
                        // is cast back to iterate its messages.
                        return Observable.fromIterable((List<MessageData>) o);
                    }

                }).doOnNext(new Consumer<MessageData>() {
            @Override
            public void accept(MessageData messageData) {
                picUrls.add(messageData.getPic());
            }
        }).map(new Function<MessageData, AppMessageItem>() {
            @Override
            public AppMessageItem apply(MessageData messageData) {
                // The market must already be set here, which onMessagePageLoaded does before
                // calling this method.
                AppDownloadState appDownloadState = presenter.createDownloadState(messageData, market);
                return new AppMessageItem(messageData, appDownloadState);
            }
        }).doOnNext(new Consumer<AppMessageItem>() {

            @Override
            public void accept(AppMessageItem appMessageItem) {

                if (messageItemsByPackage == null) {
                    messageItemsByPackage = new HashMap<>();
                }

                // Type "4" messages are keyed by the market's package, not their own. Install
                // events for the market package then reach them. A later item with the same key
                // replaces the earlier one. Without a market in the page they are keyed as the others.
                if (TextUtil.isEquals("4", appMessageItem.getMessageData().getType()) && market != null) {
                    messageItemsByPackage.put(market.getBaoming(), appMessageItem);
                } else {
                    messageItemsByPackage.put(appMessageItem.getMessageData().getBaoming(), appMessageItem);
                }

            }
        }).toList().toObservable().observeOn(Schedulers.main()).subscribe(new NextObserver<List<AppMessageItem>>() {

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(List<AppMessageItem> appMessageItems) {

                // Replaced only after all items are built, so event handlers never see a
                // half-filled list.
                messageItems = appMessageItems;

                setupPager();
            }
        });


    }

    private void initViews() {

        // Page changes report back through onPageSelected, which calls showMessage for that index.
        viewPager = findViewById(R.id.fla_activity_message_detail_view_pager);
        itemView = findViewById(R.id.fla_activity_message_detail_item_view);
        // The item and control views call back into this activity through the Viewer callbacks
        // such as onActionClick and onLastClick.
        itemView.setListener(this);
        controlView = findViewById(R.id.fla_activity_message_detail_control_view);
        controlView.setListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showMessage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pagerAdapter = new MessagePagerAdapter();
        viewPager.setPagerAdapter(pagerAdapter);
    }

    private void subscribeDownloadEvents() {

        // The null check stops a second registration if this method runs again while a
        // subscription is held.
        if (downloadSubscriber == null) {
            downloadSubscriber = EventBus.getInstance().register(DownloadEvent.class);
            downloadSubscriber
                    .observeOn(Schedulers.eventWork())
                    .doOnNext(new Consumer<DownloadEvent>() {

                        @Override
                        public void accept(DownloadEvent downloadEvent) {
                            // Runs on the event work scheduler and attaches the new entry to the
                            // state of every matching item before the main-thread handler reads
                            // it; the returned item is not used.
                            findItemByEntry(downloadEvent.getApkEntity());
                        }
                    })
                    .observeOn(Schedulers.eventMain())
                    .subscribe(downloadSubscriber.new Subscriber<DownloadEvent>(1) {
                        @Override
                        public void onEvent(DownloadEvent downloadEvent) {
                            DownloadEntry downloadEntry = downloadEvent.getApkEntity();
                            // Attaches the entry again and returns the last matching item, or null
                            // when no message uses this package.
                            AppMessageItem appItem = findItemByDownload(downloadEntry);

                            switch (downloadEvent.getType()) {
                                case DownloadEvent.EVENT_TYPE_UPDATE:
                                    onDownloadUpdated(downloadEvent, appItem);
                                    // An update whose entry is already completed is also handled
                                    // as a finished download, so the app action does not wait for
                                    // a separate complete event.
                                    if (downloadEntry.status == DownloadStatus.completed) {
                                        onDownloadFinished(downloadEntry);
                                    }
                                    break;
                                case DownloadEvent.EVENT_TYPE_COMPLETE:
                                    onDownloadFinished(downloadEntry);
                                    break;
                                case DownloadEvent.EVENT_TYPE_START:
                                    // The start notice is sent only for an app of a message and while
                                    // progress is below 1. A start event for an entry already at 1 sends nothing.
                                    if (appItem != null && downloadEntry.progress < 1d) {
                                        DownloadNotifier.getInstance().notifyMessage(appItem.getMessageData().getType(),
                                                appItem.getMessageData().getOpenid(),
                                                appItem.getAppDownloadComb().getAppEntity().id,
                                                DownloadNoticeType.DOWNLOAD); //通知下载开始
                                    }
                                    break;
                            }
                        }
                    });
        }


        // Install results are matched by package name only, through messageItemsByPackage.
        if (installSubscriber == null) {
            installSubscriber = EventBus.getInstance().register(CarpoEvent.class);
            installSubscriber
                    .observeOn(Schedulers.eventWork())
                    .observeOn(Schedulers.eventMain())
                    .subscribe(installSubscriber.new Subscriber<CarpoEvent>(1) {
                        @Override
                        public void onEvent(CarpoEvent carpoEvent) {
                            // A package with no message, or a type "4" message while market is
                            // null, finds nothing, and the event is dropped.
                            AppMessageItem appMessageItem = messageItemsByPackage.get(carpoEvent.getPackageName());

                            if (appMessageItem != null) {

                                AppDownloadState appDownloadState = appMessageItem.getAppDownloadComb();
                                // Only install and update events change the state; other event
                                // types skip to the refresh checks below with the state unchanged.
                                if (carpoEvent.getCarpoEventType() == CarpoEventType.INSTALL || carpoEvent.getCarpoEventType() == CarpoEventType.UPDATE) {
                                    switch (carpoEvent.getCarpoEventResultType()) {

                                        case WAITING:
                                            appDownloadState.setInstallWaiting(true);
                                            appDownloadState.setEmAppStatusType(AppStatusType.INSTALL_WAITING);
                                            break;
                                        case START:
                                            appDownloadState.setInstalling(true);
                                            appDownloadState.setEmAppStatusType(AppStatusType.INSTALLING);
                                            break;
                                        case CANCEL:
                                            appDownloadState.setInstalling(false);
                                            // A cancelled install falls back to the downloaded
                                            // state so the panel offers the install again.
                                            appDownloadState.setEmAppStatusType(AppStatusType.DOWNLOAD_COMPLETED);
                                            break;
                                        case FAILURE:
                                            appDownloadState.setInstalling(false);
                                            appDownloadState.setEmAppStatusType(AppStatusType.DOWNLOAD_COMPLETED);
                                            DownloadNotifier.getInstance().notifyApp(appDownloadState.getAppEntity(), "install failed", "install failed", DownloadNoticeType.DOWN_INSTALL_FAILED);
                                            break;
                                        case SUCCESS:
                                            // 安装完成
                                            appDownloadState.setEmAppStatusType(AppStatusType.INSTALLED_RUN);
                                            appDownloadState.appStatus = AppDownloadState.AppStatus.installed;

                                            //通知 安装
                                            if (TextUtil.isEquals(appMessageItem.getMessageData().getType(), "7")) {
                                                //安装存储.
                                                presenter.saveMessage(appMessageItem.getMessageData());
                                                appMessageItem.getMessageData().setIsRead("read_yes");

                                            }
                                            DownloadNotifier.getInstance().notifyMessage(appMessageItem.getMessageData().getType(), appMessageItem.getMessageData().getOpenid(), appMessageItem.getAppDownloadComb().getAppEntity().id, DownloadNoticeType.INSTALL);

                                            //下载结束 安装完毕删除缓存
                                            DownloadManager.getInstance().delete(appMessageItem.getAppDownloadComb().getAppEntity());

                                            DownloadNotifier.getInstance().notifyApp(appDownloadState.getAppEntity(), "install success", "install success", DownloadNoticeType.DOWN_INSTALL_SUCCEED);
                                            break;
                                    }
                                }
                                // Refreshes only when the event is for the message currently
                                // shown, not for an item on another page.
                                if (TextUtil.isEquals(carpoEvent.getPackageName(), currentMessage.getBaoming())) {
                                    itemView.refreshStatus(appMessageItem.getMessageData().getType(), appMessageItem.getAppDownloadComb());
                                }
                                // For a type "4" current message the market package event also
                                // re-runs showItem before the refresh.
                                if (isMarketPackage(carpoEvent.getPackageName(), currentMessage)) {
                                    itemView.showItem(appMessageItem.getMessageData().getType(), appMessageItem.getAppDownloadComb());
                                    itemView.refreshStatus(appMessageItem.getMessageData().getType(), appMessageItem.getAppDownloadComb());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * For a current message that is not type "4", refreshes when the entry's package is the
     * message's own package; for a type "4" message, only when a market is present and the entry
     * is for the market package. Example: current type "4", market package m, an entry for m
     * refreshes, an entry for any other package does not. The state shown is the one of
     * appMessageItem, the item matched from the event.
     */
    private void onDownloadUpdated(DownloadEvent downloadEvent, AppMessageItem appMessageItem) {
        DownloadEntry downloadEntry = downloadEvent.getApkEntity();
        if (appMessageItem != null && ((TextUtil.isEquals(downloadEntry.packName, currentMessage.getBaoming()) || TextUtil.isEquals(currentMessage.getType(), "4")))
                && (!TextUtil.isEquals(currentMessage.getType(), "4") || market != null && TextUtil.isEquals(downloadEntry.packName, market.getBaoming()))) {
            //更新Item
            itemView.refreshStatus(currentMessage.getType(), appMessageItem.getAppDownloadComb());
        }
    }

    /**
     * Checks every item without stopping, so all matches get the entry attached and the last match
     * is returned; null when messageItems holds no match.
     */
    private AppMessageItem findItemByEntry(DownloadEntry apkEntity) {
        AppMessageItem item = null;
        for (AppMessageItem appMessageItem : messageItems) {
            if (TextUtil.isEquals(appMessageItem.getMessageData().getBaoming(), apkEntity.packName)) {
                appMessageItem.getAppDownloadComb().setAppEntity(apkEntity);
                item = appMessageItem;
            }
            if (TextUtil.isEquals(appMessageItem.getMessageData().getType(), "4") && market != null &&
                    TextUtil.isEquals(apkEntity.packName, market.getBaoming())
            ) {
                appMessageItem.getAppDownloadComb().setAppEntity(apkEntity);
                item = appMessageItem;
            }
        }
        return item;
    }

    /**
     * Same matching and attaching as findItemByEntry, run on the main scheduler for the event
     * handler and for onDownloadFinished.
     */
    private AppMessageItem findItemByDownload(DownloadEntry downloadEntry) {
        AppMessageItem item = null;
        for (AppMessageItem appMessageItem : messageItems) {
            if (TextUtil.isEquals(appMessageItem.getMessageData().getBaoming(), downloadEntry.packName)) {
                appMessageItem.getAppDownloadComb().setAppEntity(downloadEntry);
                item = appMessageItem;
            }
            if (TextUtil.isEquals(appMessageItem.getMessageData().getType(), "4") && market != null &&
                    TextUtil.isEquals(downloadEntry.packName, market.getBaoming())
            ) {
                appMessageItem.getAppDownloadComb().setAppEntity(downloadEntry);
                item = appMessageItem;
            }
        }
        return item;
    }

    /**
     * True only for a type "4" message, a loaded market and the market's own package.
     */
    private boolean isMarketPackage(String packageName, MessageData messageData) {
        return TextUtil.isEquals(messageData.getType(), "4") && market != null
                && TextUtil.isEquals(packageName, market.getBaoming());
    }

    final void onDownloadFinished(DownloadEntry downloadEntry) {
        // Entries without a file path are ignored; otherwise the matched item, which can be null,
        // goes to presenter.handleAppAction.
        if (!TextUtil.isEmpty(downloadEntry.filePath)) {
            presenter.handleAppAction(findItemByDownload(downloadEntry));
        }
    }

    private void setupPager() {

        // With zero or one picture there is nothing to switch to, so the previous and next
        // controls are hidden.
        if (null != picUrls && picUrls.size() <= 1) {
            controlView.hideControls();
        }
        showPics(picUrls);

        //首先根据当前消息所携带的picUrl定位到相应页码上
        if (!CollectionUtil.isEmpty(picUrls)) {
            for (String mPic : picUrls) {
                if (currentMessage != null && TextUtil.isEquals(mPic, currentMessage.getPic())) {
                    currentIndex = picUrls.indexOf(mPic);
                }
            }
        }

        selectPage(currentIndex, false);
        //当第0页时不会调用onPageSelected,所以需要手动设置消息
        if (currentIndex == 0) {
            showMessage(currentIndex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showPics(final List<String> picUrls) {
        if (picUrls != null) {
            for (final String picUrl : picUrls) {
                RelativeLayout container = new RelativeLayout(this);
                FlaImageView imageView = new FlaImageView(MessageDetailActivity.this);
                container.addView(imageView);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().load(this, picUrl, imageView, -1);
                pagerAdapter.addView(container);
                container.setOnTouchListener(new View.OnTouchListener() {
                    // Positions are kept per page listener, between its own down and up events.
                    float downX = 0f;
                    float upX = 0f;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                upX = event.getX();
                                // 向右滑动切换至上一个item
                                if (upX - downX > 0 && Math.abs(upX - downX) > ScreenAdapter.getInstance().scale(30)) {
                                    // A swipe past the threshold with a single picture does
                                    // nothing; it is not treated as a tap.
                                    if (MessageDetailActivity.this.picUrls != null && MessageDetailActivity.this.picUrls.size() > 1) {
                                        showPrevious();
                                    }
                                }
                                // 向左滑动切换至下一个Item
                                else if (upX - downX < 0 && Math.abs(upX - downX) > ScreenAdapter.getInstance().scale(30)) {
                                    if (MessageDetailActivity.this.picUrls != null && MessageDetailActivity.this.picUrls.size() > 1) {
                                        showNext();
                                    }
                                } else {
                                    //此处为无滑动，判定为点击事件
                                    jumpToDetail();
                                }
                                break;
                        }
                        // Returning true consumes every touch on the page, so the pager's own
                        // dragging does not act on it.
                        return true;
                    }
                });
            }
            pagerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows the message at a page index: fills the panel, sends the show notice and saves the
     * message when needed; position must be a valid index into messageItems.
     */
    private void showMessage(int position) {

        currentMessage = messageItems.get(position).getMessageData();
        itemView.showItem(currentMessage.getType(), messageItems.get(position).getAppDownloadComb());
        itemView.setIcon(currentMessage.getLitpic());
        itemView.setContentTitle(currentMessage.getTitle());
        itemView.setContentTxt(currentMessage.getDetails());
        itemView.refreshStatus(currentMessage.getType(), messageItems.get(position).getAppDownloadComb());

        DownloadNotifier.getInstance().notifyMessage(currentMessage.getType(), currentMessage.getOpenid(),
                currentMessage.getAppid(""), DownloadNoticeType.SHOW); //通知显示
        // Saves each unsaved message once shown, except a type "7" message whose app is not
        // installed yet; that one is saved by the install success handler instead.
        if (!currentMessage.getIsSave() &&
                (!TextUtil.isEquals(currentMessage.getType(), "7")
                        || AppStatusUtil.isAppInstalled(currentMessage.getBaoming()))) {
            presenter.saveMessage(currentMessage);
            // Marked read locally at once; onMessageSaveResult marks it again when the save
            // reports read.
            currentMessage.setIsRead("read_yes");
        }

    }

    /**
     * Wraps to the first page at the end. Example: 3 pages and currentIndex 2 give 0.
     */
    public void showNext() {
        if (pagerAdapter.getCount() > 0) {
            if (currentIndex + 1 < pagerAdapter.getCount()) {
                currentIndex++;
                selectPageAnimated(currentIndex);
            } else {
                currentIndex = 0;
                selectPageAnimated(currentIndex);
            }
        }
    }

    /**
     * Wraps to the last page at the start. Example: 3 pages and currentIndex 0 give 2.
     */
    public void showPrevious() {
        if (pagerAdapter.getCount() > 0) {
            if (currentIndex > 0) {
                currentIndex--;
                selectPageAnimated(currentIndex);
            } else {
                currentIndex = pagerAdapter.getCount() - 1;
                selectPageAnimated(currentIndex);
            }
        }
    }


    /**
     * currentIndex and currentMessage are set before setCurrentItem, so onPageSelected and
     * showMessage read the same index. beginSwitch runs only with more than one picture, endSwitch
     * always.
     */
    public void selectPage(int index, boolean animate) {
        if (null != picUrls && picUrls.size() > 1) {
            controlView.beginSwitch();
        }
        currentIndex = index;
        currentMessage = messageItems.get(currentIndex).getMessageData();
        viewPager.setCurrentItem(currentIndex, animate);
        controlView.endSwitch();
    }

    public void selectPageAnimated(int index) {
        selectPage(index, true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /**
         *
         * KEYCODE_BACK=4  回退键
         * KEYCODE_DPAD_UP = 向上键 KEYCODE_DPAD_DOWN = 向下键
         * KEYCODE_DPAD_LEFT = 向左键 KEYCODE_DPAD_RIGHT = 向右键
         * KEYCODE_DPAD_CENTER = 中心键
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before super handles the key and closes the activity; every key,
            // handled here or not, still reaches super.
            setResult(6);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left and right keys act only with more than one picture.
            if (picUrls != null && picUrls.size() > 1) {
                showPrevious();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (picUrls != null && picUrls.size() > 1) {
                showNext();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            jumpToDetail();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLastClick(View view) {
        showPrevious();
    }

    @Override
    public void onNextClick(View view) {
        showNext();
    }

    @Override
    public void onActionClick() {

        // Acts on the item at currentIndex, which selectPage keeps matched to the page shown.
        presenter.handleAppAction(messageItems.get(currentIndex));
    }


    @Override
    public void onDetailClick() {

        jumpToDetail();
    }

    /**
     * Only type "4" messages lead anywhere; any other type, or a type "4" message without a type
     * id, does nothing.
     */
    private void jumpToDetail() {
        if (null == currentMessage) {
            return;
        }
        /**
         * 如果是市场更新的相关消息。
         */
        if (TextUtil.isEquals("4", currentMessage.getType())) {
            if (!TextUtil.isEmpty(currentMessage.getTypeId())) {
                // The intent targets the market's package, so a missing market or empty package
                // shows an error toast instead.
                if (null != market && !TextUtil.isEmpty(market.getBaoming()) ) {
                    DownloadNotifier.getInstance().notifyMessage(currentMessage.getType(), currentMessage.getOpenid(),
                            currentMessage.getAppid(""), DownloadNoticeType.JUMP_DETAIL);
                    Intent marketIntent = new Intent();
                    // The detail URL is the fixed prefix followed by the message's type id.
                    String detailUrl = "https://detail.example/" + currentMessage.getTypeId();
                    marketIntent.setAction("com.dangbeimarket.action.act.detail");
                    marketIntent.putExtra("detail_url", detailUrl);
                    marketIntent.setPackage(market.getBaoming());
                    // FLAG_ACTIVITY_SINGLE_TOP lets an instance already on top of its task receive
                    // the intent instead of a new one.
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(marketIntent);
                } else {
                    ToastUtil.toast(MessageDetailActivity.this, "跳转消息有误");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both subscriptions are released so bus events stop reaching the finished activity.
        if (null != downloadSubscriber) {
            EventBus.getInstance().unregister(DownloadEvent.class, downloadSubscriber);
        }
        if (null != installSubscriber) {
            EventBus.getInstance().unregister(CarpoEvent.class, installSubscriber);
        }

    }

    @Override
    public void onMessageSaveResult(MessageData data, boolean read) {
        if (read) {
            data.setIsRead("read_yes");
            EventBus.getInstance().post(new DownloadMessage(data.getOpenid()));
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity itself as the context the presenter uses.
        return this;
    }

    @Override
    public void onMessagePageLoaded(ALLMessagePageData allMessagePageData) {
        market = allMessagePageData.getDalsariaMarket();
        loadMessages(allMessagePageData.getMessageList());
    }
}
