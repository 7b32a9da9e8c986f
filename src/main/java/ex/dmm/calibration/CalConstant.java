package ex.dmm.calibration;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * calibration constant, includes a range of valid values and a current value
 *
 */
public class CalConstant {
	
	public VTEXDmmCalibrationFunctionEnum function;
	public VTEXDmmCalibrationFunctionOptionEnum option;
	public VTEXDmmCalibrationItemEnum item;
	public double range;
	public float value;
	public double min;
	public double max;
	public int sigCnt;
	public int refCnt;
	public int zeroCnt;
	public int year;
	public int month;
	public int day;
	
	/**
	 * Each name map is built on the first call for each instance and is then reused. An enum value
	 * with no entry maps to null, and that shows as "null" in formatted text.
	 */
	private Map<VTEXDmmCalibrationFunctionEnum, String> functionNames = null;
    public Map<VTEXDmmCalibrationFunctionEnum, String> getFunctionNames() {
    	if( functionNames==null ) {
    		functionNames = new EnumMap<VTEXDmmCalibrationFunctionEnum, String>(VTEXDmmCalibrationFunctionEnum.class);
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionGMUX,"GMUX");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,"DC Voltage");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,"DC Current");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes, "2 Wire Resistance");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes, "4 Wire Resistance");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, "AC Filter");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, "AC Voltage");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent, "AC Current");
            functionNames.put(VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, "Information");
    	}
    	return functionNames;
    }

	private Map<VTEXDmmCalibrationFunctionOptionEnum, String> optionNames = null;
	public Map<VTEXDmmCalibrationFunctionOptionEnum, String> getOptionNames() {
		if( optionNames==null ) {
			optionNames = new EnumMap<VTEXDmmCalibrationFunctionOptionEnum, String>(VTEXDmmCalibrationFunctionOptionEnum.class);
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,"No Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,"External Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,"Low Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,"High Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter,"Slow Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionMediumFilter,"Medium Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionFastFilter,"Fast Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,"No Option");
		}
		return this.optionNames;
	}
	
	private Map<VTEXDmmCalibrationItemEnum, String> itemNames = null;
	public Map<VTEXDmmCalibrationItemEnum, String> getItemNames() {
		if( itemNames==null ) {
			itemNames = new EnumMap<VTEXDmmCalibrationItemEnum, String>(VTEXDmmCalibrationItemEnum.class);
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain, "Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,"Positive Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,"Negative Gain");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,"Offset");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,"DAC Compensation");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemR10M,"R10M");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemISRC,"ISRC");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1,"K1");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2,"K2");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4,"K4");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemInternalTemp,"Internal Temperature");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemExternalTemp,"External Temperature");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate,"Date");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate,"Due Date");
			itemNames.put(VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNoItem,"No Item");
		}
		return itemNames;
	}
	
	/**
	 * construct a calibration constant without reference counting
	 * @param function
	 * @param option
	 * @param item
	 * @param range
	 * @param value
	 * @param min
	 * @param max
	 */
	public CalConstant(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range, float value, double min, double max ) {
		this.function = function;
		this.option = option;
		this.item = item;
		this.range = range;
		this.value = value;
		this.min = min;
		this.max = max;
	}

	/**
	 * construct a calibration constant with reference counting
	 * @param function
	 * @param option
	 * @param item
	 * @param range
	 * @param value
	 * @param min
	 * @param max
	 * @param sigCnt
	 * @param refCnt
	 * @param zeroCnt
	 */
	public CalConstant(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range,
			float value, double min, double max,
			int sigCnt, int refCnt, int zeroCnt ) {
		// This delegates to the shorter constructor, so year, month and day stay 0.
		this(function,option,item,range,value,min,max);
		this.sigCnt = sigCnt;
		this.refCnt = refCnt;
		this.zeroCnt = zeroCnt;
	}
	
	/**
	 * construct a date-type calibration constant (set date or set due date)
	 * @param function
	 * @param option
	 * @param item
	 * @param range
	 * @param cal
	 * @param min
	 * @param max
	 * @throws Exception
	 */
	public CalConstant(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range, Calendar cal,
			double min, double max ) throws Exception {
		this.function = function;
		this.option = option;
		this.item = item;
		this.range = range;
		this.min = min;
		this.max = max;
		// This throws unless the item is Date or DueDate, so a date constant can only be built for
		// those items. The value field stays 0.
		this.set(cal);
	}
	
	/**
	 * set the value of the calibration constant
	 * @param value
	 */
	public void set( float value ) {
		this.value = value;
	}
	
	/**
	 * The argument order here is refCnt then sigCnt, which differs from the constructor's order of
	 * sigCnt then refCnt.
	 */
	public void set( float value, int refCnt, int sigCnt, int zeroCnt ) {
		this.value = value;
		this.refCnt = refCnt;
		this.sigCnt = sigCnt;
		this.zeroCnt = zeroCnt;
	}
	
	/**
	 * set the date value of the calibration constant
	 * @param cal the calendar date
	 * @throws Exception if the item is not a date item
	 */
	public void set( Calendar cal ) throws Exception {
		if( this.item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate ||
			this.item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate ) {
			this.year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so adding 1 stores the month as 1 to 12. For example,
			// March comes back from the calendar as 2 and is stored as 3, which is the form
			// apply() sends.
			this.month = cal.get(Calendar.MONTH)+1;
			this.day = cal.get(Calendar.DAY_OF_MONTH);
		}
		else {
			throw new Exception("A date value is only valid for date and due date items.");
		}
	}

	/**
	 * get the correct request for the item
	 * @return the operation
	 */
	public Operation getReq() {
		// Date items use their own request with no arguments, so function, option and range are
		// not sent for them.
		switch( this.item ) {
			case VTEXDmmCalibrationItemDate:
				return Client.opCreate(Req.dmmGetCalDate);
			case VTEXDmmCalibrationItemDueDate:
				return Client.opCreate(Req.dmmGetCalDueDate);
			default:
				return Client.opCreate(Req.dmmGetCalData,
						function.intValue(),
						option.intValue(),
						item.intValue(),
						range );
		}
	}
	
	/**
	 * get the correct response for the item
	 * @return the operation
	 */
	public Operation getResp() {
		// This must pick the same branch as getReq() for the same item, so that the response shape
		// matches the request sent in get().
		switch( this.item ) {
			case VTEXDmmCalibrationItemDate:
				return Client.opCreate(Resp.dmmGetCalDate);
			case VTEXDmmCalibrationItemDueDate:
				return Client.opCreate(Resp.dmmGetCalDueDate);
			default:
				return Client.opCreate(Resp.dmmGetCalData);
		}
	}

	/**
	 * get the constant from the instrument. stores the value locally. generally you want to call verify() after this.
	 * @param sfp the module
	 * @param item not used; the item of this constant is read
	 * @throws Exception on error getting the value
	 */
	public void get(Sfp sfp, VTEXDmmCalibrationItemEnum item) throws Exception {
		// The response operation is created first so that opSendRecv can fill it, and set(resp)
		// then reads its arguments.
		Operation resp = getResp();
		sfp.getConnectedClient().opSendRecv(sfp.getSlot(), new Operation[]{getReq()}, new Operation[]{resp} );
		set(resp);
	}
	
	/**
	 * set value according to a response from the module.
	 * @param resp the response
	 * @throws Exception for an error reading the value from the response
	 */
	public void set(Operation resp) throws Exception {
		switch( this.item ) {
			// The module reports the month as 1 to 12, and GregorianCalendar expects 0 to 11, so 1
			// is subtracted here and set(Calendar) adds it back. Args 1 to 3 must be Integers
			// (year, month, day), or the cast throws ClassCastException.
			case VTEXDmmCalibrationItemDate:
				set( new GregorianCalendar((Integer)resp.getArg(1), ((Integer)resp.getArg(2))-1, (Integer)resp.getArg(3)) );
				break;
			case VTEXDmmCalibrationItemDueDate:
				set( new GregorianCalendar((Integer)resp.getArg(1), ((Integer)resp.getArg(2))-1, (Integer)resp.getArg(3)) );
				break;
			// Non-date items read arg 1 as a Float. Any other type throws ClassCastException, and
			// a null arg throws NullPointerException.
			default:
				set( ((Float)resp.getArg(1)).floatValue() );
				break;
		}
	}
	
	/**
	 * apply the calibration constant to the instrument
	 * @param sfp the module
	 * @throws IOException
	 */
	public void apply(Sfp sfp) throws IOException {
		Client c = sfp.getConnectedClient();
		int slot = sfp.getSlot();
		// Date items send year, month and day and ignore value. All other items send value
		// together with function, option, item and range.
		switch( this.item ) {
			case VTEXDmmCalibrationItemDate:
				DmmCore.setCalibrationDate(c, slot, this.year, this.month, this.day);
				break;
			case VTEXDmmCalibrationItemDueDate:
				DmmCore.setCalibrationDueDate(c, slot, this.year, this.month, this.day);
				break;
			default:
				DmmCore.setCalibrationData(c, slot, function, option, item, range, value);
				break;
		}
	}

	/**
	 * This is an inner class, so it needs an enclosing CalConstant. The names come from the
	 * enclosing instance's maps, and an enum value with no entry prints as "null".
	 */
	public class CalToleranceException extends Exception{
		private static final long serialVersionUID = -1L;
		CalConstant constant;
		public CalToleranceException(CalConstant constant) {
			super(String.format( "%s (function %s, range %f, option %s) %.6f is not in range %.6f - %.6f",
					getItemNames().get(constant.item), getFunctionNames().get(constant.function),
					constant.range, getOptionNames().get(constant.option), constant.value, constant.min, constant.max ));
			this.constant = constant;
		}
	}
	
	/**
	 * verify that the value is within the tolerance
	 * @throws CalToleranceException
	 */
	public void verify() throws CalToleranceException {
		// The bounds are inclusive, matching the Pass/Fail cell. A NaN value is outside them too.
		if( !(value >= min && value <= max) ) {
			throw new CalToleranceException(this);
		}
	}
	
	/**
	 * The column order must match the arrays built in cells(check) for the same flag.
	 */
	public final static String csvHeadCheck =
			"Function, Option, Item, Range, Min, Max, Value, Pass/Fail, refCnt, sigCnt, zeroCnt\n";
	public final static String csvHeadNoCheck =
			"Function, Option, Item, Range, Value, refCnt, sigCnt, zeroCnt\n";
	public static String csvHead(boolean check){
		if(check){
			return csvHeadCheck;
		}
		else{
			return csvHeadNoCheck;
		}
	}
	
	public String csvRow(boolean check) {
		String row = "";
		for( String cell:cells(check) ) {
			// Every cell, including the last, is followed by ", ", so each row ends with ", "
			// before the newline.
			row += cell + ", ";
		}
		return row + "\n";
	}
	
	/**
	 * get a cell value formatted for a table
	 * @return a string describing the range in a human-readable way
	 */
	private String formatRange() {
		double range = this.range;
		String unit = "";
		String prefix = "";
		int power = 0;
		switch(function) {
			case VTEXDmmCalibrationFunctionDCCurrent:
			case VTEXDmmCalibrationFunctionACCurrent:
				unit = "A";
				break;
			case VTEXDmmCalibrationFunctionDCVolts:
			case VTEXDmmCalibrationFunctionACVolts:
				unit = "V";
				break;
			case VTEXDmmCalibrationFunction2WireRes:
			case VTEXDmmCalibrationFunction4WireRes:
				unit = "Ohm";
				break;
			default:
				break;
		}
		// This scales the range into [1, 1000) in steps of 1000 and tracks the power of ten. For
		// example, 0.0001 becomes 0.1 and then 100 at power -6, giving "100uA". A range of 10e6
		// becomes 10 at power 6, giving "10MOhm". A zero or negative range skips both loops and is
		// printed as it stands.
		while( range < 1 && range > 0 ) {
			power -= 3;
			range *= 1000;
		}
		while( range >= 1000 ) {
			power += 3;
			range /= 1000;
		}
		// Only powers -6, -3, 3 and 6 get a prefix. Any other power leaves the number scaled but
		// with no prefix.
		switch( power ) {
			case -6:
				prefix="u";
				break;
			case -3:
				prefix="m";
				break;
			case 3:
				prefix="k";
				break;
			case 6:
				prefix="M";
				break;
		}
		// %.0f rounds to a whole number, so a scaled range such as 1.5 prints as "2".
		return String.format("%.0f%s",range,prefix+unit);
	}
	
	/**
	 * format the value in a table-friendly way
	 * @return a formatted string
	 */
	private String formatValue() {
		String res="";
		switch( item ) {
			case VTEXDmmCalibrationItemDate:
			case VTEXDmmCalibrationItemDueDate:
				try {
					res = String.format("%d-%d-%d",this.year,this.month,this.day);
				} catch( Exception e ) {
					res = String.format("Unparseable date value 0x%08x",Float.floatToIntBits(value));
				}
				break;
			case VTEXDmmCalibrationItemDACCompensation:
				// The cast truncates toward zero, so 12.9 prints as 12 and -12.9 prints as -12.
				res = String.format("%d",(int)value);
				break;
			default:
				// This uses scientific notation with 8 decimals, so 0.5 prints as 5.00000000e-01.
				res = String.format("%.08e",value);
				break;
		}
		return res;
	}
	
	/**
	 * get the string value of the cells of a table
	 * @return string value of the cells
	 */
	public String[] cells(boolean check){
		if(check){
			// Pass/Fail uses the same inclusive bounds as verify(). Because it tests for a pass, a
			// NaN value shows as "Fail" here, as verify() throws for it.
			return new String[] {
				getFunctionNames().get(function),
				getOptionNames().get(option),
				getItemNames().get(item),
				formatRange(),
				String.format("%.03e",min),
				String.format("%.03e",max),
				formatValue(),
				value>=min&&value<=max?"Pass":"Fail",
				String.format("%d",refCnt),
				String.format("%d",sigCnt),
				String.format("%d",zeroCnt)
			};
		}
		else{
			return new String[] {
					getFunctionNames().get(function),
					getOptionNames().get(option),
					getItemNames().get(item),
					formatRange(),
					formatValue(),
					String.format("%d",refCnt),
					String.format("%d",sigCnt),
					String.format("%d",zeroCnt)
			};
		}
	}
}
