/*
 * Paints the controller's shortcut list as 25-pixel rows and moves a selection through it with the
 * keys. An optional pending teaser sits in a 50-pixel band above the first row, and selectedIndex
 * -1 stands for that teaser. updateLayout must run after the data changes: it sets the row metrics
 * and resets the selection. keyPressed then moves selectedIndex, scrollIndex and scrollY, and
 * paint reads those values. Mode 1 lays a word-wrapped message box over the list, and mode 2 marks
 * the selected row with a cancel image.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShortcutCanvas extends Canvas {
	
	// keys entered so far for the cheat sequence
	private StringBuffer keyBuffer = new StringBuffer();

	/**
	 * These three are static, so every canvas shares the values that the last updateLayout call
	 * computed.
	 */
	private static int itemCount;
	private static int scrollThumb;
	/**
	 * The height of the partial row at the bottom plus 2. Scrolling subtracts it so the last row
	 * lines up with the bottom edge.
	 */
	private static int leftover = 0;

	// currently selected index
	public int selectedIndex;
	/**
	 * Index of the first row in view. scrollY is derived from it as base minus scrollIndex times
	 * 25.
	 */
	private int scrollIndex;
	// number of rows that fit on the screen
	private int visibleRows;

	private boolean exactFit;
	/**
	 * Added to every row's y position. It is 50 while a teaser band is shown, 0 without one, and
	 * lower once the list has scrolled.
	 */
	private int scrollY = 0;

	/** Small font */
	private Font smallFont;

	/** Base font */
	private Font baseFont;

	/**
	 * Stays null if loading fails; paint checks fadeImage before drawing it.
	 */
	private Image fadeImage;
	private Image cancelImage;

	// modes
	public int mode = 0; // 1 = message box shown, 2 = cancel marks shown

	/**
	 * What OK on the message box does: 0 = select the focused item, 1 = enter delete mode.
	 * Stored by showMessage; it is not read anywhere in this class.
	 */
	public int messageType = 0; 

	// the controller
	private Controller controller;

	
	public ShortcutCanvas(Controller controller) {
		this.controller = controller;
		this.loadImages();
	}
	
	/**
	 * The null checks mean each image is loaded only once. A failed load is logged, and the field
	 * is left null.
	 */
	private void loadImages() {
		this.setFullScreenMode(false);

		this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		if (this.fadeImage == null) {
			try {
				this.fadeImage = Image.createImage("/fade.png");

			} catch (IOException ioException) {
				ErrorLog.log(ioException);
			}
		}
		
		if (this.cancelImage == null) {
			try {
				this.cancelImage = Image.createImage("/cancel.png");

			} catch (Exception ioException) {
				ErrorLog.log(ioException);
			}
		}

	}
	
	/**
	 * Painting order matters: background, teaser, rows, scrollbar, then the message overlay, so
	 * the box covers everything beneath it.
	 */
	public final void paint(Graphics g) {

		g.setFont(this.smallFont);
		// paint the bg back
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		Message msg = controller.data;
		// paint highlight box if needed

		if (msg.pendingTeaser != null) {
			// The teaser is drawn at scrollY - 50, so with scrollY at 50 it sits at the top of the
			// screen. Its altImage serves as the highlight when it is selected.
			if (this.selectedIndex == -1
			        && msg.pendingTeaser.body.altImage != null) 			
				g
				        .drawImage(msg.pendingTeaser.body.altImage, 0,
				                this.scrollY - 50, Graphics.TOP | Graphics.LEFT);

			else if (msg.pendingTeaser.body.image != null) {
				g.drawImage(msg.pendingTeaser.body.image,
				        0, this.scrollY - 50, Graphics.TOP | Graphics.LEFT);
			}

			// Teaser text is drawn only when the teaser's position is 1 or 2.
			if (msg.pendingTeaser.body.position == 1
			        || msg.pendingTeaser.body.position == 2) {
				int textYOffset;
				int lineOffset;
				MediaItem entry;
				if ((entry = msg.pendingTeaser.body).text != null) {

					g.setColor(entry.textColor);
					g.setFont(baseFont);
					textYOffset = 3;

					switch (entry.textAlign) {
					case 1: // left aligned

						g.drawString(entry.text, 5, textYOffset + this.scrollY - 50,
						        Graphics.TOP | Graphics.LEFT);

						break;
					case 0: // right aligned
						// Right-aligned text stays clear of the scrollbar. With width 240 and a
						// scrollbar showing, x is 240 - 5 - 5 = 230.
						g.drawString(entry.text,
						        (this.getWidth() - (itemCount >
                                visibleRows ? 5 : 0)) - 5,
						        textYOffset + this.scrollY - 50,
						        Graphics.TOP | Graphics.RIGHT);
						break;

					}
				}
				if (entry.bodyText != null) {
					g.setColor(entry.bodyColor);
					g.setFont(this.smallFont);
					lineOffset = 24;

					switch (entry.textAlign) {
					case 1: // left aligned

						g.drawString(entry.bodyText, 5, lineOffset + this.scrollY - 50,
						        Graphics.TOP | Graphics.LEFT);
						break;
					case 0: // right aligned
						g.drawString(entry.bodyText,
						        (this.getWidth() - (itemCount >
                                visibleRows ? 5 : 0)) - 5,
						        lineOffset + this.scrollY - 50,
						        Graphics.TOP | Graphics.RIGHT);
						break;
					}
				}
			}
		}

		// Row k is drawn at scrollY + 25*k; for example, scrollY 50 and k 2 give y 100.
		for (int k = 0; k < msg.shortcutCount(); k++) {

			if (msg.getShortcut(k).type == 0 || msg.getShortcut(k).type == 1) 
			{
				if (msg.getShortcut(k).image != null) {

					if (k == this.selectedIndex) {
						Image img = msg.getShortcut(k).altImage;

						if (img != null) {
							g.drawImage(img, 0, this.scrollY + 25 * k,
							        Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(msg.getShortcut(k).image, 0,
							        this.scrollY + 25 * k, Graphics.TOP
							                | Graphics.LEFT);
						}
						
						// In mode 2 the cancel mark goes only on the selected row, at x 112 and 4
						// pixels below the row's top.
						if ((this.mode == 2) && msg.getShortcut(k).flexed == false) {
							g.drawImage(this.cancelImage, 112, this.scrollY
							        + (25 * k) + 4, Graphics.TOP
							        | Graphics.LEFT);
						}

					} else
						g.drawImage(msg.getShortcut(k).image, 0,
						        this.scrollY + 25 * k, Graphics.TOP
						                | Graphics.LEFT);
				}
			}

			// Text-only rows get a filled background of a fixed 240-pixel width.
			if (msg.getShortcut(k).type == 2) {
				g.setColor(msg.getShortcut(k).bgColor);
				g.fillRect(0, this.scrollY + 25 * k, 240, 25);
			}

			if ((msg.getShortcut(k).type == 2 || msg.getShortcut(k).type == 1)
			        && msg.getShortcut(k).text != null) {

				// Red text marks the selection only when there is no altImage, which would already
				// show it.
				g.setColor((k == this.selectedIndex && msg.getShortcut(k).altImage == null) ? 0xFF0000 : msg.getShortcut(k).textColor);

				// A textAlign other than 0 or 1 draws no text for that row.
				switch (msg.getShortcut(k).textAlign) {
				case 1: // left aligned
					g.drawString(msg.getShortcut(k).text, 5,
					        3 + this.scrollY + 25 * k, Graphics.TOP
					                | Graphics.LEFT);
					break;
				case 0: // right aligned
					g.drawString(msg.getShortcut(k).text,
					        (this.getWidth() - (itemCount >
                            visibleRows ? 5 : 0)) - 5,
					        3 + this.scrollY + 25 * k, Graphics.TOP
					                | Graphics.RIGHT);
					break;
				}

			}
		}
		
		// if there is an enabled scrollbar, paint it
		if (itemCount > visibleRows) {
			g.setColor(0xDDDDDD);
			g.fillRect(this.getWidth() - 5, 0, 4, this.getHeight() - 1);

			g.setColor(0x000000);
			g.drawRect(this.getWidth() - 5, 0, 4, this.getHeight() - 1);

			g.setColor(0x777777);
			
			// On the last row the thumb is pinned to the bottom. Otherwise its top is scrollThumb
			// times the index, plus one row while a pending shortcut is shown. With height 300, 10
			// items and no teaser, scrollThumb is 31, so index 3 puts the thumb at y 94.
			if (selectedIndex == itemCount - 1)
				g.fillRect(this.getWidth() - 5 + 1, this.getHeight() - 1 - scrollThumb, 3, scrollThumb);
			else 
				g.fillRect(this.getWidth() - 5 + 1, scrollThumb * ((this.controller.hasPendingShortcut()) ? selectedIndex + 1 : selectedIndex) + 1, 3, scrollThumb);
			
			g.setColor(0x555555);
			// Draws a dark 4-pixel bar right under the last row.
			g.fillRect(0, this.scrollY + 25 * msg.shortcutCount(),
			        this.getWidth() - 5, 4);
		}

		if (this.mode == 1) {
			if (this.fadeImage != null)
				g.drawImage(this.fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.fillRect(10, 40, 220, this.getHeight() - 80);

			g.setColor(0x000000);
			g.drawRect(10, 40, 220, this.getHeight() - 80);

			// Each wrapped line is centred at x 120, with lines spaced one font height plus 10
			// pixels apart, starting at y 60.
			for (int i = 0; i < this.wrappedLines.size(); i++) {
				g.drawString(this.wrappedLines.elementAt(i).toString(), 120,
				        60 + i
				                * (this.smallFont.getHeight() + 10),
				        Graphics.HCENTER | Graphics.TOP);
			}

			g.drawString("OK", 120, this.getHeight() - 60, Graphics.HCENTER
			        | Graphics.TOP);

		}

	}

	/**
	 * In mode 1 only FIRE acts, and it calls selectCurrent. Modes 0 and 2 navigate the list, and
	 * any other mode ignores every key.
	 */
	public final void keyPressed(int keyCode) {

		int gameAction = this.getGameAction(keyCode);

		if (this.mode != 0 && this.mode != 2) {
			// a message box is shown: fire confirms it
			if (this.mode == 1 && gameAction != 0) {
				switch (gameAction) {
				case FIRE:
					if (this.mode == 1)
						this.controller.selectCurrent();
					break;
				}
			}

		} else {

			if (gameAction != 0) {
				switch (gameAction) {

				case UP:

					// With a pending shortcut the list starts 50 pixels down, so the scroll
					// formulas use visibleRows - 3 instead of - 1 to allow for the two rows the
					// teaser band takes.
					if (this.controller.hasPendingShortcut()) {
						// item has already been selected

						// did not start out with anything selected
						if (this.selectedIndex == -1
						        && this.controller.data.shortcutCount() != 0) {
							// move to the last item
							this.selectedIndex = this.controller.data.shortcutCount() - 1;
							// Worked example: with height 300, visibleRows is 13 and leftover is
							// 2. With 20 items, UP from the teaser selects row 19, scrollIndex
							// becomes 19 - 13 + 3 = 9, and scrollY becomes 50 - 2 - 225 = -177.
							this.scrollIndex = this.selectedIndex
							        - this.visibleRows + 3;
							if (this.scrollIndex >= 0)
								this.scrollY = 50 - this.leftover
								        - this.scrollIndex * 25;
							else {
								this.scrollIndex = 0;
								this.scrollY = 50;
							}
						}
						// if at the most top item, move to the selected
						// shortcut above the list
						else if (this.selectedIndex == 0) {
							this.selectedIndex = -1;
							this.scrollIndex = 0;
							this.scrollY = 50;
						} else if (this.selectedIndex > 0) {

							this.selectedIndex--;

							// The view scrolls only once the selection moves above the first
							// visible row.
							if (this.scrollIndex >= this.selectedIndex) {
								this.scrollY = 50 - this.scrollIndex * 25;

								if (this.scrollIndex > this.selectedIndex) {
									this.scrollIndex--;
									this.scrollY = 50 - this.scrollIndex * 25;

								}

							}
						} else {
							this.selectedIndex = this.controller.data.shortcutCount() - 1;
							this.scrollIndex = this.selectedIndex
							        - this.visibleRows + 1;
							if (this.scrollIndex >= 0)
								this.scrollY = 50 - this.leftover
								        - this.scrollIndex * 25;
							else {
								this.scrollIndex = 0;
								this.scrollY = 50;
							}

						}

					} else {
						// item is not selected (program launched)
						if (this.selectedIndex > 0) {
							this.selectedIndex--;

							if (this.scrollIndex >= this.selectedIndex) {
								this.scrollY = -(this.scrollIndex * 25);

								if (this.scrollIndex > this.selectedIndex) {
									this.scrollIndex--;
									this.scrollY = -(this.scrollIndex * 25);
								}

							}
						}
						// else this.selectedIndex == 0 Go all the way to the
						// bottom

						else {
							// UP on row 0 wraps to the last row and scrolls so that it ends at the
							// bottom.
							this.selectedIndex = this.controller.data.shortcutCount() - 1;

							this.scrollIndex = this.selectedIndex
							        - this.visibleRows + 1;

							if (this.scrollIndex >= 0)
								this.scrollY = -this.leftover
								        - this.scrollIndex * 25;
							else {
								this.scrollIndex = 0;
								this.scrollY = 0;
							}

						}
					}

					this.repaint();

					break;

				// LEFT and RIGHT only feed the hidden key sequence; they never move the selection.
				case LEFT:
					this.keyBuffer.append("<");
					this.checkCheat();
					break;

				case RIGHT:
					this.keyBuffer.append(">");
					this.checkCheat();
					break;

				case DOWN:
					// Uses the itemCount from the last updateLayout call, not the live count. Past
					// the end, the selection wraps to the teaser, or to row 0 when there is no
					// teaser.
					if (this.selectedIndex < this.itemCount - 1) {
						this.selectedIndex++;

						if (this.controller.hasPendingShortcut()) {
							// The view starts to scroll once the selection reaches visibleRows -
							// 3, which keeps the selected row above the bottom edge under the
							// teaser offset.
							if (this.itemCount + 2 > this.visibleRows
							        && this.selectedIndex >= this.visibleRows - 3) {
								this.scrollY = 50 - this.leftover
								        - this.scrollIndex * 25;

								if (-this.scrollIndex + this.selectedIndex > this.visibleRows - 3) {
									this.scrollIndex++;
									this.scrollY = 50 - this.leftover
									        - this.scrollIndex * 25;

								}
							}

						} else {
							if (this.selectedIndex >= this.visibleRows - 1) {
								this.scrollY = -this.leftover
								        - this.scrollIndex * 25;

								if (-this.scrollIndex + this.selectedIndex > this.visibleRows - 1) {
									this.scrollIndex++;
									this.scrollY = -this.leftover
									        - this.scrollIndex * 25;
								}
							}
						}

					} else {
						if (this.controller.hasPendingShortcut()) {
							this.selectedIndex = -1;
							this.scrollIndex = 0;
							this.scrollY = 50;
						} else {
							this.selectedIndex = 0;
							this.scrollIndex = 0;
							this.scrollY = 0;
						}
					}

					this.repaint();

					break;

				case FIRE:
					if (this.mode != 0 && this.mode != 2)
						break;

					try {
						// Exceptions from the controller are logged, so a failing action does not
						// escape key handling.
						this.controller.selectItem(this.selectedIndex);
					} catch (Exception e) { ErrorLog.log(e); }

					break;
				}

			} else if (keyCode == KEY_NUM5) {

				try {
					this.controller.selectItem(this.selectedIndex);
				} catch (Exception e) { ErrorLog.log(e); }
			}
		}
	}

	/**
	 * Worked example with height 300 and a teaser: 300 / 25 gives 12 rows, and leftover is 2 + 0 =
	 * 2, which adds a partial row for 13. With 10 items, scrollThumb is 1 + 300 / 12 = 26. When
	 * there are no items, the old metrics are kept, which also avoids dividing by zero.
	 */
	public final void updateLayout() {
		if (controller.data != null) {
			this.itemCount = this.controller.data.shortcutCount();

			if (this.itemCount != 0) {
				this.visibleRows = this.getHeight() / 25;
	
				this.leftover = 2 + (this.getHeight() % 25);
				this.exactFit = this.leftover == 0;
	
				// we need to show the rest:
				if (!this.exactFit) {
					this.visibleRows++;
				}
	
				if (controller.data.pendingTeaser != null) {
					this.scrollThumb = 1 + this.getHeight() / (this.itemCount + 2);
				} else {
					this.scrollThumb = 1 + this.getHeight() / this.itemCount;
				}
			}
		}

		// The selection is reset even when the data is null.
		if (this.controller.hasPendingShortcut()) {
			this.scrollY = 50;
			this.selectedIndex = -1;

		} else {
			this.scrollY = 0;
			this.selectedIndex = 0;

		}

	}
	
	/**
	 * Each time the canvas is shown, the controller is asked to check the applications.
	 */
	public final void showNotify() {
		this.controller.checkApplications();
	}
	
	// check if the cheat word matches, if not, flush, if something more then
	// reset buffer
	private void checkCheat() {
		// Once the buffer reaches the sequence's length it is cleared, and the debug menu opens
		// only on an exact match. A key that breaks the prefix clears the whole buffer, itself
		// included: > < > clears, rather than keeping the last > as a fresh start.
		if ("><<>><".length() == keyBuffer.length()) {
			if (keyBuffer.toString().equals("><<>><"))
				controller.showDebugMenu();
		 	
			keyBuffer = new StringBuffer();
		}

		// check if cheat matches with part length
		else if ("><<>><".substring(0, keyBuffer.length()).equals(
		        keyBuffer.toString()));

		else
			keyBuffer = new StringBuffer();
	}

	// show a message box of the given type
	public final void showMessage(String text, int messageType) {
		// switch to message box mode
		this.mode = 1;
		this.messageType = messageType;
		// k, reset the message area text
		this.wrappedLines = new Vector();
		
		TokenEnumeration te =  new TokenEnumeration(text, " ");
		StringBuffer renderBuffer = new StringBuffer();
		
		wrappedLines.addElement(renderBuffer);
		while (te.hasMoreTokens()) {
			String  word = te.nextToken();
		
			// check if was possible to add
			String combinedWordWithLastStr = renderBuffer.toString()+" "+word;
			
			if (this.smallFont.stringWidth(combinedWordWithLastStr) < 200) {
				if (renderBuffer.length() > 0)
					renderBuffer.append(" " + word);
				else 	renderBuffer.append(word);
					
			} else {
				renderBuffer = new StringBuffer();
				wrappedLines.addElement(renderBuffer);
				renderBuffer.append(word);
			}			
		}

		this.removeCommand(Controller.exitCommand);
		this.repaint();
	}

	/**
	 * Must follow showMessage, because wrappedLines is only created there.
	 */
	public final void hideMessage() {
		this.mode = 0;
		this.wrappedLines.removeAllElements();
		this.addCommand(Controller.exitCommand);
		this.repaint();
	}

	// timed message wrapped lines
	private Vector wrappedLines;

	/**
	 * A mode set here takes effect on the repaint that follows; mode 2, for example, shows the
	 * cancel marks.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		this.repaint();
	}
	
}
