package yo.host.holder;

public class ServiceHolder {

	private HostConfig helper = new HostConfig();

	public HostConfig getHelper() {
		return helper;
	}

	/**
	 * Clears nothing; the helper created at construction is kept.
	 */
	public void reset () {

	}

}
