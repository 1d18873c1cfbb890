/*
 * Boots GunMidlet inside MicroEmulator's headless emulator on a daemon thread, and gives tests a
 * way to wait for its screen and to send it key events. start launches the emulator at most once
 * per JVM, then polls through waitFor until the MIDlet has a current Displayable. current and the
 * key methods reach the MIDlet's DisplayAccess through MIDletBridge's current MIDlet and its
 * context. A Throwable that escapes the emulator thread is kept in a shared volatile field, so any
 * later waitFor fails at once with that cause instead of running out its timeout.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs GunMidlet in this JVM under MicroEmulator's Headless emulator (no display needed).
 * JUnit-agnostic. Surefire forks a fresh JVM per test class, so each class gets a fresh emulator;
 * start() called again in the same JVM returns the running game.
 */
public final class GameHarness {

    /** A condition polled by waitFor. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Set only by the first start call, under the class lock; later calls see it non-null and skip
     * the launch.
     */
    private static Thread emulator;
    /**
     * Written by the emulator thread and read by polling test threads, hence volatile; it stays
     * null unless Headless.main throws.
     */
    private static volatile Throwable failure;

    private GameHarness() {
    }

    /** Starts GunMidlet once per JVM and returns its current Displayable (the GameCanvas). */
    public static synchronized Displayable start(long timeoutMs) throws Exception {
        // Set before the emulator thread starts, so AWT code loaded by the emulator runs without a
        // screen.
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            emulator = new Thread(new Runnable() {
                public void run() {
                    try {
                        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GunMidlet"});
                    } catch (Throwable t) {
                        failure = t;
                    }
                }
            }, "headless-emulator");
            // Daemon, so the JVM can exit after the tests while the emulator is still running.
            emulator.setDaemon(true);
            emulator.start();
        }
        // Runs on every call, so a second start returns whatever is current at that moment, which
        // need not be the canvas first shown.
        waitFor(timeoutMs, new Condition() {
            public boolean holds() {
                return current() != null;
            }
        });
        return current();
    }

    /**
     * The Displayable the MIDlet has set current, or null. Display.getDisplay is not thread-safe
     * (check-then-create): it is called only once the MIDlet's own Display exists.
     */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Follows the chain from current MIDlet to context to access to display access, returning null
     * at the first missing link, so callers can poll during startup.
     */
    private static DisplayAccess display() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Polls the condition every 10 ms; throws AssertionError if it does not hold within timeoutMs. */
    public static void waitFor(long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so it is always checked at least once, even
        // with a zero timeout.
        while (!c.holds()) {
            // An emulator failure is reported ahead of the timeout, so the real cause shows.
            if (failure != null) {
                throw new AssertionError("emulator failed: " + failure, failure);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Key codes as the phone sends them: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys,
     * 48-57 digits, 42 '*', 35 '#'. Events are queued: keyPressed/keyReleased run later on the
     * emulator's event thread, so wait for their effect with waitFor.
     */
    public static void press(int keyCode) {
        // display() may return null before start has seen a Displayable, so calling this too early
        // throws NullPointerException.
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Holds the key for holdMs (long enough for the game loop to see it), then releases it. */
    public static void key(int keyCode, long holdMs) throws InterruptedException {
        press(keyCode);
        Thread.sleep(holdMs);
        release(keyCode);
    }
}
