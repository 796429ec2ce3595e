/*
 * Drives the game at a fixed frame period and routes input to the current GameScreen. run
 * repeatedly forces a repaint and then yields until the period ends; render advances the scene one
 * tick and then paints it. Key fields set from outside are drained each tick in press, release,
 * hold order, and 0xFFFFFFF means no key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jallano.Gamelet;

public class GameLoop
implements Runnable
{
    private Canvas canvas;
    /**
     * Frame period in milliseconds, about 14 frames a second.
     */
    private long frameDelay = 70L;
    public static int screenWidth;
    public static int screenHeight;
    public int pendingPress;
    public int heldKey;
    public int pendingRelease;
    public int holdTime;
    private GameScreen scene;
    private volatile boolean stopped;
    
    public GameLoop(Canvas newCanvas)
    {
        canvas = newCanvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        scene = null;
        // 0xFFFFFFF marks an empty input slot
        pendingPress = 0xFFFFFFF;
        heldKey = 0xFFFFFFF;
        pendingRelease = 0xFFFFFFF;
        holdTime = 0;
        stopped = false;
    }
    
    public void stop()
    {
        stopped = true;
    }
    
    public void run()
    {
        try
        {
            while (!stopped)
            {
                // The deadline is taken before painting, so drawing time counts inside the 70 ms.
                long nextFrameTime = System.currentTimeMillis() + frameDelay;
                canvas.repaint();
                canvas.serviceRepaints();
                while(nextFrameTime > System.currentTimeMillis())
                {
                    Thread.yield();
                }
            }
        }
        catch(Exception e)
        {
        }
        // Reached when stop is called or the loop throws, and ends the MIDlet.
        Gamelet.exitApp();
    }
    
    private void updateScene()
    {
        // A negative transitionTimer means the scene is running; otherwise only initState is
        // called and nothing is painted.
        if(scene.transitionTimer < 0)
        {
            flushPress();
            flushRelease();
            tickHold();
            scene.tick();
        }
        else
        {
            scene.initState();
        }
        System.gc();
    }
    
    public void setScene(GameScreen s)
    {
        // The old scene gets onHide before it is dropped.
        if(scene != null)
        {
            scene.onHide();
            scene = null;
            System.gc();
        }
        scene = s;
        scene.setCallback(this);
    }
    
    public void render(Graphics g)
    {
        if(scene == null)
        {
            return;
        }
        updateScene();
        // When isOpaque is true the frame is not painted at all.
        if(scene.isOpaque())
        {
            return;
        }
        if(scene.transitionTimer < 0)
        {
            scene.paint(g);
        }
    }
    
    private void flushPress()
    {
        int key = pendingPress;
        pendingPress = 0xFFFFFFF;
        // handleKey is called every running tick, with the empty marker when no key was pressed.
        scene.handleKey(key);
    }
    
    /**
     * onKeyHeld starts on the second frame a key is held, with counts 1, 2, .... It is still
     * called once with the empty marker on the frame after release.
     */
    private void tickHold()
    {
        if(holdTime > 0)
        {
            scene.onKeyHeld(heldKey, holdTime);
        }
        if(heldKey != 0xFFFFFFF)
        {
            holdTime++;
        } else
        {
            holdTime = 0;
        }
    }
    
    private void flushRelease()
    {
        if(pendingRelease != 0xFFFFFFF)
        {
            int key = pendingRelease;
            pendingRelease = 0xFFFFFFF;
            scene.onKeyReleased(key);
        }
    }
    
}
