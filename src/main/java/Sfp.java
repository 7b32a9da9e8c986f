/*
 * Gives the DMM soft front panel a class in the default package, inheriting all behaviour
 * unchanged.
 */
import ex.dmm.DmmSfp;

public class Sfp extends DmmSfp
{ }
