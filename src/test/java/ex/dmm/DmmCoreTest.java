package ex.dmm;

import static org.junit.Assert.*;

import ex.Client;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.Chassis;
import stub.Signal;

/** The rules DmmCore applies to the module's answers, against the stand-in. */
public class DmmCoreTest
{
  Chassis chassis;
  Client client;

  @Before
  public void connect() throws Exception
  {
    chassis = Chassis.standard(0);
    chassis.start();
    client = new Client();
    client.connect("localhost", chassis.getPort());
  }

  @After
  public void close() throws Exception
  {
    client.close();
    chassis.stop();
  }

  @Test
  public void rangesAndOptionsMapBothWaysForEachFunction() throws Exception
  {
    // A null function yields null for both lists, not empty lists.
    assertNull(DmmCore.rangesFor(null));
    assertNull(DmmCore.optionsFor(null));
    DmmCore.BasicSettings b = new DmmCore.BasicSettings();
    for (VTEXDmmFunctionEnum f : VTEXDmmFunctionEnum.values()) {
      DmmCore.setFunction(client, 5, f);
      List<VTEXDmmRangeEnum> fixed = new ArrayList<VTEXDmmRangeEnum>();
      Set<String> texts = new HashSet<String>();
      for (VTEXDmmRangeEnum r : DmmCore.rangesFor(f)) {
        // Range texts must be unique within a function and must contain no comma.
        assertTrue(r + " twice", texts.add(r.toString()));
        assertFalse(r.toString().contains(","));
        // Only ranges with a positive value are set and read back, and those must come in strictly
        // ascending order.
        if (r.doubleValue() > 0) {
          assertTrue("ascending", fixed.isEmpty() || fixed.get(fixed.size() - 1).doubleValue() < r.doubleValue());
          fixed.add(r);
          DmmCore.setRange(client, 5, r);
          b.get(client, 5);
          // assertSame requires the read-back range to map to the very enum constant that was set.
          assertSame(r, b.range);
        }
      }
      for (VTEXDmmFunctionOptionEnum o : DmmCore.optionsFor(f)) {
        DmmCore.setFunctionOption(client, 5, o);
        b.get(client, 5);
        assertSame(o, b.functionOption);
      }
    }
  }

  @Test
  public void displayFollowsRangeAndDigits()
  {
    // 0.05 V shown on the 100 mV range with 3.5 digits gives "50.0 mV", while 1234.5 ohms on the
    // 10 kOhm range with 7.5 digits gives six decimals in kOhm.
    assertEquals("50.0 mV", DmmCore.preciseMeasurement(0.05, VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV,
        DmmCore.DigitsEnumA.Digits3_5));
    assertEquals("1.234500 kOhm", DmmCore.preciseMeasurement(1234.5, VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms,
        DmmCore.DigitsEnumB.Digits7_5));
    // The OVERLOAD sentinel is shown as text, whatever the range and digits.
    assertEquals("OVERLOAD", DmmCore.preciseMeasurement(DmmCore.OVERLOAD, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V,
        DmmCore.DigitsEnumA.Digits6_5));
    VTEXDmmFunctionOptionEnum none = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone;
    assertSame(DmmCore.DigitsEnumB.Digits6_5, DmmCore.DigitsEnumB.Digits4_5.calculate(1 / 60.0, 60, none));
    assertSame(DmmCore.DigitsEnumA.Digits6_5, DmmCore.DigitsEnumA.Digits3_5.calculate(10 / 50.0, 50, none));
    assertSame(DmmCore.DigitsEnumA.Digits3_5, DmmCore.DigitsEnumA.Digits3_5.calculate(1e-5, 60, none));
    // With the low AC filter option, calculate gives null instead of a digits value.
    assertNull(DmmCore.DigitsEnumB.Digits4_5.calculate(1, 60, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow));
  }

  @Test
  public void fifoReadingsCarryWhatTheDataTypeAsks() throws Exception
  {
    // A 0.75 V input against limits of ±0.5 makes every sample exceed the high limit, which
    // decodeLimits reports as "High Limit".
    chassis.input.set(Signal.Kind.DCV, 0.75, 0);
    DmmCore.setSampleCount(client, 5, 5);
    DmmCore.setHighLimit(client, 5, 0.5);
    DmmCore.setLowLimit(client, 5, -0.5);
    DmmCore.setDataType(client, 5, VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug);
    DmmCore.initiate(client, 5);
    DmmCore.BufferReadingsEx r = new DmmCore.BufferReadingsEx();
    // waits for the three asked for, then for the measurement's end
    assertEquals(3, r.get(client, 5, 3, 10.0));
    // Ten are asked for, but only the 2 remaining of the 5 samples come back once the measurement
    // ends.
    assertEquals(2, r.get(client, 5, 10, 10.0));
    // The Debug data type fills the count arrays but leaves times empty.
    assertEquals(0, r.times.length);
    assertEquals(2, r.sigCnts.length);
    assertEquals(2, r.senseLoCnts.length);
    assertTrue(r.sigCnts[1] > r.zeroCnts[1]);
    assertEquals("High Limit", DmmCore.decodeLimits(r.limits[0]));
    assertSame(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V, r.ranges[0]);

    // a measurement that waits for a trigger gives what there is when the timeout ends
    DmmCore.setTriggerSource(client, 5, VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc);
    DmmCore.initiate(client, 5);
    long start = System.nanoTime();
    // With a software trigger that nothing fires, get returns 0 readings, and only after the full
    // 0.3 s (300000000 ns) has passed.
    assertEquals(0, new DmmCore.BufferReadings().get(client, 5, 1, 0.3));
    assertTrue(System.nanoTime() - start >= 300000000L);
  }
}
