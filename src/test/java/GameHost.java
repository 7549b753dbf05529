import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode, stops its frame
 * thread and then drives the game as the host does: key events, and one paint per frame on an
 * image's Graphics (on the shop canvas while it is open).
 */
final class GameHost {
    static GameCanvas game;
    static Graphics screen;

    private GameHost() {
    }

    static synchronized GameCanvas start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "start"});
            long end = System.currentTimeMillis() + 20000;
            while ((start.instance == null || start.instance.game == null) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            game = start.instance.game;
            game.running = false;
            game.gameThread.join(5000);
            screen = Image.createImage(176, 208).getGraphics();
            settle();
        }
        return game;
    }

    /**
     * Brings the game to the main menu with level 1 loaded and no game running, through the menu's
     * own restart (item 1 while a game runs), with no saved game and the shop closed on its first
     * page.
     */
    static GameCanvas menu() throws Exception {
        start();
        if (ShopCanvas.shopOpen) {
            ShopCanvas.shopOpen = false;
            start.instance.display.setCurrent(game);
        }
        game.sound.page = 0;
        game.sound.screen = 10;
        game.sound.sendResult = 0;
        game.sound.waitCounter = 0;
        game.sound.selected = 0;
        game.sound.coins = 10;
        settle();
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception absent) {
        }
        release(0);
        game.screenState = 0;
        game.gameTicks = 1;
        game.menuCursor = 1;
        press(-5);
        game.gameTicks = 0;
        game.screenState = 0;
        game.menuCursor = 0;
        game.messageActive = false;
        return game;
    }

    /** Starts a new game from the menu and skips the intro, so level 1 is in play. */
    static GameCanvas play() throws Exception {
        menu();
        press(-5);
        press(-6);
        return game;
    }

    static void press(int key) {
        if (ShopCanvas.shopOpen) {
            game.sound.keyPressed(key);
        } else {
            game.keyPressed(key);
        }
        settle();
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    /** One pass of the frame thread's loop, without its sleep. */
    static void frame() {
        if (!ShopCanvas.shopOpen) {
            game.frameCounter++;
            if (game.screenState == 6) {
                game.gameTicks++;
            }
            game.paint(screen);
        } else {
            game.sound.paint(screen);
        }
        settle();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * Waits until the display shows the canvas the game means to show, then until the host has
     * delivered what that change queued (hideNotify, the first paint). An ended MIDlet shows
     * nothing more.
     */
    static void settle() {
        if (MIDletBridge.getCurrentMIDlet() != start.instance) {
            return;
        }
        try {
            Display display = start.instance.display;
            Displayable shown = ShopCanvas.shopOpen ? game.sound : game;
            long end = System.currentTimeMillis() + 5000;
            while (display.getCurrent() != shown && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
