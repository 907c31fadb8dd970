package unnamed;

import com.dtf.face.api.IDTUIListener;

/**
 * The face verification's UI listener when the app sets none.
 */
public class DefaultUiListener implements IDTUIListener {
}
