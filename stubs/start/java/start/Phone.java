/*
 * The phone and the user for the README's start command (StartApp) and the job tests: no part of
 * the app. It starts the stand-ins, sets the device state a phone would have, starts MainActivity
 * as the launcher does, runs the main looper in real time while the background threads work, and
 * acts as the user (tap, type, keys) and as the screen (screenshot, texts and ids).
 *
 * API (all static, on the test thread, which is the main thread under LooperMode PAUSED):
 *   launch()               server stand-in, device state, Robolectric.buildActivity(MainActivity).setup()
 *   run(ms)                the main looper in real time for ms, background threads running meanwhile
 *   runUntil(cond, ms)     the same until cond holds; false if it never did
 *   screen()               the view of the screen on top of the flow container (e.g. a TurnOnToyView)
 *   find(idOrText)         a shown view by id name or visible text, top window first; null if none
 *   tap(idOrText), type(idOrText, text), key(name), back()   what the user does; each then runs 500 ms
 *   drag(idOrText, dx, dy) a finger down at the view's middle, moved slowly by dx, dy of its width, height, held, lifted
 *   wifi(on, announce)     the phone's Wi-Fi connected or off, with the system's connectivity broadcast
 *   step(line)             one line of the steps syntax (see StartApp)
 *   record(dir, name)      dir/name.png (NATIVE graphics) and dir/name.txt (shown views: ids, texts)
 * The user's setup of a new toy (ToyStandIn), in steps; each waits as the user would, else throws:
 *   setUpToy(toy)          all of it, launch (unless launched) to DashboardView, about 20 s: the steps below,
 *                          on the toy's first network with internet ("Home"/"secret12" added when it has none)
 *   pairToy(toy)           launch unless launched, toy on, paired: ends on AgeView
 *   toWifiSetup(toy)       age 42, terms accepted, e-mail skipped: ends on NetworksListView listing its networks
 *   joinNetwork(network)   a toy.networks entry picked (password typed when secured), toy online, NEXT: ends
 *                          on SelectionView (alias)
 *   finishSetup(toy)       alias and power as the wheels show, START once setup is done (toy.setupStage,
 *                          default SETUP_COMPLETE), intro pressed through (toy.press()): ends on DashboardView
 *   putOffWatchWithMe()    the dashboard's one-time Watch With Me prompt answered "Not now", its hint OK
 * Device state: Wi-Fi connected (ConnectivityManager shadow), 1080x1920 xxhdpi portrait in the default
 * locale's language, auto-rotate on, a speaker that plays any sound for 1.5 s, Bluetooth present and on
 * with BLE, the manifest's permissions granted, 4 GB free storage, BleService bound as the system binds
 * it, and each frame drawn (Robolectric's real draw traversals), which moves scrolls and view animations
 * on. One launch a JVM: the app's singletons live for the process, so surefire gives each test class a
 * JVM of its own.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.bravelio.spiderman.MainActivity;
import com.draletix.mobile.ble.central.BleService;
import com.draletix.mobile.ui.v3.views.AgeView;
import com.draletix.mobile.ui.v3.views.ConnectingView;
import com.draletix.mobile.ui.v3.views.DashboardView;
import com.draletix.mobile.ui.v3.views.EmailView;
import com.draletix.mobile.ui.v3.views.NetworkSettingsView;
import com.draletix.mobile.ui.v3.views.NetworksListView;
import com.draletix.mobile.ui.v3.views.SelectionView;
import com.draletix.mobile.ui.v3.views.TermsView;
import com.draletix.mobile.ui.v3.views.TurnOnToyView;
import com.draletix.mobile.ui.v4.views.ContentDownloadView;
import com.draletix.mobile.ui.v4.views.IntroView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import toy.ToyStandIn;

public final class Phone {

    private static final long SETTLE_MS = 500;
    private static final int SOUND_MS = 1500;
    private static MainActivity activity;

    private Phone() {
    }

    public static MainActivity launch() throws Exception {
        toyserver.ToyServer.ensureRunning();
        // (the toy stand-in, stubs/toy, is the user's to switch on: the step "toy on")
        // the device's language is the default locale (en-US unless a test sets another)
        RuntimeEnvironment.setQualifiers("b+" + Locale.getDefault().toLanguageTag().replace('-', '+') + "-w360dp-h640dp-port-xxhdpi");
        Application app = RuntimeEnvironment.getApplication();
        wifi(true, false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (File dir : new File[] {Environment.getDataDirectory(), app.getFilesDir(), app.getExternalFilesDir(null)}) {
            ShadowStatFs.registerStats(dir, 2000000, 1000000, 1000000);
        }
        // the system's part of bindService: it creates the manifest's service and hands on its binder
        Intent ble = new Intent(app, BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ble, ble.getComponent(),
                Robolectric.setupService(BleService.class).onBind(ble));
        // the speaker: it plays any sound it is given, for a short time
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        // the display's part: each frame drawn, which moves the views' scrolls and animations on
        ShadowView.setUseRealDrawTraversals(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** The phone's Wi-Fi connected or off; announced, as the system does, unless before the start. */
    public static void wifi(boolean on, boolean announce) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (announce) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static MainActivity activity() {
        return activity;
    }

    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Idles the main looper, moving its clock with the real one, until cond or ms have passed. */
    public static boolean runUntil(BooleanSupplier cond, long ms) {
        long start = System.nanoTime();
        long last = start;
        while (!cond.getAsBoolean()) {
            long now = System.nanoTime();
            if (now - start > ms * 1000000) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    public static View screen() {
        ViewGroup container = activity.container;
        return container.getChildCount() == 0 ? null : container.getChildAt(container.getChildCount() - 1);
    }

    /** The shown windows, bottom first. */
    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (root.isShown()) {
                shown.add(root);
            }
        }
        return shown;
    }

    public static View find(String idOrText) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String idOrText) {
        if (!view.isShown()) {
            return null;
        }
        if (idOrText.equals(idName(view)) || view instanceof TextView
                && idOrText.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View found(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown with id or text: " + idOrText);
        }
        return view;
    }

    /** A finger down and up at the middle of the view, through its window. */
    public static void tap(String idOrText) {
        touch(idOrText, 0, 0, 0);
    }

    /**
     * A finger down at the middle of the view, moved in ten steps over a second by dx, dy times its
     * width, height, held still for a second (so lists and wheels don't fling), then up.
     */
    public static void drag(String idOrText, float dx, float dy) {
        touch(idOrText, dx, dy, 10);
    }

    /** A finger down at the middle of the view, through its window, moved in steps of 100 ms, held still as long, lifted. */
    private static void touch(String idOrText, float dx, float dy, int steps) {
        View view = found(idOrText);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        dx *= view.getWidth();
        dy *= view.getHeight();
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 2 * steps; i++) {
            float part = Math.min(i, steps) / (float) steps;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x + dx * part, y + dy * part, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 200 * steps + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        run(SETTLE_MS);
    }

    /** Taps the field, then commits the text through its input connection, as a keyboard does. */
    public static void type(String idOrText, String text) {
        tap(idOrText);
        View field = found(idOrText);
        field.requestFocus();
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        run(SETTLE_MS);
    }

    /** A key pressed on the top window, by its KeyEvent name without KEYCODE_ (BACK, VOLUME_UP). */
    public static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        long down = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        top.dispatchKeyEvent(new KeyEvent(down, down + 50, KeyEvent.ACTION_UP, code, 0));
        run(SETTLE_MS);
    }

    public static void back() {
        key("BACK");
    }

    // The user's way from a new toy to the dashboard, in steps that tests reuse: each waits as the
    // user would and fails, naming what it waited for, when that never comes.

    /** Launches unless launched, then turns the toy on and pairs it: ends on the age screen. */
    public static void pairToy(ToyStandIn toy) throws Exception {
        if (activity == null) {
            launch();
        }
        await(() -> screen() instanceof TurnOnToyView, 20000, "the turn-on-toy screen");
        toy.powerOn();
        await(() -> screen() instanceof AgeView, 30000, "the age screen");
    }

    /** From the age screen: age 42, terms accepted, e-mail skipped: ends on the Wi-Fi list with the toy's networks. */
    public static void toWifiSetup(ToyStandIn toy) {
        tap("fourLabel");
        tap("twoLabel");
        tap("continueButton");
        await(() -> screen() instanceof TermsView, 5000, "the terms");
        tap("continueButton");
        await(() -> screen() instanceof EmailView, 5000, "the e-mail screen");
        tap("skipButton");
        await(() -> screen() instanceof NetworksListView && toy.networks.keySet().stream().allMatch(ssid -> find(ssid) != null),
                20000, "the toy's networks listed");
    }

    /** From the Wi-Fi list: the network picked (and its password typed) until the toy is online: ends on the alias wheels. */
    public static void joinNetwork(ToyStandIn.Network network) {
        tap(network.ssid);
        if (network.password != null) {
            await(() -> screen() instanceof NetworkSettingsView, 5000, "the password screen");
            type("passwordInput", network.password);
            tap("nextButton");
        }
        await(() -> screen() instanceof ConnectingView && find("SUCCESS!") != null, 60000, "the toy online");
        tap("nextButton");
        await(() -> screen() instanceof SelectionView, 5000, "the alias wheels");
    }

    /**
     * From the alias wheels: alias and power as the wheels show them, START once the toy's setup is
     * done, its intro pressed through: ends on the dashboard.
     */
    public static void finishSetup(ToyStandIn toy) {
        tap("nextButton");
        await(() -> find("PICK YOUR POWER") != null, 10000, "the power wheels");
        tap("nextButton");
        await(() -> screen() instanceof ContentDownloadView && find("startButton") != null, 30000, "setup done (START)");
        tap("startButton");
        await(() -> screen() instanceof IntroView, 10000, "the intro");
        ViewPager pages = (ViewPager) find("tipsPager");
        while (pages.getCurrentItem() < 3) {
            int page = pages.getCurrentItem();
            toy.press();
            await(() -> pages.getCurrentItem() > page, 10000, "the intro's next page");
        }
        await(() -> pages.getScrollX() == 3 * pages.getWidth(), 5000, "the intro's last page in place");
        tap("continueButton");
        await(() -> screen() instanceof DashboardView, 10000, "the dashboard");
    }

    /**
     * The whole setup of a new toy by the user's path, from the launch (unless launched) to the
     * dashboard; the toy's first network with internet is joined (toy.network(...) adds one; none: Home).
     */
    public static void setUpToy(ToyStandIn toy) throws Exception {
        if (toy.networks.isEmpty()) {
            toy.network("Home", "secret12", 4, true);
        }
        pairToy(toy);
        toWifiSetup(toy);
        joinNetwork(toy.networks.values().stream().filter(n -> n.internet).findFirst().get());
        finishSetup(toy);
    }

    /** On the dashboard: its one-time Watch With Me prompt put off ("Not now"), then the hint's OK. */
    public static void putOffWatchWithMe() {
        await(() -> find("Not now") != null, 10000, "the Watch With Me prompt");
        tap("Not now");
        tap("OK");
    }

    private static void await(BooleanSupplier cond, long ms, String what) {
        if (!runUntil(cond, ms)) {
            View shown = screen();
            throw new IllegalStateException("waited " + ms + " ms for " + what + "; on screen: "
                    + (shown == null ? null : shown.getClass().getSimpleName()));
        }
    }

    /** One step: tap X | type X TEXT | drag X DX DY | back | key NAME | wait MS | wifi on|off | toy ARGS (X: id name or text). */
    public static void step(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                tap(rest);
                break;
            case "type":
                String[] field = rest.split("\\s+", 2);
                type(field[0], field.length > 1 ? field[1] : "");
                break;
            case "drag":
                String[] by = rest.split("\\s+");
                drag(by[0], Float.parseFloat(by[1]), Float.parseFloat(by[2]));
                break;
            case "back":
                back();
                break;
            case "key":
                key(rest);
                break;
            case "wait":
                run(Long.parseLong(rest));
                break;
            case "wifi":
                wifi(rest.equals("on"), true);
                run(SETTLE_MS);
                break;
            case "toy":
                // what the user does to the toy stand-in (stubs/toy): toy on, off, ...
                toy.ToyStandIn.step(rest);
                run(SETTLE_MS);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Writes dir/name.png, the windows as drawn, and dir/name.txt, their shown views. */
    public static void record(File dir, String name) throws IOException {
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        try (PrintWriter text = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            for (View root : windows()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                int x = (shot.getWidth() - root.getWidth()) / 2;
                int y = root == decor ? 0 : (shot.getHeight() - root.getHeight()) / 2;
                canvas.save();
                canvas.translate(x, y);
                root.draw(canvas);
                canvas.restore();
                text.println((root == decor ? "activity " : "window ") + params.getTitle());
                dump(root, 1, x, y, text);
            }
        }
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void dump(View view, int depth, int x, int y, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        }
        out.println(line.append(" [").append(at[0] + x).append(',').append(at[1] + y).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']'));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), depth + 1, x, y, out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
