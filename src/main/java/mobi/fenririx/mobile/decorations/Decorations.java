/*
 * Holds the catalogue of photo decorations. GLSL fragment shaders for effects, circle masks,
 * beautifiers and sharpness passes are built in code. Filters, frames, hearts and groups are read
 * from the SQLite database passed to the constructor. The effects map is static and built once by
 * initEffects on the first getEffects call, so all instances share it; the circle, beautifier and
 * sharpness maps are built lazily per instance from the static arrays. Database-backed maps are
 * re-queried on every call, and built-in entries are added after the rows read. Lock, bought and
 * new badges come from a group's pack, Inventory.has and a per-pack touch counter kept in
 * SharedPreferences.
 */
package mobi.fenririx.mobile.decorations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.vending.util.Inventory;

/**
 * Instances differ only in the database handle and their lazily filled caches. The groups field is
 * replaced by every getGroups call, while isLocked, isBought, isNew, touchNew and hasCorruption
 * load it only when it is still null, so they can be reading groups loaded by an earlier call.
 */
public final class Decorations {

	/**
	 * Negative ids for the built-in effect groups. They are passed to the Effect constructors in
	 * initEffects and used as keys of the Group objects created at the end of loadGroups;
	 * getEffects(Group) matches effect.group against these ids.
	 */
	public static final long GROUP_VD_1 = -81;
	public static final long GROUP_VD_2 = -82;
	public static final long GROUP_FLOWERS = -83;
	public static final long GROUP_KEEP_CALM = -84;
	public static final long GROUP_LIGHT_LEAKS = -85;
	public static final long GROUP_BW = -67;
	public static final long GROUP_SUMMER = -66;
	public static final long GROUP_BOKEH = -9001;
	public static final long GROUP_COLORS = -8989;

	/**
	 * Compile-time switch. When true, initEffects skips the flowers, keep-calm and light-leak
	 * items and loadGroups hides the light-leaks group; with false both keep them.
	 */
	public static final boolean PROMO = false;

	/**
	 * Shared by every instance and null until the first getEffects call runs initEffects. The
	 * LinkedHashMap's insertion order is the order in which getEffects(Group) returns effects.
	 */
	private static Map<Integer, Effect> effects;

	/**
	 * Last result of getGroups. The badge and corruption checks read it and trigger a load only
	 * when it is null.
	 */
	private Map<Long, Group> groups;
	/**
	 * These three maps are filled lazily per instance from CIRCLES, BEAUTIFIERS and SHARPNESS,
	 * keyed by effect id in array order.
	 */
	private Map<Integer, Effect> circles;
	private Map<Integer, Effect> beautifiers;
	private Map<Integer, Effect> sharpness;

	/**
	 * Source of filters, frames, hearts and groups; each getFilters, getFrames, getHearts and
	 * getGroups call queries it again.
	 */
	private final SQLiteDatabase db;
	
	/**
	 * Pass-through shader for live camera frames. It samples an external OES texture, which is why
	 * it needs the extension line and samplerExternalOES instead of the sampler2D used by the
	 * other inline shaders, and copies each texel unchanged.
	 */
	public static final Effect cameraEffect = new Effect(1, 0, R.string.effect_none, 0).shader(""
			+ "#extension GL_OES_EGL_image_external : require\n"
			+ "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n"
			+ "uniform samplerExternalOES videoFrame;\n"
			+ "void main() {\n"
			+ "  gl_FragColor =  texture2D( videoFrame, textureCoordinate );\n"
			+ "}");
	
	/**
	 * Blur and sharpness passes loaded from raw resources. Ids 1010 and 1011 also key them in the
	 * sharpness map, and the blur circle in CIRCLES reuses id 1010 with the same raw shader.
	 */
	public static final Effect cameraBlurEffect = new Effect(1010, 0, 0, 0).shader(R.raw.new_blur);
	public static final Effect cameraSharpnessEffect = new Effect(1011, 0, 0, 0).shader(R.raw.new_sharpness);
	
	/**
	 * Circle masks, keyed by id in getCircles. Each shader reads boundingParams as x = diameter,
	 * (y, z) = centre in texture coordinates and w = whitening strength. It keeps pixels within
	 * radius r = x / 2, shifted by -0.1, +0.1 or +0.15 in some masks, unchanged and alters the
	 * rest; the lamp mask instead brightens inside and keeps the outside. The colour masks mix
	 * toward a fixed colour by min((d - r) * 1.5, 1). Example, bleach with x = 0.6: r = 0.2, so at
	 * d = 0.5 brightness = 0.3 * 0.3 * 3 = 0.27 and whitening = min(0.6, 0.4) * w, both added.
	 */
	public static final Effect[] CIRCLES = {
		new Effect(0, R.drawable.original, R.string.effect_none, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"uniform sampler2D videoFrame;" +
			"void main() { gl_FragColor=texture2D(videoFrame,textureCoordinate); }"
		),
		new Effect(1, R.drawable.bleach, R.string.bound_bleach, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=(boundingParams.x/2.0)-0.1;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"float brightness;" +
					"brightness=(d-r)*(d-r)*3.0;" +
					"if(brightness>0.6)" +
					"{" +
						"brightness=0.6;" +
					"}" +
					"if(brightness<0.0)" +
					"{" +
						"brightness=0.0;" +
					"}" +					
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +			
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +											
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +
					"color=color+brightness;" +
					"gl_FragColor=vec4(color.rgb,1.0);" +
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(cameraBlurEffect.id, R.drawable.smooth, R.string.bound_blur, 0).shader(R.raw.new_blur),
		new Effect(3, R.drawable.vignette, R.string.bound_vignette, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>(r+0.001))" +
				"{" +
					"float brightness;" +
					"brightness=1.0-(d-r)*(d-r)*3.0;" +
					"if(brightness<0.3)" +
					"{" +
						"brightness=0.3;" +
					"}" +
					"if(brightness>1.0)" +
					"{" +
						"brightness=1.0;" +
					"}" +
					"color=color*brightness;" +
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +			
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +											
					"whitening*=boundingParams.w / 4.0;" +
					"color=color-whitening;" +
					"gl_FragColor=vec4(color.rgb,1.0);" +
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(4, R.drawable.pixelate, R.string.bound_pixelate, 0).shader(
			"varying highp vec2 textureCoordinate;" + 
			"precision highp float;" + 
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" + 
			"void main() { " +
				"float fractionalWidthOfPixel;" +

				"vec4 color;" +
				"float gray;" +
				"float r;" +					
				"r = (boundingParams.x / 2.0) + 0.1;" +

				"vec2 center = vec2(boundingParams.y, boundingParams.z);" +
				"float dmr = distance(textureCoordinate, center) - r;" +
				"if(dmr > 0.0) { " +
					"fractionalWidthOfPixel = 0.01 + dmr / 18.0;" +
					
					"highp vec2 sampleDivisor = vec2(fractionalWidthOfPixel);" +
					"highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor);" +
					"color = texture2D(videoFrame, samplePos);" +
					
					"float whitening = boundingParams.w;" + 
					"if(dmr > 0.2) { " +
						"whitening *= 0.4;" +
					"} else { " +
						"whitening *= dmr * 2.0;" +
					"} " +

					"color = color + whitening;" +
					"gl_FragColor = color;" +
				"} else { " +
					"gl_FragColor = texture2D(videoFrame, textureCoordinate);" + 
				"} " +
			"}"
		),
		new Effect(5, R.drawable.discolor, R.string.bound_discolor, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"const highp vec3 luminanceWeighting=vec3(0.2125,0.7154,0.0721);" + 
			"void main()" +
			"{" +
				"vec4 color;" +					
				"float gray;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float saturation;" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"saturation=1.0-(d-r)*4.5;" +
					"if(saturation<0.0){" +
						"saturation=0.0;" +
					"};" + 
					"highp float luminance=dot(color.rgb,luminanceWeighting);" +
					"highp vec3 greyScaleColor=vec3(luminance);" +
					"color=vec4(mix(greyScaleColor,color.rgb,saturation),1.0);" +
					
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +																	
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +			
					"gl_FragColor=color;" +
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(6, R.drawable.lamp, R.string.bound_lamp, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +				
				"vec4 tmp;" +	
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=(boundingParams.x/2.0)+0.15;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d<r)" +
				"{" +
					"float brightness;" +
					"brightness=(r-d);" +
					"if(brightness>0.3)" +
					"{" +
						"brightness=0.3;" +
					"}" +
					"if(brightness<0.0)" +
					"{" +
						"brightness=0.0;" +
					"}" +
					"tmp=color+brightness;" +						
					"tmp.a=brightness;" +
					"gl_FragColor=mix(vec4(tmp.rgb,1.0),color,brightness+0.1);" +
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(10, R.drawable.violet, R.string.bound_violet, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"float brightness;" +
					"brightness=(d-r)*1.5;" +
					"if(brightness>1.0)" +
					"{" +
						"brightness=1.0;" +
					"}" +
					"vec3 overlay=vec3(102.0/255.0, 46.0/255.0,143.0/255.0);" +	
					"color=vec4(mix(color.rgb,overlay,brightness),1.0);" +	
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +			
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +											
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +											
					"gl_FragColor=vec4(color.rgb,1.0);" +		
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(11, R.drawable.vinous, R.string.bound_vinous, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"float brightness;" +
					"brightness=(d-r)*1.5;" +
					"if(brightness>1.0)" +
					"{" +
						"brightness=1.0;" +
					"}" +
					"vec3 overlay=vec3(155.0/255.0, 7.0/255.0,54.0/255.0);" +	
					"color=vec4(mix(color.rgb,overlay,brightness),1.0);" +	
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +		
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +										
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +											
					"gl_FragColor=vec4(color.rgb,1.0);" +		
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(12, R.drawable.azure, R.string.bound_azure, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"float brightness;" +
					"brightness=(d-r)*1.5;" +
					"if(brightness>1.0)" +
					"{" +
						"brightness=1.0;" +
					"}" +
					"vec3 overlay=vec3(56.0/255.0, 190.0/255.0,183.0/255.0);" +	
					"color=vec4(mix(color.rgb,overlay,brightness),1.0);" +	
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +		
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +										
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +											
					"gl_FragColor=vec4(color.rgb,1.0);" +		
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(13, R.drawable.pink, R.string.bound_pink, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
					"float brightness;" +
					"brightness=(d-r)*1.5;" +
					"if(brightness>1.0)" +
					"{" +
						"brightness=1.0;" +
					"}" +
					"vec3 overlay=vec3(246.0/255.0, 200.0/255.0,202.0/255.0);" +	
					"color=vec4(mix(color.rgb,overlay,brightness),1.0);" +	
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +												
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +											
					"gl_FragColor=vec4(color.rgb,1.0);" +		
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		),
		new Effect(14, R.drawable.coral, R.string.bound_coral, 0).shader(
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform highp vec4 boundingParams;" + 
			"uniform sampler2D videoFrame;" +
			"void main()" +
			"{" +
				"vec4 color;" +					
				"color=texture2D(videoFrame,textureCoordinate);" +
				"float r;" +
				"r=boundingParams.x/2.0;" +
				"vec2 center=vec2(boundingParams.y,boundingParams.z);" +
				"float d=distance(textureCoordinate,center);" +
				"if(d>r)" +
				"{" +
				
				"float brightness;" +
				"brightness=(d-r)*1.5;" +
				"if(brightness>1.0)" +
				"{" +
					"brightness=1.0;" +
				"}" +
				"vec3 overlay=vec3(235.0/255.0, 130.0/255.0,124.0/255.0);" +	
				"color=vec4(mix(color.rgb,overlay,brightness),1.0);" +	
				
					"float whitening;" +		
					"whitening=(d-r)*2.0;" +
					"if(whitening>0.4)" +
					"{" +
						"whitening=0.4;" +
					"}" +		
					"if(whitening<0.0)" +
					"{" +
						"whitening=0.0;" +
					"}" +									
					"whitening*=boundingParams.w;" +
					"color=color+whitening;" +											
					"gl_FragColor=vec4(color.rgb,1.0);" +		
				"}" +
				"else" +
				"{" +
					"gl_FragColor=color;" +
				"}" +
			"}"
		)		
	};
	
	/**
	 * Beautifiers, keyed by id in getBeautifiers. Ids 5 and 6 scale red up and blue down; with 5's
	 * factors 1.05 and 0.95, (0.8, 0.5, 0.6) becomes (0.84, 0.5, 0.57). Ids 10 to 13 smooth while
	 * keeping edges: a neighbour close in gray to the centre adds its colour, a mid difference
	 * adds half of each, and a far one adds the centre. Ids 10, 12 and 13 then mix the sum toward
	 * its square root, by 0.3 or, for 13, 0.6; at 0.3 a sum of 0.25 becomes 0.25 * 0.7 + 0.5 * 0.3
	 * = 0.325. Id 11 first brightens pixels whose gray is below 0.5.
	 */
	public static final Effect[] BEAUTIFIERS = {
		new Effect(0, R.drawable.original, R.string.effect_none, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"uniform sampler2D videoFrame;" + 
				"void main() { gl_FragColor=texture2D(videoFrame,textureCoordinate); }"),
		// beauty_skin_warm
		new Effect(5, R.drawable.warm, R.string.beautifier_skin_warm, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" + 
				"void main()" + 
				"{" + 
					"vec4 color;" + 
					"mat4 transform;" + 
					"color=texture2D(videoFrame,textureCoordinate);" + 
					"transform=mat4(vec4(1.05,0.0,0.0,0.0),vec4(0.0,1.0,0.0,0.0),vec4(0.0,0.0,0.95,0.0),vec4(0.0,0.0,0.0,1.0));" + 
					"color=transform*color;" +
					"gl_FragColor=vec4(color.rgb,1.0);" + 
		        "}"),
		// beauty_skin_hot
		new Effect(6, R.drawable.hot, R.string.beautifier_skin_hot, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" + 
				"void main()" + 
				"{" + 
					"vec4 color;" + 
					"mat4 transform;" + 
					"color=texture2D(videoFrame,textureCoordinate);" + 
					"transform=mat4(vec4(1.10,0.0,0.0,0.0),vec4(0.0,1.0,0.0,0.0),vec4(0.0,0.0,0.90,0.0),vec4(0.0,0.0,0.0,1.0));" + 
					"color=transform*color;" +
					"gl_FragColor=vec4(color.rgb,1.0);" + 
		        "}"),

		// beauty_light
		new Effect(10, R.drawable.light, R.string.beautifier_light, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" +
				"uniform sampler2D supTex1;" +
				"vec3 vecMult(vec3 color, float kernelVal) { return color * kernelVal;} " +
				"void main() { " +
					"vec3 color;" +
					"float gray1, gray2;" +
					"float delta = 0.0015625;" +

					"color = texture2D(videoFrame, textureCoordinate).rgb;" +
					
					"gray1 = dot(color, vec3(0.299, 0.587, 0.114));" +
					
					"vec3 tmpSum = vec3(0.0);" + 
					"for(highp int i = 0;i< 3;i++){ for(highp int j = 0;j< 3;j++){ " + 
					"float x, y;" +
					"x = float(i - 1);" +
					"y = float(j - 1);" +
					"vec3 tmp = texture2D(videoFrame, textureCoordinate + vec2(delta * x, delta * y)).rgb;"+
					"gray2 = dot(tmp, vec3(0.299, 0.587, 0.114));" +
					"float grayDelta = abs(gray1 - gray2);" +
					"if(grayDelta < 0.025) { " +
						"tmpSum += vecMult(tmp, 0.1111);" + 
					"} else if(grayDelta < 0.05) { " +
						"tmpSum += vecMult(tmp, 0.0555);" + 
						"tmpSum += vecMult(color, 0.0555);" + 
					"} else { " +
						"tmpSum += vecMult(color, 0.1111);" + 
					"} } } " +
				
					"vec3 overlay;" + 
					"overlay.r = sqrt(tmpSum.r);" + 
					"overlay.g = sqrt(tmpSum.g);" + 
					"overlay.b = sqrt(tmpSum.b);" + 
					"color = mix(tmpSum.rgb, overlay.rgb, 0.3);" + 
					
					"gl_FragColor = vec4(color, 1.0);" +
				"}" 
			),
		// beauty_smooth
		new Effect(11, R.drawable.smooth, R.string.beautifier_smooth, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" +
				"precision highp float;" +
				"uniform sampler2D videoFrame;" +
				"uniform sampler2D supTex1;" +
				"vec3 vecMult(vec3 color,float kernelVal){return color*kernelVal;}" +
				"vec3 lighting(vec3 color){" + 
					"float gray=dot(color,vec3(0.299,0.587,0.114));" + 
					"float treshold=0.5;" + 
					"float brightness=1.1;" + 
					"if(gray<treshold){brightness=brightness+treshold-gray;}" + 
					"return color*brightness;" + 
				"}" + 
				"void main(){" + 
				"vec3 color;" + 
				"float gray1,gray2;" + 
				"float delta=1.0/600.0;" + 
				
				"color=texture2D(videoFrame,textureCoordinate).rgb;" + 
				"color=lighting(color);" + 
				"gray1=dot(color,vec3(0.299,0.587,0.114));" + 
				"vec3 tmpSum=vec3(0.0);" + 
				"for(highp int i=0;i<5;i++){" + 
					"for(highp int j=0;j<5;j++){" + 
						"float x,y;" + 
						"x=float(i-2);" + 
						"y=float(j-2);" + 
						"vec3 tmp=texture2D(videoFrame,textureCoordinate+vec2(delta*x,delta*y)).rgb;" + 
						"gray2=dot(tmp,vec3(0.299,0.587,0.114));" + 
						"float grayDelta=abs(gray1-gray2);" + 
						"if(grayDelta<0.05){" + 
							"tmpSum+=vecMult(tmp,0.04);" + 
						"}else if(grayDelta<0.10){" + 
							"tmpSum+=vecMult(tmp,0.02);" + 
							"tmpSum+=vecMult(color,0.02);" + 
							"}else{" + 
								"tmpSum+=vecMult(color,0.04);" + 
						"};" + 
					"};" + 
				"};" + 
				"gl_FragColor=vec4(tmpSum,1.0);" + 
			"}"
		),
		// beauty_mild
		new Effect(12, R.drawable.mild, R.string.beautifier_mild, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" + 
				"uniform sampler2D supTex1;" + 
				"vec3 vecMult(vec3 color,float kernelVal){return color*kernelVal;}" + 
				"void main(){" + 
					"vec3 color;" + 
					"float gray1,gray2;" + 
					"float delta=1.0/600.0;" + 
				
					"color=texture2D(videoFrame,textureCoordinate).rgb;" + 
				
					"gray1=dot(color,vec3(0.299,0.587,0.114));" + 
					"vec3 tmpSum=vec3(0.0);" + 
					"for(highp int i=0;i<5;i++){" + 
						"for(highp int j=0;j<5;j++){" + 
							"float x,y;" + 
							"x=float(i-2);" + 
							"y=float(j-2);" + 
							"vec3 tmp=texture2D(videoFrame,textureCoordinate+vec2(delta*x,delta*y)).rgb;" + 
							"gray2=dot(tmp,vec3(0.299,0.587,0.114));" + 
							"float grayDelta=abs(gray1-gray2);" + 
							"if(grayDelta<0.05){" + 
								"tmpSum+=vecMult(tmp,0.04);" + 
							"}else if(grayDelta<0.10){" + 
								"tmpSum+=vecMult(tmp,0.02);" + 
								"tmpSum+=vecMult(color,0.02);" + 
								"}else{" + 
									"tmpSum+=vecMult(color,0.04);" + 
							"};" + 
						"};" + 
					"}" + 
					"vec4 base=vec4(tmpSum,1.0);" + 
					"vec3 overlay;" + 
					"overlay.r = sqrt(tmpSum.r);" + 
					"overlay.g = sqrt(tmpSum.g);" + 
					"overlay.b = sqrt(tmpSum.b);" + 
					"color = mix(tmpSum.rgb, overlay.rgb, 0.3);" + 
					"gl_FragColor = vec4(color, 1.0);" + 
				"}" 
			),
		// beauty_tender
		new Effect(13, R.drawable.tender, R.string.beautifier_tender, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" + 
				"uniform sampler2D supTex1;" + 
				"vec3 vecMult(vec3 color,float kernelVal){return color*kernelVal;}" + 
				"void main(){" + 
					"vec3 color;" + 
					"float gray1,gray2;" + 
					"float delta=1.0/600.0;" + 
				
					"color=texture2D(videoFrame,textureCoordinate).rgb;" + 
				
					"gray1=dot(color,vec3(0.299,0.587,0.114));" + 
					"vec3 tmpSum=vec3(0.0);" + 
					"for(highp int i=0;i<5;i++){" + 
						"for(highp int j=0;j<5;j++){" + 
							"float x,y;" + 
							"x=float(i-2);" + 
							"y=float(j-2);" + 
							"vec3 tmp=texture2D(videoFrame,textureCoordinate+vec2(delta*x,delta*y)).rgb;" + 
							"gray2=dot(tmp,vec3(0.299,0.587,0.114));" + 
							"float grayDelta=abs(gray1-gray2);" + 
							"if(grayDelta<0.05){" + 
								"tmpSum+=vecMult(tmp,0.04);" + 
							"}else if(grayDelta<0.10){" + 
								"tmpSum+=vecMult(tmp,0.02);" + 
								"tmpSum+=vecMult(color,0.02);" + 
								"}else{" + 
									"tmpSum+=vecMult(color,0.04);" + 
							"};" + 
						"};" + 
					"}" + 
					"vec4 base=vec4(tmpSum,1.0);" + 
					"vec3 overlay;" + 
					"overlay.r = sqrt(tmpSum.r);" + 
					"overlay.g = sqrt(tmpSum.g);" + 
					"overlay.b = sqrt(tmpSum.b);" + 
					"color = mix(tmpSum.rgb, overlay.rgb, 0.6);" + 
					"gl_FragColor = vec4(color, 1.0);" + 
				"}" 
			),
		// beauty_vivid
		new Effect(17, R.drawable.vivid, R.string.beautifier_vivid, 0)
			.shader(
				"varying highp vec2 textureCoordinate;" + 
				"precision highp float;" + 
				"uniform sampler2D videoFrame;" + 
				"uniform sampler2D supTex1;" + 
				"mat3 saturateMatrix=mat3(1.1402,-0.0598,-0.061,-0.1174,1.0826,-0.1186,-0.0228,-0.0228,1.1772);" + 
				"void main(){" + 
					"vec3 color;" + 
					"float gray1,gray2;" + 
					"color=texture2D(videoFrame,textureCoordinate).rgb;" + 
					"gray1=dot(color,vec3(0.299,0.587,0.114));" + 
					"float bright=0.5-gray1;" + 
					"if(bright<0.0){bright=0.0;}" + 
					"bright=bright+1.0;" + 
					"color=color*bright;" + 
					"color=saturateMatrix*color;" + 
					"color=saturateMatrix*color;" + 
					"gl_FragColor=vec4(color,1.0);" + 
				"}" 
			),
	};

	/**
	 * Holds only the built-in "none" filter; loadFilters puts FILTERS[0] into every map it
	 * returns.
	 */
	public static final Filter[] FILTERS = {
			new Filter(0, "none", R.drawable.original, R.string.effect_none, R.drawable.empty)
	};

	/**
	 * Holds only the built-in "none" frame; loadFrames puts FRAMES[0] into every map it returns.
	 */
	public static final Frame[] FRAMES = {
		new Frame(0, "none", R.drawable.original, R.string.effect_none, 0, Color.WHITE, Color.BLACK, 
			0, 0, 1.34f, Frame.Shadow.STROKE, "MONO", 0)
	};

    /**
     * Sharpness passes, keyed by id in getSharpness. Id 0 copies the frame. Id 1 is an unsharp
     * mask: it averages a 5x5 neighbourhood spaced 0.0015625 (1/640) apart with weights 0.04 and
     * outputs 2 * centre - average. A centre of 0.5 over an average of 0.4 becomes 0.6, while flat
     * areas, where both are equal, stay unchanged. The camera blur and sharpness effects follow
     * under ids 1010 and 1011.
     */
    public static final Effect[] SHARPNESS = {
		new Effect(0, 0, R.string.effect_none, 0).shader(""
			+ "varying highp vec2 textureCoordinate;"
			+ "uniform sampler2D videoFrame;"
			+ "void main() { gl_FragColor=texture2D(videoFrame,textureCoordinate); }"),
		new Effect(1, R.drawable.original, R.string.effect_none, 0).shader(""
			+ "varying highp vec2 textureCoordinate;"
			+ "precision highp float;"
			+ "uniform sampler2D videoFrame;"
			+ "void main(){"
				+ "vec4 base;"
				+ "vec3 tmp1,tmp2;"
				+ "tmp2=vec3(0.0);"
				+ "base=texture2D(videoFrame,textureCoordinate);"
				+ "float delta=0.0015625;"
				+ "for(highp int i=0;i<5;i++){"
					+ "for(highp int j=0;j<5;j++){"
						+ "float x,y;"
						+ "x=float(i-2);"
						+ "y=float(j-2);"
						+ "vec3 tmp=texture2D(videoFrame,textureCoordinate+vec2(delta*x,delta*y)).rgb;"
						+ "tmp2=tmp2+(tmp*0.04);"
					+ "}"
				+ "}"
				+"tmp1=base.rgb*2.0;"
				+"gl_FragColor=vec4(tmp1-tmp2,1.0);"
			+ "}"),
			cameraBlurEffect,
			cameraSharpnessEffect
	};
	
	/**
	 * Fills the shared effects map in display order. Base effects come first because the grouped
	 * items further down call getEffect(id) on the map being filled; an id not added yet returns
	 * null, and that null is what mergeWith receives. Reusing an id replaces the earlier effect
	 * but keeps its original position in the LinkedHashMap.
	 */
	private static void initEffects() {
		// A new map is created each time this runs; getEffects calls it only while effects is
		// null.
		effects = new LinkedHashMap<Integer, Effect>();
		
		// Id 0 is the identity effect: it copies each texel.
		addEffect(new Effect(0, R.drawable.original, R.string.effect_none, 0).shader(""
				+ "varying highp vec2 textureCoordinate;"
				+ "uniform sampler2D videoFrame;"
				+ "void main() { gl_FragColor=texture2D(videoFrame,textureCoordinate); }"));

		// Ids 35 and 37 share this shader. The texel is reduced to gray with weights
		// 0.299/0.587/0.114, and that gray is looked up per channel in row y = 0.5 of the supTex1
		// curve, so the output depends only on the pixel's brightness and on the curve drawable.
		addEffect(new Effect(35, R.drawable.effect_35_preview, new int[] { R.drawable.monochrom_1}, GROUP_BW)
			.shader(""
				+ "varying highp vec2 textureCoordinate;"
				+ "precision highp float;"
				+ "uniform sampler2D videoFrame;" 
				+ "uniform sampler2D supTex1;" 
				+ "vec3 colorsCorrection(vec3 base){"
					+ "vec2 lookup;"
					+ "vec4 texel;"
					+ "texel=vec4(1.0);"
					+ "lookup.y=.5;"
					+ "lookup.x=base.r;"
					+ "texel.r=texture2D(supTex1,lookup).r;"
					+ "lookup.x=base.g;"
					+ "texel.g=texture2D(supTex1,lookup).g;"
					+ "lookup.x=base.b;"
					+ "texel.b=texture2D(supTex1,lookup).b;"
					+ "return texel.rgb;"
				+ "}"
				+ "void main(){"
					+ "vec4 color;"
					+ "color=texture2D(videoFrame,textureCoordinate);"
					+ "float gray=dot(color.rgb,vec3(0.299,0.587,0.114));"
					+ "color.rgb=colorsCorrection(vec3(gray));"
					+ "gl_FragColor=vec4(color.rgb,1.0);" 
				+ "}"));

		// Same shader as id 35 with a different curve texture.
		addEffect(new Effect(37, R.drawable.effect_37_preview, new int[] { R.drawable.monochrom_3}, GROUP_BW)
			.shader(""
				+ "varying highp vec2 textureCoordinate;"
				+ "precision highp float;"
				+ "uniform sampler2D videoFrame;" 
				+ "uniform sampler2D supTex1;" 
				+ "vec3 colorsCorrection(vec3 base){"
					+ "vec2 lookup;"
					+ "vec4 texel;"
					+ "texel=vec4(1.0);"
					+ "lookup.y=.5;"
					+ "lookup.x=base.r;"
					+ "texel.r=texture2D(supTex1,lookup).r;"
					+ "lookup.x=base.g;"
					+ "texel.g=texture2D(supTex1,lookup).g;"
					+ "lookup.x=base.b;"
					+ "texel.b=texture2D(supTex1,lookup).b;"
					+ "return texel.rgb;"
				+ "}"
				+ "void main(){"
					+ "vec4 color;"
					+ "color=texture2D(videoFrame,textureCoordinate);"
					+ "float gray=dot(color.rgb,vec3(0.299,0.587,0.114));"
					+ "color.rgb=colorsCorrection(vec3(gray));"
					+ "gl_FragColor=vec4(color.rgb,1.0);" 
				+ "}"));

		// Ids 61 and 62 are marked nonFree and get a single texture but no shader call here.
		addEffect(new Effect(61, R.drawable.effect_61_preview, new int[] { R.drawable.b_w_1}, GROUP_BW).nonFree());
		addEffect(new Effect(62, R.drawable.effect_62_preview, new int[] { R.drawable.b_w_2}, GROUP_BW).nonFree());
		// Five textures feed a shader loaded from a raw resource. Like the other black-and-white
		// entries from 61 on, it is marked nonFree.
		addEffect(new Effect(63,
			R.drawable.effect_63_preview,
			new int[] { R.drawable.b_w_2, 
				R.drawable.a_1,
				R.drawable.a_2_color_dodge_67,
				R.drawable.a_3,
				R.drawable.a_4 }, GROUP_BW).nonFree()
				.shader(R.raw.black_and_white_63));
		// Ids 65 and 66 pair the first black-and-white texture with a second texture and a raw
		// shader; both are nonFree.
		addEffect(new Effect(65, 
			R.drawable.effect_65_preview, 
			new int[] {R.drawable.b_w_1, R.drawable.a_1_colordodge_7 }, GROUP_BW)
				.nonFree().shader(R.raw.black_and_white_65));
		addEffect(new Effect(66,
			R.drawable.effect_66_preview, 
			new int[] { R.drawable.b_w_1, R.drawable.a_1_lighten }, GROUP_BW).nonFree().shader(R.raw.black_and_white_66));

		// Id 21 first brightens dark pixels by 1 + max(0.5 - gray, 0): gray 0.2 gives 1.3, and
		// gray at or above 0.5 gives 1.0. Many effects below repeat this step. Next it blends
		// supTex1 with an alpha-weighted formula that, for opaque inputs, reduces to b * (b + 2o(1
		// - b)); b = 0.5 and o = 0.6 give 0.55. Last, supTex2 is laid on top by its own alpha,
		// with mixturePercent fixed at 1.
		addEffect(new Effect(21, 
			R.drawable.effect_21_preview, 
			new int[] { R.drawable.vanil_soft_light, R.drawable.ring_white }, GROUP_SUMMER)
			.shader("" 
				+ "varying highp vec2 textureCoordinate;"
				+ "precision highp float;"
				+ "uniform sampler2D videoFrame;"
				+ "uniform sampler2D supTex1;"
				+ "uniform sampler2D supTex2;"
				+ "void main(){"
					+ "vec4 base=texture2D(videoFrame,textureCoordinate);"
					+ "vec4 overlay1=texture2D(supTex1,textureCoordinate);"
					+ "vec4 overlay2=texture2D(supTex2,textureCoordinate);"
		
					+ "float gray=dot(base.rgb,vec3(0.299,0.587,0.114));"
					+ "float bright=0.5-gray;"
					+ "if(bright<0.0){bright=0.0;}"
					+ "bright=bright+1.0;"	
					+ "base=vec4(base.rgb*bright,1.0);"			
					+ "float mixturePercent=1.0;"
					+ "base=base*(overlay1.a*(base/ base.a) + (2.0 * overlay1 * (1.0 - (base /base.a))))+overlay1*(1.0-base.a)+base*(1.0-overlay1.a);"
					+ "gl_FragColor=vec4(mix(base.rgb,overlay2.rgb,overlay2.a*mixturePercent),1.0);"
				+ "}"));
		// Id 22 reads supTex1 as a per-channel curve at y = 0.5. supTex2 holds three curve rows,
		// read at y = 0.16666 for red, 0.5 for green and 0.83333 for blue. supTex3 is then mixed
		// over the result by its alpha.
		addEffect(new Effect(22, 
			R.drawable.effect_22_preview, 
			new int[] { R.drawable.scene1, R.drawable.nostalgia1, R.drawable.ring_white }, GROUP_SUMMER)
				.shader("" +
			"varying highp vec2 textureCoordinate;" +
			"precision highp float;" +
			"uniform sampler2D videoFrame;" +
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			"vec3 colorsCorrection(vec3 base){" +
				"vec2 lookup;" +
				"vec4 texel;" +
				"texel=vec4(1.0);" +
				"lookup.y=.5;" +
				"lookup.x=base.r;" +
				"texel.r=texture2D(supTex1,lookup).r;" +
				"lookup.x=base.g;" +
				"texel.g=texture2D(supTex1,lookup).g;" +
				"lookup.x=base.b;" +
				"texel.b=texture2D(supTex1,lookup).b;" +
				"return texel.rgb;" +
			"}" +
			"void main(){" +
				"vec3 color;" +
				"color=texture2D(videoFrame,textureCoordinate).rgb;" +
				"color=colorsCorrection(color);" +
				"color=vec3(texture2D(supTex2,vec2(color.r,.16666)).r,texture2D(supTex2,vec2(color.g,.5)).g,texture2D(supTex2,vec2(color.b,.83333)).b);"+
				"vec4 overlay=texture2D(supTex3,textureCoordinate);" +
				"gl_FragColor=vec4(mix(color,overlay.rgb,overlay.a),1.0);" +
			"}"));
		// Ids 46 to 50 are nonFree summer effects that combine four or five textures through raw
		// shaders e_1 to e_5.
		addEffect(new Effect(46, R.drawable.effect_46_preview, new int[] { R.drawable.white_face, R.drawable.effects_new_white_skin_1, R.drawable.effects_new_white_skin_2, R.drawable.effects_new_white_skin_3 },
								GROUP_SUMMER)
			.nonFree().shader(R.raw.e_1));
		addEffect(new Effect(47, R.drawable.effect_47_preview, new int[] { R.drawable.white_face, R.drawable.effects_colors_1, R.drawable.effects_pink_white_skin_2, R.drawable.effects_pink_white_skin_3 },
								GROUP_SUMMER)
				.nonFree().shader(R.raw.e_2));
		addEffect(new Effect(48, R.drawable.effect_48_preview, new int[] { R.drawable.white_face, R.drawable.effects_colors_1, R.drawable.effects_colors_2, R.drawable.effects_colors_3, R.drawable.effects_colors_4 },
								GROUP_SUMMER)
				.nonFree().shader(R.raw.e_3));
		addEffect(new Effect(49, R.drawable.effect_49_preview, new int[] { R.drawable.white_face, R.drawable.effects_beige_1, R.drawable.effects_beige_2, R.drawable.effects_beige_3, R.drawable.effects_beige_4 },
								GROUP_SUMMER)
				.nonFree().shader(R.raw.e_4));
		addEffect(new Effect(50, R.drawable.effect_50_preview, new int[] { R.drawable.black_face, R.drawable.effects_blue_1, R.drawable.effects_beige_2, R.drawable.effects_beige_3, R.drawable.effects_beige_4 },
								GROUP_SUMMER)
				.nonFree().shader(R.raw.e_5));

		// Id 26 pairs one texture with a raw shader and is the merge base used most often by the
		// grouped items further down.
		addEffect(new Effect(26, R.drawable.effect_26_preview, new int[] { R.drawable.cream_4 }, GROUP_COLORS).shader(R.raw.coffee_cream));

		// Id 24 applies the dark-pixel brightening from id 21, then the three-row curve lookup in
		// supTex1 with rows at about 1/6, 1/2 and 5/6 for red, green and blue.
		addEffect(new Effect(24, 
			R.drawable.effect_24_preview, 
			new int[] { R.drawable.nostalgia1 }, GROUP_COLORS).shader("" +
					"precision highp float;" +
					"varying highp vec2 textureCoordinate;" +
					"uniform sampler2D videoFrame;" +
					"uniform sampler2D supTex1;" +
					"void main(){" + "vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
					"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
					"float bright=0.5-gray;" +
					"if(bright<0.0){bright=0.0;}" +
					"bright=bright+1.0;" +
					"texel=texel*bright;" +
					"texel=vec3(texture2D(supTex1,vec2(texel.r,.16666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.83333)).b);" +
					"gl_FragColor=vec4(texel,1.0);}"));
		// Id 27 brightens dark pixels, applies a fixed colour matrix with brightness 1.0, then
		// mixes the supTex1 overlay in by its alpha. mat4 takes columns, so the new red is 1.05r -
		// 0.05b, green is 0.25r + 0.75g + 0.05b and blue is -0.2r + 0.95g + 0.55b.
		addEffect(new Effect(27, R.drawable.effect_27_preview, new int[] { R.drawable.shading2_normal }, GROUP_COLORS)
				.shader("" 
					+ "varying highp vec2 textureCoordinate;" 
					+ "precision highp float;" 
					+ "uniform sampler2D videoFrame;" 
					+ "uniform sampler2D supTex1;"
					+ "void main(){"
						+ "vec4 color;"
						+ "mat4 transform;"
						+ "float brightness;"
						+ "color=texture2D(videoFrame,textureCoordinate);" 	
						+ "float gray=dot(color.rgb,vec3(0.299,0.587,0.114));"
						+ "float bright=0.5-gray;"
						+ "if(bright<0.0){bright=0.0;}"
						+ "bright=bright+1.0;"	
						+ "color=vec4(color.rgb*bright,1.0);"			
						+ "brightness=1.0;"
						+ "transform=mat4("
							 + "vec4(brightness*1.05,0.25,-0.2,0.0),"
							 + "vec4(0.0,brightness*0.75,0.95,0.0),"
							 + "vec4(-0.05,0.05,brightness*0.55,0.0),"
							 + "vec4(0.0,0.0,0.0,1.0)"
						 + ");"
						+ "vec4 overlay=texture2D(supTex1,textureCoordinate);" 
						+ "color=transform*color;"
						+ "gl_FragColor=vec4(mix(color.rgb,overlay.rgb,overlay.a),1.0);" 
					+ "}"));
		// Id 31 combines three textures in a raw shader and is the merge base for several grouped
		// items.
		addEffect(new Effect(31, R.drawable.effect_31_preview, new int[] { R.drawable.cream_3, R.drawable.shading2_normal, R.drawable.smooth_skin_1_overlay }, GROUP_COLORS)
			.shader(R.raw.effect_31));
		// Id 25 brightens dark pixels, applies the three-row curve from supTex1 and then the
		// saturation matrix. It ends with a 2D lookup in supTex2 at (luma, channel), using luma
		// weights 0.3/0.59/0.11, so each channel's new value depends on both its own value and the
		// pixel's overall brightness.
		addEffect(new Effect(25, 
			R.drawable.effect_25_preview, 
			new int[] { R.drawable.summertime1, R.drawable.summertime2 }, GROUP_COLORS).shader("" + 
					"precision highp float;" + 
					"varying highp vec2 textureCoordinate;" + 
					"uniform sampler2D videoFrame;" + 
					"uniform sampler2D supTex1;" + 
					"uniform sampler2D supTex2;" + 
					"mat3 saturateMatrix=mat3(" +
						"1.1402," +
						"-0.0598," +
						"-0.061," +
						"-0.1174," +
						"1.0826," +
						"-0.1186," +
						"-0.0228," +
						"-0.0228," +
						"1.1772);" + 
					"vec3 lumaCoeffs=vec3(.3,.59,.11);" + 
					"void main(){" + 
					"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" + 
					"float gray=dot(texel,vec3(0.299,0.587,0.114));" + 
					"float bright=0.5-gray;" + 
					"if(bright<0.0){bright=0.0;}" + 
					"bright=bright+1.0;" + 
					"texel=texel*bright;" +
					"texel=vec3(texture2D(supTex1,vec2(texel.r,.1666666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.8333333)).b);" +
					"texel=saturateMatrix*texel;" + 
					"float luma=dot(lumaCoeffs,texel);" +
					"texel=vec3(texture2D(supTex2,vec2(luma,texel.r)).r,texture2D(supTex2,vec2(luma,texel.g)).g,texture2D(supTex2,vec2(luma,texel.b)).b);" + 
					"gl_FragColor=vec4(texel,1.0);" + 
					"}"));
		// Id 32 brightens dark pixels and applies curve supTex1. Then tc maps the coordinate to
		// -1..1 and d = dot(tc, tc) is the squared distance from the centre, so supTex3 read at
		// (d, channel) varies with that distance. For coordinate (0.75, 0.5), tc = (0.5, 0) and d
		// = 0.25; the corners reach d = 2. A last curve from supTex2 sets the final colour.
		addEffect(new Effect(32, 
			R.drawable.effect_32_preview, 
			new int[] { R.drawable.sunlight1, R.drawable.sunlight2, R.drawable.v2 }, GROUP_COLORS).shader("" +
					"varying highp vec2 textureCoordinate;" +
					"precision highp float;" +
					"uniform sampler2D videoFrame;" +
					"uniform sampler2D supTex1;" +
					"uniform sampler2D supTex2;" +
					"uniform sampler2D supTex3;" +
					"void main(){" +
					"vec2 red,green,blue,tc,lookup;" +
					"vec3 texel;" +
					"float d;" +

					"texel=texture2D(videoFrame,textureCoordinate).rgb;" +
					"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
					"float bright=0.5-gray;" +
					"if(bright<0.0){bright=0.0;}" +
					"bright=bright+1.0;" +
					"texel=texel*bright;" +

					// Apply supTex1 as RGB look-up table
					"lookup.y=.5;" +
					"lookup.x=texel.r;" +
					"texel.r=texture2D(supTex1,lookup).r;" +
					"lookup.x=texel.g;" +
					"texel.g=texture2D(supTex1,lookup).g;" +
					"lookup.x=texel.b;" +
					"texel.b=texture2D(supTex1,lookup).b;" +

					// Apply supTex3 as a radial look-up by distance from the center
					"tc=(2.0*textureCoordinate)-1.0;" +
					"d=dot(tc,tc);" +
					"lookup=vec2(d,texel.r);" +
					"texel.r=texture2D(supTex3,lookup).r;" +
					"lookup.y=texel.g;" +
					"texel.g=texture2D(supTex3,lookup).g;" +
					"lookup.y=texel.b;" +
					"texel.b=texture2D(supTex3,lookup).b;" +

					// Apply supTex2 as RGB look-up table
					"lookup.y=.5;" +
					"lookup.x=texel.r;" +
					"texel.r=texture2D(supTex2,lookup).r;" +
					"lookup.x=texel.g;" +
					"texel.g=texture2D(supTex2,lookup).g;" +
					"lookup.x=texel.b;" +
					"texel.b=texture2D(supTex2,lookup).b;" +

					"gl_FragColor=vec4(texel,1.0);" +
					"}"));
		// Id 36 applies curve supTex1, then a hue/saturation matrix with H = 0, S = 0.2 and V = 1.
		// With H = 0 the sine terms vanish and most colour is removed: pure red becomes about
		// (0.439, 0.239, 0.239). It finishes with the alpha-weighted blend against a fixed colour
		// at alpha 0.3.
		addEffect(new Effect(36, R.drawable.effect_36_preview, new int[] { R.drawable.skin1 }, GROUP_COLORS).shader(
				"varying highp vec2 textureCoordinate;" +
				"precision highp float;" +
				"uniform sampler2D videoFrame;" +
				"uniform sampler2D supTex1;" +
				"vec3 colorsCorrection(vec3 base){" +
					"vec2 lookup;" +
					"vec4 texel;" +
					"texel=vec4(1.0);" +
					"lookup.y=.5;" +
					"lookup.x=base.r;" +
					"texel.r=texture2D(supTex1,lookup).r;" +
					"lookup.x=base.g;" +
					"texel.g=texture2D(supTex1,lookup).g;" +
					"lookup.x=base.b;" +
					"texel.b=texture2D(supTex1,lookup).b;" +
					"return texel.rgb;" +
				"}" +
				"void main(){" +
					"vec4 color;" +
					"mat4 transform;" +
					"float H=0.0;" +
					"float S=0.2;" +
					"float V=1.0;" +
					"float gray;" +
					"float r,g,b,a;" +
					"const float PI=3.14159265;" +
					"float VSU=V*S*cos(H*PI/180.0);" +
					"float VSW=V*S*sin(H*PI/180.0);" +
					"color=texture2D(videoFrame,textureCoordinate);" +
					"color.rgb=colorsCorrection(color.rgb);" +
					"r=0.6745;" +
					"g=0.4784;" +
					"b=0.2;" +
					"transform=mat4(vec4(0.299*V+0.701*VSU+0.168*VSW,0.299*V-0.299*VSU-0.328*VSW,0.299*V-0.3*VSU+1.25*VSW,0.0),vec4(0.587*V-0.587*VSU+0.330*VSW,0.587*V+0.413*VSU+0.035*VSW,0.587*V-0.588*VSU-1.05*VSW,0.0),vec4(0.114*V-0.114*VSU-0.497*VSW,0.114*V-0.114*VSU+0.292*VSW,0.114*V+0.886*VSU-0.203*VSW,0.0),vec4(0,0,0,1.0));" +
					"color=transform*color;" +
					"vec4 base=color;" +
					"vec4 overlay=vec4(r,g,b,0.3);" +
					"gl_FragColor=base*(overlay.a*(base/base.a)+(2.0*overlay*(1.0-(base/base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);" +
				"}"));
		// Ids 70 to 79 take their shaders from raw resources; ids 73 and 75 get no shader call
		// here.
		addEffect(new Effect(70, R.drawable.effect_70_preview, new int[] { R.drawable.blue_crush, R.drawable.yellow_one_linearlight_20 }, GROUP_COLORS).shader(R.raw.camera_70));
		addEffect(new Effect(73, R.drawable.effect_73_preview, new int[] { R.drawable.instant }, GROUP_COLORS));
		addEffect(new Effect(74, R.drawable.effect_74_preview, new int[] { R.drawable.vintage, R.drawable.vintage_1_screen, R.drawable.vintage_2_soft_light }, GROUP_COLORS).shader(R.raw.camera_74));
		addEffect(new Effect(75, R.drawable.effect_75_preview, new int[] { R.drawable.washout_color }, GROUP_COLORS));
		addEffect(new Effect(76, R.drawable.effect_76_preview, new int[] { R.drawable.instant, R.drawable.instant_0_overlay, R.drawable.instant_1_overlay, R.drawable.instant_2_overlay }, GROUP_COLORS).shader(R.raw.camera_76));
		addEffect(new Effect(77, R.drawable.effect_77_preview, new int[] { R.drawable.washout_color }, GROUP_COLORS).shader(R.raw.camera_77));
		addEffect(new Effect(78, R.drawable.effect_78_preview, new int[] { R.drawable.washout_color, R.drawable.litho_color_burn_0 }, GROUP_COLORS).shader(R.raw.camera_78));
		addEffect(new Effect(79, R.drawable.effect_79_preview, new int[] { R.drawable.x_process }, GROUP_COLORS).shader(R.raw.camera_79));

		// Id 20 combines two textures through a raw shader.
		addEffect(new Effect(20, R.drawable.effect_20_preview, new int[] { R.drawable.scene1, R.drawable.violet_0_overlay }, GROUP_COLORS).shader(R.raw.effect_20));

		// Id 28 brightens dark pixels, applies curve supTex1 read at y = 0.5, then mixes supTex2
		// over the result by its alpha.
		addEffect(new Effect(28, 
			R.drawable.effect_28_preview, 
			new int[] { R.drawable.effect_5_n, R.drawable.shading2_normal }, GROUP_COLORS).shader("" +
					"varying highp vec2 textureCoordinate;" +
					"precision highp float;" +
					"uniform sampler2D videoFrame;" +
					"uniform sampler2D supTex1;" +
					"uniform sampler2D supTex2;" +
					"void main(){" +
					"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
					"vec4 overlay=texture2D(supTex2,textureCoordinate);" +
					"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
					"float bright=0.5-gray;" +
					"if(bright<0.0){bright=0.0;}" +
					"bright=bright+1.0;" +
					"texel=texel*bright;" +
					"vec2 lookup;" +
					"lookup.y=0.5;" +
					"lookup.x=texel.r;" +
					"texel.r=texture2D(supTex1,lookup).r;" +
					"lookup.x=texel.g;" +
					"texel.g=texture2D(supTex1,lookup).g;" +
					"lookup.x=texel.b;" +
					"texel.b=texture2D(supTex1,lookup).b;" +
					"gl_FragColor=vec4(mix(texel,overlay.rgb,overlay.a),1.0);" +
					"}"));
		// Id 33 brightens dark pixels, then blends them with supTex1 through the alpha-weighted
		// formula, using the texture's colour and alpha directly. Because base.a is 1, the
		// formula's alpha also comes out as 1.
		addEffect(new Effect(33, R.drawable.effect_33_preview, new int[] { R.drawable.ringeffect_3 }, GROUP_COLORS).shader("" +
				"precision highp float;" +
				"varying highp vec2 textureCoordinate;" +
				"uniform sampler2D videoFrame;" +
				"uniform sampler2D supTex1;" +
				"void main(){" +
				"vec4 base,overlay;" +
				"base=texture2D(videoFrame,textureCoordinate);" +
				"float gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
				"float bright=0.5-gray;" +
				"if(bright<0.0){bright=0.0;}" +
				"bright=bright+1.0;" +
				"base=vec4(base.rgb*bright,1.0);" +
				"overlay=texture2D(supTex1,textureCoordinate);" +
				"gl_FragColor=base*(overlay.a*(base/ base.a) + (2.0 * overlay * (1.0 - (base /base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);" +
				"}"));
		// Id 34 brightens dark pixels, applies curve supTex1 and mixes halfway back toward the
		// gray measured before brightening. It then blends supTex2 per channel: 2ob when b is
		// below 0.5, otherwise 1 - 2(1 - b)(1 - o). For o = 0.6, b = 0.4 gives 0.48 and b = 0.8
		// gives 0.84.
		addEffect(new Effect(34, R.drawable.effect_34_preview, new int[] { R.drawable.scene1, R.drawable.overlay_cuprum_6 }, GROUP_COLORS).shader(
				"varying highp vec2 textureCoordinate;" +
				"precision highp float;" +
				"uniform sampler2D videoFrame;" +
				"uniform sampler2D supTex1;" +
				"uniform sampler2D supTex2;" +
				"vec3 colorsCorrection(vec3 base){" +
					"vec2 lookup;" +
					"vec4 texel;" +
					"texel=vec4(1.0);" +
					"lookup.y=.5;" +
					"lookup.x=base.r;" +
					"texel.r=texture2D(supTex1,lookup).r;" +
					"lookup.x=base.g;" +
					"texel.g=texture2D(supTex1,lookup).g;" +
					"lookup.x=base.b;" +
					"texel.b=texture2D(supTex1,lookup).b;" +
					"return texel.rgb;" +
				"}" +
				"void main(){" +
					"vec4 base;" +
					"vec4 overlay;" +
					"float gray;" +
					"base=texture2D(videoFrame,textureCoordinate);" +
					"overlay=texture2D(supTex2,textureCoordinate);" +
					"gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
					"float bright=0.5-gray;" +
					"if(bright<0.0){bright=0.0;}" +
					"bright=bright+1.0;" +
					"base=vec4(base.rgb*bright,1.0);" +
					"base=vec4(colorsCorrection(base.rgb),1.0);" +
					"base=vec4(mix(vec3(gray),base.rgb,0.5),1.0);" +
					"float ra;" +
					"if(base.r<0.5){ra=2.0*overlay.r*base.r;}else{ra=1.0-2.0*(1.0-base.r)*(1.0-overlay.r);}" +
					"float ga;" +
					"if(base.g<0.5){ga=2.0*overlay.g*base.g;}else{ga=1.0-2.0*(1.0-base.g)*(1.0-overlay.g);}" +
					"float ba;" +
					"if(base.b<0.5){ba=2.0*overlay.b*base.b;}else{ba=1.0-2.0*(1.0-base.b)*(1.0-overlay.b);}" +
					"base=vec4(ra,ga,ba,1.0);" +
					"gl_FragColor=base;" +
				"}"));

		// Each grouped item pairs a group id and a drawable with mergeWith of a base effect
		// already in the map. The bases used are 31, 24, 73, 26, 74, 25, 75 and 78. A base must be
		// added before its first use, since getEffect returns null for ids not present yet.
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_01).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_02).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_03).mergeWith(getEffect(73)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_04).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_05).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_06).mergeWith(getEffect(73)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_07).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_08).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_09).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_10).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_11).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_VD_1, R.drawable.hipsta_12).mergeWith(getEffect(26)));

		// The second set follows the same pattern, with bases 24, 74, 25 and 26.
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_1).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_2).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_3).mergeWith(getEffect(25)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_4).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_5).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_6).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_7).mergeWith(getEffect(26)));
		// The only mergeWith call that passes four extra float arguments.
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_8).mergeWith(getEffect(74), 0.0328125f, 0.3f, 0, 0.58125f));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_9).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_10).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_11).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_VD_2, R.drawable.meyou_12).mergeWith(getEffect(24)));
		
		// PROMO is false, so this block runs; setting it to true removes the flowers, keep-calm
		// and light-leak items from the map.
		if (!PROMO) {
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_1).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_2).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_3).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_4).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_5).mergeWith(getEffect(25)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_6).mergeWith(getEffect(24)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_7).mergeWith(getEffect(24)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_8).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_9).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_10).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_11).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_12).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_13).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_14).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_FLOWERS, R.drawable.spring_frames_15).mergeWith(getEffect(74)));

			// Keep-calm items use bases 74, 24 and 26.
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_1).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_2).mergeWith(getEffect(24)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_3).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_4).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_5).mergeWith(getEffect(24)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_6).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_7).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_8).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_9).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_10).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_11).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_12).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_13).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_14).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_KEEP_CALM, R.drawable.keep_calm_15).mergeWith(getEffect(26)));

			// Light-leak items also set pIco and the blend_screen raw shader before mergeWith;
			// their bases are 74, 26, 25 and 75.
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_1).pIco(R.drawable.lleaks_p_1).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_2).pIco(R.drawable.lleaks_p_2).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_3).pIco(R.drawable.lleaks_p_3).shader(R.raw.blend_screen).mergeWith(getEffect(25)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_4).pIco(R.drawable.lleaks_p_4).shader(R.raw.blend_screen).mergeWith(getEffect(75)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_5).pIco(R.drawable.lleaks_p_5).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_6).pIco(R.drawable.lleaks_p_6).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_7).pIco(R.drawable.lleaks_p_7).shader(R.raw.blend_screen).mergeWith(getEffect(75)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_15).pIco(R.drawable.lleaks_p_15).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_9).pIco(R.drawable.lleaks_p_9).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_10).pIco(R.drawable.lleaks_p_10).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_11).pIco(R.drawable.lleaks_p_11).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_12).pIco(R.drawable.lleaks_p_12).shader(R.raw.blend_screen).mergeWith(getEffect(75)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_13).pIco(R.drawable.lleaks_p_13).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_14).pIco(R.drawable.lleaks_p_14).shader(R.raw.blend_screen).mergeWith(getEffect(25)));
			addEffect(new Effect(GROUP_LIGHT_LEAKS, R.drawable.lleaks_8).pIco(R.drawable.lleaks_p_8).shader(R.raw.blend_screen).mergeWith(getEffect(25)));
		}

		// Bokeh items are added whatever PROMO is set to; each sets pIco, the blend_screen shader
		// and a merge base.
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_1).pIco(R.drawable.camera_bokeh_1_p).shader(R.raw.blend_screen).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_2).pIco(R.drawable.camera_bokeh_2_p).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_4).pIco(R.drawable.camera_bokeh_4_p).shader(R.raw.blend_screen).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_3).pIco(R.drawable.camera_bokeh_3_p).shader(R.raw.blend_screen).mergeWith(getEffect(78)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_9).pIco(R.drawable.camera_bokeh_9_p).shader(R.raw.blend_screen).mergeWith(getEffect(26)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_6).pIco(R.drawable.camera_bokeh_6_p).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_7).pIco(R.drawable.camera_bokeh_7_p).shader(R.raw.blend_screen).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_8).pIco(R.drawable.camera_bokeh_8_p).shader(R.raw.blend_screen).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_5).pIco(R.drawable.camera_bokeh_5_p).shader(R.raw.blend_screen).mergeWith(getEffect(24)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_10).pIco(R.drawable.camera_bokeh_10_p).shader(R.raw.blend_screen).mergeWith(getEffect(74)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_11).pIco(R.drawable.camera_bokeh_11_p).shader(R.raw.blend_screen).mergeWith(getEffect(31)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_12).pIco(R.drawable.camera_bokeh_12_p).shader(R.raw.blend_screen).mergeWith(getEffect(75)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_13).pIco(R.drawable.camera_bokeh_13_p).shader(R.raw.blend_screen).mergeWith(getEffect(73)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_14).pIco(R.drawable.camera_bokeh_14_p).shader(R.raw.blend_screen).mergeWith(getEffect(75)));
		addEffect(new Effect(GROUP_BOKEH, R.drawable.camera_bokeh_15).pIco(R.drawable.camera_bokeh_15_p).shader(R.raw.blend_screen).mergeWith(getEffect(74)));

		// A bokeh item with its own inline shader over three textures. It applies curve supTex1,
		// then a per-channel blend with a fixed colour: 2bo + b^2(1 - 2o) when o < 0.5, otherwise
		// sqrt(b)(2o - 1) + 2b(1 - o). With b = 0.5 and o = 0.447 this gives 0.447 + 0.25 * 0.106
		// = 0.474. supTex2 and then supTex3 are mixed in by their alphas.
		addEffect(new Effect(GROUP_BOKEH, 
			R.drawable.cream_3, 
			R.drawable.shading2_normal, 
			R.drawable.boke_3)
			.pIco(R.drawable.camera_bokeh_16_p)
			.shader(""
				+ "varying highp vec2 textureCoordinate;" 
				+ "precision highp float;" 
				+ "uniform sampler2D videoFrame;" 
				+ "uniform sampler2D supTex1;" 
				+ "uniform sampler2D supTex2;"
				+ "uniform sampler2D supTex3;"
				+ "vec3 colorsCorrection(vec3 base){"
					+ "vec2 lookup;" 
					+ "vec4 texel;" 
					+ "texel=vec4(1.0);" 
					+ "lookup.y=.5;"
					+ "lookup.x=base.r;" 
					+ "texel.r=texture2D(supTex1,lookup).r;" 
					+ "lookup.x=base.g;" 
					+ "texel.g=texture2D(supTex1,lookup).g;"
					+ "lookup.x=base.b;" 
					+ "texel.b=texture2D(supTex1,lookup).b;" 
					+ "return texel.rgb;"
				+ "}" 
				+ "void main(){" 
					+ "vec4 base;" 
					+ "vec3 tmp;" 
					+ "vec4 overlay2;" 
					+ "vec4 overlay3;"
					+ "base=texture2D(videoFrame,textureCoordinate);" 
					+ "tmp=colorsCorrection(base.rgb);" 
					+ "base=vec4(tmp,1.0);" 
					+ "vec4 overlay=vec4(0.44705882352941,0.37647058823529,0.25098039215686,0.42);" 
					+ "tmp.r=((overlay.r<0.5)?(2.0*base.r*overlay.r+base.r*base.r*(1.0-2.0*overlay.r)):"+"(sqrt(base.r)*(2.0*overlay.r-1.0)+2.0*base.r*(1.0-overlay.r)));" 
					+ "tmp.g=((overlay.g<0.5)?(2.0*base.g*overlay.g+base.g*base.g*(1.0-2.0*overlay.g)):"+"(sqrt(base.g)*(2.0*overlay.g-1.0)+2.0*base.g*(1.0-overlay.g)));" 
					+ "tmp.b=((overlay.b<0.5)?(2.0*base.b*overlay.b+base.b*base.b*(1.0-2.0*overlay.b)):"+"(sqrt(base.b)*(2.0*overlay.b-1.0)+2.0*base.b*(1.0-overlay.b)));" 
					+ "base=vec4(tmp,1.0);" 
					+ "overlay2=texture2D(supTex2,textureCoordinate);" 
					+ "base=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" 
					+ "overlay3=texture2D(supTex3,textureCoordinate);" 
					+ "gl_FragColor=vec4(mix(base.rgb,overlay3.rgb,overlay3.a),1.0);}"));

		// Runs the same steps as id 25, then mixes supTex3 over the result by its alpha.
		addEffect(new Effect(GROUP_BOKEH, 
			R.drawable.summertime1,
			R.drawable.summertime2,
			R.drawable.boke_8
			).pIco(R.drawable.camera_bokeh_17_p).shader("" + 
			"precision highp float;" + 
			"varying highp vec2 textureCoordinate;" + 
			"uniform sampler2D videoFrame;" + 
			"uniform sampler2D supTex1;" + 
			"uniform sampler2D supTex2;" + 
			"uniform sampler2D supTex3;" + 
			"mat3 saturateMatrix=mat3(1.1402,-0.0598,-0.061,-0.1174,1.0826,-0.1186,-0.0228,-0.0228,1.1772);" + 
			"vec3 lumaCoeffs=vec3(.3,.59,.11);" + 
			"void main(){" + 
			"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" + 
			"vec4 overlay;" + 
			"float gray=dot(texel,vec3(0.299,0.587,0.114));" + 
			"float bright=0.5-gray;" + 
			"if(bright<0.0){bright=0.0;}" + 
			"bright=bright+1.0;" + 
			"texel=texel*bright;" + 
			"texel=vec3(texture2D(supTex1,vec2(texel.r,.1666666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.8333333)).b);" + 
			"texel=saturateMatrix*texel;" + 
			"float luma=dot(lumaCoeffs,texel);" + 
			"texel=vec3(texture2D(supTex2,vec2(luma,texel.r)).r,texture2D(supTex2,vec2(luma,texel.g)).g,texture2D(supTex2,vec2(luma,texel.b)).b);" + 
			"overlay=texture2D(supTex3,textureCoordinate);" + 
			"gl_FragColor=vec4(mix(texel,overlay.rgb,overlay.a),1.0);" + 
			"}"));

		// A plain overlay: supTex1 is mixed over the frame by its alpha, so a texel with alpha
		// 0.25 adds a quarter of its colour.
		addEffect(new Effect(GROUP_BOKEH, 
			R.drawable.filter_new_7
			).pIco(R.drawable.camera_bokeh_18_p).shader(
			"varying highp vec2 textureCoordinate;" + 
			"precision highp float;" + 
			"uniform sampler2D videoFrame;" + 
			"uniform sampler2D supTex1;" + 
			"void main(){" + 
			"vec4 base;" + 
			"vec4 overlay2;" + 
			"base=texture2D(videoFrame,textureCoordinate);" + 
			"overlay2=texture2D(supTex1,textureCoordinate);" + 
			"gl_FragColor=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" + 
			"}"));

		// Applies curve supTex1, the alpha-weighted blend with a fixed colour and supTex2 mixed by
		// its alpha. supTex3 is sampled with x mirrored to 1 - x, so its left edge lands on the
		// right of the frame.
		addEffect(new Effect(GROUP_BOKEH, 
			R.drawable.cream2,
			R.drawable.ring_white,
			R.drawable.effect_120
			).pIco(R.drawable.camera_bokeh_19_p).shader("" +
					"varying highp vec2 textureCoordinate;" +
					"precision highp float;" +
					"uniform sampler2D videoFrame;" +
					"uniform sampler2D supTex1;" +
					"uniform sampler2D supTex2;" +
					"uniform sampler2D supTex3;" +
					"vec3 colorsCorrection(vec3 base){" +
					"vec2 lookup;" +
					"vec4 texel;" +
					"texel=vec4(1.0);" +
					"lookup.y=.5;" +
					"lookup.x=base.r;" +
					"texel.r=texture2D(supTex1,lookup).r;" +
					"lookup.x=base.g;" +
					"texel.g=texture2D(supTex1,lookup).g;" +
					"lookup.x=base.b;" +
					"texel.b=texture2D(supTex1,lookup).b;" +
					"return texel.rgb;" +
					"}" +
					"void main(){" +
					"vec4 base;" +
					"vec3 tmp;" +
					"base=texture2D(videoFrame,textureCoordinate);" +

					"tmp=colorsCorrection(base.rgb);" +
					"base=vec4(tmp,1.0);" +

					"vec4 overlay=vec4(0.44705882352941,0.37647058823529,0.25098039215686,0.42);" +
					"base=base*(overlay.a*(base/ base.a) + (2.0 * overlay * (1.0 - (base /base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);" +

					"vec4 overlay2=texture2D(supTex2,textureCoordinate);" +
					"base=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" +

					"vec2 overlayCoordinate=textureCoordinate;" +
					"overlayCoordinate.x=1.0-overlayCoordinate.x;" +
					"vec4 overlay3=texture2D(supTex3,overlayCoordinate);" +
					"base=vec4(mix(base.rgb,overlay3.rgb,overlay3.a),1.0);" +
					"gl_FragColor=base;" +
					"}"));
	}
	
	/**
	 * Keys the effect by e.id, so a repeated id overwrites the earlier effect.
	 */
	private static void addEffect(Effect e) {
		effects.put(e.id, e);
	}
	
	/**
	 * Returns null for an id not added yet, which is why the order of the addEffect calls matters.
	 */
	private static Effect getEffect(int id) {
		return effects.get(id);
	}
	
	/**
	 * Only stores the database handle; nothing is queried until a getter runs.
	 */
	public Decorations(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Passing zero bounds skips the subsampling step of the full overload, so the image decodes at
	 * full size.
	 */
	public static Bitmap getImage(Context context, int resId, String resIdString, String url) {
		return getImage(context, resId, resIdString, url, 0, 0);
	}

	/**
	 * Decodes from a drawable id, a drawable name or a file path, optionally subsampled to roughly
	 * fit maxWidth by maxHeight. Returns null when there is neither an id, given or found by name,
	 * nor a non-empty url.
	 */
	public static Bitmap getImage(Context context, int resId, String resIdString, String url, int maxWidth, int maxHeight) {
		// resolve the drawable by name if no id was given, then decode the resource or else the file.
		if (resId == 0 && resIdString != null) {
			// getIdentifier returns 0 when no drawable has that name, which sends the call on to
			// the url check.
			resId = context.getResources().getIdentifier(resIdString, "drawable", context.getPackageName());
		}
		
		// Returns null when there is no usable id and no path, so callers must handle a null
		// bitmap.
		if (resId == 0 && TextUtils.isEmpty(url)) {
			return null;
		}
		
		// With default options the image decodes at full size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Subsampling requires both limits to be positive. A first pass with inJustDecodeBounds
		// reads only the source dimensions, without allocating pixels.
		if (maxWidth > 0 && maxHeight > 0) {
			BitmapFactory.Options optsBounds = new BitmapFactory.Options();
			optsBounds.inJustDecodeBounds = true;
			if (resId != 0) {
				BitmapFactory.decodeResource(context.getResources(), resId, optsBounds);
			} else {
				Utils.decodeFile(url, optsBounds);
			}
			// The smaller of the two ratios is used, floored to an integer. Example: 4000 x 3000
			// into a 1000 x 1000 box gives ratios 4 and 3, so inSampleSize = 3; a source smaller
			// than the box gets 1.
			float ratio = Math.min((float)optsBounds.outWidth / maxWidth, (float)optsBounds.outHeight / maxHeight);
			opts.inSampleSize = ratio > 1.0f ? (int)Math.floor(ratio) : 1;
		}
		
		// The resource id takes precedence over the url when both are available.
		if (resId != 0) {
			return BitmapFactory.decodeResource(context.getResources(), resId, opts);
		} else {
			return Utils.decodeFile(url, opts);
		}
	}

	/**
	 * Keeps the array order; a later entry with the same id would replace an earlier one in place.
	 */
	private static Map<Integer, Effect> loadCircles() {
		Map<Integer, Effect> boundings = new LinkedHashMap<Integer, Effect>();
		for (Effect bounding : CIRCLES) {
			boundings.put(bounding.id, bounding);
		}
		return boundings;
	}

	/**
	 * Same pattern as loadCircles, over BEAUTIFIERS.
	 */
	private static Map<Integer, Effect> loadBeautifiers() {
		Map<Integer, Effect> beautifiers = new LinkedHashMap<Integer, Effect>();
		for (Effect beautifier : BEAUTIFIERS) {
			beautifiers.put(beautifier.id, beautifier);
		}
		return beautifiers;
	}
	
	/**
	 * Same pattern over SHARPNESS, including the camera blur and sharpness effects under ids 1010
	 * and 1011.
	 */
	private static Map<Integer, Effect> loadSharpness() {
		Map<Integer, Effect> sharpness = new LinkedHashMap<Integer, Effect>();
		for (Effect sharp : SHARPNESS) {
			sharpness.put(sharp.id, sharp);
		}
		return sharpness;
	}

	/**
	 * Builds the shared static map on first use; later calls on any instance return the same map
	 * object.
	 */
	public Map<Integer, Effect> getEffects() {
		if (effects == null) {
			initEffects();
		}
		return effects;
	}

	/**
	 * Queries the database on each call and returns a new map.
	 */
	public Map<Integer, Filter> getFilters() {
		return loadFilters();
	}

	/**
	 * Queries the database on each call and returns a new map.
	 */
	public Map<Integer, Frame> getFrames() {
		return loadFrames();
	}

	/**
	 * Queries on each call; unlike filters and frames, no built-in entry is added.
	 */
	public Map<Integer, Heart> getHearts() {
		return loadHearts();
	}

	/**
	 * Re-reads groups_table and replaces the cached field, so later badge checks see this result.
	 */
	public Map<Long, Group> getGroups() {
		groups = loadGroups();
		return groups;
	}

	/**
	 * Lists packs for sale: groups whose parent is 3 and which are purchasable, from a fresh load,
	 * with database rows first and built-in groups after.
	 */
	public List<Group> getPayedPacks() {
		Map<Long, Group> groups = getGroups();
		ArrayList<Group> result = new ArrayList<Group>();
		for (Group group : groups.values()) {
			if(group.parent == 3 && !isFree(group)) { // purchasable pack
				result.add(group);
			}
		}
		return result;
	}
	
	/**
	 * A group is locked only when its pack resolves to a known group that is purchasable and not
	 * yet bought. A null group, or a group whose pack is not found, is unlocked.
	 */
	public boolean isLocked(Context context, Group group) {
		boolean locked = false;
		if(group != null) {
			if (groups == null) {
				getGroups(); // bootstrap groups
			}
			Group pack = groups.get(group.pack);
			if (pack != null) { // it's an item from a pack
				locked = !isFree(pack) && !isPurchased(context, pack); // show lock if a non-free pack is not purchased
			}
		}
		return locked;
	}
	
	/**
	 * Mirror of isLocked: true only for a purchasable pack that Inventory reports as owned.
	 */
	public boolean isBought(Context context, Group group) {
		boolean bought = false;
		if(group != null) {
			if (groups == null) {
				getGroups(); // bootstrap groups
			}
			Group pack = groups.get(group.pack);
			if (pack != null) { // it's an item from a pack
				bought = !isFree(pack) && isPurchased(context, pack); // show green label if a non-free pack is purchased
			}
		}
		return bought;
	}
	
	/**
	 * A pack shows as new while its isNew flag is set and touchNew has been called fewer than 3
	 * times for it. Counts 0, 1 and 2 give true; 3 or more give false.
	 */
	public boolean isNew(Context context, Group group) {
		boolean isNew = false;
		if(group != null) {
			if (groups == null) {
				getGroups(); // bootstrap groups
			}
			Group pack = groups.get(group.pack);
			if (pack != null) { // it's an item from a pack
				isNew = pack.isNew && touchedCount(context, pack) < 3;
			}
		}
		return isNew;
	}
	
	/**
	 * Increments the per-pack counter that isNew compares against 3; groups without a known pack
	 * are ignored. apply writes the preference asynchronously.
	 */
	public void touchNew(Context context, Group group) {
		if(group != null) {
			if (groups == null) {
				getGroups(); // bootstrap groups
			}
			Group pack = groups.get(group.pack);
			if (pack == null) {
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences("new_packs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The key is the pack id as a decimal string and the read defaults to 0, so the first
			// call stores 1.
			editor.putInt("" + pack.id, prefs.getInt("" + pack.id, 0) + 1);
			editor.apply();
		}
	}
	
	/**
	 * Uses the same file and key as touchNew; returns 0 when the pack was never touched.
	 */
	private int touchedCount(Context context, Group pack) {
		SharedPreferences prefs = context.getSharedPreferences("new_packs", Context.MODE_PRIVATE);
		return prefs.getInt("" + pack.id, 0);
	}
	
	/**
	 * Id 0 counts as unlocked without loading groups. Any other id reloads groups through
	 * getGroups first, and an unknown id is unlocked because isLocked ignores a null group.
	 */
	public boolean isLocked(Context context, long id) {
		return id != 0 && isLocked(context, getGroups().get(id));
	}

	/**
	 * Both overloads pass the pack id as a decimal string to Inventory.has.
	 */
	public boolean isPurchased(Context context, Group pack) {
		return Inventory.has(context, "" + pack.id);
	}
	
	public boolean isPurchased(Context context, long packId) {
		return Inventory.has(context, Long.toString(packId));
	}

	/**
	 * Free means only that the pack is not purchasable; purchase state is not checked.
	 */
	public boolean isFree(Group pack) {
		return !pack.isPurchasable;
	}

	/**
	 * Built once per instance from the static array and reused afterwards.
	 */
	public Map<Integer, Effect> getCircles() {
		if (circles == null) {
			circles = loadCircles();
		}
		return circles;
	}
	
	public Map<Integer, Effect> getSharpness() {
		if (sharpness == null) {
			sharpness = loadSharpness();
		}
		return sharpness;
	}

	public Map<Integer, Effect> getBeautifiers() {
		if (beautifiers == null) {
			beautifiers = loadBeautifiers();
		}
		return beautifiers;
	}

	/**
	 * Reads the stored version from the preferences file named by DecorationsSyncService; returns
	 * -1 when none has been stored.
	 */
	public int getVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(DecorationsSyncService.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getInt("version", -1);
	}

	/**
	 * Returns a code for the first corrupted entry found, checking in this order: 1 for filters, 2
	 * for hearts, 3 for frames, 4 for groups, and 0 when none is corrupted. Entries with id 0,
	 * such as the built-in "none" filter and frame, are skipped. Filters, hearts and frames are
	 * queried fresh, while groups are loaded only if not cached yet.
	 */
	public int hasCorruption() {
		Map<Integer, Filter> filters = getFilters();
		for (Filter filter : filters.values()) {
			if (filter.id != 0 && filter.hasCorruption()) {
				Log.e("Corruption: " + filter);
				return 1;
			}
		}

		Map<Integer, Heart> hearts = getHearts();
		for (Heart heart : hearts.values()) {
			if (heart.id != 0 && heart.hasCorruption()) {
				Log.e("Corruption: " + heart);
				return 2;
			}
		}

		Map<Integer, Frame> frames = getFrames();
		for (Frame frame : frames.values()) {
			if (frame.id != 0 && frame.hasCorruption()) {
				Log.e("Corruption: " + frame);
				return 3;
			}
		}

		if (groups == null) {
			getGroups(); // bootstrap groups.
		}
		for (Group group : groups.values()) {
			if (group.id != 0 && group.hasCorruption()) {
				Log.e("Corruption: " + group);
				return 4;
			}
		}

		return 0;
	}

	/**
	 * Copies the columns shared by every decoration row. _id and group_id are resolved directly
	 * and the rest through the per-query index cache; each flag column is true for any non-zero
	 * value.
	 */
	private void loadCardDecoration(Cursor cursor, CardDecoration decoration, Map<String, Integer> idxs) {
		decoration.id = cursor.getInt(cursor.getColumnIndex("_id"));
		decoration.group = cursor.getLong(cursor.getColumnIndex("group_id"));
		decoration.name = cursor.getString(colIdx(cursor, idxs, "name"));
		decoration.title = cursor.getString(colIdx(cursor, idxs, "title"));
		decoration.previewIconUrl = cursor.getString(colIdx(cursor, idxs, "icon"));
		decoration.previewIconIdString = cursor.getString(colIdx(cursor, idxs, "icon_res_id"));
		decoration.sortOrder = cursor.getInt(colIdx(cursor, idxs, "sort"));
		decoration.available = cursor.getInt(colIdx(cursor, idxs, "available")) != 0;
		decoration.logInToUnlock = cursor.getInt(colIdx(cursor, idxs, "log_in_to_unlock")) != 0;
		decoration.version = cursor.getInt(colIdx(cursor, idxs, "version"));
		decoration.isFree = cursor.getInt(colIdx(cursor, idxs, "is_free")) != 0;
		decoration.createdOn = cursor.getLong(colIdx(cursor, idxs, "created"));
		decoration.updatedOn = cursor.getLong(colIdx(cursor, idxs, "updated"));
		decoration.previewIconVersion = cursor.getInt(colIdx(cursor, idxs, "icon_version"));
		decoration.previewIconSize = cursor.getInt(colIdx(cursor, idxs, "icon_size"));
        decoration.watermarkId = cursor.getInt(colIdx(cursor, idxs, "watermark_id"));
        decoration.watermarkPos = cursor.getInt(colIdx(cursor, idxs, "watermark_position"));
	}

	/**
	 * Memoises getColumnIndex per column name, because the same map is passed for every row of one
	 * query. Each load method creates a new map, since a name can sit at different positions in
	 * different result sets. A missing column is cached as -1 like any other index.
	 */
	private int colIdx(Cursor cursor, Map<String, Integer> indexes, String column) {
		if (!indexes.containsKey(column)) {
			int index = cursor.getColumnIndex(column);
			indexes.put(column, index);
		}
		return indexes.get(column);
	}

	/**
	 * Reads every row of type TYPE_FILTER, then adds the built-in "none" filter under its id. It
	 * ends up last, unless a row with the same id was read, in which case it replaces that row in
	 * place.
	 */
	private Map<Integer, Filter> loadFilters() {
		Map<Integer, Filter> filters = new LinkedHashMap<Integer, Filter>();

		Map<String, Integer> indexes = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			String[] selectionArgs = { Integer.toString(DecorationsDb.TYPE_FILTER) };
			// A null column list selects every column; the type is passed as a bound argument.
			cursor = db.query("decorations", null, "type=?", selectionArgs, null, null, null);
			while (cursor.moveToNext()) {
				Filter filter = new Filter();
				loadCardDecoration(cursor, filter, indexes);
				filter.imageUrl = cursor.getString(colIdx(cursor, indexes, "image"));
				filter.imageIdString = cursor.getString(colIdx(cursor, indexes, "image_res_id"));
				filter.imageVersion = cursor.getInt(colIdx(cursor, indexes, "image_version"));
				filter.imageSize = cursor.getInt(colIdx(cursor, indexes, "image_size"));
				filters.put(filter.id, filter);
			}
		} finally {
			// Runs even when the query or a row read throws, so the cursor is released.
			Utils.closeSilently(cursor);
		}

		// The same shared FILTERS[0] object is put into every returned map.
		Filter emptyFilter = FILTERS[0];
		filters.put(emptyFilter.id, emptyFilter);
		return filters;
	}

	/**
	 * Joins each type-1 decoration with its frames row on _id, so decorations without a frames row
	 * are not returned. The built-in "none" frame is added afterwards, as in loadFilters.
	 */
	private Map<Integer, Frame> loadFrames() {
		Map<Integer, Frame> frames = new LinkedHashMap<Integer, Frame>();

		Map<String, Integer> indexes = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			cursor = db.query("decorations,frames", 
				null, 
				"decorations.type=1 AND decorations._id=frames._id", 
				null, null, null, null);
			while (cursor.moveToNext()) {
				Frame frame = new Frame();
				loadCardDecoration(cursor, frame, indexes);
				frame.topImageUrl = cursor.getString(colIdx(cursor, indexes, "image"));
				frame.topResourceIdString = cursor.getString(colIdx(cursor, indexes, "image_res_id"));
				frame.topImageVersion = cursor.getInt(colIdx(cursor, indexes, "image_version"));
				frame.topImageSize = cursor.getInt(colIdx(cursor, indexes, "image_size"));
				frame.bottomImageUrl = cursor.getString(colIdx(cursor, indexes, "bottom_image"));
				frame.botResourceIdString = cursor.getString(colIdx(cursor, indexes, "bottom_image_res_id"));
				frame.textColor = cursor.getInt(colIdx(cursor, indexes, "text_color"));
				frame.textShadowColor = cursor.getInt(colIdx(cursor, indexes, "text_shadow_color"));
				frame.textShadowOffsetX = cursor.getFloat(colIdx(cursor, indexes, "text_shadow_offset_x"));
				frame.textShadowOffsetY = cursor.getFloat(colIdx(cursor, indexes, "text_shadow_offset_y"));
				frame.textShadowRadius = cursor.getFloat(colIdx(cursor, indexes, "text_shadow_radius"));
				// The stored integer is used as an index into Frame.Shadow.values(); a value
				// outside that range throws and aborts the whole load.
				frame.shadowType = Frame.Shadow.values()[cursor.getInt(colIdx(cursor, indexes, "text_shadow_type"))];
				frame.typeface = cursor.getString(colIdx(cursor, indexes, "typeface"));
				frame.textStyle = cursor.getInt(colIdx(cursor, indexes, "text_style"));
				frame.bottomImageVersion = cursor.getInt(colIdx(cursor, indexes, "bottom_image_version"));
				frame.bottomImageSize = cursor.getInt(colIdx(cursor, indexes, "bottom_image_size"));
				frames.put(frame.id, frame);
			}
		} finally {
			Utils.closeSilently(cursor);
		}

		// The same shared FRAMES[0] object goes into every returned map.
		Frame emptyFrame = FRAMES[0];
		frames.put(emptyFrame.id, emptyFrame);
		return frames;
	}

	/**
	 * Joins type-2 decorations with the hearts table on _id; an empty join gives an empty map.
	 */
	private Map<Integer, Heart> loadHearts() {
		Map<Integer, Heart> hearts = new LinkedHashMap<Integer, Heart>();

		Map<String, Integer> indexes = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			cursor = db.query("decorations,hearts", 
				null,
				"decorations.type=2 AND decorations._id=hearts._id", 
				null, null, null, null);
			while (cursor.moveToNext()) {
				Heart heart = new Heart();
				loadCardDecoration(cursor, heart, indexes);
				heart.textureUrl = cursor.getString(colIdx(cursor, indexes, "image"));
				heart.resIdString = cursor.getString(colIdx(cursor, indexes, "image_res_id"));
				heart.shaderSrc = cursor.getString(colIdx(cursor, indexes, "shader"));
				heart.setType(cursor.getInt(colIdx(cursor, indexes, "type")));
				heart.textureVersion = cursor.getInt(colIdx(cursor, indexes, "image_version"));
				heart.textureSize = cursor.getInt(colIdx(cursor, indexes, "image_size"));
				hearts.put(heart.id, heart);
			}
		} finally {
			// The null check covers a query that threw before the cursor was assigned.
			if (cursor != null) {
				cursor.close();
			}
		}
		return hearts;
	}

	/**
	 * Reads every row of groups_table, then adds the nine built-in groups, which overwrite any
	 * database row with the same id.
	 */
	private Map<Long, Group> loadGroups() {
		Map<Long, Group> groups = new LinkedHashMap<Long, Group>();

		Cursor cursor = null;
		try {
			cursor = db.query("groups_table", null, null, null, null, null, null);
			// Column positions are looked up once, before the loop; a missing column yields -1.
			int idIdx = cursor.getColumnIndex("_id");
			int parentIdx = cursor.getColumnIndex("parent");
			int sortIdx = cursor.getColumnIndex("sort");
			int nameIdx = cursor.getColumnIndex("name");
			int titleIdx = cursor.getColumnIndex("title");
			int versionIdx = cursor.getColumnIndex("version");
			int expandedIdx = cursor.getColumnIndex("expanded");
			int iconIdx = cursor.getColumnIndex("preview_icon");
			int packIdx = cursor.getColumnIndex("pack");
			int iconVersionIdx = cursor.getColumnIndex("icon_version");
			int iconIdIdx = cursor.getColumnIndex("icon_res_id");
			int isPurchasableIdx = cursor.getColumnIndex("is_purchasable");
			int isNewIdx = cursor.getColumnIndex("is_new");
			int prevCardsIdx = cursor.getColumnIndex("preview_cards");
			int storeIconIdx = cursor.getColumnIndex("store_icon");
			int isHiddenIdx = cursor.getColumnIndex("is_hidden");
			while (cursor.moveToNext()) {
				Group group = new Group();
				group.id = cursor.getInt(idIdx);
				group.parent = cursor.getInt(parentIdx);
				group.sortOrder = cursor.getInt(sortIdx);
				group.name = cursor.getString(nameIdx);
				group.title = cursor.getString(titleIdx);
				group.version = cursor.getInt(versionIdx);
				group.expanded = cursor.getInt(expandedIdx) != 0;
				group.previewIcon = cursor.getString(iconIdx);
				group.pack = cursor.getInt(packIdx);
				group.previewIconVersion = cursor.getInt(iconVersionIdx);
				group.previewIconIdString = cursor.getString(iconIdIdx);
				group.isPurchasable = cursor.getInt(isPurchasableIdx) != 0;
				group.isNew = cursor.getInt(isNewIdx) != 0;
				group.previewCards = cursor.getString(prevCardsIdx);
				group.storeIcon = cursor.getString(storeIconIdx);
				group.isHidden = cursor.getInt(isHiddenIdx) != 0;
				groups.put(group.id, group);
			}
		} finally {
			Utils.closeSilently(cursor);
		}
		
		// Built-in groups get consecutive sort orders from 0 via ++sortOrder: colors 0, light
		// leaks 1, flowers 2, keep calm 3, vd1 4, vd2 5, bokeh 6, summer 7, black and white 8.
		int sortOrder = -1;
		
		// Colors is the only built-in group created expanded.
		Group groupC = new Group();
		groupC.id = GROUP_COLORS;
		groupC.expanded = true;
		groupC.name = "colors";
		groupC.pack = 0;
		groupC.parent = Group.EFFECTS;
		groupC.previewIconId = R.drawable.colors_preview; 
		groupC.sortOrder = ++sortOrder;
		groupC.title = "Colors";
		groupC.version = 1;
		groups.put(groupC.id, groupC);
		
		Group groupL = new Group();
		groupL.id = GROUP_LIGHT_LEAKS;
		groupL.expanded = false;
		groupL.name = "lleaks";
		groupL.pack = 0;
		groupL.parent = Group.EFFECTS;
		groupL.sortOrder = ++sortOrder;
		groupL.title = "Light Leaks";
		groupL.version = 1;
		groupL.isNew = true;
		// Light leaks is hidden exactly when PROMO is set, matching initEffects skipping its items
		// in that case.
		groupL.isHidden = PROMO;
		groupL.previewIconId = R.drawable.lleaks_group;
		groups.put(groupL.id, groupL);

		// add fake groups for vd packs
		Group groupF = new Group();
		groupF.id = GROUP_FLOWERS;
		groupF.expanded = false;
		groupF.name = "flowers";
		groupF.pack = 0;
		groupF.parent = Group.EFFECTS;
		groupF.sortOrder = ++sortOrder;
		groupF.title = "Flowers";
		groupF.version = 1;
		// The flowers, keep-calm and both vd groups are created hidden, though initEffects still
		// adds their effects to the map.
		groupF.isHidden = true; 
		groupF.previewIconId = R.drawable.flowers_group;
		groups.put(groupF.id, groupF);

		Group groupKC = new Group();
		groupKC.id = GROUP_KEEP_CALM;
		groupKC.expanded = false;
		groupKC.name = "kcalm";
		groupKC.pack = 0;
		groupKC.parent = Group.EFFECTS;
		groupKC.sortOrder = ++sortOrder;
		groupKC.title = "Keep Calm";
		groupKC.version = 1;
		groupKC.isHidden = true;
		groupKC.previewIconId = R.drawable.keep_calm_group; 
		groups.put(groupKC.id, groupKC);
		
		Group group1 = new Group();
		group1.id = GROUP_VD_1;
		group1.expanded = false;
		group1.name = "vd1";
		group1.pack = 0;
		group1.parent = Group.EFFECTS;
		group1.sortOrder = ++sortOrder;
		group1.title = "Hipsta hearts";
		group1.version = 1;
		group1.isHidden = true;
		group1.previewIconId = R.drawable.hipsta_group_preview; 
		groups.put(group1.id, group1);
		
		Group group2 = new Group();
		group2.id = GROUP_VD_2;
		group2.expanded = false;
		group2.name = "vd2";
		group2.pack = 0;
		group2.parent = Group.EFFECTS;
		group2.sortOrder = ++sortOrder;
		group2.title = "Me and You";
		group2.version = 1;
		group2.isHidden = true;
		group2.previewIconId = R.drawable.meyou_group_preview; 
		groups.put(group2.id, group2);
		
		// Bokeh is visible and, like light leaks, has isNew set.
		Group groupB = new Group();
		groupB.id = GROUP_BOKEH;
		groupB.expanded = false;
		groupB.name = "bokeh";
		groupB.pack = 0;
		groupB.parent = Group.EFFECTS;
		groupB.previewIconId = R.drawable.camera_bokeh_group;
		groupB.isNew = true;
		groupB.sortOrder = ++sortOrder;
		groupB.title = "Sunshine";
		groupB.version = 1;
		groups.put(groupB.id, groupB);

		// Summer and black-and-white are the built-in groups with a non-zero pack (66 and 67, the
		// negated group ids), and both are set not purchasable. Each carries a remote preview icon
		// at version 2 as well as a bundled drawable.
		Group groupS = new Group();
		groupS.id = GROUP_SUMMER;
		groupS.expanded = false;
		groupS.name = "Summer";
		groupS.pack = 66;
		groupS.parent = Group.EFFECTS;
		groupS.sortOrder = ++sortOrder;
		groupS.title = "Summer";
		groupS.version = 1;
		groupS.isPurchasable = false;
		groupS.previewIcon = "http://storage.example/decorations/packs/66-2_preview.png";
		groupS.previewIconVersion = 2;
		groupS.previewIconId = R.drawable.group_summer; 
		groups.put(groupS.id, groupS);

		Group groupBW = new Group();
		groupBW.id = GROUP_BW;
		groupBW.expanded = false;
		groupBW.name = "bw";
		groupBW.pack = 67;
		groupBW.parent = Group.EFFECTS;
		groupBW.sortOrder = ++sortOrder;
		groupBW.title = "B&W";
		groupBW.version = 1;
		groupBW.isPurchasable = false;
		groupBW.previewIcon = "http://storage.example/decorations/packs/67-2_preview.png";
		groupBW.previewIconVersion = 2;
		groupBW.previewIconId = R.drawable.group_bw; 
		groups.put(groupBW.id, groupBW);

		return groups;
	}

	/**
	 * Collects the effects whose group equals this group's id and which report no corruption, in
	 * effects-map order; the shared map is built first if needed.
	 */
	public ArrayList<Effect> getEffects(Group group) {
		Map<Integer, Effect> effects = this.getEffects();
		ArrayList<Effect> effectItems = new ArrayList<Effect>();
		for (Effect effect : effects.values()) {
			if(effect.group == group.id && !(effect.hasCorruption())) {
				effectItems.add(effect);
			}
		}
		return effectItems;
	}
}
