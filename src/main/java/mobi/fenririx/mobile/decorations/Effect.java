/*
 * Describes a shader-based decoration as GLSL fragment source plus an ordered list of extra
 * textures, set up with chained setters that return the same object. A static init pass loads the
 * color-correction shader and every raw resource not named with "decorations" into a map keyed by
 * resource id. Constructors copy the color-correction source and shader(int) reads the map, so
 * init must run first or both yield null. mergeWith folds another effect into this one: that
 * effect's textures go first, and this shader is spliced onto the end of its main body with a
 * renumbered sampler.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.lang.reflect.Field;

import mobi.fenririx.common.Utils;
import mobi.fenririx.common.utils.ShareHelper;
import mobi.fenririx.mobile.common.R;

public class Effect extends CardDecoration {
    /**
     * Set only by shader(int); shader(String) replaces the source but keeps the old id.
     */
    public int shaderId;
    public String shaderSrc;
    public TextureSource[] supTexturesResIds;    
    /**
     * Null until init runs. Constructors copy it when they run, so reassigning it later does not
     * reach existing effects.
     */
    static public String colorCorrectionShader;
    
    public static SparseArray<String> shaders = new SparseArray<String>();
    /**
     * Pre-decremented by Effect(long, int...), so generated ids run -141, -142 and downward.
     */
    public static int uselessId = -140;
    
    public Effect() {
    }
    
    public Effect(int id, int previewIconId, int titleResId, long group) {
        super(id, previewIconId, titleResId);
        this.group = group;
    }
    
    
    public static class TextureSource {
        public TextureSource(int resId) {
            this.resId = resId;
        }
        
        public int resId;
        public Bitmap loadTextureBitmap(Context context) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        }

        @Override
        public String toString() {
            return resId+"";
        }
    }
    
    public Effect(int id, int previewIconId, int[] supTexturesResIds, long group) {
        super(id, previewIconId, R.string.empty);
        shaderSrc = colorCorrectionShader;
        this.group = group;
        // A null id array leaves supTexturesResIds null, which concatenate cannot take.
        if (supTexturesResIds != null) {
            this.supTexturesResIds = new TextureSource[supTexturesResIds.length];
            for(int i = 0; i < supTexturesResIds.length; i++)
                this.supTexturesResIds[i] = new TextureSource(supTexturesResIds[i]);
        }
    }
    
    
    
    public Effect shader(String shader) {
        this.shaderSrc = shader;
        return this;
    }
    
    public Effect shader(int shaderResId) {
        // SparseArray.get gives null for an id that init did not load, so shaderSrc becomes null.
        shaderSrc = shaders.get(shaderResId);
        shaderId = shaderResId;
        return this;
    }
    
    public Effect watermark(int resId, int position) {
        watermarkId = resId;
        watermarkPos = position;
        return this;
    }
    
    public Effect pIco(int resId) {
        previewIconId = resId;
        return this;
    }
    
    public Effect(long group, int... supTexturesResIds) {
        // The normal-blend shader replaces the color-correction source that the called constructor
        // set.
        this(--uselessId, group, supTexturesResIds);
        shader(R.raw.blend_normal);
    }
    
    public Effect(int id, long group, int... supTexturesResIds) {
        super(id, R.drawable.empty, R.string.empty);
        shaderSrc = colorCorrectionShader;
        this.group = group;
        if (supTexturesResIds != null) {
            this.supTexturesResIds = new TextureSource[supTexturesResIds.length];
            for(int i = 0; i < supTexturesResIds.length; i++)
                this.supTexturesResIds[i] = new TextureSource(supTexturesResIds[i]);
        }
    }
    
    public Effect nonFree() {
        this.isFree = false;
        return this;
    }
    /**
     * Both arrays must be non-null. With lengths 2 and 1 the result has 3 slots, and the second
     * array's entry lands at index 2.
     */
    private static TextureSource[] concatenate (TextureSource[] first, TextureSource[] second) {
        int firstLen = first.length;
        int secondLen = second.length;
        TextureSource[] result = new TextureSource[firstLen + secondLen];
        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);
        return result;
    }
    
    private String combineShader(String shader) {
        // Counts the samplers declared in the other shader and inserts one more after the last,
        // which must be named supTex plus that count. Every supTex1 in this shader is renamed to
        // the new sampler, and the result is written back to shaderSrc. The other shader is then
        // cut at its last brace and this source is appended, so this source must close main
        // itself. Example: with supTex1 and supTex2 declared, texNum is 2, and the declaration
        // line gains supTex3.
        int texNum = ShareHelper.countMatches(shader, "uniform sampler2D supTex");
        shader = shader.replace("uniform sampler2D supTex"+texNum, "uniform sampler2D supTex"+(texNum++)+";\nuniform sampler2D supTex"+texNum);
        shaderSrc = shaderSrc.replace("supTex"+ (1), "supTex" + texNum);
        shader = shader.substring(0, shader.lastIndexOf('}')) + shaderSrc;
        return shader;
    }
    
    /**
     * Adds one more sampler and blends it, by its alpha, over the region x in [x0, x1) and
     * flipped y in [y0, y1).
     */
    private String combineShader(String shader,float x0,float x1,float y0,float y1) {
        // Renumbers the samplers as the one-argument version does, but ignores this effect's own
        // source: the appended block samples the new sampler directly. Java prints each float with
        // a decimal point, such as 0.5, so the literals stay valid GLSL floats. With x0 0.5 and x1
        // 1.0, a pixel at x 0.75 reads the overlay at u 0.5.
        int texNum = ShareHelper.countMatches(shader, "uniform sampler2D supTex");
        shader = shader.replace("uniform sampler2D supTex"+texNum, "uniform sampler2D supTex"+(texNum++)+";\nuniform sampler2D supTex"+texNum);
        shader = shader.substring(0, shader.lastIndexOf('}'));
        // The closing braces end both the if block and main, replacing the brace cut off above.
        shader += ("float x0 = " + (x0) + ";\n" +
                  "    float x1 = " + (x1) + ";\n" +
                  "    float y0 = " + (y0) + ";\n" +
                  "    float y1 = " + (y1) + ";\n" +
                  "    float textureCoordinatey = 1.0 - textureCoordinate.y;\n"+
                  "    if (textureCoordinate.x >= x0 && textureCoordinatey >= y0 && textureCoordinate.x < x1 && textureCoordinatey < y1) {\n"+
                  "        vec4 frameOverlay = texture2D(supTex"+texNum+", vec2((textureCoordinate.x - x0) / (x1 - x0), (textureCoordinatey - y0) / (y1 - y0)));\n" +
                  "        gl_FragColor.rgb = vec3(frameOverlay.rgb*frameOverlay.a+(1.0-frameOverlay.a)*gl_FragColor.rgb);    \n" +
                  "    }}");
        return shader;
    }
    
    public Effect mergeWith(Effect originalEffect) {
        // The other effect's textures go first: its samplers keep their numbers, and this effect's
        // sampler takes the next one.
        this.supTexturesResIds = concatenate(originalEffect.supTexturesResIds, supTexturesResIds);
        this.shaderSrc = combineShader(originalEffect.shaderSrc);
        return this;
    }
    
    public Effect mergeWith(Effect originalEffect, float x0,float x1,float y0,float y1) {
        this.supTexturesResIds = concatenate(originalEffect.supTexturesResIds, supTexturesResIds);
        this.shaderSrc = combineShader(originalEffect.shaderSrc, x0,x1, y0, y1);
        return this;
    }

    public static void init(Resources res) {
        // makeKernel runs once here with radius 10. The loop reads every public field of R.raw by
        // reflection, skips names containing "decorations" and silently skips any field it cannot
        // access.
        colorCorrectionShader = Utils.getString(res, R.raw.color_table);
        makeKernel(10.0f);
        for (Field field : R.raw.class.getFields()) {
            if (field.getName().contains("decorations"))
                continue;
            try {
                int id = field.getInt(null);
                shaders.put(id, Utils.getString(res, id));
            } catch (IllegalAccessException e) {
            }
        }
    }
    
    public String toString() {
        return "Effect " + super.toString();
    }
    
    static int[] lineRadius;
    static int kRadius;
    static int kNPoints;
    // Builds a circular kernel: half-width of each row and the total number of points.
    static void makeKernel(double radius) {
        // Radius 10 gives maxSqRadius 101 and kRadius 10. Row y holds floor(sqrt(101 - y*y)), so y
        // 1 gives 10 and y 10 gives 1. Each y adds two rows of 2x+1 points to the 21 points of the
        // centre row. The 1e-10 keeps an exact square from truncating one low.
        if (radius >= 1.5 && radius < 1.75)
            radius = 1.75;
        else
        if (radius >= 2.5 && radius < 2.85)
            radius = 2.85;
        int maxSqRadius = (int)(radius*radius) + 1;
        kRadius = (int) Math.sqrt(maxSqRadius+1e-10);
        lineRadius = new int[kRadius*2 + 1];
        lineRadius[kRadius] = kRadius;
        kNPoints = 0;
        kNPoints += kRadius*2 + 1;
        for(int y = 1; y <= kRadius; y++) {
            int sqRadius = maxSqRadius - y*y;
            int x = (int)Math.sqrt(sqRadius+1e-10);
            lineRadius[kRadius + y] = x;
            lineRadius[kRadius - y] = x;
            kNPoints += x*4 + 2;
        }
    }
    
}
