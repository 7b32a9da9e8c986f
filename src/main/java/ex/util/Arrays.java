package ex.util;

/**
 * Searches in object arrays, by equals.
 */
public class Arrays
{
  private Arrays() {}

  public static boolean contains(Object[] a, Object v)
  {
    return indexOf(a, v) >= 0;
  }

  /** The index of v in a, or -1 when it is not there. */
  public static int indexOf(Object[] a, Object v)
  {
    for (int i = 0; i < a.length; i++)
      if (a[i] == null ? v == null : a[i].equals(v))
        return i;
    return -1;
  }
}
