// Stand-in for the activity of Unity's player, the host that loads this plug-in (no registry serves it).
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's activity, which creates and shows the player.
 */
public class UnityPlayerActivity extends Activity {
}
