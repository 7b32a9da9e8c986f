/*
 * Defines the DMM's enumerated settings as nested enums, each able to turn a constant into the
 * integer the instrument gets. Most of the enums pair a display label with an ordinal-based
 * intValue(), so the order of declaration is the wire encoding, and inserting or reordering
 * constants renumbers everything after them. The calibration enums instead store an explicit code,
 * which declaration order does not affect. The two delay enums each hold a single value, -1, which
 * marks auto delay. The data type enum has no label, so its toString() is the plain constant name.
 */
package ex.spec;

/**
 * The DMM's enumerated settings. Each goes over the wire as its intValue(): the position in its
 * list, or for the calibration enums and the delay markers the code given with each constant.
 * toString() is the text that combo boxes, tables and CSV files show.
 */
public class DmmConstants {
	/**
	 * Only the nested types are used; the class itself is never instantiated.
	 */
	private DmmConstants() {}

	/** A measurement function; the button list shows them in this order. */
	public enum VTEXDmmFunctionEnum {
		/**
		 * Wire values follow this order: DC Volts is 0, Frequency 2, Period 5 and Temperature 8.
		 */
		VTEXDmmFunctionDCVolts("DC Volts"), VTEXDmmFunctionACVolts("AC Volts"),
		VTEXDmmFunctionFreq("Frequency"), VTEXDmmFunctionDCCurrent("DC Current"),
		VTEXDmmFunctionACCurrent("AC Current"), VTEXDmmFunctionPeriod("Period"),
		VTEXDmmFunction2WireRes("2-Wire Ohms"), VTEXDmmFunction4WireRes("4-Wire Ohms"),
		VTEXDmmFunctionTemperature("Temperature");

		private final String text;

		VTEXDmmFunctionEnum(String text) {
			this.text = text;
		}

		/**
		 * Derived from ordinal(), so the value depends only on the constant's position; for
		 * example, VTEXDmmFunction4WireRes returns 7.
		 */
		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** A function option: DC volts probe, AC filter, ohms test current or frequency gate time. */
	public enum VTEXDmmFunctionOptionEnum {
		/**
		 * Options for all functions share one numbering, with None as 0. So Low Filter is 3, Low
		 * Current is 6 and Fast Gate is 10, not a count that restarts for each function.
		 */
		VTEXDmmFunctionOptionNone("None"), VTEXDmmFunctionOptionDCExtProbeOff("No Probe"),
		VTEXDmmFunctionOptionDCExtProbeOn("Ext Probe"), VTEXDmmFunctionOptionACFilterLow("Low Filter"),
		VTEXDmmFunctionOptionACFilterMedium("Medium Filter"),
		VTEXDmmFunctionOptionACFilterHigh("High Filter"),
		VTEXDmmFunctionOptionResTestCurrentLow("Low Current"),
		VTEXDmmFunctionOptionResTestCurrentHigh("High Current"),
		VTEXDmmFunctionOptionFreqSlow("Slow Gate"), VTEXDmmFunctionOptionFreqMedium("Medium Gate"),
		VTEXDmmFunctionOptionFreqFast("Fast Gate");

		private final String text;

		VTEXDmmFunctionOptionEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Where the trigger of a measurement comes from; BPL lines are backplane trigger lines. */
	public enum VTEXDmmTriggerSourceEnum {
		/**
		 * Immediate is 0, External 1 and Software 2; each backplane line BPLn is sent as n + 3, so
		 * BPL0 is 3 and BPL7 is 10.
		 */
		VTEXDmmTriggerSourceImmediate("Immediate"), VTEXDmmTriggerSourceExternal("External"),
		VTEXDmmTriggerSourceSwTrigFunc("Software"), VTEXDmmTriggerSourceBPL0("BPL0"),
		VTEXDmmTriggerSourceBPL1("BPL1"), VTEXDmmTriggerSourceBPL2("BPL2"),
		VTEXDmmTriggerSourceBPL3("BPL3"), VTEXDmmTriggerSourceBPL4("BPL4"),
		VTEXDmmTriggerSourceBPL5("BPL5"), VTEXDmmTriggerSourceBPL6("BPL6"),
		VTEXDmmTriggerSourceBPL7("BPL7");

		private final String text;

		VTEXDmmTriggerSourceEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Where the trigger of each sample comes from; BPL lines are backplane trigger lines. */
	public enum VTEXDmmSampleTriggerEnum {
		/**
		 * Numbered exactly like VTEXDmmTriggerSourceEnum, with BPLn as n + 3, but it is a separate
		 * type, so a value of one cannot be passed where the other is expected.
		 */
		VTEXDmmSampleTriggerImmediate("Immediate"), VTEXDmmSampleTriggerExternal("External"),
		VTEXDmmSampleTriggerSwTrigFunc("Software"), VTEXDmmSampleTriggerBPL0("BPL0"),
		VTEXDmmSampleTriggerBPL1("BPL1"), VTEXDmmSampleTriggerBPL2("BPL2"),
		VTEXDmmSampleTriggerBPL3("BPL3"), VTEXDmmSampleTriggerBPL4("BPL4"),
		VTEXDmmSampleTriggerBPL5("BPL5"), VTEXDmmSampleTriggerBPL6("BPL6"),
		VTEXDmmSampleTriggerBPL7("BPL7");

		private final String text;

		VTEXDmmSampleTriggerEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Where the measurement-complete pulse goes. */
	public enum VTEXDmmMeasCompleteDestEnum {
		/**
		 * None is 0 and External 1, so each backplane line BPLn is sent as n + 2; for example,
		 * BPL5 is 7.
		 */
		VTEXDmmMeasCompleteDestNone("None"), VTEXDmmMeasCompleteDestExternal("External"),
		VTEXDmmMeasCompleteDestBPL0("BPL0"), VTEXDmmMeasCompleteDestBPL1("BPL1"),
		VTEXDmmMeasCompleteDestBPL2("BPL2"), VTEXDmmMeasCompleteDestBPL3("BPL3"),
		VTEXDmmMeasCompleteDestBPL4("BPL4"), VTEXDmmMeasCompleteDestBPL5("BPL5"),
		VTEXDmmMeasCompleteDestBPL6("BPL6"), VTEXDmmMeasCompleteDestBPL7("BPL7");

		private final String text;

		VTEXDmmMeasCompleteDestEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Where the limit-exceeded pulse goes. */
	public enum VTEXDmmSampleLimitDestEnum {
		/**
		 * Same numbering as the measurement-complete destinations: None 0, External 1, BPLn as n +
		 * 2.
		 */
		VTEXDmmSampleLimitDestNone("None"), VTEXDmmSampleLimitDestExternal("External"),
		VTEXDmmSampleLimitDestBPL0("BPL0"), VTEXDmmSampleLimitDestBPL1("BPL1"),
		VTEXDmmSampleLimitDestBPL2("BPL2"), VTEXDmmSampleLimitDestBPL3("BPL3"),
		VTEXDmmSampleLimitDestBPL4("BPL4"), VTEXDmmSampleLimitDestBPL5("BPL5"),
		VTEXDmmSampleLimitDestBPL6("BPL6"), VTEXDmmSampleLimitDestBPL7("BPL7");

		private final String text;

		VTEXDmmSampleLimitDestEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Rising is sent as 0 and Falling as 1.
	 */
	public enum VTEXDmmTriggerSlopeEnum {
		VTEXDmmTriggerSlopePositive("Rising"), VTEXDmmTriggerSlopeNegative("Falling");

		private final String text;

		VTEXDmmTriggerSlopeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Rising is sent as 0 and Falling as 1, the same encoding as the measurement trigger slope.
	 */
	public enum VTEXDmmSampleTriggerSlopeEnum {
		VTEXDmmSampleTriggerSlopePositive("Rising"), VTEXDmmSampleTriggerSlopeNegative("Falling");

		private final String text;

		VTEXDmmSampleTriggerSlopeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Off is 0, On 1 and Once 2.
	 */
	public enum VTEXDmmAutoZeroEnum {
		VTEXDmmAutoZeroOff("Off"), VTEXDmmAutoZeroOn("On"), VTEXDmmAutoZeroOnce("Once");

		private final String text;

		VTEXDmmAutoZeroEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Front is sent as 0 and Rear as 1.
	 */
	public enum VTEXDmmInputSelectEnum {
		VTEXDmmInputSelectFrontPanel("Front"), VTEXDmmInputSelectRearPanel("Rear");

		private final String text;

		VTEXDmmInputSelectEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum VTEXDmmTransducerTypeEnum {
		/**
		 * Thermocouple is 0, Thermistor 1, and the 2-, 3- and 4-wire RTDs are 2, 3 and 4.
		 */
		VTEXDmmTransducerTypeThermocouple("Thermocouple"),
		VTEXDmmTransducerTypeThermistor("Thermistor"), VTEXDmmTransducerType2WireRtd("2-Wire RTD"),
		VTEXDmmTransducerType3WireRtd("3-Wire RTD"), VTEXDmmTransducerType4WireRtd("4-Wire RTD");

		private final String text;

		VTEXDmmTransducerTypeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum VTEXDmmThermocoupleTypeEnum {
		/**
		 * The letters are not consecutive, so a value cannot be worked out from the letter: Type B
		 * is 0, Type J is 5 and Type V is 12.
		 */
		VTEXDmmThermocoupleTypeB("Type B"), VTEXDmmThermocoupleTypeC("Type C"),
		VTEXDmmThermocoupleTypeD("Type D"), VTEXDmmThermocoupleTypeE("Type E"),
		VTEXDmmThermocoupleTypeG("Type G"), VTEXDmmThermocoupleTypeJ("Type J"),
		VTEXDmmThermocoupleTypeK("Type K"), VTEXDmmThermocoupleTypeN("Type N"),
		VTEXDmmThermocoupleTypeR("Type R"), VTEXDmmThermocoupleTypeS("Type S"),
		VTEXDmmThermocoupleTypeT("Type T"), VTEXDmmThermocoupleTypeU("Type U"),
		VTEXDmmThermocoupleTypeV("Type V");

		private final String text;

		VTEXDmmThermocoupleTypeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum VTEXDmmRefJunctionTypeEnum {
		/**
		 * Internal is 0, Fixed 1 and External 2.
		 */
		VTEXDmmRefJunctionTypeInternal("Internal"), VTEXDmmRefJunctionTypeFixed("Fixed"),
		VTEXDmmRefJunctionTypeExternal("External");

		private final String text;

		VTEXDmmRefJunctionTypeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum VTEXDmmRtdTypeEnum {
		/**
		 * PT385 is 0, PT3916 1 and User 2.
		 */
		VTEXDmmRtdTypePT385("PT385"), VTEXDmmRtdTypePT3916("PT3916"), VTEXDmmRtdTypeUser("User");

		private final String text;

		VTEXDmmRtdTypeEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum VTEXDmmStateEnum {
		/**
		 * Idle is 0, Waiting for Trigger 1 and Measuring 2.
		 */
		VTEXDmmStateIdle("Idle"), VTEXDmmStateWaitingForTrigger("Waiting for Trigger"),
		VTEXDmmStateMeasuring("Measuring");

		private final String text;

		VTEXDmmStateEnum(String text) {
			this.text = text;
		}

		public int intValue() {
			return ordinal();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** What the reading FIFO returns: readings, readings with timestamps, or readings with their raw counts. */
	public enum VTEXDmmDataTypeEnum {
		/**
		 * Data is 0, Data and Timestamp 1 and Debug 2; with no label field, Enum.toString() shows
		 * these constant names.
		 */
		VTEXDmmDataTypeData, VTEXDmmDataTypeDataAndTimestamp, VTEXDmmDataTypeDebug;

		public int intValue() {
			return ordinal();
		}
	}

	public enum VTEXDmmCalibrationFunctionEnum {
		/**
		 * Here the codes happen to equal the positions, but intValue() returns the stored field.
		 * Reordering keeps each code, while a new constant must be given its own code.
		 */
		VTEXDmmCalibrationFunctionGMUX(0), VTEXDmmCalibrationFunctionDCVolts(1),
		VTEXDmmCalibrationFunctionDCCurrent(2), VTEXDmmCalibrationFunction2WireRes(3),
		VTEXDmmCalibrationFunction4WireRes(4), VTEXDmmCalibrationFunctionACFilter(5),
		VTEXDmmCalibrationFunctionACVolts(6), VTEXDmmCalibrationFunctionACCurrent(7),
		VTEXDmmCalibrationFunctionInfo(8);

		private final int value;

		VTEXDmmCalibrationFunctionEnum(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	public enum VTEXDmmCalibrationFunctionOptionEnum {
		/**
		 * These codes do not line up with VTEXDmmFunctionOptionEnum. Low test current is 3 here
		 * but 6 there, so an option's intValue() cannot be reused across the two enums.
		 */
		VTEXDmmCalibrationFunctionOptionNone(0), VTEXDmmCalibrationFunctionOptionNoProbe(1),
		VTEXDmmCalibrationFunctionOptionExternalProbe(2),
		VTEXDmmCalibrationFunctionOptionLowTestCurrent(3),
		VTEXDmmCalibrationFunctionOptionHighTestCurrent(4),
		VTEXDmmCalibrationFunctionOptionSlowFilter(5), VTEXDmmCalibrationFunctionOptionMediumFilter(6),
		VTEXDmmCalibrationFunctionOptionFastFilter(7);

		private final int value;

		VTEXDmmCalibrationFunctionOptionEnum(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	public enum VTEXDmmCalibrationItemEnum {
		/**
		 * Codes run from Gain as 0 to NoItem as 14, one per constant in declaration order.
		 */
		VTEXDmmCalibrationItemGain(0), VTEXDmmCalibrationItemPositiveGain(1),
		VTEXDmmCalibrationItemNegativeGain(2), VTEXDmmCalibrationItemOffset(3),
		VTEXDmmCalibrationItemDACCompensation(4), VTEXDmmCalibrationItemK1(5),
		VTEXDmmCalibrationItemK2(6), VTEXDmmCalibrationItemK4(7), VTEXDmmCalibrationItemISRC(8),
		VTEXDmmCalibrationItemR10M(9), VTEXDmmCalibrationItemInternalTemp(10),
		VTEXDmmCalibrationItemExternalTemp(11), VTEXDmmCalibrationItemDate(12),
		VTEXDmmCalibrationItemDueDate(13), VTEXDmmCalibrationItemNoItem(14);

		private final int value;

		VTEXDmmCalibrationItemEnum(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	/** The trigger delay value that means auto delay. */
	public enum VTEXDmmTriggerDelayEnum {
		/**
		 * The single constant, -1, is the delay value that selects auto delay rather than a time.
		 */
		VTEXDmmTriggerDelayAutoDelayOn(-1);

		private final int value;

		VTEXDmmTriggerDelayEnum(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}

		/**
		 * The same -1 widened to double, -1.0, for settings that take the delay as a double.
		 */
		public double doubleValue() {
			return value;
		}
	}

	/** The range delay value that means auto delay. */
	public enum VTEXDmmRangeDelayEnum {
		/**
		 * Like the trigger delay, -1 selects auto delay, but this enum offers only intValue().
		 */
		VTEXDmmRangeAutoDelayOn(-1);

		private final int value;

		VTEXDmmRangeDelayEnum(int value) {
			this.value = value;
		}

		/**
		 * Returns the stored -1, not the ordinal, which would be 0.
		 */
		public int intValue() {
			return value;
		}
	}
}
