package unnamed;

/**
 * The one place that picks the DeviceInfo implementation.
 */
public final class DeviceInfoFactory {
	private DeviceInfoFactory() {
	}

	/** The phone's DeviceInfo; here the phone stand-in of stubs/ */
	public static DeviceInfo create() {
		return new PhoneStandIn();
	}
}
