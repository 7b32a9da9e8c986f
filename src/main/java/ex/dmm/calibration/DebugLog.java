/*
 * Records debug messages three ways: writeln passes each message to the registered listeners,
 * appends it to an in-memory string, and writes and flushes it to a UTF-8 file opened by the
 * constructor. copyTo later writes the whole accumulated text to another file. close ends the file
 * output.
 */
package ex.dmm.calibration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

public class DebugLog {

	public static interface DebugListener {
		public void debugUpdate(String str);
	}
	
	private Writer file = null;
	private String last = "";
	private Vector<DebugListener> listeners = null;
	private String log = "";
	
	public DebugLog(String fileName) throws IOException {
		File f = new File(fileName);
		
		System.out.println("Debug log at: " + f.getAbsolutePath());
		
		// Opening the stream truncates any existing file of that name, so each DebugLog starts a
		// fresh log.
		file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
		log = "";
	}

	public void writeln(String msg) throws IOException {
		last = msg;
		
		for(DebugListener listener : getListeners())
			listener.debugUpdate(msg);
			
		// This in-memory copy is what copyTo writes, so it holds every line logged so far.
		log += msg + System.getProperty("line.separator");
		file.write(msg + System.getProperty("line.separator"));
		// Flushing after each line keeps the file complete up to the last message if the program
		// stops.
		file.flush();
	}
	
	public void close() throws IOException {
		file.close();
	}
	
	public String getLastMessage() {
		return last;
	}
	
	public void addListener(DebugListener d) {
		getListeners().add(d);
	}

	public void removeListener(DebugListener d) {
		getListeners().remove(d);
	}

	public void copyTo(String fileName) throws IOException {
		Writer f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName)), "UTF8"));
		
		f.write(log);
		
		f.flush();
		f.close();
	}
	
	/**
	 * Creates the list on first use, so add, remove and writeln all share one Vector.
	 */
	private Vector<DebugListener> getListeners() {
		if(listeners == null)
			listeners = new Vector<DebugListener>();
		return listeners;
	}
}
