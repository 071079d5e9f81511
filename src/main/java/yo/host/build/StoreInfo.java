/*
 * Static store fields, shared by all code reading the distribution channel.
 */
package yo.host.build;

/**
 * The store the build is distributed through. Host's constructor sets both fields.
 */
public class StoreInfo {
    public static Boolean isTestStore = false;
    public static HostConfig.Store store = HostConfig.Store.PLAY_STORE;
}
