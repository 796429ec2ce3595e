/*
 * Reads fixed-width, zero-terminated strings from a resource whose header is a size byte and a
 * 4-byte count, and returns them decoded as UTF-8.
 */
package unnamed;

import java.io.DataInputStream;

public class StringTable
{
    public int stringSize;
    public int count;
    private byte[] data;
    
    public void release()
    {
        data = null;
    }
    
    public StringTable(String name)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(
                "".getClass().getResourceAsStream(name));
        }
        catch(Exception e)
        {
            return;
        }
        try
        {
            stringSize = dis.readUnsignedByte();
            count = dis.readInt();
            // All strings are read at once into one block of stringSize * count bytes.
            data = new byte[stringSize * count];
            dis.readFully(data, 0, stringSize * count);
            dis.close();
        }
        catch(Exception e)
        {
        }
        dis = null;
        System.gc();
    }
    
    public String get(int index)
    {
        if(index < 0 || index >= count)
        {
            return "";
        }
        try
        {
            // entries are fixed-size and zero-terminated
            int realSize = 0;
            // Example: stringSize 8 and index 3 start at byte 24; bytes 'H', 'i', 0 give realSize
            // 2 and the string Hi. A slot with no zero uses all 8 bytes.
            int t = index * stringSize;
            for(int i = 0; i < stringSize; i++)
            {
                if(data[t] == 0)
                {
                    break;
                }
                t++;
                realSize++;
            }
            return new String(data,
                index * stringSize, realSize, "UTF-8");
        }
        catch(Exception e)
        {
        }
        return "";
    }
    
}
