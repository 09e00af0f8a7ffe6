/**
 * The game canvas shown after the splash. It creates the World, loads the stage and runs a
 * frame of it in every paint, which its thread asks for while the canvas is shown.
 */
public class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Milliseconds a frame takes at least.
     */
    private static final int FRAME_TIME = 66;

    private Thread thread;

    public GameScreen() {
        super();
        screenWidth = clipWidth = getWidth();
        screenHeight = clipHeight = getHeight();
        clipX = clipY = 0;
        // TileMap keeps the camera's target at this point of the screen
        focusX = screenWidth >> 1;
        focusY = screenHeight;
        GameCanvas.world = new World();
        GameCanvas.world.loadStage();
        // music is on and may start
        dirty = true;
        ready = false;
    }

    protected void renderFrame() {
        if (!visible) {
            return;
        }
        GameCanvas.world.runFrame();
        GameCanvas.world.draw();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            if (spent < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - spent);
                } catch (InterruptedException e) {}
            }
        }
    }

    protected void showNotify() {
        visible = true;
        SoundPlayer.playMidi(0, -1);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    // play and music stop until the canvas is shown again
    public void hideNotify() {
        visible = false;
        thread = null;
        SoundPlayer.stopAll();
    }
}
