/*
 * A borderless dialog in the app's dialog theme that only shows the load layout. It has no
 * controls of its own, so whoever opens it decides when it is shown and dismissed.
 */
package net.dorvidor.music.mediacutter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import net.dorvidor.music.R;

/**
 * Shows a progress while the cut is written.
 */
public class LoadDialogClass extends Dialog {
    public Activity ctx;

    public LoadDialogClass(Activity activity) {
        super(activity, R.style.Theme_Dialog);
        this.ctx = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_dialog);
    }
}
