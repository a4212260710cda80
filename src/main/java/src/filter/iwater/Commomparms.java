package src.filter.iwater;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read once when the class is first used. Every screen sizes its views as
 * fractions of these two values, so they are taken from the system resources and need no
 * activity: the launcher screen has them as well.
 */
public class Commomparms {

    public static double screen_width;
    public static double screen_hight;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screen_width = metrics.widthPixels;
        screen_hight = metrics.heightPixels;
    }
}
