package com.mivorio.dev804224.app945856;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as its host would: launches a screen (-Dscreen=simple class name, else the first
 * launcher entry), takes the steps given in -Dtap and prints the track line after each, lays it
 * out at 480x800, saves target/screen.png and prints the texts it shows and the sounds that are
 * set. Steps, comma-separated: a row's position taps the row; a view or menu id's name clicks it;
 * ROW:STRING_NAME picks the row menu item of that title; "allow" grants the permissions last asked
 * for; "wait" lets 10 seconds pass; "notification" taps the playback notification; "rotate" turns
 * the screen, which makes it anew from its saved state. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        RobolectricHost host = new RobolectricHost();
        String screen = System.getProperty("screen", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launch, 0);
        for (ResolveInfo entry : entries) {
            System.out.println("launcher entry: " + entry.activityInfo.name);
        }
        String name = screen.isEmpty() ? entries.get(0).activityInfo.name : getClass().getPackage().getName() + "." + screen;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(launch).setClassName(host.app, name)).setup();
        Activity activity = controller.get();
        host.run(1000);
        for (String step : System.getProperty("tap", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.matches("\\d+")) {
                ViewGroup list = activity.findViewById(R.id.recycler);
                list.getChildAt(Integer.parseInt(step)).performClick();
            } else if (step.equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            } else if (step.matches("\\d+:\\w+")) {
                ViewGroup list = activity.findViewById(R.id.recycler);
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                list.getChildAt(Integer.parseInt(step.split(":")[0])).createContextMenu(menu);
                String title = activity.getString(activity.getResources().getIdentifier(step.split(":")[1], "string", activity.getPackageName()));
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equals(title)) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
            } else if (step.equals("allow")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                shadowOf(host.app).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            } else if (step.equals("notification")) {
                Notification shown = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
                // The screen gets a copy of the notification's intent, as on a device, which the
                // notification's later updates leave as it was.
                controller = Robolectric.buildActivity(type, new Intent(shadowOf(shown.contentIntent).getSavedIntent())).setup();
                activity = controller.get();
            } else if (step.equals("rotate")) {
                activity = controller.recreate().get();
            } else {
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                if (activity.findViewById(id) != null) {
                    activity.findViewById(id).performClick();
                } else {
                    shadowOf(activity).clickMenuItem(id);
                }
            }
            host.run(1000);
            System.out.println("after " + step + ": " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + " " + ((TextView) activity.findViewById(R.id.time_current)).getText());
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name);
        System.out.println("title: " + activity.getTitle());
        printTexts(root);
        for (int sound : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            if (RingtoneManager.getActualDefaultRingtoneUri(activity, sound) != null) {
                System.out.println("sound " + sound + ": " + RingtoneManager.getActualDefaultRingtoneUri(activity, sound));
            }
        }
        System.out.println("picture: " + png.getAbsolutePath());
        host.destroy();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
