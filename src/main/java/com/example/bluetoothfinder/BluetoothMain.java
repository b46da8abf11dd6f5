/*
 * Bridges Unity to Android Bluetooth Classic: it discovers nearby devices, bonds with a chosen
 * one, and opens an RFCOMM link either as a client (ConnectToBondedDevice) or as a listening
 * server (RequestToDiscoverable and ServerAcceptThread). setContext must run first, since it
 * stores the context, allocates the fixed-size buffers and registers the bonding receiver. Once a
 * socket is up, both paths store its streams in shared fields and start MessageReceiveThread,
 * which rebuilds fixed-size frames and forwards them Base64-encoded to GameObjectName, while
 * SendMessage writes frames of the same size. Events reach Unity through UnitySendMessage with
 * GBt_* method names, and errors and found devices also go to the static PluginCallback.
 */
package com.example.bluetoothfinder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothMain extends UnityPlayerActivity {

    /**
     * Set by every constructor call, so it holds the most recently created instance.
     */
    private static BluetoothMain m_instance;

    /**
     * Shared by all instances; every use checks it for null, so registering a callback is
     * optional.
     */
    static PluginCallback callback;

    /**
     * Returns the recorded instance, constructing one only when none has been created yet.
     */
    public static BluetoothMain instance() {
        if (null == m_instance) {
            m_instance = new BluetoothMain();
        }
        return m_instance;
    }

    public BluetoothMain() {
        m_instance = this;
    }

    public static void registerMessageHandler(PluginCallback callback) {
        BluetoothMain.callback = callback;
    }

    @Override
    protected void onStop() {
       // Disconnect sleeps about two seconds in total, so stopping blocks the UI thread for that
       // long.
       Debug("Игра закрыта");
        try {
            Disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Debug("Игра закрыта");
        try {
            Disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered (FindedDevices is registered only by StartFindBluetooth); that exception is
        // ignored.
        if (context != null) {
            try { context.unregisterReceiver(mPairReceiver); context.unregisterReceiver(FindedDevices); } catch (IllegalArgumentException e) { }
        }
        super.onDestroy();
    }

    Context context;
    /**
     * Request code sent with the enable-Bluetooth intent in SetAdapter.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    BluetoothAdapter adapter;
    /**
     * Listening socket opened by RequestToDiscoverable; distinct from ServerSocket, which holds
     * the connection it accepted.
     */
    BluetoothServerSocket serverSocket;
    /**
     * Last device reported by discovery; unpairDevice acts on it.
     */
    BluetoothDevice findedDevice;
    private OutputStream outputStream;
    private InputStream inStream;
    /**
     * Snapshot of available() taken before a read, bounding how many bytes that read requests.
     */
    int inStream_available;
    byte[] ReadBuffer; // Буфер приёма основной
    byte[] ReadBuffer2; // Буфер приёма временный
    byte[] SendBuffer;
   /**
    * Frame length in bytes, marker included; setContext overwrites it, and two peers running this
    * code must agree on it, since a frame is emitted only when exactly this many bytes have
    * accumulated.
    */
   int BufferSize = 1024; // Размер одной посылки


    /**
     * Unity object that receives every UnitySendMessage call.
     */
    String GameObjectName;

    /**
     * Devices seen in the current discovery run; StartFindBluetooth replaces it with an empty list
     * and pairDevice searches it.
     */
    List<BluetoothDevice> FindedDevicesList = new ArrayList<>();

    /**
     * Device the next connection targets; also decides which pairing requests get a PIN.
     */
    BluetoothDevice DeviceSelected = null;


    /**
     * Must be called before any method that uses context, adapter or the buffers. The context is
     * cast to Activity here and in later startActivity calls, so it has to be an Activity; on API
     * 23 and above it also requests fine location, which discovery needs on those versions.
     */
    public void setContext(Context context,String GameObject, int BufferSize) {
        this.BufferSize =  BufferSize;
        this.context = context;
        GameObjectName = GameObject;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        // Bond changes, PIN requests and link drops all go to mPairReceiver.
        IntentFilter PairFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        PairFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        PairFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.context.registerReceiver(mPairReceiver, PairFilter);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Buffers are sized from the new BufferSize; MessageReceiveThread reallocates its two
        // receive buffers when it starts.
        ReadBuffer = new byte[BufferSize];
        SendBuffer = new byte[BufferSize];
        ReadBuffer2 = new byte[BufferSize];
    }

    /**
     * Sets the PIN through reflective setPin, then confirms pairing reflectively; failures are
     * logged, not rethrown, and a failing setPin skips the confirmation.
     */
    public void setBluetoothPairingPin(BluetoothDevice device) {
        byte[] pinBytes = convertPinToBytes("0000");

        try {
            Log.e("Unity","Try to set the PIN");
            Method m = device.getClass().getMethod("setPin", byte[].class);
            m.invoke(device, pinBytes);
            Log.e("Unity","Success to add the PIN.");
            try {
                Log.e("Unity","setPairingConfirmation name " + device.getName());
                device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                Log.e("Unity","Success to setPairingConfirmation.");
            } catch (Exception e) {
                Log.e("Unity", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("Unity", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns the UTF-8 bytes of the PIN, or null for a null, empty or longer-than-16-byte pin;
     * for example 0000 gives 4 bytes.
     */
    public static byte[] convertPinToBytes(String pin) {
        if (pin == null) {
            return null;
        }
        byte[] pinBytes;
        try {
            pinBytes = pin.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("ContentValues", "UTF-8 not supported?!?");  // this should not happen
            return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16) {
            return null;
        }
        return pinBytes;
    }




    /**
     * Queries the default adapter directly, so it works before setContext has filled the adapter
     * field.
     */
    public boolean IsBluetoothOn() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }



    public void Debug(String s ) {
        Log.e("Unity", s);
    }

    public void DebugToast(String s) {
        showToast(s);
    }


    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            final BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Debug("ACTION_PAIRING_REQUEST");
                // Only the device chosen through pairDevice or a completed bond gets a PIN; other
                // pairing requests are ignored here.
                if (DeviceSelected != null && DeviceSelected.equals(device)) {
                    // setPin is public API only from KITKAT, so older versions skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        device.setPin("1234".getBytes());
                        Debug( "pin inputed");
                    }
                }
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Debug("ACTION_ACL_DISCONNECTED");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");

            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Debug("ACTION_ACL_DISCONNECT_REQUESTED");

            }
            // The previous state separates a fresh bond (BONDING to BONDED), which starts a
            // connection, from a removed one (BONDED to NONE); any other move to NONE, such as a
            // failed bonding, is reported to Unity as a disconnect.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast("Paired");
                    Debug( "Paired");
                    // ConnectToBondedDevice reads DeviceSelected, so it is set before the call.
                    DeviceSelected = device;
                    try {
                        // The connect attempt runs on the receiver's thread and blocks it while
                        // connect() waits.
                        ConnectToBondedDevice();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    showToast("Unpaired");
                    Debug( "Unpaired");

                } else if (state == BluetoothDevice.BOND_NONE) {
                    Debug("Pair error");
                    UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
                }

            }

        }

    };

    /**
     * Lazily fetches the adapter and, if Bluetooth is off, asks the user to enable it, returning
     * without waiting for the answer.
     */
    void SetAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }


        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Stops discovery, then takes one of two routes: a device already bonded with this exact name
     * and address is connected at once; otherwise it must be in FindedDevicesList, bonding starts
     * through reflective createBond, and the connection follows in mPairReceiver when the bond
     * reaches BOND_BONDED.
     */
    public void pairDevice(String name, String address) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException{
        StopFindBluetooth();
        if (CheckIfPaired(name, address)) {
            DeviceSelected = ReturnPairedDevice( name, address);
            Log.e("Unity","Paired early");
            ConnectToBondedDevice();

        } else {
         BluetoothDevice device = FindDeviceInList(name, address);
            if (device != null) {
                DeviceSelected = device;
                Log.e("Unity","Pairing");
                    try {
                        Method mth = device.getClass().getMethod("createBond");
                        mth.invoke(device);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else {
                Log.e("Unity","Fail to pair");
                // Neither list holds the device, so only the callback hears of it.
                if (callback != null) callback.onError("Fail to pair");
            }
        }
    }

    /**
     * Both name and address must match, so a bonded device whose name differs counts as not
     * paired.
     */
    Boolean CheckIfPaired(String name, String address) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getName().equals(name) && bt.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same match rule as CheckIfPaired; returns null when nothing matches.
     */
    BluetoothDevice ReturnPairedDevice(String name, String address){
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getName().equals(name) && bt.getAddress().equals(address)) {
                return bt;
            }
        }
        return null;
    }

    /**
     * Calls equals on the given name, so a device with a null name never matches; the first match
     * in discovery order wins.
     */
    BluetoothDevice FindDeviceInList(String name, String adress){
        for (int i = 0; i < FindedDevicesList.size(); i++) {
            if (name.equals(FindedDevicesList.get(i).getName()) && adress.equals(FindedDevicesList.get(i).getAddress() )) {
                return FindedDevicesList.get(i);
            }
        }
        return null;
    }

    BluetoothSocket ServerSocket;
    BluetoothSocket ClientSocket = null;
    /**
     * True only after one of the two connect attempts succeeds.
     */
    Boolean isNice = false;
    /**
     * DeviceSelected must be set. It first tries an RFCOMM socket located through SDP with
     * UUIDown; on failure that socket is closed and a reflective createRfcommSocket on channel 2
     * is tried, bypassing SDP. If both fail, the callback and Unity are told.
     */
    public void ConnectToBondedDevice() throws IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Log.e("Unity","Trying connect to " + DeviceSelected.getName());
        Log.e("Unity","UUID " + Arrays.toString(DeviceSelected.getUuids()));
        isNice = false;
        try {
            ClientSocket = DeviceSelected.createRfcommSocketToServiceRecord(UUID.fromString(UUIDown));
            ClientSocket.connect();
            isNice = true;
        } catch (Exception e) {
            Log.e("Unity", String.valueOf(e.getMessage()));
            if (ClientSocket != null) try { ClientSocket.close(); } catch (Exception e3) { }
            // Fallback: connect directly to RFCOMM channel 2
            try {
                ClientSocket = (BluetoothSocket) DeviceSelected.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(DeviceSelected, 2);
                ClientSocket.connect();
                isNice = true;
            } catch (Exception e2) {
                Log.e("Unity", String.valueOf(e2.getMessage()));
                Log.e("Unity", "Error to connect");
                if (callback != null) callback.onError("Error to connect");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
            }
        }


        // Streams go into the shared fields before the receive thread starts, because that thread
        // reads inStream and exits once all socket fields are null.
        if (isNice) {
            outputStream = ClientSocket.getOutputStream();
            inStream = ClientSocket.getInputStream();
            Log.e("Unity", "Connected");


            new MessageReceiveThread().start();
            UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnConnected", "empty");
        }


    }

    /**
     * Closes streams before sockets, pausing one second before each stage, and nulls every field;
     * nulling the three socket fields ends MessageReceiveThread's loop. Closing serverSocket makes
     * a pending accept() throw, and ServerAcceptThread then reports a disconnect and calls
     * Disconnect again. Close errors are ignored, so repeated calls are harmless.
     */
    public void Disconnect() throws InterruptedException {
        Thread.sleep(1000);
        if (outputStream != null) {
            try { outputStream.close(); } catch (Exception e2) { }
            outputStream = null;
        }
        if (inStream != null) {
            try { inStream.close(); } catch (Exception e2) { }
            inStream = null;
        }
        Thread.sleep(1000);
        if (ClientSocket != null)
        {
            try { ClientSocket.close(); } catch (Exception e2) { }
            ClientSocket = null;
        }
        if (ServerSocket != null)
        {
            try { ServerSocket.close(); } catch (Exception e2) { }
            ServerSocket = null;
        }
        if (serverSocket != null)
        {
            try { Log.e("Unity","serverSocket не пустой"); serverSocket.close(); Log.e("Unity","serverSocket отключен"); } catch (Exception e2) { }
            serverSocket = null;
        }
    }


    /**
     * Reads the private mSocket and mPort fields by reflection, only for logging; returns -1 if
     * any step fails.
     */
    private int getBluetoothListeningPort(BluetoothServerSocket bsocket)
    {
        int port = -1;
        Field socketField;
        try
        {
            socketField = BluetoothServerSocket.class.getDeclaredField("mSocket");
            socketField.setAccessible(true);

            BluetoothSocket socket = (BluetoothSocket)socketField.get(bsocket);

            Field portField = BluetoothSocket.class.getDeclaredField("mPort");
            portField.setAccessible(true);
            port = (Integer)portField.get(socket);
        }

        catch (Exception e)
        {
            Log.d("ContentValues", "Error getting port from socket", e);
        }
        return port;
    }

    String ReceiveMess;
    byte[] MessBytes;
    /**
     * mess is Base64; the decoded payload is copied after a 0xfe marker into a zeroed buffer and
     * the whole buffer is written, so every frame is BufferSize bytes. With BufferSize 1024, a
     * 10-byte payload becomes the marker, 10 bytes and 1013 zeros. The payload must be at most
     * BufferSize - 1 bytes, and with no open stream nothing is written.
     */
    public void SendMessage(String mess) {
        MessBytes = Base64.decode(mess, Base64.DEFAULT);
        Arrays.fill(SendBuffer, (byte) 0);
        System.arraycopy(MessBytes, 0, SendBuffer, 1, MessBytes.length);
        SendBuffer[0] = (byte) 0xfe;
        OutputStream outputStream = this.outputStream; // Disconnect() may null the field meanwhile
        try {
            Log.e("Unity", "Отправляем пакет");
            if (outputStream != null) {
                outputStream.write(SendBuffer);
            }
        }
        catch (IOException e) {
            Log.e("Unity", "Отправка навернулась");
            e.printStackTrace();
        }
    }

    /**
     * Standard Serial Port Profile UUID, used both when connecting and when listening.
     */
    String UUIDown = "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * Turns Bluetooth on if needed, asks for 300 seconds of discoverability unless the adapter is
     * already connectable and discoverable, then opens the listening socket and waits for one peer
     * on a new thread.
     */
    public void RequestToDiscoverable() throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }


        if (BluetoothAdapter.getDefaultAdapter().getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            ((Activity) context).startActivity(discoverableIntent);
        }

        serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("NAME", UUID.fromString(UUIDown));
        Log.e("Unity", "Socket created " + serverSocket.toString());

        new ServerAcceptThread().start();
    }


    /**
     * Accepts a single connection; accept() blocks until a peer connects or serverSocket is
     * closed.
     */
    public class ServerAcceptThread extends Thread {


        public void run() {

            Log.e("Unity", "Mой поток запущен...");

            try {
                Log.e("Unity", "Порт " + getBluetoothListeningPort(serverSocket));
                // The accepted socket goes into ServerSocket, and its streams replace the shared
                // fields used by SendMessage and the receive thread.
                ServerSocket = serverSocket.accept();
                outputStream = ServerSocket.getOutputStream();
                inStream = ServerSocket.getInputStream();
                new MessageReceiveThread().start();
                Log.e("Unity", "Кто-то подключился");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnConnected", "empty");
            } catch (IOException e) {
                Log.e("Unity",e.getMessage());
                Log.e("Unity","Походу никто не подключился или сокет был закрыт");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
                e.printStackTrace();
                try {
                    Disconnect();
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the bond of the last discovered device, not of DeviceSelected; any failure,
     * including no device found yet, is only logged.
     */
    public void unpairDevice() {
        try {
            Method m = findedDevice.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(findedDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(final String toast)
    {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while discovery is already running; otherwise it clears earlier results,
     * registers FindedDevices and starts discovery.
     */
    public void StartFindBluetooth() {

        SetAdapter();
        // Пытаемся опять найти если уже не ищем
        if (!adapter.isDiscovering()) {
             FindedDevicesList = new ArrayList<>();
            Log.e("Unity","Started finding");
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(FindedDevices, filter);
            adapter.startDiscovery();
        }


    }

    public void StopFindBluetooth() {
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();
    }

    /**
     * Removes every bond through reflective removeBond; a failure on one device is logged and the
     * loop continues.
     */
    public void RemoveBonds() {
        if (adapter.getBondedDevices().size() > 0)
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            try {
                Method m;
                m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);

                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void BluetoothEnable() {
        if (!adapter.isEnabled())
            adapter.enable();
    }

    /**
     * Leaves Bluetooth on while any socket field is still set, so Disconnect has to run first.
     */
    public void BluetoothDisable() {
        if (adapter.isEnabled() && serverSocket == null && ServerSocket == null && ClientSocket == null)
            adapter.disable();
    }


    /**
     * Registered by StartFindBluetooth; discovery start and finish reach Unity through the same
     * GBt_OnDeviceFounded method, with the action name as the message.
     */
    private final BroadcastReceiver FindedDevices = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
            Log.e("Unity", action);

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", "ACTION_DISCOVERY_STARTED");
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", "ACTION_DISCOVERY_FINISHED");
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    // Devices are appended without a duplicate check. Unity and the callback
                    // receive address and name joined by a bar; a nameless device gives the text
                    // null after it.
                    FindedDevicesList.add(device);
                    UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", device.getAddress() + "|"+ device.getName());
                    if (callback != null) callback.OnBluetoothFinded(device.getAddress() + "|"+ device.getName());
                    findedDevice = device;
                    showToast("Found device " + device.getName());
                }
            }
        }
    };


    /**
     * Polls inStream and rebuilds frames of exactly BufferSize bytes starting with the 0xfe
     * marker, keeping partial reads in ReadBuffer with bytes as the fill level.
     */
    public class MessageReceiveThread extends Thread {

        public void run() {

            Log.e("Unity", "Ждем пакеты");
            ReadBuffer = new byte[BufferSize];
            ReadBuffer2 = new byte[BufferSize];

            int bytes = 0;
            // Runs while any socket field is set; Disconnect nulling all three ends it.
            while (serverSocket != null || ServerSocket != null || ClientSocket != null) {
                // Infinite read: messages can arrive any time.
                InputStream inStream = BluetoothMain.this.inStream; // Disconnect() may null the field meanwhile
                try {
                    if (inStream != null)
                    {
                        if (inStream.available() > 0)   {
                            Log.e("Unity", "Пришло пакетов " + inStream.available());
                            inStream_available = inStream.available();
                            // A chunk that would overflow the current frame discards the partial
                            // frame and everything available. With BufferSize 1024, after 600
                            // bytes another 424 fits exactly, but 500 more gives 1100 and is
                            // skipped.
                            if (bytes + Math.min(inStream.available(), BufferSize) > BufferSize) {
                                Log.e("Unity", "Потерян пакет_______________________________________________________");
                                inStream.skip(inStream.available());
                                bytes = 0;
                            }
                            else {
                                // Reads at offset bytes; the overflow check above keeps the read
                                // inside ReadBuffer.
                                int read = inStream.read(ReadBuffer, bytes, Math.min(inStream_available, BufferSize));

                                // A new frame starts only when its first byte is the marker;
                                // otherwise the read is dropped.
                                if (ReadBuffer[0] == (byte)0xfe || bytes > 0) {
                                    bytes = bytes + read;
                                    // bytes can only reach exactly BufferSize here, since the
                                    // overflow check rejects anything larger.
                                    if (bytes >= BufferSize) {
                                        // Отправляем
                                        // Вырезаем 1 байт
                                        System.arraycopy(ReadBuffer, 1, ReadBuffer, 0, ReadBuffer.length - 1);
                                        // After the one-byte shift the payload fills the first
                                        // BufferSize - 1 bytes, and the whole buffer, last byte
                                        // included, is encoded and sent to Unity.
                                        ReceiveMess = Base64.encodeToString(ReadBuffer, Base64.DEFAULT);
                                        Log.e("Unity", "Получен полный пакет " + bytes + " число - " + ReadBuffer[5]);
                                        UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnMessage", ReceiveMess);
                                        bytes = 0;
                                    }
                                }
                                else {
                                    bytes = 0;
                                    Log.e("Unity", "Потерян пакет_______________________________________________________");
                                }
                            }
                        }
                    }
                }
                catch (IOException e) {
                    Log.e("Unity", "Ошибка в принятии пакета======================================================");
                    e.printStackTrace();
                }
            }
            Log.e("Unity", "Прием пакетов закрылся");
        }
    }


}
