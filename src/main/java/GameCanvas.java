/*
 * Runs the whole game on one full-screen canvas. A loop thread steps a screen state machine at
 * most ten frames a second, while key callbacks and paint read and change the same fields. Every
 * screen change passes through loading screen 10: the loop unloads what previousState owned, loads
 * what transitionCode names, and bumps loadProgress with repaints so the loading dots move. During
 * play each frame sorts active actors, updates player, actors, bullets and effects unless an
 * overlay is open, then runs chapter triggers. The reached chapter goes to record store "Gun"; two
 * purchase bytes go to "Gunsms", stepped forward by worker threads.
 */
import com.nokia.mid.ui.FullCanvas;

import game.action.ActionSprite;
import game.util.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so this same object is the body of the loop thread made in start. FullCanvas hands the
 * whole display to the game, so the soft keys reach keyPressed as plain key codes, -6 for left and
 * -7 for right, instead of as commands.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    
    /**
     * Current screen: 5 cover, 10 loading, 20 chapter title, 30 play, 40 game over, 45 paged
     * chapter text, 50 win, 60 menu, 70 paused, 90 shown while the first purchase worker runs. It
     * is written from keyPressed, from run and from the purchase workers, and run, paint,
     * keyPressed and keyReleased each switch on it.
     */
    public int screenState;
    /**
     * Screen being left while screenState is 10. The loading step switches on it to decide what to
     * unload: 5 the cover, 30 level assets through exitLevel, 45 the chapter text, 60 the menu
     * assets.
     */
    private int previousState;
    /**
     * Screen to build while screenState is 10: 20, 30, 35, 40, 45, 50 or 60. 35 is not a screen of
     * its own. It swaps the stage inside a chapter and lands on 30, and exitLevel keeps HUD,
     * dialog and bullet data when it sees it.
     */
    private int transitionCode;
    /**
     * Stage number from 0 to 8; TileMap.loadMap is given chapter + 1. It passes 8 only when the
     * last chapter text ends, and that leads to the win screen instead of a save.
     */
    private int chapter;
    /**
     * Index into GameData.dialogText of the dialog opened last. It is reset to 0 when a fresh
     * chapter loads. checkLevelEvents compares it with fixed values so each story trigger fires
     * once, and the value 8 turns on the hold flags.
     */
    private int dialogIndex = 0;
    /**
     * Menu sub-screen: 0 main list, 1 sound option, 2 help pages, 3 choice between a new game and
     * the saved chapter.
     */
    private int menuMode;
    /**
     * Main menu row from 0 to 4. Row 0 is the continue entry and exists only while gameInProgress
     * is set. In menu mode 3 this field holds 5 or 6 instead.
     */
    public int menuSelection;
    public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Keys 1, 3, 7 and 9 set the bit whose number equals their digit (masks 2, 8, 128, 512). Bits
     * 10 to 13 stand for left, up, right and down. isKeyDown takes the bit number.
     */
    public int keyState; //按下时置位, 松开时清除
    /**
     * Tile map of the current chapter. It is rebuilt for a fresh chapter and kept while a game is
     * parked, and its viewX and viewY set the window that spawnLevelEntities uses.
     */
    public TileMap level;
    /**
     * Map actor added by enterStage for the second stage of a chapter. It is null during the first
     * stage, and several checkLevelEvents cases use that null to tell that the stage switch has
     * not happened yet.
     */
    public Map scene;
    /**
     * Built once in the constructor and reused for every chapter; setStage, resetState, spawn and
     * restoreChapter prepare it at different points.
     */
    public Player2 player;
    /**
     * offscreen holds level actors outside the view window and active those inside it;
     * spawnLevelEntities moves actors between the two. backdrops and clouds are drawn under
     * active, bullets and explosions over it.
     */
    public Vector offscreen, active, bullets, backdrops, clouds;
    public Vector explosions;
    /**
     * Bullet and explosion sprites. loadBulletData creates them afresh on every loadGameAssets,
     * and exitLevel nulls them unless the exit is a stage switch (35).
     */
    public ActionSprite normalBullet, migBullet, missleBullet;
    public ActionSprite normalBulletRebound, migBulletRebound, missleBulletRebound;
    public ActionSprite paoBullet, fireBullet, paoBullet1, bigBullet, bigMissileBullet, missle1Bullet;
    public ActionSprite rayBullet;
    public ActionSprite bombBullet;
    /**
     * Enemy sprites. loadEnemyData creates each one on first request, and unloadEnemyData nulls
     * them together.
     */
    public ActionSprite normalEnemy, fireEnemy, missleEnemy, flyEnemy, pao1Enemy, paoEnemy, migEnemy;
    public ActionSprite tank1Enemy, jeepEnemy, motoEnemy, tank2Enemy, missleSet, plane1Enemy, plane2Enemy;
    public ActionSprite normalBoom, oilBoom, paoBoom;
    /**
     * Animated dialog sprite. Frame 0 is drawn beside the dialog text, and run calls setFrame(0,
     * -1) on it each frame while showDialog is set.
     */
    public ActionSprite dialogData;
    /**
     * Page counter shared by the help pages, the chapter text screen and dialogs, at six, six and
     * two lines per page. Every path that ends one of those texts sets it back to 0, so the next
     * text starts on its first page.
     */
    private int menuPage;
    private Random random;
    private Thread gameThread;
    /**
     * Frame counter with a different meaning per screen: cover cycle, title frames, game over and
     * win countdowns, the chapter 2 and 5 exit countdown, and the chapter 8 hazard delay. Entering
     * the title resets it to 0.
     */
    private int timer;
    /**
     * Bumped after each loading step and read modulo 4 by paint to pick how many dots follow the
     * loading text. run zeroes it once a transition finishes.
     */
    private int loadProgress;
    private GunMidlet midlet;
    /**
     * True while a game is parked in the menu. The menu then shows the continue row,
     * loadGameAssets refreshes the kept actors instead of building a new chapter, and exitLevel
     * keeps the level and actor lists.
     */
    private boolean gameInProgress = false;
    /**
     * Toggled in the sound option; only resumeSound reads it.
     */
    private boolean soundOn = true;
    /**
     * Set by the exit menu row. The loop checks it at the top of each pass and then calls
     * exitGame.
     */
    private boolean stopped = false;
    
    //地图元素
    public Image[] trees, trucks, bags, planes, houses, oilTanks, rooms, brokenOilTanks, sands, bombs, deadTrees, stones, railings, flies, greenTrees, cars, fences, airports, lands, ships, cloudSetA, cloudSetB;
    
    /**
     * Images for the dialog and purchase overlays; dialogRect and selectButton are drawn only on
     * purchase pages 2 and 3.
     */
    private Image dialogRect, dialogImage, selectButton;
    
    /**
     * Effect player built by loadSound and prefetched so resumeSound can start it at once;
     * releaseSound closes it when a level is left.
     */
    private Player soundPlayer;
    private RecordStore recordStore;
    
    //游戏菜单内容配置
    private final String[] menuLabels = new String[] {
                        "继续游戏",
                        "开始游戏",
                        "选项设定",
                        "帮助说明",
                        "退出游戏"
    };

    /**
     * Loaded in the constructor and dropped when the cover is left.
     */
    private Image coverImage;
    /**
     * Made anew for each purchase worker, which calls load with the next step number.
     */
    ResourceLoader loader;
    /**
     * First byte of the "Gunsms" record. The value 1 makes loadGameAssets open the purchase panel
     * at every fresh chapter. The first worker writes 0 once it reaches its target.
     */
    byte saveCode;
    /**
     * Second byte of the "Gunsms" record: the purchase steps reached. finishStage needs at least 2
     * for chapter 2 to start without the panel. The first worker counts it up to 2 from its stored
     * value.
     */
    byte saveProgress;
    /**
     * When set, a running worker leaves its loop and returns to play without touching the panel.
     */
    boolean loadCancelled;
    /**
     * paint uses entry 0 as menu backdrop, 1 as row button, 2 as cursor and 3 as help page
     * background.
     */
    private Image[] menuImages; //menu0,menu1,menu2,menu3
    /**
     * HUD pieces indexed by file number. Entry 1 is a vertical strip of 16 px weapon icons, cut
     * out by drawHud.
     */
    private Image[] hudImages; //screen0-5
    /**
     * Shake offsets, applied to both axes. paint uses entry playerTrembleIndex - 1.
     */
    private final int[] playerTrembleList = new int[] {-1, -2, 1, 2, -1, -2, 1, 2};
    /**
     * Frames of screen shake left. paint draws with an offset while it is at least 1 and lowers it
     * by one per painted frame, so 8 runs through the whole table.
     */
    public int playerTrembleIndex;
    /**
     * Wrapped lines of whichever text is up: help text in the menu, chapter text on screen 45, or
     * the open dialog during play. Each of these uses replaces it, so only one such text can be
     * shown at a time.
     */
    private String[] textLines;
    /**
     * Index of the last six-line page of textLines for help and chapter text, (lines - 1) / 6: 12
     * lines give 1, 13 give 2.
     */
    private int maxMenuIndex;
    /**
     * Index of the last two-line dialog page, set by openDialog.
     */
    private int lastDialogPage;
    /**
     * Row pitch for text pages: font height plus 2 px. Fields initialize top to bottom, so font is
     * already set here.
     */
    private final int textLineHeight = font.getHeight() + 2;
    /**
     * Dialog overlay during play. While it is up, run skips every update and the select key pages
     * through it.
     */
    public boolean showDialog = false;
    /**
     * Notice raised when chapter 3 finishes. paint draws it alone on black, and the select key
     * moves on to dialog 8.
     */
    public boolean showFlightNotice = false;
    /**
     * Purchase overlay. Like the dialog, it freezes updates while set.
     */
    public boolean showDialog3 = false;
    /**
     * Purchase page. Pages 0 and 1 are reached through saveCode, pages 2 and 3 through
     * openPurchaseDialog; up and down switch only between 2 and 3.
     */
    public int dialogSelection = 0;
    /**
     * Latched by the direction keys only while dialogIndex is 8, and cleared only when a fresh
     * chapter loads. With all four set in chapter 3, dialog 9 opens.
     */
    private boolean isHoldUp = false;
    private boolean isHoldDown = false;
    private boolean isHoldLeft = false;
    private boolean isHoldRight = false;
    /**
     * Scratch array for sortActiveByDepth, alive only during a sort.
     */
    private Actor[] sortBuffer;

    /**
     * Starts on the cover screen with its image loaded and the purchase bytes read from "Gunsms",
     * so saveCode is known before any chapter loads. The loop thread is not started here; start
     * does that.
     */
    public GameCanvas(final GunMidlet gunMidlet) {
        super();
        this.keyState = 0;
        this.offscreen = new Vector();
        this.active = new Vector();
        this.bullets = new Vector();
        this.explosions = new Vector();
        this.backdrops = new Vector();
        this.clouds = new Vector();
        this.playerTrembleIndex = 0;
        this.dialogSelection = 0;
        this.midlet = gunMidlet;
        this.random = new Random();
        // One player object lives as long as the canvas and carries over between chapters.
        this.player = new Player2(this);
        this.screenState = 5;
        this.previousState = 0;
        this.transitionCode = 0;
        this.timer = 0;
        this.loadProgress = 0;
        // saveCode starts at 0; loadSaveData below replaces it only when "Gunsms" holds a record.
        saveCode = (byte) 0;
        this.loadCover();
        this.loadSaveData();
    }

    /**
     * Draws s four times, shifted one pixel left, up, right and down in outlineColor, then once
     * in color at (x, y) with anchor, giving a 1 px outline.
     */
    private static void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int outlineColor, final int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        // The last copy, in color, covers the middle of the four shifted ones, so only their edges
        // show as the outline.
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Starts a thread running run. Each call makes another thread over the same fields, so call it
     * once.
     */
    public final void start() {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * Called by the platform when the canvas leaves the display. Play moves to the pause screen,
     * so run stops updating the game until right soft resumes it; other screens stay as they are.
     */
    protected final void hideNotify() {
        if (this.screenState == 30) {
            this.screenState = 70;
        }
    }

    /**
     * Nothing happens on return; a paused game stays on screen 70 until right soft is pressed.
     */
    protected final void showNotify() {
    }

    /**
     * Runs on the loop thread after stopped is set. It hands shutdown to the MIDlet's
     * destroyApp(true); a MIDletStateChangeException is only printed and the midlet reference is
     * kept.
     */
    private void exitGame() {
        this.gameThread = null;
        try {
            this.midlet.destroyApp(true);
            this.midlet = null;
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载启动界面
     */
    private void loadCover() {
        // A missing image is printed and leaves coverImage null, without a progress step.
        try {
            coverImage = Image.createImage("/cover.png");
            loadProgress++;
            repaint();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 卸载启动界面
     */
    private void unloadCover() {
        // Called from the loading step when the cover is left; the progress step moves the loading
        // dots.
        coverImage = null;
        loadProgress++;
        repaint();
    }

    /**
     * 加载菜单
     */
    private void loadMenuAssets() {
        timer = 0;

        menuImages = new Image[4]; //menu0,menu1,menu2,menu3
        // One try covers the whole loop, so the first failed image stops the loop and leaves it
        // and every later entry null.
        try {
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
                loadProgress++;
                repaint();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //加载帮助说明文本
        final String text2 = "\u80cc\u666f\u6545\u4e8b\uff1a|\u4f69\u6069\u662f\u4e00\u540d\u65b0\u8fd1\u52a0\u5165\u53cd\u6050\u90e8\u961f\u7684\u7279\u79cd\u5175\uff0c\u867d\u7136\u5df2\u7ecf\u5ea6\u8fc7\u591a\u5e74\u7684\u519b\u65c5\u751f\u6daf\uff0c\u4f46\u662f\u4ed6\u5c06\u8981\u9762\u5bf9\u7684\u654c\u4eba\u662f\u62e5\u6709\u9ad8\u5ea6\u53d1\u8fbe\u7684\u79d1\u6280\u548c\u672c\u6027\u6b8b\u66b4\u7684\u6050\u6016\u5206\u5b50\u3002\u501f\u52a9\u826f\u597d\u7684\u65e0\u7ebf\u7535\u901a\u8baf\u4f69\u6069\u53ef\u4ee5\u53ca\u65f6\u5f97\u5230\u652f\u63f4\uff0c\u6df1\u5165\u654c\u540e\u7684\u4ed6\u7684\u5fc3\u91cc\u4ecd\u7136\u5b58\u5728\u7740\u5de8\u5927\u7684\u6050\u60e7\u2026\u2026|\u6e38\u620f\u89c4\u5219\uff1a|\u901a\u8fc7\u6240\u6709\u5173\u5361\uff0c\u6253\u8d25\u8def\u4e0a\u7684\u654c\u4eba\uff0c\u80dc\u5229\u5c31\u5728\u4f60\u773c\u524d|\u64cd\u4f5c\u8bf4\u660e\uff1a|2\u4e0a8\u4e0b4\u5de66\u53f3\uff0c\u6216\u8005\u5bfc\u822a\u65b9\u5411\u952e\u63a7\u5236\u65b9\u5411\uff0c5\u952e\u6216\u8005\u5bfc\u822a\u4e2d\u952e\u5c04\u51fb\uff0c*\u952e\u6295\u63b7\u624b\u96f7\u3002|\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4/\u6682\u505c\u6e38\u620f|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u53d6\u6d88";
        this.textLines = ResourceUtil.wrapText(this.font, text2, 145);
        // For 14 lines, (14 - 1) / 6 = 2, giving pages 0, 1 and 2, with two lines on the last one.
        this.maxMenuIndex = (this.textLines.length - 1) / 6;
    }

    /**
     * 卸载菜单
     */
    private void unloadMenuAssets() {
        // Two progress steps, each with a repaint, so the loading dots advance while the menu is
        // dropped.
        menuImages = null;
        loadProgress++;
        repaint();
        this.textLines = null;
        loadProgress++;
        repaint();
    }

    /**
     * Builds everything play needs, in this order: sound, dialog and HUD images, bullet data, then
     * either a fresh chapter or a refresh of the parked one. It is called only from the loading
     * step for transition 30, after the previous screen's assets were dropped.
     */
    private void loadGameAssets() {
        //游戏资源加载
        loadSound();
        
        dialogImage = ResourceUtil.loadImage("/dialog.png");
        dialogRect = ResourceUtil.loadImage("/rect.png");
        selectButton = ResourceUtil.loadImage("/selectButton.png");
        
        // Read at each dialog draw, and run calls setFrame on it while a dialog is up, so it has
        // to exist before play starts.
        dialogData = new ActionSprite("/dialog.bin");

        loadProgress++;
        repaint();

        hudImages = new Image[6]; //screen0-5
        //游戏HUD面板
        hudImages[0] = ResourceUtil.loadImage("/screen0.png");
        hudImages[1] = ResourceUtil.loadImage("/screen1.png");
        hudImages[2] = ResourceUtil.loadImage("/screen2.png");
        hudImages[3] = ResourceUtil.loadImage("/screen3.png");
        hudImages[4] = ResourceUtil.loadImage("/screen4.png");
        hudImages[5] = ResourceUtil.loadImage("/screen5.png");

        loadProgress++;
        repaint();

        // Creates every bullet and explosion sprite again, also on a resume, since exitLevel
        // nulled them when the game was left for the menu.
        loadBulletData();
        
        // A fresh chapter empties every actor list before the new map is built; a parked game
        // keeps its lists and only refreshes the actors in them.
        if (!gameInProgress) {
            dialogIndex = 0;
            offscreen.removeAllElements();
            active.removeAllElements();
            bullets.removeAllElements();
            explosions.removeAllElements();
            clouds.removeAllElements();
            backdrops.removeAllElements();
            // A game left for the menu keeps its scene, dialog and dialog-8 flags; a fresh
            // chapter starts without them.
            scene = null;
            showDialog = false;
            isHoldUp = isHoldDown = isHoldLeft = isHoldRight = false;
            loadProgress++;
            repaint();

            // The old map is released before the new one is built, and each has its own progress
            // step.
            if (level != null) {
                level.release();
                level = null;
                loadProgress++;
                repaint();
            }
            //读取关卡地图数据
            level = new TileMap(this);
            level.loadMap(chapter + 1);
            loadProgress++;
            repaint();
            // Moves whatever lies in the view window from offscreen into active; the player is
            // then set to the chapter and active sorted, so the first frame draws in depth order.
            spawnLevelEntities();
            player.setStage(chapter);
            sortActiveByDepth();

            // saveCode 1, stored by finishStage when chapter 1 ends with fewer than two purchase
            // steps, shows the purchase panel on page 0 at every fresh chapter until a worker
            // stores 0.
            if (saveCode == 1) {
                showDialog3 = true;
                dialogSelection = 0;
            } else {
                showDialog3 = false;
                dialogSelection = 0;
            }
            // Opening dialog per chapter. Chapters 4, 7 and 8 start without one, leaving
            // dialogIndex at 0.
            switch (chapter) {
                case 0: // Level 0 - 序章
                    openDialog(0);
                    break;
                case 1: //Level 1 - 前哨
                    openDialog(5);
                    break;
                case 2: //Level 2 - 罪恶之镇
                    openDialog(6);
                    break;
                case 3: //Level 3 - 营地
                    openDialog(7);
                   break;
                case 5: //Level 5 - 追踪
                    openDialog(10);
                    break;
                case 6: //Level 6 - 丛林之战
                    openDialog(11);
                    break;
            }
        } else {
            // The backdrop and cloud lists are cast to FixedEnemy, so only FixedEnemy instances may
            // be added to them.
            for (int i = 0; i < backdrops.size(); i++) {
                FixedEnemy fe;
                fe = (FixedEnemy) backdrops.elementAt(i);
                fe.refresh();
                loadProgress++;
                repaint();
            }
            for (int i = 0; i < clouds.size(); i++) {
                FixedEnemy fe;
                fe = (FixedEnemy) clouds.elementAt(i);
                fe.refresh();
                loadProgress++;
                repaint();
            }
            for (int i = 0; i < active.size(); i++) {
                Actor actor;
                actor = (Actor) active.elementAt(i);
                actor.refresh();
                loadProgress++;
                repaint();
            }
            for (int i = 0; i < offscreen.size(); i++) {
                Actor actor;
                actor = (Actor) offscreen.elementAt(i);
                actor.refresh();
                loadProgress++;
                repaint();
            }
        }
        // Clears bits left by keys released outside play, where keyReleased ignores them.
        clearKeys();
    }

    /**
     * Loads the terrain images of one map object type on first use. Each case fills its array only
     * while the field is null, so repeated calls cost nothing, and after unloadTerrainImages the
     * next call loads again. Types 1 to 17 and 50 to 54 are known; any other type does nothing.
     */
    public final void loadTerrainImages(final int type) {
        switch (type) {
            case 1: {
                if (this.rooms == null) {
                    (this.rooms = new Image[3])[0] = ResourceUtil.loadImage("/room0.png");
                    this.rooms[1] = ResourceUtil.loadImage("/room1.png");
                    this.rooms[2] = ResourceUtil.loadImage("/room2.png");
                    break;
                }
                break;
            }
            case 2: {
                if (this.houses == null) {
                    (this.houses = new Image[3])[0] = ResourceUtil.loadImage("/house0.png");
                    this.houses[1] = ResourceUtil.loadImage("/house1.png");
                    this.houses[2] = ResourceUtil.loadImage("/house2.png");
                    break;
                }
                break;
            }
            case 3: {
                if (this.trucks == null) {
                    (this.trucks = new Image[3])[0] = ResourceUtil.loadImage("/truck0.png");
                    this.trucks[1] = ResourceUtil.loadImage("/truck1.png");
                    this.trucks[2] = ResourceUtil.loadImage("/truck2.png");
                    break;
                }
                break;
            }
            case 4: {
                if (this.trees == null) {
                    (this.trees = new Image[2])[0] = ResourceUtil.loadImage("/tree0.png");
                    this.trees[1] = ResourceUtil.loadImage("/tree1.png");
                    break;
                }
                break;
            }
            case 5: {
                if (this.oilTanks == null) {
                    (this.oilTanks = new Image[2])[0] = ResourceUtil.loadImage("/oil0.png");
                    this.oilTanks[1] = ResourceUtil.loadImage("/oil1.png");
                    break;
                }
                break;
            }
            case 6: {
                if (this.brokenOilTanks == null) {
                    (this.brokenOilTanks = new Image[1])[0] = ResourceUtil.loadImage("/brokenoil.png");
                    break;
                }
                break;
            }
            case 7: {
                if (this.sands == null) {
                    (this.sands = new Image[2])[0] = ResourceUtil.loadImage("/sand0.png");
                    this.sands[1] = ResourceUtil.loadImage("/sand1.png");
                    break;

                }
                break;
            }
            case 8: {
                if (this.bags == null) {
                    (this.bags = new Image[1])[0] = ResourceUtil.loadImage("/bag.png");
                    break;
                }
                break;
            }
            case 9: {
                if (this.bombs == null) {
                    (this.bombs = new Image[1])[0] = ResourceUtil.loadImage("/bomb.png");
                    break;
                }
                break;
            }
            case 10: {
                if (this.deadTrees == null) {
                    (this.deadTrees = new Image[1])[0] = ResourceUtil.loadImage("/deadtree.png");
                    break;
                }
                break;
            }
            case 11: {
                if (this.stones == null) {
                    (this.stones = new Image[1])[0] = ResourceUtil.loadImage("/stone.png");
                    break;
                }
                break;
            }
            case 12: {
                if (this.railings == null) {
                    (this.railings = new Image[1])[0] = ResourceUtil.loadImage("/zhalan.png");
                    break;
                }
                break;
            }
            case 13: {
                if (this.flies == null) {
                    (this.flies = new Image[1])[0] = ResourceUtil.loadImage("/fly.png");
                    break;
                }
                break;
            }
            case 14: {
                if (this.planes == null) {
                    (this.planes = new Image[1])[0] = ResourceUtil.loadImage("/plane.png");
                    break;
                }
                break;
            }
            case 15: {
                if (this.greenTrees == null) {
                    (this.greenTrees = new Image[1])[0] = ResourceUtil.loadImage("/greentree.png");
                    break;
                }
                break;
            }
            case 16: {
                if (this.cars == null) {
                    (this.cars = new Image[3])[0] = ResourceUtil.loadImage("/car0.png");
                    this.cars[1] = ResourceUtil.loadImage("/car1.png");
                    this.cars[2] = ResourceUtil.loadImage("/car2.png");
                    break;
                }
                break;
            }
            case 17: {
                if (this.fences == null) {
                    (this.fences = new Image[1])[0] = ResourceUtil.loadImage("/fenet.png");
                    break;
                }
                break;
            }
            case 50: {
                if (this.airports == null) {
                    (this.airports = new Image[1])[0] = ResourceUtil.loadImage("/airport.png");
                    break;
                }
                break;
            }
            case 51: {
                if (this.lands == null) {
                    (this.lands = new Image[1])[0] = ResourceUtil.loadImage("/land.png");
                    break;
                }
                break;
            }
            case 52: {
                if (this.ships == null) {
                    (this.ships = new Image[1])[0] = ResourceUtil.loadImage("/ship.png");
                    break;
                }
                break;
            }
            case 53: {
                if (this.cloudSetA == null) {
                    (this.cloudSetA = new Image[1])[0] = ResourceUtil.loadImage("/cloud0.png");
                    break;
                }
                break;
            }
            case 54: {
                if (this.cloudSetB == null) {
                    (this.cloudSetB = new Image[1])[0] = ResourceUtil.loadImage("/cloud1.png");
                    break;
                }
                break;
            }
        }
    }

    /**
     * Drops every terrain array in six groups, each followed by a progress step and repaint, so
     * later loadTerrainImages calls load them again.
     */
    private void unloadTerrainImages() {
        //地图卸载
        trees = null;
        trucks = null;
        bags = null;
        planes = null;
        loadProgress++;
        repaint();
        houses = null;
        oilTanks = null;
        rooms = null;
        brokenOilTanks = null;
        loadProgress++;
        repaint();
        sands = null;
        bombs = null;
        deadTrees = null;
        stones = null;
        loadProgress++;
        repaint();
        railings = null;
        flies = null;
        greenTrees = null;
        cars = null;
        loadProgress++;
        repaint();
        fences = null;
        airports = null;
        lands = null;
        loadProgress++;
        repaint();
        ships = null;
        cloudSetA = null;
        cloudSetB = null;
        loadProgress++;
        repaint();
    }

    /**
     * 加载敌机实体
     */
    public final void loadEnemyData(final int type) {
        // Same lazy rule as loadTerrainImages: a sprite is read from its .bin file only while its
        // field is null. Types 1 to 11 and 13 to 15 are known; any other type, 12 included, does
        // nothing.
        switch (type) {
            case 1: {
                if (this.normalEnemy == null) {
                    this.normalEnemy = new ActionSprite("/enemy/nomalE.bin");
                    break;
                }
                break;
            }
            case 2: {
                if (this.fireEnemy == null) {
                    this.fireEnemy = new ActionSprite("/enemy/fireE.bin");
                    break;
                }
                break;
            }
            case 3: {
                if (this.missleEnemy == null) {
                    this.missleEnemy = new ActionSprite("/enemy/missleE.bin");
                    break;
                }
                break;
            }
            case 4: {
                if (this.pao1Enemy == null) {
                    this.pao1Enemy = new ActionSprite("/enemy/pao1E.bin");
                    break;
                }
                break;
            }
            case 5: {
                if (this.flyEnemy == null) {
                    this.flyEnemy = new ActionSprite("/enemy/flyE.bin");
                    break;
                }
                break;
            }
            case 6: {
                if (this.paoEnemy == null) {
                    this.paoEnemy = new ActionSprite("/enemy/paoE.bin");
                    break;
                }
                break;
            }
            case 7: {
                if (this.tank1Enemy == null) {
                    this.tank1Enemy = new ActionSprite("/enemy/tank1.bin");
                    break;
                }
                break;
            }
            case 8: {
                if (this.jeepEnemy == null) {
                    this.jeepEnemy = new ActionSprite("/enemy/jeep.bin");
                    break;
                }
                break;
            }
            case 9: {
                if (this.motoEnemy == null) {
                    this.motoEnemy = new ActionSprite("/enemy/moto.bin");
                    break;
                }
                break;
            }
            case 10: {
                if (this.tank2Enemy == null) {
                    this.tank2Enemy = new ActionSprite("/enemy/tank2.bin");
                    break;
                }
                break;
            }
            case 11: {
                if (this.missleSet == null) {
                    this.missleSet = new ActionSprite("/enemy/missles.bin");
                    break;
                }
                break;
            }
            case 13: {
                if (this.plane1Enemy == null) {
                    this.plane1Enemy = new ActionSprite("/enemy/plane1.bin");
                    break;
                }
                break;
            }
            case 14: {
                if (this.plane2Enemy == null) {
                    this.plane2Enemy = new ActionSprite("/enemy/plane2.bin");
                    break;
                }
                break;
            }
            case 15: {
                if (this.migEnemy == null) {
                    this.migEnemy = new ActionSprite("/enemy/migE.bin");
                    break;
                }
                break;
            }
        }
    }

    /**
     * 卸载敌机实体
     */
    private void unloadEnemyData() {
        // Nulls each enemy sprite in four groups, with a progress step and repaint after each, so
        // the next loadEnemyData call reads the file again.
        this.normalEnemy = null;
        this.fireEnemy = null;
        this.missleEnemy = null;
        this.flyEnemy = null;
        loadProgress++;
        repaint();
        this.pao1Enemy = null;
        this.paoEnemy = null;
        this.migEnemy = null;
        this.tank1Enemy = null;
        loadProgress++;
        repaint();
        this.jeepEnemy = null;
        this.motoEnemy = null;
        this.tank2Enemy = null;
        this.missleSet = null;
        loadProgress++;
        repaint();
        this.plane1Enemy = null;
        this.plane2Enemy = null;
        loadProgress++;
        repaint();
    }

    /**
     * Builds new sprites whether or not they are already loaded, in four groups with a progress
     * step each.
     */
    private void loadBulletData() {
        //爆炸与子弹数据加载
        this.normalBoom = new ActionSprite("/bullet/normalBoom.bin");
        this.oilBoom = new ActionSprite("/bullet/oilBoom.bin");
        this.paoBoom = new ActionSprite("/bullet/paoBoom.bin");
        loadProgress++;
        repaint();

        this.normalBullet = new ActionSprite("/bullet/nomalB.bin");
        this.migBullet = new ActionSprite("/bullet/migB.bin");
        this.normalBulletRebound = new ActionSprite("/bullet/nomalBR.bin");
        this.migBulletRebound = new ActionSprite("/bullet/migBR.bin");
        this.bombBullet = new ActionSprite("/bullet/bombB.bin");
        loadProgress++;
        repaint();

        this.missleBullet = new ActionSprite("/bullet/missleB.bin");
        this.missleBulletRebound = new ActionSprite("/bullet/missleBR.bin");
        this.missle1Bullet = new ActionSprite("/bullet/missle1B.bin");
        this.paoBullet = new ActionSprite("/bullet/paoB.bin");
        this.paoBullet1 = new ActionSprite("/bullet/paoB1.bin");
        loadProgress++;
        repaint();   
        this.fireBullet = new ActionSprite("/bullet/fireB.bin");
        this.bigBullet = new ActionSprite("/bullet/bigB.bin");
        this.bigMissileBullet = new ActionSprite("/bullet/bigMB.bin");
        this.rayBullet = new ActionSprite("/bullet/rayB.bin");
        loadProgress++;
        repaint();
    }

    /**
     * Nulls the seventeen bullet and explosion sprites in three groups.
     */
    private void unloadBulletData() {
        //爆炸与子弹数据卸载
        this.normalBoom = null;
        this.oilBoom = null;
        this.paoBoom = null;
        this.normalBullet = null;
        this.normalBulletRebound = null;
        loadProgress++;
        repaint();
        this.migBullet = null;
        this.bombBullet = null;
        this.missleBullet = null;
        this.migBulletRebound = null;
        this.missleBulletRebound = null;
        this.missle1Bullet = null;
        this.paoBullet = null;
        loadProgress++;
        repaint();
        this.paoBullet1 = null;
        this.fireBullet = null;
        this.bigBullet = null;
        this.bigMissileBullet = null;
        this.rayBullet = null;
        loadProgress++;
        repaint();
    }


    /**
     * Releases the sound first, then takes one of two paths. For a stage switch (35) it drops
     * terrain, enemy data and every actor list but keeps map, HUD, dialog and bullet data, because
     * enterStage then adds the scene and player on the same map. Otherwise it drops all level
     * assets, and also the lists and the map unless the game is parked in the menu.
     */
    private void exitLevel() {
        releaseSound();

        loadProgress++;
        repaint();

        if (transitionCode == 35) {
            unloadTerrainImages();
            unloadEnemyData();
            offscreen.removeAllElements();
            active.removeAllElements();
            bullets.removeAllElements();
            explosions.removeAllElements();
            clouds.removeAllElements();
            backdrops.removeAllElements();
        } else {
            this.dialogImage = null;
            this.dialogRect = null;
            this.selectButton = null;
            this.dialogData = null;
            this.hudImages = null; //screen0-5

            loadProgress++;
            repaint();
            unloadBulletData();
            unloadTerrainImages();
            unloadEnemyData();
            
            // A parked game keeps level, scene and actors so that loadGameAssets can resume them.
            if (!gameInProgress) {
                scene = null;
                offscreen.removeAllElements();
                active.removeAllElements();
                bullets.removeAllElements();
                explosions.removeAllElements();
                clouds.removeAllElements();
                backdrops.removeAllElements();
                level.release();
                level = null;
            }
            clearKeys();
        }
    }

    /**
     * The remainder keeps the sign of nextInt, and abs maps it into 0 to n - 1: nextInt -17 with n
     * 5 gives -2, then 2. n must be positive; 0 throws ArithmeticException.
     */
    public final int randomInt(final int n) {
        return Math.abs(this.random.nextInt() % n);
    }

    /**
     * Called on the event thread after each repaint. It draws the screen chosen by screenState
     * inside a fixed 176 x 208 area, then fills any larger display beyond it with gray. Colors are
     * 0xRRGGBB values (16711680 red, 16776960 yellow, 16777215 white). Anchor 3 centres; 17 is top
     * centre, 20 top left, 33 bottom centre, 36 bottom left and 40 bottom right.
     */
    protected final void paint(final Graphics graphics) {

        graphics.setFont(this.font);
        switch (this.screenState) {
            case 5: {
                // Cover image centred on the 176 x 208 area.
                graphics.drawImage(this.coverImage, 88, 104, 3);
                graphics.setColor(16711680);
                break;
            }

            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // loadProgress % 4 picks three to six trailing dots, so every loading step changes
                // the text.
                switch (this.loadProgress % 4) {
                    case 0: {
                        graphics.drawString("\u8bfb\u53d6\u4e2d...", 50, 50, 20);
                        break;
                    }
                    case 1: {
                        graphics.drawString("\u8bfb\u53d6\u4e2d....", 50, 50, 20);
                        break;
                    }
                    case 2: {
                        graphics.drawString("\u8bfb\u53d6\u4e2d.....", 50, 50, 20);
                        break;
                    }
                    case 3: {
                        graphics.drawString("\u8bfb\u53d6\u4e2d......", 50, 50, 20);
                        break;
                    }
                }
                break;
            }
            case 20: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                // Title text for chapters 0 to 8; any other chapter value leaves a blank black
                // screen.
                switch (this.chapter) {
                    case 0: {
                        graphics.drawString("\u5e8f\u7ae0", 88, 50, 17);
                        break;
                    }
                    case 1: {
                        graphics.drawString("\u524d\u54e8", 88, 50, 17);
                        break;
                    }
                    case 2: {
                        graphics.drawString("\u7f6a\u6076\u4e4b\u9547", 88, 50, 17);
                        break;
                    }
                    case 3: {
                        graphics.drawString("\u8425\u5730", 88, 50, 17);
                        break;
                    }
                    case 4: {
                        graphics.drawString("\u7a7f\u8d8a\u6d77\u5ce1", 88, 50, 17);
                        break;
                    }
                    case 5: {
                        graphics.drawString("\u8ffd\u8e2a", 88, 50, 17);
                        break;
                    }
                    case 6: {
                        graphics.drawString("\u4e1b\u6797\u4e4b\u6218", 88, 50, 17);
                        break;
                    }
                    case 7: {
                        graphics.drawString("\u76ee\u6807\u63a5\u8fd1", 88, 50, 17);
                        break;
                    }
                    case 8: {
                        graphics.drawString("\u76f4\u6363\u8d3c\u7a74", 88, 50, 17);
                        break;
                    }
                }
                break;
            }

            case 30: {
                // The flight notice replaces the whole frame and returns at once, so neither the
                // scene, the HUD nor the gray fill below is drawn that frame.
                if (this.showFlightNotice) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);

                    graphics.setColor(16776960);
                    graphics.drawString("\u4f69\u6069\u5728\u673a\u573a\u91cc\u627e\u5230", 88, 104, 33);
                    graphics.drawString("\u4e86\u4e00\u4e2a\u7b80\u6613\u98de\u884c\u5668", 88, 104, 17);
                    return;
                }
                //画面震动
                if (this.playerTrembleIndex >= 1) {
                    // Shifts the origin by the same table entry on both axes. Index 3 uses entry
                    // 2, which is 1, so the world draws one pixel right and down. The shift is
                    // undone before drawHud, so the HUD stays still.
                    graphics.translate(playerTrembleList[playerTrembleIndex - 1], playerTrembleList[playerTrembleIndex - 1]);
                }
                this.level.paint(graphics);
                int i = 0;
                int j = 0;

                // Draw order sets overlap: map, backdrops, clouds, sorted active, bullets,
                // explosions. Later lists draw over earlier ones.
                while (i < this.backdrops.size()) {
                    ((FixedEnemy) this.backdrops.elementAt(i)).draw(graphics);
                    ++i;
                }
                while (j < this.clouds.size()) {
                    ((FixedEnemy) this.clouds.elementAt(j)).draw(graphics);
                    ++j;
                }

                int k = 0;
                // run sorts active at the start of each play frame, so this loop draws in
                // ascending x, ties in ascending y, and later actors cover earlier ones.
                while (k < this.active.size()) {
                    ((Actor) this.active.elementAt(k)).draw(graphics);
                    ++k;
                }
                int l = 0;
                while (l < this.bullets.size()) {
                    ((Bullet) this.bullets.elementAt(l)).draw(graphics);
                    ++l;
                }
                for (int n = 0; n < this.explosions.size(); ++n) {
                    ((Effect) this.explosions.elementAt(n)).draw(graphics);
                }

                // Undoes the shift and lowers the index once per paint, not once per update, so
                // the shake lasts as many repaints as the index held.
                if (this.playerTrembleIndex >= 1) {
                    graphics.translate(-playerTrembleList[playerTrembleIndex - 1], -playerTrembleList[playerTrembleIndex - 1]);
                    --this.playerTrembleIndex;
                }
                this.drawHud(graphics);
                break;
            }
            case 40: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16711680);
                graphics.drawString("GAME OVER", 88, 104, 33);
                break;
            }
            case 45: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                //逐行绘制
                int line = 0;
                final int first = this.menuPage * 6;
                while (line < 6 && first + line < this.textLines.length) {
                    graphics.drawString(this.textLines[line + first], 88, 35 + this.textLineHeight * line, 17);
                    ++line;
                }
                break;
            }
            case 50: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                graphics.drawString("YOU WIN", 88, 104, 33);
                break;
            }
            case 60: {
                switch (this.menuMode) {
                    case 0: {
                        this.drawMenu(graphics);
                        break;
                    }
                    case 1: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(16776960);
                        if (this.soundOn) {
                            graphics.drawString("\u58f0\u97f3\u3000\u3000\u5f00", 88, 80, 17);
                        } else {
                            graphics.drawString("\u58f0\u97f3\u3000\u3000\u5173", 88, 80, 17);
                        }
                        graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                        break;
                    }
                    case 2: {
                        // Help page over menu image 3, left-aligned at x 15 (anchor 0 means top
                        // left), with the page counter at the bottom right, e.g. 2/3 for menuPage
                        // 1 when maxMenuIndex is 2.
                        graphics.drawImage(this.menuImages[3], 0, 0, 20);
                        graphics.setColor(16776960);
                        int line = 0;
                        final int first = this.menuPage * 6;
                        while (line < 6 && first + line < this.textLines.length) {
                            graphics.drawString(this.textLines[line + first], 15, 35 + this.textLineHeight * line, 0);
                            ++line;
                        }
                        graphics.drawString(new StringBuffer().append(this.menuPage + 1).append("/").append(this.maxMenuIndex + 1).toString(), 160, 180, 40);
                        break;
                    }
                    case 3: { //存档选择菜单
                        // Both rows are drawn white, then the selected one (5 top, 6 bottom) is
                        // drawn again in yellow over it.
                        graphics.drawImage(this.menuImages[0], 88, 104, 3);
                        graphics.setColor(16777215);
                        graphics.drawString("\u5f00\u59cb\u65b0\u6e38\u620f", 110, 80, 17);
                        graphics.drawString("\u8bfb\u53d6\u81ea\u52a8\u5b58\u6863", 110, 100, 17);
                        graphics.setColor(16776960);
                        switch (this.menuSelection) {
                            case 5: {
                                graphics.drawString("\u5f00\u59cb\u65b0\u6e38\u620f", 110, 80, 17);
                                break;
                            }
                            case 6: {
                                graphics.drawString("\u8bfb\u53d6\u81ea\u52a8\u5b58\u6863", 110, 100, 17);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 70: {
                // Pause screen: only the outlined text, its bottom centred at (88, 104).
                drawOutlinedString(graphics, "\u6e38\u620f\u6682\u505c\u4e2d", 88, 104, 33, 16776960, 16711680);
                break;
            }
            case 90: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("\u7cfb\u7edf\u5c06\u8fde\u7eed\u53d1\u9001\u4e24", 88, 50, 17);
                graphics.drawString("\u6b21\u6587\u5b57\u77ed\u4fe1\uff0c\u8bf7\u8fde", 88, 70, 17);
                graphics.drawString("\u7eed\u786e\u5b9a\u5373\u53ef\u7ee7\u7eed\u7cbe", 88, 90, 17);
                graphics.drawString("\u5f69\u6e38\u620f", 88, 110, 17);
                break;
            }
        }
        //填充176x208画面以外的区域
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Gray fill of whatever the display has beyond 176 x 208, below and to the right. The clip
        // is reset first because drawHud leaves it at 176 x 208. On a display of exactly 176 x 208
        // both rectangles are empty.
        graphics.setColor(0xaaaaaa);
        graphics.fillRect(0, 208, getWidth() , getHeight() - 208);
        graphics.fillRect(176, 0, getWidth() - 176, 208);
    }

    /**
     * 绘制菜单内容
     *
     * @param graphics
     */
    private void drawMenu(final Graphics graphics) {
        // Rows sit 25 px apart from y 30, and row 0 is drawn only for a parked game. The cursor
        // goes to y = menuSelection * 25 + 34, so row 2 puts it at 84, four pixels below that
        // row's button at 80.
        graphics.drawImage(this.menuImages[0], 0, 0, 20);
        graphics.setColor(16777215);
        int i = 1;
        if (this.gameInProgress) {
            graphics.drawImage(this.menuImages[1], 75, 30, 20);
            graphics.drawString(this.menuLabels[0], 78, 33, 20);
        }
        while (i < 5) {
            graphics.drawImage(this.menuImages[1], 75, 30 + i * 25, 20);
            graphics.drawString(this.menuLabels[i], 78, 33 + i * 25, 20);
            ++i;
        }
        graphics.drawImage(this.menuImages[2], 10, this.menuSelection * 25 + 34, 20);
    }

    /**
     * Draws the HUD over play: a black 16 px strip at the bottom, the coin count top left, bombs
     * and ammo at the bottom, the weapon icon, then the dialog and purchase overlays, which come
     * last so they cover the rest.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 192, 176, 16);
        graphics.drawImage(this.hudImages[0], 0, 0, 20);
        graphics.drawImage(this.hudImages[5], 24, 9, 20);
        graphics.setColor(16776960);
        graphics.drawString(String.valueOf(this.player.coins), 32, 4, 20);
        graphics.drawImage(this.hudImages[3], 116, 208, 36);
        graphics.drawImage(this.hudImages[5], 132, 203, 36);
        graphics.drawString(String.valueOf(this.player.bombs), 140, 208, 36);
        graphics.drawImage(this.hudImages[2], 56, 208, 36);
        graphics.drawImage(this.hudImages[5], 72, 203, 36);
        // Weapon 0 shows an image in place of an ammo count.
        if (this.player.weapon == 0) {
            graphics.drawImage(this.hudImages[4], 80, 203, 36);
        } else {
            graphics.drawString(String.valueOf(this.player.ammo), 80, 208, 36);
        }
        // The clip makes a 26 x 16 window at (16, 192). hudImages[1] is anchored by its bottom at
        // 208 + 16 * weapon, so weapon 0 shows the strip's bottom 16 px row and weapon 2 the row
        // 32 px higher. The clip is then put back to the play area.
        graphics.setClip(16, 192, 26, 16);
        graphics.drawImage(this.hudImages[1], 16, 208 + 16 *this.player.weapon, 36);
        graphics.setClip(0, 0, 176, 208);
        // Dialog text goes in white, two lines a page from menuPage * 2, over the dialog image;
        // keyPressed advances the page.
        if (this.showDialog) { // draw Dialog
            graphics.drawImage(this.dialogImage, 13, 30, 20);
            this.dialogData.draw(0, graphics, 113, 30) ;
            graphics.setColor(16777215);
            int j = 0;
            final int first = this.menuPage * 2;
            while (j < 2 && first + j < this.textLines.length) {
                graphics.drawString(this.textLines[j + first], 13, 35 + this.textLineHeight * j, 0);
                ++j;
            }
        }
        // Each purchase page first blacks out the lower half, y 104 to 208, then writes its labels
        // in the bottom corners over the soft keys that keyPressed handles for it.
        if (this.showDialog3) { // 购买对话框
            switch (dialogSelection) {
                case 0:
                    graphics.setColor(0);
                    graphics.fillRect(0, 104, 176, 104);

                    graphics.setColor(16777215);

                    graphics.drawString("\u8bd5\u73a9\u5df2\u7ed3\u675f\uff0c\u53ea\u9700", 88, 124, 17);
                    graphics.drawString("2\u5143\u5373\u53ef\u83b7\u5f97\u5168\u90e8", 88, 144, 17);
                    graphics.drawString("\u6e38\u620f\u3002", 88, 164, 17);

                    graphics.setColor(16776960);
                    graphics.drawString("\u8d2d\u4e70", 0, 208, 36);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 104, 176, 104);

                    graphics.setColor(16777215);

                    graphics.drawString("\u662f\u5426\u653e\u5f03", 88, 124, 17);
                    graphics.drawString("\u6e38\u620f\u4f7f\u7528\u6743", 88, 144, 17);

                    graphics.setColor(16776960);
                    graphics.drawString("\u662f", 0, 208, 36);
                    graphics.drawString("\u5426", 176, 208, 40);
                    break;
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 104, 176, 104);
                    // Pages 2 and 3 share one frame and differ only in where selectButton marks
                    // the chosen row, at y 109 or 144.
                    graphics.drawImage(this.dialogRect, 88, 104, 17);
                    graphics.drawImage(this.selectButton, 24, 109, 20);

                    graphics.setColor(16777215);
                    graphics.setColor(16776960);
                    graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                    break;
                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 104, 176, 104);
                    graphics.drawImage(this.dialogRect, 88, 104, 17);
                    graphics.drawImage(this.selectButton, 24, 144, 20);

                    graphics.setColor(16777215);
                    graphics.setColor(16776960);
                    graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                    break;
            }
        }
    }

    /**
     * Opens dialog index, wrapped to 100 px, and stores the index of its last two-line page. E.g. 5
     * lines give pages 0 to 2; 4 lines give pages 0 to 1. dialogIndex also records story progress,
     * which checkLevelEvents uses to fire each trigger once.
     */
    private void openDialog(final int index) {
        this.dialogIndex = index;
        // menuPage is not reset here. It is already 0, because closing a dialog, leaving help and
        // leaving chapter text each set it back to 0.
        this.showDialog = true;
        this.textLines = ResourceUtil.wrapText(this.font, GameData.dialogText[this.dialogIndex], 100);
        if (this.textLines.length % 2 == 0) {
            this.lastDialogPage = this.textLines.length / 2 - 1;
        } else {
            this.lastDialogPage = this.textLines.length / 2;
        }
    } 

    /**
     * Key codes mix three sets. Nokia FullCanvas codes: -1 to -4 are the arrows, -5 centre, -6
     * left soft, -7 right soft. The values of the game actions UP, LEFT, RIGHT and DOWN. The
     * digit and star keys, KEY_NUM0 to KEY_NUM9 and KEY_STAR. 20, 21 and 22 are handled alongside
     * the centre, left and right soft keys.
     */
    protected final void keyPressed(final int keyCode) {
        // Runs on the event thread and only changes fields; the real screen work happens on the
        // loop's next pass. A screen change sets screenState 10 together with previousState and
        // transitionCode for run to carry out.
        switch (this.screenState) {
            // Any key leaves the cover for the menu.
            case 5: {
                this.previousState = 5;
                this.screenState = 10;
                this.transitionCode = 60;
                this.timer = 0;
                break;
            }
            case 10: {
                break;
            }
            case 20: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case -7:
                    case 20:
                    case 21:
                    case 22:
                    case KEY_NUM5: {
                        // Skips the rest of the title: on the next frame timer passes 30 and play
                        // starts loading.
                        this.timer = 30;
                        break;
                    }
                }
                break;
            }
            case 30: {
                // Purchase panel keys come first. Right soft flips between pages 0 and 1, or leads
                // to game over from pages 2 and 3. Select keys act on the current page, and up and
                // down move between pages 2 and 3. Keys not handled here fall through to the
                // checks below.
                if (this.showDialog3) {
                    switch (keyCode) {
                        case -7:
                        case 22: {
                            switch (dialogSelection) {
                                case 0:
                                    dialogSelection = 1;
                                    break;
                                case 1:
                                    dialogSelection = 0;
                                    break;
                                case 2:
                                case 3:
                                    this.gameInProgress = false;
                                    this.previousState = 30;
                                    this.screenState = 10;
                                    this.transitionCode = 40;
                                    break;
                            }
                            return;
                        }
                        case -6:
                        case -5:
                        case 20:
                        case 21:
                        case KEY_NUM5: {
                            switch (dialogSelection) {
                                case 0: {
                                    // Select on page 0 starts a worker with phase 1, which runs
                                    // the purchase steps in the background while screen 90 is up.
                                    // The worker sets screenState back to 30 when it ends.
                                    this.loader = new ResourceLoader(midlet, "/game.png");
                                    // The three anonymous workers share one body and differ only
                                    // in the phase set in their initializer.
                                    final Thread thread = new Thread() {
                                        int phase;
                                        int target;

                                        {
                                            // The initializer runs on the event thread while the
                                            // worker is built. Phase 1 reloads the purchase bytes
                                            // and aims saveProgress at 2. Phases 2 and 3 force
                                            // saveProgress to 2 or 3 and aim one higher, so they
                                            // make exactly one load call.
                                            this.phase = 1;

                                            switch (this.phase) {
                                                case 1: {
                                                    this.target = 2;
                                                    GameCanvas.this.loadSaveData();
                                                    break;
                                                }
                                                case 2: {
                                                    this.target = 3;
                                                    GameCanvas.this.saveProgress = 2;
                                                    break;
                                                }
                                                case 3: {
                                                    this.target = 4;
                                                    GameCanvas.this.saveProgress = 3;
                                                    break;
                                                }
                                            }
                                        }

                                        // Each pass of the loop asks loader for step saveProgress
                                        // + 1 and counts it only on success; a failed step throws,
                                        // which ends the loop without counting. Phase 1 saves
                                        // after each counted step, so stopping halfway keeps the
                                        // steps reached: from 0, a failure at step 2 leaves 1
                                        // stored.
                                        public final synchronized void run() {
                                            try {
                                                while (GameCanvas.this.saveProgress < this.target && !GameCanvas.this.loadCancelled) {
                                                    if (!GameCanvas.this.loader.load(GameCanvas.this.saveProgress + 1, true)) {
                                                        throw new Exception();
                                                    }
                                                    ++GameCanvas.this.saveProgress;
                                                    switch (this.phase) {
                                                        case 1: {
                                                            GameCanvas.this.saveData();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                            }
                                            // Cancelled: back to play, with the panel and counters
                                            // as they are.
                                            if (GameCanvas.this.loadCancelled) {
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            // Target reached. Phase 1 clears saveCode and stores
                                            // it, so later chapters open no panel; phases 2 and 3
                                            // call player.restoreChapter, and phase 3 also sets
                                            // blinkTimer to 130. The panel then closes.
                                            if (GameCanvas.this.saveProgress >= this.target) {
                                                switch (this.phase) {
                                                    case 1: {
                                                        GameCanvas.this.saveCode = 0;
                                                        GameCanvas.this.saveData();
                                                        break;
                                                    }
                                                    case 2: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        break;
                                                    }
                                                    case 3: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        GameCanvas.this.player.blinkTimer = 130;
                                                        break;
                                                    }
                                                }
                                                GameCanvas.this.showDialog3 = false;
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            // A failed step returns to play with the panel still
                                            // up on its page, so it can be chosen again.
                                            GameCanvas.this.screenState = 30;
                                        }
                                    };
                                    // Set before the worker starts, which sets 30 when it ends.
                                    this.screenState = 90;
                                    thread.start();
                                    return;
                                }
                                case 1: {
                                    // Select on page 1 drops the game rather than parking it and
                                    // loads the menu; dialogSelection goes back to 0 first.
                                    dialogSelection = 0;

                                    this.gameInProgress = false;
                                    this.previousState = 30;
                                    this.screenState = 10;
                                    this.transitionCode = 60;
                                    break;
                                }
                                case 2: {
                                    // Select on page 2 starts a phase 2 worker for step 3.
                                    // screenState is left at 30, so play stays frozen behind the
                                    // panel until the worker closes it.
                                    this.loader = new ResourceLoader(midlet, "/game.png");
                                    final Thread thread2 = new Thread() {
                                        int phase;
                                        int target;

                                        {
                                            this.phase = 2;

                                            switch (this.phase) {
                                                case 1: {
                                                    this.target = 2;
                                                    GameCanvas.this.loadSaveData();
                                                    break;
                                                }
                                                case 2: {
                                                    this.target = 3;
                                                    GameCanvas.this.saveProgress = 2;
                                                    break;
                                                }
                                                case 3: {
                                                    this.target = 4;
                                                    GameCanvas.this.saveProgress = 3;
                                                    break;
                                                }
                                            }
                                        }

                                        public final synchronized void run() {
                                            try {
                                                while (GameCanvas.this.saveProgress < this.target && !GameCanvas.this.loadCancelled) {
                                                    if (!GameCanvas.this.loader.load(GameCanvas.this.saveProgress + 1, true)) {
                                                        throw new Exception();
                                                    }
                                                    ++GameCanvas.this.saveProgress;
                                                    switch (this.phase) {
                                                        case 1: {
                                                            GameCanvas.this.saveData();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                            }
                                            if (GameCanvas.this.loadCancelled) {
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            if (GameCanvas.this.saveProgress >= this.target) {
                                                switch (this.phase) {
                                                    case 1: {
                                                        GameCanvas.this.saveCode = 0;
                                                        GameCanvas.this.saveData();
                                                        break;
                                                    }
                                                    case 2: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        break;
                                                    }
                                                    case 3: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        GameCanvas.this.player.blinkTimer = 130;
                                                        break;
                                                    }
                                                }
                                                GameCanvas.this.showDialog3 = false;
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            GameCanvas.this.screenState = 30;
                                        }
                                    };
                                    thread2.start();
                                    break;
                                }
                                case 3: {
                                    // Select on page 3 starts a phase 3 worker for step 4, which
                                    // adds the blinkTimer on success.
                                    this.loader = new ResourceLoader(midlet, "/game.png");
                                    final Thread thread3 = new Thread() {
                                        int phase;
                                        int target;

                                        {
                                            this.phase = 3;

                                            switch (this.phase) {
                                                case 1: {
                                                    this.target = 2;
                                                    GameCanvas.this.loadSaveData();
                                                    break;
                                                }
                                                case 2: {
                                                    this.target = 3;
                                                    GameCanvas.this.saveProgress = 2;
                                                    break;
                                                }
                                                case 3: {
                                                    this.target = 4;
                                                    GameCanvas.this.saveProgress = 3;
                                                    break;
                                                }
                                            }
                                        }

                                        public final synchronized void run() {
                                            try {
                                                while (GameCanvas.this.saveProgress < this.target && !GameCanvas.this.loadCancelled) {
                                                    if (!GameCanvas.this.loader.load(GameCanvas.this.saveProgress + 1, true)) {
                                                        throw new Exception();
                                                    }
                                                    ++GameCanvas.this.saveProgress;
                                                    switch (this.phase) {
                                                        case 1: {
                                                            GameCanvas.this.saveData();
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                            }
                                            if (GameCanvas.this.loadCancelled) {
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            if (GameCanvas.this.saveProgress >= this.target) {
                                                switch (this.phase) {
                                                    case 1: {
                                                        GameCanvas.this.saveCode = 0;
                                                        GameCanvas.this.saveData();
                                                        break;
                                                    }
                                                    case 2: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        break;
                                                    }
                                                    case 3: {
                                                        GameCanvas.this.player.restoreChapter(GameCanvas.getChapter(GameCanvas.this));
                                                        GameCanvas.this.player.blinkTimer = 130;
                                                        break;
                                                    }
                                                }
                                                GameCanvas.this.showDialog3 = false;
                                                GameCanvas.this.screenState = 30;
                                                return;
                                            }
                                            GameCanvas.this.screenState = 30;
                                        }
                                    };
                                    thread3.start();
                                    break;
                                }
                            }
                            return;
                        }
                        case -2:
                        case -1:
                        case UP:
                        case DOWN:
                        case KEY_NUM2:
                        case KEY_NUM8: {
                            // Up and down only toggle pages 2 and 3; pages 0 and 1 ignore them.
                            switch (dialogSelection) {
                                case 0: {
                                    break;
                                }
                                case 1: {
                                    break;
                                }
                                case 2: {
                                    dialogSelection = 3;
                                    break;
                                }
                                case 3: {
                                    dialogSelection = 2;
                                    break;
                                }
                            }
                            return;
                        }
                    }
                }
                // While a dialog is up, only the select keys act, each showing the next two-line
                // page; every other key is swallowed.
                if (this.showDialog) {
                    switch (keyCode) {
                        case -5:
                        case 20:
                        case KEY_NUM5: {
                            ++this.menuPage;
                            if (this.menuPage > this.lastDialogPage) {
                                this.menuPage = 0;
                                this.showDialog = false;
                                this.textLines = null;
                                // Closing dialog 4 (chapter 0) or 14 (chapter 8) drops the game
                                // and shows the chapter text screen. Closing 9, 12 or 13 finishes
                                // the chapter, saves the next one to "Gun" and goes to its title.
                                // Any other dialog just closes.
                                if (this.dialogIndex == 4 || this.dialogIndex == 14) {
                                    this.gameInProgress = false;
                                    this.previousState = 30;
                                    this.screenState = 10;
                                    this.transitionCode = 45;
                                } else if (this.dialogIndex == 9 || this.dialogIndex == 12 || this.dialogIndex == 13) {
                                    ++this.chapter;
                                    this.saveChapter();
                                    this.gameInProgress = false;
                                    this.previousState = 30;
                                    this.screenState = 10;
                                    this.transitionCode = 20;
                                }
                            }
                            break;
                        }
                    }
                    return;
                }
                // Select dismisses the flight notice, gives the player weapon 2 and opens dialog
                // 8, whose index turns on the hold flags below.
                if (this.showFlightNotice) {
                    switch (keyCode) {
                        case -5:
                        case 20:
                        case KEY_NUM5: {
                            this.showFlightNotice = false;
                            this.player.setWeapon(2);
                            this.openDialog(8);
                            break;
                        }
                    }
                    return;
                }
                // Normal play keys. Right soft pauses, and left soft parks the game in the menu.
                // Directions and keys 1, 3, 7 and 9 set keyState bits that keyReleased clears.
                switch (keyCode) {
                    case -7:
                    case 22: {
                        this.screenState = 70;
                        break;
                    }
                    case -6:
                    case 21: {
                        this.gameInProgress = true;
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 60;
                        break;
                    }
                    case -5:
                    case 20:
                    case KEY_NUM5: {
                        // The fire key toggles autoFire instead of firing. Lowering timer to 1
                        // cuts any running countdown short; in chapters 2 and 5 the stage then
                        // ends on the next checkLevelEvents call.
                        this.player.autoFire = !this.player.autoFire;
                        if (this.timer > 1) {
                            this.timer = 1;
                        }
                        break;
                    }
                    case -4:
                    case RIGHT:
                    case KEY_NUM6: {
                        // During dialog 8 each direction also latches its hold flag, which stays
                        // set after the key is released.
                        this.keyState |= 4096;
                        if (this.dialogIndex == 8) {
                            this.isHoldRight = true;
                        }
                        break;
                    }
                    case -3:
                    case LEFT:
                    case KEY_NUM4: {
                        this.keyState |= 1024;
                        if (this.dialogIndex == 8) {
                            this.isHoldLeft = true;
                        }
                        break;
                    }
                    case -2:
                    case DOWN:
                    case KEY_NUM8: {
                        this.keyState |= 8192;
                        if (this.dialogIndex == 8) {
                            this.isHoldDown = true;
                        }
                        break;
                    }
                    case -1:
                    case UP:
                    case KEY_NUM2: {
                        this.keyState |= 2048;
                        if (this.dialogIndex == 8) {
                            this.isHoldUp = true;
                        }
                        break;
                    }
                    case KEY_STAR: { //投掷手雷
                        // The star key throws only while the player has bombs left.
                        if (this.player.bombs > 0) {
                            player.throwGrenade();
                        }
                        break;
                    }
                    case KEY_NUM1: {
                        // Keys 1, 3, 7 and 9 set the bit that matches their digit.
                        this.keyState |= 2;
                        break;
                    }
                    case KEY_NUM3: {
                        this.keyState |= 8;
                        break;
                    }
                    case KEY_NUM7: {
                        this.keyState |= 128;
                        break;
                    }
                    case KEY_NUM9: {
                        this.keyState |= 512;
                        break;
                    }
                }
                break;
            }
            case 40: {
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21: {
                        // Select or left soft on game over sets timer to 40, so the next frame
                        // passes the limit and returns to the menu.
                        this.timer = 40;
                        break;
                    }
                }
                break;
            }
            case 45: {
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21: {
                        // Each press shows the next six lines. Past the last page the chapter
                        // advances: beyond chapter 8 the win screen follows, otherwise the new
                        // chapter is saved to "Gun" and its title shown.
                        ++this.menuPage;
                        if (this.menuPage > maxMenuIndex) {
                            this.menuPage = 0;
                            ++this.chapter;
                            if (this.chapter > 8) {
                                this.previousState = 45;
                                this.screenState = 10;
                                this.transitionCode = 50; //通关
                            } else {
                                this.saveChapter();
                                this.previousState = 45;
                                this.screenState = 10;
                                this.transitionCode = 20;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 50: {
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21: {
                        // As on game over, timer 50 makes the next frame leave for the menu.
                        this.timer = 50;
                        break;
                    }
                }
                break;
            }
            case 60: {
                switch (this.menuMode) {
                    case 0: {
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5: {
                                switch (this.menuSelection) {
                                    case 0: {
                                        // Continue resumes the parked game through loading step
                                        // 30.
                                        this.previousState = 60;
                                        this.screenState = 10;
                                        this.transitionCode = 30;
                                        break;
                                    }
                                    case 1: {
                                        // Start with a "Gun" store present asks whether to
                                        // continue the saved chapter (mode 3, top row selected).
                                        // Without a store, a new game starts at chapter 0.
                                        if (hasRecordStore("Gun")) {
                                            this.menuMode = 3;
                                            this.menuSelection = 5;
                                            break;
                                        }
                                        this.player.resetState();
                                        this.gameInProgress = false;
                                        this.chapter = 0;
                                        this.previousState = 60;
                                        this.screenState = 10;
                                        this.transitionCode = 20;
                                        break;
                                    }
                                    case 2: {
                                        this.menuMode = 1;
                                        break;
                                    }
                                    case 3: {
                                        this.menuMode = 2;
                                        break;
                                    }
                                    case 4: {
                                        // Exit only sets stopped; the loop ends its current pass
                                        // and then calls exitGame.
                                        this.stopped = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case -4:
                            case -2: 
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8: { 
                                ++this.menuSelection;
                                // Down wraps over rows 0 to 4 for a parked game and 1 to 4
                                // otherwise, since row 0 is hidden then: from 4 it goes to 0 or to
                                // 1.
                                if (this.gameInProgress) {
                                    if (this.menuSelection > 4) {
                                        this.menuSelection = 0;
                                    }
                                    break;
                                }
                                if (this.menuSelection > 4) {
                                    this.menuSelection = 1;
                                    break;
                                }
                                break;
                            }
                            case -3:
                            case -1: 
                            case UP:
                            case LEFT:
                            case KEY_NUM2:
                            case KEY_NUM4: {
                                --this.menuSelection;
                                if (this.gameInProgress) {
                                    if (this.menuSelection < 0) {
                                        this.menuSelection = 4;
                                    }
                                    break;
                                }
                                // Up keeps the same ranges: with no parked game, up from 1 goes to
                                // 4.
                                if (this.menuSelection < 1) {
                                    this.menuSelection = 4;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5: {
                                this.menuMode = 0;
                                break;
                            }
                            case -4:
                            case -3:
                            case -2:
                            case -1: 
                            case UP:
                            case LEFT:
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM2:
                            case KEY_NUM4:
                            case KEY_NUM6:
                            case KEY_NUM8: {
                                // Any direction flips soundOn; select returns to the main list.
                                soundOn = !soundOn;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case 21:
                            case 22: {
                                this.menuMode = 0;
                                // Leaving help resets menuPage, which dialogs and chapter text
                                // also page with.
                                this.menuPage = 0;
                                break;
                            }
                            case -4: 
                            case -2:
                            case RIGHT:
                            case DOWN:
                            case KEY_NUM6:
                            case KEY_NUM8: {
                                ++this.menuPage;
                                // Paging wraps: with maxMenuIndex 2, next from page 2 goes to 0,
                                // and previous from page 0 goes to 2.
                                if (this.menuPage > maxMenuIndex) {
                                    this.menuPage = 0;
                                }
                                break;
                            }
                            case -3: 
                            case -1:
                            case UP: 
                            case LEFT: 
                            case KEY_NUM2:
                            case KEY_NUM4: {
                                --this.menuPage;
                                if (this.menuPage < 0) {
                                    this.menuPage = maxMenuIndex;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (keyCode) {
                            case -7:
                            case 22:{
                                // Back returns to the main list with Start selected.
                                this.menuMode = 0;
                                this.menuSelection = 1;
                                break;
                            }
                            case -6:
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5: {
                                switch (this.menuSelection) {
                                    case 5: { //开始新游戏
                                        // A new game ignores the saved chapter; the "Gun" record
                                        // is overwritten only when a chapter is next saved.
                                        this.gameInProgress = false;
                                        this.chapter = 0;
                                        this.player.resetState();
                                        this.previousState = 60;
                                        this.screenState = 10;
                                        this.transitionCode = 20;
                                        break;
                                    }
                                    case 6: { //读取自动存档
                                        this.gameInProgress = false;
                                        // The saved game reads its chapter from "Gun" and starts
                                        // that chapter fresh, with player.resetState run as for a
                                        // new game.
                                        this.loadChapter();
                                        this.player.resetState();
                                        this.previousState = 60;
                                        this.screenState = 10;
                                        this.transitionCode = 20;
                                        break;
                                    }
                                }
                                break;
                            }
                            case -2: 
                            case DOWN:
                            case KEY_NUM8: {
                                ++this.menuSelection;
                                // Rows wrap between 5 and 6 in both directions.
                                if (this.menuSelection > 6) {
                                    this.menuSelection = 5;
                                }
                                break;
                            }
                            case -1: 
                            case UP:
                            case KEY_NUM2: {
                                --this.menuSelection;
                                if (this.menuSelection < 5) {
                                    this.menuSelection = 6;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 70: {
                switch (keyCode) {
                    case -7:
                    case 22: {
                        // Right soft resumes play from pause.
                        this.screenState = 30;
                        break;
                    }
                }
                break;
            }
            case 90: {
                switch (keyCode) {
                    case -7:
                    case 22: {
                        // Right soft on screen 90 goes back to the cover. The worker still running
                        // sets screenState to 30 when it ends.
                        this.screenState = 5;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the bits that keyPressed sets, but only on the play screen. Keys released elsewhere
     * leave their bits set until clearKeys runs at the next game load or stage switch. Hold flags
     * are not touched here.
     */
    protected final void keyReleased(final int keyCode) {
        switch (this.screenState) {
            case 5: {
                break;
            }
            case 10: {
                break;
            }
            case 20: {
                break;
            }
            case 30: {
                switch (keyCode) {
                    case -4:
                    case RIGHT:
                    case KEY_NUM6: {
                        // 0xffffefff clears bit 12 (mask 4096), the right bit; each mask below is
                        // the complement of the bit keyPressed sets for that key.
                        keyState &= 0xffffefff;
                        break;
                    }
                    case -3:
                    case LEFT:
                    case KEY_NUM4: {
                        keyState &= 0xfffffbff;
                        break;
                    }
                    case -2:
                    case DOWN:
                    case KEY_NUM8: {
                        keyState &= 0xffffdfff;
                        break;
                    }
                    case -1:
                    case UP:
                    case KEY_NUM2: {
                        keyState &= 0xfffff7ff;
                        break;
                    }
                    case KEY_NUM1: {
                        keyState &= 0xfffffffd;
                        break;
                    }
                    case KEY_NUM3: {
                        keyState &= 0xfffffff7;
                        break;
                    }
                    case KEY_NUM7: {
                        keyState &= 0xffffff7f;
                        break;
                    }
                    case KEY_NUM9: {
                        keyState &= 0xfffffdff;
                        break;
                    }
                }
                break;
            }
            case 90: {
                break;
            }
        }
    }

    /**
     * keyBit is a bit number, not a mask: isKeyDown(12) tests right (mask 4096), and isKeyDown(1)
     * tests key 1 (mask 2).
     */
    public final boolean isKeyDown(final int keyBit) {
        return (this.keyState >>> keyBit & 1) == 1;
    }

    private void clearKeys() {
        this.keyState = 0;
    }

    /**
     * Second stage of a chapter, entered through transition 35 after exitLevel emptied the lists.
     * It reloads the sound, creates the Map scene for the chapter, and puts it and the player,
     * after player.spawn, into active. The non-null scene then stops the stage-switch checks in
     * checkLevelEvents from firing again.
     */
    private void enterStage() {
        this.clearKeys();
        this.loadSound();
        this.scene = new Map(this, this.chapter);
        this.active.addElement(this.scene);
        this.player.spawn();
        this.active.addElement(this.player);
    }

    /**
     * Raises the purchase panel on page 2, where right soft leads to game over and the select keys
     * start worker phase 2 or 3.
     */
    public final void openPurchaseDialog() {
        this.showDialog3 = true;
        dialogSelection = 2;
    }

    /**
     * Body of the loop thread. Each pass runs one step of the current screen, requests a repaint,
     * then sleeps the rest of 100 ms, so a 30 ms pass sleeps 70 ms and a slower pass does not
     * sleep. It leaves only when stopped is set.
     */
    public final void run() {
        while (!this.stopped) {
            final long currentTimeMillis = System.currentTimeMillis();
            switch (this.screenState) {
                case 5: {
                    // Cover: timer counts from 0 to 60 and wraps; paint does not read it.
                    if (this.timer < 60) {
                        ++this.timer;
                        break;
                    }
                    this.timer = 0;
                    break;
                }
                case 20: {
                    ++this.timer;
                    // The title stays 30 frames, about three seconds, then play loads.
                    if (this.timer >= 30) {
                        this.previousState = 20;
                        this.screenState = 10;
                        this.transitionCode = 30;
                        this.timer = 0;
                        break;
                    }
                    break;
                }

                case 30: {
                    // Sorted even while an overlay freezes updates, so paint always sees depth
                    // order.
                    this.sortActiveByDepth();
                    if (showDialog) {
                        dialogData.setFrame(0, -1);
                    }
                    // The player updates first. Any Player2 in active is skipped, so the player is
                    // not updated twice once enterStage has added it.
                    if (!this.showDialog && !this.showFlightNotice && !this.showDialog3) {
                        this.player.update();
                        for (int index = 0; index < this.active.size(); ++index) {
                            final Actor actor = (Actor) this.active.elementAt(index);
                            if (!(actor instanceof Player2)) {
                                actor.update();
                            }
                        }
                        for (int index2 = 0; index2 < this.bullets.size(); ++index2) {
                            ((Bullet) this.bullets.elementAt(index2)).update();
                        }
                        for (int index3 = 0; index3 < this.explosions.size(); ++index3) {
                            ((Effect) this.explosions.elementAt(index3)).update();
                        }
                        // Triggers run after movement, so they see this frame's positions.
                        this.checkLevelEvents();
                    }
                    break;
                }
                case 40: {
                    ++this.timer;
                    // Game over lasts until timer reaches 40, then drops the game and loads the
                    // menu.
                    if (this.timer >= 40) {
                        this.gameInProgress = false;
                        this.previousState = 40;
                        this.screenState = 10;
                        this.transitionCode = 60;
                        break;
                    }
                    break;
                }
                case 50: {
                    ++this.timer;
                    // Win lasts 50 frames, then timer resets and the menu loads.
                    if (this.timer >= 50) {
                        this.timer = 0;
                        this.gameInProgress = false;
                        this.previousState = 50;
                        this.screenState = 10;
                        this.transitionCode = 60;
                        break;
                    }
                    break;
                }
                // Loading screen. previousState names the screen being left and picks what to unload;
                // transitionCode names the screen to enter and picks what to load. Every path into
                // screen 10 sets both, since stale values from an earlier transition would be
                // reused.
                case 10: {
                    //先卸载上一个画面的资源, 再加载下一个画面
                    switch (this.previousState) {
                        case 5: {
                            this.unloadCover();
                            break;
                        }
                        case 30: {
                            this.exitLevel();
                            break;
                        }
                        case 40: {
                            // Game over owns no assets, so only the progress step runs.
                            ++this.loadProgress;
                            this.repaint();
                            break;
                        }
                        case 45: {
                            // Chapter text lines are dropped; the next screen that needs text
                            // wraps its own.
                            this.textLines = null;
                            ++this.loadProgress;
                            this.repaint();
                            break;
                        }
                        case 60: {
                            this.unloadMenuAssets();
                            break;
                        }
                    }
                    switch (this.transitionCode) {
                        case 20: {
                            // The title counts its 30 frames from 0, whatever a countdown left.
                            this.timer = 0;
                            this.screenState = 20;
                            break;
                        }
                        case 30: {
                            this.loadGameAssets();
                            this.screenState = 30;
                            break;
                        }
                        case 35: {
                            // Stage switch: exitLevel has kept the map and shared assets, so only
                            // the scene and player are added.
                            this.enterStage();
                            this.screenState = 30;
                            break;
                        }
                        case 40: {
                            this.screenState = 40;
                            break;
                        }
                        case 45: {
                            // Chapter text exists only for chapters 0, 4 and 8, the chapters whose
                            // ending leads here. GameData.chapterText entries 0, 1 and 2 are
                            // wrapped to 128 px.
                            switch (this.chapter) {
                                case 0: {
                                    this.textLines = ResourceUtil.wrapText(this.font, GameData.chapterText[0], 128);
                                    this.maxMenuIndex = (this.textLines.length - 1) / 6;
                                    break;
                                }
                                case 4: {
                                    this.textLines = ResourceUtil.wrapText(this.font, GameData.chapterText[1], 128);
                                    this.maxMenuIndex = (this.textLines.length - 1) / 6;
                                    break;
                                }
                                case 8: {
                                    this.textLines = ResourceUtil.wrapText(this.font, GameData.chapterText[2], 128);
                                    this.maxMenuIndex = (this.textLines.length - 1) / 6;
                                    break;
                                }
                            }
                            this.screenState = 45;
                            break;
                        }
                        case 50: {
                            this.screenState = 50;
                            break;
                        }
                        // The menu always opens on its main list, with the cursor on Continue for
                        // a parked game and on Start otherwise.
                        case 60: {
                            this.loadMenuAssets();
                            this.screenState = 60;
                            this.menuMode = 0;
                            if (this.gameInProgress) {
                                this.menuSelection = 0;
                                break;
                            }
                            this.menuSelection = 1;
                            break;
                        }
                    }
                    // Progress restarts at 0 for the next loading screen.
                    this.loadProgress = 0;
                    break;
                }
            }
            // A repaint is requested on every pass; paint runs later on the event thread.
            this.repaint();
            final long elapsed = System.currentTimeMillis() - currentTimeMillis;
            if (elapsed < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.exitGame();
    }

    /**
     * Per-frame chapter triggers, reached only while no dialog is open. Most stages end once
     * player.y drops below 128 with no MobileEnemy left in active.
     */
    private void checkLevelEvents() {
        // One case per chapter. Cases that set screenState 10 take effect on the loop's next pass,
        // and their return keeps later checks in the same case from running.
        switch (this.chapter) {
            case 0: {
                // Chapter 0 opens dialogs 1 to 4 in order by position, and the dialogIndex guard
                // makes each fire once: at y 600, x 100 with dialogIndex 1, the first check fails
                // and dialog 2 opens.
                if (this.dialogIndex < 1 && this.player.y < 720 && this.player.x > 160) {
                    this.openDialog(1);
                    return;
                }
                if (this.dialogIndex < 2 && this.player.y < 624) {
                    this.openDialog(2);
                    return;
                }
                if (this.dialogIndex < 3 && this.player.y < 400 && this.player.x < 160) {
                    this.openDialog(3);
                    return;
                }
                if (this.dialogIndex < 4 && this.player.y < 160) {
                    this.openDialog(4);
                    return;
                }
                break;
            }
            case 1: {
                // Chapter 1 moves to its second stage through transition 35; after that scene is
                // set and this check stops. The chapter itself ends in finishStage.
                if (this.player.y < 128 && this.scene == null) {
                    boolean cleared = true;
                    for (int i = 0; i < this.active.size(); ++i) {
                        if (this.active.elementAt(i) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 35;
                        return;
                    }
                    break;
                }
                break;
            }
            case 2:
            case 5: {
                // Chapters 2 and 5 end here, without a second stage.
                if (this.player.y < 128 ) {
                        boolean cleared = true;
                        for (int j = 0; j < this.active.size(); ++j) {
                            if (this.active.elementAt(j) instanceof MobileEnemy) {
                                cleared = false;
                                break;
                            }
                        }
                        // Timer 0 means no countdown is running. It is set to 30 + 1 = 31 because
                        // the decrement below runs in this same call; player action 6 is set, and
                        // flying and autoFire are turned off.
                        if (cleared && this.timer == 0) {
                            this.timer = (30 + 1);
                            this.player.action = 6;
                            this.player.flying = false;
                            this.player.autoFire = false;
        
                        }
                        // Each later call counts down one while player.y stays below 128, whether
                        // or not enemies return.
                        if (this.timer > 1) {
                            --this.timer;
                            return;
                        }
                        // Timer 1 ends the stage: the chapter is saved, the game dropped, the next
                        // title loaded and timer set back to 0. Counting the first call, 31 calls
                        // pass, about 3.1 s at the loop's pace.
                        if (this.timer == 1) {
                            ++this.chapter;
                            this.saveChapter();
                            this.gameInProgress = false;
                            this.previousState = 30;
                            this.screenState = 10;
                            this.transitionCode = 20;
                            this.timer = 0;
                        }
                }
                break;
            }
            case 3: {
                // Chapter 3's stage switch also waits for player.phase to differ from 2.
                if (this.player.y < 128 && this.scene == null && this.player.phase != 2) {
                    boolean cleared = true;
                    for (int k = 0; k < this.active.size(); ++k) {
                        if (this.active.elementAt(k) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 35;
                    }
                }
                // Opens dialog 9 once all four hold flags were latched during dialog 8. The flags
                // stay set until the next chapter start, so the dialogIndex check keeps this to one
                // time.
                if (this.isHoldUp && this.isHoldDown && this.isHoldLeft && this.isHoldRight && this.dialogIndex < 9) {
                    this.openDialog(9);
                    return;
                }
                break;
            }
            case 4: {
                // Chapter 4 has no stage switch; clearing the top drops the game and shows chapter
                // text 1.
                if (this.player.y < 128) {
                    boolean cleared = true;
                    for (int l = 0; l < this.active.size(); ++l) {
                        if (this.active.elementAt(l) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.gameInProgress = false;
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 45;
                        return;
                    }
                }
                break;
            }
            case 6: {
                // Chapters 6, 7 and 8 also require dialogIndex below the chapter's closing dialog
                // (12, 13, 14), which finishStage opens; once that dialog is open, the switch
                // cannot fire.
                if (this.player.y < 128 && this.scene == null && this.dialogIndex < 12) {
                    boolean cleared = true;
                    for (int i = 0; i < this.active.size(); ++i) {
                        if (this.active.elementAt(i) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 35;
                        return;
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (this.player.y < 128 && this.scene == null && this.dialogIndex < 13) {
                    boolean cleared = true;
                    for (int i = 0; i < this.active.size(); ++i) {
                        if (this.active.elementAt(i) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 35;
                        return;
                    }
                    break;
                }
                break;
            }
            case 8: {
                // Chapter 8 hazard: in phase 1, above y 1200 and between x 80 and 160, a type-9
                // bullet is launched. Ten frames later an Effect is added at the player's
                // coordinates, the weapon drops to 0 and a 30-frame blink starts. Resetting timer
                // to 0 lets it repeat.
                if (this.player.y < 1200 && this.player.x > 80 && this.player.x < 160 && this.player.phase == 1 && this.timer == 0) {
                    // The hazard bullet is given player.x and level.viewY as its position.
                    this.bullets.addElement(new Bullet(this, 9, 1, this.player.x, this.level.viewY, 1));
                    ++this.timer;
                }
                if (this.timer > 0 && this.timer < 11) {
                    ++this.timer;
                } else if (this.timer == 11) {
                    this.explosions.addElement(new Effect(this, 0, this.player.x, this.player.y, 0));
                    this.player.setWeapon(0);
                    this.player.blinkTimer = 30;
                    this.timer = 0;
                }
                if (this.player.y < 128 && this.scene == null && this.dialogIndex < 14) {
                    boolean cleared = true;
                    for (int i = 0; i < this.active.size(); ++i) {
                        if (this.active.elementAt(i) instanceof MobileEnemy) {
                            cleared = false;
                            break;
                        }
                    }
                    if (cleared) {
                        this.previousState = 30;
                        this.screenState = 10;
                        this.transitionCode = 35;
                        return;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * End-of-stage hook whose effect depends on the chapter. Chapter 1 advances to 2 and may raise
     * the purchase panel; chapter 3 shows the flight notice; chapters 6, 7 and 8 open their
     * closing dialogs 12, 13 and 14, which keyPressed acts on when they close. Other chapters do
     * nothing.
     */
    public final void finishStage() {
        switch (this.chapter) {
            case 1: {
                ++this.chapter;
                this.saveChapter();
                this.gameInProgress = false;
                this.previousState = 30;
                this.screenState = 10;
                this.transitionCode = 20;
                //试玩结束, 弹出购买对话框
                // Read back from "Gunsms": a revive worker forces saveProgress up in memory before
                // it asks, and an unpaid answer leaves it there.
                this.loadSaveData();
                // Fewer than two purchase steps stores saveCode 1, which loadGameAssets turns into
                // the panel on page 0 when chapter 2 starts.
                if (this.saveProgress < 2) {
                    this.saveCode = 1;
                    this.showDialog3 = true;
                    this.dialogSelection = 0;
                    this.saveData();
                    return;
                }
                break;
            }
            case 3: {
                // Sets player.flying together with the notice; select on the notice then opens
                // dialog 8.
                this.showFlightNotice = true;
                this.player.flying = true;
                return;
            }
            case 6: {
                this.openDialog(12);
                return;
            }
            case 7: {
                this.openDialog(13);
                return;
            }
            case 8: {
                this.openDialog(14);
                break;
            }
        }
    }

    /**
     * 按x降序排列, x相同时按y排列, 然后倒序放回active
     */
    private void sortActiveByDepth() {
        // Leaves active in ascending x, ties in ascending y: (10,5), (4,1), (10,9) becomes (4,1),
        // (10,5), (10,9). run updates and paint draws in that order. An empty list returns at
        // once.
        final int size;
        if ((size = this.active.size()) == 0) {
            return;
        }
        this.sortBuffer = new Actor[size];
        this.active.copyInto(this.sortBuffer);
        this.quickSort(0, size - 1);
        // Quicksort leaves ties in no fixed order. This pass swaps within equal x so the larger y
        // comes first, before the whole array is reversed.
        for (int i = 0; i < this.sortBuffer.length - 1; ++i) {
            for (int j = i + 1; j < this.sortBuffer.length; ++j) {
                if (this.sortBuffer[i].x == this.sortBuffer[j].x && this.sortBuffer[i].y < this.sortBuffer[j].y) {
                    final Actor actor = this.sortBuffer[i];
                    this.sortBuffer[i] = this.sortBuffer[j];
                    this.sortBuffer[j] = actor;
                }
            }
        }
        this.active.removeAllElements();
        // Copying back from the end turns descending order into ascending.
        for (int i = this.sortBuffer.length - 1; i >= 0; --i) {
            this.active.addElement(this.sortBuffer[i]);
        }
        this.sortBuffer = null;
    }

    /**
     * 在可视范围内的实体移入active, 范围外的移回offscreen
     */
    public final void spawnLevelEntities() {
        // The window is relative to the view: actor.y minus level.viewY from -32 to 288, and
        // actor.x minus level.viewX from -32 to 208, bounds included. The 32 px margin lets actors
        // enter active before they show.
        for (int i = 0; i < this.offscreen.size(); ++i) {
            final Actor actor;
            if ((actor = (Actor) this.offscreen.elementAt(i)).y - this.level.viewY >= -32 && actor.y - this.level.viewY <= 288 && actor.x - this.level.viewX >= -32
                    && actor.x - this.level.viewX <= 208) {
                this.active.addElement(actor);
                this.offscreen.removeElementAt(i);
                // Stepping i back after a removal checks the element that slid into slot i;
                // without it, that element would be skipped until the next call.
                --i;
            }
        }
        for (int i = 0; i < this.active.size(); ++i) {
            final Actor actor;
            // The Map scene is never moved out, even when its position lies outside the window.
            if (!((actor = (Actor) this.active.elementAt(i)) instanceof Map)
                    && (actor.y - this.level.viewY < -32 || actor.y - this.level.viewY > 288 || actor.x - this.level.viewX < -32 || actor.x - this.level.viewX > 208)) {
                this.offscreen.addElement(actor);
                this.active.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * Sorts sortBuffer from low to high by x, descending, around the x of the first element. The
     * scans stop at entries on the wrong side of the pivot and swap them; the two parts are then
     * sorted by recursion.
     */
    private void quickSort(final int low, final int high) {
        int i = low;
        int j = high;
        final int pivot = this.sortBuffer[i].x;
        while (i < j) {
            while (this.sortBuffer[i].x > pivot) {
                ++i;
            }
            while (this.sortBuffer[j].x < pivot) {
                --j;
            }
            if (i <= j) {
                final Actor actor = this.sortBuffer[i];
                this.sortBuffer[i] = this.sortBuffer[j];
                this.sortBuffer[j] = actor;
                ++i;
                --j;
            }
        }
        if (j > low) {
            this.quickSort(low, j);
        }
        if (i < high) {
            this.quickSort(i, high);
        }
    }

    /**
     * True on the first FixedEnemy in active whose overlaps(x, y, width, height) holds. Other
     * actor types and offscreen entities are ignored.
     */
    public final boolean collidesWithObstacle(final int x, final int y, final int width, final int height) {
        for (int i = 0; i < this.active.size(); ++i) {
            final Actor actor;
            if ((actor = (Actor) this.active.elementAt(i)) instanceof FixedEnemy && actor.overlaps(x, y, width, height)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存当前关卡到"Gun"记录
     */
    private void saveChapter() {
        // Stores the chapter as one 4-byte int in record 1 of "Gun", creating the store if needed;
        // values above 8 are stored as 8. Errors are printed and the save is skipped.
        try {
            this.recordStore = RecordStore.openRecordStore("Gun", true);
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream dataStream = new DataOutputStream(byteStream);
            if (this.chapter > 8) {
                dataStream.writeInt(8);
            } else {
                dataStream.writeInt(this.chapter);
            }
            final byte[] data = byteStream.toByteArray();
            // The first save adds record 1 and later saves overwrite it, so the store keeps a
            // single record.
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            dataStream.close();
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * 从"Gun"记录读取关卡
     */
    private void loadChapter() {
        try {
            // Opens without creating, so a missing store throws and leaves chapter unchanged; the
            // menu calls hasRecordStore first. An empty store gives chapter 0.
            this.recordStore = RecordStore.openRecordStore("Gun", false);
            if (this.recordStore.getNumRecords() == 0) {
                this.chapter = 0;
            } else {
                final byte[] data = this.recordStore.getRecord(1);
                final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
                this.chapter = dataStream.readInt();
                dataStream.close();
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.recordStore = null;
    }

    /**
     * listRecordStores returns null when this MIDlet suite has no stores, which counts as not
     * found.
     */
    private static boolean hasRecordStore(final String name) {
        boolean found = false;
        final String[] names;
        if ((names = RecordStore.listRecordStores()) == null) {
            return false;
        }
        int length = names.length;
        while (--length >= 0) {
            if (names[length].equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final void resumeSound() {
        // Only a PREFETCHED player starts, so a player that is already started or closed is left
        // alone.
        if (this.soundOn && this.soundPlayer != null && this.soundPlayer.getState() == Player.PREFETCHED) {
            try {
                this.soundPlayer.start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a WAV player for /boom.wav and prefetches it, so resumeSound can start it without
     * delay; a loop count of 1 plays it once per start. On failure the exception is printed and
     * soundPlayer keeps its old value.
     */
    private void loadSound() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/boom.wav");
        try {
            this.soundPlayer = Manager.createPlayer(resourceAsStream, "audio/x-wav");
            this.soundPlayer.realize();
            this.soundPlayer.prefetch();
            this.soundPlayer.setLoopCount(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closing frees the player, and the null makes resumeSound skip until loadSound runs again.
     */
    private void releaseSound() {
        if (this.soundPlayer == null) {
            return;
        }
        this.soundPlayer.close();
        this.soundPlayer = null;
    }

    /**
     * 读取"Gunsms"记录
     */
    public final synchronized void loadSaveData() {
        byte[] record;
        // Reads the two bytes as saveCode then saveProgress. It is synchronized with saveData on
        // this canvas, so a worker's write and a read cannot overlap.
        if ((record = accessRecord(true, null, "Gunsms")) != null) {
            this.saveCode = record[0];
            this.saveProgress = record[1];
        } else {
            // Nothing stored: nothing was bought.
            this.saveProgress = 0;
        }
    }

    /**
     * 保存"Gunsms"记录
     */
    public final synchronized void saveData() {
        // Writes the two bytes in the order loadSaveData reads them.
        accessRecord(false, new byte[] { this.saveCode, this.saveProgress }, "Gunsms");
    }

    /**
     * With b true, returns record 1 of store s, or null if the store is empty or cannot be opened.
     * With b false, replaces the store's content with array and returns null. Every error is
     * swallowed.
     */
    private static byte[] accessRecord(final boolean b,final byte[] array,final String s) {
        byte[] record = null;
        if (array == null && !b) {
            return null;
        }
        // Writing deletes the whole store first, so the reopened store is empty and the write goes
        // through addRecord, which makes it record 1 again.
        if (!b) {
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Exception ex) {
            }
        }
        try {
            final RecordStore openRecordStore;
            // Reading a missing store creates it empty and returns null, which loadSaveData reads
            // as no purchase step made.
            if ((openRecordStore = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
                // The setRecord branch below is reached only if the delete failed and the store
                // still holds a record.
                if (!b) {
                    openRecordStore.addRecord(array, 0, array.length);
                }
            } else if (b) {
                record = openRecordStore.getRecord(1);
            } else {
                openRecordStore.setRecord(1, array, 0, array.length);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception ex2) {
        }
        return record;
    }

    /**
     * Read by the purchase workers to pass the current chapter to player.restoreChapter.
     */
    static int getChapter(final GameCanvas gameCanvas) {
        return gameCanvas.chapter;
    }
    
}
