package unnamed;

/** Whether the display has a cutout. */
public enum CutoutMode {
    NONE,
    CUTOUT
}
