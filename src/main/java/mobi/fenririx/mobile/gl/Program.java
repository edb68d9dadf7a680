/*
 * Wraps one GLES20 shader program built from the shared vertex shader source and a fragment
 * source, given either directly or by an Effect together with its extra textures. init must run
 * first so the vertex source is set, then load compiles and links on the GL thread and caches
 * attribute and uniform locations. unload only marks the program for rebuild. loadSupTextures puts
 * the extra textures on texture unit 3 and up, and bindSupTextures points each sampler uniform at
 * that same unit.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.decorations.Heart;

public class Program {
	/**
	 * Shared by every instance and set only by init; load compiles against whatever value it holds
	 * at that moment.
	 */
	public static String vertexShader;
	
	/**
	 * Null for programs built from a bare shader source, which then have no extra textures.
	 */
	private final Effect.TextureSource[] textureSources;
	/**
	 * Created on the first loadSupTextures call and reused after that, one holder per texture
	 * source in the same order.
	 */
	private SupTexHolder[] supTextures;
	
	public int id;
	public String pixelShaderSrc;
	public int position;
	public int inputTextureCoordinate;
	public int mvpMatrix;
	public int videoFrame;
	public int width;
	public int boundingParams;
	/**
	 * True when the effect's id is 0; the String constructor leaves it false.
	 */
	public boolean direct;
	
	/**
	 * loaded means load has run since construction or the last unload, and valid means that run
	 * produced a linked program; a failed link leaves loaded true and valid false, so load does
	 * not retry until unload.
	 */
	private boolean loaded;
	private boolean valid;
	
	public Program(String pixelShaderSrc) {
		super();
		this.pixelShaderSrc = pixelShaderSrc;
		this.textureSources = null;
	}
	
	public Program(Effect decoration) {
		super();
		if (decoration instanceof Heart) {
			((Heart) decoration).ensureLightMask();
		}
		this.pixelShaderSrc = decoration.shaderSrc;
		this.textureSources = decoration.supTexturesResIds;
		direct = decoration.id == 0;
	}

	/**
	 * Must run before any load, because the vertex shader source is read here; Effect is
	 * initialised from the same resources.
	 */
	public static void init(Resources res) {
		Program.vertexShader = Utils.getString(res, R.raw.vertex_shader);
		Effect.init(res);
	}
	
	/**
	 * Returns the compiled shader name, or 0 when creation or compilation fails, in which case the
	 * info log is reported and the shader is deleted.
	 */
	private int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);

		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				AssertDebug.fail("Could not compile shader " + source + "\n : "
						+ GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	private String getTextureUniformName(int id) {
		// Uniform names are 1-based: holder index 0 maps to supTex1, index 2 to supTex3.
		return "supTex" + (id + 1);
	}

	/**
	 * Returns the linked program name, or 0 when creation or linking fails.
	 */
	private int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, pixelShader);
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				AssertDebug.fail("Could not link program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}

			// Release the resources used by now unused shaders
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(pixelShader);
		} else {
			Log.e("glCreateProgram() error: " + GLES20.glGetError());
		}

		return program;
	}

	public boolean isValid() {
		return valid;
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only clears the flag; the GL program name is kept, so the next load deletes it before
	 * building a new one.
	 */
	public void unload() {
		this.loaded = false;
	}

	public void load() {
		if (loaded) {
			return;
		}
		
		// Deletes the program left from before unload so a reload does not leave it allocated.
		if (id != 0) {
			GLES20.glDeleteProgram(id);
		}
		this.id = createProgram(vertexShader, pixelShaderSrc);
		
		valid = id != 0;
		if (id != 0) {
			// GL reports -1 for names the linked shaders do not use.
			position = GLES20.glGetAttribLocation(id, "position");
			inputTextureCoordinate = GLES20.glGetAttribLocation(id, "inputTextureCoordinate");
			mvpMatrix = GLES20.glGetUniformLocation(id, "mvpMatrix");
			videoFrame = GLES20.glGetUniformLocation(id, "videoFrame");
			width = GLES20.glGetUniformLocation(id, "width");
			boundingParams = GLES20.glGetUniformLocation(id, "boundingParams");
		}
		loaded = true;
	}

	/**
	 * Queries sampler locations on the current program, so a successful load must come first.
	 */
	private void createTextureHolders(Context context) {
		if (textureSources != null) {
			supTextures = new SupTexHolder[textureSources.length];

			for (int i = 0; i < textureSources.length; i++) {
				int intId = GLES20.glGetUniformLocation(this.id, getTextureUniformName(i));
				
				supTextures[i] = new SupTexHolder(textureSources[i], intId);
			}
		}
	}
	
	/**
	 * Binds each extra texture to unit 3 plus its index, sets linear filtering and edge clamping,
	 * then uploads its pixels into the bound texture; the second source, for example, goes to
	 * GL_TEXTURE4 and feeds sampler supTex2.
	 */
	public void loadSupTextures(Context context) {
		if (supTextures == null) {
			createTextureHolders(context);
			
			// Still null means the program came from a bare shader source.
			if (supTextures == null) {
				return;
			}
		}

		for (int i = 0; i < supTextures.length; i++) {
			final SupTexture tex = supTextures[i].get(context);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.id);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR);
	        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
	        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			tex.loadTexture();
		}
	}

	/**
	 * Sets each sampler to the unit used in loadSupTextures, so index 0 reads unit 3; glUniform1i
	 * applies to the program currently in use.
	 */
	public void bindSupTextures(Context context) {
		if (supTextures != null) {
			for (int i = 0; i < supTextures.length; i++) {
				final SupTexture tex = supTextures[i].get(context);
				GLES20.glUniform1i(tex.uniformLocation, i + 3);
			}
		}
	}

}
