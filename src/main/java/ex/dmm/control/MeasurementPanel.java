package ex.dmm.control;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * DMM measurement display panel.
 */
public class MeasurementPanel extends JPanel {
	public static final long serialVersionUID = -1L;

	/** Measurement panel group name. */
	private static String DISPLAY_GROUP_NAME = "";

	/**
	 * Four line display contents.
	 */
	private static String[] displayLines = {"----", "------", "----", ""};

	/** Main display box. */
	private JTextPane displayBox = null;

	/**
	 * Constructor for MeasurementPanel.
	 * @param sfp reference to the plug-in platform interface
	 */
	public MeasurementPanel (Sfp sfp) {
		setBorder(BorderFactory.createTitledBorder(DISPLAY_GROUP_NAME));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 10;
		c.weighty = 10;
		add(getDisplayBox(),c);
	}

	/**
	 * Sets all elements of the measurement panel controls enabled/disabled.
	 * @param enabled determines if the controls are enabled
	 */
	public void setAllEnabled(boolean enabled) {
		// TODO: set text displays enabled/disabled
	}

	/**
	 * Updates elements of measurement panel depending on current status
	 * and settings.
	 * @param status current measurement status
	 * @param settings current basic settings
	 */
	public void update(DmmCore.Status status, DmmCore.BasicSettings settings) {
		double data = status.data;
		Dmm.VTEXDmmRangeEnum range = status.range;

		// When status reports auto-range, the reading is formatted with the actual range from
		// settings.
		if (range == Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn)
			range = settings.actualRange;

		displayLines[0] = "----";
		String state = "";
		if (status.state != null)
			state = status.state.toString();

		String sRange = "    ";
		if(settings.range == Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn) {
			sRange = "AUTO";
		}
		displayLines[0] = sRange + " " + state.toUpperCase();
		String limit = DmmCore.decodeLimits(status.limit);
		displayLines[3] = limit.toUpperCase();

		DmmCore.DigitsEnumInterface digits;
		// The digit count depends on the hardware revision. If calculate() returns null, the base
		// digit value of that revision is used instead.
		if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
			digits = DmmCore.DigitsEnumB.Digits4_5.calculate(settings.aperture, settings.powerLine, status.option);
			if (digits == null)
				digits = DmmCore.DigitsEnumB.Digits4_5;
		} else {
			digits = DmmCore.DigitsEnumA.Digits3_5.calculate(settings.aperture, settings.powerLine, status.option);
			if (digits == null)
				digits = DmmCore.DigitsEnumA.Digits3_5;
		}
		displayLines[1] = DmmCore.preciseMeasurement(data, range, digits);

		// Only a repaint is needed here, since paintComponent draws straight from displayLines.
		displayBox.repaint();
	}

	/**
	 * Updates elements of measurement panel depending on current temperature value.
	 * @param temperature current temperature
	 */
	public void updateTemperature(double temperature) {
		// NaN clears the temperature line. For example, 23.456 gives "23.5 °C" (width 4, one
		// decimal). No repaint is triggered here, so the change appears on the next repaint.
		if (!Double.isNaN(temperature)) {
			final char deg = 0x00B0;
			String temp = String.format("%1$4.1f", temperature);
			displayLines[2] = temp + " " + deg + 'C';
		} else {
			displayLines[2] = "";
		}
	}

	/**
	 * Returns the display (JTextPane) component.
	 * @see #displayBox
	 * @return a JTextPane with custom paint methods
	 */
	private JTextPane getDisplayBox() {
		if (displayBox == null)
			displayBox = new DisplayPane();
		return displayBox;
	}

	/**
	 * Custom display area element with multi line view.
	 */
	public class DisplayPane extends JTextPane {
		public static final long serialVersionUID = -1L;

		/** Constructor for class DisplayPane. */
		public DisplayPane() {
			super();
			setEditable(false);
			setBackground(Color.BLACK);
			setForeground(Color.WHITE);
			setMargin(new Insets(4,4,4,4));
			setBorder(null);
			setMinimumSize(new Dimension(60, 85));
			setPreferredSize(new Dimension(600, 85));
			setVisible(true);
			setName("DisplayBox");
		}

		/**
		 * Lays out  string elements on the display area (JTextPane).
		 * @param g graphic
		 */
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			float lineGapFactor = 1f; // line gap factor
			float leftMarginFactor = 1f; // left margin factor
			float rightMarginFactor = 1f; // right margin factor
			int lineGap = 1; // line gap
			int marginOffset = 1;
			Font font1 = new Font("Courier New", Font.PLAIN, 15); // shared font
			g.setFont(font1);

			FontMetrics fontMetrics = g.getFontMetrics();

			// ypos is a text baseline. Line 0 sits at the 15-pt ascent plus 5 px, and each later
			// line moves down by its font's ascent plus lineGap (1).
			int ypos = fontMetrics.getAscent();

			lineGap = Math.max((int)(lineGapFactor * lineGap), 1);

			ypos += 5; // padding from top
			int leftOffset = 20;

			// With all factors at 1, this gives 1*1 + 20 = 21 px for both margins.
			int leftMargin = (int)(leftMarginFactor * marginOffset) + leftOffset;
			leftMargin = Math.max(leftMargin, 3);
			int rightMargin = (int)(rightMarginFactor * marginOffset) + leftOffset;
			rightMargin = Math.max(rightMargin, 3);

			int rightOffsetLeft = getWidth() - leftOffset;
			int rightOffsetRight = getWidth() - rightMargin;

			g.setColor(new Color(0x97CD75));
			drawLine(g, displayLines[0], leftMargin, ypos, rightOffsetLeft, rightOffsetLeft, fontMetrics, 0);

			Font font2 = new Font("Courier New", Font.PLAIN, 50);
			g.setFont(font2);
			FontMetrics fontMetrics2 = g.getFontMetrics();
			int ascent = fontMetrics2.getAscent();
			rightOffsetLeft = getWidth() - leftOffset;
			rightOffsetRight = getWidth() - rightMargin;
			ypos += ascent + lineGap;
			// The main reading is centred between leftOffset and the right edge.
			drawLine(g, displayLines[1], leftOffset, ypos, rightOffsetLeft, rightOffsetRight, fontMetrics2, 1);

			g.setFont(font1);
			ascent = fontMetrics.getAscent();
			rightOffsetLeft = getWidth() - leftOffset;
			rightOffsetRight = getWidth() - rightMargin;
			ypos += ascent + lineGap;
			drawLine(g, displayLines[2], leftOffset, ypos,  rightOffsetLeft, rightOffsetLeft, fontMetrics, 0);

			// The limits text shares line 2's baseline but is right-aligned, so it sits on the
			// same row as the temperature.
			drawLine(g, displayLines[3], leftOffset, ypos,  rightOffsetLeft, rightOffsetLeft, fontMetrics, 2);
		}

		/**
		 * Draws a single string line into the text field.
		 * @param g graphic
		 * @param s string to be drawn
		 * @param leftOffset offset from left
		 * @param ypos y position of the string
		 * @param alignment describes text alignment
		 **/
		protected void drawLine(Graphics g, String s, int leftOffset, int ypos, int rightOffsetLeft, int rightOffsetRight, FontMetrics fm, int alignment) {
			// A line whose baseline falls within 3 px of the bottom is skipped rather than
			// clipped.
			if(ypos > getHeight() - 3) {
				return ;
			}
			switch (alignment) {
			case 0:
				g.drawString(s, leftOffset, ypos);
				break;
			case 1:
				// Centres the string: (right + left - width) / 2.
				g.drawString(s, (rightOffsetLeft + leftOffset - fm.stringWidth(s))/2, ypos);
				break;
	        case 2:{
	        	g.drawString(s, rightOffsetLeft - fm.stringWidth(s), ypos);
	        	break;
	        }
	        case 3: {
		        // This pads the string with 'a' until it reaches the right bound. paintComponent
		        // never uses alignment 3.
		        while (leftOffset + fm.stringWidth(s) < rightOffsetLeft)
		        	s += 'a';
		        g.drawString(s, leftOffset, ypos);
		        break;
	        }
			}
		}
	}
}
