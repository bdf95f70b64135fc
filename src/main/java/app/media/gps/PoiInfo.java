/*
 * Holds one GPS sample: timestamp text, position, speed, heading and two flags, with a copy method
 * and a readable dump for logging.
 */
package app.media.gps;

/**
 * 结构体,用于存储gps信息.
 */
public class PoiInfo {

    public String date;
    public float  latitude;
    public float  longitude;
    public boolean active;
    public float speed;
    public boolean event;
    public float angle;

    /**
     * Copies position, active, speed and angle from info; date and event keep their current
     * values, and a null info throws a NullPointerException.
     */
    public void copyFrom(PoiInfo info) {

        latitude = info.latitude;
        longitude = info.longitude;
        active = info.active;
        speed = info.speed;
        angle = info.angle;

    }

    @Override
    public String toString() {
        return "Poi{" + "date='" + date + '\'' + ", latitude=" + latitude
                + ", longitude=" + longitude + ", active=" + active
                + ", speed=" + speed + ", angle=" + angle
                + ", event=" + event + '}';
    }
}
