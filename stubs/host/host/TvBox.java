/*
 * Stand-in for the TV box that runs the app: it starts the stub servers, launches VideoApplication
 * and MainActivity on a 1920x1080 screen under Robolectric and reads remote keys from stdin
 * (left, right, up, down, ok, back, wait N, quit). It does the host's part only: hands each key to
 * the top activity, runs the main looper, creates the services and activities that were started,
 * delivers broadcasts, and installs the package of an install intent. After each key it prints what
 * the screen shows and writes target/screen-N.png.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvBox {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int shots;

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer.start(); // before the application starts: its proxy settings reach the sandbox
        Result result = JUnitCore.runClasses(TvBox.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV box has no touch screen
        ShadowStatFs.registerStats("/", 4000000, 2000000, 2000000); // 16 GB of storage, 8 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("== start");
        activities.push(Robolectric.buildActivity(com.tv.videoapps.MainActivity.class).setup());
        host(3000);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!activities.isEmpty() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            System.out.println("== " + line.trim());
            switch (words[0]) {
                case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
                case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
                case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
                case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
                case "ok": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
                case "back": key(KeyEvent.KEYCODE_BACK); break;
                case "wait": host(1000L * (words.length > 1 ? Integer.parseInt(words[1]) : 1)); break;
                case "quit": return;
                default: System.out.println("   keys: left right up down ok back, wait N, quit"); continue;
            }
            show();
        }
    }

    private void key(int code) throws Exception {
        Activity top = activities.peek().get();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host(500);
    }

    /** runs the host for about the given time: the main looper, services, activities, installs */
    private void host(long millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication shadow = shadowOf(app);
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                // Every start is passed flags 0 and startId 1, unlike Android, which gives each
                // start of a running service a new, increasing startId.
                service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            while ((intent = shadow.getNextStartedActivity()) != null) {
                start(intent);
            }
            ActivityController<? extends Activity> top = activities.peek();
            if (top != null && top.get().isFinishing()) {
                // Only the activity on top is checked for finishing, once per pass; one that
                // finishes below the top stays on the stack until it reaches the top, whereas
                // Android destroys a finishing activity wherever it sits.
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    // The uncovered activity is only resumed, since it was only paused when
                    // covered; Android also stops a fully covered activity and restarts it before
                    // resuming.
                    activities.peek().resume();
                }
            }
        } while (System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) throws Exception {
        Uri data = intent.getData();
        if (data != null && "application/vnd.android.package-archive".equals(intent.getType())) {
            install(new File(data.getPath()));
            return;
        }
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // The activity underneath is paused but never stopped while the new one covers it,
            // unlike Android.
            activities.peek().pause();
            activities.push(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
        } else {
            // Activities of other packages are only printed, never launched; Android would start
            // the other app's activity or throw when no activity matches.
            System.out.println("   opened: " + (component != null ? component.flattenToShortString() : intent));
        }
    }

    /** the package installer: reads the apk's package name, adds it and broadcasts PACKAGE_ADDED */
    private void install(File apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package: name='([^']+)'").matcher(out);
        if (aapt.waitFor() != 0 || !m.find()) {
            System.out.println("   install failed: " + apk.getName() + " is no apk");
            return;
        }
        String pkg = m.group(1);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Every installed package gets a single launcher activity, the package name plus ".Main",
        // whatever the apk declares; Android's installer registers the activities listed in the
        // apk's manifest.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        System.out.println("   installed: " + pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    private void show() throws Exception {
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        System.out.println("   screen: " + (top == null ? "(the app has exited)" : top.getClass().getSimpleName()));
        if (top != null) {
            View root = top.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1920, 1080);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen-" + (shots++) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
    }

    /** each card, the message bar's items and the shown texts */
    private void print(View view) throws Exception {
        Object tag = view.getTag();
        if (view instanceof com.tv.videoapps.screen.AppItemView) {
            com.tv.videoapps.screen.AppItemView card = (com.tv.videoapps.screen.AppItemView) view;
            System.out.println("   card " + tag + ": " + card.getName() + ", " + card.getDownnum()
                    + (field(card, "installed").equals(true) ? ", installed" : "")
                    + (field(card, "started").equals(true) && field(card, "installed").equals(false) ? ", progress " + field(card, "progress") + "/" + field(card, "total") : "")
                    + (card.isItemFocused() ? ", FOCUSED" : ""));
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("   text: " + ((TextView) view).getText() + (view.isFocused() ? ", FOCUSED" : ""));
        } else if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
