/*
 * Builds a Swing panel of digital-multimeter basic settings. It has a 3 by 3 grid of toggle
 * buttons that choose the measurement function, and combo boxes for range, function option, input
 * and digits. A separate temperature-resolution box takes the digits box's place when the function
 * is temperature. A user choice in any control runs the matching DmmCore setter on a SwingWorker
 * against SFPCalls' connected client and slot, locks sibling controls until it ends, and reports
 * failure through statusWarning. The two update methods push device state back into the controls
 * with the write-back listeners detached, and init must fill the digits box before
 * update(BasicSettings) reads its first item.
 */
package ex.dmm.control;

import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BasicSettings;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.dmm.DmmCore.TemperatureResolutionEnum;
import ex.dmm.DmmCore.TemperatureSettings;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.swing.TitledBorder;
import ex.swing.UpdatableComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

/** Basic Settings Panel
  */

public class BasicSettingsPanel extends JPanel {

  /**
   * Called on the event thread from the function worker's done step, and only after
   * DmmCore.setFunction returned without error. Programmatic changes made by update never reach
   * these listeners.
   */
  public interface FunctionChangeListener {
    public void functionChanged(VTEXDmmFunctionEnum function);
  }

  public  static final long      serialVersionUID   =  -1;
  private static String          DISPLAY_GROUP_NAME =  "Basic Settings";
  /**
   * Placeholder used when a setting is null. It equals no function button's item, and a
   * non-editable combo box ignores a value not in its list, so in both cases the current selection
   * stays.
   */
  private static String          NO_ITEM            =  "-";
  /**
   * Shared by the range and option boxes only; the input, digits and temperature boxes size
   * themselves to 80 by 20.
   */
  private static Dimension       COMBOBOX_PREFERRED_SIZE
                                                    =  new Dimension(100, 20);

  private ButtonSelectPanel      functionButtons    =  null;

  /**
   * Each control and listener below is created lazily by its getter. Always reach it through the
   * getter, because the field stays null until the getter first runs.
   */
  private JComboBox              rangeComboBox      =  null;
  private JComboBox              resolutionComboBox =  null; // DMM 
  private JComboBox              functionOptionBox  =  null;
  private JComboBox              inputComboBox      =  null;
  private UpdatableComboBox<     // DMMP/Y
                                TemperatureResolutionEnum>
                                 temperatureResolutionComboBox
                                                    =  null;

  /**
   * Listeners are kept in fields so update can remove and re-add the same instance around a
   * programmatic change.
   */
  private ItemListener           functionItemListener
                                                    =  null;
  private ItemListener           rangeItemListener  =  null;
  private ItemListener           functionOptionItemListener
                                                    =  null;
  private ItemListener           resolutionItemListener
                                                    =  null; // DMM
  private ItemListener           inputItemListener  =  null;

  /**
   * Supplies the connected client, slot, progress indicator and status warnings used by every
   * device call in this panel.
   */
  private Sfp                    SFPCalls           =  null;

  private JLabel                 rangeLabel         =  null;
  private JLabel                 optionLabel        =  null;
  private JLabel                 resolutionLabel    =  null;

  /**
   * Created on first use; the constructor's clear call is what first creates it.
   */
  private Collection<FunctionChangeListener>
                                 functionChangeListeners
                                                    =  null;

  /**
   * Labels are kept in fields so updateFunctionDependents can hide the range and option labels and
   * retitle the resolution label.
   */
  private JLabel getRangeLabel() {
    if (rangeLabel == null) {
      rangeLabel = new JLabel("Range");
    }
    return rangeLabel;
  }
  
  private JLabel getOptionLabel() {
    if (optionLabel == null) {
      optionLabel = new JLabel("Option");
    }
    return optionLabel;
  }

  private JLabel getResolutionLabel() {
    if (resolutionLabel == null) {
      resolutionLabel = new JLabel("Digits");
    }
    return resolutionLabel;
  }

  private Collection<FunctionChangeListener> getFunctionChangeListeners() {
    if (functionChangeListeners == null) {
      functionChangeListeners = new ArrayList<FunctionChangeListener>();
    }
    return functionChangeListeners;
  }

  public void addFunctionChangeListener(FunctionChangeListener li) {
    getFunctionChangeListeners().add(li);
  }

  public void removeFunctionChangeListener(FunctionChangeListener li) {
    getFunctionChangeListeners().remove(li);
  }

  public void clearFunctionChangeListeners() {
    getFunctionChangeListeners().clear();
  }

  /* Constructors
   */

   public BasicSettingsPanel(Sfp SFPCalls) {
     this.SFPCalls = SFPCalls;
     clearFunctionChangeListeners();
     setLayout(new GridBagLayout());
     setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
     setName("GradientPanel");
     // Layout: the function grid spans both columns of row 0. Labels fill column 0 of rows 1 to 4,
     // and their controls sit in column 1 beside them.
     GridBagConstraints constraints = new GridBagConstraints();
     constraints.fill               =  GridBagConstraints.BOTH;
     constraints.anchor             =  GridBagConstraints.CENTER;
     constraints.insets             =  new Insets(4, 4, 4, 4);
     constraints.gridheight         =  1;
     constraints.gridwidth          =  2;
     constraints.weightx            =  0;
     constraints.gridx              =  0;
     constraints.gridy              =  0;
     add(getFunctionButtons(), constraints);
     constraints.gridy++;
     constraints.gridx              =  0;
     constraints.gridwidth          =  1;
     add(getRangeLabel(), constraints);
     constraints.gridy++;
     add(getOptionLabel(), constraints);
     constraints.gridy++;
     add(new JLabel("Input"), constraints);
     constraints.gridy++;
     add(getResolutionLabel(), constraints);
     // Returns to row 1 in column 1; weightx 1 here gives the controls, not the labels, any extra
     // width.
     constraints.gridy              =  1;
     constraints.gridx              =  1;
     constraints.weightx            =  1;
     add(getRangeComboBox(), constraints);
     constraints.gridy++;
     add(getFunctionOptionBox(), constraints);
     constraints.gridy++;
     add(getInputComboBox(), constraints);
     constraints.gridy++;
     add(getResolutionComboBox(), constraints);
     // Shares the digits box's cell on row 4; updateFunctionDependents keeps only one of the two
     // visible at a time.
     add(getTemperatureResolutionComboBox(), constraints);
  }

  /* Control/Display
   */

   public void setAllEnabled(boolean enabled) {
     // Every control starts disabled, so this is how they first become usable. It covers input and
     // temperature resolution too, which the per-control listeners never lock.
     getFunctionButtons().setEnabled(enabled);
     getFunctionOptionBox().setEnabled(enabled);
     getInputComboBox().setEnabled(enabled);
     getRangeComboBox().setEnabled(enabled);
     getResolutionComboBox().setEnabled(enabled);
     getTemperatureResolutionComboBox().setEnabled(enabled);
   }

   /** Update GUI from DMM settings
    */

  public void update(BasicSettings settings) {
    // Controls that own the focus are skipped, so a refresh does not override a choice the user is
    // in the middle of making.
    if (!getFunctionButtons().isFocusOwner()) {
      // Enum values, so the identity comparison works as equality. Function goes first because
      // updateFunctionDependents refills the option and range lists, and the blocks below then
      // select from those refreshed lists.
      if (getFunctionButtons().getSelectedItem() != settings.function) {
        // Without detaching, the programmatic selection would reach the function listener through
        // the panel's notifications and send setFunction back to the device.
        getFunctionButtons().removeItemListener(getFunctionItemListener());
        getFunctionButtons().setSelectedItem(
                                 (settings.function != null)
                                   ? settings.function
                                   : NO_ITEM);
        // Called here directly because the listener that normally calls it is detached. A null
        // function is passed through unchanged.
        updateFunctionDependents(settings.function);
        getFunctionButtons().addItemListener(getFunctionItemListener());
      }
    }
    // Same detach, set and reattach pattern as the function block. A value missing from the
    // freshly filled option list is ignored by the box.
    if (!getFunctionOptionBox().isFocusOwner()) {
      if (getFunctionOptionBox().getSelectedItem()
            != settings.functionOption) {
        getFunctionOptionBox().removeItemListener(
                                 getFunctionOptionItemListener());
        getFunctionOptionBox().setSelectedItem(
                                 (settings.functionOption != null)
                                   ? settings.functionOption
                                   : NO_ITEM);
        getFunctionOptionBox().addItemListener(
                                 getFunctionOptionItemListener());
      }
    }
    if (!getInputComboBox().isFocusOwner()) {
      if (getInputComboBox().getSelectedItem() != settings.input) {
        getInputComboBox().removeItemListener(getInputItemListener());
        getInputComboBox().setSelectedItem(
                             (settings.input != null)
                               ? settings.input
                               : NO_ITEM);
        getInputComboBox().addItemListener(getInputItemListener());
      }
    }
    if (!getRangeComboBox().isFocusOwner()) {
      if (getRangeComboBox().getSelectedItem() != settings.range) {
        getRangeComboBox().removeItemListener(getRangeItemListener());
        getRangeComboBox().setSelectedItem(
                             (settings.range != null)
                               ? settings.range
                               : NO_ITEM);
        getRangeComboBox().addItemListener(getRangeItemListener());
      }
    }
    // Unlike the other boxes, the digits box is re-set on every unfocused call without comparing
    // first. Item 0 is used only as a DigitsEnumInterface to call calculate on aperture, power
    // line and function option, and the result is selected. init must have filled the box first,
    // since getItemAt(0) on an empty box returns null.
    if (!getResolutionComboBox().isFocusOwner()) {
      getResolutionComboBox().removeItemListener(
                                getResolutionItemListener());
      getResolutionComboBox().setSelectedItem(
                                ((DigitsEnumInterface) getResolutionComboBox()
                                  .getItemAt(0)).calculate(
                                  settings.aperture,
                                  settings.powerLine,
                                  settings.functionOption));
      getResolutionComboBox().addItemListener(
                                getResolutionItemListener());
    }
    // Refreshed on every call, focused or not. How settings.resolution maps to an enum constant
    // and how it is shown is left to valueOf and UpdatableComboBox.update.
    getTemperatureResolutionComboBox().update(
                                         TemperatureResolutionEnum
                                         .valueOf(settings.resolution));
  }

  /**
   * Rebuilds the temperature-resolution choices from the transducer. RTDs, thermistors and B, E, R
   * and S thermocouples get C_0_01 through C_10_0, while J, K, N and T thermocouples get C_0_001
   * through C_1_0. Any other transducer or thermocouple type leaves the box empty.
   */
  public void update(TemperatureSettings settings) {
    // Cleared first so repeated calls never stack duplicate entries.
    getTemperatureResolutionComboBox().removeAllItems();
    switch (settings.transducer) {
      case VTEXDmmTransducerType2WireRtd:
      case VTEXDmmTransducerType3WireRtd:
      case VTEXDmmTransducerType4WireRtd:
        // fallthru
      case VTEXDmmTransducerTypeThermistor:
        getTemperatureResolutionComboBox()
          .addItem(TemperatureResolutionEnum.C_0_01);
        getTemperatureResolutionComboBox()
          .addItem(TemperatureResolutionEnum.C_0_1);
        getTemperatureResolutionComboBox()
          .addItem(TemperatureResolutionEnum.C_1_0);
        getTemperatureResolutionComboBox()
          .addItem(TemperatureResolutionEnum.C_10_0);
        break;
      case VTEXDmmTransducerTypeThermocouple:
        switch (settings.thermocouple) {
          case VTEXDmmThermocoupleTypeB:
          case VTEXDmmThermocoupleTypeE:
          case VTEXDmmThermocoupleTypeR:
          case VTEXDmmThermocoupleTypeS:
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_0_01);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_0_1);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_1_0);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_10_0);
            break;
          case VTEXDmmThermocoupleTypeJ:
          case VTEXDmmThermocoupleTypeK:
          case VTEXDmmThermocoupleTypeN:
          case VTEXDmmThermocoupleTypeT:
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_0_001);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_0_01);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_0_1);
            getTemperatureResolutionComboBox()
              .addItem(TemperatureResolutionEnum.C_1_0);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /* Input selection combobox
   */

   private JComboBox getInputComboBox() {
     // Filled once with every input value, since its choices do not depend on the function. It
     // stays disabled until setAllEnabled.
     if (inputComboBox == null) {
       inputComboBox = new JComboBox();
       inputComboBox.setPreferredSize(new Dimension(80, 20));
       inputComboBox.setMaximumSize(new Dimension(80, 20));
       for (VTEXDmmInputSelectEnum en
              : VTEXDmmInputSelectEnum.values()) {
         inputComboBox.addItem(en);
       }
       inputComboBox.addItemListener(getInputItemListener());
       inputComboBox.setEnabled(false);
     }
     return inputComboBox;
   }

  /* Function selection button panel
   */

  private ButtonSelectPanel getFunctionButtons() {
    // The nine functions pair index for index with the icons and are laid out three per row,
    // giving a 3 by 3 grid. Each icon path is resolved as a resource relative to DefaultSfp's
    // package.
    if (functionButtons == null) {
      functionButtons = new ButtonSelectPanel(
        new Object[] {
          VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts,
          VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts,
          VTEXDmmFunctionEnum.VTEXDmmFunctionFreq,
          VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent,
          VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent,
          VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod,
          VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes,
          VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes,
          VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature
        },
        new Icon[] {
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/dcv.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/acv.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/freq.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/dci.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/aci.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/period.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/2wohm.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/4wohm.png")),
          new ImageIcon(
            DefaultSfp.class.getResource(
              "images/dmm/temp.png"))
        }, 3
      );
      functionButtons.addItemListener(getFunctionItemListener());
      // Starts disabled like the combo boxes; setAllEnabled turns it on.
      functionButtons.setEnabled(false);
    }
    return functionButtons;
  }

  /**
   * Runs after a function change, either from the function worker's done step or from update. A
   * null collection from optionsFor or rangesFor leaves that box's old items in place. Temperature
   * hides range and option with their labels and swaps the digits box for the temperature box,
   * relabelling the shared row "Resolution"; any other function reverses this.
   */
  private void updateFunctionDependents(VTEXDmmFunctionEnum function) {
    Collection<VTEXDmmFunctionOptionEnum> options;
    if ((options = DmmCore.optionsFor(function)) != null) {
      // Refilling fires item events as the first new item gets selected, but the box's listener
      // drops them because its popup is closed.
      getFunctionOptionBox().removeAllItems();
      for (VTEXDmmFunctionOptionEnum en : options) {
        getFunctionOptionBox().addItem(en);
      }
    }
    Collection<VTEXDmmRangeEnum> ranges;
    if ((ranges = DmmCore.rangesFor(function)) != null) {
      getRangeComboBox().removeAllItems();
      for (VTEXDmmRangeEnum en : ranges) {
        getRangeComboBox().addItem(en);
      }
    }
    getRangeComboBox().setVisible(
      (function != VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getRangeLabel().setVisible(
      (function != VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getFunctionOptionBox().setVisible(
      (function != VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getOptionLabel().setVisible(
      (function != VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getResolutionComboBox().setVisible(
      (function != VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getTemperatureResolutionComboBox().setVisible(
      (function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature));
    getResolutionLabel().setText(
      (function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
        ? "Resolution"
        : "Digits");
  }

  private ItemListener getFunctionItemListener() {
    if (functionItemListener == null) {
      functionItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          // Reads the panel rather than the event, because ButtonSelectPanel passes a null event
          // from setSelectedItem. When no button is selected the result is null and nothing is
          // sent.
          Object item = getFunctionButtons().getSelectedItem();
          if (!(item instanceof VTEXDmmFunctionEnum)) {
            return;
          }
          final VTEXDmmFunctionEnum function
                                      =  (VTEXDmmFunctionEnum) item;
          // NOTE:
          // Do this FIRST!
          setEnabled(false);
          // The option, range and digits boxes stay locked until the worker finishes, so no other
          // setting change overlaps the function change.
          getFunctionOptionBox().setEnabled(false);
          getRangeComboBox().setEnabled(false);
          getResolutionComboBox().setEnabled(false);
          // Matched by progressFinish as the first step of done, whatever the outcome.
          SFPCalls.progressStart();
          new SwingWorker<Void, Void>() {
            // Runs off the event thread; an IOException from setFunction reappears in done as an
            // ExecutionException thrown by get.
            public Void doInBackground() throws IOException {
              DmmCore.setFunction(
                        SFPCalls.getConnectedClient(),
                        SFPCalls.getSlot(),
                        function);
              return null;
            }

            public void done() {
              SFPCalls.progressFinish();
              try {
                get();
                // Dependents are refilled and listeners told only after get returns normally, so a
                // failed call leaves the lists built for the old function.
                updateFunctionDependents(function);
                for (FunctionChangeListener li
                       : getFunctionChangeListeners()) {
                  li.functionChanged(function);
                }
              } catch (InterruptedException ix) {
              } catch (ExecutionException ex) {
                // The failure becomes a status warning and is not rethrown, so the re-enabling
                // below still runs.
                SFPCalls.statusWarning("Failed to set function: "
                                         + PlatformCore
                                           .getMessage(ex));
              }
              // Reached on every path, including an ignored interruption, so the controls never
              // stay locked after the call ends.
              setEnabled(true);
              getFunctionOptionBox().setEnabled(true);
              getRangeComboBox().setEnabled(true);
              getResolutionComboBox().setEnabled(true);
            }
          }.execute();
        }
      };
      // NOTE:
      // Buttons act this way. Don't confuse with disabling.
      setEnabled(false);
    }
    return functionItemListener;
  }

  /* General ranges selection combobox
   */

  private JComboBox getRangeComboBox() {
    if (rangeComboBox == null) {
      rangeComboBox = new JComboBox();
      rangeComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
      rangeComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
      // At construction no toggle button is selected yet, so the item is null and the box starts
      // empty until updateFunctionDependents fills it.
      Object item = getFunctionButtons().getSelectedItem();
      if (item instanceof VTEXDmmFunctionEnum) {
        for (VTEXDmmRangeEnum en :
               DmmCore.rangesFor((VTEXDmmFunctionEnum) item)) {
          rangeComboBox.addItem(en);
        }
      }
      rangeComboBox.addItemListener(getRangeItemListener());
      rangeComboBox.setEnabled(false);
    }
    return rangeComboBox;
  }

  private ItemListener getRangeItemListener() {
    if (rangeItemListener == null) {
      rangeItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          // A selection change also fires a DESELECTED event for the previous item; only the
          // SELECTED one is acted on.
          if (event.getStateChange() != ItemEvent.SELECTED) {
            return;
          }
          // Only a pick from the open popup counts, so selections made by update or by refilling
          // the list send nothing to the device.
          if (!rangeComboBox.isPopupVisible()) {
            return;
          }
          Object item = getRangeComboBox().getSelectedItem();
          if (!(item instanceof VTEXDmmRangeEnum)) {
            return;
          }
          final VTEXDmmRangeEnum range = (VTEXDmmRangeEnum) item;
          // Locks the panel, function buttons, option box and digits box while setRange runs; the
          // range and input boxes stay enabled.
          setEnabled(false);
          getFunctionButtons().setEnabled(false);
          getFunctionOptionBox().setEnabled(false);
          getResolutionComboBox().setEnabled(false);
          SFPCalls.progressStart();
          new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
              DmmCore.setRange(
                        SFPCalls.getConnectedClient(),
                        SFPCalls.getSlot(),
                        range);
              return null;
            }

            public void done() {
              SFPCalls.progressFinish();
              // Here the controls are re-enabled before get, so any failure warning appears once
              // they are usable again.
              setEnabled(true);
              getFunctionButtons().setEnabled(true);
              getFunctionOptionBox().setEnabled(true);
              getResolutionComboBox().setEnabled(true);
              try {
                get();
              } catch (InterruptedException ix) {
              } catch (ExecutionException ex) {
                SFPCalls.statusWarning("Failed to set range: "
                                         + PlatformCore
                                           .getMessage(ex));
              }
            }
          }.execute();
        }
      };
      // NOTE:
      // Buttons act this way. Don't confuse with disabling.
      setEnabled(false);
    }
    return rangeItemListener; 
  }

  /* Resolution selection
   */
  
  // RESOLUTION for DMM
  private JComboBox getResolutionComboBox() {
    // Left empty here; init fills it with the digits values for the hardware revision.
    if (resolutionComboBox == null) {
      resolutionComboBox = new JComboBox();
      resolutionComboBox.setPreferredSize(new Dimension(80, 20));
      resolutionComboBox.setMaximumSize(new Dimension(80, 20));
      resolutionComboBox.addItemListener(getResolutionItemListener());
      resolutionComboBox.setEnabled(false);
    }
    return resolutionComboBox;
  }

  // RESOLUTION for DMMP/Y
  private UpdatableComboBox<TemperatureResolutionEnum>
          getTemperatureResolutionComboBox() {
    // Created with no items, which update(TemperatureSettings) supplies. The setter passes the
    // chosen enum's doubleValue to DmmCore.setResolution. The box stays hidden until
    // updateFunctionDependents sees the temperature function.
    if (temperatureResolutionComboBox == null) {
      temperatureResolutionComboBox
        = new UpdatableComboBox<TemperatureResolutionEnum>(
          SFPCalls,
          new TemperatureResolutionEnum[] {  },
          "Resolution",
          new UpdatableComboBox
              .Setter<TemperatureResolutionEnum>() {
            public void set(TemperatureResolutionEnum resolution)
                  throws Exception {
              DmmCore.setResolution(SFPCalls.getConnectedClient(),
                                    SFPCalls.getSlot(),
                                    resolution.doubleValue());
            }
          });
      temperatureResolutionComboBox.setPreferredSize(new Dimension(80, 20));
      temperatureResolutionComboBox.setMaximumSize(new Dimension(80, 20));
      temperatureResolutionComboBox.setEnabled(false);
      temperatureResolutionComboBox.setVisible(false);
    }
    return temperatureResolutionComboBox;
  }

  /**
   * Must run before update(BasicSettings), which reads the first item of this box. Hardware
   * revision B takes DigitsEnumB values and every other revision takes DigitsEnumA. Clearing first
   * keeps repeated calls from duplicating entries.
   */
  public void init(){
    getResolutionComboBox().removeAllItems();
    if (DmmCore.hwrev
          == VTEXDmmHardwareRevisionEnum
               .VTEXDmmHardwareRevisionB) {
        for (DmmCore.DigitsEnumB en : DmmCore.DigitsEnumB.values()) {
          getResolutionComboBox().addItem(en);
        }
    } else {
      for (DmmCore.DigitsEnumA en : DmmCore.DigitsEnumA.values()) {
        getResolutionComboBox().addItem(en);
      }
    }
  }

  private ItemListener getResolutionItemListener() {
    if (resolutionItemListener == null) {
      resolutionItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() != ItemEvent.SELECTED) {
            return;
          }
          if (!resolutionComboBox.isPopupVisible()) {
            return;
          }
          Object item = getResolutionComboBox().getSelectedItem();
          if (!(item instanceof DigitsEnumInterface)) {
            return;
          }
          final DigitsEnumInterface digits
                                      =  (DigitsEnumInterface) item;
          // A range must be selected even though only the digits and function are sent. If no
          // range or no function is chosen, the pick is dropped without a device call.
          item = getRangeComboBox().getSelectedItem();
          if (!(item instanceof VTEXDmmRangeEnum)) {
            return;
          }
          item = getFunctionButtons().getSelectedItem();
          if (!(item instanceof VTEXDmmFunctionEnum)) {
            return;
          }
          final VTEXDmmFunctionEnum func
                                      =  (VTEXDmmFunctionEnum) item;
          // Locks the panel, function buttons, option box and range box while setDigits runs; the
          // digits and input boxes stay enabled.
          setEnabled(false);
          getFunctionButtons().setEnabled(false);
          getFunctionOptionBox().setEnabled(false);
          getRangeComboBox().setEnabled(false);
          SFPCalls.progressStart();
          new SwingWorker<Void, Void>() {
            public Void doInBackground() throws Exception {
              DmmCore.setDigits(SFPCalls.getConnectedClient(),
                                    SFPCalls.getSlot(),
                                    digits, func);
            return null;
            }

            public void done() {
              SFPCalls.progressFinish();
              setEnabled(true);
              getFunctionButtons().setEnabled(true);
              getFunctionOptionBox().setEnabled(true);
              getRangeComboBox().setEnabled(true);
              try {
                get();
              } catch (InterruptedException ix) {
              } catch (ExecutionException ex) {
                SFPCalls.statusWarning("Failed to set resolution: "
                                         + PlatformCore
                                           .getMessage(ex));
              }
            }
          }.execute();
        }
      };
      // NOTE:
      // Buttons act this way. Don't confuse with disabling.
      setEnabled(false);
    }
    return resolutionItemListener;
  }

  /* Function option selection combobox
   */

  private JComboBox getFunctionOptionBox() {
    if (functionOptionBox == null) {
      functionOptionBox = new JComboBox();
      functionOptionBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
      functionOptionBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
      // With no function selected yet, as at construction, the editor is given the placeholder and
      // no items are added.
      Object item = getFunctionButtons().getSelectedItem();
      if (item instanceof VTEXDmmFunctionEnum) {
        for (VTEXDmmFunctionOptionEnum en :
               DmmCore.optionsFor((VTEXDmmFunctionEnum) item)) {
          functionOptionBox.addItem(en);
        }
      } else {
        functionOptionBox.getEditor().setItem(NO_ITEM);
      }
      functionOptionBox.addItemListener(getFunctionOptionItemListener());
      functionOptionBox.setEnabled(false);
    }
    return functionOptionBox; 
  }

  private ItemListener getFunctionOptionItemListener() {
    if (functionOptionItemListener == null) {
      functionOptionItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() != ItemEvent.SELECTED) {
            return;
          }
          // Same popup-only rule as the range box, so refilling from updateFunctionDependents
          // never writes an option back.
          if (!functionOptionBox.isPopupVisible()) {
            return;
          }
          Object item = getFunctionOptionBox().getSelectedItem();
          if (!(item instanceof VTEXDmmFunctionOptionEnum)) {
            return;
          }
          final VTEXDmmFunctionOptionEnum option
                                      =  (VTEXDmmFunctionOptionEnum) item;
          // Locks the panel, function buttons, range box and digits box while setFunctionOption
          // runs.
          setEnabled(false);
          getFunctionButtons().setEnabled(false);
          getRangeComboBox().setEnabled(false);
          getResolutionComboBox().setEnabled(false);
          SFPCalls.progressStart();
          new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
              DmmCore.setFunctionOption(SFPCalls.getConnectedClient(),
                                        SFPCalls.getSlot(),
                                        option);
              return null;
            }

            public void done() {
              SFPCalls.progressFinish();
              setEnabled(true);
              getFunctionButtons().setEnabled(true);
              getRangeComboBox().setEnabled(true);
              getResolutionComboBox().setEnabled(true);
              try {
                get();
              } catch (InterruptedException ix) {
              } catch (ExecutionException ex) {
                SFPCalls.statusWarning("Failed to set function option: "
                                         + PlatformCore
                                           .getMessage(ex));
              }
            }
          }.execute();
        }
      };
      // NOTE:
      // Buttons act this way. Don't confuse with disabling.
      setEnabled(false);
    }
    return functionOptionItemListener; 
  }

  /* Input selection listener
   */

  private ItemListener getInputItemListener() {
    if (inputItemListener == null) {
      inputItemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() != ItemEvent.SELECTED) {
            return;
          }
          if (!inputComboBox.isPopupVisible()) {
            return;
          }
          Object item = getInputComboBox().getSelectedItem();
          if (!(item instanceof VTEXDmmInputSelectEnum)) {
            return;
          }
          final VTEXDmmInputSelectEnum selectInput
                                         =  (VTEXDmmInputSelectEnum) item;
          // Only the panel's own enabled flag changes here. JComponent.setEnabled does not cascade
          // to children, so every other control stays usable while setInput runs.
          setEnabled(false);
          SFPCalls.progressStart();
          new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
              DmmCore.setInput(SFPCalls.getConnectedClient(),
                               SFPCalls.getSlot(),
                               selectInput);
              return null;
            }

            public void done() {
              SFPCalls.progressFinish();
              setEnabled(true);
              try {
                get();
              } catch (InterruptedException ix) {
              } catch (ExecutionException ex) {
                SFPCalls.statusWarning("Failed to set input select: "
                                         + PlatformCore
                                           .getMessage(ex));
              }
            }
          }.execute();
        }
      };
      // NOTE:
      // Buttons act this way. Don't confuse with disabling.
      setEnabled(false);
    }
    return inputItemListener; 
  }

  /* Inner class for button panel
   */

  private class ButtonSelectPanel extends JPanel {

    private static final long    serialVersionUID   =  -1;

    /**
     * Buttons are built once from options and icons in the same order. That list order fixes both
     * the grid position and which selected button getSelectedItem finds first.
     */
    private List<SelectButton>   buttons            =  null;

    private Object[]             options            =  null;
    private Icon[]               icons              =  null;

    /**
     * Every SelectButton notifies these listeners on each of its own state changes, not only when
     * it becomes the new selection.
     */
    private Collection<ItemListener>
                                 itemListeners      =  null;

    /** Constructors
     */

    public ButtonSelectPanel(Object[] options, Icon[] icons) {
      // Defaults to three columns per row.
      this(options, icons, 3);
    }

    public ButtonSelectPanel(Object[] options, Icon[] icons, int columns) {
      super();
      itemListeners = new ArrayList<ItemListener>();
      this.options = options;
      this.icons = icons;

      // Buttons fill the grid left to right and wrap once gridx reaches the column count. With
      // nine options and three columns, index 3 lands at gridx 0, gridy 1, because gridx hit 3
      // after index 2 and reset.
      setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets = new Insets(2, 2, 2, 2);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;

      for (JToggleButton button : getButtons()) {
        add(button, constraints);
        constraints.gridx++;
        if (constraints.gridx >= columns) {
          constraints.gridx = 0;
          constraints.gridy++;
        }
      }
    }

    /** Control/Display
     */

    private List<SelectButton> getButtons() {
      // A null icon array, an array shorter than the options or a null entry each give a text
      // button labelled by the option's toString. The options array itself must be non-null.
      SelectButton button = null;
      if (buttons == null) {
        buttons = new ArrayList<SelectButton>();
        for (int i = 0; i < options.length; i++) {
          if ((icons == null)
                || (icons.length <= i)
                || (icons[i] == null)) {
            button = new SelectButton(options[i]);
          } else {
            button = new SelectButton(options[i], icons[i]);
          }
          button.setName("BlackButton");
          buttons.add(button);
        }
      }
      return buttons;
    }

    /**
     * Returns the first selected button's item in list order, or null when none is selected, as at
     * startup.
     */
    public Object getSelectedItem() {
      for (SelectButton button : getButtons()) {
        if (button.isSelected()) {
          return button.getItem();
        }
      }
      return null;
    }

    /**
     * Matches each button's item with equals, so an item that matches none, such as NO_ITEM,
     * changes nothing. setSelected fires no event on an already selected button, so
     * itemStateChanged is called directly to deselect the others and notify listeners every time;
     * listeners here must cope with a null event.
     */
    public void setSelectedItem(Object item) {
      for (SelectButton button : getButtons()) {
        if (button.getItem().equals(item)) {
          button.setSelected(true);
          button.itemStateChanged(null);
          return;
        }
      }
    }

    public void addItemListener(ItemListener il) {
      itemListeners.add(il);
    }

    public void removeItemListener(ItemListener il) {
      itemListeners.remove(il);
    }

    /**
     * Enables or disables only the buttons; the panel's own enabled flag is never touched by this
     * method.
     */
    public void setEnabled(boolean enabled) {
      for (SelectButton button : getButtons()) {
        button.setEnabled(enabled);
      }
    }

    /** Inner Class
     */

  	private class SelectButton // Also acts as ItemListener!
  	            extends JToggleButton
  	         implements ItemListener {

      private static final long
                                 serialVersionUID   =  -1;

      /**
       * The option this button stands for; getSelectedItem and setSelectedItem compare against it.
       */
      private Object             item               =  null;

      /**
       * Preferred size adds 8 pixels to each icon dimension. For example, a 32 by 32 icon gives a
       * 40 by 40 button.
       */
      public SelectButton(Object item, Icon icon) {
        super(icon);
        setPreferredSize(new Dimension(icon.getIconWidth() + 8, icon.getIconHeight() + 8));
        this.item = item;
        // Registering itself means every toggle of this button runs its own itemStateChanged
        // before reaching the panel's listeners.
        addItemListener(this);
      }

      public SelectButton(Object item) {
        super(item.toString());
        this.item = item;
        addItemListener(this);
      }

      /**
       * Keeps at most one button selected: becoming selected clears every other button, and each
       * clearing fires a DESELECTED event back through this method to the panel's listeners.
       * Clicking the selected button deselects it, so none is selected afterwards.
       */
      public void itemStateChanged(ItemEvent event) {
        // Deselect other buttons first!
        if (isSelected()) {
          for (SelectButton button : getButtons()) {
            if (button != this) {
              button.setSelected(false);
            }
          }
        }
        // Alert listeners
        for (ItemListener li : itemListeners) {
          // Forwards the event as given, which is null when called from setSelectedItem.
          li.itemStateChanged(event);
        }
      }

      public Object getItem() { return item; }

    }
    
  }

}
