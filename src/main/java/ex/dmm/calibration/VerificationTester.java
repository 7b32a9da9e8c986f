/*
 * Runs one verification test case at a time against the DMM under test, which is reached through
 * the Sfp's connected client and slot. Each call to test sends the DUT only the settings that
 * changed since the previous call, sets the calibrator's output, takes the expected value from the
 * calibrator or from an external DMM, averages the DUT readings and hands both to the test case to
 * judge. The cached last-settings fields make calls share state, so one tester should serve one
 * DUT in sequence.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;

public class VerificationTester {
	

	private Sfp sfpCalls = null;
	private Calibrator cal;
	private SlaveDMM dmm;
	private DebugLog debug;
	/**
	 * Passed on to each test case's finish call.
	 */
	private double specMult;
	
	/**
	 * Uses a spec multiplier of 1.0.
	 */
	public VerificationTester(Sfp sfp, Calibrator calibrator, SlaveDMM dmm, DebugLog log) {
		this(sfp, calibrator, dmm, log, 1.0);
	}
	
	public VerificationTester(Sfp sfpCalls, Calibrator cal, SlaveDMM dmm, DebugLog debug, double specMult) {
		super();
		this.sfpCalls = sfpCalls;
		this.cal = cal;
		this.dmm = dmm;
		this.debug = debug;
		this.specMult = specMult;
	}
	
	/**
	 * Holds an averaged reading value together with the averaged integer reference, signal and
	 * zero counts behind it.
	 */
	public class VerificationReading {
		public final double value;
		public final int refCnt;
		public final int sigCnt;
		public final int zeroCnt;
		
		public VerificationReading(double value, int refCnt, int sigCnt,
				int zeroCnt) {
			super();
			this.value = value;
			this.refCnt = refCnt;
			this.sigCnt = sigCnt;
			this.zeroCnt = zeroCnt;
		}

		public double getValue() {
			return value;
		}
	}
	
	/**
	 * Requests start+cnt readings from the FIFO and averages indices start through start+cnt-1.
	 * For example, start 1 and cnt 4 fetches 5 readings and averages indices 1 to 4, skipping
	 * index 0. Count averages use integer division and truncate, and a cnt of zero makes that
	 * division throw ArithmeticException.
	 */
	private VerificationReading getAveragedReadings(int start, int cnt)
			throws Exception {
		DmmCore.BufferReadingsEx readings = new DmmCore.BufferReadingsEx();
		Client connectedClient = this.sfpCalls.getConnectedClient();
		int slot = this.sfpCalls.getSlot();
		readings.get(connectedClient, slot, start + cnt, CalFunction.readfifoTimeout);
		if (readings.data.length >= start + cnt) {

			// The count arrays are indexed alongside data, so all of them must match its length,
			// even senseLoCnts, which is not averaged.
			if (readings.sigCnts.length != readings.data.length
					|| readings.refCnts.length != readings.data.length
					|| readings.zeroCnts.length != readings.data.length
					|| readings.senseLoCnts.length != readings.data.length) {
				throw new Exception("Data length mismatch");
			}

			double sum = 0.0;
			int refSum = 0;
			int sigSum = 0;
			int zeroSum = 0;
			for (int i = start; i < cnt + start; i++) {
				sum += readings.data[i];
				refSum += readings.refCnts[i];
				sigSum += readings.sigCnts[i];
				zeroSum += readings.zeroCnts[i];
			}
			double avg = sum / cnt;
			int refAvg = refSum / cnt;
			int sigAvg = sigSum / cnt;
			int zeroAvg = zeroSum / cnt;

			return new VerificationReading(avg, refAvg, sigAvg, zeroAvg);

		} else {
			throw new Exception("Didn't get enough data");
		}
	}

	/**
	 * Aborts and clears the FIFO before configuring so that leftover readings cannot be averaged
	 * in. One immediate trigger yields 5 samples, which is exactly the number test requests
	 * through getAveragedReadings(1, 4).
	 */
	public void initDmm() throws IOException {
		Client connectedClient = this.sfpCalls.getConnectedClient();
		int slot = this.sfpCalls.getSlot();
		DmmCore.abort(connectedClient, slot);
		DmmCore.clearFifo(connectedClient, slot);
		DmmCore.setInput(connectedClient, slot, DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel);
		DmmCore.setTriggerDelay(connectedClient, slot, DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.intValue());
		DmmCore.setTriggerCount(connectedClient, slot, 1);
		DmmCore.setTriggerSource(connectedClient, slot, DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
		DmmCore.setSampleDelay(connectedClient, slot, 0.);
		DmmCore.setSampleCount(connectedClient, slot, 5);
		DmmCore.setSampleTriggerSource(connectedClient, slot, DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate);
		DmmCore.setAperture(connectedClient, slot, CalFunction.apertureTime10PLC);
		DmmCore.setDataType(connectedClient, slot, DmmConstants.VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug);
	}
	
	/**
	 * Makes initDmm run only on the first test call of this tester.
	 */
	private boolean first = true;
	private DmmConstants.VTEXDmmFunctionEnum lastFunction = null;
	private DmmConstants.VTEXDmmFunctionOptionEnum lastOption = null;
	private Dmm.VTEXDmmRangeEnum  lastRange = null;
	/**
	 * The -1.0 start value makes the first frequency or period case send its voltage range.
	 */
	private double lastVRange = -1.0;
	
	public void test(VerificationTestCase c, boolean useExternalDmm) throws Exception {
		if( useExternalDmm ){
			if( dmm == null ){
				throw new Exception("An external DMM must be specified");
			}
			dmm.reset();
			dmm.setFunction(c.function);
			dmm.setNumReadings(200,1);
			dmm.setRange(c.magnitude);
		}
		if( cal == null ){
			throw new Exception("A calibrator must be specified");
		}
		
		Client connectedClient = this.sfpCalls.getConnectedClient();
		int slot = this.sfpCalls.getSlot();
		
		if(first){
			debug.writeln("Initializing DUT");
			initDmm();
			first = false;
		}
		// A new function clears the cached option and range, so both are resent for it.
		if(lastFunction != c.function){
			debug.writeln("Setting DUT Function: "+c.function.toString());
			DmmCore.setFunction(connectedClient, slot, c.function);
			lastFunction = c.function;
			lastOption = null;
			lastRange = null;
		}
		if(lastRange != c.range){
			debug.writeln("Setting DUT Range: "+c.range.toString());
			DmmCore.setRange(connectedClient, slot, c.range);
			// Digits follow each range change: 7.5 on hardware revision B, 6.5 otherwise.
			DmmCore.setDigits(connectedClient, slot, 
					(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) ?
					DmmCore.DigitsEnumB.Digits7_5 : DmmCore.DigitsEnumA.Digits6_5, 
					c.function);
			lastRange = c.range;
		}
		// Sent after the range, and the digits are applied again afterwards.
		if(lastOption != c.option){
			debug.writeln("Setting DUT Option: "+c.option.toString());
			DmmCore.setFunctionOption(connectedClient, slot, c.option);
			DmmCore.setDigits(connectedClient, slot, 
					(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) ?
					DmmCore.DigitsEnumB.Digits7_5 : DmmCore.DigitsEnumA.Digits6_5, 
					c.function);
			lastOption = c.option;
		}
		// For frequency and period cases the magnitude sets the DUT voltage range, not the
		// measured value.
		if((c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionFreq ||
			c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod) &&
			lastVRange != c.magnitude){
			debug.writeln("Setting DUT Voltage Range: "+Double.toString(c.magnitude));
			DmmCore.setVoltageRange(connectedClient, slot, c.magnitude);
			lastVRange = c.magnitude;
		}

		debug.writeln(String.format("Setting calibrator output: %f %s @ %s Hz", c.magnitude, 
				DmmCore.getUnits(c.function), c.frequency));
		// External sense is on for every 4-wire case and for 2-wire cases at or below the 10 kOhm
		// range value. Resistance compensation is on only for those 2-wire cases.
		if( c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes || c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes ){
			cal.setR(0.);//TODO: better than a kluge
			cal.setExtSense((c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes) || (c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes && 
					c.magnitude <= Dmm.VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue()));
			cal.setRComp(c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes && 
					c.magnitude <= Dmm.VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue());
		}
		// The calibrator's returned output is the expected value unless an external DMM overrides
		// it below.
		double expected = cal.setOutput(c.function, c.magnitude, c.frequency);
		
		// Gives the output half a second to settle before the DUT is triggered.
		Thread.sleep(500);
		
		DmmCore.initiate(connectedClient, slot);
		
		if( useExternalDmm ){
			// When an external DMM is used, its reading replaces the calibrator value as the
			// reference.
			expected = dmm.read();
			debug.writeln(String.format("DMM Reading: %.12e", expected));
		}else{
			debug.writeln(String.format("Calibrator output: %.12e", expected));
		}

		// Discards the first of the five samples.
		VerificationReading dutReading = getAveragedReadings(1, 4); //get 4 readings
		
		debug.writeln(String.format("DUT Reading: %.12e", dutReading.value));
		
		// Fills in the minimum, maximum, error and ratio that the log line below reports.
		c.finish(dutReading, expected, specMult);
		
		// A case passes when its reading lies within the minimum and maximum, with both ends
		// included.
		debug.writeln(String.format("Min %f, Max %f, Err %f, Ratio %f, %s", 
				c.minimum, c.maximum, c.error, c.errorRatio, 
				c.reading >= c.minimum && c.reading <= c.maximum
					? "PASS" : "FAIL"));
		
		
	}
}
