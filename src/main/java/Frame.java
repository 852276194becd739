import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中的角色，占精灵池的一个槽位：地图对象、两名格斗者、绝招飞行物、击中光效、
 * 文字、教学按钮和评分精灵。坐标是世界像素左移 8 位，屏幕 x = (posX >> 8) - offsetX。
 * 动作编号就是 /a.bin 中该精灵的动画组号。
 */
public final class Frame
{
	// 格斗者状态（moveState）。0 为待机；GameCanvas.faceLeft/faceRight 只让 0..5 转身
	private static final int IDLE = 0;
	private static final int WALK = 1;
	private static final int CROUCH = 2;
	private static final int JUMP = 3;
	private static final int ENTER = 6;
	private static final int ATTACK = 7;
	private static final int HURT = 8;
	private static final int DOWN = 9;
	private static final int WIN = 10;
	private static final int LOSE = 11;

	// 英雄动作编号（教学数据里用的也是这些）
	private static final int A_IDLE = 0;
	private static final int A_WALK = 1;
	private static final int A_BACK = 2;
	private static final int A_JUMP = 3;
	private static final int A_CROUCH = 4;
	private static final int A_PUNCH = 5;
	private static final int A_KICK = 6;
	private static final int A_SPECIAL = 7;
	private static final int A_HURT = 8;
	private static final int A_KNOCKED = 9;
	private static final int A_WIN = 10;
	private static final int A_LOSE = 11;
	private static final int A_JUMPKICK = 12;
	private static final int A_LYING = 13;
	private static final int A_TURN = 39;

	// 固定操作方案的按键掩码
	private static final int K_LEFT = 4 | 256;
	private static final int K_RIGHT = 8 | 1024;
	private static final int K_UP = 1 | 64;
	private static final int K_DOWN = 2 | 4096;
	private static final int K_PUNCH = 512 | 1048576 | 32 | 2048;
	private static final int K_KICK = 128 | 8192;
	private static final int K_SPECIAL = 16;

	// 击倒时的闪屏：每行 {间隔, 次数} 与 {红, 绿, 蓝}
	private static final short[][] KO_STEPS = { { 1, 2 }, { 2, 2 } };
	private static final short[][] KO_COLOURS = { { 255, 255, 255 }, { 255, 0, 0 } };

	/**
	 * 0/1 体力，4/5 能量储备，6/7 能量槽，8 计时，10 已打回合数，15/16 胜局数，
	 * 19 闪屏开关（-1 关闭），22 连击数。
	 */
	static short[] battleStats = new short[23];
	static short[] tempRect = new short[4];
	static int fullHealth;
	static int powerBarSize;
	static int roundTime;
	static int mode;
	static int flag;
	static boolean paused;
	static boolean running;
	static int s_aiLevel;
	static boolean scoreActive;
	static boolean stageCleared;
	static int startStock;
	static int heroCount;
	static Vector spriteList;
	static Vector effectList;
	static Vector hitQueue;
	static Vector effectQueue;
	static Frame playerOne;
	static Frame playerTwo;
	static Frame ALT;
	static Frame MAIN;

	private static final Random random = new Random();
	private static final short[] hitBox = new short[4];
	private static int aiTimer;
	private static int aiHeld;
	private static int aiPress;

	short slot;
	int id;
	int layer;
	int owner;
	int groupIndex;
	int groupTimer;
	int groupStep;
	int action;
	int moveState;
	boolean facingRight;
	int speedX;
	boolean grounded;
	int flags;
	int posX;
	int posY;

	private int sprite;
	private int loopAction;
	private boolean once;
	private int animStep;
	private int animTimer;
	private boolean animEnded;
	private int speedY;
	private int floorY;
	private int targetX;
	private int timer;
	private boolean hitDone;
	private Frame master;

	public Frame()
	{
	}

	/** 字符串表读完后调用一次。 */
	static void init()
	{
		heroCount = 6;
		// 1188 ticks; resetAll loads this into both battleStats[8] and GameCanvas.roundCountdown.
		roundTime = 99 * 12;
		fullHealth = 100;
		powerBarSize = 12;
		startStock = 3;
		GameCanvas.loadLevelConfig();
	}

	/**
	 * 新的一关（新的一场）：清零回合数和胜局数，解除上一场留下的冻结（换对手时
	 * GameCanvas 不经过 resetRound），再复位本回合。
	 */
	static void clear()
	{
		battleStats[10] = battleStats[15] = battleStats[16] = 0;
		GameCanvas.resetRound();
		resetAll();
	}

	/**
	 * 每回合开始前调用。已有一方赢满两局时（接关重打）新一场从零计数，
	 * 否则保留回合数和胜局数。
	 */
	static void resetAll()
	{
		// Clearing these makes the next hero that createEntity creates become player one again, so
		// heroes must be created in player order each round.
		playerOne = playerTwo = ALT = MAIN = null;
		if (battleStats[15] >= 2 || battleStats[16] >= 2) {
			battleStats[10] = battleStats[15] = battleStats[16] = 0;
		}
		battleStats[0] = battleStats[1] = (short)fullHealth;
		battleStats[4] = battleStats[5] = 0;
		battleStats[6] = battleStats[7] = 0;
		// 回合倒计时（GameCanvas.roundCountdown）与显示用的 [8] 同时装满
		battleStats[8] = (short)roundTime;
		GameCanvas.roundCountdown = roundTime;
		battleStats[22] = 0;
		scoreActive = true;
		GameCanvas.entryDone[0] = GameCanvas.entryDone[1] = false;
		GameCanvas.fightersSettled[0] = GameCanvas.fightersSettled[1] = false;
	}

	/**
	 * 从精灵池取一个槽位。最先创建的英雄是一号角色（键盘），第二个是二号角色（AI）。
	 * flip 为 true 时朝左。
	 */
	static Frame createEntity(int sprite, int action, int x, int y, boolean flip)
	{
		Frame f = GameCanvas.spawnSprite(-1, false);
		if (f == null) {
			return null;
		}
		f.sprite = sprite;
		f.posX = x;
		f.posY = f.floorY = y;
		f.facingRight = !flip;
		f.grounded = true;
		f.layer = 20;
		if (sprite <= 5) {
			f.owner = sprite;
			f.layer = 5;
			// Player one is whichever hero comes first after resetAll; a third hero would replace
			// player two.
			if (playerOne == null) {
				playerOne = ALT = f;
			} else {
				playerTwo = MAIN = f;
			}
		} else if (sprite <= 10 || sprite == 13) {
			f.layer = 6;
		} else if (sprite == 11) {
			// 教学按钮固定在屏幕上
			f.flags = 0x10;
		}
		f.setAction(action, false);
		return f;
	}

	/** 每帧一次：计时、能量储备的保存、两组就绪标志。 */
	static void updateAll()
	{
		battleStats[8] = (short)GameCanvas.roundCountdown;
		GameCanvas.savedStockOne = battleStats[4];
		GameCanvas.savedStockTwo = battleStats[5];
		updateFlags();
	}

	static boolean isActive(Frame f)
	{
		return f != null && f.health() > 0 && f.moveState != HURT && f.moveState != DOWN;
	}

	static boolean isHit(Frame f)
	{
		return f != null && (f.health() <= 0 || f.moveState == HURT || f.moveState == DOWN || f.moveState == LOSE);
	}

	/** 从头播放一次当前动作（action 已由调用者改写），播完回到原来的动作。 */
	static void refresh(Frame f)
	{
		// loopAction is not saved here, so after the single play the fighter returns to whatever
		// loop action is already set.
		f.once = true;
		f.animStep = f.animTimer = 0;
		f.animEnded = false;
	}

	void reset()
	{
		sprite = -1;
		layer = -1;
		owner = -1;
		groupIndex = -1;
		groupTimer = groupStep = 0;
		action = loopAction = 0;
		once = false;
		animStep = animTimer = 0;
		animEnded = false;
		moveState = IDLE;
		facingRight = true;
		speedX = speedY = 0;
		grounded = false;
		flags = 0;
		posX = posY = floorY = targetX = 0;
		timer = 0;
		hitDone = false;
		master = null;
	}

	boolean activate(short slot, int index)
	{
		reset();
		this.slot = slot;
		id = index;
		return true;
	}

	/** 地图对象：/c.bin 的记录只定义了标志和激活矩形，对象不动也不绘制。 */
	void spawn()
	{
		flags = GameCanvas.objectFlags[id];
	}

	boolean release()
	{
		if (playerOne == this) {
			playerOne = null;
		}
		if (playerTwo == this) {
			playerTwo = null;
		}
		if (ALT == this) {
			ALT = null;
		}
		if (MAIN == this) {
			MAIN = null;
		}
		return true;
	}

	/** 场景组成员开始；/c.bin 不带场景脚本，成员保持原状。 */
	void startGroup()
	{
	}

	/**
	 * playOnce 为 false：设为常驻动作，正在播的就是它时不重播；一次性动作播放中则等它播完。
	 * playOnce 为 true：从头播放一次，播完回到常驻动作。
	 */
	void setAction(int a, boolean playOnce)
	{
		if (playOnce) {
			// A one-shot started during another one-shot keeps the first saved loopAction, so it
			// returns to the loop, not to the interrupted one-shot.
			if (!once) {
				loopAction = action;
			}
			once = true;
		} else {
			loopAction = a;
			// loopAction is still updated first, so a running one-shot ends on the new loop
			// action.
			if (once || a == action) {
				return;
			}
		}
		action = a;
		animStep = animTimer = 0;
		animEnded = false;
	}

	void enterFromLeft()
	{
		targetX = posX;
		// Shift binds looser than minus, so this is (offsetX - 30) << 8: 30 pixels left of the
		// view. With offsetX 0 that is -7680.
		posX = GameCanvas.offsetX - 30 << 8;
		moveState = ENTER;
		setAction(A_WALK, false);
	}

	void enterFromRight()
	{
		targetX = posX;
		// 30 pixels past the right edge of the 176-pixel view; with offsetX 0 that is 206 << 8.
		posX = GameCanvas.offsetX + 176 + 30 << 8;
		moveState = ENTER;
		setAction(A_WALK, false);
	}

	void update()
	{
		if (paused || !running || sprite < 0) {
			return;
		}
		if (sprite <= 5) {
			updateFighter();
		} else if (sprite <= 10) {
			updateShot();
		} else if (sprite == 12) {
			updateWord();
		} else {
			tickAnim();
			// 击中光效播完即释放
			if (sprite == 13 && animEnded) {
				GameCanvas.releaseSprite(slot);
			}
		}
	}

	void paint(Graphics g)
	{
		if (sprite < 0) {
			return;
		}
		Image image = GameCanvas.imageCache[sprite];
		// 同一英雄对打时，二号角色用第二份图像
		if (this == playerTwo && playerOne != null && playerOne.sprite == sprite && GameCanvas.animationImage != null) {
			image = GameCanvas.animationImage;
		}
		if (image == null) {
			return;
		}
		Sprite s = GameCanvas.resourceEntries[sprite];
		s.image = image;
		int x = posX >> 8;
		if ((flags & 0x10) == 0) {
			x -= GameCanvas.offsetX;
		}
		s.paint(frame(), x, posY >> 8, !facingRight, false);
	}

	private void updateFighter()
	{
		Frame foe = this == playerOne ? playerTwo : playerOne;
		int side = this == playerOne ? 0 : 1;
		if (this == playerTwo && !GameCanvas.hasInputBits(16)) {
			think(foe);
		}
		tickAnim();
		switch (moveState) {
		case ENTER:
			// The fighter walks 4 pixels a frame, and snapping within one step keeps it from
			// overshooting targetX.
			if (Math.abs(targetX - posX) <= 1024) {
				posX = targetX;
				idle();
			} else {
				posX += targetX > posX ? 1024 : -1024;
			}
			break;
		case IDLE:
		case WALK:
		case CROUCH:
			if (GameCanvas.roundOver) {
				// 回合已分出结果：胜者摆胜利姿势，其余认输
				int r = GameCanvas.roundResult;
				// roundResult 0 or 3 is a win for player one and 1 for player two; 2 leaves both
				// losing.
				moveState = (side == 0 && (r == 0 || r == 3)) || (side == 1 && r == 1) ? WIN : LOSE;
				pose(moveState == WIN ? A_WIN : A_LOSE);
				break;
			}
			if (foe != null) {
				face(foe);
			}
			// 只在对战状态 10 接受操作（入场和回合字幕期间不动）
			if (GameCanvas.screenState == 10) {
				control(side);
			}
			break;
		case JUMP:
			// This only triggers from A_JUMP, so there is one jump kick per jump; the pose change
			// keeps it from retriggering.
			if (action == A_JUMP && GameCanvas.screenState == 10 && GameCanvas.isHeld(this, K_PUNCH | K_KICK)) {
				pose(A_JUMPKICK);
			}
			fall();
			if (grounded) {
				idle();
			}
			break;
		case ATTACK:
			// Heroes below 5 fire on step 1 of the special. hitDone keeps a step lasting several
			// ticks from firing again.
			if (action == A_SPECIAL && sprite < 5 && animStep == 1 && !hitDone) {
				shoot();
			}
			if (animEnded) {
				idle();
			}
			break;
		case HURT:
			posX += speedX;
			// Integer friction: 640 drops to 480, 360, 270, 202 and so on over the eight hurt
			// frames.
			speedX = speedX * 3 / 4;
			if (--timer <= 0) {
				idle();
				GameCanvas.endCombo();
			}
			break;
		case DOWN:
			if (!grounded) {
				fall();
				if (grounded) {
					speedX = 0;
					timer = 14;
					pose(A_LYING);
				}
			} else if (health() > 0 && --timer <= 0) {
				idle();
				GameCanvas.endCombo();
			}
			break;
		default:
			break;
		}
		// attack and a jump clear hitDone, so each attack or jump lands at most once.
		if (foe != null && !hitDone && (moveState == ATTACK || moveState == JUMP)) {
			strike(foe);
		}
		if (moveState != ENTER) {
			// 两人站在地上时互相推开，并限制在画面内
			if (foe != null && grounded && foe.grounded && foe.moveState != ENTER) {
				// Shift binds looser than minus: this is the pixel distance (posX - foe.posX) >>
				// 8.
				int d = posX - foe.posX >> 8;
				int a = Math.abs(d);
				if (a < 26) {
					// Each fighter pushes itself half the overlap, (26 - a) << 7, away from the
					// other; at a = 20 that is 768, or 3 pixels. On equal x, player two goes right
					// and player one goes left.
					posX += (d > 0 || (d == 0 && side == 1) ? 1 : -1) * (26 - a << 7);
				}
			}
			// Keeps fighters between pixel 14 and pixel 162 of the 176-pixel view.
			int min = GameCanvas.offsetX + 14 << 8;
			int max = GameCanvas.offsetX + 162 << 8;
			if (posX < min) {
				posX = min;
			} else if (posX > max) {
				posX = max;
			}
		}
		// 闪屏期间画在填充色之上
		layer = GameCanvas.flashRunning ? 11 : 5;
		updateFlags();
	}

	/** 读键：isHeld 为刚按下，isReleased 为按住。 */
	private void control(int side)
	{
		// Special is tried first. If no power can be spent, the same press falls through to punch
		// and kick.
		if (GameCanvas.isHeld(this, K_SPECIAL) && spend(side)) {
			attack(A_SPECIAL);
			return;
		}
		if (GameCanvas.isHeld(this, K_PUNCH)) {
			attack(A_PUNCH);
			return;
		}
		if (GameCanvas.isHeld(this, K_KICK)) {
			attack(A_KICK);
			return;
		}
		// Right wins when both directions are held.
		int dir = GameCanvas.isReleased(this, K_RIGHT) ? 1 : GameCanvas.isReleased(this, K_LEFT) ? -1 : 0;
		if (GameCanvas.isHeld(this, K_UP)) {
			moveState = JUMP;
			grounded = false;
			// With gravity 384 a frame, the jump rises for 8 frames to 54 pixels (384 × 36 =
			// 13824) and lands on the 17th.
			speedY = -3072;
			speedX = dir * 768;
			hitDone = false;
			pose(A_JUMP);
			return;
		}
		if (GameCanvas.isReleased(this, K_DOWN)) {
			moveState = CROUCH;
			setAction(A_CROUCH, false);
			return;
		}
		if (dir != 0) {
			// 朝对手走得快，后退慢
			boolean forward = dir > 0 == facingRight;
			moveState = WALK;
			posX += dir * (forward ? 768 : 512);
			setAction(forward ? A_WALK : A_BACK, false);
			return;
		}
		moveState = IDLE;
		setAction(A_IDLE, false);
	}

	private void attack(int a)
	{
		moveState = ATTACK;
		speedX = 0;
		hitDone = false;
		pose(a);
	}

	private void idle()
	{
		moveState = IDLE;
		speedX = speedY = 0;
		setAction(A_IDLE, false);
	}

	/** 强制切换动作并从头播放。 */
	private void pose(int a)
	{
		once = false;
		loopAction = action = a;
		animStep = animTimer = 0;
		animEnded = false;
	}

	private void fall()
	{
		posX += speedX;
		posY += speedY;
		speedY += 384;
		if (posY >= floorY) {
			posY = floorY;
			speedY = 0;
			grounded = true;
		}
	}

	/** 在 0..5 状态下转向对手；一号角色转左、二号角色转右交给 GameCanvas。 */
	private void face(Frame foe)
	{
		// Equal x keeps the current facing, so fighters on one spot don't flip every frame.
		if (foe.posX == posX || foe.posX > posX == facingRight) {
			return;
		}
		if (this == playerOne && facingRight) {
			GameCanvas.faceLeft();
		} else if (this == playerTwo && !facingRight) {
			GameCanvas.faceRight();
		} else {
			facingRight = !facingRight;
			setAction(A_TURN, true);
		}
	}

	/** 出招帧的攻击框碰到对手的身体框即命中，每招只中一次。 */
	private void strike(Frame foe)
	{
		if (box(4, hitBox) && foe.box(0, tempRect) && Geometry.intersects(hitBox, tempRect)) {
			hitDone = true;
			// Damage is punch 5, kick 8, jump kick 7 and anything else 15; only the special knocks
			// down on its own.
			hit(this, foe, action == A_PUNCH ? 5 : action == A_KICK ? 8 : action == A_JUMPKICK ? 7 : 15, action == A_SPECIAL);
		}
	}

	private static void hit(Frame from, Frame to, int damage, boolean knock)
	{
		// A fighter that is down or entering takes no damage, and nobody does once the round is
		// over, so a knockout is counted once.
		if (to.moveState == DOWN || to.moveState == ENTER || GameCanvas.roundOver) {
			return;
		}
		int side = to == playerOne ? 0 : 1;
		// 教学模式不扣体力；模式 2 下一号角色不扣体力
		if (!GameCanvas.hasInputBits(1) && !(side == 0 && GameCanvas.hasInputBits(2))) {
			battleStats[side] -= damage;
		}
		// Every hit feeds both power gauges, the attacker's and the defender's alike.
		gain(0);
		gain(1);
		GameCanvas.addCombo(to);
		if (GameCanvas.imageCache[13] != null) {
			createEntity(13, 0, to.posX, to.posY - (36 << 8), false);
		}
		int away = from.posX < to.posX ? 1 : -1;
		// Hits in the air and fatal hits knock down instead of staggering.
		if (knock || !to.grounded || battleStats[side] <= 0) {
			to.moveState = DOWN;
			to.grounded = false;
			to.speedY = -1536;
			to.speedX = away * 768;
			to.pose(A_KNOCKED);
		} else {
			to.moveState = HURT;
			to.timer = 8;
			to.speedX = away * 640;
			to.pose(A_HURT);
		}
		if (battleStats[0] <= 0 || battleStats[1] <= 0) {
			knockOut();
		}
	}

	/** 击倒：记下回合结果和胜局，启动闪屏（它同时冻结输入和计时）。 */
	private static void knockOut()
	{
		// Only a double knockout closes the curtain, and it counts no win for either side.
		if (battleStats[0] <= 0 && battleStats[1] <= 0) {
			GameCanvas.roundResult = 2;
			GameCanvas.curtainClosing = true;
		} else if (battleStats[1] <= 0) {
			GameCanvas.roundResult = 0;
			battleStats[15]++;
		} else {
			GameCanvas.roundResult = 1;
			battleStats[16]++;
		}
		GameCanvas.flashSteps = KO_STEPS;
		GameCanvas.flashColours = KO_COLOURS;
		GameCanvas.startSequence();
	}

	/** 能量槽满后不再增长。 */
	private static void gain(int side)
	{
		// With powerBarSize 12, player one's gauge fills at 11 and player two's at 10. canSpend
		// and spend must use the same bound.
		if (battleStats[6 + side] < powerBarSize - 1 - side) {
			battleStats[6 + side]++;
		}
	}

	private static boolean canSpend(int side)
	{
		return battleStats[6 + side] >= powerBarSize - 1 - side || battleStats[4 + side] > 0;
	}

	/** 绝招先用满槽，槽未满时用一格储备。 */
	private static boolean spend(int side)
	{
		if (battleStats[6 + side] >= powerBarSize - 1 - side) {
			battleStats[6 + side] = 0;
			return true;
		}
		if (battleStats[4 + side] > 0) {
			battleStats[4 + side]--;
			return true;
		}
		return false;
	}

	/** 英雄 0..4 的绝招放出技能精灵 6+英雄号；英雄 5 的绝招帧自带攻击框。 */
	private void shoot()
	{
		hitDone = true;
		// The shot appears 30 pixels ahead and 38 up, facing the same way, and travels 6 pixels a
		// frame.
		Frame f = createEntity(6 + sprite, 0, posX + (facingRight ? 30 << 8 : -30 << 8), posY - (38 << 8), !facingRight);
		if (f != null) {
			f.master = this;
			f.speedX = facingRight ? 1536 : -1536;
		}
	}

	private void updateShot()
	{
		tickAnim();
		posX += speedX;
		Frame foe = master == playerOne ? playerTwo : playerOne;
		int x = (posX >> 8) - GameCanvas.offsetX;
		// The shot is released 40 pixels past either edge of the 176-pixel view.
		if (GameCanvas.roundOver || x < -40 || x > 216) {
			GameCanvas.releaseSprite(slot);
		} else if (foe != null && box(4, hitBox) && foe.box(0, tempRect) && Geometry.intersects(hitBox, tempRect)) {
			// The shot is passed as the attacker, so the knock direction follows the shot's
			// position.
			hit(this, foe, 15, true);
			GameCanvas.releaseSprite(slot);
		}
	}

	/**
	 * 文字 4（准备）和 5..7（第几回合）从右边滑到屏幕中央，停一会儿再滑出；
	 * 回合字开始滑出时进入对战状态 10。结果文字 1..3 停在原地。
	 */
	private void updateWord()
	{
		if (action < 4) {
			return;
		}
		int x = (posX >> 8) - GameCanvas.offsetX;
		if (moveState == 0) {
			posX -= 12 << 8;
			// x is the screen position before this frame's move, so x - 12 is the new one. The
			// word snaps to x 88, the view's centre.
			if (x - 12 <= 88) {
				posX = GameCanvas.offsetX + 88 << 8;
				moveState = 1;
				timer = 10;
			}
		} else if (moveState == 1) {
			if (--timer <= 0) {
				moveState = 2;
				// Only a round word (5 and up) seen in state 64 starts the fight; the ready word
				// does not.
				if (action >= 5 && GameCanvas.screenState == 64) {
					GameCanvas.setState(10);
				}
			}
		} else {
			posX -= 12 << 8;
			if (x < -60) {
				GameCanvas.releaseSprite(slot);
			}
		}
	}

	/**
	 * 二号角色的 AI：写入非键盘的按键掩码（isReleased 读按住，isHeld 读刚按下）。
	 * s_aiLevel 越高，决策越频繁、出招和躲闪越多、会用绝招和跳入。教学模式下不动。
	 */
	private static void think(Frame foe)
	{
		GameCanvas.clearKeyMasks();
		Frame me = playerTwo;
		if (foe == null || GameCanvas.hasInputBits(1)) {
			return;
		}
		if (--aiTimer <= 0) {
			// Level 0 decides every 9 frames, 1 every 6 and 2 every 3; from level 3 on, it decides
			// every frame.
			aiTimer = 9 - 3 * s_aiLevel;
			int dist = Math.abs(foe.posX - me.posX) >> 8;
			int toward = foe.posX > me.posX ? 8 : 4;
			int r = random.nextInt(100);
			aiHeld = 0;
			if ((foe.moveState == ATTACK || foe.action == A_JUMPKICK) && dist < 60 && r < 10 + 20 * s_aiLevel) {
				// 4 and 8 are the left and right bits, so toward ^ 12 means away; 2 is a down bit.
				aiHeld = (r & 1) == 0 ? 2 : toward ^ 12;
			} else if (dist > 48) {
				aiHeld = toward;
				if (s_aiLevel > 0 && me.sprite < 5 && canSpend(1) && r < 10 * s_aiLevel) {
					// aiHeld lasts until the next decision, but aiPress lasts one frame because it
					// is cleared below. Here 1 is an up bit, 512 a punch bit and 128 a kick bit.
					aiPress = K_SPECIAL;
				} else if (r < 8 * s_aiLevel) {
					aiPress = 1;
				}
			} else if (r < 35 + 20 * s_aiLevel) {
				aiPress = canSpend(1) && r < 5 * s_aiLevel ? K_SPECIAL : (r & 1) == 0 ? 512 : 128;
			} else if (r < 80) {
				aiHeld = toward ^ 12;
			}
		}
		GameCanvas.addReleasedBits(aiHeld);
		GameCanvas.addHeldBits(aiPress);
		aiPress = 0;
	}

	/** 入场完成即就绪；回合结束后落地并摆好姿势（或倒地不起）即停稳。 */
	private static void updateFlags()
	{
		boolean net = GameCanvas.hasInputBits(16);
		// With input bit 16 set, both sides count as entered.
		GameCanvas.entryDone[0] = net || playerOne == null || playerOne.moveState != ENTER;
		GameCanvas.entryDone[1] = net || playerTwo == null || playerTwo.moveState != ENTER;
		if (GameCanvas.roundOver) {
			GameCanvas.fightersSettled[0] = settled(playerOne);
			GameCanvas.fightersSettled[1] = settled(playerTwo);
		}
	}

	private static boolean settled(Frame f)
	{
		return f == null || f.grounded && (f.moveState == WIN || f.moveState == LOSE || f.moveState == DOWN && f.health() <= 0);
	}

	private int health()
	{
		return battleStats[this == playerOne ? 0 : 1];
	}

	private int frame()
	{
		Sprite s = GameCanvas.resourceEntries[sprite];
		if (action < 0 || action >= s.groupSizes.length || s.groupSizes[action] <= 0) {
			return 0;
		}
		// Each step takes two bytes, so a step's frame number sits at animStep × 2.
		return s.groupData[action][animStep << 1];
	}

	/** 动画组每步两个字节：帧号、持续帧数。组标志 0 循环，否则停在最后一帧。 */
	private void tickAnim()
	{
		Sprite s = GameCanvas.resourceEntries[sprite];
		if (action < 0 || action >= s.groupSizes.length || s.groupSizes[action] <= 0) {
			return;
		}
		// A duration of 0 or 1 advances every tick.
		if (++animTimer < s.groupData[action][(animStep << 1) + 1]) {
			return;
		}
		animTimer = 0;
		if (++animStep < s.groupSizes[action]) {
			return;
		}
		if (once) {
			once = false;
			action = loopAction;
			animStep = 0;
		} else if (s.groupFlags[action] == 0) {
			animStep = 0;
		} else {
			// A non-looping group stays on its last step with animEnded set, which is what ends
			// attacks and hit sparks.
			animStep--;
			animEnded = true;
		}
	}

	/** 取当前帧的身体框（part 0）或攻击框（part 4），世界像素的两角 {x1, y1, x2, y2}，朝左时镜像。 */
	private boolean box(int part, short[] out)
	{
		Sprite s = GameCanvas.resourceEntries[sprite];
		// Each frame has eight values: the body box at 0 and the attack box at 4, each as x, y,
		// width, height.
		int o = (frame() << 3) + part;
		int w = s.frameBoxes[o + 2];
		// Width 0 means the frame has no box of that kind.
		if (w <= 0) {
			return false;
		}
		int x = s.frameBoxes[o];
		if (!facingRight) {
			// Mirrors around posX: x 10 with width 20 becomes -30, spanning -30..-10.
			x = -x - w;
		}
		out[0] = (short)((posX >> 8) + x);
		out[1] = (short)((posY >> 8) + s.frameBoxes[o + 1]);
		out[2] = (short)(out[0] + w);
		out[3] = (short)(out[1] + s.frameBoxes[o + 3]);
		return true;
	}
}
