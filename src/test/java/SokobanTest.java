/*
 * Tests Sokoban by hosting it the way its host does and driving it through real AWT events. start
 * builds one proxy that acts as both applet stub and context, creates the Frame and applet on the
 * event thread, and calls init. Every test must call start first, because press, click, status and
 * cell all use the frame, applet and sheet fields it sets. Results are read back from the status
 * text field and by matching painted pixels against the tile sheet. close disposes the frame after
 * each test.
 */
import static java.awt.Event.DOWN;
import static java.awt.Event.LEFT;
import static java.awt.Event.RIGHT;
import static java.awt.Event.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts Sokoban the way its host does (shown in a Frame, a stub with the code base, the
 * parameters and the images, then init) and drives it through AWT events, as a player does.
 */
class SokobanTest {
	/**
	 * Relative to the working directory; it holds images.gif and serves as both code base and
	 * document base.
	 */
	static final File CODE_BASE = new File("src/main/applet");
	/**
	 * All four codes are below ' ', so press sends each of them, BACKSPACE included, as a
	 * character with the Ctrl modifier.
	 */
	static final int CTRL_R = 18, CTRL_P = 16, CTRL_N = 14, BACKSPACE = 8;
	/** Level 0 solves with these 13 moves. */
	static final int[] SOLUTION = { DOWN, UP, LEFT, LEFT, RIGHT, RIGHT, UP, RIGHT, LEFT, DOWN, LEFT, UP, UP };
	/** A push onto a target solves this level in one step to the right. */
	static final String ONE_PUSH = "#####,#@Ho#,#####";

	Frame frame;
	Sokoban applet;
	/**
	 * Tile sheet that cell reads its reference colours from.
	 */
	BufferedImage sheet;

	@AfterEach
	void close() throws Exception {
		// Disposed on the event thread after each test, so each test gets a fresh frame.
		EventQueue.invokeAndWait(frame::dispose);
	}

	void start(Map<String, String> params) throws Exception {
		URL base = CODE_BASE.toURI().toURL();
		sheet = ImageIO.read(new File(CODE_BASE, "images.gif"));
		// A single object implements both interfaces, so the stub's context and the stub are the
		// same instance.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCodeBase": case "getDocumentBase": return base;
					// Keys absent from the map give null, so only the data parameters a test
					// passes reach the applet.
					case "getParameter": return params.get(args[0]);
					// Returning the proxy itself routes the applet's getImage calls to the case
					// below.
					case "getAppletContext": return proxy;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					case "isActive": return true;
					// Any other method gets null.
					default: return null;
					}
				});
		// invokeAndWait blocks until init has run on the event thread, so the tests never see a
		// half-built applet.
		EventQueue.invokeAndWait(() -> {
			frame = new Frame();
			applet = new Sokoban();
			applet.setIgnoreRepaint(true); // the test paints, so no system repaint races it
			frame.add(applet);
			frame.setSize(480, 360);
			frame.setVisible(true);
			// The stub must be set before init, since Applet's getParameter, getCodeBase and
			// getImage all go through it.
			applet.setStub((AppletStub) host);
			applet.init();
			frame.validate();
		});
		cell(0, 0); // the host paints the applet once it is started
	}

	void start() throws Exception {
		start(Map.of());
	}

	/** Presses keys on the applet: Event.UP/DOWN/LEFT/RIGHT as arrow keys, others as characters. */
	void press(int... keys) throws Exception {
		// Ordered like the consecutive Event.UP..RIGHT constants, so key - UP picks the matching
		// arrow; LEFT - UP is 2, which gives VK_LEFT.
		int[] arrows = { KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT };
		for (int key : keys) {
			// Any other code is sent as a typed character with VK_UNDEFINED, and with Ctrl added
			// below ' '. For example, CTRL_R (18) is sent as char 18 with Ctrl.
			KeyEvent e = key >= UP && key <= RIGHT
					? new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, arrows[key - UP], KeyEvent.CHAR_UNDEFINED)
					: new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, key < ' ' ? InputEvent.CTRL_DOWN_MASK : 0,
							KeyEvent.VK_UNDEFINED, (char) key);
			// Waiting for each key means the next key acts on the state the previous one left.
			EventQueue.invokeAndWait(() -> applet.dispatchEvent(e));
		}
	}

	void click(String label) throws Exception {
		// If no button has the label, nothing is sent; if several do, each one gets the event.
		for (Component c : ((Container) applet.getComponent(0)).getComponents())
			if (c instanceof Button && ((Button) c).getLabel().equals(label))
				EventQueue.invokeAndWait(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label)));
	}

	String status() {
		// The status line is the first component of the applet's first child container.
		return ((TextField) ((Container) applet.getComponent(0)).getComponent(0)).getText();
	}

	/** The tile that paint draws for the cell (nx, ny): the one whose colour covers most of it. */
	int cell(int nx, int ny) throws Exception {
		// Cells are 20 pixels square with a 5-pixel margin, so paint is drawn into its own
		// offscreen image rather than read from the screen.
		BufferedImage board = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> applet.paint(board.getGraphics()));
		int[] count = new int[9];
		// For cell(8,7) this reads x 165–184 and y 145–164. Each pixel is compared with the
		// top-left pixel of each tile in the sheet's 3×3 grid of 20-pixel tiles; tile 5 is sampled
		// at (40,20).
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				for (int i = 0; i < 9; i++)
					if (board.getRGB(5 + 20 * nx + x, 5 + 20 * ny + y) == sheet.getRGB(i % 3 * 20, i / 3 * 20))
						count[i]++;
		// The comparison is strict, so ties go to the lower index, and a cell with no matches
		// reads as 0.
		int most = 0;
		for (int i = 1; i < 9; i++)
			if (count[i] > count[most]) most = i;
		return most;
	}

	@Test
	void startsOnTheIntroScreenWithLevelZeroBehindIt() throws Exception {
		start();
		assertTrue(status().startsWith("*SOKOBAN*"));
		assertEquals(0, cell(8, 7));
		press(UP);
		assertEquals(" Step: 1,  Load: 4", status());
	}

	@Test
	void restartKeyOrButtonWithNoMoveTogglesTheIntro() throws Exception {
		start();
		press(CTRL_R);
		assertEquals(4, cell(8, 7));
		assertEquals(3, cell(8, 5));
		click("X");
		assertEquals(0, cell(8, 7));
	}

	@Test
	void stepsOntoFloorAndTargetCountAndAWallBlocks() throws Exception {
		start(Map.of("data0", "######,#o:@H#,######"));
		// With no move made, CTRL_R first toggles the intro off, so the following keys act on the
		// level.
		press(CTRL_R, LEFT);
		assertEquals(" Step: 1,  Load: 1", status());
		press(LEFT);
		assertEquals(" Step: 2,  Load: 1", status());
		assertEquals(5, cell(1, 1));
		assertEquals(1, cell(2, 1));
		press(LEFT);
		assertEquals(" Step: 2,  Load: 1", status());
		assertEquals(5, cell(1, 1));
	}

	@Test
	void pushesOntoFloorAndTargetAndIsBlockedByWallOrObject() throws Exception {
		start(Map.of("data0", "########,#HH@H:o#,########"));
		press(CTRL_R, LEFT);
		assertEquals(6, cell(2, 1));
		assertEquals(4, cell(3, 1));
		press(RIGHT);
		assertEquals(" Step: 1,  Load: 3", status());
		assertEquals(6, cell(5, 1));
		press(RIGHT);
		assertEquals(" Step: 2,  Load: 2", status());
		press(RIGHT);
		assertEquals(" Step: 2,  Load: 2", status());
		assertEquals(7, cell(6, 1));
		assertEquals(4, cell(5, 1));
	}

	@Test
	void solvingLevelZeroReportsTheSteps() throws Exception {
		start();
		press(SOLUTION);
		assertEquals(" Completed after 13 steps.", status());
	}

	@Test
	void undoStepsBackMovesAndPushesAndStopsAtTheLevelStart() throws Exception {
		start();
		press(CTRL_R, UP, DOWN, LEFT);
		click("U");
		assertEquals(" History #2 : Left (Pushed)", status());
		assertEquals(6, cell(7, 7));
		assertEquals(4, cell(8, 7));
		assertEquals(1, cell(6, 7));
		press(BACKSPACE, BACKSPACE);
		assertEquals(" History #0 : Up ", status());
		press(BACKSPACE);
		assertEquals(" History #0 : Up ", status());
		assertEquals(4, cell(8, 7));
	}

	@Test
	void undoAfterMoreThanAHundredMovesKeepsTheLastHundred() throws Exception {
		start();
		press(CTRL_R);
		// The 101 alternating moves end with UP at i = 100. After 100 undos the history is at #1,
		// and one more undo leaves the board as it was.
		for (int i = 0; i < 101; i++)
			press(i % 2 == 0 ? UP : DOWN);
		for (int i = 0; i < 100; i++)
			press(BACKSPACE);
		assertEquals(" History #1 : Down ", status());
		assertEquals(4, cell(8, 6));
		press(BACKSPACE);
		assertEquals(4, cell(8, 6));
		assertEquals(1, cell(8, 7));
	}

	@Test
	void restartAfterAMoveReloadsTheLevel() throws Exception {
		start();
		press(CTRL_R, LEFT, CTRL_R);
		assertEquals(" Restarting game level 0.", status());
		assertEquals(4, cell(8, 7));
		assertEquals(6, cell(7, 7));
	}

	@Test
	void commaAndPeriodGoOneLevelAndStopAtTheEnds() throws Exception {
		start();
		press(',');
		assertEquals(" Restarting game level 0.", status());
		press('.');
		click(">");
		assertEquals(" Restarting game level 2.", status());
		click("<");
		assertEquals(" Restarting game level 1.", status());
		// The test asserts only the ends: level 103 is the last by default, and ',' still steps
		// back from it.
		for (int i = 0; i < 10; i++)
			press(CTRL_N);
		press('.', '.', '.', '.');
		assertEquals(" Restarting game level 103.", status());
		press(',');
		assertEquals(" Restarting game level 102.", status());
	}

	@Test
	void ctrlPAndCtrlNGoTenLevelsAndStopAtTheEnds() throws Exception {
		start();
		press(CTRL_N);
		click(">>");
		assertEquals(" Restarting game level 20.", status());
		click("<<");
		press('.', '.', '.', CTRL_P);
		assertEquals(" Restarting game level 3.", status());
		press(CTRL_P);
		assertEquals(" Restarting game level 0.", status());
		// Eleven presses from level 3 stop at 100, which shows CTRL_N does not run past the end.
		for (int i = 0; i < 11; i++)
			press(CTRL_N);
		assertEquals(" Restarting game level 100.", status());
		press(',');
		assertEquals(" Restarting game level 99.", status());
	}

	@Test
	void dataParametersReplaceALevelAndAddOnePastTheLast() throws Exception {
		// data1 replaces level 1, and data104 adds a level after 103, which the navigation below
		// then reaches.
		start(Map.of("data1", ONE_PUSH, "data104", ONE_PUSH));
		press('.', RIGHT);
		assertEquals(" Completed after 1 steps.", status());
		for (int i = 0; i < 10; i++)
			press(CTRL_N);
		press('.', '.', '.', '.');
		assertEquals(" Restarting game level 104.", status());
		press(RIGHT);
		assertEquals(" Completed after 1 steps.", status());
	}

	@Test
	void anyOtherKeyShowsTheKeys() throws Exception {
		start();
		press('a');
		assertEquals(" Use ^P,<,>,^N,^R, or BS key.", status());
	}
}
