/*
 * Checks what DownloadController.init sets up, and how package broadcasts and phrike's download
 * updates are passed on. Each test starts from FlamesHost.start, which resets the download
 * singletons and the stub servers before init runs with channel flames-app and device id device-1.
 * Package broadcasts become CarpoEvents on the EventBus. A completed DownloadEntry handed to
 * EntryNotifier comes out both as a DownloadEvent on the bus and as an errtj form posted to the
 * stats stub. Broadcasts are delivered by idling the main looper, while the stats report comes
 * from another thread and is polled for.
 */
package com.dalsaria.flames.provider.download.control;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.core.EntryNotifier;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.download.control.bridge.DefaultResponses;
import com.dalsaria.flames.provider.download.control.bridge.RequestRegistry;
import com.dalsaria.flames.provider.download.control.event.CarpoEvent;
import com.dalsaria.flames.provider.download.control.event.PackageChangeReceiver;
import com.dalsaria.flames.provider.download.control.listener.DownloadEvent;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventSubscription;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class DownloadControlTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FlamesHost.start();
    }

    @Test
    public void initWiresPhrikeTheReceiverTheRequestHandlersAndTheBus() {
        // setUp never reads the started-service queue, so init's start of phrike's service is
        // still the first intent in it.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(EntryNotifier.getInstance().getListener());
        boolean receiver = false;
        // The |= keeps the flag set once any registered receiver is a PackageChangeReceiver,
        // whatever order the list is in.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof PackageChangeReceiver;
        }
        assertTrue(receiver);
        // blockingFirst waits for the registry's first item; being equal to
        // DefaultResponses.REQUEST shows that init seeded it.
        assertEquals(DefaultResponses.REQUEST, Observable.wrap(RequestRegistry.getRequestObservable()).blockingFirst());
    }

    @Test
    public void packageBroadcastsBecomeCarpoEvents() {
        List<String> events = new ArrayList<>();
        EventSubscription<CarpoEvent> bus = EventBus.getInstance().register(CarpoEvent.class);
        // Each event is recorded as one "package type result" string, so the whole sequence can be
        // compared as one string.
        bus.subscribe(bus.new Subscriber<CarpoEvent>(1) {
            @Override
            public void onEvent(CarpoEvent event) {
                events.add(event.getPackageName() + " " + event.getCarpoEventType() + " " + event.getCarpoEventResultType());
            }
        });
        FlamesHost.install(app, "com.flames.movie.one", 1, true);
        // Only movie.one gets a launcher activity. The widget is installed without one and is
        // broadcast the same way, yet it adds no line to the expected list.
        FlamesHost.install(app, "com.flames.widget", 1, false);

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.flames.movie.one", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.flames.widget", false);
        // an update: REMOVED and ADDED while replacing, then REPLACED
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.flames.movie.one", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.flames.movie.one", true);
        // With EXTRA_REPLACING true, the REMOVED and ADDED of the update add no line; only
        // REPLACED yields UPDATE, so one update is counted once.
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.flames.movie.one", true);
        // A REMOVED without the replacing flag gives the UNINSTALL line.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.flames.movie.one", false);
        // After unregister the subscriber gets nothing, so this last ADDED must not add a fourth
        // line.
        EventBus.getInstance().unregister(CarpoEvent.class, bus);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.flames.movie.one", false);

        // Three lines for seven broadcasts: the install, the update counted once, and the
        // uninstall.
        assertEquals("[com.flames.movie.one INSTALL SUCCESS, com.flames.movie.one UPDATE SUCCESS, "
                + "com.flames.movie.one UNINSTALL SUCCESS]", events.toString());
    }

    @Test
    public void phrikeUpdatesReachTheBusAndTheStatsServer() throws Exception {
        // subscribed as the detail page does: a step on the event thread, then the main thread
        List<DownloadEvent> events = new ArrayList<>();
        // Entries are added from the eventWork thread and read by the test thread, hence a
        // concurrent list.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        EventSubscription<DownloadEvent> bus = EventBus.getInstance().register(DownloadEvent.class);
        // doOnNext runs on the eventWork scheduler and records that thread; the subscriber after
        // observeOn(eventMain) records the main thread. One event therefore gives exactly two
        // entries.
        bus.observeOn(Schedulers.eventWork()).doOnNext(new Consumer<DownloadEvent>() {
            @Override
            public void accept(DownloadEvent event) {
                threads.add(Thread.currentThread());
            }
        }).observeOn(Schedulers.eventMain()).subscribe(bus.new Subscriber<DownloadEvent>(1) {
            @Override
            public void onEvent(DownloadEvent event) {
                threads.add(Thread.currentThread());
                events.add(event);
            }
        });
        DownloadEntry entry = new DownloadEntry("2001", "icon", "com.flames.movie.one", "1.0", 300000,
                "http://files.applist.example/apk/video1.apk", "", "", "", "", "1");
        entry.status = DownloadStatus.completed;
        // The listener that init set on EntryNotifier turns this one entry into both the bus event
        // and the stats report.
        EntryNotifier.getInstance().notifyEntry(entry);
        // The report is awaited first because it is posted off the test thread. The main looper is
        // idled only afterwards, so the main-thread subscriber has run before the asserts.
        Map<String, String> report = awaitReport();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getInstance().unregister(DownloadEvent.class, bus);
        assertEquals(2, threads.size());
        // The first step ran off the main thread and the second on it, so the event passed through
        // both schedulers in order.
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
        assertEquals(DownloadEvent.EVENT_TYPE_UPDATE, events.get(0).getType());
        assertEquals(entry, events.get(0).getApkEntity());
        // a completed update is reported as DOWN_SUCCEED (7)
        assertEquals("7", report.get("type"));
    }

    /** DownloadNotifier reports on its own thread: waits up to 5 s for the errtj report */
    private static Map<String, String> awaitReport() throws InterruptedException {
        // 100 tries at 50 ms each gives the 5 s limit. lastReport returns null until a request to
        // that host and path has been recorded.
        for (int i = 0; i < 100; i++) {
            Map<String, String> report = FlamesHost.lastReport("sm.stats.example/mdata/errtj");
            if (report != null) {
                return report;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no errtj report");
    }

    private void broadcast(String action, String pkg, boolean replacing) {
        // The package name travels in a package:<name> data Uri, the form Android uses for these
        // broadcasts.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // The extra is set even when false, so the receiver always reads an explicit value.
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        app.sendBroadcast(intent);
        // Idling runs the receiver now, so each broadcast's events are on the bus before the next
        // one is sent and the list order is fixed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
