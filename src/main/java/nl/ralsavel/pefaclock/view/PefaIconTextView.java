package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the icon buttons: the extranet filter buttons, the pretake add/remove buttons
 * and the close button of the channel list. The layouts give each one its word or glyph.
 */
public class PefaIconTextView extends AppCompatTextView {

    public PefaIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
