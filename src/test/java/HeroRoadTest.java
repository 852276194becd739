import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero road and the score upload after the lost challenge, one game. Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroRoadTest {

	@Test
	public void a_explanationSelectAndWonFightShowResults() {
		Fight.start(1, 120); // row 1: option 0 → explanation 121 → hero select 120
		// The hero road sets flag 131072.
		assertTrue(GameCanvas.hasInputBits(131072));
		int[] picked = (int[]) Play.get("pickedIndexes");
		// The first opponent is the first picked index.
		assertEquals(picked[0], GameCanvas.heroTwo);
		Fight.knockOutTwo(); // one round decides a hero-road fight
		Fight.state(76, 10000);
		int score = Play.i("stageScore");
		assertTrue(score > 0);
		// The total starts at zero on the road, so after one fight it equals that fight's score.
		assertEquals(score, Play.i("totalPoints"));
	}

	@Test
	public void b_resultsConfirmFightsNextOpponent() {
		Emu.tap(Emu.FIRE);
		Fight.state(9, 2000);
		assertEquals(1, GameCanvas.dialogIndex);
		assertEquals(((int[]) Play.get("pickedIndexes"))[1], GameCanvas.heroTwo);
		Fight.state(10, 30000);
		assertEquals("play starts in round 1 of the new fight", 0, Frame.battleStats[10]);
		assertFalse(GameCanvas.roundOver);
	}

	@Test
	public void c_lostChallengeUploadsPointsBySms() throws Exception {
		Path out = Paths.get(System.getProperty("sms.out"));
		// Lines already in the file are counted first, so the check holds whether or not earlier
		// runs wrote to it.
		int sent = Files.exists(out) ? Files.readAllLines(out, StandardCharsets.UTF_8).size() : 0;
		int points = Play.i("totalPoints");
		// Player one has less health and loses, which ends the hero road.
		Fight.timeOut(30, 80);
		Fight.state(66, 10000);
		Emu.waitFor("the upload prompt", () -> (Boolean) Play.get("failed"), 5000);
		Emu.tap(Emu.FIRE);
		Fight.state(114, 2000);
		assertFalse(Main.canvas.uploaded);
		Emu.tap(Emu.FIRE); // 是
		assertTrue("积分上传中", (Boolean) Fight.get(Main.canvas, "uploading"));
		Emu.waitFor("积分上传成功", () -> Main.canvas.uploaded, 10000);
		List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
		assertEquals(sent + 1, lines.size());
		// The message body is the channel id and the points joined by "|".
		assertEquals("SMS to 10650000000: " + Fight.get(SmsSender.class, "channelId") + "|" + points, lines.get(sent));
		Emu.tap(Emu.SOFT_RIGHT);
		Fight.state(81, 2000);
		// The flag is cleared again once the upload screen is left.
		assertFalse(Main.canvas.uploaded);
		Fight.loadsBack(120);
	}
}
