/*
 * Creates a Handler on the main Looper; GeoFire tries this before falling back to
 * BackgroundExecutor.
 */
package ml.lenali.lenafrica.geo;

import android.os.Handler;
import android.os.Looper;

class MainHandler {

  public MainHandler() {
    super();
    new Handler(Looper.getMainLooper());
  }
}
