// Stand-in for Unity's player (no registry serves it): logs each message that the game would get.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Only logs here; Unity's player instead calls the method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
