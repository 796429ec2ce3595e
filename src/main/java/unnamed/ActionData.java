/*
 * Loads a character's animation and move tables from one resource into parallel arrays and answers
 * run-length queries on them. Frame tables describe each drawn frame. Step tables form one run per
 * action, starting at comboOffsets, and entry tables form one run per move, starting at
 * moveStarts. Unit indexes the step tables through pickOffset and scans entry runs with
 * moveLength.
 */
package unnamed;

import java.io.DataInputStream;

public class ActionData
{
    public int frameCount;
    public int comboCount;
    public int moveCount;
    public int stepCount;
    public int entryCount;
    public byte[] frameSprite;
    public byte[] frameX;
    public byte[] frameOffsetX;
    public byte[] frameOffsetY;
    public byte[] frameLink;
    public byte[] frameDamage;
    public byte[] sequenceSteps;
    public byte[] stepAction;
    public byte[] stepFrame;
    public byte[] stepDx;
    public byte[] stepDy;
    public byte[] stepDv;
    public byte[] stepFlip;
    public int[] entryInput;
    public byte[] entryRequiredAction;
    public byte[] entryRequiredFrame;
    public byte[] entryNextAction;
    public byte[] entryNextFrame;
    public byte[] entryDx;
    public byte[] entryDy;
    public byte[] entryDv;
    public byte[] entryFlip;
    public short[] comboOffsets;
    public short[] moveStarts;
    public boolean hasEffects;
    
    public ActionData(String path)
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(
                getClass().getResourceAsStream(path));
            // Any positive byte turns effects on; Unit then treats frameLink as an effect sprite
            // index instead of a hitbox width.
            hasEffects = dis.readByte() > 0;
            // Each count is an unsigned byte, so 0 to 255, and sizes the arrays below before any
            // body data is read.
            frameCount = dis.readUnsignedByte();
            comboCount = dis.readUnsignedByte();
            moveCount = dis.readUnsignedByte();
            stepCount = dis.readUnsignedByte();
            entryCount = dis.readUnsignedByte();
            frameSprite = new byte[frameCount];
            frameX = new byte[frameCount];
            frameOffsetX = new byte[frameCount];
            frameOffsetY = new byte[frameCount];
            frameLink = new byte[frameCount];
            frameDamage = new byte[frameCount];
            comboOffsets = new short[comboCount];
            sequenceSteps = new byte[stepCount];
            stepAction = new byte[stepCount];
            stepFrame = new byte[stepCount];
            stepDx = new byte[stepCount];
            stepDy = new byte[stepCount];
            stepDv = new byte[stepCount];
            stepFlip = new byte[stepCount];
            moveStarts = new short[moveCount];
            entryInput = new int[entryCount];
            entryRequiredAction = new byte[entryCount];
            entryRequiredFrame = new byte[entryCount];
            entryNextAction = new byte[entryCount];
            entryNextFrame = new byte[entryCount];
            entryDx = new byte[entryCount];
            entryDy = new byte[entryCount];
            entryDv = new byte[entryCount];
            entryFlip = new byte[entryCount];
            // Body order must match the resource: six frame tables, comboOffsets as shorts, seven
            // step tables, moveStarts as shorts, entryInput as ints, then eight entry tables.
            dis.readFully(frameSprite);
            dis.readFully(frameX);
            dis.readFully(frameOffsetX);
            dis.readFully(frameOffsetY);
            dis.readFully(frameLink);
            dis.readFully(frameDamage);
            for(int i = 0; i < comboCount; i++)
            {
                // comboOffsets[a] is where action a's run begins in the step tables.
                comboOffsets[i] = dis.readShort();
            }
            dis.readFully(sequenceSteps);
            dis.readFully(stepAction);
            dis.readFully(stepFrame);
            dis.readFully(stepDx);
            dis.readFully(stepDy);
            dis.readFully(stepDv);
            dis.readFully(stepFlip);
            for(int i = 0; i < moveCount; i++)
            {
                moveStarts[i] = dis.readShort();
            }
            for(int i = 0; i < entryCount; i++)
            {
                // Each entry's input mask is a big-endian 32-bit value that Unit.trySpecial tests
                // against the pressed flags.
                entryInput[i] = dis.readInt();
            }
            dis.readFully(entryRequiredAction);
            dis.readFully(entryRequiredFrame);
            dis.readFully(entryNextAction);
            dis.readFully(entryNextFrame);
            dis.readFully(entryDx);
            dis.readFully(entryDy);
            dis.readFully(entryDv);
            dis.readFully(entryFlip);
        }
        catch(Exception e)
        {
        }
        // The stream is closed whether or not reading finished.
        try
        {
            dis.close();
        }
        catch (Exception e)
        {
        }
        dis = null;
    }
    
    /**
     * Counts keep their values after release, so no lookup method may run afterwards.
     */
    public void release()
    {
        frameSprite = null;
        frameX = null;
        frameOffsetX = null;
        frameOffsetY = null;
        frameLink = null;
        frameDamage = null;
        sequenceSteps = null;
        stepAction = null;
        stepFrame = null;
        stepDx = null;
        stepDy = null;
        stepDv = null;
        stepFlip = null;
        entryInput = null;
        entryRequiredAction = null;
        entryRequiredFrame = null;
        entryNextAction = null;
        entryNextFrame = null;
        entryDx = null;
        entryDy = null;
        entryDv = null;
        entryFlip = null;
        comboOffsets = null;
        moveStarts = null;
    }
    
    /**
     * Wraps the frame inside the action's run: with comboOffsets[2] = 10 and a run of 4, frame 6
     * gives 10 + 2 = 12. Unknown or empty actions give 0.
     */
    public int pickOffset(int action, int frame)
    {
        int l = comboLength(action);
        if(l > 0)
        {
            return comboOffsets[action] + (frame % l);
        }
        return 0;
    }
    
    /**
     * A run ends where the next begins, and the last run ends at stepCount: offsets {0, 5, 9} with
     * stepCount 12 give lengths 5, 4 and 3. Indexes at or past comboCount give 0.
     */
    public int comboLength(int index)
    {
        if(index >= comboCount)
        {
            return 0;
        }
        if(index == comboCount - 1)
        {
            return stepCount - comboOffsets[index];
        }
        return comboOffsets[index + 1] - comboOffsets[index];
    } 
    
    /**
     * Same rule for moves against the entry tables: starts {0, 3} with entryCount 7 give lengths 3
     * and 4.
     */
    public int moveLength(int index)
    {
        if(index >= moveCount)
        {
            return 0;
        }
        if(index == moveCount - 1)
        {
            return entryCount - moveStarts[index];
        }
        return moveStarts[index + 1] - moveStarts[index];
    }
    
}
