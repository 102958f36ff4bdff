/*
 * Drives MessageDetailActivity over the four-message page that SdkHost's init fetches, in this
 * order: m1001 plain, m1002 and m1003 app messages, and m1004 the market message. Each test builds
 * an SdkHost, opens the activity with one message as its extra, presses keys or swipes, and reads
 * the page back as the texts of itemView. Download progress arrives through EntryNotifier or bus
 * events, and installs through package broadcasts. The msgtj reports and the saved history are
 * checked afterwards. Much of this runs off the test thread, so checks wait through host.await.
 */
package com.dalsaria.flames.ui.detail;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalsaria.flames.SdkHost;
import com.dalsaria.flames.phrike.core.EntryNotifier;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.download.control.event.CarpoEvent;
import com.dalsaria.flames.provider.download.control.event.CarpoEventResultType;
import com.dalsaria.flames.provider.download.control.event.CarpoEventType;
import com.dalsaria.flames.provider.download.control.listener.DownloadEvent;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.StubServer;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message detail page, opened on a message of the page that the SDK's init fetched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class MessageDetailActivityTest {

    /**
     * Every activity that is built is kept here so tearDown can end its lifecycle.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private SdkHost host;

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) {
            // Takes each activity through pause, stop and destroy, so none is left running after
            // its test.
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void pagesWrapAroundByKeysAndSwipesReportEachShowAndSaveTheShownMessages() throws Exception {
        host = new SdkHost();
        // init returns the page it fetched, and the list order is the paging order.
        ALLMessagePageData page = host.init();
        MessageDetailActivity activity = open(page.getMessageList().get(0));

        assertEquals("[周末影院, 本周新片已上线, 快来看看吧。]", shown(activity));
        // From m1001, right gives m1002. Two lefts go to m1001 and then wrap to the last message,
        // m1004. Right from m1004 wraps back to m1001.
        host.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("[推荐应用: 影视一, 海量高清影视, 一键下载安装。, 下载]", shown(activity));
        host.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        host.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("[市场更新, 到应用市场查看详情。, 下载]", shown(activity));
        host.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("[周末影院, 本周新片已上线, 快来看看吧。]", shown(activity));
        // A drag from x 1400 to 600 acts like the right key; 600 to 1400 acts like the left key.
        swipe(activity, 1400, 600);
        assertEquals("[推荐应用: 影视一, 海量高清影视, 一键下载安装。, 下载]", shown(activity));
        swipe(activity, 600, 1400);
        assertEquals("[周末影院, 本周新片已上线, 快来看看吧。]", shown(activity));

        // SHOW (2) for every page shown, repeats included; the icon fetched; plain and market messages saved
        host.await(() -> reports("2").size() == 7);
        // Counting shows: m1001 at open, after the first left, after the wrap back and after the
        // second swipe makes four; m1002 twice; m1004 once; seven in all.
        assertEquals("[m1001, m1001, m1001, m1001, m1002, m1002, m1004]", reports("2").toString());
        assertTrue(StubServer.requests.contains("pic.message.example/pic/icon.png"));
        // m1002, an app message, was shown but is not saved.
        assertEquals("[m1001, m1004]", SdkHost.history());

        host.key(activity, KeyEvent.KEYCODE_BACK);
        // Back finishes the page with result code 6.
        assertEquals(6, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appMessageDownloadsThroughPhrikeInstallsAndThenLaunches() throws Exception {
        host = new SdkHost();
        ALLMessagePageData page = host.init();
        // Index 2 is m1003, whose app is com.flames.movie.two.
        MessageDetailActivity activity = open(page.getMessageList().get(2));

        // phrike reports progress of m1003's app: its status text follows
        DownloadEntry two = new DownloadEntry("2002", "", "com.flames.movie.two", "2.1", 260000,
                "http://files.applist.example/apk/video2.apk", "", "", "", "", "21");
        two.status = DownloadStatus.downloading;
        two.progress = 45.5;
        // The entry's package matches m1003, so its label turns to 45.50% even though this test
        // never started the download.
        EntryNotifier.getInstance().notifyEntry(two);
        host.await(() -> shown(activity).contains("45.50%"));

        host.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("[推荐应用: 影视一, 海量高清影视, 一键下载安装。, 下载]", shown(activity));
        // Center on m1002 downloads its apk through phrike, and once it is done an ACTION_VIEW
        // with the apk mime type is started.
        host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // A one-slot array lets the lambda store the intent it found.
        Intent[] install = new Intent[1];
        host.await(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file behind the install intent holds the full 300000 bytes, so the download had
        // finished before install was requested.
        assertEquals(300000, new File(install[0].getData().getPath()).length());
        host.await(() -> shown(activity).equals("[推荐应用: 影视一, 海量高清影视, 一键下载安装。, 正在安装]"));
        host.await(() -> reports("1").contains("m1002"));

        // Android installs it: shown as installed, the app message saved, the download removed
        FlamesHost.install(host.app, "com.flames.movie.one", 1, true);
        // The ADDED broadcast makes the page drop entry 2001 from DownloadDb, show the run label
        // and save m1002 to the history.
        host.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.flames.movie.one");
        host.await(() -> DownloadDb.getInstance().findById("2001") == null);
        host.await(() -> shown(activity).equals("[推荐应用: 影视一, 海量高清影视, 一键下载安装。, 运行]")
                && SdkHost.history().equals("[m1002]"));

        while (shadowOf(host.app).getNextStartedActivity() != null) ;
        // The empty loop above drains earlier started activities, so the next one read is this
        // launch.
        host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center now launches the package's launcher activity, which FlamesHost.install added.
        assertEquals("com.flames.movie.one.Main", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventsBeforeThePageOrOfAppsInNoMessageLeaveThePageFollowingLaterOnes() throws Exception {
        host = new SdkHost();
        ALLMessagePageData page = host.init();
        // With the stored page cleared, the activity starts without a page, so the two events
        // below find no message to update.
        PreferenceUtil.put(host.app, "all_message", "");
        ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(host.app, MessageDetailActivity.class).putExtra("message", page.getMessageList().get(2))).setup();
        activities.add(controller);
        MessageDetailActivity activity = controller.get();
        // m1003's app: a download update and an install while no page is loaded
        DownloadEntry two = new DownloadEntry("2002", "", "com.flames.movie.two", "2.1", 260000,
                "http://files.applist.example/apk/video2.apk", "", "", "", "", "21");
        EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_UPDATE, two));
        EventBus.getInstance().post(new CarpoEvent(two.packName, CarpoEventType.INSTALL, CarpoEventResultType.WAITING));
        // both handled (the bus thread, then the main looper) before the page arrives
        Completable.complete().observeOn(Schedulers.single()).blockingAwait();
        host.drive();
        // The page is handed in directly, as if its load had finished. It must then show m1003
        // without being upset by the earlier events.
        activity.onMessagePageLoaded(page);
        host.await(() -> !shown(activity).equals("[, ]"));

        // a download started of an app that no message names
        EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_START, new DownloadEntry("9", "", "com.other", "1", 1,
                "http://files.applist.example/apk/video3.apk", "", "", "", "", "1")));
        // After the START for com.other, which no message names, m1003's entry still drives its
        // label: first its progress, then the installing text.
        two.status = DownloadStatus.downloading;
        two.progress = 45.5;
        EntryNotifier.getInstance().notifyEntry(two);
        host.await(() -> shown(activity).contains("45.50%"));
        // INSTALL with a START result switches the label to the installing text.
        EventBus.getInstance().post(new CarpoEvent(two.packName, CarpoEventType.INSTALL, CarpoEventResultType.START));
        host.await(() -> shown(activity).contains("正在安装"));
    }

    @Test
    public void marketMessageOpensTheMarketsDetailOrToastsWithoutAMarket() throws Exception {
        host = new SdkHost();
        // The market is installed before init, so m1004's button reads differently from the first
        // test, where it showed the download label.
        FlamesHost.install(host.app, "com.flames.market", 30, true);
        ALLMessagePageData page = host.init();
        MessageData market = page.getMessageList().get(3);
        MessageDetailActivity activity = open(market);

        assertEquals("[市场更新, 到应用市场查看详情。, 查看详情]", shown(activity));
        host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent detail = shadowOf(host.app).getNextStartedActivity();
        // The intent targets the market package with its detail action and passes the message's
        // detail url as detail_url.
        assertEquals("com.dangbeimarket.action.act.detail", detail.getAction());
        assertEquals("com.flames.market", detail.getPackage());
        assertEquals("https://detail.example/3001", detail.getStringExtra("detail_url"));
        // A type 4 msgtj report names m1004.
        host.await(() -> reports("4").contains("m1004"));

        // a stored page without the market
        JSONObject stored = new JSONObject((String) PreferenceUtil.get(host.app, "all_message", ""));
        // The stored page loses its market block. The next open reads that page while the market
        // package is still installed, so the button label is unchanged.
        stored.remove("dalsariaMarket");
        PreferenceUtil.put(host.app, "all_message", stored.toString());
        MessageDetailActivity noMarket = open(market);
        assertEquals("[市场更新, 到应用市场查看详情。, 查看详情]", shown(noMarket));
        host.key(noMarket, KeyEvent.KEYCODE_DPAD_CENTER);
        // Without the market block the click only shows a toast and starts nothing.
        assertEquals("跳转消息有误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // and m1003's download still shows its progress there
        host.key(noMarket, KeyEvent.KEYCODE_DPAD_LEFT);
        // One left from m1004 is m1003, and a downloading entry with no progress set shows 0.00%.
        DownloadEntry two = new DownloadEntry("2002", "", "com.flames.movie.two", "2.1", 260000,
                "http://files.applist.example/apk/video2.apk", "", "", "", "", "21");
        two.status = DownloadStatus.downloading;
        EntryNotifier.getInstance().notifyEntry(two);
        host.await(() -> shown(noMarket).contains("0.00%"));
    }

    private MessageDetailActivity open(MessageData message) throws InterruptedException {
        Intent intent = new Intent(host.app, MessageDetailActivity.class).putExtra("message", message);
        ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup();
        activities.add(controller);
        MessageDetailActivity activity = controller.get();
        // Waits until the texts no longer read "[, ]", as they do before a message is shown.
        host.await(() -> !shown(activity).equals("[, ]"));
        return activity;
    }

    private static String shown(MessageDetailActivity activity) {
        // The list's toString is the string the asserts compare against.
        return SdkHost.texts(activity.itemView).toString();
    }

    private void swipe(MessageDetailActivity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Only a DOWN at fromX and an UP at toX 100 ms later, both at y 400, with no moves
        // between; host.drive then lets the page react.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 400, 0));
        host.drive();
    }

    /** the openids of the msgtj reports of that type (the device id as dbid), sorted */
    private static List<String> reports(String type) {
        // Each recorded request is host and path, a newline, then the form body.
        List<String> ids = new ArrayList<>();
        for (String request : StubServer.requests) {
            if (request.startsWith("sm.stats.example/mdata/msgtj")) {
                Map<String, String> fields = new HashMap<>();
                for (String pair : request.substring(request.indexOf('\n') + 1).split("&")) {
                    // The split is at the first '=', so a value may itself contain '='.
                    fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                // Only reports of the asked type that carry the test's device id are counted.
                if (type.equals(fields.get("type")) && "device-1".equals(fields.get("dbid"))) {
                    ids.add(fields.get("msgid"));
                }
            }
        }
        // Sorting makes the result independent of the order in which the reports were recorded.
        Collections.sort(ids);
        return ids;
    }
}
