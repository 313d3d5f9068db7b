/*
 * A borderless dialog in the app's dialog theme whose layout holds three buttons. The getters look
 * up each button so a caller can attach click listeners, which only works once onCreate has set
 * the content view.
 */
package net.dorvidor.music.mediacutter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import net.dorvidor.music.R;

/**
 * Offers the cut file as ringtone, alarm or notification sound; RingCatNhac sets the listeners.
 */
public class CutDialogClass extends Dialog {
    public Activity ctx;

    public CutDialogClass(Activity activity) {
        super(activity, R.style.Theme_Dialog);
        this.ctx = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window only accepts a feature request before content is added, so this call has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cut_dialog);
    }

    public Button RingTone() {
        return findViewById(R.id.btnRingTone);
    }

    public Button Alarm() {
        return findViewById(R.id.btnAlarm);
    }

    public Button NotifiTone() {
        return findViewById(R.id.btnNotifiTone);
    }
}
