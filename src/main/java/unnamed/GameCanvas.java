/*
 * Full-screen canvas that turns keypad presses into a packed digit buffer and drives the backlight
 * and vibration alongside GameLoop rendering. Each press goes both to the loop's key fields and to
 * handleKey, which appends the key's digit to inputBuffer four bits per digit. Each paint advances
 * the light pulse, renders the loop, then counts an idle tick, so the buffer clears after enough
 * paints pass without a new digit. Buffer, light and vibration state is static and shared by every
 * instance.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

    public GameLoop loop = new GameLoop(this);
    /**
     * Holds typed digits as hex nibbles, newest lowest, so 1, 2, 3 give 0x123; 0 means empty,
     * since each stored digit is 1 to 9.
     */
    public static int inputBuffer = 0;
    /**
     * Applied before each shift, it keeps six digits, so the buffer holds at most seven.
     */
    public static int inputMask = 0xffffff;
    private static int idleTicks = 0;
    /**
     * idleTicks must exceed this, so the seventh paint without a new digit clears the buffer.
     */
    private static byte idleLimit = 6;
    public static boolean invertMapping = false;
    private static long pulseStart;
    private static long pulseEnd;
    private static boolean pulseOn;
    private static byte pulseMode;
    public static boolean vibrationEnabled = true;

    public void paint(Graphics g) {
        updatePulse();
        this.loop.render(g);
        tickIdle();
    }

    public void keyPressed(int keyCode) {
        this.loop.pendingPress = keyCode;
        this.loop.heldKey = keyCode;
        // Restarts hold timing for the newly pressed key.
        this.loop.holdTime = 0;
        handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        this.loop.pendingRelease = keyCode;
        // Sentinel meaning no key is held.
        this.loop.heldKey = 0xfffffff;
    }

    public static int keyToDigit(int keyCode) {
        // Keys '1' to '9' give their digit. '0' and every other key give -1, which clears the
        // buffer.
        if (keyCode <= KEY_NUM9 && keyCode >= KEY_NUM1) {
            int digit = keyCode - KEY_NUM1 + 1;
            if (invertMapping) {
                // mirrors the keypad columns (1<->3, 4<->6, 7<->9)
                digit -= (digit + 2) % 3 << 1;
                digit += 2;
            }
            return digit;
        }
        return -1;
    }

    public static void appendDigit(int digit) {
        if (digit < 0) {
            inputBuffer = 0;
            return;
        }
        inputBuffer &= inputMask;
        // The low nibble is zero only when the buffer is empty, so the first digit goes in without
        // a shift.
        if ((inputBuffer & 0xf) != 0) {
            inputBuffer <<= 4;
        }
        inputBuffer += digit;
        idleTicks = 0;
    }

    public static void handleKey(int keyCode) {
        appendDigit(keyToDigit(keyCode));
    }

    private static void tickIdle() {
        idleTicks++;
        if (idleTicks > idleLimit) {
            inputBuffer = 0;
        }
    }

    public static void lightOn(long duration) {
        pulseStart = System.currentTimeMillis();
        pulseEnd = pulseStart + duration;
        pulseOn = true;
        DeviceControl.setLights(0, 100);
    }

    public static void lightOff(long duration) {
        pulseStart = System.currentTimeMillis();
        pulseEnd = pulseStart + duration;
        pulseOn = false;
        DeviceControl.setLights(0, 0);
    }

    /**
     * Mode 1 flips the light each time its window ends, reusing the window length so on and off
     * phases are equal; mode 2 relights it for another second; other modes do nothing.
     */
    public static void updatePulse() {
        switch (pulseMode) {
            case 1:
                if (pulseEnd <= System.currentTimeMillis()) {
                    if (pulseOn) {
                        lightOff(pulseEnd - pulseStart);
                    } else {
                        lightOn(pulseEnd - pulseStart);
                    }
                }
                break;
            case 2:
                if (pulseEnd <= System.currentTimeMillis()) {
                    lightOn(1000L);
                }
        }
    }

    public static void startPulse(long duration) {
        pulseMode = 1;
        lightOn(duration);
    }

    public static void startBlinking() {
        pulseMode = 2;
        lightOn(1000L);
    }

    /**
     * The first failure clears vibrationEnabled, so later calls skip the device until it is set
     * again.
     */
    public static void vibrate(int duration, int intensity) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(duration, intensity);
            } catch (Exception e) {
                vibrationEnabled = false;
            }
        }
    }
}
