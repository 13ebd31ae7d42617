/*
 * Runs the whole game on a full-screen canvas. A thread started in the constructor calls refresh()
 * about every 80 ms, and each refresh makes paint() run one frame. Each frame first calls
 * loadState when needRedraw is set, then works out which keys were newly pressed. A first switch
 * on the shared `state` field draws the screen, and a second switch handles input and moves
 * between states. The states cover splash, title menu, help and text pages, level select, play,
 * options, map, win, lose, the achievement box, and paused copies offset by 300. Text screens
 * chain resetText, loadText and layoutText, then drawText for each page. Progress goes to a record
 * store as 17 little-endian ints through saveGame and loadGame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A Runnable canvas whose own thread drives both timing and drawing. All screen logic lives in
 * paint and loadState, keyed on the static state field.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Passed unchanged as the mode argument of every LevelScreen call, both when showing the score
	 * screen and when submitting a score.
	 */
	public int scoreScreenMode = 112;
	/**
	 * The run loop continues while this is true. The exit entries of both title menus clear it,
	 * after which run calls destroyApp.
	 */
	private boolean running = true;
	private boolean resumePending;
	/**
	 * Starts true so that paint does nothing until initPlatform clears it on the game thread.
	 * While a frame is being drawn it also blocks a nested paint. Exiting sets it again so no
	 * further frames draw.
	 */
	private boolean painting = true;
	/**
	 * Holds the bit of the most recent key from mapKeyCode. Because keyPressed assigns rather than
	 * ORs, only one key is held at a time.
	 */
	private static int keyState;
	/**
	 * Keys released before any frame had seen them pressed. paint clears keyState after handling
	 * such a frame, so a quick tap still acts for exactly one frame.
	 */
	private static int releasedKeys;
	/**
	 * keyState as it stood at the end of the last frame's edge detection. The held-key check for
	 * key 9 during play reads this instead of pressedKeys.
	 */
	private static int prevKeys;
	private static int pressedKeys;
	/**
	 * Remaining game-loop frames during which keyPressed and keyRepeated are ignored. run lowers
	 * it by one per frame, so lockInput(9) blocks for about 9 × 80 ms.
	 */
	private static long keyLockUntil;
	/**
	 * Screen state read by both switches in paint and by loadState. Values of 300 and above are
	 * paused copies created by hideNotify.
	 */
	public static int state = -2;
	/**
	 * Set only while paint runs and cleared at its end. drawRegion and every helper that uses it
	 * therefore work only inside a frame.
	 */
	public static Graphics screenGraphics;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Image[] logoImages = new Image[3];
	/**
	 * Shared image slots filled in steps during the splash and by loadState. Slot 21 holds the
	 * logo image from state -1 and is replaced in state 200.
	 */
	public static Image[] images = new Image[23];
	public boolean loaded = false;
	public GameEngine world = null;
	/**
	 * When true, the next paint runs loadState for the current state before drawing. loadState
	 * clears it again. Setting it together with a new state is how each screen loads its own
	 * resources.
	 */
	public static boolean needRedraw = true;
	public static Sprite tank1Sprite;
	public static Sprite shell2Sprite;
	public static Sprite tank2Sprite;
	public static Sprite blast1Sprite;
	public static Sprite blast3Sprite;
	public static Sprite sight1Sprite;
	public static Sprite sight2Sprite;
	public static Sprite trackSprite;
	public static Sprite flashSprite;
	/**
	 * The three track sprites are aliases that initSprites points at trackSprite, so all of them
	 * share one sprite object.
	 */
	public static Sprite trackSpriteA;
	public static Sprite trackSpriteB;
	public static Sprite trackSpriteC;
	public static Sprite jeepSprite;
	public static Sprite bombSprite;
	public static Sprite cannonSprite;
	public static Sprite nineteenSprite;
	public static Sprite shieldSprite;
	public static Sprite laserSprite;
	public static Sprite bossSprite;
	public static Sprite shell3Sprite;
	/**
	 * Highest level opened so far. Saved and loaded as the second int of the save record. The
	 * level select cannot go past it unless the unlock code was entered.
	 */
	public int levelLimit;
	/**
	 * Level shown in level select and handed to the GameEngine constructor when play starts.
	 * Entering state 10 through loadState resets it to levelLimit.
	 */
	public int currentLevel;
	public static Random random;
	public boolean showResult = false;
	public int pageIndex = 1;
	/**
	 * Frames left to show the pressed look of the title arrows: index 0 for the left-hand arrow,
	 * index 1 for the right-hand one. Each press sets it to 6.
	 */
	public int[] pressTimers = new int[2];
	public String[] fullMenuLabels = new String[]{
		"\u65b0\u6e38\u620f", "\u7ee7\u7eed",
		"\u97f3\u4e50 ", "\u79ef\u5206\u699c",
		"\u5e2e\u52a9", "\u5173\u4e8e",
		"\u5236\u4f5c\u7ec4", "\u9000\u51fa\u6e38\u620f"
	};
	/**
	 * Each cursor array holds {current index, last valid index}. cursorUp and cursorDown wrap
	 * between 0 and the second entry.
	 */
	public int[] fullMenuCursor = new int[]{
		0, 7
	};
	/**
	 * The menu used when fullMode is false. It has no sound entry, so every entry after index 1
	 * sits one position lower than in the full menu.
	 */
	public String[] liteMenuLabels = new String[]{
		"\u65b0\u6e38\u620f", "\u7ee7\u7eed",
		"\u79ef\u5206\u699c", "\u5e2e\u52a9",
		"\u5173\u4e8e", "\u5236\u4f5c\u7ec4",
		"\u9000\u51fa\u6e38\u620f"
	};
	public int[] liteMenuCursor = new int[]{
		0, 6
	};
	public int[] helpCursor = new int[]{
		0, 4
	};
	public String[] helpLabels = new String[]{
		"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e",
		"\u73a9\u6cd5\u6307\u5357", "\u5ba2\u670d\u4fe1\u606f",
		"\u8fd4\u56de"
	};
	/**
	 * In lite mode initPlatform lowers the last index to 2, which hides one options row.
	 */
	public int[] optionsCursor = new int[]{
		0, 3
	};
	/**
	 * In lite mode the paint loop maps row 2 to label 3 and skips label 2, the sound toggle.
	 */
	public String[] optionsLabels = new String[]{
		"\u7ee7\u7eed", "\u4fdd\u5b58",
		"\u97f3\u4e50 ", "\u8fd4\u56de\u4e3b\u83dc\u5355",
		"\u8fd4\u56de"
	};
	public String[] onOffLabels = new String[]{
		"\u5f00", "\u5173"
	};
	/**
	 * Counts 0 to 9 on the help screen. The cursor arrow uses one image half for 7 frames and the
	 * other for 3, which makes it blink.
	 */
	public int animFrame = 0;
	/**
	 * Rectangles read from /0.sid. Entries 0-3 are corners, 4 is a horizontal edge piece and 5 a
	 * vertical edge piece, as drawFrameBorder uses them.
	 */
	public int[][] frameRects;
	/**
	 * Rectangles read from /1.sid. Entries 0-9 are the digit cells that drawNumber uses.
	 */
	public int[][] digitRects;
	/**
	 * Indexed directly by level number 1..18. Entry 0 is an empty filler so that levelNames[n]
	 * names level n.
	 */
	public String[] levelNames = new String[]{
		"", "\u7a81\u7834\u5916\u56f4", "\u51b2\u5165\u57fa\u5730",
		"\u57ce\u5e02\u4e4b\u6218I", "\u57ce\u5e02\u4e4b\u6218II",
		"\u57ce\u5e02\u4e4b\u6218III", "\u57fa\u5730\u6218I",
		"\u57fa\u5730\u6218II", "\u57fa\u5730\u6218III",
		"\u519b\u8425\u4e4b\u6218I", "\u519b\u8425\u4e4b\u6218II",
		"\u519b\u8425\u4e4b\u6218III", "\u7a81\u7834\u5927\u672c\u8425",
		"\u8ff7\u5bab\u6218I", "\u8ff7\u5bab\u6218II",
		"\u5927\u672c\u8425\u6218I", "\u5927\u672c\u8425\u6218II",
		"\u51b3\u6218(\u524d\u7bc7)", "\u51b3\u6218(\u7ec8\u7bc7)"
	};
	/**
	 * Score currency. Achievements and cleared play add to it, key 9 spends it on health, and it
	 * is submitted as the score on win or loss.
	 */
	public static int gold = 0;
	/**
	 * Fourteen values stored after ammo, level and gold in the save record. New game and failed
	 * loads replace it with a zeroed array.
	 */
	public static int[] upgradeLevels;
	public static Image[] iconImages = null;
	/**
	 * Each name is loaded as "/name.png" into iconImages during state -1.
	 */
	public String[] iconNames = new String[]{
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
		"11", "12", "13", "14", "15", "16", "17", "1", "19", "20"
	};
	/**
	 * X position of the sliding title image. It grows by 6 per frame while below 55, so it stops
	 * at 60 after ten steps.
	 */
	public int logoSlide = 0;
	/**
	 * Measured duration of the last frame in ms. The busy wait in run keeps it at 80 or more. Play
	 * timers are advanced by it.
	 */
	public long frameTime;
	/**
	 * A 176x208 image tiled with the first map tile when play starts. It is drawn as the
	 * background of every play and options frame.
	 */
	public Image backBuffer = null;
	public VolumeControl volumeControl;
	private Player musicPlayer;
	public static boolean soundOn = true;
	/**
	 * The Sound object currently loaded. playSound reuses it when the same id is asked for again.
	 */
	public Sound sfx;
	/**
	 * Sound data built in the constructor. playSound plays sfxDataA for id 4 and sfxDataB for id
	 * 3.
	 */
	public byte[] sfxDataA;
	public byte[] sfxDataB;
	/**
	 * Id of the sound held in sfx. It starts at -1 so the first request always builds a new Sound.
	 */
	public int currentSfx = -1;
	/**
	 * Id of the achievement most recently unlocked in play. It selects the text shown in the state
	 * 100 box.
	 */
	public static int achievementIndex;
	public static int killCount;
	/**
	 * Current size of the growing message box. drawMessageBox grows it each frame until boxDone,
	 * and loadState resets it for state 100.
	 */
	public int boxWidth = 0;
	public int boxHeight = 0;
	public boolean boxDone = false;
	public int boxStep;
	/**
	 * A shift register of direction codes, four bits per key. A 32-bit int keeps only the last
	 * eight, and older codes drop off the top.
	 */
	private int cheatCode = 0;
	/**
	 * Once set, level select can go up to level 18, and play resets the player's health to 5 every
	 * frame.
	 */
	private boolean cheatUnlocked = false;
	/**
	 * Counts down by one per frame in states -2 and -1, starting at 0. Splash loading steps fire
	 * at fixed values of this counter.
	 */
	private int splashTimer;
	/**
	 * Frames left to show the post-save message in the options overlay. When it reaches 0 the game
	 * returns to play.
	 */
	private int messageTimer;
	private String savedMessage = "\u4fdd\u5b58\u6210\u529f";
	/**
	 * Gold spent toward the next health point bought with key 9. It resets to 0 once 300 is
	 * reached.
	 */
	private int bonusTimer;
	/**
	 * Set just before the score screen opens, so that the hideNotify it triggers does not park the
	 * state. showNotify clears it.
	 */
	public static boolean suspended = false;
	private String platformName;
	/**
	 * False only on the platform matched in isPlatformAllowed. Lite mode turns sound off and hides
	 * the sound menu entries.
	 */
	private boolean fullMode;
	/**
	 * Key 3 adds 10. drawHud counts it down and hides the ammo number on frames where it leaves
	 * remainder 1 modulo 3, so the number blinks.
	 */
	private int flashTimer;
	/**
	 * One-character tag names that loadText looks for in closing tags. Entry 5 gets a suffix
	 * appended.
	 */
	public static final char[][] tagTable = new char[][]{
		{'H'}, {'A'}, {'S'}, {'P'},
		{'E'}, {'D'}, {'I'}, {'G'},
		{'C'}
	};
	/**
	 * Letters that may follow a backslash in loaded text: entry 0 ends a line, entry 1 also starts
	 * a new page.
	 */
	public static final char[] escapeChars = new char[]{
		'n', 'p'
	};
	/**
	 * Text layout state shared by loadText, layoutText and drawText. textChars holds the
	 * characters between the selected tags.
	 */
	private char[] textChars;
	private int textLength;
	/**
	 * Number of pages from the last layoutText. Paging code keeps pageIndex within 1..pageCount.
	 */
	public int pageCount;
	private int lineCount;
	private int textHeight;
	private int wrapWidth;
	private int wrapHeight;
	/**
	 * Character offsets per line: lineStarts[i] is inclusive and lineEnds[i] exclusive. Both are
	 * indexed from 0 while drawText counts lines from 1.
	 */
	private int[] lineStarts;
	private int[] lineEnds;
	/**
	 * 1-based number of the first line on each page. pageBreaks records the page numbers of the
	 * first page and of pages begun by a page escape.
	 */
	private int[] pageStarts;
	private int[] pageBreaks;
	/**
	 * Font height plus 3. layoutText subtracts the 3 again when a page starts, so the first line
	 * on a page counts only the font height.
	 */
	private int lineSpacing;
	/**
	 * Mode passed to layoutText: 3 centres each line, 4 scrolls the text upward, anything else
	 * draws left-aligned.
	 */
	private int alignMode;
	/**
	 * Pixel offset of the scroll mode. -1 means not started, and drawText then begins at one line
	 * spacing.
	 */
	private int scrollY;
	/**
	 * 0 wraps at any character. Any other value wraps at spaces.
	 */
	private int wrapMode;

	public final void paint(Graphics gfx) {
		// Also skips frames before initPlatform and after exit, when painting is left true.
		if (painting) {
			return;
		}
		painting = true;
		if (needRedraw) {
			loadState();
		}
		// Edge detection. Holding fire gives keyState 32. On the first frame prevKeys is 0 and
		// pressedKeys becomes 32. On later frames prevKeys is also 32, so pressedKeys is 0 and a
		// held key acts only once.
		pressedKeys = ~prevKeys & keyState;
		prevKeys = keyState;
		screenGraphics = gfx;
		screenGraphics.setFont(font);
		// First switch: draws the current state. Some cases also advance timers or change state.
		switch (state) {
		case -2:
			gfx.setColor(0xFFFFFF);
			gfx.setClip(0, 0, 176, 208);
			gfx.fillRect(0, 0, 176, 208);
			// The counter reaches -1 on the first frame. The first logo shows while it is above
			// -15, and the other two between -15 and -29.
			splashTimer -= 1;
			if (splashTimer > -15) {
				drawRegion(logoImages[0], 0, 0, logoImages[0].getWidth(), logoImages[0].getHeight(), (176 - logoImages[0].getWidth()) / 2, (208 - logoImages[0].getHeight()) / 2, 0);
			}
			if (splashTimer > -30 && splashTimer <= -15) {
				drawRegion(logoImages[1], 0, 0, logoImages[1].getWidth(), logoImages[1].getHeight(), 0, 0, 0);
				drawRegion(logoImages[2], 0, 0, logoImages[2].getWidth(), logoImages[2].getHeight(), (176 - logoImages[2].getWidth()) / 2, (208 - logoImages[2].getHeight()) / 2, 0);
			}
			// Sprite image paths are registered with SpriteLoader here, before the .sfb
			// definitions load. SpriteLoader.loadImages follows at -12 and buildImages at -20, so
			// later frames depend on this step having run first.
			if (splashTimer == -4) {
				SpriteLoader.addImage("/tk1.png");
				SpriteLoader.addImage("/tk1_h.png");
				SpriteLoader.addImage("/tk2.png");
				SpriteLoader.addImage("/tk2_h.png");
				SpriteLoader.addImage("/zidan-3.png");
				SpriteLoader.addImage("/zidan-2.png");
				SpriteLoader.addImage("/miaozunqi.png");
				SpriteLoader.addImage("/miaozunqi_h.png");
				SpriteLoader.addImage("/miaozunqi-1.png");
				SpriteLoader.addImage("/miaozunqi-1_h.png");
				SpriteLoader.addImage("/baozha-1.png");
				SpriteLoader.addImage("/baozha-1_h.png");
				SpriteLoader.addImage("/baozha-1_hv.png");
				SpriteLoader.addImage("/baozha-3.png");
				SpriteLoader.addImage("/baozha-3_h.png");
				SpriteLoader.addImage("/baozha-3_hv.png");
				SpriteLoader.addImage("/guiji.png");
				SpriteLoader.addImage("/guiji_h.png");
				SpriteLoader.addImage("/guiji_v.png");
				SpriteLoader.addImage("/dianguang.png");
				SpriteLoader.addImage("/dantou.png");
				SpriteLoader.addImage("/pao.png");
				SpriteLoader.addImage("/pao_h.png");
				SpriteLoader.addImage("/19.png");
				SpriteLoader.addImage("/fanghuzhao.png");
				SpriteLoader.addImage("/jipuche.png");
				SpriteLoader.addImage("/jipuche_h.png");
				SpriteLoader.addImage("/jiguang.png");
				SpriteLoader.addImage("/jiguang_h.png");
				SpriteLoader.addImage("/jiguang_v.png");
				SpriteLoader.addImage("/jiguang_hv.png");
				SpriteLoader.addImage("/boss.png");
				SpriteLoader.addImage("/boss_h.png");

				bossSprite = SpriteLoader.loadSprite("/boss.sfb");
				laserSprite = SpriteLoader.loadSprite("/jiguang-1.sfb");
				jeepSprite = SpriteLoader.loadSprite("/jipuche-2.sfb");
				tank1Sprite = SpriteLoader.loadSprite("/tk1-1.sfb");
				tank2Sprite = SpriteLoader.loadSprite("/tk2-1.sfb");
				shell2Sprite = SpriteLoader.loadSprite("/zidan-2.sfb");
				shell3Sprite = SpriteLoader.loadSprite("/zidan-3.sfb");
				blast1Sprite = SpriteLoader.loadSprite("/baozha-1-1.sfb");
				blast3Sprite = SpriteLoader.loadSprite("/baozha-3-1.sfb");
				sight1Sprite = SpriteLoader.loadSprite("/miaozunqi1-1.sfb");
				sight2Sprite = SpriteLoader.loadSprite("/miaozunqi-1.sfb");
				trackSprite = SpriteLoader.loadSprite("/guiji.sfb");
				flashSprite = SpriteLoader.loadSprite("/dianguang.sfb");
				bombSprite = SpriteLoader.loadSprite("/dantou.sfb");
				cannonSprite = SpriteLoader.loadSprite("/pao-1.sfb");
				nineteenSprite = SpriteLoader.loadSprite("/19.sfb");
				shieldSprite = SpriteLoader.loadSprite("/fanghuzhao.sfb");
			}
			// Resource loading is split across frames spaced four apart, so each splash frame
			// performs only one chunk of work.
			try {
				if (splashTimer == -8) {
					images[0] = loadImage("logo60-01");
					images[1] = loadImage("logo60-02");
					images[2] = loadImage("logo60-03");
					images[3] = loadImage("logo60-04");
					images[4] = loadImage("anjian");
					images[5] = loadImage("juezhan-01");
					images[6] = loadImage("shuzi");
				}
				if (splashTimer == -12) {
					SpriteLoader.loadImages();
				}
				if (splashTimer == -16) {
					images[7] = loadImage("icon");
					images[8] = loadImage("icon-1");
					images[9] = loadImage("di");
					images[10] = loadImage("diban60");
					images[11] = loadImage("juezhan-02");
					images[12] = loadImage("juezhan-03");
					images[13] = loadImage("juezhan-04");
					images[14] = loadImage("zhang");
				}
				if (splashTimer == -20) {
					SpriteLoader.buildImages();
				}
				if (splashTimer == -24) {
					images[15] = loadImage("dankong");
					images[16] = loadImage("shengli");
					images[17] = loadImage("shibai");
					images[18] = loadImage("daoju");
					images[19] = loadImage("canhai");
					images[20] = loadImage("jiantou");
					images[22] = loadImage("GTS");
				}
			} catch (Exception exception) {
				loaded = false;
				exception.printStackTrace();
			}
			// After frame 31 the logo state takes over, and needRedraw makes loadState load the
			// logo and icon images.
			if (splashTimer < -30) {
				state = -1;
				needRedraw = true;
			}
			break;
		case -1:
			// The counter keeps falling from -31, and the input switch ends this screen on any key
			// or once the counter drops below -45.
			splashTimer -= 1;
			gfx.setColor(0xF0F0F0);
			gfx.setClip(0, 0, 176, 208);
			gfx.fillRect(0, 0, 176, 208);
			drawRegion(images[21], 0, 0, images[21].getWidth(), images[21].getHeight(), (176 - images[21].getWidth()) / 2, (208 - images[21].getHeight()) / 2, 0);
			break;
		// Title screen. The left half of images[4] gives the two arrows at rest and the right half
		// their pressed look. The top quarter is drawn on the left at x 38 - w/2 and the bottom
		// quarter on the right at x 138.
		case 0:
			gfx.setClip(0, 0, 176, 208);
			drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), (176 - images[0].getWidth()) / 2, 0, 0);
			drawRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), (176 - images[2].getWidth()) / 2, 208 - images[2].getHeight(), 0);
			drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), logoSlide, 45, 0);
			if (logoSlide < 55) {
				logoSlide += 6;
			}
			drawRegion(images[4], 0, 0, images[4].getWidth() / 2, images[4].getHeight() / 2, 38 - images[4].getWidth() / 2, 152, 0);
			drawRegion(images[4], 0, images[4].getHeight() / 2, images[4].getWidth() / 2, images[4].getHeight() / 2, 138, 152, 0);
			if (pressTimers[0] != 0) {
				pressTimers[0] -= 1;
				drawRegion(images[4], images[4].getWidth() / 2, 0, images[4].getWidth() / 2, images[4].getHeight() / 2, 38 - images[4].getWidth() / 2, 152, 0);
			}
			if (pressTimers[1] != 0) {
				pressTimers[1] -= 1;
				drawRegion(images[4], images[4].getWidth() / 2, images[4].getHeight() / 2, images[4].getWidth() / 2, images[4].getHeight() / 2, 138, 152, 0);
			}
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(0xFFAD);
			// The full menu appends the on/off label to the sound entry at index 2.
			if (fullMode) {
				if (fullMenuCursor[0] != 2) {
					gfx.drawString(fullMenuLabels[fullMenuCursor[0]], 88, 152, 17);
				} else {
					gfx.drawString((new StringBuffer(String.valueOf(fullMenuLabels[fullMenuCursor[0]]))).append(onOffLabel(soundOn)).toString(), 88, 152, 17);
				}
			} else {
				gfx.drawString(liteMenuLabels[liteMenuCursor[0]], 88, 152, 17);
			}
			drawRegion(images[22], 0, 0, images[22].getWidth(), images[22].getHeight(), (176 - images[22].getWidth()) / 2, 205 - images[22].getHeight(), 0);
			break;
		case 2:
			gfx.setColor(0);
			gfx.setClip(0, 0, 176, 208);
			gfx.fillRect(0, 0, 176, 208);
			drawFrameBorder(images[5], frameRects, 10, 10, 10, 15);
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(253, 229, 189);
			// Help entries are drawn 30 pixels apart from y 40, and the arrow follows helpCursor
			// at the same spacing.
			for (int j = 0; j <= helpCursor[1]; j++) {
				gfx.drawString(helpLabels[j], 88, 40 + 30 * j, 17);
			}
			animFrame = ++animFrame % 10;
			if (animFrame < 7) {
				drawRegion(images[4], 0, images[4].getHeight() / 2, images[4].getWidth() / 2, images[4].getHeight() / 2, 30, 40 + 30 * helpCursor[0], 0);
			} else {
				drawRegion(images[4], images[4].getWidth() / 2, images[4].getHeight() / 2, images[4].getWidth() / 2, images[4].getHeight() / 2, 30, 40 + 30 * helpCursor[0], 0);
			}
			break;
		// Text pages for the help topics (3-6) and the two title text screens (7, 8). The text was
		// loaded and laid out by loadState.
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			gfx.setColor(0);
			gfx.setClip(0, 0, 176, 208);
			gfx.fillRect(0, 0, 176, 208);
			drawFrameBorder(images[5], frameRects, 10, 5, 10, 16);
			gfx.setColor(253, 229, 189);
			gfx.setClip(0, 0, 176, 208);
			drawText(gfx, pageIndex, 19, 12);
			break;
		case 9:
			gfx.setColor(0);
			gfx.setClip(0, 0, 176, 208);
			gfx.fillRect(0, 0, 176, 208);
			drawLevelSelect(images, levelLimit, fullMenuLabels, gfx);
			// drawNumber keeps the five lowest places of 123456 here, showing 23456.
			drawNumber(123456, images[6], digitRects, gfx, 50, 50, 4);
			break;
		// Level select. With currentLevel 7 it shows 06, 07 and 08. The x values -56, -2 and 50
		// move the two digits drawNumber places at x + 88 and x + 77 to 32/21, 86/75 and 138/127.
		case 10:
			drawLevelSelect(images, currentLevel, fullMenuLabels, gfx);
			if (currentLevel - 1 > 0) {
				drawNumber(currentLevel - 1, images[6], digitRects, gfx, -56, 139, 1);
			}
			drawNumber(currentLevel, images[6], digitRects, gfx, -2, 139, 1);
			if (currentLevel + 1 < 19) {
				drawNumber(currentLevel + 1, images[6], digitRects, gfx, 50, 139, 1);
			}
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(253, 229, 189);
			drawText(gfx, pageIndex, 18, 50);
			break;
		// Gameplay frame: sprite update, back buffer, world, HUD, then gold. Gold asks for ten
		// places but drawNumber shows at most eight.
		case 20:
			SpriteLoader.update();
			gfx.setClip(0, 0, 176, 208);
			drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0);
			world.draw(gfx);
			drawHud(images, 4, 4, digitRects, gfx);
			drawNumber(gold, images[6], digitRects, gfx, 0, (208 - images[6].getHeight()) - 5, 9);
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(0);
			gfx.setColor(0x10AEFF);
			break;
		// Level-clear screen. One images[14] is drawn per opened level, three to a row 30 pixels
		// apart at x 5, 58 and 111. With levelLimit 4 the first row gets three and the second one
		// before k reaches the limit.
		case 21:
			gfx.setClip(0, 0, 176, 208);
			drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), 0, 0, 0);
			int k = 0;
			boolean flag = true;
			for (int i = 0; i <= levelLimit / 3; i++) {
				if (flag) {
					for (int j = 0; j < 3; j++) {
						k++;
						drawRegion(images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 5 + 53 * j, 30 * i, 0);
						if (k >= levelLimit) {
							break;
						}
					}
					flag = !flag;
				} else {
					for (int j = 0; j < 3; j++) {
						k++;
						drawRegion(images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 5 + 53 * j, 30 * i, 0);
						if (k >= levelLimit) {
							break;
						}
					}
					flag = !flag;
				}
				if (k >= levelLimit) {
					break;
				}
			}
			break;
		case 22:
			// Draws only on the frame after loadState sets showResult. Later frames in this state
			// draw nothing over it.
			if (showResult) {
				showResult = false;
				drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), 0, 0, 0);
				for (int i = 0; i < 4; i++) {
					// Math.abs of a remainder puts each mark at x 44..131 and y 52..155.
					drawRegion(images[15], 0, 0, images[15].getWidth(), images[15].getHeight(), 44 + Math.abs(random.nextInt() % 88), 52 + Math.abs(random.nextInt() % 104), 0);
				}
				drawRegion(images[17], 0, 0, images[17].getWidth(), images[17].getHeight(), (176 - images[17].getWidth()) / 2, (208 - images[17].getHeight()) / 2, 0);
			}
			break;
		// Options overlay drawn over a frozen play view. Rows are 20 pixels apart from y 50, and
		// the arrow tracks optionsCursor.
		case 23:
			gfx.setClip(0, 0, 176, 208);
			drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0);
			world.draw(gfx);
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(0xC62C10);
			drawFrame(gfx, 20, 40, 136, 90);
			gfx.setClip(0, 0, 176, 208);
			gfx.setColor(253, 229, 189);
			if (fullMode) {
				for (int j = 0; j <= optionsCursor[1]; j++) {
					if (j == 2) {
						gfx.drawString((new StringBuffer(String.valueOf(optionsLabels[j]))).append(onOffLabel(soundOn)).toString(), 88, 50 + j * 20, 17);
					} else {
						gfx.drawString(optionsLabels[j], 88, 50 + j * 20, 17);
					}
				}
			} else {
				for (int j = 0; j <= optionsCursor[1]; j++) {
					// Lite mode shows rows 0, 1 and 2 as labels 0, 1 and 3, skipping the sound
					// toggle.
					int i = j;
					if (j > 1) {
						i = j + 1;
					}
					gfx.drawString(optionsLabels[i], 88, 50 + j * 20, 17);
				}
			}
			drawRegion(images[4], 0, images[4].getHeight() / 2, images[4].getWidth() / 2, images[4].getHeight() / 2, 30, 47 + 20 * optionsCursor[0], 0);
			// After a successful save the message covers the menu for 10 frames, then play
			// resumes.
			if (messageTimer != 0) {
				messageTimer -= 1;
				drawFrame(gfx, 20, 40, 136, 90);
				gfx.setColor(253, 229, 189);
				gfx.drawString(savedMessage, 88, 80, 17);
				if (messageTimer == 0) {
					state = 20;
				}
			}
			break;
		case 24:
			world.drawMap(gfx);
			break;
		case 25:
			gfx.setClip(0, 0, 176, 208);
			drawRegion(images[9], 0, 0, 176, 208, 0, 0, 0);
			drawRegion(images[16], 0, 0, images[16].getWidth(), images[16].getHeight(), (176 - images[16].getWidth()) / 2, (208 - images[16].getHeight()) / 2, 0);
			break;
		case 100:
			// The text appears only once the box has reached full width, from the fourth growth
			// frame.
			drawMessageBox(gfx);
			if (boxWidth >= 150) {
				gfx.setColor(253, 229, 189);
				gfx.setClip(0, 0, 176, 208);
				drawText(gfx, pageIndex, 17, 58);
			}
			break;
		case 200:
			gfx.setClip(0, 0, 176, 208);
			drawRegion(images[21], 0, 0, 176, 208, 0, 0, 0);
		}
		// Second switch: reacts to pressedKeys and changes state. It runs after drawing, so a new
		// state shows from the next frame.
		switch (state) {
		case -1:
			// Leaves the logo on any key, or after 15 more frames without one.
			if (pressedKeys != 0 || splashTimer < -45) {
				state = 0;
				needRedraw = true;
			}
			break;
		case 0:
			// the last eight direction keys form the level-unlock code
			if (pressedKeys == 0x2000) {
				cheatCode = 0;
			}
			if (pressedKeys == 256) {
				cheatCode = cheatCode << 4 | 2;
				if (cheatCode == 571556675) {
					cheatUnlocked = true;
				}
			}
			if (pressedKeys == 4) {
				cheatCode = cheatCode << 4 | 1;
				if (cheatCode == 571556675) {
					cheatUnlocked = true;
				}
			}
			if (pressedKeys == 16) {
				cheatCode = cheatCode << 4 | 3;
				if (cheatCode == 571556675) {
					cheatUnlocked = true;
				}
			}
			if (pressedKeys == 64) {
				cheatCode = cheatCode << 4 | 4;
				if (cheatCode == 571556675) {
					cheatUnlocked = true;
				}
			}
			// The title menu moves on left and right, not on up and down. In full mode the
			// matching arrow also flashes for 6 frames.
			if (pressedKeys == 16) {
				if (fullMode) {
					cursorUp(fullMenuCursor);
					pressTimers[0] = 6;
				} else {
					cursorUp(liteMenuCursor);
				}
			}
			if (pressedKeys == 64) {
				if (fullMode) {
					cursorDown(fullMenuCursor);
					pressTimers[1] = 6;
				} else {
					cursorDown(liteMenuCursor);
				}
			}
			// Fire (5 or centre) or the left soft key picks the highlighted entry.
			if (pressedKeys == 0x20 || pressedKeys == 0x1000) {
				if (fullMode) {
					switch (fullMenuCursor[0]) {
					// New game: level 1, no upgrades, no gold, 4 ammo. Entering state 10 with
					// needRedraw makes loadState set currentLevel to levelLimit.
					case 0:
						levelLimit = 1;
						currentLevel = 1;
						needRedraw = true;
						upgradeLevels = new int[14];
						gold = 0;
						GameEngine.ammo = 4;
						state = 10;
						break;
					case 1:
						// The save record gives ammo, level limit, gold, then 14 upgrade values.
						// Whether the load works or not, the game ends up in level select.
						int[] saveData = new int[17];
						if (loadGame(saveData)) {
							GameEngine.ammo = saveData[0];
							levelLimit = saveData[1];
							currentLevel = saveData[1];
							gold = saveData[2];
							if (upgradeLevels == null) {
								upgradeLevels = new int[14];
							}
							System.arraycopy(saveData, 3, upgradeLevels, 0, saveData.length - 3);
						} else {
							levelLimit = 1;
							currentLevel = 1;
							needRedraw = true;
							upgradeLevels = new int[14];
							gold = 0;
							GameEngine.ammo = 4;
							state = 10;
						}
						needRedraw = true;
						state = 10;
						needRedraw = true;
						break;
					case 2:
						// Turning sound on builds a fresh looping MIDI player. Turning it off
						// stops and releases the current one.
						soundOn = !soundOn;
						if (soundOn) {
							try {
								musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
								musicPlayer.realize();
								musicPlayer.prefetch();
								musicPlayer.setLoopCount(-1);
								volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
								volumeControl.setLevel(254);
								musicPlayer.start();
							} catch (Exception exception) {
							}
						} else {
							try {
								musicPlayer.stop();
								musicPlayer.close();
								musicPlayer = null;
							} catch (MediaException mediaexception) {
								mediaexception.printStackTrace();
							}
						}
						break;
					case 3:
						// Set before the score screen takes the display, so that hideNotify leaves
						// the state as it is.
						suspended = true;
						(new LevelScreen(Display.getDisplay(GTSMIDlet.instance), this)).show(scoreScreenMode);
						break;
					case 4:
						state = 2;
						break;
					case 5:
						state = 7;
						needRedraw = true;
						break;
					case 6:
						state = 8;
						needRedraw = true;
						break;
					case 7:
						// Ends the run loop, and with painting set no further frame draws.
						running = false;
						painting = true;
						break;
					}
					// Leaves the key handling after the full menu, so the lite menu switch below
					// runs only when fullMode is false.
					break;
				}
				// Same actions as the full menu without the sound toggle, so indexes 2 to 6 here
				// match 3 to 7 there.
				switch (liteMenuCursor[0]) {
				case 0:
					levelLimit = 1;
					currentLevel = 1;
					needRedraw = true;
					upgradeLevels = new int[14];
					gold = 0;
					GameEngine.ammo = 4;
					state = 10;
					break;
				case 1:
					int[] saveData = new int[17];
					if (loadGame(saveData)) {
						GameEngine.ammo = saveData[0];
						levelLimit = saveData[1];
						currentLevel = saveData[1];
						gold = saveData[2];
						if (upgradeLevels == null) {
							upgradeLevels = new int[14];
						}
						System.arraycopy(saveData, 3, upgradeLevels, 0, saveData.length - 3);
					} else {
						levelLimit = 1;
						currentLevel = 1;
						needRedraw = true;
						upgradeLevels = new int[14];
						gold = 0;
						GameEngine.ammo = 4;
						state = 10;
					}
					needRedraw = true;
					state = 10;
					needRedraw = true;
					break;
				case 2:
					suspended = true;
					(new LevelScreen(Display.getDisplay(GTSMIDlet.instance), this)).show(scoreScreenMode);
					break;
				case 3:
					state = 2;
					break;
				case 4:
					state = 7;
					needRedraw = true;
					break;
				case 5:
					state = 8;
					needRedraw = true;
					break;
				case 6:
					running = false;
					painting = true;
					break;
				}
			}
			break;
		case 2:
			// Unlike the title, the help menu moves on up (4) and down (256).
			if (pressedKeys == 4) {
				cursorUp(helpCursor);
			}
			if (pressedKeys == 256) {
				cursorDown(helpCursor);
			}
			if (pressedKeys == 0x2000) {
				state = 0;
			}
			if (pressedKeys == 0x20 || pressedKeys == 0x1000) {
				// Entries 0-3 open states 3-6. loadState gives each its own text tag: 6, 8, 7 and
				// 1.
				switch (helpCursor[0]) {
				case 0:
					state = 3;
					needRedraw = true;
					break;
				case 1:
					state = 4;
					needRedraw = true;
					break;
				case 2:
					state = 5;
					needRedraw = true;
					break;
				case 3:
					state = 6;
					needRedraw = true;
					break;
				case 4:
					state = 0;
					break;
				}
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// Down pages forward and, on the last page, returns to help. Up stops at page 1.
			if (pressedKeys == 256) {
				if (pageIndex < pageCount) {
					pageIndex += 1;
				} else {
					state = 2;
					needRedraw = true;
				}
			}
			if (pressedKeys == 4 && pageIndex > 1) {
				pageIndex -= 1;
			}
			if (pressedKeys == 0x2000) {
				state = 2;
				pageIndex = 1;
				needRedraw = true;
			}
			break;
		case 7:
		case 8:
			if (pressedKeys == 4 && pageIndex > 1) {
				pageIndex -= 1;
			}
			if (pressedKeys == 256) {
				if (pageIndex < pageCount) {
					pageIndex += 1;
				} else {
					state = 0;
				}
			}
			if (pressedKeys == 0x2000) {
				state = 0;
				pageIndex = 1;
			}
			break;
		case 9:
			if (pressedKeys == 0x2000) {
				state = 0;
				pageIndex = 1;
			}
			break;
		case 10:
			// Changing level reloads that level's text. The tag is entry 5, 'D', plus level + 100,
			// so level 3 reads between two </D103> tags.
			if (pressedKeys == 16 && currentLevel > 1) {
				currentLevel -= 1;
				resetText();
				loadText("/word.txt", 5, String.valueOf(currentLevel + 100));
				layoutText(font, 1, 140, 50);
				pageIndex = 1;
			}
			if (pressedKeys == 64) {
				// Right may go up to levelLimit, or up to 18 once the unlock code was entered.
				int i = levelLimit;
				if (cheatUnlocked) {
					i = 18;
				}
				if (currentLevel < i) {
					currentLevel += 1;
					resetText();
					loadText("/word.txt", 5, String.valueOf(currentLevel + 100));
					layoutText(font, 1, 140, 50);
					pageIndex = 1;
				}
			}
			if (pressedKeys == 256 && pageIndex < pageCount) {
				pageIndex += 1;
			}
			if (pressedKeys == 4 && pageIndex > 1) {
				pageIndex -= 1;
			}
			// Fire starts play. The title music is released first, and needRedraw makes loadState
			// build the GameEngine for currentLevel.
			if (pressedKeys == 0x20) {
				try {
					musicPlayer.stop();
					musicPlayer.close();
					musicPlayer = null;
				} catch (Exception exception) {
				}
				state = 20;
				needRedraw = true;
			}
			break;
		case 20:
			if (cheatUnlocked) {
				world.player.health = 5;
			}
			// The world updates only while GameEngine.ready is set. loadState clears it before
			// creating a new engine.
			if (GameEngine.ready) {
				world.update();
			}
			if (GameEngine.ready) {
				if (world.achievements != null && world.achievements.size() > 0) {
					// Only the first triggered achievement not yet unlocked is handled in a frame.
					// It opens the message box and applies its reward at once.
					for (int i = 0; i < world.achievements.size(); i++) {
						if (((Achievement) world.achievements.elementAt(i)).triggered && !Achievement.unlocked[((Achievement) world.achievements.elementAt(i)).id]) {
							Achievement.unlocked[((Achievement) world.achievements.elementAt(i)).id] = true;
							achievementIndex = ((Achievement) world.achievements.elementAt(i)).id;
							state = 100;
							applyReward(this, achievementIndex);
							needRedraw = true;
							break;
						}
					}
				}
				// Fire checks achievements at the player's current cell.
				if (pressedKeys == 0x20 && GameEngine.ready) {
					checkAchievements();
				}
				if (GameEngine.ready) {
					world.handleKeys(pressedKeys, prevKeys);
				}
				if (world.player.health <= 0) {
					state = 22;
					needRedraw = true;
				}
				// On level 18 the game is won once no enemy of type 8 with health above 0 remains.
				// An empty or null enemy list also counts as won.
				if (GameEngine.ready && GameEngine.level == 18) {
					boolean flag = true;
					if (world.enemies != null && world.enemies.size() > 0) {
						for (int i = 0; i < world.enemies.size(); i++) {
							if (((Enemy) world.enemies.elementAt(i)).type == 8 && ((Enemy) world.enemies.elementAt(i)).health > 0) {
								flag = false;
							}
						}
					}
					if (flag) {
						state = 25;
						needRedraw = true;
					}
				}
				if (GameEngine.ready && GameEngine.level != 18) {
					// world.exits holds two (column, row) pairs. The player's point, raised by
					// half the player's height, is turned into map coordinates, and matching
					// either pair clears the level.
					for (int j = 0; j < 2; j++) {
						int k = world.exits[j * 2];
						if (k == MapUtil.toColumn(MapUtil.offsetX, MapUtil.offsetY, world.player.x + MapUtil.offsetX, (world.player.y + MapUtil.offsetY) - world.player.height / 2)) {
							k = world.exits[j * 2 + 1];
							if (k == MapUtil.toRow(MapUtil.offsetX, MapUtil.offsetY, world.player.x + MapUtil.offsetX, (world.player.y + MapUtil.offsetY) - world.player.height / 2)) {
								state = 21;
								lockInput(9L);
							}
						}
					}
				}
				// Key 3 makes the ammo number blink for about ten frames.
				if (pressedKeys == 8) {
					flashTimer += 10;
				}
				// The left soft key or # opens the options overlay with its cursor on the first
				// entry.
				if (pressedKeys == 0x1000 || pressedKeys == 2048) {
					state = 23;
					optionsCursor[0] = 0;
				}
				// Key 0 shows the map. The input lock stops the same press from closing it right
				// away.
				if (pressedKeys == 1) {
					state = 24;
					lockInput(9L);
				}
				// Key 9 is read from prevKeys, so it acts on every frame it is held. It spends 20
				// gold per frame while at least 20 is left and health is below 18, and each 300
				// spent adds one health point, which is one point per 15 frames.
				if (prevKeys == 512 && gold >= 20 && world != null && world.player != null && world.player.health < 18) {
					gold -= 20;
					bonusTimer += 20;
					if (bonusTimer >= 300) {
						bonusTimer = 0;
						world.player.health += 1;
					}
				}
			}
			break;
		case 21:
			// Waits for any key, then opens the next level and grants ammo.
			if (pressedKeys == 0) {
				break;
			}
			state = 10;
			needRedraw = true;
			// The level after the one cleared opens; replaying an earlier level keeps the limit.
			levelLimit = Math.max(levelLimit, currentLevel + 1);
			// The bonus uses the already raised limit. Clearing level 7 with limit 7 makes it 8,
			// giving 8 / 5 × 2 + 4 = 6 ammo, capped at 99.
			GameEngine.ammo += levelLimit / 5 * 2 + 4;
			if (GameEngine.ammo > 99) {
				GameEngine.ammo = 99;
			}
			playSound(4);
			break;
		case 22:
			// Any key after a loss returns to the title and submits gold as the score.
			if (pressedKeys == 0) {
				break;
			}
			state = 0;
			suspended = true;
			(new LevelScreen(Display.getDisplay(GTSMIDlet.instance), this)).submitScore(scoreScreenMode, gold);
			needRedraw = true;
			break;
		case 23:
			if (pressedKeys == 4) {
				cursorUp(optionsCursor);
			}
			if (pressedKeys == 256) {
				cursorDown(optionsCursor);
			}
			if (pressedKeys == 0x2000) {
				state = 20;
			}
			// Options actions. Save shows the message only when saveGame returns true. In lite
			// mode entry 2 returns to the title.
			if (pressedKeys == 0x20 || pressedKeys == 0x1000) {
				if (fullMode) {
					switch (optionsCursor[0]) {
					case 0:
						state = 20;
						break;
					case 1:
						if (saveGame(GameEngine.ammo, levelLimit, gold, upgradeLevels)) {
							messageTimer = 10;
						}
						break;
					case 2:
						soundOn = !soundOn;
						break;
					case 3:
						state = 0;
						needRedraw = true;
						break;
					}
				} else {
					switch (optionsCursor[0]) {
					case 0:
						state = 20;
						break;
					case 1:
						if (saveGame(GameEngine.ammo, levelLimit, gold, upgradeLevels)) {
							messageTimer = 10;
						}
						break;
					case 2:
						state = 0;
						needRedraw = true;
						break;
					}
				}
			}
			break;
		case 24:
			if (pressedKeys != 0) {
				state = 20;
			}
			break;

		case 25:
			if (pressedKeys != 0) {
				suspended = true;
				(new LevelScreen(Display.getDisplay(GTSMIDlet.instance), this)).submitScore(scoreScreenMode, gold);
				state = 0;
				needRedraw = true;
			}
			break;

		case 100:
			// Fire does nothing until the box is fully grown. Each press pages forward and, after
			// the last page, returns to play. Every press also clears the triggered flag of all
			// achievements.
			if (pressedKeys == 0x20 && boxWidth >= 150) {
				if (pageIndex < pageCount) {
					pageIndex += 1;
				} else {
					state = 20;
				}
				if (world.achievements != null && world.achievements.size() > 0) {
					for (int i = 0; i < world.achievements.size(); i++) {
						((Achievement) world.achievements.elementAt(i)).triggered = false;
					}
				}
			}
			break;

		case 200:
			if (pressedKeys != 0) {
				state = 0;
				needRedraw = true;
			}
			break;
		}
		// states offset by 300 are paused after the canvas was hidden
		if (state >= 300) {
			screenGraphics.setColor(0xFFFF00);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.drawString("\u63095\u952e\u8fd4\u56de\u6e38\u620f", 88, 104, 17);
			if (pressedKeys == 0x20) {
				state -= 300;
				needRedraw = true;
				try {
					if (musicPlayer != null) {
						musicPlayer.stop();
						musicPlayer.close();
						musicPlayer = null;
					}
				} catch (Exception exception) {
				}
				// Music is rebuilt on resume only for states 1 to 20. The title creates its own
				// player in loadState, since needRedraw is set, and the victory state plays its
				// own tune the same way.
				if (state <= 20 && state != 0) {
					try {
						musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
						musicPlayer.realize();
						musicPlayer.prefetch();
						musicPlayer.setLoopCount(-1);
						volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
						volumeControl.setLevel(254);
						if (soundOn) {
							musicPlayer.start();
						}
					} catch (Exception exception) {
					}
				}
			}
		}
		gfx.setClip(0, 0, 176, 208);
		gfx.setColor(0xFF, 0, 0);
		// A key released before any frame saw it is dropped here, after this single frame has
		// handled it.
		if (releasedKeys != 0) {
			keyState = 0;
		}
		releasedKeys = 0;
		screenGraphics = null;
		painting = false;
	}

	public final void run() {
		// initPlatform runs on this thread and clears painting, so frames begin only after the
		// platform checks are done.
		Thread.yield();
		initPlatform();
		while (running) {
			long frameStart = System.currentTimeMillis();
			if (keyLockUntil > 0L) {
				keyLockUntil -= 1L;
			}
			// repaint plus serviceRepaints blocks until paint has finished, so each loop pass is
			// exactly one frame.
			refresh();
			// Busy-waits so that a frame lasts at least 80 ms, about 12 frames per second.
			while (System.currentTimeMillis() - frameStart < 80L) {
				Thread.yield();
			}
			frameTime = System.currentTimeMillis() - frameStart;
			// During play the measured frame time drives the world's clocks. countdown is
			// therefore in milliseconds, and the player's modeTime advances only while mode is 1.
			if (state == 20 && world != null && world.player != null) {
				world.elapsed = frameTime + world.elapsed;
				if (world.player.mode == 1) {
					world.player.modeTime += frameTime;
				}
				world.playTime += frameTime;
				if (world.countdown > 0) {
					world.countdown -= frameTime;
				}
			}
		}
		// Reached only after an exit menu entry has cleared running.
		GTSMIDlet.instance.destroyApp(true);
	}

	private boolean isPlatformAllowed(String platform) {
		// Compares characters 5 to 8 of the platform property with one fixed model string. Any
		// other value gives full mode. A property shorter than nine characters makes substring
		// throw.
		return !platform.substring(5, 9).equals("6681");
	}

	/**
	 * Draws a black panel inset by 3 pixels, with an outer and an inner border in the same colour.
	 */
	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(0x0DC6F3);
		g.drawRect(x, y, width, height);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	/**
	 * Resets to the splash state, sets text line spacing from the font, and picks full or lite
	 * mode. Lite mode hides one options row and turns sound off.
	 */
	public final void initPlatform() {
		painting = false;
		state = -2;
		needRedraw = true;
		setLineSpacing(font.getHeight());
		platformName = System.getProperty("microedition.platform");
		fullMode = isPlatformAllowed(platformName);
		if (!fullMode) {
			optionsCursor[1] = 2;
			soundOn = false;
		}
	}

	/**
	 * Sets the starting animation state of each sprite loaded during the splash. Called from
	 * loadState on entering the title, so the splash must have loaded the sprites first.
	 */
	private void initSprites() {
		bossSprite.setState(4, Sprite.defaultMode, -1);
		nineteenSprite.setState(4, Sprite.defaultMode, -1);
		jeepSprite.setState(4, Sprite.defaultMode, -1);
		tank1Sprite.setState(4, Sprite.defaultMode, -1);
		tank2Sprite.setState(4, Sprite.defaultMode, -1);
		blast1Sprite.setState(0, Sprite.defaultMode, -1);
		blast3Sprite.setState(0, Sprite.defaultMode, -1);
		sight1Sprite.setState(0, Sprite.defaultMode, -1);
		sight2Sprite.setState(0, Sprite.defaultMode, -1);
		trackSprite.setState(0, Sprite.defaultMode, -1);
		flashSprite.setState(0, Sprite.defaultMode, -1);
		bombSprite.setState(0, Sprite.defaultMode, -1);
		cannonSprite.setState(4, Sprite.defaultMode, -1);
		shieldSprite.setState(0, Sprite.defaultMode, -1);
		laserSprite.setState(0, Sprite.defaultMode, -1);
		trackSpriteC = trackSprite;
		trackSpriteB = trackSprite;
		trackSpriteA = trackSprite;
	}

	/**
	 * Wraps past the last index back to 0: {7, 7} becomes {0, 7}.
	 */
	public final void cursorDown(int[] cursor) {
		if (++cursor[0] > cursor[1]) {
			cursor[0] = 0;
		}
	}

	/**
	 * Wraps below 0 to the last index: {0, 7} becomes {7, 7}.
	 */
	public final void cursorUp(int[] cursor) {
		if (--cursor[0] < 0) {
			cursor[0] = cursor[1];
		}
	}

	/**
	 * The progress marker on the bar at y 180 sits at bar width × currentLevel / 19 - 10. It reads
	 * the currentLevel field, while the level argument only picks the name.
	 */
	public final void drawLevelSelect(Image[] images, int level, String[] labels, Graphics graphics) {
		drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), 0, 0, 0);
		drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), (176 - images[10].getWidth()) / 2, 20, 0);
		graphics.setColor(253, 229, 189);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString(levelNames[level], 88, 22, 17);
		drawFrameBorder(images[5], frameRects, 10, 40, 10, 5);
		drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), (176 - images[7].getWidth()) / 2, (208 - images[7].getHeight()) / 2 + 10, 0);
		// The strip image is repeated every 16 pixels, one more time than the screen width divides
		// into, so the right end is covered.
		for (int i = 0; i <= 176 / images[12].getWidth(); i++) {
			drawRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), i * 16, 140, 0);
		}
		for (int i = 0; i < 3; i++) {
			drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), i * 53 + 15, 130, 0);
		}
		drawRegion(images[13], 0, 0, images[13].getWidth(), images[13].getHeight(), (176 - images[13].getWidth()) / 2, 180, 0);
		drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), (images[13].getWidth() * currentLevel) / 19 - 10, 180, 0);
	}

	/**
	 * Health bar is 5 pixels per point from x 67, so 18 health gives 90 pixels. Nothing is drawn
	 * at 0 or below.
	 */
	public final void drawHud(Image[] images, int i, int j, int[][] rects, Graphics graphics) {
		drawRegion(images[3], 0, 0, images[3].getWidth(), images[3].getHeight(), 0, 0, 0);
		drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), 9, 7, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0xFF00);
		if (world.player.health > 0) {
			graphics.fillRect(67, 6, world.player.health * 5, 6);
		}
		drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), 126, (208 - images[8].getHeight()) - 2, 0);
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (flashTimer % 3 != 1) {
			drawNumber(GameEngine.ammo, images[6], digitRects, graphics, 75, (208 - images[6].getHeight()) - 5, 1);
		}
	}

	/**
	 * The top and bottom edges use cols - 1 horizontal pieces, and the bottom is placed rows
	 * vertical-piece heights below startY. The right edge sits half a horizontal piece in from
	 * cols pieces. Corners are drawn last so they cover the edge ends.
	 */
	private void drawFrameBorder(Image img, int[][] rects, int startX, int startY, int cols, int rows) {
		for (int i = 0; i < cols - 1; i++) {
			drawRegion(img, rects[4][0], rects[4][1], rects[4][2], rects[4][3], startX + i * rects[4][2], startY, 0);
			drawRegion(img, rects[4][0], rects[4][1], rects[4][2], rects[4][3], startX + i * rects[4][2], startY + rects[5][3] * rows, 0);
		}
		for (int i = 0; i < rows; i++) {
			drawRegion(img, rects[5][0], rects[5][1], rects[5][2], rects[5][3], startX, startY + i * rects[5][3], 0);
			drawRegion(img, rects[5][0], rects[5][1], rects[5][2], rects[5][3], startX + rects[4][2] * cols - rects[4][2] / 2, startY + i * rects[5][3], 0);
		}
		drawRegion(img, rects[0][0], rects[0][1], rects[0][2], rects[0][3], startX, startY, 0);
		drawRegion(img, rects[1][0], rects[1][1], rects[1][2], rects[1][3], startX + rects[4][2] * cols - rects[1][2] - 1, startY, 0);
		drawRegion(img, rects[2][0], rects[2][1], rects[2][2], rects[2][3], startX, startY + rects[5][3] * rows - rects[4][3] / 2 - 2, 0);
		drawRegion(img, rects[3][0], rects[3][1], rects[3][2], rects[3][3], startX + rects[4][2] * cols - rects[1][2] - 2, startY + rects[5][3] * rows - rects[4][3] / 2 - 2, 0);
	}

	public GameScreen() {

		byte[] data = new byte[148];
		data[0] = 2;
		data[1] = 74;
		data[2] = 58;
		data[3] = 64;
		data[4] = 4;
		data[6] = -67;
		data[7] = 32;
		data[8] = -126;
		data[9] = -79;
		data[10] = 43;
		data[11] = 18;
		data[12] = -79;
		data[13] = 42;
		data[14] = -126;
		data[15] = -79;
		data[16] = 43;
		data[17] = 18;
		data[18] = -79;
		data[19] = 43;
		data[20] = 18;
		data[21] = -79;
		data[22] = 43;
		data[23] = 18;
		data[24] = -88;
		data[25] = 43;
		data[26] = 18;
		data[27] = -79;
		data[28] = 43;
		data[29] = 18;
		data[30] = 49;
		data[31] = 35;
		data[32] = 18;
		data[33] = 49;
		data[34] = 34;
		data[35] = -126;
		data[36] = 49;
		data[37] = 35;
		data[38] = 18;
		data[39] = 49;
		data[40] = 39;
		data[41] = 18;
		data[42] = 113;
		data[43] = 53;
		data[44] = 19;
		data[45] = 81;
		data[46] = 49;
		data[47] = 19;
		data[48] = 17;
		data[49] = 47;
		data[50] = 18;
		data[51] = -15;
		data[52] = 43;
		data[53] = 18;
		data[54] = -79;
		data[55] = 43;
		data[56] = 18;
		data[57] = -88;
		data[58] = 43;
		data[59] = 18;
		data[60] = -79;
		data[61] = 43;
		data[62] = 18;
		data[63] = -79;
		data[64] = 43;
		data[65] = 18;
		data[66] = -79;
		data[67] = 42;
		data[68] = -126;
		data[69] = -79;
		data[70] = 43;
		data[71] = 18;
		data[72] = -79;
		data[73] = 35;
		data[74] = 18;
		data[75] = 49;
		data[76] = 35;
		data[77] = 18;
		data[78] = 40;
		data[79] = 35;
		data[80] = 18;
		data[81] = 49;
		data[82] = 35;
		data[83] = 18;
		data[84] = 113;
		data[85] = 39;
		data[86] = 19;
		data[87] = 81;
		data[88] = 53;
		data[89] = 19;
		data[90] = 17;
		data[91] = 49;
		data[92] = 18;
		data[93] = -15;
		data[94] = 47;
		data[95] = 18;
		data[96] = -79;
		data[97] = 43;
		data[98] = 18;
		data[99] = -79;
		data[100] = 42;
		data[101] = -126;
		data[102] = -79;
		data[103] = 43;
		data[104] = 18;
		data[105] = -79;
		data[106] = 43;
		data[107] = 18;
		data[108] = -79;
		data[109] = 43;
		data[110] = 18;
		data[111] = -88;
		data[112] = 43;
		data[113] = 18;
		data[114] = -79;
		data[115] = 43;
		data[116] = 18;
		data[117] = 49;
		data[118] = 35;
		data[119] = 18;
		data[120] = 49;
		data[121] = 34;
		data[122] = -126;
		data[123] = 49;
		data[124] = 35;
		data[125] = 18;
		data[126] = 49;
		data[127] = 39;
		data[128] = 18;
		data[129] = 113;
		data[130] = 53;
		data[131] = 19;
		data[132] = 81;
		data[133] = 49;
		data[134] = 19;
		data[135] = 17;
		data[136] = 47;
		data[137] = 18;
		data[138] = -15;
		data[139] = 42;
		data[140] = -62;
		data[141] = 16;
		data[142] = 43;
		data[143] = 82;
		data[144] = 12;
		data[145] = 42;
		data[146] = 16;
		// The first table becomes the data for sound id 4 in playSound. The second table, below,
		// is used for id 3.
		sfxDataA = data;

		byte[] data2 = new byte[30];
		data2[0] = 2;
		data2[1] = 74;
		data2[2] = 58;
		data2[3] = 64;
		data2[4] = 4;
		data2[6] = 33;
		data2[7] = 36;
		data2[8] = 68;
		data2[9] = -124;
		data2[10] = 72;
		data2[11] = 84;
		data2[12] = -92;
		data2[13] = -48;
		data2[14] = 85;
		data2[15] = -124;
		data2[16] = 24;
		data2[17] = -125;
		data2[18] = 12;
		data2[19] = 32;
		data2[20] = -60;
		data2[21] = -111;
		data2[22] = 97;
		data2[23] = 6;
		data2[24] = 19;
		data2[25] = 97;
		data2[26] = 6;
		data2[27] = 17;
		data2[28] = 40;
		sfxDataB = data2;

		currentSfx = -1;
		boxWidth = 0;
		boxHeight = 0;
		boxDone = false;
		cheatCode = 0;
		cheatUnlocked = false;
		savedMessage = "\u4fdd\u5b58\u6210\u529f";

		// Makes the canvas current before starting the game thread that paints it.
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		new Thread(this).start();
		random = new Random();
	}

	/**
	 * Makes the canvas current again only if markPaused was called since the last resume. Then it
	 * asks for a frame.
	 */
	public final void resume() {
		if (resumePending) {
			resumePending = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void hideDisplay() {
		if (GTSMIDlet.instance != null) {
			Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
		}
	}

	public final void markPaused() {
		resumePending = true;
	}

	/**
	 * Clears all key state so that no key stays held across the hide, and releases any music
	 * player. Without a player the call fails inside the try and is ignored.
	 */
	public final void hideNotify() {
		prevKeys = 0;
		keyState = 0;
		pressedKeys = 0;
		try {
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
		} catch (Exception exception) {
		}
		if (state == 20) {
			state = 23;
			optionsCursor[0] = 0;
		}
		// Menu, help, level-select and victory states are parked at state + 300 and shown with a
		// resume prompt. suspended marks a hide caused by opening the score screen, which must not
		// park the state. Gameplay moves to the options menu instead, and its value of 23 is not
		// offset. The splash and title logo (-2, -1) are not parked: they go on once shown again.
		if ((state >= 0 && state < 20) || state == 25) {
			if (!suspended) {
				state += 300;
				lockInput(5L);
			}
		}
	}

	/**
	 * After the score screen closes, needRedraw makes the current state reload its resources, for
	 * example the title music.
	 */
	public final void showNotify() {
		if (suspended) {
			needRedraw = true;
		}
		suspended = false;
	}

	/**
	 * repaint alone only queues a paint. serviceRepaints waits for it, which keeps frames in step
	 * with run.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps platform and digit key codes to one bit each. Up is 4, down 256, left 16, right 64,
	 * fire 32, and the soft keys 0x1000 and 0x2000. Keys 2, 4, 5, 6 and 8 share the direction and
	 * fire bits. Keys 0, 1, 3, 7, 9, * and # have their own bits. Unknown codes give 0.
	 */
	private int mapKeyCode(int i) {
		int j = 0;
		switch (i) {
		case -1:
		case 1:
		case 50:
			j = 4;
			break;

		case -2:
		case 2:
		case 56:
			j = 256;
			break;

		case -3:
		case 3:
		case 52:
			j = 16;
			break;

		case 48:
			j = 1;
			break;

		case 49:
			j = 2;
			break;

		case 57:
			j = 512;
			break;

		case 51:
			j = 8;
			break;

		case 55:
			j = 128;
			break;

		case 35:
			j = 2048;
			break;

		case -7:
		case 7:
			j = 0x2000;
			break;

		case -6:
		case 6:
			j = 0x1000;
			break;

		case -5:
		case 5:
		case 53:
			j = 32;
			break;

		case -4:
		case 4:
		case 54:
			j = 64;
			break;

		case 42:
			j = 1024;
			break;

		default:
			break;
		}
		return j;
	}

	/**
	 * Ignored while the input lock lasts. Otherwise it replaces any earlier key.
	 */
	public final void keyPressed(int keyCode) {
		if (keyLockUntil > 0L) {
			return;
		}
		keyState = mapKeyCode(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (keyLockUntil > 0L) {
			return;
		}
		keyState = mapKeyCode(keyCode);
	}

	/**
	 * If a frame already saw the key, its bit is cleared now. Otherwise the release is deferred
	 * through releasedKeys, so the press still acts for one frame.
	 */
	public final void keyReleased(int keyCode) {
		int mappedKey = mapKeyCode(keyCode);
		if ((prevKeys & mappedKey) != 0) {
			keyState &= ~mappedKey;
		} else {
			releasedKeys |= mappedKey;
		}
	}

	/**
	 * Blocks key input for the given number of frames and forgets current keys. A key held when
	 * the lock starts therefore does not count as a new press afterwards.
	 */
	public static final void lockInput(long lockDuration) {
		keyLockUntil = lockDuration;
		prevKeys = 0;
		pressedKeys = 0;
		keyState = 0;
	}

	/**
	 * Clips to the destination rectangle and draws with anchor 20, top-left. The clip stays set
	 * afterwards, which is why callers reset it before drawing text or shapes.
	 */
	public static final void drawRegion(Image src, int sx, int sy, int w, int h, int dx, int dy, int trans) {
		screenGraphics.setClip(dx, dy, w, h);
		screenGraphics.drawRegion(src, sx, sy, w, h, trans, dx, dy, 20);
	}

	/**
	 * Loads "/name.png" from the jar. A missing or bad file throws to the caller.
	 */
	public static final Image loadImage(String name) throws Exception {
		return Image.createImage((new StringBuffer("/")).append(name).append(".png").toString());
	}

	/**
	 * Reads "/<id>.sid": a count byte, then for each entry one ignored byte followed by x, y, width
	 * and height as little-endian shorts. On a read failure the result is null or only partly
	 * filled.
	 */
	private int[][] loadRects(int id) {
		// The count is read as a signed byte.
		int count = 0;
		DataInputStream dataInputStream = null;
		int[][] rects = null;
		try {
			dataInputStream = new DataInputStream("a".getClass().getResourceAsStream((new StringBuffer("/")).append(id).append(".sid").toString()));
			rects = new int[count = dataInputStream.readByte()][4];
			for (int k = 0; k < count; k++) {
				dataInputStream.readByte();
				for (int l = 0; l < 4; l++) {
					rects[k][l] = readShort(dataInputStream);
				}

			}

			dataInputStream.close();
		} catch (Exception exception) {
			System.out.println("create rectangle error.");
		}
		return rects;
	}

	/**
	 * Little-endian, unlike DataInputStream.readShort. Bytes 0x34 then 0x12 give 0x1234. EOF on
	 * either byte throws EOFException.
	 */
	public static final short readShort(DataInputStream dataInputStream)
			throws IOException {
		int low = dataInputStream.read();
		int high = dataInputStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		} else {
			return (short) ((high << 8) + low);
		}
	}

	/**
	 * Reads one UTF-16LE character the same way. loadText depends on this for its text.
	 */
	public static final char readChar(DataInputStream dataInputStream)
			throws IOException {
		int low = dataInputStream.read();
		int high = dataInputStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		} else {
			return (char) ((high << 8) + low);
		}
	}

	public final void setLineSpacing(int spacing) {
		setLineSpacingMode(spacing, 0);
	}

	public final void setLineSpacingMode(int spacing, int mode) {
		// Stores the 3-pixel gap added below each line, and the wrap style that layoutText uses.
		lineSpacing = spacing + 3;
		wrapMode = mode;
	}

	/**
	 * Drops the previous text before a new loadText. Setting scrollY to -1 restarts scroll mode
	 * from the bottom.
	 */
	public final void resetText() {
		textLength = 0;
		textChars = null;
		lineStarts = null;
		pageStarts = null;
		scrollY = -1;
	}

	public final void drawText(Graphics g, int page, int startX, int startY) {
		int x = startX;
		int y = startY;
		char[] text = textChars;
		int lineIdx = pageStarts[page - 1];
		int lastLine = page < pageCount ? pageStarts[page] - 1 : lineCount;
		Font font = g.getFont();

		switch (alignMode) {
		case 3:
			do {
				int lineS = lineStarts[lineIdx - 1];
				int lineE = lineEnds[lineIdx - 1];
				int chW = lineE - lineS;
				// Empty lines, such as those left by a line escape, only advance y.
				if (chW != 0) {
					g.drawChars(text, lineS, chW,
							x + (wrapWidth - font.charsWidth(text, lineS, chW))
									/ 2, y, 20);
				}
				y += lineSpacing;
			} while (lineIdx++ < lastLine);
			break;

		case 4:
			// scrolls the whole text upwards inside the wrap box
			int scrollLineIdx = pageStarts[0];
			int lastScrollLine = lineCount;
			int bottomY = startY + wrapHeight;
			int scrollAmount;
			// Scroll advances one pixel per frame. Once the text has moved past the box top
			// (textHeight + wrapHeight), it restarts one line spacing above the bottom.
			if (scrollY >= 0 && scrollY <= textHeight + wrapHeight) {
				scrollY++;
				scrollAmount = scrollY;
			} else {
				scrollAmount = lineSpacing;
			}
			scrollY = scrollAmount;
			int dispY = bottomY - scrollY;
			g.setClip(x, startY, wrapWidth, wrapHeight);
			do {
				int lineS = lineStarts[scrollLineIdx - 1];
				int lineE = lineEnds[scrollLineIdx - 1];
				int chW = lineE - lineS;
				// Only lines whose top falls inside the box, or at most one line spacing above it,
				// are drawn.
				if (chW != 0 && dispY > startY - lineSpacing && dispY < bottomY) {
					g.drawChars(text, lineS, chW, x
							+ (wrapWidth - font.charsWidth(text, lineS, chW))
							/ 2, dispY, 20);
				}
				dispY += lineSpacing;
			} while (scrollLineIdx++ < lastScrollLine);
			break;

		default:
			do {
				int lineS = lineStarts[lineIdx - 1];
				int lineE = lineEnds[lineIdx - 1];
				int chW = lineE - lineS;
				if (chW != 0) {
					g.drawChars(text, lineS, chW, x, y, 20);
				}
				y += lineSpacing;
			} while (lineIdx++ < lastLine);
			break;
		}
	}

	/**
	 * Growth per frame is 15 and 7 times an increasing step: widths 15, 45, 90, 150 and heights 7,
	 * 21, 42, 70. The next frame then fixes the size at 150x70 and stops.
	 */
	public final void drawMessageBox(Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (!boxDone) {
			if (boxWidth < 150) {
				boxStep++;
				boxWidth += 15 * boxStep;
				boxHeight += 7 * boxStep;
			} else {
				boxWidth = 150;
				boxHeight = 70;
				boxDone = true;
				boxStep = 0;
			}
		}
		g.setColor(0, 0, 0);
		g.fillRect(15, 55, boxWidth, boxHeight);
		g.setColor(255, 0, 0);
		g.setColor(0x0DC6F3);
		g.drawRect(11, 51, boxWidth + 7, boxHeight + 7);
		g.setColor(0x0DC6F3);
		g.drawRect(15, 55, boxWidth - 1, boxHeight - 1);
		g.setClip(0, 0, 176, 208);
		g.setColor(15790320);
	}

	// Splits the loaded text into lines and pages; "\n" ends a line, "\p" starts a new page.
	public final void layoutText(Font font, int alignmentMode, int rowWidth,
			int rowsPerPage) {
		// loadText must run first. Without text this throws instead of laying out nothing.
		if (textChars == null) {
			throw new NullPointerException();
		}
		wrapWidth = rowWidth;
		wrapHeight = rowsPerPage;
		char[] chars = textChars;
		alignMode = alignmentMode;
		// Fixed scratch sizes: the layout holds at most 100 lines and 30 pages.
		int[] start_idx = new int[100];
		int[] end_idx = new int[100];
		int[] page_idx = new int[30];
		int[] break_idx = new int[100];
		int line_idx = 0;
		int line_idx_page = 0;
		int pos = 0;
		int line_idx_pages = 0;
		int usedWidth = 0;
		// Starting at rowsPerPage forces the first line to open page 1.
		int pageHeight = rowsPerPage;
		int totalLength = textLength;
		int escaped = 0;
		int isNewPage = 1;
		if (wrapMode == 0) {
			// wrap at any character
			while (pos < totalLength) {
				start_idx[line_idx++] = pos;
				// A page opens when the running height reaches rowsPerPage. With lineSpacing 15
				// and 50 rows, heights go 12, 27, 42, 57, so three lines fit per page.
				if (pageHeight >= rowsPerPage) {
					page_idx[line_idx_page++] = line_idx;
					pageHeight = lineSpacing - 3;
					if (isNewPage != 0) {
						break_idx[line_idx_pages++] = line_idx_page;
						isNewPage = 0;
					}
				}
				// Adds characters until the width reaches rowWidth. A backslash escape ends the
				// line early.
				for (int lineWidth = font.charWidth(chars[pos]); lineWidth < rowWidth && pos < totalLength; lineWidth += font.charWidth(chars[pos < totalLength ? pos
						: totalLength - 1])) {
					if (chars[pos++] == '\\') {
						char nextChar = chars[pos];
						if (nextChar == escapeChars[0]) {
							pos++;
							escaped = 1;
							break;
						}
						if (nextChar == escapeChars[1]) {
							pos++;
							escaped = 1;
							// Setting the height to the page limit makes the next line open a new
							// page, and isNewPage records it in pageBreaks.
							pageHeight = rowsPerPage;
							isNewPage = 1;
							break;
						}
					}
				}
				// After an escape, the end offset leaves out the two escape characters.
				end_idx[line_idx - 1] = escaped != 0 ? pos - 2
						: pos;
				escaped = 0;
				pageHeight += lineSpacing;
			}
		} else {
			// wrap at word boundaries
			int wordStart = 0;
			int wordEnd = 0;
			int cur_len = 0;
			while (pos < totalLength) {
				start_idx[line_idx++] = wordStart;
				if (pageHeight >= rowsPerPage) {
					page_idx[line_idx_page++] = line_idx;
					pageHeight = lineSpacing - 3;
					if (isNewPage != 0) {
						break_idx[line_idx_pages++] = line_idx_page;
						isNewPage = 0;
					}
				}
				while (pos < totalLength) {
					char ch = chars[pos++];
					if (ch == '\\') {
						char nextChar = chars[pos];
						if (nextChar == escapeChars[0]) {
							pos++;
							escaped = 1;
							wordStart = pos;
							wordEnd = pos - 2;
							usedWidth = cur_len;
							cur_len = 0;
							break;
						}
						if (nextChar == escapeChars[1]) {
							pos++;
							pageHeight = rowsPerPage;
							escaped = 1;
							isNewPage = 1;
							wordStart = pos;
							wordEnd = pos - 2;
							usedWidth = cur_len;
							cur_len = 0;
							break;
						}
					} else if (ch == ' ' || pos >= totalLength) {
						// At a space or the text end, a word that would overflow ends the line at
						// the previous word. pos steps back so the same character is read again
						// for the next line.
						if (usedWidth + cur_len > rowWidth) {
							usedWidth = cur_len;
							cur_len = 0;
							pos--;
							break;
						}
						usedWidth += cur_len;
						cur_len = 0;
						wordStart = pos;
						wordEnd = pos - 1;
					}
					cur_len += font.charWidth(chars[pos < totalLength ? pos
							: totalLength - 1]);
				}
				// The last line without a trailing escape runs to the text end.
				if (pos >= totalLength && escaped == 0) {
					wordEnd = totalLength;
				}
				escaped = 0;
				end_idx[line_idx - 1] = wordEnd;
				pageHeight += lineSpacing;
			}
		}
		lineStarts = new int[line_idx];
		System.arraycopy(start_idx, 0, lineStarts, 0, line_idx);
		lineEnds = new int[line_idx];
		System.arraycopy(end_idx, 0, lineEnds, 0, line_idx);
		pageStarts = new int[line_idx_page];
		System.arraycopy(page_idx, 0, pageStarts, 0, line_idx_page);
		pageBreaks = new int[line_idx_pages];
		System.arraycopy(break_idx, 0, pageBreaks, 0, line_idx_pages);
		lineCount = line_idx;
		pageCount = line_idx_page;
		// Total text height plus 10. drawText's scroll mode uses it to know when the text has left
		// the box.
		textHeight = lineSpacing * line_idx + 10;
	}

	// Reads the UTF-16LE text between two closing tags named by the tag table entry (plus suffix).
	public final void loadText(String filePath, int tag, String suffix) {
		try {
			int inText = 0;
			int textEnded = 0;
			DataInputStream input = new DataInputStream("a".getClass()
					.getResourceAsStream(filePath));
			// The tag to find is a closing tag only, such as </D103>. The first match starts the
			// text and the second ends it. End of file also ends it.
			int tagLength = tagTable[tag].length;
			char[] tagChars;
			// Only tag 5 takes the suffix. For other entries the suffix is ignored and may be null.
			if (tag == 5) {
				int baseLength = tagLength;
				tagLength += suffix.length();
				tagChars = new char[tagLength];
				System.arraycopy(tagTable[tag], 0, tagChars, 0, baseLength);
				char[] suffixChars = suffix.toCharArray();
				System.arraycopy(suffixChars, 0, tagChars, baseLength,
						suffixChars.length);
			} else {
				tagChars = new char[tagLength];
				System.arraycopy(tagTable[tag], 0, tagChars, 0, tagLength);
			}
			// Tag names may be up to 10 characters and the text up to 1024.
			char[] nameChars = new char[10];
			char[] textBuffer = new char[1024];
			int nameLength = 0;
			int collected = 0;
			boolean collecting = false;
			// skip the byte order mark
			readChar(input);
			try {
				char ch;
				while (true) {
					// Raw line breaks in the file are skipped, so line and page breaks must come
					// from backslash escapes.
					if ((ch = readChar(input)) != '\n' && ch != '\r') {
						if (ch == '<') {
							if ((ch = readChar(input)) == '/') {
								do {
									nameChars[nameLength++] = readChar(input);
								} while (nameChars[nameLength - 1] != '>');
								// The length excludes the closing '>'. A name of the right length
								// that differs in any character is discarded.
								if (--nameLength == tagLength) {
									for (int i = 0; i < nameLength; i++) {
										if (nameChars[i] != tagChars[i]) {
											nameLength = 0;
											break;
										}
									}

									if (nameLength != 0) {
										if (inText != 0) {
											textEnded = 1;
										} else {
											inText = 1;
										}
									}
								}
								nameLength = 0;
							}
						} else if (inText != 0) {
							collecting = true;
						}
						if (inText != 0 && collecting) {
							if (textEnded != 0) {
								break;
							}
							textBuffer[collected++] = ch;
						}
					}
				}
			} catch (EOFException eofexception) {
			}
			input.close();
			textChars = null;
			textLength = collected;
			textChars = new char[textLength];
			System.arraycopy(textBuffer, 0, textChars, 0, textLength);
			System.gc();
		} catch (IOException ioexception) {
			// Read errors other than end of file surface as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Appended to the sound entries: index 0 for on, index 1 for off.
	 */
	public final String onOffLabel(boolean state) {
		if (state) {
			return onOffLabels[0];
		} else {
			return onOffLabels[1];
		}
	}

	/**
	 * Reads a whole jar resource byte by byte. Any failure, such as a missing resource, returns
	 * null.
	 */
	public final static byte[] readResourceBytes(String s) {
		byte[] result = null;
		try {
			InputStream is = s.getClass().getResourceAsStream(s);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int x;
			while (true) {
				x = is.read();
				if (x < 0) {
					break;
				}
				baos.write(x);
			}
			is.close();
			result = baos.toByteArray();
		} catch (Exception exception) {
		}
		return result;
	}

	public final void playSound(int sfxId) {
		try {
			// No sound at all while sound is off or in lite mode.
			if (!soundOn || !fullMode) {
				return;
			}
			// Asking for the sound already loaded replays it without building a new Sound.
			if (currentSfx == sfxId && sfx != null) {
				sfx.play(1);
				return;
			}
			currentSfx = sfxId;
			if (sfx != null) {
				sfx.stop();
				sfx = null;
			}
			// Ids 2 and 5 load AMR files as format 5. Ids 3 and 4 use the built-in tables as
			// format 1. Any other id leaves sfx null and plays nothing.
			switch (sfxId) {
			default:
				break;

			case 2:
				sfx = new Sound(readResourceBytes("/4.amr"), 5);
				sfx.setGain(150);
				break;

			case 5:
				sfx = new Sound(readResourceBytes("/1.amr"), 5);
				break;

			case 3:
				sfx = new Sound(sfxDataB, 1);
				sfx.setGain(250);
				break;

			case 4:
				sfx = new Sound(sfxDataA, 1);
				sfx.setGain(250);
				break;
			}
			if (sfx != null) {
				if (sfxId == 4) {
					sfx.play(0);
					return;
				}
				sfx.play(1);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Packs 17 little-endian ints into 68 bytes: ammo at 0, level limit at 4, gold at 8, and
	 * upgrade i at 12 + 4i. Gold 1000 is stored as E8 03 00 00.
	 */
	public final boolean saveGame(int ammo, int maxLevel, int gold,
			int[] upgradeLevels) {
		byte[] saveData = new byte[68];
		saveData[0] = (byte) ammo;
		saveData[1] = (byte) (ammo >> 8);
		saveData[2] = (byte) (ammo >> 16);
		saveData[3] = (byte) (ammo >> 24);
		saveData[4] = (byte) maxLevel;
		saveData[5] = (byte) (maxLevel >> 8);
		saveData[6] = (byte) (maxLevel >> 16);
		saveData[7] = (byte) (maxLevel >> 24);
		saveData[8] = (byte) gold;
		saveData[9] = (byte) (gold >> 8);
		saveData[10] = (byte) (gold >> 16);
		saveData[11] = (byte) (gold >> 24);
		for (int upgrade = 0; upgrade < 14; upgrade++) {
			saveData[12 + upgrade * 4] = (byte) upgradeLevels[upgrade];
			saveData[13 + upgrade * 4] = (byte) (upgradeLevels[upgrade] >> 8);
			saveData[14 + upgrade * 4] = (byte) (upgradeLevels[upgrade] >> 16);
			saveData[15 + upgrade * 4] = (byte) (upgradeLevels[upgrade] >> 24);
		}
		try {
			// Creates the store when missing and keeps the game in record 1. An empty store gets a
			// record added first so that setRecord has one to overwrite.
			RecordStore recordStore = RecordStore.openRecordStore("Save", true);
			int numRecords = recordStore.getNumRecords();
			if (numRecords <= 0) {
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			recordStore.setRecord(1, saveData, 0, saveData.length);
			recordStore.closeRecordStore();
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Opens without creating, so a missing store throws and returns false. outData must hold at
	 * least 17 entries.
	 */
	public final boolean loadGame(int[] outData) {
		byte[] saveData = new byte[68];
		try {
			RecordStore recordStore = RecordStore.openRecordStore("Save", false);
			int numRecords = recordStore.getNumRecords();
			if (numRecords <= 0) {
				recordStore.closeRecordStore();
				return false;
			}
			recordStore.getRecord(1, saveData, 0);
			recordStore.closeRecordStore();
			for (int index = 0; index < 17; index++) {
				// Rebuilds each int from four bytes, lowest byte first, the reverse of saveGame.
				outData[index] = ((saveData[3 + index * 4] & 0xFF) << 24
						| (saveData[2 + index * 4] & 0xFF) << 16
						| (saveData[1 + index * 4] & 0xFF) << 8
						| saveData[0 + index * 4] & 0xFF);
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Draws the lastPlace + 1 lowest digits, at most 8, zero-padded and right-aligned, with the
	 * digit at place i at x + (8 - i) * 11. For example, 123 with lastPlace 1 shows "23". Digit
	 * images come from rects[0..9] at a fixed height of 12.
	 */
	private void drawNumber(int number, Image img, int[][] rects, Graphics g, int x, int y, int lastPlace) {
		int rest = number;
		for (int place = 0; place < 8; place++) {
			int digit = rest - rest / 10 * 10;
			if (place <= lastPlace) {
				drawRegion(img, rects[digit][0], rects[digit][1], rects[digit][2], 12, x + (8 - place) * 11, y, 0);
			}
			rest /= 10;
		}
		g.setColor(0xFF0000);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Applies the reward for a newly unlocked achievement. Id 19 adds a tenth of current gold, so
	 * 250 becomes 275. Id 12 adds 12000 ms to the countdown. Ids without a case give nothing.
	 */
	public final void applyReward(GameScreen gs, int achievement_index) {
		switch (achievement_index) {
		case 28:
			GameEngine.ammo += 10;
			break;

		case 32:
		case 17:
		case 7:
		case 42:
			GameEngine.ammo += 4;
			break;

		case 43:
			gs.world.player.power = 12;
			gold += 1000;
			break;

		case 35:
			gs.world.player.power = 12;
			break;

		case 19:
			gold += gold / 10;
			break;

		case 12:
			gs.world.countdown += 12000;
			break;

		case 37:
		case 41:
			gold += 1000;
			break;

		case 26:
			gs.world.player.health = 5;
			break;

		default:
			break;
		}
	}

	/**
	 * Fire-key check: only achievements that report ready and sit at the player's column and row
	 * can be triggered. paint then unlocks and shows them.
	 */
	private void checkAchievements() {
		if (world.achievements == null || world.achievements.size() <= 0) {
			return;
		}
		for (int i = 0; i < world.achievements.size(); i++) {
			if (!((Achievement) world.achievements.elementAt(i)).isReady()) {
				continue;
			}
			if (((Achievement) world.achievements.elementAt(i)).column != world.player.getColumn()) {
				continue;
			}
			if (((Achievement) world.achievements.elementAt(i)).row != world.player
					.getRow()) {
				continue;
			}
			switch (((Achievement) world.achievements.elementAt(i)).id) {
			// Ids 25/24 and 31/30 are paired on ammo. Reaching the higher one also marks the lower
			// one unlocked, so its message never opens afterwards.
			case 25:
				if (GameEngine.ammo >= 15) {
					Achievement.unlocked[24] = true;
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			case 31:
				if (GameEngine.ammo >= 30) {
					Achievement.unlocked[30] = true;
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			case 24:
				if (GameEngine.ammo < 15) {
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			case 30:
				if (GameEngine.ammo < 30) {
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			case 35:
				if (world.flags[0] == 1) {
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			case 20:
				if (killCount > 60) {
					((Achievement) world.achievements.elementAt(i)).triggered = true;
				}
				break;

			// Id 100 is never triggered by this check. Every id without a case triggers as soon as
			// the player stands on it.
			case 100:
				break;

			default:
				((Achievement) world.achievements.elementAt(i)).triggered = true;
				break;
			}
		}

	}

	/**
	 * Loads the resources a state needs when it is entered. paint calls it whenever needRedraw is
	 * set, before drawing.
	 */
	public final void loadState() {
		switch (state) {
		case -2:
			try {
				logoImages[0] = loadImage("logo1");
				logoImages[1] = loadImage("logo2");
				logoImages[2] = loadImage("logo21");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			System.gc();
			break;

		case -1:
			// Retries until the load succeeds, so a missing logo keeps the game in this loop.
			for (loaded = false; !loaded;) {
				try {
					images[21] = loadImage("logo3");
					loaded = true;
				} catch (Exception exception) {
					loaded = false;
				}
			}

			iconImages = new Image[iconNames.length];
			for (loaded = false; !loaded;) {
				try {
					for (int j = 0; j < iconNames.length; j++) {
						iconImages[j] = loadImage(iconNames[j]);
					}

					loaded = true;
				} catch (Exception exception) {
					loaded = false;
				}
			}

			break;

		// Entering the title resets sprite animation and the logo slide. It builds the looping
		// title music, which starts only when sound is on in full mode, and reads the frame and
		// digit rectangles.
		case 0:
			initSprites();
			logoSlide = 0;
			try {
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(-1);
				volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
				volumeControl.setLevel(254);
				if (soundOn && fullMode) {
					musicPlayer.start();
				}
			} catch (Exception exception) {
			}
			frameRects = loadRects(0);
			digitRects = loadRects(1);
			break;

		// States 3 to 8 load their page text from fixed tags. The text is laid out 145 wide with a
		// page height of 178. State 8 centres its lines.
		case 3:
			resetText();
			loadText("/word.txt", 6, null);
			layoutText(font, 1, 145, 178);
			pageIndex = 1;
			break;

		case 4:
			resetText();
			loadText("/word.txt", 8, null);
			layoutText(font, 1, 145, 178);
			pageIndex = 1;
			break;

		case 5:
			resetText();
			loadText("/word.txt", 7, null);
			layoutText(font, 1, 145, 178);
			pageIndex = 1;
			break;

		case 6:
			resetText();
			loadText("/word.txt", 1, null);
			layoutText(font, 1, 145, 178);
			pageIndex = 1;
			break;

		case 7:
			resetText();
			loadText("/word.txt", 4, null);
			layoutText(font, 1, 145, 178);
			pageIndex = 1;
			break;

		case 8:
			resetText();
			loadText("/word.txt", 2, null);
			layoutText(font, 3, 145, 178);
			pageIndex = 1;
			break;

		// Level-select text for levelLimit, laid out 140 wide with a page height of 50.
		// currentLevel restarts at the highest opened level.
		case 10:
			resetText();
			loadText("/word.txt", 5, String.valueOf(levelLimit + 100));
			layoutText(font, 1, 140, 50);
			pageIndex = 1;
			currentLevel = levelLimit;
			break;

		case 20:
			// Restores the sprite list to its defaults before the new engine is built.
			SpriteLoader.active.removeAllElements();
			for (int i1 = 0; i1 < SpriteLoader.defaults.size(); i1++) {
				SpriteLoader.active.addElement(SpriteLoader.defaults.elementAt(i1));
			}

			GameEngine.ready = false;
			world = new GameEngine(this, currentLevel);
			for (loaded = false; !loaded;) {
				try {
					backBuffer = Image.createImage(176, 208);
					loaded = true;
				} catch (Exception exception) {
					loaded = false;
				}
			}
			Graphics graphics = backBuffer.getGraphics();
			graphics.setClip(0, 0, 176, 208);
			// tile the background image over the back buffer
			for (int col = 0; col <= backBuffer.getWidth() / MapUtil.tiles[0].getHeight(); col++) {
				for (int row = 0; row <= backBuffer.getHeight() / MapUtil.tiles[0].getWidth(); row++) {
					graphics.drawImage(MapUtil.tiles[0], col * MapUtil.TILE_SIZE, row * MapUtil.TILE_SIZE, 0);
				}
			}
			break;

		case 22:
			showResult = true;
			break;

		case 25:
			try {
				// Victory tune, played once rather than looped.
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/9.mid"), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(1);
				volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
				volumeControl.setLevel(254);
				if (soundOn && fullMode) {
					musicPlayer.start();
				}
			} catch (Exception exception) {
			}
			break;

		// Resets the box animation and loads the text chosen by the unlocked achievement's text
		// id.
		case 100:
			boxWidth = 0;
			boxHeight = 0;
			boxDone = false;
			boxStep = 0;
			resetText();
			loadText("/word.txt", 5, Achievement.textId(achievementIndex));
			layoutText(font, 1, 150, 70);
			pageIndex = 1;
			break;

		case 200:
			try {
				images[21] = loadImage("gts_java");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			break;
		}
		// Cleared even when a load above failed, so that failed loads are not retried every frame.
		needRedraw = false;
	}
}
