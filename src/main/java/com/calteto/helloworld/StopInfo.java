/*
 * Three static stop flags shared by every instance; set() writes all three together and get()
 * returns a new array with a snapshot in the order timer, restart, manual.
 */
package com.calteto.helloworld;

public class StopInfo {
    public static final String TAG = "** StopInfo **";

    /**
     * Declared with a return type, so it is an ordinary method and not a constructor; its body is
     * empty.
     */
    protected void StopInfo() {
    }

    public static boolean stopByTimerFlg;

    public static boolean fromReStartPlayFlg;
    public static boolean manuallyStopFlg;

    public boolean[] get() {
        boolean[] array = {stopByTimerFlg, fromReStartPlayFlg, manuallyStopFlg};
        return array;
    }

    public void set(boolean _stopByTimerFlg, boolean _fromReStartPlayFlg, boolean _manuallyStopFlg) {
        stopByTimerFlg = _stopByTimerFlg;
        fromReStartPlayFlg = _fromReStartPlayFlg;
        manuallyStopFlg = _manuallyStopFlg;
    }
}
