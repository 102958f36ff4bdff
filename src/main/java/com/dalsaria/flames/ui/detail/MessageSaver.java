/*
 * Acts as presenter for the message detail screen. It loads the locally stored message page and
 * builds a download state for app and market messages. It also forwards app actions to the
 * download repository and records messages as read. Load and save results reach the viewer on the
 * main thread through Schedulers.main. The viewer given to the constructor is kept for the
 * presenter's lifetime and called from each of those results.
 */
package com.dalsaria.flames.ui.detail;

import com.dalsaria.flames.provider.app.model.AppDownloadState;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalsariaMarket;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.message.impl.AppDownloadRepositoryImpl;
import com.dalsaria.flames.provider.message.impl.MessageRepositoryImpl;
import com.dalsaria.flames.provider.message.model.AppMessageItem;
import com.dalsaria.flames.provider.support.rx.observer.NextObserver;
import com.dalsaria.flames.provider.support.rx.observer.ObserverAdapter;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;

import io.reactivex.disposables.Disposable;

/**
 * 消息详情的presenter: 读取本地消息页, 构造消息应用的下载状态, 处理应用操作, 保存已读记录
 */
public class MessageSaver {

    /**
     * Message type strings: "4" takes its download fields from the page's market app, "7" from the
     * message itself.
     */
    private static final String MARKET_TYPE = "4";
    private static final String APP_TYPE = "7";

    private final MessageDetailContract.Viewer viewer;
    private final MessageRepositoryImpl messageRepository = new MessageRepositoryImpl();
    private final AppDownloadRepositoryImpl appDownloadRepository = new AppDownloadRepositoryImpl();

    public MessageSaver(MessageDetailContract.Viewer viewer) {
        this.viewer = viewer;
    }

    public void init() {
        // Only onNext is handled; a load error falls through to ObserverAdapter's logging, and the
        // viewer is not told.
        messageRepository.loadLocalMessages()
                .observeOn(Schedulers.main())
                .subscribe(new NextObserver<ALLMessagePageData>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(ALLMessagePageData allMessagePageData) {
                        viewer.onMessagePageLoaded(allMessagePageData);
                    }
                });
    }

    /**
     * 应用消息为其应用的下载状态, 市场消息为市场应用的下载状态; 其他消息(或没有市场时)没有下载状态
     */
    public AppDownloadState createDownloadState(MessageData message, DalsariaMarket market) {
        // isEquals is used so a null type matches neither constant and ends at the final null.
        if (TextUtil.isEquals(message.getType(), MARKET_TYPE)) {
            if (market == null) {
                return null;
            }
            // Uses the market's own icon; Integer.valueOf throws NumberFormatException when the
            // market appid is null or not numeric.
            return appDownloadRepository.buildAppEntry(Integer.valueOf(market.getAppid()), market.getIcon(),
                    market.getDownurl(), "", market.getSize(), market.getVersion(), market.getBaoming(), market.getVcode());
        }
        if (TextUtil.isEquals(message.getType(), APP_TYPE)) {
            // Uses litpic as the icon, and getAppid("0") turns a missing appid into 0 before
            // parsing: "" gives 0 and "25" gives 25. The fourth argument is an empty string in
            // both branches.
            return appDownloadRepository.buildAppEntry(Integer.valueOf(message.getAppid("0")), message.getLitpic(),
                    message.getDownurl(), "", message.getSize(), message.getVersion(), message.getBaoming(), message.getVcode());
        }
        return null;
    }

    /**
     * 应用操作: 下载, 暂停, 继续, 安装或运行
     */
    public void handleAppAction(AppMessageItem item) {
        // Nothing happens without an item or its download combination.
        if (item == null || item.getAppDownloadComb() == null) {
            return;
        }
        // The resulting state is ignored, and errors are only logged.
        appDownloadRepository.handleAppAction(viewer.getContext(), item.getAppDownloadComb())
                .subscribe(new ObserverAdapter<AppDownloadState>());
    }

    public void saveMessage(final MessageData message) {
        // Set before the write starts, so the flag stays true even when the save fails and the
        // viewer gets false.
        message.setIsSave(true);
        // The history is keyed by the message openid.
        messageRepository.saveMessageHistory(new MessageHistory(message.getOpenid()))
                .observeOn(Schedulers.main())
                .subscribe(new NextObserver<MessageHistory>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(MessageHistory messageHistory) {
                        viewer.onMessageSaveResult(message, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Overrides the default logging so the viewer hears about the failure.
                        viewer.onMessageSaveResult(message, false);
                    }
                });
    }
}
