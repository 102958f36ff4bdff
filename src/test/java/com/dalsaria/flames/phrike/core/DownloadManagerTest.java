/*
 * Exercises the download manager through its public calls, with the test standing in for Android's
 * service handling. setUp resets every static that outlives a test: the manager and notifier
 * singletons, the db, and the service's task map and waiting queue. It also registers plenty of
 * free space for Downloads. Each manager call goes through call, which keeps 410 ms between calls
 * so the manager's minimum interval drops none, then drive, which feeds started intents to one
 * DownloadService and idles the main looper. Recorder collects listener reports, and its hold
 * latch parks download threads just before they connect so tests can act on a running task; await
 * polls until a report appears.
 */
package com.dalsaria.flames.phrike.core;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.phrike.exception.PhrikeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import host.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** DownloadManager as a caller uses it, with DownloadService run as Android runs a started service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class DownloadManagerTest {
    /**
     * Files served by StubServer from DATA under this URL; MD5_VIDEO1 is the digest a complete
     * video1.apk must hash to.
     */
    private static final String APK = "http://files.applist.example/apk/";
    private static final File DATA = new File(StubServer.DATA, "files.applist.example/apk");
    private static final String MD5_VIDEO1 = "41dfe49e1ca3af02e1b5e7ca78f6b94e";

    /**
     * One listener per test, registered by register; tearDown releases it so no parked task thread
     * keeps waiting.
     */
    private final Recorder listener = new Recorder();
    private Application app;
    private DownloadManager manager;
    private File downloads;
    private ServiceController<DownloadService> service;
    private int startId;
    /**
     * Time of the last manager call made through call; it starts at 0, so the first call never
     * waits.
     */
    private long lastCall;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.off.clear();
        StubServer.requests.clear();
        // each test is a new process: phrike's singletons and the service's queues start empty
        DownloadManager.mInstance = null;
        staticField(EntryNotifier.class, "instance").set(null, null);
        staticField(DownloadDb.class, "instance").set(null, null);
        ((Map<?, ?>) staticField(DownloadService.class, "taskMap").get(null)).clear();
        ((Collection<?>) staticField(DownloadService.class, "waitingQueue").get(null)).clear();
        DownloadConfig.setSdcardRoot("");
        // Null here; tests that use DownloadDb before register set it to the application first.
        DownloadConfig.context = null;
        app = RuntimeEnvironment.getApplication();
        manager = DownloadManager.getInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 100000 blocks each for total, free and available space, about 390 MiB at Robolectric's
        // 4096-byte block size.
        ShadowStatFs.registerStats(downloads, 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Lets any download thread still parked in onPhrikeTrace go on, and stops StubServer
        // stalling, before the next test.
        listener.release();
        StubServer.hold = false;
    }

    @Test
    public void addRunsOneDownloadAtATimeAndTellsTheListener() throws Exception {
        register();
        DownloadEntry one = entry("1", "video1.apk", "", "");
        DownloadEntry two = entry("2", "video2.apk", "", "");
        // From here each task waits in onPhrikeTrace before connecting, so entry 1 keeps its slot
        // while the next calls run.
        listener.hold();
        call(() -> manager.add(one));
        await(() -> listener.has("held 1"));
        call(() -> manager.add(two));
        // One is running, so two is queued, and the waiting report at progress 0 is there straight
        // after the call.
        assertTrue(listener.has("update 2 waiting 0"));
        // paused while waiting, two takes no free slot until it is resumed
        call(() -> manager.pause(two));
        assertTrue(listener.has("update 2 paused 0"));
        listener.release();
        await(() -> listener.has("update 1 completed 100"));
        // With one finished and two paused, no task is left in the service's map.
        assertTrue(((Map<?, ?>) staticField(DownloadService.class, "taskMap").get(null)).isEmpty());
        call(() -> manager.resume(two));
        await(() -> listener.has("update 2 completed 100"));

        // one: start, connecting, downloading with rising progress, completed; then two starts
        List<String> steps = listener.of("1");
        assertEquals("start 1 start 0", steps.get(0));
        assertEquals("connect 1 connecting 0", steps.get(1));
        assertEquals("complete 1 completed 100", steps.get(steps.size() - 2));
        assertEquals("update 1 completed 100", steps.get(steps.size() - 1));
        // Between the connecting report and the two completion reports, every step must be an
        // update of entry 1 whose progress never falls; held steps are skipped because they carry
        // no progress.
        int last = 0;
        for (String step : steps.subList(2, steps.size() - 2)) {
            if (!step.startsWith("held")) {
                int progress = Integer.parseInt(step.substring(step.lastIndexOf(' ') + 1));
                assertTrue(step, step.startsWith("update 1 ") && progress >= last);
                last = progress;
            }
        }
        // Two starts only after one's completion report, which shows a single download slot.
        assertTrue(listener.calls.indexOf("start 2 start 0") > listener.calls.indexOf("complete 1 completed 100"));

        DownloadEntry stored = manager.queryDownloadEntry("1");
        assertEquals(300000, stored.currentLength);
        assertEquals(300000, stored.totalLength);
        assertEquals(downloads, new File(stored.filePath).getParentFile());
        assertEquals(MD5_VIDEO1, md5(new File(stored.filePath)));
        // the installer reads the file; no other app may write it or its folder
        for (File f : new File[] {new File(stored.filePath), downloads}) {
            Set<PosixFilePermission> modes = Files.getPosixFilePermissions(f.toPath());
            assertTrue(f + " " + modes, modes.contains(PosixFilePermission.OTHERS_READ)
                    && !modes.contains(PosixFilePermission.OTHERS_WRITE));
        }
        // Two's file has the full 260000 bytes of video2.apk.
        assertEquals(260000, new File(manager.queryDownloadEntry("2").filePath).length());
    }

    @Test
    public void pauseResumeCancelAndDelete() throws Exception {
        register();
        DownloadEntry one = entry("1", "video1.apk", "", "");
        // The task parks before connecting, so the pause lands before any bytes are read.
        listener.hold();
        call(() -> manager.add(one));
        await(() -> listener.has("held 1"));
        call(() -> manager.pause(one));
        listener.release();
        // Once released, the task sees the pause and reports paused at 0, and the stored entry is
        // short of 300000 bytes.
        await(() -> listener.has("update 1 paused 0"));
        DownloadEntry paused = manager.queryDownloadEntry("1");
        assertEquals(DownloadStatus.paused, paused.status);
        assertTrue(paused.currentLength < 300000);

        // the caller resumes with the entry it queried
        call(() -> manager.resume(paused));
        await(() -> listener.has("update 1 completed 100"));
        File file = new File(manager.queryDownloadEntry("1").filePath);
        // The resumed download hashes to the full file's md5, so resuming produced the whole file.
        assertEquals(MD5_VIDEO1, md5(file));

        // Cancelling a completed entry keeps its progress of 100, removes the file and stores the
        // cancelled status.
        call(() -> manager.cancel(manager.queryDownloadEntry("1")));
        assertTrue(listener.has("update 1 cancelled 100"));
        assertEquals(DownloadStatus.cancelled, manager.queryDownloadEntry("1").status);
        assertFalse(file.exists());

        manager.delete("1");
        // drive hands any started intent to the service before the list is read.
        drive();
        assertTrue(manager.queryAll().isEmpty());
    }

    @Test
    public void batchCallsCancelPauseAndRecoverRunningAndWaitingEntries() throws Exception {
        register();
        DownloadEntry two = entry("2", "video2.apk", "", "");
        DownloadEntry three = entry("3", "video3.apk", "", "");
        listener.hold();
        // With one slot, 2 runs and parks while 3 is queued as waiting.
        call(() -> manager.addall(new ArrayList<>(Arrays.asList(two, three))));
        await(() -> listener.has("held 2"));
        assertTrue(listener.has("update 3 waiting 0"));
        call(() -> manager.cancelAll(new ArrayList<>(Arrays.asList(two, three))));
        listener.release();
        // Waits for at least two cancelled reports for 2 at progress 0; afterwards Downloads holds
        // no file and 3 never started.
        await(() -> listener.count("update 2 cancelled 0") >= 2);
        assertEquals(DownloadStatus.cancelled, manager.queryDownloadEntry("2").status);
        assertEquals(0, downloads.listFiles().length);
        assertFalse(listener.has("start 3 start 0"));

        listener.hold();
        call(() -> manager.addall(new ArrayList<>(Arrays.asList(two, three))));
        // The first phase left one "held 2", so a count of 2 means the re-added 2 is parked again.
        await(() -> listener.count("held 2") == 2);
        call(manager::pauseAll);
        // Waiting 3 is paused at once; running 2 reports paused only after the release below.
        assertTrue(listener.has("update 3 paused 0"));
        listener.release();
        await(() -> listener.has("update 2 paused 0"));
        assertFalse(listener.has("start 3 start 0"));

        // recoverAll restarts both paused entries, and each runs to completion with 260000 and
        // 220000 bytes.
        call(manager::recoverAll);
        await(() -> listener.has("update 3 completed 100"));
        assertEquals(260000, new File(manager.queryDownloadEntry("2").filePath).length());
        assertEquals(220000, new File(manager.queryDownloadEntry("3").filePath).length());
    }

    @Test
    public void retriesThroughUrl2AndPausesWhenTheMd5NeverMatches() throws Exception {
        register();
        // Requests to this host fail, so url1 cannot be fetched.
        StubServer.off.add("cdn.applist.example");
        // url1 points at the blocked host, url2 at the file host, and the md5 is the full file's.
        DownloadEntry mirrored = new DownloadEntry("1", "", "pkg.1", "1", 300000,
                "http://cdn.applist.example/apk/video1.apk", "", APK + "video1.apk", "", MD5_VIDEO1, "7");
        call(() -> manager.add(mirrored));
        await(() -> listener.has("update 1 completed 100"));
        // One try at url1, then url2, which succeeds and passes the md5 check.
        assertEquals(Arrays.asList("cdn.applist.example/apk/video1.apk", "files.applist.example/apk/video1.apk"),
                StubServer.requests);
        assertEquals(MD5_VIDEO1, md5(new File(manager.queryDownloadEntry("1").filePath)));

        StubServer.requests.clear();
        // With this md5 the task ends paused at 0 after three requests, which the next assertion
        // counts.
        call(() -> manager.add(entry("2", "video2.apk", "", "00000000000000000000000000000000")));
        await(() -> listener.has("update 2 paused 0")
                && manager.queryDownloadEntry("2").status == DownloadStatus.paused);
        assertEquals(3, StubServer.requests.size());
    }

    @Test
    public void oddRepliesGiveTheWholeFileOrNone() throws Exception {
        // A local server whose reply depends on the path; it logs paths into StubServer's list, so
        // the order of all requests can be checked together.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            StubServer.requests.add(path);
            byte[] apk = Files.readAllBytes(new File(DATA, "video1.apk").toPath());
            if (path.equals("/moved")) {
                ex.getResponseHeaders().set("Location", APK + "video1.apk");
                // A 302 with no body (-1) that points at StubServer's copy of video1.apk.
                ex.sendResponseHeaders(302, -1);
            } else { // /full ignores Range, /chunked has no length, /short breaks off after 1000 bytes
                // For this server a length of 0 means a chunked body; /short declares the full
                // length but writes only 1000 bytes, so the reply ends early.
                ex.sendResponseHeaders(200, path.equals("/chunked") ? 0 : apk.length);
                ex.getResponseBody().write(apk, 0, path.equals("/short") ? 1000 : apk.length);
            }
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort(); // reached without the proxy
        // a former process left entry 4 downloading at 100000 of 300000 bytes
        DownloadConfig.context = app;
        downloads.mkdirs();
        File part = new File(downloads, "video1.apk");
        // The first 100000 bytes of video1.apk, as a partial download would hold.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(new File(DATA, "video1.apk").toPath()), 100000));
        DownloadEntry stored = odd("4", base + "/full");
        stored.status = DownloadStatus.downloading;
        stored.currentLength = 100000;
        stored.totalLength = 300000;
        stored.filePath = part.getPath();
        // Saved straight to the db before register, so the service that register starts finds
        // entry 4 in progress and resumes it, which puts /full at the head of the log.
        DownloadDb.getInstance().save(stored);
        register();
        List<DownloadEntry> list = new ArrayList<>(Arrays.asList(odd("1", base + "/chunked"),
                odd("2", base + "/moved"), odd("3", base + "/short")));
        // Expected trace: 1 succeeds at once over chunked; 2 gets three 302s and follows the last
        // one to StubServer; 3 fails three times on the short body and is paused.
        call(() -> manager.addall(list));
        await(() -> listener.has("update 3 paused 0")
                && manager.queryDownloadEntry("3").status == DownloadStatus.paused);
        server.stop(0);
        // the redirect is followed on the last try
        assertEquals(Arrays.asList("/full", "/chunked", "/moved", "/moved", "/moved",
                "files.applist.example/apk/video1.apk", "/short", "/short", "/short"), StubServer.requests);
        // 4 has the whole-file md5 too, so the reply that ignores Range replaced the stored 100000
        // bytes rather than being appended to them.
        for (String id : new String[] {"1", "2", "4"}) {
            assertEquals(MD5_VIDEO1, md5(new File(manager.queryDownloadEntry(id).filePath)));
        }
    }

    @Test
    public void storedDownloadResumesWhenTheServiceIsCreatedAndQueriesCheckFiles() throws Exception {
        // a former process left entry 1 downloading at 100000 of 300000 bytes, entry 2 paused
        DownloadConfig.context = app;
        downloads.mkdirs();
        File part = new File(downloads, "video1.apk");
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.write(Arrays.copyOf(Files.readAllBytes(new File(DATA, "video1.apk").toPath()), 100000));
        }
        DownloadEntry stored = entry("1", "video1.apk", "", "");
        stored.status = DownloadStatus.downloading;
        stored.currentLength = 100000;
        stored.totalLength = 300000;
        // 100000 × 100 / 300000 = 33.33; the recorder's int cast reports it as 33.
        stored.progress = 100000 * 100.0 / 300000;
        stored.filePath = part.getPath();
        DownloadDb.getInstance().save(stored);
        DownloadEntry other = entry("2", "video2.apk", "", "");
        other.status = DownloadStatus.paused;
        other.progress = 50;
        DownloadDb.getInstance().save(other);

        StubServer.hold = true; // the server stalls after 8 KB, past the task's 5 s read time-out
        // Registering starts the service, which picks up the downloading entry 1 by itself; the
        // paused entry 2 stays paused.
        register();
        await(() -> !StubServer.requests.isEmpty());
        // 6.5 s of stall is past the 5 s read time-out, so the first connection fails before the
        // server is let go.
        Thread.sleep(6500);
        StubServer.hold = false;
        await(() -> listener.has("update 1 completed 100"));
        // The connect report carries the stored progress, 33.
        assertTrue(listener.has("connect 1 connecting 33"));
        DownloadEntry done = manager.queryDownloadEntry("1");
        assertEquals(300000, done.currentLength);
        assertEquals(300000, done.totalLength);
        assertEquals(MD5_VIDEO1, md5(part));
        assertEquals(DownloadStatus.paused, manager.queryDownloadEntry("2").status);
        Thread.sleep(500); // the task's thread saves the entry once more as it ends

        // Queries check the file, so deleting it makes the next query return entry 1 reset.
        assertTrue(part.delete());
        DownloadEntry gone = manager.queryDownloadEntry("1");
        assertEquals(DownloadStatus.idle, gone.status);
        assertEquals("", gone.filePath);
        assertEquals(0, gone.currentLength);

        // clearAllSyc keeps both entries but sets each one to idle with progress 0.
        manager.clearAllSyc();
        for (DownloadEntry entry : manager.queryAll()) {
            assertEquals(DownloadStatus.idle, entry.status);
            assertEquals(0, entry.progress, 0);
        }
        assertEquals(2, manager.queryAll().size());
    }

    @Test
    public void registerCheckOperateIntervalFolderChoiceAndFileNames() throws Exception {
        // Any manager call before register throws PhrikeException.
        try {
            manager.add(entry("1", "video1.apk", "", ""));
            fail("add before register");
        } catch (PhrikeException expected) {
        }
        manager.register(listener, app);
        assertTrue(manager.queryAll().isEmpty());
        drive();
        // a second call within 400 ms of the last accepted one is dropped
        Thread.sleep(410);
        // add 1 is accepted and queues one service intent; add 2, made at once afterwards, is
        // dropped and queues none.
        manager.add(entry("1", "video1.apk", "", ""));
        manager.add(entry("2", "video2.apk", "", ""));
        assertTrue(shadowOf(app).getNextStartedService() != null);
        assertTrue(shadowOf(app).getNextStartedService() == null);
        Thread.sleep(410);
        // pauseAll, 410 ms later, is accepted again.
        manager.pauseAll();
        assertTrue(shadowOf(app).getNextStartedService() != null);

        // the first writable folder with more than 200 MB free: not Downloads (200 MB), the external folder
        File external = Environment.getExternalStorageDirectory();
        // At Robolectric's 4096-byte block size, 51200 blocks are exactly 200 MiB, which is not
        // more than 200, while 51456 blocks are 201 MiB, so the external folder is chosen.
        ShadowStatFs.registerStats(downloads, 51200, 51200, 51200);
        ShadowStatFs.registerStats(external, 51456, 51456, 51456);
        File file = manager.getDownloadFile("7", APK + "video1.apk");
        assertEquals(new File(external, DownloadConfig.getConfig().folderName), file.getParentFile());
        assertTrue(file.exists());
        // A lowercase alphanumeric prefix, then the URL's file name.
        assertTrue(file.getName(), file.getName().matches("[0-9a-z]+video1\\.apk"));
        // The same URL under another id gives the same file, so the name depends on the URL, not
        // on the id.
        assertEquals(file, manager.getDownloadFile("8", APK + "video1.apk"));
        // A different path with the same file name gives a different file.
        File other = manager.getDownloadFile("9", "http://files.applist.example/other/video1.apk");
        assertFalse(other.equals(file));
        assertTrue(other.getName().endsWith("video1.apk"));

        // After unRegister the manager refuses calls again.
        manager.unRegister();
        try {
            manager.queryAll();
            fail("query after unRegister");
        } catch (PhrikeException expected) {
        }
    }

    /**
     * register queues the service's start, and drive runs it so stored entries are picked up.
     */
    private void register() {
        manager.register(listener, app);
        drive();
    }

    private DownloadEntry entry(String id, String file, String url2, String md5) {
        // url1 is APK plus the file name; every other fixed value is the same for all entries.
        return new DownloadEntry(id, "", "pkg." + id, "1", 0, APK + file, "", url2, "", md5, "7");
    }

    private DownloadEntry odd(String id, String url) {
        // Built with an empty file name, then given a full URL as url1.
        DownloadEntry entry = entry(id, "", "", "");
        entry.url1 = url;
        return entry;
    }

    /** The host's part: the service created once, each started intent handed to it, the main looper run. */
    private void drive() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A manager call, made past the minimum operate interval since the last one. */
    private void call(Runnable call) throws InterruptedException {
        // Sleeps off whatever is left of 410 ms since the last call, 10 ms past the manager's 400
        // ms; for example, a call 100 ms ago gives a 310 ms sleep.
        long wait = lastCall + 410 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        call.run();
        // Stamped after the call returns, so the gap is measured from the end of the call.
        lastCall = System.currentTimeMillis();
        drive();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 s of sleeping, before the test fails.
        for (int i = 0; i < 1500; i++) {
            drive();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message lists every recorded call, which shows where the run stopped.
        fail("timed out; listener heard " + listener.calls);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // %032x left-pads with zeros because BigInteger drops the digest's leading zero bytes;
        // signum 1 keeps the value non-negative.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Records each call as "call id status progress"; can hold downloads just before they connect. */
    private static class Recorder implements PhrikeListener {
        /**
         * Copy-on-write because download threads add to it while the test thread reads it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Volatile so task threads see a new latch from hold. release counts the latch down but
         * keeps it, so later traces still record "held" and pass at once.
         */
        private volatile CountDownLatch hold;

        void hold() {
            hold = new CountDownLatch(1);
        }

        void release() {
            if (hold != null) {
                hold.countDown();
            }
        }

        boolean has(String call) {
            return calls.contains(call);
        }

        int count(String call) {
            int n = 0;
            for (String c : calls) {
                n += c.equals(call) ? 1 : 0;
            }
            return n;
        }

        List<String> of(String id) {
            List<String> list = new ArrayList<>();
            for (String c : calls) {
                // Field 1 is the id in every recorded form, "held 1" included.
                if (c.split(" ")[1].equals(id)) {
                    list.add(c);
                }
            }
            return list;
        }

        private void record(String call, DownloadEntry entry) {
            // The int cast truncates progress, so 33.33 becomes 33.
            calls.add(call + " " + entry.id + " " + entry.status + " " + (int) entry.progress);
        }

        public void onPhrikeStart(DownloadEntry entry) { record("start", entry); }
        public void onPhrikeConnect(DownloadEntry entry) { record("connect", entry); }
        public void onPhrikeComplete(DownloadEntry entry) { record("complete", entry); }
        public void onPhrikeError(DownloadEntry entry) { record("error", entry); }
        public void onPhrikeUpdate(DownloadEntry entry) { record("update", entry); }
        public void onPhrikeNoSpace(DownloadEntry entry) { record("nospace", entry); }
        /**
         * Exceptions are not recorded; the tests judge by the status reports.
         */
        public void onPhrikeIOException(DownloadEntry entry, IOException e) { }
        public void onPhrikeException(DownloadEntry entry, Exception e) { }

        public void onPhrikeTrace(DownloadEntry entry, String message) {
            CountDownLatch latch = hold;
            // Only traces that start with downloadurl hold; the thread waits up to 15 s and then
            // goes on even if not released.
            if (latch != null && message.startsWith("downloadurl")) {
                calls.add("held " + entry.id);
                try {
                    latch.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the task thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
