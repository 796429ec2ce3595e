/*
 * Loads a level resource and steps through its packed frame records, and separately draws a
 * scrolling strip of background tiles and ground sprites. The constructor reads the resource into
 * data, sets the shared GameScreen ids and loadedFlags, then loads both sprite sets by those ids.
 * Callers advance with readNext until isFinished, copying any of the frame's six-byte entries with
 * loadEntry. draw uses only scrollX, not the frame cursor. After release the sprites are null, so
 * the object cannot draw again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {

    public int scrollX;
    public int height;
    private SpriteFrame tiles;
    private SpriteFrame overlay;
    private long tileFlags;
    private int frameCount;
    private int dataLength;
    public byte[] header;
    public byte[] entry;
    public int currentFrame;
    public byte[] data;
    public int dataPos;
    public int offset;
    public byte lastEntryCount;

    public void release() {
        this.tiles.release();
        this.overlay.release();
        this.tiles = null;
        this.overlay = null;
        this.header = null;
        this.entry = null;
        this.data = null;
    }

    /**
     * Copies entry i of the current frame into entry; dataPos points just past that frame's
     * three-byte header, so dataPos 3 and i 2 copy bytes 15 to 20.
     */
    public void loadEntry(int i) {
        int j = this.dataPos + i * 6;
        int k = 0;
        while (k < 6) {
            this.entry[k] = this.data[j];
            k++;
            j++;
        }

    }

    /**
     * Each frame record is a three-byte header whose first byte counts the six-byte entries after
     * it. Offset starts at 0; later calls skip the previous record using the header still held, so
     * 2 entries move the offset by 3 + 12 = 15.
     */
    public void readNext() {
        int j;
        if (this.currentFrame > 0) {
            j = this.offset + 3 + this.header[0] * 6;
            this.offset = j;
        }
        int i = this.offset;
        j = 0;

        while (j < 3) {
            this.header[j] = this.data[i];
            j++;
            i++;
        }
        this.currentFrame++;
        // A frame with no entries keeps dataPos and lastEntryCount from the last frame that had
        // some.
        if (this.header[0] > 0) {
            this.lastEntryCount = this.header[0];
            this.dataPos = this.offset + 3;
        }
    }

    public boolean isFinished() {
        return this.currentFrame >= this.frameCount;
    }

    /**
     * Fills width i with 48-pixel tiles starting at the tile under scrollX, shifted left by the
     * remainder, then ground pieces every 64 pixels below them. With scrollX 100 the first tile is
     * tile 2, drawn at x -4.
     */
    public void draw(Graphics g, int i) {
        int j = this.scrollX / 48;
        int k = this.scrollX % 48;
        int m = -k;

        while (m < i) {
            // two bits per tile select its column in the tile strip
            int frame = (int) ((this.tileFlags >> (j << 1)) & 3L) - 1;
            this.tiles.drawClipped(g, m, GameScreen.baseY, frame * 48, 0, 48, 46);
            m += 48;
            j++;
        }

        m = -k;
        while (m < i) {
            this.overlay.draw(g, m, GameScreen.baseY + 46, 0);
            m += 64;
            j++;
        }
    }

    public Animation(int id) {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/f" + id));
            // The resource fixes this order: background id, ground id, frame count, data length,
            // tile flags, loadedFlags, then data. Both ids must be read before the sprite loads
            // below.
            GameScreen.backgroundId = dis.readByte();
            GameScreen.groundId = dis.readByte();
            frameCount = dis.readUnsignedShort();
            dataLength = dis.readInt();
            tileFlags = dis.readLong();
            dis.readFully(GameScreen.loadedFlags);
            data = new byte[dataLength];
            dis.readFully(data);
        } catch (Exception e) {
        }

        try {
            dis.close();
        } catch (Exception e) {
        }
        dis = null;

        header = new byte[3];
        entry = new byte[6];
        currentFrame = 0;
        this.tiles = SpriteFrame.load("/b" + GameScreen.backgroundId);
        this.overlay = SpriteFrame.load("/g" + GameScreen.groundId);
        scrollX = 0;
        // Covers the 46-pixel tile row plus the area above it.
        height = GameScreen.baseY + 46;
        dataPos = 0;
        this.offset = 0;
    }
}
