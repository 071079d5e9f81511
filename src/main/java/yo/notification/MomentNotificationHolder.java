/*
 * Creates and owns a standalone Location named "notification" and a MomentModel over it for
 * notification content. The constructor applies the model and copies its moment into a separate
 * Moment. dispose() releases and nulls the model and the location, so getLocation and
 * getMomentModel then return null while getMoment still returns the copy.
 */
package yo.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class MomentNotificationHolder {
    private Location location;
    private Moment moment;
    private MomentModel momentModel;

    public MomentNotificationHolder() {
        moment = new Moment();
        location = new Location(Host.getInstance().getModel().getLocationManager(), "notification");
        location.weather.current.presentationSafeExpirationAge = true;
        momentModel = new MomentModel(location, "Notification moment model");
        momentModel.apply();
        moment.assign(momentModel.moment);
    }
    
    public void dispose() {
        momentModel.dispose();
        momentModel = null;
        location.dispose();
        location = null;
    }


    public Location getLocation() {
        return location;
    }
    public MomentModel getMomentModel() {
        return momentModel;
    }
    public Moment getMoment() {
        return moment;
    }
}
