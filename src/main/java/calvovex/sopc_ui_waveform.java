/*
 * Renders lists of comma-separated tokens as stacked digital timing diagrams inside a Swing panel.
 * The outer component fills the panel from its visible child items when it is initialized, and
 * rebuilds it on each event, copying the enabled and extra-spacing settings across. Each row is
 * parsed twice by drawWaveform: first with a null Graphics to measure its width and find its
 * markers, then with a real Graphics to paint it. Every draw helper returns the same horizontal
 * advance in both passes. Marker positions, window width, text position, the dots counter and the
 * current colour live in panel fields, so a token can change how later tokens and later rows are
 * drawn.
 */
package calvovex;

import com.torrazo.utilities.AltString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class sopc_ui_waveform extends sopc_ui {
/*
 * Draw various patterns of:
 *    HH - High
 *    LL - Low
 *    HL - High->Low transition
 *    LH - Low->High transition
 *    CH - Clock Low->High transition
 *    TD - Tristate->Double transition
 *    
 *    BB - Blank space
 *  
 *    R<n> - Repeat the following for n times
 *    END
 *    n<Action> - Repeat action n times
 *    
 *  Colors:
 *    black
 *    red
 *    green
 *    blue
 */    

	private static class WaveformPanel extends JPanel {
		/**
		 * Raw token strings, one per row, in the order the child items were added. An empty string
		 * produces no row and no padding.
		 */
		private ArrayList waveforms;
		private int yPadding;
		private int yHeight;
		/**
		 * Width in pixels of one cell; most elements advance by exactly this much. xLeft and
		 * xRight split it for slanted transitions.
		 */
		private int xWidth;
		private int xLeft;
		private int xRight;
		/**
		 * Vertical midpoint offset of a row, used by tristate lines and by the centre of the
		 * crossing.
		 */
		private int yHalf;
		/**
		 * Absolute text position set by X and Y tokens and used by SC text. It is not reset
		 * between rows.
		 */
		private int xStringPos;
		private int yStringPos;
		private Font theFont;
		private boolean isEnabled;
		private int extraSpace;
		/**
		 * Countdown for an OO<n> token. A value of -1 or 0 means no dots are pending.
		 */
		private int elementsUntilDots;
		private Dimension minimumSize;
		/**
		 * Start of the stretched span. drawWaveforms resets it to 1000000 before each row, so
		 * scaling stays off unless an MkL token is found.
		 */
		private double waveformMarkLeft;
		private double waveformMarkRight;
		/**
		 * Right edge in pixels that the span from MkL is stretched to. paint sets it from the
		 * visible or total width.
		 */
		private double waveformWindowRight;

		public WaveformPanel(int minWidth, int minHeight) {
			super();
			yPadding = 5;
			yHeight = 16;
			xWidth = 10;
			xLeft = 5;
			xRight = 5;
			yHalf = 8;
			xStringPos = 0;
			yStringPos = 0;
			extraSpace = 0;
			elementsUntilDots = -1;
			waveformMarkLeft = 0;
			waveformMarkRight = 0;
			waveformWindowRight = 0;
			minimumSize = new Dimension(minWidth, minHeight);
			waveforms = new ArrayList();
			theFont = sopc_ui.m_font_mono_plain;
		}
		
		public Dimension getPreferredSize() {
			// Measures every row without painting. The width is then replaced by the configured
			// minimum, so only the height grows with the content.
			Dimension size = drawWaveforms(null);
			size.setSize(minimumSize.getWidth(), Math.max(size.getHeight(), minimumSize.getHeight()));
			return(size);
		}
		
		public void set_enabled(boolean enabled) {
			isEnabled = enabled;
		}
		
		private void setXWidth(int value) {
			xWidth = value;
			// Integer split of a cell, for example a width of 10 gives xLeft 3 and xRight 7.
			// Slanted edges run between these two points.
			xLeft = (int)((float)xWidth/3.0);
			xRight = xWidth - xLeft;
		}
		
		private void setYHeight(int value) {
			yHeight = value;
			yHalf = (int)((float)yHeight/2.0);
		}
		
		private void setYPadding(int value) {
			yPadding = value;
		}
		
		private void addWaveform(String string) {
			waveforms.add(string);
			invalidate();
		}
		
		public void removeAll() {
			waveforms.clear();
		}
		
		/**
		 * Measures before drawing so the stretch target is min(visible width, total width). The
		 * measuring call also resets the marks that the drawing pass relies on.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			g.setFont(theFont);
			Dimension totalSize = drawWaveforms(null);
			Dimension visibleSize = getSize();
			if (totalSize.width > visibleSize.width) {
				waveformWindowRight = visibleSize.width;
			} else {
				waveformWindowRight = totalSize.width;
			}
			
			drawWaveforms(g);
		}

		public void setFont(Font font) {
			theFont = font;
		}
		
		private Dimension drawWaveforms(Graphics g) {
			int xSize;
			int yPos = 0;
			int xMax = 0;
			for (Iterator i = waveforms.iterator(); i.hasNext();) {
				String waveformToDraw = (String)(i.next());
				// An empty row is skipped entirely, so it adds neither padding nor height.
				if ("".equals(waveformToDraw)) {
					continue;
				}

				int xPos = 0;
				yPos += yPadding;

				// The measuring pass leaves waveformMarkLeft at the MkL position and
				// waveformMarkRight at the row's full width. The drawing pass then stretches
				// everything between those two points into the window. If an MkR token is reached
				// during drawing, it moves the right mark for the elements that follow it.
				waveformMarkLeft = 1000000;
				waveformMarkRight = drawWaveform(null, xPos, yPos, waveformToDraw);
				xSize = g == null ? (int)waveformMarkRight : drawWaveform(g, xPos, yPos, waveformToDraw);
				
				// Each row advances by padding plus height. With padding 8 and height 16, two rows
				// give 8+16+8+16+8 = 56 pixels.
				yPos += yHeight;

				if (xSize > xMax) {
					xMax = xSize;
				}
			}
			yPos += yPadding;
			return(new Dimension(xMax, yPos));
		}
	  
		private int drawWaveform(Graphics g, int xPos, int yPos, String waveformList) {
			Color origColor = Color.black;
			if (g != null) {
				origColor = g.getColor(); 
				// A disabled panel starts every row in gray. Colour tokens still apply, but
				// setColor maps them to gray shades as well.
				if (!isEnabled) {
					g.setColor(Color.gray);
				}
			}

			String[] waveforms = waveformList.split(",");
			// Only one set of repeat state exists: the index of the R token, the index of its END
			// (or the token count if END is absent), and the remaining count.
			int repeatStart = -1;
			int repeatEnd = -1;
			int repeatCount = 0;

			for (int i = 0; i < waveforms.length; i++)	{	
				String waveform = waveforms[i];
				
				if ("".equals(waveform)) {
					continue;
				}
				
				// Reaching END uses up one pass. Setting i to the R token index, followed by the
				// loop increment, resumes at the first body token. For R2,HH,LH,END,LL this draws
				// HH LH HH LH LL. Without an END, repeatEnd never matches, so the body runs once.
				if (i == repeatEnd) {
					repeatCount--;
					if (repeatCount > 0) {
						i = repeatStart;
					}
					continue;
				} else if (waveform.matches("R[0-9]*")) {
					repeatCount = AltString.stringToInt(waveform.replaceAll("^R", ""));
					repeatStart = i;
					repeatEnd = i + 1;
					while (repeatEnd < waveforms.length && !(waveforms[repeatEnd].equals("END"))) {
						repeatEnd++;
					}
					// A zero count goes on with the token after END.
					if (repeatCount == 0) {
						i = repeatEnd;
					}
					continue;
				}
		
				int repeat = 1;
				// A bare number multiplies the next token. For example, 4,HH draws four high
				// cells. When the number is the last token, it is itself passed to drawElement,
				// which matches no drawing case.
				if (waveform.matches("[0-9]*")) {
					repeat = AltString.stringToInt(waveform);
					if (i < (waveforms.length - 1)) {
						i++;
					}
					waveform = waveforms[i];
				}
				for (int j = 0; j < repeat; j++) {
					xPos += drawElement(waveform, xPos, yPos, g);
				}
			}
			if (g != null) {
				g.setColor(origColor);
			}			
			return xPos;
		}

		/**
		 * Returns the pixel advance for one token. Zero-width tokens such as marks, colours, SS
		 * text and X/Y still receive extraSpace. The test order matters: CH and CL are checked
		 * before the generic C colour prefix, and SC before SS.
		 */
		private int drawElement(String waveform, int xPos, int yPos, Graphics g) {

			int xSize = 0;
			
			if (waveform.equals("MkL")) {
				waveformMarkLeft = xPos;
			} else if (waveform.equals("MkR")) {
				waveformMarkRight = xPos;
			} else if (waveform.equals("HH")) {
				xSize += drawHigh(xPos, yPos, g);
			} else if (waveform.equals("LL")) {
				xSize += drawLow(xPos, yPos, g);
			} else if (waveform.equals("HL")) {
				xSize += drawHighToLow(xPos, yPos, g);
			} else if (waveform.equals("LH")) {
				xSize += drawLowToHigh(xPos, yPos, g);
			} else if (waveform.equals("CH")) {
				xSize += drawClockLowToHigh(xPos, yPos, g);
			} else if (waveform.equals("CL")) {
				xSize += drawClockHighToLow(xPos, yPos, g);
			} else if (waveform.equals("TD")) {
				xSize += drawTristateToDouble(xPos, yPos, g);
			} else if (waveform.equals("DT")) {
				xSize += drawDoubleToTristate(xPos, yPos, g);
			} else if (waveform.equals("DD")) {
				xSize += drawDouble(xPos, yPos, g, false);
			} else if (waveform.equals("DDF")) {
				xSize += drawDouble(xPos, yPos, g, true);
			} else if (waveform.equals("DX")) {
				xSize += drawDoubleCrossed(xPos, yPos, g, false, false);
			} else if (waveform.equals("DXF")) {
				xSize += drawDoubleCrossed(xPos, yPos, g, true, true);
			} else if (waveform.equals("DXFR")) {
				xSize += drawDoubleCrossed(xPos, yPos, g, false, true);
			} else if (waveform.equals("DXFL")) {
				xSize += drawDoubleCrossed(xPos, yPos, g, true, false);
			} else if (waveform.equals("DL")) {
				xSize += drawDoubleToLow(xPos, yPos, g, false);
			} else if (waveform.equals("DLF")) {
				xSize += drawDoubleToLow(xPos, yPos, g, true);
			} else if (waveform.equals("DH")) {
				xSize += drawDoubleToHigh(xPos, yPos, g, false);
			} else if (waveform.equals("DHF")) {
				xSize += drawDoubleToHigh(xPos, yPos, g, true);
			} else if (waveform.equals("LD")) {
				xSize += drawLowToDouble(xPos, yPos, g, false);
			} else if (waveform.equals("LDF")) {
				xSize += drawLowToDouble(xPos, yPos, g, true);
			} else if (waveform.equals("HD")) {
				xSize += drawHighToDouble(xPos, yPos, g, false);
			} else if (waveform.equals("HDF")) {
				xSize += drawHighToDouble(xPos, yPos, g, true);
			} else if (waveform.equals("TT")) {
				xSize += drawTristate(xPos, yPos, g);
			} else if (waveform.equals("VV")) {
				xSize += drawVertical(xPos, yPos, g);
			} else if (waveform.equals("TO")) {
				xSize += drawTime(xPos, yPos, g);
			} else if (waveform.startsWith("C")) {
				// Any token starting with C that was not matched above is a colour name, for
				// example Cred.
				xSize += setColor(waveform.replaceFirst("C", ""), g);
			} else if (waveform.startsWith("SC") && waveform.length() > 2) {
				// SC text is drawn at the position set by the X/Y tokens rather than the current
				// cell, but it still advances by one cell width.
				xSize += drawString(waveform.replaceFirst("SC", ""), g);
			} else if (waveform.startsWith("SS") && waveform.length() > 3) {
  			xSize += drawString(waveform, xPos, yPos, g);
  		} else if (waveform.startsWith("OO")) {
        int number = AltString.stringToInt(waveform.replaceFirst("OO", ""));
        // OO with a positive number arms the countdown and takes no width. OO with zero or no
        // number draws the dots immediately.
        if (number > 0) {
          elementsUntilDots = number;
          xSize = 0;
        } else {
  			  xSize += drawDotDotDot(xPos, yPos, g);
        }
			} else if (waveform.startsWith("X")) {
			  setX(waveform.replaceFirst("X", ""));
	  	} else if (waveform.startsWith("Y")) {
			  setY(waveform.replaceFirst("Y", ""));				
			} else if (waveform.startsWith("BB")) {
				xSize += xWidth;
			}
      
      xSize += extraSpace;
      // Only tokens with a non-zero advance count down. When the counter is at 1, dots are drawn
      // just after this element and two extra cells are added. With OO3 and no extraSpace, the
      // dots follow the third element that has width.
      if (xSize > 0 && elementsUntilDots > 0) {
        if (elementsUntilDots == 1) {
          drawDotDotDot(xPos + xSize, yPos, g);
          xSize += 2 * xWidth;
        }
        elementsUntilDots--;
      }
      
			return xSize;
		}
		
		private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
			g.drawLine(scaleHorizontallyBetweenMarks(x1), y1, scaleHorizontallyBetweenMarks(x2), y2);
		}

		/**
		 * These wrappers send every x coordinate through the mark scaling. The helpers below can
		 * therefore draw in unscaled cell coordinates.
		 */
		private void fillOval(Graphics g, int x, int y, int width, int height) {
			g.fillOval(scaleHorizontallyBetweenMarks(x), y, scaleHorizontallyBetweenMarks(width), height);
		}
		
		private void drawOval(Graphics g, int x, int y, int width, int height) {
			g.drawOval(scaleHorizontallyBetweenMarks(x), y, scaleHorizontallyBetweenMarks(width), height);
		}

		private void drawString(Graphics g, String string, int x, int y) {
			g.drawString(string, scaleHorizontallyBetweenMarks(x), y);
		}

		/**
		 * Both edges are scaled and the width is rebuilt from their difference, so a filled cell
		 * stays joined to the scaled cells beside it.
		 */
		private void fillRect(Graphics g, int x, int y, int width, int height) {
			int xright = x + width;
			
			int left = scaleHorizontallyBetweenMarks(x);
			g.fillRect(left, y, scaleHorizontallyBetweenMarks(xright) - left, height);
		  
		}

		private void fillPolygon(Graphics g, Polygon polygon)	{
			Polygon scaledPolygon = new Polygon();
			
			for (int i = 0; i < polygon.npoints; i++) {
				int x = polygon.xpoints[i];
				int y = polygon.ypoints[i];
				
				scaledPolygon.addPoint(scaleHorizontallyBetweenMarks(x), y);
			}
			g.fillPolygon(scaledPolygon);
		}

		// Scale horizontally between MkL (on left) and MkR (on right)
		private int scaleHorizontallyBetweenMarks(int xPoint) {
			// Only points strictly between the marks move. Example: with marks 20 and 220 and a
			// window edge of 120, x=120 maps to (100*100)/200 + 20 = 70. Points outside the marks
			// keep their value.
			if (xPoint > waveformMarkLeft && xPoint < waveformMarkRight) {
			// Scaled = ( ( (xPoint - waveformMarkLeft) * (waveformWindowRight - waveformMarkLeft) ) / (waveformMarkRight - waveformMarkLeft) ) + waveformMarkLeft
				xPoint = (int)((int)((int)(((int)(xPoint - waveformMarkLeft)) * (waveformWindowRight - waveformMarkLeft)) / (waveformMarkRight - waveformMarkLeft)) + waveformMarkLeft);
			}
			return xPoint;
		}
		
//--------------  start of draw functions
		
		private int drawDotDotDot(int xPos, int yPos, Graphics g) {
			if (g != null)  {
				// Three dots are placed half a cell apart on the row's midline. With a cell width
				// of 10 and height 16 they sit at +5, +10 and +15, each 1 by 2 pixels. The advance
				// of two cells is returned even when measuring.
				int xPart3 = (int)((float)xWidth/2.0);
				int yPart3 = (int)((float)yHeight/2.0);
				int xDot = (int)((float)xWidth/8.0);
				int yDot = (int)((float)yHeight/8.0);
				fillOval(g, xPos + xPart3, yPos + yPart3, xDot, yDot);
				fillOval(g, xPos + xPart3 + xPart3, yPos + yPart3, xDot, yDot);
				fillOval(g, xPos + xPart3 + xPart3 + xPart3, yPos + yPart3, xDot,yDot);
			}
			return(2 * xWidth);
		}
		
		private void setX(String stringX) {
			xStringPos = AltString.stringToInt(stringX);
		}
		
		private void setY(String stringY) {
			yStringPos = AltString.stringToInt(stringY);
		}
		
		private int drawString(String text, Graphics g) {
			if (g != null) {
				drawString(g, text, xStringPos, yStringPos);
			}
			return(xWidth);
		}
		
		private int drawString(String text, int xPos, int yPos, Graphics g) {
			if (g != null) {
				// SSH puts the baseline at the row top, SSM 4 pixels above the bottom, and SSL at
				// the bottom. Only the first of these prefixes is removed before drawing.
				int yBaseline = yPos;
				if (text.startsWith("SSM")) {
					yBaseline += yHeight - 4;
				} else if (text.startsWith("SSL")) {
					yBaseline += yHeight;
				}
				text = text.replaceFirst("SS[HML]", "");
				drawString(g, text, xPos, yBaseline);
			}
			// Returns no width, so following elements overlap the text.
			return(0);
		}
		
		private int setColor(String colorName, Graphics g) {
		 if (g != null) {
			 // When disabled, gray becomes light gray and every other name becomes gray, keeping
			 // the two distinguishable. Unknown names leave the colour unchanged.
			 if (!isEnabled) {
				 g.setColor(colorName.equals("gray") ? Color.lightGray : Color.gray);
			 } else if (colorName.equalsIgnoreCase("black")) {
				 g.setColor(Color.black);
			 } else if (colorName.equalsIgnoreCase("red")) {
				 g.setColor(Color.red);
			 } else if (colorName.equalsIgnoreCase("green")) {
				 g.setColor(Color.green);
			 } else if (colorName.equalsIgnoreCase("blue")) {
				 g.setColor(Color.blue);
			 } else if (colorName.equalsIgnoreCase("yellow")) {
			   g.setColor(Color.yellow);
			 } else if (colorName.equalsIgnoreCase("gray")) {
				 g.setColor(Color.gray);
			 }
		 }
		 return(0);
		}

		private int drawVertical(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 // Zero width, so the vertical line shares its x position with the next element's
			 // start.
			 drawLine(g, xPos, yPos + yHeight, xPos, yPos);
		 }
		 return(0);
		}
		  
		private int drawLow(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 drawLine(g, xPos, yPos + yHeight, xPos + xWidth, yPos + yHeight);
		 }
		 return(xWidth);
		}
         
		private int drawHigh(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 drawLine(g, xPos, yPos, xPos + xWidth, yPos);
		 }
		 return(xWidth);
		}
		
		private int drawHighToLow(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 // The fall takes the first third of the cell (xLeft). The low rail then runs to the
			 // cell's end.
			 drawLine(g, xPos, yPos, xPos + xLeft, yPos + yHeight);
			 drawLine(g, xPos + xLeft, yPos + yHeight, xPos + xWidth, yPos + yHeight);
		 }
		 return(xWidth);
		}
		
		private int drawLowToHigh(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 // Mirrors the falling edge: low until xRight, then a rise over the last part of the
			 // cell.
			 drawLine(g, xPos, yPos + yHeight, xPos + xRight, yPos + yHeight);
			 drawLine(g, xPos + xRight, yPos + yHeight, xPos + xWidth, yPos);
		 }
		 return(xWidth);
		}

		private int drawClockHighToLow(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 drawLine(g, xPos, yPos, xPos + xWidth, yPos);
			 // A clock edge is vertical at the right end of the cell instead of slanted.
			 drawLine(g, xPos + xWidth, yPos, xPos + xWidth, yPos + yHeight);
		 }
		 return(xWidth);
		}
		  
		private int drawClockLowToHigh(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 drawLine(g, xPos, yPos + yHeight, xPos + xWidth, yPos + yHeight);
			 drawLine(g, xPos + xWidth, yPos + yHeight, xPos + xWidth, yPos);
		 }
		 return(xWidth);
		}

		private int drawTristateToDouble(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 // The two rails fan out from the midline over the first xLeft pixels, then continue
			 // as a double line.
			 drawLine(g, xPos, yPos + yHalf, xPos + xLeft, yPos + yHeight);
			 drawLine(g, xPos, yPos + yHalf, xPos + xLeft, yPos);
			 drawLine(g, xPos + xLeft, yPos + yHeight, xPos + xWidth, yPos + yHeight);
			 drawLine(g, xPos + xLeft, yPos, xPos + xWidth, yPos);
		 }
		 return(xWidth);
		}
		
		private int drawDoubleToTristate(int xPos, int yPos, Graphics g) {
		 if (g != null) {
			 // The two rails run until xRight, then converge on the midline at the cell's end.
			 drawLine(g, xPos, yPos + yHeight, xPos + xRight, yPos + yHeight);
			 drawLine(g, xPos, yPos, xPos + xRight, yPos);
			 drawLine(g, xPos + xRight, yPos + yHeight, xPos + xWidth, yPos + yHalf);
			 drawLine(g, xPos + xRight, yPos, xPos + xWidth, yPos + yHalf);
		 }
		 return(xWidth);
		}
		
		private int drawDouble(int xPos, int yPos, Graphics g, boolean fill) {
		 if (g != null) {
			 if (fill) {
				 Color prevColor = g.getColor();
				 g.setColor(Color.lightGray);
				 // The gray fill is drawn first and one pixel wider than the cell, so the rails
				 // drawn afterwards stay on top and the fill meets the next cell.
				 fillRect(g, xPos, yPos, xWidth+1, yHeight);
				 g.setColor(prevColor);
			 }
			 drawLine(g, xPos, yPos + yHeight, xPos + xWidth, yPos + yHeight);
			 drawLine(g, xPos, yPos, xPos + xWidth, yPos);
		 }
		 return(xWidth);
		}

		/**
		 * The two rails swap over between xLeft and xRight, crossing at (xLeft+xRight)/2, which is
		 * 5 for a cell width of 10. Each flag fills the wedge on its side of the crossing.
		 */
		private int drawDoubleCrossed(int xPos, int yPos, Graphics g, boolean fillLeft, boolean fillRight) {
			if (g != null) {
				if (fillLeft) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					region.addPoint(xPos, yPos);
					region.addPoint(xPos+xLeft,yPos);
					region.addPoint(xPos+((xLeft+xRight)/2),yPos+yHalf);
					region.addPoint(xPos+xLeft,yPos+yHeight);
					region.addPoint(xPos,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
				if (fillRight) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					// The right wedge extends to xWidth+1, reaching one pixel into the next cell
					// like the other fills.
					region.addPoint(xPos+xWidth+1,yPos);
					region.addPoint(xPos+xRight,yPos);
					region.addPoint(xPos+((xLeft+xRight)/2),yPos+yHalf);
					region.addPoint(xPos+xRight,yPos+yHeight);
					region.addPoint(xPos+xWidth+1,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
				drawLine(g, xPos, yPos, xPos + xLeft, yPos);
				drawLine(g, xPos, yPos + yHeight, xPos + xLeft, yPos + yHeight);
				drawLine(g, xPos + xLeft, yPos + yHeight, xPos + xRight, yPos);
				drawLine(g, xPos + xLeft, yPos, xPos + xRight, yPos + yHeight);
				drawLine(g, xPos + xRight, yPos, xPos + xWidth, yPos);
				drawLine(g, xPos + xRight, yPos + yHeight, xPos + xWidth, yPos + yHeight);
			}
			return (xWidth);
		}
		
		private int drawDoubleToLow (int xPos, int yPos, Graphics g, boolean fill) {
			if (g != null) {
				if (fill) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					// The shaded area is bounded by the top rail until xLeft and the slant down to
					// xRight on the bottom rail.
					region.addPoint(xPos,yPos);
					region.addPoint(xPos+xLeft,yPos);
					region.addPoint(xPos+xRight,yPos + yHeight);
					region.addPoint(xPos,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
				drawLine(g, xPos, yPos + yHeight, xPos + xWidth, yPos + yHeight);
				drawLine(g, xPos, yPos, xPos + xLeft, yPos);
				drawLine(g, xPos + xLeft,yPos, xPos + xRight, yPos + yHeight);
			}
			return(xWidth);
		}
		
		private int drawDoubleToHigh (int xPos, int yPos, Graphics g, boolean fill) {
			if (g != null) {
				if (fill) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					region.addPoint(xPos,yPos);
					// Note the swapped points here: the top edge runs to xRight and the bottom
					// edge to xLeft, matching a rising slant from xLeft to xRight.
					region.addPoint(xPos+xRight,yPos);
					region.addPoint(xPos+xLeft,yPos + yHeight);
					region.addPoint(xPos,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
				drawLine(g, xPos, yPos, xPos + xWidth, yPos);
				drawLine(g, xPos, yPos + yHeight, xPos + xLeft, yPos + yHeight);
				drawLine(g, xPos + xLeft,yPos + yHeight, xPos + xRight, yPos);
			}
			return(xWidth);
		}
		
		private int drawLowToDouble (int xPos, int yPos, Graphics g,boolean fill) {
			if (g != null) {
				if (fill) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					// The shading sits to the right of the slant because the double section begins
					// after the transition.
					region.addPoint(xPos+xWidth+1,yPos);
					region.addPoint(xPos+xRight,yPos);
					region.addPoint(xPos+xLeft,yPos + yHeight);
					region.addPoint(xPos+xWidth+1,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
				drawLine(g, xPos, yPos + yHeight, xPos + xWidth, yPos + yHeight);
				drawLine(g, xPos + xRight, yPos, xPos + xWidth, yPos);
				drawLine(g, xPos + xLeft,yPos + yHeight, xPos + xRight, yPos);
			}
			return(xWidth);
		}
		
		private int drawHighToDouble (int xPos, int yPos, Graphics g, boolean fill) {
			if (g != null) {
				if (fill) {
					Color prevColor = g.getColor();
					g.setColor(Color.lightGray);
					Polygon region = new Polygon();
					// Same shape as the low case, mirrored vertically. The slant runs from the top
					// at xLeft to the bottom at xRight.
					region.addPoint(xPos+xWidth+1,yPos);
					region.addPoint(xPos+xLeft,yPos);
					region.addPoint(xPos+xRight,yPos + yHeight);
					region.addPoint(xPos+xWidth+1,yPos+yHeight);
					fillPolygon(g,region);
					g.setColor(prevColor);
				}
        
				drawLine(g, xPos, yPos, xPos + xWidth, yPos);
				drawLine(g, xPos + xRight, yPos + yHeight, xPos + xWidth, yPos + yHeight);
				drawLine(g, xPos + xLeft,yPos, xPos + xRight, yPos + yHeight);
			}
			return(xWidth);
		}
		
		private int drawTristate(int xPos, int yPos, Graphics g) {
			if (g != null) {
				drawLine(g, xPos, yPos + yHalf, xPos + xWidth, yPos + yHalf);
			}
			return(xWidth);
		}

		private int drawTime(int xPos, int yPos, Graphics g)	{
			if (g != null) {
				// Three hollow ovals at one, two and three fifths of the cell, each sized one
				// fifth of the cell width by one fifth of the row height, starting at the midline.
				int xPart5 = (int)((float)xWidth/5.0);
				int xDot = (int)(0.2F * xWidth);
				int yDot = (int)(0.2F * yHeight);
				drawOval(g, xPos + xPart5, yPos + yHalf, xDot, yDot);
				drawOval(g, xPos + (2 * xPart5), yPos + yHalf,xDot,yDot);
				drawOval(g, xPos + (3 * xPart5), yPos + yHalf,xDot,yDot);
			}
			return(xWidth);
		}
	}

	private WaveformPanel m_wave;
	
	public void initialize() {
		super.initialize();

		// Size and cell geometry come from assignments, with the defaults shown. A child item is
		// shown unless its visible data is exactly "0".
		m_wave = new WaveformPanel (get_assignment_int("width", 50), get_assignment_int("height", 50));
		m_wave.setXWidth(get_assignment_int("xphase", 10));
		m_wave.setYHeight(get_assignment_int("yphase", 16));
		m_wave.setYPadding(8);
		for (int i = 0; i < get_child_count(); i++) {
			sopc_node child = get_child_node(i);
			if (child instanceof sopc_item && ! "0".equals(child.get_data("visible"))) {
				 m_wave.addWaveform(((sopc_item)child).get_value());
			}
		}
		set_component(m_wave);
	}

	/**
	 *  This component does not need a glue
	*/
	protected boolean need_glue() {
		return(false);
	}
	
	/**
	 *  Rebuild the waveforms from the child items and repaint
	 */
	public void process_event(sopc_event the_event) {
		m_wave.removeAll();
		boolean enabled = get_assignment_bool("enabled", true);
		m_wave.set_enabled(enabled);
		boolean extraSpace = get_assignment_bool("extra_space", false);
		// The extra_space setting adds 5 pixels after every token, including tokens that otherwise
		// take no width.
		m_wave.extraSpace = extraSpace ? 5 : 0;
		for (int i = 0; i < get_child_count(); i++) {
			sopc_node child = get_child_node(i);
			if (child instanceof sopc_item && ! "0".equals(child.get_data("visible"))) {
				 m_wave.addWaveform(((sopc_item)child).get_value());
			}
		}
		// Only the visible area is repainted. The parent handler runs after the rows have been
		// rebuilt.
		m_wave.repaint(m_wave.getVisibleRect());
		super.process_event(the_event);
	}
}
