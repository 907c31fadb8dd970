package unnamed;

import java.util.HashMap;

/**
 * The data a page hands back with its result.
 */
public class PageBundle extends HashMap<String, Object> {
}
