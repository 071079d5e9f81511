/*
 * Holds a single HostConfig created with the holder; reset does nothing.
 */
package yo.host.holder;

import yo.host.build.HostConfig;

public class ServiceHolder {

	private HostConfig helper = new HostConfig();

	public HostConfig getHelper() {
		return helper;
	}

	public void reset () {

	}

}
