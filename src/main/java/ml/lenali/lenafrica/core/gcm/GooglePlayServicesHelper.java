package ml.lenali.lenafrica.core.gcm;

/**
 * Google Play services checks for the activities; none is called yet.
 */
public class GooglePlayServicesHelper {
}
