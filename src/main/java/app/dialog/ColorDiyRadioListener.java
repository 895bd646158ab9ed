/*
 * Maps a checked radio button in the color dialog to a fixed hex string, pushes it into the
 * dialog, refreshes its selection, resets the color view's marker and then reports the hex to the
 * listener. Ids outside the five known buttons produce an empty string, and nothing happens.
 */
package app.dialog;

import android.widget.RadioGroup;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.ColorDiyView;
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog;
import kotlin.jvm.functions.Function1;

/**
 *  颜色选择器monitor
 */
public final class ColorDiyRadioListener implements RadioGroup.OnCheckedChangeListener{
    public final ColorDiyDialog.DialogBuilder builder;
    public final Function1 listener;

    public ColorDiyRadioListener(ColorDiyDialog.DialogBuilder dialogBuilder, Function1 listener) {
        this.builder = dialogBuilder;
        this.listener = listener;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {

        String hex;
        // The hex strings carry no leading '#' and are handed unchanged to both setColorHex and
        // the listener.
        switch(radioButtonId) {
            case R.id.rbBlack:
                hex = "333333";
                break;
            case R.id.rbBlue:
                hex = "2A7FE1";
                break;
            case R.id.rbGreen:
                hex = "80BC00";
                break;
            case R.id.rbOrange:
                hex = "E87200";
                break;
            case R.id.rbWhite:
                hex = "FFFFFF";
                break;
            default:
                hex = "";
        }

        if (hex.length() > 0) {
            ColorDiyDialog cdd = builder.getDialog();
            cdd.setColorHex(hex);
            cdd.refreshSelection(false);
            ColorDiyView colorDiyView = builder.getDialog().getColorDiyView();
            // The marker is moved to 0,0 and postInvalidate schedules a redraw of the color view
            // instead of drawing immediately; the listener is told only after this reset.
            colorDiyView.markX = 0.0F;
            colorDiyView.markY = 0.0F;
            colorDiyView.postInvalidate();
            listener.invoke(hex);
        }
    }
}
