import static org.junit.Assert.*;

import org.junit.Test;

/** Training (hero select 80 with flag 1, as the debug menu sets it); the steps of /s.bin's tutorial rows. */
public class TrainingTest {

	private static Frame one() {
		return Frame.playerOne;
	}

	private static Frame hint() {
		return (Frame) Play.get("playerEntity");
	}

	/** Waits for step k's hint (the button shows the action its row names), does act, and waits for step k + 1. */
	private static void step(int k, Runnable act) {
		// Rows come in blocks of stepsPerHero per hero, hero one's block starting at heroOne *
		// stepsPerHero. Column 2 holds the action the hint shows.
		short[] row = GameCanvas.tutorialSteps[k + GameCanvas.heroOne * GameCanvas.stepsPerHero];
		// Player one must be idle too, or the key would land during another move.
		Emu.waitFor("hint " + k, () -> GameCanvas.tutorialStep == k && hint().action == row[2] && one().moveState == 0, 5000);
		act.run();
		Emu.waitFor("step " + (k + 1), () -> GameCanvas.tutorialStep == k + 1, 3000);
	}

	private static void hold(int key, int moveState, int frames) {
		Emu.press(key);
		Emu.frames(frames);
		assertEquals(moveState, one().moveState);
		Emu.release(key);
	}

	@Test
	public void hintStepsAdvanceWhenPlayerOneDoesWhatTheyAsk() {
		Play.menu();
		Fight.onGame(() -> {
			// Flag 1 turns hero select 80 into training.
			GameCanvas.setInputBits(1);
			GameCanvas.setState(80);
		});
		Play.settle(80);
		Emu.tap(Emu.FIRE);
		Fight.state(10, 30000);
		assertEquals(11, Fight.sprite(hint()));
		int floor = one().posY;
		step(0, () -> Emu.tap('5'));
		int x2 = Frame.playerTwo.posX;
		// a kick is not the walk step 1 asks for
		Emu.waitFor("hint 1", () -> hint().action != 17 && one().moveState == 0, 5000);
		Emu.tap('3');
		Emu.waitFor("the kick", () -> one().action == 6, 2000);
		Emu.waitFor("the kick to end", () -> one().moveState == 0, 3000);
		// The kick does not advance the tutorial step.
		assertEquals(1, GameCanvas.tutorialStep);
		int x = one().posX;
		// Holding right for three frames walks (moveState 1).
		step(1, () -> hold(Emu.RIGHT, 1, 3));
		assertTrue(one().posX > x);
		int rightX = one().posX;
		step(2, () -> hold(Emu.LEFT, 1, 3));
		assertTrue(one().posX < rightX);
		step(3, () -> {
			Emu.tap(Emu.UP);
			assertTrue(one().posY < floor);
		});
		// Landing must finish before the crouch step.
		Emu.waitFor("landing", () -> one().posY == floor && one().grounded, 3000);
		step(4, () -> hold(Emu.DOWN, 2, 3));
		step(5, () -> Emu.tap(Emu.FIRE));
		step(6, () -> Emu.tap('3'));
		step(7, () -> Emu.tap('0'));
		assertEquals(7, one().action); // special move, paid from the power stock
		assertEquals(Frame.startStock - 1, Frame.battleStats[4]);
		assertTrue(GameCanvas.tutorialDone); // all steps done: "练习完成"
		assertEquals(x2, Frame.playerTwo.posX); // the AI stands still in training
		assertEquals(100, Frame.battleStats[1]);
	}
}
