/*
 * Builds a filled rounded rectangle whose colours and dp-based sizes come from mode. Mode 2 gives
 * a darker fill, a 10 dp radius and a 1 dp border. Mode 1 and every other value give the same
 * lighter fill with an 8 dp radius and no border.
 */
package app.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.xianji.qimen.MainActivity;

public final class RoundedBackgroundDrawable extends GradientDrawable {
    public RoundedBackgroundDrawable(MainActivity activity, int mode) {
        switch (mode) {
        default:
        {
            this.setColor(Color.rgb(30, 41, 59));
            this.setCornerRadius(activity.dp(8));
            break;
        }
        case 1:
        {
            this.setColor(Color.rgb(30, 41, 59));
            this.setCornerRadius(activity.dp(8));
            break;
        }
        case 2:
        {
            this.setColor(Color.rgb(17, 24, 39));
            this.setCornerRadius(activity.dp(10));
            this.setStroke(activity.dp(1), Color.rgb(51, 65, 85));
            break;
        }
        }
    }
}
