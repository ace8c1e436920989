/*
 * Callback for GeoFire.getLocation: gets the key's location, null, or a database error.
 */
package ml.lenali.lenafrica.geo;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {

  void onLocationChanged(final String key, final GeoLocation location);

  void onCancelled(DatabaseError error);
}
