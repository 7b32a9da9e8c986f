package ex.platform;

import ex.spec.DmmErrors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names the return codes of the chassis and its modules.
 */
public class Errors
{
  private Errors() {}

  /** The name of a code from {@link DmmErrors}, or the code in hex when it has none there. */
  public static String toString(int retval)
  {
    for (Field f : DmmErrors.class.getFields()) {
      try {
        // Only static int fields count, and names ending in _BASE are skipped. When two names
        // share a value, the first one getFields returns wins.
        if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class
            && !f.getName().endsWith("_BASE") && f.getInt(null) == retval)
          return f.getName();
      } catch (IllegalAccessException e) {
      }
    }
    // For example, -1 gives "error 0xFFFFFFFF".
    return String.format("error 0x%08X", retval);
  }
}
