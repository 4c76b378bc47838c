/*
 * Closes the welcome popup on any click by calling closeWellcomePopup on the IntroActivity given
 * at construction.
 */
package com.priralio.alonelisten;

import android.view.View;

class IntroCloseClickListener implements  View.OnClickListener {
    final IntroActivity activity;

    IntroCloseClickListener(IntroActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.closeWellcomePopup();
    }
}
