/*
 * Holds global video state: a playing flag and a type that starts at -1.
 */
package com.belteria.ap;

public class VideoTool {
    public static boolean isVideoPlay = false;

    public static int type = -1;
}
