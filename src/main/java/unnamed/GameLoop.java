package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jallano.Gamelet;

/**
 * Frame pump run on its own thread. Scene input handling and tick run inside render, so updates
 * happen only when a repaint is actually painted.
 */
public class GameLoop
implements Runnable
{
    private Canvas canvas;
    private long frameDelay = 70L;
    public static int screenWidth;
    public static int screenHeight;
    public int pendingState;
    public int currentEvent;
    public int pendingAction;
    public int actionTimer;
    private GameScreen scene;
    private volatile boolean stopped;
    
    public GameLoop(Canvas newCanvas)
    {
        canvas = newCanvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        scene = null;
        // 0xFFFFFFF marks an empty input slot
        pendingState = 0xFFFFFFF;
        currentEvent = 0xFFFFFFF;
        pendingAction = 0xFFFFFFF;
        actionTimer = 0;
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
                // About 14 frames per second. A frame that overruns 70 ms is followed at once by
                // the next one.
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
        // A normal stop or any exception ends the whole app.
        Gamelet.exitApp();
    }
    
    private void updateScene()
    {
        // While transitionTimer is non-negative, only initState runs; queued input stays queued
        // and nothing is painted.
        if(scene.transitionTimer < 0)
        {
            // Order: key state, then the queued release, then the held-key timer, then the scene
            // tick.
            flushState();
            flushAction();
            tickAction();
            scene.tick();
        }
        else
        {
            scene.initState();
        }
        System.gc();
    }
    
    /**
     * The old scene gets onHide before it is dropped. The callback lets the new scene reach this
     * loop.
     */
    public void setScene(GameScreen s)
    {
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
        long timestamp = System.currentTimeMillis();
        updateScene();
        long elapsed = (System.currentTimeMillis() - timestamp);
        // When isOpaque returns true, this frame is not painted.
        if(scene.isOpaque())
        {
            return;
        }
        if(scene.transitionTimer < 0)
        {
            scene.paint(g);
        }
    }
    
    private void flushState()
    {
        int status = pendingState;
        // Cleared before the handler, so input posted during handleKey survives until the next
        // frame. handleKey also receives the empty marker.
        pendingState = 0xFFFFFFF;
        scene.handleKey(status);
    }
    
    /**
     * onNumberKey starts on the second frame an event is held, with counts 1, 2, .... It is still
     * called once with the empty marker on the frame after release.
     */
    private void tickAction()
    {
        if(actionTimer > 0)
        {
            scene.onNumberKey(currentEvent, actionTimer);
        }
        if(currentEvent != 0xFFFFFFF)
        {
            actionTimer++;
        } else
        {
            actionTimer = 0;
        }
    }
    
    private void flushAction()
    {
        if(pendingAction != 0xFFFFFFF)
        {
            int event = pendingAction;
            pendingAction = 0xFFFFFFF;
            scene.onKeyReleased(event);
        }
    }
    
}
