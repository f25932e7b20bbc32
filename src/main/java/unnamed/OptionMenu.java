/*
 * Shows a scrollable menu box framed by pieces of one tiled image. Entries are registered by
 * number with the addEntry methods. showEntry unpacks one entry into a title and one of three row
 * kinds: wrapped text, a plain list, or option rows whose values cycle. layout then sizes the box
 * and picks the first selection. Scrolling, activateSelected and goBack move the selection, follow
 * per-menu transition tables and walk a ring of earlier menus. paint redraws only the frame parts
 * flagged in dirtyFlags, and everything after a layout change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu {
	public boolean pointerMode;
	private int originX;
	public int originY, width;
	private int height, leftMargin, rightEdge, topMargin, bottomEdge, textPadding, bottomPadding,
	upArrowX, upArrowY, downArrowX, downArrowY;
	private boolean autoHeight;
	private Font titleFont;
	public Font itemFont, selectedFont;
	private Font disabledFont;
	public int titleColor, itemColor, selectedColor, disabledColor;
	private int titleAlign, itemAlign, selectedAlign, disabledAlign,
	titleSide, itemSide, selectedSide, disabledSide;
	public String title;
	/**
	 * Only one of these three arrays is in use at a time, and listMode names which one.
	 */
	private String[] plainItems, listItems;
	private String[][] optionItems;
	/**
	 * Each element is either a String[] holding the label and then its strings, or a String[][]
	 * holding the label in [0][0] and then option rows.
	 */
	private Vector entries;
	/**
	 * Per menu, the selection saved when showEntry leaves that menu with push set, restored when
	 * it is shown again.
	 */
	private byte[] savedIndices;
	/**
	 * Per menu, flat pairs of (selected row, target) read by findTransition; both are stored as
	 * bytes.
	 */
	private byte[][] transitions;
	/**
	 * Per menu, the row indices that cannot be selected and are drawn in the disabled style; null
	 * means every row is enabled.
	 */
	private byte[][] disabledIndices;
	/**
	 * Per entry, the chosen value of each option row; value v shows element v + 1 of that row,
	 * after its label.
	 */
	private byte[][] optionValues;
	public int currentMenu;
	private int entryCount;
	/**
	 * A ring buffer where historyTop is the last pushed slot and top == base means empty, so the
	 * slot at historyBase is never read.
	 */
	private byte[] history;
	/**
	 * scrollOffset is the index of the first visible row.
	 */
	private int historyTop, historyBase, scrollOffset;	
	public int itemCount;
	/**
	 * For listMode, 0 is wrapped text, 1 is a plain list and 2 is option rows.
	 */
	private int visibleRows, lineSpacing, listMode;
	public int selectedIndex;
	public boolean needsLayout;
	private boolean frozen;
	/**
	 * Bit mask of parts for paint to redraw: 1, 2 and 4 for the top strip; 8 and 32 for the sides;
	 * 16 for the background and text; 64, 128 and 256 for the bottom strip. A value of -1 sets
	 * every bit.
	 */
	private int dirtyFlags;
	public boolean wrapSelection, wrapScroll;
	private Image partsImage, topBorder, leftBorder, rightBorder, bottomBorder;
	public Image upArrowImage, downArrowImage;

	public OptionMenu() {
		initDefaults();
	}
	
	public final void clearEntries() {
		entries.removeAllElements();
		entryCount = 0;
	}

	private void initDefaults() {
		entries = new Vector();
		optionValues = new byte[32][];
		transitions = new byte[32][];
		disabledIndices = new byte[32][];
		savedIndices = new byte[32];
		history = new byte[16];
		clearEntries();
		setTitleFont(2);
		setItemFont(3);
		setSelectedFont(3);
		setDisabledFont(3);
		titleColor = 0xFFFFFF;
		itemColor = 0xC0C0C0;
		selectedColor= 0xFFFF00;
		disabledColor= 0x303030;
		titleAlign = 3;
		itemAlign = 2;
		selectedAlign = 7;
		disabledAlign = 0;
		lineSpacing = 2;
		// drawPart cuts every frame corner and edge from this one image.
		partsImage = Image.createImage(ResourceLoader.readResource("/vfm_tbparts2.png"), 0, ResourceLoader.readResource("/vfm_tbparts2.png").length);
		// With no border images, computeBounds gives rightEdge 82 and bottomEdge 120 here.
		setSize(96, 120);
	}

	public final int getOptionValue(int index, int slot) {
		return optionValues[index][slot];
	}

	public final byte[] getOptionValues(int index) {
		return optionValues[index];
	}

	public final void setOptionValues(int index, byte[] values) {
		optionValues[index] = values;
	}

	private void setTitleFont(int style) {
		titleFont = getFont(style);
	}

	private void setItemFont(int style) {
		itemFont = getFont(style);
	}

	private void setSelectedFont(int style) {
		selectedFont = getFont(style);
	}

	private void setDisabledFont(int style) {
		disabledFont = getFont(style);
	}

	public final int getBottomY() {
		if (bottomBorder == null) {
			return bottomEdge;
		}
		return bottomEdge + bottomBorder.getHeight();
	}

	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		computeBounds();
	}

	public final void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
		computeBounds();
	}

	/**
	 * Scrolls only when the index is past the first page, so that the index becomes the top row,
	 * clamped so the last page stays full. For example, 10 items, 4 visible rows and index 8 give
	 * offset 6. A disabled target is then moved forward by selectNext.
	 */
	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		if (index >= visibleRows) {
			if (index <= itemCount - visibleRows) {
				scrollOffset = index;
			} else {
				scrollOffset = itemCount - visibleRows;
			}
		}
		if (!isEnabled(currentMenu, index)) {
			selectNext();
		}
	}

	/**
	 * Loops until an enabled row is found. With wrapSelection off and every row from here to the
	 * end disabled, the selection and scrolling stay where they were.
	 */
	private void selectNext() {
		int fromIndex = selectedIndex, fromOffset = scrollOffset;
		do {
			if (selectedIndex < itemCount - 1) {
				selectedIndex++;
			} else if (wrapSelection) {
				selectedIndex = 0;
				scrollOffset = 0;
			} else {
				selectedIndex = fromIndex;
				scrollOffset = fromOffset;
				return;
			}			
			// Once the selection passes one row below the window, the window moves down one row.
			if (selectedIndex - scrollOffset == visibleRows) {
				scrollOffset++;
			}
		} while (!isEnabled(currentMenu, selectedIndex));
	}

	/**
	 * Mirrors selectNext, moving upward and giving up at row 0 when wrapSelection is off. After a
	 * wrap it shows the last full page.
	 */
	private void selectPrevious() {
		int fromIndex = selectedIndex, fromOffset = scrollOffset;
		do {
			if (selectedIndex > 0) {
				selectedIndex--;
			} else if (wrapSelection) {
				selectedIndex = itemCount - 1;
				scrollOffset = itemCount > visibleRows ? itemCount - visibleRows : 0;
			} else {
				selectedIndex = fromIndex;
				scrollOffset = fromOffset;
				return;
			}
			if (selectedIndex == scrollOffset - 1) {
				scrollOffset--;
			}
		} while(!isEnabled(currentMenu, selectedIndex));
	}

	/**
	 * Linear search of the menu's disabled list; the index is compared as an int against the
	 * stored bytes.
	 */
	private boolean isEnabled(int menu, int index) {
		if (disabledIndices[menu] != null) {
			for (int k = 0; k < disabledIndices[menu].length; k++) {
				if (disabledIndices[menu][k] == index) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the target of the first pair whose first byte equals value, or -1 if there is none.
	 */
	public final int findTransition(int menu, int value) {
		if (transitions[menu] != null) {
			for (int k = 0; k < transitions[menu].length; k += 2) {
				if (transitions[menu][k] == value) {
					return transitions[menu][k + 1];
				}
			}
		}
		return -1;
	}

	/**
	 * Pairs that already match from are overwritten in place, and a new pair is still appended.
	 * Because findTransition stops at the first match, the earliest pair decides.
	 */
	public final void addTransition(int menu, int from, int to) {
		if (transitions[menu] == null) {
			transitions[menu] = new byte[2];
			transitions[menu][0] = (byte) from;
			transitions[menu][1] = (byte) to;
		}
		for (int k = 0; k < transitions[menu].length; k += 2) {
			if (transitions[menu][k] == from) {
				transitions[menu][k + 1] = (byte) to;
			}
		}
		byte[] newTable = new byte[transitions[menu].length + 2];
		for (int k = 0; k < transitions[menu].length; k++) {
			newTable[k] = transitions[menu][k];
		}
		newTable[newTable.length - 2] = (byte) from;
		newTable[newTable.length - 1] = (byte) to;
		transitions[menu] = newTable;
	}

	public final void activateSelected() {
		int target;
		// -2 means return to the previous menu and -1, no transition, does nothing; any other
		// value is passed to goToEntry.
		if ((target = findTransition(currentMenu, selectedIndex)) == -2) {
			goBack();
			return;
		} else if (target != -1) {
			goToEntry(target);
		}
	}

	public final void setPadding(int padding, int bottom) {
		textPadding = padding;
		bottomPadding = bottom;
	}

	/**
	 * While frozen or while a layout is pending, -1 is returned, meaning a full redraw; otherwise
	 * the current dirty bits are returned.
	 */
	public final int getPendingRedraw() {
		if (frozen || needsLayout) {
			return -1;
		}
		return dirtyFlags;
	}

	public final void setText(String text) {
		listItems = null;
		optionItems = null;
		// Text is wrapped to the inner width rightEdge - leftMargin - textPadding, which is 82
		// with the default size. Null text clears all three lists and leaves listMode as it was.
		plainItems = wrapText(text, rightEdge - leftMargin - textPadding, itemFont);
		if (text != null) {
			listMode = 0;
			layout();
		} else {
			plainItems = null;
		}
		// needsLayout makes the next paint redraw every part.
		needsLayout = true;
	}

	private void setItems(String[] items) {
		plainItems = null;
		optionItems = null;
		listItems = items;
		if (items != null) {
			listMode = 1;
			layout();
		}
		needsLayout = true;
	}

	public final void setOptions(String[][] options) {
		plainItems = null;
		listItems = null;
		optionItems = options;
		if (options != null) {
			listMode = 2;
			layout();
		}
		needsLayout = true;
	}

	public final void addEntry(String label, String item) {
		addEntry(label, new String[] {
				item
		});
	}

	public final void addEntry(String label, String[] items) {
		addEntry(label, new String[][] {
				items
		});
	}

	/**
	 * Several rows become a String[][] entry, and its option values all start at 1. For example, a
	 * row {"Sound", "On", "Off"} starts on "Off". A single row becomes a flat String[], which
	 * showEntry shows as a list or as text, not as options. The entryCount must stay below 32, the
	 * size of the per-menu arrays.
	 */
	public final void addEntry(String label, String[][] items) {
		if (items.length > 1) {
			String[][] row;
			(row = new String[1 + items.length][])[0] = new String[1];
			row[0][0] = label;
			optionValues[entryCount] = new byte[items.length];
			for (int i = 0; i < items.length; i++) {
				row[i + 1] = new String[items[i].length];
				for (int j = 0; j < items[i].length; j++) {
					row[i + 1][j] = items[i][j];
				}
				optionValues[entryCount][i] = 1;
			}
			entries.addElement(row);
		} else {
			String[] row;
			(row = new String[1 + items[0].length])[0] = label;
			for (int i = 0; i < items[0].length; i++) {
				if (items[0].length > 1) {
					row[i + 1] = items[0][i];
				} else {
					row[i + 1] = items[0][0];
				}
			}
			entries.addElement(row);
		}
		entryCount++;
	}

	/**
	 * Setting flag forces the option form even for a single row; otherwise this matches addEntry.
	 */
	public final void addEntryWithFlag(String label, String[][] items, boolean flag) {
		if (items.length <= 1 && !flag) {
			String[] row;
			(row = new String[1 + items[0].length])[0] = label;
			for (int i = 0; i < items[0].length; i++) {
				if (items[0].length > 1) {
					row[i + 1] =  items[0][i];
				} else {
					row[i + 1] = items[0][0];
				}
			}
			entries.addElement(row);
		} else {
			String[][] row;
			(row = new String[1 + items.length][])[0] = new String[1];
			row[0][0] = label;
			optionValues[entryCount] = new byte[items.length];
			for (int i = 0; i < items.length; i++) {
				row[i + 1] = new String[items[i].length];
				for (int j = 0; j < items[i].length; j++) {
					row[i + 1][j] = items[i][j];
				}
				optionValues[entryCount][i] = 1;
			}
			entries.addElement(row);
		}
		entryCount++;
	}

	public final void goToEntry(int index) {
		showEntry(index, true);
	}
	
	/**
	 * With push set, the current menu and its selection are saved first. When the ring is full,
	 * the oldest entry is dropped by advancing historyBase, so at most 15 steps back are kept.
	 */
	public final void showEntry(int menu, boolean push) {
		needsLayout = false;
		if (push) {
			historyTop++;
			if (historyTop == history.length) {
				historyTop = 0;
			}
			if (historyTop == historyBase) {
				historyBase++;
			}
			if (historyBase == history.length) {
				historyBase = 0;
			}
			history[historyTop] = (byte) currentMenu;
			savedIndices[currentMenu] = (byte) selectedIndex;
		}
		currentMenu = menu;
		// title must be set before setOptions, setItems or setText, because layout uses it for the
		// box height and the starting row. A String[] with one string after its label is shown as
		// wrapped text, and with more strings as a list.
		if (entries.elementAt(menu) instanceof String[][]) {
			String[][] row = (String[][]) (String[][]) entries.elementAt(menu);
			title = row[0][0];
			String[][] rest = new String[row.length - 1][];
			System.arraycopy(row, 1, rest, 0, rest.length);
			setOptions(rest);
		} else {
			String[] row = (String[]) (String[]) entries.elementAt(menu);
			title = row[0];
			String[] rest = new String[row.length - 1];
			System.arraycopy(row, 1, rest, 0, rest.length);
			if (rest.length > 1) {
				setItems(rest);
			} else {
				setText(rest[0]);
			}
		}
		// Entries 9 and 10 keep the row chosen by layout instead of the saved one.
		if (currentMenu != 9 && currentMenu != 10) {
			setSelectedIndex(savedIndices[menu]);
		}
		needsLayout = true;
	}

	/**
	 * With top equal to base, the history counts as empty.
	 */
	public final void clearHistory() {
		historyBase = 0;
		historyTop = 0;
		history[0] = 0;
	}

	/**
	 * Takes the same ring step as showEntry but saves no selection.
	 */
	public final void pushHistory(int menu) {
		historyTop++;
		if (historyTop == history.length) {
			historyTop = 0;
		}
		if (historyTop == historyBase) {
			historyBase++;
		}
		if (historyBase == history.length) {
			historyBase = 0;
		}
		history[historyTop] = (byte) menu;
	}

	/**
	 * In text mode the window moves; in list and option modes the selection moves. Only the
	 * background and text bit is then set for redraw.
	 */
	public final void scrollDown() {
		if (listMode == 0) {
			if (scrollOffset < itemCount - visibleRows) {
				scrollOffset++;
			} else if (wrapScroll) {
				scrollOffset = 0;
			}
		} else {
			selectNext();
		}
		dirtyFlags = 16;
	}

	public final void scrollUp() {
		if (listMode == 0) {
			if (scrollOffset > 0) {
				scrollOffset--;
			} else if (wrapScroll) {
				scrollOffset = itemCount > visibleRows ? itemCount - visibleRows : 0;
			}
		} else {
			selectPrevious();
		}	
		dirtyFlags = 16;
	}

	/**
	 * Shows the menu on top without pushing it, then pops it. showEntry restores that menu's saved
	 * selection.
	 */
	public final void goBack() {
		if (historyTop != historyBase) {
			showEntry(history[historyTop], false);
			historyTop--;
			// the history is a ring buffer, so the top wraps around as well
			if (historyTop < 0) {
				historyTop = history.length - 1;
			}
		}
	}

	/**
	 * Acts only when the current menu has option values and the selected row is one of them.
	 * Values run from 0 to row length - 2 and wrap to 0 after the last choice.
	 */
	public final boolean nextOption() {
		if (optionValues[currentMenu] != null && optionValues[currentMenu].length > selectedIndex) {
			if (optionValues[currentMenu][selectedIndex] < optionItems[selectedIndex].length - 2) {
				optionValues[currentMenu][selectedIndex]++;
			} else {
				optionValues[currentMenu][selectedIndex] = 0;
			}
			dirtyFlags = 16;
			return true;
		} else {
			return false;
		}
	}

	private static void drawPart(Graphics g, Image image, int x, int y, int w, int h, int posX, int posY, int anchor) {
		Game.drawSpriteFrame(g, image, x, y, w, h, posX, posY, anchor);
	}

	public final boolean previousOption() {
		if (optionValues[currentMenu] != null && optionValues[currentMenu].length > selectedIndex) {
			if (optionValues[currentMenu][selectedIndex] > 0) {
				optionValues[currentMenu][selectedIndex]--;
			} else {
				// Wraps to the last choice, whose value is row length - 2.
				optionValues[currentMenu][selectedIndex] = (byte) (optionItems[selectedIndex].length - 2);	
			}
			dirtyFlags = 16;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Expects the current menu to have option values.
	 */
	public final int getSelectedOption() {
		return optionValues[currentMenu][selectedIndex];
	}

	/**
	 * Resets scrolling, sizes the box, then selects against the new rows. With autoHeight the
	 * bottom is one row taller than the items plus title, then shrunk a row at a time until it fits
	 * the height.
	 */
	private void layout() {
		scrollOffset = 0;
		// If listMode is 0 while plainItems is null, this line throws.
		itemCount = listMode == 1 ? listItems.length : listMode == 2 ? optionItems.length : plainItems.length;
		if (autoHeight) {			
			bottomEdge = topMargin + (itemCount + 1) * (itemFont.getHeight() + lineSpacing);
			if (title != null) {
				bottomEdge += titleFont.getHeight() + lineSpacing;
			}
			while (bottomEdge > height) {
				bottomEdge -= itemFont.getHeight() + lineSpacing;
			}
			if (bottomBorder != null) {
				bottomEdge -= bottomBorder.getHeight();
			}
		}
		if (title == null) {
			// For example, with a 14-pixel row (font 12 plus spacing 2), a title of height 14,
			// height 120 and no borders: (120 - 14 - 2 - 3) / 14 = 7 rows.
			visibleRows = (bottomEdge - topMargin - bottomPadding - 3) / (itemFont.getHeight() + lineSpacing);
		} else {
			visibleRows = (bottomEdge - topMargin - bottomPadding - titleFont.getHeight() - lineSpacing - 3) / (itemFont.getHeight() + lineSpacing);
		}
		// These two titles open on row 1 instead of row 0; setSelectedIndex still skips disabled
		// rows.
		if (title != null && (title.equals("Exit Game?") || title.equals("Back To Menu?"))) {
			setSelectedIndex(1);
		} else {
			setSelectedIndex(0);
		}
	}
	
	/**
	 * Without border images, 14 pixels are kept free on the right and the top margin is 0; with a
	 * top border, the margin is its height plus 3.
	 */
	private final void computeBounds() {
		leftMargin = leftBorder != null ? leftBorder.getWidth() : 0;
		rightEdge = rightBorder != null ? width - rightBorder.getWidth() : width - 14;
		topMargin = topBorder != null ? topBorder.getHeight() + 3 : 0;
		bottomEdge = bottomBorder != null ? height - bottomBorder.getHeight() : height;
	}

	/**
	 * Turns a side code into a direction for moving x from the box centre by targetX: 0 stays
	 * centred, 1 goes left, 2 goes right.
	 */
	private static int alignSign(int side) {
		switch (side) {
			default:
			case 0: return  0;
			case 1: return -1;
			case 2: return  1;
		}
	}

	/**
	 * Matches alignSign so that text moved left is anchored left and text moved right is anchored
	 * right; unknown codes are centred.
	 */
	private static int getAnchor(int align) {
		switch (align) {
			default:
			case 0: return Graphics.BASELINE | Graphics.HCENTER;
			case 1: return Graphics.BASELINE | Graphics.LEFT;
			case 2: return Graphics.BASELINE | Graphics.RIGHT;
		}
	}

	/**
	 * Codes 1 to 4 select fonts kept on Game; any other code uses the device default font.
	 */
	private static Font getFont(int style) {
		switch (style) {
			default: return Font.getDefaultFont();
			case 1: return Game.plainProportionalFont;
			case 2: return Game.largeProportionalFont;
			case 3: return Game.boldProportionalFont;
			case 4: return Game.smallBoldProportionalFont;
		}
	}

	public final void paint(Graphics g) {
		int rows, i, y, tmp, targetX, targetY;
		int itemHeight, btnWidth;

		// Forcing text mode makes scrolling move the window, yet rows are still drawn by the
		// option branch below, because pointerMode is tested first.
		if (pointerMode) {
			listMode = 0;
		}
		
		// Nothing is drawn unless the menu is frozen, a layout is pending or some dirty bit is
		// set.
		if (frozen || needsLayout || dirtyFlags != 0) {
			if (frozen || needsLayout) {
				dirtyFlags = -1;
			}
			itemHeight = itemFont.getHeight() + lineSpacing;
			btnWidth = title != null ? titleFont.getHeight() + lineSpacing : 0;
			rows = itemCount < visibleRows ? itemCount : visibleRows;
			// The bottom is raised by half a row while drawing and restored at the end, so the
			// lower frame sits higher than bottomEdge.
			bottomEdge -= itemHeight >> 1;

			// frame and background
			if ((dirtyFlags & 7) != 0) {
				if ((dirtyFlags & 1) != 0) {
					drawPart(g, partsImage, 0, 0, 7, 5, originX, originY, Graphics.TOP | Graphics.LEFT);
				}
				if ((dirtyFlags & 2) != 0) {
					// The top edge is tiled one pixel column at a time across rightEdge.
					for (int dx = 0, j = 0, end = rightEdge; dx < end; dx++) {
						drawPart(g, partsImage, 7, 0, j + 1, 5, originX + dx, originY, Graphics.TOP | Graphics.LEFT);
					}
				}
				if ((dirtyFlags & 4) != 0) {
					drawPart(g, partsImage, 7, 0, 7, 5, originX + rightEdge, originY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if ((dirtyFlags & 56) != 0) {
				if ((dirtyFlags & 8) != 0) {
					for (i = topMargin - 1; i < bottomEdge; i++) {
						drawPart(g, partsImage, 0, 6, 6, 1, originX, originY + i, Graphics.TOP | Graphics.LEFT);
					}
				}
				if ((dirtyFlags & 32) != 0) {
					for (y = topMargin - 1; y < bottomEdge + 1; y++) {
						drawPart(g, partsImage, 7, 6, 6, 1, originX + rightEdge, originY + y, Graphics.TOP | Graphics.LEFT);
					}
				}
				if ((dirtyFlags & 16) != 0) {
					// The clip is widened to 176 by 208 before the background is filled.
					g.setClip(0, 0, 176, 208);
					g.setColor(0x3D69AE);
					// The background is the inner width plus 4.
					tmp = rightEdge - leftMargin + 2;
					tmp += 2;
					g.fillRoundRect(originX + leftMargin + 5, originY + topMargin + 4, tmp, bottomEdge - topMargin + 3, 6, 6);
				}
			}
			if ((dirtyFlags & 448) != 0) {
				if ((dirtyFlags & 64) != 0) {
					drawPart(g, partsImage, 0, 6, 7, 7, originX, originY + bottomEdge, Graphics.TOP | Graphics.LEFT);
				}
				if ((dirtyFlags & 128) != 0) {
					for (int dx = 0, k = 0, end = rightEdge; dx < end; dx++) {
						drawPart(g, partsImage, 7, 7, k + 1, 6, originX + dx, originY + bottomEdge, Graphics.TOP | Graphics.LEFT);
					}
				}
				if ((dirtyFlags & 256) != 0) {
					drawPart(g, partsImage, 7, 7, 6, 7, originX + rightEdge, originY + bottomEdge, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			// text layout
			targetX = ((rightEdge - leftMargin - textPadding) >> 1) - 1;
			targetY = originY;
			if (title != null) {
				g.setFont(titleFont);
				// The title baseline is one title-font height below originY, and rows start
				// another title height plus spacing below that.
				i = targetY + titleFont.getHeight();
				drawTextStyled(g, title, originX + (width >> 1) + targetX * alignSign(titleSide), i + 2, getAnchor(titleSide), titleColor, 0, titleAlign);
				y = i + btnWidth;
			} else {
				y = targetY + topMargin + itemHeight;
			}
			// Draws at most the rows that fit, starting from scrollOffset, and stops early at a
			// null row.
			for (int layoutIndex = scrollOffset; layoutIndex < scrollOffset + rows; layoutIndex++) {
				if (pointerMode || listMode != 0) {
					if (listMode == 1) {
						if (listItems[layoutIndex] == null) {
							break;
						}
						if (selectedIndex == layoutIndex) {
							g.setFont(selectedFont);
							drawTextStyled(g, listItems[layoutIndex], originX + (width >> 1) + targetX * alignSign(selectedSide), y + 6, getAnchor(selectedSide), selectedColor, 0, selectedAlign);
						} else if (!isEnabled(currentMenu, (byte) layoutIndex)) {
							g.setFont(disabledFont);
							drawTextStyled(g, listItems[layoutIndex], originX + (width >> 1) + targetX * alignSign(disabledSide), y + 6, getAnchor(disabledSide), disabledColor, 0, disabledAlign);
						} else {
							g.setFont(itemFont);
							drawTextStyled(g, listItems[layoutIndex], originX + (width >> 1) + targetX * alignSign(itemSide), y + 6, getAnchor(itemSide), itemColor, 0, itemAlign);
						}
					} else {
						// Each option row draws its label on the left (side 1) and then its chosen
						// value on the right (side 2), two strings at most. In pointerMode it
						// never highlights and always shows element 1.
						int side = 1;
						String text = optionItems[layoutIndex][0];
						int elementIndex = 0;
						while (elementIndex < 2 && text != null) {
							if (pointerMode || selectedIndex != layoutIndex) {
								if (isEnabled(currentMenu, (byte) layoutIndex)) {
									g.setFont(itemFont);
									drawTextStyled(g, text, originX + (width >> 1) + targetX * alignSign(side), y + 6, getAnchor(side), itemColor, 0, itemAlign);
								} else {
									g.setFont(disabledFont);
									drawTextStyled(g, text, originX + (width >> 1) + targetX * alignSign(side), y + 6, getAnchor(side), disabledColor, 0, disabledAlign);
								}
							} else {
								g.setFont(selectedFont);
								drawTextStyled(g, text, originX + (width >> 1) + targetX * alignSign(side), y + 6, getAnchor(side), selectedColor, 0, selectedAlign);
							}
							// A row with only a label draws just the label.
							if (optionItems[layoutIndex].length < 2) {
								break;
							}
							side = 2;
							if (pointerMode) {
								text = optionItems[layoutIndex][1];
							} else {
								text = optionItems[layoutIndex][optionValues[currentMenu][layoutIndex] + 1];
							}
							elementIndex++;
						}
					}
				} else {
					if (plainItems[layoutIndex] == null) {
						break;
					}
					g.setFont(itemFont);
					drawTextStyled(g, plainItems[layoutIndex], originX + (width >> 1) + targetX * alignSign(itemSide), y + 6, getAnchor(itemSide), itemColor, 0, itemAlign);
				}
				y += itemHeight;
			}
			if (itemCount > visibleRows) {
				upArrowY = 26;
				downArrowX = 5;
				upArrowX = 5;

				// When selection or scrolling wraps, both arrows are shown. Otherwise the down
				// arrow shows only while rows lie below the window, and the up arrow only while
				// scrollOffset is above 0.
				tmp = ((listMode == 1 || listMode == 2) && wrapSelection || listMode == 0 && wrapScroll ? 1 : 0);
				if (downArrowImage != null && (tmp != 0 || itemCount - scrollOffset > visibleRows)) {
					i = originY + downArrowY + bottomEdge;
					i += 6;
					g.drawImage(downArrowImage, originX + downArrowX + rightEdge, i, Graphics.RIGHT | Graphics.BOTTOM);
				}
				if (upArrowImage != null && (tmp != 0 || scrollOffset > 0)) {
					int arrowY = originY + upArrowY + topMargin;
					arrowY -= 6;
					g.drawImage(upArrowImage, originX + upArrowX + rightEdge, arrowY, Graphics.RIGHT | Graphics.TOP);
				}
			}
			// Once the paint is complete, all dirty bits are cleared.
			dirtyFlags = 0;
			bottomEdge += itemHeight >> 1;
		}
	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int textColor, int effectColor) {
		drawTextStyled(g, s, x, y, anchor, textColor, effectColor, 3);
	}

	/**
	 * Style bits: 4 shifts the text up-left by 1 and 8 shifts it down-right by 1. Bit 1 draws
	 * three copies 2 pixels right, as a shadow, and bit 2 draws six neighbouring copies, as an
	 * outline, both in effectColor. The text is then drawn on top in textColor. The *Align fields
	 * are passed here as the style, so titles default to 3 and selected rows to 7.
	 */
	public static final void drawTextStyled(Graphics g, String s, int x, int y, int anchor, int textColor, int effectColor, int style) {
		g.setColor(effectColor);
		if ((style & 4) != 0) {
			x--;
			y--;
		}
		if ((style & 8) != 0) {
			x++;
			y++;
		}
		if ((style & 1) != 0) {
			g.drawString(s, x + 2, y, anchor);
			g.drawString(s, x + 2, y + 1, anchor);
			g.drawString(s, x + 2, y + 2, anchor);
		}
		if ((style & 2) != 0) {
			g.drawString(s, x - 1, y - 1, anchor);
			g.drawString(s, x + 1, y - 1, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x - 1, y + 1, anchor);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Greedy wrapping. A word ends at a space, CR, LF or the end of the text, and is moved to a
	 * new line when it would reach the width. For example, with width 40, "one " measuring 20
	 * followed by "two " measuring 22 reaches 42, so "one " becomes a line. Only LF also ends a
	 * line. A word too wide for an empty line is cut where it first exceeds the width, so that
	 * piece can be slightly wider. Trailing spaces stay on words.
	 */
	private static String[] wrapText(String text, int width, Font font) {
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		StringBuffer word = new StringBuffer();
		StringBuffer line = new StringBuffer();
		int x = 0;
		for (int index = 0, length = text.length(); index < length; index++) {
			char c;
			if ((c = text.charAt(index)) != 10 && c != 13) {
				word.append(c);
			}
			if (c == ' ' || c == 10 || c == 13 || index == length - 1 || (x == 0 && font.stringWidth(word.toString()) > width)) {
				String s = word.toString();
				word.delete(0, word.length());

				int wordWidth = font.stringWidth(s);
				if (x > 0 && wordWidth + x >= width) {
					lines.addElement(line.toString());
					line.setLength(0);
					x = 0;
				}
				line.append(s);
				x += wordWidth;
				if (index == length - 1 || c == 10) {
					lines.addElement(line.toString());
					line.setLength(0);
					x = 0;
				}
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
