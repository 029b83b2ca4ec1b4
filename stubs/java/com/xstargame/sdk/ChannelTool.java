// Stand-in for the channel SDK: only its three switches, which the launcher reads and sets.
package com.xstargame.sdk;

public class ChannelTool {
    /** The consent dialog is shown before anything else. */
    public static boolean showYS = true;
    /** No splash ad: the game screen opens straight after the splash. */
    public static boolean kpSwitch = false;
    /** Set once the ad config client reports success. */
    public static boolean isSuccessKP = false;
}
