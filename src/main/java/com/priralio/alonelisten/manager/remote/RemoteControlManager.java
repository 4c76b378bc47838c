/*
 * Defines the base for remote-control back ends. A subclass must implement device search and
 * report the set-top boxes it finds through the listener. Both touch-to-key hooks do nothing
 * unless overridden.
 */
package com.priralio.alonelisten.manager.remote;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class RemoteControlManager {

    public interface STBFindListener {
        /**
         * Takes the boxes found so far and whether the search has ended.
         */
        void findDeviceList(ArrayList<STBInfo> STBList, boolean finishSearch);
    }

    public final int DISCOVERY_TIME = 3000;

    public abstract void findDevice(Context context, STBFindListener listener);

    public void touchEventToKeyEvent(int event, MotionEvent motionEvent){

    }

    public void touchEventToKeyEvent(Context context, int action, MotionEvent event){

    }
}
