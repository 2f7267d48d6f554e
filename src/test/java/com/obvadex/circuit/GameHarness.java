package com.obvadex.circuit;

import static org.junit.Assert.fail;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.obvadex.desktop.AdNetworkStandIn;
import com.obvadex.desktop.StoreBillingStandIn;
import com.obvadex.utils.NImageTextButton;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Runs the game without a window: a headless application whose loop ends at once, so the test
 * thread renders each frame itself. GL calls go to a proxy that reports shaders compiled, the
 * screen is 576x768, each frame lasts 1/30 s, and the preferences live in a folder of the tests.
 */
class GameHarness {

	private static HeadlessApplication app;
	private static final Map<Integer, Level> originalLevels = new HashMap<Integer, Level>();

	final SimplePuzzle game;

	private GameHarness(SimplePuzzle game) {
		this.game = game;
	}

	/** A new player on the stand-ins, category DESKTOP. */
	static GameHarness start() {
		return start(new AdNetworkStandIn(), new StoreBillingStandIn());
	}

	static GameHarness start(AdHandler ads, PurchaseManager purchaseManager) {
		boot();
		for (Map.Entry<Integer, Level> original : originalLevels.entrySet()) {
			Constants.levels[original.getKey()] = original.getValue();
		}
		originalLevels.clear();
		Constants.prefs.clear();
		Constants.prefs.flush();
		AdHandler.app_category = AdHandler.TestCategory.DESKTOP;
		GameHarness harness = new GameHarness(new SimplePuzzle(ads, purchaseManager));
		harness.game.create();
		return harness;
	}

	/** Starts the game and waits on the home screen until loading has finished. */
	static GameHarness loaded() {
		return loaded(new AdNetworkStandIn(), new StoreBillingStandIn());
	}

	static GameHarness loaded(AdHandler ads, PurchaseManager purchaseManager) {
		GameHarness harness = start(ads, purchaseManager);
		harness.waitFor("Menu", () -> harness.button("Menu") != null);
		return harness;
	}

	private static synchronized void boot() {
		if (app != null) return;
		final File prefsDir;
		try {
			prefsDir = Files.createTempDirectory("circuit-prefs").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		final GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
				(proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
						IntBuffer out = (IntBuffer) args[2];
						int pname = (Integer) args[1];
						out.put(out.position(), pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
						return null;
					}
					Class<?> type = method.getReturnType();
					if (type == int.class) return name.startsWith("glCreate") || name.startsWith("glGen") ? 1 : 0;
					if (type == boolean.class) return false;
					if (type == float.class) return 0f;
					if (type == String.class) return "";
					return null;
				});
		final Graphics graphics = new MockGraphics() {
			@Override
			public int getWidth() {
				return 576;
			}

			@Override
			public int getHeight() {
				return 768;
			}

			@Override
			public float getDeltaTime() {
				return 1 / 30f;
			}

			@Override
			public GL20 getGL20() {
				return gl;
			}
		};
		final Input input = new MockInput() {
			private InputProcessor processor;

			@Override
			public void setInputProcessor(InputProcessor processor) {
				this.processor = processor;
			}

			@Override
			public InputProcessor getInputProcessor() {
				return processor;
			}
		};
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = -1;
		app = new HeadlessApplication(new ApplicationAdapter() {
		}, config) {
			@Override
			public Graphics getGraphics() {
				return graphics;
			}

			@Override
			public Input getInput() {
				return input;
			}

			@Override
			public Preferences getPreferences(String name) {
				return new HeadlessPreferences(new HeadlessFileHandle(new File(prefsDir, name), FileType.Absolute));
			}
		};
		Gdx.graphics = graphics;
		Gdx.input = input;
		Gdx.gl = Gdx.gl20 = gl;
	}

	/** One frame: the posted runnables, then the current screen. */
	void frame() {
		app.executeRunnables();
		game.render();
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) frame();
	}

	/** Renders frames until the condition holds; fails after 30 s. */
	void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			frame();
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Touches the actor's centre through the screen's input processor, as a click does. */
	void click(Actor actor) {
		Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		actor.getStage().stageToScreenCoordinates(point);
		InputProcessor input = Gdx.input.getInputProcessor();
		input.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
		input.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
		frame();
	}

	void click(String text) {
		ImageTextButton button = button(text);
		if (button == null) fail("no button " + text);
		click(button);
	}

	/** A button with this text on one of the current screen's stages, or null. */
	ImageTextButton button(String text) {
		for (Stage stage : stages()) {
			for (Actor actor : stage.getActors()) {
				if (actor instanceof ImageTextButton && ((ImageTextButton) actor).getText().toString().equals(text))
					return (ImageTextButton) actor;
			}
		}
		return null;
	}

	/** Whether a label on the current screen's stages contains the text, wrapped lines joined. */
	boolean shows(String text) {
		for (Stage stage : stages()) {
			for (Actor actor : stage.getRoot().getChildren()) {
				if (actor instanceof com.badlogic.gdx.scenes.scene2d.Group) {
					for (Actor child : ((com.badlogic.gdx.scenes.scene2d.Group) actor).getChildren()) {
						if (child instanceof Label && ((Label) child).getText().toString().replaceAll("\\s+", " ").contains(text))
							return true;
					}
				}
			}
		}
		return false;
	}

	private Stage[] stages() {
		InputMultiplexer input = (InputMultiplexer) Gdx.input.getInputProcessor();
		java.util.List<Stage> stages = new java.util.ArrayList<Stage>();
		for (InputProcessor processor : input.getProcessors()) {
			if (processor instanceof Stage) stages.add((Stage) processor);
		}
		return stages.toArray(new Stage[0]);
	}

	/** Puts a level of the test's own at index until the next start. */
	static void useLevel(int index, Level level) {
		if (!originalLevels.containsKey(index)) originalLevels.put(index, Constants.levels[index]);
		Constants.levels[index] = level;
	}

	PuzzleScreen puzzle(int level) {
		game.showPuzzleScreen(level);
		frame();
		return (PuzzleScreen) game.getScreen();
	}

	String state() {
		return String.valueOf(GameHarness.<Object>field(game.getScreen(), "state"));
	}

	/** Renders until no block moves: ready for input, or the solved animation is over. */
	void settle() {
		waitFor("the board to settle", () -> state().equals("READY") || state().equals("COMPLETE"));
	}

	/** Clicks a control of the board, such as invertButtons[row], and waits for its move to end. */
	void move(String controls, int row) {
		click(GameHarness.<NImageTextButton[]>field(game.getScreen(), controls)[row]);
		settle();
	}

	/** The row's value, bit j green at list index j, or -1 once the row is merged away. */
	int row(int key) {
		NavigableMap<Integer, List<NImageTextButton>> rows = field(game.getScreen(), "currentBlocks");
		if (!rows.containsKey(key)) return -1;
		int value = 0;
		for (int j = 0; j < rows.get(key).size(); j++) {
			if (!rows.get(key).get(j).isRed) value |= 1 << j;
		}
		return value;
	}

	int rows() {
		return GameHarness.<Map<?, ?>>field(game.getScreen(), "currentBlocks").size();
	}

	int dialogIndex() {
		return GameHarness.<Integer>field(game.getScreen(), "dialogIndex");
	}

	NImageTextButton circleButton(int index) {
		return GameHarness.<NImageTextButton[]>field(game.getScreen(), "circleFunctionButtons")[index];
	}

	static Texture upTexture(ImageTextButton button) {
		return ((TextureRegionDrawable) button.getStyle().up).getRegion().getTexture();
	}

	/** A private field of the game's own classes, for reading state a test checks. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
