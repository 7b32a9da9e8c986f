package ex;

/**
 * A slot of the chassis.
 */
public class Slot
{
  /** The kind of module a slot holds, as the module names itself. */
  public enum Type { Dmm, Lxisync }
}
