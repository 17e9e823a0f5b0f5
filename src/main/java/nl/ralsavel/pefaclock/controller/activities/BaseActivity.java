package nl.ralsavel.pefaclock.controller.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity that the app's screens extend: it shows their dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows a dialog with a positive button and, unless negativeText is empty, a negative button
     * that just closes it. The listener handles the positive button; null just closes the dialog.
     */
    public void showDialog(String title, String message, String positiveText, String negativeText,
                           boolean cancelable, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, listener);
        if (negativeText != null && !negativeText.isEmpty()) {
            builder.setNegativeButton(negativeText, null);
        }
        builder.show();
    }
}
