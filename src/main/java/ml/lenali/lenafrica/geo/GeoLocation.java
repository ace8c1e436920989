package ml.lenali.lenafrica.geo;

public final class GeoLocation {

  public final double latitude;

  public final double longitude;

  /**
   * Creates a new instance with the given coordinates.
   *
   * @param latitude must be in range [-90,90]
   * @param longitude must be in range [-180,180]
   * @throws IllegalArgumentException if latitude or longitude are out of range
   */
  public GeoLocation(double latitude, double longitude) {
    if (!isValidLocation(latitude, longitude)) {
      throw new IllegalArgumentException(
          "Not a valid geo location: " + latitude + ", " + longitude);
    }
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Checks if latitude and longitude are in legal range.
   *
   * @return true iff latitude in [-90,90] and longitude in [-180,180]
   */
  public static boolean isValidLocation(double latitude, double longitude) {
    // Every comparison with NaN is false, so NaN coordinates are rejected.
    return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (GeoLocation.class != o.getClass()) {
      return false;
    }
    GeoLocation other = (GeoLocation) o;
    // Double.compare treats 0.0 and -0.0 as different, which matches the bit-based hashCode.
    if (Double.compare(other.latitude, latitude) != 0) {
      return false;
    }
    return Double.compare(other.longitude, longitude) == 0;
  }

  @Override
  public int hashCode() {
    long temp;
    temp = Double.doubleToLongBits(latitude);
    int result = (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "GeoLocation(" + latitude + ", " + longitude + ")";
  }
}
