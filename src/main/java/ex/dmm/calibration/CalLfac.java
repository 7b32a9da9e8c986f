package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.util.ArrayList;
import java.util.List;

/**
 * Low frequency AC calibration: measures a sine at several frequencies with the DUT and an
 * external DMM, then fits K1, K2 and K4 by grid search.
 */
public class CalLfac extends CalFunction {
	static final int averagedSamples = 1; 	//!< Number of samples to average readings over
	static final int discardedSamples = 0;	//!< Number of samples to discard as DUT settles

	/** Message and image to display to user before measuring results */
	public static String setupStr = "Connect the output of the function generator to the input of the DUT and the input of the external DMM.\n" +
			"Place any connected calibrator not being controlled by this application into standby mode.";
	public static String setupImage = "images/dmm/all-devices.png";

	private CalConstantArray constants = CalConstantArray.lfacConstants;
	private Calibrator calibrator = null; 	//!< Calibrator used to supply a calibration signal
	private FunctionGenerator arb = null; 	//!< Function generator used to supply a calibration signal
	private SlaveDMM dmm = null; 			//!< DMM used for made measurements

	/**
	 * K1, K2 and K4 start at 1e6 so the first cal values written in setup are these placeholders;
	 * calculate replaces them with the best fit.
	 */
	double k1 = 1.e6;
	double k2 = 1.e6;
	double k4 = 1.e6;

	/**
	 * Parameters and results of one measurement step of the Low Frequency AC cal
	 */
	private class LfacParams {
		public double magnitude; 	//!< AC magnitude to apply
		public double frequency; 	//!< AC freqeuncy to apply
		public boolean lfcal_enable; //!< Bypass K2 to use Lf DC cal
		public double measured; 	//!< Value measured from the DUT
		public double actual; 		//!< Value measured from the external DMM

		public LfacParams(double mag, double freq, boolean lfcal) {
			this.magnitude = mag;
			this.frequency = freq;
			this.lfcal_enable = lfcal;
			
			this.measured = 0;
			this.actual = 0;

		}
	};
	/**
	 * Step order matters: getValues and calculate index this array by position, so inserting or
	 * reordering entries breaks the gain fix and the fit.
	 */
	LfacParams[] params = null;

	public String getSetupStr() {
		return setupStr;
	}

	public String getSetupImage() {
		return setupImage;
	}

	public String getVerifySetupStr() {
		return setupStr;
	}

	public String getVerifySetupImage() {
		return setupImage;
	}

	public static final String description = "Low Frequency AC";

	private double gain = 1.0;
	private double offset = 0.0;
	
	private double lf_gain = 1.0;
	private double lf_offset = 0.0;

	public CalLfac(Sfp sfp, DebugLog debug, Calibrator cal, SlaveDMM dmm, FunctionGenerator arb) {
		super(sfp, debug);
		this.calibrator = cal;
		this.dmm = dmm;
		this.arb = arb;

		// Steps 1 and 2 give the gain and offset without LF cal, steps 3 and 4 with it; steps 5 to
		// 11 (LF) pair with steps 12 to 18 (no LF) at the same frequency, i+7 apart. Step 0 is
		// measured but not used in any calculation.
		params = new LfacParams[] {			
				new LfacParams(1.414, 1.1e3, false),  // 1.1kHz, no LF
				new LfacParams(1.414, 1.1e3, false),   // duplicate of 1.1kHz, no LF (to get gain/offset fix)
				new LfacParams(0.1414, 1.1e3, false),     // 1.1kHz, no LF
				new LfacParams(1.414, 1.1e3, true),     // 1.1kHz, LF (to get gain/offset fix)
				new LfacParams(0.1414, 1.1e3, true),    // 1.1kHz, LF
				new LfacParams(1.414, 100, true),      // 100Hz, LF
				new LfacParams(1.414,  50, true),      // 50Hz,  LF       
				new LfacParams(1.414,  20, true),      // 20Hz,  LF
				new LfacParams(1.414,  10, true),      // 10Hz,  LF
				new LfacParams(1.414,   8, true),      // 8Hz,   LF
				new LfacParams(1.414,   5, true),      // 5Hz,   LF       
				new LfacParams(1.414,   3, true),      // 3Hz,   LF       
				new LfacParams(1.414, 100, false),      // 100Hz, no LF
				new LfacParams(1.414,  50, false),      // 50Hz,  no LF       
				new LfacParams(1.414,  20, false),      // 20Hz,  no LF
				new LfacParams(1.414,  10, false),      // 10Hz,  no LF
				new LfacParams(1.414,   8, false),      // 8Hz,   no LF
				new LfacParams(1.414,   5, false),      // 5Hz,   no LF       
				new LfacParams(1.414,   3, false),      // 3Hz,   no LF       
		}; 

	}

	public String describe() {
		return description;
	}


	/**
	 * Initializes calibration
	 */
	public void setup() throws Exception {
		if(dmm == null)
			throw new Exception("An external DMM must be specified");
		if(arb == null)
			throw new Exception("A function generator must be specified");

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		// Two progress ticks per step plus two for calculate, so 19 steps give 40.
		setLength(2*(params.length + 1));

		dmm.reset();
		dmm.setFunction(SlaveDMM.DMMFunction.DmmFunctionAcv);
		dmm.setLevelFiltering(true);
		dmm.setNumReadings(200, 1);

		if(calibrator != null)
			calibrator.standby();

		commonSetup(1);

		// Setup cal mode
		DmmCore.setFunction(client, slot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		DmmCore.setRange(client, slot, Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V);
		DmmCore.setAperture(client, slot, apertureTime10PLC);
		DmmCore.setFunctionOption(client, slot, DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);

		try {
			setCalValues();
		} catch(Exception e) {
			throw new Exception("Error setting initial cal values: " + e.toString());
		}
	}
	
	
	private void setCalValues() throws Exception {
		
		// The second number passed to each constant (1.0, 2.0, 4.0) follows the K index; the
		// values are narrowed to float.
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1, 1.0, (float)k1);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2, 2.0, (float)k2);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4.0, (float)k4);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionMediumFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4.0, (float)k4);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionFastFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4.0, (float)k4);

	}

	/**
	 * Measures one step with the external DMM and the DUT and stores both readings
	 */
	private void getValues(int step) throws Exception {

		debug.writeln(String.format("Measuring at %fV, %fHz, low freq cal bypass k2 %s",params[step].magnitude, params[step].frequency, Boolean.toString(params[step].lfcal_enable)));
		
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		
		// Enable or disable bypassing K2 to enable/disable LF cal
		DmmCore.setLowFreqACCalBypassK2(client, slot, params[step].lfcal_enable);

		arb.setSine(params[step].magnitude, params[step].frequency);

		// Progress is ticked once before and once after each measurement, matching the 2 per step
		// in setup.
		increaseProgress();
		
		//measure
		DmmCore.initiate(client, slot);

		// get ext dmm reading
		params[step].actual = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", params[step].actual));

		// get reading from DUT
		params[step].measured = getAveragedReadingsCalculated(discardedSamples, averagedSamples).getValue();
		debug.writeln(String.format("DUT reading: %.12e", params[step].measured));

		// correct reading 'going in'
		if(params[step].lfcal_enable) {
			params[step].measured *= lf_gain;
			params[step].measured += lf_offset;
		} else {
			params[step].measured *= gain;
			params[step].measured += offset;
		}

		debug.writeln(String.format("Adjusted DUT reading: %.12e", params[step].measured));

			// Two-point fit from the high and low magnitude steps, e.g. actuals 1.0 and 0.1 read
			// as 1.02 and 0.102 give gain 0.9/0.918 = 0.980 and offset about 0. Equal measured
			// values in a pair divide by zero.
			if(step == 4) { // single point method to correct for dc only errors
		
				gain = (params[1].actual - params[2].actual) /
				(params[1].measured - params[2].measured);
		
				offset = params[2].actual - gain * params[2].measured;
				
				lf_gain = (params[3].actual - params[4].actual)/(params[3].measured - params[4].measured);
				
				lf_offset = params[3].actual - lf_gain * params[3].measured;
				
				debug.writeln(String.format("Calculated gain %.12e, offset %.12e, lf_gain %.12e, lf_offset %.12e", gain, offset, lf_gain, lf_offset));
				
				
			}
		
		increaseProgress();
	}

	/**
	 * Squared error of one frequency point for trial constants a, b and c; the low-frequency term
	 * is scaled by a frequency-dependent uncertainty.
	 */
	private double lf_error_sq(double measured_dc, double actual_dc, double frequency,
			double measured_low, double actual_low, double a, double b, double c) {

		double new_uncert=16.0;
		double uncert=1.0;
		
		// Uncertainty is 1.0% of the reading for 3 to 5 Hz, 0.35% for 5 to 10 Hz and 0.06% for 10
		// Hz to 20 kHz; outside those bands or with a zero reading it stays 1.0.
		if(actual_low != 0){
		    
		    if ((frequency>=3.0) && (frequency<5.0)) uncert=actual_low*0.010;
		    else   if ((frequency>=5.0) && (frequency<10.0)) uncert=actual_low*0.0035;
		    else
		        if ((frequency>=10.0) && (frequency<20000.0)) uncert=actual_low*0.0006;
		    
		} else uncert=1.0;
		
		
		// sqrt(a²f²+1)/(af); e.g. a=1, f=10 gives sqrt(101)/10 = 1.005. Zero a or f divides by
		// zero.
		double num = Math.sqrt((a*a)*frequency*frequency+1);
		double denom = a*frequency;
		double func_for_a=num/denom;
		
		num = Math.sqrt((b*b)*frequency*frequency+1);
		denom = b*frequency;
		double func_for_b=num/denom;
		
		// With new_uncert 16, c=0.5 and f=3 this is 20.5/19.5 = 1.051.
		double func_for_c = (new_uncert + c*frequency*frequency)/(new_uncert + c*frequency*frequency - 1.0);
		
		return          (measured_dc - actual_dc*func_for_b)*(measured_dc - actual_dc*func_for_b)+
		        (((actual_low-measured_low*func_for_a*func_for_b*func_for_c)/uncert)*
		         ((actual_low-measured_low*func_for_a*func_for_b*func_for_c)/uncert));
	}

	/**
	 * Searches for the best K2, then the best K1 and K4, and stores them as cal values
	 */
	private void calculate() throws Exception {
		// 1e10 is a starting ceiling; if no trial beats it, best_k2 stays 0.
		double best_error_sq = 1.e10;
		double best_k1 = 0;
		double best_k2 = 0;
		double best_k4 = 0;
		double error_sq = 0;

		// First pass fits K2 alone over 0.8 to 1.6 in 0.0001 steps, about 8000 trials, comparing
		// LF and non-LF DUT readings at steps 5 to 10 while K1 and K4 keep their current values.
		k2 = 0.8;
		while(k2 <= 1.6) {
			int i;
			// Step 11 (3 Hz) is not included because the loop stops at i < 11.
			for(i = 5, error_sq = 0; i < 11; i++) 
				error_sq += lf_error_sq(params[i].measured, params[i + 7].measured, params[i].frequency,
					0.0, 0.0,
					k1, k2, k4);

			if(error_sq < best_error_sq) {
				best_error_sq = error_sq;
				best_k2 = k2;
			}
			k2 += 0.0001;
		}

		k2 = best_k2;

		debug.writeln(String.format("Best K2: %.12e", k2));

		increaseProgress();
		
		// Second pass searches K1 over 0.8 to 2.0 and K4 over 0.334 to 0.634 with K2 fixed, about
		// 6000 × 300 trials.
		best_error_sq = 1.e10;
		k1 = 0.8;

		while(k1 <= 2.0) {
			k4 = 0.334;

			while(k4 <= 0.634) {
				int i;
				for(i = 5, error_sq = 0; i < 11; i++) 
					error_sq += lf_error_sq(0.0, 0.0, params[i].frequency,
							params[i + 7].measured, params[i + 7].actual,
							k1, k2, k4);
						
				if(error_sq < best_error_sq) {
					best_error_sq = error_sq;
					best_k1 = k1;
					best_k4 = k4;
				}
				k4 += 0.001;
			}
			k1 += 0.0002;
		}

		k1 = best_k1;
		k4 = best_k4;

		debug.writeln(String.format("Best K1: %.12e", k1));
		debug.writeln(String.format("Best K4: %.12e", k4));
		
		// Writes the fitted values into the constant array; calibrate sends them to the instrument
		// afterwards.
		setCalValues();
		
		increaseProgress();

	}

	/**
	 * Calibrates the Calibration Constants from the LF AC Cal
	 */
	public void calibrate() throws Exception{
		// Setup configures the instruments and writes placeholder constants before any step is
		// measured.
		setup();	// set values needed before running any commands
		

		for(int step = 0; step < params.length; step++) {
			getValues(step);
		}

		calculate();
		
		// The constants are applied only after every step and the fit have finished; an exception
		// earlier leaves the instrument constants unchanged and skips cleanup.
		constants.apply(sfpCalls);	// Set New Cal Values
		
		cleanup();	// clean up loose ends when command completes
	}

	/**
	 * Resets instruments
	 */	
	public void cleanup() throws Exception {
		if(dmm != null) dmm.reset();
	}
	/**
	 * Verifies the Low Frequency AC Cal Constants after running this calibration
	 * @return an empty array b/c there aren't any verification tests available for this cal
	 */
	public VerificationTestCase[] verify() throws Exception{
		return new VerificationTestCase[0];
	}

	@Override
	public List<VerificationTestCase> getDefaultTests() {		
		return new ArrayList<VerificationTestCase>();
	}


	public String[][] report() {
		return constants.reportCells(true);
	}

	public CalConstantArray getConstants() {
		return constants;
	}
}
