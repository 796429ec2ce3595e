/*
 * Runs the whole game screen as one state machine keyed by state: splash (61 to 63), title (0),
 * start menu and character select (1), credits (3), help (99), and the three stage kinds, which
 * are battle (10), vertical story text (11) and cutscene (12). handleKey sends each key to the
 * handler for the current state. tick advances timers and the battle simulation, and paint draws
 * the current state. While fadeState is non-zero, the fade takes over both tick and paint.
 * nextStage starts a fade-out and frees the stage's assets. When the fade ends, tick enters the
 * state named by the next stageTable entry. setState leaves a stage state idle (transitionTimer 0)
 * until initState loads its assets and makes transitionTimer negative. The player, the four-slot
 * units array, the track and the parallel item arrays are shared by the update and draw methods.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen
{
	/**
	 * Fetched from the first Graphics passed to paint and reused by drawPoly and drawPopupPanel,
	 * whose fillPolygon calls take ARGB colours, so their fills can be translucent.
	 */
	private DirectGraphics directGraphics;

	/**
	 * Only defaults are set here. state -1 makes the first initState call do the initial asset
	 * load, and stageIndex -1 makes the first nextStage select stageTable entry 0.
	 */
	public GameScreen()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		polyX = new int[4];
		polyY = new int[4];
		lives = 3;
		score = 0;
		weapon = 1;
		weaponMask = 1;
		stageIndex = -1;
		// The high nibble of each entry is the asset number for the stage's map, animation or
		// text, and the low nibble is the state tick enters. For example, 0x1b gives asset 1 in
		// state 11, and 44 (0x2c) gives asset 2 in state 12.
		stageTable = new byte[] {
			0x1b, 0x1c, 0x1a, 44, 58, 60, 42, 43
		};
		linesPerPage = 8;
		enemyName = "\u9b54\u9f99";
		// paint shows three characters of this string starting at stageIndex * 3.
		stageTitles = "   \u7b2c\u4e00\u5e55   \u7b2c\u4e8c\u5e55   \u6700\u7ec8\u5e55         ";
		// Units of team trapType use unscaled hp, do not hold back the next wave, escape
		// loseLife's knockback, get no health bar and drop their items at once. Units of team
		// bossType get a wider health bar offset and the enemyName label.
		trapType = 3;
		bossType = 4;
		// -1 means no enemy health bar is shown until a hit sets it.
		lastHitIndex = -1;
		// Holds sixteen 4-bit drop entries that addItem reads.
		dropTable = 28258859568345616L;
		itemSlots = 4;
		// drawScroll writes columns of columnLength characters, with pageColumns columns to a
		// page.
		pageColumns = 9;
		columnLength = 8;
		pad = 0;
		// These lengths add up to 64, the number of characters of creditsText that drawCredits
		// draws.
		creditLineLengths = new byte[] {
			7, 1, 7, 7, 10, 1, 15, 16
		};
		creditsText = "\u52c7\u8005\u795e\u9f9f\u6597\u6076\u9f99 \u7248\u672c\uff1aV1.0\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u72ec\u5bb6\u53d1\u884c (C) ACMECO 2004Power by EXAMPLE";
		paused = false;
		pauseMenuText = "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";
		// Four 4-character labels, one for each menuCursor value from 0 to 3, read at menuCursor *
		// 4 by drawStartMenu.
		startMenuText = "\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
		GameCanvas.startBlinking();
		state = -1;
	}

	/**
	 * Only the start menu's last entry uses the callback, through callback.stop().
	 */
	public void setCallback(GameLoop gameloop)
	{
		callback = gameloop;
	}

	/**
	 * Returns a value in the inclusive range from i to j, which needs j >= i. For randomRange(-8,
	 * 9) the span is 18, so the remainder 0..17 shifted by -8 gives -8..9.
	 */
	public static int randomRange(int i, int j)
	{
		if(i == j)
			return i;
		else
			return Math.abs(random.nextInt()) % (j - i + 1) + i;
	}

	/**
	 * No key code has a case, so every release is ignored.
	 */
	public void onKeyReleased(int i)
	{
		switch(i)
		{
		default:
			return;
		}
	}

	public void onHide()
	{
	}

	/**
	 * Loads the assets for whatever state is current. Stage states wait for this call, because
	 * setState leaves their transitionTimer at 0 and tick does nothing while it is 0 or more.
	 */
	public void initState()
	{
		ready = true;
		switch(state)
		{
		case 10: // '\n'
			enterTrack();
			// enterTrack has just set -100, so the timer becomes -99 and tick starts updating the
			// battle.
			transitionTimer++;
			break;

		case 12: // '\f'
			enterCutscene();
			transitionTimer++;
			break;

		case -1: 
			splashSprite = new SpriteSet("/pl");
			short palette[] = new short[32];
			SpriteFrame.loadPalette("/p", palette, 6);
			splashSprite.applyPalette(palette);
			palette = null;
			// Every per-team array has four slots, one for each team 1 to 4 at index team - 1. The
			// units array also holds at most four enemies at a time.
			unitSprites = new SpriteSet[4];
			loadedFlags = new byte[4];
			unitActions = new ActionData[4];
			unitInputs = new int[4];
			units = new Unit[4];
			hudImage = SpriteFrame.load("/hd");
			helpText = new StringTable("/h");
			textLength = helpText.count;
			// Rounds up to whole pages: 20 help lines at 8 per page gives 2 with remainder 4, so 3
			// pages.
			pageCount = textLength / linesPerPage;
			if(textLength % linesPerPage != 0)
				pageCount++;
			titleEffect = new SoundPlayer(1);
			selectEffect = new SoundPlayer(2);
			hitEffect = new SoundPlayer(3);
			deathEffect = new SoundPlayer(4);
			comboEffect = new SoundPlayer(5);
			// transitionTimer is 0 before this point, so tick does nothing until it is made
			// negative here and the splash sequence starts counting.
			setState(61);
			transitionTimer = -100;
			break;

		case 11: // '\013'
			initStory();
			break;
		}
	}

	/**
	 * Spawns the next wave from the track's parallel spawn arrays, which are all indexed by
	 * spawnIndex. If the next entry's spawnStep is not the current step, the track advances one
	 * step and the method returns. Otherwise every entry of the next wave number goes into a free
	 * unit slot and the track seeks back to the wave's step. updateTrack calls it once no non-trap
	 * unit is active, and enterTrack calls it for the first wave.
	 */
	public void spawnUnits()
	{
		// While nextStep is positive, updateTrack is still working on a step change, so no wave
		// starts.
		if(track.nextStep > 0)
			return;
		// Every entry has been spawned, so one life is awarded and nextStage moves on to the next
		// stageTable entry.
		if(track.spawnIndex >= track.spawnCount)
		{
			lives++;
			nextStage();
			return;
		}
		// i is the wave number to spawn, one past the wave spawned last.
		int i = track.lastWave + 1;
		if(track.spawnStep[track.spawnIndex] != track.step)
		{
			track.advance();
			return;
		}
		// j scans unit slots from 0 upward. k keeps the first entry of the wave so that the seek
		// at the end uses its step.
		int j = 0;
		int k = track.spawnIndex;
		// Spawns, in list order, every entry whose spawnWave equals lastWave + 1, stopping if
		// the list runs out.
		while(track.spawnWave[track.spawnIndex] == i)
		{
			// skip unit slots that are already in use
			for(; units[j].active; j++)
				;
			byte team = track.spawnTeam[track.spawnIndex];
			// Trap units keep their listed hp. Every other unit's hp is multiplied by the track's
			// hpScale.
			if(team == trapType)
				units[j].hp = track.spawnHp[track.spawnIndex];
			else
				units[j].hp = track.spawnHp[track.spawnIndex] * track.hpScale;
			// A random phase from 0 to 31 gives each unit its own AI timing.
			units[j].aiPhase = randomRange(0, 31);
			units[j].team = team;
			// Teams start at 1 (team 0 is the player), so team - 1 picks the assets that
			// loadUnitAssets put in slot team - 1.
			units[j].setSprites(unitSprites[team - 1]);
			units[j].setActions(unitActions[team - 1]);
			// active set to true marks the slot in use. updateUnits and updateTrack clear it when
			// the unit is gone.
			units[j].active = true;
			// Spawn X is relative to the left bound prevOffset. The same +64 shift is applied to
			// animation entries in drawCutscene.
			units[j].posX = track.prevOffset + track.spawnX[track.spawnIndex] + 64;
			units[j].posY = track.spawnY[track.spawnIndex];
			units[j].stepOffset = 0;
			units[j].setAction(1, 0);
			units[j].facing = track.spawnFacing[track.spawnIndex];
			// Clears the input history left by the slot's previous occupant.
			unitInputs[j] = 0;
			j++;
			track.spawnIndex++;
			if(track.spawnIndex >= track.spawnCount)
				break;
		}
		track.lastWave = i;
		track.seek(track.spawnStep[k]);
	}

	/**
	 * Starts a 16-tick fade-out, but only if no fade is running, and frees the stage assets at
	 * once. Because stageIndex is raised now, paint's title and tick's next state, both shown at
	 * the end of the fade, already refer to the new stage.
	 */
	private void nextStage()
	{
		if(fadeState == 0)
		{
			fadeTimer = 16;
			fadeState = 1;
		}
		// Frees the title background. setState(1) loads it again when it returns to the menu.
		if(background != null)
		{
			background.release();
			background = null;
		}
		releaseResources();
		stageIndex++;
	}

	/**
	 * Frees the stage assets: the animation, the track, the text bank, the unit instances and the
	 * per-team action and sprite data. Each one is nulled after release, so the second call that
	 * nextStage followed by setState(1) makes skips them. The player, the effect sprites and the
	 * item sprites are kept.
	 */
	private void releaseResources()
	{
		if(animation != null)
		{
			animation.release();
			animation = null;
		}
		if(track != null)
		{
			track.dispose();
			track = null;
		}
		if(textBank != null)
		{
			textBank.release();
			textBank = null;
		}
		int i;
		for(i = 0; i < 4; i++)
			if(units[i] != null)
			{
				units[i].dispose();
				units[i] = null;
			}

		for(i = 0; i < 4; i++)
		{
			if(unitActions[i] != null)
			{
				unitActions[i].release();
				unitActions[i] = null;
			}
			if(unitSprites[i] != null)
			{
				unitSprites[i].release();
				unitSprites[i] = null;
			}
		}

	}

	/**
	 * Clears inputBuffer first so that keys pressed in the pause menu do not carry over as player
	 * moves. The cursor wraps over 0 to 2: resume, toggle sound between 0 and maxGain, and quit.
	 * Quit sets dialogState 2, which handleKey then sends to handleDialogKey ahead of this method.
	 */
	public void handlePauseKey(int i)
	{
		GameCanvas.inputBuffer = 0;
		switch(i)
		{
		case -7: 
			paused = false;
			break;

		case -6:
		case Canvas.KEY_NUM5:
			switch(menuCursor)
			{
			case 0: // '\0'
				paused = false;
				break;

			case 1: // '\001'
				SoundPlayer.gain = SoundPlayer.gain != 0 ? 0 : SoundPlayer.maxGain;
				break;

			case 2: // '\002'
				dialogState = 2;
				break;
			}
			break;

		case -4:
		case Canvas.KEY_NUM6:
			menuCursor++;
			stateTimer = 0;
			if(menuCursor > 2)
				menuCursor = 0;
			break;

		case -3:
		case Canvas.KEY_NUM4:
			menuCursor--;
			stateTimer = 0;
			if(menuCursor < 0)
				menuCursor = 2;
			break;
		}
	}

	/**
	 * subState 0 is the four-entry start menu and subState 1 is character select, and both wrap
	 * the cursor. Choosing Start in character select resets lives and score, then calls nextStage
	 * to fade into the first stage.
	 */
	public void handleMenuKey(int i)
	{
		switch(subState)
		{
		case 0: // '\0'
			switch(i)
			{
			case -6:
			case Canvas.KEY_NUM5:
				switch(menuCursor)
				{
				case 0: // '\0'
					subState = 1;
					menuCursor = 0;
					break;

				case 1: // '\001'
					setState(99);
					pageIndex = 0;
					break;

				case 2: // '\002'
					setState(3);
					break;

				case 3: // '\003'
					callback.stop();
					break;
				}
				break;

			case -4:
			case Canvas.KEY_NUM6:
				menuCursor++;
				stateTimer = 0;
				if(menuCursor > 3)
					menuCursor = 0;
				selectEffect.replay();
				break;

			case -3:
			case Canvas.KEY_NUM4:
				menuCursor--;
				stateTimer = 0;
				if(menuCursor < 0)
					menuCursor = 3;
				selectEffect.replay();
				break;

			default:
				return;
			}
			return;

		case 1: // '\001'
			switch(i)
			{
			case -7: 
				subState = 0;
				menuCursor = 0;
				break;

			case -6:
			case Canvas.KEY_NUM5:
				// nextStage increments stageIndex, so -1 starts at the first stageTable entry. With
				// 2 lives the player gets three attempts before loseLife raises dialogState 1.
				stageIndex = -1;
				lives = 2;
				score = 0;
				nextStage();
				break;

			case -4:
			case Canvas.KEY_NUM6:
				// Each of the four characters gets its own palette and action data. Cursor 0 or 1
				// uses palette 1 + cursor, and cursor 2 or 3 uses palette 11 + cursor, so 2 gives
				// 13 and 3 gives 14. Action data is "/az1" to "/az4". The player object built in
				// setState(63) is reused and gets the new actions and recoloured sprites.
				if(menuCursor < 3)
				{
					menuCursor++;
					if(menuCursor < 2)
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor);
					else
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor + 10);
					playerActions = new ActionData("/az" + (menuCursor + 1));
					player.actions = playerActions;
					playerSprites.applyPalette(spriteData);
				} else
				{
					// Moving right from the fourth character wraps to the first.
					menuCursor = 0;
					if(menuCursor < 2)
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor);
					else
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor + 10);
					System.out.println(menuCursor);
					playerActions = new ActionData("/az" + (menuCursor + 1));
					player.actions = playerActions;
					playerSprites.applyPalette(spriteData);
				}
				selectEffect.replay();
				break;

			case -3:
			case Canvas.KEY_NUM4:
				if(menuCursor > 0)
				{
					menuCursor--;
					if(menuCursor < 2)
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor);
					else
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor + 10);
					playerActions = new ActionData("/az" + (menuCursor + 1));
					player.actions = playerActions;
					playerSprites.applyPalette(spriteData);
				} else
				{
					// Moving left from the first character wraps to the fourth.
					menuCursor = 3;
					if(menuCursor < 2)
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor);
					else
						SpriteFrame.loadPalette("/p", spriteData, 1 + menuCursor + 10);
					playerActions = new ActionData("/az" + (menuCursor + 1));
					player.actions = playerActions;
					playerSprites.applyPalette(spriteData);
				}
				selectEffect.replay();
				break;
			}
			break;
		}
	}

	/**
	 * KEY_NUM0 cycles through the weapons the player owns, -6 pauses, and KEY_NUM5 picks up the
	 * first item close enough to the player.
	 */
	private void handleBattleKey(int i)
	{
		switch(i)
		{
		case Canvas.KEY_NUM0:
			// Weapon j+1 is available when bit j of weaponMask is set. Starting at weapon % 3
			// tries the weapon after the current one. With weapon 1 and mask 5, weapon 2 is
			// skipped and weapon 3 is selected. The search stops on coming back round to the
			// current weapon.
			int j = weapon % 3;
			do
			{
				if((1 << j & weaponMask) <= 0)
				{
					j++;
					j %= 3;
				} else
				{
					loadWeaponSprites(j + 1);
					break;
				}
				if(j + 1 == weapon)
					break;
			} while(true);
			break;

		case -6:
			paused = true;
			menuCursor = 0;
			break;

		case Canvas.KEY_NUM5:
			int k = 0;
			do
			{
				if(k >= itemSlots)
					break;
				// Items still waiting for their unit to die have itemY -100, so the 5-pixel depth
				// test always rejects them.
				if(itemType[k] > 0 && Math.abs(itemY[k] - player.posY) <= 5)
				{
					// l is half the item sprite's width, and the player must be strictly inside
					// that band around itemX. A 16-pixel sprite at itemX 100 needs player.posX
					// from 93 to 107.
					int l = itemSprites.frames[itemType[k]].width >> 1;
					if(player.posX < itemX[k] + l && player.posX > itemX[k] - l)
					{
						collectItem(k);
						player.setAction(12, 0);
						GameCanvas.inputBuffer = 0;
						break;
					}
				}
				k++;
			} while(true);
			break;
		}
	}

	/**
	 * dialogState 1 is game over, which only -6 closes, returning to the menu. dialogState 2 is
	 * the quit prompt: -7 cancels back to the pause menu and -6 returns to the menu. setState(1)
	 * frees the stage.
	 */
	private void handleDialogKey(int i)
	{
		switch(dialogState)
		{
		case 1: // '\001'
			switch(i)
			{
			case -6:
				dialogState = -1;
				paused = false;
				setState(1);
				break;
			}
			break;

		case 2: // '\002'
			switch(i)
			{
			case -7: 
				dialogState = -1;
				break;

			case -6:
				dialogState = -1;
				paused = false;
				setState(1);
				break;
			}
			break;
		}
	}

	/**
	 * Sends each key to the handler for the current state. In battle an open dialog comes first,
	 * then the pause menu, then the battle controls.
	 */
	public void handleKey(int i)
	{
		switch(state)
		{
		case 11: // '\013'
			if(textDone && fadeState == 0)
				switch(i)
				{
				case -6:
				case Canvas.KEY_NUM5:
					nextStage();
					break;
				}
			// fall through

		case 12: // '\f'
			// The fadeState checks keep a second nextStage from advancing stageIndex again while a
			// fade runs.
			if(fadeState == 0 && i == -7)
				nextStage();
			break;

		case 0: // '\0'
			// On the title screen every key code except 0xFFFFFFF goes to the menu.
			if(i != 0xFFFFFFF)
				setState(1);
			break;

		case 1: // '\001'
			handleMenuKey(i);
			break;

		case 99: // 'c'
			handleHelpKey(i);
			break;

		case 10: // '\n'
			if(dialogState > 0)
			{
				handleDialogKey(i);
				break;
			}
			if(paused)
				handlePauseKey(i);
			else
				handleBattleKey(i);
			break;

		case 3: // '\003'
			if(i == -7)
				setState(1);
			break;
		}
	}

	/**
	 * A fade takes priority over everything. Fade-out (1) counts fadeTimer down from 16, then
	 * switches to fade-in (-1) for 16 more ticks and sets the next state. Past the end of
	 * stageTable that state is the menu. Otherwise it is the low nibble of the entry, so
	 * stageIndex 2 gives 0x1a & 0xf = 10, a battle. No state logic runs during a fade or while
	 * transitionTimer is 0 or more.
	 */
	public void tick()
	{
		if(fadeState == -1)
		{
			fadeTimer--;
			if(fadeTimer == 0)
				fadeState = 0;
			return;
		}
		if(fadeState == 1)
		{
			fadeTimer--;
			if(fadeTimer == 0)
			{
				fadeState = -1;
				fadeTimer = 16;
				if(stageIndex >= stageTable.length)
					setState(1);
				else
					setState(stageTable[stageIndex] & 0xf);
			}
			return;
		}
		if(transitionTimer >= 0)
			return;
		switch(state)
		{
		default:
			break;

		case 0: // '\0'
		case 1: // '\001'
			// stateTimer cycles 0 to 7. paint shows the title prompt only when it is under 4, so
			// the prompt blinks four ticks on and four off.
			stateTimer++;
			stateTimer &= 7;
			break;

		case 10: // '\n'
			updateBattle();
			break;

		case 61: // '='
			// The first splash screen lasts 21 ticks.
			stateTimer++;
			if(stateTimer > 20)
				setState(62);
			break;

		case 62: // '>'
			// The second splash screen slides its frame in for 6 ticks (subState 0), holds or
			// shifts it for 6 more (subState 1), and then goes to state 63.
			if(subState == 0)
			{
				stateTimer++;
				if(stateTimer > 5)
				{
					subState = 1;
					stateTimer = 0;
				}
			} else
			{
				stateTimer++;
				if(stateTimer > 5)
					setState(63);
			}
			break;

		case 63: // '?'
			// State 63 lasts two ticks before the title screen. Entering it builds the player.
			subState++;
			if(subState == 2)
				setState(0);
			break;
		}
	}

	/**
	 * Runs the AI for each active unit. It keeps each unit's input history in unitInputs, picks a
	 * new 4-bit input, feeds it to the unit, then handles death, knockout and clamping to the
	 * playfield.
	 */
	public void updateUnits()
	{
		for(int i = 0; i < 4; i++)
		{
			if(!units[i].active)
				continue;
			// Trims the history to the bits GameCanvas.inputMask keeps.
			unitInputs[i] &= GameCanvas.inputMask;
			// unitInputs holds a run of 4-bit inputs with the newest in the low nibble. After this
			// shift, j is the previous input.
			if((unitInputs[i] & 0xf) != 0)
				unitInputs[i] <<= 4;
			int j = unitInputs[i] >> 4 & 0xf;
			int l = 0;
			// Input 4 is forced when the unit is over 20 pixels left of the player with facing 1,
			// or over 20 pixels right with facing 0. Otherwise a random value is drawn, and a
			// negative draw repeats the previous input j. For j = 2, speedTable gives 6 and the
			// range is -48..9, so 48 of 58 outcomes repeat the input, and a draw of 0 adds
			// nothing.
			if((units[i].posX + 20 < player.posX && units[i].facing == 1) || (units[i].posX - 20 > player.posX && units[i].facing == 0))
				l = 4;
			else
				l = randomRange(-(speedTable[j] << 3), 9);
			if(l < 0)
				unitInputs[i] += j;
			else
				unitInputs[i] += l;
			// When trySpecial accepts the history, shifting it opens a fresh nibble. Otherwise the
			// unit just steps its current action.
			if(units[i].trySpecial(unitInputs[i]))
				unitInputs[i] <<= 4;
			else
				units[i].step();
			// Action 0 means the unit has finished. It scores team * 100 (400 for team 4), places
			// any pending drop at its position and frees the slot.
			if(units[i].action == 0)
			{
				score += units[i].team * 100;
				// a pending drop holds the unit index in itemX until that unit is gone
				for(int k = 0; k < itemSlots; k++)
					if(itemX[k] == i)
					{
						itemX[k] = units[i].posX;
						itemY[k] = units[i].posY;
						break;
					}

				units[i].active = false;
				continue;
			}
			// A unit at 0 hp or less is moved from action 1 to action 2.
			if(units[i].action == 1 && units[i].hp <= 0)
				units[i].setAction(2, 0);
			// Units are clamped to depth 0..50 and to the track's current bounds from prevOffset
			// to offset. Any clamp clears the unit's input history.
			if(units[i].posY < 0)
			{
				unitInputs[i] = 0;
				units[i].posY = 0;
			}
			if(units[i].posY > 50)
			{
				unitInputs[i] = 0;
				units[i].posY = 50;
			}
			if(units[i].posX < track.prevOffset)
			{
				unitInputs[i] = 0;
				units[i].posX = track.prevOffset;
			}
			if(units[i].posX > track.offset)
			{
				unitInputs[i] = 0;
				units[i].posX = track.offset;
			}
		}

	}

	/**
	 * Runs both directions of combat for each active unit. player.attack returns a negative value
	 * for a miss. A hit scores the unit's current hurtTime before the weapon bonus is added,
	 * records the unit for the health bar and clears its input history. A positive result also
	 * goes to addItem together with the unit index. A hit on the player clears the player's
	 * buffered input and vibrates when the player is in action 4.
	 */
	private void checkHits()
	{
		for(int i = 0; i < 4; i++)
		{
			if(!units[i].active)
				continue;
			int j = player.attack(units[i]);
			if(j >= 0)
			{
				score += units[i].hurtTime;
				// weapon holds the current weapon number set by loadWeaponSprites. Weapons 2
				// and 3 add 20 to hurtTime against two teams each.
				switch(weapon)
				{
				case 2: // '\002'
					switch(units[i].team)
					{
					case 1: // '\001'
						units[i].hurtTime += 20;
						break;

					case 4: // '\004'
						units[i].hurtTime += 20;
						break;
					}
					break;

				case 3: // '\003'
					switch(units[i].team)
					{
					case 2: // '\002'
						units[i].hurtTime += 20;
						break;

					case 4: // '\004'
						units[i].hurtTime += 20;
						break;
					}
					break;
				}
				lastHitIndex = i;
				unitInputs[i] = 0;
				if(j > 0)
					addItem(j + (i << 24));
			}
			if(units[i].attack(player) >= 0)
			{
				if(player.action == 4)
					GameCanvas.vibrate(50, 120);
				GameCanvas.inputBuffer = 0;
			}
		}

	}

	/**
	 * Takes a life. Dropping below zero opens the game-over dialog and leaves the battle frozen.
	 * Otherwise the player respawns 30 pixels right of the screen's left edge with full hp and
	 * only weapon 1. Every active non-trap unit is put into action 4 with stepOffset 15.
	 */
	public void loseLife()
	{
		lives--;
		if(lives < 0)
		{
			dialogState = 1;
			return;
		}
		weaponMask = 1;
		GameCanvas.inputBuffer = 0;
		player.hp = 400;
		player.posX = track.scrollX + 30;
		player.posY = 20;
		player.stepOffset = 60;
		player.facing = 0;
		GameCanvas.invertMapping = false;
		player.setAction(13, 0);
		for(int i = 0; i < 4; i++)
		{
			if(units[i].active && units[i].team != trapType)
			{
				units[i].setAction(4, 0);
				units[i].stepOffset = 15;
			}
		}

		loadWeaponSprites(1);
	}

	/**
	 * Runs one battle frame in a fixed order: the player's input and step, then the unit AI,
	 * player clamping, hits, camera and track. Hits are checked after both sides have moved and
	 * been clamped. The track check comes last, so units freed this frame already count as gone
	 * when deciding whether to spawn.
	 */
	public void updateBattle()
	{
		if(paused)
			return;
		if(dialogState > 0)
			return;
		if(player.action == 0)
		{
			loseLife();
			return;
		}
		frameCounter++;
		boolean flag = player.trySpecial(GameCanvas.inputBuffer);
		// Sounds are tied to frame 0 so they play once as an action starts, not on every frame of
		// it.
		if(player.frame == 0)
		{
			switch(player.action)
			{
			case 7: // '\007'
				hitEffect.replay();
				break;

			case 8: // '\b'
				hitEffect.replay();
				break;

			case 9: // '\t'
				comboEffect.replay();
				break;

			case 10: // '\n'
				deathEffect.replay();
				break;
			}
		}
		if(!flag)
			player.step();
		else
			GameCanvas.inputBuffer <<= 4;
		// Copies the player's facing into GameCanvas.invertMapping every frame. loseLife sets it
		// back to false.
		GameCanvas.invertMapping = player.facing != 0;
		if(player.action == 1 && player.hp <= 0)
			player.setAction(2, 0);
		updateUnits();
		if(player.posY < 0)
			player.posY = 0;
		if(player.posY > 50)
			player.posY = 50;
		if(player.posX < track.prevOffset)
			player.posX = track.prevOffset;
		if(player.posX > track.offset)
			player.posX = track.offset;
		checkHits();
		moveCamera();
		updateTrack();
	}

	/**
	 * While nextStep is positive, the track either seeks toward that step or, once scrollX is at
	 * or below offset minus that step's width, moves the left bound prevOffset up to scrollX.
	 * Units and placed items left of the new bound are removed. Whenever no non-trap unit is
	 * active, spawnUnits is asked for the next wave.
	 */
	private void updateTrack()
	{
		if(track.nextStep > 0)
		{
			if(track.scrollX <= track.offset - track.stepWidths[track.nextStep])
			{
				track.prevOffset = track.scrollX;
				for(int i = 0; i < 4; i++)
				{
					if(units[i].active && units[i].posX < track.scrollX)
						units[i].active = false;
				}

				for(int ii = 0; ii < itemSlots; ii++)
				{
					if(itemType[ii] > 0 && itemX[ii] < track.scrollX)
						itemType[ii] = 0;
				}

			} else
			{
				track.seek(track.nextStep);
			}
		}
		boolean flag = true;
		for(int j = 0; j < 4; j++)
			if(units[j].active && units[j].team != trapType)
			{
				flag = false;
				break;
			}

		if(flag)
			spawnUnits();
	}

	/**
	 * Keeps the player a quarter of the screen from the edge behind them. If the player is more
	 * than 5 pixels from that spot the camera moves 5 pixels per frame, and within 5 pixels it
	 * snaps. On a 128-pixel screen the spot is x 32 for facing 0 or x 96 otherwise, and a player
	 * at screen x 50 facing 0 scrolls right 5 pixels per frame. scrollX is then clamped so the
	 * view stays between prevOffset and offset.
	 */
	private void moveCamera()
	{
		if(player.facing == 0)
			cameraX = GameLoop.screenWidth >> 2;
		else
			cameraX = GameLoop.screenWidth - (GameLoop.screenWidth >> 2);
		int i = player.posX - track.scrollX;
		if(Math.abs(i - cameraX) < 5)
		{
			track.scrollX = player.posX - cameraX;
		} else
		{
			if(i > cameraX)
				track.scrollX += 5;
			if(i < cameraX)
				track.scrollX -= 5;
		}
		if(track.scrollX < track.prevOffset)
			track.scrollX = track.prevOffset;
		if(track.scrollX + GameLoop.screenWidth > track.offset)
			track.scrollX = track.offset - GameLoop.screenWidth;
	}

	/**
	 * Fills black in steps of 8 pixels, with i from 1 to 16. With flag false a bar grows from the
	 * left edge to i * 8 wide. With flag true the black covers from i * 8 to the right edge and
	 * shrinks as i grows. paint passes 17 - fadeTimer, so fadeTimer 16 gives 8 pixels and
	 * fadeTimer 1 gives 128.
	 */
	private void drawWipe(Graphics g, int i, boolean flag)
	{
		g.setColor(0);
		g.fillRect(flag ? i << 3 : 0, 0, flag ? GameLoop.screenWidth - (i << 3) : i << 3, GameLoop.screenHeight);
	}

	private void initStory()
	{
		textBank = null;
		// The high nibble of the stage entry picks the text table, so 0x1b loads "/t1".
		textBank = new StringTable("/t" + (stageTable[stageIndex] >> 4));
		scrollColumn = 0;
		scrollRow = 0;
		textIndex = 0;
		textDone = false;
		// A negative timer lets tick run again. handleKey advances only after textDone.
		transitionTimer = -100;
	}

	/**
	 * Only slots whose loadedFlags entry is positive get assets, and that entry is also the
	 * palette number used to recolour the team's sprites.
	 */
	private void loadUnitAssets(int i)
	{
		if(loadedFlags[i] <= 0)
			return;
		unitActions[i] = new ActionData("/a" + (i + 1));
		short palette[] = new short[32];
		SpriteFrame.loadPalette("/p", palette, loadedFlags[i]);
		unitSprites[i] = new SpriteSet("/p" + (i + 1));
		unitSprites[i].applyPalette(palette);
		palette = null;
	}

	private void enterCutscene()
	{
		// units[0] alone draws every non-player animation entry, and drawCutscene reconfigures it
		// for each one.
		animation = new Animation(stageTable[stageIndex] >> 4);
		// flashState -1 means no popup is open, so the first drawCutscene call reads an animation
		// frame.
		flashState = -1;
		flashDelay = 0;
		flashTimer = 0;
		player.hp = 400;
		textBank = new StringTable("/mt" + (stageTable[stageIndex] >> 4));
		units[0] = new Unit();
		units[0].setEffects(effectSprites);
		for(int i = 0; i < 4; i++)
			loadUnitAssets(i);

		transitionTimer = -100;
	}

	/**
	 * Builds a battle stage: a new map from the entry's high nibble, the player reset to x 20 and
	 * depth 20, four fresh unit slots, per-team assets and empty item slots. spawnUnits runs last
	 * because it needs the track, the units and the assets in place.
	 */
	private void enterTrack()
	{
		track = new ScrollingMap(stageTable[stageIndex] >> 4);
		player.hp = 400;
		player.posX = 20;
		player.posY = 20;
		player.stepOffset = 0;
		player.facing = 0;
		player.setAction(1, 0);
		dialogState = -1;
		for(int i = 0; i < 4; i++)
			units[i] = new Unit();

		for(int ii = 0; ii < 4; ii++)
			units[ii].setEffects(effectSprites);

		for(int j = 0; j < 4; j++)
			loadUnitAssets(j);

		for(int k = 0; k < itemSlots; k++)
			itemType[k] = 0;

		spawnUnits();
		transitionTimer = -100;
	}

	/**
	 * Sets the state and resets stateTimer and subState, then runs that state's entry work. State
	 * 0 drops the splash sprite and creates the item sprites and arrays, which last for the rest
	 * of the game. State 1 frees any stage, reloads the background if nextStage released it and
	 * clears the fade. State 61 must come before 63, because loadWeaponSprites and
	 * player.setEffects in 63 use the effectSprites created in 61.
	 */
	public void setState(int i)
	{
		state = i;
		stateTimer = 0;
		subState = 0;
		switch(state)
		{
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
			// A zero timer makes tick skip these states until initState loads their assets and
			// makes it negative.
			transitionTimer = 0;
			break;

		case 0: // '\0'
			background = SpriteFrame.load("/c");
			splashSprite.release();
			splashSprite = null;
			itemSprites = new SpriteSet("/pi");
			short palette[] = new short[32];
			SpriteFrame.loadPalette("/p", palette, 0);
			itemSprites.applyPalette(palette);
			palette = null;
			itemX = new int[itemSlots];
			itemY = new int[itemSlots];
			itemType = new byte[itemSlots];
			titleEffect.playLooped();
			GameCanvas.startPulse(50L);
			break;

		case 1: // '\001'
			GameCanvas.startBlinking();
			titleEffect.stop();
			menuCursor = 0;
			releaseResources();
			if(background == null)
				background = SpriteFrame.load("/c");
			fadeState = 0;
			fadeTimer = 0;
			break;

		case 61: // '='
			effectSprites = new SpriteSet("/pa");
			break;

		case 63: // '?'
			loadWeaponSprites(1);
			spriteData = new short[32];
			SpriteFrame.loadPalette("/p", spriteData, 1);
			playerSprites = new SpriteSet("/pz");
			playerSprites.applyPalette(spriteData);
			playerActions = new ActionData("/az1");
			player = new Unit(playerSprites, playerActions);
			player.hp = 400;
			player.setEffects(effectSprites);
			player.team = 0;
			break;
		}
	}

	/**
	 * Fills the rectangle at (i, j) with width k and height l through DirectGraphics in ARGB
	 * colour i1. An alpha byte below 0xff, as in 0x80010000, gives a translucent band instead of
	 * what Graphics.fillRect would draw.
	 */
	private void drawPoly(int i, int j, int k, int l, int i1)
	{
		polyX[0] = i;
		polyX[1] = i + k;
		polyX[2] = i + k;
		polyX[3] = i;
		polyY[0] = j;
		polyY[1] = j;
		polyY[2] = j + l;
		polyY[3] = j + l;
		directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, i1);
	}

	private void drawCredits(Graphics g)
	{
		g.setColor(0x115500);
		g.fillRoundRect(1, 1, GameLoop.screenWidth - 2, GameLoop.screenHeight - 2, 10, 10);
		g.setColor(65280);
		g.drawRoundRect(1, 1, GameLoop.screenWidth - 3, GameLoop.screenHeight - 3, 10, 10);
		g.setColor(0xffffff);
		// Eight lines start at y 10 and are 13 pixels apart.
		int i = 10;
		int j = 0;
		for(int k = 0; k < 8; k++)
		{
			// creditsText is cut into 8 lines of creditLineLengths[k] chars. Their sum must not
			// exceed the text length.
			g.drawSubstring(creditsText, j, creditLineLengths[k], 5, i, 20);
			i += 13;
			j += creditLineLengths[k];
		}

		drawRightSoftKey(g, "\u8fd4\u56de", 0xffffff);
	}

	/**
	 * During fade-out only the wipe is drawn, plus the new stage's three-character title on the
	 * last tick. During fade-in the stage's backdrop is drawn under a shrinking wipe, with the HUD
	 * for battles and cutscenes. Any exception thrown while drawing a normal state is caught and
	 * ends the frame.
	 */
	public void paint(Graphics g)
	{
		if(directGraphics == null)
			directGraphics = DirectUtils.getDirectGraphics(g);
		g.setFont(font);
		if(fadeState == 1)
		{
			drawWipe(g, 17 - fadeTimer, false);
			if(fadeTimer <= 1)
			{
				g.setColor(0xffffff);
				// stageIndex was already raised by nextStage, so stageIndex 1 shows characters 3
				// to 5, the title of the stage about to start.
				g.drawSubstring(stageTitles, stageIndex * 3, 3, GameLoop.screenWidth >> 1, 40, 17);
			}
			return;
		}
		if(fadeState == -1)
		{
			switch(state)
			{
			case 10: // '\n'
				if(track != null)
				{
					track.render(g, GameLoop.screenWidth);
					drawWipe(g, 17 - fadeTimer, true);
					drawHud(g);
				}
				break;

			case 12: // '\f'
				if(animation != null)
				{
					animation.draw(g, GameLoop.screenWidth);
					drawWipe(g, 17 - fadeTimer, true);
					drawHud(g);
				}
				break;

			case 11: // '\013'
				drawWipe(g, 17 - fadeTimer, true);
				break;
			}
			return;
		}
		try {
		switch(state)
		{
		case 0: // '\0'
			background.draw(g, 0, 0, 0);
			int i = 79;
			drawPoly(0, i, GameLoop.screenWidth, 16, 0x80010000);
			if(stateTimer < 4)
			{
				g.setColor(0xffffff);
				g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameLoop.screenWidth >> 1, i + 2, 17);
			}
			// Each line is drawn in black one pixel down and right, then in white on top, to give
			// a drop shadow.
			g.setColor(0);
			g.drawString("\u6e38\u620f\u7ad9", (GameLoop.screenWidth >> 1) + 1, 103, 17);
			g.drawString("www.game.example", (GameLoop.screenWidth >> 1) + 1, 117, 17);
			g.setColor(0xffffff);
			g.drawString("\u6e38\u620f\u7ad9", GameLoop.screenWidth >> 1, 102, 17);
			g.drawString("www.game.example", GameLoop.screenWidth >> 1, 116, 17);
			break;

		case 10: // '\n'
			drawBattleView(g);
			if(dialogState > 0)
			{
				drawDialog(g);
				break;
			}
			if(paused)
				drawPauseMenu(g);
			break;

		case 63: // '?'
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			splashSprite.frames[0].draw(g, 5, 5, 0);
			splashSprite.frames[1].draw(g, 130 - splashSprite.frames[1].width - 5, 78, 0);
			break;

		case 62: // '>'
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			splashSprite.frames[0].draw(g, 5, 5, 0);
			if(subState == 0)
				splashSprite.frames[1].draw(g, stateTimer * 26 - splashSprite.frames[1].width, 78, 0);
			else
				splashSprite.frames[1].draw(g, 130 - splashSprite.frames[1].width - stateTimer, 78, 0);
			break;

		case 61: // '='
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			splashSprite.frames[0].draw(g, 5, 5, 0);
			break;

		case 3: // '\003'
			drawCredits(g);
			break;

		case 1: // '\001'
			if(subState == 0)
			{
				background.draw(g, 0, 0, 0);
				drawStartMenu(g);
			} else
			{
				drawCharacterSelect(g);
			}
			break;

		case 12: // '\f'
			drawCutscene(g);
			break;

		case 11: // '\013'
			drawScroll(g);
			break;

		case 99: // 'c'
			drawHelp(g);
			break;

		default:
			break;
		}
		} catch(Exception ex) {}
	}

	/**
	 * Draws the player sprite with the chosen character's actions, a name, a weapon label and
	 * three rows of 8-pixel squares, 10 pixels apart, as stat bars. The squares per row for
	 * characters 0 to 3 are 5/3/2, 6/4/6, 4/6/5 and 4/7/4. enterTrack later resets the player
	 * position set here.
	 */
	private void drawCharacterSelect(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		int i = 42;
		player.posX = 28;
		player.posY = i;
		player.draw(g, 0, 0);
		g.setColor(0xff0000);
		g.drawString("<", 3, i - 25, 20);
		g.drawString(">", 51, i - 25, 20);
		int j = 47;
		g.setColor(0xffffff);
		g.drawString("\u64c5\u957f\u6b66\u5668\uff1a", 32, j, 17);
		j += 17;
		g.drawString("\u653b\u51fb\u529b\u91cf\uff1a", 32, j, 17);
		j += 17;
		g.drawString("\u9632\u5fa1\u529b\u91cf\uff1a", 32, j, 17);
		j += 17;
		g.drawString("\u653b\u51fb\u8303\u56f4\uff1a", 32, j, 17);
		int k = 47;
		switch(menuCursor)
		{
		case 0: // '\0'
			g.setColor(0xffffff);
			g.drawString("\u62c9\u6590\u5c14", 90, k - 28, 17);
			g.setColor(0xff0000);
			g.drawString("\u5fcd\u8005\u53c9", 58, k, 20);
			k += 19;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			break;

		case 1: // '\001'
			g.setColor(0xffffff);
			g.drawString("\u8fbe\u82ac\u5947", 90, k - 28, 17);
			g.setColor(0xff0000);
			g.drawString("\u957f\u5251", 58, k, 20);
			k += 19;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			g.fillRect(108, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			g.fillRect(108, k, 8, 8);
			break;

		case 2: // '\002'
			g.setColor(0xffffff);
			g.drawString("\u7c73\u5f00\u6717\u57fa\u7f57", 90, k - 28, 17);
			g.setColor(0xff0000);
			g.drawString("\u53cc\u8282\u68cd", 58, k, 20);
			k += 19;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			g.fillRect(108, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			break;

		case 3: // '\003'
			g.setColor(0xffffff);
			g.drawString("\u7231\u56e0\u65af\u5766", 90, k - 28, 17);
			g.setColor(0xff0000);
			g.drawString("\u76f4\u68cd", 58, k, 20);
			k += 19;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			g.fillRect(98, k, 8, 8);
			g.fillRect(108, k, 8, 8);
			g.fillRect(118, k, 8, 8);
			k += 17;
			g.fillRect(58, k, 8, 8);
			g.fillRect(68, k, 8, 8);
			g.fillRect(78, k, 8, 8);
			g.fillRect(88, k, 8, 8);
			break;
		}
		drawLeftSoftKey(g, "\u5f00\u59cb", 0xffffff);
		drawRightSoftKey(g, "\u8fd4\u56de", 0xffffff);
	}

	/**
	 * Pending drops have itemY -100, so only placed items are drawn. Each is centred on itemX with
	 * its bottom at the track's baseY plus itemY.
	 */
	private void drawItems(Graphics g)
	{
		for(int i = 0; i < itemSlots; i++)
			if(itemType[i] > 0 && itemY[i] >= 0)
			{
				int j = -track.scrollX + itemX[i] - (itemSprites.frames[itemType[i]].width >> 1);
				int k = track.baseY + itemY[i] - itemSprites.frames[itemType[i]].height;
				itemSprites.frames[itemType[i]].draw(g, j, k, 0);
			}

	}

	/**
	 * The hp bar is hp / 8 pixels, so the full 400 fills 50 pixels inside the 51-wide frame.
	 * Recent damage shows as a dark red bar after it. That bar shrinks as this method takes one
	 * from hurtTime on each paint.
	 */
	private void drawHud(Graphics g)
	{
		g.setColor(0xf8bf24);
		g.fillRect(0, GameLoop.screenHeight - 32, GameLoop.screenWidth, 32);
		g.setColor(0x49aada);
		g.drawRect(1, GameLoop.screenHeight - 31, GameLoop.screenWidth - 3, 29);
		g.setColor(0xffffff);
		g.drawString("\u00d7" + lives, 85, 116, 20);
		g.drawString(score + "", 44, 105, 20);
		hudImage.draw(g, 2, 88, 0);
		int i = 32;
		int j = 121;
		g.setColor(0);
		g.drawRect(i - 1, j - 1, 51, 4);
		g.setColor(0xffff00);
		g.fillRect(i, j, player.hp >> 3, 3);
		if(player.hurtTime > 0)
		{
			g.setColor(0x880000);
			g.fillRect(i + (player.hp >> 3), j, player.hurtTime >> 3, 3);
			player.hurtTime--;
		}
	}

	/**
	 * Draws one enemy's bar and returns its index while that unit is active. It returns -1 for a
	 * trap, an inactive unit or no unit, which clears lastHitIndex. For hp 160 and hurtTime 40 the
	 * black shadow is 25 pixels wide, yellow covers 20 and red the next 5. A red cross marks a
	 * unit at 0 hp or less, and a boss also gets its name label.
	 */
	private int drawUnitHealth(Graphics g, int i)
	{
		if(i < 0)
			return -1;
		if(units[i].team == trapType)
			return -1;
		int j = 20;
		if(units[i].team == bossType)
			j = 45;
		if(units[i].active)
		{
			g.setColor(0);
			g.fillRect(j, 3, units[i].hp + units[i].hurtTime >> 3, 4);
			g.setColor(0xffff00);
			g.fillRect(j, 2, units[i].hp >> 3, 4);
			if(units[i].hurtTime > 0)
			{
				g.setColor(0x880000);
				g.fillRect(j + (units[i].hp >> 3), 2, units[i].hurtTime >> 3, 4);
				units[i].hurtTime--;
			}
			if(units[i].team == bossType)
			{
				g.setColor(0);
				g.drawString(enemyName, 3, 2, 20);
				g.setColor(0xffff00);
				g.drawString(enemyName, 2, 1, 20);
			}
			if(units[i].hp <= 0)
			{
				g.setColor(0xff0000);
				g.drawLine(1, 2, 13, 14);
				g.drawLine(13, 2, 1, 14);
			}
			return i;
		} else
		{
			return -1;
		}
	}

	private void drawPopupPanel(Graphics g, int i)
	{
		// j runs 0 to 5. In state 1 it equals flashTimer and falls as the panel opens, and in
		// state 0 it is 5 - flashTimer and rises as it closes. The panel is screenWidth - 2 - 25j
		// wide and 30 - 6j high, so at j 5 its height is 0. When i is 0 it also drops by 6j.
		int j = 0;
		switch(flashState)
		{
		case 0: // '\0'
			j = 5 - flashTimer;
			break;

		case 1: // '\001'
			j = flashTimer;
			break;
		}
		g.setColor(0);
		g.fillRoundRect(2, 50 + (i != 0 ? 0 : j * 6), GameLoop.screenWidth - 2 - j * 25, 30 - j * 6, 4, 4);
		g.setColor(0xffffff);
		g.fillRoundRect(0, 48 + (i != 0 ? 0 : j * 6), GameLoop.screenWidth - 2 - j * 25, 30 - j * 6, 3, 3);
		g.setColor(0);
		// The black bands at the top and just above the HUD are drawn in every state of the popup.
		g.fillRect(0, 0, GameLoop.screenWidth, 12);
		g.fillRect(0, GameLoop.screenHeight - 44, GameLoop.screenWidth, 12);
		if(flashTimer > 0)
			return;
		if(i != 0)
		{
			return;
		} else
		{
			// speech bubble tail: dark shadow first, then the white tail one pixel up-left
			polyX[0] = 27;
			polyX[1] = 34;
			polyX[2] = 22;
			polyX[3] = 21;
			polyY[0] = 79;
			polyY[1] = 79;
			polyY[2] = 85;
			polyY[3] = 85;
			directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0xff000000);
			polyX[0] -= 2;
			polyX[1] -= 2;
			polyX[2] -= 2;
			polyX[3] -= 2;
			polyY[0]--;
			polyY[1]--;
			polyY[2]--;
			polyY[3]--;
			directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, -1);

			return;
		}
	}

	/**
	 * Runs the popup timeline, one step per paint. The open animation lasts 5 paints and
	 * flashDelay then starts at 15. Text shows only while flashDelay is 12 to 1, which is 12
	 * paints. At 0 the panel closes over 5 paints, and flashState -1 lets drawCutscene read the
	 * next frame.
	 */
	private void drawPopup(Graphics g)
	{
		drawPopupPanel(g, animation.header[2]);
		if(flashTimer > 0)
		{
			flashTimer--;
			if(flashTimer == 0)
			{
				flashDelay = 15;
				if(flashState == 0)
				{
					flashState = -1;
					return;
				}
			}
		}
		if(flashTimer > 0)
			return;
		flashDelay--;
		if(flashDelay > 12)
			return;
		if(flashDelay == 0)
		{
			flashState = 0;
			flashTimer = 5;
			return;
		}
		// header[1]: text line index in the upper bits, "has a second line" in bit 0
		byte popupText = animation.header[1];
		int i = popupText >> 1;
		int j = popupText & 1;
		g.setColor(0);
		g.drawString(textBank.get(i), 7, 51, 20);
		if(j > 0)
			g.drawString(textBank.get(i + 1), 7, 65, 20);
	}

	/**
	 * Plays one cutscene frame per paint. No frame is read while a popup is open, so the scene
	 * holds during text. A frame with header[1] of 0 or more opens a popup. Each entry's team
	 * field entry[0] chooses between the player and the shared units[0], and the rest give x
	 * (shifted by 64), depth, action, its start value and facing. When the animation ends,
	 * nextStage moves on.
	 */
	public void drawCutscene(Graphics g)
	{
		if(animation.isFinished())
		{
			nextStage();
			return;
		}
		if(flashState < 0)
			animation.readNext();
		byte entryCount = animation.lastEntryCount;
		if(animation.header[1] >= 0 && flashState < 0)
		{
			flashState = 1;
			flashTimer = 5;
		}
		animation.draw(g, GameLoop.screenWidth);
		for(int i = 0; i < entryCount; i++)
		{
			animation.loadEntry(i);
			if(animation.entry[0] > 0)
			{
				units[0].setActions(unitActions[animation.entry[0] - 1]);
				units[0].setSprites(unitSprites[animation.entry[0] - 1]);
				units[0].posX = animation.entry[1] + 64;
				units[0].posY = animation.entry[2];
				units[0].stepOffset = 0;
				units[0].setAction(animation.entry[3], animation.entry[4]);
				units[0].facing = animation.entry[5];
				units[0].draw(g, -animation.scrollX, animation.height);
			} else
			{
				player.posX = animation.entry[1] + 64;
				player.posY = animation.entry[2];
				player.stepOffset = 0;
				player.setAction(animation.entry[3], animation.entry[4]);
				player.facing = animation.entry[5];
				player.draw(g, -animation.scrollX, animation.height);
			}
		}

		if(flashState >= 0)
			drawPopup(g);
		drawHud(g);
	}

	/**
	 * Writes the story text one character at a time down columns that run right to left. At a page
	 * start, blinkTick & 7 lets only one paint in eight fill the area opaque and write the first
	 * character, and the other seven paints lay the translucent overlay. Elsewhere a character
	 * goes out every second paint. Each character is drawn in grey one pixel right and down, then
	 * in brown. Once textDone is set, only the continue label is drawn.
	 */
	public void drawScroll(Graphics g)
	{
		g.setColor(0xc59400);
		g.fillRect(0, 0, GameLoop.screenWidth, 6);
		g.fillRect(0, GameLoop.screenHeight - 6, GameLoop.screenWidth, 6);
		blinkTick++;
		if(scrollColumn == 0 && scrollRow == 0)
		{
			blinkTick &= 7;
			drawPoly(0, 6, GameLoop.screenWidth, GameLoop.screenHeight - 12, -2132229525);
			if(blinkTick == 0)
			{
				g.setColor(0xe8c26b);
				g.fillRect(0, 6, GameLoop.screenWidth, GameLoop.screenHeight - 12);
			}
		} else
		{
			blinkTick &= 1;
		}
		if(textDone)
		{
			drawLeftSoftKey(g, "\u7ee7\u7eed", 0);
			return;
		}
		if(blinkTick > 0)
			return;
		// vertical text: one character per call, columns run right to left
		g.setColor(0xbbbbbb);
		g.drawSubstring(textBank.get(textIndex), scrollRow, 1, GameLoop.screenWidth - 16 - scrollColumn * 13, 10 + scrollRow * 13, 20);
		g.setColor(0x996306);
		g.drawSubstring(textBank.get(textIndex), scrollRow, 1, GameLoop.screenWidth - 17 - scrollColumn * 13, 9 + scrollRow * 13, 20);
		scrollRow++;
		// Each textBank entry fills one column of columnLength characters. Columns run right to
		// left 13 pixels apart, and after pageColumns columns the page restarts.
		if(scrollRow >= columnLength)
		{
			scrollRow = 0;
			scrollColumn++;
			textIndex++;
		}
		if(scrollColumn >= pageColumns)
		{
			scrollRow = 0;
			scrollColumn = 0;
		}
		if(textIndex >= textBank.count)
		{
			textIndex = 0;
			textDone = true;
		}
	}

	/**
	 * Draws the map, items and sprites with the HUD on top. If units[0] is a boss its bar always
	 * shows, otherwise the bar of the last unit hit. While nextStep is positive, item frame 9
	 * blinks four frames on and four off.
	 */
	public void drawBattleView(Graphics g)
	{
		track.render(g, GameLoop.screenWidth);
		drawItems(g);
		// draw back to front by depth
		for(int i = 0; i <= 50; i += 5)
		{
			if(player.posY == i)
				player.draw(g, -track.scrollX, track.baseY);
			for(int j = 0; j < 4; j++)
				if(units[j].active && units[j].posY == i)
					units[j].draw(g, -track.scrollX, track.baseY);

		}

		drawHud(g);
		if(units[0].team != bossType)
			lastHitIndex = drawUnitHealth(g, lastHitIndex);
		else
			drawUnitHealth(g, 0);
		if(track.nextStep > 0 && (frameCounter & 7) > 3)
			itemSprites.frames[9].draw(g, 90, 15, 0);
		
	}

	public boolean isOpaque()
	{
		return false;
	}

	/**
	 * Only held directional keys are passed on, so moves repeat while a key is held.
	 */
	public void onKeyHeld(int i, int j)
	{
		switch(i)
		{
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			GameCanvas.handleKey(i);
			break;
		}
	}

	private void drawLeftSoftKey(Graphics g, String s, int i)
	{
		g.setColor(i);
		// Anchor 20 is TOP | LEFT, placing the label 6 pixels from the left and 14 above the
		// bottom.
		g.drawString(s, 6, GameLoop.screenHeight - 14, 20);
	}

	private void drawRightSoftKey(Graphics g, String s, int i)
	{
		g.setColor(i);
		// Anchor 8 | 0x10 is RIGHT | TOP, so the label's right edge sits 6 pixels from the screen
		// edge.
		g.drawString(s, GameLoop.screenWidth - 6, GameLoop.screenHeight - 14, 8 | 0x10);
	}

	private void drawPauseMenu(Graphics g)
	{
		int i = 37;
		drawPoly(0, i, GameLoop.screenWidth, 16, 0x80010000);
		g.setColor(0xffffff);
		int j = menuCursor;
		// show the "sound off" entry when sound is muted
		if(SoundPlayer.gain == 0 && j == 1)
			j = 3;
		// pauseMenuText holds 4-character labels, with label n at n*4. Label 3 replaces label 1
		// when muted.
		g.drawSubstring(pauseMenuText, j << 2, 4, GameLoop.screenWidth >> 1, i + 2, 17);
		g.setColor(0xffffff);
		// Each arrow is drawn in white one pixel to each side, then in black in the middle, to
		// give it an outline.
		g.drawString("<", 2, i + 2, 20);
		g.drawString("<", 4, i + 2, 20);
		g.drawString(">", 120, i + 2, 20);
		g.drawString(">", 118, i + 2, 20);
		g.setColor(0);
		g.drawString("<", 3, i + 2, 20);
		g.drawString(">", 119, i + 2, 20);
	}

	private void drawStartMenu(Graphics g)
	{
		int i = 79;
		drawPoly(0, i, GameLoop.screenWidth, 16, 0x80010000);
		g.setColor(0xffffff);
		g.drawSubstring(startMenuText, menuCursor << 2, 4, GameLoop.screenWidth >> 1, i + 2, 17);
		g.setColor(0xffffff);
		g.drawString("<", 2, i + 2, 20);
		g.drawString("<", 4, i + 2, 20);
		g.drawString(">", 120, i + 2, 20);
		g.drawString(">", 118, i + 2, 20);
		g.setColor(0);
		g.drawString("<", 3, i + 2, 20);
		g.drawString(">", 119, i + 2, 20);
	}

	/**
	 * Draws a yellow box with double black bars at each side and a yellow soft-key strip.
	 * dialogState 1 shows the game-over text with one key label, and 2 shows the quit question
	 * with two.
	 */
	private void drawDialog(Graphics g)
	{
		g.setColor(0xf0d611);
		g.fillRect(14, 50, 100, 20);
		g.fillRect(0, GameLoop.screenHeight - 18, GameLoop.screenWidth, 18);
		g.setColor(0);
		g.drawLine(16, 50, 16, 69);
		g.drawLine(18, 50, 18, 69);
		g.drawLine(111, 50, 111, 69);
		g.drawLine(109, 50, 109, 69);
		switch(dialogState)
		{
		case 1: // '\001'
			g.drawString("\u6e38\u620f\u7ed3\u675f", GameLoop.screenWidth >> 1, 53, 17);
			drawLeftSoftKey(g, "\u786e\u5b9a", 0);
			break;

		case 2: // '\002'
			g.drawString("\u9000\u51fa\u6e38\u620f\uff1f", GameLoop.screenWidth >> 1, 53, 17);
			drawLeftSoftKey(g, "\u662f", 0);
			drawRightSoftKey(g, "\u5426", 0);
			break;
		}
	}

	public void drawHelp(Graphics g)
	{
		g.setColor(0x115500);
		g.fillRoundRect(1, 1, GameLoop.screenWidth - 2, GameLoop.screenHeight - 2, 10, 10);
		g.setColor(65280);
		g.drawRoundRect(1, 1, GameLoop.screenWidth - 3, GameLoop.screenHeight - 3, 10, 10);
		if(pageIndex > 0)
		{
			g.setColor(65280);
			g.drawString("<", 2, 60, 20);
			g.drawString("<", 4, 60, 20);
			g.setColor(0);
			g.drawString("<", 3, 60, 20);
		}
		if(pageIndex < pageCount - 1)
		{
			g.setColor(65280);
			g.drawString(">", 120, 60, 20);
			g.drawString(">", 118, 60, 20);
			g.setColor(0);
			g.drawString(">", 119, 60, 20);
		}
		int i = 7;
		g.setColor(0xffffff);
		int j = pageIndex * linesPerPage;
		for(int k = 0; k < linesPerPage && j < textLength; k++)
		{
			g.drawString(helpText.get(j), 10, i, 20);
			i += 13;
			j++;
		}

		g.drawString("(" + (pageIndex + 1) + "/" + pageCount + ")", GameLoop.screenWidth >> 1, GameLoop.screenHeight - 14, 17);
		drawRightSoftKey(g, "\u8fd4\u56de", 0xffffff);
	}

	/**
	 * Unlike the menus, paging stops at the first and last page.
	 */
	public void handleHelpKey(int i)
	{
		switch(i)
		{
		case -7: 
			setState(1);
			break;

		case -4:
		case Canvas.KEY_NUM6:
			pageIndex++;
			if(pageIndex >= pageCount)
				pageIndex = pageCount - 1;
			break;

		case -3:
		case Canvas.KEY_NUM4:
			pageIndex--;
			if(pageIndex < 0)
				pageIndex = 0;
			break;
		}
	}

	// i: low nibble selects a 4-bit drop entry, bits 16-19 the unit team, bits 24+ the unit index
	private void addItem(int i)
	{
		// Each drop entry is a 4-bit field of dropTable. A low nibble n in i selects bits 4n to
		// 4n+3, so n = 3 reads bits 12-15. An entry of zero means no drop.
		int j = (int)(dropTable >> ((i & 0xf) << 2) & 15L);
		if(j == 0)
			return;
		// Trap drops are placed at the unit's position at once. With no free slot they overwrite
		// slot 0.
		if((i >> 16 & 0xf) == trapType)
		{
			for(int k = 0; k < itemSlots; k++)
				if(itemType[k] == 0)
				{
					itemType[k] = (byte)j;
					itemX[k] = units[i >> 24].posX;
					itemY[k] = units[i >> 24].posY;
					return;
				}

			itemType[0] = (byte)j;
			itemX[0] = units[i >> 24].posX;
			itemY[0] = units[i >> 24].posY;
			return;
		}
		// Other units drop only entries of 4 or more, and only when randomRange(-j, 1) returns 1,
		// a 1 in j + 2 chance. For j = 4 that is 1 in 6.
		if(j < 4)
			return;
		int l = randomRange(-j, 1);
		if(l <= 0)
			return;
		for(int i1 = 0; i1 < itemSlots; i1++)
			if(itemType[i1] == 0)
			{
				// placed when the unit dies; until then itemX keeps the unit index
				itemType[i1] = (byte)j;
				itemX[i1] = i >> 24;
				itemY[i1] = -100;
				return;
			}

	}

	/**
	 * Records the weapon and recolours the shared effect sprites with palette i + 2, so weapon 1
	 * uses palette 3.
	 */
	private void loadWeaponSprites(int i)
	{
		weapon = i;
		short palette[] = new short[32];
		SpriteFrame.loadPalette("/p", palette, 3 + i - 1);
		effectSprites.applyPalette(palette);
		palette = null;
	}

	/**
	 * Applies the item and empties its slot. Types 2 and 3 also set weaponMask bits 1 and 2, which
	 * the weapon cycle reads. Any hp above 400 becomes score at 10 points each: 350 + 200 gives
	 * 550, which adds 1500 and caps hp at 400.
	 */
	private void collectItem(int i)
	{
		switch(itemType[i])
		{
		case 2: // '\002'
			loadWeaponSprites(2);
			weaponMask |= 2;
			score += 2000;
			break;

		case 3: // '\003'
			loadWeaponSprites(3);
			weaponMask |= 4;
			score += 2000;
			break;

		case 4: // '\004'
			score += 1000;
			break;

		case 5: // '\005'
			score += 2000;
			break;

		case 6: // '\006'
			player.hp += 80;
			break;

		case 7: // '\007'
			player.hp += 200;
			break;

		case 8: // '\b'
			player.hp = 400;
			break;
		}
		itemType[i] = 0;
		if(player.hp > 400)
		{
			score += (player.hp - 400) * 10;
			player.hp = 400;
		}
	}

	public static int currentState = 0;
	public static int backgroundId;
	public static int baseY;
	public static int groundId;
	public Font font;
	private int polyX[];
	private int polyY[];
	private SpriteFrame background;
	private SpriteSet splashSprite;
	private int lives;
	private int score;
	private int weapon;
	/**
	 * Bit n set means weapon n + 1 is owned. loseLife resets it to weapon 1 only.
	 */
	private int weaponMask;
	private SpriteFrame hudImage;
	/**
	 * Index of the current stageTable entry, from -1 before the first stage up to the table
	 * length, which tick reads as the end of the game.
	 */
	private byte stageIndex;
	private byte stageTable[];
	private StringTable helpText;
	private int pageIndex;
	private int pageCount;
	private int linesPerPage;
	private int textLength;
	private String enemyName;
	private String stageTitles;
	private Unit player;
	private SpriteSet effectSprites;
	private SpriteSet playerSprites;
	private ActionData playerActions;
	private ScrollingMap track;
	private int cameraX;
	/**
	 * Each enemy's input history as 4-bit inputs, newest in the low nibble.
	 */
	private int unitInputs[];
	private byte trapType;
	private byte bossType;
	private SpriteSet unitSprites[];
	private ActionData unitActions[];
	public static byte loadedFlags[];
	private Unit units[];
	private int lastHitIndex;
	private long dropTable;
	private SpriteSet itemSprites;
	/**
	 * Holds an item's world x once placed, or the index of the dropping unit while itemY is -100.
	 */
	private int itemX[];
	private int itemY[];
	/**
	 * 0 marks an empty slot, and other values select the item's sprite frame and collectItem's
	 * effect.
	 */
	private byte itemType[];
	private byte itemSlots;
	/**
	 * Only the low three bits are read, so byte wrap-around does not affect the blink.
	 */
	private byte frameCounter;
	private StringTable textBank;
	private int scrollColumn;
	private int scrollRow;
	private int pageColumns;
	private int columnLength;
	private int textIndex;
	private int blinkTick;
	private boolean textDone;
	public Animation animation;
	/**
	 * -1 means no popup, 1 an opening panel and 0 an open or closing one.
	 */
	private byte flashState;
	private byte flashTimer;
	private byte flashDelay;
	private byte menuCursor;
	/**
	 * -1 or 0 means no dialog, 1 game over and 2 the quit prompt.
	 */
	private byte dialogState;
	private SoundPlayer titleEffect;
	private SoundPlayer selectEffect;
	private SoundPlayer hitEffect;
	private SoundPlayer deathEffect;
	private SoundPlayer comboEffect;
	public int state;
	public int stateTimer;
	public int subState;
	/**
	 * 0 or more holds a stage state until initState has loaded it, and negative lets tick update.
	 */
	public int transitionTimer;
	public GameLoop callback;
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * 0 means no fade, 1 fade-out and -1 fade-in, each lasting fadeTimer ticks from 16.
	 */
	private byte fadeState;
	private byte fadeTimer;
	/**
	 * Indexed by an enemy's previous input. A larger value widens the negative side of
	 * updateUnits' draw, so that input repeats more often.
	 */
	private static byte speedTable[] = {
		0, 0, 6, 0, 0, 3, 6, 0, 6, 0
	};
	public byte pad;
	public boolean ready;
	/**
	 * The player's current palette, reloaded by character select and applied to playerSprites.
	 */
	public short spriteData[];
	private byte creditLineLengths[];
	private String creditsText;
	private boolean paused;
	private String pauseMenuText;
	private String startMenuText;
}
