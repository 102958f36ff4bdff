/*
 * Tests how the message repository fetches the page from the message stub, stores it under the
 * all_message preference, and filters it against installed packages and the read history. The
 * filtering runs both on fetch and again on each local load. saveMessageHistory records a message
 * id. loadLocalMessages re-reads the stored page, so installs and history rows added after a fetch
 * show up there.
 */
package com.dalsaria.flames.provider.message.impl;

import android.app.Application;

import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class MessageRepositoryImplTest {

    private Application app;
    private final MessageRepositoryImpl repository = new MessageRepositoryImpl();

    @Before
    public void setUp() throws Exception {
        app = FlamesHost.start();
    }

    @Test
    public void fetchStoresThePageAndFiltersInstalledAppsAndReadMessages() {
        // m1002's app is installed; m1001 (plain) and m1003 (app message) are in the history
        FlamesHost.install(app, "com.flames.movie.one", 1, true);
        repository.saveMessageHistory(new MessageHistory("m1001")).blockingFirst();
        repository.saveMessageHistory(new MessageHistory("m1003")).blockingFirst();

        ALLMessagePageData page = repository.fetchMessages().blockingFirst();

        // The last recorded request is the page fetch, and its query carries the channel that init
        // was given.
        assertTrue(StubServer.requests.get(StubServer.requests.size() - 1)
                .matches("apinew\\.message\\.example/v9/mlst\\?.*chanel=flames-app.*"));
        assertEquals("com.flames.market", page.getDalsariaMarket().getBaoming());
        // m1002 is dropped because its app is installed. m1001, a plain message in the history, is
        // read_yes. m1003 is in the history too but comes back read_no. m1004, in neither, has no
        // flag.
        assertEquals("[m1001 read_yes, m1003 read_no, m1004 null]", describe(page));

        // the stored page is filtered again on load; a history row saved now is seen there
        repository.saveMessageHistory(new MessageHistory("m1004")).blockingFirst();
        // m1004's new history row makes it read_yes on load, and the market block is read from the
        // stored page unchanged.
        ALLMessagePageData local = repository.loadLocalMessages().blockingFirst();
        assertEquals("[m1001 read_yes, m1003 read_no, m1004 read_yes]", describe(local));
        assertEquals(page.getDalsariaMarket().getDownurl(), local.getDalsariaMarket().getDownurl());
    }

    @Test
    public void loadFiltersByTheAppsInstalledNowAndFailedFetchKeepsTheStoredPage() {
        // first launch: no page stored, none loaded
        PreferenceUtil.put(app, "all_message", "");
        // An empty stored page yields no item at all, so toList is empty rather than holding an
        // empty page.
        assertTrue(repository.loadLocalMessages().toList().blockingGet().isEmpty());
        repository.fetchMessages().blockingFirst();
        // m1003's app is installed after the fetch: the load drops it, m1002's app is not installed
        FlamesHost.install(app, "com.flames.movie.two", 21, true);
        // movie.one is not installed in this test, so m1002 stays, read_no without a history row.
        // m1003 drops out because movie.two is now installed.
        assertEquals("[m1001 null, m1002 read_no, m1004 null]", describe(repository.loadLocalMessages().blockingFirst()));

        // With the message host switched off, its fetch fails.
        StubServer.off.add("apinew.message.example");
        try {
            repository.fetchMessages().blockingFirst();
            fail("a failed fetch gives no page");
        } catch (RuntimeException expected) {
            // the server's 502 reaches the subscriber as an error
        }
        // The three messages of the earlier load remain, so the failed fetch left all_message as
        // it was.
        assertEquals(3, repository.loadLocalMessages().blockingFirst().getMessageList().size());
    }

    private static String describe(ALLMessagePageData page) {
        List<String> out = new ArrayList<>();
        for (MessageData m : page.getMessageList()) {
            out.add(m.getOpenid() + " " + m.getIsRead());
        }
        return out.toString();
    }
}
