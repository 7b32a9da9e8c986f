package ex.dmm;

import static org.junit.Assert.*;

import ex.TestSfp;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JTextPane;

import org.junit.Test;

import stub.Chassis;

public class InfoPanelTest
{
  static JTextPane findTextPane(Component c)
  {
    if (c instanceof JTextPane)
      return (JTextPane)c;
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents()) {
        JTextPane found = findTextPane(child);
        if (found != null)
          return found;
      }
    return null;
  }

  @Test
  public void showsVersionsReadFromTheModule() throws Exception
  {
    Chassis chassis = Chassis.standard(0);
    chassis.start();
    TestSfp sfp = new TestSfp(chassis.getPort(), 5);
    InfoPanel[] panel = new InfoPanel[1];
    EventQueue.invokeAndWait(() -> { panel[0] = new InfoPanel(sfp); panel[0].start(); });
    JTextPane text = findTextPane(panel[0]);
    String html = "";
    for (int i = 0; i < 50 && !html.contains("Firmware"); i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> { });
      html = text.getText();
    }
    assertTrue(html, html.contains("Firmware Version: <tt>2.4.1</tt>"));
    assertTrue(html, html.contains("Hardware Version: <tt>B</tt>"));
    EventQueue.invokeAndWait(() -> panel[0].stop());
    assertFalse(text.getText().contains("Firmware"));
    sfp.client.close();
    chassis.stop();
  }
}
