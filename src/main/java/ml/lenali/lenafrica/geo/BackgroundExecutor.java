/*
 * Created by GeoFire only when creating a MainHandler throws.
 */
package ml.lenali.lenafrica.geo;

import java.util.concurrent.Executors;

class BackgroundExecutor {

  public BackgroundExecutor() {
    super();
    Executors.newSingleThreadExecutor();
  }


}
