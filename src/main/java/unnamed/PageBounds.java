/*
 * Plain mutable holder for the four edges of a rectangle.
 */
package unnamed;

public class PageBounds {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
