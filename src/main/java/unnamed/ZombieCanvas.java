/*
 * Runs a complete cannon-against-zombies game on one MIDP Canvas. A thread started in the
 * constructor runs gameLoop, which forces a synchronous paint each frame. paint dispatches on the
 * static state number to a draw method that both renders its screen and reads the keys for it. Key
 * events become action bits, and drawState derives a one-frame just-pressed mask from them before
 * any screen runs. Screens change through setState, which loads the images the target screen draws
 * and frees some others before it stores the new number; level objects live in fixed static slot
 * arrays cleared by index. Time is tickCounter, read as seconds by dividing by 30, and progress,
 * item counts and unlock flags go to a record store through saveGame and come back through
 * loadGame in the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * One canvas is expected. The constructor stores itself in the static instance, which repaintNow
 * paints through, and much of the game state is static and public, so it is shared by everything
 * that reads these fields rather than held per object.
 */
public final class ZombieCanvas extends Canvas implements Runnable {
   /**
    * Created in the constructor with this canvas. gameLoop spins without painting while its paying
    * flag is set, and its unlocked flags decide whether the difficulty, store and tutorial-finish
    * screens start a payment or act at once.
    */
   public PayManager purchaseManager;
   /**
    * Set in the constructor before the loop thread starts; repaintNow paints through it.
    */
   private static ZombieCanvas instance;
   public static Font font;
   /**
    * Line spacing for the help and about text, set in run before the first frame.
    */
   public static short fontHeight;
   /**
    * One background per group of four levels, indexed by levelIndex / 4, so level 9 uses entry 2.
    */
   public Image[] sceneImages = new Image[4];
   public int coins;
   /**
    * Counts spawned zombies of types 3, 4 and 5.
    */
   public static int spawnCount;
   /**
    * Frames per cannon level. Indexes 0–9 hold the main frames and 10–19 the second layer that
    * drawCannon reaches with frameOffset 10. Level 1 never loads a second layer, and every caller
    * skips that layer for level 1.
    */
   public Image[][] cannonImages = new Image[6][20];
   /**
    * Aim step that indexes the cannon frames and the muzzle offset tables. Arrow keys keep it
    * within 1–17, and handleGameInput finally clamps it to 0–18.
    */
   public int cannonAngle = 9;
   /**
    * Twenty bullet slots. A null slot is free for fireBullet; each Bullet gets its slot index, and
    * removeProjectile clears a slot by that index.
    */
   public static Bullet[] projectiles = new Bullet[20];
   /**
    * Drawn by drawEffects; removeEffect clears a slot by index.
    */
   public static FrameEffect[] effects = new FrameEffect[10];
   /**
    * Thirty zombie slots filled at the first null by spawnZombie. drawZombies sorts copies of
    * their indexes for draw order and never moves the objects between slots.
    */
   public static Zombie[] zombies = new Zombie[30];
   /**
    * Filled at the first null by updateSpawns; each FlyingTarget receives its slot index so
    * removePickup can clear it.
    */
   public static FlyingTarget[] pickups = new FlyingTarget[20];
   public static SoundPlayer soundPlayer;
   /**
    * Rebuilt by drawZombies each frame: how many sorted entries had lost their zombie by the time
    * it was to be drawn.
    */
   public int emptySlotCount;
   /**
    * Index into cannonImages, bulletImages and bulletCosts, from 0 to maxCannonLevel.
    */
   public int cannonLevel;
   public int maxCannonLevel = 4;
   public Image[][] bulletImages = new Image[6][10];
   /**
    * Added to the cannon's y in drawCannon. It starts at 44 so the cannon sits low,
    * handleInputMenu lowers it by 4 per frame to raise the cannon into place, and entering the
    * tutorial sets it to 0 at once.
    */
   public int recoil;
   /**
    * Index 0 is the player level and 1 the experience toward the next (see checkLevelUp). Index 2
    * is the amount each shot spends and pickups add to; it starts at 1000. All four are saved.
    */
   public static int[] playerStats = new int[]{1, 0, 1000, 100};
   /**
    * Grows by each level's threshold as checkLevelUp passes it.
    */
   public static int totalExperience;
   /**
    * Set when the cannon rise ends, and at once on entering the tutorial. handleGameInput ignores
    * keys until it is set, and handleInputMenu does nothing once it is.
    */
   public boolean cannonRaised = false;
   public boolean started = false;
   public Image[] zombieImages = new Image[8];
   public static Image[] sunImages = new Image[3];
   /**
    * While set, updateSpawns adds no random zombies.
    */
   public static boolean gameOver;
   public static int transitionTimer;
   public int menuIndex;
   public int slideOffset;
   public int slideStep;
   public Image keyImage;
   public static boolean soundOn = false;
   /**
    * Action bits of the key last reported by keyPressed or keyRepeated. Each press replaces the
    * bits rather than adding to them.
    */
   public static int keysDown;
   /**
    * Bits set in keysDown but not in keysPrev when this frame's drawState began, so a press shows
    * here for exactly the one frame after it arrives.
    */
   public static int keysJustPressed;
   /**
    * keysDown as it was when the current frame began. isDown reads it, and keyReleased checks it
    * to learn whether any frame has already seen the press.
    */
   public static int keysPrev;
   /**
    * Bits whose release came before any frame saw the press; drawState clears all key state after
    * the frame that handles them.
    */
   public static int keysReleased;
   /**
    * State saved by openPurchase so the purchase dialog can return to the screen it was opened
    * from.
    */
   public static int returnState = 0;
   /**
    * Current screen number. drawState dispatches on it, and gameLoop ends when it becomes 99.
    */
   public static int state = 0;
   public boolean paused;
   public long lastFrameTime;
   /**
    * While above 0, keyPressed and keyRepeated drop events; gameLoop lowers it by one per frame.
    */
   public int keyLockFrames;
   /**
    * When set, gameLoop skips its 20 ms wait between frames.
    */
   public boolean frameLimited;
   /**
    * Level clock in ticks; the code reads 30 ticks as one second. gameLoop advances it in states
    * 5, 166 and 30 under the conditions there, while the level intro advances it from drawMainGame
    * instead.
    */
   public static int tickCounter;
   public Image menuImage1;
   public Image menuImage0;
   public Image titleImage;
   public Image backButtonImage;
   public Image backButtonBgImage;
   public Image menuBackground;
   public Image difficultyImage;
   public Image menuHeaderBg;
   public Image starImage;
   public Image arrowImage;
   public int[][] levelOpened;
   /**
    * Row within the current level-select page, 0–3.
    */
   public int levelSelect;
   /**
    * Set when the paid double mode is entered. While set, gameLoop does not advance tickCounter in
    * state 5, the intro start time is not stamped, and the score HUD omits the target.
    */
   public boolean doubleBought;
   /**
    * 0 or 1. Picks the levelOpened row, the half of starRecords and the hp table file.
    */
   public int difficulty;
   /**
    * Level being played or selected, 0 to maxLevel. levelData, sceneImages, targetImages and
    * levelZombieTypes are all indexed from it.
    */
   public static int levelIndex;
   /**
    * Highest level index. saveGame and loadGame also move maxLevel + 1 open flags per difficulty
    * row, so changing it changes the record layout.
    */
   public int maxLevel;
   /**
    * True when levelIndex equals maxLevel; the win screen then hides its middle option.
    */
   public boolean onLastLevel;
   public int menuCursor;
   public int tablesLoaded;
   public int systemMenuCursor;
   public int shopCursor;
   /**
    * Two description lines per store cell: cell n uses entries 2n and 2n + 1.
    */
   public String[] shopTexts;
   /**
    * Set to 2 by the double purchases; saved and loaded.
    */
   public static int sunlightMultiplier = 1;
   /**
    * Capped at 3 by applyShopItem. The purchase dialog chooses its item 8 message by whether it
    * has reached 2, and leaving a result screen resets it to 0.
    */
   public int purchaseCount;
   public boolean giftSuccess;
   /**
    * False during the tutorial's gift store. Once true, the store shows item texts, charges for
    * cells and allows leaving with the 65536 key.
    */
   public boolean shopExpanded;
   public boolean tutorialDone;
   /**
    * Makes help and settings return to the in-game menu (state 14) rather than the main menu.
    */
   public boolean fromSystemMenu;
   public static Image sleepImage;
   /**
    * Frame count of the loading screen; drawLoading does each batch of loading at particular
    * values of it.
    */
   public int loadingStep;
   public static Image shadowImage;
   public int loadProgress;
   public Image[] burstImages;
   public Image[] magicImages;
   public static Image[] scoreImages = new Image[9];
   public static Image scoreBgImage;
   public Image[] loadingImages;
   public Image frameImage;
   public Image alertImage;
   public Image aimImage;
   /**
    * False on entering state 96, so drawState first paints one cleared frame and loading work
    * begins on the frame after.
    */
   public boolean loadingDone;
   /**
    * Frames during which the result screens ignore the confirm key; setState(12) sets it to 5.
    */
   public int inputCooldown;
   public static Image[] hudImages = new Image[8];
   public Image[] uiImages;
   public Image[] targetImages;
   /**
    * In the tutorial, true while play runs and false while a prompt waits for its key.
    */
   public static boolean gameplayActive = true;
   public Image goalImage;
   /**
    * Step of the tutorial script that drawTutorial follows; it handles phases 0–5 and 10.
    */
   public static int tutorialPhase;
   /**
    * Which prompt picture of tutorialImages is shown. Each change nulls the old picture before
    * moving the index, so only the current one stays loaded.
    */
   public static int tutorialImageIndex;
   public static Image[] tutorialImages = new Image[5];
   /**
    * Time stamp the tutorial's delays are measured from.
    */
   public long phaseStartTime;
   /**
    * Length of the pre-play countdown in seconds. The countdown sheets hold three frames side by
    * side.
    */
   public int countdownSeconds;
   /**
    * Lets each timed tutorial spawn happen once: set when its phase begins, cleared when its
    * zombie appears.
    */
   public static boolean phaseTriggered;
   /**
    * False until the tutorial's unlock step completes. While false, starting a level runs the
    * tutorial and the difficulty screen skips level select.
    */
   public static boolean gameUnlocked;
   /**
    * Tutorial gate. While false, tickCounter stands still in state 166, zombies do not move and
    * updateSpawns adds none.
    */
   public static boolean shootingEnabled;
   /**
    * Lets the cannon-level keys work; the tutorial keeps it set throughout.
    */
   public boolean canSwitchCannon;
   /**
    * superBeamReady, sleepReady, freezeReady, storeKeyReady and menuKeyReady each let the
    * tutorial's play branch act on one more key once the script has introduced it.
    */
   public boolean superBeamReady;
   public boolean sleepReady;
   public boolean freezeReady;
   public boolean storeKeyReady;
   public boolean menuKeyReady;
   /**
    * Cycles 0–29 during a countdown: the small frame shows while below 10, the big frame while
    * above 10, and neither at 10.
    */
   public int blinkTimer;
   public int frameCount;
   /**
    * While set, tickCounter stops and freezeTicks counts instead; gameLoop clears it after
    * freezeSeconds × 30 ticks, 450 for 15 seconds.
    */
   public boolean timeFrozen;
   public int freezeSeconds;
   public int freezeTicks;
   /**
    * Slot of the most recent bullet; drawSkill clears that slot when a skill animation ends.
    */
   public int lastBulletIndex;
   /**
    * Counts updateSpawns calls for its pickup check every 150 calls.
    */
   public int spawnTicks;
   public static int[] hitBox = new int[4];
   public static boolean particlesReady;
   public static Image bubbleImage;
   /**
    * Four ints per particle, filled by initParticles.
    */
   public static int[] particles;
   public int blinkCounter;
   /**
    * Bound passed to the random roll in spawnZombie: 94 in the tutorial, 100 otherwise.
    */
   public int spawnRange;
   public int[] levelZombieTypes;
   public int refreshTicks;
   /**
    * Sort keys and slot indexes reused by drawZombies every frame; both hold one entry per zombie
    * slot.
    */
   public int[] zombieSortY;
   public int[] zombieSortIndex;
   /**
    * Rises by one per bullet built and is passed to it.
    */
   public int bulletSerial;
   /**
    * Cost per cannon level, read by loadSkillCosts as six single digits; all zero until that table
    * loads.
    */
   public int[] bulletCosts;
   /**
    * Per-type values parsed by loadHpTable; the next field is the same for loadMoneyTable. Both
    * hold ten entries.
    */
   public static int[] zombieHp = new int[10];
   public static int[] zombieRewards = new int[10];
   /**
    * Starts at 0, so the 3000 ms sleep check in drawZombies passes from the first frame.
    */
   public long sleepStartTime;
   /**
    * Set by drawZombies: true while the sleep window holds zombies still.
    */
   public static boolean zombiesIdle;
   public static Image[] attackImages = new Image[5];
   public static Image[] deadImages = new Image[6];
   /**
    * 0 or 1: which animation drawSkill plays. It is also handed to every new Bullet.
    */
   public int activeSkillType;
   /**
    * True from activateSkill until drawSkill's animation ends. It blocks a second skill, stops
    * tickCounter and stops random spawns.
    */
   public static boolean skillActive;
   public int skillFrame;
   public int laserCount;
   public int superLaserCount;
   public int sleepCount;
   public int freezeCount;
   /**
    * Level length in seconds: from levelData[levelIndex * 3 + 2], or 120 after the extra-time
    * purchase.
    */
   public int timeLimit;
   /**
    * Reset at loading step 1 and compared with levelData[levelIndex * 3 + 1] as the target.
    */
   public static int score;
   /**
    * Three ints per level from loadLevel: avatar frame, target score, seconds.
    */
   public static int[] levelData;
   /**
    * While set, the purchase dialog shows its success panel for 2000 ms from buyStartTime and
    * ignores both soft keys.
    */
   public boolean buyDialogShown;
   /**
    * Item 0–8 that the purchase dialog shows; set by openPurchase.
    */
   public int shopItemIndex;
   public long buyStartTime;
   public Image buyBgImage;
   public String[] shopMessages;
   /**
    * Saved flag, set after a purchase dialog completes. When set, the tutorial's unlock does not
    * grant its starter items again.
    */
   public static boolean boughtSomething;
   /**
    * Created at loading step 45; drawParticles draws and updates each AnimSprite in it.
    */
   public static Vector particleList;
   public static int particleSerial;
   public static Image[] starImages = new Image[4];
   /**
    * Counts up to 20 on the result screens and is reset when a new attempt starts.
    */
   public int starAnimation;
   public int starCount;
   /**
    * Stars per level: 0–15 for difficulty 0 and 16–31 for difficulty 1.
    */
   public int[] starRecords;
   public Image selectImage;
   /**
    * Win-screen option, 0–2.
    */
   public int resultCursor;
   /**
    * Frame counter for blinking, wrapped to 0 after 200 in paint.
    */
   public static int globalTick;
   /**
    * Frames until the next shot is allowed; a shot sets 6.
    */
   public int cannonCooldown;
   /**
    * Frames until the next aim step while an arrow is held; a step sets 4.
    */
   public int shotCooldown;
   public boolean purchaseConfirmed;
   public int failCursor;
   public boolean introShowing;
   public long introStartTime;
   public Image goalImageA;
   public Image goalImageB;
   public Image numberImage;
   public Image coinNumberImage;
   public Image avatarImage;
   /**
    * Page of four levels on level select, 0–3.
    */
   public int levelPage;
   public Image timeImage;
   public Image countdownSmallImage;
   public Image countdownBigImage;
   public static Image decorImageA;
   public static Image decorImageB;
   public Image winStarImage;
   public Image failImage;
   public static Image[] explosionImages = new Image[5];
   /**
    * Frames of shaking left; its parity picks scoreImages 7 or 8.
    */
   public static int shakeCounter = 20;
   public static boolean shaking;

   /**
    * Builds the tables, takes over the display and starts the loop thread, then loads the main
    * menu images and the saved game. The statics set here are shared, so this is meant to run
    * once.
    */
   public ZombieCanvas() {
      // In each difficulty row, 0 marks a level as open and any other value as locked. Only the
      // first level of the first row starts open. Saves store rows 0 and 1, levels 0 to maxLevel.
      this.levelOpened = new int[][]{
            {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1},
            {1, 1, 1, 1}};
      this.levelSelect = 1;
      this.maxLevel = 15;
      this.shopTexts = new String[]{"\u7acb\u5373\u83b7\u5f97\u53cc\u500d", "\u9633\u5149\u6548\u679c",
            "\u5c06\u50f5\u5c38\u6346\u5728\u539f\u5730", "\u4e00\u5b9a\u65f6\u95f4",
            "\u65f6\u95f4\u6682\u505c15\u79d2", "", "\u7acb\u523b\u83b7\u5f973000\u9633",
            "\u5149,\u90012000\u9633\u5149", "\u4f7f\u7528\u5f3a\u529b\u6fc0\u5149\u5c0f",
            "\u8303\u56f4\u6d88\u706d\u50f5\u5c38.", "\u4f7f\u7528\u5f3a\u529b\u6fc0\u5149\u5927",
            "\u8303\u56f4\u6d88\u706d\u50f5\u5c38."};
      this.burstImages = new Image[7];
      this.magicImages = new Image[9];
      this.loadingImages = new Image[8];
      this.uiImages = new Image[14];
      this.targetImages = new Image[16];
      this.countdownSeconds = 3;
      this.canSwitchCannon = true;
      this.freezeSeconds = 15;
      int[] angleTable = {5, 5, 6, 6, 7, 7, 8, 8, 9, 10, 11, 11, 12, 12, 13, 13, 5, 5, 6, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12,
            12, 13, 13, 4, 4, 5, 5, 6, 7, 8, 9, 10, 10, 11, 12, 13, 13, 14, 14, 4, 4, 4, 5, 6, 6, 7, 9, 10, 10, 11,
            12, 13, 14, 14, 14, 4, 4, 4, 4, 5, 6, 6, 8, 10, 10, 12, 13, 13, 14, 15, 15, 3, 3, 3, 3, 4, 5, 6, 7, 10,
            10, 12, 13, 14, 15, 16, 16, 2, 2, 3, 3, 3, 4, 5, 6, 10, 12, 14, 14, 15, 15, 17, 17, 1, 1, 2, 2, 3, 4, 4,
            5, 10, 15, 15, 15, 16, 16, 17, 17, 1, 1, 1, 1, 1, 1, 1, 1, 10, 17, 17, 17, 17, 17, 17, 17};
      int[] pointX = {0, 244, 240, 238, 255, 269, 279, 295, 305, 325, 324, 342, 358, 369, 380, 375, 383, 385};
      int[] pointY = {0, 305, 280, 265, 255, 252, 240, 236, 233, 233, 232, 232, 235, 243, 257, 280, 290, 303};
      // Normal spawn roll bound; the tutorial lowers it to 94 at loading step 100.
      this.spawnRange = 100;
      // Zombie type that refreshZombies adds every 100 frames, by level. Even levels hold 99, a
      // random type, and exclude nothing from random spawns; odd level 2k + 1 holds type k, so
      // level 5 refreshes type 2 and never rolls type 2 at random.
      this.levelZombieTypes = new int[]{99, 0, 99, 1, 99, 2, 99, 3, 99, 4, 99, 5, 99, 6, 99, 7};
      this.zombieSortY = new int[30];
      this.zombieSortIndex = new int[30];
      // Filled by loadSkillCosts when a game starts from the main menu.
      this.bulletCosts = new int[6];
      this.laserCount = 0;
      this.superLaserCount = 1;
      this.sleepCount = 0;
      this.freezeCount = 0;
      // Default until a level sets its own time from levelData.
      this.timeLimit = 50;
      this.shopMessages = new String[]{"\u8d2d\u4e70\u6fc0\u5149\u6210\u529f \u6fc0\u5149\u6570\u91cf\u52a01  \n   \u6fc0\u5149\u603b\u6570\u91cf\u4e3a\uff1a",
            "\u8d2d\u4e70\u8d85\u7ea7\u6fc0\u5149\u6210\u529f \u8d85\u7ea7\u6fc0\u5149\u6570\u91cf\u52a01 \n \u8d85\u7ea7\u6fc0\u5149\u603b\u6570\u91cf\u4e3a\uff1a",
            "\u8d2d\u4e70\u50ac\u7720 \u50ac\u7720\u6570\u91cf\u52a01 \n \u50ac\u7720\u603b\u6570\u91cf\u4e3a\uff1a",
            "\u8d2d\u4e70\u5927\u793c\u5305\uff0c\u83b7\u5f97 \u6fc0\u5149*10 \u8d85\u7ea7\u6fc0\u5149*10 \u65f6\u95f4\u9759\u6b62*10\uff0c\u50ac\u7720*10",
            "\u8d2d\u4e70\u989d\u5916\u65f6\u95f4  ",
            "\u8d2d\u4e70\u9633\u5149 \u589e\u52a05000\n \u9633\u5149\u603b\u6570\u91cf\u4e3a\uff1a",
            "\u8d2d\u4e70\u8d85\u7ea7\u6a21\u5f0f \n \u96be\u5ea6\u4e3a\uff1a",
            "\u8d2d\u4e70\u65f6\u95f4\u9759\u6b62\u9053\u5177 \u65f6\u95f4\u9759\u6b62\u6570\u91cf\u52a01 \n \u65f6\u95f4\u9759\u6b62\u603b\u6570\u91cf\u4e3a\uff1a",
            "\u8d2d\u4e70\u53cc\u500d\u9633\u5149 \n \u83b7\u5f97\u9633\u5149\u500d\u6570\u4e3a\uff1a "};
      this.starRecords = new int[32];
      setFullScreenMode(true);
      // instance must be set before the loop thread starts, since repaintNow paints through it.
      instance = this;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      // Created before the thread starts on the next line, because gameLoop reads its paying flag
      // on its first iteration.
      this.purchaseManager = new PayManager(this);
      (new Thread(this)).start();
      // state stays 0, which drawState ignores, until setState has loaded the menu images and
      // stores 30, so early frames paint nothing.
      this.setState(30);
      soundPlayer = new SoundPlayer();
      if (soundOn) {
         soundPlayer.play("open", true, 1, 0);
      }

      // The cannon starts 44 px low; handleInputMenu raises it once play begins.
      this.recoil = 44;
      // Read last, so saved counts and flags replace the defaults above; with no record the
      // defaults stay.
      this.loadGame();
   }

   public final void showCanvas() {
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
   }

   public static void hideCanvas() {
      Display.getDisplay(cMIDlet.instance).setCurrent(null);
   }

   /**
    * Each paint is one frame: globalTick advances before drawState and cycles through 0–200.
    */
   public final void paint(Graphics g) {
      ++globalTick;
      if (globalTick > 200) {
         globalTick = 0;
      }

      this.drawState(g);
   }

   // 按键码转换为动作位
   private static int keyToAction(int keyCode) {
      // Each negative code maps to a bit of its own plus the bit of a digit key, so one mask test
      // accepts either. Code -1 gives 1028 = 1024 + 4, matching key 2 (4) too; code -5 gives 16416
      // = 16384 + 32, matching key 5; 49184 adds 32768 so code -6 also counts as fire.
      switch(keyCode) {
      case -7:
         return 65536;
      case -6:
         return 32768;
      case -5:
         return 16416;
      case -4:
         return 8256;
      case -3:
         return 4112;
      case -2:
         return 2304;
      case -1:
         return 1028;
      default:
         // Digit keys take bits 1 to 512 in order, key 0 being 1 and key 9 being 512; the pound
         // and star keys take 524288 and 262144, and unknown codes give 0.
         switch(keyCode) {
         case KEY_POUND:
            return 524288;
         case KEY_STAR:
            return 262144;
         case KEY_NUM0:
            return 1;
         case KEY_NUM1:
            return 2;
         case KEY_NUM2:
            return 4;
         case KEY_NUM3:
            return 8;
         case KEY_NUM4:
            return 16;
         case KEY_NUM5:
            return 32;
         case KEY_NUM6:
            return 64;
         case KEY_NUM7:
            return 128;
         case KEY_NUM8:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            return 0;
         }
      }
   }

   /**
    * Stores this key's bits alone; drawState turns the change into a one-frame just-pressed bit on
    * the next frame.
    */
   public final void keyPressed(int keyCode) {
      if (this.keyLockFrames > 0) {
         return;
      }
      keysDown = keyToAction(keyCode);
   }

   /**
    * If a frame has already seen the key (its bit is in keysPrev), the press ends at once: the bit
    * leaves keysDown and keysPrev is cleared. Otherwise the bit goes into keysReleased, so the
    * press still counts for one frame and drawState clears it after that frame.
    */
   public final void keyReleased(int keyCode) {
      int action = keyToAction(keyCode);
      if ((keysPrev & action) != 0) {
         keysDown &= ~action;
         keysPrev = 0;
         return;
      }
      keysReleased |= action;
   }

   /**
    * Drops every held and pending key bit and blocks new presses for lockFrames frames; both calls
    * pass 0.
    */
   private void resetInput(int lockFrames) {
      this.keyLockFrames = lockFrames;
      keysPrev = 0;
      keysJustPressed = 0;
      keysDown = 0;
   }

   /**
    * True only in the frame right after the press arrived.
    */
   private static boolean isJustPressed(int action) {
      return (keysJustPressed & action) != 0;
   }

   /**
    * True in every frame while the key is held, since keysPrev keeps its bits until release.
    */
   private static boolean isDown(int action) {
      return (keysPrev & action) != 0;
   }

   /**
    * A repeat sets keysDown to the same bits it already held, so isDown keeps returning true but
    * no new just-pressed bit appears.
    */
   public final void keyRepeated(int keyCode) {
      if (this.keyLockFrames > 0) {
         return;
      }
      keysDown = keyToAction(keyCode);
   }

   public final void hideNotify() {
   }

   public final void showNotify() {
   }

   /**
    * serviceRepaints returns only after paint has run, so gameLoop finishes drawing a frame before
    * it counts ticks for it.
    */
   private static void repaintNow() {
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Each iteration paints one frame and then advances the clocks that belong to the current
    * state.
    */
   private void gameLoop() {
      while(state != 99) {
         // While a payment runs, the loop spins without painting, counting time or yielding.
         if (this.purchaseManager.paying) {
            continue;
         }

         Thread.yield();
         if (!this.paused) {
            if (this.keyLockFrames > 0) {
               --this.keyLockFrames;
            }

            // Frame start time for the wait at the end of the iteration.
            this.lastFrameTime = System.currentTimeMillis();
            repaintNow();
            // Level play: the clock stops during skills, during the intro and in double mode. A
            // time freeze counts freezeTicks instead until freezeSeconds have passed, 450 ticks
            // for 15.
            if (state == 5) {
               if (!skillActive && !this.introShowing && !this.timeFrozen) {
                  if (!this.doubleBought) {
                     ++tickCounter;
                  }
               } else if (this.timeFrozen) {
                  ++this.freezeTicks;
                  System.out.println("\u6682\u505c\u9053\u5177\u65f6\u95f4\uff1a" + (this.freezeSeconds - this.freezeTicks / 30));
                  if (this.freezeSeconds - this.freezeTicks / 30 <= 0) {
                     this.timeFrozen = false;
                  }
               }
            } else if (state == 166) {
               // The tutorial clock also waits for shootingEnabled; its blinkTimer advances with
               // it.
               if (!skillActive && shootingEnabled && !this.timeFrozen) {
                  ++tickCounter;
                  ++this.blinkTimer;
               } else if (this.timeFrozen) {
                  ++this.freezeTicks;
                  System.out.println("\u6682\u505c\u9053\u5177\u65f6\u95f4\uff1a" + (this.freezeSeconds - this.freezeTicks / 30));
                  if (this.freezeSeconds - this.freezeTicks / 30 <= 0) {
                     this.timeFrozen = false;
                  }
               }
            } else if (state == 30) {
               // On the main menu the clock runs without conditions.
               ++tickCounter;
            }

            // Keeps yielding while between 1 and 19 ms have passed since lastFrameTime, so frames
            // are spaced about 20 ms apart; a reading of exactly 0 ms ends the wait at once.
            if (!this.frameLimited) {
               long elapsed;
               do {
                  Thread.yield();
               } while((elapsed = System.currentTimeMillis() - this.lastFrameTime) < 20L && elapsed > 0L);
            }
         }
      }

      // Reached when state becomes 99, which the exit entries of the main menu and of
      // handleInputMenu's menu set.
      cMIDlet.instance.destroyApp(true);
   }

   /**
    * Loop thread body. The font is created first because the screens measure text with it on every
    * frame.
    */
   public final void run() {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = (short)font.getHeight();
      Thread.yield();
      this.gameLoop();
   }

   /**
    * Also resets the clip to the full 240 × 320 screen, which drawImageAt and drawImageRegion
    * leave narrowed.
    */
   private static void clearScreen(Graphics g, int color) {
      g.setClip(0, 0, 240, 320);
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Handles state 29, a one-frame stop that moves to the main menu through setState so its images
    * are loaded.
    */
   private void showMainMenu() {
      try {
         this.setState(30);
      } catch (Exception e) {
      }
   }

   /**
    * Level select: lists four levels of the current page, moves the selection and starts an open
    * level through the loading screen. It reads levelData, which the main menu's start entry
    * loads.
    */
   private void drawLevelSelect(Graphics g) {
      drawImageAt(g, this.menuHeaderBg, 999, 999, -1, -1, 0, 0);
      // Page arrows: the right one drawn as is, the left one the same image mirrored.
      drawImageAt(g, this.arrowImage, 240 - this.arrowImage.getWidth(), 999, -1, -1, 0, 0);
      drawImageRegion(g, this.arrowImage, 0, 999, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, Sprite.TRANS_MIRROR);
      drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      // The back-button sheet has two halves: height / 2 from source y 0 shows the top half here,
      // and source y height / 2 shows the bottom half for the right button below.
      drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, this.backButtonImage.getHeight() / 2);
      // titleImage holds seven strips; this shows strip 4 (source y = 4 × height / 7), and the
      // difficulty screen shows strip 3.
      drawImageAt(g, this.titleImage, 999, 40, -1, this.titleImage.getHeight() / 7, 0, this.titleImage.getHeight() / 7 * 4);
      g.setColor(0);
      g.setClip(0, 0, 240, 320);

      // Rows sit 25 px apart from y 120. x is centred on the width of one fixed sample label
      // rather than each row's own text, so every row starts at the same x.
      for(int i = 0; i < 4; ++i) {
         if (i + this.levelPage * 4 <= this.maxLevel) {
            g.drawString("\u7b2c" + (i + this.levelPage * 4 + 1) + "\u5173" + (this.levelOpened[this.difficulty][i + this.levelPage * 4] == 0 ? "(\u5f00\u542f)" : "(\u672a\u5f00\u542f)"), 240 - font.stringWidth("\u7b2c\u4e00\u5173(\u672a\u5f00\u542f)") >> 1, 120 + i * 25, 0);
         }
      }

      g.setColor(16515586);
      // The selected row is drawn again over itself in the highlight colour.
      g.drawString("\u7b2c" + (levelIndex + 1) + "\u5173" + (this.levelOpened[this.difficulty][levelIndex] == 0 ? "(\u5f00\u542f)" : "(\u672a\u5f00\u542f)"), 240 - font.stringWidth("\u7b2c\u4e00\u5173(\u672a\u5f00\u542f)") >> 1, 120 + (levelIndex - this.levelPage * 4) * 25, 0);
      // Fire (code -5, code -6 or key 5) acts only when the selected level's open flag is 0.
      if (isJustPressed(49184) && this.levelOpened[this.difficulty][levelIndex] == 0) {
         if (levelIndex == this.maxLevel) {
            this.onLastLevel = true;
         } else {
            this.onLastLevel = false;
         }

         // The +2 entry of the level's three ints is its time limit in seconds.
         this.timeLimit = levelData[levelIndex * 3 + 2];
         this.setState(96);
         // The title is dropped on entering play; setState(30) and setState(31) reload it.
         this.titleImage = null;
         System.out.println("-----------\u5206\u5272\u7ebf-----------");
         System.out.println("\u8fdb\u5165\u6e38\u620f");
         System.out.println("\u5173\u5361\u65f6\u95f4\uff1a" + levelData[levelIndex * 3 + 2]);
         System.out.println("\u76ee\u6807:" + levelData[levelIndex * 3 + 1]);
         System.out.println("\u6e38\u620f\u96be\u5ea6:" + (this.difficulty == 0 ? "\u666e\u901a" : "\u56f0\u96be"));
         System.out.println("\u5173\u5361\uff1a" + levelIndex);
         return;
      }

      if (isJustPressed(1028)) {
         // Up: the row stops at 0, then levelIndex = page × 4 + row, capped at maxLevel. On page 3
         // with row 3 that is 15.
         this.levelSelect = --this.levelSelect < 0 ? 0 : this.levelSelect;
         levelIndex = this.levelPage * 4 + this.levelSelect > this.maxLevel ? this.maxLevel : this.levelPage * 4 + this.levelSelect;
         printLog("\u5173\u5361 \u4e0a\uff1a" + levelIndex);
      }

      if (isJustPressed(2304)) {
         this.levelSelect = ++this.levelSelect > 3 ? 3 : this.levelSelect;
         levelIndex = this.levelPage * 4 + this.levelSelect > this.maxLevel ? this.maxLevel : this.levelPage * 4 + this.levelSelect;
         printLog("\u5173\u5361 \u4e0b\uff1a" + levelIndex);
      }

      if (isJustPressed(4112)) {
         this.levelSelect = 0;
         // Left and right change page within 0–3 and return to the first row of the new page.
         this.levelPage = --this.levelPage < 0 ? 0 : this.levelPage;
         levelIndex = this.levelSelect + this.levelPage * 4;
         printLog("\u5173\u5361 \u5de6:" + levelIndex);
      }

      if (isJustPressed(8256)) {
         this.levelSelect = 0;
         this.levelPage = ++this.levelPage > 3 ? 3 : this.levelPage;
         levelIndex = this.levelPage * 4 + this.levelSelect > this.maxLevel ? this.maxLevel : this.levelPage * 4 + this.levelSelect;
         printLog("\u5173\u5361 \u53f3:" + levelIndex);
      }

      if (isJustPressed(65536)) {
         printLog("\u8fd4\u56de\u5173\u5361\u96be\u5ea6\u9009\u62e9");
         this.setState(31);
      }
   }

   /**
    * Difficulty choice: two rows that wrap, fire acts on the selected row, and the 65536 key
    * returns to the main menu.
    */
   private void drawDifficultyMenu(Graphics g) {
      drawImageAt(g, this.menuHeaderBg, 999, 999, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, 0);
      if (isJustPressed(49184)) {
         // Difficulty 1 is the paid double mode. Until PayManager reports unlocked[1], fire starts
         // payment for charge "002"; after that it enters double mode at the loading screen with
         // levelIndex, which setState(31) reset to 0.
         if (this.difficulty == 1) {
            System.out.println("\u8d2d\u4e70\u96be\u5ea6");
            if (!this.purchaseManager.unlocked[1]) {
               this.purchaseManager.startPay("002", 2, "\u5173\u5361\u6fc0\u6d3b", "\u53cc\u500d\u6a21\u5f0f\uff1a\u83b7\u5f97\u9633\u5149\u6570\u91cf\u53cc\u500d,\u50f5\u5c38\u6570\u91cf\u53cc\u500d\uff01\u4e00\u500d\u4ed8\u8d39,\u53cc\u500d\u4eab\u53d7", 1);
            } else {
               this.doubleBought = true;
               this.setState(96);
            }
         } else if (gameUnlocked) {
            // Difficulty 0 goes to level select once the game is unlocked; before that it loads
            // level 0 directly, and drawLoading starts the tutorial because gameUnlocked is false.
            System.out.println("\u9009\u62e9\u5173\u5361");
            this.setState(32);
         } else {
            this.setState(96);
         }
      }

      drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, this.backButtonImage.getHeight() / 2);
      if (isJustPressed(65536)) {
         printLog("\u8fd4\u56de\u4e3b\u83dc\u5355");
         this.setState(30);
      }

      // Up and down both wrap between 0 and 1.
      if (isJustPressed(1028)) {
         this.difficulty = --this.difficulty < 0 ? 1 : this.difficulty;
         printLog("\u5173\u5361\u96be\u5ea6\uff1a" + (this.difficulty == 1 ? "\u56f0\u96be" : "\u7b80\u5355"));
      }

      if (isJustPressed(2304)) {
         this.difficulty = ++this.difficulty > 1 ? 0 : this.difficulty;
         printLog("\u5173\u5361\u96be\u5ea6\uff1a" + (this.difficulty == 1 ? "\u56f0\u96be" : "\u7b80\u5355"));
      }

      // The difficulty sheet holds two rows; row i is drawn at y 110 + i × (height / 2 + 40).
      for(int i = 0; i < 2; ++i) {
         drawImageAt(g, this.difficultyImage, 999, 110 + this.difficultyImage.getHeight() / 2 * i + 40 * i, -1, this.difficultyImage.getHeight() / 2, 0, i * this.difficultyImage.getHeight() / 2);
      }

      drawImageAt(g, this.titleImage, 999, 40, -1, this.titleImage.getHeight() / 7, 0, this.titleImage.getHeight() / 7 * 3);
      // Stars on both sides mark the chosen row with the same y formula.
      drawImageAt(g, this.starImage, 80 - this.starImage.getWidth(), 110 + this.difficultyImage.getHeight() / 2 * this.difficulty + 40 * this.difficulty, -1, -1, 0, 0);
      drawImageAt(g, this.starImage, 160, 110 + this.difficultyImage.getHeight() / 2 * this.difficulty + 40 * this.difficulty, -1, -1, 0, 0);
   }

   /**
    * Main menu: five entries with a cursor that wraps from 4 to 0 and back.
    */
   private void drawMainMenu(Graphics g) {
      drawImageAt(g, this.menuBackground, 999, 999, -1, -1, 0, 0);
      // menuImage0 holds five rows; the row for menuCursor is shown.
      drawImageAt(g, this.menuImage0, 999, 250, -1, this.menuImage0.getHeight() / 5, 0, this.menuCursor * this.menuImage0.getHeight() / 5);
      // menuImage1 shows when globalTick % 8 is 5, 6 or 7. Its second copy is flipped top to
      // bottom.
      if (globalTick % 8 > 4) {
         drawImageAt(g, this.menuImage1, 999, 235, -1, -1, 0, 0);
         drawImageRegion(g, this.menuImage1, 999, 290, -1, -1, 0, 0, Sprite.TRANS_MIRROR_ROT180);
      }

      if (isJustPressed(1028)) {
         this.menuCursor = --this.menuCursor < 0 ? 4 : this.menuCursor;
      } else if (isJustPressed(2304)) {
         this.menuCursor = ++this.menuCursor > 4 ? 0 : this.menuCursor;
      }

      if (isJustPressed(49184)) {
         switch(this.menuCursor) {
         case 0:
            // The data tables load when a game starts from the menu. tablesLoaded counts the tables
            // that loaded.
            if (this.loadSkillCosts()) {
               ++this.tablesLoaded;
            }

            if (this.loadLevel(0)) {
               ++this.tablesLoaded;
            }

            if (this.loadHpTable()) {
               ++this.tablesLoaded;
            }

            if (this.loadMoneyTable()) {
               ++this.tablesLoaded;
            }

            printLog("\u9009\u62e9\u96be\u5ea6");
            this.setState(31);
            return;
         case 1:
            printLog("\u5e2e\u52a9");
            this.setState(40);
            this.fromSystemMenu = false;
            return;
         case 2:
            printLog("\u8bbe\u7f6e");
            this.setState(42);
            this.fromSystemMenu = false;
            return;
         case 3:
            printLog("\u5173\u4e8e");
            this.setState(41);
            return;
         case 4:
            printLog("\u9000\u51fa");
            // State 99 ends gameLoop, which then destroys the MIDlet.
            this.setState(99);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Text screen; the 65536 key returns by assigning state directly, so setState's image loading
    * is skipped and the menu images already loaded are reused.
    */
   private void drawAbout(Graphics g) {
      clearScreen(g, 0);
      g.setColor(16777215);
      String[] lines = new String[]{"\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@game.example", "\u5ba2\u670d\u7535\u8bdd\uff1a555-", "000-0100"};
      g.drawString("\u5173\u4e8e", 120, 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 20, 50 + i * fontHeight + 2, 0);
      }

      if (isJustPressed(65536)) {
         state = 30;
         printLog("\u5173\u4e8e\u8fd4\u56de\u4e3b\u83dc\u5355");
      }
   }

   /**
    * Control list; the 65536 key goes back to the in-game menu or the main menu by fromSystemMenu,
    * again by direct assignment.
    */
   private void drawHelp(Graphics g) {
      clearScreen(g, 0);
      g.setColor(16777215);
      String[] lines = new String[]{"\u6309\u4e2d\u95f4\u53d1\u5c04\u70ae\u5f39\u3002",
            "\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u83dc\u5355\u3002",
            "\u6309\u53f3\u8f6f\u8fdb\u5165\u5546\u573a\u3002",
            "\u4e0a\u4e0b\u952e\u5207\u6362\u5b50\u5f39\u5a01\u529b\u3002", "1\u952e:\u50ac\u7720\u50f5\u5c38",
            "3\u952e:\u65f6\u95f4\u6682\u505c15\u79d2", "7\u952e:\u8303\u56f4\u6fc0\u5149",
            "9\u952e:\u5168\u5c4f\u6fc0\u5149"};
      g.drawString("\u5e2e\u52a9", 120, 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 20, 50 + i * fontHeight + 2, 0);
      }

      if (isJustPressed(65536)) {
         if (this.fromSystemMenu) {
            state = 14;
         } else {
            state = 30;
         }

         printLog("\u5e2e\u52a9\u8fd4\u56de\u4e3b\u83dc\u5355");
      }
   }

   /**
    * Mode 0 centres the text across the 240 px width and ignores x; any other mode draws at x + 5.
    * The clip is reset first because the image helpers leave it narrowed.
    */
   private static void drawCenteredText(Graphics g, String text, int color, int x, int y, int mode) {
      if (mode == 0) {
         int centerX = 240 - font.stringWidth(text) >> 1;
         g.setClip(0, 0, 240, 320);
         g.setColor(color);
         g.drawString(text, centerX, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(color);
      g.drawString(text, x + 5, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Sound toggle on the 32768 key. Turning sound on plays the track for where the screen was
    * opened from: the level track game0N with N = levelIndex % 4 + 1 from the game (level 6 gives
    * game03), the menu track otherwise.
    */
   private void drawSettings(Graphics g) {
      clearScreen(g, 0);
      g.setColor(16777215);
      g.drawString("\u8bbe\u7f6e", 120, 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u58f0\u97f3\uff1a" + (soundOn ? "\u5f00\u542f" : "\u5173\u95ed"), 120, 50, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
      if (isJustPressed(32768)) {
         soundOn = !soundOn;
         if (this.fromSystemMenu) {
            if (soundOn) {
               soundPlayer.play("game0" + (levelIndex % 4 + 1), true, 1, 0);
            } else {
               soundPlayer.stop(0);
            }
         } else if (soundOn) {
            soundPlayer.play("open", true, 1, 0);
         } else {
            soundPlayer.stop(0);
         }
      }

      if (isJustPressed(65536)) {
         if (this.fromSystemMenu) {
            state = 14;
         } else {
            state = 30;
         }

         // Clears keys so the press that left this screen does not act on the next one.
         this.resetInput(0);
      }
   }

   /**
    * Redraws the level under the in-game menu. drawZombies, drawPickups and drawProjectiles
    * advance their objects as they draw, so these keep moving behind the menu, while tickCounter
    * stands still because state 14 is not one gameLoop counts in.
    */
   private void drawGameWithSystemMenu(Graphics g) {
      clearScreen(g, 0);
      this.drawSceneBackground(g);
      this.drawZombies(g);
      drawEffects(g);
      drawPickups(g);
      this.drawHud(g);
      // Cannon level 0 draws its second layer here, before the bullets, and its main frames after
      // them.
      if (this.cannonLevel == 0) {
         this.drawCannon(g, this.cannonAngle, 10);
      }

      drawProjectiles(g);
      this.drawCannon(g, this.cannonAngle, 0);
      g.setClip(0, 0, 240, 320);
      // Tints the whole scene before the menu is drawn on top.
      FadeOverlay.fillTintedRect(g, 0, 0, 240, 320, 1426063360);
      this.drawSystemMenu(g);
   }

   /**
    * Item store over the level. In the tutorial (shopExpanded false) the 32768 key gives two of
    * every item; later it opens the purchase for the selected cell.
    */
   private void drawStore(Graphics g) {
      // After the gift a success panel stays for 2000 ms; then the tutorial moves to phase 5, the
      // store switches to its full form and play resumes in state 166.
      if (this.giftSuccess) {
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.drawImage(this.buyBgImage, 240 - this.buyBgImage.getWidth() >> 1, 320 - this.buyBgImage.getHeight() >> 1, 0);
         g.setColor(0);
         g.drawString("\u8d60\u9001\u6210\u529f\uff01", 240 - font.stringWidth("\u8d60\u9001\u6210\u529f\uff01") >> 1, (320 - this.buyBgImage.getHeight() >> 1) + 20, 0);
         if (System.currentTimeMillis() - this.buyStartTime > 2000L) {
            this.giftSuccess = false;
            this.shopExpanded = true;
            tutorialPhase = 5;
            gameplayActive = true;
            tutorialImages[tutorialImageIndex] = null;
            tutorialImageIndex = 4;
            phaseTriggered = true;
            this.phaseStartTime = System.currentTimeMillis();
            this.setState(166);
            this.buyBgImage = null;
            printLog("\u6559\u5b66\u754c\u9762 \u5546\u573a \u8fd4\u56de");
         }
         return;
      }

      drawImageAt(g, this.uiImages[0], 999, 999, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      // Back buttons drawn as 21 px strips of the button sheet: source y 0 for the left one and 21
      // for the right one.
      drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, 21, 0, 0);
      if (this.shopExpanded) {
         drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
         drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, 21, 0, 21);
      }

      drawImageAt(g, this.uiImages[1], 999, 160 - this.uiImages[0].getHeight() / 2, -1, this.uiImages[1].getHeight() / 2, 0, this.uiImages[1].getHeight() / 2);
      drawImageAt(g, this.uiImages[2], 44, 160 + (this.uiImages[0].getHeight() / 2 - 74), -1, -1, 0, 0);
      // In the gift store the text is fixed; in the full store it is the selected cell's two
      // lines.
      if (!this.shopExpanded) {
         drawCenteredText(g, "\u83b7\u5f97\u56db\u79cd\u8d85\u7ea7", 16777215, 43, 160 + (this.uiImages[0].getHeight() / 2 - 80) + 10, 1);
         drawCenteredText(g, "\u6280\u80fd\u5404\u4e24\u4e2a", 16777215, 43, 160 + (this.uiImages[0].getHeight() / 2 - 80) + 35, 1);
      } else {
         drawCenteredText(g, this.shopTexts[this.shopCursor * 2], 16777215, 43, 160 + (this.uiImages[0].getHeight() / 2 - 80) + 10, 1);
         drawCenteredText(g, this.shopTexts[this.shopCursor * 2 + 1], 16777215, 43, 160 + (this.uiImages[0].getHeight() / 2 - 80) + 35, 1);
      }

      // uiImages[3] is an icon sheet of three columns and two rows; each of the six cells shows
      // the icon picked by its column (width / 3) and row (height / 2).
      drawImageAt(g, this.uiImages[3], 55, 85, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 0 * this.uiImages[3].getWidth() / 3, 0 * this.uiImages[3].getHeight() / 2);
      drawImageAt(g, this.uiImages[3], 55, 128, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 2 * this.uiImages[3].getWidth() / 3, 0 * this.uiImages[3].getHeight() / 2);
      drawImageAt(g, this.uiImages[3], 55, 171, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 1 * this.uiImages[3].getWidth() / 3, 1 * this.uiImages[3].getHeight() / 2);
      drawImageAt(g, this.uiImages[3], 130, 85, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 1 * this.uiImages[3].getWidth() / 3, 0 * this.uiImages[3].getHeight() / 2);
      drawImageAt(g, this.uiImages[3], 130, 128, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 0 * this.uiImages[3].getWidth() / 3, 1 * this.uiImages[3].getHeight() / 2);
      drawImageAt(g, this.uiImages[3], 130, 171, this.uiImages[3].getWidth() / 3, this.uiImages[3].getHeight() / 2, 2 * this.uiImages[3].getWidth() / 3, 1 * this.uiImages[3].getHeight() / 2);
      // Cursor frame: cell n sits at x 53 for even n and 128 for odd n, at y 83 + (n / 2) × 43,
      // and its two-frame sheet alternates on globalTick % 10.
      drawImageAt(g, this.uiImages[4], 120 + (this.shopCursor % 2 == 0 ? -67 : 8), 83 + this.shopCursor / 2 * 43, this.uiImages[4].getWidth() / 2, -1, (globalTick % 10 > 5 ? 0 : 1) * this.uiImages[4].getWidth() / 2, 0);
      // Left and right step through all six cells and wrap, 0 back to 5.
      if (isJustPressed(4112)) {
         this.shopCursor = --this.shopCursor < 0 ? 5 : this.shopCursor;
      }

      if (isJustPressed(8256)) {
         this.shopCursor = ++this.shopCursor > 5 ? 0 : this.shopCursor;
      }

      // Up and down stay in the column: even cells cycle 0, 2, 4 and odd cells 1, 3, 5. Up from
      // cell 1 gives 5.
      if (isJustPressed(1028)) {
         if (this.shopCursor % 2 == 0) {
            this.shopCursor = this.shopCursor - 2 < 0 ? 4 : this.shopCursor - 2;
         } else {
            this.shopCursor = this.shopCursor - 2 < 1 ? 5 : this.shopCursor - 2;
         }
      }

      if (isJustPressed(2304)) {
         if (this.shopCursor % 2 == 0) {
            this.shopCursor = this.shopCursor + 2 > 4 ? 0 : this.shopCursor + 2;
         } else {
            this.shopCursor = this.shopCursor + 2 > 5 ? 1 : this.shopCursor + 2;
         }
      }

      if (isJustPressed(32768)) {
         if (this.shopExpanded) {
            // Store cells map to purchase items: cell 0 to item 8, 1 to 2, 2 to 7, 3 to 5, 4 to 0
            // and 5 to 1.
            switch(this.shopCursor) {
            case 0:
               this.openPurchase(8);
               break;
            case 1:
               this.openPurchase(2);
               break;
            case 2:
               this.openPurchase(7);
               break;
            case 3:
               this.openPurchase(5);
               break;
            case 4:
               this.openPurchase(0);
               break;
            case 5:
               this.openPurchase(1);
               break;
            default:
               break;
            }

            // chargeIndices maps a purchase item to a charge point, and chargeInfo holds three
            // strings per charge point: code, title and text. Item 5 maps to charge 6, so entries
            // 18–20, with code "007", are sent to PayManager.
            int[] chargeIndices = new int[]{7, 8, 4, 2, 9, 6, 5, 5, 3, 8, 9};
            String[] chargeInfo = new String[]{"001", "\u5173\u5361\u6fc0\u6d3b",
                  "\u662f\u5426\u89c9\u5f97\u6ca1\u6709\u8fc7\u763e\uff0c\u8f7b\u8f7b\u70b9\u51fb\u786e\u5b9a\u5c31\u53ef\u83b7\u5f97\u5f00\u542f\u5168\u90e8\u5173\u5361\uff0c\u723d\u73a9\u5230\u5e95\uff0c\u5e76\u6709\u53cc\u500d\u6a21\u5f0f\uff0c\u8ba9\u60a8\u4e50\u8da3\u518d\u52a0\u500d\uff01",
                  "002", "\u5173\u5361\u6fc0\u6d3b",
                  "\u5173\u5361\u9633\u5149\u83b7\u5f97\u6570\u91cf\u7acb\u5373\u52a0\u500d\uff0c\u77ac\u95f4\u6446\u8131\u9633\u5149\u4e0d\u8db3\u7684\u70e6\u607c\uff01",
                  "003", "\u9053\u5177\u6fc0\u6d3b",
                  "\u8d85\u503c\u5927\u793c\u5305\uff0c\u6700\u5c11\u7684\u82b1\u8d39\u83b7\u5f97\u6700\u591a\u9053\u5177\uff0c\u5c06\u60a8\u6b66\u88c5\u5230\u7259\u9f7f\uff0c\u8f7b\u677e\u6d88\u706d\u50f5\u5c38\u738b\uff01",
                  "004", "\u9053\u5177\u6fc0\u6d3b",
                  "\u83b7\u5f97\u9633\u5149\u6570\u91cf\u53cc\u500d\uff0c\u50f5\u5c38\u6570\u91cf\u53cc\u500d\uff01\u4e00\u500d\u4ed8\u8d39\uff0c\u53cc\u500d\u4eab\u53d7\uff01",
                  "005", "\u9053\u5177\u6fc0\u6d3b",
                  "\u53ef\u4ee5\u51bb\u4f4f\u50f5\u5c38\u3002\u4f7f\u5176\u7761\u7720\u3002\u6682\u505c\u4e00\u6bb5\u65f6\u95f4\u3002\u66f4\u65b9\u4fbf\u7684\u6740\u6389\u50f5\u5c38\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
                  "006", "\u9053\u5177\u6fc0\u6d3b",
                  "\u65f6\u95f4\u6c99\u6f0f\uff1a\u4f7f\u8fc7\u5173\u65f6\u95f4\u6682\u505c15\u79d2\uff1a\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
                  "007", "\u9053\u5177\u6fc0\u6d3b",
                  "\u9633\u5149\u4e0d\u8db3\u65e0\u6cd5\u653b\u51fb\u50f5\u5c38\uff0c\u8d2d\u4e70\u7acb\u5373\u83b7\u5f97\u5145\u8db3\u9633\u5149\uff0c\u4e703000\u90012000\uff0c\u8ba9\u60a8\u7edd\u5bf9HIGH\u7ffb\u5929\uff01",
                  "008", "\u9053\u5177\u6fc0\u6d3b",
                  "\u5f3a\u529b\u6fc0\u5149\uff1a\u5de8\u5927\u7684\u6fc0\u5149\u53d1\u5c04\uff0c\u6d88\u706d\u8303\u56f4\u5185\u7684\u6240\u6709\u50f5\u5c38\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
                  "009", "\u9053\u5177\u6fc0\u6d3b",
                  "\u8d85\u7ea7\u6fc0\u5149\uff1a\u8d85\u5927\u653b\u51fb\u8303\u56f4\uff0c\u88ab\u547d\u4e2d\u7684\u50f5\u5c38\u65e0\u4e00\u5e78\u514d\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
                  "010", "\u9053\u5177\u6fc0\u6d3b",
                  "\u65f6\u95f4\u7ed3\u675f\uff0c\u4f60\u6ca1\u6709\u5b8c\u6210\u672c\u5173\u76ee\u6807\uff0c\u8d2d\u4e70\u65f6\u95f4\u540e\u83b7\u5f97\u989d\u5916\u76842\u5206\u949f\uff0c\u91d1\u5e01\u4e0e\u6218\u7ee9\u5168\u90e8\u4fdd\u7559\uff0c\u5e2e\u4f60\u8f7b\u677e\u95ef\u5173\uff0c\u5c3d\u60c5\u4eab\u53d7\u4e50\u8da3"};
            // Cell 0 does nothing once PayManager reports unlocked[3]; openPurchase has already
            // switched to state 11 by then.
            if (this.shopCursor == 0 && this.purchaseManager.unlocked[3]) {
               return;
            }

            this.purchaseManager.startPay(chargeInfo[chargeIndices[this.shopItemIndex] * 3], 2, chargeInfo[chargeIndices[this.shopItemIndex] * 3 + 1], chargeInfo[chargeIndices[this.shopItemIndex] * 3 + 2], chargeIndices[this.shopItemIndex]);
            // openPurchase has already switched to state 11. Setting 15 here keeps the store
            // (drawGameWithStore) on screen while the payment runs.
            state = 15;
            this.buyStartTime = System.currentTimeMillis();
            printLog("\u8d2d\u4e70");
         } else {
            // Tutorial gift: two of each item, then the success panel shown above.
            this.laserCount = 2;
            this.superLaserCount = 2;
            this.freezeCount = 2;
            this.sleepCount = 2;
            this.giftSuccess = true;
         }

         // The success panel image is loaded on demand and its timer starts now.
         if (this.buyBgImage == null) {
            this.buyBgImage = loadImage("/menu/buy_bg");
         }

         this.buyStartTime = System.currentTimeMillis();
         printLog("\u8d2d\u4e70");
      }

      // The 65536 key leaves the store, but only in its full form.
      if (this.shopExpanded && isJustPressed(65536)) {
         // Before unlock, leaving returns to the tutorial; the first time it also moves the script
         // to phase 5, the same steps the gift timeout takes.
         if (!gameUnlocked) {
            if (!this.tutorialDone) {
               this.tutorialDone = true;
               this.phaseStartTime = System.currentTimeMillis();
               tutorialPhase = 5;
               tutorialImages[tutorialImageIndex] = null;
               tutorialImageIndex = 4;
               phaseTriggered = true;
            }

            this.setState(166);
            printLog("\u6559\u5b66\u754c\u9762 \u5546\u573a \u8fd4\u56de");
            return;
         }

         // Back to play, dropping the store's images; setState(15) reloads them next time.
         this.setState(5);
         this.uiImages[0] = null;
         this.uiImages[1] = null;
         this.uiImages[2] = null;
         this.uiImages[3] = null;
         this.uiImages[4] = null;
      }
   }

   /**
    * Prints a separator line and then the message to standard output.
    */
   public static void printLog(String message) {
      System.out.println("-----------\u5206\u5272\u7ebf----------");
      System.out.println(message);
   }

   /**
    * Five rows, with the cursor wrapping 0–4: resume, buy the bundle (item 3), settings, help, and
    * leave to the main menu. Settings and help set fromSystemMenu so their back key returns here
    * (state 14).
    */
   private void drawSystemMenu(Graphics g) {
      drawImageAt(g, this.uiImages[0], 999, 999, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, 21, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, 21, 0, 21);
      // Top half of uiImages[1]; the store shows its bottom half.
      drawImageAt(g, this.uiImages[1], 999, 160 - this.uiImages[0].getHeight() / 2, -1, this.uiImages[1].getHeight() / 2, 0, 0);
      // Highlight bar, 25 px per row from y 89.
      drawImageAt(g, this.uiImages[6], 999, 89 + this.systemMenuCursor * 25, -1, -1, 0, 0);
      if (isJustPressed(1028)) {
         this.systemMenuCursor = --this.systemMenuCursor < 0 ? 4 : this.systemMenuCursor;
      }

      if (isJustPressed(2304)) {
         this.systemMenuCursor = ++this.systemMenuCursor > 4 ? 0 : this.systemMenuCursor;
      }

      if (isJustPressed(49184)) {
         switch(this.systemMenuCursor) {
         case 0:
            this.setState(5);
            break;
         case 1:
            this.openPurchase(3);
            break;
         case 2:
            this.fromSystemMenu = true;
            this.setState(42);
            try {
               if (this.backButtonBgImage == null) {
                  this.backButtonBgImage = Image.createImage("/menu/menu_4.png");
               }
            } catch (Exception e) {
            }
            break;
         case 3:
            this.fromSystemMenu = true;
            this.setState(40);
            break;
         case 4:
            // Leaving to the main menu ends double mode and drops every level image and object.
            this.doubleBought = false;
            this.releaseImages();
            this.setState(30);
            return;
         default:
            break;
         }
      }

      // Five labels from one sheet of five rows, each drawn 1/5 of the sheet height apart from y
      // 100.
      for(int i = 0; i < 5; ++i) {
         drawImageAt(g, this.uiImages[7], 999, 100 + i * this.uiImages[7].getHeight() / 5, -1, this.uiImages[7].getHeight() / 5, 0, i * this.uiImages[7].getHeight() / 5);
      }

      if (isJustPressed(65536)) {
         // During the tutorial the 65536 key returns to it at phase 6 rather than resuming state
         // 5.
         if (!gameUnlocked) {
            tutorialPhase = 6;
            this.setState(166);
            printLog("\u6559\u5b66\u754c\u9762 \u7cfb\u7edf\u83dc\u5355 \u8fd4\u56de");
            return;
         }

         this.setState(5);
         this.uiImages[7] = null;
         this.uiImages[0] = null;
         this.uiImages[1] = null;
         this.uiImages[6] = null;
      }
   }

   /**
    * Empties the level's object slots and drops the level images; drawLoading and the key handlers
    * load them again when a level starts or the cannon switches.
    */
   private void releaseImages() {
      for(int i = 0; i < zombies.length; ++i) {
         zombies[i] = null;
      }

      for(int i = 0; i < pickups.length; ++i) {
         pickups[i] = null;
      }

      for(int i = 0; i < projectiles.length; ++i) {
         projectiles[i] = null;
      }

      for(int i = 0; i < this.zombieImages.length; ++i) {
         this.zombieImages[i] = null;
      }

      for(int i = 0; i < attackImages.length; ++i) {
         attackImages[i] = null;
      }

      for(int i = 0; i < deadImages.length; ++i) {
         deadImages[i] = null;
      }

      // Only cannon level 0 is cleared here; other levels' frames are dropped when the cannon
      // switches away from them.
      for(int i = 0; i < 10; ++i) {
         this.cannonImages[0][i] = null;
         this.cannonImages[0][i + 10] = null;
      }

      for(int i = 0; i < this.bulletImages.length; ++i) {
         for(int j = 0; j < this.bulletImages[i].length; ++j) {
            this.bulletImages[i][j] = null;
         }
      }

      for(int i = 0; i < starImages.length; ++i) {
         starImages[i] = null;
      }

      for(int i = 0; i < scoreImages.length; ++i) {
         scoreImages[i] = null;
      }

      for(int i = 0; i < sunImages.length; ++i) {
         sunImages[i] = null;
      }

      for(int i = 0; i < this.sceneImages.length; ++i) {
         this.sceneImages[i] = null;
      }

      for(int i = 0; i < hudImages.length; ++i) {
         hudImages[i] = null;
      }

      for(int i = 0; i < this.uiImages.length; ++i) {
         this.uiImages[i] = null;
      }

      this.timeImage = null;
      this.avatarImage = null;
   }

   /**
    * Same scene backdrop as the in-game menu, plus the score HUD, then the store. drawScoreHud
    * also runs its time-up check, but tickCounter does not advance in state 15.
    */
   private void drawGameWithStore(Graphics g) {
      clearScreen(g, 0);
      this.drawSceneBackground(g);
      this.drawZombies(g);
      drawEffects(g);
      drawPickups(g);
      this.drawScoreHud(g);
      this.drawHud(g);
      if (this.cannonLevel == 0) {
         this.drawCannon(g, this.cannonAngle, 10);
      }

      drawProjectiles(g);
      this.drawCannon(g, this.cannonAngle, 0);
      g.setClip(0, 0, 240, 320);
      FadeOverlay.fillTintedRect(g, 0, 0, 240, 320, 1426063360);
      this.drawStore(g);
   }

   // 分帧加载关卡资源
   private void drawLoading(Graphics g) {
      // Only steps 1, 5, 10, 20, 30, 40, 45, 70, 80 and 100 do work; the rest only animate. An
      // exception ends that step's work early, and since loadingStep still advances, the step is
      // not tried again.
      try {
         drawImageAt(g, this.loadingImages[0], 10, 10, -1, -1, 0, 0);
         drawImageAt(g, this.loadingImages[1], 150 - this.loadingImages[1].getWidth(), 300 - this.loadingImages[1].getHeight(), -1, -1, 0, 0);
         // Spinner frame 2 + (step / 4) % 6 changes every 4 frames: step 25 gives 25 / 4 = 6, 6 %
         // 6 = 0, frame 2.
         drawImageAt(g, this.loadingImages[2 + this.loadingStep / 4 % 6], 160, 300 - this.loadingImages[2].getHeight(), -1, -1, 0, 0);
         if (this.loadingStep == 1) {
            // Each group of four levels shares a background file numbered levelIndex / 4 + 1, so
            // level 8 loads the third.
            for(int i = 0; i < this.sceneImages.length; ++i) {
               if (this.sceneImages[levelIndex / 4] == null) {
                  this.sceneImages[levelIndex / 4] = Image.createImage("/changjing0" + (levelIndex / 4 + 1) + ".png");
               }
            }

            // A new attempt starts with score 0, the level's own time limit and empty object
            // slots.
            score = 0;
            this.timeLimit = levelData[levelIndex * 3 + 2];

            for(int i = 0; i < zombies.length; ++i) {
               zombies[i] = null;
            }

            for(int i = 0; i < pickups.length; ++i) {
               pickups[i] = null;
            }

            for(int i = 0; i < projectiles.length; ++i) {
               projectiles[i] = null;
            }

            ++this.loadProgress;
            // Parses the level table again here, so levelData is rebuilt for every attempt.
            this.loadLevel(0);
         } else if (this.loadingStep == 5) {
            this.loadNumberImages();
         } else if (this.loadingStep == 10) {
            if (shadowImage == null) {
               shadowImage = Image.createImage("/shadow.png");
            }

            if (this.timeImage == null) {
               this.timeImage = loadImage("/UI/shijian");
            }

            if (this.avatarImage == null) {
               this.avatarImage = loadImage("/mubiao/touxiang");
            }

            this.loadProgress += 10;
         } else if (this.loadingStep == 20) {
            for(int i = 0; i < attackImages.length; ++i) {
               if (attackImages[i] == null) {
                  attackImages[i] = Image.createImage("/texiao/daji05-" + (i + 1) + ".png");
               }
            }

            for(int i = 0; i < deadImages.length; ++i) {
               if (deadImages[i] == null) {
                  deadImages[i] = Image.createImage("/texiao/dead0" + i + ".png");
               }
            }

            this.loadProgress += 100;
         } else if (this.loadingStep == 30) {
            if (scoreBgImage == null) {
               scoreBgImage = loadImage("/score/score9");
            }

            // Cannon level 0 is preloaded with both layers; other levels load when the player
            // switches to them.
            for(int i = 0; i < 10; ++i) {
               if (this.cannonImages[0][i] == null) {
                  this.cannonImages[0][i] = Image.createImage("/pao/pao01_" + (i + 1) + ".png");
               }

               if (this.cannonImages[0][i + 10] == null) {
                  this.cannonImages[0][i + 10] = Image.createImage("/pao/pao01_" + (i + 1) + "_2.png");
               }
            }

            this.loadProgress += 1000;
         } else if (this.loadingStep == 40) {
            // Bullet frames for all six levels. Setting j to 10 ends the inner loop after the
            // first frame for levels 0, 1 and 3, leaving their other frames null.
            for(int i = 0; i < this.bulletImages.length; ++i) {
               for(int j = 0; j < this.bulletImages[i].length; ++j) {
                  if (this.bulletImages[i][j] == null) {
                     this.bulletImages[i][j] = Image.createImage("/zidan/zidan0" + (i + 1) + "_" + (j + 1) + ".png");
                  }

                  // 这几种子弹只有一帧
                  if (i == 0 || i == 1 || i == 3) {
                     j = 10;
                  }
               }
            }

            this.loadProgress += 10000;
         } else if (this.loadingStep == 45) {
            for(int i = 0; i < starImages.length; ++i) {
               if (starImages[i] == null) {
                  starImages[i] = Image.createImage("/star" + i + ".png");
               }
            }

            // A fresh particle list for every attempt; drawParticles reads it from the first level
            // frame.
            particleList = new Vector();
            this.loadProgress += 100000;
         } else if (this.loadingStep != 50) {
            if (this.loadingStep == 70) {
               for(int i = 0; i < this.zombieImages.length; ++i) {
                  if (this.zombieImages[i] == null) {
                     this.zombieImages[i] = Image.createImage("/fish/js" + i + ".png");
                  }
               }

               if (bubbleImage == null) {
                  bubbleImage = Image.createImage("/paopao.png");
               }

               this.loadProgress += 1000000;
            } else if (this.loadingStep == 80) {
               if (this.keyImage == null) {
                  this.keyImage = Image.createImage("/key.png");
               }

               for(int i = 0; i < scoreImages.length; ++i) {
                  if (scoreImages[i] == null) {
                     scoreImages[i] = Image.createImage("/score/score" + i + ".png");
                  }
               }

               for(int i = 0; i < sunImages.length; ++i) {
                  if (sunImages[i] == null) {
                     sunImages[i] = Image.createImage("/score/sun" + i + ".png");
                  }
               }

               this.loadProgress += 10;
            } else if (this.loadingStep == 100) {
               // Final step. Before unlock the tutorial starts in state 166 with the cannon
               // already up (recoil 0); otherwise state 97 fades into the level, with the cannon
               // rise still to come.
               if (!gameUnlocked) {
                  this.initTutorial();
                  this.setState(166);
                  this.timeLimit = levelData[levelIndex * 3 + 2];
                  this.spawnRange = 94;
                  this.recoil = 0;
                  transitionTimer = 10;
                  printLog("\u8fdb\u5165\u6559\u5b66\u72b6\u6001");
               } else {
                  this.spawnRange = 100;
                  this.setState(97);
                  printLog("\u6b63\u5e38\u8fdb\u5165");
               }

               if (soundOn) {
                  soundPlayer.play("game0" + (levelIndex % 4 + 1), true, 1, 0);
               }

               // Every attempt starts aimed at 9, with the HUD images loaded.
               this.cannonAngle = 9;
               loadHudImages(0);
               loadHudImages(1);
               transitionTimer = 4;
               // Ready for the next visit to state 96, which setState(96) also prepares by zeroing
               // loadingStep.
               this.loadingDone = false;
               this.loadingStep = 0;

               for(int i = 0; i < this.loadingImages.length; ++i) {
                  this.loadingImages[i] = null;
               }

               this.loadProgress += 100;
            }
         }
      } catch (Exception e) {
      }

      ++this.loadingStep;
   }

   /**
    * Loads only the images the target screen draws that are still null and drops some images of
    * the screen being left. state is assigned last, after the loading. Code that assigns state
    * directly skips all of this.
    */
   public final void setState(int newState) {
      switch(newState) {
      // Entering play drops the menu images and loads three play overlays.
      case 5:
         this.menuHeaderBg = null;
         this.menuBackground = null;
         this.menuImage0 = null;
         this.menuImage1 = null;
         this.menuHeaderBg = null;
         if (this.frameImage == null) {
            this.frameImage = loadImage("/UI/07");
         }

         if (this.alertImage == null) {
            this.alertImage = loadImage("/UI/08");
         }

         if (this.aimImage == null) {
            this.aimImage = loadImage("/UI/06");
         }
         break;
      // Purchase dialog: panel and success image.
      case 11:
         if (this.uiImages[0] == null) {
            this.uiImages[0] = loadImage("/UI/out_0");
         }

         if (this.buyBgImage == null) {
            this.buyBgImage = loadImage("/menu/buy_bg");
         }
         break;
      // Win screen: cursor back to 0, a 5-frame input delay, and its images.
      case 12:
         this.resultCursor = 0;
         this.inputCooldown = 5;
         if (this.selectImage == null) {
            this.selectImage = loadImage("/UI/xz");
         }

         if (this.uiImages[0] == null) {
            this.uiImages[0] = loadImage("/UI/out_0");
         }

         if (this.winStarImage == null) {
            this.winStarImage = loadImage("/UI/win_xing");
         }

         if (this.uiImages[10] == null) {
            this.uiImages[10] = loadImage("/UI/out_10");
         }

         if (this.uiImages[11] == null) {
            this.uiImages[11] = loadImage("/UI/out_11");
         }
         break;
      // Fail screen images.
      case 13:
         if (this.selectImage == null) {
            this.selectImage = loadImage("/UI/xz");
         }

         if (this.uiImages[0] == null) {
            this.uiImages[0] = loadImage("/UI/out_0");
         }

         if (this.uiImages[9] == null) {
            this.uiImages[9] = loadImage("/UI/out_9");
         }

         if (this.failImage == null) {
            this.failImage = loadImage("/UI/shibai_kulou");
         }

         if (this.uiImages[11] == null) {
            this.uiImages[11] = loadImage("/UI/out_11");
         }
         break;
      // In-game menu images: uiImages 0, 1, 7 and 6.
      case 14:
         if (this.uiImages[0] == null) {
            this.uiImages[0] = loadImage("/UI/out_0");
         }

         if (this.uiImages[1] == null) {
            this.uiImages[1] = loadImage("/UI/out_1");
         }

         if (this.uiImages[7] == null) {
            this.uiImages[7] = loadImage("/UI/out_7");
         }

         if (this.uiImages[6] == null) {
            this.uiImages[6] = loadImage("/UI/out_6");
         }
         break;
      // Store images: uiImages 0 to 4.
      case 15:
         if (this.uiImages[0] == null) {
            this.uiImages[0] = loadImage("/UI/out_0");
         }

         if (this.uiImages[1] == null) {
            this.uiImages[1] = loadImage("/UI/out_1");
         }

         if (this.uiImages[2] == null) {
            this.uiImages[2] = loadImage("/UI/out_2");
         }

         if (this.uiImages[3] == null) {
            this.uiImages[3] = loadImage("/UI/out_3");
         }

         if (this.uiImages[4] == null) {
            this.uiImages[4] = loadImage("/UI/out_4");
         }
         break;
      // Main menu. Also loads the explosion frames that the shake effect draws during play.
      case 30:
         for(int i = 0; i < explosionImages.length; ++i) {
            if (explosionImages[i] == null) {
               explosionImages[i] = loadImage("/texiao/0" + (i + 1));
            }
         }

         if (this.arrowImage == null) {
            this.arrowImage = loadImage("/menu/jiantou");
         }

         if (this.backButtonBgImage == null) {
            this.backButtonBgImage = loadImage("/menu/menu_back_bg");
         }

         if (this.backButtonImage == null) {
            this.backButtonImage = loadImage("/menu/menu_back");
         }

         if (this.menuBackground == null) {
            this.menuBackground = loadImage("/menu/menu_bg");
         }

         if (this.titleImage == null) {
            this.titleImage = loadImage("/menu/menu_biaoti");
         }

         if (this.difficultyImage == null) {
            this.difficultyImage = loadImage("/menu/menu_nandu");
         }

         if (this.menuImage0 == null) {
            this.menuImage0 = loadImage("/menu/menu_0");
         }

         if (this.menuImage1 == null) {
            this.menuImage1 = loadImage("/menu/menu_1");
         }

         if (this.menuHeaderBg == null) {
            this.menuHeaderBg = loadImage("/menu/menu_zi_bg");
         }

         printLog("\u4e3b\u754c\u9762\u52a0\u8f7d\u5b8c\u6210");
         break;
      // Difficulty screen: levelIndex restarts at 0 and the menu images are ensured.
      case 31:
         levelIndex = 0;
         this.menuBackground = null;
         this.menuImage1 = null;
         this.menuImage0 = null;
         if (this.starImage == null) {
            this.starImage = loadImage("/menu/menu_xing");
         }

         if (this.titleImage == null) {
            this.titleImage = loadImage("/menu/menu_biaoti");
         }

         for(int i = 0; i < explosionImages.length; ++i) {
            if (explosionImages[i] == null) {
               explosionImages[i] = loadImage("/texiao/0" + (i + 1));
            }
         }

         if (this.backButtonBgImage == null) {
            this.backButtonBgImage = loadImage("/menu/menu_back_bg");
         }

         if (this.backButtonImage == null) {
            this.backButtonImage = loadImage("/menu/menu_back");
         }

         if (this.menuBackground == null) {
            this.menuBackground = loadImage("/menu/menu_bg");
         }

         if (this.titleImage == null) {
            this.titleImage = loadImage("/menu/menu_biaoti");
         }

         if (this.difficultyImage == null) {
            this.difficultyImage = loadImage("/menu/menu_nandu");
         }

         if (this.menuImage0 == null) {
            this.menuImage0 = loadImage("/menu/menu_0");
         }

         if (this.menuImage1 == null) {
            this.menuImage1 = loadImage("/menu/menu_1");
         }

         if (this.menuHeaderBg == null) {
            this.menuHeaderBg = loadImage("/menu/menu_zi_bg");
         }
         break;
      // Level select opens on page 0, row 0.
      case 32:
         levelIndex = 0;
         this.levelPage = 0;
         this.levelSelect = 0;
         break;
      // Loading screen: its frames load, result-screen images 9, 10, 12 and 13 are dropped, and
      // loadingStep restarts.
      case 96:
         for(int i = 0; i < this.loadingImages.length; ++i) {
            if (this.loadingImages[i] == null) {
               this.loadingImages[i] = loadImage("/load/load" + i);
            }
         }

         this.uiImages[10] = null;
         this.uiImages[9] = null;

         for(int i = 12; i < this.uiImages.length; ++i) {
            this.uiImages[i] = null;
         }

         this.loadingStep = 0;
         break;
      case 166:
         // cannonRaised makes handleInputMenu return at once and lets handleGameInput act.
         this.cannonRaised = true;
         if (this.frameImage == null) {
            this.frameImage = loadImage("/UI/07");
         }

         if (this.alertImage == null) {
            this.alertImage = loadImage("/UI/08");
         }

         if (this.aimImage == null) {
            this.aimImage = loadImage("/UI/06");
         }

         if (this.countdownBigImage == null) {
            this.countdownBigImage = loadImage("/UI/daoji_da");
         }

         if (this.countdownSmallImage == null) {
            this.countdownSmallImage = loadImage("/UI/daoji_xiao");
         }

         if (this.goalImage == null) {
            this.goalImage = loadImage("/mubiao/guoguan");
         }
         break;
      default:
         break;
      }

      state = newState;
   }

   /**
    * Frame dispatcher: updates the key masks, then draws and handles the current screen.
    */
   private void drawState(Graphics g) {
      // keysJustPressed gets the bits that appeared since the last frame, and keysPrev then
      // records this frame's bits. Both happen before any screen reads keys.
      keysJustPressed = ~keysPrev & keysDown;
      keysPrev = keysDown;
      g.setFont(font);
      switch(state) {
      case 5:
         this.drawMainGame(g);
         break;
      case 11:
         this.drawPurchaseDialog(g);
         break;
      case 12:
         this.drawWinScreen(g);
         break;
      case 13:
         this.drawFailScreen(g);
         break;
      case 14:
         this.drawGameWithSystemMenu(g);
         break;
      case 15:
         this.drawGameWithStore(g);
         break;
      case 29:
         this.showMainMenu();
         break;
      case 30:
         this.drawMainMenu(g);
         break;
      case 31:
         this.drawDifficultyMenu(g);
         break;
      case 32:
         this.drawLevelSelect(g);
         break;
      case 40:
         this.drawHelp(g);
         break;
      case 41:
         this.drawAbout(g);
         break;
      case 42:
         this.drawSettings(g);
         break;
      // Prompt that returns to play on the 32768 key.
      case 50:
         drawOutlinedText(g, "\u6309\u5de6\u8f6f\u952e\u8fd4\u56de", 120, 160, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
         if (isJustPressed(32768)) {
            this.setState(5);
         }
         break;
      case 96:
         // The first frame of state 96 only clears the screen; loading starts on the next.
         if (!this.loadingDone) {
            this.loadingDone = true;
            clearScreen(g, 0);
            return;
         }

         this.drawLoading(g);
         break;
      case 97:
         this.drawSceneBackground(g);
         // When the fade finishes, the level enters state 5 with introShowing set for the intro.
         // slideOffset 210 skips the slide in handleInputMenu, leaving only the cannon rise.
         if (FadeOverlay.updateFade(g, false, 0)) {
            this.introShowing = true;
            if (!this.doubleBought) {
               this.introStartTime = System.currentTimeMillis();
            }

            if (this.countdownSmallImage == null) {
               this.countdownSmallImage = loadImage("/UI/daoji_xiao");
            }

            if (this.countdownBigImage == null) {
               this.countdownBigImage = loadImage("/UI/daoji_da");
            }

            if (this.goalImageA == null) {
               this.goalImageA = loadImage("/mubiao/guoguan");
            }

            if (this.goalImageB == null) {
               this.goalImageB = loadImage("/mubiao/guoguan2");
            }

            if (this.targetImages[levelIndex] == null) {
               this.targetImages[levelIndex] = loadImage("/mubiao/0" + (levelIndex + 1));
            }

            this.setState(5);
            this.started = true;
            tickCounter = 0;
            this.slideOffset = 210;
         }
         break;
      case 166:
         this.drawTutorial(g);
         break;
      default:
         break;
      }

      // A release that arrived before any frame saw its press is finished here, after the one
      // frame that handled it.
      if (keysReleased != 0) {
         keysDown = 0;
         keysReleased = 0;
         keysPrev = 0;
      }
   }

   /**
    * Group 0 drops the HUD images and group 10 the scene backgrounds; groups 1 and 9 do nothing.
    */
   private void releaseImageGroup(int group) {
      try {
         switch(group) {
         case 0:
            for(int i = 0; i < hudImages.length; ++i) {
               hudImages[i] = null;
            }
            return;
         case 1:
            return;
         case 9:
            return;
         case 10:
            for(int i = 0; i < this.sceneImages.length; ++i) {
               this.sceneImages[i] = null;
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Group 0 loads the eight HUD images into empty slots. A failed load ends the loop and leaves
    * the later slots null; other groups do nothing.
    */
   private static void loadHudImages(int group) {
      try {
         switch(group) {
         case 0:
            for(int i = 0; i < hudImages.length; ++i) {
               if (hudImages[i] == null) {
                  hudImages[i] = Image.createImage("/UI/in_" + i + ".png");
               }
            }
            return;
         default:
            break;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Background for the current group of four levels, centred.
    */
   private void drawSceneBackground(Graphics g) {
      drawImageAt(g, this.sceneImages[levelIndex / 4], 999, 999, -1, -1, 0, 0);
   }

   /**
    * Adds experience and applies every level-up it completes.
    */
   public static void addExperience(int amount) {
      playerStats[1] += amount;
      checkLevelUp();
   }

   /**
    * Each level needs playerStats[0] × 200 experience. From level 1 with 450, 200 is spent, giving
    * level 2 with 250 left; 250 is below 400, so the recursion stops. initParticles runs after
    * each level gained but builds particles only the first time.
    */
   private static void checkLevelUp() {
      if (playerStats[1] >= playerStats[0] * 2 * 100) {
         totalExperience += playerStats[0] * 200;
         playerStats[1] -= playerStats[0] * 2 * 100;
         ++playerStats[0];
         checkLevelUp();
         initParticles(100, 0);
      }
   }

   /**
    * Tutorial version of the level frame. The scene keeps running while a script of phases shows
    * prompts and waits for keys: while gameplayActive is false a prompt is shown and only the key
    * it asks for acts, and while it is true the readiness flags decide which play keys work.
    */
   private void drawTutorial(Graphics g) {
      clearScreen(g, 0);
      this.drawSceneBackground(g);
      // Zombies are drawn, and spawned below, only once tickCounter reaches countdownSeconds × 30,
      // 90 ticks for 3.
      if (this.countdownSeconds - tickCounter / 30 <= 0) {
         this.drawZombies(g);
      }

      drawEffects(g);
      drawPickups(g);
      if (skillActive) {
         this.drawSkill(g, this.activeSkillType);
      }

      this.drawScoreHud(g);
      this.drawHud(g);
      // Cannon level 1 has no second layer, so it is skipped.
      if (this.cannonLevel != 1) {
         this.drawCannon(g, this.cannonAngle, 10);
      }

      drawParticles(g);
      drawProjectiles(g);
      this.drawCannon(g, this.cannonAngle, 0);
      this.handleInputMenu(g);
      if (this.countdownSeconds - tickCounter / 30 <= 0) {
         this.updateSpawns();
      }

      ++this.frameCount;
      // In phases 0 and 1, play pauses for the prompt after 2000 ms.
      if (tutorialPhase < 2 && System.currentTimeMillis() - this.phaseStartTime > 2000L) {
         gameplayActive = false;
      }

      // Phase 2: 20000 ms after the countdown ends, one type 6 zombie appears, once.
      if (tutorialPhase == 2 && System.currentTimeMillis() - this.phaseStartTime > 20000L && phaseTriggered) {
         this.spawnZombie(6);
         phaseTriggered = false;
         printLog("\u51fa\u9a91\u8f66\u50f5\u5c38");
      }

      // Phase 4: 6000 ms after the super laser, play stops and prompt 3 is shown.
      if (tutorialPhase == 4 && System.currentTimeMillis() - this.phaseStartTime > 6000L) {
         tutorialImages[tutorialImageIndex] = null;
         tutorialImageIndex = 3;
         gameplayActive = false;
         shootingEnabled = false;
      }

      // Phase 10 lets play run for 3000 ms, then pauses and restamps the time for the goal
      // display.
      if (tutorialPhase == 10 && System.currentTimeMillis() - this.phaseStartTime > 3000L) {
         gameplayActive = false;
         this.phaseStartTime = System.currentTimeMillis();
      }

      // Phase 5: 20000 ms after returning from the store, one type 7 zombie appears, once.
      if (tutorialPhase == 5 && System.currentTimeMillis() - this.phaseStartTime > 20000L && phaseTriggered) {
         this.spawnZombie(7);
         phaseTriggered = false;
         printLog("\u51fa\u5927\u9f99");
      }

      if (!gameplayActive) {
         if (tutorialPhase != 2 && tutorialPhase != 10) {
            // The clip here is wider than the 240 × 320 area used elsewhere, so nothing is cut at
            // the screen edge.
            g.setClip(0, 0, 640, 360);
            g.drawImage(this.goalImage, 240 - this.goalImage.getWidth() >> 1, 320 - this.goalImage.getHeight() >> 1, 0);
            if (tutorialImages[tutorialImageIndex] == null) {
               tutorialImages[tutorialImageIndex] = loadImage("/jiaoxue/0" + tutorialImageIndex);
            }

            g.drawImage(tutorialImages[tutorialImageIndex], 240 - tutorialImages[tutorialImageIndex].getWidth() >> 1, 320 - tutorialImages[tutorialImageIndex].getHeight() >> 1, 0);
         }

         // Phase 0 waits for fire. With nothing left to spend the sun purchase opens; otherwise
         // the first shot goes out and phase 1 begins.
         if (tutorialPhase == 0) {
            if (isJustPressed(16416)) {
               if (playerStats[2] <= 0) {
                  System.out.println("\u8f6c\u8d2d\u4e70\u9633\u5149\u754c\u9762");
                  this.openPurchase(5);
               } else {
                  printLog("\u70ae\u5f39\u89d2\u5ea6\uff1a" + this.cannonAngle + "0\u00b0");
                  gameplayActive = true;
                  this.phaseStartTime = System.currentTimeMillis();
                  tutorialPhase = 1;
                  tutorialImages[tutorialImageIndex] = null;
                  tutorialImageIndex = 1;
                  printLog("\u53d1\u5c04\u5b50\u5f39");
                  this.fireBullet(122, 275);
               }
            }
         } else if (tutorialPhase == 1) {
            // Phases 1, 3, 4 and 5 advance globalTick once more per frame, so their markers blink
            // twice as fast.
            ++globalTick;
            drawImageAt(g, this.aimImage, 55, 290, this.aimImage.getWidth() / 2, -1, (globalTick % 10 > 5 ? 1 : 0) * this.aimImage.getWidth() / 2, 0);
            drawImageAt(g, this.aimImage, 153, 290, this.aimImage.getWidth() / 2, -1, (globalTick % 10 > 5 ? 1 : 0) * this.aimImage.getWidth() / 2, 0);
            // Down lowers the cannon level, stopping at 0; up raises it, stopping at
            // maxCannonLevel. Either one moves on to phase 10 with the goal images loaded and the
            // clock reset.
            if (isJustPressed(2304)) {
               // The old level's frames are released before the new level's load; level 1 has no
               // second layer to release or load.
               for(int i = 0; i < 10; ++i) {
                  this.cannonImages[this.cannonLevel][i] = null;
                  if (this.cannonLevel != 1) {
                     this.cannonImages[this.cannonLevel][i + 10] = null;
                  }
               }

               this.cannonLevel = --this.cannonLevel < 0 ? 0 : this.cannonLevel;

               for(int i = 0; i < 10; ++i) {
                  if (this.cannonImages[this.cannonLevel][i] == null) {
                     this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
                  }

                  if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
                     this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
                  }
               }

               tickCounter = 0;
               tutorialPhase = 10;
               gameplayActive = true;
               if (this.goalImageB == null) {
                  this.goalImageB = loadImage("/mubiao/guoguan2");
               }

               if (this.targetImages[levelIndex] == null) {
                  this.targetImages[levelIndex] = loadImage("/mubiao/0" + (levelIndex + 1));
               }

               this.phaseStartTime = System.currentTimeMillis();
            } else if (this.canSwitchCannon && isJustPressed(1028)) {
               for(int i = 0; i < 10; ++i) {
                  this.cannonImages[this.cannonLevel][i] = null;
                  if (this.cannonLevel != 1) {
                     this.cannonImages[this.cannonLevel][i + 10] = null;
                  }
               }

               this.cannonLevel = ++this.cannonLevel > this.maxCannonLevel ? this.maxCannonLevel : this.cannonLevel;

               for(int i = 0; i < 10; ++i) {
                  if (this.cannonImages[this.cannonLevel][i] == null) {
                     this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
                  }

                  if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
                     this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
                  }
               }

               tickCounter = 0;
               tutorialPhase = 10;
               gameplayActive = true;
               if (this.goalImageB == null) {
                  this.goalImageB = loadImage("/mubiao/guoguan2");
               }

               if (this.targetImages[levelIndex] == null) {
                  this.targetImages[levelIndex] = loadImage("/mubiao/0" + (levelIndex + 1));
               }

               this.phaseStartTime = System.currentTimeMillis();
            }
         } else if (tutorialPhase == 10) {
            // Phase 10: the goal stays on screen for 2000 ms, then phase 2 starts with shooting
            // enabled.
            if (System.currentTimeMillis() - this.phaseStartTime > 2000L) {
               tutorialPhase = 2;
               this.goalImageB = null;
               this.targetImages[levelIndex] = null;
               shootingEnabled = true;
               this.phaseStartTime = System.currentTimeMillis();
            } else {
               g.setClip(0, 0, 640, 360);
               g.drawImage(this.goalImage, 240 - this.goalImage.getWidth() >> 1, 320 - this.goalImage.getHeight() >> 1, 0);
               g.drawImage(this.goalImageB, 240 - this.goalImageB.getWidth() >> 1, (320 - this.goalImage.getHeight() >> 1) + 20, 0);
               g.drawImage(this.targetImages[levelIndex], 240 - this.targetImages[levelIndex].getWidth() >> 1, 320 - this.targetImages[levelIndex].getHeight() >> 1, 0);
            }
         } else if (tutorialPhase == 2) {
            // Phase 2 countdown: blinkTimer cycles 0–29, drawing the small frame below 10 and the
            // big frame above 10. The sheet column is tickCounter / 30, so tick 45 shows column 1.
            if (this.blinkTimer > 29) {
               this.blinkTimer = 0;
            }

            if (this.blinkTimer < 10) {
               drawImageAt(g, this.countdownSmallImage, 240 - this.countdownSmallImage.getWidth() / 3 >> 1, 320 - this.countdownSmallImage.getHeight() >> 1, this.countdownSmallImage.getWidth() / 3, this.countdownSmallImage.getHeight(), this.countdownSmallImage.getWidth() / 3 * (tickCounter / 30), 0);
            }

            if (this.blinkTimer > 10) {
               drawImageAt(g, this.countdownBigImage, 240 - this.countdownBigImage.getWidth() / 3 >> 1, 320 - this.countdownBigImage.getHeight() >> 1, this.countdownBigImage.getWidth() / 3, this.countdownBigImage.getHeight(), this.countdownBigImage.getWidth() / 3 * (tickCounter / 30), 0);
            }

            printLog("\u8bfb\u79d2\uff1a" + (this.countdownSeconds - tickCounter / 30));
            // Countdown done: play resumes with the clock restarted, and phaseTriggered arms the
            // timed phase 2 spawn.
            if (this.countdownSeconds - tickCounter / 30 <= 0) {
               gameplayActive = true;
               phaseTriggered = true;
               this.canSwitchCannon = true;
               tickCounter = 0;
               this.countdownSmallImage = null;
               this.countdownBigImage = null;
               this.phaseStartTime = System.currentTimeMillis();
            }
         } else if (tutorialPhase == 3) {
            ++globalTick;
            drawImageAt(g, this.aimImage, 210, 287, this.aimImage.getWidth() / 2, -1, (globalTick % 10 > 5 ? 1 : 0) * this.aimImage.getWidth() / 2, 0);
            // Phase 3 waits for key 9 (bit 512): all skill keys become usable and a super laser
            // fires through fireSkill, using one from the count.
            if (isJustPressed(512)) {
               this.superBeamReady = true;
               this.sleepReady = true;
               this.freezeReady = true;
               gameplayActive = true;
               shootingEnabled = true;
               printLog("\u8d85\u7ea7\u6fc0\u5149 \u5269\u4f59\uff1a" + this.superLaserCount);
               printLog("\u8d85\u7ea7\u6fc0\u5149 \u5269\u4f59\uff1a" + this.superLaserCount);

               for(int i = 0; i < this.magicImages.length; ++i) {
                  if (this.magicImages[i] == null) {
                     this.magicImages[i] = loadImage("/magic2/" + (i + 1));
                  }
               }

               // Pre-credits the bullet cost; fireSkill takes it back, so the skill shot leaves
               // the spend total unchanged.
               playerStats[2] += this.bulletCosts[this.cannonLevel];
               this.fireSkill(1);
               this.phaseStartTime = System.currentTimeMillis();
               tutorialPhase = 4;
            }
         } else if (tutorialPhase == 4) {
            ++globalTick;
            drawImageAt(g, this.alertImage, 197, 262, -1, this.alertImage.getHeight() / 2, 0, (globalTick % 10 > 5 ? 1 : 0) * this.alertImage.getHeight() / 2);
            // Phase 4 waits for the 65536 key and opens the store, which stays reachable from then
            // on.
            if (isJustPressed(65536)) {
               gameplayActive = true;
               shootingEnabled = true;
               this.storeKeyReady = true;
               this.setState(15);
            }
         } else if (tutorialPhase == 5) {
            ++globalTick;
            drawImageAt(g, this.alertImage, 0, 262, -1, this.alertImage.getHeight() / 2, 0, (globalTick % 10 > 5 ? 1 : 0) * this.alertImage.getHeight() / 2);
            // Phase 5 waits for the 32768 key and opens the in-game menu, which stays reachable
            // from then on.
            if (isJustPressed(32768)) {
               gameplayActive = true;
               shootingEnabled = true;
               this.menuKeyReady = true;
               this.setState(14);
            }
         }
      } else {
         // Key '1' (bit 2) stops zombie movement for 3000 ms by stamping sleepStartTime, or opens
         // the purchase when none are left.
         if (this.sleepReady && isJustPressed(2)) {
            printLog("\u50ac\u7720  \u50ac\u7720\u5269\u4f59\uff1a" + this.sleepCount);
            if (sleepImage == null) {
               sleepImage = loadImage("/sleep");
            }

            if (this.sleepCount == 0) {
               this.openPurchase(2);
            } else {
               this.sleepStartTime = System.currentTimeMillis();
               this.sleepCount = --this.sleepCount < 0 ? 0 : this.sleepCount;
            }
         } else if (isDown(8256)) {
            // Aim moves one step per 4 frames while an arrow is held, within 1–17.
            if (this.shotCooldown == 0) {
               this.shotCooldown = 4;
               this.cannonAngle = ++this.cannonAngle > 17 ? 17 : this.cannonAngle;
            }
         } else if (isDown(4112)) {
            if (this.shotCooldown == 0) {
               this.shotCooldown = 4;
               this.cannonAngle = --this.cannonAngle < 1 ? 1 : this.cannonAngle;
            }
         } else if (this.freezeReady && isJustPressed(8)) {
            // Key 3 (bit 8) starts a 15 s freeze unless one is running; with none left it opens
            // the freeze purchase.
            printLog("\u6682\u505c15\u79d2 \u5269\u4f59\uff1a" + this.freezeCount);
            if (this.freezeCount == 0) {
               this.openPurchase(7);
            } else if (!this.timeFrozen) {
               this.freezeTicks = 0;
               this.timeFrozen = true;
               this.freezeCount = --this.freezeCount < 0 ? 0 : this.freezeCount;
            }
         } else if (this.superBeamReady && isJustPressed(512)) {
            // Key 9 fires the super laser and key 7 (bit 128) the laser; both open their purchase
            // when the count is 0.
            printLog("\u8d85\u7ea7\u6fc0\u5149 \u5269\u4f59\uff1a" + this.superLaserCount);
            if (this.superLaserCount != 0) {
               for(int i = 0; i < this.magicImages.length; ++i) {
                  if (this.magicImages[i] == null) {
                     this.magicImages[i] = loadImage("/magic2/" + (i + 1));
                  }
               }

               playerStats[2] += this.bulletCosts[this.cannonLevel];
               this.fireSkill(1);
            } else {
               this.openPurchase(1);
            }
         } else if (this.superBeamReady && isJustPressed(128)) {
            printLog("\u6fc0\u5149 \u5269\u4f59\uff1a" + this.laserCount);
            if (this.laserCount != 0) {
               for(int i = 0; i < this.burstImages.length; ++i) {
                  if (this.burstImages[i] == null) {
                     this.burstImages[i] = loadImage("/magic/" + (i + 1));
                  }
               }

               playerStats[2] += this.bulletCosts[this.cannonLevel];
               this.fireSkill(0);
            } else {
               this.openPurchase(0);
            }
         } else if (this.canSwitchCannon && isJustPressed(2304)) {
            // Cannon switching stops at both ends here, while handleGameInput wraps up from
            // maxCannonLevel to 0.
            for(int i = 0; i < 10; ++i) {
               this.cannonImages[this.cannonLevel][i] = null;
               if (this.cannonLevel != 1) {
                  this.cannonImages[this.cannonLevel][i + 10] = null;
               }
            }

            this.cannonLevel = --this.cannonLevel < 0 ? 0 : this.cannonLevel;

            for(int i = 0; i < 10; ++i) {
               if (this.cannonImages[this.cannonLevel][i] == null) {
                  this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
               }

               if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
                  this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
               }
            }
         } else if (this.canSwitchCannon && isJustPressed(1028)) {
            for(int i = 0; i < 10; ++i) {
               this.cannonImages[this.cannonLevel][i] = null;
               if (this.cannonLevel != 1) {
                  this.cannonImages[this.cannonLevel][i + 10] = null;
               }
            }

            this.cannonLevel = ++this.cannonLevel > this.maxCannonLevel ? this.maxCannonLevel : this.cannonLevel;

            for(int i = 0; i < 10; ++i) {
               if (this.cannonImages[this.cannonLevel][i] == null) {
                  this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
               }

               if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
                  this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
               }
            }
         } else if (this.storeKeyReady && isJustPressed(65536)) {
            // Store and menu keys act only after the script has opened them.
            gameplayActive = true;
            shootingEnabled = true;
            this.storeKeyReady = true;
            this.setState(15);
         } else if (this.menuKeyReady && isJustPressed(32768)) {
            gameplayActive = true;
            shootingEnabled = true;
            this.menuKeyReady = true;
            this.setState(14);
         } else if (this.canSwitchCannon && isJustPressed(16416)) {
            // Fire: with nothing to spend the sun purchase opens; a shot needs cannonCooldown at 0
            // and then sets it to 6.
            if (playerStats[2] <= 0) {
               System.out.println("\u8f6c\u8d2d\u4e70\u9633\u5149\u754c\u9762");
               this.openPurchase(5);
            }

            if (this.cannonCooldown == 0) {
               this.cannonCooldown = 6;
               this.fireBullet(122, 275);
            }
         }

         // Both cooldowns count down only while tutorial play is active.
         if (this.cannonCooldown > 0) {
            --this.cannonCooldown;
         }

         if (this.shotCooldown > 0) {
            --this.shotCooldown;
         }
      }

      // Shake: an explosion sprite comes in from each screen edge every frame, while scoreImages 7
      // and 8 alternate by shakeCounter's parity.
      if (shaking) {
         addFixedParticle(explosionImages, -5, 160, 5, RandomUtil.randomInt(20) - 10, RandomUtil.randomInt(5), 0);
         addFixedParticle(explosionImages, 245, 160, -5, RandomUtil.randomInt(20) - 10, RandomUtil.randomInt(5), 0);
         --shakeCounter;
         drawImageAt(g, scoreImages[7 + shakeCounter % 2], 999, 70, -1, -1, 0, 0);
      }
   }

   /**
    * Level frame for state 5: during the intro only the goal and the countdown show; after it the
    * scene updates and draws in a fixed order.
    */
   private void drawMainGame(Graphics g) {
      // introShowing covers the level intro: the goal images for 3000 ms, then a countdown of
      // countdownSeconds. The countdown sheet holds three frames side by side, and tickCounter /
      // 30 picks one. At tickCounter 45 it shows frame 1, with source x = width / 3. At
      // tickCounter 90 the countdown reaches 0, the clock restarts and the intro images are
      // released.
      if (this.introShowing) {
         if (System.currentTimeMillis() - this.introStartTime <= 3000L) {
            g.drawImage(this.goalImageA, 240 - this.goalImageA.getWidth() >> 1, 320 - this.goalImageA.getHeight() >> 1, 0);
            g.drawImage(this.goalImageB, 240 - this.goalImageB.getWidth() >> 1, (320 - this.goalImageA.getHeight() >> 1) + 20, 0);
            g.drawImage(this.targetImages[levelIndex], 240 - this.targetImages[levelIndex].getWidth() >> 1, 320 - this.targetImages[levelIndex].getHeight() >> 1, 0);
            return;
         }

         clearScreen(g, 0);
         this.drawSceneBackground(g);
         ++tickCounter;
         ++this.blinkTimer;
         if (hudImages[6] == null) {
            hudImages[6] = loadImage("/UI/in_6");
         }

         if (this.blinkTimer > 29) {
            this.blinkTimer = 0;
         }

         if (this.blinkTimer < 10) {
            drawImageAt(g, this.countdownSmallImage, 240 - this.countdownSmallImage.getWidth() / 3 >> 1, 320 - this.countdownSmallImage.getHeight() >> 1, this.countdownSmallImage.getWidth() / 3, this.countdownSmallImage.getHeight(), this.countdownSmallImage.getWidth() / 3 * (tickCounter / 30), 0);
         }

         if (this.blinkTimer > 10) {
            drawImageAt(g, this.countdownBigImage, 240 - this.countdownBigImage.getWidth() / 3 >> 1, 320 - this.countdownBigImage.getHeight() >> 1, this.countdownBigImage.getWidth() / 3, this.countdownBigImage.getHeight(), this.countdownBigImage.getWidth() / 3 * (tickCounter / 30), 0);
         }

         if (this.countdownSeconds - tickCounter / 30 <= 0) {
            tickCounter = 0;
            this.introShowing = false;
            this.targetImages[levelIndex] = null;
            this.goalImageA = null;
            this.goalImageB = null;
            this.countdownSmallImage = null;
            this.countdownBigImage = null;
         }
      } else {
         // Zombies, effects and pickups draw under the HUD, and the cannon's second layer under
         // particles and bullets. Bullets move and test hits after zombies have advanced this
         // frame.
         clearScreen(g, 0);
         this.drawSceneBackground(g);
         this.drawZombies(g);
         drawEffects(g);
         drawPickups(g);
         this.handleGameInput();
         this.drawScoreHud(g);
         this.drawHud(g);
         if (this.cannonLevel != 1) {
            this.drawCannon(g, this.cannonAngle, 10);
         }

         drawParticles(g);
         drawProjectiles(g);
         this.drawCannon(g, this.cannonAngle, 0);
         // Runs the cannon rise until cannonRaised is set; handleGameInput ignores keys until
         // then.
         this.handleInputMenu(g);
         this.updateSpawns();
         // Every 100 frames one zombie of the level's fixed type, or of a random type on even
         // levels.
         this.refreshZombies(this.levelZombieTypes[levelIndex]);
         // The shake lasts until shakeCounter reaches 0.
         if (shaking) {
            addFixedParticle(explosionImages, -5, 160, 5, RandomUtil.randomInt(20) - 10, RandomUtil.randomInt(5), 0);
            addFixedParticle(explosionImages, 245, 160, -5, RandomUtil.randomInt(20) - 10, RandomUtil.randomInt(5), 0);
            drawImageAt(g, scoreImages[7 + shakeCounter % 2], 999, 70, -1, -1, 0, 0);
            --shakeCounter;
            if (shakeCounter <= 0) {
               shaking = false;
            }
         }

         if (skillActive) {
            this.drawSkill(g, this.activeSkillType);
         }
      }
   }

   /**
    * Remembers the current state so the dialog can return to it, then opens the purchase dialog
    * for one item.
    */
   private void openPurchase(int item) {
      this.shopItemIndex = item;
      returnState = state;
      this.setState(11);
   }

   /**
    * Starts skill 0 (laser) or 1 (super laser) when no skill runs and one is left: the count
    * drops, skillActive is set, and one bullet goes straight up at angle 9 from (120, 290), with
    * the player's aim restored afterwards.
    */
   private void fireSkill(int type) {
      // Every caller pre-credits the bullet cost. Fired or not, a skill leaves playerStats[2] as it
      // was before that credit.
      int sunBefore = playerStats[2] - this.bulletCosts[this.cannonLevel];
      if (type == 0) {
         if (!skillActive && this.laserCount > 0) {
            this.activeSkillType = 0;
            this.laserCount = --this.laserCount < 0 ? 0 : this.laserCount;
            activateSkill();
            int savedAngle = this.cannonAngle;
            this.cannonAngle = 9;
            this.fireBullet(120, 290);
            this.cannonAngle = savedAngle;
         }
      } else if (type == 1 && !skillActive && this.superLaserCount > 0) {
         this.activeSkillType = 1;
         this.superLaserCount = --this.superLaserCount < 0 ? 0 : this.superLaserCount;
         activateSkill();
         int savedAngle = this.cannonAngle;
         this.cannonAngle = 9;
         this.fireBullet(120, 290);
         this.cannonAngle = savedAngle;
      }

      playerStats[2] = sunBefore;
   }

   /**
    * Record layout: 12 ints (playerStats, coins, totalExperience, the four item counts,
    * levelIndex, difficulty), then 2 × (maxLevel + 1) ints of levelOpened, 32 star ints,
    * sunlightMultiplier, purchaseCount and three booleans. With maxLevel 15 that is 48 + 128 + 128
    * + 8 + 3 = 315 bytes. loadGame reads the same fields in the same order, so any change here
    * must be mirrored there, and it changes how records already stored are read.
    */
   public final void saveGame() {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < playerStats.length; ++i) {
            out.writeInt(playerStats[i]);
         }

         out.writeInt(this.coins);
         out.writeInt(totalExperience);
         out.writeInt(this.laserCount);
         out.writeInt(this.superLaserCount);
         out.writeInt(this.sleepCount);
         out.writeInt(this.freezeCount);
         out.writeInt(levelIndex);
         out.writeInt(this.difficulty);

         for(int i = 0; i < 2; ++i) {
            for(int j = 0; j <= this.maxLevel; ++j) {
               out.writeInt(this.levelOpened[i][j]);
            }
         }

         for(int i = 0; i < this.starRecords.length; ++i) {
            out.writeInt(this.starRecords[i]);
         }

         out.writeInt(sunlightMultiplier);
         out.writeInt(this.purchaseCount);
         out.writeBoolean(gameUnlocked);
         out.writeBoolean(boughtSomething);
         out.writeBoolean(this.shopExpanded);
         data = bytes.toByteArray();
         bytes.close();
         out.close();
      } catch (Exception e) {
      }

      // If serialisation failed, data is null, the NullPointerException below is swallowed and
      // nothing is stored.
      try {
         RecordStore store = RecordStore.openRecordStore("Fish0", true);
         // Record ids start at 1, so the first record added is the one rewritten on every later
         // save.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the record saveGame wrote and returns whether it did. With no record, or if reading
    * fails part-way, it returns false; fields read before a failure keep their new values.
    */
   private boolean loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("Fish0", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < playerStats.length; ++i) {
               playerStats[i] = in.readInt();
            }

            printLog("\u9633\u5149\u6570\u91cf:" + playerStats[2]);
            this.coins = in.readInt();
            totalExperience = in.readInt();
            this.laserCount = in.readInt();
            printLog("\u6fc0\u5149\u6570\u91cf:" + this.laserCount);
            this.superLaserCount = in.readInt();
            printLog("\u8d85\u7ea7\u6fc0\u5149\u6570\u91cf:" + this.superLaserCount);
            this.sleepCount = in.readInt();
            printLog("\u50ac\u7720\u6570\u91cf:" + this.sleepCount);
            this.freezeCount = in.readInt();
            printLog("\u9053\u5177\u6682\u505c15\u79d2 \u6570\u91cf:" + this.freezeCount);
            levelIndex = in.readInt();
            printLog("\u5173\u5361\uff1a" + levelIndex);
            this.difficulty = in.readInt();
            printLog("\u5173\u5361\u96be\u5ea6" + (this.difficulty == 0 ? "\u7b80\u5355" : "\u56f0\u96be"));

            // Must match saveGame: levels 0 to maxLevel decide how many open flags per difficulty
            // row were written.
            for(int i = 0; i < 2; ++i) {
               for(int j = 0; j <= this.maxLevel; ++j) {
                  this.levelOpened[i][j] = in.readInt();
               }
            }

            for(int i = 0; i < this.starRecords.length; ++i) {
               this.starRecords[i] = in.readInt();
               printLog("\u5173\u5361:" + i + "  \u661f\u661f\u6570" + this.starRecords[i]);
            }

            sunlightMultiplier = in.readInt();
            printLog("\u9633\u5149\u53cc\u500d\u6307\u6570:" + sunlightMultiplier);
            this.purchaseCount = in.readInt();
            gameUnlocked = in.readBoolean();
            boughtSomething = in.readBoolean();
            this.shopExpanded = in.readBoolean();
            in.close();
            store.closeRecordStore();
            return true;
         }

         store.closeRecordStore();
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A random zombie every 50 ticks of the running level clock, or of freezeTicks while time is
    * frozen. Nothing spawns while the clock stands still for a skill or, in the tutorial, while
    * shooting is off.
    * Every 150 calls, if playerStats[2] is below 20, a sun pickup goes into the first free slot
    * and 5 is credited right away.
    */
   private void updateSpawns() {
      if (this.timeFrozen) {
         if (this.freezeTicks % 50 == 0 && !gameOver) {
            this.spawnZombie(99);
            RandomUtil.randomInt(5);
         }
      } else if (tickCounter % 50 == 0 && !gameOver && !skillActive && (state != 166 || shootingEnabled)) {
         this.spawnZombie(99);
         RandomUtil.randomInt(5);
      }

      ++this.spawnTicks;
      if (this.spawnTicks % 150 == 0) {
         if (playerStats[2] >= 20) {
            return;
         }

         for(int i = 0; i < pickups.length; ++i) {
            if (pickups[i] == null) {
               pickups[i] = new FlyingTarget(5, 120, 50, sunImages[0], scoreImages[2], i, 0);
               playerStats[2] += 5;
               return;
            }
         }
      }
   }

   /**
    * Renders every effect slot in use.
    */
   private static void drawEffects(Graphics g) {
      for(int i = 0; i < effects.length; ++i) {
         if (effects[i] != null) {
            effects[i].render(g);
         }
      }
   }

   /**
    * Before start, this runs a five-entry menu. After start, recoil falls by 4 a frame from 44, so
    * after 11 frames it reaches 0 and cannonRaised is set.
    */
   private void handleInputMenu(Graphics g) {
      if (this.cannonRaised) {
         return;
      }

      if (!this.started) {
         // 5140 covers up and left (codes -1 and -3, keys 2 and 4); 10560 covers down and right.
         if (isJustPressed(5140)) {
            --this.menuIndex;
         }

         if (isJustPressed(10560)) {
            ++this.menuIndex;
         }

         if (this.menuIndex > 4) {
            this.menuIndex = 0;
         } else if (this.menuIndex < 0) {
            this.menuIndex = 4;
         }

         // Entry 0 starts play; 1–3 open settings, help and about by direct assignment, which
         // skips setState's loading; 4 exits.
         if (isJustPressed(16416)) {
            switch(this.menuIndex) {
            case 0:
               this.started = true;
               tickCounter = 0;
               return;
            case 1:
               state = 42;
               return;
            case 2:
               state = 40;
               return;
            case 3:
               state = 41;
               return;
            case 4:
               state = 99;
               break;
            default:
               break;
            }
         }
      } else if (this.slideOffset >= 210) {
         this.recoil -= 4;
         if (this.recoil <= 0) {
            this.cannonRaised = true;
            transitionTimer = 10;
         }
      } else {
         // Until slideOffset reaches 210 it grows by 6 a frame; drawMainGame sets 210 at once, so
         // level play goes straight to the rise.
         this.slideStep = 6;
         this.slideOffset += this.slideStep;
      }
   }

   /**
    * Builds count particles of four ints once; later calls return while particlesReady stays set.
    * Each gets x from randomInt(240) and y of 320 plus randomInt((i + 1) × 10), so later particles
    * start further below the screen. Modes 0 and 1 fill them the same way; other modes leave
    * zeros.
    */
   public static void initParticles(int count, int mode) {
      if (particlesReady) {
         return;
      }

      particles = new int[count * 4];
      particlesReady = true;
      if (mode == 0) {
         for(int i = 0; i < particles.length / 4; ++i) {
            particles[i * 4] = RandomUtil.randomInt(240);
            particles[i * 4 + 1] = RandomUtil.randomInt((i + 1) * 5 + (i + 1) * 5) + 320;
            particles[i * 4 + 2] = RandomUtil.randomInt(3);
            particles[i * 4 + 3] = RandomUtil.randomInt(6) + 1;
         }
      }

      if (mode == 1) {
         for(int i = 0; i < particles.length / 4; ++i) {
            particles[i * 4] = RandomUtil.randomInt(240);
            particles[i * 4 + 1] = RandomUtil.randomInt((i + 1) * 5 + (i + 1) * 5) + 320;
            particles[i * 4 + 2] = RandomUtil.randomInt(3);
            particles[i * 4 + 3] = RandomUtil.randomInt(6) + 1;
         }
      }
   }

   /**
    * Play HUD: bottom bar, frames, spend total, time bar, freeze seconds, cannon level and its
    * cost, item counts. In state 5 it also takes the two soft keys, and it ends with the score HUD
    * and its time check.
    */
   private void drawHud(Graphics g) {
      drawImageAt(g, hudImages[0], 999, 320 - hudImages[0].getHeight(), -1, -1, 0, 0);
      drawImageAt(g, this.frameImage, 0, 320 - this.frameImage.getHeight() / 2 - 35, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 0, 0);
      drawImageAt(g, this.frameImage, 240 - this.frameImage.getWidth(), 320 - this.frameImage.getHeight() / 2 - 35, this.frameImage.getWidth(), this.frameImage.getHeight() / 2, 0, this.frameImage.getHeight() / 2);
      drawImageAt(g, hudImages[3], 240 - hudImages[3].getWidth(), 0, -1, -1, 0, 0);
      drawImageAt(g, hudImages[4], 0, 0, -1, -1, 0, 0);
      // Spend total with spaced digits, right-aligned to x 167.
      drawNumberSpaced(g, hudImages[6], playerStats[2], 167, 9, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 1, 0);
      ++this.blinkCounter;
      // The time bar shrinks with the seconds left: timeLimit 50 at tickCounter 900 leaves 20 s,
      // so 20/50 of the width. Below 10% of the limit (5 s for 50) the overlay blinks, 5 frames on
      // and 5 off.
      drawImageAt(g, hudImages[5], 4, 6, (this.timeLimit - tickCounter / 30) * hudImages[5].getWidth() / this.timeLimit, -1, 0, 0);
      if (this.timeLimit - tickCounter / 30 < this.timeLimit * 10 / 100 && this.blinkCounter % 10 < 5) {
         drawImageAt(g, this.timeImage, 4, 6, (this.timeLimit - tickCounter / 30) * this.timeImage.getWidth() / this.timeLimit, -1, 0, 0);
      }

      // While frozen, the seconds left in the freeze show at x 45.
      if (this.timeFrozen) {
         drawNumberSpaced(g, hudImages[6], this.freezeSeconds - this.freezeTicks / 30, 45, 8, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 0, 0);
      }

      drawNumber(g, hudImages[6], this.cannonLevel, 75, 282, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 0, 0);
      drawNumber(g, hudImages[6], this.bulletCosts[this.cannonLevel], 177, 282, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 0, 0);

      // Four item slots at x 3 and 28 on the left and 187 and 212 on the right, each a column of
      // the icon sheet with column 9 of the digit sheet beside it; the counts follow at x 15, 40,
      // 198 and 223.
      for(int i = 0; i < 4; ++i) {
         drawImageAt(g, hudImages[7], i > 1 ? 187 + (i - 2) * 25 : 3 + i * 25, 320 - hudImages[7].getHeight() - 5, hudImages[7].getWidth() / 4, -1, i * hudImages[7].getWidth() / 4, 0);
         drawImageAt(g, this.numberImage, i > 1 ? 190 + (i - 2) * 25 : 5 + i * 25, 320 - this.numberImage.getHeight() - 5, this.numberImage.getWidth() / 10, -1, 9 * this.numberImage.getWidth() / 10, 0);
      }

      drawNumber(g, this.numberImage, this.sleepCount, 15, 320 - this.numberImage.getHeight() - 5, this.numberImage.getWidth() / 10, this.numberImage.getHeight(), 0, 0);
      drawNumber(g, this.numberImage, this.freezeCount, 40, 320 - this.numberImage.getHeight() - 5, this.numberImage.getWidth() / 10, this.numberImage.getHeight(), 0, 0);
      drawNumber(g, this.numberImage, this.laserCount, 198, 320 - this.numberImage.getHeight() - 5, this.numberImage.getWidth() / 10, this.numberImage.getHeight(), 0, 0);
      drawNumber(g, this.numberImage, this.superLaserCount, 223, 320 - this.numberImage.getHeight() - 5, this.numberImage.getWidth() / 10, this.numberImage.getHeight(), 0, 0);
      // Soft keys act only in plain play: 32768 opens the in-game menu and 65536 the store.
      if (state == 5) {
         if (isJustPressed(32768)) {
            this.setState(14);
         }

         if (isJustPressed(65536)) {
            this.setState(15);
         }
      }

      this.drawScoreHud(g);
   }

   /**
    * For each bullet: move, test hits against all zombies, then draw. Either of the first two
    * steps can clear the slot, so it is checked again before the next one.
    */
   private static void drawProjectiles(Graphics g) {
      for(int i = 0; i < projectiles.length; ++i) {
         if (projectiles[i] != null) {
            projectiles[i].move();
            if (projectiles[i] != null) {
               projectiles[i].checkHits(zombies);
            }

            if (projectiles[i] != null) {
               // A bullet with hitFlag draws its hit animation before itself.
               if (projectiles[i].hitFlag) {
                  projectiles[i].animate(g);
               }

               projectiles[i].render(g);
            }
         }
      }
   }

   /**
    * Play keys for state 5. After the aim keys, at most one action runs per frame, in the order
    * below, and the cooldowns count down every frame.
    */
   private void handleGameInput() {
      if (!this.cannonRaised) {
         return;
      }

      // Aim moves one step per 4 frames while an arrow is held, within 1–17.
      if (isDown(8256)) {
         if (this.shotCooldown == 0) {
            this.shotCooldown = 4;
            this.cannonAngle = ++this.cannonAngle > 17 ? 17 : this.cannonAngle;
         }
      } else if (isDown(4112) && this.shotCooldown == 0) {
         this.shotCooldown = 4;
         this.cannonAngle = --this.cannonAngle < 1 ? 1 : this.cannonAngle;
      }

      // Key 1 (bit 2) holds zombies still for 3000 ms through sleepStartTime; with none left it
      // opens the sleep purchase.
      if (isJustPressed(2)) {
         printLog("\u50ac\u7720  \u50ac\u7720\u5269\u4f59\uff1a" + this.sleepCount);
         if (sleepImage == null) {
            sleepImage = loadImage("/sleep");
         }

         if (this.sleepCount == 0) {
            this.openPurchase(2);
         } else {
            this.sleepStartTime = System.currentTimeMillis();
            this.sleepCount = --this.sleepCount < 0 ? 0 : this.sleepCount;
         }
      } else if (isJustPressed(8)) {
         printLog("\u6682\u505c15\u79d2 \u5269\u4f59\uff1a" + this.freezeCount);
         if (this.freezeCount == 0) {
            this.openPurchase(7);
         } else if (!this.timeFrozen) {
            this.freezeTicks = 0;
            this.timeFrozen = true;
            this.freezeCount = --this.freezeCount < 0 ? 0 : this.freezeCount;
         }
      } else if (isJustPressed(512)) {
         printLog("\u8d85\u7ea7\u6fc0\u5149 \u5269\u4f59\uff1a" + this.superLaserCount);
         if (this.superLaserCount != 0) {
            for(int i = 0; i < this.magicImages.length; ++i) {
               if (this.magicImages[i] == null) {
                  this.magicImages[i] = loadImage("/magic2/" + (i + 1));
               }
            }

            playerStats[2] += this.bulletCosts[this.cannonLevel];
            this.fireSkill(1);
         } else {
            this.openPurchase(1);
         }
      } else if (isJustPressed(128)) {
         printLog("\u6fc0\u5149 \u5269\u4f59\uff1a" + this.laserCount);
         if (this.laserCount != 0) {
            for(int i = 0; i < this.burstImages.length; ++i) {
               if (this.burstImages[i] == null) {
                  this.burstImages[i] = loadImage("/magic/" + (i + 1));
               }
            }

            playerStats[2] += this.bulletCosts[this.cannonLevel];
            this.fireSkill(0);
         } else {
            this.openPurchase(0);
         }
      } else if (isJustPressed(1028)) {
         // Up raises the cannon level and wraps from maxCannonLevel to 0. The old level's frames
         // are released before the new level's load.
         for(int i = 0; i < 10; ++i) {
            this.cannonImages[this.cannonLevel][i] = null;
            if (this.cannonLevel != 1) {
               this.cannonImages[this.cannonLevel][i + 10] = null;
            }
         }

         this.cannonLevel = ++this.cannonLevel > this.maxCannonLevel ? 0 : this.cannonLevel;
         printLog("\u70ae\u706b\u7b49\u7ea7 \uff1a" + this.cannonLevel);

         for(int i = 0; i < 10; ++i) {
            if (this.cannonImages[this.cannonLevel][i] == null) {
               this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
            }

            if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
               this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
            }
         }
      } else if (isJustPressed(2304)) {
         for(int i = 0; i < 10; ++i) {
            this.cannonImages[this.cannonLevel][i] = null;
            if (this.cannonLevel != 1) {
               this.cannonImages[this.cannonLevel][i + 10] = null;
            }
         }

         this.cannonLevel = --this.cannonLevel < 0 ? 0 : this.cannonLevel;
         printLog("\u70ae\u706b\u7b49\u7ea7 \uff1a" + this.cannonLevel);

         for(int i = 0; i < 10; ++i) {
            if (this.cannonImages[this.cannonLevel][i] == null) {
               this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
            }

            if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
               this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
            }
         }
      } else if (isJustPressed(16416)) {
         // Fire: with the spend total at 0 or below the sun purchase opens instead of a shot.
         if (playerStats[2] <= 0) {
            System.out.println("\u8f6c\u8d2d\u4e70\u9633\u5149\u754c\u9762");
            this.openPurchase(5);
         } else {
            printLog("\u70ae\u5f39\u89d2\u5ea6\uff1a" + this.cannonAngle + "0\u00b0");
            System.out.println("hit_jiange = " + this.cannonCooldown);
            if (this.cannonCooldown == 0) {
               this.cannonCooldown = 6;
               this.fireBullet(122, 275);
            }
         }
      }

      if (this.cannonCooldown > 0) {
         --this.cannonCooldown;
      }

      if (this.shotCooldown > 0) {
         --this.shotCooldown;
      }

      // Final clamp to 0–18, the range drawCannon and the muzzle tables cover.
      if (this.cannonAngle < 0) {
         this.cannonAngle = 0;
         return;
      }

      if (this.cannonAngle > 18) {
         this.cannonAngle = 18;
      }
   }

   /**
    * This and the next three clear one slot by index; each object receives its slot index when
    * built.
    */
   public static void removeProjectile(int index) {
      projectiles[index] = null;
   }

   public static void removeZombie(int index) {
      zombies[index] = null;
   }

   public static void removeEffect(int index) {
      effects[index] = null;
   }

   public static void removePickup(int index) {
      pickups[index] = null;
   }

   /**
    * Counts frames and adds one zombie of the given type every 100th call; 99 asks for a random
    * type.
    */
   private void refreshZombies(int type) {
      ++this.refreshTicks;
      if (this.refreshTicks % 100 == 0) {
         this.spawnZombie(type);
         printLog("\u5237\u65b0 " + this.levelZombieTypes[levelIndex] + "\u7c7b\u50f5\u5c38");
      }
   }

   // type 为 99 时按概率随机选择僵尸种类
   private void spawnZombie(int requestedType) {
      // Uses the first free slot. For a random type a roll below 30 gives type 0, 30–49 type 1,
      // 50–59 type 2, 60–69 type 3, 70–79 type 4, 80–94 type 5, 95–97 type 6 and the rest type 7;
      // a roll of 62 gives type 3.
      for(int i = 0; i < zombies.length; ++i) {
         if (zombies[i] == null) {
            int roll = RandomUtil.randomInt(this.spawnRange);
            int type;
            if (requestedType == 99) {
               if (roll < 30) {
                  type = 0;
               } else if (roll < 50) {
                  type = 1;
               } else if (roll < 60) {
                  type = 2;
               } else if (roll < 70) {
                  type = 3;
               } else if (roll < 80) {
                  type = 4;
               } else if (roll < 95) {
                  type = 5;
               } else if (roll < 98) {
                  type = 6;
               } else {
                  type = 7;
               }

               // A random type equal to the level's fixed type is refused; the loop moves on to
               // the next free slot and rolls again there, so if no later slot is free nothing
               // spawns.
               if (type == this.levelZombieTypes[levelIndex]) {
                  printLog("\u7b2c" + levelIndex + "\u5173: " + type + "\u7c7b\u50f5\u5c38 \u6392\u9664\u5faa\u73af\u91cc");
                  continue;
               }

               // The tutorial turns a rolled type 7 into type 0.
               if (state == 166 && type == 7) {
                  type = 0;
               }
            } else {
               type = requestedType;
            }

            // The side is a second random value between the two values passed to Zombie.
            int side = RandomUtil.randomInt(2);
            if (type == 5 || type == 4 || type == 3) {
               ++spawnCount;
            }

            zombies[i] = new Zombie(side, type, this.zombieImages[type], this.zombieImages[type], i);
            return;
         }
      }
   }

   /**
    * Each pickup draws its sprite, then its shadow, then steps.
    */
   private static void drawPickups(Graphics g) {
      for(int i = 0; i < pickups.length; ++i) {
         if (pickups[i] != null) {
            pickups[i].drawSprite(g);
            pickups[i].drawShadow(g);
            pickups[i].step();
         }
      }
   }

   // 按纵坐标排序后绘制僵尸
   private void drawZombies(Graphics g) {
      // Sort key is the zombie's bottom edge, posY + frameHeight; empty slots get -1.
      for(int i = 0; i < zombies.length; ++i) {
         if (zombies[i] != null) {
            this.zombieSortY[i] = zombies[i].posY + zombies[i].frameHeight;
            this.zombieSortIndex[i] = i;
         } else {
            this.zombieSortY[i] = -1;
            this.zombieSortIndex[i] = -1;
         }
      }

      // Exchange sort into descending key order, so empty slots end up last.
      for(int i = 0; i < zombies.length - 1; ++i) {
         for(int j = i + 1; j < zombies.length; ++j) {
            if (this.zombieSortY[i] < this.zombieSortY[j]) {
               int swap = this.zombieSortY[i];
               this.zombieSortY[i] = this.zombieSortY[j];
               this.zombieSortY[j] = swap;
               swap = this.zombieSortIndex[i];
               this.zombieSortIndex[i] = this.zombieSortIndex[j];
               this.zombieSortIndex[j] = swap;
            }
         }
      }

      this.emptySlotCount = 0;

      // Walking from the end draws in ascending order, so a zombie lower on screen is drawn over
      // one higher up; -1 entries are skipped.
      for(int i = this.zombieSortIndex.length - 1; i >= 0; --i) {
         if (this.zombieSortIndex[i] != -1) {
            // Zombies move only when 3000 ms have passed since sleepStartTime, which the sleep key
            // stamps. In the tutorial they also wait for shootingEnabled.
            if (System.currentTimeMillis() - this.sleepStartTime > 3000L) {
               if (state == 166) {
                  if (shootingEnabled) {
                     zombiesIdle = false;
                     zombies[this.zombieSortIndex[i]].advance();
                  }
               } else {
                  zombiesIdle = false;
                  zombies[this.zombieSortIndex[i]].advance();
               }
            } else {
               zombiesIdle = true;
            }

            // advance may have removed the zombie; those are counted in emptySlotCount instead of
            // drawn.
            if (zombies[this.zombieSortIndex[i]] != null) {
               zombies[this.zombieSortIndex[i]].render(g);
            } else {
               ++this.emptySlotCount;
            }
         }
      }
   }

   /**
    * Spawns one bullet from the muzzle for the current angle and charges bulletCosts[cannonLevel]
    * to playerStats[2]. The offset tables have one entry per angle 0–18, and level 4 uses its own
    * pair: at angle 9, fireBullet(122, 275) starts a level 0 bullet at (127, 275) and a level 4
    * bullet at (132, 267).
    */
   private void fireBullet(int x, int y) {
      int[] offsetX = new int[]{0, -42, -42, -39, -38, -28, -18, -8, 0, 5, 10, 18, 27, 38, 47, 46, 48, 48, 0};
      int[] offsetY = new int[]{5, 27, 18, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 20, 30, 5};
      int[] topLevelOffsetX = new int[]{0, -42, -42, -42, -38, -30, -20, -10, 4, 10, 19, 27, 35, 46, 56, 60, 60, 60, 0};
      int[] topLevelOffsetY = new int[]{5, 27, 18, 8, -4, -7, -8, -12, 5, -8, -7, -5, 0, 0, 0, 14, 20, 30, 5};
      // With nothing to spend and the cannon up there is no shot, unless a skill is running, since
      // skill shots are pre-credited.
      if (playerStats[2] <= 0 && this.cannonRaised && !skillActive) {
         return;
      }

      // Only the first free slot is used; with all 20 full nothing is fired or charged.
      for(int slot = 0; slot < projectiles.length; ++slot) {
         if (projectiles[slot] == null) {
            // If the cannon level is above the spend total, the cannon drops to level 0 with its
            // frames loaded and no bullet is fired this time; level 4 with 3 left is one such
            // case.
            if (this.cannonLevel > playerStats[2]) {
               this.cannonLevel = 0;

               for(int i = 0; i < 10; ++i) {
                  if (this.cannonImages[this.cannonLevel][i] == null) {
                     this.cannonImages[this.cannonLevel][i] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1));
                  }

                  if (this.cannonLevel != 1 && this.cannonImages[this.cannonLevel][i + 10] == null) {
                     this.cannonImages[this.cannonLevel][i + 10] = loadImage("/pao/pao0" + (this.cannonLevel + 1) + "_" + (i + 1) + "_2");
                  }
               }

               return;
            }

            ++this.bulletSerial;
            if (this.cannonLevel == 4) {
               projectiles[slot] = new Bullet(x + topLevelOffsetX[this.cannonAngle], y + topLevelOffsetY[this.cannonAngle], this.cannonLevel, this.cannonAngle, this.bulletImages[this.cannonLevel], slot, this.bulletSerial, this.activeSkillType);
               printLog("1\u504f\u79fb\u91cf x:" + topLevelOffsetX[this.cannonAngle] + "\n \u504f\u79fb\u91cf y\uff1a" + topLevelOffsetY[this.cannonAngle] + "\n\u70ae\u706b\u7b49\u7ea7:" + this.cannonLevel);
            } else {
               projectiles[slot] = new Bullet(x + offsetX[this.cannonAngle], y + offsetY[this.cannonAngle], this.cannonLevel, this.cannonAngle, this.bulletImages[this.cannonLevel], slot, this.bulletSerial, this.activeSkillType);
               printLog("2\u504f\u79fb\u91cf x:" + offsetX[this.cannonAngle] + "\n \u504f\u79fb\u91cf y\uff1a" + offsetY[this.cannonAngle] + "\n\u70ae\u706b\u7b49\u7ea7:" + this.cannonLevel);
            }

            this.lastBulletIndex = slot;
            // The angle is passed again through setOffset after construction.
            projectiles[slot].setOffset(this.cannonAngle);
            playerStats[2] -= this.bulletCosts[this.cannonLevel];
            return;
         }
      }
   }

   /**
    * Angle 9 is the centre. Angles 0–9 use frame 9 - angle drawn mirrored
    * (Sprite.TRANS_MIRROR). Angles 10–18 use frame angle % 10 + 1, unmirrored. So angles 9 - k and
    * 9 + k share frame k: 7 and 11 both use frame 2. frameOffset 10 picks the second layer at
    * indexes 10–19. recoil is added to y, so a larger recoil draws the cannon lower.
    */
   private void drawCannon(Graphics g, int angle, int frameOffset) {
      switch(angle) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9: {
         int width = this.cannonImages[this.cannonLevel][9 - angle + frameOffset].getWidth();
         // Level 4 art sits 7 px further to the left than the other levels (x − 17 against − 10);
         // on the unmirrored side below it sits 8 px further right (+ 18 against + 10).
         if (this.cannonLevel == 4) {
            drawImageRegion(g, this.cannonImages[this.cannonLevel][9 - angle + frameOffset], (240 - width >> 1) - 17, 320 - this.cannonImages[this.cannonLevel][9 - angle + frameOffset].getHeight() + this.recoil + 15, -1, -1, 0, 0, Sprite.TRANS_MIRROR);
            return;
         }

         drawImageRegion(g, this.cannonImages[this.cannonLevel][9 - angle + frameOffset], (240 - width >> 1) - 10, 320 - this.cannonImages[this.cannonLevel][9 - angle + frameOffset].getHeight() + this.recoil + 15, -1, -1, 0, 0, Sprite.TRANS_MIRROR);
         return;
      }
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18: {
         int width = this.cannonImages[this.cannonLevel][angle % 10 + 1 + frameOffset].getWidth();
         if (this.cannonLevel == 4) {
            drawImageAt(g, this.cannonImages[this.cannonLevel][angle % 10 + 1 + frameOffset], (240 - width >> 1) + 18, 320 - this.cannonImages[this.cannonLevel][angle % 10 + 1 + frameOffset].getHeight() + this.recoil + 14, -1, -1, 0, 0);
            return;
         }

         drawImageAt(g, this.cannonImages[this.cannonLevel][angle % 10 + 1 + frameOffset], (240 - width >> 1) + 10, 320 - this.cannonImages[this.cannonLevel][angle % 10 + 1 + frameOffset].getHeight() + this.recoil + 14, -1, -1, 0, 0);
         break;
      }
      default:
         break;
      }
   }

   public final void pointerPressed(int x, int y) {
   }

   /**
    * Any touch release clears all key state.
    */
   public final void pointerReleased(int x, int y) {
      this.resetInput(0);
   }

   // 图片定位函数
   public static void drawImageAt(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
      // 999 for x or y centres the image on the 240 × 320 screen: a 100 px wide image gets x =
      // (240 − 100) >> 1 = 70, since >> binds after the subtraction.
      if (x == 999) {
         x = 240 - image.getWidth() >> 1;
      }

      if (y == 999) {
         y = 320 - image.getHeight() >> 1;
      }

      // -1 for width or height means the whole image.
      if (width == -1) {
         width = image.getWidth();
      }

      if (height == -1) {
         height = image.getHeight();
      }

      // The clip is the target window and the image is shifted back by the offsets, so only one
      // cell of a sprite sheet shows; the clip stays set, so code that draws text afterwards
      // resets it.
      g.setClip(x, y, width, height);
      g.drawImage(image, x - offsetX, y - offsetY, 0);
   }

   public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int transform) {
      // Same 999 and -1 conventions, but drawn through drawRegion with a Sprite transform.
      if (x == 999) {
         x = 240 - image.getWidth() >> 1;
      }

      if (y == 999) {
         y = 320 - image.getHeight() >> 1;
      }

      if (width == -1) {
         width = image.getWidth();
      }

      if (height == -1) {
         height = image.getHeight();
      }

      // The window starts at (srcX, srcY) in the source and the transform is applied within it;
      // the clip stays set as in drawImageAt.
      g.setClip(x, y, width, height);
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * x of -1 centres the text across 240 px. A negative outlineColor skips the outline; otherwise
    * it is drawn at four 1 px offsets before the text itself.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
      if (x == -1) {
         x = (240 - font.stringWidth(text)) / 2;
      }

      g.setFont(font);
      if (outlineColor >= 0) {
         g.setColor(outlineColor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws value with digits cut from a strip of ten columns, 0 to 9; values outside 0–99999999
    * show as 0. Example: 305 with width 8 at x 100, align 0: three digits; the first cell is
    * clipped to x 100–107 and the strip is drawn at 100 + (0 − 3) × 8 = 76, so column 3 shows in
    * it.
    */
   private static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitWidth, int digitHeight, int align, int digitCount) {
      if (value > 99999999 || value < 0) {
         value = 0;
      }

      int top = y;
      int[] place = new int[8];
      int count = digitCount;
      place[7] = value / 10000000 % 10;
      place[6] = value / 1000000 % 10;
      place[5] = value / 100000 % 10;
      place[4] = value / 10000 % 10;
      place[3] = value / 1000 % 10;
      place[2] = value / 100 % 10;
      place[1] = value / 10 % 10;
      place[0] = value % 10;
      // digitCount 0 counts significant digits, keeping at least one, so 0 shows as one digit.
      if (count == 0) {
         for(count = 8; count > 1 && place[count - 1] <= 0; --count) {
         }
      }

      // Align 1 treats x as the right edge and align 2 as the centre.
      if (align == 1) {
         x -= count * digitWidth;
      } else if (align == 2) {
         x -= count * digitWidth / align;
      }

      int left = x;

      for(int i = 0; i < count; ++i) {
         g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
         g.drawImage(digits, left + (i - place[count - 1 - i]) * digitWidth, top, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Same as drawNumber, but each digit after the first sits one more pixel to the right: digit i
    * moves i px, so three digits of width 8 start at x, x + 9 and x + 18.
    */
   private static void drawNumberSpaced(Graphics g, Image digits, int value, int x, int y, int digitWidth, int digitHeight, int align, int digitCount) {
      if (value > 99999999 || value < 0) {
         value = 0;
      }

      int top = y;
      int[] place = new int[8];
      int count = digitCount;
      place[7] = value / 10000000 % 10;
      place[6] = value / 1000000 % 10;
      place[5] = value / 100000 % 10;
      place[4] = value / 10000 % 10;
      place[3] = value / 1000 % 10;
      place[2] = value / 100 % 10;
      place[1] = value / 10 % 10;
      place[0] = value % 10;
      if (count == 0) {
         for(count = 8; count > 1 && place[count - 1] <= 0; --count) {
         }
      }

      if (align == 1) {
         x -= count * digitWidth;
      } else if (align == 2) {
         x -= count * digitWidth / align;
      }

      int left = x;

      for(int i = 0; i < count; ++i) {
         // Clip and image shift by the same i pixels, so each cell still shows its own column.
         g.setClip(x + i * digitWidth + (i > 0 ? i : 0), y, digitWidth, digitHeight);
         g.drawImage(digits, left + (i - place[count - 1 - i]) * digitWidth + (i > 0 ? i : 0), top, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, 240, 320);
   }

   private static void activateSkill() {
      skillActive = true;
   }

   //绘制技能特效
   private void drawSkill(Graphics g, int type) {
      switch(type) {
      case 0: {
         // 15 entries, but the animation ends once skillFrame reaches 14, so entries 0–13 show: 14
         // frames, ending on frame 6.
         int[] frames = new int[]{0, 1, 2, 3, 4, 5, 4, 5, 4, 5, 4, 5, 4, 6, 6};
         drawImageAt(g, this.burstImages[frames[this.skillFrame]], 999, 0, -1, -1, 0, 0);
         ++this.skillFrame;
         if (this.skillFrame >= frames.length - 1) {
            this.skillFrame = 0;
            skillActive = false;
            // Clears the skill's bullet and frees the frames; the key handlers reload them before
            // the next use.
            projectiles[this.lastBulletIndex] = null;

            for(int i = 0; i < this.burstImages.length; ++i) {
               this.burstImages[i] = null;
            }
            return;
         }
         break;
      }
      case 1: {
         g.setClip(0, 0, 240, 320);
         int[] frames = new int[]{0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 7, 8, 7, 8, 8};
         // Six copies 40 px apart cover the 240 px width.
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 0, 0, -1, -1, 0, 0);
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 40, 0, -1, -1, 0, 0);
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 80, 0, -1, -1, 0, 0);
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 120, 0, -1, -1, 0, 0);
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 160, 0, -1, -1, 0, 0);
         drawImageAt(g, this.magicImages[frames[this.skillFrame]], 200, 0, -1, -1, 0, 0);
         ++this.skillFrame;
         if (this.skillFrame >= frames.length - 1) {
            this.skillFrame = 0;
            skillActive = false;
            projectiles[this.lastBulletIndex] = null;

            for(int i = 0; i < this.magicImages.length; ++i) {
               this.magicImages[i] = null;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Purchase dialog for shopItemIndex 0–8: the item's text, then either the success panel or the
    * buy and back keys.
    */
   private void drawPurchaseDialog(Graphics g) {
      g.setColor(0);
      g.drawImage(this.uiImages[0], 240 - this.uiImages[0].getWidth() >> 1, 320 - this.uiImages[0].getHeight() >> 1, 0);
      g.setColor(0);
      switch(this.shopItemIndex) {
      case 0:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97", 0, 0, 105, 0);
         drawCenteredText(g, "\u6fc0\u5149*10", 0, 0, 130, 0);
         break;
      case 1:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97", 0, 0, 100, 0);
         drawCenteredText(g, "\u8d85\u7ea7\u6fc0\u5149*10", 0, 0, 125, 0);
         drawCenteredText(g, "", 0, 0, 150, 0);
         break;
      case 2:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97", 0, 0, 105, 0);
         drawCenteredText(g, "\u50ac\u7720\u5f39*10", 0, 0, 130, 0);
         break;
      case 3:
         drawCenteredText(g, "\u8d2d\u4e70\u83b7\u5f97\u6fc0\u5149", 0, 0, 100, 0);
         drawCenteredText(g, "*5,\u8d85\u7ea7\u6fc0\u5149", 0, 0, 125, 0);
         drawCenteredText(g, "*5,\u50ac\u7720*5,", 0, 0, 150, 0);
         drawCenteredText(g, "\u65f6\u95f4\u9759\u6b62*5", 0, 0, 175, 0);
         break;
      case 4:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97", 0, 0, 100, 0);
         drawCenteredText(g, "\u989d\u5916\u7684\u4e24\u5206\u949f", 0, 0, 125, 0);
         drawCenteredText(g, "\u7ee7\u7eed\u6d88\u706d\u50f5\u5c38", 0, 0, 150, 0);
         break;
      case 5:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97", 0, 0, 100, 0);
         drawCenteredText(g, "3000\u9633\u5149,\u9644", 0, 0, 125, 0);
         drawCenteredText(g, "\u90012000\u9633\u5149", 0, 0, 150, 0);
         break;
      case 6:
         drawCenteredText(g, "\u53cc\u500d\u6a21\u5f0f\uff1a\u83b7\u5f97\u9633", 0, 0, 100, 0);
         drawCenteredText(g, "\u5149\u6570\u91cf\u53cc\u500d,\u50f5\u5c38", 0, 0, 125, 0);
         drawCenteredText(g, "\u6570\u91cf\u53cc\u500d\uff01\u4e00\u500d\u4ed8", 0, 0, 150, 0);
         drawCenteredText(g, "\u8d39,\u53cc\u500d\u4eab\u53d7", 0, 0, 175, 0);
         break;
      case 7:
         drawCenteredText(g, "\u7acb\u5373\u8d2d\u4e70\u83b7\u5f97\u6682", 0, 0, 105, 0);
         drawCenteredText(g, "\u505c15\u79d2\u9053\u5177*10", 0, 0, 130, 0);
         break;
      case 8:
         g.drawString("\u53cc\u500d\u9633\u5149\u5df2\u8d2d\u4e70\uff01", 240 - font.stringWidth("\u53cc\u500d\u9633\u5149\u5df2\u8d2d\u4e70\uff01") >> 1, 100, 0);
         g.drawString(" ", 240 - font.stringWidth(" ") >> 1, 125, 0);
         break;
      default:
         break;
      }

      // Success panel. After 2000 ms, double mode (item 6) opens level 0 of this difficulty and
      // reloads the level, extra time (item 4) resumes play, and any other item returns to
      // returnState; the save follows.
      if (this.buyDialogShown) {
         g.drawImage(this.buyBgImage, 240 - this.buyBgImage.getWidth() >> 1, 320 - this.buyBgImage.getHeight() >> 1, 0);
         g.setColor(0);
         if (this.shopItemIndex == 8) {
            // Item 8 shows a different line once purchaseCount has reached 2.
            g.drawString(this.purchaseCount >= 2 ? "\u6b64\u9053\u5177\u5df2\u8d2d\u4e70!" : "  \u8d2d\u4e70\u6210\u529f! ", 240 - font.stringWidth("  \u8d2d\u4e70\u6210\u529f!  ") >> 1, (320 - this.buyBgImage.getHeight() >> 1) + 20, 0);
         } else {
            g.drawString("\u8d2d\u4e70\u6210\u529f!", 240 - font.stringWidth("\u8d2d\u4e70\u6210\u529f!") >> 1, (320 - this.buyBgImage.getHeight() >> 1) + 20, 0);
         }

         if (System.currentTimeMillis() - this.buyStartTime > 2000L) {
            this.buyDialogShown = false;
            if (this.shopItemIndex == 6) {
               this.levelOpened[this.difficulty][0] = 0;
               this.doubleBought = true;
               sunlightMultiplier = 2;
               this.setState(96);
            } else if (this.shopItemIndex == 4) {
               this.setState(5);
            } else {
               state = returnState;
            }

            boughtSomething = true;
            this.saveGame();
            printLog("\u4fdd\u5b58");
            this.buyBgImage = null;
         }
      }

      drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, 0);
      drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
      drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, this.backButtonImage.getHeight() / 2);
      // The 32768 key starts the charge for this item, using the same tables as the store; both
      // keys are ignored while the success panel shows.
      if (isJustPressed(32768) && !this.buyDialogShown) {
         int[] chargeIndices = new int[]{7, 8, 4, 2, 9, 6, 5, 5, 3, 8, 9};
         String[] chargeInfo = new String[]{"001", "\u5173\u5361\u6fc0\u6d3b",
               "\u662f\u5426\u89c9\u5f97\u6ca1\u6709\u8fc7\u763e\uff0c\u8f7b\u8f7b\u70b9\u51fb\u786e\u5b9a\u5c31\u53ef\u83b7\u5f97\u5f00\u542f\u5168\u90e8\u5173\u5361\uff0c\u723d\u73a9\u5230\u5e95\uff0c\u5e76\u6709\u53cc\u500d\u6a21\u5f0f\uff0c\u8ba9\u60a8\u4e50\u8da3\u518d\u52a0\u500d\uff01",
               "002", "\u5173\u5361\u6fc0\u6d3b",
               "\u5173\u5361\u9633\u5149\u83b7\u5f97\u6570\u91cf\u7acb\u5373\u52a0\u500d\uff0c\u77ac\u95f4\u6446\u8131\u9633\u5149\u4e0d\u8db3\u7684\u70e6\u607c\uff01",
               "003", "\u9053\u5177\u6fc0\u6d3b",
               "\u8d85\u503c\u5927\u793c\u5305\uff0c\u6700\u5c11\u7684\u82b1\u8d39\u83b7\u5f97\u6700\u591a\u9053\u5177\uff0c\u5c06\u60a8\u6b66\u88c5\u5230\u7259\u9f7f\uff0c\u8f7b\u677e\u6d88\u706d\u50f5\u5c38\u738b\uff01",
               "004", "\u9053\u5177\u6fc0\u6d3b",
               "\u83b7\u5f97\u9633\u5149\u6570\u91cf\u53cc\u500d\uff0c\u50f5\u5c38\u6570\u91cf\u53cc\u500d\uff01\u4e00\u500d\u4ed8\u8d39\uff0c\u53cc\u500d\u4eab\u53d7\uff01",
               "005", "\u9053\u5177\u6fc0\u6d3b",
               "\u53ef\u4ee5\u51bb\u4f4f\u50f5\u5c38\u3002\u4f7f\u5176\u7761\u7720\u3002\u6682\u505c\u4e00\u6bb5\u65f6\u95f4\u3002\u66f4\u65b9\u4fbf\u7684\u6740\u6389\u50f5\u5c38\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
               "006", "\u9053\u5177\u6fc0\u6d3b",
               "\u65f6\u95f4\u6c99\u6f0f\uff1a\u4f7f\u8fc7\u5173\u65f6\u95f4\u6682\u505c15\u79d2\uff1a\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
               "007", "\u9053\u5177\u6fc0\u6d3b",
               "\u9633\u5149\u4e0d\u8db3\u65e0\u6cd5\u653b\u51fb\u50f5\u5c38\uff0c\u8d2d\u4e70\u7acb\u5373\u83b7\u5f97\u5145\u8db3\u9633\u5149\uff0c\u4e703000\u90012000\uff0c\u8ba9\u60a8\u7edd\u5bf9HIGH\u7ffb\u5929\uff01",
               "008", "\u9053\u5177\u6fc0\u6d3b",
               "\u5f3a\u529b\u6fc0\u5149\uff1a\u5de8\u5927\u7684\u6fc0\u5149\u53d1\u5c04\uff0c\u6d88\u706d\u8303\u56f4\u5185\u7684\u6240\u6709\u50f5\u5c38\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
               "009", "\u9053\u5177\u6fc0\u6d3b",
               "\u8d85\u7ea7\u6fc0\u5149\uff1a\u8d85\u5927\u653b\u51fb\u8303\u56f4\uff0c\u88ab\u547d\u4e2d\u7684\u50f5\u5c38\u65e0\u4e00\u5e78\u514d\u3002\u73b0\u5728\u5927\u4f18\u60e0\u6d3b\u52a8\uff0c\u73b0\u5728\u4e705\u90015\uff0c\u4e00\u4efd\u6295\u5165\u4e24\u4efd\u56de\u62a5\uff0c\u4f60\u8fd8\u5728\u72b9\u8c6b\u4ec0\u4e48\uff1f",
               "010", "\u9053\u5177\u6fc0\u6d3b",
               "\u65f6\u95f4\u7ed3\u675f\uff0c\u4f60\u6ca1\u6709\u5b8c\u6210\u672c\u5173\u76ee\u6807\uff0c\u8d2d\u4e70\u65f6\u95f4\u540e\u83b7\u5f97\u989d\u5916\u76842\u5206\u949f\uff0c\u91d1\u5e01\u4e0e\u6218\u7ee9\u5168\u90e8\u4fdd\u7559\uff0c\u5e2e\u4f60\u8f7b\u677e\u95ef\u5173\uff0c\u5c3d\u60c5\u4eab\u53d7\u4e50\u8da3"};
         this.purchaseManager.startPay(chargeInfo[chargeIndices[this.shopItemIndex] * 3], 2, chargeInfo[chargeIndices[this.shopItemIndex] * 3 + 1], chargeInfo[chargeIndices[this.shopItemIndex] * 3 + 2], chargeIndices[this.shopItemIndex]);
      }

      // Back: refusing extra time ends on the fail screen, refusing double mode goes to
      // difficulty, anything else returns to the saved state.
      if (isJustPressed(65536) && !this.buyDialogShown) {
         if (this.shopItemIndex == 4) {
            this.setState(13);
         } else if (this.shopItemIndex == 6) {
            this.setState(31);
         } else {
            this.setState(returnState);
         }

         this.buyBgImage = null;
      }
   }

   /**
    * Score against target plus the level avatar, then the time-up check.
    */
   private void drawScoreHud(Graphics g) {
      g.setColor(16711680);
      // Clip covers the score text area to the right.
      g.setClip(240 - font.stringWidth("\u79ef\u5206" + score + "/" + levelData[levelIndex * 3 + 1]) - 20, 50, font.stringWidth("\u79ef\u5206" + score + "/" + levelData[levelIndex * 3 + 1]) + 100, 40);
      // Without double mode the HUD shows score, a separator image and target; double mode shows
      // the score alone, further right.
      if (!this.doubleBought) {
         drawNumberSpaced(g, hudImages[6], score, 208, 9, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 1, 0);
         drawImageAt(g, this.coinNumberImage, 211, 9, this.coinNumberImage.getWidth(), this.coinNumberImage.getHeight(), 0, 0);
         drawNumberSpaced(g, hudImages[6], levelData[levelIndex * 3 + 1], 235, 9, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 1, 0);
         // avatarImage has eight columns; levelData[levelIndex * 3] picks one.
         drawImageAt(g, this.avatarImage, 177, 6, this.avatarImage.getWidth() / 8, this.avatarImage.getHeight(), levelData[levelIndex * 3] * this.avatarImage.getWidth() / 8, 0);
      } else {
         drawNumberSpaced(g, hudImages[6], score, 230, 9, hudImages[6].getWidth() / 10, hudImages[6].getHeight(), 1, 0);
         drawImageAt(g, this.avatarImage, 177, 6, this.avatarImage.getWidth() / 8, this.avatarImage.getHeight(), levelData[levelIndex * 3] * this.avatarImage.getWidth() / 8, 0);
      }

      // Time is up once the elapsed seconds reach timeLimit; with timeLimit 50 that is tickCounter
      // 1500. A score at or above the target wins (state 12). Otherwise the extra-time purchase is
      // offered.
      if (this.timeLimit - tickCounter / 30 <= 0) {
         printLog("sss=" + state);
         if (score >= levelData[levelIndex * 3 + 1]) {
            if (this.uiImages[10] == null) {
               this.uiImages[10] = loadImage("/UI/out_10");
            }

            if (this.uiImages[11] == null) {
               this.uiImages[11] = loadImage("/UI/out_11");
            }

            this.setState(12);
            return;
         }

         this.openPurchase(4);
      }
   }

   /**
    * Builds one AnimSprite from frames[frameIndex]; particleSerial numbers each one.
    */
   public static void addParticle(Image[] frames, int x, int y, int speedX, int speedY, int frameIndex, int startFrame) {
      new AnimSprite(frames[frameIndex], x, y, speedX, speedY, particleSerial, startFrame);
      ++particleSerial;
   }

   /**
    * particleList must already exist (loading step 45) before this runs.
    */
   private static void drawParticles(Graphics g) {
      for(int i = 0; i < particleList.size(); ++i) {
         AnimSprite sprite = (AnimSprite)particleList.elementAt(i);
         sprite.draw(g);
         sprite.update();
      }
   }

   /**
    * Stars from the score against target T, checked in order. With T 100: above 20 and below 150
    * gives 1 star, so 120 gives 1; 160 fails the first test and gives 2; above 200 gives 3. A
    * score of exactly 200 matches no branch and keeps the earlier starCount.
    */
   private void drawStarRating(Graphics g) {
      if (score > levelData[levelIndex * 3 + 1] / 10 * 2 && score < levelData[levelIndex * 3 + 1] + levelData[levelIndex * 3 + 1] / 10 * 5) {
         this.starCount = 1;
      } else if (score > levelData[levelIndex * 3 + 1] / 10 * 5 && score < levelData[levelIndex * 3 + 1] * 2) {
         this.starCount = 2;
      } else if (score > levelData[levelIndex * 3 + 1] * 2) {
         this.starCount = 3;
      }

      System.out.println(score + "/" + levelData[levelIndex * 3 + 1]);
      System.out.println("\u661f\u661f\u4e2a\u6570:" + this.starCount);

      // One star centred; two at x 92 and 122; three at 81, 108 and 135 with the middle one 10 px
      // higher.
      for(int i = 0; i < this.starCount; ++i) {
         if (this.starCount == 1) {
            drawImageAt(g, this.winStarImage, 999, 160, -1, -1, 0, 0);
         }

         if (this.starCount == 2) {
            drawImageAt(g, this.winStarImage, 92 + i * 30, 160, -1, -1, 0, 0);
         }

         if (this.starCount == 3) {
            drawImageAt(g, this.winStarImage, 81 + i * 27, 165 - (i == 1 ? 1 : 0) * 10, -1, -1, 0, 0);
         }
      }

      ++this.starAnimation;
      if (this.starAnimation >= 20) {
         this.starAnimation = 20;
      }
   }

   /**
    * Win screen. After unlock it offers replay, next level and menu; before unlock it runs the
    * tutorial's unlock purchase.
    */
   private void drawWinScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      FadeOverlay.fillTintedRect(g, 0, 0, 240, 320, 1426063360);
      drawImageAt(g, this.uiImages[0], 999, 999, -1, -1, 0, 0);
      drawImageAt(g, this.uiImages[10], 999, 80, -1, -1, 0, 0);
      if (this.inputCooldown > 0) {
         --this.inputCooldown;
      }

      // The options are rows of uiImages[11] at y 190, 215 and 240; onLastLevel hides the middle
      // one, and the selector sits at 188 + 25 × cursor.
      if (gameUnlocked) {
         drawImageAt(g, this.uiImages[11], 999, 190, -1, this.uiImages[11].getHeight() / 3, 0, 0);
         if (!this.onLastLevel) {
            drawImageAt(g, this.uiImages[11], 999, 215, -1, this.uiImages[11].getHeight() / 3, 0, this.uiImages[11].getHeight() / 3 * 1);
         }

         drawImageAt(g, this.uiImages[11], 999, 240, -1, this.uiImages[11].getHeight() / 3, 0, this.uiImages[11].getHeight() / 3 * 2);
         drawImageAt(g, this.selectImage, 999, 188 + 25 * this.resultCursor, -1, this.selectImage.getHeight() >> 1, 0, (globalTick % 10 > 5 ? 0 : 1) * this.selectImage.getHeight() * 2);
      }

      if (gameUnlocked) {
         this.drawStarRating(g);
         // On the last level the cursor toggles between 0 and 2, skipping the hidden row;
         // otherwise it stops at 0 and 2 without wrapping.
         if (isJustPressed(1028)) {
            if (this.onLastLevel) {
               this.resultCursor = this.resultCursor - 2 < 0 ? 2 : this.resultCursor - 2;
            } else {
               this.resultCursor = --this.resultCursor < 0 ? 0 : this.resultCursor;
            }
         }

         if (isJustPressed(2304)) {
            if (this.onLastLevel) {
               this.resultCursor = this.resultCursor + 2 > 2 ? 0 : this.resultCursor + 2;
            } else {
               this.resultCursor = ++this.resultCursor > 2 ? 2 : this.resultCursor;
            }
         }

         // inputCooldown keeps presses in the first 5 frames from choosing. Replay reloads the
         // same level without saving.
         if (isJustPressed(49184) && this.resultCursor == 0 && this.inputCooldown <= 0) {
            this.purchaseCount = 0;
            this.setState(96);
            clearScreen(g, 0);
            this.drawSceneBackground(g);
         }

         // Next: opens level + 1 for this difficulty, stores the stars (16 + level for difficulty
         // 1), advances levelIndex with a cap at maxLevel and saves before loading.
         if (isJustPressed(49184) && this.resultCursor == 1 && this.inputCooldown <= 0) {
            this.starAnimation = 0;
            this.levelOpened[this.difficulty][levelIndex + 1] = 0;
            this.starRecords[this.difficulty == 1 ? 16 + levelIndex : levelIndex] = this.starCount;
            this.levelOpened[this.difficulty][levelIndex + 1] = 0;
            levelIndex = ++levelIndex > this.maxLevel ? this.maxLevel : levelIndex;
            if (levelIndex == this.maxLevel) {
               this.onLastLevel = true;
            }

            this.timeLimit = levelData[levelIndex * 3 + 2];
            this.setState(96);
            this.purchaseCount = 0;
            this.saveGame();
            printLog("\u4fdd\u5b58");
         }

         // Menu: records progress the same way, then frees the level images.
         if (isJustPressed(49184) && this.resultCursor == 2 && this.inputCooldown <= 0) {
            this.starAnimation = 0;
            this.levelOpened[this.difficulty][levelIndex + 1] = 0;
            this.starRecords[this.difficulty == 1 ? 16 + levelIndex : levelIndex] = this.starCount;
            levelIndex = ++levelIndex > this.maxLevel ? this.maxLevel : levelIndex;
            this.purchaseCount = 0;
            this.saveGame();
            printLog("\u4fdd\u5b58");
            this.releaseImageGroup(10);
            this.releaseImages();
            this.setState(30);
            return;
         }
      } else {
         drawImageAt(g, this.uiImages[0], 999, 999, -1, -1, 0, 0);
         // Once the unlock has been paid and confirmed, the panel stays 2000 ms; then the game
         // unlocks and goes to difficulty. Starter items come only if nothing was bought before.
         if (this.purchaseConfirmed) {
            g.drawImage(this.buyBgImage, 240 - this.buyBgImage.getWidth() >> 1, 320 - this.buyBgImage.getHeight() >> 1, 0);
            g.setColor(0);
            g.drawString("\u8d2d\u4e70\u6210\u529f! ", 240 - font.stringWidth("\u8d2d\u4e70\u6210\u529f!  ") >> 1, (320 - this.buyBgImage.getHeight() >> 1) + 20, 0);
            if (System.currentTimeMillis() - this.buyStartTime > 2000L) {
               if (!boughtSomething) {
                  this.laserCount = 2;
                  this.superLaserCount = 2;
                  this.freezeCount = 2;
                  this.sleepCount = 2;
                  playerStats[2] = 1000;
               }

               gameUnlocked = true;
               this.setState(31);
               this.releaseImages();
               this.buyBgImage = null;
               this.saveGame();
            }
         } else if (!this.purchaseManager.unlocked[0]) {
            this.purchaseManager.startPay("001", 4, "\u5173\u5361\u6fc0\u6d3b", "\u6ca1\u6709\u6253\u8fc7\u763e\uff1f\u8d2d\u4e70\u6fc0\u6d3b\u5168\u90e8\u5173\u5361,\u8ba9\u4f60\u5c3d\u60c5\u6d88\u706d\u5404\u79cd\u50f5\u5c38\uff0c\u5929\u5929\u723d\u4e0d\u505c\uff01", 0);
         } else {
            this.laserCount = 2;
            this.superLaserCount = 2;
            this.freezeCount = 2;
            this.sleepCount = 2;
            playerStats[2] = 1000;
            gameUnlocked = true;
            this.setState(31);
            this.releaseImages();
            this.buyBgImage = null;
            this.saveGame();
         }

         drawImageAt(g, this.backButtonBgImage, 10, 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
         drawImageAt(g, this.backButtonImage, 10 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2, 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, 0);
         drawImageAt(g, this.backButtonBgImage, 230 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10, -1, -1, 0, 0);
         drawImageAt(g, this.backButtonImage, 230 + this.backButtonBgImage.getWidth() / 2 - this.backButtonImage.getWidth() / 2 - this.backButtonBgImage.getWidth(), 320 - this.backButtonBgImage.getHeight() - 10 + this.backButtonBgImage.getHeight() / 2 - this.backButtonImage.getHeight() / 2 / 2, -1, this.backButtonImage.getHeight() / 2, 0, this.backButtonImage.getHeight() / 2);
         // Confirming needs the unlock already reported by PayManager.
         if (!this.purchaseConfirmed && this.purchaseManager.unlocked[0] && isJustPressed(32768)) {
            this.purchaseConfirmed = true;
            if (this.buyBgImage == null) {
               this.buyBgImage = loadImage("/menu/buy_bg");
            }

            this.buyStartTime = System.currentTimeMillis();
         }

         if (!this.purchaseConfirmed && isJustPressed(65536)) {
            this.setState(30);
         }
      }
   }

   /**
    * Fail screen: retry or menu, with a wrapping cursor and the same 5-frame input delay.
    */
   private void drawFailScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      FadeOverlay.fillTintedRect(g, 0, 0, 240, 320, 1426063360);
      drawImageAt(g, this.uiImages[0], 999, 999, -1, -1, 0, 0);
      drawImageAt(g, this.uiImages[9], 999, 80, -1, -1, 0, 0);
      drawImageAt(g, this.uiImages[11], 999, 215, -1, this.uiImages[11].getHeight() / 3, 0, 0);
      drawImageAt(g, this.uiImages[11], 999, 240, -1, this.uiImages[11].getHeight() / 3, 0, this.uiImages[11].getHeight() / 3 * 2);
      drawImageAt(g, this.selectImage, 999, 213 + 25 * this.failCursor, -1, this.selectImage.getHeight() >> 1, 0, (globalTick % 10 > 5 ? 0 : 1) * this.selectImage.getHeight() * 2);
      this.drawFailAnimation(g);
      if (this.inputCooldown > 0) {
         --this.inputCooldown;
      }

      // Two options wrap between 0 and 1.
      if (isJustPressed(1028)) {
         this.failCursor = --this.failCursor < 0 ? 1 : this.failCursor;
      }

      if (isJustPressed(2304)) {
         this.failCursor = ++this.failCursor > 1 ? 0 : this.failCursor;
      }

      this.drawFailAnimation(g);
      // Retry reloads the same level with the clock reset.
      if (isJustPressed(49184) && this.failCursor == 0 && this.inputCooldown <= 0) {
         this.purchaseCount = 0;
         this.timeLimit = levelData[levelIndex * 3 + 2];
         tickCounter = 0;
         this.setState(96);
      }

      // Menu frees the level images and returns to the main menu.
      if (isJustPressed(49184) && this.failCursor == 1 && this.inputCooldown <= 0) {
         this.purchaseCount = 0;
         this.releaseImageGroup(10);
         this.releaseImages();
         this.setState(30);
      }
   }

   /**
    * Draws the fail image and advances starAnimation, capped at 20.
    */
   private void drawFailAnimation(Graphics g) {
      for(int i = 0; i < 5; ++i) {
         drawImageAt(g, this.failImage, 85, 175, -1, -1, 0, 0);
         System.out.println("\u5931\u8d25\u9ab7\u9ac5  \u5173\u5361\uff1a" + levelIndex);
      }

      ++this.starAnimation;
      if (this.starAnimation >= 20) {
         this.starAnimation = 20;
      }
   }

   /**
    * Parses comma-ended integers into zombieRewards in order. Each value must end with a comma,
    * and each line must end with ",\r\n": at the newline start moves 2 past the CR that followed
    * the last comma, onto the next line's first digit.
    */
   private boolean loadMoneyTable() {
      try {
         InputStream input = this.getClass().getResourceAsStream("/txt/npc_money.txt");
         DataInputStream stream = new DataInputStream(input);
         byte[] bytes = null;

         try {
            bytes = new byte[stream.available()];

            for(int i = 0; i < bytes.length; ++i) {
               bytes[i] = stream.readByte();
            }

            stream.close();
         } catch (Exception e) {
         }

         // new String decodes with the platform's default encoding. A missing resource leaves
         // bytes null, so this throws and the method returns false.
         String text = new String(bytes);
         int count = 0;
         int start = 0;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
               start += 2;
            }

            if (text.charAt(i) == ',') {
               zombieRewards[count] = Integer.parseInt(text.substring(start, i));
               System.out.println("\u602a\u7269\u7c7b\u578b" + count + "\u5956\u52b1\u4e3a\uff1a" + zombieRewards[count]);
               start = i + 1;
               ++count;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Same format as loadMoneyTable, from the file for the current difficulty. More than ten values
    * overrun zombieHp; the exception makes it return false with the first ten kept.
    */
   private boolean loadHpTable() {
      try {
         InputStream input = this.getClass().getResourceAsStream("/txt/npc_hp" + this.difficulty + ".txt");
         DataInputStream stream = new DataInputStream(input);
         byte[] bytes = null;

         try {
            bytes = new byte[stream.available()];

            for(int i = 0; i < bytes.length; ++i) {
               bytes[i] = stream.readByte();
            }

            stream.close();
         } catch (Exception e) {
         }

         String text = new String(bytes);
         int count = 0;
         int start = 0;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
               start += 2;
            }

            if (text.charAt(i) == ',') {
               zombieHp[count] = Integer.parseInt(text.substring(start, i));
               System.out.println("\u602a\u7269\u7c7b\u578b" + count + "\u8840\u91cf\u4e3a\uff1a" + zombieHp[count]);
               start = i + 1;
               ++count;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Sizes levelData at three ints per line, so 16 lines give 48, and fills it with the same comma
    * parsing. A missing resource fails before levelData is replaced, so the old table stays and
    * false is returned.
    */
   private boolean loadLevel(int gate) {
      try {
         InputStream input = this.getClass().getResourceAsStream("/txt/LevelGate_" + gate + ".txt");
         DataInputStream stream = new DataInputStream(input);
         byte[] bytes = null;

         try {
            bytes = new byte[stream.available()];

            for(int i = 0; i < bytes.length; ++i) {
               bytes[i] = stream.readByte();
            }

            stream.close();
         } catch (Exception e) {
         }

         String text = new String(bytes);
         int lines = 1;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
               ++lines;
            }
         }

         System.out.println("\u5f00\u59cb\u5206\u6790\u5173\u5361\u6570\u636e\uff1aLevelGate_" + gate + ".txt");
         System.out.println("\u8be5\u5173\u5361\u5171" + lines + "\u5173");
         levelData = new int[lines * 3];
         int count = 0;
         int start = 0;

         for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
               start += 2;
            }

            if (text.charAt(i) == ',') {
               levelData[count] = Integer.parseInt(text.substring(start, i));
               start = i + 1;
               ++count;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads six one-digit costs at characters 0, 2, 4, 6, 8 and 10, so "1,2,3,4,5,6" gives costs 1
    * to 6; a cost cannot exceed 9.
    */
   private boolean loadSkillCosts() {
      try {
         InputStream input = this.getClass().getResourceAsStream("/txt/Level.txt");
         DataInputStream stream = new DataInputStream(input);
         byte[] bytes = null;

         try {
            bytes = new byte[stream.available()];

            for(int i = 0; i < bytes.length; ++i) {
               bytes[i] = stream.readByte();
            }

            stream.close();
         } catch (Exception e) {
         }

         String text = new String(bytes);

         for(int i = 0; i < 6; ++i) {
            this.bulletCosts[i] = Integer.parseInt(text.substring(i * 2, i * 2 + 1));
         }

         System.out.println("\u5f00\u59cb\u8bfb\u53d6\u521d\u59cb\u5316\u8bbe\u7f6e:Level.txt");
         System.out.println("1\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[0] + "\u9633\u5149");
         System.out.println("2\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[1] + "\u9633\u5149");
         System.out.println("3\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[2] + "\u9633\u5149");
         System.out.println("4\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[3] + "\u9633\u5149");
         System.out.println("5\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[4] + "\u9633\u5149");
         System.out.println("6\u7ea7\u5b50\u5f39\u6d88\u8017" + this.bulletCosts[5] + "\u9633\u5149");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Loads the score digit image and the shop digit strip, skipping any already loaded; a failure
    * leaves the field null.
    */
   private void loadNumberImages() {
      try {
         if (this.coinNumberImage == null) {
            this.coinNumberImage = Image.createImage("/num.png");
         }

         if (this.numberImage != null) {
            return;
         }

         this.numberImage = Image.createImage("/shop_num.png");
      } catch (Exception e) {
      }
   }

   /**
    * Appends ".png". On failure it logs and returns null, which callers store as is.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path + ".png");
      } catch (Exception e) {
         printLog("\u52a0\u8f7d\u56fe\u7247\u5931\u8d25 :" + path);
      }

      return image;
   }

   /**
    * Like addParticle but passes 99 as the sprite's number; particleSerial still advances.
    */
   private static void addFixedParticle(Image[] frames, int x, int y, int speedX, int speedY, int frameIndex, int startFrame) {
      new AnimSprite(frames[frameIndex], x, y, speedX, speedY, 99, startFrame);
      ++particleSerial;
   }

   /**
    * Resets the whole tutorial script: phase 0, every key gate closed except cannon switching, the
    * clock, and fixed starting amounts of 1000 to spend and two of each item.
    */
   private void initTutorial() {
      gameplayActive = true;
      this.giftSuccess = false;
      this.shopExpanded = false;
      tutorialPhase = 0;
      tutorialImageIndex = 0;
      phaseTriggered = false;
      gameUnlocked = false;
      shootingEnabled = false;
      this.canSwitchCannon = true;
      this.superBeamReady = false;
      this.sleepReady = false;
      this.freezeReady = false;
      this.storeKeyReady = false;
      this.menuKeyReady = false;
      this.timeLimit = levelData[levelIndex * 3 + 2];
      tickCounter = 0;
      this.shopExpanded = false;
      this.starAnimation = 0;
      playerStats[2] = 1000;
      this.laserCount = 2;
      this.superLaserCount = 2;
      this.sleepCount = 2;
      this.freezeCount = 2;
      System.out.println("\u521d\u59cb\u5316 \u6559\u5b66");
   }

   /**
    * Records stars and advances like the win screen's middle option, then returns to the main menu
    * through state 29.
    */
   public final void nextLevel() {
      this.starAnimation = 0;
      this.starRecords[this.difficulty == 1 ? 16 + levelIndex : levelIndex] = this.starCount;
      levelIndex = ++levelIndex > this.maxLevel ? this.maxLevel : levelIndex;
      this.saveGame();
      printLog("\u4fdd\u5b58");
      if (soundOn) {
         soundPlayer.play("open", true, 1, 0);
      }

      this.releaseImages();
      this.setState(29);
   }

   // 计费点编号映射为道具种类
   public final void applyShopItem(int chargeIndex) {
      // Returns to the store screen first, then grants the item. itemTypes maps a charge index to
      // an item kind: charge 6 is kind 5, 5000 more to spend, and charges 0 and 7 both give 10
      // lasers.
      this.setState(15);
      int[] itemTypes = new int[]{0, 1, 3, 8, 2, 7, 5, 0, 1, 4};
      switch(itemTypes[chargeIndex]) {
      case 0:
         this.laserCount += 10;
         printLog(this.shopMessages[0] + this.laserCount);
         return;
      case 1:
         this.superLaserCount += 10;
         printLog(this.shopMessages[1] + this.superLaserCount);
         return;
      case 2:
         this.sleepCount += 10;
         printLog(this.shopMessages[2] + this.sleepCount);
         return;
      // Kind 3 is the bundle: five of each item.
      case 3:
         this.laserCount += 5;
         this.superLaserCount += 5;
         this.freezeCount += 5;
         this.sleepCount += 5;
         printLog(this.shopMessages[3] + "\n \u6fc0\u5149\u603b\u6570\u4e3a:" + this.laserCount + "\n \u8d85\u7ea7\u6fc0\u5149\u6570\u91cf\u4e3a\uff1a" + this.superLaserCount + "\n \u6682\u505c\u65f6\u95f4\u6570\u91cf\u4e3a\uff1a" + this.freezeCount + "\n \u50ac\u7720\u6570\u91cf\u4e3a\uff1a" + this.sleepCount);
         return;
      case 4:
         // timeLimit counts seconds. With the clock reset, the level gets a full 120 s.
         this.timeLimit = 120;
         tickCounter = 0;
         printLog(this.shopMessages[4]);
         return;
      case 5:
         playerStats[2] += 5000;
         printLog(this.shopMessages[5] + playerStats[2]);
         return;
      case 6:
         sunlightMultiplier = 2;
         this.loadHpTable();
         printLog(this.shopMessages[6] + "\u56f0\u96be");
         return;
      case 7:
         this.freezeCount += 10;
         printLog(this.shopMessages[7] + this.freezeCount);
         return;
      // Kind 8 doubles sunlight and counts purchases, capped at 3.
      case 8:
         sunlightMultiplier = 2;
         this.purchaseCount = ++this.purchaseCount > 3 ? 3 : this.purchaseCount;
         printLog(this.shopMessages[8] + sunlightMultiplier);
         break;
      default:
         break;
      }
   }
}
