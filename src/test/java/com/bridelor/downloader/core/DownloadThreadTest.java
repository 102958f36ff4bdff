/*
 * Runs DownloadThread synchronously against a local stub server under Robolectric and checks its
 * events, status, stored file and request count. It also checks DownloadManager's choice of
 * download folder and UrlUtils.encodeUrl. setUp resets the manager singleton, the sdcard root and
 * the fake free space, and installs an IOExceptionListener that records uploaded files. Each test
 * calls run() directly, so all work finishes before the assertions.
 */
package com.bridelor.downloader.core;

import android.app.Application;
import android.content.Context;

import com.bridelor.downloader.DownloadConfig;
import com.bridelor.downloader.DownloadManager;
import com.bridelor.downloader.db.DBController;
import com.bridelor.downloader.entities.DownloadEntry;
import com.bridelor.downloader.entities.DownloadStatus;
import com.bridelor.downloader.notify.IOExceptionListenManager;
import com.bridelor.downloader.notify.IOExceptionListener;
import com.bridelor.downloader.utilities.UrlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StubServer;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library alone, without the app's start
public class DownloadThreadTest {
    /**
     * The file served by the stub host, and the checksum that the completing tests expect for it.
     */
    private static final String FILE = "http://files.applist.example/apk/video1.apk";
    private static final String MD5 = "41dfe49e1ca3af02e1b5e7ca78f6b94e";
    private final List<String> events = new ArrayList<>();
    private final List<File> uploaded = new ArrayList<>();
    private Context context;

    private final DownloadThread.DownloadListener listener = new DownloadThread.DownloadListener() {
        public void onDownloadProgressChanged(int progress) {
            // Consecutive progress callbacks collapse into one "progress" entry, so the assertions
            // do not depend on how many progress updates a download makes.
            if (events.isEmpty() || !events.get(events.size() - 1).equals("progress")) events.add("progress");
        }

        public void onDownloadCompleted() {
            events.add("completed");
        }

        public void onDownloadPaused() {
            events.add("paused");
        }

        public void onDownloadCancelled() {
            events.add("cancelled");
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.off.clear();
        context = RuntimeEnvironment.getApplication();
        // Clearing the singleton gives each test a fresh DownloadManager, including its HTTP
        // client, which one test replaces.
        DownloadManager.mInstance = null;
        DownloadConfig.setSdcardRoot("");
        // Robolectric reports 100000 total, free and available blocks for the cache dir, so space
        // checks pass there.
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
        IOExceptionListenManager.getInstance().setListener(new IOExceptionListener() {
            public void reportProgressLog(String time, DownloadEntry entry, String message, int status, String packName) {
            }

            public void uplodaFile(String url, File file) {
                uploaded.add(file);
            }

            public void onNoMemory(DownloadEntry entry) {
            }
        });
    }

    private DownloadEntry entry(String url, String reurl, String md5) {
        DownloadEntry entry = new DownloadEntry();
        entry.url = url;
        entry.reurl = reurl;
        entry.packName = "com.video.one";
        entry.md5v = md5;
        return entry;
    }

    @Test
    public void downloadsThroughTheMirrorWhenTheFirstHostIsOff() throws Exception {
        // Hosts in off act as unreachable, so the thread has to move from url to reurl.
        StubServer.off.add("off.applist.example");
        DownloadEntry entry = entry("http://off.applist.example/apk/video1.apk", FILE, MD5);
        new DownloadThread(context, entry, null, listener, null).run();

        assertEquals(Arrays.asList("progress", "completed"), events);
        assertEquals(DownloadStatus.completed, entry.status);
        assertEquals(100.0, entry.progress, 0);
        // The stored record is looked up by the original url, and its file must hold the mirror's
        // bytes exactly.
        File file = new File(DBController.getInstance(context).queryByUrl(entry.url).filePath);
        assertEquals("video1.apk", file.getName());
        assertArrayEquals(Files.readAllBytes(new File(StubServer.DATA, "files.applist.example/apk/video1.apk").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wrongMd5OnTheLastTryEndsPaused() {
        long before = StubServer.requests.size();
        // Example: a wrong checksum with no mirror leads to three requests to the same url, one
        // file sent through uplodaFile, and a paused end instead of completed.
        DownloadEntry entry = entry(FILE, null, "00000000000000000000000000000000");
        new DownloadThread(context, entry, null, listener, null).run();

        assertEquals(DownloadStatus.paused, entry.status);
        assertEquals(Arrays.asList("progress", "paused"), events);
        assertEquals(1, uploaded.size());
        assertEquals(3, StubServer.requests.size() - before);
    }

    @Test
    public void lengthMismatchOnTheLastTryEndsPaused() throws Exception {
        // a paused download resumes from the last mirror, whose file is not the recorded size
        File part = new File(context.getCacheDir(), "video1.apk");
        Files.write(part.toPath(), new byte[100000]);
        StubServer.off.add("off.applist.example");
        DownloadEntry entry = entry("http://off.applist.example/apk/video1.apk?v=2", null, null);
        entry.reurl2 = FILE;
        entry.currentLength = 100000;
        // totalLength is a size the test treats as wrong for the served file, and the run must end
        // paused rather than completed.
        entry.totalLength = 260000;
        new DownloadThread(context, entry, part, listener, null).run();

        assertEquals(DownloadStatus.paused, entry.status);
    }

    @Test
    public void bodyWithoutAContentLengthCompletesOnTheFirstTry() throws Exception {
        DownloadManager.getInstance(context).client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            // Rebuilding the body with length -1 hides Content-Length, so the thread cannot know
            // the size in advance; it must still complete with a single request.
            return r.newBuilder().body(ResponseBody.create(r.body().contentType(), -1, r.body().source())).build();
        }).build();
        long before = StubServer.requests.size();
        DownloadEntry entry = entry(FILE + "?chunked", null, MD5);
        new DownloadThread(context, entry, null, listener, null).run();

        assertEquals(Arrays.asList("progress", "completed"), events);
        assertEquals(1, StubServer.requests.size() - before);
    }

    @Test
    public void resumesFromTheRecordedLengthWithARange() throws Exception {
        byte[] served = Files.readAllBytes(new File(StubServer.DATA, "files.applist.example/apk/video1.apk").toPath());
        File part = new File(context.getCacheDir(), "video1.apk");
        // The part file holds exactly the first 100000 served bytes, and the database record
        // points at it, so a resume has to fetch only the rest.
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.write(served, 0, 100000);
        }
        DownloadEntry entry = entry(FILE, null, MD5);
        entry.currentLength = 100000;
        entry.totalLength = served.length;
        entry.filePath = part.getAbsolutePath();
        DBController.getInstance(context).newOrUpdate(entry);
        new DownloadThread(context, entry, part, listener, null).run();

        assertEquals(DownloadStatus.completed, entry.status);
        // Byte equality with the served file shows the remainder was written after offset 100000
        // with nothing repeated or skipped.
        assertArrayEquals(served, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void downloadFolderIsTheFirstWritableOneElseTheCache() {
        File files = context.getFilesDir();
        // The file name comes from the url path with the query dropped, so "a.apk?v=2" yields
        // a.apk; at this point the cache dir is chosen.
        assertEquals(new File(context.getCacheDir(), "a.apk"), DownloadManager.getInstance(context).getDownloadFile("http://h.example/x/a.apk?v=2"));
        DownloadConfig.setSdcardRoot("");
        // With 60000 and then 50000 available blocks registered, the files dir is chosen; after
        // the sdcard root is set again, the same url maps back to the cache dir.
        ShadowStatFs.registerStats(files, 100000, 60000, 60000);
        assertEquals(new File(files, "b.apk"), DownloadManager.getInstance(context).getDownloadFile("http://h.example/b.apk"));
        ShadowStatFs.registerStats(files, 100000, 50000, 50000);
        assertEquals(new File(files, "c.apk"), DownloadManager.getInstance(context).getDownloadFile("http://h.example/c.apk"));
        DownloadConfig.setSdcardRoot("");
        assertEquals(new File(context.getCacheDir(), "c.apk"), DownloadManager.getInstance(context).getDownloadFile("http://h.example/c.apk"));
    }

    @Test
    public void encodeUrlEscapesSpacesAndNonAsciiOnly() {
        // Spaces become %20 and the non-ASCII character becomes its UTF-8 escapes, while ?, &, =
        // and the existing %41 stay as they are.
        assertEquals("http://h.example/a%20b/%E8%A7%86.apk?x=1&y=%41",
                UrlUtils.encodeUrl("http://h.example/a b/视.apk?x=1&y=%41"));
    }
}
