package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The emulator's device without a window, started once per JVM (each test class runs in its own),
 * and a game joined as Gamelet joins it, driven frame by frame.
 */
public class Phone {

    public static final int EMPTY = 0xFFFFFFF;
    static GameCanvas live;
    static MIDlet gamelet;
    public GameCanvas canvas;
    public GameScreen screen;
    public Image image;
    public Graphics g;

    /** Starts jallano.Gamelet in the emulator and returns the canvas it shows. */
    public static synchronized GameCanvas boot() throws Exception {
        if (live == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "jallano.Gamelet"});
            for (int i = 0; i < 200 && !(current() instanceof GameCanvas); i++) {
                Thread.sleep(20);
            }
            live = (GameCanvas) current();
            gamelet = MIDletBridge.getCurrentMIDlet();
        }
        return live;
    }

    static Object current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** The device, with the started game's own loop stopped so that only the test drives. */
    public Phone() throws Exception {
        boot().loop.stop();
        while (!destroyed()) {
            Thread.sleep(10);
        }
        GameCanvas.inputBuffer = 0;
        GameCanvas.invertMapping = false;
        SoundPlayer.gain = SoundPlayer.maxGain;
        image = Image.createImage(128, 128);
        g = image.getGraphics();
        canvas = new GameCanvas();
        screen = new GameScreen();
        canvas.loop.setScene(screen);
    }

    public static boolean destroyed() throws Exception {
        return (Boolean) get(gamelet, "destroyed");
    }

    public static GameScreen scene(GameCanvas c) throws Exception {
        return (GameScreen) get(c.loop, "scene");
    }

    /** A private field of the game's screen. */
    public Object get(String field) throws Exception {
        return get(screen, field);
    }

    /** A private field of the object (or of its superclasses). */
    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
        return this;
    }

    /** A key pressed and released between two frames, then that frame. */
    public Phone tap(int... keys) {
        for (int k : keys) {
            canvas.keyPressed(k);
            canvas.keyReleased(k);
            frames(1);
        }
        return this;
    }

    /** Frames until the scene is in the state, at most limit of them. */
    public Phone until(int state, int limit) {
        for (int i = 0; i < limit && screen.state != state; i++) {
            frames(1);
        }
        return this;
    }

    /** The splash and title, to the main menu. */
    public Phone toMenu() {
        until(0, 100);
        return tap('5');
    }

    /** From the menu through the story and the first cutscene, skipped, to the first battle. */
    public Phone toBattle() {
        toMenu().tap('5', '5').until(11, 40).frames(17).tap(-7).until(12, 40).frames(17).tap(-7).until(10, 40).frames(18);
        return this;
    }

    public Unit player() throws Exception {
        return (Unit) get(screen, "player");
    }

    public Unit[] units() throws Exception {
        return (Unit[]) get(screen, "units");
    }

    public ScrollingMap track() throws Exception {
        return (ScrollingMap) get(screen, "track");
    }

    /**
     * One frame of play by the keys a player would press: the nearest foe (traps last) is met at
     * its depth, faced and hit; with none left, on to the right.
     */
    public Phone fight() throws Exception {
        Unit me = player(), foe = null;
        for (Unit u : units()) {
            boolean sameKind = foe != null && (foe.team == 3) == (u.team == 3);
            boolean better = foe == null || (sameKind ? Math.abs(u.posX - me.posX) < Math.abs(foe.posX - me.posX) : foe.team == 3);
            if (u.active && u.hp > 0 && better) {
                foe = u;
            }
        }
        if (foe == null) {
            return tap('6');
        }
        int dx = foe.posX - me.posX;
        if (foe.posY != me.posY) {
            return tap(foe.posY < me.posY ? '2' : '8');
        }
        if (Math.abs(dx) > 28 || Math.abs(dx) < 8 || (dx > 0) != (me.facing == 0)) {
            return tap(Math.abs(dx) < 8 ? (me.facing == 0 ? '4' : '6') : dx > 0 ? '6' : '4');
        }
        return tap('5');
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
