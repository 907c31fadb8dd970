/*
 * Shared callback type and result enums used between pages and their components.
 */
package unnamed;

public interface PageContract {


    interface ActionCallback {
        void run();
    }

    enum ResultCode {
        NONE,
        OK,
        CANCEL
    }


    enum BackPressResult {
        TYPE_NORMAL,
        TYPE_FINISH,
        TYPE_IGNORE
    }

}
