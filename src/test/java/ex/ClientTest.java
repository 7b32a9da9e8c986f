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
    assertEquals("FWDMM_E_INVALID_RANGE", ex.platform.Errors.toString(0x80028006));
  }

  @Test
  public void closeReleasesBlockedReceive() throws Exception
  {
    Client events = new Client();
    events.connect("localhost", chassis.getPort());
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
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
  }

  @Test
  public void eventWaitTimesOutWithItsCode() throws Exception
  {
    client.opSend(0, Client.opCreate(Platform.Req.eventWait, 5, 0, 200000000, false, 32, 0));
    client.send();
    try {
      client.opRecv(0, Client.opCreate(Platform.Resp.eventWait));
      fail("no timeout");
    } catch (Client.RetvalException e) {
      assertEquals(-2147450876, (int)e.getRetval());
    }
  }

  @Test
  public void lockIsPerConnection() throws Exception
  {
    Client other = new Client();
    other.connect("localhost", chassis.getPort());
    PlatformCore.lock(client, 5);
    try {
      PlatformCore.lock(client, 5);
      fail("second lock succeeded");
    } catch (Client.RetvalException e) {
      assertEquals(-1163067352, (int)e.getRetval());
    }
    try {
      PlatformCore.reset(other, 5, 0);
      fail("reset through another connection succeeded");
    } catch (Client.RetvalException e) {
      assertEquals(-1163067351, (int)e.getRetval());
    }
    PlatformCore.unlock(client, 5);
    PlatformCore.reset(other, 5, 0);
    other.close();
  }
}
