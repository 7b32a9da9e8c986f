/*
 * Supplies the DMM-specific pieces that the DefaultSfp framework asks for: a version and title
 * string, a device query handed to DmmCore, and three tab panels. main passes a new instance and
 * the command-line arguments to DefaultSfp.initStandalone. Each panel is built on first request by
 * its getter, named, and cached in a field. Because of this, getTabs and getDefaultTab return the
 * same control panel object instead of creating a second one.
 */
package ex.dmm;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.Slot;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.control.ControlPanel;

import java.awt.Component;
import java.io.IOException;

public class DmmSfp extends DefaultSfp implements Sfp
{
  public static final long serialVersionUID = -1;

  private Component infoPanel = null;
  private Component controlPanel = null;
  private Component calibrationPanel = null;

  public static void main(String[] args)
  {
    DefaultSfp.initStandalone(new DmmSfp(), args);
  }

  @Override
  public String getVersion()
  {
    return "3.12.43";
  }

  @Override
  public String getTitle()
  {
    return "VTI DMM Soft Front Panel";
  }

  @Override
  protected Slot.Type query(Client client, int slot, int chassis) throws IOException
  {
    // Only the client and slot reach DmmCore; the chassis argument is not forwarded.
    return DmmCore.query(client, slot);
  }

  @Override
  protected Component[] getTabs()
  {
    return new Component[] { getInfoPanel(), getControlPanel(), getCalibrationPanel() };
  }

  @Override
  protected Component getDefaultTab()
  {
    return getControlPanel();
  }

  private Component getInfoPanel()
  {
    if (infoPanel == null) {
      // Each panel receives this object as its Sfp, which gives it the client, slot, progress and
      // status calls.
      infoPanel = new InfoPanel(this);
      infoPanel.setName("Device Information");
    }
    return infoPanel;
  }

  private Component getControlPanel()
  {
    if (controlPanel == null) {
      controlPanel = new ControlPanel(this);
      controlPanel.setName("Monitor and Control");
    }
    return controlPanel;
  }

  private Component getCalibrationPanel()
  {
    if (calibrationPanel == null) {
      calibrationPanel = new CalibrationPanel(this);
      calibrationPanel.setName("Calibration");
    }
    return calibrationPanel;
  }
}
