package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ItemEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

/**
 * A combo box that shows the device's value through {@link #update} and hands the user's choice to
 * its {@link Setter} off the event thread.
 */
public class UpdatableComboBox<T> extends JComboBox<T>
{
  public static final long serialVersionUID = -1;

  /** Called when the user picks an item. */
  public interface Setter<T>
  {
    void set(T value) throws Exception;
  }

  private boolean updating = false;

  public UpdatableComboBox(final Sfp sfp, T[] items, final String name, final Setter<T> setter)
  {
    super(items);
    addItemListener(e -> {
      // This skips the DESELECTED event that comes with every change, and any change made by
      // update or addItem. Only the user's picks reach the setter.
      if (updating || e.getStateChange() != ItemEvent.SELECTED)
        return;
      @SuppressWarnings("unchecked")
      final T value = (T)e.getItem();
      sfp.progressStart();
      new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws Exception
        {
          setter.set(value);
          return null;
        }

        @Override
        protected void done()
        {
          sfp.progressFinish();
          try {
            get();
          } catch (InterruptedException e) {
          } catch (ExecutionException e) {
            sfp.statusWarning("Failed to set " + name + ": " + PlatformCore.getMessage(e));
          }
        }
      }.execute();
    });
  }

  /** Shows the device's value without calling the setter. */
  public void update(T value)
  {
    // Listeners run inside setSelectedItem, so the flag is still set when they check it.
    updating = true;
    setSelectedItem(value);
    updating = false;
  }

  @Override
  public void addItem(T item)
  {
    // Adding the first item to an empty list selects it, and that selection would otherwise call
    // the setter.
    updating = true;
    super.addItem(item);
    updating = false;
  }
}
