/*
 * Checks the two reports sent to the stats stub: a message stat to msgtj and an error body to
 * errtj. Each form carries the same common fields. Only the stat also carries, as dbid, the device
 * id given to init. A stats host that is switched off must reach the caller as an error.
 */
package com.dalsaria.flames.provider.message.impl;

import android.app.Application;

import com.dalsaria.flames.provider.FlamesHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import host.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class MessageStatRepositoryImplTest {

    private final MessageStatRepositoryImpl repository = new MessageStatRepositoryImpl();

    @Before
    public void setUp() throws Exception {
        FlamesHost.start();
    }

    @Test
    public void messageStatAndErrorsReachTheStatsServerWithCommonParams() {
        // the report completes: a subscriber waiting for its end is not left waiting
        repository.reportMessageStat("m1002", "7", "2001", "2").timeout(20, TimeUnit.SECONDS).blockingLast();
        // The four arguments land as msgid, msgtype, appid and type, in that order.
        Map<String, String> stat = FlamesHost.lastReport("sm.stats.example/mdata/msgtj");
        assertEquals("m1002", stat.get("msgid"));
        assertEquals("7", stat.get("msgtype"));
        assertEquals("2001", stat.get("appid"));
        assertEquals("2", stat.get("type"));
        assertEquals("device-1", stat.get("dbid"));
        assertCommonParams(stat);

        Map<String, String> body = new HashMap<>();
        body.put("msg", "timeout");
        // blockingFirst needs the error report to emit a value, not only to complete.
        repository.reportErrors(body).blockingFirst();
        Map<String, String> errors = FlamesHost.lastReport("sm.stats.example/mdata/errtj");
        assertEquals("timeout", errors.get("msg"));
        assertCommonParams(errors);
        assertNull(errors.get("dbid"));
    }

    @Test
    public void statsServerDownGivesAnError() {
        StubServer.off.add("sm.stats.example");
        try {
            // A null body is accepted, and the request is still built and sent.
            repository.reportErrors(null).blockingFirst();
            fail("no answer from a stats server that is down");
        } catch (RuntimeException expected) {
            // the 502 reaches the subscriber as an error instead of leaving it waiting
        }
        // The stub records the request even though its host answers with an error, so the report
        // did go out.
        assertNotNull(FlamesHost.lastReport("sm.stats.example/mdata/errtj"));
    }

    private static void assertCommonParams(Map<String, String> fields) {
        // Both reports carry the same fixed values: the packagename, the channel from init,
        // sdkinfo 35 and trans 0. The device fields only need to be present.
        assertEquals("com.tv.videoapps", fields.get("packagename"));
        assertEquals("flames-app", fields.get("chanel"));
        assertEquals("35", fields.get("sdkinfo"));
        assertEquals("0", fields.get("trans"));
        for (String key : new String[]{"brand", "model", "vname", "vcode"}) {
            assertNotNull(key, fields.get(key));
        }
    }
}
