/*
 * Animates and fights one character from its SpriteSet and ActionData. action and frame pick
 * sequenceIndex into the step tables through setAction, which step, trySpecial and attack use to
 * change state. step follows the scripted next step, trySpecial matches an input code against a
 * move's entries, and attack tests a hitbox against the enemy and applies damage and a reaction.
 * draw paints a shadow, the sprite and an optional effect, mirrored when facing is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit
{
    public SpriteSet sprites;
    public SpriteSet effects;
    public ActionData actions;
    public int action;
    public int frame;
    public int posX;
    public int posY;
    /**
     * Height above posY: computeY lifts the sprite by it, and attack treats nonzero as airborne.
     */
    public int stepOffset;
    public int facing;
    private int sequenceIndex;
    public int team;
    public int controlMode;
    public boolean active;
    public int hp;
    public int hurtTime;
    public int aiPhase;
    
    public Unit()
    {
        active = false;
        hp = 100;
        hurtTime = 0;
    }
    
    public Unit(SpriteSet s, ActionData a)
    {
        active = false;
        hp = 100;
        hurtTime = 0;
        actions = a;
        sprites = s;
    }
    
    public void dispose()
    {
        actions = null;
        sprites = null;
        effects = null;
    }
    
    public void setSprites(SpriteSet s)
    {
        sprites = s;
    }
    
    public void setActions(ActionData a)
    {
        actions = a;
    }
    
    public void setEffects(SpriteSet e)
    {
        effects = e;
    }
    
    public int computeX(int offsetX)
    {
        byte si = actions.sequenceSteps[sequenceIndex];
        byte fi = actions.frameSprite[si];
        // frameX is measured from the left edge, or from the right when mirrored: width 40, frameX
        // 12 and posX 100 give 88 facing 0 and 72 facing 1.
        return offsetX + posX - (
            facing == 0 ? 
            actions.frameX[si] : 
            sprites.frames[fi].width - actions.frameX[si]
        );
    }
    
    public int computeY(int offsetY)
    {
        byte si = actions.sequenceSteps[sequenceIndex];
        byte fi = actions.frameSprite[si];
        // Places the sprite's last row on posY - stepOffset: height 30, posY 80 and stepOffset 0
        // give a top of 51.
        return offsetY + posY - stepOffset - sprites.frames[fi].height + 1;
    }
    
    public void draw(Graphics g, int offsetX, int offsetY)
    {
        byte si = actions.sequenceSteps[sequenceIndex];
        byte fi = actions.frameSprite[si];
        int sx = computeX(offsetX);
        int sy = computeY(offsetY);
        // Team 3 gets no shadow; others get a black 20 by 6 ellipse centred on posX, posY.
        if(team != 3)
        {
            g.setColor(0);
            g.fillArc(offsetX + posX - 10, offsetY + posY - 3, 20, 6, 0, 360);
        }
        // facing * 8192 is 0 or DirectGraphics.FLIP_HORIZONTAL.
        sprites.frames[fi].draw(g, sx, sy, facing * 8192);
        if(actions.hasEffects)
        {
            byte ei = actions.frameLink[si];
            if(ei < 0)
            {
                return;
            }
            // When mirrored, the offset runs from the body sprite's right edge to the effect's
            // right edge.
            effects.frames[ei].draw(g, 
                sx + (
                    facing == 0 ? 
                    actions.frameOffsetX[si] : 
                    sprites.frames[fi].width 
                        - effects.frames[ei].width 
                        - actions.frameOffsetX[si]
            ), 
            sy + actions.frameOffsetY[si], 
            facing * 8192);
        }
    }
    
    /**
     * A zero action at the current step sets action to 0, which callers read as a finished death,
     * and changes nothing else. 1 - 2 * facing turns dx into +dx or -dx, and a set flip toggles
     * facing.
     */
    public void step()
    {
        action = actions.stepAction[sequenceIndex];
        if(action == 0)
        {
            return;
        }
        frame = actions.stepFrame[sequenceIndex];
        posX += (1 - (facing << 1)) * actions.stepDx[sequenceIndex];
        posY += actions.stepDy[sequenceIndex];
        stepOffset += actions.stepDv[sequenceIndex];
        if(actions.stepFlip[sequenceIndex] > 0)
        {
            facing++;
        }
        facing &= 1;
        setAction(action, frame);
    }
    
    /**
     * Returns -1 for no hit, 0 when the enemy survives, and otherwise the enemy's hp before the
     * hit masked to 4 bits plus team << 16: hp 25, damage 30 and team 2 give 9 + 131072 = 131081.
     * Enemies in action 11, 4 or 2 are never hit.
     */
    public int attack(Unit enemy)
    {
        if(enemy.action == 11)
        {
            return -1;
        }
        byte si = actions.sequenceSteps[sequenceIndex];
        byte fi = actions.frameSprite[si];
        if(enemy.action != 4 && enemy.action != 2)
        {
            if(actions.frameDamage[si] == 0)
            {
                return -1;
            }
            // Vertical lane tolerance is 5 px, or 10 while the attacker is in action 11.
            if(Math.abs(enemy.posY - posY) > (action == 11 ? 10 : 5))
            {
                return -1;
            }
            int attackX, attackY, attackW, attackH, attackAmt;
            // With effects, the linked effect sprite is the hitbox and frameDamage the damage;
            // without, frameLink and frameDamage are the box width and height and damage comes
            // from GameScreen.randomRange(10, 30).
            if(actions.hasEffects)
            {
                byte ei = actions.frameLink[si];
                attackX = computeX(0) + (facing == 0 ? 
                    actions.frameOffsetX[si] : 
                    sprites.frames[fi].width - 
                        effects.frames[ei].width - 
                            actions.frameOffsetX[si]
                );
                attackY = computeY(0) + actions.frameOffsetY[si];
                attackW = effects.frames[ei].width;
                attackH = effects.frames[ei].height;
                attackAmt = actions.frameDamage[si];
            }
            else
            {
                attackX = computeX(0) + (facing == 0 ? 
                    actions.frameOffsetX[si] : 
                    sprites.frames[fi].width - 
                        actions.frameLink[si] - 
                            actions.frameOffsetX[si]
                );
                attackY = computeY(0) + actions.frameOffsetY[si];
                attackW = actions.frameLink[si];
                attackH = actions.frameDamage[si];
                attackAmt = GameScreen.randomRange(10, 30);
            }
            byte fi2 = enemy.actions.frameSprite[
                enemy.actions.sequenceSteps[enemy.sequenceIndex]
            ];
            // The enemy hurtbox is 20 px wide centred on posX, as tall as its current sprite and
            // ending at posY.
            int ex = enemy.posX - 10;
            int ey = enemy.posY - enemy.sprites.frames[fi2].height;
            int ew = 20;
            int eh = enemy.sprites.frames[fi2].height;
            if(attackX + attackW < ex)
            {
                return -1;
            }
            if(attackX > ex + ew)
            {
                return -1;
            }
            if(attackY + attackH < ey)
            {
                return -1;
            }
            if(attackY > ey + eh)
            {
                return -1;
            }
            // An attacker in action 11 pays 30 hp and gets hurtTime 30.
            if(action == 11)
            {
                hurtTime = 30;
                hp -= 30;
            }
            enemy.hurtTime = attackAmt;
            enemy.hp -= attackAmt;
            // An enemy facing the same way turns round: 0 becomes -1 then 1, and 1 becomes 0;
            // otherwise facing is unchanged.
            enemy.facing -= (facing == enemy.facing ? 1 : 0);
            enemy.facing = Math.abs(enemy.facing);
            if(enemy.hp > 0)
            {
                // A survivor hit for under 20 on the ground gets action 3; a heavier hit or an
                // airborne one gets action 4 and stepOffset 15.
                if(attackAmt < 20)
                {
                    if(enemy.stepOffset == 0)
                    {
                        enemy.setAction(3, 0);
                    }
                    else
                    {
                        enemy.setAction(4, 0);
                        enemy.stepOffset = 15;
                    }
                }
                else
                {
                    enemy.setAction(4, 0);
                    enemy.stepOffset = 15;
                }
                return 0;
            }
            enemy.setAction(4, 0);
            enemy.stepOffset = 15;
            return ((enemy.hp + attackAmt) & 15) + (enemy.team << 16);
        }
        return -1;
    }
    
    public void setAction(int targetAction, int targetFrame)
    {
        // Action 11 from frame 0 with hp under 30 is replaced by action 1, frame 0, on the ground.
        if(targetAction == 11 && targetFrame == 0 && hp < 30)
        {
            stepOffset = 0;
            setAction(1, 0);
            return;
        }
        // GameCanvas.vibrate is called on team 0's action 11 frame 6 and on team 4's frame 7 of
        // action 10 or 11.
        if(team == 0 && targetAction == 11 && targetFrame == 6)
        {
            GameCanvas.vibrate(10, 100);
        }
        if(team == 4 && targetFrame == 7 && 
            (targetAction == 10 || targetAction == 11))
        {
            GameCanvas.vibrate(10, 100);
        }
        action = targetAction;
        frame = targetFrame;
        // pickOffset wraps frame inside the action's step run.
        sequenceIndex = actions.pickOffset(action, frame);
    }
    
    public boolean trySpecial(int input)
    {
        // low four bits select the move, the rest are the input flags
        int code = input & 0xF;
        if(code == 0)
        {
            return false;
        }
        // Codes 1 to 15 select moves 0 to 14, and the rest of input is the pressed flags: 0x52
        // picks move 1 with flags 5.
        code--;
        int check = input >> 4;
        int pos = actions.moveStarts[code];
        int numEntries = actions.moveLength(code);
        if(numEntries <= 0)
        {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < numEntries; i++)
        {
            result = false;
            // An entry matches when every bit of its mask is set in check, as mask 5 against flags
            // 7; a negative required action or frame accepts any.
            if((actions.entryInput[pos] & check) == 
                actions.entryInput[pos])
            {
                result = true;
                if(actions.entryRequiredAction[pos] >= 0)
                {
                    if(actions.entryRequiredAction[pos] == action)
                    {
                        if(actions.entryRequiredFrame[pos] >= 0 && 
                            actions.entryRequiredFrame[pos] != frame)
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
            // The first matching entry wins and pos stays on it.
            if(result)
            {
                break;
            }
            pos++;
        }
        if(result)
        {
            // Applies the entry the same way step applies a step.
            action = actions.entryNextAction[pos];
            frame = actions.entryNextFrame[pos];
            posX += (1 - (facing << 1)) * actions.entryDx[pos];
            posY += actions.entryDy[pos];
            stepOffset += actions.entryDv[pos];
            if(actions.entryFlip[pos] > 0)
            {
                facing++;
            }
            facing &= 1;
            setAction(action, frame);
        }
        return result;
    }
    
}
