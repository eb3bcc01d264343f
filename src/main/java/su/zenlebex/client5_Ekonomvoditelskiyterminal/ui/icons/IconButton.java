/*
 * Button whose two constructors apply the font named by the iconFont string resource through
 * IconFontHelper, so its label uses that icon font whether created in code or inflated from layout
 * XML.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

public class IconButton extends Button {

    public IconButton(Context context) {
        super(context);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
    public IconButton(Context context, AttributeSet attr) {
        super(context, attr);
        IconFontHelper.applyFont(this, getResources().getString(R.string.iconFont), context);
    }
}
