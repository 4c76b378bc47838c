/*
 * Forwards a RemoconDialog back-press event to the IntroActivity it was built with, which closes
 * its welcome popup through closeWellcomePopup.
 */
package com.priralio.alonelisten;

import com.priralio.alonelisten.ui.component.RemoconDialog;

class IntroBackPressListener implements RemoconDialog.onBackPressListener{
    final IntroActivity activity;

    IntroBackPressListener(IntroActivity activity){
        this.activity = activity;
    }
    @Override
    public void onBackPressEvent() {
        activity.closeWellcomePopup();
    }
}
