package mobi.fenririx.mobile.gl;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.decorations.Shaders;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.edit.CameraFrameProvider;

/**
 * Draws a picture or the camera preview through the chosen beautifier, effect, circle and
 * sharpness shaders.
 *
 * The frame is first copied, cropped and turned by its orientation into a viewport-sized
 * framebuffer texture; each chosen shader then runs as one pass from one such texture into the
 * other, and the last pass draws to the screen. Inside the framebuffers the picture is stored top
 * row first, so every pass sees textureCoordinate (0,0) at the picture's top-left corner, the same
 * way the extra textures (bitmaps) are laid out; the last pass flips it upright for the window.
 *
 * Texture units 0 to 2 belong to the renderer (0: the frame, 2: the previous pass); the programs'
 * extra textures use 3 and up. The use* setters may be called from any thread; everything else
 * runs on the GL thread.
 */
public class PreviewRenderer implements GLSurfaceView.Renderer {

	/**
	 * Keys are prefixed with the class name so the Bundle can be merged into a larger saved state
	 * without clashing.
	 */
	private static final String STATE_EFFECT = "PreviewRenderer.effect";
	private static final String STATE_BEAUTIFIER = "PreviewRenderer.beautifier";
	private static final String STATE_CIRCLE = "PreviewRenderer.circle";
	private static final String STATE_SHARPNESS = "PreviewRenderer.sharpness";

	/** Unit the previous pass's texture is read from. */
	private static final int PASS_TEXTURE_UNIT = 2;

	/** Full-viewport quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
	private static final float[] QUAD = {
			-1f, -1f,
			1f, -1f,
			-1f, 1f,
			1f, 1f,
	};
	/** The quad's corners in texture units, so a pass reads the previous one as it is. */
	private static final float[] QUAD_TEX = {
			0f, 0f,
			1f, 0f,
			0f, 1f,
			1f, 1f,
	};

	/**
	 * The last frame drawn while capturing is on, read back from the screen. Card rendering takes
	 * it instead of rendering the picture again.
	 */
	public static volatile Bitmap frameBitmap;
	/**
	 * Only read on the GL thread. Set from any thread through the static capturing methods.
	 */
	private static volatile boolean capturing;

	private final Context context;
	private Decorations decorations;

	public FrameProvider frameProvider;
	/** Size of the current frame, set by the texture operator on every draw. */
	int width;
	int height;

	/**
	 * Volatile because switchTexture writes it from the caller's thread and createOperator reads
	 * it on the GL thread.
	 */
	private volatile boolean cameraTex;
	private volatile boolean switchTextureRequested;
	private FirstTexOperator operator;

	private volatile int effectId;
	private volatile int beautifierId;
	private volatile int circleId;
	private volatile int sharpnessId;

	private volatile FrameDrawnListener frameDrawnListener;

	/**
	 * Each map is replaced whole by buildPrograms and never changed afterwards, so a reader on
	 * another thread sees either the old set or the new one.
	 */
	private volatile Map<Integer, Program> effectPrograms;
	private volatile Map<Integer, Program> beautifierPrograms;
	private volatile Map<Integer, Program> circlePrograms;
	private volatile Map<Integer, Program> sharpnessPrograms;
	/** Programs replaced by createPrograms whose GL objects are deleted at the next draw. */
	private final List<Program> retiredPrograms = new ArrayList<Program>();
	private volatile boolean programUpdatesRequested;

	private Program cameraProgram;
	private Program pictureProgram;
	private Program copyProgram;
	/** The program whose extra textures are currently bound to units 3 and up. */
	private Program supTexturesProgram;

	/**
	 * A value of 0 means not created yet in the current context. onSurfaceChanged relies on this
	 * before deleting.
	 */
	private final int[] framebuffers = new int[2];
	private final int[] framebufferTextures = new int[2];
	private int viewWidth;
	private int viewHeight;

	private final Buffer quadBuffer = GLHelper.toBuffer(QUAD);
	private final Buffer quadTexBuffer = GLHelper.toBuffer(QUAD_TEX);
	/**
	 * Refilled on every draw by fillFrameTexCoords, because the crop depends on the current frame
	 * size.
	 */
	private final FloatBuffer frameTexBuffer = GLHelper.toFloatBuffer(QUAD_TEX.length);
	private final float[] frameMatrix = new float[16];
	private final float[] passMatrix = new float[16];
	private final float[] screenMatrix = new float[16];

	public PreviewRenderer(Context context, FrameProvider frameProvider, Decorations decorations) {
		this(context, frameProvider, decorations, false);
	}

	/**
	 * @param cameraTex true to read the frame from the camera's external texture
	 *            (frameProvider must then be a CameraFrameProvider), false for a picture in memory.
	 */
	public PreviewRenderer(Context context, FrameProvider frameProvider, Decorations decorations, boolean cameraTex) {
		// The application context is kept so the renderer does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.frameProvider = frameProvider;
		this.decorations = decorations;
		this.cameraTex = cameraTex;
		// Intermediate passes keep the framebuffer's top-row-first layout as it is.
		Matrix.setIdentityM(passMatrix, 0);
		Matrix.setIdentityM(screenMatrix, 0);
		// Negating y flips the last pass upright for the window. It is used only when drawing to
		// the screen.
		Matrix.scaleM(screenMatrix, 0, 1f, -1f, 1f);
	}

	// ---------------------------------------------------------------------------------------------
	// Capturing

	/**
	 * From now on every drawn frame is read back into frameBitmap. The old bitmap is dropped, so a
	 * caller can wait for frameBitmap to become non-null.
	 */
	public static void enableCapturing() {
		// Cleared before capturing is switched on. A non-null value therefore comes from a draw
		// that already saw capturing on.
		frameBitmap = null;
		capturing = true;
	}

	/**
	 * Stops reading frames back and keeps the last one in frameBitmap for the card render.
	 */
	public static void stopCapturing() {
		capturing = false;
	}

	/**
	 * Stops reading frames back, as when the screen goes away. The bitmap is kept: the card render
	 * recycles it and renders again when it is null.
	 */
	public static void disableCapturing() {
		capturing = false;
	}

	public static void checkGlError(String op) {
		int error;
		// GL can queue several error flags, so the loop drains them until GL_NO_ERROR. Otherwise a
		// stale error would be blamed on the next check.
		while ((error = glGetError()) != GL_NO_ERROR) {
			Log.e(op + ": glError " + error);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Parameters

	public void setFrameDrawnListener(FrameDrawnListener listener) {
		this.frameDrawnListener = listener;
	}

	/** An id from getEffects(decorations); 0 or an unknown id means no effect. */
	public void useEffect(int id) {
		effectId = id;
	}

	/** An id from Decorations.getBeautifiers(); 0 means none. */
	public void useBeautifier(int id) {
		beautifierId = id;
	}

	/** An id from Decorations.getCircles(); 0 means none. */
	public void useCircle(int id) {
		circleId = id;
	}

	/** An id from Decorations.getSharpness(); 0 means none. */
	public void useSharpness(int id) {
		sharpnessId = id;
	}

	/**
	 * Writes the shaders in use into the card.
	 */
	public void copyParams(CardData card) {
		card.effect = effectId;
		card.beautifier = beautifierId;
		card.circle = circleId;
		card.sharpness = sharpnessId;
	}

	public Bundle onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putInt(STATE_EFFECT, effectId);
		state.putInt(STATE_BEAUTIFIER, beautifierId);
		state.putInt(STATE_CIRCLE, circleId);
		state.putInt(STATE_SHARPNESS, sharpnessId);
		return state;
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// The current id is the default, so a key missing from the Bundle leaves that choice
			// unchanged.
			effectId = state.getInt(STATE_EFFECT, effectId);
			beautifierId = state.getInt(STATE_BEAUTIFIER, beautifierId);
			circleId = state.getInt(STATE_CIRCLE, circleId);
			sharpnessId = state.getInt(STATE_SHARPNESS, sharpnessId);
		}
	}

	public boolean isCameraTex() {
		return cameraTex;
	}

	/**
	 * Call after replacing frameProvider: the next draw switches to the texture kind the new
	 * provider needs (the camera's external texture for a CameraFrameProvider, a picture texture
	 * otherwise).
	 */
	public void switchTexture() {
		// Only the kind of texture is decided here. The operator itself is replaced on the GL
		// thread at the next draw.
		cameraTex = frameProvider instanceof CameraFrameProvider;
		switchTextureRequested = true;
	}

	// ---------------------------------------------------------------------------------------------
	// Programs

	/**
	 * The effects the renderer can draw by id: the built-in effects and the hearts, since a card's
	 * effect may name a heart.
	 */
	public Map<Integer, Effect> getEffects(Decorations decorations) {
		// The maps are copied, so adding hearts does not change the decorations' own map. A heart
		// whose id matches an effect replaces that effect.
		Map<Integer, Effect> effects = new LinkedHashMap<Integer, Effect>(decorations.getEffects());
		effects.putAll(decorations.getHearts());
		return effects;
	}

	/**
	 * Builds a program for every effect, beautifier, circle and sharpness shader. The programs are
	 * compiled on the GL thread when first used, or all at once after requestProgramUpdates.
	 */
	public void createPrograms(Decorations decorations) {
		// The old programs are collected before rebuilding. Their GL objects can only be deleted
		// on the GL thread, so they wait in retiredPrograms.
		List<Program> old = allPrograms();
		buildPrograms(decorations);
		synchronized (retiredPrograms) {
			retiredPrograms.addAll(old);
		}
	}

	private void buildPrograms(Decorations decorations) {
		this.decorations = decorations;
		Map<Integer, Program> effects = toPrograms(getEffects(decorations));
		Map<Integer, Program> beautifiers = toPrograms(decorations.getBeautifiers());
		Map<Integer, Program> circles = toPrograms(decorations.getCircles());
		Map<Integer, Program> sharpness = toPrograms(decorations.getSharpness());
		// All four maps are built first and then published, so a draw never sees a half-built map.
		effectPrograms = effects;
		beautifierPrograms = beautifiers;
		circlePrograms = circles;
		sharpnessPrograms = sharpness;
	}

	private static Map<Integer, Program> toPrograms(Map<Integer, ? extends Effect> effects) {
		// A capacity of twice the size stays below the default 0.75 load factor, so filling the
		// map never rehashes.
		Map<Integer, Program> programs = new HashMap<Integer, Program>(effects.size() * 2);
		for (Map.Entry<Integer, ? extends Effect> entry : effects.entrySet()) {
			Effect effect = entry.getValue();
			// An effect without shader source gets no program, and addPass then draws no pass for
			// its id.
			if (effect.shaderSrc != null) {
				programs.put(entry.getKey(), new Program(effect));
			}
		}
		return programs;
	}

	/**
	 * At the next draw the programs replaced since are deleted and all current ones compiled, so
	 * isShaderValid can tell about every effect.
	 */
	public void requestProgramUpdates() {
		programUpdatesRequested = true;
	}

	/**
	 * Marks every program for a rebuild at its next use, as needed when the GL context is lost.
	 */
	public void unloadPrograms() {
		for (Program program : allPrograms()) {
			program.unload();
		}
		supTexturesProgram = null;
	}

	/**
	 * False only when the effect's program has been compiled and failed.
	 */
	public boolean isShaderValid(int effectId) {
		Map<Integer, Program> programs = effectPrograms;
		Program program = programs != null ? programs.get(effectId) : null;
		// A program that has not been compiled yet counts as valid.
		return program == null || !program.isLoaded() || program.isValid();
	}

	private List<Program> allPrograms() {
		List<Program> programs = new ArrayList<Program>();
		addAll(programs, effectPrograms);
		addAll(programs, beautifierPrograms);
		addAll(programs, circlePrograms);
		addAll(programs, sharpnessPrograms);
		return programs;
	}

	private static void addAll(List<Program> list, Map<Integer, Program> programs) {
		if (programs != null) {
			list.addAll(programs.values());
		}
	}

	private void updatePrograms() {
		synchronized (retiredPrograms) {
			for (Program program : retiredPrograms) {
				// A program that was never loaded, or has id 0, owns no GL object to delete.
				if (program.isLoaded() && program.id != 0) {
					glDeleteProgram(program.id);
				}
			}
			retiredPrograms.clear();
		}
		// Reloading may replace the programs' textures, so the next effect pass binds its extra
		// textures again.
		supTexturesProgram = null;
		for (Program program : allPrograms()) {
			program.load();
		}
		checkGlError("updatePrograms()");
	}

	// ---------------------------------------------------------------------------------------------
	// GLSurfaceView.Renderer

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Everything made in an earlier context is gone with it, so programs and textures are
		// all made anew.
		buildPrograms(decorations);
		// The retired programs' GL objects died with the old context, so they are dropped without
		// glDeleteProgram.
		synchronized (retiredPrograms) {
			retiredPrograms.clear();
		}
		cameraProgram = new Program(Decorations.cameraEffect);
		pictureProgram = new Program(Shaders.direct);
		// This is a separate instance from pictureProgram, used as the only pass when no shader
		// applies. It keeps pass 1 from ever drawing to the screen.
		copyProgram = new Program(Shaders.direct);
		supTexturesProgram = null;

		switchTextureRequested = false;
		createOperator();

		// These names belong to the lost context. Zeroing them stops onSurfaceChanged from
		// deleting names in the new one.
		framebuffers[0] = framebuffers[1] = 0;
		framebufferTextures[0] = framebufferTextures[1] = 0;
		viewWidth = viewHeight = 0;

		glDisable(GL_DEPTH_TEST);
		glDisable(GL_BLEND);
		checkGlError("onSurfaceCreated()");
	}

	private void createOperator() {
		operator = cameraTex ? new CameraTexOperator(this) : new PictureTexOperator(this);
		operator.generateFrameTexture();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		glViewport(0, 0, width, height);

		// Nothing needs deleting on the first size after a surface is created.
		if (framebuffers[0] != 0) {
			glDeleteFramebuffers(2, framebuffers, 0);
			glDeleteTextures(2, framebufferTextures, 0);
		}
		glGenFramebuffers(2, framebuffers, 0);
		glGenTextures(2, framebufferTextures, 0);
		// The targets are bound on the pass unit so that unit 0 keeps the frame texture.
		glActiveTexture(GL_TEXTURE0 + PASS_TEXTURE_UNIT);
		for (int i = 0; i < 2; i++) {
			glBindTexture(GL_TEXTURE_2D, framebufferTextures[i]);
			// A null pixel pointer allocates viewport-sized storage without uploading anything.
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
			// Linear filtering with no mipmaps and clamped edges keeps a non-power-of-two texture
			// complete in GLES 2.0. Otherwise it would sample as black.
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

			glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[i]);
			glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, framebufferTextures[i], 0);
			int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
			if (status != GL_FRAMEBUFFER_COMPLETE) {
				Log.e("Framebuffer " + i + " incomplete: " + status);
			}
		}
		// Units and framebuffers are unbound, so nothing later draws into a pass texture by
		// accident.
		glBindTexture(GL_TEXTURE_2D, 0);
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		checkGlError("onSurfaceChanged()");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// This is handled before setFrame, so the operator matches the current provider for this
		// frame.
		if (switchTextureRequested) {
			switchTextureRequested = false;
			supTexturesProgram = null;
			createOperator();
		}
		if (programUpdatesRequested) {
			programUpdatesRequested = false;
			updatePrograms();
		}

		operator.setFrame();

		final int vw = viewWidth;
		final int vh = viewHeight;
		// The camera operator has a frame as soon as its size is known. A picture also needs a
		// bitmap from the provider.
		boolean hasFrame = width > 0 && height > 0 && (operator instanceof CameraTexOperator || frameProvider.getFrame() != null);
		if (!hasFrame || vw <= 0 || vh <= 0) {
			// Nothing to show yet: a plain background, and no one is told about a frame.
			glBindFramebuffer(GL_FRAMEBUFFER, 0);
			// Math.max keeps the viewport valid before onSurfaceChanged has given a size.
			glViewport(0, 0, Math.max(vw, 0), Math.max(vh, 0));
			glClearColor(0f, 0f, 0f, 1f);
			glClear(GL_COLOR_BUFFER_BIT);
			return;
		}

		// The passes after the first one, in order. While the user touches the picture the
		// original is shown.
		List<Program> passes = new ArrayList<Program>(4);
		// While the user touches the picture no pass is added, so the copy program shows the
		// original.
		if (!frameProvider.isTouchInAction()) {
			addPass(passes, beautifierPrograms, beautifierId);
			addPass(passes, effectPrograms, effectId);
			addPass(passes, circlePrograms, circleId);
			addPass(passes, sharpnessPrograms, sharpnessId);
		}
		// There is always at least one pass. Pass 1 draws into framebuffers[0], so without one
		// nothing would reach the screen.
		if (passes.isEmpty()) {
			copyProgram.load();
			passes.add(copyProgram);
		}

		float[] bounding = frameProvider.getBoundingParameters();

		// Pass 1: the frame, cropped and oriented, into the first framebuffer.
		Program first = operator instanceof CameraTexOperator ? cameraProgram : pictureProgram;
		first.load();
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
		glViewport(0, 0, vw, vh);
		glUseProgram(first.id);
		glActiveTexture(GL_TEXTURE0);
		operator.bindFrameTexture();
		Matrix.setIdentityM(frameMatrix, 0);
		// The frame is turned by its orientation here, so later passes see the picture upright.
		CardsUtils.rotateGl(frameMatrix, frameProvider.getOrientation());
		fillFrameTexCoords();
		draw(first, frameMatrix, frameTexBuffer, 0, vw, bounding);

		// The other passes, from one framebuffer into the other, the last one onto the screen.
		int source = 0;
		for (int i = 0; i < passes.size(); i++) {
			Program program = passes.get(i);
			boolean last = i == passes.size() - 1;
			// Passes ping-pong between the two framebuffers. For example, with two passes: frame
			// to fb 0, pass A from fb 0 to fb 1, pass B from fb 1 to the screen.
			glBindFramebuffer(GL_FRAMEBUFFER, last ? 0 : framebuffers[1 - source]);
			glViewport(0, 0, vw, vh);
			glUseProgram(program.id);
			// Extra textures are loaded only when the chosen effect's program changes. Every pass
			// still binds its own textures.
			if (program != supTexturesProgram && isEffectProgram(program)) {
				program.loadSupTextures(context);
				supTexturesProgram = program;
			}
			program.bindSupTextures(context);
			glActiveTexture(GL_TEXTURE0 + PASS_TEXTURE_UNIT);
			glBindTexture(GL_TEXTURE_2D, framebufferTextures[source]);
			// Only the last pass gets the flipping matrix.
			draw(program, last ? screenMatrix : passMatrix, quadTexBuffer, PASS_TEXTURE_UNIT, vw, bounding);
			source = 1 - source;
		}
		checkGlError("onDrawFrame()");

		// Read after the last pass, while the window framebuffer is still bound, so the capture is
		// exactly what was shown.
		if (capturing) {
			frameBitmap = CardsUtils.savePixels(vw, vh);
		}

		FrameDrawnListener listener = frameDrawnListener;
		if (listener != null) {
			listener.onFrameDrawn();
		}
		GLHelper.countFPS();
	}

	private boolean isEffectProgram(Program program) {
		Map<Integer, Program> programs = effectPrograms;
		// An identity comparison: the chosen effect's program itself, not an equal one.
		return programs != null && programs.get(effectId) == program;
	}

	/**
	 * Adds the program for id unless there is none, it draws the picture unchanged, or it failed
	 * to build.
	 */
	private static void addPass(List<Program> passes, Map<Integer, Program> programs, int id) {
		if (id == 0 || programs == null) {
			return;
		}
		Program program = programs.get(id);
		// A direct program would add a pass that leaves the picture unchanged.
		if (program == null || program.direct) {
			return;
		}
		// load compiles the program on first use. A program that failed is left out, so the frame
		// still shows.
		program.load();
		if (program.isValid()) {
			passes.add(program);
		}
	}

	/**
	 * Texture coordinates of the quad's corners for the first pass. The framebuffer's bottom row
	 * (quad y = -1) gets the picture's top row. The camera's external texture has its rows the
	 * other way up, so its bounds are read bottom to top.
	 */
	private void fillFrameTexCoords() {
		RectF bounds = operator.texBounds(width, height);
		boolean flip = operator instanceof CameraTexOperator;
		frameTexBuffer.position(0);
		for (int i = 0; i < QUAD_TEX.length; i += 2) {
			float u = QUAD_TEX[i];
			// For the camera, t runs bottom to top, so each corner's v is mirrored.
			float v = flip ? 1f - QUAD_TEX[i + 1] : QUAD_TEX[i + 1];
			// Example: bounds (0, 0.125, 1, 0.875) make the corners read t from 0.125 to 0.875.
			// With the flip, corner (0,0) reads t = 0.875.
			frameTexBuffer.put(bounds.left + u * bounds.width());
			frameTexBuffer.put(bounds.top + v * bounds.height());
		}
		frameTexBuffer.position(0);
	}

	private void draw(Program program, float[] mvp, Buffer texCoords, int textureUnit, int viewportWidth, float[] bounding) {
		// A location of -1 means the shader has no such uniform, so it is skipped.
		if (program.mvpMatrix >= 0) {
			glUniformMatrix4fv(program.mvpMatrix, 1, false, mvp, 0);
		}
		if (program.videoFrame >= 0) {
			glUniform1i(program.videoFrame, textureUnit);
		}
		if (program.width >= 0) {
			glUniform1f(program.width, viewportWidth);
		}
		// The providers keep x, y, the card's boundingRadius and the animation; the shaders take
		// boundingRadius first, as boundingParams.x, and halve it into the circle's radius.
		if (program.boundingParams >= 0 && bounding != null) {
			glUniform4f(program.boundingParams, bounding[2], bounding[0], bounding[1], bounding[3]);
		}
		if (program.position >= 0) {
			glVertexAttribPointer(program.position, 2, GL_FLOAT, false, 0, quadBuffer);
			glEnableVertexAttribArray(program.position);
		}
		if (program.inputTextureCoordinate >= 0) {
			glVertexAttribPointer(program.inputTextureCoordinate, 2, GL_FLOAT, false, 0, texCoords);
			glEnableVertexAttribArray(program.inputTextureCoordinate);
		}
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		// Arrays are disabled after the draw so the next program's attribute indexes do not read
		// this quad's stale pointers.
		if (program.position >= 0) {
			glDisableVertexAttribArray(program.position);
		}
		if (program.inputTextureCoordinate >= 0) {
			glDisableVertexAttribArray(program.inputTextureCoordinate);
		}
	}
}
