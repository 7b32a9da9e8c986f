/*
 * Declares the DMM's vocabulary for the instrument protocol: the request and response operation
 * names, and the enums whose constants each carry a number and a display text. Range and
 * voltage-range constants give their value through doubleValue(), and toString returns the unit
 * text, so string concatenation and default Swing renderers show "1 kOhm" rather than the constant
 * name. Req and Resp mirror each other name for name, which lets a response kind be found from a
 * request's name.
 */
package ex.spec;

/**
 * The DMM's operations and the enums whose values are numbers: ranges, the hardware revision, the
 * frequency function's voltage ranges and the thermistor resistances.
 */
public class Dmm {
	private Dmm() {}

	/**
	 * A measurement range. {@link #doubleValue()} is the nominal full scale in the function's base
	 * unit (V, A, Ohm, Hz, s); the auto-range entries are negative markers. Each function's ranges
	 * are declared in ascending order.
	 */
	public enum VTEXDmmRangeEnum {
		/**
		 * The same number recurs across functions: 1.0 is DC 1 V, DC 1 A, AC 1 V, AC 1 A and the 1
		 * s period. A doubleValue alone therefore does not identify a range without its function.
		 */
		VTEXDmmDCVoltsRange100mV(0.1, "100 mV"),
		VTEXDmmDCVoltsRange1V(1.0, "1 V"),
		VTEXDmmDCVoltsRange10V(10.0, "10 V"),
		VTEXDmmDCVoltsRange100V(100.0, "100 V"),
		VTEXDmmDCVoltsRange300V(300.0, "300 V"),
		/**
		 * DC current runs from 1 mA to 3 A, while AC current below starts at 10 mA and has no 1 mA
		 * range.
		 */
		VTEXDmmDCCurrentRange1mA(0.001, "1 mA"),
		VTEXDmmDCCurrentRange10mA(0.01, "10 mA"),
		VTEXDmmDCCurrentRange100mA(0.1, "100 mA"),
		VTEXDmmDCCurrentRange1A(1.0, "1 A"),
		VTEXDmmDCCurrentRange3A(3.0, "3 A"),
		VTEXDmmACVoltsRange100mV(0.1, "100 mV"),
		VTEXDmmACVoltsRange1V(1.0, "1 V"),
		VTEXDmmACVoltsRange10V(10.0, "10 V"),
		VTEXDmmACVoltsRange100V(100.0, "100 V"),
		VTEXDmmACVoltsRange300V(300.0, "300 V"),
		VTEXDmmACCurrentRange10mA(0.01, "10 mA"),
		VTEXDmmACCurrentRange100mA(0.1, "100 mA"),
		VTEXDmmACCurrentRange1A(1.0, "1 A"),
		VTEXDmmACCurrentRange3A(3.0, "3 A"),
		/**
		 * Two-wire and four-wire resistance share the same decades from 10 Ohm to 100 MOhm, for
		 * example 1e3 shown as "1 kOhm".
		 */
		VTEXDmm2WOhmsRange10Ohms(10.0, "10 Ohm"),
		VTEXDmm2WOhmsRange100Ohms(100.0, "100 Ohm"),
		VTEXDmm2WOhmsRange1KOhms(1e3, "1 kOhm"),
		VTEXDmm2WOhmsRange10KOhms(1e4, "10 kOhm"),
		VTEXDmm2WOhmsRange100KOhms(1e5, "100 kOhm"),
		VTEXDmm2WOhmsRange1MOhms(1e6, "1 MOhm"),
		VTEXDmm2WOhmsRange10MOhms(1e7, "10 MOhm"),
		VTEXDmm2WOhmsRange100MOhms(1e8, "100 MOhm"),
		VTEXDmm4WOhmsRange10Ohms(10.0, "10 Ohm"),
		VTEXDmm4WOhmsRange100Ohms(100.0, "100 Ohm"),
		VTEXDmm4WOhmsRange1KOhms(1e3, "1 kOhm"),
		VTEXDmm4WOhmsRange10KOhms(1e4, "10 kOhm"),
		VTEXDmm4WOhmsRange100KOhms(1e5, "100 kOhm"),
		VTEXDmm4WOhmsRange1MOhms(1e6, "1 MOhm"),
		VTEXDmm4WOhmsRange10MOhms(1e7, "10 MOhm"),
		VTEXDmm4WOhmsRange100MOhms(1e8, "100 MOhm"),
		/**
		 * Frequency and period each have a single full-scale entry, 300 kHz and 1 s.
		 */
		VTEXDmmFrequencyMax(300e3, "300 kHz"),
		VTEXDmmPeriodMax(1.0, "1 s"),
		/**
		 * The three markers are distinct, at -1, -2 and -3, so a caller can tell them apart by
		 * value as well as by constant.
		 */
		VTEXDmmInternalAutoRangeOn(-1.0, "Auto"),
		VTEXDmmInternalAutoRangeOff(-2.0, "Auto Off"),
		VTEXDmmInternalAutoRangeOnce(-3.0, "Auto Once");

		private final double value;
		private final String text;

		/**
		 * Every constant is built with both its value and its text, so neither is ever null.
		 */
		VTEXDmmRangeEnum(double value, String text) {
			this.value = value;
			this.text = text;
		}

		public double doubleValue() {
			return value;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Carries no number. Its declaration order puts revision A before revision B, which fixes
	 * their ordinal values.
	 */
	public enum VTEXDmmHardwareRevisionEnum {
		VTEXDmmHardwareRevisionA, VTEXDmmHardwareRevisionB
	}

	/** The input voltage range of the frequency and period functions, in volts. */
	public enum VTEXDmmInternalFrequencyVoltageRangeEnum {
		VTEXDmmInternalFrequencyVoltageRange100mV(0.1, "100 mV"),
		VTEXDmmInternalFrequencyVoltageRange1V(1.0, "1 V"),
		VTEXDmmInternalFrequencyVoltageRange10V(10.0, "10 V"),
		VTEXDmmInternalFrequencyVoltageRange100V(100.0, "100 V"),
		VTEXDmmInternalFrequencyVoltageRange300V(300.0, "300 V");

		private final double value;
		private final String text;

		VTEXDmmInternalFrequencyVoltageRangeEnum(double value, String text) {
			this.value = value;
			this.text = text;
		}

		public double doubleValue() {
			return value;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** A thermistor's resistance at 25 °C in ohms; User (0) takes the coefficients as set. */
	public enum VTEXDmmThermistorResistanceEnum {
		/**
		 * The nominal values increase down the list, from 2252 Ohm to 30 kOhm.
		 */
		VTEXDmmThermistor2252(2252.0, "2252 Ohm"),
		VTEXDmmThermistor3K(3000.0, "3 kOhm"),
		VTEXDmmThermistor5K(5000.0, "5 kOhm"),
		VTEXDmmThermistor10K(10000.0, "10 kOhm"),
		VTEXDmmThermistor30K(30000.0, "30 kOhm"),
		/**
		 * The 0.0 value marks the user-defined thermistor and is not a resistance.
		 */
		VTEXDmmThermistorUser(0.0, "User");

		private final double value;
		private final String text;

		VTEXDmmThermistorResistanceEnum(double value, String text) {
			this.value = value;
			this.text = text;
		}

		public double doubleValue() {
			return value;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Operations of the DMM, answered at its slot. Enum arguments go as their intValue(), ranges and
	 * voltage ranges as their doubleValue(). Reads start with "get": a slot locked by one connection
	 * still answers them to the others.
	 */
	public enum Req {
		/**
		 * The set operations cover function, range and measurement parameters, temperature
		 * transducers, triggering and limits. The dmm-prefixed names handle calibration data and
		 * dates.
		 */
		getStatus, getBasicSettings, getAdvancedSettings, getModalSettings, getTemperatureSettings,
		getTriggerSettings, getTemperature, getHardwareRevision, getConfigurations,
		setFunction, setRange, setFunctionOption, setDigits, setResolution, setInput,
		setAperture, setAutoZero, setRangeDelay, setGain, setOffset, setPowerLine,
		setVoltageRange, setMinFrequency, setMaxFrequency,
		setTransducer, setThermocouple, setReferenceJunction, setFixedReference, setIsCJC,
		setThermistorResistance, setThermistorA, setThermistorB, setThermistorC,
		setRtdType, setRtdResistance, setRtdAlpha, setRtdBeta, setRtdDelta,
		setTriggerSource, setTriggerSlope, setTriggerCount, setTriggerDelay,
		setSampleTriggerSource, setSampleTriggerSlope, setSampleCount, setSampleDelay,
		setSampleInterval, setHighLimit, setLowLimit, setMeasCompleteDest, setLimitExceededDest,
		setDataType, initiate, abort, sendSoftwareTrigger, clearFifo, fetchReadings,
		loadConfiguration, saveConfiguration, deleteConfiguration, deleteAllConfigurations,
		dmmGetCalData, dmmGetCalDate, dmmGetCalDueDate, dmmSetCalData, dmmSetCalDate,
		dmmSetCalDueDate, dmmLoadCalData, dmmSaveCalData, dmmSetLowFreqACCalBypassK2
	}

	/**
	 * Holds the same constants as Req, so Resp.valueOf(req.name()) finds the response kind for
	 * each request. A constant added to only one of the two enums makes that lookup throw
	 * IllegalArgumentException.
	 */
	public enum Resp {
		getStatus, getBasicSettings, getAdvancedSettings, getModalSettings, getTemperatureSettings,
		getTriggerSettings, getTemperature, getHardwareRevision, getConfigurations,
		setFunction, setRange, setFunctionOption, setDigits, setResolution, setInput,
		setAperture, setAutoZero, setRangeDelay, setGain, setOffset, setPowerLine,
		setVoltageRange, setMinFrequency, setMaxFrequency,
		setTransducer, setThermocouple, setReferenceJunction, setFixedReference, setIsCJC,
		setThermistorResistance, setThermistorA, setThermistorB, setThermistorC,
		setRtdType, setRtdResistance, setRtdAlpha, setRtdBeta, setRtdDelta,
		setTriggerSource, setTriggerSlope, setTriggerCount, setTriggerDelay,
		setSampleTriggerSource, setSampleTriggerSlope, setSampleCount, setSampleDelay,
		setSampleInterval, setHighLimit, setLowLimit, setMeasCompleteDest, setLimitExceededDest,
		setDataType, initiate, abort, sendSoftwareTrigger, clearFifo, fetchReadings,
		loadConfiguration, saveConfiguration, deleteConfiguration, deleteAllConfigurations,
		dmmGetCalData, dmmGetCalDate, dmmGetCalDueDate, dmmSetCalData, dmmSetCalDate,
		dmmSetCalDueDate, dmmLoadCalData, dmmSaveCalData, dmmSetLowFreqACCalBypassK2
	}
}
