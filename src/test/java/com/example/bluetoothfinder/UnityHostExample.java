/*
 * Walks through one session as the game would, printing each step instead of asserting: find a
 * device, pair it, send a message, receive a reply, disconnect. The radio is played by Robolectric
 * shadows, and bond and discovery events are sent as broadcasts. It uses the same sequence that
 * BluetoothMainTest checks, so the printed log shows what the game object named "BluetoothManager"
 * would receive.
 */
package com.example.bluetoothfinder;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;

/** Plays the game's part: `mvn -q test -Dtest=UnityHostExample`. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // This sends Robolectric's log to stdout, so the lines the UnityPlayer stub logs are
        // printed.
        ShadowLog.stream = System.out;
        // The player launches the plug-in's activity.
        BluetoothMain activity = Robolectric.buildActivity(BluetoothMain.class).setup().get();

        // The game's script.
        BluetoothMain main = BluetoothMain.instance();
        BluetoothMain.registerMessageHandler(new PluginCallback() {
            public void onError(String message) { System.out.println("callback onError: " + message); }
            public void OnBluetoothFinded(String message) { System.out.println("callback OnBluetoothFinded: " + message); }
        });
        // Log lines read "BluetoothManager.GBt_…" because that name is passed here.
        main.setContext(activity, "BluetoothManager", 16);
        main.StartFindBluetooth();

        // The radio finds one device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
        shadowOf(device).setCreatedBond(true);
        // This reports the device as found, making it the one pairDevice picks by name and
        // address.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        // The game pairs it; the system reports the bond, and the plug-in connects.
        main.pairDevice("HC-05", "00:11:22:33:44:55");
        // BluetoothMainTest shows that this BONDING to BONDED broadcast is what opens the client
        // socket.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));

        main.SendMessage(Base64.encodeToString("hello".getBytes("UTF-8"), Base64.DEFAULT));
        byte[] sent = new byte[16];
        // This reads the frame: 0xfe, the five bytes of "hello", and zero padding, for 16 bytes in
        // all.
        shadowOf(main.ClientSocket).getOutputStreamSink().read(sent);
        System.out.println("device got: " + java.util.Arrays.toString(sent));

        // The device answers with one frame.
        byte[] frame = new byte[16];
        frame[0] = (byte) 0xfe;
        // The reply uses the same layout: 0xfe, then "world" in bytes 1 to 5, with the rest left
        // at zero.
        System.arraycopy("world".getBytes("UTF-8"), 0, frame, 1, 5);
        OutputStream peer = shadowOf(main.ClientSocket).getInputStreamFeeder();
        peer.write(frame);
        peer.flush();

        main.Disconnect();
    }

    private static void broadcast(Intent intent) {
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The intent carries only the extras it was built with. Idling the main looper makes the
        // receivers handle it before the next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
