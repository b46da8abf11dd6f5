/*
 * Receives BluetoothMain's error texts and found devices as address|name strings.
 */
package com.example.bluetoothfinder;

public interface PluginCallback {
    void onError(String message);
    void OnBluetoothFinded(String message);
}
