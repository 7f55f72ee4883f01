/*
 * Stand-in for Unity's player class. Unity, the host program that loads this library, is not
 * rebuilt: this only holds the activity that TelvaTorEngine.launchTelvaTor reads by reflection.
 * It is on the test and example class path only, never in the library's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
