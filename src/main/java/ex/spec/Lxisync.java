package ex.spec;

/**
 * Operations of the LXI sync card, answered at its slot. A route destination is a trigger line
 * named by a String; a sources list is a comma-separated String of line and alarm names.
 */
public class Lxisync {
	private Lxisync() {}

	/**
	 * Req and Resp list the same operations in the same order, one response kind for each request.
	 */
	public enum Req {
		getRouteAlarmList, getRouteSourceList, getRouteDestinationList,
		getRouteDestinationSourcesList, getRouteDestinationInvertedSourcesList,
		getRouteDestinationDriveMode, setRouteDestinationSourcesList,
		setRouteDestinationInvertedSourcesList, setRouteDestinationDriveMode
	}

	/**
	 * Keep this list in step with Req, name for name.
	 */
	public enum Resp {
		getRouteAlarmList, getRouteSourceList, getRouteDestinationList,
		getRouteDestinationSourcesList, getRouteDestinationInvertedSourcesList,
		getRouteDestinationDriveMode, setRouteDestinationSourcesList,
		setRouteDestinationInvertedSourcesList, setRouteDestinationDriveMode
	}
}
