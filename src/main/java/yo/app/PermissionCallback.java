package yo.app;

/**
 * Answer of a runtime permission request.
 */
public interface PermissionCallback {
	void onResult(boolean granted);
}
