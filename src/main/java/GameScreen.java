/*
 * Runs the game's full-screen MIDP canvas. A thread loops calling Game.updateState and keeps a
 * game clock. Key callbacks turn platform key codes into bit flags in two static masks, and
 * updateKeys folds those masks into the current key state and the newly-pressed bits. A press sets
 * its bit in both heldBits and pressedBits, but a release clears only heldBits, so a quick tap
 * still shows up in keyState at the next updateKeys call. All of this state is static and shared
 * with Game and Actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game screen class extending MIDP GameCanvas.
 * Handles the game thread, key input routing, and rendering.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Timing
    public static long currentTime;
    public static long lastTime;
    public static Thread gameThread;
    public static boolean running;
    public static long elapsedTime;

    // Screen size
    public static int screenWidth;
    public static int screenHeight;

    // Input state
    public static short level;
    public static int viewWidth;
    public static int viewHeight;
    public static int keyState;
    public static int keyChanged;
    public static int pressedBits;
    public static int heldBits;
    public static long keyPressTime;
    public static int lastKey;
    public static int pressed;

    public GameScreen() throws Exception {
        super(false);
        setFullScreenMode(true);
        // The logical screen size is fixed here rather than read from the canvas dimensions.
        screenWidth = 176;
        screenHeight = 204;
    }

    /**
     * Creates and starts the game loop thread.
     */
    public final void startLoop() {
        gameThread = new Thread(this);
        // The flag is set before start() so the loop condition already holds when the new thread
        // first checks it.
        running = true;
        gameThread.start();
    }

    /**
     * Stops the game loop thread.
     */
    public static void stopLoop() {
        // The thread is not interrupted; it exits after the current updateState returns and the
        // loop re-checks the flag.
        running = false;
        gameThread = null;
    }

    /**
     * Main game loop - runs the game state machine each frame.
     */
    public final void run() {
        while (running) {
            try {
                currentTime = System.currentTimeMillis();
                // While screen 8 is active, elapsedTime stays frozen but lastTime keeps moving. So
                // if screen 8 lasts 3000 ms, elapsedTime resumes from the same value rather than
                // jumping by 3000.
                if (Game.curScr != 8) {
                    elapsedTime += currentTime - lastTime;
                }
                lastTime = currentTime;
                // Any Throwable from a frame is caught and the loop simply starts the next frame.
                Game.updateState();
            } catch (Throwable ex) {
                // swallow
            }
        }
    }

    /**
     * Renders a single frame via the actor system.
     */
    public static void renderFrame() {
        try {
            // GameCanvas graphics draw into its off-screen buffer; Actor.render draws through the
            // shared Game.gc, and flushGraphics then shows the result.
            Game.gc = Game.canvas.getGraphics();
            Actor.render();
            Game.canvas.flushGraphics();
        } catch (Throwable ex) {
        }
    }

    /**
     * Canvas paint callback - draws the off-screen buffer that flushGraphics shows.
     */
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Handles key press events. Routes input to game controls and actor system.
     */
    public final void keyPressed(final int keyCode) {
        Game.recordKeyPress(keyCode);

        // On screen 1, any key only advances a page: no bits are set and no actor command is
        // dispatched.
        if (Game.curScr == 1) {
            Game.advancePage(false);
            return;
        }

        // On screen 3, key -22 drops all held bits, dispatches command 2, loads position 100 and
        // switches to screen 8, which also pauses the game clock in run.
        if (Game.curScr == 3 && keyCode == -22) {
            heldBits = 0;
            try {
                Actor.dispatchCommand(2);
            } catch (Throwable ex) {
            }
            Game.loadMPos(100);
            Game.curScr = 8;
            return;
        }

        switch (keyCode) {
            case -22:
                heldBits |= 0x40000;
                pressedBits |= 0x40000;
                break;
            case -21:
                heldBits |= 0x20000;
                pressedBits |= 0x20000;
                break;
            case -8:
                heldBits |= 0x80000;
                pressedBits |= 0x80000;
                break;
            case KEY_POUND:
                heldBits |= 0x800;
                pressedBits |= 0x800;
                break;
            case KEY_STAR:
                heldBits |= 0x400;
                pressedBits |= 0x400;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // Digit keys '0'..'9' map to bits 0..9
                heldBits |= (1 << (keyCode - KEY_NUM0));
                pressedBits |= (1 << (keyCode - KEY_NUM0));
                break;
            default:
                // Only negative codes not matched above go through getGameAction. Unmatched
                // positive codes set no bit but are still recorded and dispatched below.
                if (keyCode < 0) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            heldBits |= 0x4000;
                            pressedBits |= 0x4000;
                            break;
                        case LEFT:
                            heldBits |= 0x1000;
                            pressedBits |= 0x1000;
                            break;
                        case RIGHT:
                            heldBits |= 0x2000;
                            pressedBits |= 0x2000;
                            break;
                        case DOWN:
                            heldBits |= 0x8000;
                            pressedBits |= 0x8000;
                            break;
                        case FIRE:
                            heldBits |= 0x10000;
                            pressedBits |= 0x10000;
                            break;
                    }
                }
                break;
        }

        // The press time uses the game clock, so time spent on screen 8 is not counted.
        keyPressTime = elapsedTime;
        lastKey = keyCode;

        try {
            // The key code reaches the actor system through Game.savedTrack, which must be set
            // before the dispatch; presses use command 4 and releases use command 5.
            Game.savedTrack = keyCode;
            Actor.dispatchCommand(4);
        } catch (Throwable ex) {
        }
    }

    /**
     * Handles key release events. Routes input to game controls and actor system.
     */
    public final void keyReleased(final int keyCode) {
        // Uses the same mapping as keyPressed, but there is no screen 1 or screen 3 handling here.
        switch (keyCode) {
            case -22:
                heldBits &= ~0x40000;
                break;
            case -21:
                heldBits &= ~0x20000;
                break;
            case -8:
                heldBits &= ~0x80000;
                break;
            case KEY_POUND:
                heldBits &= ~0x800;
                break;
            case KEY_STAR:
                heldBits &= ~0x400;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                heldBits &= ~(1 << (keyCode - KEY_NUM0));
                break;
            default:
                if (keyCode < 0) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            heldBits &= ~0x4000;
                            break;
                        case LEFT:
                            heldBits &= ~0x1000;
                            break;
                        case RIGHT:
                            heldBits &= ~0x2000;
                            break;
                        case DOWN:
                            heldBits &= ~0x8000;
                            break;
                        case FIRE:
                            heldBits &= ~0x10000;
                            break;
                    }
                }
                break;
        }

        try {
            Game.savedTrack = keyCode;
            Actor.dispatchCommand(5);
        } catch (Throwable ex) {
        }
    }

    /**
     * Maps a platform key code to a MIDP Canvas game action.
     * @param keyCode platform-specific key code
     * @return corresponding game action constant
     */
    public static int mapGameAction(final int keyCode) {
        // Goes through the shared Game.canvas, so it works from static code.
        return Game.canvas.getGameAction(keyCode);
    }

    /**
     * Updates key state bitmasks from current held and pressed bits.
     * Calculates edge-triggered events (changed, newly pressed).
     */
    public static void updateKeys() {
        // Example: keyState was 0x1000 and now up is pressed while left was released, so all =
        // 0x4000. That gives keyChanged = 0x5000 and pressed = 0x4000.
        final int all = pressedBits | heldBits;
        // Clearing pressedBits makes each tap count only once, while heldBits keeps held keys in
        // the state.
        pressedBits = 0;
        keyChanged = keyState ^ all;
        keyState = all;
        pressed = (keyState & keyChanged);
    }
}
