/*
 * Shows readings from the DMM's FIFO in a table. retrieveData fills the shared bufferReadings
 * arrays through the connected client and slot, and addReadings turns those arrays into table
 * rows, then selects and scrolls to the row just below tableDataTopElementIndex. doClearFifo
 * empties the FIFO on the device.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.swing.AbstractReadingPanel;

import java.io.IOException;

import javax.swing.table.TableColumn;

public class ReadingPanel extends AbstractReadingPanel {
	private static final long serialVersionUID = -1L;

	private DmmCore.BufferReadingsEx bufferReadings = new DmmCore.BufferReadingsEx();

	/**
	 * Constructor for ReadingPanel.
	 * @param sfp reference to the plug-in platform interface
	 */
	public ReadingPanel (Sfp sfp) {
		super(sfp, new String[] {"No.", "Time", "Value", "Unit", "Function", "Option", "Range", "Limits"}, "Dmm");
		// Replaces the inherited read limit with 500 readings for this panel.
		FIFO_READ_COUNT_MAX = 500;
		TableColumn column = getTable().getColumnModel().getColumn(0);
		column.setMaxWidth(50);
	}

	@Override
	protected int addReadings() {
		// Row count is the longest of the data, times and functions arrays; e.g. 3 values and 2
		// times give 3 rows, the third without a time. Options, ranges and limits past that count
		// are not shown.
		int actual = Math.max(bufferReadings.data.length, Math.max(bufferReadings.times.length, bufferReadings.functions.length));
		for (int i = 0; i < actual; i++) {
			Object[] row = new Object[columnNames.length];
			row[0] = tableDataTopElementIndex;
			if (bufferReadings.times.length > i)
				row[1] = bufferReadings.times[i];
			if (bufferReadings.data.length > i)
				row[2] = bufferReadings.data[i];
			if (bufferReadings.functions.length > i) {
				row[3] = DmmCore.getUnits(bufferReadings.functions[i]);
				row[4] = bufferReadings.functions[i];
			}
			if (bufferReadings.options.length > i) {
				row[5] = bufferReadings.options[i];
			}
			if (bufferReadings.ranges.length > i) {
				row[6] = bufferReadings.ranges[i];
			}
			if (bufferReadings.limits.length > i) {
				row[7] = DmmCore.decodeLimits(bufferReadings.limits[i]);
			}
			addTableElement(row);
		}
		
		getModel().fireTableDataChanged();
		
		int row = tableDataTopElementIndex - 1;
		getTable().getSelectionModel().setSelectionInterval(row, row);
		getTable().scrollRectToVisible(getTable().getCellRect(row, 0, true));

		return actual;
	}

	@Override
	protected void doClearFifo() throws IOException {
		// remove readings from DMM
		DmmCore.clearFifo(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
	}

	@Override
	protected int retrieveData(int maxElements) throws IOException {
		// read data
		Client connectedClient = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		// Fills bufferReadings in place, so addReadings must run after this call to show the new
		// values.
		return bufferReadings.get(connectedClient, slot, maxElements, FIFO_READ_TIMEOUT);
	}
}
