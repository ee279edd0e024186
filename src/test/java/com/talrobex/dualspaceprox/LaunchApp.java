package com.talrobex.dualspaceprox;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrobex.apiserver.ApiServer;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: {@code mvn -q test -Dtest=LaunchApp [-Dclick=id[,id...]] [-Dclones=N]
 * [-Dapps=N] [-Dqualifiers=...]}. Starts the real Application and the LAUNCHER activity as an online
 * phone whose user allowed the app's permissions would, with the API server stand-in up on the port
 * that {@code api_base_url} names, follows each screen into the one it starts, and writes
 * {@code <buildDir>/launch/N-<Activity>.png} and {@code .txt} (the visible views) per screen.
 * {@code -Dapps=N} sample apps (default 4) are on the phone; {@code -Dclones=N} clones the first N
 * first, so the app starts initialized. {@code -Dclick} clicks those views (by id name, or by text for
 * views without one; {@code id:K} clicks the K-th shown match; {@code id=text} types the text into
 * that field) on the last screen and its dialog or popup, in turn, and shows what comes next. At the
 * end it prints the feedback and the mails the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LaunchApp.OnlinePhone.class)
public class LaunchApp {
    private final File out = new File(System.getProperty("buildDir", "target"), "launch");
    private int screen;
    private int toasts;

    /** The host's part, before the app's own start: the phone is online and the API server runs. */
    public static class OnlinePhone extends SuperBoostApplication {
        @Override
        public void onCreate() {
            TestApps.online(this);
            try {
                ApiServer.start(Uri.parse(getString(R.string.api_base_url)).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Ends the run: what the API server holds, then the server stops. */
    @After
    public void stopServer() {
        System.out.println("api server feedback: " + ApiServer.getFeedback());
        System.out.println("api server mails: " + ApiServer.getOutbox());
        ApiServer.stop();
    }

    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w411dp-h891dp-xhdpi"));
        Application app = RuntimeEnvironment.getApplication();
        int clones = Integer.getInteger("clones", 0);
        String[] pkgs = TestApps.phoneWithApps(Math.max(clones, Integer.getInteger("apps", 4)));
        if (clones > 0) {
            TestApps.cloneAll(Arrays.copyOf(pkgs, clones));
        }
        out.mkdirs();
        for (File old : out.listFiles()) {
            old.delete(); // screens of an earlier run
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = follow(launcher);
        String clicks = System.getProperty("click", "");
        for (String click : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            List<View> overlays = overlays();
            View root = overlays.isEmpty() ? activity.getWindow().getDecorView() : overlays.get(overlays.size() - 1);
            String[] typed = click.split("=", 2);
            String[] idAt = typed[0].split(":");
            List<View> hits = new ArrayList<>();
            walk(root, "", null, idAt[0], hits);
            int n = idAt.length > 1 ? Integer.parseInt(idAt[1]) : 1;
            if (hits.size() < n) {
                throw new AssertionError("no visible view #" + click + " on " + activity.getClass().getSimpleName());
            }
            View view = hits.get(n - 1);
            if (typed.length > 1) {
                ((TextView) view).setText(typed[1]);
                System.out.println("typed #" + click);
                continue;
            }
            // a tap lands on the nearest clickable view around it, or on the list item it is in
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            boolean handled;
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                handled = list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                handled = view.performClick();
            }
            System.out.println("click #" + click + (handled ? "" : " (no click listener)"));
            settle();
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = follow(next);
            } else {
                capture(activity, next); // stays on this screen; an intent for another app is listed
            }
        }
    }

    /** Starts the intent's activity, captures it, and goes on into what it starts while it finishes. Null intent: null. */
    private Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            Intent next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            capture(activity, next);
            intent = activity.isFinishing() ? next : null;
        }
        return activity;
    }

    /** Runs the main looper for a second of clock time while background work goes on. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Writes the screen's PNG and dump; lists the screens it started (next first) and a new toast. */
    private void capture(Activity activity, Intent next) throws Exception {
        String name = ++screen + "-" + activity.getClass().getSimpleName();
        StringBuilder dump = new StringBuilder(name + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        for (Intent started = next; started != null; started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) {
            dump.append("started: ").append(started.getComponent() != null ? started.getComponent().getClassName() : started).append('\n');
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.jumpDrawablesToCurrentState(); // check marks and the like in their end state
        decor.draw(canvas);
        walk(decor, "", dump, null, null);
        for (View overlay : overlays()) {
            dump.append("window over it:\n");
            walk(overlay, "  ", dump, null, null);
            // placed by its window's gravity and offsets, kept on screen, as the window manager does
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, overlay.getWidth(), overlay.getHeight(),
                    new Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(Math.max(0, Math.min(at.left, decor.getWidth() - overlay.getWidth())),
                    Math.max(0, Math.min(at.top, decor.getHeight() - overlay.getHeight())));
            overlay.draw(canvas);
            canvas.restore();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            dump.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        try (OutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter txt = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            txt.print(dump);
        }
        System.out.print(dump);
    }

    /** The root views of a showing dialog and popup window, drawn over the activity. */
    private static List<View> overlays() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView().getRootView());
        }
        return roots;
    }

    /**
     * Goes through the shown views in drawing order: with a dump, one line each (class, #id,
     * bounds on screen, text, clickable); with an id, collects the views of that id name or text.
     */
    private static void walk(View view, String indent, StringBuilder dump, String id, List<View> hits) {
        if (!view.isShown()) {
            return;
        }
        String name = null;
        try {
            name = view.getId() == View.NO_ID || (view.getId() >>> 24) == 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id made at run time has no name
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        if (hits != null && (id.equals(name) || id.contentEquals(text))) {
            hits.add(view);
        }
        if (dump != null) {
            Rect r = new Rect();
            view.getGlobalVisibleRect(r);
            dump.append(indent).append(view.getClass().getSimpleName()).append(name != null ? " #" + name : "").append(' ').append(r.toShortString());
            if (text.length() > 0) {
                dump.append(" \"").append(text).append('"');
            }
            dump.append(view.isClickable() ? " clickable\n" : "\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            walk(((ViewGroup) view).getChildAt(i), indent + "  ", dump, id, hits);
        }
    }
}
