package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BasicSettings;
import ex.dmm.DmmCore.BufferReadings;
import ex.dmm.DmmCore.BufferReadingsEx;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerDelayEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.io.IOException;
import java.util.List;

/**
 * This abstract class is the parent of all the function-specific, factory-type functions.
 *
 * The CalFunction class, and its descendents, provide a standard interface for calibration
 * routines as well as function-specific constant generation and verification. Descendents
 * must provide the super() constructor with an Sfp that manages I/O with the unit and a
 * DebugLog that records communications during calibration and verification.
 *
 */
public abstract class CalFunction
{
   /**
    * One averaged DUT reading as a normalized ratio, together with the integer averages of the raw
    * counts that produced it.
    */
   public class CalReading
   {
      public final double value;
      public final int refCnt;
      public final int sigCnt;
      public final int zeroCnt;

      public CalReading()
      {
         value = 0;
         refCnt = 0;
         sigCnt = 0;
         zeroCnt = 0;
      }

      public CalReading( double pvalue, int prefCnt, int pSigCnt, int pZeroCnt )
      {
         value = pvalue;
         refCnt = prefCnt;
         sigCnt = pSigCnt;
         zeroCnt = pZeroCnt;
      }

      public double getValue()
      {
         return value;
      }

   }

   /**
    * 10 power-line cycles at 60 Hz, which is 0.1667 s.
    */
   static final double apertureTime10PLC = 10.0 / 60.; //10 1/60ths of a second

   static final double readfifoTimeout = 60.0; // in seconds

   Sfp sfpCalls;
   DebugLog debug;

   /**
    * Public and static, so the setting is shared by every calibration function.
    */
   public static boolean isNormalSpecUsed = false;

   // used by runCalibration and runVerification to ensure no double use
   private boolean running = false;

   // holds test cases over default database cases
   private List<VerificationTestCase> customTests = null;

   // if set, stop the current operation
   protected boolean doAbort = false;

   // range of progress bar
   private int length = 0;
   private int progress = 0;

   public CalFunction( Sfp piSfpCalls, DebugLog pDebug )
   {
      sfpCalls = piSfpCalls;
      debug = pDebug;
   }

   /**
    * Perform common setup for all function calibrations.
    *
    * @param samples
    *            Number of samples that will be taken for each calibration point.
    * @throws IOException
    */
   public void commonSetup( int samples ) throws IOException
   {
      Client connectedClient = sfpCalls.getConnectedClient();
      int slot = sfpCalls.getSlot();

      DmmCore.abort( connectedClient, slot );
      DmmCore.clearFifo( connectedClient, slot );
      DmmCore.setInput( connectedClient, slot, VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel );
      DmmCore.setTriggerDelay( connectedClient, slot,
         VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.intValue() );
      DmmCore.setTriggerCount( connectedClient, slot, 1 );
      DmmCore.setTriggerSource( connectedClient, slot, VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate );
      DmmCore.setSampleDelay( connectedClient, slot, 0.0 );
      DmmCore.setSampleCount( connectedClient, slot, samples );
      DmmCore.setSampleTriggerSource( connectedClient, slot, VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate );
      DmmCore.setAperture( connectedClient, slot, apertureTime10PLC );
      DmmCore.setDataType( connectedClient, slot, VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug );

      setGmux( 1, 1.0f );
      setGmux( 10, 1.0f );
      setGmux( 100, 100.0f );
   }

   /**
    * Compute the average of data readings from the DUT, discarding the first readings.
    *
    * @param readingsToThrowOut
    *            Number of leading readings to discard.
    * @param readingsToRead
    *            Number of readings to average.
    * @return The averaged reading with its averaged counts.
    * @throws Exception
    */
   public CalReading getAveragedReadingsCalculated( int readingsToThrowOut, int readingsToRead ) throws Exception
   {
      Client connectedClient = sfpCalls.getConnectedClient();
      int slot = sfpCalls.getSlot();

      BufferReadingsEx buffer = new BufferReadingsEx();
      BasicSettings basicSettings = new BasicSettings();
      buffer.get( connectedClient, slot, readingsToThrowOut + readingsToRead, readfifoTimeout );
      basicSettings.get( connectedClient, slot );

      // The per-reading count arrays are indexed in step with data, so every length has to agree
      // before the loop starts.
      if ( buffer.data.length < readingsToThrowOut + readingsToRead )
      {
         throw new Exception( "Didn't get enough data" );
      }

      if ( (buffer.sigCnts.length != buffer.data.length) || (buffer.refCnts.length != buffer.data.length)
         || (buffer.zeroCnts.length != buffer.data.length) || (buffer.senseLoCnts.length != buffer.data.length) )
      {
         throw new Exception( "Data length mismatch" );
      }

      // This reads back the gmux gain stored for the current range, which is 1 or 100 just after
      // commonSetup.
      double gmuxValue = getGmux( basicSettings.range, basicSettings.functionOption );
      double gain = 1;
      double offset = 0;

      // used for calculate resistance on 2w ohms 10M and 100M ranges
      if ( (DmmCore.hwrev != VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
         && ((basicSettings.range == VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms) || (basicSettings.range == VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms)) )
      {
         gain = DmmCore.getCalibrationData( connectedClient,
            slot,
            VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
            VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
            VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
            VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue() );
         offset = DmmCore.getCalibrationData( connectedClient,
            slot,
            VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
            VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
            VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
            VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue() );
      }

      double sum = 0;
      int refSum = 0;
      int sigSum = 0;
      int zeroSum = 0;
      int sigCnt;
      int refCnt;
      int zeroCnt;
      int senseLoCnt;
      for ( int index = readingsToThrowOut; index < readingsToRead + readingsToThrowOut; index++ )
      {
         sigCnt = buffer.sigCnts[index];
         refCnt = buffer.refCnts[index];
         zeroCnt = buffer.zeroCnts[index];
         senseLoCnt = buffer.senseLoCnts[index];

         debug.writeln( String.format( "sigCnt %d, refCnt %d, zeroCnt %d, senseLoCnt %d, gmux %f, gain %f, offset %f",
            sigCnt,
            refCnt,
            zeroCnt,
            senseLoCnt,
            gmuxValue,
            gain,
            offset ) );
         // 4-wire resistance returns on the first kept reading without averaging, and it subtracts
         // senseLo instead of zero.
         if ( basicSettings.function == VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes )
         {
            // 4w ohms uses only the first reading, with sigCnt - senseLow
            return new CalReading( (sigCnt - senseLoCnt) / (refCnt * gmuxValue - zeroCnt), refCnt, sigCnt,
               zeroCnt );
         }
         else
         {
            // The integer count sums can overflow when the counts are large. The averages below
            // use integer division, so they are truncated.
            sum += (((sigCnt - zeroCnt) / (refCnt * gmuxValue - zeroCnt)) * gain) + offset;
            refSum += refCnt;
            sigSum += sigCnt;
            zeroSum += zeroCnt;
         }
      }
      double avgValue = sum / readingsToRead;
      int avgRef = refSum / readingsToRead;
      int avgSig = sigSum / readingsToRead;
      int avgZero = zeroSum / readingsToRead;

      return new CalReading( avgValue, avgRef, avgSig, avgZero );
   }

   /**
    * Compute the average of the data readings from the DUT.
    *
    * @param readingsToThrowOut
    *            Number of leading readings to discard.
    * @param readingsToRead
    *            Number of readings to average.
    * @return The average of the readings.
    * @throws Exception
    */
   public double getAveragedReadings( int readingsToThrowOut, int readingsToRead ) throws Exception
   {
      Client connectedClient = sfpCalls.getConnectedClient();
      int slot = sfpCalls.getSlot();

      BufferReadings buffer = new BufferReadings();
      buffer.get( connectedClient, slot, readingsToThrowOut + readingsToRead, readfifoTimeout );

      if ( buffer.data.length < readingsToThrowOut + readingsToRead )
         throw new Exception( "Didn't get enough data" );

      double sum = 0;
      for ( int i = readingsToThrowOut; i < readingsToRead + readingsToThrowOut; i++ )
      {
         sum += buffer.data[i];
      }
      return sum / readingsToRead;
   }

   /**
    * Designate the proper gmux input range for a VTEX DMM.
    *
    * Obtain the proper gmux input range for a VTEX DMM in a manner independent of DMM
    * hardware revision.
    *
    * @param range
    *            DMM input range
    * @return The proper gmux input range.
    * @throws Exception
    *             If no gmux input range can be determined.
    */
   public static double getGmuxRange( VTEXDmmRangeEnum range ) throws Exception
   {
      return getGmuxRange( range, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone );
   }

   /**
    * Designate the proper gmux input range for a VTEX DMM.
    *
    * Obtain the proper gmux input range for a VTEX DMM in a manner independent of DMM
    * hardware revision.
    *
    * @param range
    *            DMM input range.
    * @param option
    *            Function options for calibration.
    * @return The proper gmux input range.
    * @throws Exception
    *             If no gmux input range can be determined.
    */
   public static double getGmuxRange( VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option ) throws Exception
   {
      switch ( DmmCore.hwrev )
      {
         case VTEXDmmHardwareRevisionB:
            return 1;
         default:
            switch ( range )
            {
               case VTEXDmmDCVoltsRange100mV:
               case VTEXDmmDCCurrentRange1mA:
               case VTEXDmmDCCurrentRange10mA:
               case VTEXDmmDCCurrentRange1A:
               case VTEXDmm2WOhmsRange100Ohms:
               case VTEXDmm4WOhmsRange100Ohms:
                  return 100.0;

               case VTEXDmmDCVoltsRange1V:
               case VTEXDmmDCVoltsRange100V:
               case VTEXDmmDCCurrentRange100mA:
               case VTEXDmmDCCurrentRange3A:
               case VTEXDmm2WOhmsRange1KOhms:
               case VTEXDmm4WOhmsRange1KOhms:
                  return 10.0;

               case VTEXDmmDCVoltsRange10V:
               case VTEXDmmDCVoltsRange300V:
               case VTEXDmmACCurrentRange10mA:
               case VTEXDmmACCurrentRange100mA:
               case VTEXDmmACCurrentRange1A:
               case VTEXDmmACCurrentRange3A:
               case VTEXDmmACVoltsRange100mV:
               case VTEXDmmACVoltsRange1V:
               case VTEXDmmACVoltsRange10V:
               case VTEXDmmACVoltsRange100V:
               case VTEXDmmACVoltsRange300V:
               case VTEXDmm2WOhmsRange1MOhms:
               case VTEXDmm2WOhmsRange10MOhms:
               case VTEXDmm2WOhmsRange100MOhms:
                  return 1.0;

               case VTEXDmm2WOhmsRange10KOhms:
               case VTEXDmm2WOhmsRange100KOhms:
               case VTEXDmm4WOhmsRange10KOhms:
               case VTEXDmm4WOhmsRange100KOhms:
                  // The 10k and 100k ohm ranges need an explicit test-current option. The
                  // one-argument overload passes None here and so always throws for these ranges.
                  switch ( option )
                  {
                     case VTEXDmmFunctionOptionResTestCurrentLow:
                        return 10.0;

                     case VTEXDmmFunctionOptionResTestCurrentHigh:
                        return 1.0;

                     default:
                        throw new Exception( "getGmuxRange(): Invalid option" );
                  }
               default:
                  throw new Exception( "getGmuxRange(): Invalid range" );
            }
      }
   }

   /**
    * Obtain gmux input values for a VTEX DMM in a manner independent of DMM hardware
    * revision.
    *
    * @param range
    *            DMM Input range.
    * @return The gmux input values for a VTEX DMM in a manner independent of DMM hardware
    *         revision.
    * @throws Exception
    */
   public double getGmux( VTEXDmmRangeEnum range ) throws Exception
   {
      return getGmux( range, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone );
   }

   /**
    * Obtain gmux input values for a VTEX DMM in a manner independent of DMM hardware
    * revision.
    *
    * @param range
    *            DMM Input range.
    * @param option
    *            VTEXDmmFunctionOptionEnum
    * @return The gmux input values for a VTEX DMM in a manner independent of DMM hardware
    *         revision.
    * @throws Exception
    */
   public double getGmux( VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option ) throws Exception
   {
      return DmmCore.getCalibrationData( sfpCalls.getConnectedClient(),
         sfpCalls.getSlot(),
         VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionGMUX,
         VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
         VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
         getGmuxRange( range, option ) );
   }

   /**
    * Store the gmux gain for a VTEX DMM gmux range.
    *
    * @param gmuxValue
    *            The gmux range (1, 10 or 100).
    * @param gain
    *            The gain to store.
    */
   public void setGmux( int gmuxValue, float gain ) throws IOException
   {
      //only write to correct range
      if ( gmuxValue != 1 && gmuxValue != 10 && gmuxValue != 100 )
      {
         throw new IllegalArgumentException( String.format( "Gmux value %d not allowed", gmuxValue ) );
      }

      DmmCore.setCalibrationData( sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
         VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionGMUX,
         VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
         VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
         gmuxValue, gain );
   }

   /**
    * Check to see if the calibration function is currently running.
    *
    * @return Boolean indicating if the calibration function is currently running.
    */
   public boolean isRunning()
   {
      return running;
   }

   /**
    * Calibrate the VTEX DMM function.
    *
    * @throws Exception
    *             If the cal fails in any way.
    */
   public void runCalibration() throws Exception
   {
      try
      {
         running = true;
         calibrate();
         running = false;
      } catch ( Exception e )
      {
         running = false;
         cleanup();
         throw e;
      }
   }

   /**
    * Verify the VTEX DMM function.
    *
    * @throws Exception
    *             If the verification fails in any way.
    */
   public VerificationTestCase[] runVerification() throws Exception
   {
      VerificationTestCase[] vtcs = null;

      try
      {
         running = true;
         vtcs = verify();
         running = false;
      } catch ( Exception e )
      {
         running = false;
         cleanup();
         throw e;
      }
      return vtcs;
   }

   /**
    * Get the test cases to use for verification. If tests have been set using setTests,
    * return those tests, otherwise return the default database tests.
    *
    * @return The test cases to use for verification.
    */
   public List<VerificationTestCase> getTests()
   {
      if ( customTests != null )
      {
         return customTests;
      }

      return getDefaultTests();
   }

   /**
    * Set the test cases to use for verification. Can be set back to default tests with
    * setTests(null).
    *
    * @param tests
    *            The test cases to use, or null for the default tests.
    */
   public void setTests( List<VerificationTestCase> tests )
   {
      customTests = tests;
   }

   /**
    * Determine the setup string for the current function setup process.
    *
    * @return The setup string for the current function setup process.
    */
   public abstract String getSetupStr();

   /**
    * Retrieve the image that accompanies the setup string especially for printing when
    * using a GUI.
    *
    * @return The image for the setup string.
    */
   public abstract String getSetupImage();

   /**
    * Determine the verification setup string for the current function setup process.
    *
    * @return The verification setup string for the current function setup process.
    */
   public abstract String getVerifySetupStr();

   /**
    * Retrieve the image that accompanies the verification setup string especially for
    * printing when using a GUI.
    *
    * @return The image for the verification setup string.
    */
   public abstract String getVerifySetupImage();

   /**
    * Retrieve a string describing the CalFunction.
    *
    * @return The string describing the CalFunction.
    */
   public abstract String describe();

   /**
    * Calibrate the unit.
    *
    * @throws Exception
    *             If calibration fails.
    */
   public abstract void calibrate() throws Exception;

   /**
    * Verify the unit.
    *
    * @return The test cases used to generate the verification.
    *
    * @throws Exception
    *             If verification fails.
    */
   public abstract VerificationTestCase[] verify() throws Exception;

   /**
    * Report calibration results.
    *
    * @return Calibration results for the CalFunction.
    * @throws Exception
    */
   public abstract String[][] report() throws Exception;

   /**
    * Get the calibration constants being measured in this calibration.
    *
    * @return The calibration constants being measured in this calibration.
    */
   public abstract CalConstantArray getConstants();

   /**
    * Obtain a list of default tests for verification.
    *
    * @return The default test cases for this CalFunction, or null if they cannot be
    *         loaded.
    */
   public abstract List<VerificationTestCase> getDefaultTests();

   /*
    * Perform cleanup associated with a single calibration operation.
    */
   public abstract void cleanup() throws Exception;

   /**
    * Stop the current operation.
    */
   public void abort()
   {
      // This only sets a flag, which takes effect at the next increaseProgress call.
      doAbort = true;
   }

   /**
    * Get the size of the progress bar.
    * @return The size of the progress bar.
    */
   public int getLength()
   {
      return length;
   }

   /**
    * Get the progress value.
    * @return The progress value for the on-going calibration or verification.
    */
   public int getProgress()
   {
      return progress;
   }

   /**
    * Set the range of the progress bar.
    * @param length  The range of the progress bar.
    */
   protected void setLength( int length )
   {
      this.length = length;
      this.progress = 0;
   }

   /**
    * Increase the progress of the current operation.
    * If abort has been called, an OperationAbortedException("Operation aborted by user") will be thrown.
    * @throws OperationAbortedException if abort has been called
    */
   protected void increaseProgress() throws OperationAbortedException
   {
      progress++;

      if ( doAbort )
      {
         running = false;
         doAbort = false;
         throw new OperationAbortedException( "Operation aborted by user" );
      }
   }



   static public class OperationAbortedException extends IOException
   {
      private static final long serialVersionUID = -1L;

      public OperationAbortedException( String detailMessage )
      {
         super( detailMessage );
      }

      public OperationAbortedException( String detailMessage, Throwable throwable )
      {
         super( detailMessage, throwable );
      }
   }

}
