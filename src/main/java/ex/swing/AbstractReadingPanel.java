package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * A table of the readings taken from a module's FIFO. {@link #update} is told how many readings
 * wait in the FIFO; they are retrieved off the event thread and added as rows. Clear empties the
 * FIFO and the table.
 */
public abstract class AbstractReadingPanel extends JPanel
{
  public static final long serialVersionUID = -1;

  /** Timeout of one FIFO read, in seconds. */
  protected static final double FIFO_READ_TIMEOUT = 10.0;

  protected Sfp sfpCalls;
  protected String[] columnNames;
  protected int FIFO_READ_COUNT_MAX = 100;
  protected int tableDataTopElementIndex = 0;

  private final List<Object[]> rows = new ArrayList<Object[]>();
  /**
   * The model reads rows and columnNames live. columnNames is fixed by the constructor, so every
   * row needs at least that many entries.
   */
  private final AbstractTableModel model = new AbstractTableModel() {
    public static final long serialVersionUID = -1;

    @Override
    public int getRowCount()
    {
      return rows.size();
    }

    @Override
    public int getColumnCount()
    {
      return columnNames.length;
    }

    @Override
    public String getColumnName(int column)
    {
      return columnNames[column];
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      return rows.get(row)[column];
    }
  };
  private final JTable table;
  private final JButton clearButton = new JButton("Clear");
  private boolean retrieving = false;

  public AbstractReadingPanel(Sfp sfp, String[] columnNames, String name)
  {
    super(new BorderLayout());
    this.sfpCalls = sfp;
    this.columnNames = columnNames;
    table = new JTable(model);
    setName(name);
    setBorder(BorderFactory.createTitledBorder("Readings"));
    add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(clearButton);
    add(buttons, BorderLayout.SOUTH);
    clearButton.addActionListener(e -> clear());
  }

  /** Adds the rows of the last retrieve and returns how many were added. */
  protected abstract int addReadings();

  /** Empties the module's FIFO. */
  protected abstract void doClearFifo() throws IOException;

  /** Reads up to maxElements readings from the module and returns how many were read. */
  protected abstract int retrieveData(int maxElements) throws IOException;

  public JTable getTable()
  {
    return table;
  }

  public AbstractTableModel getModel()
  {
    return model;
  }

  /**
   * tableDataTopElementIndex grows by one with each row and goes back to 0 on clear.
   */
  protected void addTableElement(Object[] row)
  {
    rows.add(row);
    tableDataTopElementIndex++;
  }

  public void setAllEnabled(boolean enabled)
  {
    clearButton.setEnabled(enabled);
  }

  /** Retrieves the readings waiting in the FIFO, unless a retrieve is still running. */
  public void update(int fifoCount)
  {
    // The retrieving flag allows one worker at a time. A count that arrives while a worker runs is
    // dropped, not queued.
    if (fifoCount <= 0 || retrieving)
      return;
    retrieving = true;
    // Each retrieve is capped: with 250 readings waiting and the cap at 100, this call reads 100.
    final int count = Math.min(fifoCount, FIFO_READ_COUNT_MAX);
    new SwingWorker<Integer, Void>() {
      @Override
      protected Integer doInBackground() throws IOException
      {
        return retrieveData(count);
      }

      @Override
      protected void done()
      {
        // The flag is cleared before get(), so a failed retrieve does not block later updates.
        retrieving = false;
        try {
          // Rows are added only when the read returned some. addReadings runs here on the event
          // thread, where the model is read.
          if (get() > 0)
            addReadings();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
          sfpCalls.statusWarning("Failed to read the readings: " + PlatformCore.getMessage(e));
        }
      }
    }.execute();
  }

  /** Empties the FIFO, then the table. */
  public void clear()
  {
    sfpCalls.progressStart();
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws IOException
      {
        doClearFifo();
        return null;
      }

      @Override
      protected void done()
      {
        // progressFinish comes first, so the progress ends whether the clear worked or not.
        sfpCalls.progressFinish();
        try {
          get();
          // The table is emptied only after the FIFO clear succeeded. If the clear fails, the rows
          // stay.
          rows.clear();
          tableDataTopElementIndex = 0;
          model.fireTableDataChanged();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
          sfpCalls.statusWarning("Failed to clear the readings: " + PlatformCore.getMessage(e));
        }
      }
    }.execute();
  }
}
