package src.filter.iwater;

/**
 * Generated class from resource file
 *
 * @hide
 */
@SuppressWarnings("all")
public final class Manifest {
  /**
   * The permission name is the package name plus ".permission.C2D_MESSAGE".
   */
  public static final class permission {
    /**
     * permission required to be allowed to receive messages
     */
    public static final String C2D_MESSAGE = "src.filter.iwater.permission.C2D_MESSAGE";
  }
}
