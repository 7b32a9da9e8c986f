package ex.util.vxi11Instruments;

import ex.Sfp;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One row of the reference instruments panel: the role, the host field and the device identity
 * once connected. The connected device is handed to the calibration code by {@link #getDevice()}.
 */
public class Instrument
{
  /** The role of the row, and the pattern its identity's model field matches on discovery. */
  public enum Type
  {
    /**
     * Each pattern is case-insensitive and may match anywhere in the model field, which is the
     * second comma-separated field of the identity.
     */
    InstrumentTypeCalibrator("Calibrator", "(?i).*calibrator.*"),
    InstrumentTypeDmm("DMM", "(?i).*(dmm|multimeter).*"),
    InstrumentTypeFuncGen("Function Generator", "(?i).*generator.*");

    final String label;
    final Pattern model;

    Type(String label, String model)
    {
      this.label = label;
      this.model = Pattern.compile(model);
    }
  }

  /** Key of the shared discovery map telling that discovery has run; the other keys are hosts. */
  private static final String DISCOVERED = "";

  /** The connected instrument's calibration information, "" when not connected. */
  public String calInfo = "";

  private final Sfp sfp;
  private final Type type;
  private final JLabel name;
  private final JTextField host = new JTextField(10);
  private final JLabel status = new JLabel("");
  private volatile boolean used = true;
  private volatile Vxi11Device device = null;

  public Instrument(Sfp sfp, Type type)
  {
    this.sfp = sfp;
    this.type = type;
    name = new JLabel(type.label);
  }

  /** Adds the role, host field and identity at gridx 0, 1 and 2 of the row. */
  public void addInRow(Container panel, int row)
  {
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(4, 4, 4, 4);
    c.gridy = row;
    c.gridx = 0;
    panel.add(name, c);
    c.gridx = 1;
    panel.add(host, c);
    c.gridx = 2;
    panel.add(status, c);
  }

  public JTextField getHost()
  {
    return host;
  }

  /** The identity of the connected instrument, "Not used", or empty. */
  public JLabel getStatus()
  {
    return status;
  }

  /**
   * Finds the VXI-11 instruments (see the setting vxi11.discover) unless shared already holds the
   * result, which maps each host found to its "idn". Returns what puts the first host whose
   * model fits this row's role into the host field, to be run on the event thread, or null.
   */
  public Runnable discoverDevices(Map<String, Map<String, ?>> shared) throws IOException
  {
    if (!shared.containsKey(DISCOVERED)) {
      // The marker is put in before discovery runs, so other rows sharing the map skip discovery.
      // The marker maps to an empty map with no idn, so the search below passes over it.
      shared.put(DISCOVERED, Collections.<String, Object>emptyMap());
      for (String found : Vxi11Device.discover()) {
        Vxi11Device d = new Vxi11Device(found);
        try {
          // Each host found is opened only to read its identity, and is closed even when that read
          // fails.
          shared.put(found, Collections.singletonMap("idn", d.identity()));
        } finally {
          d.close();
        }
      }
    }
    // The first fit in the map's iteration order wins. With two instruments of one role, which one
    // is chosen depends on the map.
    for (Map.Entry<String, Map<String, ?>> e : shared.entrySet()) {
      Object idn = e.getValue().get("idn");
      // An identity with fewer than two fields cannot match.
      String[] fields = idn == null ? new String[0] : idn.toString().split(",");
      if (fields.length > 1 && type.model.matcher(fields[1]).matches()) {
        String found = e.getKey();
        // host is a Swing field, so the change is handed back to be run on the event thread.
        return () -> {
          host.setText(found);
          sfp.statusInfo("Found the " + type.label + " at " + found);
        };
      }
    }
    return null;
  }

  /**
   * Connects to the host and reads the identity and calibration information. A row not used
   * connects nothing; a used row without a host, or a host without the instrument, throws.
   */
  public void connect() throws Exception
  {
    if (!used)
      return;
    String h = host.getText().trim();
    if (h.isEmpty())
      throw new Exception("No host given for the " + type.label);
    Vxi11Device d;
    // The row's role picks the class, so getDevice() can be cast to the class of that role.
    if (type == Type.InstrumentTypeCalibrator)
      d = new Calibrator(h);
    else if (type == Type.InstrumentTypeDmm)
      d = new SlaveDMM(h);
    else
      d = new FunctionGenerator(h);
    try {
      String idn = d.identity();
      calInfo = d.calibrationInfo();
      show(idn);
    } catch (IOException e) {
      // A device that fails its identity or calibration read is closed and not kept.
      d.close();
      throw e;
    }
    // device is set only after the identity and calibration information were read.
    device = d;
  }

  /** Closes the link if there is one and gives the host field back. */
  public void disconnect()
  {
    host.setEnabled(true);
    Vxi11Device d = device;
    // device is cleared before closing, so getDevice() stops handing out the link while it closes.
    device = null;
    calInfo = "";
    if (d != null) {
      try {
        d.close();
      } catch (IOException e) {
        // the link is gone either way
      }
    }
    show(used ? "" : "Not used");
  }

  public void setEnabled(boolean enabled)
  {
    host.setEnabled(enabled);
  }

  public void setUsed(boolean used)
  {
    this.used = used;
    name.setEnabled(used);
    // A connected row keeps showing its identity.
    if (device == null)
      show(used ? "" : "Not used");
  }

  /**
   * The connected device for the row's role (a {@link Calibrator}, {@link SlaveDMM} or
   * {@link FunctionGenerator}), or null when the row is not connected or not used.
   */
  public Vxi11Device getDevice()
  {
    return used ? device : null;
  }

  private void show(String text)
  {
    // The label may be set from off the event thread, for example during connect; it is then set
    // through invokeLater.
    if (SwingUtilities.isEventDispatchThread())
      status.setText(text);
    else
      SwingUtilities.invokeLater(() -> status.setText(text));
  }
}
