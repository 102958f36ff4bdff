/*
 * Drives the SDK's start the way a host app does, then checks what init fetches and how the
 * message bar shows it. Each test makes an SdkHost, which resets the download side's static state
 * and StubServer's logs, then calls init, which waits for the fetched page. Pages reach consumers
 * through registerMessagePageCallback. A callback registered after the page came is called at once
 * with that page, and the bar test relies on this. Activities built here are kept so tearDown can
 * pause, stop and destroy each of them.
 */
package com.dalsaria.flames;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.message.impl.MessageRepositoryImpl;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.dalsaria.flames.ui.home.MessageBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import host.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's entry as VideoApplication calls it and the message bar as AppGridLayout sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // init is the test's own call
public class FlamesEntryTest {

    /**
     * Every activity controller a test sets up; tearDown walks this list so no activity stays
     * resumed into the next test.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void initHandsTheFetchedPageToEachCallbackAlsoOneRegisteredAfterItCame() throws Exception {
        SdkHost host = new SdkHost();
        ALLMessagePageData page = host.init();

        // The fetch went through StubServer: the request log holds the message list URL with the
        // app id given to init as its chanel parameter. (?s) lets .* cross line breaks in the
        // joined log.
        assertTrue(StubServer.requests.toString().matches("(?s).*apinew\\.message\\.example/v9/mlst\\?.*chanel=flames-app.*"));
        assertEquals("com.flames.market", page.getDalsariaMarket().getBaoming());
        List<ALLMessagePageData> late = new ArrayList<>();
        // This registration comes after init already delivered the page, so the callback runs
        // during the call itself and the list holds the same instance straight after.
        Flames.getInstance().registerMessagePageCallback(late::add);
        assertEquals(1, late.size());
        assertSame(page, late.get(0));
    }

    @Test
    public void barShowsTheNewestUnreadMessageOpensItAndDropsItOnceRead() throws Exception {
        SdkHost host = new SdkHost();
        // both app messages' apps are installed and m1001 was read: m1004 is the one unread message
        FlamesHost.install(host.app, "com.flames.movie.one", 1, true);
        FlamesHost.install(host.app, "com.flames.movie.two", 21, true);
        // blockingFirst waits until the save emits, so the history already marks m1001 as read
        // before init hands out the page.
        new MessageRepositoryImpl().saveMessageHistory(new MessageHistory("m1001")).blockingFirst();
        host.init();

        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        activities.add(home);
        Activity activity = home.get();
        // The layout params further down use the same 510 by 78 as the message width and height
        // set on the bar here.
        MessageBarView bar = new MessageBarView(activity);
        bar.setMessageFocus(android.R.color.holo_orange_dark);
        bar.setMessageNormal(android.R.color.darker_gray);
        bar.setCenterFocus(android.R.color.holo_orange_light);
        bar.setCenterNormal(android.R.color.black);
        bar.setMessageWidth(510);
        bar.setGravity(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.setCenterWidth(226);
        bar.setGonHeight(78);
        bar.setItemLeftMargin(19);
        bar.setItemRightMargin(24);
        bar.setGonMarginRight(164);
        List<String> readCalls = new ArrayList<>();
        // Records each read change as "isRead openid", for example "true m1004".
        bar.setMessageReadChangeListener((isRead, data) -> readCalls.add(isRead + " " + data.getOpenid()));
        RelativeLayout screen = new RelativeLayout(activity);
        screen.addView(bar, new RelativeLayout.LayoutParams(510, 78));
        activity.setContentView(screen);
        // The page came during init, so this registration fills the bar at once; drive then idles
        // the main looper so posted view work is done before the texts are read.
        Flames.getInstance().registerMessagePageCallback(bar::setMessageData);
        host.drive();

        // The texts of the two visible items, in child order; texts skips any subtree that is not
        // VISIBLE.
        assertEquals("[市场更新, 消息中心]", SdkHost.texts(bar).toString());
        bar.requestFocus();
        assertEquals("市场更新", focused(bar));
        host.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("消息中心", focused(bar));
        host.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("市场更新", focused(bar));
        // Centre on the focused first item opens the detail page for its message.
        host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MessageDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The detail page is started for a result with request code 5, and its serializable
        // message extra must be the unread m1004.
        assertEquals(5, opened.requestCode);
        assertEquals("m1004", ((MessageData) opened.intent.getSerializableExtra("message")).getOpenid());

        // the detail page shows it: it is saved as read and the bar drops it
        activities.add(Robolectric.buildActivity(MessageDetailActivity.class, opened.intent).setup());
        // await drives the looper and polls, up to 500 rounds of 10 ms, until the read listener
        // has been called.
        host.await(() -> !readCalls.isEmpty());
        assertEquals("[true m1004]", readCalls.toString());
        // The history now holds both ids, sorted and without duplicates by SdkHost.history.
        assertEquals("[m1001, m1004]", SdkHost.history());
        assertEquals("[消息中心]", SdkHost.texts(bar).toString());
    }

    /**
     * findFocus gives the focused descendant; the cast holds only while the bar's focusable items
     * are TextViews, and a bar with nothing focused would fail on null.
     */
    private static String focused(MessageBarView bar) {
        return ((TextView) bar.findFocus()).getText().toString();
    }
}
