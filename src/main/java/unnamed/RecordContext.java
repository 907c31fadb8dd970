package unnamed;

import android.content.Context;

/**
 * The context of one audio recording: the app context it stores its files under.
 */
public class RecordContext {

    public final Context context;

    public RecordContext(Context context) {
        this.context = context;
    }
}
