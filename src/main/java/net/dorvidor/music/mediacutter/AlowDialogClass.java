/*
 * Themed dialog with no title bar; the caller fetches its two buttons and attaches its own
 * handlers.
 */
package net.dorvidor.music.mediacutter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import net.dorvidor.music.R;

/**
 * Explains why the app needs to modify system settings before it can set a ringtone.
 */
public class AlowDialogClass extends Dialog {
    public Activity ctx;

    public AlowDialogClass(Activity activity) {
        super(activity, R.style.Theme_Dialog);
        this.ctx = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alow_dialog);
    }

    /**
     * Returns null until the dialog has been created, since the content view is set in onCreate.
     */
    public Button OkSetting() {
        return findViewById(R.id.btnOkSetting);
    }

    public Button isCancel() {
        return findViewById(R.id.btnCancelSetting);
    }
}
