/*
 * Holds the app's custom cloud-to-device message permission name as a string constant.
 */
package cat.gencat.mobi.coberturamobil;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="cat.gencat.mobi.coberturamobil.permission.C2D_MESSAGE";
  }
}
