/*
 * Stores point locations under the children of a Firebase database reference and reads them back.
 * setLocation writes a map under the key's child: the geohash goes under "g", the [latitude,
 * longitude] list under "l", and the hash is also the child's priority. getLocation reads the
 * child once and passes the snapshot to GeoValueEventListener. That listener calls parseLocation
 * and turns the result into a location, a null location or an error on the caller's
 * GeoQueryEventListener. The constructor builds a MainHandler and falls back to a
 * BackgroundExecutor if that throws.
 */
package ml.lenali.lenafrica.geo;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import ml.lenali.lenafrica.geo.util.GeoHash;

public class GeoFire {
    static {
        Logger.getLogger("GeoFire");
    }

    private final DatabaseReference databaseRef;

    public GeoFire(DatabaseReference databaseRef) {
        this.databaseRef = databaseRef;
        try {
            new MainHandler();
        } catch (Throwable t) {
            new BackgroundExecutor();
        }
    }

    /**
     * Returns null instead of throwing when "l" is missing or its entries are not numbers, because
     * both exceptions are swallowed. For example, {"l": [10, 20]} gives GeoLocation(10.0, 20.0),
     * while a latitude of 95 or a third list entry gives null.
     */
    public static GeoLocation parseLocation(DataSnapshot snapshot) {
        GeoLocation location = null;
        try {
            GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
            };
            Map<String, Object> value = snapshot.getValue(t);
            List<?> l = (List<?>) value.get("l");
            Number latitudeNum = (Number) l.get(0);
            Number longitudeNum = (Number) l.get(1);
            double latitude = latitudeNum.doubleValue();
            double longitude = longitudeNum.doubleValue();
            // Both entries have already been read, so the size check only rejects lists longer
            // than two.
            if (l.size() == 2 && GeoLocation.isValidLocation(latitude, longitude)) {
                location = new GeoLocation(latitude, longitude);
            }
        } catch (NullPointerException e) {
        } catch (ClassCastException e) {
        }

        return location;
    }

    DatabaseReference getChildRef(String key) {
        return databaseRef.child(key);
    }

    /**
     * Writes both "g" and "l" in a single setValue call, so a reader sees either both values or
     * neither. The geohash is passed as the priority argument.
     */
    public void setLocation(final String key, final GeoLocation location, final GeoFire.CompletionListener completionListener) {
        if (key == null) {
            // Throwing null raises a NullPointerException, so a null key fails before any database
            // reference is built.
            throw null;
        } else {
            DatabaseReference keyRef = getChildRef(key);
            final GeoHash geoHash = new GeoHash(location);
            Map<String, Object> updates = new HashMap<>();
            updates.put("g", geoHash.getHash());
            updates.put("l", Arrays.asList(location.latitude, location.longitude));
            if (completionListener != null) {
                // Wraps the caller's listener so it gets back the key it wrote, not the
                // DatabaseReference.
                keyRef.setValue(updates, geoHash.getHash(), new DatabaseReference.CompletionListener() {
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        completionListener.onComplete(key, error);
                    }
                });
            } else {
                keyRef.setValue(updates, geoHash.getHash());
            }

        }
    }

    /**
     * Reads the value once; a key with no stored data is reported as onLocationChanged with a null
     * location, not as an error.
     */
    public void getLocation(String key, GeoQueryEventListener callback) {
        DatabaseReference keyRef = this.getChildRef(key);
        keyRef.addListenerForSingleValueEvent(new GeoFire.GeoValueEventListener(callback));
    }

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    /**
     * Adapts a single-value read to GeoQueryEventListener, separating missing data, valid data and
     * malformed data.
     */
    private static class GeoValueEventListener implements ValueEventListener {

        private final GeoQueryEventListener listener;

        GeoValueEventListener(GeoQueryEventListener listener) {
            this.listener = listener;
        }

        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.getValue() == null) {
                this.listener.onLocationChanged(snapshot.getKey(), (GeoLocation) null);
            } else {
                GeoLocation location = parseLocation(snapshot);
                if (location != null) {
                    this.listener.onLocationChanged(snapshot.getKey(), location);
                } else {
                    String message = "GeoFire data has invalid format: " + snapshot.getValue();
                    // Malformed data is reported through onCancelled as a DatabaseError built from
                    // the message, so callers handle it like a read failure.
                    this.listener.onCancelled(DatabaseError.fromException(new Throwable(message)));
                }
            }

        }

        public void onCancelled(DatabaseError databaseError) {
            this.listener.onCancelled(databaseError);
        }
    }
}
