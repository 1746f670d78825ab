/*
 * Stores the Application in a static field during onCreate, so code without a context of its own
 * can reach it; the field is null before then.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives the app's code its context.
 */
public class AppContext extends Application {

    /** The application, set when it is created. */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
