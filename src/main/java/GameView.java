/*
 * Runs a vertical-scrolling shooter on a 320 by 240 full-screen canvas, together with its menus,
 * level select, high-score table and paid-unlock screens. begin starts one thread whose run loop
 * works the current numeric state, calls update once per play tick while the state is 9, repaints
 * and sleeps 60 ms; keyPressed and paint dispatch on the same state number. Play keeps fixed pools
 * of Actor objects for the player, shots, enemies, enemy bullets, pickups and explosions. Many
 * helpers read shared cursor fields such as enemyIndex, enemyIter, updateIndex or drawIndex, which
 * the calling loop sets, so they give correct results only when called from that loop. loadLevel
 * reads the per-level enemy paths and tile maps from resource files before play starts, and sound,
 * scores, stars and unlock progress are kept as twelve ints in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas
  implements Runnable
{
  /**
   * 1 turns sound on and 0 turns it off. handleSoundKey flips it with (value + 1) % 2, playMusic
   * returns at once while it is 0, and it is stored as int 0 of the saved record.
   */
  private int soundOn;
  /**
   * Unlock progress, stored as int 11 of the record. At start, run goes to the loading screen only
   * when it is 3 and otherwise opens activation state 9004. paintUnlock moves it from 0 through 1
   * and 2 to 3, and paintEnding can raise it to 2, 3 or 4.
   */
  private int unlockState;
  /**
   * Polled as text by paintUnlock, paintItemMenu and paintEnding: "yes" applies the matching
   * reward and puts it back to "no". No code in this class sets it to "yes".
   */
  public static String purchaseResult = "no";
  /**
   * State numbers for the activation, item and unlock screens; keyPressed and paint match them as
   * the plain numbers 9002 to 9007.
   */
  public static final int STATE_ACTIVATE = 9001;
  public static final int STATE_ACTIVATE_SECOND = 9002;
  public static final int STATE_ACTIVATE_THIRD = 9003;
  /**
   * Image for the activation screens. paintUnlock loads it from show.png on first use and drops it
   * once activation reaches its last step.
   */
  public Image showImage;
  public static final int STATE_ACTIVATE_FIRST = 9004;
  public static final int STATE_ACTIVATE_DONE = 9005;
  public static final int STATE_ITEM_SHOP = 9006;
  public static final int STATE_UNLOCK_LEVEL = 9007;
  public static final byte STATE_SPARE_10 = 10;
  /**
   * State of the contact screen, reached from main menu entry 4; keyPressed and paint refer to it
   * by this name.
   */
  public static final byte STATE_ABOUT = 11;
  public static final byte STATE_SPARE_12 = 12;
  public static final byte STATE_SPARE_13 = 13;
  public static final byte STATE_SPARE_14 = 14;
  public int spare;
  /**
   * Shared between handleItemKey, which sets it to 1, 2 or 3 from the pressed digit, and
   * paintItemMenu, which grants that item once purchaseResult reads "yes".
   */
  public static int itemChoice = 0;

  /**
   * Mid-boss loop tables, indexed by level minus 1. advanceTimers uses them only on level 2: once
   * stageTime passes 1775 it rewinds stageTime to 1730 and spawnIndex to 106, whose time in
   * spawnTimes is 1760, so that stretch of spawns repeats until the fight ends.
   */
  public final int[] midBossLoopEnd = { 934, 1775, 1800 };
  public final int[] midBossLoopTime = { 670, 1730, 1730 };
  public final int[] midBossLoopSpawn = { 61, 106, 104 };
  /**
   * Boss loop tables, indexed by level minus 1. During a boss fight, a stageTime past bossLoopEnd
   * rewinds to bossLoopTime and spawnIndex to bossLoopSpawn, replaying a run of spawn entries for
   * as long as the boss lives.
   */
  public final int[] bossLoopEnd = { 1748, 1850, 2110 };
  public final int[] bossLoopTime = { 1550, 1800, 2050 };
  public final int[] bossLoopSpawn = { 97, 112, 98 };
  /**
   * For each level, the stageTime at which each spawn entry appears, in rising order. Entry i also
   * picks path i of the move data, because configureEnemy stores spawnIndex as the enemy's path.
   * Equal neighbours spawn together in one tick, since the while loop in update keeps advancing
   * while the times match. The trailing 3000 ends the scan as long as stageTime stays below it.
   */
  public final int[][] spawnTimes = { { 25, 50, 75, 100, 116, 136, 151, 167, 182, 204, 224, 259, 274, 294, 339, 339, 339, 379, 379, 379, 379, 427, 427, 427, 427, 459, 474, 490, 500, 510, 545, 555, 565, 600, 610, 620, 653, 655, 665, 675, 726, 726, 726, 790, 790, 790, 790, 790, 790, 790, 850, 850, 892, 892, 892, 932, 952, 985, 985, 985, 1017, 1037, 1045, 1045, 1059, 1075, 1088, 1095, 1102, 1109, 1140, 1147, 1154, 1161, 1196, 1204, 1212, 1220, 1255, 1263, 1271, 1279, 1320, 1320, 1328, 1328, 1336, 1336, 1344, 1344, 1374, 1399, 1436, 1436, 1468, 1493, 1550, 1598, 1598, 1628, 1628, 1658, 1658, 1688, 1688, 1718, 1718, 3000 }, { 40, 65, 120, 120, 140, 140, 220, 220, 220, 260, 270, 280, 310, 320, 330, 360, 360, 370, 370, 408, 430, 458, 458, 458, 488, 488, 488, 522, 522, 600, 605, 605, 665, 665, 718, 725, 725, 775, 775, 778, 785, 785, 840, 840, 848, 848, 855, 855, 855, 855, 942, 951, 951, 951, 960, 960, 960, 960, 1021, 1021, 1021, 1030, 1030, 1030, 1030, 1090, 1090, 1141, 1141, 1150, 1150, 1201, 1201, 1210, 1210, 1210, 1210, 1281, 1281, 1281, 1281, 1290, 1290, 1290, 1290, 1361, 1371, 1381, 1411, 1423, 1435, 1465, 1477, 1489, 1519, 1531, 1543, 1573, 1585, 1597, 1627, 1639, 1651, 1730, 1730, 1730, 1760, 1760, 1790, 1790, 1790, 1800, 1820, 1820, 1820, 1820, 3000 }, { 40, 65, 120, 120, 140, 140, 220, 220, 220, 260, 260, 275, 275, 300, 300, 300, 330, 330, 330, 330, 330, 350, 380, 395, 415, 440, 465, 485, 515, 515, 525, 545, 560, 585, 590, 595, 600, 625, 660, 700, 700, 720, 780, 780, 840, 840, 900, 930, 960, 960, 1020, 1020, 1080, 1080, 1140, 1140, 1200, 1200, 1260, 1290, 1320, 1320, 1400, 1420, 1450, 1470, 1510, 1525, 1540, 1565, 1600, 1618, 1636, 1654, 1695, 1695, 1710, 1725, 1725, 1740, 1755, 1755, 1770, 1785, 1785, 1800, 1815, 1815, 1830, 1845, 1845, 1895, 1895, 1895, 1930, 1930, 1930, 2050, 2100, 2100, 2100, 3000 } };

  /**
   * While true, update steers the player toward (60, 115) with movePlayerTowards instead of
   * reading keys or firing, and keyPressed ignores game keys.
   */
  public boolean autoMove;
  /**
   * Set by advanceTimers once endTimer passes 100 after a stage clear. update then lifts the
   * player 5 px per tick, with keys ignored, until endTimer passes 135.
   */
  public boolean flyOut;
  /**
   * Set when a final boss (type 11, 16 or 17) dies. It stops new spawns, switches advanceTimers
   * from scrolling to the end countdown and makes paintGame show the clear banner.
   */
  public boolean stageClear;
  /**
   * Hit immunity started by onPlayerHit. drawPlayer counts invincibleTimer up once per paint and
   * clears both after the count passes 22, and isPlayerVisible makes the sprite blink meanwhile.
   * Enemy bullets still vanish on contact but deal no damage.
   */
  public boolean invincible;
  public int invincibleTimer;
  /**
   * Set by drawPlayer when the death animation ends. paintGame then stops drawing the player, and
   * drawEndBanner returns to the title after 55 frames.
   */
  public boolean gameOver;
  /**
   * While true, checkCollisions skips enemy bullets against the player, update skips the bomb
   * effect and key 0 cannot start a bomb.
   */
  public boolean suspended;
  /**
   * Raised by key 0 when a bomb is spent. update consumes it on the next play tick, spawning
   * flashes and clearing the field.
   */
  public boolean bombActive;
  public int bombTicks;
  /**
   * bossFight and midBossFight stop scrolling in advanceTimers, change the music and change how
   * boss paths loop. bossIndex holds the slot of the most recent boss spawned.
   */
  public boolean bossFight;
  public boolean midBossFight;
  public int bossIndex;
  /**
   * True only on ticks where scrollOffset moved. On those ticks, dying enemies, dying bullets and
   * flashes of type below 3 move 1 px down so they stay with the background.
   */
  public boolean scrolledThisTick;
  /**
   * scrollOffset is how far the strips have slid since the last strip was rebuilt, at 1 px every 2
   * scroll ticks. scrollTicks counts ticks while scrolling and decides when update builds a new
   * strip.
   */
  public int scrollOffset;
  public int scrollTicks = 0;
  /**
   * Counts ticks after a stage clear in advanceTimers, and frames of the game-over banner in
   * drawEndBanner. loadLevel and drawEndBanner reset it.
   */
  public int endTimer;
  /**
   * Frames since the stats screen opened. paintStats shows one more line every 4 frames and then
   * holds the count at 20, the value handleStatsKey waits for.
   */
  public int statsTimer;
  /**
   * Shared life pool of the level-2 mid-boss. loadLevel sets it to 540, and hits on types 13 to 15
   * lower it by their damage; onEnemyKilled ends that fight at 270 or below.
   */
  public int midBossHp;
  /**
   * Counters for the stats screen. spawned leaves out walls 88 and 98; killed and gone count
   * deaths, and gone also counts enemies removed at the end of their path.
   */
  public int enemiesSpawned;
  public int enemiesKilled;
  public int enemiesGone;
  public int coinsDropped;
  /**
   * Star pickups collected in the current run. insertStars adds it to starScores at game over or
   * after level 3, and resetPlayer clears it.
   */
  public int stars;
  /**
   * Damage of the latest hit on an enemy. Callers set it before applyBossDamage reads it to lower
   * midBossHp.
   */
  public int lastDamage;
  /**
   * Actor pools. allocate makes each one slot longer than the loops use: 64 enemies, 52 enemy
   * bullets, 25 shots, 25 pickups and 30 explosions are scanned. A slot is free when its active
   * flag is false.
   */
  public Actor player = null;
  public Actor[] enemies = null;
  public Actor[] explosions = null;
  public Actor[] playerShots = null;
  public Actor[] enemyBullets = null;
  public Actor[] pickups = null;
  private int level;
  /**
   * Stream held only while loadMoveData reads a move file, then closed and cleared.
   */
  InputStream dataStream = null;
  /**
   * Held-direction flags. handleGameKey sets them, and keyReleased and resetInput clear them.
   * applyDirectionKeys moves the player 4 px per tick for each flag that is set, so diagonal and
   * straight keys add up.
   */
  public boolean keyUpLeft = false;
  public boolean keyUp = false;
  public boolean keyUpRight = false;
  public boolean keyLeft = false;
  public boolean keyRight = false;
  public boolean keyDownLeft = false;
  public boolean keyDown = false;
  public boolean keyDownRight = false;
  /**
   * Cursor row shared by the main menu (0 to 5), the pause menu (0 to 4) and level select (0 to
   * 2). setState(9) puts it back to 0.
   */
  private int menuIndex;
  /**
   * helpPage is the help page shown, 0 to 2 when changed by key. pageDirection records which way
   * the last key turned the page: 0 forward, 1 back.
   */
  private int helpPage;
  private int pageDirection;
  /**
   * Scratch values decoded by stepEnemyFrame for the enemy being stepped: its move command, the
   * tick at which the current step fires and ends, the bullet pattern, and the path's last step
   * index.
   */
  public short moveCmd;
  public short fireTick;
  public short firePattern;
  public short pathLength;
  public int frameCount;

  protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  protected MIDlet midlet;
  protected Thread thread;
  private Random random = new Random();

  /**
   * Current screen: 1 intro, 2 loading, 3 title, 4 main menu, 5 help, 6 sound option, 7 high
   * scores, 9 play, 11 contact, 15 pause menu, 16 stage stats, 3098 level select, and 9002 to 9007
   * for the activation, item and unlock screens. Most changes go through setState for its side
   * effects.
   */
  private int state = 0;
  /**
   * Screen that the help, options and high-score pages go back to. A value of 9 sends them to
   * pause menu 15 and any other value to main menu 4. Pausing from play sets 9, and entering state
   * 4 or 9 resets it to 4.
   */
  private int returnState = 4;
  /**
   * Count of images loaded by loadImage. paintLoading sizes its progress bar as 70 * imagesLoaded
   * / 55 - 1 px.
   */
  private int imagesLoaded;
  /**
   * Tile sources for buildScrollFrame: slot 0 holds map1.png and slot 1 holds bg23.png, each
   * loaded on first use.
   */
  private Image[] tileSheets = new Image[2];
  /**
   * Loaded from images named 0, 2 and 3, so slot 1 stays empty. drawPlayer uses slot 0 for the
   * right-facing player, and slots 2 and 3 are frames of enemy type 7.
   */
  private Image[] numberedImages = new Image[4];
  private Image titleImage;
  private Image copyImage;
  private Image[] appearImages = new Image[3];
  private Image wallImage;
  private Image blockImage;
  private Image cursorImage;
  private Image headerImage;
  private Image titleBackground;
  private Image startImage;
  private Image exitImage;
  private Image resumeImage;
  private Image optionImage;
  private Image highscoreImage;
  private Image aboutImage;
  private Image helpImage;
  private Image[] splashImages = new Image[5];
  /**
   * Shared sprites. loadImages fills every slot except 9, 10, 11 and 13. Slot 21 is a strip that
   * drawImageClipped reads in pieces for the health frame, the bomb icons and the digits at y 13.
   */
  private Image[] commonImages = new Image[29];
  private Image[] enemyImages = new Image[19];
  private Image[] bulletImages = new Image[13];
  private Image[] bossImages = new Image[7];
  /**
   * Opened and closed within each call to loadRecords or saveRecords.
   */
  private RecordStore recordStore;
  /**
   * Five high scores and five star counts, highest first, kept in order by insertScore and
   * insertStars.
   */
  private int[] highScores = new int[5];
  private int[] starScores = new int[5];

  /**
   * Track id of musicPlayer, or -1 when nothing is loaded. playMusic compares against it to decide
   * whether to build a new player.
   */
  protected int currentMusic = -1;
  protected static Player musicPlayer = null;

  // power-up duration in seconds per level
  private static final int[] POWER_DURATION = { 10, 13, 16 };
  /**
   * Ticks left in powered mode (player.mode 6), counted down by tickBonus. Its start value equals
   * the level-1 refill, 1000 * 10 / 60 = 166.
   */
  private int powerTimer = 166;
  /**
   * Hitbox shift for the enemy being tested. The collision loops pick it from HIT_OFFSET_X and
   * HIT_OFFSET_Y by type before each overlap check.
   */
  int offsetX;
  int offsetY;
  /**
   * shotIndex is the number of shots placed so far in the current volley. fireDelay counts ticks
   * since the last volley, and update adds 1 at the end of each tick.
   */
  public int shotIndex;
  public int fireDelay = 0;
  /**
   * Width in px of the intro logo revealed so far. State 1 adds 4 per loop pass until it reaches
   * 200.
   */
  private int introProgress = 0;
  /**
   * X positions of the two menu cursors. The menu key handlers park them at -19 and 176, and paint
   * slides them 4 px per frame to 20 and 136, so they settle in about 10 frames.
   */
  int cursorLeftX;
  int cursorRightX;
  /**
   * Scratch state for drawNumber and drawNumberRight.
   */
  private int digitValue;
  private int digit;
  private int digitCount;
  /**
   * Scroll phase of the star field. drawStars raises it by 29 per call and wraps it below 30000.
   */
  private int starOffset = 0;
  private int starPhase = 0;

  /**
   * Base y of the stars: the first five form the fast layer and the last five the half-speed layer
   * in drawStars.
   */
  private static final int[] STAR_POSITIONS = { 70, 30, 27, 38, 80, 92, 31, 22, 57, 48 };

  /**
   * Random value 0 to 3, picked on every drawStars call, that gives the fast stars one shared
   * flickering shade.
   */
  int starColor;
  int idleCounter = 0;
  /**
   * Bullet spawn offset from an enemy's top-left corner, indexed by base type 0 to 10.
   */
  private static final int[] BULLET_OFFSET_X = { 14, 7, 15, 17, 11, 0, 0, 6, 6, 14, 17 };
  private static final int[] BULLET_OFFSET_Y = { 13, 16, 15, 11, 14, 0, 0, 18, 7, 12, 20 };
  /**
   * Hitbox shift for base types 0 to 10; types 100 to 110 use the entry at type - 100.
   */
  private static final int[] HIT_OFFSET_X = { 6, 0, 0, 3, 1, 0, 0, 3, 0, 1, 3 };
  private static final int[] HIT_OFFSET_Y = { 2, 0, 0, 1, 2, 0, 0, 2, 0, 2, 2 };
  /**
   * Damage, half width and half height of each bullet in a type-17 volley, indexed by the bullet's
   * place in the volley.
   */
  private static final int[] BOSS_BULLET_DAMAGE = { 3, 4, 2, 2, 3, 5, 3, 2, 2, 0, 3, 3, 3, 3 };
  private static final int[] BOSS_BULLET_HALF_W = { 6, 7, 4, 7, 6, 0, 0, 6, 3, 0, 4, 4, 4, 2 };
  private static final int[] BOSS_BULLET_HALF_H = { 4, 8, 6, 7, 5, 0, 0, 4, 3, 0, 4, 5, 5, 3 };
  /**
   * Sprite mode of each bullet in a type-17 volley, in volley order; drawEnemyBullets maps a mode
   * to its image.
   */
  private static final int[] BOSS_BULLET_SPRITES = { 0, 2, 4, 7, 12, 11 };
  /**
   * vy of the pattern-6 fan bullets, indexed by level minus 1.
   */
  private static final int[] BOSS_BULLET_SPEED = { 2, 2, 3 };
  /**
   * Enemy paths of the loaded level; pathByte reads them through pathOffsets.
   */
  protected byte[] moveData = null;
  /**
   * Number of path offsets allocated for each level, indexed by level minus 1.
   */
  public final short[] pathCounts = { 107, 116, 101 };
  /**
   * Byte sizes of Move1.dat to Move3.dat, indexed by level minus 1. They also bound the separator
   * scan in loadMoveData.
   */
  static final short[] MOVE_DATA_SIZES = { 1620, 1710, 1800 };
  /**
   * Marks which level's move data is in memory; ensureMoveDataLoaded skips reloading when it
   * matches.
   */
  protected byte loadedMoveLevel = 0;
  /**
   * Start offset of each path inside moveData, filled in by loadMoveData.
   */
  protected short[] pathOffsets = null;
  /**
   * Offscreen background strips with their Graphics: 320 by 120 px on level 1 and 320 by 56 px on
   * the other levels. buildScrollFrame draws into them, and drawScrollBackground stacks slots 0 to
   * 6.
   */
  private Image[] scrollImages = new Image[8];
  private Graphics[] scrollGraphics = new Graphics[8];
  /**
   * Slot written by the latest buildScrollFrame call. drawScrollBackground puts this strip on top
   * and the older strips below it.
   */
  private byte scrollFrame = 0;
  /**
   * Raw tile map of the level, loaded by loadMapBytes and read by buildScrollFrame.
   */
  byte[] mapData = null;

  private static final String[] CONTACT_INFO = { "客服电话", "000-00000000", "电子邮件", "support@publisher.example", "公司主页", "www.publisher.example", "晨星科技" };

  /**
   * Titles drawn by paintMenuHeader, indexed by menuIndex.
   */
  private static final String[] MAIN_MENU = { "开始游戏", "游戏帮助", "高 分 榜", "游戏选项", "关    于", "退出游戏" };

  private static final String[] PAUSE_MENU = { "继续游戏", "游戏帮助", "高 分 榜", "游戏选项", "退出游戏" };
  /**
   * Shared loop cursors. updateIndex passes the chosen slot from spawnPickup to placePickup and
   * from spawnEnemy to configureEnemy. drawIndex tells drawExplosion, drawAppearing and
   * drawSpawning which enemy is being drawn.
   */
  private int updateIndex;
  private int drawIndex;
  /**
   * Next entry of spawnTimes for this level, which is also the path index given to the next
   * spawned enemy.
   */
  public int spawnIndex = 0;
  /**
   * Slots of the bullets placed by the current pattern. Entry k is the slot of bullet k, and entry
   * k + 1 is where the search for the next free slot starts.
   */
  public int[] bulletSlots;
  public int bulletIndex;
  /**
   * Enemy being stepped by animateEnemies; stepEnemyFrame and spawnBulletPattern read it.
   * movePickups also uses it as its own loop counter.
   */
  public int enemyIndex;
  /**
   * Play ticks since the level began. update compares it with spawnTimes, and the boss loops in
   * advanceTimers wind it back.
   */
  public int stageTime = 0;
  /**
   * Search cursors for spawnPlayerShots, used the same way as bulletSlots.
   */
  public int[] shotSlots;
  /**
   * Cursors of the collision loops. onEnemyKilled, applyBossDamage and isWallType read enemyIter,
   * so they must be called inside such a loop.
   */
  public int bulletIter;
  public int enemyIter;
  public int pickupIndex;
  /**
   * bulletCount is the number of bullets a pattern managed to place; bulletLoop indexes them while
   * the per-type stats are applied.
   */
  public int bulletCount;
  public int bulletLoop;
  /**
   * Signs of the vector to the player, kept by computeShotVelocity while it works on the
   * magnitudes.
   */
  public int signX;
  public int signY;
  /**
   * Added to the commonImages index of the player and shot sprites; drawEnemyBullets picks sprite
   * 12 for mode 8 when it is 0.
   */
  private int spriteOffset;
  /**
   * Sprite choice for drawPlayer: 0 straight, 1 left, 2 right. handleGameKey sets it, and any key
   * release resets it to 0.
   */
  private int facing;

  /**
   * Passing false to GameCanvas keeps normal key events, which keyPressed and keyReleased rely on.
   * The Actor pools are built once here, and later levels only reset their active flags.
   */
  public GameView(Midlet midlet)
  {
    super(false);

    setFullScreenMode(true);
    this.midlet = midlet;

    allocate();
  }

  /**
   * Shows a one-second warning and then returns to this canvas. The paint methods of the paid
   * screens call it when Uploader.status reads "no" and set the status to "yes" right after, so
   * one failure shows one alert.
   */
  public void showSendFailed()
  {
    Alert alert = new Alert("发送没成功！", "发送没成功！", null, AlertType.WARNING);
    alert.setTimeout(1000);
    Display.getDisplay(this.midlet).setCurrent(alert, this);
  }

  /**
   * State 0 paints nothing; run picks the first real screen after reading the record.
   */
  public void begin()
  {
    this.state = 0;

    startThread();
  }

  /**
   * The null check keeps a second call from starting a second game loop.
   */
  protected void startThread()
  {
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  protected void showNotify()
  {
  }

  protected void hideNotify() {
    resetInput();
  }

  /**
   * Stops the music and drops the held direction flags, so a key held while the canvas was hidden
   * does not keep moving the player. During normal play it also opens the pause menu, and
   * returnState 9 makes the pause menu's sub-pages come back to it.
   */
  public void resetInput()
  {
    stopMusic();

    this.keyUpLeft = false;
    this.keyUp = false;
    this.keyUpRight = false;
    this.keyLeft = false;

    this.keyRight = false;
    this.keyDownLeft = false;
    this.keyDown = false;
    this.keyDownRight = false;

    // Not during the scripted autoMove or flyOut phases, when game keys are ignored anyway.
    if ((this.state == 9) && (!this.flyOut) && (!this.autoMove))
    {
      this.returnState = this.state;

      setState(15);
    }
  }

  public void exit()
  {
    this.midlet.notifyDestroyed();
  }

  /**
   * Builds the resource path "/" + name + ".png". On success it counts the image for the loading
   * bar and repaints at once, so the bar grows while loadImages runs on the game thread. On
   * failure it logs the name and returns null, leaving that slot empty.
   */
  protected Image loadImage(String name)
  {
    Image image;
    try
    {
      image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      this.imagesLoaded += 1;
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("EEEE ").append(name).toString());
      return null;
    }

    System.gc();
    repaint();
    serviceRepaints();

    return image;
  }

  protected void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Record layout: 48 bytes holding twelve big-endian ints. Int 0 is sound, ints 1 to 5 are star
   * counts, ints 6 to 10 are high scores and int 11 is unlock progress. An empty store gets
   * defaults (sound on, no stars, scores 50000 down to 10000 in steps of 10000, unlock 0) written
   * as its first record, which the store numbers 1; otherwise record 1 is read back. Any exception
   * leaves the fields as they were.
   */
  protected void loadRecords() {
    try
    {
      this.recordStore = RecordStore.openRecordStore("qgandam", true);
      byte[] data = new byte[48];
      if (this.recordStore.getNumRecords() == 0)
      {
        this.soundOn = 1;
        for (int i = 0; i < 5; i++)
        {
          this.starScores[i] = 0;
          this.highScores[i] = ((5 - i) * 10000);
        }
        this.unlockState = 0;

        writeInt(0, data, this.soundOn);
        for (int i = 0; i < 5; i++)
        {
          writeInt(i + 1, data, this.starScores[i]);
          writeInt(i + 6, data, this.highScores[i]);
        }
        writeInt(11, data, this.unlockState);
        this.recordStore.addRecord(data, 0, data.length);
      }
      else
      {
        byte[] record = this.recordStore.getRecord(1);
        this.soundOn = readInt(0, record);

        for (int i = 0; i < 5; i++) {
          this.starScores[i] = readInt(i + 1, record);
          this.highScores[i] = readInt(i + 6, record);
        }
        this.unlockState = readInt(11, record);
      }
      this.recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Inserts player.score into the sorted table by shifting lower entries down one place and
   * dropping the last. Example: with 50000, 40000, 30000, 20000, 10000, a score of 35000 stops at
   * i = 2, moves 30000 and 20000 to places 3 and 4, and gives 50000, 40000, 35000, 30000, 20000. A
   * score equal to an entry goes below it, and saving is left to the caller.
   */
  protected void insertScore()
  {
    for (int i = 0; i < 5; i++)
    {
      if (this.highScores[i] < this.player.score)
      {
        if (4 != i)
        {
          int[] tail = new int[4 - i];
          System.arraycopy(this.highScores, i, tail, 0, tail.length);
          System.arraycopy(tail, 0, this.highScores, i + 1, tail.length);
        }
        this.highScores[i] = this.player.score;
        return;
      }
    }
  }

  /**
   * Same insertion as insertScore, applied to the run's star count.
   */
  private void insertStars() {
    for (int i = 0; i < 5; i++) {
      if (this.starScores[i] < this.stars)
      {
        if (4 != i) {
          int[] tail = new int[4 - i];
          System.arraycopy(this.starScores, i, tail, 0, tail.length);
          System.arraycopy(tail, 0, this.starScores, i + 1, tail.length);
        }
        this.starScores[i] = this.stars;
        return;
      }
    }
  }

  /**
   * Rewrites record 1 in the layout loadRecords uses. It opens the store without creating it, so
   * it relies on loadRecords having written the first record. Errors are ignored.
   */
  protected void saveRecords()
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore("qgandam", false);
      byte[] data = new byte[48];

      writeInt(0, data, this.soundOn);

      for (int i = 0; i < 5; i++)
      {
        writeInt(i + 1, data, this.starScores[i]);
        writeInt(i + 6, data, this.highScores[i]);
      }

      writeInt(11, data, this.unlockState);

      this.recordStore.setRecord(1, data, 0, data.length);
      this.recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads int number index, starting at byte 4 * index, most significant byte first; masking with
   * 0xFF stops sign extension. Example: bytes 00 00 C3 50 give 50000.
   */
  private int readInt(int index, byte[] data)
  {
    return (data[(0 + 4 * index)] & 0xFF) << 24 | (data[(1 + 4 * index)] & 0xFF) << 16 | (data[(2 + 4 * index)] & 0xFF) << 8 | data[(3 + 4 * index)] & 0xFF;
  }

  /**
   * Inverse of readInt: stores value as four bytes, most significant first, starting at byte 4 *
   * index.
   */
  private void writeInt(int index, byte[] data, int value)
  {
    data[(0 + 4 * index)] = (byte)(value >> 24 & 0xFF);

    data[(1 + 4 * index)] = (byte)(value >> 16 & 0xFF);

    data[(2 + 4 * index)] = (byte)(value >> 8 & 0xFF);

    data[(3 + 4 * index)] = (byte)(value >> 0 & 0xFF);
  }

  /**
   * Loads the menu, HUD, enemy, bullet and boss images by name through loadImage. Single images
   * and the bullet set are skipped when already loaded. The numbered and common sets skip the
   * fixed gaps at 1 and at 9, 10, 11 and 13.
   */
  private void loadImages()
  {
    for (int i = 0; i < 4; i++)
    {
      if (i != 1) {
        this.numberedImages[i] = loadImage(String.valueOf(i));
      }
    }

    if (null == this.helpImage)
    {
      this.helpImage = loadImage("help");
    }
    if (null == this.startImage)
    {
      this.startImage = loadImage("start");
    }
    if (null == this.exitImage)
    {
      this.exitImage = loadImage("exit");
    }
    if (null == this.optionImage)
    {
      this.optionImage = loadImage("option");
    }
    if (null == this.resumeImage)
    {
      this.resumeImage = loadImage("resume");
    }
    if (null == this.titleBackground)
    {
      this.titleBackground = loadImage("title_bg");
    }
    if (null == this.aboutImage)
    {
      this.aboutImage = loadImage("about");
    }
    if (null == this.highscoreImage)
    {
      this.highscoreImage = loadImage("highscore");
    }
    if (null == this.headerImage)
    {
      this.headerImage = loadImage("sb");
    }
    if (null == this.cursorImage)
    {
      this.cursorImage = loadImage("sl");
    }
    if (null == this.titleImage)
    {
      this.titleImage = loadImage("title0");
    }
    if (null == this.copyImage)
    {
      this.copyImage = loadImage("copy");
    }
    if (null == this.blockImage)
    {
      this.blockImage = loadImage("block");
    }
    for (int i = 0; i < 29; i++)
    {
      if ((i != 9) && (i != 10) && (i != 11) && (i != 13)) {
        this.commonImages[i] = loadImage(new StringBuffer().append("common").append(i).toString());
      }
    }

    for (int i = 0; i < 3; i++)
    {
      this.appearImages[i] = loadImage(new StringBuffer().append("appear").append(i).toString());
    }

    for (int i = 0; i < 19; i++)
    {
      this.enemyImages[i] = loadImage(new StringBuffer().append("enemy").append(i).toString());
    }

    if (null == this.wallImage)
    {
      this.wallImage = loadImage("wall");
    }
    if (null == this.bulletImages[0])
    {
      for (int i = 0; i < 13; i++)
      {
        this.bulletImages[i] = loadImage(new StringBuffer().append("ebullet").append(i).toString());
      }
    }

    for (int i = 0; i < 7; i++)
    {
      this.bossImages[i] = loadImage(new StringBuffer().append("boss").append(i).toString());
    }
  }

  private void prepareAssets()
  {
  }

  // Each packed entry is a 5-character decimal length followed by that many bytes of PNG data.
  protected void loadFrames(String path, Image[] images, int start, int count, int skip)
  {
    // Reads the packed file named by path. The first skip entries are passed over by reading their
    // headers and skipping their data, then count entries are decoded into images[start] onward. A
    // header such as 00512 means 512 bytes follow. The first exception stops loading and leaves
    // the rest of images as it was.
    byte[] lengthBytes = new byte[5];
    try
    {
      InputStream in = getClass().getResourceAsStream(path);

      for (int i = 0; i < skip; i++)
      {
        in.read(lengthBytes);

        in.skip(Integer.parseInt(new String(lengthBytes)));
      }

      int remaining = count;
      int slot = start;
      while (remaining > 0)
      {
        in.read(lengthBytes);

        int length = Integer.parseInt(new String(lengthBytes));
        byte[] imageData = new byte[length];
        in.read(imageData);

        images[slot] = Image.createImage(imageData, 0, length);

        System.gc();

        remaining--;
        slot++;
      }

      in.close();
    }
    catch (Exception e)
    {
    }
  }

  // Only the tracks 0 and 5..10 exist; other ids are silently ignored.
  private void playMusic(int id)
  {
    // Calls elsewhere with ids 1, 2, 3 and 20 therefore play nothing. Track 0, track 7 and level
    // tracks 8 to 10 loop with count 255. Tracks 5 and 6 play once and are not restarted while
    // already current.
    if ((this.soundOn == 0) || ((id != 7) && (id != 5) && (id != 6) && (id != 0) && (id != 8) && (id != 9) && (id != 10))) return;

    if ((id == this.currentMusic) && ((id == 5) || (id == 6))) return;
    try
    {
      if (this.currentMusic != id)
      {
        stopMusic();

        // Releases the old player, then loads the MIDI file "/<id>.mid" from the jar as a new one.
        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(id).append(".mid").toString()), "audio/midi");
        if ((id == 8) || (id == 9) || (id == 10) || (id == 0) || (id == 7))
        {
          musicPlayer.setLoopCount(255);
        }
        musicPlayer.start();
        this.currentMusic = id;
      }
      else if (id == this.currentMusic) {
        // A repeat request for the current looping track stops and starts the same player, which
        // under MMAPI resumes where it stopped instead of rebuilding it.
        musicPlayer.stop();
        musicPlayer.start();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Resets currentMusic to -1 so the next playMusic builds a fresh player, even for the same id. A
   * null player means nothing is playing.
   */
  private void stopMusic()
  {
    try
    {
      if (musicPlayer != null)
      {
        this.currentMusic = -1;
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Applies the entry side effects of a screen, then switches to it. Entering play (9) picks the
   * music: track 6 when the player has no hp, 5 after a stage clear, 7 in a boss or mid-boss
   * fight, and 8 + level - 1 otherwise, so levels 1 to 3 get tracks 8 to 10.
   */
  protected void setState(int newState)
  {
    switch (newState) {
    case 2:
      // The loading screen is painted at once, before run blocks in loadImages.
      repaint();
      serviceRepaints();
      break;
    case 3:
      playMusic(0);
      break;
    case 4:
      stopMusic();
      // The cursors start off screen so they slide in again on the new menu.
      this.cursorLeftX = -19;
      this.cursorRightX = 176;

      this.returnState = 4;

      break;
    case 5:
      this.helpPage = 0;
      this.pageDirection = 0;

      break;
    case 7:
      this.pageDirection = 0;
      break;
    case 9:
      if (this.player.hp <= 0) {
        playMusic(6);
      }
      else if (this.stageClear) {
        playMusic(5);
      }
      else if ((!this.bossFight) && (!this.midBossFight)) {
        playMusic(8 + this.level - 1);
      } else {
        playMusic(7);
      }

      this.menuIndex = 0;

      this.returnState = 4;

      break;
    case 15:
      this.cursorLeftX = -19;
      this.cursorRightX = 176;

      break;
    case 16:
      stopMusic();

      // Restarts the stats reveal from the first line.
      this.statsTimer = 0;

      break;
    default:
      break;
    }
    this.state = newState;
  }

  /**
   * Before the loop it loads the title image and the splash image ss and reads the record. Unlock
   * progress 3 goes straight to loading; any other value opens activation screen 9004. Each pass
   * then does the work of the current state, repaints and sleeps 60 ms, so play advances at most
   * about 16 ticks a second.
   */
  public void run()
  {
    if (null == this.titleImage)
    {
      this.titleImage = loadImage("title0");
    }
    if (null == this.splashImages[2])
    {
      this.splashImages[2] = loadImage("ss");
    }

    loadRecords();

    if (this.unlockState == 3)
      setState(2);
    else {
      setState(9004);
    }
    while (true)
    {
      switch (this.state) {
      case 1:
        // Intro reveal: 50 passes of 4 px reach 200, then loading starts.
        if (this.introProgress < 200)
          this.introProgress += 4;
        else if (this.introProgress >= 200)
          setState(2);
        break;
      // Loading runs once: it frees the first two splash images, rereads the record, loads all
      // images on this thread and moves to the title.
      case 2:
        repaint();

        if (null != this.splashImages[0])
        {
          this.splashImages[0] = null;
          this.splashImages[1] = null;

          System.gc();
        }

        loadRecords();

        prepareAssets();

        loadImages();

        setState(3);

        break;
      case 3:
        // The title screen frees the remaining splash images on its first pass.
        if (null != this.splashImages[2])
        {
          this.splashImages[2] = null;
          this.splashImages[3] = null;
          this.splashImages[4] = null;

          System.gc();
        }
        break;
      // Only state 9 advances play, so the pause and menu screens freeze the game.
      case 9:
        update();
        break;
      default:
        break;
      }

      repaint();

      sleep(60);
    }
  }

  /**
   * Powered mode (player.mode 6 or more) lasts powerTimer ticks outside boss fights and is kept
   * during them. On expiry the timer is refilled for the next power-up and mode falls to 3.
   * Example: on level 2 the refill is 1000 * 13 / 60 = 216 ticks.
   */
  private void tickBonus()
  {
    if ((!this.midBossFight) && (!this.bossFight) && (this.player.mode >= 6)) {
      this.powerTimer -= 1;

      if (this.powerTimer <= 0) {
        this.powerTimer = (1000 * POWER_DURATION[(this.level - 1)] / 60);

        this.player.mode = 3;
      }
    }
  }

  /**
   * One play tick in a fixed order: power timer, background, player movement and firing, shot
   * motion, scroll and boss loops, enemy bullets, enemy steps, spawns due at the new stageTime,
   * then hits, removal of finished deaths, pickups and the bomb. Hits are checked after everything
   * has moved, so they use this tick's positions.
   */
  private void update() {
    tickBonus();

    // A new strip is built each time the background has slid one strip height. At 1 px per 2
    // ticks, 240 ticks cover the 120 px strips of level 1 and 112 ticks the 56 px strips of the
    // other levels. Example: level 1 at scrollTicks 480 builds frame 1 + 18 + 6 = 25, which goes
    // to slot 8 % 7 = 1.
    if (this.level == 1) {
      if ((this.scrollTicks % 240 == 0) && (this.scrollTicks != 0))
      {
        // Zeroing the offset as the newest strip takes row 0 leaves the old top strip at the same
        // screen y, so the picture does not jump.
        this.scrollOffset = 0;
        buildScrollFrame(this.level + 18 + this.scrollTicks / 240 * 3);
      }
    }
    else if ((this.scrollTicks % 112 == 0) && (this.scrollTicks != 0))
    {
      this.scrollOffset = 0;
      buildScrollFrame(this.level + 18 + this.scrollTicks / 112 * 3);
    }

    // The scripted phases replace player input: autoMove walks to (60, 115), and flyOut lifts the
    // player off the top.
    if (this.autoMove)
      movePlayerTowards(60, 115);
    else if (this.flyOut)
      this.player.posY -= 5;
    else {
      applyDirectionKeys();
      spawnPlayerShots();
    }
    moveShots();

    this.scrolledThisTick = false;
    advanceTimers();
    moveEnemyBullets();
    animateEnemies();

    // stageTime goes up before the spawn check, so an entry at time t spawns on the tick where
    // stageTime becomes t.
    this.stageTime += 1;

    if (!this.stageClear) {
      // Several entries with the same time spawn in one tick. enemiesSpawned counts each entry
      // before spawnEnemy runs, and spawnEnemy takes the count back for walls 88 and 98.
      while (this.spawnTimes[(this.level - 1)][this.spawnIndex] == this.stageTime) {
        this.enemiesSpawned += 1;
        spawnEnemy();
        this.spawnIndex += 1;
      }
    }

    checkPlayerShotHits();
    checkCollisions();
    checkBulletWallHits();
    removeDead();
    movePickups();
    collectPickups();

    // A bomb spawns eight flashes at fixed points and clears the field in one tick. Outside boss
    // fights, ordinary enemies die; in boss fights, bosses and appearing enemies lose 20 hp
    // instead. Both branches lower bombActive, so each bomb acts once.
    if ((this.bombActive) && (!this.suspended)) {
      spawnFlash(36, 56, 0, 3);
      spawnFlash(93, 66, -6, 4);
      spawnFlash(151, 57, -4, 4);
      spawnFlash(32, 122, -3, 3);
      spawnFlash(95, 138, 0, 4);
      spawnFlash(154, 124, -6, 3);
      spawnFlash(47, 194, -5, 4);
      spawnFlash(129, 193, -2, 4);

      this.bombTicks += 1;
      if ((!this.midBossFight) && (!this.bossFight))
      {
        clearEnemies();

        this.bombActive = false;
      }
      else
      {
        clearEnemiesInBossFight();

        this.bombActive = false;
      }
      if (this.bombTicks >= 3) {
        this.bombTicks = 0;
        this.bombActive = false;
      }
    }

    // Counted after firing, so spawnPlayerShots sees 1 to 4 on the next four ticks and fires again
    // on the fifth.
    this.fireDelay += 1;
  }

  /**
   * Runs after the caller has already taken hp off the player. It starts invincibility and drops
   * one power level (mode 6 to 3, 3 to 0). When hp is gone it records and saves the score and
   * stars, plays track 6 and queues ten explosions with delays 1 to 9 around the player;
   * drawPlayer sets gameOver 35 frames later.
   */
  private void onPlayerHit()
  {
    if (this.player.dying) {
      return;
    }

    this.invincibleTimer = 0;
    this.invincible = true;

    this.player.mode -= 3;
    if (this.player.mode < 0) {
      this.player.mode = 0;
    }
    if (this.player.hp <= 0)
    {
      insertScore();
      insertStars();
      saveRecords();
      playMusic(6);
      this.player.timer = 0;
      this.player.dying = true;
      spawnPlayerExplosion(8, 8, 1, 3);
      spawnPlayerExplosion(-3, -6, 1, 4);
      spawnPlayerExplosion(7, -12, 3, 4);
      spawnPlayerExplosion(-9, 5, 4, 3);
      spawnPlayerExplosion(5, -13, 5, 4);
      spawnPlayerExplosion(-5, -15, 6, 3);
      spawnPlayerExplosion(10, 13, 6, 4);
      spawnPlayerExplosion(-15, 15, 7, 4);
      spawnPlayerExplosion(2, 2, 8, 3);
      spawnPlayerExplosion(-2, -1, 9, 4);
    }
  }

  /**
   * Kills active, living enemies other than types 50, 51, 80, 88 and 98, adds their score and kill
   * counts, then removes all enemy bullets. Only base types 0 to 10 drop items: a star each, plus
   * a bomb with chance 6 in 100 and a power-up with chance 11 in 100, because randomRange(0, 100)
   * gives 0 to 99.
   */
  private void clearEnemies()
  {
    for (int i = 0; i < 64; i++) {
      if ((this.enemies[i].type != 50) && (this.enemies[i].type != 51) && (this.enemies[i].type != 88) && (this.enemies[i].type != 80) && (this.enemies[i].type != 98) && (this.enemies[i].active) && (!this.enemies[i].dying)) {
        this.enemiesKilled += 1;
        this.enemiesGone += 1;

        this.player.score += this.enemies[i].score;
        this.enemies[i].hp = 0;
        this.enemies[i].dying = true;

        if (this.enemies[i].type < 11) {
          spawnPickup(0, this.enemies[i].posX + this.enemies[i].halfW, this.enemies[i].posY + this.enemies[i].halfH);

          if (randomRange(0, 100) <= 5) {
            spawnPickup(1, this.enemies[i].posX - 5, this.enemies[i].posY + 5);
          }
          if (randomRange(0, 100) <= 10) {
            spawnPickup(2, this.enemies[i].posX + (this.enemies[i].halfW << 1), this.enemies[i].posY + 5);
          }
        }
      }
    }

    for (int i = 0; i < 52; i++)
    {
      if (this.enemyBullets[i].active)
        this.enemyBullets[i].active = false;
    }
  }

  /**
   * Bomb effect during boss fights. Enemies of type 11 and above, including appearing forms 100
   * and up, lose 20 hp without being marked dying; a kill at 0 hp is registered only by a later
   * hit through onEnemyKilled. Mid-boss parts 13 to 15 also take lastDamage, the latest hit's
   * damage, off midBossHp. Lower types die and drop as in clearEnemies, and all enemy bullets are
   * removed.
   */
  private void clearEnemiesInBossFight()
  {
    for (int i = 0; i < 64; i++) {
      if ((this.enemies[i].type != 50) && (this.enemies[i].type != 51) && (this.enemies[i].type != 88) && (this.enemies[i].type != 80) && (this.enemies[i].type != 98)) {
        if (this.enemies[i].type >= 11) {
          this.enemies[i].hp -= 20;
          if ((this.enemies[i].type == 13) || (this.enemies[i].type == 14) || (this.enemies[i].type == 15))
          {
            this.midBossHp -= this.lastDamage;
          }
        }
        else if ((this.enemies[i].active) && (!this.enemies[i].dying))
        {
          this.enemiesKilled += 1;
          this.enemiesGone += 1;

          this.player.score += this.enemies[i].score;
          this.enemies[i].hp = 0;
          this.enemies[i].dying = true;

          spawnPickup(0, this.enemies[i].posX + this.enemies[i].halfW, this.enemies[i].posY + this.enemies[i].halfH);

          if (randomRange(0, 100) <= 5) {
            spawnPickup(1, this.enemies[i].posX - 5, this.enemies[i].posY + 5);
          }
          if (randomRange(0, 100) <= 10) {
            spawnPickup(2, this.enemies[i].posX + (this.enemies[i].halfW << 1), this.enemies[i].posY + 5);
          }
        }
      }
    }

    for (int i = 0; i < 52; i++)
    {
      if (this.enemyBullets[i].active)
        this.enemyBullets[i].active = false;
    }
  }

  /**
   * Reads enemyIter and lastDamage, so the caller sets both first. Only the mid-boss parts 13 to
   * 15 feed the shared pool.
   */
  private void applyBossDamage()
  {
    if ((this.enemies[this.enemyIter].type == 13) || (this.enemies[this.enemyIter].type == 14) || (this.enemies[this.enemyIter].type == 15)) {
      this.midBossHp -= this.lastDamage;
    }
  }

  /**
   * Called after each hit on enemies[enemyIter]. The level-2 mid-boss check comes first and looks
   * only at the shared pool, so once the pool is 270 or below any hit ends that fight. The field
   * is then cleared and play jumps to spawn entry 108 at time 1762, whose next spawn is due at
   * 1790. Otherwise the enemy dies once its hp is 0 or less, scoring only while the player is
   * active.
   */
  private void onEnemyKilled()
  {
    if (this.player.dying) {
      return;
    }
    if ((this.midBossHp <= 270) && (this.level == 2) && (this.midBossFight))
    {
      clearEnemies();

      this.midBossFight = false;

      this.spawnIndex = 108;

      this.stageTime = 1762;

      return;
    }

    // A living target, or one that is already dying, gets no second death.
    if ((this.enemies[this.enemyIter].hp > 0) || (this.enemies[this.enemyIter].dying)) {
      return;
    }

    playMusic(3);

    this.enemies[this.enemyIter].hp = 0;
    this.enemies[this.enemyIter].appearFrame = 0;

    this.enemiesKilled += 1;
    this.enemiesGone += 1;

    if (this.player.active) {
      this.player.score += this.enemies[this.enemyIter].score;
    }
    this.enemies[this.enemyIter].dying = true;

    // Killing a final boss of type 11, 16 or 17 clears the field and starts the stage-clear
    // sequence in advanceTimers.
    if ((this.enemies[this.enemyIter].type == 11) || (this.enemies[this.enemyIter].type == 16) || (this.enemies[this.enemyIter].type == 17)) {
      clearEnemies();

      this.bossFight = false;
      this.stageClear = true;

      playMusic(5);
    }

    // Drop type 1, read from the path header, gives a health pickup instead of the usual star and
    // random drops.
    if (this.enemies[this.enemyIter].dropType == 1) {
      spawnPickup(3, this.enemies[this.enemyIter].posX + (this.enemies[this.enemyIter].halfW << 1), this.enemies[this.enemyIter].posY + 5);

      return;
    }

    spawnPickup(0, this.enemies[this.enemyIter].posX + this.enemies[this.enemyIter].halfW, this.enemies[this.enemyIter].posY + this.enemies[this.enemyIter].halfH);

    if (randomRange(0, 100) <= 5) {
      spawnPickup(1, this.enemies[this.enemyIter].posX - 5, this.enemies[this.enemyIter].posY + 5);
    }
    if (randomRange(0, 100) <= 10) {
      spawnPickup(2, this.enemies[this.enemyIter].posX + (this.enemies[this.enemyIter].halfW << 1), this.enemies[this.enemyIter].posY + 5);
    }
  }

  /**
   * Takes the first free slot of 25 and sizes the pickup by type: 0 star 6 by 6 worth 50, 1 bomb 9
   * by 9, 2 power-up 7 by 7 and 3 health 7 by 6, the last three worth 100 each. With no free slot
   * the drop is lost. An unknown type leaves the slot inactive and the search goes on.
   */
  private void spawnPickup(int type, int x, int y)
  {
    this.updateIndex = 0;
    while (this.updateIndex < 25) {
      if (!this.pickups[this.updateIndex].active) {
        this.pickups[this.updateIndex].type = type;

        switch (this.pickups[this.updateIndex].type) {
        case 0:
          this.coinsDropped += 1;
          placePickup(6, 6, 50, x, y);
          return;
        case 1:
          placePickup(9, 9, 100, x, y);
          return;
        case 2:
          placePickup(7, 7, 100, x, y);
          return;
        case 3:
          placePickup(7, 6, 100, x, y);
          return;
        default:
          break;
        }
      }

      this.updateIndex += 1;
    }
  }

  /**
   * Fills the pickup slot chosen by spawnPickup through updateIndex. Call it only right after
   * spawnPickup picks a slot.
   */
  public void placePickup(int halfW, int halfH, int score, int x, int y)
  {
    this.pickups[this.updateIndex].activate(x, y);
    this.pickups[this.updateIndex].halfW = halfW;
    this.pickups[this.updateIndex].halfH = halfH;
    this.pickups[this.updateIndex].score = score;
  }

  /**
   * Star pickups pick one of commonImages 14 to 16 at random on each frame, which makes them
   * twinkle.
   */
  private void drawPickups(Graphics g)
  {
    this.drawIndex = 0;
    while (this.drawIndex < 25) {
      if (this.pickups[this.drawIndex].active)
      {
        switch (this.pickups[this.drawIndex].type) {
        case 0:
          g.drawImage(this.commonImages[(14 + randomRange(0, 3))], this.pickups[this.drawIndex].posX, this.pickups[this.drawIndex].posY, 0); break;
        case 1:
          g.drawImage(this.commonImages[18], this.pickups[this.drawIndex].posX, this.pickups[this.drawIndex].posY, 0); break;
        case 2:
          g.drawImage(this.commonImages[17], this.pickups[this.drawIndex].posX, this.pickups[this.drawIndex].posY, 0); break;
        case 3:
          g.drawImage(this.commonImages[27], this.pickups[this.drawIndex].posX, this.pickups[this.drawIndex].posY, 0); break;
        default:
          break;
        }
      }
      this.drawIndex += 1;
    }
  }

  /**
   * Enemy bullets that overlap an active wall (88 or 98) or a type-80 enemy disappear. Overlap
   * means the centres are closer than the summed half sizes on both axes, tested through inRange.
   * isWallType reads enemyIter, which this loop sets.
   */
  private void checkBulletWallHits()
  {
    this.bulletIter = 0;
    while (this.bulletIter < 52) {
      if (this.enemyBullets[this.bulletIter].active) {
        this.enemyIter = 0;
        while (this.enemyIter < 64) {
          if ((this.enemies[this.enemyIter].active) && (!this.enemies[this.enemyIter].dying) && ((isWallType()) || (this.enemies[this.enemyIter].type == 80))
            && (inRange(this.enemyBullets[this.bulletIter].posX + this.enemyBullets[this.bulletIter].halfW, this.enemies[this.enemyIter].posX + this.enemies[this.enemyIter].halfW, this.enemyBullets[this.bulletIter].halfW + this.enemies[this.enemyIter].halfW))
            && (inRange(this.enemyBullets[this.bulletIter].posY + this.enemyBullets[this.bulletIter].halfH, this.enemies[this.enemyIter].posY + this.enemies[this.enemyIter].halfH, this.enemyBullets[this.bulletIter].halfH + this.enemies[this.enemyIter].halfH)))
          {
            this.enemyBullets[this.bulletIter].active = false;
          }
          this.enemyIter += 1;
        }
      }
      this.bulletIter += 1;
    }
  }

  /**
   * Works in two passes. First, unless suspended, each enemy bullet touching the player is removed
   * and, without invincibility, deals its damage and places a hit spark halfway between bullet and
   * player. Then each enemy touching the player trades damage: the enemy loses player.damage (15)
   * and the player loses the enemy's damage, while walls 88 and 98 cost the player 8 hp and take
   * none.
   */
  private void checkCollisions() {
    if (!this.suspended) {
      this.bulletIter = 0;
      while (this.bulletIter < 52) {
        // The player's box is centred at posX + 6 + 11 and posY + 2 + 9, using the half sizes set
        // in allocate.
        if ((this.enemyBullets[this.bulletIter].active) && (this.player.active)
          && (inRange(this.enemyBullets[this.bulletIter].posX + this.enemyBullets[this.bulletIter].halfW, this.player.posX + 6 + this.player.halfW, this.enemyBullets[this.bulletIter].halfW + this.player.halfW))
          && (inRange(this.enemyBullets[this.bulletIter].posY + this.enemyBullets[this.bulletIter].halfH, this.player.posY + 2 + this.player.halfH, this.enemyBullets[this.bulletIter].halfH + this.player.halfH)))
        {
          this.enemyBullets[this.bulletIter].active = false;

          if (!this.invincible) {
            this.player.hp -= this.enemyBullets[this.bulletIter].damage;

            onPlayerHit();

            if (!this.player.dying) {
              this.player.hitFlash = true;
              this.player.hitFrame = 0;

              this.player.hitOffsetX = ((this.enemyBullets[this.bulletIter].posX - this.player.posX) / 2);

              this.player.hitOffsetY = ((this.enemyBullets[this.bulletIter].posY - this.player.posY) / 2);
            }
          }
        }
        this.bulletIter += 1;
      }
    }

    this.enemyIter = 0;
    while (this.enemyIter < 64) {
      if ((this.enemies[this.enemyIter].active) && (this.player.active)) {
        // Bosses and their parts, types 11 to 20, use their position unshifted as the hitbox, as
        // do walls and types 50, 51 and 80.
        if ((this.enemies[this.enemyIter].type >= 11) && (this.enemies[this.enemyIter].type <= 20)) {
          this.offsetX = 0;
          this.offsetY = 0;
        }
        else if ((this.enemies[this.enemyIter].type > 10) && ((this.enemies[this.enemyIter].type < 100) || (this.enemies[this.enemyIter].type > 110))) {
          if ((isWallType()) || (this.enemies[this.enemyIter].type == 50) || (this.enemies[this.enemyIter].type == 51) || (this.enemies[this.enemyIter].type == 80)) {
            this.offsetX = 0;
            this.offsetY = 0;
          }
        }
        else
        {
          // Base types 0 to 10, and their 100+ appearing forms, use per-type hitbox offsets. Types
          // 11 to 20, 50, 51, 80 and wall-like types use no offset.
          this.offsetX = HIT_OFFSET_X[(this.enemies[this.enemyIter].type >= 100 ? this.enemies[this.enemyIter].type - 100 : this.enemies[this.enemyIter].type)];
          this.offsetY = HIT_OFFSET_Y[(this.enemies[this.enemyIter].type >= 100 ? this.enemies[this.enemyIter].type - 100 : this.enemies[this.enemyIter].type)];
        }

        if ((inRange(this.enemies[this.enemyIter].posX + this.offsetX + this.enemies[this.enemyIter].halfW, this.player.posX + 6 + this.player.halfW, this.enemies[this.enemyIter].halfW + this.player.halfW))
          && (inRange(this.enemies[this.enemyIter].posY + this.offsetY + this.enemies[this.enemyIter].halfH, this.player.posY + 2 + this.player.halfH, this.enemies[this.enemyIter].halfH + this.player.halfH))
          && (!this.enemies[this.enemyIter].dying))
        {
          // Example: a level-1 type-0 enemy with 5 hp dies from the 15 contact damage, and the
          // player loses 1 hp.
          if ((this.enemies[this.enemyIter].type != 88) && (this.enemies[this.enemyIter].type != 98)) {
            this.lastDamage = this.player.damage;
            this.enemies[this.enemyIter].hp -= this.lastDamage;
            applyBossDamage();
            onEnemyKilled();

            this.player.hp -= this.enemies[this.enemyIter].damage;
            onPlayerHit();
          } else {
            this.player.hp -= 8;
            onPlayerHit();
          }
        }
      }
      this.enemyIter += 1;
    }
  }

  /**
   * True when the enemy at enemyIter is a wall, type 88 or 98.
   */
  private boolean isWallType() {
    return (this.enemies[this.enemyIter].type == 88) || (this.enemies[this.enemyIter].type == 98);
  }

  /**
   * Checks each active shot against each living enemy. Walls absorb the shot without damage. Other
   * enemies lose the shot's damage, go through the mid-boss and kill checks, and if still alive
   * flash with knockback at the hit point. The break ends the enemy scan, so one shot damages at
   * most one enemy.
   */
  private void checkPlayerShotHits() {
    this.bulletIter = 0;
    while (this.bulletIter < 25) {
      if (this.playerShots[this.bulletIter].active) {
        this.enemyIter = 0;
        while (this.enemyIter < 64) {
          if ((this.enemies[this.enemyIter].active) && (!this.enemies[this.enemyIter].dying) && (this.player.active)) {
            if (isWallType()) {
              if ((inRange(this.playerShots[this.bulletIter].posX + this.playerShots[this.bulletIter].halfW, this.enemies[this.enemyIter].posX + this.enemies[this.enemyIter].halfW, this.playerShots[this.bulletIter].halfW + this.enemies[this.enemyIter].halfW))
                && (inRange(this.playerShots[this.bulletIter].posY + this.playerShots[this.bulletIter].halfH, this.enemies[this.enemyIter].posY + this.enemies[this.enemyIter].halfH, this.playerShots[this.bulletIter].halfH + this.enemies[this.enemyIter].halfH)))
              {
                this.playerShots[this.bulletIter].active = false;
              }
            }
            else {
              if (((this.enemies[this.enemyIter].type >= 11) && (this.enemies[this.enemyIter].type <= 20)) || (this.enemies[this.enemyIter].type == 50) || (this.enemies[this.enemyIter].type == 51) || (this.enemies[this.enemyIter].type == 80)) {
                this.offsetX = 0;
                this.offsetY = 0;
              }
              else if ((this.enemies[this.enemyIter].type <= 10) || ((this.enemies[this.enemyIter].type >= 100) && (this.enemies[this.enemyIter].type <= 110)))
              {
                this.offsetX = HIT_OFFSET_X[(this.enemies[this.enemyIter].type >= 100 ? this.enemies[this.enemyIter].type - 100 : this.enemies[this.enemyIter].type)];
                this.offsetY = HIT_OFFSET_Y[(this.enemies[this.enemyIter].type >= 100 ? this.enemies[this.enemyIter].type - 100 : this.enemies[this.enemyIter].type)];
              }

              if ((inRange(this.playerShots[this.bulletIter].posX + this.playerShots[this.bulletIter].halfW, this.enemies[this.enemyIter].posX + this.offsetX + this.enemies[this.enemyIter].halfW, this.playerShots[this.bulletIter].halfW + this.enemies[this.enemyIter].halfW))
                && (inRange(this.playerShots[this.bulletIter].posY + this.playerShots[this.bulletIter].halfH, this.enemies[this.enemyIter].posY + this.offsetY + this.enemies[this.enemyIter].halfH, this.playerShots[this.bulletIter].halfH + this.enemies[this.enemyIter].halfH)))
              {
                this.playerShots[this.bulletIter].active = false;

                this.lastDamage = this.playerShots[this.bulletIter].damage;
                this.enemies[this.enemyIter].hp -= this.lastDamage;
                applyBossDamage();
                onEnemyKilled();

                if (!this.enemies[this.enemyIter].dying) {
                  this.enemies[this.enemyIter].hitFlash = true;

                  this.enemies[this.enemyIter].knockback = 1;
                  this.enemies[this.enemyIter].hitFrame = 0;

                  this.enemies[this.enemyIter].hitOffsetX = (this.playerShots[this.bulletIter].posX - this.enemies[this.enemyIter].posX);

                  this.enemies[this.enemyIter].hitOffsetY = ((this.playerShots[this.bulletIter].posY - this.enemies[this.enemyIter].posY) / 2);
                }
                break;
              }
            }
          }
          this.enemyIter += 1;
        }
      }
      this.bulletIter += 1;
    }
  }

  /**
   * Pickups fall 2 px per tick and are dropped once they leave the area 0 to 320 by 0 to 240.
   */
  private void movePickups() {
    this.enemyIndex = 0;
    while (this.enemyIndex < 25) {
      if (this.pickups[this.enemyIndex].active) {
        this.pickups[this.enemyIndex].posY += 2;
        if ((this.pickups[this.enemyIndex].posY > 240) || (this.pickups[this.enemyIndex].posX < 0) || (this.pickups[this.enemyIndex].posX > 320) || (this.pickups[this.enemyIndex].posY < 0))
        {
          this.pickups[this.enemyIndex].active = false;
        }
      }
      this.enemyIndex += 1;
    }
  }

  /**
   * Collects pickups that touch the player's hitbox and adds each one's score. A star adds to
   * stars and a bomb adds one bomb up to 3. A power-up raises mode by 3, and on reaching 6 caps it
   * there and restarts powerTimer. Health adds 7 hp, or sets 21 from 14 up. Example: hp 10 becomes
   * 17, and hp 15 becomes 21.
   */
  private void collectPickups() {
    if (this.player.dying) {
      return;
    }
    this.pickupIndex = 0;
    while (this.pickupIndex < 25) {
      if ((this.pickups[this.pickupIndex].active)
        && (inRange(this.pickups[this.pickupIndex].posX + this.pickups[this.pickupIndex].halfW, this.player.posX + 6 + this.player.halfW, this.pickups[this.pickupIndex].halfW + this.player.halfW))
        && (inRange(this.pickups[this.pickupIndex].posY + this.pickups[this.pickupIndex].halfH, this.player.posY + 2 + this.player.halfH, this.pickups[this.pickupIndex].halfH + this.player.halfH))
        && (this.player.active))
      {
        playMusic(1);

        this.player.score += this.pickups[this.pickupIndex].score;
        this.pickups[this.pickupIndex].active = false;

        switch (this.pickups[this.pickupIndex].type) {
        case 0:
          this.stars += 1;
          break;
        case 1:
          if (this.player.bombs < 3)
            this.player.bombs += 1;
          break;
        case 2:
          this.player.mode += 3;

          if (this.player.mode >= 6) {
            this.powerTimer = (1000 * POWER_DURATION[(this.level - 1)] / 60);

            this.player.mode = 6;
          }
          break;
        case 3:
          if (this.player.hp >= 14) {
            this.player.hp = 21;
            break;
          }
          this.player.hp += 7;
          break;
        default:
          break;
        }
      }
      this.pickupIndex += 1;
    }
  }

  /**
   * Moves the player 4 px per tick for each held direction flag. Limits are checked before the
   * step, so x can reach 2 to 289 and y -3 to 219, a little outside the 0 to 286 clamp that
   * handleGameKey uses.
   */
  private void applyDirectionKeys()
  {
    if ((!this.player.active) || (this.player.dying)) {
      return;
    }
    if (this.keyUpLeft) {
      if (this.player.posY > 0)
        this.player.posY -= 4;
      if (this.player.posX > 5)
        this.player.posX -= 4;
    }
    if (this.keyUpRight) {
      if (this.player.posY > 0)
        this.player.posY -= 4;
      if (this.player.posX < 286)
        this.player.posX += 4;
    }
    if (this.keyDownLeft) {
      if (this.player.posX > 5)
        this.player.posX -= 4;
      if (this.player.posY < 216)
        this.player.posY += 4;
    }
    if (this.keyDownRight) {
      if (this.player.posX < 286)
        this.player.posX += 4;
      if (this.player.posY < 216)
        this.player.posY += 4;
    }
    if ((this.keyUp) && (this.player.posY > 0))
      this.player.posY -= 4;

    if ((this.keyDown) && (this.player.posY < 216))
      this.player.posY += 4;

    if ((this.keyRight) && (this.player.posX < 286))
      this.player.posX += 4;

    if ((this.keyLeft) && (this.player.posX > 5))
      this.player.posX -= 4;
  }

  /**
   * Steps living enemies along their paths once per tick, with animFrame cycling 0 to 15. Dying
   * enemies only drift down with the scroll until removeDead retires them.
   */
  private void animateEnemies()
  {
    this.enemyIndex = 0;
    while (this.enemyIndex < 64) {
      if ((this.enemies[this.enemyIndex].active) && (!this.enemies[this.enemyIndex].dying)) {
        this.enemies[this.enemyIndex].animFrame = ((this.enemies[this.enemyIndex].animFrame + 1) % 16);

        stepEnemyFrame();
      } else if ((this.enemies[this.enemyIndex].dying) && (this.scrolledThisTick)) {
        this.enemies[this.enemyIndex].posY += 1;
      }
      this.enemyIndex += 1;
    }
  }

  // Each path step holds three bytes: move command, fire tick and fire pattern.
  private void stepEnemyFrame() {
    // Bosses loop a middle stretch of their path instead of running it out. Level 1's boss returns
    // to step 2 after step 10, level 2's mid-boss after step 3 and its boss after step 2, and
    // level 3's boss after step 5, where it also spawns two helpers on path 8 in the slots five
    // and six places after its own.
    if (this.enemies[this.enemyIndex].isBoss) {
      if (this.level == 1) {
        if ((this.bossFight) && (this.enemies[this.enemyIndex].step > 10)) {
          this.enemies[this.enemyIndex].step = 2;
          this.enemies[this.enemyIndex].stepTick = 0;
        }
      }
      else if (this.level == 2) {
        if (this.midBossFight) {
          if (this.enemies[this.enemyIndex].step > 3) {
            this.enemies[this.enemyIndex].step = 2;
            this.enemies[this.enemyIndex].stepTick = 0;
          }
        }
        else if ((this.bossFight) && (this.enemies[this.enemyIndex].step > 2)) {
          this.enemies[this.enemyIndex].step = 2;
          this.enemies[this.enemyIndex].stepTick = 0;
        }
      }
      else if ((this.level == 3) && (this.bossFight) && (this.enemies[this.enemyIndex].step > 5)) {
        this.enemies[this.enemyIndex].step = 2;
        this.enemies[this.enemyIndex].stepTick = 0;

        this.enemies[(this.enemyIndex + 5)].spawnAt(5, 5);
        this.enemies[(this.enemyIndex + 5)].dropType = 0;
        this.enemies[(this.enemyIndex + 5)].mode = 8;
        this.enemies[(this.enemyIndex + 5)].halfW = 0;
        this.enemies[(this.enemyIndex + 5)].halfH = 0;
        this.enemies[(this.enemyIndex + 5)].speed = 8;
        this.enemies[(this.enemyIndex + 5)].damage = 5;
        this.enemies[(this.enemyIndex + 5)].score = 200;

        this.enemies[(this.enemyIndex + 6)].spawnAt(200, 5);
        this.enemies[(this.enemyIndex + 6)].dropType = 0;
        this.enemies[(this.enemyIndex + 6)].mode = 8;
        this.enemies[(this.enemyIndex + 6)].halfW = 0;
        this.enemies[(this.enemyIndex + 6)].halfH = 0;
        this.enemies[(this.enemyIndex + 6)].speed = 8;
        this.enemies[(this.enemyIndex + 6)].damage = 5;
        this.enemies[(this.enemyIndex + 6)].score = 200;
      }
    }

    // Step k keeps its three bytes at path offsets 3k + 2 to 3k + 4, and offset 2 holds the path's
    // last step index. Offsets 0, 1, 3 and 4 also serve as the spawn header read by spawnEnemy and
    // configureEnemy.
    this.moveCmd = (short)pathByte(this.enemies[this.enemyIndex].mode, this.enemies[this.enemyIndex].step * 3 + 2);

    this.fireTick = (short)pathByte(this.enemies[this.enemyIndex].mode, this.enemies[this.enemyIndex].step * 3 + 3);

    this.firePattern = (short)pathByte(this.enemies[this.enemyIndex].mode, this.enemies[this.enemyIndex].step * 3 + 4);

    this.pathLength = (short)pathByte(this.enemies[this.enemyIndex].mode, 2);

    // A step lasts until stepTick equals its fire tick; then the pattern fires and the next step
    // starts at 0. Example: a fire tick of 10 keeps a step for 11 ticks, and the move command
    // decoded above still applies on the tick of the change.
    if (this.enemies[this.enemyIndex].stepTick == this.fireTick) {
      if (this.firePattern != 0) {
        spawnBulletPattern(this.enemies[this.enemyIndex].type, this.firePattern);
      }
      // At the path's end, enemies in a boss fight leave at once. Other enemies restart at step 1
      // if still on the 320 by 240 screen and are removed otherwise, counting in enemiesGone.
      if (this.bossFight) {
        if (this.enemies[this.enemyIndex].step == this.pathLength)
        {
          this.enemies[this.enemyIndex].appearFrame = 0;
          this.enemies[this.enemyIndex].spawnFrame = 0;
          this.enemies[this.enemyIndex].spawning = false;
          this.enemies[this.enemyIndex].active = false;
          this.enemiesGone += 1;

          return;
        }
      }
      else if (this.enemies[this.enemyIndex].step == this.pathLength) {
        this.enemies[this.enemyIndex].step = 0;
        if ((this.enemies[this.enemyIndex].posX > 320) || (this.enemies[this.enemyIndex].posX < 0) || (this.enemies[this.enemyIndex].posY < 0) || (this.enemies[this.enemyIndex].posY > 240))
        {
          this.enemies[this.enemyIndex].appearFrame = 0;
          this.enemies[this.enemyIndex].spawnFrame = 0;
          this.enemies[this.enemyIndex].spawning = false;
          this.enemies[this.enemyIndex].active = false;
          this.enemiesGone += 1;

          return;
        }
      }
      this.enemies[this.enemyIndex].step += 1;
      this.enemies[this.enemyIndex].stepTick = -1;
    }
    this.enemies[this.enemyIndex].stepTick += 1;

    // Per-type poses: type 0 shows firing during command 27, and type 4 during command 38 except
    // on the step's first tick. Type 1 under command 26 drops 4 px instead of making its normal
    // move.
    switch (this.enemies[this.enemyIndex].type) {
    case 0:
      if (this.moveCmd == 27)
        this.enemies[this.enemyIndex].firing = true;
      else
        this.enemies[this.enemyIndex].firing = false;
      break;
    case 1:
      if (this.moveCmd == 26) {
        this.enemies[this.enemyIndex].posY += 4;
        return;
      }
      break;
    case 4:
      if ((this.moveCmd == 38) && (this.enemies[this.enemyIndex].stepTick != 0))
        this.enemies[this.enemyIndex].firing = true;
      else
        this.enemies[this.enemyIndex].firing = false;
      break;
    default:
      break;
    }
    // Commands 0 to 8 and 27 add 1 px down so the enemy rides with the scrolling background.
    // Scrolling stops in boss fights and after a clear, so this 1 px is taken back then.
    if (((this.midBossFight) || (this.bossFight) || (this.stageClear)) && ((this.moveCmd <= 8) || (this.moveCmd == 27))) {
      this.enemies[this.enemyIndex].posY -= 1;
    }
    // Commands 0 to 3 move right, left, down and up by speed, and 4 to 7 move diagonally by speed
    // - 1, both with the 1 px drift; 9 to 16 make the same moves without drift. 18 to 25 move at
    // uneven slopes, 8 and 34 only drift, 35 rises 1 px, 38 speeds up the animation (17 does so
    // for type 4), and 33, 39 and 40 hold still. Example: speed 4 under command 4 moves 3 right
    // and 4 down.
    switch (this.moveCmd) {
    case 0:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 1:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 2:
    case 30:
    case 31:
    case 32:
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 3:
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 4:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 5:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 6:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 7:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 8:
    case 34:
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 9:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed;
      break;
    case 10:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed;
      break;
    case 11:
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed;
      break;
    case 12:
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed;
      break;
    case 13:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      break;
    case 14:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      break;
    case 15:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      break;
    case 16:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      break;
    case 17:
      if (this.enemies[this.enemyIndex].type == 4) {
        this.enemies[this.enemyIndex].animFrame = ((this.enemies[this.enemyIndex].animFrame + 4) % 16);
      }
      break;
    case 18:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 2;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      break;
    case 19:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 2;
      break;
    case 20:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 2;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 1;
      break;
    case 21:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY += this.enemies[this.enemyIndex].speed - 2;
      break;
    case 22:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 3;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      break;
    case 23:
      this.enemies[this.enemyIndex].posX += this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 3;
      break;
    case 24:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 3;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 1;
      break;
    case 25:
      this.enemies[this.enemyIndex].posX -= this.enemies[this.enemyIndex].speed - 1;
      this.enemies[this.enemyIndex].posY -= this.enemies[this.enemyIndex].speed - 3;
      break;
    case 27:
      if (this.enemies[this.enemyIndex].type == 1) {
        this.enemies[this.enemyIndex].animFrame = ((this.enemies[this.enemyIndex].animFrame + 1) % 16);
      }
      this.enemies[this.enemyIndex].posY += 1;
      break;
    case 33:
      break;
    case 35:
      this.enemies[this.enemyIndex].posY -= 1;
      break;
    case 38:
      this.enemies[this.enemyIndex].animFrame = ((this.enemies[this.enemyIndex].animFrame + 4) % 16);
      break;
    case 39:
    case 40:
      break;
    default:
      break;
    }
  }

  /**
   * Fires a volley once more than 4 ticks have passed since the last one, except in the title
   * state and while dying. mode / 3 sets the volley's size: modes 0 to 2 fire 1 shot, 3 to 5 fire
   * 3, and 6 fires 5. Each shot goes in a free slot found by scanning forward, and when slots run
   * out the volley is cut short.
   */
  private void spawnPlayerShots()
  {
    if ((this.state == 3) || (this.player.dying) || (this.fireDelay <= 4)) {
      return;
    }
    this.shotIndex = 0;
    this.shotSlots[this.shotIndex] = 0;
    while (this.shotSlots[this.shotIndex] < 25) {
      if (!this.playerShots[this.shotSlots[this.shotIndex]].active) {
        this.fireDelay = 0;

        setupShot(2, 2, 3);

        this.shotSlots[(this.shotIndex + 1)] = (this.shotSlots[this.shotIndex] + 1);

        this.shotIndex += 1;

        // Returns as soon as the volley has all its shots; otherwise the scan continues for the
        // next shot.
        if ((this.player.mode / 3 == 0) || ((this.player.mode / 3 == 1) && (this.shotIndex == 3)) || ((this.player.mode / 3 == 2) && (this.shotIndex == 5))) {
          return;
        }
      }

      this.shotSlots[this.shotIndex] += 1;
    }
  }

  /**
   * Fills the shot at shotSlots[shotIndex], with shotIndex picking the muzzle point and direction.
   * Damage is 3 + level - 1, so 3 to 5. Shot 0 goes straight up at 8 px per tick, shots 1 and 2
   * drift 2 px sideways, and shots 3 and 4 drift 4 px.
   */
  private void setupShot(int halfW, int halfH, int damage)
  {
    this.playerShots[this.shotSlots[this.shotIndex]].mode = (this.player.mode % 3);
    this.playerShots[this.shotSlots[this.shotIndex]].slot = this.shotIndex;
    this.playerShots[this.shotSlots[this.shotIndex]].halfW = halfW;
    this.playerShots[this.shotSlots[this.shotIndex]].halfH = halfH;
    this.playerShots[this.shotSlots[this.shotIndex]].damage = (damage + (this.level - 1));
    switch (this.shotIndex) {
    case 0:
      this.playerShots[this.shotSlots[this.shotIndex]].activate(this.player.posX + 12, this.player.posY - 3);

      this.playerShots[this.shotSlots[this.shotIndex]].vx = 0;
      this.playerShots[this.shotSlots[this.shotIndex]].vy = -8;
      break;
    case 1:
      this.playerShots[this.shotSlots[this.shotIndex]].activate(this.player.posX + 10, this.player.posY);

      this.playerShots[this.shotSlots[this.shotIndex]].vx = -2;
      this.playerShots[this.shotSlots[this.shotIndex]].vy = -8;
      break;
    case 2:
      this.playerShots[this.shotSlots[this.shotIndex]].activate(this.player.posX + 14, this.player.posY);

      this.playerShots[this.shotSlots[this.shotIndex]].vx = 2;
      this.playerShots[this.shotSlots[this.shotIndex]].vy = -8;
      break;
    case 3:
      this.playerShots[this.shotSlots[this.shotIndex]].activate(this.player.posX + 8, this.player.posY + 3);

      this.playerShots[this.shotSlots[this.shotIndex]].vx = -4;
      this.playerShots[this.shotSlots[this.shotIndex]].vy = -8;
      break;
    case 4:
      this.playerShots[this.shotSlots[this.shotIndex]].activate(this.player.posX + 16, this.player.posY + 3);

      this.playerShots[this.shotSlots[this.shotIndex]].vx = 4;
      this.playerShots[this.shotSlots[this.shotIndex]].vy = -8;
      break;
    default:
      break;
    }
  }

  /**
   * Shots are tested before they move, so a shot ends one step beyond the 2 to 322 by 2 to 260 box
   * before it is dropped.
   */
  private void moveShots()
  {
    this.updateIndex = 0;
    while (this.updateIndex < 25) {
      if (this.playerShots[this.updateIndex].active) {
        if ((this.playerShots[this.updateIndex].posY >= 2) && (this.playerShots[this.updateIndex].posX >= 2) && (this.playerShots[this.updateIndex].posX <= 322) && (this.playerShots[this.updateIndex].posY <= 260))
        {
          this.playerShots[this.updateIndex].posX += this.playerShots[this.updateIndex].vx;
          this.playerShots[this.updateIndex].posY += this.playerShots[this.updateIndex].vy;
        }
        else
        {
          this.playerShots[this.updateIndex].active = false;
        }
      }
      this.updateIndex += 1;
    }
  }

  /**
   * Runs once per tick. In the level-2 mid-boss fight and in boss fights it rewinds stageTime and
   * spawnIndex past the loop end so spawns replay. In normal play it scrolls 1 px every 2 ticks.
   * After a clear it counts endTimer, starting the fly-out past 100 and opening the stats screen
   * (state 16) past 135.
   */
  private void advanceTimers()
  {
    if (this.midBossFight) {
      if ((this.level == 2) && (this.stageTime > this.midBossLoopEnd[(this.level - 1)]))
      {
        this.stageTime = this.midBossLoopTime[(this.level - 1)];

        this.spawnIndex = this.midBossLoopSpawn[(this.level - 1)];
      }
    }
    else if (this.bossFight) {
      if (this.stageTime > this.bossLoopEnd[(this.level - 1)])
      {
        this.stageTime = this.bossLoopTime[(this.level - 1)];

        this.spawnIndex = this.bossLoopSpawn[(this.level - 1)];
      }
    }
    else if (!this.stageClear) {
      this.scrollTicks += 1;

      if (this.scrollTicks % 2 == 0) {
        this.scrollOffset += 1;

        this.scrolledThisTick = true;
      }
    }
    else {
      this.endTimer += 1;

      if (this.endTimer > 100)
        this.flyOut = true;
      if (this.endTimer > 135) {
        this.flyOut = false;

        this.stageTime = -1;

        setState(16);
      }
    }
  }

  /**
   * The digit keys 2 and 8 act like the negative up and down codes, and 5 like the confirm codes.
   */
  private void handleMenuKey(int keyCode) {
    // The click request for track 20 plays nothing, because playMusic accepts only tracks 0 and 5
    // to 10.
    if ((keyCode == -1) || (keyCode == KEY_NUM2) || (keyCode == -2) || (keyCode == KEY_NUM8) || (keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6) || (keyCode == -7))
    {
      playMusic(20);
    }
    // Up and down wrap over the six entries: from 0, up gives (0 + 5) % 6 = 5. Confirm opens level
    // select (3098), help, high scores, sound options or contact, or quits; -7 returns to the
    // title.
    if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
      this.cursorLeftX = -19;
      this.cursorRightX = 176;
      this.menuIndex = ((this.menuIndex + 6 - 1) % 6);
    } else if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
      this.cursorLeftX = -19;
      this.cursorRightX = 176;
      this.menuIndex = ((this.menuIndex + 1) % 6);
    } else if (keyCode == -7) {
      setState(3);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 0)) {
      setState(3098);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 1)) {
      setState(5);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 2)) {
      setState(7);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 3)) {
      setState(6);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 4)) {
      setState(STATE_ABOUT);
    } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 5)) {
      exit();
    }
  }

  /**
   * Left or up turns back and right or down turns forward through pages 0 to 2, wrapping at both
   * ends. Confirm or -7 leaves to the pause menu when entered from play and to the main menu
   * otherwise.
   */
  private void handleHelpKey(int keyCode) {
    if ((keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == -7) || (keyCode == KEY_NUM5) || (keyCode == -5))
    {
      playMusic(20);
    }
    if ((keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == -1) || (keyCode == KEY_NUM2)) {
      if (this.helpPage == 0)
      {
        this.helpPage = 2;
        this.pageDirection = 0;
      }
      else
      {
        this.helpPage = (this.helpPage > 0 ? this.helpPage - 1 : 0);
        this.pageDirection = 1;
      }
    } else if ((keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == -2) || (keyCode == KEY_NUM8))
    {
      if (this.helpPage == 2) {
        this.pageDirection = 1;
        this.helpPage = 0;
      }
      else
      {
        this.helpPage = (this.helpPage < 2 ? this.helpPage + 1 : 2);
        this.pageDirection = 0;
      }
    }
    else if ((keyCode == -7) || (keyCode == KEY_NUM5) || (keyCode == -5))
    {
      if (this.returnState == 9) setState(15); else setState(4);
    }
  }

  /**
   * Leaves the way the other sub-pages do. Digit 1 asks the platform to open a fixed web address,
   * and a failure is ignored.
   */
  private void handleAboutKey(int keyCode) {
    if ((keyCode == -7) || (keyCode == KEY_NUM2))
    {
      if (this.returnState == 9) setState(15); else setState(4);
    }
    else if (keyCode == KEY_NUM1)
      try
      {
        this.midlet.platformRequest("http://wap.publisher.example/recommend/index.asp");
      }
      catch (Exception e) { }
  }

  /**
   * Accepts only key -7, and only after paintStats has finished and holds statsTimer at 20. After
   * levels 1 and 2 it loads the next level (loadLevel adds 1) and resumes play; after level 3 it
   * records and saves the run and returns to the title.
   */
  private void handleStatsKey(int keyCode)
  {
    if ((keyCode != -7) || (this.statsTimer != 20)) {
      return;
    }
    if (this.level <= 2)
    {
      loadLevel();

      setState(9);
    } else {
      insertScore();
      insertStars();
      saveRecords();

      setState(3);
    }
  }

  /**
   * Left and right both flip the sound setting. Confirm or back returns to the previous screen and
   * saves the setting, and turning sound off stops the current music at once.
   */
  private void handleSoundKey(int keyCode)
  {
    if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
      this.soundOn = ((this.soundOn + 1) % 2);
      playMusic(20);
    } else if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
      this.soundOn = ((this.soundOn + 1) % 2);
      playMusic(20);
    } else if ((keyCode == -7) || (keyCode == KEY_NUM5) || (keyCode == -5))
    {
      playMusic(20);
      if (this.returnState == 9) setState(15); else setState(4);
      saveRecords();
    }

    if (this.soundOn == 0)
      stopMusic();
  }

  private void handleHighscoreKey(int keyCode) {
    if ((keyCode == -7) || (keyCode == KEY_NUM5) || (keyCode == -5))
    {
      playMusic(20);
      if (this.returnState == 9) setState(15); else setState(4);
    }
  }

  /**
   * Five entries that wrap like the main menu. -7, or confirm on entry 0, resumes play; entries 1
   * to 3 open help, high scores and sound; entry 4 returns to the title without saving the run.
   */
  private void handlePauseMenuKey(int keyCode) {
    if ((keyCode == -1) || (keyCode == KEY_NUM2) || (keyCode == -2) || (keyCode == KEY_NUM8) || (keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6) || (keyCode == -7))
    {
      playMusic(20);
    }
    if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
      this.cursorLeftX = -19;
      this.cursorRightX = 176;
      this.menuIndex = ((this.menuIndex + 5 - 1) % 5);
    } else if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
      this.cursorLeftX = -19;
      this.cursorRightX = 176;
      this.menuIndex = ((this.menuIndex + 1) % 5);
    }
    else if ((((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 0)) || (keyCode == -7)) setState(9);
    else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 1)) setState(5);
    else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 2)) setState(7);
    else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 3)) setState(6);
    else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 4))
    {
      this.menuIndex = 0;
      setState(3);
    }
  }

  /**
   * A press moves the player 4 px at once and also sets the held flag that applyDirectionKeys
   * keeps using each tick, so the first tick after a press moves the player twice. x is clamped to
   * 0 to 286 here, and y steps only while it is inside 0 to 216.
   */
  private void handleGameKey(int keyCode)
  {
    switch (keyCode)
    {
    // Opens item screen 9006 by direct assignment, skipping setState, so the music and menu state
    // stay as they were.
    case -7:
      this.state = 9006;
      break;
    case -6:
      // Pauses the game; returnState 9 sends the pause menu's sub-pages back to it.
      stopMusic();
      this.returnState = 9;
      setState(15);
      break;
    case -5:
    case KEY_NUM5:
      break;
    case -4:
    case KEY_NUM6:
      this.keyRight = true;

      this.facing = 2;
      this.player.posX += 4;
      if (this.player.posX > 286)
        this.player.posX = 286;
      break;
    case -3:
    case KEY_NUM4:
      this.keyLeft = true;

      this.facing = 1;
      this.player.posX -= 4;
      if (this.player.posX < 0)
        this.player.posX = 0;
      break;
    case -2:
    case KEY_NUM8:
      this.keyDown = true;

      this.facing = 0;
      if (this.player.posY < 216)
        this.player.posY += 4;
      break;
    case -1:
    case KEY_NUM2:
      this.keyUp = true;

      this.facing = 0;
      if (this.player.posY > 0)
        this.player.posY -= 4;
      break;
    case KEY_NUM0:
      // Starts a bomb when one is left and the player is alive and not suspended; update applies
      // it on the next tick.
      if ((!this.suspended) && (this.player.bombs > 0) && (this.player.active) && (!this.player.dying)) {
        playMusic(2);

        this.player.bombs -= 1;

        this.bombActive = true;

        this.scrolledThisTick = false;
      }
      break;
    case KEY_NUM1:
      this.keyUpLeft = true;

      this.facing = 1;
      this.player.posX -= 4;
      if (this.player.posX < 0)
        this.player.posX = 0;
      if (this.player.posY > 0)
        this.player.posY -= 4;
      break;
    case KEY_NUM3:
      this.keyUpRight = true;

      this.facing = 2;
      this.player.posX += 4;
      if (this.player.posX > 286)
        this.player.posX = 286;
      if (this.player.posY > 0)
        this.player.posY -= 4;
      break;
    case KEY_NUM7:
      this.keyDownLeft = true;

      this.facing = 1;
      this.player.posX -= 4;
      if (this.player.posX < 0)
        this.player.posX = 0;
      if (this.player.posY < 216)
        this.player.posY += 4;
      break;
    case KEY_NUM9:
      this.keyDownRight = true;

      this.facing = 2;
      this.player.posX += 4;
      if (this.player.posX > 286)
        this.player.posX = 286;
      if (this.player.posY < 216)
        this.player.posY += 4;
      break;
    default:
      break;
    }
  }

  /**
   * Clears the flag of the released key. facing returns to straight on any release, even while
   * another direction is still held.
   */
  protected void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM6:
    case -4:
      this.keyRight = false;
      break;
    case KEY_NUM4:
    case -3:
      this.keyLeft = false;
      break;
    case KEY_NUM8:
    case -2:
      this.keyDown = false;
      break;
    case KEY_NUM2:
    case -1:
      this.keyUp = false;
      break;
    case KEY_NUM1:
      this.keyUpLeft = false;
      break;
    case KEY_NUM3:
      this.keyUpRight = false;
      break;
    case KEY_NUM7:
      this.keyDownLeft = false;
      break;
    case KEY_NUM9:
      this.keyDownRight = false;
      break;
    default:
      break;
    }

    this.facing = 0;
  }

  /**
   * Routes the key to the handler of the current screen, then repaints. The intro skips to
   * loading, and the title opens the main menu on any key.
   */
  protected void keyPressed(int keyCode)
  {
    switch (this.state)
    {
    case 1:
      this.state = 2;
      break;
    case 3:
      setState(4);
      break;
    case 4:
      handleMenuKey(keyCode);
      break;
    case 5:
      handleHelpKey(keyCode);
      break;
    case 6:
      handleSoundKey(keyCode);
      break;
    case 7:
      handleHighscoreKey(keyCode);
      break;
    case 9:
      if ((!this.autoMove) && (!this.flyOut))
        handleGameKey(keyCode);
      break;
    case STATE_ABOUT:
      handleAboutKey(keyCode);
      break;
    case 15:
      handlePauseMenuKey(keyCode);
      break;
    case 16:
      handleStatsKey(keyCode);
      break;
    // Level select with three wrapping entries. Confirm resets the player and sets level to the
    // entry index, and loadLevel adds 1, so entry 0 starts level 1; -7 goes back to the main menu.
    case 3098:
      if ((keyCode == -1) || (keyCode == KEY_NUM2) || (keyCode == -2) || (keyCode == KEY_NUM8) || (keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6) || (keyCode == -7)) {
        playMusic(20);
      }
      if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
        this.cursorLeftX = -19;
        this.cursorRightX = 176;
        this.menuIndex = ((this.menuIndex + 3 - 1) % 3);
      } else if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
        this.cursorLeftX = -19;
        this.cursorRightX = 176;
        this.menuIndex = ((this.menuIndex + 1) % 3);
      }
      else if (keyCode == -7) {
        setState(4);
      } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 0)) {
        resetPlayer();

        this.level = 0;
        loadLevel();

        setState(9);
      } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 1)) {
        resetPlayer();

        this.level = 1;
        loadLevel();

        setState(9);
      } else if (((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == -6)) && (this.menuIndex == 2)) {
        resetPlayer();

        this.level = 2;
        loadLevel();

        setState(9);
      }
      break;
    case 9002:
    case 9003:
    case 9004:
      // On the activation screens, any key sends the request message with code 14, except -7 on
      // the first screen, which quits.
      if ((keyCode == -7) && (this.state == 9004)) exit(); else {
        submitScore(14);
      }
      break;
    case 9006:
      handleItemKey(keyCode);
      break;
    case 9007:
      handleStoryKey(keyCode);
      break;
    default:
      break;
    }
    repaint();
  }

  /**
   * Resets the clip and paints the current state. Several painters also advance animation
   * counters, so those animations run at the paint rate rather than the tick rate.
   */
  public void paint(Graphics g)
  {
    resetClip(g);
    switch (this.state) {
    case 0:
      break;
    case 1:
      paintIntro(g);
      break;
    case 2:
      paintLoading(g);
      break;
    case 3:
      drawBackdrop(g);
      paintTitleBanner(g);
      break;
    case 4:
      paintTitleMenu(g);
      break;
    case 5:
      paintHelp(g);
      break;
    case 6:
      paintSound(g);
      break;
    case 7:
      paintHighscore(g);
      break;
    case 9:
      paintGame(g);
      break;
    case STATE_ABOUT:
      paintContact(g);
      break;
    case 15:
      fillBackground(g, 0xFFFFFF);
      paintPauseMenu(g);
      break;
    case 16:
      paintStats(g);
      break;
    // Level select: three labels 23 px apart, with cursors at y 114 + 23 * menuIndex that slide in
    // like the main menu's.
    case 3098:
      drawBackdrop(g);
      g.setFont(this.largeFont);
      g.setColor(0xC6FFFD);
      g.drawString("第一关", 77, 116, Graphics.LEFT | Graphics.TOP);
      g.drawString("第二关", 77, 139, Graphics.LEFT | Graphics.TOP);
      g.drawString("第三关", 77, 162, Graphics.LEFT | Graphics.TOP);

      g.drawImage(this.cursorImage, this.cursorLeftX + 30, 74 + this.menuIndex * 23 + 40, Graphics.LEFT | Graphics.TOP);

      g.drawImage(this.cursorImage, this.cursorRightX + 30, 74 + this.menuIndex * 23 + 40, Graphics.LEFT | Graphics.TOP);

      if (this.cursorLeftX >= 20)
        this.cursorLeftX = 20;
      else {
        this.cursorLeftX += 4;
      }
      if (this.cursorRightX <= 136)
        this.cursorRightX = 136;
      else {
        this.cursorRightX -= 4;
      }
      break;
    case 9002:
    case 9003:
    case 9004:
      paintUnlock(g);
      break;
    case 9006:
      paintItemMenu(g);
      break;
    case 9007:
      paintEnding(g);
      break;
    default:
      break;
    }
  }

  protected void fillBackground(Graphics g, int color)
  {
    g.setColor(color);
    g.setClip(0, 0, 320, 240);
    g.fillRect(0, 0, 320, 240);
  }

  /**
   * Draws text with a 1 px outline by stamping it at the eight neighbouring offsets in
   * outlineColor and then once on top in textColor; the small font is restored afterwards.
   */
  private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor, Font font)
  {
    g.setClip(0, 0, 320, 240);
    g.setFont(font);
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.setColor(textColor);
    g.drawString(text, x, y, anchor);
    g.setFont(this.smallFont);
  }

  /**
   * Shows only a width-by-height window of image, taken at (srcX, srcY) and drawn at (x, y), by
   * clipping to the window and shifting the image by the source corner. Example: the digit 7 of
   * commonImages[21] is srcX 84, srcY 13, 12 by 17 px. The clip is reset to the full screen
   * afterwards.
   */
  protected void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    g.setClip(x, y, width, height);

    g.drawImage(image, x - srcX, y - srcY, 0);

    g.setClip(0, 0, 320, 240);
  }

  private void resetClip(Graphics g)
  {
    g.setClip(0, 0, 320, 240);
  }

  /**
   * Returns a value from min to max - 1, taken from the absolute value of a random int modulo the
   * span. max must be above min, since the span is the divisor.
   */
  public int randomRange(int min, int max)
  {
    return Math.abs(this.random.nextInt()) % (max - min) + min;
  }

  /**
   * Reveals splashImages[0] from left to right by clipping its width to introProgress, and shows
   * splashImages[1] above it once the reveal covers the full width. The translate leaves the
   * origin shifted for the rest of this paint.
   */
  protected void paintIntro(Graphics g)
  {
    fillBackground(g, 0xFFFFFF);

    if (this.introProgress >= this.splashImages[0].getWidth()) {
      g.setClip(0, 0, 320, 240);
      g.drawImage(this.splashImages[1], (320 - this.splashImages[1].getWidth()) / 2, (240 - this.splashImages[0].getHeight() - this.splashImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    g.translate((320 - this.splashImages[0].getWidth()) / 2, (240 - this.splashImages[0].getHeight() - this.splashImages[1].getHeight()) / 2 + this.splashImages[1].getHeight() + 4);

    g.setClip(0, 0, this.introProgress, this.splashImages[0].getHeight());

    g.drawImage(this.splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws a progress bar 106 px wide whose fill grows with imagesLoaded.
   */
  protected void paintLoading(Graphics g)
  {
    fillBackground(g, 0xFFFFFF);
    if (null != this.splashImages[2]) {
      g.drawImage(this.splashImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    g.setColor(0x113333);
    g.drawRect(70, 265, 106, 7);
    g.setColor(0x666666);
    g.fillRect(71, 266, 70 * this.imagesLoaded / 55 - 1, 6);
  }

  /**
   * Shows the star count, kills, kill rate and score one line at a time. Kill rate is the integer
   * percent of spawned enemies killed and is skipped when none spawned; for example, 45 of 60
   * gives 75%.
   */
  private void paintStats(Graphics g)
  {
    drawBackdrop(g);
    g.setColor(0xC6FFFD);
    // Stats appear one line every 4 frames, and statsTimer then holds at 20. Only at 20 does
    // handleStatsKey accept the key.
    g.setFont(this.smallFont);
    if (this.statsTimer > 4) {
      g.drawString("星数目", 38, 34, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer().append(" :   ").append(this.stars).toString(), 90, 34, Graphics.LEFT | Graphics.TOP);
    }
    if (this.statsTimer > 8) {
      g.drawString("歼灭", 38, 66, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer().append(" :   ").append(this.enemiesKilled).toString(), 90, 66, Graphics.LEFT | Graphics.TOP);
    }
    if (this.statsTimer > 12) {
      g.drawString("杀伤率", 38, 98, Graphics.LEFT | Graphics.TOP);
      if (this.enemiesSpawned != 0)
        g.drawString(new StringBuffer().append(" :   ").append(this.enemiesKilled * 100 / this.enemiesSpawned).append("%").toString(), 90, 98, Graphics.LEFT | Graphics.TOP);
    }
    if (this.statsTimer > 16) {
      g.drawString("总分", 38, 130, Graphics.LEFT | Graphics.TOP);
      g.drawString(new StringBuffer().append(" :   ").append(this.player.score).toString(), 90, 130, Graphics.LEFT | Graphics.TOP);
    }

    this.statsTimer += 1;
    // The label reads "next level" after levels 1 and 2 and "title" after level 3.
    if (this.statsTimer > 20) {
      g.setColor(0xEE8822);
      if (this.level <= 2)
        g.drawString("下一关", 150, 181, Graphics.LEFT | Graphics.TOP);
      else if (this.level == 3) {
        g.drawString("标题", 150, 181, Graphics.LEFT | Graphics.TOP);
      }
      this.statsTimer = 20;
    }
  }

  private void paintTitleBanner(Graphics g) {
    g.drawImage(this.titleImage, 40, -20, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws six menu images 23 px apart from y 76, with two cursors sliding toward each other to
   * flank row menuIndex.
   */
  private void paintTitleMenu(Graphics g) {
    drawBackdrop(g);

    g.setFont(this.smallFont);
    g.drawImage(this.startImage, 77, 76, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.helpImage, 77, 99, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.highscoreImage, 77, 122, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.optionImage, 77, 145, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.aboutImage, 77, 168, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.exitImage, 77, 191, Graphics.LEFT | Graphics.TOP);

    g.drawImage(this.cursorImage, this.cursorLeftX + 30, 74 + this.menuIndex * 23, Graphics.LEFT | Graphics.TOP);

    g.drawImage(this.cursorImage, this.cursorRightX + 30, 73 + this.menuIndex * 23, Graphics.LEFT | Graphics.TOP);

    if (this.cursorLeftX >= 20)
      this.cursorLeftX = 20;
    else {
      this.cursorLeftX += 4;
    }
    if (this.cursorRightX <= 136)
      this.cursorRightX = 136;
    else
      this.cursorRightX -= 4;
  }

  /**
   * Header for the sub-pages, showing the main menu title at menuIndex.
   */
  private void paintMenuHeader(Graphics g)
  {
    g.setColor(0xEE8822);
    g.setFont(this.smallFont);
    g.drawString(MAIN_MENU[this.menuIndex], 160, 10, Graphics.HCENTER | Graphics.TOP);

    g.drawImage(this.headerImage, 32, 12, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.cursorImage, 181, 11, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws the help page chosen by helpPage, with a page-number footer in outlined text.
   */
  private void paintHelp(Graphics g) {
    drawBackdrop(g);

    paintMenuHeader(g);
    g.setColor(0xC6FFFD);
    if (this.helpPage == 0) {
      g.drawString("[Q版机器人大战]", 20, 37, Graphics.LEFT | Graphics.TOP);
      g.drawString("操纵正义的机器人", 14, 68, Graphics.LEFT | Graphics.TOP);
      g.drawString("深入到邪恶帝国内", 14, 99, Graphics.LEFT | Graphics.TOP);
      g.drawString("部，不要怕各种各", 14, 130, Graphics.LEFT | Graphics.TOP);
      g.drawString("样的攻击性敌人,", 14, 161, Graphics.LEFT | Graphics.TOP);
      g.drawString("胜利必将属于我们。", 14, 192, Graphics.LEFT | Graphics.TOP);
    }
    else if (this.helpPage == 1) {
      g.drawString("[规则说明]", 20, 40, Graphics.LEFT | Graphics.TOP);
      g.drawString("：加分", 38, 71, Graphics.LEFT | Graphics.TOP);
      g.drawString("：子弹升级", 38, 102, Graphics.LEFT | Graphics.TOP);
      g.drawString("：增加保险数", 38, 133, Graphics.LEFT | Graphics.TOP);
      g.drawString("：增加生命值", 38, 164, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.commonImages[16], 18, 74, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.commonImages[17], 18, 103, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.commonImages[18], 17, 134, Graphics.LEFT | Graphics.TOP);
      g.drawImage(this.commonImages[27], 18, 168, Graphics.LEFT | Graphics.TOP);
    }
    else if (this.helpPage == 2) {
      g.drawString("[操作说明]", 20, 37, Graphics.LEFT | Graphics.TOP);
      g.drawString("数字键和方向键：", 14, 68, Graphics.LEFT | Graphics.TOP);
      g.drawString("上下左右移动", 14, 99, Graphics.LEFT | Graphics.TOP);
      g.drawString("数字键0：放保险", 14, 130, Graphics.LEFT | Graphics.TOP);
      g.drawString("左软键：呼叫菜单", 14, 161, Graphics.LEFT | Graphics.TOP);
      g.drawString("右软键：返回上级", 14, 191, Graphics.LEFT | Graphics.TOP);
    } else if (this.helpPage == 3) {
      g.drawString("[客服]", 20, 37, Graphics.LEFT | Graphics.TOP);
      g.drawString("电话:", 14, 68, Graphics.LEFT | Graphics.TOP);
      g.drawString("00000000", 14, 99, Graphics.LEFT | Graphics.TOP);
      g.drawString("邮箱:", 14, 130, Graphics.LEFT | Graphics.TOP);
      g.drawString("support_games@", 14, 161, Graphics.LEFT | Graphics.TOP);
      g.drawString("studio.example", 14, 192, Graphics.LEFT | Graphics.TOP);
    }

    drawOutlinedText(g, new StringBuffer().append(" < ").append(this.helpPage + 1).append(" > ").toString(), 160, 213, 0, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP, this.smallFont);
  }

  /**
   * The active choice is drawn in the highlight colour and the other choice in the normal text
   * colour.
   */
  private void paintSound(Graphics g)
  {
    drawBackdrop(g);
    paintMenuHeader(g);

    g.setColor(0xC6FFFD);
    g.drawString("声音", 130, 75, Graphics.HCENTER | Graphics.TOP);
    if (this.soundOn == 1) {
      g.setColor(0xEE8822);
      g.drawString("开", 175, 75, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xC6FFFD);
      g.drawString("关", 200, 75, Graphics.HCENTER | Graphics.TOP);
    }
    else {
      g.setColor(0xC6FFFD);
      g.drawString("开", 175, 75, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xEE8822);
      g.drawString("关", 200, 75, Graphics.HCENTER | Graphics.TOP);
    }
  }

  private void paintContact(Graphics g) {
    drawBackdrop(g);
    paintMenuHeader(g);

    g.setColor(0xC6FFFD);
    g.setFont(this.smallFont);
    g.drawString("蓝鲸工作室", 20, 37, Graphics.LEFT | Graphics.TOP);
    g.drawString("020-00000000", 14, 68, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Scores and star counts, rank 1 first, in rows 25 px apart from y 60.
   */
  private void paintHighscore(Graphics g)
  {
    drawBackdrop(g);
    paintMenuHeader(g);
    g.setFont(this.smallFont);
    g.setColor(0xC6FFFD);
    g.drawString("分数排名", 45, 40, Graphics.LEFT | Graphics.TOP);
    g.drawString("星星排名", 152, 40, Graphics.LEFT | Graphics.TOP);
    for (int i = 0; i < 5; i++)
      g.drawString(new StringBuffer().append(i + 1).append(".      ").append(this.highScores[i]).toString(), 23, 30 + 25 * i + 30, Graphics.LEFT | Graphics.TOP);

    for (int i = 0; i < 5; i++)
      g.drawString(String.valueOf(this.starScores[i]), 200, 30 + 25 * i + 30, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Pause menu: five images 23 px apart and cursors 24 px apart, sliding like the main menu's.
   */
  private void paintPauseMenu(Graphics g)
  {
    drawBackdrop(g);

    g.drawImage(this.resumeImage, 78, 84, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.helpImage, 78, 107, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.highscoreImage, 78, 130, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.optionImage, 78, 153, Graphics.LEFT | Graphics.TOP);
    g.drawImage(this.exitImage, 78, 176, Graphics.LEFT | Graphics.TOP);

    g.drawImage(this.cursorImage, this.cursorLeftX + 30, 82 + this.menuIndex * 24, Graphics.LEFT | Graphics.TOP);

    g.drawImage(this.cursorImage, this.cursorRightX + 30, 81 + this.menuIndex * 24, Graphics.LEFT | Graphics.TOP);

    if (this.cursorLeftX >= 20)
      this.cursorLeftX = 20;
    else {
      this.cursorLeftX += 4;
    }
    if (this.cursorRightX <= 136)
      this.cursorRightX = 136;
    else
      this.cursorRightX -= 4;
  }

  /**
   * Draws the play field back to front: background strips, enemies, enemy bullets, pickups, then
   * the player, shots and banners unless the game is over, and finally the HUD and explosion
   * flashes.
   */
  private void paintGame(Graphics g)
  {
    drawScrollBackground(g);

    drawEnemies(g);

    drawEnemyBullets(g);

    drawPickups(g);
    if (!this.gameOver) {
      drawPlayer(g);
      drawPlayerShots(g);
      if (this.stageClear) {
        drawClearBanner(g);
      }
      // The start banner blinks during the first 15 ticks in runs of about 3. It shows when (25 -
      // stageTime) / 3 is even, as at ticks 0 and 1 and 5 to 7.
      if ((this.stageTime < 15) && ((25 - this.stageTime) / 3 % 2 == 0)) {
        drawStartBanner(g);
      }
    }
    drawHud(g);

    drawFlashes(g);
    g.setColor(0);
    g.drawString("获得道具", 230, 190, Graphics.LEFT | Graphics.TOP);
    if (this.gameOver)
      drawEndBanner(g);
  }

  /**
   * Eight flashes at fixed points, each 30 px left of and 40 px above the matching point of the
   * bomb pattern in update.
   */
  private void spawnBossFlashes()
  {
    spawnFlash(6, 16, 0, 3);
    spawnFlash(63, 26, -6, 4);
    spawnFlash(121, 17, -4, 4);
    spawnFlash(2, 82, -3, 3);
    spawnFlash(65, 98, 0, 4);
    spawnFlash(124, 84, -6, 3);
    spawnFlash(17, 154, -5, 4);
    spawnFlash(99, 153, -2, 4);
  }

  /**
   * Puts one delayed explosion in the first free slot of 30, at two thirds of (dx, dy) from the
   * player; a negative timer makes drawFlashes wait that many frames. Example: dx 9 places it 6 px
   * right. With no free slot the explosion is skipped.
   */
  private void spawnPlayerExplosion(int dx, int dy, int delay, int type)
  {
    for (int i = 0; i < 30; i++) {
      if (!this.explosions[i].active) {
        this.explosions[i].posX = (this.player.posX + ((dx << 1) / 3));

        this.explosions[i].posY = (this.player.posY + ((dy << 1) / 3));

        this.explosions[i].active = true;
        this.explosions[i].timer = -delay;
        this.explosions[i].type = type;

        return;
      }
    }
  }

  /**
   * Same as spawnPlayerExplosion, but at a fixed screen point with no scaling.
   */
  private void spawnFlash(int x, int y, int delay, int type)
  {
    for (int i = 0; i < 30; i++)
      if (!this.explosions[i].active) {
        this.explosions[i].posX = x;

        this.explosions[i].posY = y;

        this.explosions[i].active = true;
        this.explosions[i].timer = -delay;
        this.explosions[i].type = type;

        return;
      }
  }

  /**
   * Animates flashes once per paint. timer climbs from -delay to 0; then, from 0 to 12, each frame
   * draws a spark from commonImages 26 to 28 chosen by timer % 3 plus a blast frame: 1, 3 and 5
   * for most types, 0, 2 and 4 for types 1 and 3. Where the timer ranges overlap, two frames are
   * drawn. Past 12 the slot is freed, and types below 3 drift with the scroll.
   */
  private void drawFlashes(Graphics g)
  {
    this.drawIndex = 0;
    while (this.drawIndex < 30) {
      if (this.explosions[this.drawIndex].active) {
        if ((this.scrolledThisTick) && (this.explosions[this.drawIndex].type < 3))
          this.explosions[this.drawIndex].posY += 1;

        if (this.explosions[this.drawIndex].timer < 0) {
          this.explosions[this.drawIndex].timer += 1;
        } else {
          if ((this.explosions[this.drawIndex].type != 1) && (this.explosions[this.drawIndex].type != 3)) {
            if ((0 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 4)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[1], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
            if ((4 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 8)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[3], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
            if ((6 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 12)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[5], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
          }
          else
          {
            if ((0 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 4)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[0], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
            if ((4 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 8)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[2], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
            if ((8 <= this.explosions[this.drawIndex].timer) && (this.explosions[this.drawIndex].timer <= 12)) {
              g.drawImage(this.commonImages[(26 + this.explosions[this.drawIndex].timer % 3)], this.explosions[this.drawIndex].posX + 24, this.explosions[this.drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
              g.drawImage(this.commonImages[4], this.explosions[this.drawIndex].posX, this.explosions[this.drawIndex].posY, 0);
            }
          }

          this.explosions[this.drawIndex].timer += 1;
          if (this.explosions[this.drawIndex].timer > 12)
            this.explosions[this.drawIndex].active = false;
        }
      }
      this.drawIndex += 1;
    }
  }

  /**
   * Draws each active enemy by type, then advances its per-frame state. firing is cleared, a dying
   * enemy's timer grows toward the value above 12 that removeDead waits for, and a hit spark from
   * commonImages 22 to 25 plays for 8 frames. Types 100 and up play the appear animation, which
   * turns them into their base type when it ends.
   */
  private void drawEnemies(Graphics g)
  {
    this.drawIndex = 0;
    while (this.drawIndex < 64) {
      if (this.enemies[this.drawIndex].active) {
        switch (this.enemies[this.drawIndex].type) {
        case 0:
        case 100:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, -4, 24);
            else if (this.enemies[this.drawIndex].type == 0)
              g.drawImage(this.enemyImages[(0 + this.enemies[this.drawIndex].animFrame / 4 % 2)], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 100)
              drawAppearing(g, -4, 24);
          }
          else
            drawExplosion(g, 4, 8);
          break;
        case 1:
        case 101:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, 2, 24);
            else if (this.enemies[this.drawIndex].type == 1)
              g.drawImage(this.enemies[this.drawIndex].firing ? this.enemyImages[2] : this.enemyImages[3], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 101)
              drawAppearing(g, 2, 24);
          }
          else
            drawExplosion(g, 10, 10);
          break;
        case 2:
        case 102:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, 4, 24);
            else if (this.enemies[this.drawIndex].type == 2)
              g.drawImage(this.enemies[this.drawIndex].firing ? this.enemyImages[4] : this.enemyImages[5], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 102)
              drawAppearing(g, 4, 24);
          }
          else
            drawExplosion(g, 12, 12);
          break;
        case 3:
        case 103:
          if (!this.enemies[this.drawIndex].dying) {
            g.drawImage(this.enemies[this.drawIndex].firing ? this.enemyImages[11] : this.enemyImages[12], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          }
          else
            drawExplosion(g, 0, 12);
          break;
        case 4:
        case 104:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, -8, 25);
            else if (this.enemies[this.drawIndex].type == 4)
              g.drawImage(this.enemyImages[13], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 104)
              drawAppearing(g, -8, 25);
          }
          else
            drawExplosion(g, 7, 9);
          break;
        case 5:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].animFrame < 4)
              g.drawImage(this.enemyImages[6], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].animFrame < 8)
              g.drawImage(this.enemyImages[7], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else
              g.drawImage(this.enemyImages[8], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          }
          else
            drawExplosion(g, 13, 12);
          break;
        case 7:
        case 107:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, 1, 21);
            else if (this.enemies[this.drawIndex].type == 7) {
              if (this.enemies[this.drawIndex].animFrame < 4)
                g.drawImage(this.enemyImages[9], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
              else if (this.enemies[this.drawIndex].animFrame < 8)
                g.drawImage(this.numberedImages[2], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
              else if (this.enemies[this.drawIndex].animFrame < 12)
                g.drawImage(this.enemyImages[10], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
              else
                g.drawImage(this.numberedImages[3], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            }
            else if (this.enemies[this.drawIndex].type == 107) {
              drawAppearing(g, 1, 21);
            }
          }
          else drawExplosion(g, 9, 9);
          break;
        case 8:
        case 108:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, 7, 27);
            else if (this.enemies[this.drawIndex].type == 8)
              g.drawImage(this.enemyImages[14], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 108)
              drawAppearing(g, 7, 27);
          }
          else
            drawExplosion(g, 15, 15);
          break;
        case 9:
        case 109:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].spawning)
              drawSpawning(g, -4, 18);
            else if (this.enemies[this.drawIndex].type == 9)
              g.drawImage(this.enemyImages[(15 + this.enemies[this.drawIndex].animFrame / 4 % 2)], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else if (this.enemies[this.drawIndex].type == 109)
              drawAppearing(g, -4, 18);
          }
          else
            drawExplosion(g, 4, 6);
          break;
        case 10:
        case 110:
          if (!this.enemies[this.drawIndex].dying) {
            g.drawImage(this.enemyImages[(17 + this.enemies[this.drawIndex].animFrame / 4 % 2)], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          }
          else
            drawExplosion(g, 2, 5);
          break;
        case 11:
          if (!this.enemies[this.drawIndex].dying) {
            // With no boss image the boss is shown as four explosions, and the boss fight is ended
            // here.
            if (this.bossImages[0] != null)
              g.drawImage(this.bossImages[0], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else {
              drawExplosion(g, 0, 0);
              drawExplosion(g, -18, 0);
              drawExplosion(g, 0, -12);
              drawExplosion(g, -18, -12);

              if (this.enemies[this.drawIndex].hp == 0) {
                spawnBossFlashes();
              }
              this.bossFight = false;
            }
          }
          break;
        case 12:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.bossImages[1] != null)
              g.drawImage(this.bossImages[1], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            drawExplosion(g, 16, 16);
          }
          break;
        case 13:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.bossImages[2] != null)
              g.drawImage(this.bossImages[2], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else
              drawExplosion(g, 3, 9);
          }
          break;
        case 14:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.bossImages[4] != null)
              g.drawImage(this.bossImages[4], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else
              drawExplosion(g, 3, 9);
          }
          break;
        case 15:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.bossImages[3] != null)
              g.drawImage(this.bossImages[3], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
            else
              drawExplosion(g, 3, 9);
          }
          break;
        case 16:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.bossImages[5] != null)
              g.drawImage(this.bossImages[5], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, Graphics.LEFT | Graphics.TOP);
            else {
              drawExplosion(g, 0, 0);
              drawExplosion(g, -18, 0);
              drawExplosion(g, 0, -3);
              drawExplosion(g, -18, -3);
              if (this.enemies[this.drawIndex].hp == 0) {
                spawnBossFlashes();
              }
              this.bossFight = false;
            }
          }
          break;
        case 17:
        case 117:
          if (!this.enemies[this.drawIndex].dying) {
            if (this.enemies[this.drawIndex].type == 17) {
              if (this.bossImages[6] != null)
                g.drawImage(this.bossImages[6], this.enemies[this.drawIndex].posX - 63, this.enemies[this.drawIndex].posY - 17, 0);
            }
            else if (this.enemies[this.drawIndex].type == 117)
              drawBossAppearing(g, -55, -5);
          }
          else {
            drawExplosion(g, 0, 0);

            if (this.enemies[this.drawIndex].hp == 0) {
              spawnBossFlashes();
            }
            this.bossFight = false;
          }
          break;
        case 50:
        case 51:
          if (!this.enemies[this.drawIndex].dying)
          {
            g.drawImage(this.commonImages[(19 + this.enemies[this.drawIndex].animFrame / 4 % 2)], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          }
          else {
            drawExplosion(g, 11, 7);
          }
          break;
        case 80:
          if (!this.enemies[this.drawIndex].dying) {
            // Type 80 shows one of four 11 px bands of bulletImages[12], chosen by hp: 19 to 39,
            // 13 to 18, 7 to 12, or 1 to 6.
            if ((this.enemies[this.drawIndex].hp > 18) && (this.enemies[this.drawIndex].hp <= 39))
              drawImageClipped(g, this.bulletImages[12], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0, 0, 44, 11);
            else if ((this.enemies[this.drawIndex].hp > 12) && (this.enemies[this.drawIndex].hp <= 18))
              drawImageClipped(g, this.bulletImages[12], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0, 11, 44, 11);
            else if ((this.enemies[this.drawIndex].hp > 6) && (this.enemies[this.drawIndex].hp <= 12))
              drawImageClipped(g, this.bulletImages[12], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0, 22, 44, 11);
            else if ((this.enemies[this.drawIndex].hp > 0) && (this.enemies[this.drawIndex].hp <= 6)) {
              drawImageClipped(g, this.bulletImages[12], this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0, 33, 44, 11);
            }
          } else drawExplosion(g, 0, 0);
          break;
        case 88:
          g.drawImage(this.wallImage, this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          break;
        case 98:
          g.drawImage(this.blockImage, this.enemies[this.drawIndex].posX, this.enemies[this.drawIndex].posY, 0);
          break;
        default:
          break;
        }

        // firing is a one-frame pose: spawnBulletPattern and stepEnemyFrame set it, and drawing
        // clears it.
        this.enemies[this.drawIndex].firing = false;

        if (this.enemies[this.drawIndex].dying)
        {
          this.enemies[this.drawIndex].timer += 1;
        }
        if (this.enemies[this.drawIndex].hitFlash) {
          g.drawImage(this.commonImages[(22 + this.enemies[this.drawIndex].hitFrame / 2)], this.enemies[this.drawIndex].posX + this.enemies[this.drawIndex].hitOffsetX + 3, this.enemies[this.drawIndex].posY + this.enemies[this.drawIndex].hitOffsetY + 3, Graphics.HCENTER | Graphics.VCENTER);

          this.enemies[this.drawIndex].hitFrame += 1;
          if (this.enemies[this.drawIndex].hitFrame > 7) {
            this.enemies[this.drawIndex].hitFlash = false;

            this.enemies[this.drawIndex].knockback = 0;
            this.enemies[this.drawIndex].hitFrame = 0;
          }
        }
      }
      this.drawIndex += 1;
    }
  }

  /**
   * Maps each bullet's mode to its sprite; modes without a case draw nothing.
   */
  private void drawEnemyBullets(Graphics g)
  {
    this.drawIndex = 0;
    while (this.drawIndex < 52) {
      if (this.enemyBullets[this.drawIndex].active) {
        switch (this.enemyBullets[this.drawIndex].mode) {
        case 0:
          g.drawImage(this.bulletImages[0], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 1:
          g.drawImage(this.bulletImages[1], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 2:
          g.drawImage(this.bulletImages[2], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 3:
          g.drawImage(this.bulletImages[4], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 4:
          g.drawImage(this.bulletImages[5], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 5:
          g.drawImage(this.bulletImages[11], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 6:
          g.drawImage(this.bulletImages[10], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 7:
          g.drawImage(this.bulletImages[3], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 8:
          g.drawImage(this.commonImages[(8 + (this.spriteOffset == 0 ? 4 : 0))], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 10:
          g.drawImage(this.bulletImages[8], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 11:
          g.drawImage(this.bulletImages[9], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 12:
          g.drawImage(this.bulletImages[6], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 13:
          g.drawImage(this.bulletImages[7], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        case 15:
          g.drawImage(this.bossImages[1], this.enemyBullets[this.drawIndex].posX, this.enemyBullets[this.drawIndex].posY, 0); break;
        default:
          break;
        }
      }
      this.drawIndex += 1;
    }
  }

  /**
   * Six explosion frames, commonImages 0 to 5, each lasting about 2 timer units of the enemy at
   * drawIndex and drawn offset by (dx, dy). Timer values on a shared boundary draw two frames, and
   * type 80 draws none.
   */
  private void drawExplosion(Graphics g, int dx, int dy)
  {
    if (this.enemies[this.drawIndex].type == 80) return;
    if (this.enemies[this.drawIndex].timer <= 2) {
      g.drawImage(this.commonImages[0], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }

    if ((2 <= this.enemies[this.drawIndex].timer) && (this.enemies[this.drawIndex].timer <= 4)) {
      g.drawImage(this.commonImages[1], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }

    if ((4 <= this.enemies[this.drawIndex].timer) && (this.enemies[this.drawIndex].timer <= 6)) {
      g.drawImage(this.commonImages[2], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }

    if ((6 <= this.enemies[this.drawIndex].timer) && (this.enemies[this.drawIndex].timer <= 8)) {
      g.drawImage(this.commonImages[3], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }

    if ((8 <= this.enemies[this.drawIndex].timer) && (this.enemies[this.drawIndex].timer <= 10)) {
      g.drawImage(this.commonImages[4], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }

    if ((10 <= this.enemies[this.drawIndex].timer) && (this.enemies[this.drawIndex].timer <= 12))
      g.drawImage(this.commonImages[5], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
  }

  /**
   * Frees, through Actor.reset, enemies whose death animation has passed timer 12.
   */
  private void removeDead()
  {
    this.enemyIter = 0;
    while (this.enemyIter < 64) {
      if ((this.enemies[this.enemyIter].active) && (this.enemies[this.enemyIter].dying) && (this.enemies[this.enemyIter].timer > 12))
        this.enemies[this.enemyIter].reset();
      this.enemyIter += 1;
    }
  }

  private void drawClearBanner(Graphics g)
  {
    drawBanner(g, "闯关成功", 0xFF2000, 0x793311);
  }

  private void drawStartBanner(Graphics g) {
    drawBanner(g, "游戏开始", 0xFF2000, 0x793311);
  }

  /**
   * Counts 55 frames of the game-over banner, then returns to the title.
   */
  private void drawEndBanner(Graphics g) {
    drawBanner(g, "游戏结束", 0xFF2000, 0x793311);
    this.endTimer += 1;
    if (this.endTimer >= 55) {
      this.endTimer = 0;
      setState(3);
    }
  }

  /**
   * Draws text centred at x 160, y 120, with a 1 px outline made from four offset copies.
   */
  private void drawBanner(Graphics g, String text, int textColor, int outlineColor)
  {
    g.setFont(this.largeFont);
    g.setColor(outlineColor);
    g.drawString(text, 159, 120, Graphics.HCENTER | Graphics.TOP);

    g.drawString(text, 161, 120, Graphics.HCENTER | Graphics.TOP);

    g.drawString(text, 160, 121, Graphics.HCENTER | Graphics.TOP);

    g.drawString(text, 160, 119, Graphics.HCENTER | Graphics.TOP);

    g.setColor(textColor);
    g.drawString(text, 160, 120, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Draws the player by facing, then runs two per-frame timers. Invincibility ends once
   * invincibleTimer passes 22, which leaves the timer at 0. The death animation ends after 35
   * frames by deactivating the player and setting gameOver.
   */
  private void drawPlayer(Graphics g)
  {
    if (isPlayerVisible()) {
      switch (this.facing) {
      case 0:
        g.drawImage(this.commonImages[(7 + this.spriteOffset)], this.player.posX, this.player.posY, 0); break;
      case 1:
        g.drawImage(this.commonImages[(6 + this.spriteOffset)], this.player.posX, this.player.posY, 0); break;
      case 2:
        g.drawImage(this.numberedImages[0], this.player.posX, this.player.posY, 0); break;
      default:
        break;
      }
    }

    if (this.invincible) {
      if (this.invincibleTimer > 22) {
        this.invincible = false;
        this.invincibleTimer = -1;
      }

      this.invincibleTimer += 1;
    }
    if (this.player.dying) {
      this.player.timer += 1;
      if (this.player.timer >= 35) {
        this.player.timer = 0;
        this.player.dying = false;
        this.player.active = false;
        this.gameOver = true;
      }
    }
  }

  private void drawPlayerShots(Graphics g) {
    this.drawIndex = 0;
    while (this.drawIndex < 25) {
      if (this.playerShots[this.drawIndex].active)
        g.drawImage(this.commonImages[(8 + this.spriteOffset)], this.playerShots[this.drawIndex].posX, this.playerShots[this.drawIndex].posY, 0);
      this.drawIndex += 1;
    }
  }

  /**
   * HUD with health bar, bomb icons, score and star count, drawn mostly from pieces of
   * commonImages[21]. Negative hp is clamped to 0 here.
   */
  private void drawHud(Graphics g)
  {
    if (this.player.hp <= 0) {
      this.player.hp = 0;
    }
    drawImageClipped(g, this.commonImages[21], 127, 2, 80, 0, 46, 13);

    g.setColor(0);
    g.fillRect(131, 6, 38, 5);
    if (this.player.hp > 0) {
      g.setColor(0xF76321);
      // The bar is 38 px at the maximum 21 hp, drawn as 5 lines shaded from the edges to the
      // middle. Example: hp 10 fills 10 * 38 / 21 = 18 px.
      g.drawLine(131, 6, 131 + this.player.hp * 38 / 21 - 1, 6);

      g.drawLine(131, 10, 131 + this.player.hp * 38 / 21 - 1, 10);

      g.setColor(0xF78C52);
      g.drawLine(131, 7, 131 + this.player.hp * 38 / 21 - 1, 7);

      g.drawLine(131, 9, 131 + this.player.hp * 38 / 21 - 1, 9);

      g.setColor(0xFFAD5A);
      g.drawLine(131, 8, 131 + this.player.hp * 38 / 21 - 1, 8);
    }

    // One bomb icon per bomb, 17 px apart.
    for (int i = 0; i < this.player.bombs; i++) {
      drawImageClipped(g, this.commonImages[21], 3 + i * 17, 200, 126, 0, 14, 11);
    }

    drawNumber(g, 74, 3, 14, this.player.score);

    g.drawImage(this.commonImages[(14 + randomRange(0, 3))], 210, 280, 0);

    drawNumberRight(g, 250, 200, 14, this.stars);
  }

  // Draws the digits right to left and pads the rest of six places with zeros.
  private void drawNumber(Graphics g, int x, int y, int spacing, int value)
  {
    // The last digit sits at x and each earlier digit spacing px to its left, and the padding
    // zeros start at x 3. Example: 1230 with x 74 and spacing 14 puts digits at 74, 60, 46 and 32
    // and zeros at 3 and 17. A value of 0 still draws one digit.
    this.digitCount = 0;
    this.digitValue = value;
    do {
      this.digit = (this.digitValue % 10);
      this.digitValue /= 10;

      drawImageClipped(g, this.commonImages[21], x - this.digitCount * spacing, y, 12 * this.digit, 13, 12, 17);

      this.digitCount += 1;
    } while (this.digitValue > 0);
    for (int i = 0; i < 6 - this.digitCount; i++)
      drawImageClipped(g, this.commonImages[21], 3 + spacing * i, y, 0, 13, 12, 17);

    g.setClip(0, 0, 320, 240);
  }

  /**
   * Same digit drawing as drawNumber, without the zero padding.
   */
  private void drawNumberRight(Graphics g, int x, int y, int spacing, int value)
  {
    this.digitCount = 0;
    this.digitValue = value;
    do {
      this.digit = (this.digitValue % 10);
      this.digitValue /= 10;

      drawImageClipped(g, this.commonImages[21], x - this.digitCount * spacing, y, 12 * this.digit, 13, 12, 17);

      this.digitCount += 1;
    } while (this.digitValue > 0);

    g.setClip(0, 0, 320, 240);
  }

  /**
   * Menu background: the star field, then rectangle outlines every 3 px down the screen in colour
   * 0x113333, then the title backdrop image.
   */
  private void drawBackdrop(Graphics g)
  {
    drawStars(g);

    g.setColor(0x113333);

    for (int i = 0; i < 320; i += 3) {
      g.drawRect(0, i, 320, i);
    }

    g.drawImage(this.titleBackground, 40, -20, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Stacks strips 0 to 6 so that the newest, scrollFrame, is at row 0 just above the screen and
   * older strips follow downward, all shifted by scrollOffset. Strip s sits at row (7 - s +
   * scrollFrame) % 7. Example with scrollFrame 1 on level 1: strip 0 is row 1, at y = 120 +
   * scrollOffset - 120 = scrollOffset.
   */
  private void drawScrollBackground(Graphics g)
  {
    if (this.level == 1) {
      this.drawIndex = 6;
      while (this.drawIndex >= 0) {
        g.drawImage(this.scrollImages[this.drawIndex], 0, (7 - this.drawIndex + this.scrollFrame) % 7 * 120 + this.scrollOffset - 120, 0);
        this.drawIndex -= 1;
      }
      return;
    }
    this.drawIndex = 6;
    while (this.drawIndex >= 0) {
      g.drawImage(this.scrollImages[this.drawIndex], 0, (7 - this.drawIndex + this.scrollFrame) % 7 * 56 + this.scrollOffset - 56, 0);
      this.drawIndex -= 1;
    }
  }

  /**
   * Clears to black and plots two layers of stars. Five fast stars share one random shade per
   * frame, and five grey stars move at half speed; each wraps past y 215. Example: star 0 at
   * starOffset 29 sits at y 99.
   */
  private void drawStars(Graphics g)
  {
    int left = 102;

    this.starColor = randomRange(0, 4);
    fillBackground(g, 0);

    for (int i = 0; i < 5; i++)
    {
      int y;
      if ((y = STAR_POSITIONS[i] + this.starOffset) >= 215) {
        y %= 215;
      }
      if (this.starColor == 0)
        g.setColor(0xFFFFFF);
      else if (this.starColor == 1)
        g.setColor(192, 192, 192);
      else if (this.starColor == 2)
        g.setColor(128, 128, 128);
      else if (this.starColor == 3) {
        g.setColor(0);
      }
      g.drawLine(i * 24 + 6 + left, y, i * 24 + 6 + left, y);
    }

    for (int i = 0; i < 5; i++)
    {
      int y;
      if ((y = STAR_POSITIONS[(i + 5)] + this.starOffset / 2) >= 215) {
        y %= 215;
      }
      g.setColor(128, 128, 128);

      g.drawLine(i * 24 + 18 + left, y, i * 24 + 18 + left, y);
    }

    this.starOffset += 29;
    if (this.starOffset >= 30000)
      this.starOffset -= 30000;
  }

  /**
   * Creates every Actor once, each pool one slot longer than its loops use. The player's half
   * sizes of 11 by 9 and contact damage of 15 are fixed here.
   */
  private void allocate()
  {
    this.player = new Actor();
    this.playerShots = new Actor[26];
    this.enemies = new Actor[65];
    this.enemyBullets = new Actor[53];
    this.pickups = new Actor[26];
    this.explosions = new Actor[31];

    this.shotSlots = new int[26];
    this.bulletSlots = new int[53];

    this.player.halfW = 11;
    this.player.halfH = 9;
    this.player.damage = 15;

    this.updateIndex = 0;
    while (this.updateIndex < 26) {
      this.playerShots[this.updateIndex] = new Actor();
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 65) {
      this.enemies[this.updateIndex] = new Actor();
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 53) {
      this.enemyBullets[this.updateIndex] = new Actor();
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 26) {
      this.pickups[this.updateIndex] = new Actor();
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 31) {
      this.explosions[this.updateIndex] = new Actor();
      this.updateIndex += 1;
    }
  }

  /**
   * Start of a new run: 1 bomb, 10 hp, no power, no score or stars, and level 0 so the next
   * loadLevel starts level 1.
   */
  private void resetPlayer()
  {
    this.player.bombs = 1;
    this.player.hp = 10;
    this.player.active = true;

    this.player.mode = 0;
    this.player.dying = false;
    this.player.score = 0;

    this.level = 0;
    this.stars = 0;
  }

  /**
   * Advances level first, rebuilds the eight strip buffers at the level's strip height, draws
   * seven strips for frames level, level + 3 and so on up to level + 18 into slots 0 to 6, and
   * loads the move data. It then resets the timers, the player position to (143, 214), all pools
   * and the per-level counters. Player hp, bombs, power, score and stars carry over.
   */
  private void loadLevel()
  {
    this.mapData = null;
    this.level += 1;
    if (this.level == 1) {
      for (int i = 0; i < 8; i++) {
        this.scrollImages[i] = Image.createImage(320, 120);

        this.scrollGraphics[i] = this.scrollImages[i].getGraphics();
      }
    } else {
      for (int i = 0; i < 8; i++) {
        this.scrollImages[i] = Image.createImage(320, 56);

        this.scrollGraphics[i] = this.scrollImages[i].getGraphics();
      }
    }

    buildScrollFrame(this.level + 0);
    buildScrollFrame(this.level + 3);
    buildScrollFrame(this.level + 6);
    buildScrollFrame(this.level + 9);
    buildScrollFrame(this.level + 12);
    buildScrollFrame(this.level + 15);
    buildScrollFrame(this.level + 18);

    ensureMoveDataLoaded();

    this.scrollTicks = 0;
    this.spawnIndex = 0;
    this.stageTime = 0;

    this.player.posX = 143;
    this.player.posY = 214;

    this.updateIndex = 0;
    while (this.updateIndex < 25) {
      this.playerShots[this.updateIndex].active = false;
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 64) {
      this.enemies[this.updateIndex].active = false;
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 52) {
      this.enemyBullets[this.updateIndex].active = false;
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 25) {
      this.pickups[this.updateIndex].active = false;
      this.updateIndex += 1;
    }
    this.updateIndex = 0;
    while (this.updateIndex < 30) {
      this.explosions[this.updateIndex].active = false;
      this.updateIndex += 1;
    }
    this.midBossFight = false;
    this.bossFight = false;
    this.invincible = false;
    this.gameOver = false;
    this.stageClear = false;
    this.scrollOffset = 0;
    this.endTimer = 0;
    this.midBossHp = 540;
    this.enemiesSpawned = 0;
    this.enemiesKilled = 0;
    this.enemiesGone = 0;
  }

  /**
   * Spawns the enemy of entry spawnIndex in the first free of 64 slots, with its type from path
   * header byte 3 and its stats from configureEnemy. Bosses also set the fight flags and bossIndex
   * and request track 7. With no free slot, or a type without a case, nothing spawns, though
   * update has already counted the entry.
   */
  public void spawnEnemy()
  {
    this.updateIndex = 0;
    while (this.updateIndex < 64) {
      if (!this.enemies[this.updateIndex].active) {
        this.enemies[this.updateIndex].type = pathByte(this.spawnIndex, 3);

        switch (this.enemies[this.updateIndex].type) {
        case 0:
        case 100:
          configureEnemy(10, 12, 4, 5, 1, 150);
          return;
        case 1:
        case 101:
          configureEnemy(14, 12, 3, 5, 1, 250);
          return;
        case 2:
        case 102:
          configureEnemy(12, 11, 2, 6, 1, 400);
          return;
        case 3:
        case 103:
          configureEnemy(24, 12, 3, 5, 1, 350);
          return;
        case 4:
        case 104:
          configureEnemy(17, 14, 3, 6, 1, 450);
          return;
        case 5:
        case 105:
          configureEnemy(11, 12, 5, 5, 1, 100);
          return;
        case 7:
        case 107:
          configureEnemy(8, 15, 4, 5, 1, 300);
          return;
        case 8:
        case 108:
          configureEnemy(9, 9, 3, 6, 1, 100);
          return;
        case 9:
        case 109:
          configureEnemy(20, 18, 3, 6, 1, 500);
          return;
        case 10:
        case 110:
          configureEnemy(19, 18, 3, 6, 1, 500);
          return;
        case 11:
          configureEnemy(38, 33, 2, 180, 3, 3000);

          this.enemies[this.updateIndex].isBoss = true;
          this.bossFight = true;

          this.bossIndex = this.updateIndex;
          if ((this.state == 9) && (!this.gameOver)) {
            playMusic(7);
          }
          return;
        case 12:
          configureEnemy(7, 7, 2, 24, 2, 2500);
          return;
        case 13:
        case 14:
        case 15:
          configureEnemy(21, 15, 3, 180, 2, 2500);

          this.enemies[this.updateIndex].isBoss = true;
          this.bossIndex = this.updateIndex;
          // Parts spawned from stageTime 1762 on, where onEnemyKilled resumes play, do not start
          // the fight.
          if (this.stageTime < 1762)
            this.midBossFight = true;
          if (!this.gameOver) {
            playMusic(7);
          }
          return;
        case 16:
          configureEnemy(37, 26, 2, 250, 2, 4000);

          this.enemies[this.updateIndex].isBoss = true;
          this.bossIndex = this.updateIndex;
          this.bossFight = true;
          if (!this.gameOver) {
            playMusic(7);
          }
          return;
        case 17:
        case 117:
          configureEnemy(5, 7, 3, 140, 2, 3500);

          this.enemies[this.updateIndex].isBoss = true;
          this.bossIndex = this.updateIndex;
          this.bossFight = true;
          if (!this.gameOver) {
            playMusic(7);
          }
          break;
        case 18:
        case 19:
          configureEnemy(4, 6, 3, 60, 2, 1000);
          return;
        case 20:
          configureEnemy(5, 7, 3, 60, 2, 1000);
          return;
        case 50:
        case 51:
          configureEnemy(13, 17, 1, 45, 5, 50);
          return;
        case 80:
          configureEnemy(22, 5, 1, 39, 4, 50);
          return;
        case 88:
          // Walls are not counted as spawned, which keeps them out of the kill-rate denominator.
          this.enemiesSpawned -= 1;

          configureEnemy(22, 5, 1, 0, 0, 0);
          return;
        case 98:
          this.enemiesSpawned -= 1;

          configureEnemy(35, 5, 1, 0, 0, 0);
          return;
        default:
          break;
        }
        return;
      }
      this.updateIndex += 1;
    }
  }

  public void configureEnemy(int halfW, int halfH, int speed, int hp, int damage, int score)
  {
    // Start x is header byte 0 plus 120 and start y is byte 1. The bytes are signed, so x ranges
    // from -8 to 247; for example, byte 30 starts at x 150. The enemy's mode holds its path index
    // for stepEnemyFrame.
    this.enemies[this.updateIndex].spawnAt(pathByte(this.spawnIndex, 0) + 120, pathByte(this.spawnIndex, 1));
    this.enemies[this.updateIndex].dropType = pathByte(this.spawnIndex, 4);

    this.enemies[this.updateIndex].mode = this.spawnIndex;
    this.enemies[this.updateIndex].halfW = halfW;
    this.enemies[this.updateIndex].halfH = halfH;
    this.enemies[this.updateIndex].speed = speed;
    this.enemies[this.updateIndex].damage = damage;
    this.enemies[this.updateIndex].score = score;
    // Types 11 to 99 keep hp as given; every other type gets hp times the level. For example,
    // type 0 with base 5 gets 15 hp on level 3.
    if ((this.enemies[this.updateIndex].type >= 11) && (this.enemies[this.updateIndex].type < 100))
      this.enemies[this.updateIndex].hp = hp;
    else
      this.enemies[this.updateIndex].hp = (hp * this.level);
  }

  /**
   * Moves the player 2 px per call, first settling y and then x, and stops once each is within 1
   * px of the target.
   */
  public void movePlayerTowards(int x, int y)
  {
    if (this.player.posY >= y + 2) {
      this.player.posY -= 2;
    } else if (this.player.posY <= y - 2) {
      this.player.posY += 2;
    } else if (this.player.posX >= x + 2) {
      this.player.posX -= 2;
    } else if (this.player.posX <= x - 2)
      this.player.posX += 2;
  }

  /**
   * True when value lies strictly inside center ± range. Callers pass two centres and the sum of
   * the half sizes, which makes it an overlap test. Example: centres 100 and 110 with halves 6 and
   * 5 overlap, but centres 111 apart do not.
   */
  private boolean inRange(int center, int value, int range)
  {
    if ((center - range < value) && (value < center + range)) {
      return true;
    }
    return false;
  }

  /**
   * The player is hidden when hp is gone, and during invincibility for 2 of every 8 frames, which
   * makes it blink.
   */
  public boolean isPlayerVisible()
  {
    if (this.player.hp <= 0) return false;
    if (!this.invincible) return true;
    if (this.invincibleTimer % 8 < 2) return false;

    return true;
  }

  // Places the bullets of one fire pattern in free slots, then sets their size, damage and sprite by enemy type.
  private void spawnBulletPattern(int type, short pattern)
  {
    // Patterns: 1 fires one bullet down, 2 a pair, 3 a three-way spread, 4 bullets up, down, left
    // and right, 5 one bullet aimed at the player, 6 a six-way fan at the level's boss speed, 8 an
    // eight-way ring, and 10 one bullet from a fixed boss point. The first bullet takes the first
    // free slot from 0, and each further bullet searches forward from there. If slots run out the
    // pattern is cut short, and with none free nothing fires.
    if (type >= 100) type -= 100;
    this.bulletSlots[0] = 0;
    while (this.bulletSlots[0] < 52) {
      if (!this.enemyBullets[this.bulletSlots[0]].active) {
        switch (pattern) {
        case 1:
          if ((this.enemies[this.enemyIndex].type != 13) && (this.enemies[this.enemyIndex].type != 15)) {
            if (this.enemies[this.enemyIndex].type == 14)
              this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 16, this.enemies[this.enemyIndex].posY + 11);
            else if ((type != 18) && (type != 19) && (type != 20))
              this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);
            else
              this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 10);
          }
          else
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 18, this.enemies[this.enemyIndex].posY + 10);

          this.enemyBullets[this.bulletSlots[0]].vx = 0;
          this.enemyBullets[this.bulletSlots[0]].vy = 2;
          this.bulletCount = 1;
          break;
        case 2:
          if (type == 10)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 4, this.enemies[this.enemyIndex].posY + 16);
          else if (type == 9)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 1, this.enemies[this.enemyIndex].posY + 23);
          else if (type == 11)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 20, this.enemies[this.enemyIndex].posY + 43);

          this.enemyBullets[this.bulletSlots[0]].vx = 0;
          this.enemyBullets[this.bulletSlots[0]].vy = 2;
          this.bulletCount = 1;

          this.bulletSlots[this.bulletCount] = (this.bulletSlots[0] + 1);
          while ((this.bulletSlots[this.bulletCount] < 52) && (this.bulletCount < 2)) {
            if (!this.enemyBullets[this.bulletSlots[this.bulletCount]].active) {
              if (type == 10)
                this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 23, this.enemies[this.enemyIndex].posY + 16);
              else if (type == 9)
                this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 33, this.enemies[this.enemyIndex].posY + 23);
              else if (type == 11)
                this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 46, this.enemies[this.enemyIndex].posY + 43);

              this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 0;
              this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 2;

              this.bulletSlots[(this.bulletCount + 1)] = (this.bulletSlots[this.bulletCount] + 1);

              this.bulletCount += 1;
            }
            this.bulletSlots[this.bulletCount] += 1;
          }
          break;
        case 3:
          this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

          this.enemyBullets[this.bulletSlots[0]].vx = -1;
          this.enemyBullets[this.bulletSlots[0]].vy = 2;
          this.bulletCount = 1;

          this.bulletSlots[this.bulletCount] = (this.bulletSlots[0] + 1);
          while ((this.bulletSlots[this.bulletCount] < 52) && (this.bulletCount < 3)) {
            if (!this.enemyBullets[this.bulletSlots[this.bulletCount]].active) {
              this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

              if (this.bulletCount == 1) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 0;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 2;
              } else if (this.bulletCount == 2) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 1;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 2;
              }

              this.bulletSlots[(this.bulletCount + 1)] = (this.bulletSlots[this.bulletCount] + 1);

              this.bulletCount += 1;
            }
            this.bulletSlots[this.bulletCount] += 1;
          }
          break;
        case 4:
          this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

          this.enemyBullets[this.bulletSlots[0]].vx = 0;
          this.enemyBullets[this.bulletSlots[0]].vy = -3;
          this.bulletCount = 1;

          this.bulletSlots[this.bulletCount] = (this.bulletSlots[0] + 1);
          while ((this.bulletSlots[this.bulletCount] < 52) && (this.bulletCount < 4)) {
            if (!this.enemyBullets[this.bulletSlots[this.bulletCount]].active) {
              this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

              if (this.bulletCount == 1) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 0;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
              } else if (this.bulletCount == 2) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 0;
              } else if (this.bulletCount == 3) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 0;
              }

              this.bulletSlots[(this.bulletCount + 1)] = (this.bulletSlots[this.bulletCount] + 1);

              this.bulletCount += 1;
            }
            this.bulletSlots[this.bulletCount] += 1;
          }
          break;
        case 5:
          this.bulletCount = 0;

          this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

          computeShotVelocity(this.player.posX - this.enemies[this.enemyIndex].posX, this.player.posY - this.enemies[this.enemyIndex].posY - BULLET_OFFSET_Y[type]);

          this.bulletCount = 1;
          break;
        case 6:
          if (type == 11)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
          else if (type == 17)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);

          this.enemyBullets[this.bulletSlots[0]].vx = -3;
          this.enemyBullets[this.bulletSlots[0]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
          this.bulletCount = 1;

          this.bulletSlots[this.bulletCount] = (this.bulletSlots[0] + 1);
          while ((this.bulletSlots[this.bulletCount] < 52) && (this.bulletCount < 6)) {
            if (!this.enemyBullets[this.bulletSlots[this.bulletCount]].active) {
              if (this.bulletCount == 1) {
                if (type == 11)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
                else if (type == 17)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -2;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
              } else if (this.bulletCount == 2) {
                if (type == 11)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
                else if (type == 17)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -1;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
              } else if (this.bulletCount == 3) {
                if (type == 11)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
                else if (type == 17)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 1;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
              } else if (this.bulletCount == 4) {
                if (type == 11)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
                else if (this.enemies[this.enemyIndex].type == 17)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 2;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
              } else if (this.bulletCount == 5) {
                if (type == 11)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + 22, this.enemies[this.enemyIndex].posY + 17);
                else if (this.enemies[this.enemyIndex].type == 17)
                  this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY + 3);
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = BOSS_BULLET_SPEED[(this.level - 1)];
              }

              this.bulletSlots[(this.bulletCount + 1)] = (this.bulletSlots[this.bulletCount] + 1);

              this.bulletCount += 1;
            }
            this.bulletSlots[this.bulletCount] += 1;
          }
          break;
        case 8:
          if (this.enemies[this.enemyIndex].type == 12)
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 5, this.enemies[this.enemyIndex].posY + 5);
          else
            this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

          this.enemyBullets[this.bulletSlots[0]].vx = 0;
          this.enemyBullets[this.bulletSlots[0]].vy = -3;
          this.bulletCount = 1;

          this.bulletSlots[this.bulletCount] = (this.bulletSlots[0] + 1);
          while ((this.bulletSlots[this.bulletCount] < 52) && (this.bulletCount < 8)) {
            if (!this.enemyBullets[this.bulletSlots[this.bulletCount]].active) {
              if (this.enemies[this.enemyIndex].type == 12)
                this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX, this.enemies[this.enemyIndex].posY);
              else
                this.enemyBullets[this.bulletSlots[this.bulletCount]].activate(this.enemies[this.enemyIndex].posX + BULLET_OFFSET_X[type], this.enemies[this.enemyIndex].posY + BULLET_OFFSET_Y[type]);

              if (this.bulletCount == 1) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = -3;
              } else if (this.bulletCount == 2) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 0;
              } else if (this.bulletCount == 3) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
              } else if (this.bulletCount == 4) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 0;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
              } else if (this.bulletCount == 5) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
              } else if (this.bulletCount == 6) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 0;
              } else if (this.bulletCount == 7) {
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = -3;
                this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = -3;
              }

              this.bulletSlots[(this.bulletCount + 1)] = (this.bulletSlots[this.bulletCount] + 1);

              this.bulletCount += 1;
            }
            this.bulletSlots[this.bulletCount] += 1;
          }
          break;
        case 10:
          this.enemyBullets[this.bulletSlots[0]].activate(this.enemies[this.enemyIndex].posX + 56, this.enemies[this.enemyIndex].posY + 20);

          this.enemyBullets[this.bulletSlots[0]].vx = 0;
          this.enemyBullets[this.bulletSlots[0]].vy = 2;
          this.bulletCount = 1;
          break;
        default:
          break;
        }

        // Sets damage, half size, speed and sprite mode on the placed bullets by base type; some
        // types set only the first bullet. Speed multiplies the velocity in moveEnemyBullets, so a
        // pattern-1 bullet from type 0, with vy 2 and speed 3, falls 6 px per tick.
        switch (type) {
        case 0:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(3, 6, 4, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 0;
            this.bulletLoop += 1;
          }
          break;
        case 1:
        case 14:
          setFirstShotParams(4, 7, 8, 3);

          this.enemyBullets[this.bulletSlots[0]].mode = 1;

          // Types 1 and 14 link the bullet and the enemy to each other's slot through linkIndex.
          this.enemyBullets[this.bulletSlots[0]].linkIndex = this.enemyIndex;

          this.enemies[this.enemyIndex].linkIndex = this.bulletSlots[0];
          break;
        case 2:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(2, 4, 6, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 2;
            this.bulletLoop += 1;
          }
          break;
        case 3:
          setFirstShotParams(2, 7, 7, 3);

          this.enemyBullets[this.bulletSlots[0]].mode = 3;
          break;
        case 4:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(3, 6, 5, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 4;
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].animFrame = 0;
            this.bulletLoop += 1;
          }
          break;
        case 7:
        case 13:
        case 15:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(2, 6, 4, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 7;
            this.bulletLoop += 1;
          }
          break;
        case 8:
        case 12:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(2, 3, 3, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 8;
            this.bulletLoop += 1;
          }
          break;
        case 9:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            if (pattern == 2) {
              setShotParams(3, 3, 4, 3);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 13;
            } else {
              setShotParams(3, 6, 7, 3);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 12;
            }
            this.bulletLoop += 1;
          }
          break;
        case 10:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            if (pattern == 2) {
              setShotParams(3, 7, 7, 3);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 11;
            } else {
              setShotParams(3, 6, 6, 3);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 10;
            }
            this.bulletLoop += 1;
          }
          break;
        case 11:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            if (pattern == 6) {
              setShotParams(3, 4, 7, 7);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 6;
            } else if (pattern == 2) {
              setShotParams(5, 4, 11, 4);
              this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 5;
            }
            this.bulletLoop += 1;
          }
          break;
        case 16:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            setShotParams(4, 7, 7, 3);
            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = 15;
            this.bulletLoop += 1;
          }
          break;
        case 17:
          this.bulletLoop = 0;
          while (this.bulletLoop < this.bulletCount) {
            System.out.println(new StringBuffer().append("kTemp===").append(this.bulletLoop).toString());

            setShotParams(BOSS_BULLET_DAMAGE[this.bulletLoop], BOSS_BULLET_HALF_W[this.bulletLoop], BOSS_BULLET_HALF_H[this.bulletLoop], 4);

            this.enemyBullets[this.bulletSlots[this.bulletLoop]].mode = BOSS_BULLET_SPRITES[this.bulletLoop];

            this.bulletLoop += 1;
          }
          break;
        case 18:
          setShotParams(3, 6, 6, 5);

          this.enemyBullets[this.bulletSlots[0]].mode = 10;
          break;
        case 19:
          setShotParams(5, 4, 11, 5);

          this.enemyBullets[this.bulletSlots[0]].mode = 5;
          break;
        case 20:
          setFirstShotParams(4, 7, 8, 5);

          this.enemyBullets[this.bulletSlots[0]].mode = 1;
          break;
        default:
          break;
        }

        // Marks the firing pose for this frame; drawEnemies clears it.
        this.enemies[this.enemyIndex].firing = true;

        repaint();
        return;
      }
      this.bulletSlots[0] += 1;
    }
  }

  /**
   * Moves each enemy bullet by velocity times speed, removing it once it is outside 0 to 320 by 0
   * to 240 before the move. Modes 8 and 6 ignore speed and move by velocity alone, doubled on
   * level 1.
   */
  private void moveEnemyBullets()
  {
    this.bulletIndex = 0;
    while (this.bulletIndex < 52) {
      if (this.enemyBullets[this.bulletIndex].active) {
        if ((this.enemyBullets[this.bulletIndex].posY <= 240) && (this.enemyBullets[this.bulletIndex].posX >= 0) && (this.enemyBullets[this.bulletIndex].posX <= 320) && (this.enemyBullets[this.bulletIndex].posY >= 0))
        {
          if ((this.enemyBullets[this.bulletIndex].dying) && (this.scrolledThisTick))
            this.enemyBullets[this.bulletIndex].posY += 1;

          if ((this.enemyBullets[this.bulletIndex].mode != 8) && (this.enemyBullets[this.bulletIndex].mode != 6))
          {
            this.enemyBullets[this.bulletIndex].posX += this.enemyBullets[this.bulletIndex].speed * this.enemyBullets[this.bulletIndex].vx;

            this.enemyBullets[this.bulletIndex].posY += this.enemyBullets[this.bulletIndex].speed * this.enemyBullets[this.bulletIndex].vy;
          }
          else if (this.level == 1)
          {
            this.enemyBullets[this.bulletIndex].posX += (this.enemyBullets[this.bulletIndex].vx << 1);

            this.enemyBullets[this.bulletIndex].posY += (this.enemyBullets[this.bulletIndex].vy << 1);
          }
          else
          {
            this.enemyBullets[this.bulletIndex].posX += this.enemyBullets[this.bulletIndex].vx;

            this.enemyBullets[this.bulletIndex].posY += this.enemyBullets[this.bulletIndex].vy;
          }
        }
        else
        {
          this.enemyBullets[this.bulletIndex].active = false;
        }
      }
      this.bulletIndex += 1;
    }
  }

  /**
   * Writes to the bullet at bulletSlots[bulletLoop], so the caller sets bulletLoop first;
   * setFirstShotParams below always writes bullet 0.
   */
  private void setShotParams(int damage, int halfW, int halfH, int speed)
  {
    this.enemyBullets[this.bulletSlots[this.bulletLoop]].damage = damage;

    this.enemyBullets[this.bulletSlots[this.bulletLoop]].halfW = halfW;

    this.enemyBullets[this.bulletSlots[this.bulletLoop]].halfH = halfH;

    this.enemyBullets[this.bulletSlots[this.bulletLoop]].speed = speed;
  }

  private void setFirstShotParams(int damage, int halfW, int halfH, int speed) {
    this.enemyBullets[this.bulletSlots[0]].damage = damage;
    this.enemyBullets[this.bulletSlots[0]].halfW = halfW;
    this.enemyBullets[this.bulletSlots[0]].halfH = halfH;
    this.enemyBullets[this.bulletSlots[0]].speed = speed;
  }

  // Picks one of five fixed direction steps that best matches the vector to the player.
  private void computeShotVelocity(int dx, int dy) {
    // Compares |dy| with |dx| by slope: a ratio of at least 6 gives (0, 3), at least 5/3 gives (1,
    // 3), at least 3/5 gives (2, 2), at least 1/6 gives (3, 1), and anything lower gives (3, 0);
    // then the signs are restored. Example: dx -20, dy 40 gives (-1, 3). It writes the bullet at
    // bulletSlots[bulletCount], which spawnBulletPattern sets to 0 first.
    if (dx < 0) {
      this.signX = -1;
      dx = -dx;
    } else {
      this.signX = 1;
    }
    if (dy < 0) {
      this.signY = -1;
      dy = -dy;
    } else {
      this.signY = 1;
    }
    if (dy >= 6 * dx) {
      this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 0;

      this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
    } else if (3 * dy >= 5 * dx) {
      this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 1;

      this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 3;
    } else if (5 * dy >= 3 * dx) {
      this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 2;

      this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 2;
    } else if (6 * dy >= dx) {
      this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;

      this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 1;
    } else {
      this.enemyBullets[this.bulletSlots[this.bulletCount]].vx = 3;

      this.enemyBullets[this.bulletSlots[this.bulletCount]].vy = 0;
    }
    this.enemyBullets[this.bulletSlots[this.bulletCount]].vx *= this.signX;

    this.enemyBullets[this.bulletSlots[this.bulletCount]].vy *= this.signY;
  }

  // Paths in the move data are separated by the byte -101; their start offsets go to pathOffsets.
  protected void loadMoveData(String path, byte[] data)
  {
    // Path 0 starts at byte 0, and each -101 byte starts the next path one byte later. The scan
    // stops one byte short of the level's file size. The file is read with a single read call, and
    // errors are ignored.
    int count = 1;

    this.dataStream = getClass().getResourceAsStream(path);
    try
    {
      this.dataStream.read(data);

      this.pathOffsets[0] = 0;
      for (int i = 0; i < MOVE_DATA_SIZES[(this.level - 1)] - 1; i++) {
        if (data[i] == -101)
          this.pathOffsets[(count++)] = (short)(i + 1);
      }

      this.dataStream.close();
      this.dataStream = null;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns byte offset of the given path as a signed value, -128 to 127.
   */
  private int pathByte(int path, int offset)
  {
    return this.moveData[(this.pathOffsets[path] + offset)];
  }

  /**
   * Reloads only when the marker does not match the level. The old arrays are released, with a gc
   * and a short sleep, before the new ones are allocated, so only one level's data is held at a
   * time; the tile map is reloaded alongside.
   */
  private void ensureMoveDataLoaded()
  {
    if (((this.loadedMoveLevel == 1) && (this.level == 1)) || ((this.loadedMoveLevel == 16) && (this.level == 2)) || ((this.loadedMoveLevel == 256) && (this.level == 3))) {
      return;
    }
    this.moveData = null;
    this.pathOffsets = null;
    System.gc();
    sleep(20);

    this.moveData = new byte[MOVE_DATA_SIZES[(this.level - 1)]];
    this.pathOffsets = new short[this.pathCounts[(this.level - 1)]];
    try
    {
      loadMoveData(new StringBuffer().append("/Move").append(this.level).append(".dat").toString(), this.moveData);
    }
    catch (Exception e) {
    }
    if (this.level == 1)
      this.loadedMoveLevel = 1;
    else if (this.level == 2)
      this.loadedMoveLevel = 16;
    else if (this.level == 3) {
      this.loadedMoveLevel = 0;
    }
    this.mapData = loadMapBytes();

    System.gc();
    sleep(10);
  }

  /**
   * Draws background frame frame into strip slot (frame - 1) / 3 % 7, with frame % 3 picking the
   * look. Frames for a level are always level + 3n, so level 1 takes case 1, level 2 case 2 and
   * level 3 case 0. Case 1 copies the 240 by 120 map1.png and repeats its first 80 columns at x
   * 240; cases 0 and 2 draw 7 rows of 40 tiles of 8 px from bg23.png, bottom row first.
   */
  private void buildScrollFrame(int frame)
  {
    if (null == this.mapData) {
      this.mapData = loadMapBytes();
    }
    try
    {
      this.scrollFrame = (byte)((frame - 1) / 3 % 7);
      switch (frame % 3) {
      case 0:
        if (this.tileSheets[1] == null) {
          this.tileSheets[1] = Image.createImage("/bg23.png");
        }
        for (byte row = 6; row >= 0; row--)
          for (byte col = 0; col < 40; col++) {
            // Each map cell is two bytes after an 8-byte header, and the first byte is the tile
            // id; tile id t is cut from bg23.png at (t % 10 * 8, t / 10 * 8). Example: frame 6 on
            // level 3 reads cell (18 - 2) * 88 + 44 = 1452 for row 0, column 0, which is byte
            // 2912.
            byte tile = this.mapData[((18 - ((frame - 3) / 3 + 1)) * 88 + 44 + 22 * row + col << 1) + 8];

            drawImageClipped(this.scrollGraphics[this.scrollFrame], this.tileSheets[1], col << 3, row << 3, tile % 10 << 3, tile / 10 << 3, 8, 8);
          }
        break;
      case 1:
        if (this.tileSheets[0] == null) {
          this.tileSheets[0] = Image.createImage("/map1.png");
        }
        drawImageClipped(this.scrollGraphics[this.scrollFrame], this.tileSheets[0], 0, 0, 0, 0, 240, 120);

        drawImageClipped(this.scrollGraphics[this.scrollFrame], this.tileSheets[0], 240, 0, 0, 0, 80, 120);
        break;
      case 2:
        if (this.tileSheets[1] == null) {
          this.tileSheets[1] = Image.createImage("/bg23.png");
        }
        for (byte row = 6; row >= 0; row--)
          for (byte col = 0; col < 40; col++) {
            // Case 2 reads its cells from a base 22 cells into each block. Example: frame 5 on
            // level 2 reads cell (16 - 2) * 88 + 22 = 1254, which is byte 2516.
            byte tile = this.mapData[((16 - ((frame - 2) / 3 + 1)) * 88 + 22 + 22 * row + col << 1) + 8];

            drawImageClipped(this.scrollGraphics[this.scrollFrame], this.tileSheets[1], col << 3, row << 3, tile % 10 << 3, tile / 10 << 3, 8, 8);
          }
        break;
      default:
        break;
      }

      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads the level's tile map of 4276, 4980 or 5640 bytes from MapTile<level>.dat in a single
   * read call. Errors are ignored, and the array is returned as it stands.
   */
  public byte[] loadMapBytes()
  {
    short[] sizes = new short[] { 4276, 4980, 5640 };
    byte[] data = new byte[sizes[(this.level - 1)]];
    InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/MapTile").append(this.level).append(".dat").toString());
    try
    {
      in.read(data, 0, sizes[(this.level - 1)]);
      in.close();
    }
    catch (Exception e) {
    }
    return data;
  }

  /**
   * Appear animation for types 100 and up: three images for 3 frames each, a blank frame 9, and
   * from frame 10 the type drops by 100 to its base form.
   */
  public void drawAppearing(Graphics g, int dx, int dy) {
    if (this.enemies[this.drawIndex].appearFrame < 3)
      g.drawImage(this.appearImages[0], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame < 6)
      g.drawImage(this.appearImages[1], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame < 9)
      g.drawImage(this.appearImages[2], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame > 9) {
      this.enemies[this.drawIndex].type -= 100;
    }
    this.enemies[this.drawIndex].appearFrame += 1;
  }

  /**
   * Boss version for type 117: three images for 2 frames each, blank frames 6 to 8, and from frame
   * 9 the type becomes 17. It is drawn 42 px left of and 17 px above the usual offset.
   */
  public void drawBossAppearing(Graphics g, int dx, int dy) {
    if (this.enemies[this.drawIndex].appearFrame < 2)
      g.drawImage(this.appearImages[0], this.enemies[this.drawIndex].posX - 42 - dx, this.enemies[this.drawIndex].posY - 17 - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame < 4)
      g.drawImage(this.appearImages[1], this.enemies[this.drawIndex].posX - 42 - dx, this.enemies[this.drawIndex].posY - 17 - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame < 6)
      g.drawImage(this.appearImages[2], this.enemies[this.drawIndex].posX - 42 - dx, this.enemies[this.drawIndex].posY - 17 - dy, 0);
    else if (this.enemies[this.drawIndex].appearFrame > 8) {
      this.enemies[this.drawIndex].type -= 100;
    }
    this.enemies[this.drawIndex].appearFrame += 1;
  }

  /**
   * Spawn flash over an enemy still flagged spawning: three images for 3 frames each, then
   * nothing, while spawnFrame keeps counting.
   */
  public void drawSpawning(Graphics g, int dx, int dy)
  {
    if (this.enemies[this.drawIndex].spawnFrame < 3)
      g.drawImage(this.appearImages[0], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    else if (this.enemies[this.drawIndex].spawnFrame < 6)
      g.drawImage(this.appearImages[1], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    else if (this.enemies[this.drawIndex].spawnFrame < 9) {
      g.drawImage(this.appearImages[2], this.enemies[this.drawIndex].posX - dx, this.enemies[this.drawIndex].posY - dy, 0);
    }
    this.enemies[this.drawIndex].spawnFrame += 1;
  }

  /**
   * Key codes 49 to 51 are the digit keys 1 to 3. Each one sends the request message with code 11
   * and records the choice; -6 returns to play without an item.
   */
  private void handleItemKey(int keyCode) {
    if ((keyCode == 49) || (keyCode == 50) || (keyCode == 51))
      submitScore(11);
    if (keyCode == 49)
      itemChoice = 1;
    else if (keyCode == 50)
      itemChoice = 2;
    else if (keyCode == 51)
      itemChoice = 3;
    else if (keyCode == -6)
      setState(9);
  }

  /**
   * Waits for purchaseResult to read "yes", then grants the chosen item and resumes play. Choice 1
   * sets full power with powerTimer 1000 * seconds / 80 (125 ticks on level 1), choice 2 sets 3
   * bombs and choice 3 sets 21 hp.
   */
  protected void paintItemMenu(Graphics g)
  {
    drawBackdrop(g);
    g.setColor(13041661);
    g.setFont(this.smallFont);
    g.drawString("按数字键获得道具", 20, 50, 4 | 0x10);
    g.drawString("按1键：子弹全满", 38, 113, 4 | 0x10);
    g.drawString("按2键：保险全满", 38, 134, 4 | 0x10);
    g.drawString("按3键：生命全满", 38, 155, 4 | 0x10);
    g.drawImage(this.commonImages[17], 18, 114, 4 | 0x10);
    g.drawImage(this.commonImages[18], 17, 135, 4 | 0x10);
    g.drawImage(this.commonImages[27], 18, 159, 4 | 0x10);
    g.drawString("[由mq激活分享]", 38, 186, 4 | 0x10);
    g.drawString("取消", 20, 280, 4 | 0x10);
    if ("yes".equals(purchaseResult)) {
      if (itemChoice == 1) {
        this.powerTimer = (1000 * POWER_DURATION[(this.level - 1)] / 80);

        this.player.mode = 6;

        setState(9);
      } else if (itemChoice == 2) {
        this.player.bombs = 3;

        setState(9);
      } else if (itemChoice == 3) {
        this.player.hp = 21;

        setState(9);
      }
      purchaseResult = "no";
    } else if ("no".equals(Uploader.status)) {
      showSendFailed();
      Uploader.status = "yes";
    }
  }

  /**
   * Code 53 is the digit 5. It, -7 or -5 sends the request with code 0, and -6 returns to the
   * title.
   */
  private void handleStoryKey(int keyCode) {
    if ((keyCode == 53) || (keyCode == -7) || (keyCode == -5)) {
      submitScore(0);
    } else if (keyCode == -6)
      setState(3);
  }

  /**
   * Once purchaseResult reads "yes", raises unlock progress by the level just played: 0 becomes 2
   * on level 1 or 3 on level 2, and 2 or 3 become 4 on the other level. It then saves, loads the
   * next level and resumes play.
   */
  protected void paintEnding(Graphics g) {
    drawBackdrop(g);
    g.setColor(13041661);
    g.setFont(this.smallFont);
    g.drawString("永久开通该关卡,", 20, 50, 4 | 0x10);
    g.drawString("[由mq激活分享]", 20, 81, 4 | 0x10);
    g.drawString("取消", 20, 280, 4 | 0x10);

    if ("yes".equals(purchaseResult)) {
      if (this.unlockState == 0) {
        if (this.level == 1) {
          this.unlockState = 2;
        }
        if (this.level == 2)
          this.unlockState = 3;
      }
      else if (this.unlockState == 2) {
        if (this.level == 2)
          this.unlockState = 4;
      } else if ((this.unlockState == 3) && (this.level == 1)) {
        this.unlockState = 4;
      }

      saveRecords();

      loadLevel();

      setState(9);

      purchaseResult = "no";
    } else if ("no".equals(Uploader.status)) {
      showSendFailed();
      Uploader.status = "yes";
    }
  }

  /**
   * Activation screens shown in sequence. Each "yes" advances one step and saves: 9004 resumes
   * from the saved progress (0 opens 9002, 1 opens 9003, 2 starts loading), 9002 sets progress 2
   * and opens 9003, and 9003 sets 3 and starts loading, after which run skips these screens on
   * later starts. state is assigned directly, so setState's side effects are skipped.
   */
  public void paintUnlock(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    g.setColor(16767744);
    try {
      if (null == this.showImage)
        this.showImage = Image.createImage("/show.png");
      g.drawImage(this.showImage, 71, 0, 4 | 0x10);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    if (this.state == 9002)
      g.drawString("第二次激活", 20, 160, 0);
    else if (this.state == 9003)
      g.drawString("第三次激活", 20, 160, 0);
    else if (this.state == 9004) {
      g.drawString("[由mq激活分享]", 20, 160, 0);
      g.drawString("退出", 260, 210, 0);
    }
    g.drawString("永久开通", 20, 190, 0);
    if ("yes".equals(purchaseResult)) {
      if (this.state == 9002) {
        this.state = 9003;
        this.unlockState = 2;
      }
      else if (this.state == 9003) {
        this.state = 2;
        this.unlockState = 3;

        this.showImage = null;
      }
      else if (this.state == 9004) {
        if (this.unlockState == 0) {
          this.state = 9002;
          this.unlockState = 1;
        }
        else if (this.unlockState == 1) {
          this.state = 9003;
          this.unlockState = 2;
        }
        else if (this.unlockState == 2) {
          this.state = 2;
          this.unlockState = 3;

          this.showImage = null;
        }
      }

      saveRecords();

      purchaseResult = "no";
    } else if ("no".equals(Uploader.status)) {
      showSendFailed();
      Uploader.status = "yes";
    }
  }

  /**
   * Builds and sends a request message. /u.u holds two big-endian ints, read as the header text
   * and the target; /w.w holds three ints formatted as G<a>W<b>PS<c>. The message is the header +
   * that text + "PM" + code, and a new Uploader thread is started with the target and the message.
   * Callers pass 14 from activation, 11 from the item screen and 0 from the unlock screen.
   */
  public void submitScore(int code) {
    String target = null;
    String header = null;
    InputStream in = getClass().getResourceAsStream("/u.u");

    DataInputStream data = new DataInputStream(in);
    try {
      header = String.valueOf(data.readInt());

      target = String.valueOf(data.readInt());
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        data.close();
        data = null;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    String gameInfo = null;

    in = getClass().getResourceAsStream("/w.w");
    data = new DataInputStream(in);
    if (in != null)
      try {
        String gameId = String.valueOf(data.readInt());

        gameInfo = new StringBuffer().append("G").append(gameId).append("W").append(data.readInt()).append("PS").append(data.readInt()).toString();
      }
      catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          data.close();
          data = null;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    new Uploader(target, new StringBuffer().append(header).append(gameInfo).append("PM").append(code).toString()).start();
  }
}
