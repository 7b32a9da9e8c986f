package ex;

/**
 * The life of a tab: started when the module is available, told when it is shown, closed on exit.
 */
public interface SfpPanel
{
  void start();

  boolean isStarted();

  void stop();

  void close();

  /**
   * Hidden tabs are told false before the shown tab is told true.
   */
  void visible(boolean isVisible);

  void locked(boolean isLocked);
}
