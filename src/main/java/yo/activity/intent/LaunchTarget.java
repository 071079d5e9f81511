/*
 * Empty type returned, always as null, by IntentFactory.getLaunchTarget.
 */
package yo.activity.intent;

public class LaunchTarget {
}
