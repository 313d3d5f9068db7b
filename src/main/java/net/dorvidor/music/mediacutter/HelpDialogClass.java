/*
 * A borderless dialog in the app's dialog theme that shows the help layout. btnHelp hands its one
 * button to the caller, who attaches the listener; the lookup finds it only after onCreate has set
 * that layout.
 */
package net.dorvidor.music.mediacutter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import net.dorvidor.music.R;

/**
 * How to use the cutter; its button closes it.
 */
public class HelpDialogClass extends Dialog {
    public Activity ctx;

    public HelpDialogClass(Activity activity) {
        super(activity, R.style.Theme_Dialog);
        this.ctx = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to precede setContentView, since the window rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
    }

    public Button btnHelp() {
        return findViewById(R.id.btnHelp);
    }
}
