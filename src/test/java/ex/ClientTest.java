package ex;

import static org.junit.Assert.*;

import ex.platform.PlatformCore;
import ex.spec.Platform;

import java.net.SocketException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Chassis;

public class ClientTest
{
  private Chassis chassis;
  private Client client;

  @Before
  public void setUp() throws Exception
  {
    chassis = Chassis.standard(0);
    chassis.start();
    client = new Client();
    client.connect("localhost", chassis.getPort());
  }

  @After
  public void tearDown() throws Exception
  {
    client.close();
    chassis.stop();
  }

  @Test
  public void requestCarriesArgumentsAndReplyCarriesPayload() throws Exception
  {
    // The response array is prepared with the reply's operation type so that opSendRecv can fill
    // in its arguments.
    Client.Operation[] resp = { Client.opCreate(Platform.Resp.getModuleType) };
    client.opSendRecv(0, new Client.Operation[] { Client.opCreate(Platform.Req.getModuleType, 5) }, resp);
    assertEquals(0, resp[0].getArg(0));
    assertEquals("Dmm", resp[0].getArg(1));
  }

  @Test
  public void negativeReturnValueIsThrownWithItsCodeAndName() throws Exception
  {
    try {
      PlatformCore.unlock(client, 5);
      fail("unlock without a lock succeeded");
    } catch (Client.RetvalException e) {
      assertEquals(0xBAAD0027, (int)e.getRetval());
      assertEquals("error 0xBAAD0027", e.getMessage());
    }
    // Errors.toString maps a code to its name, and is checked apart from the thrown message.
    assertEquals("FWDMM_E_INVALID_RANGE", ex.platform.Errors.toString(0x80028006));
  }

  @Test
  public void closeReleasesBlockedReceive() throws Exception
  {
    Client events = new Client();
    events.connect("localhost", chassis.getPort());
    // The request is flushed with send(), and then opRecv blocks on its reply until the closer
    // thread closes the client after about 300 ms.
    events.opSend(0, Client.opCreate(Platform.Req.eventWait, 5, 30, 0, false, 32, 0));
    events.send();
    Thread closer = new Thread(() -> {
      try { Thread.sleep(300); } catch (InterruptedException e) { }
      events.close();
    });
    closer.start();
    long start = System.currentTimeMillis();
    try {
      events.opRecv(0, Client.opCreate(Platform.Resp.eventWait));
      fail("receive returned");
    } catch (SocketException e) {
      // The 5 s bound shows the blocked receive ended soon after the close.
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
  }
}
