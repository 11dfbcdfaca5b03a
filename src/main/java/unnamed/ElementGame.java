/*
 * Runs a tile-turning puzzle on a 10 by 10 grid for a 176 by 220 MIDP screen. The player moves a
 * cursor among cells whose four neighbours all hold tiles and turns those four a quarter turn
 * around it, until the live grid matches the level's layout; the score is seconds of play, and
 * lower is better. start must run first to allocate the arrays. After that, update advances
 * everything by the milliseconds passed in, and paint draws the result. keyPressed and keyReleased
 * mostly set flags and fill a small key queue for the next update. When a level is chosen, update
 * raises levelChanged and loadLevel clears it; SaveData, created in screenState 2, keeps progress,
 * unlocked levels and best times.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives every screen of the game from screenState: 0, 1, 9 and 2 are timed intro screens, 3 is
 * the main menu, 6 the loading screen, 4 a level, and 5 name entry after a win. While a level
 * runs, menuOverlay set means the menu is drawn as an overlay on top of it. update advances the
 * state, paint draws it, and the key methods mostly set flags that update consumes.
 */
public final class ElementGame {
	/**
	 * start sets this true. While it is false, update finishes every cursor move or turn on the
	 * same frame, without waiting out moveDelay or turnDelay.
	 */
	private boolean ready;
	/**
	 * The target layout of the level, indexed [row][column]. 0 is an empty cell, and 1 to 5 are
	 * tile kinds drawn by sprite1 to sprite5. loadLevel fills it, and nothing else writes it.
	 */
	private byte[][] board;
	/**
	 * The grid the player is turning. rotateTiles permutes it, and a win is declared when it
	 * equals board cell for cell. It is replaced by the saved grid in screenState 2, and loadLevel
	 * keeps that copy when fromSave is set.
	 */
	private byte[][] liveBoard;
	/**
	 * The drawing angle per cell, in degrees. Between turns it is a whole number of quarter turns
	 * (0, 90, 180 or 270). During a turn the turning cells carry an extra -1 to 89 degrees on top.
	 */
	private int[][] tileAngles;
	/**
	 * Pixel shifts from each cell's centre, used only while its tile is being animated round the
	 * cursor. rotateTiles sets them back to 0 when the turn is committed.
	 */
	private int[][] tileOffsetX;
	private int[][] tileOffsetY;
	/**
	 * Cell codes (row * 10 + column) of the five cells in a running turn. The value 100 means
	 * none, because real codes only run from 0 to 99. paint skips these cells in its main pass and
	 * draws them afterwards, on top.
	 */
	private int[] highlightCells;
	private boolean turning;
	/**
	 * Codes of every cell whose four neighbours hold tiles, in row order; only the first
	 * validCount entries are meaningful. The cursor may stand only on these cells, and scramble
	 * picks its turn centres from them.
	 */
	private int[] validCells;
	private byte validCount;
	/**
	 * The cursor's cell code, row * 10 + column; for example 44 is row 4, column 4. The cell must
	 * be listed in validCells so its four neighbours exist.
	 */
	private int cursorCell;
	/**
	 * The cell the cursor is sliding toward. When no move is running it equals cursorCell, and
	 * updateCursor then adds no drag offset.
	 */
	private int targetCell;
	/**
	 * The pixel pitch of the grid. With 11, cell column 3 starts 33 px right of boardLeft.
	 */
	public static int cellSize = 11;
	public static int crossSize = 39;
	/**
	 * The pixel origin of the grid, set per level in loadLevel: (49, 58) for the smaller layouts
	 * of levels 0 to 2, (33, 55) for the ten-wide ones.
	 */
	private int boardLeft;
	private int boardTop;
	/**
	 * The centre of the cross cursor in pixels, recomputed by updateCursor from cursorCell,
	 * targetCell and dragOffset.
	 */
	private int cursorPx;
	private int cursorPy;
	/**
	 * How many pixels the cursor has slid toward targetCell, from 0 up to about cellSize. update
	 * derives it from moveTimer.
	 */
	private int dragOffset;
	/**
	 * The angle handed to crossSprite. It is 0 between turns and follows the turn's extra angle
	 * while one runs.
	 */
	private int turnAngle;
	/**
	 * When the held key was last put in the queue. It is compared with queueDelay to repeat a held
	 * key every 400 ms.
	 */
	private long lastInputTime;
	public static long queueDelay = 400L;
	/**
	 * A first-in first-out list of keypad codes 1 to 9, with the head at index 0 and 0 marking
	 * free slots. keyPressed and the repeat logic append to the first free slot; update drops the
	 * head when its move or turn ends and shifts the rest forward.
	 */
	private byte[] inputQueue;
	public static byte queueSize = 5;
	private boolean queueBusy;
	/**
	 * The key still held during play, which update re-queues after each queueDelay. keyReleased
	 * sets it back to 0 when that key comes up.
	 */
	private byte pendingKey;
	/**
	 * Milliseconds since the head move or turn began. It is compared with moveDelay (cursor slide)
	 * or turnDelay (quarter turn).
	 */
	private long moveTimer;
	public static long moveDelay = 200L;
	public static long turnDelay = 300L;
	/**
	 * True while queued input is being played out. update sets it when the queue head is non-zero
	 * and clears it once the queue is empty.
	 */
	private boolean moving;
	private Random random;
	private RotatedSprite sprite1;
	private RotatedSprite sprite2;
	private RotatedSprite sprite3;
	private RotatedSprite sprite4;
	private RotatedSprite sprite5;
	private RotatedSprite crossSprite;
	/**
	 * fireStartTime and fireStartDelay schedule the fire animation. When the current time minus
	 * fireStartTime passes fireStartDelay, fireFrame is reset to 0 and the chain of animations
	 * begins.
	 */
	private long fireStartTime;
	private long fireStartDelay;
	/**
	 * Play time counted since the last chance to schedule the fire animation. Each time it passes
	 * 20000 ms, the remainder is kept.
	 */
	private int randomTimer;
	/**
	 * Each element animation has a sheet image and per-frame tables: frame width and height, the
	 * frame's top-left in the sheet, and its offset from the animation's fixed screen anchor.
	 */
	private Image waterImage;
	private int[] waterW;
	private int[] waterH;
	private int[] waterSrcX;
	private int[] waterSrcY;
	private int[] waterX;
	private int[] waterY;
	/**
	 * The frame being shown. Indices below waterCount are drawn. At waterCount the air animation
	 * is started, and waterCount + 1 means idle, which is also where start leaves it.
	 */
	private int waterFrame;
	private int waterTimer;
	public static int waterCount = 10;
	private Image coinImage;
	private int[] coinW;
	private int[] coinH;
	private int[] coinSrcX;
	private int[] coinSrcY;
	private int[] coinX;
	private int[] coinY;
	/**
	 * Unlike the other four animations, the coin animation is idle at coinCount itself, because it
	 * starts no further animation when it ends.
	 */
	private int coinFrame;
	private int coinTimer;
	public static int coinCount = 7;
	private Image fireImage;
	private int[] fireW;
	private int[] fireH;
	private int[] fireSrcX;
	private int[] fireSrcY;
	private int[] fireX;
	private int[] fireY;
	private int fireFrame;
	private int fireTimer;
	public static int fireCount = 7;
	private Image airImage;
	private int[] airW;
	private int[] airH;
	private int[] airSrcX;
	private int[] airSrcY;
	private int[] airX;
	private int[] airY;
	private int airFrame;
	private int airTimer;
	public static int airCount = 6;
	private Image earthImage;
	private int[] earthW;
	private int[] earthH;
	private int[] earthSrcX;
	private int[] earthSrcY;
	private int[] earthX;
	private int[] earthY;
	private int earthFrame;
	private int earthTimer;
	public static int earthCount = 9;
	private Image background;
	private Image backgroundAdd1;
	private Image backgroundAdd2;
	private Image panelImage;
	private Image listUp;
	private Image listMiddle;
	private Image scrollBar;
	private Image arrows;
	private Image outroImage;
	/**
	 * Digit strips read by drawNumber: nums1 when strip is 0, nums2 when strip is 1.
	 */
	private Image nums1;
	private Image nums2;
	/**
	 * fontSheet is loaded in screenState 1 and draws numbered text entries through drawSprite.
	 * smallFont is loaded in screenState 2 and draws names with drawText and textWidth.
	 */
	private SpriteSheet fontSheet;
	private SpriteSheet smallFont;
	private SaveData saveData;
	/**
	 * The current screen, as listed on the class. keyPressed and keyReleased branch on it as well.
	 */
	private int screenState;
	/**
	 * The menu page shown on the title screen or the in-level overlay. 0 is the main list, 1 level
	 * choice and 2 the score table. 3 is a scrolling text and 7 a quit confirmation. 5 confirms a
	 * restart and 6 a level change; both are reached only from the overlay.
	 */
	private int subMenu;
	/**
	 * Key-state flags. keyPressed sets them; keyReleased clears the direction ones, and update
	 * clears fire, back and extra once it has acted on them.
	 */
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private boolean fireHeld;
	private boolean backHeld;
	private boolean extraHeld;
	/**
	 * Allows one menu or scroll step. keyPressed sets it so the first step happens at once, and
	 * update sets it again every 300 ms (500 ms in name entry) while a key stays down.
	 */
	private boolean repeatTick;
	/**
	 * The highlighted menu entry. -1 is possible only in the in-level overlay when hasSave is
	 * true.
	 */
	private int menuIndex;
	private Image splashImage;
	private Image introImage;
	private Image coverImage;
	private Image menuImage;
	private Image loadBarImage;
	private Image loadFillImage;
	private Image tableUp;
	private Image tableMid;
	private Image tableDown;
	private Image menImage;
	private Image tipIcon;
	/**
	 * A timer shared by most screens, restarted whenever the state or phase changes. commitTimer
	 * separately counts toward committing a multi-tap character in name entry.
	 */
	private long stateTimer;
	private long commitTimer;
	/**
	 * Marks that the current screen's one-time setup has run. Every transition clears it, so the
	 * next update performs the new screen's setup.
	 */
	private boolean stateStarted;
	/**
	 * Set by any key during screens 0, 1 and 2. update then ends that screen before its timer runs
	 * out.
	 */
	private boolean skipRequested;
	/**
	 * Whether a saved game exists. It controls whether the continue entry can be chosen, and
	 * whether release saves progress or clears it.
	 */
	private boolean hasSave;
	private boolean[] levelUnlocked;
	/**
	 * Read from SaveData. When true, the sprites are built with 5 angle steps instead of 1.
	 */
	private boolean bonusAvailable;
	private long blinkTimer;
	private boolean blinkOn;
	/**
	 * The level index from 0 to 8. Levels 0 to 2 have the element animations, their own
	 * backgrounds and an outro picture.
	 */
	private int level;
	private GameCanvas host;
	/**
	 * From 0 to 100. The loading bar is drawn loadProgress * 84 / 100 pixels long.
	 */
	private int loadProgress;
	/**
	 * Set while the level's intro text or hint text panel is on screen. Grid input is then
	 * redirected to scrolling that text.
	 */
	private boolean showingIntro;
	private boolean showingHint;
	private boolean menuOverlay;
	/**
	 * The top of a sliding panel or overlay in thousandths of a pixel, so scrollY / 1000 is its y.
	 * It runs from 2000 (2 px, fully shown) to 220000 (off the bottom). scrollSpeed is added once
	 * per elapsed millisecond; at -500 the panel rises 218 px in 436 ms.
	 */
	private int scrollY;
	private int scrollSpeed;
	/**
	 * scrollMax is the number of lines the panel text can scroll. scrollPos is the first line
	 * shown, kept between 0 and scrollMax.
	 */
	private int scrollMax;
	private int scrollPos;
	/**
	 * Set once the rotated sprites exist, so later calls to loadLevel reuse them. release clears
	 * it after freeing their frames.
	 */
	private boolean imagesLoaded;
	/**
	 * When true, loadLevel keeps the saved liveBoard and only re-randomises angles, instead of
	 * copying the layout and scrambling it with 120 turns.
	 */
	private boolean fromSave;
	private boolean updating;
	private boolean drawing;
	/**
	 * levelSolved is set by rotateTiles when the grid matches the layout. 600 ms later update
	 * turns it into levelWon, which leads on to name entry.
	 */
	private boolean levelSolved;
	private boolean levelWon;
	/**
	 * tappedKey is the latest digit or key 14 pressed in name entry, and previousKey the one
	 * before it. Equal values mean a repeated tap, which steps to the next character.
	 */
	private byte tappedKey;
	private byte previousKey;
	/**
	 * The key whose character choices are shown in the picker. 10 hides the picker.
	 */
	private byte pickerKey;
	/**
	 * The characters offered by the tapped key; only the first charTableLength of its 15 bytes are
	 * in use.
	 */
	private byte charTableLength;
	private byte[] charTable;
	private boolean charPending;
	/**
	 * The 1-based position of the chosen entry in charTable. 0 means no character is waiting to be
	 * committed.
	 */
	private byte charIndex;
	/**
	 * The entered name, at most 6 characters. typedCursor is the insertion point, from 0 to its
	 * length.
	 */
	private String typedName;
	/**
	 * The character chosen so far by the current run of taps. It is inserted at typedCursor once
	 * committed.
	 */
	private byte charCurrent;
	private int typedCursor;
	/**
	 * Allows one step of the tap logic per key press, because the pending block runs on every
	 * update while the key is down.
	 */
	private boolean charFirstPress;
	private boolean deleteRequested;
	/**
	 * Total play time in milliseconds for the current attempt, resumed from the saved seconds.
	 * score is this value divided by 1000.
	 */
	private long elapsedMs;
	/**
	 * This frame's unclamped elapsed time, which drives the play clock.
	 */
	private long frameMs;
	private int score;
	/**
	 * Set once score reaches 9999, after which the clock stops adding time.
	 */
	private boolean scoreCapped;
	/**
	 * The best time and holder's name for each of the nine levels, read from and saved through
	 * SaveData. A score of 0 means no record.
	 */
	private int[] scores;
	private String[] names;
	/**
	 * The record for the current level, copied when the level loads. It is compared with score in
	 * name entry.
	 */
	private int bestScore;
	/**
	 * The first line shown of the scrolling menu text (subMenu 3), from 0 to maxMenuScroll.
	 */
	private int menuScroll;
	private int maxMenuScroll;
	/**
	 * Set by update when the menu picks a level to load, and cleared by loadLevel. update does not
	 * load levels itself.
	 */
	public boolean levelChanged;
	/**
	 * Once true, update and paint return at once.
	 */
	public boolean quit;

	
	/**
	 * Allocates all grids, the queue and the animation tables, and resets flags for screenState 0.
	 * It must run before update, paint or loadLevel, all of which use these arrays. Only the
	 * splash image is loaded here; update loads the rest screen by screen.
	 */
	public final void start(GameCanvas host)
	{
		this.host = host;
		
		screenState = 0;
		subMenu = 0;
		// Grids are 10 by 10 because cell codes are row * 10 + column, so any code from 0 to 99
		// maps to a cell.
		board = new byte[10][10];
		liveBoard = new byte[10][10];
		tileAngles = new int[10][10];
		tileOffsetX = new int[10][10];
		tileOffsetY = new int[10][10];
		highlightCells = new int[5];
		validCells = new int[100];
		random = new Random();
		// The queue starts empty, since any slot holding 0 counts as free.
		inputQueue = new byte[queueSize];
		pendingKey = 0;
		for (int i=0; i < queueSize; i++)
		{
			inputQueue[i] = 0;
		}
		queueBusy = false;
		moving = false;
		ready = true;
		
		waterW = new int[waterCount];
		waterH = new int[waterCount];
		waterSrcX = new int[waterCount];
		waterSrcY = new int[waterCount];
		waterX = new int[waterCount];
		waterY = new int[waterCount];
		// waterCount + 1 is the idle value, so no element animation plays until the fire chain
		// starts it.
		waterFrame = waterCount + 1;
		waterTimer = 0;
		
		coinW = new int[coinCount];
		coinH = new int[coinCount];
		coinSrcX = new int[coinCount];
		coinSrcY = new int[coinCount];
		coinX = new int[coinCount];
		coinY = new int[coinCount];
		coinFrame = coinCount;
		coinTimer = 0;
		
		fireX = new int[fireCount];
		fireY = new int[fireCount];
		fireSrcX = new int[fireCount];
		fireSrcY = new int[fireCount];
		fireW = new int[fireCount];
		fireH = new int[fireCount];
		fireFrame = fireCount + 1;
		fireTimer = 0;
		
		airW = new int[airCount];
		airH = new int[airCount];
		airSrcX = new int[airCount];
		airSrcY = new int[airCount];
		airX = new int[airCount];
		airY = new int[airCount];
		airFrame = airCount + 1;
		airTimer = 0;
		
		earthW = new int[earthCount];
		earthH = new int[earthCount];
		earthSrcX = new int[earthCount];
		earthSrcY = new int[earthCount];
		earthX = new int[earthCount];
		earthY = new int[earthCount];
		earthFrame = earthCount + 1;
		earthTimer = 0;

		// If the image cannot be read, splashImage stays null and paint draws only the black
		// screen.
		try {
			splashImage = Image.createImage("/Publisher.png");
			} catch (IOException ignore) {}
			stateTimer = 0;
			stateStarted = false;
			skipRequested = false;

			leftHeld = false;
			rightHeld = false;
			upHeld = false;
			downHeld = false;
			fireHeld = false;
			
			// All levels stay locked until SaveData supplies the real flags in screenState 2.
			levelUnlocked = new boolean[9];
			levelChanged = false;
			
			imagesLoaded = false;
			
			updating = false;
			drawing = false;
			quit = false;
			
			leftHeld = false;
			rightHeld = false;
			upHeld = false;
			downHeld = false;
			fireHeld = false;
			backHeld = false;
			extraHeld = false;
			repeatTick = false;
			
			// 15 bytes fits the longest multi-tap table, the one for key 1.
			charTable = new byte[15];
			scores = new int[9];
			names = new String[9];
	}
	
	/**
	 * Draws num right-aligned in four digit slots, each digitWidth + gap pixels apart, from
	 * thousands down, from nums1 (strip 0) or nums2 (strip 1). Leading zeros leave their slot
	 * empty, and 0 draws nothing at all. Example: 205 with digitWidth 5 and gap 2 leaves x+0 blank
	 * and puts '2', '0' and '5' at x+7, x+14 and x+21.
	 */
	private void drawNumber(Graphics g, int num, int digitWidth, int digitHeight, int x, int y, int gap, int strip) {

	    int i = 0;

	    // Clamping to 9999 keeps every value within the four digit slots the loop walks.
	    if (num > 9999) num = 9999;
	    
	    int n = 0;
	    int displayed = 0;

	    // Returns before setClip, so a missing strip leaves the caller's clip untouched.
	    if ((strip == 0)&&(nums1 == null)) {
	    	return;
	    }
	    if ((strip == 1)&&(nums2 == null)) {
	    	return;
	    }
	    
	    // d takes the values 1000, 100, 10 and 1. For 205: d = 1000 gives n 0, d = 100 gives n 2
	    // (then 5 is left), d = 10 gives 0, and d = 1 gives 5.
	    for (int d = 1000; d > 0; d = d / 10) {
	    	
		n = num / d;
		
		// Once a non-zero digit has appeared, later zeros are drawn. That is why the middle 0 of
		// 205 shows while the leading 0 does not.
		if (n != 0) {
			displayed = 1;
		}
		
	    if (displayed != 0) {
			
			g.setClip(x + i, y, digitWidth, digitHeight);
			
			// The strip image holds the digits 0 to 9 side by side, each digitWidth wide. Clipping
			// to one slot and shifting the image left by n * digitWidth shows only digit n.
			if (strip == 0) {g.drawImage(nums1, x + i - (n  * digitWidth), y, Graphics.TOP | Graphics.LEFT);}
			else if (strip == 1) {g.drawImage(nums2, x + i - (n  * digitWidth), y, Graphics.TOP | Graphics.LEFT);}

		} num -= n * d;
		
		// The slot position advances even for blank digits, which keeps the number right-aligned.
		i += gap + digitWidth;
	    }

		// Restores the full 176 by 220 clip that later drawing in paint expects.
		g.setClip(0, 0, 176, 220);

	}
	
	/**
	 * Builds level `level`: frees the old images, fills board, scrambles or restores liveBoard,
	 * loads sprites and images, and ends in screenState 4. alphaLevels, the display's number of
	 * alpha levels, is only passed on to RotatedSprite. The method always returns true.
	 */
	public final boolean loadLevel(int alphaLevels)
	{
		levelChanged = false;
		
		// The loading screen is shown while the work below runs, and the repaint calls let paint
		// draw the bar between stages.
		screenState = 6;

		// Dropping every level and menu image before System.gc frees their memory before the next
		// level's images are created.
		background = null;
		backgroundAdd1 = null;
		backgroundAdd2 = null;
		panelImage = null;
		tipIcon = null;
		menImage = null;
		menuImage = null;
		outroImage = null;
		
		coinImage = null;
		fireImage = null;
		airImage = null;
		earthImage = null;
		waterImage = null;
		System.gc();
		
		// The record is read before the level starts, so name entry compares against the time that
		// stood when play began.
		bestScore = scores[level];
		
		// The whole grid is cleared first, so only the cells each layout sets hold tiles.
		for (byte y=0; y < 10; y++)
		{
			for (byte x=0; x < 10; x++)
			{
				board[y][x] = 0;
			}
		}

		// Layouts for levels 0 to 2 stay within rows and columns 0 to 6; levels 3 to 8 use the
		// full 10 by 10 grid and a different origin.
		if (level==0) {
		
		board[1][2] = 1;
		board[1][3] = 4;
		board[1][4] = 3;
		
		board[2][1] = 1;
		board[2][2] = 1;
		board[2][3] = 4;
		board[2][4] = 3;
		board[2][5] = 3;

		board[3][1] = 4;
		board[3][2] = 4;
		board[3][3] = 4;
		board[3][4] = 4;
		board[3][5] = 4;

		board[4][1] = 2;
		board[4][2] = 2;
		board[4][3] = 4;
		board[4][4] = 5;
		board[4][5] = 5;

		board[5][2] = 2;
		board[5][3] = 4;
		board[5][4] = 5;
		
		// With cellSize 11 the seven columns span 77 px, so this grid covers x from 49 to 126.
		boardLeft = 49;
		boardTop = 58;
		
		} else if (level==1) {
		board[0][3] = 3;
		board[1][2] = 3;
		board[1][3] = 3;
		board[1][4] = 3;
		board[2][1] = 1;
		board[2][2] = 5;
		board[2][3] = 5;
		board[2][4] = 5;
		board[2][5] = 4;
		board[3][0] = 1;
		board[3][1] = 1;
		board[3][2] = 5;
		board[3][3] = 5;
		board[3][4] = 5;
		board[3][5] = 4;
		board[3][6] = 4;
		board[4][1] = 1;
		board[4][2] = 5;
		board[4][3] = 5;
		board[4][4] = 5;
		board[4][5] = 4;
		board[5][2] = 2;
		board[5][3] = 2;
		board[5][4] = 2;
		board[6][3] = 2;
		
		boardLeft = 49;
		boardTop = 58;

		} else if (level==2) {

		board[0][2] = 1;
		board[0][3] = 1;
		board[0][4] = 1;
		board[1][1] = 1;
		board[1][2] = 1;
		board[1][3] = 1;
		board[1][4] = 1;
		board[1][5] = 1;

		board[2][0] = 1;
		board[2][1] = 4;
		board[2][2] = 4;
		board[2][3] = 4;
		board[2][4] = 4;
		board[2][5] = 4;
		board[2][6] = 1;

		board[3][0] = 3;
		board[3][1] = 3;
		board[3][2] = 3;
		board[3][3] = 3;
		board[3][4] = 3;
		board[3][5] = 3;
		board[3][6] = 3;

		board[4][0] = 2;
		board[4][1] = 5;
		board[4][2] = 5;
		board[4][3] = 5;
		board[4][4] = 5;
		board[4][5] = 5;
		board[4][6] = 2;

		board[5][1] = 2;
		board[5][2] = 2;
		board[5][3] = 2;
		board[5][4] = 2;
		board[5][5] = 2;
		
		board[6][2] = 2;
		board[6][3] = 2;
		board[6][4] = 2;
		
		boardLeft = 49;
		boardTop = 58;

		} else if (level==3) {		
		board[1][4] = 3;
		board[1][5] = 3;
		board[2][3] = 1;
		board[2][4] = 1;
		board[2][5] = 2;
		board[2][6] = 2;
		board[3][2] = 1;
		board[3][3] = 1;
		board[3][4] = 1;
		board[3][5] = 2;
		board[3][6] = 2;
		board[3][7] = 2;
		board[4][1] = 3;
		board[4][2] = 1;
		board[4][3] = 1;
		board[4][4] = 3;
		board[4][5] = 3;
		board[4][6] = 2;
		board[4][7] = 2;
		board[4][8] = 3;
		board[5][1] = 3;
		board[5][2] = 5;
		board[5][3] = 5;
		board[5][4] = 3;
		board[5][5] = 3;
		board[5][6] = 4;
		board[5][7] = 4;
		board[5][8] = 3;
		board[6][2] = 5;
		board[6][3] = 5;
		board[6][4] = 5;
		board[6][5] = 4;
		board[6][6] = 4;
		board[6][7] = 4;
		board[7][3] = 5;
		board[7][4] = 5;
		board[7][5] = 4;
		board[7][6] = 4;
		board[8][4] = 3;
		board[8][5] = 3;

		// Ten columns of 11 px span 110 px, so this grid covers x from 33 to 143.
		boardLeft = 33;
		boardTop =55;
		} else if (level==4) {
		board[0][4] = 4;
		board[0][5] = 4;
		board[1][3] = 4;
		board[1][4] = 4;
		board[1][5] = 4;
		board[1][6] = 4;
		board[2][3] = 4;
		board[2][4] = 4;
		board[2][5] = 4;
		board[2][6] = 4;
		board[3][2] = 3;
		board[3][3] = 3;
		board[3][4] = 5;
		board[3][5] = 5;
		board[3][6] = 1;
		board[3][7] = 1;
		board[4][1] = 3;
		board[4][2] = 3;
		board[4][3] = 5;
		board[4][4] = 5;
		board[4][5] = 5;
		board[4][6] = 5;
		board[4][7] = 1;
		board[4][8] = 1;
		board[5][1] = 3;
		board[5][2] = 3;
		board[5][3] = 5;
		board[5][4] = 5;
		board[5][5] = 5;
		board[5][6] = 5;
		board[5][7] = 1;
		board[5][8] = 1;
		board[6][2] = 3;
		board[6][3] = 3;
		board[6][4] = 5;
		board[6][5] = 5;
		board[6][6] = 1;
		board[6][7] = 1;
		board[7][3] = 2;
		board[7][4] = 2;
		board[7][5] = 2;
		board[7][6] = 2;
		board[8][3] = 2;
		board[8][4] = 2;
		board[8][5] = 2;
		board[8][6] = 2;
		board[9][4] = 2;
		board[9][5] = 2;

		boardLeft = 33;
		boardTop =55;
		} else if (level==5) {
		board[0][4] = 4;
		board[0][5] = 4;
		board[1][3] = 4;
		board[1][4] = 4;
		board[1][5] = 4;
		board[1][6] = 4;
		board[2][2] = 5;
		board[2][3] = 4;
		board[2][4] = 4;
		board[2][5] = 4;
		board[2][6] = 4;
		board[2][7] = 5;
		board[3][1] = 3;
		board[3][2] = 3;
		board[3][3] = 5;
		board[3][4] = 4;
		board[3][5] = 4;
		board[3][6] = 5;
		board[3][7] = 1;
		board[3][8] = 1;
		board[4][0] = 3;
		board[4][1] = 3;
		board[4][2] = 3;
		board[4][3] = 3;
		board[4][4] = 5;
		board[4][5] = 5;
		board[4][6] = 1;
		board[4][7] = 1;
		board[4][8] = 1;
		board[4][9] = 1;
		board[5][0] = 3;
		board[5][1] = 3;
		board[5][2] = 3;
		board[5][3] = 3;
		board[5][4] = 5;
		board[5][5] = 5;
		board[5][6] = 1;
		board[5][7] = 1;
		board[5][8] = 1;
		board[5][9] = 1;
		board[6][1] = 3;
		board[6][2] = 3;
		board[6][3] = 5;
		board[6][4] = 2;
		board[6][5] = 2;
		board[6][6] = 5;
		board[6][7] = 1;
		board[6][8] = 1;
		board[7][2] = 5;
		board[7][3] = 2;
		board[7][4] = 2;
		board[7][5] = 2;
		board[7][6] = 2;
		board[7][7] = 5;
		board[8][3] = 2;
		board[8][4] = 2;
		board[8][5] = 2;
		board[8][6] = 2;
		board[9][4] = 2;
		board[9][5] = 2;

		boardLeft = 33;
		boardTop =55;

		} else if (level==6) {
		board[0][3] = 5;
		board[0][4] = 5;
		board[0][5] = 5;
		board[0][6] = 5;
		board[1][2] = 3;
		board[1][3] = 3;
		board[1][4] = 3;
		board[1][5] = 1;
		board[1][6] = 1;
		board[1][7] = 1;
		board[2][2] = 3;
		board[2][3] = 3;
		board[2][4] = 3;
		board[2][5] = 1;
		board[2][6] = 1;
		board[2][7] = 1;
		board[2][1] = 3;
		board[2][8] = 1;
		board[3][2] = 3;
		board[3][3] = 3;
		board[3][4] = 3;
		board[3][5] = 1;
		board[3][6] = 1;
		board[3][7] = 1;
		board[3][1] = 3;
		board[3][8] = 1;
		board[3][0] = 5;
		board[3][9] = 5;
		board[4][2] = 3;
		board[4][3] = 3;
		board[4][4] = 3;
		board[4][5] = 1;
		board[4][6] = 1;
		board[4][7] = 1;
		board[4][1] = 3;
		board[4][8] = 1;
		board[4][0] = 5;
		board[4][9] = 5;
		board[5][2] = 2;
		board[5][3] = 2;
		board[5][4] = 2;
		board[5][5] = 4;
		board[5][6] = 4;
		board[5][7] = 4;
		board[5][1] = 2;
		board[5][8] = 4;
		board[5][0] = 5;
		board[5][9] = 5;
		board[6][2] = 2;
		board[6][3] = 2;
		board[6][4] = 2;
		board[6][5] = 4;
		board[6][6] = 4;
		board[6][7] = 4;
		board[6][1] = 2;
		board[6][8] = 4;
		board[6][0] = 5;
		board[6][9] = 5;
		board[7][1] = 2;
		board[7][2] = 2;
		board[7][3] = 2;
		board[7][4] = 2;
		board[7][5] = 4;
		board[7][6] = 4;
		board[7][7] = 4;
		board[7][8] = 4;
		board[8][3] = 2;
		board[8][4] = 2;
		board[8][5] = 4;
		board[8][6] = 4;
		board[8][2] = 2;
		board[8][7] = 4;
		board[9][4] = 5;
		board[9][5] = 5;
		board[9][3] = 5;
		board[9][6] = 5;

		boardLeft = 33;
		boardTop =55;

		} else if (level==7) {
		board[0][2] = 5;
		board[0][3] = 5;
		board[0][4] = 5;
		board[0][5] = 5;
		board[0][6] = 5;
		board[0][7] = 5;
		board[1][1] = 2;
		board[1][2] = 2;
		board[1][3] = 2;
		board[1][4] = 2;
		board[1][5] = 2;
		board[1][6] = 2;
		board[1][7] = 2;
		board[1][8] = 2;
		board[2][0] = 3;
		board[2][1] = 3;
		board[2][2] = 3;
		board[2][3] = 3;
		board[2][4] = 3;
		board[2][5] = 3;
		board[2][6] = 3;
		board[2][7] = 3;
		board[2][8] = 3;
		board[2][9] = 3;
		board[3][0] = 4;
		board[3][1] = 4;
		board[3][2] = 4;
		board[3][3] = 4;
		board[3][4] = 4;
		board[3][5] = 4;
		board[3][6] = 4;
		board[3][7] = 4;
		board[3][8] = 4;
		board[3][9] = 4;
		board[4][0] = 1;
		board[4][1] = 1;
		board[4][2] = 1;
		board[4][3] = 1;
		board[4][4] = 1;
		board[4][5] = 1;
		board[4][6] = 1;
		board[4][7] = 1;
		board[4][8] = 1;
		board[4][9] = 1;
		board[5][0] = 1;
		board[5][1] = 1;
		board[5][2] = 1;
		board[5][3] = 1;
		board[5][4] = 1;
		board[5][5] = 1;
		board[5][6] = 1;
		board[5][7] = 1;
		board[5][8] = 1;
		board[5][9] = 1;
		board[6][0] = 4;
		board[6][1] = 4;
		board[6][2] = 4;
		board[6][3] = 4;
		board[6][4] = 4;
		board[6][5] = 4;
		board[6][6] = 4;
		board[6][7] = 4;
		board[6][8] = 4;
		board[6][9] = 4;
		board[7][0] = 3;
		board[7][1] = 3;
		board[7][2] = 3;
		board[7][3] = 3;
		board[7][4] = 3;
		board[7][5] = 3;
		board[7][6] = 3;
		board[7][7] = 3;
		board[7][8] = 3;
		board[7][9] = 3;
		board[8][1] = 2;
		board[8][2] = 2;
		board[8][3] = 2;
		board[8][4] = 2;
		board[8][5] = 2;
		board[8][6] = 2;
		board[8][7] = 2;
		board[8][8] = 2;
		board[9][2] = 5;
		board[9][3] = 5;
		board[9][4] = 5;
		board[9][5] = 5;
		board[9][6] = 5;
		board[9][7] = 5;

		boardLeft = 33;
		boardTop = 55;

		} else if (level==8) {
		board[0][2] = 2;
		board[0][3] = 2;
		board[0][4] = 1;
		board[0][5] = 1;
		board[0][6] = 2;
		board[0][7] = 2;
		board[1][1] = 2;
		board[1][2] = 2;
		board[1][3] = 1;
		board[1][4] = 1;
		board[1][5] = 1;
		board[1][6] = 1;
		board[1][7] = 2;
		board[1][8] = 2;
		board[2][0] = 2;
		board[2][1] = 2;
		board[2][2] = 1;
		board[2][3] = 1;
		board[2][4] = 3;
		board[2][5] = 3;
		board[2][6] = 1;
		board[2][7] = 1;
		board[2][8] = 2;
		board[2][9] = 2;
		board[3][0] = 2;
		board[3][1] = 1;
		board[3][2] = 1;
		board[3][3] = 3;
		board[3][4] = 3;
		board[3][5] = 3;
		board[3][6] = 3;
		board[3][7] = 1;
		board[3][8] = 1;
		board[3][9] = 2;
		board[4][0] = 1;
		board[4][1] = 1;
		board[4][2] = 3;
		board[4][3] = 3;
		board[4][4] = 4;
		board[4][5] = 4;
		board[4][6] = 3;
		board[4][7] = 3;
		board[4][8] = 1;
		board[4][9] = 1;
		board[5][0] = 1;
		board[5][1] = 3;
		board[5][2] = 3;
		board[5][3] = 4;
		board[5][4] = 4;
		board[5][5] = 4;
		board[5][6] = 4;
		board[5][7] = 3;
		board[5][8] = 3;
		board[5][9] = 1;
		board[6][0] = 3;
		board[6][1] = 3;
		board[6][2] = 4;
		board[6][3] = 4;
		board[6][4] = 5;
		board[6][5] = 5;
		board[6][6] = 4;
		board[6][7] = 4;
		board[6][8] = 3;
		board[6][9] = 3;
		board[7][0] = 3;
		board[7][1] = 4;
		board[7][2] = 4;
		board[7][3] = 5;
		board[7][4] = 5;
		board[7][5] = 5;
		board[7][6] = 5;
		board[7][7] = 4;
		board[7][8] = 4;
		board[7][9] = 3;
		board[8][1] = 4;
		board[8][2] = 5;
		board[8][3] = 5;
		board[8][4] = 5;
		board[8][5] = 5;
		board[8][6] = 5;
		board[8][7] = 5;
		board[8][8] = 4;
		board[9][2] = 5;
		board[9][3] = 5;
		board[9][4] = 2;
		board[9][5] = 2;
		board[9][6] = 5;
		board[9][7] = 5;

		boardLeft = 33;
		boardTop =55;

		}
		
		for (byte y=0; y < 10; y++)
		{
			for (byte x=0; x < 10; x++)
			{
				// A resumed game keeps the grid that SaveData supplied. Angles and offsets are
				// reset in both cases.
				if (!fromSave)
					liveBoard[y][x] = board[y][x];
				tileAngles[y][x] = 0;
				tileOffsetX[y][x] = 0;
				tileOffsetY[y][x] = 0;
			
			}
		}
		
		validCount = 0;

		// A cell is a valid cursor position when all four neighbours hold a tile
		for (byte y=1; y < 9; y++)
		{
			for (byte x=1; x < 9; x++)
			{
				// Only rows and columns 1 to 8 are tested, so every neighbour index stays within 0
				// to 9. In level 0, cell 23 (row 2, column 3) qualifies because its neighbours
				// hold 4 above, 1 to the left, 3 to the right and 4 below.
				if ((board[y][x-1] != 0) && (board[y][x+1] != 0) && 
						(board[y-1][x] != 0) && (board[y+1][x] != 0))
				{
					validCells[validCount] = y * 10 + x;
					validCount++;
				}
			}
		}
		
		// A new game clears any saved progress and shuffles with 120 random turns. A resumed game
		// calls scramble(0), which only randomises angles and places the cursor.
		if (!fromSave)
		{
			saveData.reset();
			scramble(120);
		}
		else scramble(0);
		
		// Sprites are built only on the first level load of a run, and later levels reuse them.
		// The progress values between constructions move the loading bar as each one finishes.
		if (!imagesLoaded)
		{
			int angleSteps;
			if (bonusAvailable) angleSteps = 5;
			else angleSteps = 1;
				
			sprite1 = new RotatedSprite		("/elements.png", 1, cellSize, cellSize, angleSteps, alphaLevels, (byte) 5);
			loadProgress = 10;
			host.repaint();
			sprite2 = new RotatedSprite	("/elements.png", 2, cellSize, cellSize, angleSteps, alphaLevels, (byte) 5);
			loadProgress = 21;
			host.repaint();
			sprite3 = new RotatedSprite	("/elements.png", 3, cellSize, cellSize, angleSteps, alphaLevels, (byte) 5);
			loadProgress = 31;
			host.repaint();
			sprite4 = new RotatedSprite	("/elements.png", 4, cellSize, cellSize, angleSteps, alphaLevels, (byte) 5);
			loadProgress = 41;
			host.repaint();
			sprite5 = new RotatedSprite	("/elements.png", 5, cellSize, cellSize, angleSteps, alphaLevels, (byte) 5);
			loadProgress = 51;
			host.repaint();
			crossSprite = new RotatedSprite("/cross.png", 1, crossSize, crossSize, angleSteps, alphaLevels, (byte) 30);
			loadProgress = 95;
			host.repaint();
		}
		turning = false;
		imagesLoaded = true;
		
		// No cell is being turned yet, so all five slots hold the sentinel 100.
		for (int i=0; i < 5; i++)
		{
			highlightCells[i] = 100;
		}
		
		// The five element animations and the fire timer exist only on levels 0 to 2; update and
		// paint check the same condition before using them.
		if (level < 3) {				
			
		try {waterImage = Image.createImage("/water.png");} catch (IOException ignore) {}
		// Each frame entry fixes the frame's size, its top-left in the sheet and its offset from
		// the fixed screen anchor where paint places that animation.
		waterW[0] = 12;
		waterH[0] = 12;
		waterSrcX[0] = 0;
		waterSrcY[0] = 0;
		waterX[0] = 1;
		waterY[0] = 0;
		waterW[1] = 18;
		waterH[1] = 18;
		waterSrcX[1] = 12;
		waterSrcY[1] = 0;
		waterX[1] = 0;
		waterY[1] = 0;
		waterW[2] = 28;
		waterH[2] = 28;
		waterSrcX[2] = 30;
		waterSrcY[2] = 0;
		waterX[2] = 0;
		waterY[2] = 0;
		waterW[3] = 37;
		waterH[3] = 38;
		waterSrcX[3] = 58;
		waterSrcY[3] = 0;
		waterX[3] = 0;
		waterY[3] = 0;
		waterW[4] = 37;
		waterH[4] = 40;
		waterSrcX[4] = 97;
		waterSrcY[4] = 0;
		waterX[4] = 2;
		waterY[4] = 0;
		waterW[5] = 37;
		waterH[5] = 41;
		waterSrcX[5] = 0;
		waterSrcY[5] = 19;
		waterX[5] = 1;
		waterY[5] = 0;
		waterW[6] = 34;
		waterH[6] = 39;
		waterSrcX[6] = 41;
		waterSrcY[6] = 28;
		waterX[6] = 4;
		waterY[6] = 3;
		waterW[7] = 26;
		waterH[7] = 27;
		waterSrcX[7] = 80;
		waterSrcY[7] = 37;
		waterX[7] = 12;
		waterY[7] = 11;
		waterW[8] = 19;
		waterH[8] = 21;
		waterSrcX[8] = 107;
		waterSrcY[8] = 38;
		waterX[8] = 19;
		waterY[8] = 18;
		waterW[9] = 11;
		waterH[9] = 12;
		waterSrcX[9] = 128;
		waterSrcY[9] = 38;
		waterX[9] = 26;
		waterY[9] = 26;
		
		try {	coinImage = Image.createImage("/coin.png"); } catch (IOException ignore) {}
		
		coinW[0] = 10;
		coinH[0] = 10;
		coinSrcX[0] = 0;
		coinSrcY[0] = 0;
		coinX[0] = 29;
		coinY[0] = 0;
		coinW[1] = 12;
		coinH[1] = 12;
		coinSrcX[1] = 10;
		coinSrcY[1] = 0;
		coinX[1] = 21;
		coinY[1] = 1;
		coinW[2] = 13;
		coinH[2] = 12;
		coinSrcX[2] = 22;
		coinSrcY[2] = 0;
		coinX[2] = 15;
		coinY[2] = 4;
		coinW[3] = 13;
		coinH[3] = 12;
		coinSrcX[3] = 34;
		coinSrcY[3] = 0;
		coinX[3] = 10;
		coinY[3] = 9;
		coinW[4] = 13;
		coinH[4] = 12;
		coinSrcX[4] = 46;
		coinSrcY[4] = 0;
		coinX[4] = 6;
		coinY[4] = 15;
		coinW[5] = 12;
		coinH[5] = 12;
		coinSrcX[5] = 58;
		coinSrcY[5] = 0;
		coinX[5] = 2;
		coinY[5] = 23;
		coinW[6] = 10;
		coinH[6] = 10;
		coinSrcX[6] = 70;
		coinSrcY[6] = 0;
		coinX[6] = 0;
		coinY[6] = 29;
		
		try {	fireImage = Image.createImage("/fire.png"); } catch (IOException ignore) {}
		
		fireW[0] = 35;
		fireH[0] = 55;
		fireSrcX[0] = 0;
		fireSrcY[0] = 0;
		fireX[0] = 0;
		fireY[0] = 0;
		fireW[1] = 27;
		fireH[1] = 54;
		fireSrcX[1] = 55;
		fireSrcY[1] = 0;
		fireX[1] = 1;
		fireY[1] = 3;
		fireW[2] = 23;
		fireH[2] = 52;
		fireSrcX[2] = 110;
		fireSrcY[2] = 0;
		fireX[2] = 1;
		fireY[2] = 8;
		fireW[3] = 21;
		fireH[3] = 52;
		fireSrcX[3] = 109;
		fireSrcY[3] = 22;
		fireX[3] = 2;
		fireY[3] = 9;
		fireW[4] = 15;
		fireH[4] = 49;
		fireSrcX[4] = 58;
		fireSrcY[4] = 26;
		fireX[4] = 3;
		fireY[4] = 15;
		fireW[5] = 9;
		fireH[5] = 49;
		fireSrcX[5] = 4;
		fireSrcY[5] = 29;
		fireX[5] = 3;
		fireY[5] = 21;
		fireW[6] = 4;
		fireH[6] = 48;
		fireSrcX[6] = 2;
		fireSrcY[6] = 39;
		fireX[6] = 3;
		fireY[6] = 26;

		try {	airImage = Image.createImage("/air.png"); } catch (IOException ignore) {}
		
		airH[0] = 41;
		airW[0] = 40;
		airSrcX[0] = 81;
		airSrcY[0] = 28;
		airX[0] = 1;
		airY[0] = 0;
		airH[1] = 20;
		airW[1] = 38;
		airSrcX[1] = 41;
		airSrcY[1] = 30;
		airX[1] = 0;
		airY[1] = 0;
		airH[2] = 41;
		airW[2] = 41;
		airSrcX[2] = 0;
		airSrcY[2] = 27;
		airX[2] = 0;
		airY[2] = 0;
		airH[3] = 27;
		airW[3] = 27;
		airSrcX[3] = 25;
		airSrcY[3] = 0;
		airX[3] = 13;
		airY[3] = 16;
		airH[4] = 25;
		airW[4] = 24;
		airSrcX[4] = 0;
		airSrcY[4] = 3;
		airX[4] = 15;
		airY[4] = 17;
		airH[5] = 21;
		airW[5] = 19;
		airSrcX[5] = 52;
		airSrcY[5] = 0;
		airX[5] = 19;
		airY[5] = 18;
		
		try {	earthImage = Image.createImage("/earth.png"); } catch (IOException ignore) {}
		
		earthH[0] = 31;
		earthW[0] = 41;
		earthSrcX[0] = 3;
		earthSrcY[0] = 0;
		earthX[0] = 2;
		earthY[0] = 0;
		earthH[1] = 39;
		earthW[1] = 44;
		earthSrcX[1] = 34;
		earthSrcY[1] = 0;
		earthX[1] = 0;
		earthY[1] = 0;
		earthH[2] = 42;
		earthW[2] = 45;
		earthSrcX[2] = 73;
		earthSrcY[2] = 0;
		earthX[2] = 0;
		earthY[2] = 0;
		earthH[3] = 43;
		earthW[3] = 37;
		earthSrcX[3] = 0;
		earthSrcY[3] = 41;
		earthX[3] = 0;
		earthY[3] = 0;
		earthH[4] = 40;
		earthW[4] = 46;
		earthSrcX[4] = 43;
		earthSrcY[4] = 44;
		earthX[4] = 1;
		earthY[4] = 0;
		earthH[5] = 42;
		earthW[5] = 46;
		earthSrcX[5] = 83;
		earthSrcY[5] = 45;
		earthX[5] = 0;
		earthY[5] = 0;
		earthH[6] = 38;
		earthW[6] = 47;
		earthSrcX[6] = 0;
		earthSrcY[6] = 88;
		earthX[6] = 2;
		earthY[6] = 0;
		earthH[7] = 33;
		earthW[7] = 46;
		earthSrcX[7] = 38;
		earthSrcY[7] = 90;
		earthX[7] = 2;
		earthY[7] = 0;
		earthH[8] = 32;
		earthW[8] = 22;
		earthSrcX[8] = 71;
		earthSrcY[8] = 91;
		earthX[8] = 3;
		earthY[8] = 25;
		
		// fireStartDelay 1000000 keeps the fire animation from starting until update schedules it.
		fireStartTime = System.currentTimeMillis();
		fireStartDelay = 1000000;
		
		randomTimer = 0;
		
		}
		
		// All sprites are ready, so the bar is shown full while the remaining images load.
		loadProgress = 100;
		host.repaint();
		
		// An IOException ends each try block early, so any images listed after a failing one stay
		// null; paint checks every image for null before drawing it.
		try {
			menImage = Image.createImage("/men.png");
			tipIcon = Image.createImage("/tip.png");
		}
		catch (IOException ignore) {
		}
		
		if (level==0) {

		try {
			background = Image.createImage("/Backgr0.png");
			backgroundAdd1 = Image.createImage("/Backgr0Add1.png");
			backgroundAdd2 = Image.createImage("/Backgr0Add2.png");
			panelImage = Image.createImage("/Tip01.png");
			outroImage = Image.createImage("/outro0.png");
		}
		catch (IOException ignore) {
		}

		}

		else if (level==1) {

		try {
			background = Image.createImage("/Backgr1.png");
			panelImage = Image.createImage("/Tip11.png");
			outroImage = Image.createImage("/outro1.png");
		}
		catch (IOException ignore) {
		}

		} else if (level==2) {
		

		try {
			background = Image.createImage("/Backgr2.png");
			backgroundAdd1 = Image.createImage("/Backgr2Add1.png");
			panelImage = Image.createImage("/Tip21.png");
			outroImage = Image.createImage("/outro2.png");
		}
		catch (IOException ignore) {
		}
		
		} else {
		
		// Levels 3 to 8 share one background and differ in the tip panel and a second background
		// layer.
		try { background = Image.createImage("/Backgr3.png"); }
		catch (IOException ignore) {
		}
		if (level==3) {	try { panelImage = Image.createImage("/Tip31.png"); } catch (IOException ignore) {}}
		else if (level==4) {try {	panelImage = Image.createImage("/Tip41.png"); backgroundAdd1 = Image.createImage("/Add31.png");} catch (IOException ignore) {}}
		else if (level==5) {try { panelImage = Image.createImage("/Tip51.png"); backgroundAdd1 = Image.createImage("/Add32.png");} catch (IOException ignore) {}}
		else if (level==6) {try {	panelImage = Image.createImage("/Tip61.png"); backgroundAdd1 = Image.createImage("/Add33.png");} catch (IOException ignore) {}}
		else if (level==7)	{try { panelImage = Image.createImage("/Tip71.png"); backgroundAdd1 = Image.createImage("/Add34.png");} catch (IOException ignore) {}}	
		else if (level==8)	{try {	panelImage = Image.createImage("/Tip81.png"); backgroundAdd1 = Image.createImage("/Add34.png");} catch (IOException ignore) {}}
		}
	
		// With stateStarted false, update waits 250 ms in screenState 4 and then opens the intro
		// text panel.
		stateStarted = false;
		menuOverlay = false;
		levelSolved = false;
		levelWon = false;
		dragOffset = 0;
		
		// Makes targetCell equal cursorCell, so updateCursor adds no drag in any direction.
		targetCell = cursorCell;
		screenState = 4;

        // The value is always true; the result is the level in screenState 4.
        return true;

    }
	
	/**
	 * Performs turns quarter turns of the four tiles around cursorCell. Each step moves the tile
	 * from the left cell to the top, the bottom one to the left, the right one to the bottom and
	 * the top one to the right. Angle entries stay with their cells: each of the five cells,
	 * centre included, advances to its next whole quarter turn. cursorCell must be a valid cell so
	 * that every neighbour index lies within the grid.
	 */
	private void rotateTiles(byte turns, boolean check)
	{
		int cellX = cursorCell % 10;
		int cellY = cursorCell / 10;
		
		byte temp;
		
		for (byte i=0; i < turns; i++)
		{
		// temp holds the top tile so it can go to the right cell once the other three have moved.
		temp = liveBoard[cellY-1][cellX];
		liveBoard[cellY-1][cellX] = liveBoard[cellY][cellX-1];
		liveBoard[cellY][cellX-1] = liveBoard[cellY+1][cellX];
		liveBoard[cellY+1][cellX] = liveBoard[cellY][cellX+1];
		liveBoard[cellY][cellX+1] = temp;
		
		// A partial angle is first cut down to whole quarter turns, then 90 is added, and 360
		// wraps to 0. So 135 becomes 180, and 270 becomes 0.
		tileAngles[cellY-1][cellX] = (tileAngles[cellY-1][cellX] / 90) * 90 + 90;
		if (tileAngles[cellY-1][cellX] == 360) tileAngles[cellY-1][cellX] = 0;
		tileAngles[cellY][cellX-1] = (tileAngles[cellY][cellX-1] / 90) * 90 + 90;
		if (tileAngles[cellY][cellX-1] == 360) tileAngles[cellY][cellX-1] = 0;
		tileAngles[cellY+1][cellX] = (tileAngles[cellY+1][cellX] / 90) * 90 + 90;
		if (tileAngles[cellY+1][cellX] == 360) tileAngles[cellY+1][cellX] = 0;
		tileAngles[cellY][cellX+1] = (tileAngles[cellY][cellX+1] / 90) * 90 + 90;
		if (tileAngles[cellY][cellX+1] == 360) tileAngles[cellY][cellX+1] = 0;
		tileAngles[cellY][cellX] = (tileAngles[cellY][cellX] / 90) * 90 + 90;
		if (tileAngles[cellY][cellX] == 360) tileAngles[cellY][cellX] = 0;
		
		// Turn-animation offsets are cleared, so the tiles now in the cells are drawn centred.
		tileOffsetX[cellY-1][cellX] = 0;
		tileOffsetY[cellY-1][cellX] = 0;
		tileOffsetX[cellY][cellX-1] = 0;
		tileOffsetY[cellY][cellX-1] = 0;
		tileOffsetX[cellY+1][cellX] = 0;
		tileOffsetY[cellY+1][cellX] = 0;
		tileOffsetX[cellY][cellX+1] = 0;
		tileOffsetY[cellY][cellX+1] = 0;
	
		}
		
		// The turn is over, so paint draws every cell in its normal pass again.
		for (int i=0; i<5; i++)
		{
			highlightCells[i] = 100;
		}
		
		// With check set, a live board equal to the layout in board sets levelSolved. scramble
		// passes false, so a shuffle that happens to land back on the layout is never reported.
		if (check)
		{
			// y and x are declared outside the loops so their final values show whether a mismatch
			// stopped the scan.
			int y, x;
			
			// The level ends once the live board matches the original layout
			for (y=0; y < 10; y++)
			{
				for (x=0; x < 10; x++)
				{
					if (liveBoard[y][x] != board[y][x])
					{
						break;
					}
				}
				// x below 10 means the inner loop broke on a mismatch, so the outer loop stops
				// with y below 10.
				if (x != 10) break;
			}
			
			// y only reaches 10 when no row broke out early, that is, when all 100 cells match.
			// update turns levelSolved into levelWon 600 ms later.
			if (y == 10)
			{
				levelSolved = true;
				stateTimer = 0;
			}
		}
	}
	
	/**
	 * Shuffles the grid with cycles random turns, each of 1 to 3 quarter turns about a random
	 * valid cell, without checking for a win. It then randomises the angles in rows and columns 0
	 * to 6 and puts the cursor at its start cell. It divides by validCount, so the level needs at
	 * least one valid cell.
	 */
	private void scramble(int cycles)
	{
		
		for (int i=0; i < cycles; i++)
		{
			// The turn centre is taken from validCells, so rotateTiles always finds four
			// neighbours inside the grid.
			cursorCell = validCells[Math.abs(random.nextInt()) % validCount];
			rotateTiles((byte) (1 + Math.abs(random.nextInt()) % 3), false);
		}
		
		// Each angle becomes 0, 90 or 180, which hides the tiles' true orientation in the corner
		// of the grid that these loops cover.
		for (int y=0; y < 7; y++)
		{
			for (int x=0; x < 7; x++)
			{
				tileAngles[y][x] = (Math.abs(random.nextInt()) % 3 ) * 90;
			}
		}
		
		// Cell 33 (row 3, column 3) for the smaller layouts, and 44 for the ten-wide ones.
		if (level < 3) cursorCell = 33;
		else cursorCell = 44;
		dragOffset = 0;
		turnAngle = 0;
		
		updateCursor();
	}
	
	private void updateCursor() // computes the cursor's pixel position
	{
		// Finds the pixel centre of cursorCell. In level 0 with cursorCell 33, x is 49 + 5 + 33 =
		// 87 and y is 58 + 5 + 33 = 96.
		cursorPx = boardLeft + cellSize/2 + (cellSize * (cursorCell % 10));
		cursorPy = boardTop + cellSize/2 + (cellSize * (cursorCell / 10));
		
		// targetCell minus cursorCell gives the direction: ±1 is a column, ±10 a row, and ±9 or
		// ±11 a diagonal. The cursor is pushed dragOffset pixels along each axis that changes.
		if (dragOffset != 0)

		// =============  LEFT - UP
		{
			if (targetCell - cursorCell == -11)
			{
				cursorPx -= dragOffset;
				cursorPy -= dragOffset;
			}
			// =============  UP
			else if (targetCell - cursorCell == -10)
			{
				cursorPy -= dragOffset;
			}

			// =============  RIGHT - UP
			else if (targetCell - cursorCell == -9)
			{
				cursorPx += dragOffset;
				cursorPy -= dragOffset;
			}

			// =============  LEFT
			else if (targetCell - cursorCell == -1)
			{
				cursorPx -= dragOffset;
			}

			// =============  RIGHT
			else if (targetCell - cursorCell == 1)
			{
				cursorPx += dragOffset;
			}

			// =============  LEFT - DOWN
			else if (targetCell - cursorCell == 9)
			{
				cursorPx -= dragOffset;
				cursorPy += dragOffset;
			}

			// =============  DOWN
			else if (targetCell - cursorCell == 10)
			{
				cursorPy += dragOffset;
			}

			// =============  RIGHT - DOWN
			else if (targetCell - cursorCell == 11)
			{
				cursorPx += dragOffset;
				cursorPy += dragOffset;
			}
		}
	}

	/**
	 * Advances the current screen by elapsedMs milliseconds and acts on the key flags set since
	 * the last call. In play, it turns queued keys into cursor moves and turns, and it runs the
	 * element animations, the panels and the clock. Each screen's first call does its setup,
	 * loading and freeing images as the screens change; transitions reset stateTimer and
	 * stateStarted so the next screen starts clean.
	 */
	public final void update(long elapsedMs)
	{
		// Once the quit confirmation has been accepted, nothing advances any more.
		if (quit) return;
		{
		updating = true;
		
		// First screen: the next image is loaded once, then the screen ends after 2000 ms or at
		// any key.
		if (screenState == 0)
		{
			if (!stateStarted)
			{
				try {
					introImage = Image.createImage("/iXart.png");
				} catch (IOException ignore) {
				}
				stateStarted = true;
				skipRequested = false;
			}
			
			stateTimer += elapsedMs;
			
			if ((stateTimer > 2000) || skipRequested)
			{
				skipRequested = false;
				stateTimer = 0;
				stateStarted = false;
				screenState = 1;
			}
		}
		
		else if (screenState == 1)
		{
			if (!stateStarted)
			{
				// fontSheet is loaded here because screenState 9, which comes next, draws its
				// first text with it.
				fontSheet = new SpriteSheet();
				fontSheet.load("/5elements176.imt", true);
				splashImage = null;
				try {
					coverImage = Image.createImage("/cover.png");
				} catch (IOException ignore) {
				}
				System.gc();
				stateStarted = true;
				skipRequested = false;
			}
			
			stateTimer += elapsedMs;
			
			if ((stateTimer > 2000) || skipRequested)
			{
				skipRequested = false;
				stateTimer = 0;
				stateStarted = false;
				screenState = 9;
			}
		}
		
		else if (screenState == 9)
		{
			// keyPressed only sets skipRequested when screenState is below 3, so this 4000 ms
			// screen cannot be skipped.
			stateTimer += elapsedMs;
			
			if (stateTimer > 4000)
			{
				skipRequested = false;
				stateTimer = 0;
				stateStarted = false;
				screenState = 2;
			}
		}
		
		else if (screenState == 2)
		{
			// The last timed screen loads every menu, table and loading-bar image. It also creates
			// saveData, which loadLevel, the menus and release all depend on later.
			if (!stateStarted)
			{
				introImage = null;
				try {
					menuImage = Image.createImage("/menu.png");
					listUp = Image.createImage("/ListUp.png");
					listMiddle = Image.createImage("/ListMiddle.png");
					
					loadBarImage = Image.createImage("/loadBar.png");
					loadFillImage = Image.createImage("/load.png");
					
					tableUp = Image.createImage("/TableUp.png");
					tableMid = Image.createImage("/TableMid.png");
					tableDown = Image.createImage("/TableDown.png");
					nums1 = Image.createImage("/Nums1.png");
					nums2 = Image.createImage("/Nums2.png");
					scrollBar = Image.createImage("/scroll.png");
					arrows = Image.createImage("/arrows.png");
				} catch (IOException ignore) {
				}
				
				smallFont = new SpriteSheet();
				smallFont.load("/5elementsEng.imt", false);
				
				System.gc();
				stateStarted = true;
				skipRequested = false;
				
				saveData = new SaveData();
		        saveData.load();
		        
		        levelUnlocked = saveData.getLevelUnlocked();
		        hasSave = saveData.hasSave();
		        level = saveData.getStartLevel();
		        score = saveData.getSavedSeconds();
		        
		        bonusAvailable = saveData.isBonusAvailable();
		        
		        // The saved grid becomes liveBoard now, and loadLevel keeps it when a saved game
		        // is continued.
		        liveBoard = saveData.getBoard();
		        
		        scores = saveData.getScores();
		        names = saveData.getNames();
		        // Without a save, the highlight starts on entry 1, because the continue entry (0)
		        // cannot be chosen.
		        if (!hasSave) menuIndex = 1;
		        else menuIndex = 0;

			}
			
			stateTimer += elapsedMs;
			
			if ((stateTimer > 4000) || skipRequested)
			{
				skipRequested = false;
				stateTimer = 0;
				blinkTimer = 0;
				blinkOn = false;
				stateStarted = false;
				menuOverlay = false;
				screenState = 3;
			}
		}
		
		else if ((screenState == 3) || ((screenState == 4) && (menuOverlay)))
		{
			// Only the title screen frees the cover image. The in-level overlay keeps the level's
			// images.
			if ((!stateStarted) && (screenState == 3)) {
				coverImage = null;
				System.gc();
				stateStarted = true;
				skipRequested = false;
			}
			
			// Produces a repeat step every 300 ms, so a held direction moves the highlight about
			// three times a second. The remainder is kept so the steps stay evenly spaced.
			stateTimer += elapsedMs;
			if (stateTimer > 300)
			{
				stateTimer = stateTimer - 300;
				repeatTick = true;
			}
			
			// Toggles the blinking prompt every 500 ms.
			blinkTimer += elapsedMs;
			if (blinkTimer > 500)
			{
				blinkTimer = blinkTimer - 500;
				blinkOn = !blinkOn;
			}
				
			if (screenState == 4)
			{
				// Slides the overlay by scrollSpeed per millisecond. Sliding down past 220000
				// closes it, and sliding up stops at 2000 with the overlay fully shown.
				scrollY += scrollSpeed * elapsedMs;
				if (scrollY > 220000)
				{
				scrollY = 220000;
				scrollSpeed = 0;
				menuOverlay = false;
				}
				if (scrollY < 2000)
				{
				scrollY = 2000;
				scrollSpeed = 0;
				}
			}
			
			if (subMenu == 0)
			{
				if (repeatTick)
				{
					if ((upHeld)||(leftHeld)) menuIndex--;
					else if ((downHeld)||(rightHeld)) menuIndex++;
					repeatTick = false;
				}
				
				if (screenState == 3)
				{
					// The title list has entries 0 to 4 and the overlay list 0 to 5, plus -1 in
					// the overlay when a save exists. Without a save, entry 0 is skipped. For
					// example, on the title with no save, stepping up from 1 reaches 0 and wraps
					// to 4.
					if (!hasSave)
					{
						if (menuIndex < 1) menuIndex = 4;
						if (menuIndex > 4) menuIndex = 1;
					}
					else
					{
						if (menuIndex < 0) menuIndex = 4;
						if (menuIndex > 4) menuIndex = 0;
					}
				}
				else
				{
					if (!hasSave)
					{
						if (menuIndex < 1) menuIndex = 5;
						if (menuIndex > 5) menuIndex = 1;
					}
					else
					{
						if (menuIndex < -1) menuIndex = 5;
						if (menuIndex > 5) menuIndex = -1;
					}
				}

				// The extra key sends the overlay back down, and the level resumes once it has
				// left the screen.
				if ((extraHeld) && (menuOverlay))
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					scrollSpeed = 500;
				}
				
				if (fireHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					// Entry -1 closes the overlay by sliding it down.
					if (menuIndex == -1)
					{
						scrollSpeed = 500;
					}
					else if (menuIndex == 0) {
						// In the overlay, entry 0 asks to restart the level (subMenu 5). On the
						// title it continues the saved game: loading the saved level with fromSave
						// set keeps the saved grid.
						if (screenState == 4) subMenu = 5;
						else {
						subMenu = 0;
						menuIndex = 0;
						loadProgress = 0;
				        stateTimer = 0;
				        stateStarted = false;
				        screenState = 6;
				        level = saveData.getStartLevel();
				        fromSave = true;
				        levelChanged = true;
					}
			        }
					else if (menuIndex == 1) {subMenu = 1; menuIndex = 0;}
					else if (menuIndex == 2) subMenu = 2;
					else if (menuIndex == 3) {
						menuScroll = 0;
						subMenu = 3;
						// The number of lines the text can scroll is its line count minus the
						// lines in view, 12 on the title and 14 in the overlay.
						if (screenState == 3)
						maxMenuScroll = fontSheet.lineCount(4) - 12;
						else maxMenuScroll = fontSheet.lineCount(4) - 14;
						if (maxMenuScroll < 0) maxMenuScroll = 0;
					}
					else if (menuIndex == 4) {
						if (screenState == 4)
						{
							// Leaving a level from the overlay saves the level, time and grid,
							// frees the level's images and goes straight back to the title.
							// stateStarted stays true, so the title's one-time setup is skipped.
							stateStarted = true;
					        screenState = 6;
				            saveData.saveProgress(level, score, liveBoard);
				            updating = true;    
				            
			        		backgroundAdd1 = null;
			        		panelImage = null;
						    backgroundAdd2 = null;
						    background = null;
						    outroImage = null;

						    fireImage = null;
						    earthImage = null;
						    coinImage = null;
						    airImage = null;
						    waterImage = null;
						    
				            try {menuImage = Image.createImage("/menu.png");
				            		} catch (IOException ignore) {}
				            System.gc();
				            
				            stateStarted = true;
				            
				            menuIndex = 0;
				            
				            screenState = 3;
						}
						else
						{
						// On the title, entry 4 opens the quit confirmation; in the overlay entry
						// 5 does.
						subMenu = 7;
						}
					}
					else if (menuIndex == 5) subMenu = 7;
				}
				// Fire, back and extra act once per press, so they are cleared even when no entry
				// used them.
				extraHeld = false;
				backHeld = false;
				fireHeld = false;
			}
			
			else if (subMenu == 1)
			{
				if (repeatTick)
				{
					// Steps over locked levels in either direction, wrapping between 0 and 8. The
					// loops end only if levelUnlocked has at least one true entry.
					if ((upHeld)||(leftHeld))
					{
						menuIndex--;
						if (menuIndex < 0) menuIndex = 8;
						while (!levelUnlocked[menuIndex])
						{
							menuIndex--;
							if (menuIndex < 0) menuIndex = 8;
						}
					}
					else if ((downHeld)||(rightHeld))
					{
						menuIndex++;
						if (menuIndex > 8) menuIndex = 0;
						while (!levelUnlocked[menuIndex])
						{
							menuIndex++;
							if (menuIndex > 8) menuIndex = 0;
						}
					}
					repeatTick = false;
				}
				
				// Returning from level choice puts the highlight back on its own main-list entry,
				// 1.
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 0;
					menuIndex = 1;
				}
				
				if (fireHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					// During a level the choice is confirmed first (subMenu 6). On the title, the
					// level loads as a fresh game at once.
					if (screenState == 4) {
						subMenu = 6;
						}
					else {
					loadProgress = 0;
					stateTimer = 0;
			        stateStarted = false;
			        screenState = 6;
			        level = menuIndex;
			        subMenu = 0;
				    menuIndex = 0;
				    fromSave = false;
			        levelChanged = true;
					}
				}
			}
			
			else if (subMenu == 2)
			{
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 0;
				}
			}

			else if (subMenu == 3)
			{
				if (repeatTick)
				{
					if (leftHeld)
					{
						menuScroll--;
						if (menuScroll < 0) menuScroll = 0;
					}
					else if (rightHeld)
					{
						menuScroll++;
						if (menuScroll > maxMenuScroll) menuScroll = maxMenuScroll;
					}
					repeatTick = false;
				}
				
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 0;
				}
			}
						
			else if (subMenu == 5)
			{
				// Back or extra cancels the restart.
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 0;
				}
				// Confirming a restart puts the layout back, clears any saved progress, reshuffles
				// and sets the clock to 0, all without reloading images.
				if (fireHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					menuOverlay = false;
					for (byte y=0; y < 10; y++)
			{
				for (byte x=0; x < 10; x++)
				{
					liveBoard[y][x] = board[y][x];
					tileAngles[y][x] = 0;
					tileOffsetX[y][x] = 0;
					tileOffsetY[y][x] = 0;
				}
			}
					
			saveData.reset();
		        scramble(120);
		        this.elapsedMs = 0;
				}
			}
			
			else if (subMenu == 6)
			{
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 1;
				}
				// Confirms the level change: the same steps as picking a level from the title.
				if (fireHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					loadProgress = 0;
					stateTimer = 0;
			        stateStarted = false;
			        screenState = 6;
			        level = menuIndex;
			        subMenu = 0;
				    menuIndex = 0;
				    fromSave = false;
			        levelChanged = true;
				}
			}

			else if (subMenu == 7)
			{
				if (backHeld || extraHeld)
				{
					extraHeld = false;
					backHeld = false;
					fireHeld = false;
					subMenu = 0;
				}
				if (fireHeld)
				{
					// The quit flag stops update and paint.
					quit = true;
				}
				}
		}
		
		else if (screenState == 6)
		{
			// The loading screen only frees the menu image. screenState moves on when loadLevel
			// sets 4.
			if (!stateStarted)
			{
				menuImage = null;
				System.gc();
				stateStarted = true;
				skipRequested = false;
			}
		}
		
		else if (screenState == 4)
		{
		 // For the first 250 ms the level shows the loading view. After that the intro panel is
		 // opened, scrolled onto the screen and sized to its level's text.
		 if (!stateStarted)
		 {
		      stateTimer += elapsedMs;

		      if (stateTimer > 250)
		      {
		       blinkTimer = 0;
		       blinkOn = true;
		       stateTimer = 0;
		       showingIntro = true;
		       showingHint = false;
		       menuOverlay = false;
		       scrollY = 2000;
		       scrollSpeed = 0;

		       stateStarted = true;
		       
		       if (level == 0)
		       { 
		       scrollMax = fontSheet.lineCount(18) - 9;
		       }
		       else if (level == 1)
		       { 
		       scrollMax = fontSheet.lineCount(32) - 9;
		       }
		       else if (level == 2)
		       {
		       scrollMax = fontSheet.lineCount(34) - 9;
		       }
		       else
		       {
		       scrollMax = fontSheet.lineCount(36) - 9;
		       }

		       if (scrollMax < 0) scrollMax = 0;

		       scrollPos = 0;
		      }
		      
		     // Runs on every update until the level starts, so the clock resumes from the saved
		     // seconds: a save of 125 s gives elapsedMs 125000.
		     this.elapsedMs = saveData.getSavedSeconds() * 1000;
		     score = 0;
		     scoreCapped = false;
		     
		 }
		 
		 else
		 {
		      // the unclamped frame time drives the score, the clamped one the animation
		      frameMs = elapsedMs;
		      // Clamping to 120 ms means that after a long stall, animation frames, slides and
		      // cursor moves step at most 120 ms ahead.
		      if (elapsedMs > 120) elapsedMs = 120;
		      
		      if (level < 3) {

		      // Levels 0 to 2 only. Every 20 s of play there is an 89 in 100 chance (remainders
		      // 11..99) of scheduling the fire animation 0 to 9999 ms later. A fireStartDelay of
		      // 1000000 means none is scheduled.
		      if (randomTimer > 20000)
		      {
		    	  // The remainder is kept, so the checks stay 20000 ms apart however long a frame
		    	  // took.
		    	  randomTimer = randomTimer % 20000;
		    	  if (Math.abs(random.nextInt()) % 100 > 10)
		    	  {
		      fireStartTime = System.currentTimeMillis();
		      fireStartDelay = (Math.abs(random.nextInt()) % 10000);
		    	  }
		      }
		      
		      randomTimer += elapsedMs;
		    
		      // fireFrame 0 starts a chain in which each animation starts the next as it ends:
		      // fire, then water, air, earth and coin.
		      if (System.currentTimeMillis() - fireStartTime > fireStartDelay) {
		      // fireStartDelay goes back to 1000000, so each schedule starts the fire animation only
		      // once.
		      fireStartDelay = 1000000;
		      fireFrame = 0;
		      fireTimer = 0;
		      }

		      // Frames advance every 100 ms (earth every 80 ms), with the leftover time carried
		      // over. While the index equals the count, the next animation is restarted on every
		      // update; the index then moves past the count and the animation stops.
		      if (waterFrame < waterCount+1) {
		      if (waterFrame == waterCount) { airFrame = 0; airTimer = 0;}
		      if (waterTimer > 100)
		      {
		       waterFrame++;
		       waterTimer = waterTimer % 100;
		      }
		      
		      waterTimer += elapsedMs;
		     }
		     
		      if (coinFrame != coinCount) {

		      if (coinTimer > 100)
		      {
		       coinFrame++;
		       coinTimer = coinTimer % 100;
		      }
		      
		      coinTimer += elapsedMs;
		     }

		      if (fireFrame < fireCount+1) {
		      if (fireFrame == fireCount) { waterFrame = 0; waterTimer = 0;}
		      if (fireTimer > 100)
		      {
		       fireFrame++;
		       fireTimer = fireTimer % 100;
		      }
		      
		      fireTimer += elapsedMs;
		     }
		 
		     if (airFrame < airCount+1) {
		      if (airFrame == airCount) { earthFrame = 0; earthTimer = 0;}
		      if (airTimer > 100)
		      {
		       airFrame++;
		       airTimer = airTimer % 100;
		      }
		      
		      airTimer += elapsedMs;
		     }
		     
		     if (earthFrame < earthCount+1) {
		     if (earthFrame == earthCount) { coinFrame = 0; coinTimer = 0;}
		     if (earthTimer > 80)
		     {
		      earthFrame++;
		      earthTimer = earthTimer % 80;
		     }
		      
		     earthTimer += elapsedMs;
		    }
		      }

		      // After a win, levels 0 to 2 show their outro picture for 5000 ms, or until a key
		      // (keyPressed sets stateTimer to 5000); later levels move on at once. The level's
		      // images are then freed and name entry begins.
		      if (levelWon)
		      {
		       stateTimer += elapsedMs;
		       if ((stateTimer > 5000) || (level > 2))
		       {
		      stateTimer = 0;
		      stateStarted = false;

		      waterImage = null;
		      airImage = null;
		      fireImage = null;
		      earthImage = null;
		      coinImage = null;
		      background = null;
		      backgroundAdd1 = null;
		      backgroundAdd2 = null;
		      panelImage = null;
		      outroImage = null;
						    
		      try {menuImage = Image.createImage("/menu.png");
		      		} catch (IOException ignore) {}
		      System.gc();

		      screenState = 5;
		      typedName = "";
		      // Name entry starts with an empty name and the picker hidden.
		      pickerKey = 10;
		      updating = false;
		      return;
		       }
		       updating = false;
		       return;
		      }

		      else if (levelSolved)
		      {
		       stateTimer += elapsedMs;
		       if (stateTimer > 600)
		       {
		      stateTimer = 0;
		      levelWon = true;
		       }
		       updating = false;
		       return;
		      } 
		      
		      else if (showingIntro || showingHint)
		      {
		       // While a text panel is shown, left and right scroll it a line at a time, and fire
		       // or extra slides it down. The panel closes once it passes 220000. The grid and the
		       // clock do not advance meanwhile.
		       stateTimer += elapsedMs;
		       if (stateTimer > 300)
		       {
		        stateTimer = stateTimer - 300;
		        repeatTick = true;
		       }
		       
		       blinkTimer += elapsedMs;
                
		          if (blinkTimer > 500)
		          {
		           blinkTimer = blinkTimer - 500;
		           blinkOn = !blinkOn;
		          }
		      
		       if (repeatTick)
		       {
		        if (leftHeld)
		        {
		         scrollPos--;
		         if (scrollPos < 0) scrollPos = 0;
		        }
		        else if (rightHeld)
		        {
		         scrollPos++;
		         if (scrollPos > scrollMax) scrollPos = scrollMax;
		        }
		        repeatTick = false;
		       }

		       if (fireHeld || extraHeld)
		       {
		        scrollSpeed = 500;
		       }
		       extraHeld = false;
		       backHeld = false;
		       fireHeld = false;

		       scrollY += scrollSpeed * elapsedMs;

		       if (scrollY > 220000)
		       {
		        scrollY = 220000;
		        scrollSpeed = 0;
		        if (showingIntro) showingIntro = false;
		        if (showingHint) showingHint = false;
		       }
		       if (scrollY < 2000)
		       {
		        scrollY = 2000;
		        scrollSpeed = 0;
		       }

		       updating = false;
		       return;
		      }


		      else if (backHeld)
		      {
		       extraHeld = false;
		       backHeld = false;
		       fireHeld = false;
		       menuOverlay = true;
		       // hasSave is set because leaving through the overlay saves progress, so the
		       // overlay's continue entry is available.
		       hasSave = true;
		       menuIndex = -1;
		       subMenu = 0;
		       // The overlay starts below the screen and rises at 500 thousandths of a pixel per
		       // millisecond.
		       scrollY = 220000;
		       scrollSpeed = -500;
		       stateTimer = 0;
		       blinkTimer = 0;
		       blinkOn = true;
		          
		       updating = false;
		       return;
		      }

		      else if (fireHeld)
		      {
		       extraHeld = false;
		       backHeld = false;
		       fireHeld = false;
		       
		       // The fire key opens the hint text for the level, sized the same way as the intro
		       // text.
		       if (level == 0)
		       { 
		       scrollMax = fontSheet.lineCount(21) - 9;
		       }
		       else if (level == 1)
		       { 
		       scrollMax = fontSheet.lineCount(33) - 9;
		       }
		       else if (level == 2)
		       {
		       scrollMax = fontSheet.lineCount(35) - 9;
		       }
		       else
		       {
		       scrollMax = fontSheet.lineCount(36) - 9;
		       }
		       if (scrollMax < 0) scrollMax = 0;

		       showingHint = true;

		       scrollY = 220000;
		       scrollSpeed = -500;
		       stateTimer = 0;
		       blinkTimer = 0;
		       blinkOn = true;
		       scrollPos = 0;
		       
		       updating = false;
		       return;
		      }

		      else
		      {
		       // The clock uses the unclamped frame time, so stalls still count as play time. 9999
		       // is the largest value drawNumber can show.
		       if (!scoreCapped) 
		       {
		        this.elapsedMs += frameMs;
		        score = (int)(this.elapsedMs / 1000);
		        
		        if (score >= 9999)
		        {
		         scoreCapped = true;
		         score = 9999;
		        }
		       }
		      }
		      
		      // a held key repeats into the queue
		      if ((System.currentTimeMillis() - lastInputTime > queueDelay)&&(pendingKey != 0))
		      {
		       queueBusy = true;
		       // A key held past queueDelay is appended again; a key held for a second is queued
		       // at the press and again at about 400 ms and 800 ms. A full queue drops the repeat.
		       for (int i=0; i < queueSize; i++)
		       {
		        if (inputQueue[i] == 0)
		        {
		         inputQueue[i] = pendingKey;
		         break;
		        }
		       }
		       queueBusy = false;
		       lastInputTime = System.currentTimeMillis();
		      }
		      
		      
		      // Playing the queue starts from the head with a fresh timer.
		      if ((!moving)&&(inputQueue[0] != 0))
		      {
		       moveTimer = 0;
		       moving = true;
		      } 
		      
		      if (moving)
		      {
		       if (inputQueue[0] != 0) 
		       {
		        // Keys follow the phone keypad: 1 to 3 step up-left, up and up-right, 4 and 6 left
		        // and right, 7 to 9 down-left, down and down-right, and 5 turns. From cell 44, key
		        // 3 aims at 35.
		        if (inputQueue[0] == 1) targetCell = cursorCell - 11; 
		        else if (inputQueue[0] == 2) targetCell = cursorCell - 10; 
		        else if (inputQueue[0] == 3) targetCell = cursorCell - 9;
		        else if (inputQueue[0] == 4) targetCell = cursorCell - 1;
		        else if (inputQueue[0] == 5) turning = true;
		        else if (inputQueue[0] == 6) targetCell = cursorCell + 1;
		        else if (inputQueue[0] == 7) targetCell = cursorCell + 9;
		        else if (inputQueue[0] == 8) targetCell = cursorCell + 10;
		        else if (inputQueue[0] == 9) targetCell = cursorCell + 11;
		        
		        int i;
		        // A target that is not a valid cell is refused: the cursor stays, and moveTimer is
		        // set to moveDelay so that the key is dropped on this same update.
		        for (i=0 ; i < validCount; i++)
		        {
		         if (validCells[i] == targetCell) break;
		        }
		        
		        if (i == validCount)
		        {
		         targetCell = cursorCell;
		         moveTimer = moveDelay;
		        }      
		       }
		       
		       moveTimer += elapsedMs;
		       
		       if (!turning) 
		       {
		        // A slide lasts moveDelay. Until then dragOffset grows linearly: at 100 ms of 200
		        // it is 100 * 11 / 200 = 5 px.
		        if ((moveTimer > moveDelay)||(!ready))
		        {
		         cursorCell = targetCell;
		         
		         queueBusy = true;
		         
		         // drop the handled key from the queue
		         int i = 0;
		         // Drops the head and shifts the queue forward, so [4, 6, 0, 0, 0] becomes [6, 0,
		         // 0, 0, 0]. The last slot is always cleared.
		         while (inputQueue[i] != 0)
		         {
		          inputQueue[i] = inputQueue[i + 1];
		          i++;
		          if (i == queueSize - 1) break;
		         }
		         inputQueue[queueSize - 1] = 0;
		         
		         queueBusy = false;
		         
		         // If more input is waiting, the time left over carries into the next move instead
		         // of being lost.
		         if (inputQueue[0] == 0) moving = false;
		         else moveTimer -= moveDelay;

		         dragOffset = 0;
		        }
		        else dragOffset = (int)(moveTimer * cellSize / moveDelay);
		       }    


		       else
		       {
		        // A turn lasts turnDelay (300 ms). Only when it ends are the tiles actually moved
		        // in liveBoard and compared with the layout.
		        if ((moveTimer > turnDelay)||(!ready))
		        {
		         
		         turning = false;
		         // The committing turn also compares the grid with the layout and may set
		         // levelSolved.
		         rotateTiles((byte) 1, true); 
		         turnAngle = 0;
		         
		         queueBusy = true;
		        
		         int i = 0;
		         while (inputQueue[i] != 0)
		         {
		          inputQueue[i] = inputQueue[i + 1];
		          i++;
		          if (i == queueSize - 1) break;
		         }
		         inputQueue[queueSize - 1] = 0;
		         
		         queueBusy = false;

		         // As for moves, time left over past turnDelay carries into the next queued input.
		         if (inputQueue[0] == 0) moving = false;
		         else moveTimer -= turnDelay;

		         dragOffset = 0;
		        }

		        else
		        {
		         dragOffset = (int)(moveTimer * cellSize / turnDelay);

		         if (turning)
		         {
		          // animate the four neighbours turning around the cursor cell
		          int x = cursorCell % 10;
		          int y = cursorCell / 10;

		          // The extra angle runs from -1 to 89 degrees over turnDelay. At moveTimer 150 it
		          // is 150 * 90 / 300 - 1 = 44, added on top of the tile's whole quarter turns.
		          tileAngles[y-1][x] = (tileAngles[y-1][x] / 90) * 90 + ((int)(moveTimer * 90 / turnDelay) - 1);
		          tileAngles[y][x-1] = (tileAngles[y][x-1] / 90) * 90 + ((int)(moveTimer * 90 / turnDelay) -  1);
		          tileAngles[y+1][x] = (tileAngles[y+1][x] / 90) * 90 + ((int)(moveTimer * 90 / turnDelay) -  1);
		          tileAngles[y][x+1] = (tileAngles[y][x+1] / 90) * 90 + ((int)(moveTimer * 90 / turnDelay) -  1);
		          tileAngles[y][x] = (tileAngles[y][x] / 90) * 90 + ((int)(moveTimer * 90 / turnDelay) -  1);

		          turnAngle = (int)(moveTimer * 90 / turnDelay) - 1;
		          
		          // The snapped angle's sine and cosine from FixedMath are scaled by cellSize /
		          // 1000 to give pixel distances for the animation.
		          int rotX = FixedMath.sin(sprite1.snapAngle(turnAngle)) * cellSize / 1000;
		          int rotY = FixedMath.cos(sprite1.snapAngle(turnAngle)) * cellSize / 1000;
		          
		          // Each neighbour gets its own combination of rotX and rotY as an offset from its
		          // cell. rotateTiles clears these offsets when the turn is committed.
		          tileOffsetX[y-1][x] = rotY; 
		          tileOffsetY[y-1][x] = cellSize - rotX;
		          tileOffsetX[y][x-1] = cellSize - rotX;
		          tileOffsetY[y][x-1] = -rotY;
		          tileOffsetX[y][x+1] = rotX - cellSize;
		          tileOffsetY[y][x+1] = rotY;
		          tileOffsetX[y+1][x] = -rotY;
		          tileOffsetY[y+1][x] = rotX - cellSize;
		         
		          // Marks the five cells so paint draws them after all the others.
		          highlightCells[0] = (y-1) * 10 + x;
		          highlightCells[1] = y * 10 + x - 1;
		          highlightCells[2] = y * 10 + x;
		          highlightCells[3] = y * 10 + x + 1;
		          highlightCells[4] = (y+1) * 10 + x;
		         }
		        }
		       }
		      }
		      // The cursor position is recomputed on every playing frame, including frames that
		      // only animate a slide.
		      updateCursor();
		     }
		    }
		
		else if (screenState == 5)
		{
			// One-time setup after a win. It unlocks the levels this one opens, saves them, clears
			// the saved progress and decides whether the time earns a name.
			if (!stateStarted)
			{
				// Level 0 opens levels 1 and 3, level 1 opens 2, 4 and 5, and level 2 opens 6, 7
				// and 8. Winning a later level unlocks nothing.
				if (level == 0)
				{
					levelUnlocked[1] = true;
					levelUnlocked[3] = true;
				}
				else if (level == 1)
				{
					levelUnlocked[2] = true;
					levelUnlocked[4] = true;
					levelUnlocked[5] = true;
				}
				else if (level == 2)
				{
					levelUnlocked[6] = true;
					levelUnlocked[7] = true;
					levelUnlocked[8] = true;
				}
				
		         saveData.saveLevelUnlocked(levelUnlocked);
			        hasSave = false;
			        saveData.reset();

				subMenu = 1;
				menuIndex = 0;
				stateStarted = true;
				skipRequested = false;
				commitTimer = 0;
				stateTimer = 0;
				charIndex = 0;
				pickerKey = 10;

				blinkOn = true;
				charFirstPress = true;
				deleteRequested = false;
				typedName = "";
				typedCursor = 0;
				// No name is asked for when the time is not below an existing record or reaches
				// the 9999 cap. With a record of 120, a time of 150 goes back to the title and 90
				// asks for a name. A record of 0 means none, so any time below 9999 qualifies.
				if (((score >= bestScore)&&(bestScore != 0)) || (score >= 9999))
				{
					screenState = 3;
			        updating = false;
			        return;
				}
			}
			
			 // Keeps the remainder of 500 so the cursor blinks evenly.
			 blinkTimer += elapsedMs;
             
             if (blinkTimer > 500)
             {
              blinkTimer = blinkTimer % 500;
              blinkOn = !blinkOn;
             }
             
			if (fireHeld)
			{
				leftHeld = false;
				upHeld = false;
				fireHeld = false;
				downHeld = false;
				rightHeld = false;
				backHeld = false;
				extraHeld = false;
				// An empty name saves nothing. Otherwise the record is stored with the name padded
				// to exactly six characters with smallFont.defaultChar, and scores and names are
				// saved together.
				if (typedName.length() != 0)
				{
				scores[level] = score;
				names[level] = "";
				for (int ii = 0; ii < 6; ii++)
				{
				if (ii < typedName.length())
					names[level] += typedName.charAt(ii);
				else names[level] += (char) smallFont.defaultChar;
				}
		        saveData.saveScores(scores);
		        saveData.saveNames(names);
				}

			    screenState = 3;
				updating = false;
			       return;

			}
			

			
			// Up, down and delete repeat every 500 ms while held. The first step comes at once,
			// because keyPressed sets repeatTick.
			if (upHeld || downHeld || deleteRequested)
			{
				stateTimer += elapsedMs;
				if (stateTimer > 500)
				{
					stateTimer = stateTimer % 500;
					repeatTick = true;
				}
			}
			
			if (repeatTick)
			{
				charPending = false;
				// A cursor move or delete ends the running tap sequence. With commitTimer at 500,
				// any pending character is committed about 200 ms later.
				commitTimer = 500;
				if (upHeld)
				{
					typedCursor--;
					
				}
				else if (downHeld)
				{
					typedCursor++;
				}
				else if (deleteRequested && (typedCursor > 0))
				{
					// Deletes the character before the cursor: "ABCD" with the cursor at 2 becomes
					// "ACD" with the cursor at 1.
					typedName = typedName.substring(0, typedCursor - 1 ) + typedName.substring(typedCursor , typedName.length());
					
					typedCursor--;
				}
				repeatTick = false;
				// Keeps the cursor between 0 and the name's length.
				if (typedCursor < 0) typedCursor = 0;
				if (typedCursor > typedName.length()) typedCursor = typedName.length(); 
			}
			
			// All key flags are cleared each frame; the held up, down and delete states are kept
			// in the repeat logic and deleteRequested.
			leftHeld = false;
			rightHeld = false;
		    fireHeld = false;
		    upHeld = false;
		    downHeld = false;
		    backHeld = false;
		    extraHeld = false;
			
			// multi-tap entry: repeated presses of a key cycle through its characters
			if (charPending && (typedName.length() < 6))
			{
				stateTimer += elapsedMs;
				if (charFirstPress) {
					
					// previousKey is the previously tapped key and tappedKey the latest. Tapping the
					// same key again moves to the next entry of its table. Tapping another key
					// first inserts the pending charCurrent at the cursor. charIndex counts from
					// 1; 0 means nothing is pending.
					if (tappedKey == previousKey)
						charIndex++;
					else
					{
						// Tapping a different key commits the character that was pending and
						// starts the new key's table at its first entry.
						if (charIndex != 0)
						{
							typedName = typedName.substring(0, typedCursor) + (char) charCurrent + typedName.substring(typedCursor, typedName.length());
							typedCursor++;
							
							// Six characters fill the name, so the picker closes and no more input
							// is taken.
							if (typedName.length() == 6) {
								pickerKey = 10;
								charIndex = 0;
								updating = false;
								return;
							}
							charIndex = 1;
							
						}
						else
						 charIndex = 1;
					}
					charFirstPress = false;
				}
				
				// Every key follows the same steps. Its table is loaded, and holding the key past
				// 700 ms jumps to the last entry and ends the press. Taps beyond the end wrap back
				// to 1: with a four-entry key, five taps give entries 1, 2, 3, 4 and 1.
				if (tappedKey == 0)
				{
					pickerKey = tappedKey;
					charTableLength = 14;
					charTable[0] = '0';
					charTable[1] = '1';
					charTable[2] = '2';
					charTable[3] = '3';
					charTable[4] = ',';
					charTable[5] = '5';
					charTable[6] = '6';
					charTable[7] = '7';
					charTable[8] = '8';
					charTable[9] = '<';
					charTable[10] = '=';
					charTable[11] = '9';
					charTable[12] = ':';
					charTable[13] = '#';
					
					if (stateTimer > 700)
					{
						charIndex = 14;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 14) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 1)
				{
					pickerKey = tappedKey;
					charTableLength = 15;
					charTable[0] = '$';
					charTable[1] = '\'';
					charTable[2] = '*';
					charTable[3] = '%';
					charTable[4] = '&';
					charTable[5] = '+';	
					charTable[6] = '4';
					charTable[7] = '(';
					charTable[8] = ')';
					charTable[9] = '-';
					charTable[10] = '.';
					charTable[11] = '/';
					charTable[12] = '>';
					charTable[13] = '?';
					charTable[14] = 0x1A;
					
					if (stateTimer > 700)
					{
						charIndex = 15;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 15) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 2) //ABC
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0;
					charTable[1] = 0x01;
					charTable[2] = 0x02;
					charTable[3] = 0x1B;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 3) //DEF
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0x03;
					charTable[1] = 0x04;
					charTable[2] = 0x05;
					charTable[3] = 0x1C;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 4) //GHI
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0x06;
					charTable[1] = 0x07;
					charTable[2] = 0x08;
					charTable[3] = 0x1D;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 5) //JKL
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0x09;
					charTable[1] = 0x0A;
					charTable[2] = 0x0B;
					charTable[3] = 0x1E;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 6) //MNO
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0x0C;
					charTable[1] = 0x0D;
					charTable[2] = 0x0E;
					charTable[3] = 0x1F;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 7) //PQRS
				{
					pickerKey = tappedKey;
					charTableLength = 5;
					charTable[0] = 0x0F;
					charTable[1] = 0x10;
					charTable[2] = 0x11;
					charTable[3] = 0x12;
					charTable[4] = 0x20;
					if (stateTimer > 700)
					{
						charIndex = 5;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 5) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 8)	//TUV
				{
					pickerKey = tappedKey;
					charTableLength = 4;
					charTable[0] = 0x13;
					charTable[1] = 0x14;
					charTable[2] = 0x15;
					charTable[3] = 0x21;
					if (stateTimer > 700)
					{
						charIndex = 4;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 4) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 9)	//WXYZ
				{
					pickerKey = tappedKey;
					charTableLength = 5;
					charTable[0] = 0x16;
					charTable[1] = 0x17;
					charTable[2] = 0x18;
					charTable[3] = 0x19;
					charTable[4] = 0x22;
					if (stateTimer > 700)
					{
						charIndex = 5;
						charPending = false;
						commitTimer = 0;
					}
					if (charIndex > 5) charIndex = 1;
					charCurrent = charTable[charIndex - 1];
				}
				else if (tappedKey == 14)
				{
					// Key 14 enters defaultChar directly. commitTimer starts at 400 so the character
					// is committed 300 ms after release instead of 700.
					pickerKey = 10;
					charTableLength = 1;
					charTable[0] = (byte) smallFont.defaultChar;
					charIndex = 1;
					charCurrent = charTable[charIndex - 1];
					charPending = false;
					commitTimer = 400;
				}
			}
			else
			{
				// No press is running, so the next press of a key may step the sequence again.
				charFirstPress = true;
				if (typedName.length() < 6)
				{
				// 700 ms after the key is released (or after a forced commit), the chosen
				// character is inserted at the cursor and the sequence ends.
				commitTimer += elapsedMs;
					if (commitTimer > 700)
					{
						if (charIndex != 0)
						{
							charIndex = 0;
						pickerKey = 10;
		
							typedName = typedName.substring(0, typedCursor) + (char) charCurrent + typedName.substring(typedCursor, typedName.length());
							typedCursor++;
						}
					}
				}
			}

		}
		}
		updating = false;
	}
	

	/**
	 * Draws the current screen on a 176x220 area.
	 */
	public final void paint(Graphics g)
	{
		// Nothing is drawn after quit.
		if (quit) return;
		drawing = true;
		
		
		if (screenState == 0)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			
			if (splashImage != null) g.drawImage(splashImage, 29, 94, Graphics.TOP | Graphics.LEFT);

		}
		
		else if (screenState == 1)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			
			if (introImage != null) g.drawImage(introImage, 55, 67, Graphics.TOP | Graphics.LEFT);

		}
		
		else if (screenState == 9)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			
			fontSheet.drawSprite(g, 88, 0, 4, 53, 0, true);
			

		}
		
		else if (screenState == 2)
		{
			if (coverImage != null)
				g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		else if (screenState == 3)
		{
			if (menuImage != null)
			g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (subMenu == 0)
			{
				// fontState is 1 for the highlighted entry. 2, set when there is no save,
				// overrides the highlight for the continue entry.
				int fontState1 = 0;
				if (menuIndex == 0) fontState1 = 1;
				if (!hasSave) fontState1 = 2;
				
				fontSheet.drawSprite(g, 56, 0, 1, 0, fontState1, true);
				
                int fontState2 = 0;
                if (menuIndex == 1) fontState2 = 1;
                
				fontSheet.drawSprite(g, 80, 0, 1, 1, fontState2, true);
				
                int fontState3 = 0;
                if (menuIndex == 2) fontState3 = 1;
                
				fontSheet.drawSprite(g, 104, 0, 1, 2, fontState3, true);
				
                int fontState4 = 0;
                if (menuIndex == 3) fontState4 = 1;
                
				fontSheet.drawSprite(g, 128, 0, 1, 3, fontState4, true);
				
                int fontState5 = 0;
                if (menuIndex == 4) fontState5 = 1;
                
				fontSheet.drawSprite(g, 152, 0, 1, 5, fontState5, true);
				
                int fontState10 = 0;
                if (blinkOn) fontState10 = 1;
                
				fontSheet.drawSprite(g, 194, 0, 1, 6, fontState10, true);
			}
			
			else if (subMenu == 1)
			{
				int fontState1 = 0;
				if (menuIndex == 0) fontState1 = 1;
				// Locked levels get state 2, whatever the highlight.
				if (!levelUnlocked[0]) fontState1 = 2;
				
				fontSheet.drawSprite(g, 48, 0, 1, 8, fontState1, true);
				
                int fontState2 = 0;
                if (menuIndex == 1) fontState2 = 1;
                if (!levelUnlocked[1]) fontState2 = 2;
                
				fontSheet.drawSprite(g, 62, 0, 1, 9, fontState2, true);
				
                int fontState3 = 0;
                if (menuIndex == 2) fontState3 = 1;
                if (!levelUnlocked[2]) fontState3 = 2;
                
				fontSheet.drawSprite(g, 76, 0, 1, 10, fontState3, true);
				
                int fontState4 = 0;
                if (menuIndex == 3) fontState4 = 1;
                if (!levelUnlocked[3]) fontState4 = 2;
                
				fontSheet.drawSprite(g, 90, 0, 1, 11, fontState4, true);
				
                int fontState5 = 0;
                if (menuIndex == 4) fontState5 = 1;
                if (!levelUnlocked[4]) fontState5 = 2;
                
				fontSheet.drawSprite(g, 104, 0, 1, 12, fontState5, true);
				
                int fontState6 = 0;
                if (menuIndex == 5) fontState6 = 1;
                if (!levelUnlocked[5]) fontState6 = 2;
				
				fontSheet.drawSprite(g, 118, 0, 1, 13, fontState6, true);
				
                int fontState7 = 0;
                if (menuIndex == 6) fontState7 = 1;
                if (!levelUnlocked[6]) fontState7 = 2;
				
				fontSheet.drawSprite(g, 132, 0, 1, 14, fontState7, true);
				
                int fontState8 = 0;
                if (menuIndex == 7) fontState8 = 1;
                if (!levelUnlocked[7]) fontState8 = 2;
				
				fontSheet.drawSprite(g, 146, 0, 1, 15, fontState8, true);
				
                int fontState9 = 0;
                if (menuIndex == 8) fontState9 = 1;
                if (!levelUnlocked[8]) fontState9 = 2;
				
				fontSheet.drawSprite(g, 160, 0, 1, 16, fontState9, true);
				
				
                int fontState10 = 0;
                if (blinkOn) fontState10 = 1;
                
                fontSheet.drawSprite(g, 194, 0, 1, 7, fontState10, true);
				fontSheet.drawSprite(g, 194, 0, 1, 6, fontState10, true);
				
	
			}
			
			else if (subMenu == 2)
            {
                if (tableUp != null) g.drawImage(tableUp, 8, 45, Graphics.TOP | Graphics.LEFT);
                
                // Nine table rows 13 px apart. Every level is listed, and a name and time appear
                // only where a record exists.
                for (int i=0; i < 9; i++)
                {
                 if ((i < 8) && (tableMid != null)) g.drawImage(tableMid, 8, 45 + 13 + i * 13, Graphics.TOP | Graphics.LEFT);
                 
                 int fontState = 0;
                  if (levelUnlocked[i]) fontState = 0;
                  else fontState = 2;
                  fontSheet.drawSprite(g, 60 + i * 13, 0, 1, 44 + i, fontState, true);
                  if (scores[i] != 0)
                   {
                	  	smallFont.drawText(g, 72, 60 + i * 13, names[i]);
                        // mod shifts the number so scores of any length sit around x 148: a
                        // 2-digit score starts at 128, and its digits land at 142 and 149.
                        int mod = 24;
                        if (scores[i] >= 10) mod = 20;
                        if (scores[i] >= 100) mod = 17;
                        if (scores[i] >= 1000) mod = 13;
                        
                        drawNumber(g, scores[i], 5, 8, 148 - mod, 62 + i * 13, 2, 0);
                   }
                }
                
             if (tableDown != null)   g.drawImage(tableDown, 8, 45 + 117, Graphics.TOP | Graphics.LEFT);
             
             {
              int fontState = 0;
              if (blinkOn) fontState = 1;
              
              fontSheet.drawSprite(g, 194, 0, 1, 7, fontState, true);
              fontSheet.drawSprite(g, 47, 0, 1, 41, 0, true);
              fontSheet.drawSprite(g, 47, 0, 1, 42, 0, true);
              fontSheet.drawSprite(g, 47, 0, 1, 43, 0, true);
             }
			
            }
			

			else if (subMenu == 3)
			{
						
				
				fontSheet.drawSprite(g, 42, 0, 1, 3, 0, true);

				// The bar moves down as the text scrolls. With maxMenuScroll 10 and menuScroll 5,
				// scrollStep is 52 and the bar is drawn at y 110.
				if (maxMenuScroll != 0)
				{
					if (arrows != null) g.drawImage(arrows, 80, 197, Graphics.TOP | Graphics.LEFT);
					
					int scrollStep;
					
					if (maxMenuScroll == 0) scrollStep = 0;
					else scrollStep = menuScroll * 105 / maxMenuScroll;
	
					if (scrollBar != null) g.drawImage(scrollBar, 158, 58 + scrollStep, Graphics.TOP | Graphics.LEFT);
	
					g.setColor(148, 14, 0);

					g.drawLine(163, 58 + scrollStep, 163, 2);
				}
				
				fontSheet.drawSprite(g, 58 - 11 * menuScroll, menuScroll, 12, 4, 0, true);
				
				{
		              int fontState = 0;
		              if (blinkOn) fontState = 1;
		              fontSheet.drawSprite(g, 194, 0, 1, 7, fontState, true);
		      		}

				}
			
			else if (subMenu == 7)
			{
						
				
				fontSheet.drawSprite(g, 110, 0, 1, 31, 0, true);

					
				{
		              int fontState = 0;
		              if (blinkOn) fontState = 1;
		              fontSheet.drawSprite(g, 194, 0, 1, 28, fontState, true);
		              fontSheet.drawSprite(g, 194, 0, 1, 29, fontState, true);
		      	}

				}
			
			}
		
		else if (screenState == 4)
		{
			
			
			// Before the level's 250 ms start delay ends, the loading view below is drawn instead.
			if (stateStarted)
			{
				g.setClip(0, 0, 176, 220);
				if (background != null) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				if (level == 4) { 
				if (backgroundAdd1 != null) g.drawImage(backgroundAdd1, 40, 51, Graphics.TOP | Graphics.LEFT);
				}
				else if (level >= 5) {
				if (backgroundAdd1 != null) g.drawImage(backgroundAdd1, 29, 51, Graphics.TOP | Graphics.LEFT);
				}

				// The record and the current time sit in different places on the small and large
				// level layouts.
				if (level < 3) {
		             drawNumber(g, bestScore, 5, 6, 78, 20, 0, 1);
		             drawNumber(g, score, 5, 8, 73, 34, 3, 0);
		     } else {
			      drawNumber(g, bestScore, 5, 6, 78, 43, 0, 1);
			      drawNumber(g, score, 5, 8, 74, 174, 3, 0);
		     }
			
				if (level < 3) { 


		if (waterFrame < waterCount) {
		       // Each animation frame is drawn by clipping to the frame's screen rectangle and
		       // offsetting the whole sheet by the frame's source position, so only that frame
		       // shows.
		       g.setClip(18 + waterX[waterFrame ] , 127 + waterY[waterFrame], 
		         waterH[waterFrame ], waterW[waterFrame]);
		       if (waterImage != null)
		       g.drawImage(waterImage, 18 + waterX[waterFrame ] - waterSrcX[waterFrame ], 
		          127 + waterY[waterFrame] - waterSrcY[waterFrame], Graphics.TOP | Graphics.LEFT);
		      }
		   
		      if (coinFrame < coinCount) {
		      g.setClip(117 + coinX[coinFrame ], 126 + coinY[coinFrame], 
		        coinH[coinFrame], coinW[coinFrame]);
		       if (coinImage != null)
		       g.drawImage(coinImage, 117 + coinX[coinFrame ] - coinSrcX[coinFrame ], 
		         126 + coinY[coinFrame] - coinSrcY[coinFrame], Graphics.TOP | Graphics.LEFT);
		      }
		 
		      if (fireFrame < fireCount) {
		      g.setClip(60 + fireX[fireFrame ], 137 + fireY[fireFrame], 
		        fireH[fireFrame ], fireW[fireFrame]);
		       if (fireImage != null)
		       g.drawImage(fireImage, 60 + fireX[fireFrame ] - fireSrcX[fireFrame ], 
		         137 + fireY[fireFrame] - fireSrcY[fireFrame], Graphics.TOP | Graphics.LEFT);
		      }

		      if (airFrame < airCount) {
		      g.setClip(19 + airX[airFrame ], 29 + airY[airFrame], 
		        airH[airFrame ], airW[airFrame]);
		       if (airImage != null)
		       g.drawImage(airImage, 19 + airX[airFrame ] - airSrcX[airFrame ], 
		         29 + airY[airFrame] - airSrcY[airFrame], Graphics.TOP | Graphics.LEFT);
		      }
		  
		      if (earthFrame < earthCount) {
		      g.setClip(113 + earthX[earthFrame ], 28 +earthY[earthFrame], 
		        earthH[earthFrame ], earthW[earthFrame]);
		      if (earthImage != null)
		      g.drawImage(earthImage, 113 + earthX[earthFrame ] - earthSrcX[earthFrame ], 
		        28 + earthY[earthFrame] - earthSrcY[earthFrame], Graphics.TOP | Graphics.LEFT);
		      }

				}
				
				// The full clip is restored before the grid is drawn.
				g.setClip(0, 0, 176, 220);
			 
			if (tipIcon != null) g.drawImage(tipIcon, 3, 212, Graphics.TOP | Graphics.LEFT);
			if (menImage != null) g.drawImage(menImage, 150, 212, Graphics.TOP | Graphics.LEFT);
			
			for (int y=0; y < 10; y++)
			{
				for (int x=0; x < 10; x++)
				{
				    // hi marks the cells of a running turn; they are drawn later so they overlap
				    // their neighbours.
				    int hi = 0;
				  for (int i=0; i < 5; i++)
				  {
				  if (highlightCells[i] == y * 10 + x) hi = 1; 
				  }
					// Each tile is drawn at its cell centre plus any turn offset, rotated to its
					// tileAngles entry.
					if ((liveBoard[y][x] != 0) && (hi == 0))
					{
						if (liveBoard[y][x] == 1) sprite1.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
						else if (liveBoard[y][x] == 2) sprite2.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
						else if (liveBoard[y][x] == 3) sprite3.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
						else if (liveBoard[y][x] == 4) sprite4.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
						else if (liveBoard[y][x] == 5) sprite5.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
					}
				}
			}
			
			// turning tiles are drawn last so they overlap the rest
			if (turning)
			{
			for (int i=0; i < 5; i++)
				{
				int x = highlightCells[i] % 10;
				int y = highlightCells[i] / 10;
				if (liveBoard[y][x] == 1) sprite1.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
				else if (liveBoard[y][x] == 2) sprite2.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
				else if (liveBoard[y][x] == 3) sprite3.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
				else if (liveBoard[y][x] == 4) sprite4.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
				else if (liveBoard[y][x] == 5) sprite5.drawFrame(g, tileAngles[y][x], boardLeft + (cellSize * x) + (cellSize / 2) + tileOffsetX[y][x], boardTop + (cellSize * y) + (cellSize / 2) + tileOffsetY[y][x]);
				}
			}
			
			// turnAngle is 0 except during a turn, when it follows the turning angle.
			crossSprite.drawFrame(g, turnAngle, cursorPx, cursorPy);
						
			g.setClip(0, 0, 176, 220);
			
			if (level == 0)
			{
				if (backgroundAdd1 != null) g.drawImage(backgroundAdd1, 142, 62, Graphics.TOP | Graphics.LEFT);
				if (backgroundAdd2 != null) g.drawImage(backgroundAdd2, 19, 124, Graphics.TOP | Graphics.LEFT);
			}
			else if (level == 2)
			{
				if (backgroundAdd1 != null) g.drawImage(backgroundAdd1, 143, 59, Graphics.TOP | Graphics.LEFT);
			}
            
            // Only levels 0 to 2 have an outro picture.
            if (levelWon && (level < 3) && (outroImage != null)) {
                g.drawImage(outroImage, 45, 53, Graphics.TOP | Graphics.LEFT);
			}
            
            if (showingIntro || showingHint)
            {
             // Every part of the panel is placed relative to scrollY / 1000, so the whole panel
             // moves as one while it slides.
             if (listUp != null) g.drawImage(listUp, 6, scrollY/1000, Graphics.TOP | Graphics.LEFT);
             
             // The middle piece repeats every 33 px from 11 px below the panel top to the bottom
             // of the screen.
             if (listMiddle != null)
              for (int i=11 + scrollY/1000; i < 220; i += 33) g.drawImage(listMiddle, 6, i, Graphics.TOP | Graphics.LEFT);
             
             if (panelImage != null) {
              if (level < 3) g.drawImage(panelImage, 45, scrollY/1000 + 8, Graphics.TOP | Graphics.LEFT);
              else if (level == 3) g.drawImage(panelImage, 62, scrollY/1000 + 30, Graphics.TOP | Graphics.LEFT);
              else if (level == 4) g.drawImage(panelImage, 62, scrollY/1000 + 24, Graphics.TOP | Graphics.LEFT);
              else if (level >= 5) g.drawImage(panelImage, 56, scrollY/1000 + 24, Graphics.TOP | Graphics.LEFT);
             }
             if (scrollMax > 0)
             if (arrows != null) g.drawImage(arrows, 80, scrollY / 1000 + 212, Graphics.TOP | Graphics.LEFT);
             
             // The scroll bar travels 78 px from the top of its track as scrollPos goes from 0 to
             // scrollMax.
             int scrollStep;
             if (scrollMax == 0) scrollStep = 0;
             else scrollStep = scrollPos * 78 / scrollMax;
             if (scrollBar != null) g.drawImage(scrollBar, 155, scrollY/1000 + 104 + scrollStep, Graphics.TOP | Graphics.LEFT);
             
             g.setColor(148, 14, 0);
  
             if (level == 0)
             {
              g.drawLine(160, scrollY/1000 + 104 + scrollStep, 160, scrollY/1000);
             }
             else if (level == 1)
             {
              g.drawLine(160, scrollY/1000 + 104 + scrollStep, 160, scrollY/1000);
             }
             else if (level == 2)
             {
              g.drawLine(160, scrollY/1000 + 104 + scrollStep, 160, scrollY/1000);
             }
             else
             {
              g.drawLine(160, scrollY/1000 + 104 + scrollStep, 160, scrollY/1000);
             }
  
             if (level == 0)
             {
              if (showingIntro)
              {
            	  fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 18, 0, true);
              }
              else
              {
            	  	fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 21, 0, true);
              }
             }
             else if (level == 1)
             {
              if (showingIntro)
              {
            	  	fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 32, 0, true);
              }
              else
              {
            	  	fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 33, 0, true);
              }
             }
             else if (level == 2)
             {
              if (showingIntro)
              {
                  	fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 34, 0, true);
              }
              else
              {
                  	fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 35, 0, true);
              }
             }
             else
             {
              fontSheet.drawSprite(g, 104 + scrollY/1000 - 11 * scrollPos, scrollPos, 9, 36, 0, true);
             }
    		 int fontState = 0;
    		 if (blinkOn) fontState = 1;

             if (showingIntro)
              {
            	  	fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 19, fontState, true);
              }
              else
              {
            	  	fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 20, fontState, true);
              }
 			} 

			// The menu overlay is drawn after the text panel, so it lies on top.
			if (menuOverlay)
            {
             if (listUp != null) g.drawImage(listUp, 6, scrollY/1000, Graphics.TOP | Graphics.LEFT);
             
             if (listMiddle != null)
              for (int i=11 + scrollY/1000; i < 220; i += 33) g.drawImage(listMiddle, 6, i, Graphics.TOP | Graphics.LEFT);
             
             if (subMenu == 0)
             {
				int fontState1 = 0;
				// In the overlay, entry -1 uses the text drawn for the title's entry 0, and the
				// highlight and save checks move with it.
				if (menuIndex == -1) fontState1 = 1;
				if (!hasSave) fontState1 = 2;
				
				fontSheet.drawSprite(g, scrollY / 1000 + 50, 0, 1, 0, fontState1, true);
				
                int fontState2 = 0;
                if (menuIndex == 0) fontState2 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 68, 0, 1, 26, fontState2, true);
				
                int fontState3 = 0;
                if (menuIndex == 1) fontState3 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 86, 0, 1, 1, fontState3, true);
				
                int fontState4 = 0;
                if (menuIndex == 2) fontState4 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 104, 0, 1, 2, fontState4, true);
				
                int fontState5 = 0;
                if (menuIndex == 3) fontState5 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 122, 0, 1, 3, fontState5, true);
				
                int fontState6 = 0;
                if (menuIndex == 4) fontState6 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 140, 0, 1, 24, fontState6, true);
				
                int fontState7 = 0;
                if (menuIndex == 5) fontState7 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 158, 0, 1, 5, fontState7, true);
				
				if (menuIndex > 3)
                fontSheet.drawSprite(g, scrollY / 1000 + 180, 0, 2, 25, 0, true);
				
                int fontState10 = 0;
                if (blinkOn) fontState10 = 1;
                
				fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 6, fontState10, true);
				
             }
             else if (subMenu == 1)
             {
            int fontState1 = 0;
			if (menuIndex == 0) fontState1 = 1;
			if (!levelUnlocked[0]) fontState1 = 2;
			
			fontSheet.drawSprite(g, scrollY / 1000 + 50, 0, 1, 8, fontState1, true);
			
            int fontState2 = 0;
            if (menuIndex == 1) fontState2 = 1;
            if (!levelUnlocked[1]) fontState2 = 2;
            
			fontSheet.drawSprite(g, scrollY / 1000 + 64, 0, 1, 9, fontState2, true);
			
            int fontState3 = 0;
            if (menuIndex == 2) fontState3 = 1;
            if (!levelUnlocked[2]) fontState3 = 2;
            
			fontSheet.drawSprite(g, scrollY / 1000 + 78, 0, 1, 10, fontState3, true);
			
            int fontState4 = 0;
            if (menuIndex == 3) fontState4 = 1;
            if (!levelUnlocked[3]) fontState4 = 2;
            
			fontSheet.drawSprite(g, scrollY / 1000 + 92, 0, 1, 11, fontState4, true);
			
            int fontState5 = 0;
            if (menuIndex == 4) fontState5 = 1;
            if (!levelUnlocked[4]) fontState5 = 2;
            
			fontSheet.drawSprite(g, scrollY / 1000 + 106, 0, 1, 12, fontState5, true);
			
            int fontState6 = 0;
            if (menuIndex == 5) fontState6 = 1;
            if (!levelUnlocked[5]) fontState6 = 2;
			
			fontSheet.drawSprite(g, scrollY / 1000 + 120, 0, 1, 13, fontState6, true);
			
            int fontState7 = 0;
            if (menuIndex == 6) fontState7 = 1;
            if (!levelUnlocked[6]) fontState7 = 2;
			
			fontSheet.drawSprite(g, scrollY / 1000 + 134, 0, 1, 14, fontState7, true);
			
            int fontState8 = 0;
            if (menuIndex == 7) fontState8 = 1;
            if (!levelUnlocked[7]) fontState8 = 2;
			
			fontSheet.drawSprite(g, scrollY / 1000 +  148, 0, 1, 15, fontState8, true);
			
            int fontState9 = 0;
            if (menuIndex == 8) fontState9 = 1;
            if (!levelUnlocked[8]) fontState9 = 2;
			
			fontSheet.drawSprite(g, scrollY / 1000 + 162, 0, 1, 16, fontState9, true);
			
            int fontState10 = 0;
            if (blinkOn) fontState10 = 1;
            
			fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 7, fontState10, true);
			fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 6, fontState10, true);

            
             }
            
            else if (subMenu == 2)
            {
                fontSheet.drawSprite(g, 30, 0, 1, 2, 0, true);
                
                if (tableUp != null) g.drawImage(tableUp, 8, 45, Graphics.TOP | Graphics.LEFT);
                
                for (int i=0; i < 9; i++)
                {
                 if ((i < 8) && (tableMid != null)) g.drawImage(tableMid, 8, 45 + 13 + i * 13, Graphics.TOP | Graphics.LEFT);
                 
                 int fontState = 0;
                  if (levelUnlocked[i]) fontState = 0;
                  else fontState = 2;
                  fontSheet.drawSprite(g, 60 + i * 13, 0, 1, 44 + i, fontState, true);
                  if (scores[i] != 0)
                   {
                	  	smallFont.drawText(g, 72, 60 + i * 13, names[i]);
                        int mod = 24;
                        if (scores[i] >= 10) mod = 20;
                        if (scores[i] >= 100) mod = 17;
                        if (scores[i] >= 1000) mod = 13;
                        
                        drawNumber(g, scores[i], 5, 8, 148 - mod, 45 + 17 + i * 13, 2, 0);
                   }
                }
                
             if (tableDown != null)   g.drawImage(tableDown, 8, 117 + 45, Graphics.TOP | Graphics.LEFT);
             
             {
              int fontState = 0;
              if (blinkOn) fontState = 1;
              
              fontSheet.drawSprite(g, 207, 0, 1, 7, fontState, true);
              fontSheet.drawSprite(g, 47, 0, 1, 41, 0, true);
              fontSheet.drawSprite(g, 47, 0, 1, 42, 0, true);
              fontSheet.drawSprite(g, 47, 0, 1, 43, 0, true);
             }

            }
			
            else if (subMenu == 3)
 			{
				fontSheet.drawSprite(g, scrollY/1000 + 10, 0, 1, 3, 0, true);

				if (maxMenuScroll != 0)
				{
					if (arrows != null) g.drawImage(arrows, 80, 212, Graphics.TOP | Graphics.LEFT);
				
					int scrollStep;
					
					if (maxMenuScroll == 0) scrollStep = 0;
					else scrollStep = menuScroll * 133 / maxMenuScroll;
	
					if (scrollBar != null) g.drawImage(scrollBar, 158, 40 + scrollStep, Graphics.TOP | Graphics.LEFT);
	
					g.setColor(148, 14, 0);

					g.drawLine(163, 39 + scrollStep, 163, scrollY/1000);
				}
				
				fontSheet.drawSprite(g, scrollY/1000 + 40 - 11 * menuScroll, menuScroll, 14, 4, 0, true);
				
				{
					int fontState = 0;
					if (blinkOn) fontState = 1;
					fontSheet.drawSprite(g, scrollY/1000 + 207, 0, 1, 7, fontState, true);
				}
			}

            else if (subMenu == 5)
            {
                fontSheet.drawSprite(g, scrollY / 1000 + 110, 0, 1, 27, 0, true);
 
             {
                  int fontState = 0;
                  if (blinkOn) fontState = 1;
                  
                  fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 28, fontState, true);
                  fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 29, fontState, true);
             }

            }

            else if (subMenu == 6)
            {
                fontSheet.drawSprite(g, scrollY / 1000 + 95, 0, 3, 30, 0, true);
                
                {
                 int fontState = 0;
                 if (blinkOn) fontState = 1;
                 
                 fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 28, fontState, true);
                 fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 29, fontState, true);
            }

           }
            
            else if (subMenu == 7)
            {
                fontSheet.drawSprite(g, scrollY / 1000 + 110, 0, 1, 31, 0, true);
 
             {
                  int fontState = 0;
                  if (blinkOn) fontState = 1;
                  
                  fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 28, fontState, true);
                  fontSheet.drawSprite(g, scrollY / 1000 + 207, 0, 1, 29, fontState, true);
             }

            }
			
		}
			}
			else
			{
				// The loading view repeats the one in screenState 6, with the bar left at the
				// progress loadLevel reached.
				g.setColor(90, 22, 5);
				g.fillRect(0, 0, 176, 220);
				if (listUp != null) g.drawImage(listUp, 6, 2, Graphics.TOP | Graphics.LEFT);
				
				if (listMiddle != null)
				 for (int i=13; i < 220; i += 33) g.drawImage(listMiddle, 6, i, Graphics.TOP | Graphics.LEFT);
				
				fontSheet.drawSprite(g, 60, 0, 1, 17, 0, true);
				
				if (loadBarImage != null) g.drawImage(loadBarImage, 41, 80, Graphics.TOP | Graphics.LEFT);
				
				// Fill pieces are drawn 6 px apart: at loadProgress 51 the bar is 42 px long and
				// gets 7 pieces.
				if (loadFillImage != null) for (int i=0; i < (loadProgress * 84/100); i+=6) g.drawImage(loadFillImage, 46+i, 95, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		else if (screenState == 6)
		{
			g.setColor(90, 22, 5);
			g.fillRect(0, 0, 176, 220);
			if (listUp != null) g.drawImage(listUp, 6, 2, Graphics.TOP | Graphics.LEFT);
			
			if (listMiddle != null)
			 for (int i=13; i < 220; i += 33) g.drawImage(listMiddle, 6, i, Graphics.TOP | Graphics.LEFT);
			
			fontSheet.drawSprite(g, 60, 0, 1, 17, 0, true);
			
			if (loadBarImage != null) g.drawImage(loadBarImage, 41, 80, Graphics.TOP | Graphics.LEFT);
			
			if (loadFillImage != null) for (int i=0; i < (loadProgress * 84/100); i+=6) g.drawImage(loadFillImage, 46+i, 95, Graphics.TOP | Graphics.LEFT);
		}
		
		else if (screenState == 5)
		{
			// Nothing is drawn before name entry's one-time setup has run.
			if (!stateStarted) {drawing = false; return;}
			
			if (listUp != null) g.drawImage(listUp, 6, 2, Graphics.TOP | Graphics.LEFT);
			if (listMiddle != null)
			 for (int i=13; i < 220; i += 33) g.drawImage(listMiddle, 6, i, Graphics.TOP | Graphics.LEFT);
			
			if (tableUp != null)
         g.drawImage(tableUp, 8, 60, Graphics.TOP | Graphics.LEFT);
          
			for (int i=0; i < 9; i++)
          {
           if ((i < 8) && (tableMid != null))
          	 g.drawImage(tableMid, 8, 73 + i * 13, Graphics.TOP | Graphics.LEFT);
           
      
              int fontState = 0;
                if (levelUnlocked[i]) fontState = 0;
                else fontState = 2;
                fontSheet.drawSprite(g, 75 + i * 13, 0, 1, 44 + i, fontState, true);
          
				// The row for the current level is skipped here; the name being typed and the new
				// time are drawn there instead.
				if ((scores[i] != 0)&&(i!=level))
     			{

	                	  	smallFont.drawText(g, 72, 75 + i * 13, names[i]);
		                    int mod = 24;
		                    if (scores[i] >= 10) mod = 20;
		                    if (scores[i] >= 100) mod = 17;
		                    if (scores[i] >= 1000) mod = 13;
		                    
		                    drawNumber(g, scores[i], 5, 8, 148 - mod, 77 + i * 13, 2, 0);
                        
     			}
           }
			
			if (tableDown != null)
			g.drawImage(tableDown, 8, 60+117, Graphics.TOP | Graphics.LEFT); 
			
			
			fontSheet.drawSprite(g, 62, 0, 1, 41, 0, true);
			fontSheet.drawSprite(g, 62, 0, 1, 42, 0, true);
			fontSheet.drawSprite(g, 62, 0, 1, 43, 0, true);
			fontSheet.drawSprite(g, 15, 0, 2, 37, 0, true);

			// The pending character is shown before the cursor as if it were already typed.
			String beforeCursor = typedName.substring(0, typedCursor);
			if (charIndex != 0)
				beforeCursor += (char) charCurrent;

			// The width is measured before the blinking ';' is added, so the text after the cursor
			// keeps its place while the marker blinks.
			int beforeCursorWidth = smallFont.textWidth(beforeCursor);
			
			if (blinkOn) beforeCursor += ';'; 
			smallFont.drawText(g, 72, 60 + 15 + (level * 13), beforeCursor);
			
			smallFont.drawText(g, 72 + beforeCursorWidth + 2, 60 + 15 + (level * 13), typedName.substring(typedCursor, typedName.length()));
				
			int mod = 24;
            if (score >= 10) mod = 20;
            if (score >= 100) mod = 17;
            if (score >= 1000) mod = 13;
    
            drawNumber(g, score, 5, 8, 148 - mod, 77 + level * 13, 2, 0);
			
			 // character picker for the key being tapped
			 if (pickerKey != 10)
				{
					// The picker lists the tapped key's table in three parts, with the chosen
					// entry on its own background.
					String pickerBefore = "";
					String pickerAfter = "";
					String pickerCurrent= "";
					
					for (int i=0; i < charIndex - 1; i++)
					{
						pickerBefore += (char) charTable[i];
					}
					pickerCurrent += (char) charTable[charIndex - 1];
					for (int i=charIndex; i < charTableLength; i++)
					{
						pickerAfter += (char) charTable[i];
					}
					
					int pickerBeforeWidth, pickerCurrentWidth, pickerAfterWidth;
					
					pickerBeforeWidth = smallFont.textWidth(pickerBefore);
					pickerCurrentWidth = smallFont.textWidth(pickerCurrent);
					pickerAfterWidth = smallFont.textWidth(pickerAfter);
					
					// The box is sized to the three parts plus 4 px of margin and right-aligned to
					// x 152.
					int pickerWidth = pickerBeforeWidth + pickerCurrentWidth + pickerAfterWidth + 4;
					
					g.setColor(204, 133, 70);
					g.fillRect(152-pickerWidth, 40, pickerWidth, 15);
					g.setColor(245, 116, 0);
					g.fillRect(152-pickerWidth + pickerBeforeWidth + 2, 41, pickerCurrentWidth, 13);
			
					smallFont.drawText(g, 152 - pickerWidth + 2, 41 + 1, pickerBefore);
					smallFont.drawText(g, 152 - pickerWidth + pickerBeforeWidth + 3, 41 + 1, pickerCurrent);
					smallFont.drawText(g, 152 - pickerWidth + pickerBeforeWidth + pickerCurrentWidth + 4, 41 + 1, pickerAfter);
				}

			int fontState = 0;
			if (blinkOn) fontState = 1;
			
			// The prompt for the delete key appears only when there is a character before the
			// cursor, and the confirm prompt changes once a name has been typed.
			if (typedCursor > 0)
			fontSheet.drawSprite(g, 207, 0, 1, 38, fontState, true);
			
			if (typedName.length() == 0)
			fontSheet.drawSprite(g, 207, 0, 1, 39, fontState, true);
			else 
			fontSheet.drawSprite(g, 207, 0, 1, 40, fontState, true);
			
		}
		
		drawing = false;
	}

        /**
         * Turns a key code into state for the next update. The flags set and the codes honoured
         * depend on screenState: intro skip, menu navigation, the play queue and text panels, or
         * name entry. Keys arriving in screenState 6 or 9 are ignored.
         */
        public final void keyPressed(byte key)
        {
        	
        	// Any key ends screens 0, 1 and 2 early.
        	if (screenState < 3)
			     { 
        		 skipRequested = true;
        		 return;
        	}
        	else if ((screenState == 3) || ((screenState == 4) && (menuOverlay)))
        	{
        		// Codes 15 to 19 are folded onto 2, 4, 5, 6 and 8, so both sets of keys act alike
        		// in the menus.
        		if (key == 15)
        			key = 2;
        		else if (key == 16)
        			key = 4;
        		else if (key == 17)
        			key = 5;
        		else if (key == 18)
        			key = 6;
        		else if (key == 19)
        			key = 8;
        		// Only one key flag is active at a time: a new press replaces the previous one.
        		leftHeld = false;
        		upHeld = false;
        		fireHeld = false;
        		downHeld = false;
        		rightHeld = false;
        		backHeld = false;
        		extraHeld = false;
        		if (key == 2)
        		{
        			leftHeld = true;
        		}
        		else if (key == 4)
				{
        			upHeld = true;
        		}
        		else if (key == 5)
				{
        			fireHeld = true;
        		}
        		else if (key == 6)
				{
        			downHeld = true;
        		}
        		else if (key == 8)
				{
        			rightHeld = true;
        		}
        		else if (key == 10)
				{
        			fireHeld = true;
        		}
        		else if (key == 11)
				{
        			backHeld = true;
        		}
        		else if (key == 13)
				{
        			extraHeld = true;
        		}
        		// Restarting the repeat timer and setting repeatTick gives one immediate step,
        		// followed by repeats every 300 ms while held.
        		stateTimer = 0;
				repeatTick = true;
        		
        	}
        	else if ((screenState == 4) && (!menuOverlay))
        	{
        		if (key == 15)
        			key = 2;
        		else if (key == 16)
        			key = 4;
        		else if (key == 17)
        			key = 5;
        		else if (key == 18)
        			key = 6;
        		else if (key == 19)
        			key = 8;
        		leftHeld = false;
        		fireHeld = false;
        		backHeld = false;
        		extraHeld = false;
        		rightHeld = false;
        		// A key during the outro ends it on the next update, because update leaves once
        		// stateTimer passes 5000.
        		if (levelWon) stateTimer = 5000;
        		if (levelSolved) return;
        		// Digit keys go to the queue unless a text panel is open. Fire, back and extra
        		// (10, 11 and 13) fall through to the flags below.
        		if (key < 10)
				{
					if ((!showingIntro) && (!showingHint))
					{
					lastInputTime = System.currentTimeMillis();
					// The key goes into the first free slot and becomes pendingKey for
					// auto-repeat. When all slots are full the key is dropped. Key 0 writes 0,
					// which reads as a free slot, so it queues nothing.
					for (int t=0; t<queueSize; t++)
					{
						if (inputQueue[t] == 0)
						{
							inputQueue[t] = key;
							pendingKey = key;
							return;
						}
					}
					}
					else 
					{
						// While a text panel is open, 5 slides it away and 2 and 8 scroll it.
						if (key == 5)
						fireHeld = true;
						else if (key == 2)
						leftHeld = true;
						else if (key == 8)
						rightHeld = true;
						stateTimer = 0;
						repeatTick = true;
					}
					return;
				}
        		else if (key == 10)
				{
        			fireHeld = true;
        		}
        		else if (key == 11)
				{
        			backHeld = true;
        		}
        		else if (key == 13)
				{
        			extraHeld = true;
        		}
				
			} else if (screenState == 5) {

        		leftHeld = false;
        		upHeld = false;
        		fireHeld = false;
        		downHeld = false;
        		rightHeld = false;
        		backHeld = false;
        		extraHeld = false;
				// A digit or key 14 starts a multi-tap press. The earlier tapped key is kept in
				// previousKey so update can tell a repeat from a new key.
				if ((key < 10) || (key == 14))
				{
					stateTimer = 0;
					charPending = true;
					previousKey = tappedKey;
					tappedKey = key;
				}
				else if ((key == 12) || (key == 11))
				{
					// Keys 11 and 12 both delete, repeating while held.
					deleteRequested = true;
					stateTimer = 0;
					repeatTick = true;
				}
				else if (key == 15)
				{
					// Keys 15 and 16 move the text cursor left (upHeld) and keys 18 and 19 move it
					// right (downHeld).
					upHeld = true;
					stateTimer = 0;
					repeatTick = true;
				}
				else if (key == 16)
				{
					upHeld = true;
					stateTimer = 0;
					repeatTick = true;
				}
				else if (key == 18)
				{
					downHeld = true;
					stateTimer = 0;
					repeatTick = true;
				}
				else if (key == 19)
				{
					downHeld = true;
					stateTimer = 0;
					repeatTick = true;
				}
				else if ((key == 10) || (key == 13) || (key == 17))
				{
					// Keys 10, 13 and 17 confirm the name.
					fireHeld = true;
				}
			}
        	
			
        }

        /**
         * Clears the held state for a released key. Fire, back and extra are cleared by update
         * instead, once acted on. In play, only the repeating key and panel scrolling care about
         * releases.
         */
        public final void keyReleased(byte key)
        {
        	if (((screenState == 3) || ((screenState == 4) && (menuOverlay))))
        	{
        		if (key == 15)
        			key = 2;
        		else if (key == 16)
        			key = 4;
        		else if (key == 17)
        			key = 5;
        		else if (key == 18)
        			key = 6;
        		else if (key == 19)
        			key = 8;
        		// Up, down, left and right stop repeating on release, since update steps the menu
        		// only while these flags are set.
        		if (key == 2)
        			leftHeld = false;
        		else if (key == 4)
        			upHeld = false;
        		else if (key == 6)
        			downHeld = false;
        		else if (key == 8)
        			rightHeld = false;
        	}
        	else if ((screenState == 4) && (!menuOverlay))
        	{
        		if (key == 15) key = 2;
        	else if (key == 16) key = 4;
        	else if (key == 17) key = 5;
        	else if (key == 18) key = 6;
        	else if (key == 19) key = 8;
        	// While a text panel is open, releasing left or right stops scrolling, and the queue's
        	// repeat key is left alone.
        	if ((showingIntro) || (showingHint))
        	{
        		if (key == 2)
        			leftHeld = false;
        		else if (key == 8)
        			rightHeld = false;
        		return;
        }
        	// Releasing the repeating key stops it being queued again; releasing any other key
        	// changes nothing.
        	if (key == pendingKey) pendingKey = 0;
			} else if (screenState == 5) {
				// Releasing the tapped key starts the 700 ms commit countdown and ends the press.
				if (key == tappedKey)
				{
					commitTimer = 0;
					charPending = false;
				} else if ((key == 12) || (key == 11))
					deleteRequested = false;
						else if (key == 15)
				{
					upHeld = false;
				}
				else if (key == 16)
				{
					upHeld = false;
				}
				else if (key == 18)
				{
					downHeld = false;
				}
				else if (key == 19)
				{
					downHeld = false;
				}
        	}
        }
        

            
        /**
         * Keeps or clears the saved game, then frees sprite frames, font sheets and every image
         * before calling System.gc. It expects update to have passed screenState 2, where saveData
         * and smallFont are created (fontSheet in screenState 1).
         */
        public final void release()
        {
        	// With a save, the current level, time and grid are stored so the continue entry can
        	// resume them; otherwise saved progress is cleared.
        	if (hasSave) saveData.saveProgress(level, score, liveBoard);
            else saveData.reset();
            
            updating = true;
            
            // Sprites are freed only if a level built them, and clearing imagesLoaded makes the
            // next loadLevel build them again.
            if (imagesLoaded)
            {
            imagesLoaded = false;
            sprite1.releaseFrames();
            sprite2.releaseFrames();
            sprite3.releaseFrames();
            sprite4.releaseFrames();
            sprite5.releaseFrames();
            crossSprite.releaseFrames();
            }
            
            fontSheet.release();
            smallFont.release();
            
            waterImage = null;
            airImage = null;
            fireImage = null;
            earthImage = null;
            coinImage = null;
            
            background = null;
            backgroundAdd1 = null;
            backgroundAdd2 = null;
            panelImage = null;
            listUp = null;
            listMiddle = null;
            scrollBar = null;
            arrows = null;
            
            menuImage = null;

            outroImage = null;
            
            loadBarImage = null;
            loadFillImage = null;
            tableUp = null;
            tableMid = null;
            tableDown = null;
            nums1 = null;
            nums2 = null;

            System.gc();
        }

		
}
