package unnamed;

/**
 * A rolled-back bundle with the patch to roll back to and the newer patch the update offers, if
 * any.
 */
public class PatchPair {

    public String bundleName;
    public AjxBundle currentPatch;
    public AjxBundle newPatch;
}
