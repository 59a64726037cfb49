package com.selmeria.peiqiyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does, under Robolectric (not a test): the launcher screen
 * ZiYouPeiQiActivity with the stand-in server, permissions granted when the app asks, the Bluetooth
 * service created when the app starts it, and the stand-in instrument connected; then it saves a
 * screenshot and prints the texts the screen shows. Argument: the screenshot file
 * (default target/ziyoupeiqi.png).
 */
public class StartApp {

    public static void main(String[] args) {
        // the host runs in Robolectric's own class loader: the file name goes as a property
        System.setProperty("startapp.screenshot", args.length > 0 ? args[0] : "target/ziyoupeiqi.png");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the app's upload thread never ends, so the host ends the process
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h450dp-land-mdpi")
    public static class Host {

        private static void idle(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            } while (System.currentTimeMillis() < end);
        }

        private static void tap(View view) throws InterruptedException {
            view.performClick();
            idle(100);
        }

        private static View inLatestDialog(int id) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.findViewById(id);
        }

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            MakerServer server = new MakerServer();
            server.start(13);
            GasTable.updateUrl = server.updateUrl();
            GasTable.ipUrl = server.registrationUrl();

            Activity screen = Robolectric.buildActivity(ZiYouPeiQiActivity.class).setup().get();
            idle(100);
            // the app starts its Bluetooth service
            Robolectric.buildService(MyKANE9506Service.class, shadowOf(app).getNextStartedService()).create();
            // first start: the privacy notice, agreed
            tap(inLatestDialog(R.id.tongyi));

            // connect: the app asks for its permissions, the user allows them
            tap(screen.findViewById(R.id.connect));
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            idle(100);

            StandInInstrument gmx = StandInInstrument.putInRange();
            tap(screen.findViewById(R.id.connect));
            ListView found = (ListView) inLatestDialog(R.id.list);
            idle(500);
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
            idle(100);
            tap(inLatestDialog(R.id.queding));
            // the poll thread reads the instrument, then refreshes the screen each second
            idle(4000);

            File screenshot = new File(System.getProperty("startapp.screenshot"));
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            screenshot.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Instrument " + gmx.name + ", connected: " + (GasTable.startX == 1));
            printTexts(root);
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
            server.stop();
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                System.out.println(id + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
