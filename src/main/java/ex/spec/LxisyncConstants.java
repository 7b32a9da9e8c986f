package ex.spec;

/**
 * Values of the LXI sync card's settings.
 */
public class LxisyncConstants {
	private LxisyncConstants() {}

	/** How a route destination line is driven; sent as its {@link #intValue()}. */
	public enum VTEXSystemEventDriveModeEnum {
		/**
		 * The codes are given with each constant, so reordering does not change them: Off is 0,
		 * Driven is 1.
		 */
		VTEXSystemEventDriveModeOff(0), VTEXSystemEventDriveModeDriven(1);

		private final int value;

		VTEXSystemEventDriveModeEnum(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}
}
