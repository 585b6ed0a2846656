/*
 * Bundles the row container, the name label and eight buttons of one tag row as plain mutable
 * fields, with no behaviour of its own.
 */
package app.ble;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public final class TagViewHolder
{
    public View container;
    public TextView nameText;
    public MaterialButton deleteButton;
    public MaterialButton findButton;
    public MaterialButton refreshButton;
    public MaterialButton detailsButton;
    public MaterialButton soundButton;
    public MaterialButton connectButton;
    public MaterialButton historyButton;
    public MaterialButton rssiButton;
}
