/*
 * Holds the integer status codes for three driver layers as compile-time constants, with no
 * methods or state. Each layer owns a base value; its error codes count upward from that base in
 * steps of one, and its warning base is the same value with the top bit cleared. Every error code
 * has bit 31 set, so it is a negative Java int, while every warning value is positive, and a sign
 * test separates the two kinds. These are static final primitives initialised from literals, so
 * Java inlines them into callers at compile time, and renumbering one means recompiling every
 * caller.
 */
package ex.spec;

/**
 * The groups sit 0x4000 apart, starting at 0x80020000, 0x80024000 and 0x80028000. Each group
 * therefore has room for 16383 codes after its base before it would run into the next group's
 * base.
 */
public class DmmErrors {

	/**
	 * The constructor is private, so the class only serves as a namespace for constants and cannot
	 * be instantiated from outside it.
	 */
	private DmmErrors() {}

	// IVIDMM 
	public static final int IVIDMM_E_BASE                           = 0x80020000;
	/**
	 * Error codes here are the base plus an offset, for example 0x80020000 + 1 = 0x80020001. Read
	 * as a signed int the base is -2147352576, so this code is -2147352575.
	 */
	public static final int IVIDMM_E_MAX_TIME_EXCEEDED              = 0x80020001;
	public static final int IVIDMM_E_TRIGGER_NOT_SOFTWARE           = 0x80020002;
	/**
	 * The warning base differs from the error base 0x80020000 only in bit 31, giving 0x00020000 =
	 * 131072. The over-range warning follows at warning base + 1, the same offset the first error
	 * uses from its base.
	 */
	public static final int IVIDMM_W_BASE                           = 0x00020000;
	public static final int IVIDMM_W_OVER_RANGE                     = 0x00020001;
	
	// VTEXDMM Errors 
	public static final int VTEXDMM_E_BASE                          = 0x80024000;
	/**
	 * Codes in this group run without gaps from base + 1 to base + 9 (0x80024001 to 0x80024009).
	 * As a signed int the base 0x80024000 is -2147336192.
	 */
	public static final int VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMOCOUPLE = 0x80024001;
	public static final int VTEXDMM_E_TRANSDUCER_TYPE_NOT_THERMISTOR = 0x80024002;
	public static final int VTEXDMM_E_FUNCTION_NOT_TEMPERATURE      = 0x80024003;
	public static final int VTEXDMM_E_TRANSDUCER_TYPE_NOT_2_OR_4_WIRE = 0x80024004;
	public static final int VTEXDMM_E_UNKNOWN_ENUM_VALUE            = 0x80024005;
	public static final int VTEXDMM_E_INVALID_TIMEOUT_VALUE         = 0x80024006;
	/**
	 * This has the same name suffix as FWDMM_E_CONFIG_DOES_NOT_EXIST but a different value
	 * (0x80024007 versus 0x8002806B), so a comparison against one constant never matches the
	 * other.
	 */
	public static final int VTEXDMM_E_CONFIG_DOES_NOT_EXIST         = 0x80024007;
	public static final int VTEXDMM_E_CONFIG_INTERNAL_INCONSISTENCY = 0x80024008;
	/**
	 * This value is distinct from FWDMM_E_SCAN_IN_PROGRESS at 0x8002802B, since the two sit in
	 * different groups' ranges.
	 */
	public static final int VTEXDMM_E_NO_SCAN_IN_PROGRESS           = 0x80024009;

	/**
	 * Only a base is declared for this group's warnings, and no warning value above it appears
	 * here.
	 */
	public static final int VTEXDMM_W_BASE                          = 0x00024000;
	
	// FW DMM Errors 
	public static final int FWDMM_E_BASE                            = 0x80028000;
	/**
	 * This group is numbered consecutively from 0x80028001 through 0x80028078, 120 codes with no
	 * gaps. The base 0x80028000 reads as -2147319808 as a signed int, so offset n from the base is
	 * -2147319808 + n.
	 */
	public static final int FWDMM_E_FPGA_IO                         = 0x80028001;
	public static final int FWDMM_E_FPGA_UNKNOWN_FUNCTION           = 0x80028002;
	public static final int FWDMM_E_UNKNOWN_FUNCTION                = 0x80028003;
	public static final int FWDMM_E_RANGE_TOO_HIGH                  = 0x80028004;
	public static final int FWDMM_E_FPGA_UNKNOWN_RANGE              = 0x80028005;
	public static final int FWDMM_E_INVALID_RANGE                   = 0x80028006;
	public static final int FWDMM_E_BAD_AC_FREQUENCY                = 0x80028007;
	public static final int FWDMM_E_INVALID_APERTURE_TIME           = 0x80028008;
	public static final int FWDMM_E_FPGA_INVALID_AUTO_ZERO_MODE     = 0x80028009;
	/**
	 * Offsets past nine use hex digits, so 0x8002800A is base + 10, the run reaches 0x8002800F =
	 * base + 15, and 0x80028010 is base + 16.
	 */
	public static final int FWDMM_E_INVALID_AUTO_ZERO_MODE          = 0x8002800A;
	public static final int FWDMM_E_BCD_TO_INT_CONVERSION           = 0x8002800B;
	public static final int FWDMM_E_INT_TO_BCD_CONVERSION           = 0x8002800C;
	public static final int FWDMM_E_INVALID_COUNT                   = 0x8002800D;
	public static final int FWDMM_E_FPGA_INVALID_COUNT              = 0x8002800E;
	public static final int FWDMM_E_INVALID_DELAY                   = 0x8002800F;
	public static final int FWDMM_E_INVALID_SLOPE                   = 0x80028010;
	public static final int FWDMM_E_INVALID_TRIG_SOURCE             = 0x80028011;
	public static final int FWDMM_E_INVALID_DEST                    = 0x80028012;
	public static final int FWDMM_E_SELF_TEST_IN_PROGRESS           = 0x80028013;
	public static final int FWDMM_E_UNKNOWN_STATE                   = 0x80028014;
	public static final int FWDMM_E_FPGA_INVALID_OPTION_ID          = 0x80028015;
	/**
	 * Several conditions appear twice at adjacent values, once with the FPGA_ prefix and once
	 * without, as here at 0x80028016 and 0x80028017. The pairs are separate constants, so a caller
	 * comparing codes must test each one it expects.
	 */
	public static final int FWDMM_E_ILLEGAL_FUNCTION_OPTION         = 0x80028016;
	public static final int FWDMM_E_FPGA_ILLEGAL_FUNCTION_OPTION    = 0x80028017;
	public static final int FWDMM_E_CFG_INVALID_DATA_SET            = 0x80028018;
	public static final int FWDMM_E_CFG_INVALID_STATUS              = 0x80028019;
	public static final int FWDMM_E_CFG_RESET_TIMEOUT               = 0x8002801A;
	public static final int FWDMM_E_CFG_UNLOCK_TIMEOUT              = 0x8002801B;
	public static final int FWDMM_E_CFG_INVALID_STATUS_CODE         = 0x8002801C;
	public static final int FWDMM_E_CFG_SAVE_TIMEOUT                = 0x8002801D;
	public static final int FWDMM_E_CFG_LOAD_TIMEOUT                = 0x8002801E;
	public static final int FWDMM_E_CAL_RESET_TIMEOUT               = 0x8002801F;
	public static final int FWDMM_E_CAL_UNLOCK_TIMEOUT              = 0x80028020;
	public static final int FWDMM_E_CAL_INVALID_CODE                = 0x80028021;
	public static final int FWDMM_E_CAL_SAVE_TIMEOUT                = 0x80028022;
	public static final int FWDMM_E_CAL_LOAD_TIMEOUT                = 0x80028023;
	public static final int FWDMM_E_CAL_BAD_REQUEST                 = 0x80028024;
	public static final int FWDMM_E_CAL_INVALID_DATA_SET            = 0x80028025;
	public static final int FWDMM_E_INVALID_DATA_TYPE               = 0x80028026;
	public static final int FWDMM_E_FW_OUT_OF_MEMORY                = 0x80028027;
	public static final int FWDMM_E_FIFO_COUNT                      = 0x80028028;
	public static final int FWDMM_E_INVALID_NUM_SAMPLES_REQUESTED   = 0x80028029;
	public static final int FWDMM_E_INVALID_STATISTIC_REQ           = 0x8002802A;
	public static final int FWDMM_E_SCAN_IN_PROGRESS                = 0x8002802B;
	public static final int FWDMM_E_TIMEOUT_WAITING_FOR_STATISTIC   = 0x8002802C;
	public static final int FWDMM_E_INVALID_OPTIONAL_MEAS_UNITS_REQ = 0x8002802D;
	public static final int FWDMM_E_FPGA_INVALID_OPTIONAL_MEAS_UNITS = 0x8002802E;
	public static final int FWDMM_E_INVALID_MEAS_UNITS_FOR_REF_REQ  = 0x8002802F;
	public static final int FWDMM_E_UPGRADE_FILE_DOES_NOT_EXIST     = 0x80028030;
	public static final int FWDMM_E_UPGRADE_DISABLING_SECURITY_MODE = 0x80028031;
	public static final int FWDMM_E_UPGRADE_TIMEOUT_WAITING_FOR_CODE_CHECK = 0x80028032;
	public static final int FWDMM_E_UPGRADE_TIMEOUT_WAITING_FOR_READY_STATUS = 0x80028033;
	public static final int FWDMM_E_UPGRADE_VALIDATING_IMAGE        = 0x80028034;
	public static final int FWDMM_E_UPGRADE_TIMEOUT_START_OF_VALIDATION = 0x80028035;
	public static final int FWDMM_E_UPGRADE_TIMEOUT_IMAGE_VERIFY    = 0x80028036;
	public static final int FWDMM_E_UPGRADE_PROGRAMMING_IMAGE       = 0x80028037;
	/**
	 * This value, 0x80028038, is distinct from FWDMM_E_UPGRADE_TIMEOUT_IMAGE_VERIFY at 0x80028036,
	 * so the two names are not interchangeable.
	 */
	public static final int FWDMM_E_TIMEOUT_IMAGE_VERIFY            = 0x80028038;
	public static final int FWDMM_E_UPGRADE_TIMEOUT_PROGRAMMING_COMPLETE = 0x80028039;
	public static final int FWDMM_E_UPGRADE_NON_32BIT_ALIGNED_CODE  = 0x8002803A;
	public static final int FWDMM_E_INVALID_MEAS_UNITS_FOR_CURRENT_FUNCTION = 0x8002803B;
	public static final int FWDMM_E_TIMEOUT_WAITING_FOR_READY       = 0x8002803C;
	public static final int FWDMM_E_FPGA_TOO_MANY_ERRORS            = 0x8002803D;
	/**
	 * Another prefixed and unprefixed pair, at 0x8002803E and 0x8002803F. The transducer,
	 * thermistor resistance, RTD type and reference-junction codes below follow the same adjacent
	 * layout.
	 */
	public static final int FWDMM_E_FPGA_INVALID_THERMOCOUPLE_TYPE  = 0x8002803E;
	public static final int FWDMM_E_INVALID_THERMOCOUPLE_TYPE       = 0x8002803F;
	public static final int FWDMM_E_FPGA_INVALID_TRANSDUCER_TYPE    = 0x80028040;
	public static final int FWDMM_E_INVALID_TRANSDUCER_TYPE         = 0x80028041;
	public static final int FWDMM_E_INVAILD_RTD_RESISTANCE          = 0x80028042;
	public static final int FWDMM_E_FPGA_INVALID_THERMISTOR_RESISTANCE = 0x80028043;
	public static final int FWDMM_E_INVALID_THERMISTOR_RESISTANCE   = 0x80028044;
	public static final int FWDMM_E_FPGA_INVALID_RTD_TYPE           = 0x80028045;
	public static final int FWDMM_E_INVALID_RTD_TYPE                = 0x80028046;
	public static final int FWDMM_E_FPGA_INVALID_REF_JUNCTION_TYPE  = 0x80028047;
	public static final int FWDMM_E_INVALID_REF_JUNCTION_TYPE       = 0x80028048;
	public static final int FWDMM_E_FPGA_ARM_EVENT_TOO_FAST         = 0x80028049;
	public static final int FWDMM_E_FPGA_TRIG_EVENT_TOO_FAST        = 0x8002804A;
	public static final int FWDMM_E_FPGA_SAMP_EVENT_TOO_FAST        = 0x8002804B;
	public static final int FWDMM_E_FPGA_FW_UPGRD_CKSUM_FAIL        = 0x8002804C;
	public static final int FWDMM_E_FPGA_CAL_SET_INDX_INVALID       = 0x8002804D;
	public static final int FWDMM_E_FPGA_AFPGA_PROG_FAIL            = 0x8002804E;
	public static final int FWDMM_E_FPGA_ACOMM_FAIL                 = 0x8002804F;
	public static final int FWDMM_E_FPGA_PS_START_TIMEOUT           = 0x80028050;
	public static final int FWDMM_E_FPGA_PS_WATCHDOG_TIMEOUT        = 0x80028051;
	public static final int FWDMM_E_FPGA_FIFO_OVERFLOW              = 0x80028052;
	public static final int FWDMM_E_FPGA_FIFO_UNDERFLOW             = 0x80028053;
	public static final int FWDMM_E_FPGA_DMM_NOT_READY_ERROR        = 0x80028054;
	public static final int FWDMM_E_FPGA_INVALID_STAT_OPER          = 0x80028055;
	public static final int FWDMM_E_FPGA_DMM_ACTIVE_ERROR           = 0x80028056;
	public static final int FWDMM_E_FPGA_DMM_CONFIG_ABORT_ERROR     = 0x80028057;
	/**
	 * The eight checksum codes for sets 0 to 7 are contiguous, so the code for set n is 0x80028058
	 * + n. Set 3, for example, gives 0x8002805B, and only n from 0 to 7 stays inside this run.
	 */
	public static final int FWDMM_E_FPGA_CAL_SET0_CKSUM_FAIL        = 0x80028058;
	public static final int FWDMM_E_FPGA_CAL_SET1_CKSUM_FAIL        = 0x80028059;
	public static final int FWDMM_E_FPGA_CAL_SET2_CKSUM_FAIL        = 0x8002805A;
	public static final int FWDMM_E_FPGA_CAL_SET3_CKSUM_FAIL        = 0x8002805B;
	public static final int FWDMM_E_FPGA_CAL_SET4_CKSUM_FAIL        = 0x8002805C;
	public static final int FWDMM_E_FPGA_CAL_SET5_CKSUM_FAIL        = 0x8002805D;
	public static final int FWDMM_E_FPGA_CAL_SET6_CKSUM_FAIL        = 0x8002805E;
	public static final int FWDMM_E_FPGA_CAL_SET7_CKSUM_FAIL        = 0x8002805F;
	public static final int FWDMM_E_FPGA_STAT_WRONG_FUNCTION        = 0x80028060;
	public static final int FWDMM_E_FPGA_STAT_EMPTY_BUFFER          = 0x80028061;
	public static final int FWDMM_E_FPGA_INVALID_CAL_SEC_CMD        = 0x80028062;
	public static final int FWDMM_E_FPGA_INVALID_FUNCOPT_REQ        = 0x80028063;
	public static final int FWDMM_E_FPGA_INVALID_RANGE_REQ          = 0x80028064;
	public static final int FWDMM_E_FPGA_INVALID_USR_CFG_SEC_CMD    = 0x80028065;
	public static final int FWDMM_E_FPGA_UNKNOWN_ERROR              = 0x80028066;
	public static final int FWDMM_E_INVALID_MEAS_INPUT              = 0x80028067;
	/**
	 * The config-map codes from here to FWDMM_E_CONFIG_NAME_TOO_LONG form a contiguous block,
	 * 0x80028068 to 0x8002806D.
	 */
	public static final int FWDMM_E_CONFIG_MAP_SAVE_ERROR           = 0x80028068;
	public static final int FWDMM_E_CONFIG_MAP_READ_ERROR           = 0x80028069;
	public static final int FWDMM_E_CONFIG_MAP_FULL                 = 0x8002806A;
	/**
	 * This differs from VTEXDMM_E_CONFIG_DOES_NOT_EXIST at 0x80024007 despite the shared suffix,
	 * so code that handles both groups needs both checks.
	 */
	public static final int FWDMM_E_CONFIG_DOES_NOT_EXIST           = 0x8002806B;
	public static final int FWDMM_E_CONFIG_EXISTS_ALREADY           = 0x8002806C;
	public static final int FWDMM_E_CONFIG_NAME_TOO_LONG            = 0x8002806D;
	public static final int FWDMM_E_FPGA_INVALID_TRIG_SOURCE        = 0x8002806E;
	public static final int FWDMM_E_INVALID_POWERLINE_FREQ          = 0x8002806F;
	public static final int FWDMM_E_MORE_THAN_ONE_DEST_ACTIVE       = 0x80028070;
	public static final int FWDMM_E_INVALID_CONFIG_NAME             = 0x80028071;
	public static final int FWDMM_E_INVALID_RANGE_OP                = 0x80028072;
	public static final int FWDMM_E_FPGA_UNKNOWN_DATA_TYPE          = 0x80028073;
	public static final int FWDMM_E_THERMISTOR_INVALID_RESISTANCE   = 0x80028074;
	public static final int FWDMM_E_THERMISTOR_DIVIDE_BY_ZERO       = 0x80028075;
	public static final int FWDMM_E_THERMOCOUPLE_FORWARD_ENTRY_NOT_FOUND = 0x80028076;
	public static final int FWDMM_E_THERMOCOUPLE_INVERSE_ENTRY_NOT_FOUND = 0x80028077;
	/**
	 * This is the last error code, at base + 0x78 = base + 120. The next free value in this run is
	 * 0x80028079, still far below the group's 0x4000 span.
	 */
	public static final int FWDMM_E_FIFO_NOT_EMPTY                  = 0x80028078;

	/**
	 * As in the other groups, the warning base is the error base 0x80028000 with bit 31 cleared,
	 * giving 0x00028000 = 163840. No warning values above it are declared.
	 */
	public static final int FWDMM_W_BASE                            = 0x00028000;
}
