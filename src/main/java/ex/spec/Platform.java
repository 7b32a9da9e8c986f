package ex.spec;

/**
 * Operations of the chassis platform services, answered at slot 0. Each takes the module's slot
 * where it concerns one module.
 */
public class Platform {
	private Platform() {}

	/**
	 * Resp mirrors this list name for name, so change both together.
	 */
	public enum Req {
		getModuleType, getFirmwareVersion, getModuleVersion, getDeviceName, getSerialNumber, lock,
		unlock, reset, selfTest, uptime, eventWait
	}

	public enum Resp {
		getModuleType, getFirmwareVersion, getModuleVersion, getDeviceName, getSerialNumber, lock,
		unlock, reset, selfTest, uptime, eventWait
	}
}
