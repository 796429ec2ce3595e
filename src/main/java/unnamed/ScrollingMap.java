package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling ground: repeating 48 px background columns above a repeating 64 px foreground strip,
 * plus per-step widths and the spawn list read from "/m" + id.
 */
public class ScrollingMap
{
    public int step;
    public int nextStep;
    public int spawnIndex;
    public int lastWave;
    public int prevOffset;
    public int offset;
    public int scrollX;
    public int baseY;
    private SpriteFrame background;
    private SpriteFrame foreground;
    private long pattern;
    public int stepCount;
    public int spawnCount;
    public int hpScale;
    public short[] stepWidths;
    public byte[] spawnHp;
    public byte[] spawnX;
    public byte[] spawnStep;
    public byte[] spawnWave;
    public byte[] spawnTeam;
    public byte[] spawnY;
    public byte[] spawnFacing;
    
    public ScrollingMap(int id)
    {
        lastWave = -1;
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(
                "".getClass().getResourceAsStream("/m" + id));
            // Header order must match the resource: two bytes that also pick the "/b" and "/g"
            // images, step count, spawn count, hp scale, 64-bit column pattern, then enough bytes
            // to fill GameScreen.loadedFlags.
            GameScreen.backgroundId = dis.readByte();
            GameScreen.groundId = dis.readByte();
            stepCount = dis.readUnsignedByte();
            spawnCount = dis.readUnsignedShort();
            hpScale = dis.readUnsignedByte();
            pattern = dis.readLong();
            dis.readFully(GameScreen.loadedFlags);
            stepWidths = new short[stepCount];
            spawnHp = new byte[spawnCount];
            spawnX = new byte[spawnCount];
            spawnStep = new byte[spawnCount];
            spawnWave = new byte[spawnCount];
            spawnTeam = new byte[spawnCount];
            spawnY = new byte[spawnCount];
            spawnFacing = new byte[spawnCount];
            for (int i = 0; i < stepCount; i++)
            {
                stepWidths[i] = dis.readShort();
            }
            // Seven bytes per spawn entry, in this order.
            for (int i = 0; i < spawnCount; i++)
            {
                spawnStep[i] = dis.readByte();
                spawnWave[i] = dis.readByte();
                spawnTeam[i] = dis.readByte();
                spawnHp[i] = dis.readByte();
                spawnX[i] = dis.readByte();
                spawnY[i] = dis.readByte();
                spawnFacing[i] = dis.readByte();
            }
        }
        catch(Exception e)
        {
        }
        try
        {
            dis.close();
        }
        catch(Exception e)
        {
        }
        dis = null;
        background = SpriteFrame.load("/b" + GameScreen.backgroundId);
        foreground = SpriteFrame.load("/g" + GameScreen.groundId);
        scrollX = 0;
        // Background is drawn at GameScreen.baseY and is 46 px tall, so baseY is 2 px below the top
        // of the foreground.
        baseY = GameScreen.baseY + 46 + 2;
    }
    
    public void dispose()
    {
        background.release();
        foreground.release();
        background = null;
        foreground = null;
        stepWidths = null;
        spawnHp = null;
        spawnX = null;
        spawnStep = null;
        spawnWave = null;
        spawnTeam = null;
        spawnY = null;
        spawnFacing = null;
    }
    
    public void render(Graphics g, int width)
    {
        // Example: scrollX 100 gives column 2 drawn from x = -4.
        int index = scrollX / 48;
        int offsetX = -(scrollX % 48);
        while(offsetX < width)
        {
            // two bits of the pattern select the background column per tile
            int type = (int)(pattern >> (index << 1) & 0x03L);
            // Values 1..3 pick source columns 0..2. Value 0 gives clipX -48, which pushes the
            // image fully outside the 48 px clip, leaving the column blank.
            type--;
            background.drawClipped(g, offsetX,
                GameScreen.baseY, type * 48, 0, 48, 46);
            offsetX += 48;
            index++;
        }
        for(offsetX = -(scrollX % 64); offsetX < width; offsetX+=64)
        {
            foreground.draw(g, offsetX, GameScreen.baseY + 46, 0);
        }
    }
    
    /**
     * Adds the next step's width to offset without changing step. nextStep must stay below
     * stepCount.
     */
    public void advance()
    {
        nextStep = step + 1;
        offset += stepWidths[nextStep];
    }
    
    /**
     * Afterwards offset is the sum of widths 0..target and prevOffset the sum up to target - 1.
     * For example, widths 10, 20, 30 and seek(1) give 10 and 30.
     */
    public void seek(int target)
    {
        step = target;
        nextStep = -1;
        prevOffset = 0;
        offset = 0;
        for (int i = 0; i <= target; i++)
        {
            prevOffset = offset;
            offset += stepWidths[i];
        }
    }
    
}
