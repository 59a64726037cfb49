package com.selmeria.peiqiyi;

import static com.selmeria.peiqiyi.ScreenDriver.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.selmeria.peiqiyi.instrument.StandInInstrument;
import com.selmeria.peiqiyi.model.CommandFrames;
import com.selmeria.peiqiyi.model.FrameParser;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.scan.DeviceScanDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import b.b.a.d.b_2;

@RunWith(RobolectricTestRunner.class)
public class MyKANE9506ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as broadcasts are delivered, so it is read only after idle().
     */
    private final List<Intent> answers = new ArrayList<>();
    private ServiceController<MyKANE9506Service> service;

    @Before
    public void startService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // as ZiYouPeiQiActivity.initDevice sets the library up
        b.b.a.a_2.k().s(app);
        b.b.a.a_2.k().e(true).C(1, 5000L).D(20).A(10000L).B(5000);
        // Registered as not exported, so only broadcasts from this app reach answers.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("888"), Context.RECEIVER_NOT_EXPORTED);
        // Only create() runs. No start command is sent, and the service gets its orders through
        // the broadcasts sent by send().
        service = Robolectric.buildService(MyKANE9506Service.class).create();
    }

    @After
    public void stopService() {
        // Destroying the service after each test keeps one test's service from receiving the next
        // test's broadcasts.
        service.destroy();
    }

    /**
     * idle() delivers the broadcast and runs whatever the service posts to the main looper before
     * the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent.setAction("88"));
        idle();
    }

    @Test
    public void pickedInstrumentConnectsAndAnswersACommand() {
        // Serial 2306015 and variant 27 are the values GasTable must hold once this device is
        // picked.
        StandInInstrument gmx = StandInInstrument.putInRange("2306015", 27);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Plays a screen's handler. Message 404 carries the picked b_2, which is stored in
        // GasTable.bleDevice, the field the second test sets directly before 启动.
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 404) {
                    GasTable.bleDevice = (b_2) msg.obj;
                }
            }
        };
        new DeviceScanDialog(activity, screen).show();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(gmx.name, ((b_2) list.getItemAtPosition(0)).d());
        // A null view is enough for performItemClick here, since the dialog acts on position 0.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("2306015", GasTable.serialCode);
        assertEquals(27, GasTable.variant);

        send(new Intent().putExtra("启动", "启动"));
        // The first answer after 启动 is the connected message. Later answers follow in order of
        // arrival.
        assertEquals("已连接,可以操作仪器了", answers.get(0).getStringExtra("888"));

        byte[] frame = CommandFrames.buildReadBatteryFrame();
        send(new Intent().putExtra("命令", frame));
        // The instrument receives the very bytes sent, so the frame passes through the service
        // unchanged.
        assertArrayEquals(frame, gmx.frames.get(0));
        // The reply bytes arrive under extra 999 of the second answer. Feeding them to FrameParser
        // updates batteryVoltage.
        FrameParser.onBytesReceived(answers.get(1).getByteArrayExtra("999"));
        assertEquals(12.2f, GasTable.batteryVoltage, 0.001f);

        send(new Intent().putExtra("关闭服务", "关闭服务"));
        // 关闭服务 makes the service stop itself, as the shadow records.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void instrumentOutOfRangeTimesOutAfterTheRetry() {
        GasTable.bleDevice = new b_2(ShadowBluetoothDevice.newInstance("02:47:4D:58:00:01"));
        send(new Intent().putExtra("启动", "启动"));
        // Looper time is advanced by hand. Nothing is broadcast within the first 14 s, and after
        // 12 s more, 26 s in all, the timeout message is the first answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, answers.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("连接超时", answers.get(0).getStringExtra("888"));
    }
}
