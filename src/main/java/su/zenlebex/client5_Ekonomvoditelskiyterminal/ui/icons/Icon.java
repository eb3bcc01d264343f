/*
 * Text view whose two constructors apply the font named by the iconFont string resource through
 * IconFontHelper, so it shows that font whether built in code or from layout XML.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

public class Icon extends TextView {

    public Icon(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
    public Icon(Context context, AttributeSet attr) {
        super(context, attr);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
}
