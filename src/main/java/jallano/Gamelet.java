/*
 * MIDlet entry point: startApp sets the shared sound gain, builds the canvas, gives its loop a
 * GameScreen, shows the canvas and runs the loop on a new thread; pausing ends the app.
 */
package jallano;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet
{
    private GameCanvas gameCanvas;
    /**
     * Set by the constructor so the static exitApp can reach this MIDlet.
     */
    private static Gamelet instance;
    public Gamelet()
    {
        instance = this;
    }
    
    public void startApp()
    {
        SoundPlayer.gain = SoundPlayer.maxGain;
        gameCanvas = new GameCanvas();
        gameCanvas.loop.setScene(new GameScreen());
        Display.getDisplay(this).setCurrent(gameCanvas);
        (new Thread(gameCanvas.loop)).start();
    }
    
    public void pauseApp()
    {
        exitApp();
    }
    
    public void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
    
    public static void exitApp()
    {
        instance.destroyApp(false);
    }
    
}
