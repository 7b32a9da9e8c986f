package ex.dmm.calibration;

import ex.DefaultSfp;
import ex.Sfp;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * CalSimpleVerify performs the Simple Verification.
 * Contains all information about the Simple Verification - including parameters for
 * functions to execute the verification and report results
 */

public class CalSimpleVerify extends CalFunction{
	private Calibrator calibrator = null;
	public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\n" +
			"Disconnect all other test equipment.";
	public String getSetupStr(){
		return setupStr;
	}
	
	public static String setupImage = "images/dmm/only-calibrator.png";
	public String getSetupImage() {
		return setupImage;
	}
	public String getVerifySetupStr() {
		return setupStr;
	}
	public String getVerifySetupImage() {
		return setupImage;
	}
	
	// These are used to determine if the four-wire setup message should be displayed (or if it has already been displayed)
	private final static String setup4w = "Connect the calibrator's sense outputs to the DUT's sense inputs.";
	private final static String setup2w = "Connect the calibrator's sense outputs to the DUT's main inputs.";
	private final static String setupImage4w = "images/dmm/sense-sense.png";
	private final static String setupImage2w = "images/dmm/sense-main.png";
	private String lastSetupStr = "";
	
	/**
	 * Sets up Simple Verification
	 */
	public CalSimpleVerify(Sfp sfp, DebugLog debug, Calibrator cal){
		super(sfp, debug);
		this.calibrator = cal;
	}
	public void calibrate() throws Exception {
		//do nothing
		
	}
	/**Does nothing b/c this is verification
	 */
	public String[][] report() throws Exception {
		return null;
	}
	public String describe() {
		return "Simple";
	}
	/**Returns null b/c this doesn't use Calibration Constants
	 */
	public CalConstantArray getConstants() {
		return null;
	}
	
	/**
	 * Displays message when switching between two and four wire
	 * @param str
	 */
	private void setupMessage(String str, String image) {
		// Compares references, not contents; this works because only the two constant strings are
		// passed.
		if(str != lastSetupStr)
			JOptionPane.showMessageDialog(null, str, "Calibration Setup", 
				JOptionPane.INFORMATION_MESSAGE,  
					new ImageIcon(DefaultSfp.class.getResource(image), "Setup Illustration"));
		lastSetupStr = str;
	}
	
	
	@Override
	public List<VerificationTestCase> getDefaultTests() {
		
		try {
			return VerificationTestCase.loadDefaults(describe());
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
			// Returns null when the default test list cannot be loaded, after posting a warning.
			return null;
		}
	}
	/**
	 * Runs the verification tests and returns their results
	 */
	public VerificationTestCase[] verify() throws Exception {
		if(calibrator == null)
			throw new Exception("A calibrator must be specified");

		// The calibrator must be set here; no external DMM is used for this verification.
		VerificationTester tester = new VerificationTester(sfpCalls, calibrator, null, debug, 5.0);
		List<VerificationTestCase> tests = getTests();
		this.setLength(tests.size());

		// Run the tests
		for(VerificationTestCase vtc : tests) {
			// Two-wire tests use the main inputs, all others the sense inputs
			if(vtc.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes) 
				setupMessage(setup2w, setupImage2w);
			else setupMessage(setup4w, setupImage4w);
			
			tester.test(vtc, false);
			increaseProgress();
		}

		cleanup();

		// cleanup runs only when every test completes; an exception from a test leaves the
		// calibrator unchanged.
		return tests.toArray(new VerificationTestCase[tests.size()]);

	}
	
	/**
	 * Places calibration unit in standby mode
	 */
	public void cleanup() throws Exception {
		if(calibrator != null)
			calibrator.standby();
	}
	
}
