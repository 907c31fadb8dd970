package unnamed;

import java.util.Map;

/**
 * What a page is opened with: its class and its arguments.
 */
public class PageConfig {

    public Class<?> targetClass;
    public Map<String, Object> arguments;

    public PageConfig(Class<?> targetClass, Map<String, Object> arguments) {
        this.targetClass = targetClass;
        this.arguments = arguments;
    }
}
