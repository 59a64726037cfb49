package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.server.MakerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        // Set before JUnitCore starts the run, so Robolectric reads it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Host.class);
        // Failures are only printed here; the exit code below carries the result.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the app's upload thread never ends, so the host ends the process
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics makes draw() paint real pixels. The qualifiers fix a landscape 800 by 450 dp
     * screen at mdpi, where 1 dp is 1 px.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h450dp-land-mdpi")
    public static class Host {

        @Test
        public void run() throws Exception {
            MakerServer server = new MakerServer();
            // 13 is the number the app sends, so no update is offered during the run.
            serve(server, 13);

            ZiYouPeiQiActivity screen = launch(ZiYouPeiQiActivity.class);
            // first start: the privacy notice, agreed
            tap(inLatestDialog(R.id.tongyi));

            // connect: the app asks for its permissions, the user allows them
            tap(screen, R.id.connect);
            // Answers the permission request the connect tap just raised.
            allow(screen);

            // the poll thread reads the instrument, then refreshes the screen each second
            StandInInstrument gmx = StandInInstrument.putInRange();
            connect(screen, gmx);

            File screenshot = new File(System.getProperty("startapp.screenshot"));
            View root = screen.getWindow().getDecorView();
            // Bitmap.createBitmap throws on a zero width or height, so the decor view must already
            // be laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // getAbsoluteFile gives a bare file name a parent folder to create.
            screenshot.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless; the quality argument is ignored for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Instrument " + gmx.name + ", connected: " + (GasTable.connectState == 1));
            printTexts(root);
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
            server.stop();
        }

        /**
         * Depth-first in child order. An invisible or gone view is skipped along with its whole
         * subtree, and empty TextViews print nothing.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                // A view without an id prints an empty name before the colon.
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                // Newlines become spaces, so each text takes one output line.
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
