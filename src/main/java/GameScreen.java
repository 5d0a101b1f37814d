/*
 * Runs a scene-driven adventure on a 176×220 full-screen Canvas: a background thread in run drains
 * a queue of key, tick and repaint events about every 100 ms, updates a state machine held in
 * screenMode and subState, and waits for paint to finish. Each scene is parsed by loadScene from
 * the packed /bin resource into text branches, pick-up objects, hotspots and an optional frame
 * animation, while loadTable reads the hotspot-by-item action table from /int. Input flows from
 * keyPressed and keyReleased through the queue into the press handler in run and into handleKey,
 * which move between text pages, the cursor, the inventory in entries and scene changes through
 * nextScene. paintTextList and nextLine wrap whatever strings are in pages, and saveState and
 * restoreState keep an in-memory checkpoint taken at three chapter scenes. Startup depends on
 * order: paint shows the splash in mode 69 and switches to 20, and the next tick loads texts,
 * menus and sounds before the opening credits.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {

	/**
	 * Set by the constructor when the MIDlet-Vendor property differs from the expected value;
	 * while set, getText returns one fixed string for every index, so all branch text is replaced.
	 */
	private boolean vendorMismatch = false;
	/**
	 * Script lines from the decoded text.txt resource, looked up by getText with a branch row's
	 * text index; null when that file cannot be read.
	 */
	private String[] texts;
	/**
	 * frameTime and currentTime let run measure how long a pass took and sleep for the rest of 100
	 * ms.
	 */
	private long frameTime;
	private long currentTime;
	private StringBuffer textBuffer;
	private Font smallFont;
	private Font boldFont;
	private Font titleFont;
	/**
	 * Set in scene 44 when hotspot aiming starts; it lets item 13 hit hotspots, which is otherwise
	 * refused when the scene has several hotspots.
	 */
	private boolean inputLocked = false;
	/**
	 * Set once loadEndingImages has loaded the ending frames; branch action 3 then plays the
	 * ending animation of mode 8 instead of the scene's own sprite animation.
	 */
	private boolean sceneDone = false;
	private boolean savedSceneDone;
	/**
	 * Set on entering scene 37; branch action 1 then plays the overlay animation of mode 9 before
	 * the scene changes, and mode 9 clears it.
	 */
	private boolean waitingForInput = false;
	private boolean savedWaitingForInput;
	private MenuPanel menuPanel = null;
	private SaveStore saveStore = new SaveStore("JRF");
	private SoundManager soundManager = new SoundManager(true);
	/**
	 * Source strings for paintTextList, one per page; paint reads element 0 in several places, so
	 * callers keep at least one element, and the value none marks that no text is to be drawn.
	 */
	private Vector pages = new Vector();
	/**
	 * Action table from /int: [hotspot][row] holds hotspot id, item id and a stored action, and
	 * lookupAction returns the stored value minus one.
	 */
	private byte[][][] table = null;
	private int sliderOffset = 0;
	private int chapter = 1;
	private int savedChapter;
	private byte chapterScene = 0;
	private byte savedChapterScene;
	private Image[] sceneImages = null;
	private byte frameOffset = 0;
	/**
	 * Sprite animation parameters read by loadScene: [0] and [1] name the frame files and form the
	 * animation number, [2] is the frame count, [3] the milliseconds per frame, and [4], [5] the
	 * draw position.
	 */
	private short[] sceneParams = new short[7];
	/**
	 * Branch rows parsed by loadScene: [branch][row] holds branch id, action, target and text
	 * index, with at most five rows per branch; row 0 carries the id that lookupAction results are
	 * matched against.
	 */
	private byte[][][] branchTable = null;
	/**
	 * [branch][0] is the branch id and [branch][1] its row count; handleKey searches column 0 for
	 * a jump target.
	 */
	private byte[][] branchIndex = null;
	private byte hotspotCount;
	private byte[] tableRows = null;
	private byte objectCount = 0;
	private byte branchCount = 0;
	/**
	 * UI strings used by fixed index throughout paint and the menus; replaced by the contents of
	 * static.txt in mode 20.
	 */
	private String[] staticTexts = new String[59];
	private boolean hasSpriteSheet = false;
	private boolean hasHotspots = false;
	private boolean optionSelected = false;
	private boolean optionTextShown = false;
	private boolean justRestored = false;
	private boolean hasObjects = false;
	private boolean hasMenu = false;
	private boolean scrollDown;
	private boolean scrollUp;
	private byte nextScene = 0;
	private byte savedNextScene;
	private boolean loading = false;
	private boolean pendingChoice = false;
	private boolean savedPendingChoice;
	private boolean pauseRequested = false;
	private byte currentBranch = 0;
	private boolean textDirty = false;
	private boolean savedTextDirty;
	private boolean restored;
	private byte menuIndex = 0;
	private boolean hasBranches = false;
	private boolean scrollingItem = false;
	private byte creditsStage = 0;
	/**
	 * Two digits naming the background file /1/<d0><d1>.png loaded by reloadBackground.
	 */
	private byte[] sceneCode = null;
	private Image backgroundImage = null;
	/**
	 * frameDurations, frameCounts and frameOffsets are indexed by endingStep in mode 8: a step
	 * cycles frameCounts images starting at sceneImages[frameOffsets], one every 190 ms, for
	 * frameDurations × 190 ms, and a duration of −1 ends the sequence. Step 2 shows images 3 to 6
	 * for 3800 ms.
	 */
	private byte[] frameDurations = {10, 20, 20, 2, 20, 15, 15, 10, 10, 2, 20, 3, 10, 10, 10, -1, -1, -1};
	private byte[] frameCounts = {1, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 4, 1, 1, 1, 1, 1, 1};
	private boolean sliding = false;
	private byte sliderDir = 0;
	private boolean sceneChangePending = false;
	private byte pickedBranch = 0;
	private byte[] frameOffsets = {0, 1, 3, 7, 9, 1, 9, 1, 9, 11, 13, 15, 19, 20, 21, 0, 0, 0};
	private byte scrollStep = 5;
	private boolean redrawn = false;
	private boolean savedRedrawn;
	private byte pageCount = 0;
	/**
	 * rowCounts holds the wrapped line count of each page and rowOffsets the pixel offset where
	 * each page starts in wrappedLines; only four pages fit in rowCounts.
	 */
	private byte[] rowCounts = new byte[4];
	private short[] rowOffsets = new short[10];
	private byte rowHeight = 16;
	/**
	 * keyRepeatLeft and releaseCooldown count tick events: after a select or soft-key event, every
	 * further press (or release) is dropped until four ticks, about 400 ms, have passed.
	 */
	private byte keyRepeatLeft = 0;
	private byte releaseCooldown = 0;
	private byte soundOn = 1;
	private byte unlockCount = 0;
	private byte savedUnlockCount;
	private byte slideDirection = 0;
	private Image overlayImage = null;
	/**
	 * Vertical lift of the mode 9 overlay at each of its 15 steps; the image is drawn at y = 70
	 * minus this value.
	 */
	private static byte[] overlayOffsets = {40, 40, 39, 39, 38, 37, 36, 34, 33, 31, 27, 22, 15, 7, 0, 0};
	private boolean stealMode = false;
	private boolean savedStealMode;
	private MenuNode soundItem;
	private byte reservedByte = 0;
	private long sceneStartTime = 0L;
	/**
	 * Cursor position in screen pixels, shared by object search and hotspot aiming; loadScene
	 * centres it at (88, 58) when the scene has objects.
	 */
	private int cursorX = 70;
	private int cursorY = 88;
	private byte moveDir = 0;
	private byte sceneId = 0;
	private byte savedSceneId;
	private byte soundTrack = 0;
	private byte savedSoundTrack;
	private boolean moving = false;
	private Image cursorImage = null;
	private byte endCreditsStage = 0;
	private byte savedEndCreditsStage;
	private DataInputStream dataStream = null;
	private boolean continueSelected = false;
	private boolean savedContinueSelected;
	private Hashtable firstIconTexts = new Hashtable();
	private Hashtable thirdIconTexts = new Hashtable();
	private Hashtable secondIconTexts = new Hashtable();
	private int itemSpacing = -1;
	/**
	 * Top-level state read by paint and the tick handler: 69 splash, 20 resource load, 6 opening
	 * credits, 2 main menu, 1 pause menu, 0 scene play, 7 chapter title, 3 two-choice screen, 14
	 * continue, 4 and 5 scrolling text, 8 and 9 animations, 12 object pick, 32 and 33 end credits,
	 * 40, 45 and 66 scene-change steps, 88 item animation, 99 return to the main menu.
	 */
	private byte screenMode = 69;
	private int scrollOffset = 0;
	private byte pausedScreenMode = 69;
	private byte pausedSubState = 0;
	/**
	 * Interaction inside mode 0: 0 text pages, 1 object search with the cursor, 2 inventory strip,
	 * 3 aiming an item at hotspots, 4 sprite animation, 5 four-icon menu.
	 */
	private byte subState = 0;
	private byte savedSubState;
	private int textIndex = 0;
	private int endingStep = 0;
	private int savedEndingStep;
	private Image[] iconImages = new Image[4];
	private Image keyImage = null;
	private boolean transitioning = false;
	private boolean skipPending = false;
	private boolean savedSkipPending;
	/**
	 * [hotspot] holds the id and the x, y, width and height already scaled to screen pixels.
	 */
	private short[][] hotspots = null;
	private boolean sceneLoaded = false;
	private int selectedIndex = 0;
	private boolean renderedScene = false;
	private byte[][] objectInfo = null;
	private Image[] normalImages = null;
	private Image[] hoverImages = null;
	private boolean choiceMade = false;
	private boolean savedChoiceMade;
	private byte entryCount = 0;
	private byte savedEntryCount;
	/**
	 * Inventory rows: item id, the marker 115, and two digits naming the image /3/i<d2><d3>.png;
	 * removeEntry keeps only rows with a nonzero marker, entryCount counts filled rows, and ten
	 * rows exist.
	 */
	private short[][] entries = new short[10][4];
	private short[][] savedEntries = new short[10][4];
	private byte selectedEntry = 0;
	private byte savedSelectedEntry;
	/**
	 * Top of the inventory strip and the icon menu, below the 116-pixel scene area and its caption
	 * bar.
	 */
	private static int panelY = 146;
	private boolean showingText = false;
	private boolean hovering = false;
	private String[] itemNames = new String[15];
	private byte hoveredItemId = 0;
	private byte hoveredObject = 0;
	private byte savedHoveredObject;
	/**
	 * [object] holds id, x and y on the 0–255 grid, a taken flag set to 1 once picked, and a
	 * branch id or −1 for a pick-up.
	 */
	private short[][] objectData = null;
	private long slideElapsed = 0L;
	private long gameTime = 0L;
	private MenuPanel mainMenu = null;
	private byte lineIndex = 0;
	private byte dayCount = 0;
	private boolean unusedFlag = false;
	private String endCreditsText;
	private String promptText;
	private String hintText;
	private String wrappedLine;
	private String lastFirstLine = "";
	private String currentLine;
	private int stripScrollX = 0;
	private int savedStripScrollX;
	private boolean pickPending = false;
	private boolean savedPickPending;
	private byte picks = 0;
	private byte savedPicks;
	private boolean firstTime = true;
	private boolean savedFirstTime;
	private boolean moreLines = false;
	/**
	 * Slot width of the inventory strip and the distance one slide travels.
	 */
	private static int slideRange = 50;
	/**
	 * Event queue walked by run: 48 key press, 64 key release, 32 tick, 16 repaint, 80 quit.
	 */
	private Vector events = new Vector(10, 2);
	private Vector[] entryLines = null;
	private Vector wrappedLines = new Vector(50);
	private boolean resumeRequested = false;
	/**
	 * Scenes whose pick-up objects were all taken; run sets revisitFlag when nextScene appears
	 * here. Twenty entries are stored, while visitedCount keeps counting.
	 */
	private byte[] visitedScenes = new byte[20];
	private byte[] savedVisitedScenes;
	private byte visitedCount = 0;
	private byte savedVisitedCount;
	private boolean revisitFlag = false;
	private boolean savedRevisitFlag;
	private final GameMIDlet midlet;

	GameScreen(GameMIDlet midlet) {
		try {
			// A missing splash image leaves backgroundImage null, and paint then skips it.
			this.backgroundImage = Image.createImage("/jp");
		} catch (Exception e) {
		}

		// loadTextFile prefixes /text, so this reads /text/text.txt.
		this.texts = this.loadTextFile("/text.txt");
		this.midlet = midlet;
		this.midlet.getAppProperty("MIDlet-Version");
		// texts are replaced when the vendor does not match
		if (!this.midlet.getAppProperty("MIDlet-Vendor")
				.equals(new String(new byte[]{97, 78, 78, 105, 77, 79, 78}))) {
			this.vendorMismatch = true;
		}

		// One empty page keeps elementAt(0) valid for the first paints.
		this.pages.addElement(new String(""));
		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// All layout below uses fixed 176×220 coordinates over the whole canvas.
		this.setFullScreenMode(true);
		// A stored record holds the sound setting as its first byte; an empty buffer falls back to
		// 0, and no record at all falls back to 1 below.
		if (this.saveStore.load() > 0) {
			this.soundOn = this.saveStore.cursor >= this.saveStore.bufferSize ? 0
					: this.saveStore.data[this.saveStore.cursor++];
			return;
		}
		this.soundOn = 1;
	}

	/**
	 * Opens the store, writes soundOn at the cursor when the buffer has room, saves, and returns
	 * the cursor afterwards; called whenever the sound setting changes and before quitting.
	 */
	private int writeSoundByte() {
		this.saveStore.open();
		if (this.saveStore.cursor < this.saveStore.bufferSize) {
			this.saveStore.data[this.saveStore.cursor++] = this.soundOn;
		}

		this.saveStore.save();
		return this.saveStore.cursor;
	}

	/**
	 * Maps coordinates on a 0–255 grid into the 176×116 scene area with integer division, x and
	 * width by 176/255, y and height by 116/255; y = 128 becomes 128 × 116 / 255 = 58.
	 */
	private static int[] scaleRect(short x, short y, short width, short height) {
		return new int[]{x * 176 / 255, y * 116 / 255, width * 176 / 255, height * 116 / 255};
	}

	/**
	 * Loads /1/<d0><d1>.png from sceneCode, so code {1, 0} loads /1/10.png. The old image is
	 * dropped and collected first to free memory before decoding the new one, and a failed load
	 * leaves the field null.
	 */
	private final void reloadBackground() {
		try {
			this.backgroundImage = null;
			System.gc();
			this.backgroundImage = Image
					.createImage((new StringBuffer()).append("/1/").append(this.sceneCode[0]).append(this.sceneCode[1])
							.append(".png").toString());
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Loads /c0.png to /c3.png for the four-icon menu; the first failing load ends the loop and
	 * leaves the later icons null.
	 */
	private final void loadIcons() {
		String prefix = "/c";

		try {
			for (int i = 0; i < 4; i++) {
				this.iconImages[i] = Image.createImage((new StringBuffer()).append(prefix).append(i).append(".png")
						.toString());
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws a two-choice screen with texts chosen by scene and a filled dot on the selected
	 * choice. continueSelected picks the lower choice.
	 */
	private void paintGameOver(Graphics g) {
		g.setColor(16777214);
		g.fillRect(0, 0, 176, 220);
		// pages is emptied because the two choice texts are passed to paintTextList one at a time
		// below.
		this.redrawn = true;
		this.pages.removeAllElements();
		int i;
		// Each listed scene owns a pair of staticTexts, i for the upper choice and i + 1 for the
		// lower; scene 15 uses texts 2 and 3, and any other scene uses 10 and 11.
		switch (this.sceneId) {
			case 7 :
				i = 0;
				break;
			case 15 :
				i = 2;
				break;
			case 17 :
				i = 4;
				break;
			case 31 :
				i = 6;
				break;
			case 38 :
				i = 8;
				break;
			default :
				i = 10;
				break;
		}

		this.drawShadowedString(g, this.staticTexts[37], 88, 15, Graphics.TOP | Graphics.HCENTER, 16715792, 12303291);
		g.setColor(16715792);
		if (!this.continueSelected) {
			g.fillArc(5, 56, 14, 14, 0, 360);
		} else {
			g.fillArc(5, 120, 14, 14, 0, 360);
		}

		g.setColor(1);
		g.drawArc(5, 56, 14, 14, 0, 360);
		g.drawArc(5, 120, 14, 14, 0, 360);
		this.pages.addElement(this.staticTexts[i]);
		this.paintTextList(g, 26, 56, 147, 64, Graphics.TOP | Graphics.LEFT);
		// Replacing element 0 changes the first page, so paintTextList wraps the second choice
		// afresh; both texts are rewrapped on every paint of this screen.
		this.pages.setElementAt(this.staticTexts[i + 1], 0);
		this.paintTextList(g, 26, 120, 147, 100, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the footer band and draws staticTexts[36] twice, one pixel apart, for a shadow.
	 */
	private final void paintFooter(Graphics g) {
		this.paintFooterText(g, " ", " ");
		g.setColor(12303291);
		g.drawString(this.staticTexts[36], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(16715792);
		g.drawString(this.staticTexts[36], 87, 219, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Wraps the strings in pages into wrappedLines and draws the visible rows shifted up by
	 * scrollOffset. Each page is wrapped by nextLine to width − 7 and followed by one empty
	 * separator row, and rowOffsets records where each page starts: with 16-pixel rows, a
	 * three-line page puts the next page at offset 64. It also sets moreLines and draws the scroll
	 * bars that handleKey and the tick handler rely on.
	 */
	private void paintTextList(Graphics g, int x, int y, int width, int height, int alignment) {
		int startY = y;
		if (this.pages != null && !this.pages.isEmpty()) {
			g.setClip(x, y, width, height);
			// rewrap only when the first page changed
			if (!((String) this.pages.elementAt(0)).equals(this.lastFirstLine)) {
				// A rewrapped text starts at the top: scroll position, line index and all page
				// counts are reset.
				this.wrappedLines = null;
				this.wrappedLines = new Vector();
				this.lineIndex = 0;
				this.pageCount = 0;
				this.scrollOffset = 0;
				this.rowCounts[3] = 0;
				this.rowCounts[2] = 0;
				this.rowCounts[1] = 0;
				this.rowCounts[0] = 0;

				for (int i = 0; i < this.pages.size(); i++) {
					this.textIndex = 0;
					int offset = this.wrappedLines.size() * this.rowHeight;
					// rowCounts has four slots, so at most four pages can be wrapped here.
					this.rowOffsets[this.pageCount++] = (short) offset;
					this.currentLine = (String) this.pages.elementAt(i);
					// A page made of one space becomes one blank row instead of being wrapped.
					if (this.currentLine.equals(" ")) {
						this.wrappedLines.addElement(this.currentLine);
						this.rowCounts[i]++;
					} else {
						// nextLine advances textIndex past each line it returns, which is what
						// ends this loop.
						while (this.textIndex < this.currentLine.length()) {
							this.wrappedLine = this.nextLine(g.getFont(), this.currentLine, width - 7);
							this.wrappedLines.addElement(this.wrappedLine);
							this.rowCounts[i]++;
						}
					}

					this.wrappedLine = "";
					this.wrappedLines.addElement(this.wrappedLine);
				}

				// lastFirstLine lets the next paint skip wrapping; a change to a later page alone
				// is not noticed.
				if (this.pages.size() > 0) {
					this.lastFirstLine = (String) this.pages.elementAt(0);
				}
			}

			// Rows above y or below y + height are skipped but still advance lineY, so
			// scrollOffset decides which wrapped rows appear.
			int lineY = y - this.scrollOffset;
			boolean stop = false;

			for (int i = 0; i < this.wrappedLines.size(); i++) {
				if (lineY >= startY && lineY <= startY + height) {
					this.wrappedLine = (String) this.wrappedLines.elementAt(i);
					switch (this.screenMode) {
						case 0 :
							// Separator rows hold the same empty literal added after each page, so
							// this identity test finds them; in mode 0 drawing stops at the first
							// visible separator, showing only the page that scrollOffset points
							// at.
							if (this.wrappedLine == "") {
								if (this.pages.size() > 1 && this.selectedIndex < this.pages.size() - 1) {
									this.drawShadowedString(g, this.wrappedLine, x, lineY, alignment, 1, 12303291);
								}

								stop = true;
								break;
							}

							this.drawShadowedString(g, this.wrappedLine, x, lineY, alignment, 1, 12303291);
							break;
						case 3 :
							this.drawShadowedString(g, this.wrappedLine, x, lineY, alignment, 1, 12303291);
							break;
						case 4 :
						case 5 :
							this.drawShadowedString(g, this.wrappedLine, x + (width >> 1), lineY, alignment, 1,
									12303291);
							break;
						case 33 :
							g.setColor(16777214);
							g.drawString(this.wrappedLine, x + (width >> 1), lineY, alignment);
							break;
						default :
							this.drawShadowedString(g, this.wrappedLine, x, lineY, alignment, 1, 12303291);
							break;
					}

					if (stop) {
						break;
					}
				}

				lineY += this.rowHeight;
			}

			this.moreLines = false;
			// moreLines is set only when the selected page is taller than the clip: with a
			// 64-pixel clip and 16-pixel rows, five lines give 80 > 64 and allow scrolling, while
			// four lines give exactly 64 and do not.
			if (this.rowCounts[this.selectedIndex] >= g.getClipHeight() / this.rowHeight && this.screenMode != 33
					&& this.screenMode != 3) {
				if (this.rowCounts[this.selectedIndex] * this.rowHeight > g.getClipHeight()) {
					this.moreLines = true;
				} else {
					this.moreLines = false;
				}
			} else {
				this.moreLines = false;
			}

			// Text screens 4 and 5 draw a dotted track right of the text and a 5-pixel thumb at
			// scrollOffset × (height − 5) / range; 20 rows in height 105 give range 215, so
			// scrollOffset 100 puts the thumb 46 pixels down.
			if (this.screenMode == 4 || this.screenMode == 5) {
				this.moreLines = false;
				g.setClip(0, 0, 176, 220);
				g.setColor(1);

				for (int dotY = startY; dotY < startY + height; dotY += 5) {
					g.drawRect(x + width, dotY, 1, 1);
				}

				int range = this.wrappedLines.size() * this.rowHeight - height;
				int thumbY = this.scrollOffset * (height - 5) / range;
				g.setColor(255);
				g.fillRect(x + width - 2, startY + thumbY, 5, 5);
			}

			// The mode 0 bar divides its height over rowCounts − 1 positions: height 64 gives a
			// 60-pixel bar, five lines give 15-pixel steps, and lineIndex 1 puts the thumb 16
			// pixels below the bar top. At the last position the thumb stretches to the bottom,
			// and an exception while drawing leaves the rest of the bar undrawn.
			if (this.moreLines) {
				try {
					int barHeight = height - 4;
					int barTop = startY + 2;
					int step = barHeight / (this.rowCounts[this.selectedIndex] - 1);
					int thumbTop = barTop + step * this.lineIndex + 1;
					if (barHeight > step) {
						g.setClip(0, 0, 176, 220);
						g.setColor(16777214);
						g.fillRect(170, barTop, 4, barHeight);
						g.setColor(12303291);
						if (this.lineIndex + 2 == this.rowCounts[this.selectedIndex]) {
							g.fillRect(170, thumbTop, 4, barHeight - (thumbTop - barTop));
						} else {
							g.fillRect(170, thumbTop, 4, step);
						}

						g.setColor(1);
						g.drawRect(170, barTop, 4, barHeight);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Two single spaces mean clear the footer band; otherwise the labels go bottom-left and
	 * bottom-right in the bold font, which is then switched back to the small font. In mode 33 the
	 * caller's colour is kept.
	 */
	private void paintFooterText(Graphics g, String left, String right) {
		if (left.equals(" ") && right.equals(" ")) {
			g.setColor(16777214);
			g.fillRect(0, 202, 176, 18);
		} else {
			g.setFont(this.boldFont);
			if (this.screenMode != 33) {
				g.setColor(1);
			}

			g.drawString(left, 4, 219, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(right, 170, 219, Graphics.BOTTOM | Graphics.RIGHT);
			g.setFont(this.smallFont);
		}
	}

	/**
	 * Outside mode 3 the text is drawn in the shadow colour one pixel down and right, then in its
	 * own colour on top. Mode 3 draws it plain with the clip opened to the whole screen and puts
	 * the caller's clip back, so the surrounding clipped drawing continues unchanged.
	 */
	public final void drawShadowedString(Graphics g, String text, int x, int y, int aln, int color, int shadow) {
		if (this.screenMode != 3) {
			g.setColor(shadow);
			g.drawString(text, x + 1, y + 1, aln);
			g.setColor(color);
			g.drawString(text, x, y, aln);
		} else {
			int clx = g.getClipX();
			int cly = g.getClipY();
			int clw = g.getClipWidth();
			int clh = g.getClipHeight();
			g.setClip(0, 0, 176, 220);
			g.setColor(color);
			g.drawString(text, x, y, aln);
			g.setClip(clx, cly, clw, clh);
		}
	}

	/**
	 * Scans each hotspot's first tableRows[i] rows for the pair of hotspot id and item id and
	 * returns the stored action minus one, or −1 when no row matches; a row {3, 5, 4} makes
	 * hotspot 3 with item 5 return 3. Callers compare the result with branch ids in
	 * branchTable[b][0][0].
	 */
	private byte lookupAction(short hotspotId, short itemId) {
		byte hotspot = (byte) hotspotId;
		byte item = (byte) itemId;

		for (int i = 0; i < this.hotspotCount; ++i) {
			for (int j = 0; j < this.tableRows[i]; ++j) {
				if ((this.table[i][j][0] == hotspot) & (this.table[i][j][1] == item)) {
					return (byte) (this.table[i][j][2] - 1);
				}
			}
		}

		return -1;
	}

	/**
	 * Draws the objects and the cursor in object search and tracks which object is hovered. Once
	 * picks reaches unlockCount every pick-up object has been taken: the scene is recorded as
	 * visited when a slot is free, object mode ends and branch 0's text is shown, so a scene
	 * without pick-ups leaves at the first paint.
	 */
	private void paintObjects(Graphics g) {
		if (this.picks == this.unlockCount) {
			this.subState = 0;
			if (this.visitedScenes.length > this.visitedCount) {
				this.visitedScenes[this.visitedCount] = this.sceneId;
			}

			this.showingText = false;
			this.currentBranch = 0;
			this.textDirty = true;
			this.visitedCount++;
			return;
		}

		boolean found = false;
		this.hovering = false;
		short objX = 0;
		short objY = 0;
		if (this.objectCount > 0) {
			// Each object's position comes from the objectData row carrying its id, scaled into
			// screen pixels; taken objects and the object with id 9 are not drawn.
			for (int i = 0; i < this.objectCount; ++i) {
				byte id = this.objectInfo[i][0];

				for (int j = 0; j < this.objectCount; ++j) {
					if (this.objectData[j][0] == id) {
						objX = this.objectData[j][1];
						objY = this.objectData[j][2];
					}
				}

				int[] rect = scaleRect(objX, objY, objX, objY);
				if (this.objectData[i][3] == 0 && id != 9) {
					g.drawImage(this.normalImages[i], rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
				}

				// In scene 45 the cursor is placed on the object and a pick starts without input.
				if (this.sceneId == 45) {
					this.cursorX = rect[0] + 1;
					this.cursorY = rect[1] + 1;
					this.pickPending = true;
					this.screenMode = 12;
				}

				// Only the first object under the cursor counts as hovered; its hover image is
				// drawn over it, and hoveredObject and hoveredItemId feed the caption and the pick
				// step.
				if (this.cursorX > rect[0] && this.cursorX < rect[0] + this.normalImages[i].getWidth()
						&& this.cursorY > rect[1] && this.cursorY < rect[1] + this.normalImages[i].getHeight()
						&& this.objectData[i][3] == 0 && !found) {
					found = true;
					this.hoveredObject = (byte) i;
					this.hovering = true;
					this.hoveredItemId = id;
					if (id != 9) {
						g.drawImage(this.hoverImages[i], rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// With nothing hovered a crosshair with a one-pixel shadow is drawn; otherwise the
			// pointer image is drawn.
			if (!this.hovering) {
				g.setColor(1);
				g.drawLine(this.cursorX - 10, this.cursorY + 1, this.cursorX + 10, this.cursorY + 1);
				g.drawLine(this.cursorX + 1, this.cursorY - 10, this.cursorX + 1, this.cursorY + 10);
				g.setColor(16715792);
				g.drawLine(this.cursorX - 10, this.cursorY, this.cursorX + 10, this.cursorY);
				g.drawLine(this.cursorX, this.cursorY - 10, this.cursorX, this.cursorY + 10);
				return;
			}

			g.drawImage(this.cursorImage, this.cursorX - 3, this.cursorY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Drops the previous frames, collecting them first to free memory, then loads sceneParams[2]
	 * frames named /2/a<p0><p1><i>.png; p0 = 1, p1 = 2 and three frames give /2/a120.png to
	 * /2/a122.png. A missing frame leaves a null slot, and frameOffset restarts at 0.
	 */
	private void loadSceneImages() {
		this.frameOffset = 0;
		if (this.sceneImages != null) {
			for (int i = 0; i < this.sceneImages.length; ++i) {
				this.sceneImages[i] = null;
			}

			this.sceneImages = null;
			System.gc();
		}

		this.sceneImages = new Image[this.sceneParams[2]];

		for (int i = 0; i < this.sceneParams[2]; ++i) {
			try {
				this.sceneImages[i] = null;
				this.sceneImages[i] = Image.createImage((new StringBuffer()).append("/2/a").append(this.sceneParams[0])
						.append(this.sceneParams[1]).append(i).append(".png").toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads /4/g0.png to /4/g21.png into a 23-slot array for the ending animation. loading is held
	 * meanwhile, so key events are dropped and ticks do nothing, and sceneDone then tells branch
	 * action 3 the ending can play.
	 */
	private void loadEndingImages() {
		this.loading = true;
		if (this.sceneImages != null) {
			for (int i = 0; i < this.sceneImages.length; ++i) {
				this.sceneImages[i] = null;
			}

			this.sceneImages = null;
			System.gc();
		}

		this.sceneImages = new Image[23];

		for (int i = 0; i < 22; ++i) {
			try {
				this.sceneImages[i] = null;
				this.sceneImages[i] = Image
						.createImage((new StringBuffer()).append("/4/g").append(i).append(".png").toString());
			} catch (Exception e) {
			}
		}

		this.sceneDone = true;
		this.loading = false;
	}

	/**
	 * Returns the next line starting at textIndex that fits in width pixels and moves textIndex
	 * past it and the space or # that ends it. Words are added one at a time, a # forces a break,
	 * and a word too wide on its own is returned alone. For "ab cd#ef" with ample width, the first
	 * call returns "ab cd" with textIndex 6, the second returns "ef" with textIndex 9, past the
	 * end, which stops the caller's loop.
	 */
	private final String nextLine(Font font, String text, int width) {
		// An empty string yields one empty line and finishes the text.
		if (text.equals("")) {
			this.textIndex = text.length();
			return new String("");
		} else {
			int offset = this.textIndex;
			int end = this.textIndex;
			int spacePos = text.indexOf(" ", offset);
			int markerPos = text.indexOf("#", offset);
			// A # right at the start produces an empty line and is stepped over, giving a blank
			// row.
			if (markerPos == offset) {
				++this.textIndex;
			}

			if (markerPos == -1) {
				markerPos = text.length();
			}

			while (end < markerPos) {
				if (spacePos > markerPos) {
					spacePos = markerPos;
				}

				if (spacePos == -1) {
					end = markerPos;
				} else {
					end = spacePos;
				}

				// When the text up to this word no longer fits, the line ends before it; if it is
				// the first word, textIndex jumps past it so the overlong word is returned on its
				// own.
				if (font.stringWidth(text.substring(offset, end)) >= width) {
					if (offset == this.textIndex) {
						this.textIndex = end + 1;
					}

					return text.substring(offset, this.textIndex - 1);
				}

				if (spacePos > markerPos) {
					this.textIndex = markerPos + 1;
					return text.substring(offset, markerPos - 1);
				}

				// The word fits: move past it and its space, then look for the next space.
				this.textIndex = end + 1;
				spacePos = text.indexOf(" ", end + 1);
			}

			return text.substring(offset, this.textIndex - 1);
		}
	}

	/**
	 * Applies a key release to the current screen; run's press handler drives the menus, cursor
	 * movement and held scrolling, while choices in scene play happen here. The chosen branch row
	 * gives an action and a target, and the action decides between another branch, a scene change,
	 * the two-choice screen, an animation or the end credits.
	 */
	private void handleKey(int key) {
		// Releasing any key ends the held scrolling that the press handler starts in modes 4 and
		// 5.
		this.scrollUp = false;
		this.scrollDown = false;
		// Releases during loading, the sprite animation or an inventory slide are discarded.
		if (!this.loading && !this.transitioning && !this.sliding) {
			// Swallows the release of the key that chose Resume, so it does not also act on the
			// resumed scene.
			if (this.resumeRequested) {
				this.resumeRequested = false;
				return;
			}

			// In the end credits the first select skips the scrolling picture to the text, and the
			// second returns to the main menu through mode 99.
			if (this.screenMode == 33 && (key == -7 || key == KEY_NUM5 || key == -5)) {
				if (this.endCreditsStage <= 0) {
					++this.endCreditsStage;
				} else {
					this.resetSceneTimer();
					this.screenMode = 99;
				}
			}

			if (this.screenMode == 0) {
				// In scene 11 every release counts up dayCount, which the change to scene 9 reads
				// later.
				if (this.sceneId == 11) {
					++this.dayCount;
				}

				byte action = 0;
				byte target = 0;
				if (this.hasBranches && (this.subState == 0 || this.subState == 1)) {
					// A menu scene with an empty inventory, or a revisit, accepts only scene 20's
					// exit: 1, 5, −5 or −7 gives action 1 with target 9, and 1 and 5 become −5 so
					// the action block below runs.
					if (this.hasMenu && this.entryCount == 0 || this.revisitFlag) {
						switch (this.sceneId) {
							case 20 :
								if (key != KEY_NUM1 && key != KEY_NUM5 && key != -7 && key != -5) {
									break;
								}

								action = 1;
								target = 9;
								this.revisitFlag = false;
								if (key == KEY_NUM1) {
									key = -5;
								}

								if (key == KEY_NUM5) {
									key = -5;
								}
								break;
							default :
								break;
						}
					} else if (key >= KEY_NUM1 && key < KEY_NUM1 + this.pageCount) {
						if (this.branchTable.length > this.currentBranch && this.branchTable[0].length > key - KEY_NUM1) {
							target = this.branchTable[this.currentBranch][key - KEY_NUM1][2];
							action = this.branchTable[this.currentBranch][key - KEY_NUM1][1];
							key = -5;
						}
					} else if (this.branchTable.length > this.currentBranch
							&& this.branchTable[0].length > this.selectedIndex) {
						target = this.branchTable[this.currentBranch][this.selectedIndex][2];
						action = this.branchTable[this.currentBranch][this.selectedIndex][1];
					}

					// Actions run only on −5, −7 or 5, including number keys rewritten above.
					if (key == -7 || key == -5 || key == KEY_NUM5) {
						switch (action) {
							// Action 0 outside object mode and without a pending choice jumps to
							// the branch whose id equals target. Otherwise it goes to hotspot
							// aiming in scene 44, where key 400 keeps later tests from matching,
							// or to the pick step of mode 12 elsewhere.
							case 0 :
								if (this.subState != 1 && !this.pendingChoice) {
									int index = 0;
									for (int i = 0; i < this.branchCount && this.branchIndex[i][0] != target; i++) {
										index++;
									}

									this.currentBranch = (byte) index;
									this.textDirty = true;
									break;
								}

								if (this.sceneId == 44) {
									this.subState = 3;
									key = 400;
									this.pickPending = false;
									break;
								}

								this.screenMode = 12;
								break;
							// Action 1 changes scene to target. In a menu scene the used item is
							// removed, except in stealMode, where entry 0 gets image digits 1 and
							// 1 instead; while scene 37's overlay is waiting, mode 9 plays it
							// first.
							case 1 :
								if (this.subState != 1) {
									if (this.hasMenu) {
										if (this.stealMode) {
											this.entries[0][2] = 1;
											this.entries[0][3] = 1;
											this.stealMode = false;
										} else {
											this.removeEntry(this.selectedEntry);
										}
									}

									if (this.waitingForInput) {
										this.resetSceneTimer();
										this.skipPending = true;
										this.screenMode = 9;
										this.subState = 0;
										break;
									}

									this.nextScene = target;
									this.sceneChangePending = true;
								}
								break;
							// Action 2 opens the two-choice screen; key 400 keeps the mode 3
							// handler further down from reacting to this same release.
							case 2 :
								this.screenMode = 3;
								key = 400;
								break;
							// Action 3 consumes the selected item, then plays the ending animation
							// when its frames are loaded and the scene's sprite animation
							// (subState 4) otherwise; in scene 23 sound 4 plays first when sound
							// is on.
							case 3 :
								if (this.sceneId == 23 && this.soundOn == 1) {
									this.soundManager.play(4, 1);
								}

								if (this.hasMenu) {
									this.removeEntry(this.selectedEntry);
								}

								if (this.sceneDone) {
									this.screenMode = 8;
									this.resetSceneTimer();
									return;
								}

								this.resetSceneTimer();
								this.subState = 4;
								break;
							// Action 4 starts the end credits, which the tick handler prepares in
							// mode 32.
							case 4 :
								this.screenMode = 32;
								break;
							default :
								break;
						}
					}

					// Left and right cycle the pages with wraparound and jump scrollOffset to the
					// page start: with three pages, left from page 0 selects page 2 at
					// rowOffsets[2].
					if (key == -3 && this.subState == 0) {
						this.moreLines = false;
						if (this.selectedIndex == 0) {
							this.selectedIndex = this.pageCount - 1;
							this.scrollOffset = this.rowOffsets[this.pageCount - 1];
						} else {
							--this.selectedIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex];
						}

						this.lineIndex = 0;
					}

					if (key == -4 && this.subState == 0) {
						this.moreLines = false;
						if (this.selectedIndex == this.pageCount - 1) {
							this.scrollOffset = 0;
							this.selectedIndex = 0;
						} else {
							++this.selectedIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex];
						}

						this.lineIndex = 0;
					}

					// Up and down move one row inside a long page; lineIndex stays between 0 and
					// rowCounts − 2, so a five-line page scrolls at most three rows.
					if (key == -1 && this.screenMode == 0 && this.subState == 0 && this.moreLines) {
						if (this.lineIndex - 1 < 0) {
							this.scrollOffset = this.rowOffsets[this.selectedIndex];
							this.lineIndex = 0;
						} else {
							--this.lineIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex] + this.lineIndex * this.rowHeight;
						}
					}

					if (key == -2 && this.screenMode == 0 && this.subState == 0 && this.moreLines) {
						if (this.lineIndex + 1 >= this.rowCounts[this.selectedIndex] - 1) {
							this.lineIndex = (byte) (this.rowCounts[this.selectedIndex] - 2);
							this.scrollOffset = this.rowOffsets[this.selectedIndex]
									+ this.lineIndex * this.rowHeight;
						} else {
							++this.lineIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex] + this.lineIndex * this.rowHeight;
						}
					}
				} else if ((key == KEY_NUM5 || key == -5 || key == -7) && this.sceneId == 28 && this.soundOn == 1
						&& this.selectedEntry == 3) {
					this.soundManager.play(4, 1);
				}

				// A select while hovering an object in object search starts the pick step of mode
				// 12.
				if (this.hasObjects && (key == KEY_NUM5 || key == -5 || key == -7) && this.subState == 1 && this.hovering) {
					this.pickPending = true;
					this.screenMode = 12;
				}

				// In the inventory strip, select moves to hotspot aiming with the selected item
				// when the scene has hotspots, and left or right start a slide toward an existing
				// neighbour slot; paint finishes the slide and moves selectedEntry.
				if (this.hasMenu && this.subState != 5) {
					if ((key == KEY_NUM5 || key == -5 || key == -7) && this.subState == 2 && this.hotspotCount > 0) {
						this.moving = false;
						this.subState = 3;
						this.pickPending = false;
						return;
					}

					if ((key == KEY_NUM4 || key == -3) && this.subState == 2 && !this.sliding && this.selectedEntry > 0) {
						this.sliding = true;
						this.sliderDir = 0;
						this.sceneStartTime = this.gameTime;
					}

					if ((key == KEY_NUM6 || key == -4) && this.subState == 2 && !this.sliding
							&& this.selectedEntry < this.entryCount - 1) {
						this.sliding = true;
						this.sliderDir = 1;
						this.sceneStartTime = this.gameTime;
					}
				}

				// In the four-icon menu, left and right slide the frame between icons 0 and 3,
				// select closes a shown text or else chooses the icon, and up or down scroll a
				// long text.
				if (this.subState == 5) {
					if ((key == KEY_NUM6 || key == -4) && !this.scrollingItem && this.menuIndex < 3) {
						this.scrollingItem = true;
						this.slideDirection = 1;
						this.sceneStartTime = this.gameTime;
					}

					if ((key == KEY_NUM4 || key == -3) && !this.scrollingItem && this.menuIndex > 0) {
						this.scrollingItem = true;
						this.slideDirection = 0;
						this.sceneStartTime = this.gameTime;
					}

					if (key == KEY_NUM5 || key == -5 || key == -7) {
						if (this.optionTextShown) {
							this.optionTextShown = false;
						} else {
							this.optionSelected = true;
						}
					}

					if (key == -2 && this.moreLines) {
						this.moveDir = 8;
					}

					if (key == -1 && this.moreLines) {
						this.moveDir = 2;
					}

					if (key == -2 && this.moreLines) {
						if (this.lineIndex + 1 >= this.rowCounts[this.selectedIndex] - 1) {
							this.lineIndex = (byte) (this.rowCounts[this.selectedIndex] - 2);
							this.scrollOffset = this.rowOffsets[this.selectedIndex]
									+ this.lineIndex * this.rowHeight;
						} else {
							++this.lineIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex] + this.lineIndex * this.rowHeight;
						}
					}

					if (key == -1 && this.moreLines) {
						if (this.lineIndex - 1 < 0) {
							this.scrollOffset = this.rowOffsets[this.selectedIndex];
							this.lineIndex = 0;
						} else {
							--this.lineIndex;
							this.scrollOffset = this.rowOffsets[this.selectedIndex] + this.lineIndex * this.rowHeight;
						}
					}
				}

				// Any release in object search or hotspot aiming stops cursor movement and
				// restarts the speed ramp; select marks a pick, which paint or the tick handler
				// carries out.
				if (this.screenMode == 0 && (this.subState == 3 || this.subState == 1)) {
					this.moving = false;
					this.sceneStartTime = this.gameTime;
					switch (key) {
						case -7 :
						case -5 :
						case KEY_NUM5 :
							this.pickPending = true;
							break;
						case -4 :
						case KEY_NUM6 :
							this.moveDir = 6;
							break;
						case -3 :
						case KEY_NUM4 :
							this.moveDir = 4;
							break;
						case -2 :
						case KEY_NUM8 :
							this.moveDir = 8;
							break;
						case -1 :
						case KEY_NUM2 :
							this.moveDir = 2;
							break;
						default :
							break;
					}
				}
			}

			// On the two-choice screen up and down toggle the choice; select on the upper choice
			// resets the game and returns to the main menu, and on the lower one sets mode 14,
			// which the tick handler turns into a restart or a checkpoint restore.
			if (this.screenMode == 3) {
				if (key == KEY_NUM2 || key == -1) {
					if (this.continueSelected) {
						this.continueSelected = false;
					} else {
						this.continueSelected = true;
					}
				}

				if (key == KEY_NUM8 || key == -2) {
					if (this.continueSelected) {
						this.continueSelected = false;
					} else {
						this.continueSelected = true;
					}
				}

				if (key == KEY_NUM5 || key == -5 || key == -7) {
					if (!this.continueSelected) {
						this.resetGame();
						this.sceneId = 0;
						this.resetSceneTimer();
						this.screenMode = 99;
					} else {
						this.screenMode = 14;
					}
				}
			}

			// A release during the opening credits skips to the main menu.
			if (this.screenMode == 6) {
				this.screenMode = 2;
			}
		}
	}

	/**
	 * Called when the canvas is hidden: music stops and, in play-related modes, the next tick
	 * opens the pause menu.
	 */
	public final void hideNotify() {
		if (this.soundManager != null) {
			this.soundManager.stopAll();
		}

		if (this.screenMode == 0 || this.screenMode == 7 || this.screenMode == 8 || this.screenMode == 9
				|| this.screenMode == 45 || this.screenMode == 66 || this.screenMode == 40) {
			this.pauseRequested = true;
		}
	}

	/**
	 * Queues the press as event 48 for run. A select or soft-key press blocks every further press
	 * for four ticks, which stops fast repeats, and presses during loading are dropped.
	 */
	public final void keyPressed(int key) {
		if (!this.loading && this.keyRepeatLeft == 0) {
			if (key == -6 || key == -7 || key == -5 || key == KEY_NUM5) {
				this.keyRepeatLeft = 4;
			}

			this.events.addElement(new Pair(48, new Integer(key)));
		}
	}

	/**
	 * Queues the release as event 64 for handleKey, with the same four-tick block after select or
	 * soft keys.
	 */
	public final void keyReleased(int key) {
		if (!this.loading && this.releaseCooldown == 0) {
			if (key == -6 || key == -7 || key == -5 || key == KEY_NUM5) {
				this.releaseCooldown = 4;
			}

			this.events.addElement(new Pair(64, new Integer(key)));
		}
	}

	/**
	 * Fills table from /int for the current hotspots. A block holds a hotspot id digit, a
	 * separator, a row count digit and a separator, then rows of item digit, separator, action
	 * digit and separator, then two trailing bytes. The stream only moves forward, so the blocks
	 * in /int must follow the order of the scene's hotspots.
	 */
	private void loadTable() {
		boolean found = false;
		// Each hotspot has at most 15 rows. tableRows keeps the row count of each hotspot, and
		// lookupAction scans each hotspot's own rows.
		this.table = new byte[this.hotspotCount][15][3];
		this.tableRows = new byte[this.hotspotCount];
		if (this.hotspotCount > 0) {
			// A read error ends loading; hotspots not yet reached keep zero rows and match nothing
			// in lookupAction.
			try {
				this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/int"));

				for (int i = 0; i < this.hotspotCount; ++i) {
					byte hotspotId = (byte) this.hotspots[i][0];
					while (!found) {
						boolean skip;
						// Digits are stored as character codes, so 48 is subtracted to get their
						// value.
						if ((byte) (this.dataStream.readByte() - 48) == hotspotId) {
							found = true;
							skip = false;
							this.dataStream.readByte();
						} else {
							skip = true;
						}

						// skip the rows of a non-matching block
						for (; skip; skip = false) {
							this.dataStream.readByte();
							// A non-matching block is skipped as four bytes per row plus three: a
							// block of 3 rows skips 15 bytes after its count.
							byte length = (byte) ((byte) (this.dataStream.readByte() - 48) << 2);
							this.dataStream.skip(length);
							this.dataStream.skip(3L);
						}
					}

					found = false;
					byte rows = (byte) (this.dataStream.readByte() - 48);
					this.tableRows[i] = rows;
					this.dataStream.readByte();

					for (int j = 0; j < rows; ++j) {
						this.table[i][j][0] = hotspotId;
						this.table[i][j][1] = this.dataStream.readByte();
						this.table[i][j][1] = (byte) (this.table[i][j][1] - 48);
						this.dataStream.readByte();
						this.table[i][j][2] = this.dataStream.readByte();
						this.table[i][j][2] = (byte) (this.table[i][j][2] - 48);
						this.dataStream.readByte();
					}

					// Skips the two trailing bytes so the stream stands on the next block's id.
					this.dataStream.skip(2L);
				}
			} catch (IOException e) {
			} finally {
				// the stream is closed whether or not the read failed
				try {
					this.dataStream.close();
				} catch (IOException closeFailed) {
				}
			}
		}
	}

	/**
	 * Loads a plain and a hover image for each inventory row, /3/i<d2><d3>.png and
	 * /3/i<d2><d3>r.png; row {13, 115, 1, 5} gives /3/i15.png and /3/i15r.png. The sprite frames
	 * are released first to free memory, which is why loadScene loads frames after this, and the
	 * selection returns to slot 0.
	 */
	private void loadEntryImages() {
		String prefix = "/3/i";
		this.selectedEntry = 0;
		if (this.sceneImages != null) {
			for (int i = 0; i < this.sceneImages.length; ++i) {
				this.sceneImages[i] = null;
			}

			this.sceneImages = null;
			System.gc();
		}

		this.normalImages = new Image[this.entryCount];
		if (this.hoverImages != null) {
			for (int i = 0; i < this.hoverImages.length; ++i) {
				this.hoverImages[i] = null;
			}

			this.hoverImages = null;
			System.gc();
		}

		this.hoverImages = new Image[this.entryCount];

		for (int i = 0; i < this.entryCount; ++i) {
			try {
				this.normalImages[i] = null;
				this.normalImages[i] = Image.createImage(
						(new StringBuffer()).append(prefix).append(this.entries[i][2]).append(this.entries[i][3])
								.append(".png").toString());
				this.hoverImages[i] = null;
				this.hoverImages[i] = Image.createImage(
						(new StringBuffer()).append(prefix).append(this.entries[i][2]).append(this.entries[i][3])
								.append("r.png").toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads plain and hover images for the scene's objects from the digit characters in
	 * objectInfo[2] and [3], converted with − 48, so digits 0 and 7 give /3/i07.png; it fills the
	 * same arrays that loadEntryImages fills.
	 */
	private void loadObjectImages() {
		String prefix = "/3/i";
		if (this.normalImages != null) {
			for (int i = 0; i < this.normalImages.length; ++i) {
				this.normalImages[i] = null;
			}

			this.normalImages = null;
			System.gc();
		}

		this.normalImages = new Image[this.objectCount];
		if (this.hoverImages != null) {
			for (int i = 0; i < this.hoverImages.length; ++i) {
				this.hoverImages[i] = null;
			}

			this.hoverImages = null;
			System.gc();
		}

		this.hoverImages = new Image[this.objectCount];

		for (int i = 0; i < this.objectCount; ++i) {
			try {
				this.normalImages[i] = null;
				this.normalImages[i] = Image.createImage((new StringBuffer()).append(prefix)
						.append(this.objectInfo[i][2] - 48).append(this.objectInfo[i][3] - 48).append(".png")
						.toString());
				this.hoverImages[i] = null;
				this.hoverImages[i] = Image.createImage((new StringBuffer()).append(prefix)
						.append(this.objectInfo[i][2] - 48).append(this.objectInfo[i][3] - 48).append("r.png")
						.toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Parses scene id from /bin and loads what it needs. The block gives, in order, the background
	 * code, a menu flag, the text branches, the objects, the hotspots and an optional sprite
	 * animation; afterwards inventory, object and frame images and the action table are loaded.
	 * Per-scene state is reset first, but hasMenu, hasObjects, hasBranches, hasHotspots and
	 * hasSpriteSheet are only ever set to true here, so callers clear them before a fresh load.
	 */
	private final void loadScene(byte id) {
		// loading stays set until the end so input and paint leave the half-built scene alone.
		this.loading = true;
		boolean found = false;
		boolean skipping = true;
		this.sceneCode = new byte[2];
		this.hoveredObject = 0;
		this.selectedEntry = 0;
		this.pickPending = false;
		this.picks = 0;
		this.subState = 0;
		this.choiceMade = false;
		this.sceneId = id;
		this.unlockCount = 0;
		this.stripScrollX = 0;
		this.pageCount = 0;
		// the page count is cleared, so the next paint must wrap the pages again and recount them
		this.lastFirstLine = "";
		this.redrawn = false;
		this.inputLocked = false;
		this.backgroundImage = null;
		this.keyImage = null;

		try {
			this.dataStream = new DataInputStream(this.getClass().getResourceAsStream("/bin"));

			// seek to the block of the requested scene
			while (!found) {
				// Each block starts with its id digit; a matching id is followed by one separator
				// byte.
				if ((byte) (this.dataStream.readByte() - 48) == id) {
					found = true;
					skipping = false;
					this.dataStream.readByte();
				}

				// A non-matching block is skipped up to the two-byte end marker 69, 35 and the two
				// bytes after it, which lands on the next block's id.
				while (skipping) {
					if (this.dataStream.readByte() == 69 && this.dataStream.readByte() == 35) {
						skipping = false;
						this.dataStream.skip(2L);
					}
				}

				skipping = true;
			}

			this.sceneCode[0] = this.dataStream.readByte();
			this.sceneCode[1] = this.dataStream.readByte();
			this.sceneCode[0] = (byte) (this.sceneCode[0] - 48);
			this.sceneCode[1] = (byte) (this.sceneCode[1] - 48);
			// Scene 11 uses background 1, 0 whatever its block says.
			if (id == 11) {
				this.sceneCode[0] = 1;
				this.sceneCode[1] = 0;
			}

			this.dataStream.skip(1L);
			// The menu flag is compared as a raw byte, not as a digit.
			if (this.dataStream.readByte() == 1) {
				this.hasMenu = true;
			}

			this.dataStream.skip(4L);
			// The branch count, each row count and each action are raw bytes, while branch ids,
			// targets and text indexes are digits with 48 subtracted.
			this.branchCount = this.dataStream.readByte();
			this.branchIndex = new byte[this.branchCount][2];
			this.dataStream.skip(4L);
			this.branchTable = new byte[this.branchCount][5][4];

			for (int i = 0; i < this.branchCount; ++i) {
				this.hasBranches = true;
				this.branchIndex[i][0] = this.dataStream.readByte();
				this.branchIndex[i][0] = (byte) (this.branchIndex[i][0] - 48);
				byte branchId = this.branchIndex[i][0];
				this.dataStream.readByte();
				this.branchIndex[i][1] = this.dataStream.readByte();

				for (int j = 0; j < this.branchIndex[i][1]; ++j) {
					this.branchTable[i][j][0] = branchId;
					this.dataStream.readByte();
					this.branchTable[i][j][1] = this.dataStream.readByte();
					this.dataStream.readByte();
					this.branchTable[i][j][2] = this.dataStream.readByte();
					this.branchTable[i][j][2] = (byte) (this.branchTable[i][j][2] - 48);
					this.dataStream.readByte();
					this.branchTable[i][j][3] = this.dataStream.readByte();
					this.branchTable[i][j][3] = (byte) (this.branchTable[i][j][3] - 48);
				}

				this.dataStream.skip(5L);
			}

			this.objectCount = this.dataStream.readByte();
			this.dataStream.skip(4L);
			this.objectData = new short[this.objectCount][5];
			this.objectInfo = new byte[this.objectCount][70];
			if (this.objectCount > 0) {
				// A scene with objects opens in object search.
				this.subState = 1;
			}

			for (int i = 0; i < this.objectCount; ++i) {
				this.hasObjects = true;
				this.objectData[i][3] = 0;
				// Object fields are two-byte values minus 48, so bytes 0, 53 read as 5; objectInfo
				// keeps the image digits as raw characters.
				this.objectData[i][0] = this.dataStream.readShort();
				this.objectData[i][0] = (short) (this.objectData[i][0] - 48);
				this.dataStream.readByte();
				this.objectInfo[i][0] = (byte) this.objectData[i][0];
				this.objectInfo[i][1] = this.dataStream.readByte();
				this.objectInfo[i][2] = this.dataStream.readByte();
				this.objectInfo[i][3] = this.dataStream.readByte();
				this.dataStream.readByte();
				this.objectData[i][1] = this.dataStream.readShort();
				this.objectData[i][1] = (short) (this.objectData[i][1] - 48);
				this.dataStream.readByte();
				this.objectData[i][2] = this.dataStream.readShort();
				this.objectData[i][2] = (short) (this.objectData[i][2] - 48);
				this.dataStream.readByte();
				this.objectData[i][4] = this.dataStream.readShort();
				this.objectData[i][4] = (short) (this.objectData[i][4] - 48);
				// An object whose branch field is −1 is a pick-up that goes into the inventory;
				// unlockCount counts them for paintObjects.
				if (this.objectData[i][4] == -1) {
					this.unlockCount++;
				}

				this.dataStream.skip(3L);
			}

			if (this.hasObjects) {
				this.cursorX = 88;
				this.cursorY = 58;
			}

			// The two bytes after the object list are skipped only when there were objects.
			if (this.objectCount > 0) {
				this.dataStream.skip(2L);
			}

			// The hotspot count is a digit; each rectangle is read on the 0–255 grid and stored
			// already scaled by scaleRect.
			this.hotspotCount = this.dataStream.readByte();
			this.hotspotCount -= 48;
			this.hotspots = new short[this.hotspotCount][5];
			if (this.hotspotCount > 0) {
				this.dataStream.skip(4L);
			}

			for (int i = 0; i < this.hotspotCount; ++i) {
				this.hasHotspots = true;
				this.hotspots[i][0] = this.dataStream.readShort();
				this.hotspots[i][0] = (short) (this.hotspots[i][0] - 48);
				this.dataStream.readByte();
				this.hotspots[i][1] = this.dataStream.readShort();
				this.hotspots[i][1] = (short) (this.hotspots[i][1] - 48);
				this.dataStream.readByte();
				this.hotspots[i][2] = this.dataStream.readShort();
				this.hotspots[i][2] = (short) (this.hotspots[i][2] - 48);
				this.dataStream.readByte();
				this.hotspots[i][3] = this.dataStream.readShort();
				this.hotspots[i][3] = (short) (this.hotspots[i][3] - 48);
				this.dataStream.readByte();
				this.hotspots[i][4] = this.dataStream.readShort();
				this.hotspots[i][4] = (short) (this.hotspots[i][4] - 48);
				int[] rect = scaleRect(this.hotspots[i][1], this.hotspots[i][2], this.hotspots[i][3],
						this.hotspots[i][4]);
				this.hotspots[i][1] = (short) rect[0];
				this.hotspots[i][2] = (short) rect[1];
				this.hotspots[i][3] = (short) rect[2];
				this.hotspots[i][4] = (short) rect[3];
				// The separator after each hotspot is four bytes when there are several hotspots
				// and two when there is one.
				if (this.hotspotCount > 1) {
					this.dataStream.skip(4L);
				} else {
					this.dataStream.skip(2L);
				}
			}

			if (this.hotspotCount == 0) {
				this.dataStream.skip(2L);
			}

			// both marker bytes are always read
			if ((this.dataStream.readByte() == 65) & (this.dataStream.readByte() == 35)) {
				// The markers 65, 35 introduce the sprite parameters; sceneLoaded then makes paint
				// pass through mode 40 once.
				this.hasSpriteSheet = true;
				this.dataStream.skip(4L);
				this.sceneParams[0] = this.dataStream.readByte();
				this.sceneParams[0] = (short) (this.sceneParams[0] - 48);
				this.sceneParams[1] = this.dataStream.readByte();
				this.sceneParams[1] = (short) (this.sceneParams[1] - 48);
				this.dataStream.readByte();
				this.sceneParams[2] = this.dataStream.readByte();
				this.sceneParams[2] = (short) (this.sceneParams[2] - 48);
				this.dataStream.readByte();
				this.sceneParams[3] = this.dataStream.readShort();
				this.sceneParams[3] = (short) (this.sceneParams[3] - 48);
				this.dataStream.readByte();
				this.sceneParams[4] = this.dataStream.readShort();
				this.sceneParams[4] = (short) (this.sceneParams[4] - 48);
				this.dataStream.readByte();
				this.sceneParams[5] = this.dataStream.readShort();
				this.sceneParams[5] = (short) (this.sceneParams[5] - 48);
				this.dataStream.readByte();
				this.sceneParams[6] = this.dataStream.readByte();
				this.sceneParams[6] = (short) (this.sceneParams[6] - 48);
				// Scene 11 draws its frames at the top-left corner.
				if (this.sceneId == 11) {
					this.sceneParams[4] = 0;
					this.sceneParams[5] = 0;
				}

				this.sceneLoaded = true;
			}

			this.dataStream.close();
			// buildLines needs the branch table parsed above.
			if (this.hasBranches) {
				this.buildLines();
			}

			// A menu scene with an empty inventory starts on its text; scenes 25 and 28 open the
			// four-icon menu, loading the key image when one item is held, and other menu scenes
			// open the inventory strip.
			if (this.hasMenu) {
				if (this.entryCount == 0) {
					this.subState = 0;
				} else {
					switch (this.sceneId) {
						case 25 :
						case 28 :
							if (this.entryCount == 1) {
								this.keyImage = null;
								System.gc();
								this.keyImage = Image.createImage("/3/i15.png");
							}

							this.subState = 5;
							break;
						default :
							this.subState = 2;
							break;
					}
				}

				// Loading order matters: loadEntryImages drops the sprite frames, so the frames
				// are loaded after it.
				this.loadEntryImages();
			}

			if (this.hasObjects) {
				this.loadObjectImages();
			}

			if (this.hasSpriteSheet) {
				this.loadSceneImages();
			}

			if (this.hasHotspots) {
				this.loadTable();
			}
		} catch (IOException e) {
			// a failed read still closes the scene stream
			try {
				this.dataStream.close();
			} catch (IOException closeFailed) {
			}
		}

		// Scrolling state from the previous scene is cleared.
		this.lineIndex = 0;
		this.moreLines = false;
		// Entering scene 32, 43 or 49 takes a checkpoint, unless the scene is being entered just
		// after a restore. The checkpoint is what restoreState returns to when the player chooses
		// to continue. Only that one scene is skipped: the scenes after it take their checkpoints.
		if ((this.sceneId == 32 || this.sceneId == 43 || this.sceneId == 49) && !this.restored) {
			this.saveState();
		}
		this.restored = false;

		System.gc();
		this.loading = false;
	}

	/**
	 * Builds entryLines, one vector of page texts per branch, by looking up each row's text index
	 * with getText; a first text of jmp makes hotspot aiming hand over to the item animation of
	 * mode 88.
	 */
	private void buildLines() {
		this.entryLines = null;
		this.entryLines = new Vector[this.branchCount];

		for (int i = 0; i < this.branchCount; ++i) {
			this.entryLines[i] = null;
			this.entryLines[i] = new Vector();

			for (int j = 0; j < this.branchIndex[i][1]; ++j) {
				this.entryLines[i].addElement(this.getText(this.branchTable[i][j][3]));
			}
		}
	}

	private String getText(byte index) {
		if (this.vendorMismatch) {
			return new String(new byte[]{70, 117, 99, 107, 32, 89, 111, 117, 44, 32, 72, 97, 99, 107, 101, 114});
		} else {
			try {
				return this.texts[index & 255];
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * Draws the current screen. run waits for it through serviceRepaints, and it also advances
	 * state: several branches switch screenMode, finish slides and request scene changes, with
	 * timers comparing gameTime to sceneStartTime.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn while a load is in progress.
		if (!this.loading) {
			g.setFont(this.smallFont);
			// After a scene with a sprite animation loads, one tick passes through mode 40, which
			// the tick handler turns back into mode 0.
			if (this.sceneLoaded) {
				this.paintFooter(g);
				if (this.screenMode != 11) {
					this.screenMode = 40;
				}
			}

			// A pending scene change shows the footer and moves to mode 45; the next tick moves to
			// 66, which loads the scene.
			if (this.sceneChangePending) {
				this.paintFooter(g);
				if (this.screenMode != 66) {
					this.screenMode = 45;
				}
			}

			// Mode 20 draws nothing while the tick handler loads resources.
			if (this.screenMode == 20) {
				return;
			}

			// The splash is centred in mode 69; otherwise the scene background is drawn unless
			// skipPending is set or the mode is 66 or 33. Showing the splash moves to mode 20, so
			// it appears for one paint before loading starts.
			if (!this.sceneLoaded && !this.sceneChangePending || this.screenMode == 69) {
				g.setColor(16777214);
				g.setClip(0, 0, 176, 220);
				g.fillRect(0, 0, 176, 220);
				if (this.backgroundImage != null) {
					if (this.screenMode == 69) {
						g.drawImage(this.backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
					} else if (!this.skipPending && this.screenMode != 66 && this.screenMode != 33) {
						g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (this.screenMode == 69) {
					this.screenMode = 20;
				}
			}

			g.setColor(1);
			switch (this.screenMode) {
				case 0 :
					g.setColor(10354945);
					g.fillRect(0, 116, 176, 16);
					switch (this.subState) {
						case 0 :
							g.setColor(16777214);
							// Page tabs are drawn only for several pages; each is 43 pixels wide
							// from x = 2 with its number centred 21 pixels in, so the second tab
							// starts at 45 and four tabs end at 174.
							if (this.screenMode == 0 && this.pages.size() > 1) {
								for (int i = 0; i < this.pages.size(); i++) {
									int number = i + 1;
									if (this.selectedIndex == i) {
										g.setColor(16777214);
										g.fillRoundRect(2 + i * 43, 116, 43, 16, 4, 4);
										g.setColor(16715792);
										g.drawString((new StringBuffer()).append("").append(number).toString(),
												2 + i * 43 + 21, 116, Graphics.TOP | Graphics.HCENTER);
									} else {
										g.setColor(16715792);
										g.fillRoundRect(2 + i * 43, 116, 43, 16, 4, 4);
										g.setColor(16777214);
										g.drawString((new StringBuffer()).append("").append(number).toString(),
												2 + i * 43 + 21, 116, Graphics.TOP | Graphics.HCENTER);
									}

									g.setColor(1);
									g.drawRoundRect(2 + i * 43, 115, 43, 17, 4, 4);
								}
							}

							g.setColor(1);
							this.paintTextList(g, 6, 135, 164, 64, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, 176, 220);
							// The right footer label is staticTexts[41] when several pages exist
							// and staticTexts[42] for a single page.
							if (this.pages.size() > 1) {
								if (!this.sceneChangePending) {
									this.paintFooterText(g, this.staticTexts[40], this.staticTexts[41]);
								}
								break;
							}

							this.paintFooterText(g, this.staticTexts[40], this.staticTexts[42]);
							break;
						case 1 : {
							this.paintObjects(g);
							// Without a pick pending the caption is the hint or the hovered item's
							// name; with a pick pending and nothing hovered it is staticTexts[39],
							// and otherwise empty.
							String label = "";
							if (!this.pickPending) {
								if (!this.hovering) {
									label = this.staticTexts[45];
								} else {
									label = this.itemNames[this.hoveredItemId];
								}
							} else if (!this.hovering) {
								label = this.staticTexts[39];
							}

							g.setColor(16715792);
							String firstPage = (String) this.pages.elementAt(0);
							// The caption appears when no text is shown and nothing is hovered, or
							// when the page is the none value set as the cursor starts to move.
							if (!this.showingText && !this.hovering || firstPage.equals("none")) {
								g.drawString(label, 88, 186, Graphics.TOP | Graphics.HCENTER);
							}

							g.setColor(1);
							if (!this.hovering && !this.sceneChangePending) {
								this.paintFooterText(g, this.staticTexts[40], " ");
								break;
							}

							this.paintFooterText(g, this.staticTexts[40], this.staticTexts[43]);
							break;
						}
						case 2 :
							g.setColor(1);
							if (!this.sceneChangePending) {
								this.paintFooterText(g, this.staticTexts[40], this.staticTexts[41]);
							}

							// Scene 44 skips the strip and goes straight to hotspot aiming with
							// inputLocked, so item 13 can be aimed.
							if (this.sceneId != 44) {
								g.setColor(16777214);
								g.drawString(this.staticTexts[38], 88, 116, Graphics.TOP | Graphics.HCENTER);
							}

							if (this.sceneId == 44) {
								this.subState = 3;
								this.inputLocked = true;
								break;
							}

							if (this.entryCount > 0) {
								// Slots are 50 pixels apart from x = 10; an image narrower than a
								// slot is centred by padX, and an image 30 pixels tall or less is
								// drawn 10 pixels lower.
								int slotX = 10;
								int slotY = -2;
								int padX = 0;
								for (int i = 0; i < this.entryCount; i++) {
									if (this.normalImages[i].getHeight() <= 30) {
										slotY = 10;
									}

									if (this.normalImages[i].getWidth() < slideRange) {
										padX = (slideRange - this.normalImages[i].getWidth()) / 2;
									}

									if (this.selectedEntry == i) {
										short itemId = this.entries[i][0];
										g.setColor(10354945);
										g.fillRect(0, 116, 176, 16);
										g.setColor(16777214);
										if (this.itemNames.length > itemId) {
											g.drawString(this.itemNames[itemId],
													88, 116, Graphics.TOP | Graphics.HCENTER);
										}

										// The frame around the selected slot is drawn twice, one
										// pixel apart.
										if (!this.sliding) {
											g.setColor(16759739);
											g.drawRect(slotX - this.stripScrollX, panelY + 1, 48, 44);
											g.setColor(16715792);
											g.drawRect(slotX + 1 - this.stripScrollX, panelY + 1 + 1, 48, 44);
										} else {
											// A slide moves the frame (elapsed − 100) / 10 pixels,
											// limited to 0–50 and negated for a left slide, so 400
											// ms after the key it has moved 30 pixels; at 50 the
											// slide ends and selectedEntry moves one slot.
											this.slideElapsed = this.gameTime - this.sceneStartTime;
											this.slideElapsed -= 100L;
											int step;
											int shift;
											if ((step = (int) this.slideElapsed / 10) < 0) {
												shift = 0;
											} else if (step >= slideRange) {
												shift = slideRange;
											} else if (step <= 0 - slideRange) {
												shift = 0 - slideRange;
											} else {
												shift = step;
											}

											if (this.sliderDir == 0) {
												shift = 0 - shift;
											}

											// When the frame would pass the third slot, the strip
											// scrolls left (stripScrollX) so the frame stays
											// visible.
											if (slotX + shift + slideRange > 3 * slideRange + 10) {
												// The fourth slot starts at x = 160, so with no
												// shift the strip scrolls by 160 + 50 − 160 = 50;
												// stripScrollX keeps that value after the slide
												// ends.
												this.stripScrollX = slotX + shift + slideRange - (3 * slideRange + 10);
											} else {
												this.stripScrollX = 0;
											}

											g.setColor(16759739);
											g.drawRect(slotX + shift - this.stripScrollX, panelY + 1, 48, 44);
											g.setColor(16715792);
											g.drawRect(slotX + 1 + shift - this.stripScrollX, panelY + 1 + 1, 48, 44);
											if (shift >= slideRange || shift <= 0 - slideRange) {
												this.sliding = false;
												if (this.sliderDir == 0) {
													--this.selectedEntry;
												} else {
													++this.selectedEntry;
												}
											}
										}

										g.drawImage(this.hoverImages[i], slotX + padX - this.stripScrollX,
												panelY + slotY + 2, Graphics.TOP | Graphics.LEFT);
									}

									g.drawImage(this.normalImages[i], slotX + padX - this.stripScrollX,
											panelY + slotY + 2, Graphics.TOP | Graphics.LEFT);
									slotX += slideRange;
									slotY = 0;
								}

								// The arrows show that the strip runs past an edge when it holds
								// more than three items.
								if (this.entryCount > 3) {
									if (this.stripScrollX > 0) {
										g.setColor(16777214);
										g.drawString("<<", 3, 116, 0);
									}

									if (slotX + padX - this.stripScrollX - slideRange > 150) {
										g.setColor(16777214);
										g.drawString(">>", 173, 116, Graphics.TOP | Graphics.RIGHT);
									}
								}
							}
							break;
						case 3 :
							// With several hotspots an item is used only while the cursor lies
							// inside a hotspot and a pick is pending, and item 13 is refused
							// unless inputLocked; with one hotspot the item is applied at the
							// first paint without aiming.
							if (this.hotspotCount > 0) {
								boolean overHotspot = false;

								for (int i = 0; i < this.hotspotCount; ++i) {
									short hotspotId = this.hotspots[i][0];
									short hx = this.hotspots[i][1];
									short hy = this.hotspots[i][2];
									short hw = this.hotspots[i][3];
									short hh = this.hotspots[i][4];
									if (this.hotspotCount > 1) {
										short item;
										if (((item = this.entries[this.selectedEntry][0]) != 13 || this.inputLocked)
												&& ((this.cursorX > hx) & (this.cursorX < hx + hw))
												&& ((this.cursorY > hy) & (this.cursorY < hy + hh))) {
											overHotspot = true;
											if (this.pickPending) {
												this.subState = 0;
												// Item 9 sets stealMode, which makes the next branch
												// action 1 keep entry 0 with new image digits
												// instead of removing it.
												if (item == 9) {
													this.stealMode = true;
												}

												this.choiceMade = true;
												this.pickedBranch = this.lookupAction(hotspotId, item);

												// The branch whose id equals the looked-up action
												// becomes current; when none matches, currentBranch
												// keeps its value.
												for (byte b = 0; b < this.branchCount; ++b) {
													if (this.pickedBranch == this.branchTable[b][0][0]) {
														this.currentBranch = b;
													}
												}

												this.textDirty = true;
											}
										}
									} else {
										this.subState = 0;
										short item;
										if ((item = this.entries[this.selectedEntry][0]) == 9) {
											this.stealMode = true;
										}

										// In scene 37 item 0 plays the mode 9 overlay, item 13
										// opens the four-icon menu, and any other item picks a
										// branch; a branch whose first text is jmp goes to mode
										// 88, which removes the item and starts the animation.
										if (item == 0 && this.sceneId == 37) {
											this.resetSceneTimer();
											this.skipPending = true;
											this.screenMode = 9;
											this.subState = 0;
										} else if (item == 13) {
											this.subState = 5;
										} else {
											this.choiceMade = true;
											this.pickedBranch = this.lookupAction(hotspotId, item);

											for (byte b = 0; b < this.branchCount; ++b) {
												if (this.pickedBranch == this.branchTable[b][0][0]) {
													this.currentBranch = b;
												}
											}

											if (((String) this.entryLines[this.currentBranch].elementAt(0))
													.equals("jmp")) {
												this.screenMode = 88;
											} else {
												this.textDirty = true;
											}
										}
									}
								}

								// Over a hotspot the pointer image is drawn; elsewhere, with
								// several hotspots, the crosshair is drawn.
								if (overHotspot) {
									g.drawImage(this.cursorImage, this.cursorX - 3,
											this.cursorY, Graphics.TOP | Graphics.LEFT);
									g.setColor(1);
									if (!this.sceneChangePending) {
										this.paintFooterText(g, this.staticTexts[40], this.staticTexts[41]);
									}
								} else {
									g.setColor(1);
									if (!this.sceneChangePending) {
										this.paintFooterText(g, this.staticTexts[40], " ");
									}

									if (this.hotspotCount > 1) {
										g.setColor(1);
										g.drawLine(this.cursorX - 10, this.cursorY + 1, this.cursorX + 10,
												this.cursorY + 1);
										g.drawLine(this.cursorX + 1, this.cursorY - 10, this.cursorX + 1,
												this.cursorY + 10);
										g.setColor(16715792);
										g.drawLine(this.cursorX - 10, this.cursorY, this.cursorX + 10, this.cursorY);
										g.drawLine(this.cursorX, this.cursorY - 10, this.cursorX, this.cursorY + 10);
									}
								}
							}

							g.setColor(1);
							break;
						// Sprite animation: p0 × 10 + p1 picks the masking rule, and frame =
						// (elapsed − 100) / sceneParams[3], or / 200 for animation 10. With three
						// 200 ms frames, frames 0 to 2 show in turn, the last is held, and when
						// frame reaches 4 the scene after this one (sceneId + 1) is requested.
						case 4 : {
							this.transitioning = true;
							// transitioning makes handleKey discard releases until the animation
							// hands over to the next scene.
							g.setClip(0, 0, this.backgroundImage.getWidth(), 128);
							int animation = this.sceneParams[0] * 10 + this.sceneParams[1];
							long elapsed = this.gameTime - this.sceneStartTime - 100L;
							long frame;
							if (animation == 10) {
								frame = elapsed / 200L;
							} else {
								frame = elapsed / this.sceneParams[3];
							}

							g.setColor(16777214);
							switch (animation) {
								case 1 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5], 62,
											220 - this.sceneParams[5]);
									break;
								case 2 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5], 62,
											220 - this.sceneParams[5]);
									// Animation 2 adds item 5 to the inventory once; firstTime
									// stops it being added again.
									if (this.firstTime) {
										this.entries[this.entryCount][0] = 5;
										this.entries[this.entryCount][1] = 115;
										this.entries[this.entryCount][2] = 0;
										this.entries[this.entryCount][3] = 6;
										++this.entryCount;
										this.firstTime = false;
									}
									break;
								case 3 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 85, 110);
									if (frame > 2L) {
										g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 176,
												220 - this.sceneParams[5]);
									}
									break;
								case 4 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 176,
											220 - this.sceneParams[5]);
									break;
								case 5 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 30,
											220 - this.sceneParams[5]);
									if (frame > 2L) {
										g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 176,
												220 - this.sceneParams[5]);
									}
									break;
								case 6 :
									// Animation 6 holds its last frame for five more paints,
									// counted in frameOffset, before frame may run past the end.
									if (frame >= this.sceneParams[2] - 1 && this.frameOffset <= 4) {
										frame = this.sceneParams[2] - 1;
										++this.frameOffset;
									}
									break;
								case 8 :
								case 9 :
								case 10 :
								case 11 :
									g.fillRect(this.sceneParams[4] - 1, this.sceneParams[5] - 1, 176,
											220 - this.sceneParams[5]);
									break;
								case 12 :
									// Animation 12 loops its frames and shows frame 3 from 1000 ms
									// on.
									frame %= this.sceneParams[2];
									if (elapsed >= 1000L) {
										frame = 3L;
									}
									break;
								default :
									break;
							}

							if (frame < this.sceneParams[2]) {
								g.drawImage(this.sceneImages[(int) frame], this.sceneParams[4],
										this.sceneParams[5], Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(this.sceneImages[this.sceneParams[2] - 1], this.sceneParams[4],
										this.sceneParams[5], Graphics.TOP | Graphics.LEFT);
								if (frame >= this.sceneParams[2] + 1) {
									this.nextScene = ++this.sceneId;
									this.sceneChangePending = true;
									this.transitioning = false;
									this.sceneImages = null;
									// The frames are released at once, so later frames of this
									// mode rely on sceneChangePending moving the screen away
									// first.
									System.gc();
									// One empty page gives the text paint a first element until
									// the next scene's text arrives.
									this.pages.removeAllElements();
									this.pages.addElement("");
								}
							}

							g.setColor(10354945);
							g.fillRect(0, 116, 176, 16);
							break;
						}
						// Four-icon menu: icons sit 44 pixels apart from x = 0, and a slide moves
						// the frame (elapsed − 100) / 10 pixels up to 42 and then changes
						// menuIndex. In scene 28 with one item held, icon 3 shows the key image
						// and its label uses text 17 instead of 16.
						case 5 : {
							g.setColor(10354945);
							g.fillRect(0, 116, 176, 16);
							if (this.optionTextShown) {
								this.paintTextList(g, 6, 135, 164, 64, Graphics.TOP | Graphics.LEFT);
								g.setClip(0, 0, 176, 220);
								this.paintFooterText(g, this.staticTexts[40], this.staticTexts[42]);
								break;
							}

							g.setColor(1);
							if (!this.sceneChangePending) {
								this.paintFooterText(g, this.staticTexts[40], this.staticTexts[41]);
							}

							if (this.itemSpacing < 0) {
								this.itemSpacing = 44;
							}

							int iconX = 0;
							for (int i = 0; i < 4; ++i) {
								if (this.sceneId == 28 && this.entryCount == 1 && i == 3) {
									g.drawImage(this.keyImage, iconX + 0, panelY + 1, Graphics.TOP | Graphics.LEFT);
								} else {
									g.drawImage(this.iconImages[i], iconX + 0,
											panelY + 1, Graphics.TOP | Graphics.LEFT);
								}

								iconX += this.itemSpacing;
							}

							if (!this.scrollingItem) {
								g.setColor(16759739);
								g.drawRect(this.menuIndex * this.itemSpacing, panelY + 1, 42, 42);
								g.setColor(16715792);
								g.drawRect(this.menuIndex * this.itemSpacing + 1, panelY + 1 + 1, 42, 42);
							} else {
								int shift = 0;
								this.slideElapsed = this.gameTime - this.sceneStartTime;
								this.slideElapsed -= 100L;
								int step;
								if ((step = (int) this.slideElapsed / 10) < 0) {
									step = 0;
								}

								if (step > 42) {
									this.sliderOffset = 42;
								} else {
									this.sliderOffset = step;
								}

								switch (this.slideDirection) {
									case 0 :
										shift = 0 - this.sliderOffset;
										break;
									case 1 :
										shift = 0 + this.sliderOffset;
										break;
									default :
										break;
								}

								g.setColor(16759739);
								g.drawRect(this.menuIndex * this.itemSpacing + shift, panelY + 1, 42, 42);
								g.setColor(16715792);
								g.drawRect(this.menuIndex * this.itemSpacing + 1 + shift, panelY + 1 + 1, 42, 42);
								if (step >= 42) {
									this.scrollingItem = false;
									switch (this.slideDirection) {
										case 0 :
											--this.menuIndex;
											break;
										case 1 :
											++this.menuIndex;
											break;
										default :
											break;
									}
								}
							}

							byte labelIndex = this.menuIndex;
							if (this.menuIndex == 3 && this.sceneId == 28 && this.entryCount == 1) {
								labelIndex = 4;
							}

							g.setColor(16777214);
							g.drawString((new StringBuffer()).append(this.staticTexts[12])
									.append(this.staticTexts[labelIndex + 13]).toString(),
											88, 116, Graphics.TOP | Graphics.HCENTER);
							break;
						}
						default :
							break;
					}

					// Text opened from object search is drawn over the scene unless the page is
					// none.
					if (this.showingText) {
						if (!((String) this.pages.elementAt(0)).equals("none")) {
							this.paintTextList(g, 6, 135, 170, 85, Graphics.TOP | Graphics.LEFT);
						}

						return;
					}
					break;
				// Pause menu drawn over the caption bar, with only a right footer label.
				case 1 :
					g.setColor(10354945);
					g.fillRect(0, 116, 176, 16);
					g.setFont(this.boldFont);
					this.menuPanel.paint(g, Graphics.TOP | Graphics.HCENTER);
					g.setColor(1);
					this.paintFooterText(g, " ", this.staticTexts[41]);
					return;
				// The main menu appears 300 ms after the mode starts.
				case 2 : {
					long elapsed = this.gameTime - this.sceneStartTime;
					g.setFont(this.boldFont);
					if (elapsed > 300L) {
						this.mainMenu.paint(g, Graphics.TOP | Graphics.LEFT);
					}

					if (!this.sceneChangePending) {
						g.setColor(1);
						this.paintFooterText(g, " ", this.staticTexts[41]);
						return;
					}
					break;
				}
				case 3 :
					this.paintGameOver(g);
					if (!this.sceneChangePending) {
						this.paintFooterText(g, " ", this.staticTexts[41]);
						return;
					}
					break;
				case 4 :
					this.paintTextList(g, 3, 72, 110, 105, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 176, 220);
					g.setColor(1);
					if (!this.sceneChangePending) {
						this.paintFooterText(g, this.staticTexts[44], " ");
						return;
					}
					break;
				case 5 :
					this.paintTextList(g, 3, 72, 110, 105, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 176, 220);
					g.setColor(1);
					if (!this.sceneChangePending) {
						this.paintFooterText(g, this.staticTexts[44], " ");
						return;
					}
					break;
				// Opening credits: each line slides in from x = 176 by one pixel per 10 ms and
				// settles at x = 10 once it would pass x = 5, at 1720 ms; stage 0 waits 1500 ms
				// first, and stage 4 waits 2000 ms before the main menu.
				case 6 : {
					g.setColor(1);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					g.fillRect(0, 0, 176, 220);
					long elapsed;
					int shift = (int) (elapsed = this.gameTime - this.sceneStartTime) / 10;
					g.setColor(16715792);
					switch (this.creditsStage) {
						case 0 :
							if (elapsed >= 1500L) {
								this.creditsStage = 1;
								this.resetSceneTimer();
							}
							break;
						case 1 :
							if (176 - shift >= 5) {
								g.drawString(this.staticTexts[27], 176 - shift, 44, Graphics.TOP | Graphics.LEFT);
								g.drawString(this.staticTexts[28], 176 - shift, 59, Graphics.TOP | Graphics.LEFT);
								break;
							}

							g.drawString(this.staticTexts[27], 10, 44, Graphics.TOP | Graphics.LEFT);
							g.drawString(this.staticTexts[28], 10, 59, Graphics.TOP | Graphics.LEFT);
							this.creditsStage = 2;
							this.resetSceneTimer();
							break;
						case 2 :
							if (176 - shift >= 5) {
								g.drawString(this.staticTexts[29], 176 - shift, 109, Graphics.TOP | Graphics.LEFT);
								break;
							}

							g.drawString(this.staticTexts[29], 10, 109, Graphics.TOP | Graphics.LEFT);
							this.creditsStage = 3;
							this.resetSceneTimer();
							break;
						case 3 :
							if (176 - shift >= 5) {
								g.drawString(this.staticTexts[30], 176 - shift, 159, Graphics.TOP | Graphics.LEFT);
								break;
							}

							g.drawString(this.staticTexts[30], 10, 159, Graphics.TOP | Graphics.LEFT);
							this.creditsStage = 4;
							this.resetSceneTimer();
							break;
						case 4 :
							if (elapsed > 2000L) {
								this.screenMode = 2;
							}
							break;
						default :
							break;
					}

					// Lines of finished stages stay drawn at their final place.
					if (this.creditsStage > 1) {
						g.drawString(this.staticTexts[27], 10, 44, Graphics.TOP | Graphics.LEFT);
						g.drawString(this.staticTexts[28], 10, 59, Graphics.TOP | Graphics.LEFT);
					}

					if (this.creditsStage > 2) {
						g.drawString(this.staticTexts[29], 10, 109, Graphics.TOP | Graphics.LEFT);
					}

					if (this.creditsStage > 3) {
						g.drawString(this.staticTexts[30], 10, 159, Graphics.TOP | Graphics.LEFT);
						return;
					}
					break;
				}
				// Chapter title for 3000 ms: staticTexts[31] followed by the chapter number, and
				// the chapter's own title from staticTexts[31 + chapter].
				case 7 : {
					g.setColor(1);
					g.fillRect(0, 0, 176, 220);
					long elapsed = this.gameTime - this.sceneStartTime;
					g.setFont(this.titleFont);
					g.setColor(16777214);
					g.drawString((new StringBuffer()).append(this.staticTexts[31]).append(this.chapter)
							.toString(), 88, 94, Graphics.TOP | Graphics.HCENTER);
					g.drawString(this.staticTexts[31 + this.chapter], 88, 111, Graphics.TOP | Graphics.HCENTER);
					g.setColor(16715792);
					g.setFont(this.smallFont);
					g.drawString(this.staticTexts[36], 87, 219, Graphics.BOTTOM | Graphics.HCENTER);
					if (elapsed > 3000L) {
						this.screenMode = 0;
						return;
					}
					break;
				}
				// Ending animation driven by the step tables: the image index is frame +
				// frameOffsets[endingStep], and each step lasts 190 × frameDurations ms. loading
				// is held during the draw, so presses and releases arriving meanwhile are dropped,
				// and a duration of −1 requests scene 44.
				case 8 : {
					this.loading = true;
					g.setColor(16777214);
					g.fillRect(0, 0, 176, 116);
					g.setClip(0, 0, 176, 220);
					long elapsed;
					long frame = (elapsed = this.gameTime - this.sceneStartTime) / 190L
							% this.frameCounts[this.endingStep];
					if (elapsed <= 190 * this.frameDurations[this.endingStep]) {
						g.drawImage(this.sceneImages[(int) frame + this.frameOffsets[this.endingStep]],
								88, 58, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						++this.endingStep;
						this.resetSceneTimer();
					}

					g.setColor(10354945);
					g.fillRect(0, 116, 176, 16);
					if (this.frameDurations[this.endingStep] == -1) {
						this.nextScene = 44;
						this.sceneChangePending = true;
					}

					this.loading = false;
					return;
				}
				case 9 : {
					int step;
					// The overlay moves 11 px right every 50 ms after a 100 ms delay, with its
					// height taken from overlayOffsets. After 15 steps, entry 0 is consumed and
					// scene 39 follows.
					if ((step = (int) (this.gameTime - this.sceneStartTime - 100L) / 50) < 0) {
						step = 0;
					}

					if (step < 15) {
						g.drawImage(this.overlayImage, step * 11, 70 - overlayOffsets[step],
								Graphics.TOP | Graphics.LEFT);
					} else {
						this.removeEntry((short) 0);
						this.sceneChangePending = true;
						this.subState = 0;
						this.nextScene = 39;
						this.skipPending = false;
						this.waitingForInput = false;
					}

					g.setColor(10354945);
					g.fillRect(0, 116, 176, 16);
					return;
				}
				// End credits: stage 0 scrolls the picture left one pixel per 100 ms until its
				// right edge is inside the screen, and stage 1 shows the credits text, which the
				// tick handler scrolls.
				case 33 :
					g.setClip(0, 0, 176, 220);
					g.setColor(1);
					g.fillRect(0, 0, 176, 220);
					switch (this.endCreditsStage) {
						case 0 : {
							int shift = (int) (this.gameTime - this.sceneStartTime) / 100;
							g.drawImage(this.backgroundImage, 0 - shift, 110, Graphics.VCENTER | Graphics.LEFT);
							if (this.backgroundImage.getWidth() - shift < 176) {
								this.endCreditsStage = 1;
							}
							break;
						}
						case 1 :
							this.paintTextList(g, 10, 0, 156, 200, Graphics.TOP | Graphics.HCENTER);
							break;
						default :
							break;
					}

					g.setClip(0, 0, 176, 220);
					g.setColor(16777214);
					this.paintFooterText(g, " ", this.staticTexts[42]);
					break;
				default :
					return;
			}
		}
	}

	/**
	 * Resets progress for a new game: scene 0, chapter 1, no visits, cleared flags and an
	 * inventory holding only item 13 with image digits 1 and 5. continueSelected is left true, so
	 * the two-choice screen opens on the lower choice.
	 */
	private void resetGame() {
		this.dayCount = 0;
		this.soundTrack = 0;
		this.hoveredObject = 0;
		this.selectedEntry = 0;
		this.pickPending = false;
		this.picks = 0;
		this.subState = 0;
		this.choiceMade = false;
		this.sceneId = 0;
		this.revisitFlag = false;
		this.unlockCount = 0;
		this.stripScrollX = 0;
		this.chapter = 1;
		this.chapterScene = 0;
		this.entryCount = 0;
		this.visitedCount = 0;
		this.visitedScenes = new byte[20];
		this.firstTime = true;
		this.endCreditsStage = 0;
		this.nextScene = 0;
		this.endingStep = 0;
		this.textDirty = false;
		this.pendingChoice = false;
		this.waitingForInput = false;
		this.sceneDone = false;
		this.skipPending = false;
		this.stealMode = false;
		this.redrawn = false;
		this.continueSelected = true;
		this.entries[this.entryCount][0] = 13;
		this.entries[this.entryCount][1] = 115;
		this.entries[this.entryCount][2] = 1;
		this.entries[this.entryCount][3] = 5;
		++this.entryCount;
	}

	/**
	 * Game loop that runs while the MIDlet's running flag is set: it walks the event queue,
	 * applies presses, releases and one tick, repaints, then sleeps so each pass takes about 100
	 * ms. When running clears, the loop ends and the MIDlet is destroyed; a quit event returns at
	 * once instead.
	 */
	public final void run() {
		while (this.midlet.running) {
			this.frameTime = this.currentTime;
			this.currentTime = System.currentTimeMillis();
			// The queue is walked in arrival order. Key events queued by the input callbacks run
			// before the tick (32) and repaint (16) events that were re-queued at the end of the
			// previous pass. The walked events are removed after the walk.
			Enumeration enumeration = this.events.elements();
			int walked = 0;

			while (enumeration.hasMoreElements()) {
				Pair event;
				++walked;
				switch ((event = (Pair) enumeration.nextElement()).key) {
					case 16 :
						// serviceRepaints waits for paint, so the state paint changes is in place
						// before the next event is handled.
						this.repaint();
						this.serviceRepaints();
						continue;
					case 32 :
						// While loading, ticks do nothing: gameTime does not advance and the key
						// blocks do not count down.
						if (!this.loading) {
							if (this.keyRepeatLeft > 0) {
								--this.keyRepeatLeft;
							}

							if (this.releaseCooldown > 0) {
								--this.releaseCooldown;
							}

							// A pause saves the screen and subState for Resume, stops sound,
							// labels the pause menu's sound item with the current setting, selects
							// its first item and shows the pause menu.
							if (this.pauseRequested) {
								this.pauseRequested = false;
								this.pausedScreenMode = this.screenMode;
								this.pausedSubState = this.subState;
								this.soundManager.stopAll();
								((MenuNode) this.menuPanel.root.children.elementAt(2)).label = this.staticTexts[55
										+ this.soundOn];
								this.menuPanel.selected = (MenuNode) this.menuPanel.root.children.elementAt(0);
								this.screenMode = 1;
							}

							switch (this.screenMode) {
								case 0 :
									// New text: the current branch's rows become the pages. While
									// pendingChoice holds, the screen returns to the inventory
									// strip, or to hotspot aiming in scene 44, and this tick skips
									// the rest of its update, gameTime included; textDirty stays
									// set, so the next tick rebuilds the pages.
									if (this.textDirty) {
										if (this.pendingChoice) {
											if (this.sceneId == 44) {
												this.subState = 3;
												this.pendingChoice = false;
											} else {
												this.subState = 2;
											}

											this.pendingChoice = false;
											continue;
										}

										this.pages = null;
										this.pages = new Vector();
										this.scrollOffset = 0;
										this.selectedIndex = 0;
										if (this.branchIndex.length > this.currentBranch) {
											for (int i = 0; i < this.branchIndex[this.currentBranch][1]; i++) {
												this.pages.addElement(this.entryLines[this.currentBranch].elementAt(i));
											}
										}

										// A hotspot choice whose branch targets 0 and is not
										// action 3 sets pendingChoice, so a select with action 0
										// on this text goes to the pick step, or to hotspot aiming
										// in scene 44, instead of jumping to a branch.
										if (this.hasHotspots && this.choiceMade
												&& this.branchTable.length > this.currentBranch
												&& this.branchTable[this.currentBranch][0][2] == 0
												&& this.branchTable[this.currentBranch][0][1] != 3) {
											this.pendingChoice = true;
											this.choiceMade = false;
										}

										this.textDirty = false;
									}

									// An icon choice: icons 0 to 2 show the scene's text from
									// their table, falling back to the entry under key 0, icon 3
									// opens the inventory strip, and in scene 44 icon 0 goes to
									// hotspot aiming.
									if (this.optionSelected) {
										this.pages = null;
										this.pages = new Vector();
										this.scrollOffset = 0;
										switch (this.menuIndex) {
											case 0 :
												if (this.sceneId == 44) {
													this.subState = 3;
													this.inputLocked = true;
													break;
												}

												if (this.firstIconTexts.containsKey(new Integer(this.sceneId))) {
													this.pages.addElement(
															this.firstIconTexts.get(new Integer(this.sceneId)));
												} else {
													this.pages.addElement(this.firstIconTexts.get(new Integer(0)));
												}

												this.optionTextShown = true;
												break;
											case 1 :
												if (this.secondIconTexts.containsKey(new Integer(this.sceneId))) {
													this.pages.addElement(
															this.secondIconTexts.get(new Integer(this.sceneId)));
												} else {
													this.pages.addElement(this.secondIconTexts.get(new Integer(0)));
												}

												this.optionTextShown = true;
												break;
											case 2 :
												if (this.thirdIconTexts.containsKey(new Integer(this.sceneId))) {
													this.pages.addElement(
															this.thirdIconTexts.get(new Integer(this.sceneId)));
												} else {
													this.pages.addElement(this.thirdIconTexts.get(new Integer(0)));
												}

												this.optionTextShown = true;
												break;
											case 3 :
												this.subState = 2;
												this.stripScrollX = 0;
												break;
											default :
												break;
										}

										this.optionSelected = false;
									}
									break;
								case 4 :
								case 5 :
									// Held scrolling moves 5 pixels per tick; down stops once the
									// text's bottom would come within 105 pixels, so ten 16-pixel
									// rows stop at scrollOffset 55.
									if (this.scrollDown
											&& 0 - this.scrollOffset + this.wrappedLines.size() * this.rowHeight > 105) {
										this.scrollOffset += this.scrollStep;
									}

									if (this.scrollUp) {
										if (this.scrollOffset - this.scrollStep > 0) {
											this.scrollOffset -= this.scrollStep;
											break;
										}

										this.scrollOffset = 0;
									}
									break;
								// Pick step for the hovered object not yet taken: an object with a
								// branch shows that branch's text, while a pick-up is marked taken
								// and appended to the inventory with its image digits, counting
								// toward unlockCount. The screen then returns to object search.
								case 12 : {
									byte[] imageCode = new byte[2];
									imageCode[0] = 0;
									imageCode[1] = 0;
									this.textBuffer = new StringBuffer();

									for (int i = 0; i < this.objectCount; i++) {
										byte itemId = this.objectInfo[i][0];
										imageCode[0] = this.objectInfo[i][2];
										imageCode[1] = this.objectInfo[i][3];
										imageCode[0] -= 48;
										imageCode[1] -= 48;
										if (this.hovering && this.pickPending & this.hoveredObject == i
												& this.objectData[i][3] != 1) {
											if (this.objectData[i][4] != -1) {
												this.pages = null;
												this.pages = new Vector();
												// The page holds an empty string until the text
												// refresh requested below fills it.
												this.pages.addElement(this.textBuffer.toString());
												this.showingText = true;

												for (byte b = 0; b < this.branchCount; ++b) {
													if (this.objectData[i][4] == this.branchTable[b][0][0]) {
														this.currentBranch = b;
													}
												}

												this.redrawn = true;
												this.textDirty = true;
												this.pickPending = false;
											} else {
												if (this.redrawn) {
													this.redrawn = false;
												}

												// picked up: move the object into the inventory
												this.objectData[i][3] = 1;
												this.entries[this.entryCount][0] = itemId;
												this.entries[this.entryCount][1] = 115;
												this.entries[this.entryCount][2] = imageCode[0];
												this.entries[this.entryCount][3] = imageCode[1];
												this.pickPending = false;
												++this.picks;
												++this.entryCount;
											}
										}
									}

									this.screenMode = 0;
									this.subState = 1;
									break;
								}
								// One-time load after the splash: background and pointer images,
								// item names, UI strings and the credits, hint and prompt texts,
								// then both menus, the icon images and texts and the sounds,
								// ending in the opening credits.
								case 20 : {
									try {
										this.backgroundImage = null;
										this.cursorImage = null;
										System.gc();
										this.backgroundImage = Image.createImage("/1/00.png");
										this.cursorImage = Image.createImage("/c.png");
									} catch (Exception e) {
									}

									this.itemNames = this.loadTextFile("/items.txt");
									this.staticTexts = this.loadTextFile("/static.txt");
									String[] storyTexts = this.loadTextFile("/1.txt");
									this.endCreditsText = storyTexts[0];
									this.hintText = storyTexts[1];
									this.promptText = storyTexts[2];
									this.textBuffer = null;
									System.gc();
									// loading is held while the menus are built, so input is
									// ignored.
									this.loading = true;
									this.mainMenu = new MenuPanel(this);
									this.mainMenu.listY = 80;
									this.mainMenu.textX = 10;
									this.mainMenu.rectX = 5;
									this.mainMenu.highlightOffset = -1;
									this.mainMenu.rectHeight = 18;
									this.mainMenu.rectWidth = 110;
									MenuNode root = this.mainMenu.root;
									this.mainMenu.root.label = this.staticTexts[49];
									// Main menu codes: 50 new game, 10 and 11 the two text
									// screens, and 1 for the two submenus; the first submenu holds
									// the sound toggle 100 and the second the quit confirmation 2.
									root.addChild(50, this.staticTexts[50]);
									root.addChild(1, this.staticTexts[51]);
									root.addChild(10, this.staticTexts[52]);
									root.addChild(11, this.staticTexts[53]);
									root.addChild(1, this.staticTexts[54]);
									this.mainMenu.selected = (MenuNode) root.children.elementAt(0);
									MenuNode soundNode = (MenuNode) root.children.elementAt(1);
									soundNode.addChild(100, this.staticTexts[55 + this.soundOn]);
									soundNode.addChild(-1, this.itemNames[13]);
									this.soundItem = (MenuNode) soundNode.children.elementAt(0);
									MenuNode quitNode = (MenuNode) root.children.elementAt(4);
									quitNode.addChild(2, this.staticTexts[11]);
									quitNode.addChild(-1, this.staticTexts[10]);
									// Pause menu codes: 20 resume, a submenu whose 21 returns to
									// the main menu, and 110 toggling sound, which must stay the
									// third child because the pause handler relabels child 2.
									this.menuPanel = new MenuPanel(this);
									MenuNode pauseRoot = this.menuPanel.root;
									this.menuPanel.root.label = this.staticTexts[57];
									pauseRoot.addChild(20, this.staticTexts[58]);
									pauseRoot.addChild(1, this.staticTexts[49]);
									MenuNode exitNode = (MenuNode) pauseRoot.children.elementAt(1);
									exitNode.addChild(21, this.staticTexts[11]);
									exitNode.addChild(-1, this.staticTexts[10]);
									pauseRoot.addChild(110, this.staticTexts[55 + this.soundOn]);
									this.menuPanel.selected = (MenuNode) pauseRoot.children.elementAt(0);
									this.menuPanel.textX = 88;
									this.menuPanel.listY = 136;
									this.menuPanel.rectX = 18;
									this.menuPanel.highlightOffset = -1;
									this.menuPanel.rectHeight = 18;
									this.menuPanel.rectWidth = 140;
									this.loading = false;
									this.loadIcons();
									// Icon texts per scene, with key 0 as the default for scenes
									// without their own entry.
									this.firstIconTexts.put(new Integer(0), this.staticTexts[18]);
									this.firstIconTexts.put(new Integer(25), this.staticTexts[19]);
									this.firstIconTexts.put(new Integer(28), this.staticTexts[20]);
									this.thirdIconTexts.put(new Integer(0), this.staticTexts[21]);
									this.thirdIconTexts.put(new Integer(25), this.staticTexts[22]);
									this.thirdIconTexts.put(new Integer(28), this.staticTexts[23]);
									this.secondIconTexts.put(new Integer(0), this.staticTexts[24]);
									this.secondIconTexts.put(new Integer(25), this.staticTexts[25]);
									this.secondIconTexts.put(new Integer(28), this.staticTexts[26]);
									this.soundManager.load("/a1.mid", "audio/midi");
									this.soundManager.load("/a2.mid", "audio/midi");
									this.soundManager.load("/a3.mid", "audio/midi");
									this.soundManager.load("/a4.mid", "audio/midi");
									this.soundManager.load("/cat.amr", "audio/amr");
									if (this.soundOn == 1) {
										this.soundManager.play(3, 120);
										this.soundTrack = 3;
									}

									this.sceneStartTime = this.gameTime;
									this.screenMode = 6;
									break;
								}
								// End credits setup: the credits picture and text, then mode 33.
								case 32 :
									try {
										this.backgroundImage = null;
										System.gc();
										this.backgroundImage = Image.createImage("/1/49.png");
									} catch (Exception e) {
									}

									this.resetSceneTimer();
									this.redrawn = true;
									this.pages = null;
									this.pages = new Vector(1);
									this.pages.addElement(this.endCreditsText);
									this.screenMode = 33;
									break;
								case 33 :
									// Stage 1 switches the music once and scrolls the credits 2
									// pixels per tick; the screen leaves once the last row is
									// above the top, so 30 rows of 16 pixels take 241 ticks.
									if (this.endCreditsStage == 1) {
										if (this.soundTrack == 3) {
											if (this.soundOn == 1) {
												this.soundManager.play(0, 120);
											}

											this.soundTrack = 0;
										}

										this.scrollOffset += 2;
										if (this.wrappedLines.size() > 0
												&& 0 - this.scrollOffset + this.wrappedLines.size() * this.rowHeight < 0) {
											this.screenMode = 99;
										}
									}
									break;
								case 40 :
									this.sceneLoaded = false;
									this.screenMode = 0;
									break;
								case 45 :
									this.screenMode = 66;
									break;
								case 50 :
									this.loadEndingImages();
									this.renderedScene = false;
									break;
								// Scene change: per-scene setup runs first, then the scene is
								// loaded; scene 0 and the chapter starts 32, 43 and 49 show the
								// chapter title (mode 7) and set the music.
								case 66 :
									this.screenMode = 0;
									switch (this.nextScene) {
										case 0 :
											if (this.soundOn == 1) {
												this.soundManager.play(this.soundTrack, 120);
											}

											this.screenMode = 7;
											this.resetSceneTimer();
											break;
										case 24 :
										case 29 :
											if (this.soundOn == 1) {
												this.soundManager.play(0, 120);
												this.soundTrack = 0;
											}
											break;
										case 32 :
											if (this.soundOn == 1) {
												this.soundManager.play(1, 120);
											}

											this.soundTrack = 1;
											this.chapter = 2;
											this.chapterScene = 32;
											this.subState = 0;
											this.screenMode = 7;
											// A restore has already brought back the checkpoint's
											// inventory, so entry 0 is removed only on a normal
											// arrival.
											if (this.justRestored) {
												this.justRestored = false;
											} else {
												this.removeEntry((short) 0);
											}

											// The cursor starts near the bottom-right of the
											// current background.
											this.cursorY = this.backgroundImage.getHeight() - 10;
											this.cursorX = this.backgroundImage.getWidth() - 80;
											this.resetSceneTimer();
											break;
										case 37 :
											this.waitingForInput = true;

											try {
												this.overlayImage = null;
												System.gc();
												this.overlayImage = Image.createImage("/3/i01k.png");
											} catch (Exception e) {
											}
											break;
										// Scene 40 adds items 14, 10, 11 and 12.
										case 40 :
											this.entries[this.entryCount][0] = 14;
											this.entries[this.entryCount][1] = 115;
											this.entries[this.entryCount][2] = 1;
											this.entries[this.entryCount][3] = 6;
											++this.entryCount;
											this.entries[this.entryCount][0] = 10;
											this.entries[this.entryCount][1] = 115;
											this.entries[this.entryCount][2] = 1;
											this.entries[this.entryCount][3] = 2;
											++this.entryCount;
											this.entries[this.entryCount][0] = 11;
											this.entries[this.entryCount][1] = 115;
											this.entries[this.entryCount][2] = 1;
											this.entries[this.entryCount][3] = 3;
											++this.entryCount;
											this.entries[this.entryCount][0] = 12;
											this.entries[this.entryCount][1] = 115;
											this.entries[this.entryCount][2] = 1;
											this.entries[this.entryCount][3] = 4;
											++this.entryCount;
											break;
										case 43 :
											if (this.soundOn == 1) {
												this.soundManager.play(2, 120);
											}

											this.soundTrack = 2;
											// Scene 43 loads the ending frames and removes five
											// items: removeEntry compacts the rows, so removing
											// index 1 four times takes the second to fifth items,
											// then index 0 takes the first, and A to F leaves only
											// F.
											this.loadEndingImages();
											this.removeEntry((short) 1);
											this.removeEntry((short) 1);
											this.removeEntry((short) 1);
											this.removeEntry((short) 1);
											this.removeEntry((short) 0);
											this.chapter = 3;
											this.chapterScene = 43;
											this.subState = 0;
											this.screenMode = 7;
											this.resetSceneTimer();
											break;
										case 44 :
											if (this.soundOn == 1) {
												this.soundManager.play(0, 120);
											}

											this.soundTrack = 0;
											// Scene 44 adds item 13 again.
											this.entries[this.entryCount][0] = 13;
											this.entries[this.entryCount][1] = 115;
											this.entries[this.entryCount][2] = 1;
											this.entries[this.entryCount][3] = 5;
											++this.entryCount;
											break;
										case 49 :
											if (this.soundOn == 1) {
												this.soundManager.play(3, 120);
											}

											this.soundTrack = 3;
											this.chapter = 4;
											this.chapterScene = 49;
											this.subState = 0;
											this.screenMode = 7;
											this.resetSceneTimer();
											break;
										default :
											break;
									}

									// A scene listed in visitedScenes is a revisit.
									for (int i = 0; i < this.visitedCount; i++) {
										if (this.visitedScenes.length > i && this.visitedScenes[i] == this.nextScene) {
											this.revisitFlag = true;
										}
									}

									// Going from scene 11 to 9 before dayCount reaches 4 loads
									// nothing: the scene stays 11 and the page shows text 29 when
									// dayCount is 2 and text 30 when it is 3.
									if (this.nextScene == 9 && this.sceneId == 11 && this.dayCount < 4) {
										this.pages = null;
										this.pages = new Vector();
										if (this.dayCount == 2) {
											this.pages.addElement(this.getText((byte) 29));
										}

										if (this.dayCount == 3) {
											this.pages.addElement(this.getText((byte) 30));
										}
									} else if (this.revisitFlag) {
										// A revisit loads the scene but replaces its text with
										// staticTexts[48] as a single page and a single branch
										// whose first row targets scene 9.
										this.loadScene(this.nextScene);
										this.currentBranch = 0;
										this.reloadBackground();
										this.pages = null;
										this.pages = new Vector();
										this.pages.addElement(this.staticTexts[48]);
										this.branchCount = 1;
										this.pageCount = 1;
										this.branchTable[0][0][2] = 9;
										this.subState = 0;
									} else {
										// A fresh visit clears the content flags, because
										// loadScene only sets them.
										this.hasBranches = false;
										this.hasObjects = false;
										this.hasMenu = false;
										this.hasHotspots = false;
										this.hasSpriteSheet = false;
										this.currentBranch = 0;
										this.loadScene(this.nextScene);
										this.reloadBackground();
										this.textDirty = true;
									}

									this.sceneChangePending = false;
									break;
								// Item animation after a jmp row: restart the timer, play the
								// sprite animation and remove the used item; an empty pages gets a
								// placeholder so paint has a first page.
								case 88 :
									this.resetSceneTimer();
									this.screenMode = 0;
									this.subState = 4;
									if (this.pages.size() == 0) {
										this.pages.addElement("emtpy");
									}

									this.removeEntry(this.selectedEntry);
									break;
								// Return to the main menu with the title background and music.
								case 99 :
									try {
										this.backgroundImage = null;
										System.gc();
										this.backgroundImage = Image.createImage("/1/00.png");
									} catch (Exception e) {
									}

									if (this.soundOn == 1) {
										this.soundManager.play(3, 120);
										this.soundTrack = 3;
									}

									this.screenMode = 2;
									break;
								default :
									break;
							}

							// Cursor speed grows with how long the key is held: step = (elapsed /
							// 100) / 2 pixels per tick, or 1 pixel in the first 100 ms, so 400 ms
							// gives 2 pixels and 1000 ms gives 5. The cursor stays within the
							// screen width and the background height.
							if (this.moving) {
								this.slideElapsed = this.gameTime - this.sceneStartTime;
								int speed;
								if ((speed = (int) this.slideElapsed / 100) == 0) {
									speed = 3;
								}

								int step = speed / 2;
								switch (this.moveDir) {
									case 2 :
										if (this.cursorY - step > 0) {
											this.cursorY -= step;
											break;
										}

										this.cursorY = 1;
										break;
									case 4 :
										if (this.cursorX - step > 0) {
											this.cursorX -= step;
											break;
										}

										this.cursorX = 1;
										break;
									case 6 :
										if (this.cursorX + step < 176) {
											this.cursorX += step;
											break;
										}

										this.cursorX = 175;
										break;
									case 8 :
										if (this.cursorY + step < this.backgroundImage.getHeight()) {
											this.cursorY += step;
											break;
										}

										this.cursorY = this.backgroundImage.getHeight() - 1;
										break;
									default :
										break;
								}
							}

							// gameTime advances a fixed 100 ms per tick, so every timer measured
							// from sceneStartTime counts ticks, not wall-clock time.
							this.gameTime += 100L;
							// Continue from the two-choice screen: before scene 32 the game
							// restarts; later the checkpoint taken on entering the chapter scene
							// is restored, its saved nextScene is that scene, and mode 66 loads
							// it.
							if (this.screenMode == 14) {
								if (this.nextScene < 32) {
									this.resetGame();
								} else {
									this.justRestored = true;
									this.restoreState();
								}

								this.screenMode = 0;
								this.reloadBackground();
								this.screenMode = 66;
							}
						}
						continue;
					case 48 : {
						// Key press: select feeds the menus, and the result is matched against the
						// codes given to addChild when the menus were built.
						int keyCode = ((Integer) event.value).intValue();
						this.scrollUp = false;
						this.scrollDown = false;
						if (!this.loading) {
							switch (keyCode) {
								case -7 :
								case -5 :
								case KEY_NUM5 : {
									int result = 0;
									if (this.screenMode == 2) {
										result = this.mainMenu.handleKey(2);
									}

									if (this.screenMode == 1) {
										result = this.menuPanel.handleKey(2);
									}

									// Choosing icon 3 in scene 28 while holding one item leads to
									// scene 9.
									if (this.screenMode == 0 && this.sceneId == 28 && this.entryCount == 1
											&& this.menuIndex == 3) {
										this.nextScene = 9;
										this.sceneChangePending = true;
									}

									switch (result) {
										case 2 :
											// Quit confirmed: the sound setting is saved and event
											// 80 queued, which stops sound, quits the MIDlet and
											// ends run.
											this.writeSoundByte();
											this.events.addElement(new Pair(80, null));
											break;
										case 10 :
											this.scrollOffset = 0;
											this.redrawn = true;
											this.pages = null;
											this.pages = new Vector(1);
											this.pages.addElement(this.promptText);
											this.screenMode = 4;
											break;
										case 11 :
											this.scrollOffset = 0;
											this.redrawn = true;
											this.pages = null;
											this.pages = new Vector(1);
											this.pages.addElement(this.hintText);
											this.screenMode = 5;
											break;
										case 20 :
											// Resume restores the screen saved by the pause and
											// restarts the music; resumeRequested makes handleKey
											// ignore the matching release.
											this.screenMode = this.pausedScreenMode;
											this.subState = this.pausedSubState;
											this.resumeRequested = true;
											if (this.soundOn == 1) {
												this.soundManager.play(this.soundTrack, 120);
											}
											break;
										case 21 :
											this.resetSceneTimer();
											this.screenMode = 99;
											break;
										case 50 :
											this.resetGame();
											this.screenMode = 66;
											this.resetSceneTimer();
											break;
										// The main menu toggle starts the title music when sound
										// is turned on, while the pause toggle leaves music off
										// until Resume; both save the setting, and 55 + soundOn
										// picks staticTexts[55] for off and [56] for on.
										case 100 :
											if (this.soundOn == 0) {
												this.soundOn = 1;
												this.soundManager.play(3, 120);
												this.soundTrack = 3;
											} else {
												this.soundOn = 0;
												this.soundManager.stopAll();
											}

											this.mainMenu.selected.label = this.staticTexts[55 + this.soundOn];
											this.writeSoundByte();
											break;
										// The pause toggle also relabels the main menu's sound
										// item through soundItem, so both menus show the same
										// setting.
										case 110 :
											if (this.soundOn == 0) {
												this.soundOn = 1;
											} else {
												this.soundOn = 0;
												this.soundManager.stopAll();
											}

											this.menuPanel.selected.label = this.staticTexts[55 + this.soundOn];
											this.soundItem.label = this.staticTexts[55 + this.soundOn];
											this.writeSoundByte();
											break;
										default :
											break;
									}
									break;
								}
								case -6 :
									// This pauses only during scene play outside the sprite
									// animation; in text screens 4 and 5 the key returns to the
									// main menu.
									if (this.screenMode == 0 && this.subState != 4 && (this.screenMode == 0
											|| this.screenMode == 8 || this.screenMode == 9 || this.screenMode == 45
											|| this.screenMode == 66 || this.screenMode == 40)) {
										this.pauseRequested = true;
										if (this.soundOn == 1) {
											this.soundManager.stopAll();
										}
									}

									if (this.screenMode != 4 && this.screenMode != 5) {
										break;
									}

									this.screenMode = 2;
									break;
								case -2 :
								case KEY_NUM8 :
									if (this.screenMode == 1) {
										this.menuPanel.handleKey(0);
									}

									if (this.screenMode == 2) {
										this.mainMenu.handleKey(0);
									}
									break;
								case -1 :
								case KEY_NUM2 :
									if (this.screenMode == 1) {
										this.menuPanel.handleKey(1);
									}

									if (this.screenMode == 2) {
										this.mainMenu.handleKey(1);
									}
									break;
								default :
									break;
							}

							// A direction press in object search or hotspot aiming starts the
							// cursor moving and sets the page to none, hiding any open text while
							// it moves.
							if (this.screenMode == 0 && (this.subState == 3 || this.subState == 1)) {
								this.sceneStartTime = this.gameTime;
								this.slideElapsed = 0L;
								this.pickPending = false;
								switch (keyCode) {
									case -4 :
									case KEY_NUM6 :
										this.moving = true;
										this.moveDir = 6;
										break;
									case -3 :
									case KEY_NUM4 :
										this.moving = true;
										this.moveDir = 4;
										break;
									case -2 :
									case KEY_NUM8 :
										this.moving = true;
										this.moveDir = 8;
										break;
									case -1 :
									case KEY_NUM2 :
										this.moving = true;
										this.moveDir = 2;
										break;
									default :
										break;
								}

								if (this.moving) {
									this.pages.removeAllElements();
									this.pages.addElement(new String("none"));
								}
							}

							// Up and down presses start held scrolling for the text screens;
							// handleKey clears it on release.
							if (keyCode == -1 || keyCode == KEY_NUM2) {
								this.scrollUp = true;
							}

							if (keyCode != -2 && keyCode != KEY_NUM8) {
								continue;
							}

							this.scrollDown = true;
						}
						continue;
					}
					case 64 :
						this.handleKey(((Integer) event.value).intValue());
						continue;
					case 80 :
						this.soundManager.stopAll();
						this.midlet.quit();
						return;
					default :
						continue;
				}
			}

			// Key events that arrived after the walk stay queued for the next pass. Re-adding 32
			// and 16 makes every pass run one game update and then one repaint.
			for (; walked > 0; --walked) {
				this.events.removeElementAt(0);
			}
			this.events.addElement(new Pair(32, null));
			this.events.addElement(new Pair(16, null));

			try {
				// The pass sleeps for what is left of 100 ms; a pass that took longer starts the
				// next one at once.
				this.frameTime = System.currentTimeMillis() - this.currentTime;
				if (this.frameTime >= 0L && this.frameTime < 100L) {
					Thread.sleep(100L - this.frameTime);
				}
			} catch (Exception e) {
			}
		}

		this.midlet.notifyDestroyed();
	}

	/**
	 * Takes the checkpoint in memory: progress fields are copied to their saved counterparts, and
	 * visitedScenes and entries are copied element by element so later play cannot change the
	 * checkpoint.
	 */
	private void saveState() {
		this.savedSoundTrack = this.soundTrack;
		this.savedHoveredObject = this.hoveredObject;
		this.savedSelectedEntry = this.selectedEntry;
		this.savedPickPending = this.pickPending;
		this.savedPicks = this.picks;
		this.savedSubState = this.subState;
		this.savedChoiceMade = this.choiceMade;
		this.savedSceneId = this.sceneId;
		this.savedRevisitFlag = this.revisitFlag;
		this.savedUnlockCount = this.unlockCount;
		this.savedStripScrollX = this.stripScrollX;
		this.savedChapter = this.chapter;
		this.savedChapterScene = this.chapterScene;
		this.savedEntryCount = this.entryCount;
		this.savedVisitedCount = this.visitedCount;
		this.savedVisitedScenes = new byte[20];
		System.arraycopy(this.visitedScenes, 0, this.savedVisitedScenes, 0, this.visitedScenes.length);
		this.savedFirstTime = this.firstTime;
		this.savedEndCreditsStage = this.endCreditsStage;
		this.savedNextScene = this.nextScene;
		this.savedEndingStep = this.endingStep;
		this.savedTextDirty = this.textDirty;
		this.savedPendingChoice = this.pendingChoice;
		this.savedWaitingForInput = this.waitingForInput;
		this.savedSceneDone = this.sceneDone;
		this.savedSkipPending = this.skipPending;
		this.savedStealMode = this.stealMode;
		this.savedRedrawn = this.redrawn;
		this.savedContinueSelected = this.continueSelected;
		this.savedEntries = new short[this.entries.length][this.entries[0].length];

		for (int i = 0; i < this.entries.length; ++i) {
			System.arraycopy(this.entries[i], 0, this.savedEntries[i], 0, this.entries[i].length);
		}

		this.restored = false;
	}

	/**
	 * Copies the checkpoint back into fresh arrays, so the checkpoint stays intact for another
	 * continue, and sets restored so the scene about to load does not overwrite it.
	 */
	private void restoreState() {
		this.soundTrack = this.savedSoundTrack;
		this.hoveredObject = this.savedHoveredObject;
		this.selectedEntry = this.savedSelectedEntry;
		this.pickPending = this.savedPickPending;
		this.picks = this.savedPicks;
		this.subState = this.savedSubState;
		this.choiceMade = this.savedChoiceMade;
		this.sceneId = this.savedSceneId;
		this.revisitFlag = this.savedRevisitFlag;
		this.unlockCount = this.savedUnlockCount;
		this.stripScrollX = this.savedStripScrollX;
		this.chapter = this.savedChapter;
		this.chapterScene = this.savedChapterScene;
		this.entryCount = this.savedEntryCount;
		this.visitedCount = this.savedVisitedCount;
		this.visitedScenes = new byte[20];
		System.arraycopy(this.savedVisitedScenes, 0, this.visitedScenes, 0, this.savedVisitedScenes.length);
		this.firstTime = this.savedFirstTime;
		this.endCreditsStage = this.savedEndCreditsStage;
		this.nextScene = this.savedNextScene;
		this.endingStep = this.savedEndingStep;
		this.textDirty = this.savedTextDirty;
		this.pendingChoice = this.savedPendingChoice;
		this.waitingForInput = this.savedWaitingForInput;
		this.sceneDone = this.savedSceneDone;
		this.skipPending = this.savedSkipPending;
		this.stealMode = this.savedStealMode;
		this.redrawn = this.savedRedrawn;
		this.continueSelected = this.savedContinueSelected;
		this.entries = new short[this.savedEntries.length][this.savedEntries[0].length];

		for (int i = 0; i < this.savedEntries.length; ++i) {
			System.arraycopy(this.savedEntries[i], 0, this.entries[i], 0, this.savedEntries[i].length);
		}

		this.restored = true;
	}

	/**
	 * Called when the canvas is shown again: sound stops and, in play-related modes, a pause is
	 * requested, so play resumes through the pause menu.
	 */
	public final void showNotify() {
		if (this.soundOn == 1) {
			this.soundManager.stopAll();
		}

		if ((this.screenMode == 0 || this.screenMode == 7 || this.screenMode == 8 || this.screenMode == 9
				|| this.screenMode == 45 || this.screenMode == 66 || this.screenMode == 40) && !this.pauseRequested) {
			this.pauseRequested = true;
		}
	}

	/**
	 * Clears row index and copies the rows with a nonzero marker, in order, into a new ten-row
	 * array; removing index 1 from A, B, C leaves A, C and entryCount 2.
	 */
	private void removeEntry(short index) {
		for (int i = 0; i < 4; ++i) {
			this.entries[index][i] = 0;
		}

		short[][] remaining = new short[10][4];
		byte count = 0;

		for (int i = 0; i < this.entryCount; ++i) {
			if (this.entries[i][1] != 0) {
				for (int j = 0; j < 4; ++j) {
					remaining[count][j] = this.entries[i][j];
				}

				++count;
			}
		}

		this.entryCount = count;
		this.entries = remaining;
	}

	/**
	 * Restarts the timer that paint and the tick handler read as gameTime − sceneStartTime.
	 */
	private void resetSceneTimer() {
		this.sceneStartTime = this.gameTime;
	}

	/**
	 * Reads /text<name> through ByteDecoder and splits it into lines. Returns null when the read
	 * throws.
	 */
	private String[] loadTextFile(String name) {
		String[] result = null;
		try {
			InputStream stream;
			// The decoded text is split at each newline, and the stream is closed only after a
			// successful read.
			result = splitText(readStream(stream = this.getClass()
					.getResourceAsStream(new StringBuffer().append("/text").append(name).toString())), "\n");
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads byte by byte, passing each byte through ByteDecoder.decode; a read error ends the loop
	 * and returns what was decoded so far.
	 */
	private static String readStream(InputStream stream) {
		StringBuffer buffer = new StringBuffer();

		try {
			int read;
			while ((read = stream.read()) != -1) {
				buffer.append(ByteDecoder.decode((byte) read));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	/**
	 * Splits text at each occurrence of delimiter, keeping empty pieces: "a;b;" with delimiter ";"
	 * gives "a", "b" and "". Empty text, or a null or empty delimiter, returns the text as the
	 * only element.
	 */
	private static String[] splitText(String text, String delimiter) {
		if (!text.equals("") && delimiter != null && delimiter.length() != 0) {
			Vector parts = new Vector();
			int start = 0;

			for (int index = text.indexOf(delimiter, 0); index != -1; index = text.indexOf(delimiter, start)) {
				parts.addElement(text.substring(start, index));
				start = index + delimiter.length();
			}

			parts.addElement(text.substring(start));
			String[] result = new String[parts.size()];
			parts.copyInto(result);
			return result;
		}
		return new String[]{text};
	}
}
