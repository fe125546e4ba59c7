package cn.cloudwalk.libproject;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's base screen, an Activity with a
 * progress dialog made in onCreate and a title bar whose left button calls onLeftClick.
 */
public class TemplatedActivity extends Activity {

    public LabelDialog processDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processDialog = new LabelDialog(this);
        processDialog.setCancelable(false);
    }

    /** The title bar's left button. */
    public void onLeftClick(View v) {
        finish();
    }

    /** A progress dialog whose label is set in a chain: processDialog.setLabel(text).show(). */
    public static class LabelDialog extends ProgressDialog {

        public LabelDialog(Context context) {
            super(context);
        }

        public LabelDialog setLabel(String label) {
            setMessage(label);
            return this;
        }
    }
}
