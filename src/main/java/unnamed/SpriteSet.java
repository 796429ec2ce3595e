/*
 * Holds the frames read back to back from one resource after a count byte, and recolors them
 * together.
 */
package unnamed;

import java.io.DataInputStream;

public class SpriteSet
{
    public short[] palette;
    public SpriteFrame[] frames;
    public int frameCount;
    
    public SpriteSet(String path)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(
                "".getClass().getResourceAsStream(path));
            frameCount = dis.readUnsignedByte();
            frames = new SpriteFrame[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                frames[i] = SpriteFrame.read(dis);
            }
        }
        catch(Exception e)
        {
        }
        try
        {
            dis.close();
        }
        catch (Exception e)
        {
        }
        dis = null;
    }
    
    public void release()
    {
        for (int i = 0; i < frameCount; i++)
        {
            frames[i].release();
            frames[i] = null;
        }
        palette = null;
    }
    
    /**
     * Each frame's setPalette must run while it still holds its old palette, since matching uses
     * it. Afterwards a 32-entry copy of p replaces every frame's palette, so all frames share one
     * array; p needs at least 32 entries.
     */
    public void applyPalette(short[] p)
    {
        for(int i = 0; i < frames.length; i++)
        {
            frames[i].setPalette(p);
        }
        palette = null;
        palette = new short[32];
        for (int i = 0; i < 32; i++)
        {
            palette[i] = p[i];
        }
        for (int i = 0; i < frames.length; i++)
        {
            frames[i].palette = null;
            frames[i].palette = palette;
        }
    }
    
}
