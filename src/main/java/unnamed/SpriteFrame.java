/*
 * Decodes indexed images into 16-bit 4444 ARGB pixel arrays and draws them with Nokia
 * DirectGraphics. read turns each index byte into a palette color, or 0 for transparent.
 * setPalette later recolors pixels by matching them against the current palette, and loadPalette
 * reads a replacement palette from a resource.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteFrame
{
    public int width;
    public int height;
    public int colorCount;
    /**
     * setPalette and loadPalette refuse arrays that are not 32 long.
     */
    public short[] palette = new short[32];
    public short[] pixels;
    
    private SpriteFrame()
    {
    }
    
    public void release()
    {
        palette = null;
        pixels = null;
    }
    
    public void setPalette(short[] newPalette)
    {
        if(newPalette == null)
        {
            return;
        }
        if(newPalette.length != 32)
        {
            return;
        }
        // Each nonzero pixel equal to palette[j] becomes newPalette[j] at the first match; pixels
        // matching no entry are left as they are.
        int len = width * height;
        for (int i = 0; i < len; i++)
        {
            short color = pixels[i];
            if(color == 0)
            {
                continue;
            }
            for(int j = 0; j < colorCount; j++)
            {
                if(palette[j] == color)
                {
                    pixels[i] = newPalette[j];
                    break;
                }
            }
        }
        palette = null;
        palette = newPalette;
    }
    
    public static SpriteFrame read(DataInputStream dis)
    {
        SpriteFrame f = new SpriteFrame();
        try
        {
            f.width = dis.readInt();
            f.height = dis.readInt();
            boolean hasPalette = dis.readByte() > 0;
            f.colorCount = dis.readUnsignedByte();
            int len = f.width * f.height;
            f.pixels = new short[len];
            if(hasPalette)
            {
                for (int j = 0; j < f.colorCount; j++)
                {
                    // OR with 0xF000 sets full alpha, so 0x0ABC is stored as 0xFABC.
                    f.palette[j] = (short)(dis.readShort() | 0xF000);
                }
            } else
            {
                for (int j = 0; j < 32; j++)
                {
                    // Without a palette, index j is stored as j + 1 with full alpha, so pixels
                    // keep their index and never equal 0.
                    f.palette[j] = (short)((j + 1) | 0xF000);
                }
            }
            for(int j = 0; j < len; j++)
            {
                int index = dis.readUnsignedByte();
                // Indexes at or past colorCount become 0, a transparent pixel that setPalette
                // skips.
                if(index >= f.colorCount)
                {
                    f.pixels[j] = 0;
                } else
                {
                    f.pixels[j] = f.palette[index];
                }
            }
        }
        catch(Exception e)
        {
        }
        return f;
    }
    
    public static SpriteFrame load(String path)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
        }
        catch(Exception e)
        {
        }
        // read runs even if opening failed; its own catch returns the frame with whatever fields
        // were read.
        SpriteFrame f = read(dis);
        try
        {
            dis.close();
        }
        catch(Exception e)
        {
        }
        dis = null;
        return f;
    }
    
    // pixels are drawn in the 4444 ARGB format
    public void draw(Graphics g, int x, int y, int rotate)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(
            pixels, true, 0, width, 
            x, y, width, height, 
            rotate, 4444
        );
    }
    
    public void drawClipped(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
        // Only the clipW by clipH window at (x, y) is drawn; the whole image is shifted so its
        // point (clipX, clipY) lands at (x, y). ScrollingMap passes clipX = type * 48 to pick one
        // 48 px column.
        g.setClip(x, y, clipW, clipH);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(
            pixels, true, 0, width, 
            x - clipX, y - clipY, 
            width, height, 
            0, 4444
        );
        g.setClip(0, 0, 128, 128);
    }
    
    public static int loadPalette(String path, short[] palette, int index)
    {
        // Bad arguments return -1; otherwise the result is the number of colors read, 0 when index
        // is not below the stored palette count.
        if(index < 0)
        {
            return -1;
        }
        if(palette == null)
        {
            return -1;
        }
        if(palette.length != 32)
        {
            return -1;
        }
        DataInputStream dis = null;
        int count = 0;
        try
        {
            dis = new DataInputStream(
                "".getClass().getResourceAsStream(path));
            int colorCount = dis.readUnsignedByte();
            if(index < colorCount)
            {
                // each palette entry takes 65 bytes
                dis.skip(65 * index);
                // Index 2 skips 130 bytes before this length byte; colors are stored as read,
                // without the alpha bits that read adds.
                count = dis.readUnsignedByte();
                for (int i = 0; i < count; i++)
                {
                    palette[i] = dis.readShort();
                }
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
        return count;
    }
    
}
