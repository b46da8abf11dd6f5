/*
 * Checks BluetoothMain under Robolectric by driving its public methods, faking the radio through
 * shadows of the default adapter, the remote device and its sockets, and reading back what it
 * reports. Reports reach the test by three routes: the PluginCallback that start() registers,
 * which records calls in order; the log lines that the UnityPlayer stub writes, read through
 * log(); and toasts. The system events that BluetoothMain reacts to are sent as broadcasts, and
 * the main looper is then idled so that they are handled before the next assertion. Anything that
 * may arrive later is polled for with await().
 */
package com.example.bluetoothfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMainTest {
    /**
     * The expected log strings in the tests are built around this address and the name "HC-05"
     * given in start().
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The standard serial-port service UUID. It is advertised by each fake device, and it is the
     * only UUID that device() sets.
     */
    static final String SERIAL_PORT = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * This matches the exact log line because setContext is given the object name "Game", and the
     * UnityPlayer stub logs in the form object.method(message).
     */
    static final String CONNECTED = "Game.GBt_OnConnected(empty)";
    static final String DISCONNECTED = "Game.GBt_OnDisconnected(empty)";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * These are the callback messages in arrival order, and they are compared as a whole list. A
     * duplicate or extra call therefore fails the test.
     */
    final List<String> calls = new ArrayList<>();
    BluetoothMain main;
    BluetoothDevice device;

    @Before
    public void start() {
        // setup() runs the activity's lifecycle, so main is already the live instance, as the
        // first test asserts.
        main = Robolectric.buildActivity(BluetoothMain.class).setup().get();
        BluetoothMain.registerMessageHandler(new PluginCallback() {
            public void onError(String message) { calls.add("onError " + message); }
            public void OnBluetoothFinded(String message) { calls.add("OnBluetoothFinded " + message); }
        });
        BluetoothMain.instance().setContext(main, "Game", 16);
        device = device(ADDRESS, "HC-05");
    }

    @After
    public void disconnect() throws InterruptedException {
        // Disconnect is called only when one of the two socket fields is set, so tests that never
        // open a link skip it.
        if (main.ClientSocket != null || main.serverSocket != null) main.Disconnect();
    }

    /**
     * setCreatedBond(true) makes createBond succeed on the shadow. The UUIDs let the device be
     * matched to the serial-port service.
     */
    BluetoothDevice device(String address, String name) {
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        shadowOf(remote).setName(name);
        shadowOf(remote).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SERIAL_PORT)});
        shadowOf(remote).setCreatedBond(true);
        return remote;
    }

    /**
     * The device and both bond-state extras are attached to every action, so handlers that read
     * only EXTRA_DEVICE can share this helper.
     */
    void broadcast(String action, int previous, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // Idling the main looper delivers the broadcast to registered receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts discovery and reports the fixed device as found, so it becomes the one BluetoothMain
     * last found.
     */
    void find() {
        main.StartFindBluetooth();
        broadcast(BluetoothDevice.ACTION_FOUND, 0, 0);
    }

    void connect() throws Exception {
        // The device must be in the adapter's bonded set before pairDevice runs. The tests show
        // that a bonded device connects at once, with no bond broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        main.pairDevice("HC-05", ADDRESS);
    }

    static List<String> log() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) messages.add(item.msg);
        return messages;
    }

    /**
     * Polls up to 500 times, 10 ms apart, for roughly 5 s. It returns the first log message that
     * contains part, or null on timeout. This is used for reports that idling the main looper does
     * not deliver.
     */
    static String await(String part) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            for (String message : log()) if (message.contains(part)) return message;
        return null;
    }

    @Test
    public void startAsksForLocationUnderTheProjectsManifest() {
        assertSame(main, BluetoothMain.instance());
        assertEquals("com.example.bluetoothfinder", main.getPackageName());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void adapterSwitchesButStaysOnWhileASocketIsOpen() throws Exception {
        main.BluetoothDisable();
        assertFalse(main.IsBluetoothOn());
        main.BluetoothEnable();
        assertTrue(main.IsBluetoothOn());
        connect();
        // While a socket is open, BluetoothDisable leaves the adapter on.
        main.BluetoothDisable();
        assertTrue(main.IsBluetoothOn());
    }

    @Test
    public void discoveryAsksToEnableAndReportsEachDevice() {
        // With the adapter off, StartFindBluetooth must ask to enable it for result and still
        // start discovery.
        shadowOf(adapter).setEnabled(false);
        main.StartFindBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, 0, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, 0, 0);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, 0, 0);
        List<String> log = log();
        assertTrue(log.contains("Game.GBt_OnDeviceFounded(ACTION_DISCOVERY_STARTED)"));
        assertTrue(log.contains("Game.GBt_OnDeviceFounded(" + ADDRESS + "|HC-05)"));
        assertTrue(log.contains("Game.GBt_OnDeviceFounded(ACTION_DISCOVERY_FINISHED)"));
        assertEquals("Found device HC-05", ShadowToast.getTextOfLatestToast());
        // Each found device gives one callback, formatted as "address|name". The two
        // discovery-state broadcasts give log lines only.
        assertEquals(Arrays.asList("OnBluetoothFinded " + ADDRESS + "|HC-05"), calls);
        main.StopFindBluetooth();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void aFoundDeviceIsBondedThenConnects() throws Exception {
        shadowOf(device).setUuids(null); // not yet fetched from a freshly bonded device
        find();
        // pairDevice bonds the device but does not connect yet. CONNECTED appears only after the
        // BONDING to BONDED broadcast.
        main.pairDevice("HC-05", ADDRESS);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertFalse(log().contains(CONNECTED));
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertTrue(log().contains(CONNECTED));
    }

    @Test
    public void anUnknownDeviceFailsAndABondedOneConnectsAtOnce() throws Exception {
        main.StartFindBluetooth();
        // The address is not the found device and is not bonded. The result is exactly one "Fail
        // to pair" error and no connection.
        main.pairDevice("Other", "66:77:88:99:AA:BB");
        assertEquals(Arrays.asList("onError Fail to pair"), calls);
        assertFalse(log().contains(CONNECTED));
        connect();
        assertTrue(log().contains(CONNECTED));
    }

    @Test
    public void serveAsksToBeDiscoverableAndAcceptsAPeer() throws Exception {
        main.RequestToDiscoverable();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        // The discoverable request asks for 300 seconds.
        assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Simulates a peer reaching the listening socket. The connect report is awaited because it
        // does not come through the main looper.
        shadowOf(main.serverSocket).deviceConnected(device);
        assertNotNull(await(CONNECTED));
    }

    @Test
    public void sendWritesOneZeroPaddedFrame() throws Exception {
        connect();
        main.SendMessage(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT));
        InputStream peer = shadowOf(main.ClientSocket).getOutputStreamSink();
        byte[] frame = new byte[17];
        // The 17-byte buffer leaves room for a 17th byte, so a count of 16 checks that this read
        // got one 16-byte frame. The frame is the 0xfe header, then 1, 2, 3, then zero padding.
        assertEquals(16, peer.read(frame));
        assertArrayEquals(new byte[]{(byte) 0xfe, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frame);
    }

    @Test
    public void receiveDropsAStrayFrameAndPassesAFullPayloadWhole() throws Exception {
        connect();
        OutputStream peer = shadowOf(main.ClientSocket).getInputStreamFeeder();
        byte[] frame = new byte[16];
        // Every byte is 7 and there is no 0xfe header, so this frame must produce no
        // GBt_OnMessage.
        Arrays.fill(frame, (byte) 7);
        peer.write(frame);
        // Waits until the stray frame has been consumed, so it is never read together with the
        // next frame.
        for (int i = 0; i < 500 && main.ClientSocket.getInputStream().available() > 0; i++) Thread.sleep(10);
        for (int i = 0; i < 16; i++) frame[i] = (byte) i;
        // The frame is 0xfe followed by bytes 1 to 15.
        frame[0] = (byte) 0xfe;
        peer.write(frame);
        String message = await("Game.GBt_OnMessage(");
        byte[] payload = Base64.decode(message.substring(message.indexOf('(') + 1, message.lastIndexOf(')')), Base64.DEFAULT);
        // Only the first 15 decoded bytes are compared, and they must equal frame[1..15]. The
        // frequency check then requires that the message was logged once.
        assertArrayEquals(Arrays.copyOfRange(frame, 1, 16), Arrays.copyOf(payload, 15));
        assertEquals(1, Collections.frequency(log(), message));
    }

    @Test
    public void disconnectClosesTheLinkAndADroppedLinkOrFailedBondIsReported() throws Exception {
        connect();
        BluetoothSocket socket = main.ClientSocket;
        main.Disconnect();
        assertFalse(socket.isConnected());
        assertNotNull(await("Прием пакетов закрылся"));
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, 0, 0);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        // Exactly two DISCONNECTED lines are expected in all, after Disconnect and the
        // ACL-disconnect and bond-lost broadcasts.
        assertEquals(2, Collections.frequency(log(), DISCONNECTED));
    }

    @Test
    public void unpairDropsTheLastFoundBondAndRemoveBondsEveryOne() {
        BluetoothDevice other = device("66:77:88:99:AA:BB", "Other");
        device.createBond();
        other.createBond();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, other)));
        // find() makes device the last found one, so unpairDevice must remove only its bond and
        // leave other bonded.
        find();
        main.unpairDevice();
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
        main.RemoveBonds();
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
    }

    @Test
    public void pinsAreSetAndLimitedToSixteenBytes() throws Exception {
        // Setting the pin directly stores "0000" and confirms pairing.
        main.setBluetoothPairingPin(device);
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
        assertTrue(shadowOf(device).getPairingConfirmation());
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, 0, 0);
        // A pairing request before any pairDevice call leaves the pin unchanged.
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
        find();
        main.pairDevice("HC-05", ADDRESS);
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, 0, 0);
        // After pairDevice on the found device, a pairing request sets "1234".
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        BluetoothDevice other = device("66:77:88:99:AA:BB", "Other");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(other).getPin());
        assertNull(BluetoothMain.convertPinToBytes(null));
        assertNull(BluetoothMain.convertPinToBytes(""));
        // A 17-character pin exceeds the 16-byte limit and yields null, just as null and empty do.
        assertNull(BluetoothMain.convertPinToBytes("12345678901234567"));
    }

    @Test
    public void debugToastShowsItsText() {
        main.DebugToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
