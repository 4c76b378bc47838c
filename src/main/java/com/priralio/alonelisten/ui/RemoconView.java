/*
 * Serves as the base layout for remote-control screens. Every constructor chains to the
 * three-argument one, which stores RemoconManager.getInstance() in mRemoteController for
 * subclasses to use.
 */
package com.priralio.alonelisten.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.priralio.alonelisten.manager.RemoconManager;

public class RemoconView extends RelativeLayout {
    protected RemoconManager mRemoteController;

    public RemoconView(Context context) {
        // Passes null attributes and style 0, so the setup is done only in the last constructor.
        this(context, null);
    }

    public RemoconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRemoteController = RemoconManager.getInstance();
    }
}
