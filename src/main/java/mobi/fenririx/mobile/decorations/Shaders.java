/*
 * Holds the sources of OpenGL ES fragment shaders as string constants, one per visual filter, each
 * sampling the frame through a varying textureCoordinate and a sampler named videoFrame. The
 * Bound* shaders also read a vec4 uniform boundingParams and change only pixels outside a circle.
 * Most others chain a few shared steps: a shadow boost, per-channel lookup-table strips, colour
 * matrices, and alpha blending of overlay images from samplers named supTex1 to supTex4. The role
 * of each supTex sampler changes from shader to shader, so the code that binds textures must match
 * the shader it compiles.
 */
package mobi.fenririx.mobile.decorations;

/**
 * Only static String constants and no methods. Every value is a concatenation of string literals,
 * so each is a compile-time constant. Most pieces carry no newline, so each shader mostly compiles
 * as one long GLSL line.
 */
public final class Shaders {

    /**
     * Passes the 2D frame through unchanged, keeping the sampled alpha. It declares no default
     * float precision and has no float variables, only the explicitly highp varying.
     */
    public static final String direct =
    	"varying highp vec2 textureCoordinate;" +
    	"uniform sampler2D videoFrame;" +
        "void main() { " +
        "gl_FragColor=texture2D(videoFrame,textureCoordinate);" +
        " }";
    
    /**
     * Samples a samplerExternalOES image rather than a sampler2D. The #extension directive must
     * come first and end in "\n", because preprocessor directives end at a line break. Without the
     * newline the rest of the source would join the directive. The varying textureCoordinate2 is
     * declared but never read.
     */
    public static final String cameraFragmentShader =
    	    "#extension GL_OES_EGL_image_external : require\n"
    	+"precision highp float;\n"
    	+"varying vec2 textureCoordinate;\n"
    	+"varying vec2 textureCoordinate2;\n"
    	+"uniform samplerExternalOES videoFrame;\n"
    	+"void main() {\n"
    	+"  gl_FragColor =  texture2D( videoFrame, textureCoordinate );\n"
    	+"}";
    
    // boundingParams: x = diameter of the untouched circle, y/z = its center, w = whitening strength
    public static final String BoundDarken =
    	"varying highp vec2 textureCoordinate;"+
    	"precision highp float;"+
    	"uniform highp vec4 boundingParams;" +
        "uniform sampler2D videoFrame;"+
        "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>(r+0.001)){float brightness;brightness=1.0-(d-r)*(d-r)*3.0;if(brightness<0.3){brightness=0.3;}if(brightness>1.0){brightness=1.0;}color=color*brightness;float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w / 4.0;color=color-whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    
    /**
     * Uses BoundDarken's boundingParams layout. Outside the circle it swaps the pixel for a
     * cross-shaped blur of nine taps. The weights are 0.32258 for the centre, plus four of
     * 0.120965 and four of 0.048387, which sum to about 0.99999, so brightness is kept. The tap
     * step grows with distance past the edge: d-r=0.1 gives 0.0001+0.005=0.0051, capped at 0.007
     * from d-r≈0.138. whitening() adds (d-r)*2, capped at 0.4, times w. It needs no lower clamp
     * because it is only called when d>r.
     */
    public static final String BoundBlur = 
        	"varying highp vec2 textureCoordinate;"+
        	"precision highp float;"+
        	"uniform highp vec4 boundingParams;" +
            "uniform sampler2D videoFrame;"+
            "float whitening(float d,float r){float w;w=(d-r)*2.0;if(w>0.4){w=0.4;}w*=boundingParams.w;return w;}void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float delta=0.0001+(d-r)/20.0;if(delta>0.007)delta=0.007;vec4 sample=vec4(0.0);vec4 base=texture2D(videoFrame,textureCoordinate);sample=base*0.32258;sample+=texture2D(videoFrame,textureCoordinate+vec2(-delta*2.0,0.0))*0.048387;sample+=texture2D(videoFrame,textureCoordinate+vec2(-delta,0.0))*0.120965;sample+=texture2D(videoFrame,textureCoordinate+vec2(delta,0.0))*0.120965;sample+=texture2D(videoFrame,textureCoordinate+vec2(delta*2.0,0.0))*0.048387;sample+=texture2D(videoFrame,textureCoordinate+vec2(0.0,-delta*2.0))*0.048387;sample+=texture2D(videoFrame,textureCoordinate+vec2(0.0,-delta))*0.120965;sample+=texture2D(videoFrame,textureCoordinate+vec2(0.0,delta))*0.120965;sample+=texture2D(videoFrame,textureCoordinate+vec2(0.0,delta*2.0))*0.048387;sample=sample+whitening(d,r);gl_FragColor=vec4(sample.rgb,1.0);}else{gl_FragColor=color;}}"; 
    
    /**
     * Outside the circle it mixes the frame toward a fixed colour by (d-r)*1.5, capped at 1. At
     * d-r=0.2 that is 30% overlay, and at d-r≥0.667 the overlay replaces the frame. Whitening is
     * then added: (d-r)*2 clamped to [0,0.4], times boundingParams.w. Unlike BoundDarken, w is not
     * divided by 4 and the whitening is added, not subtracted. BoundDarken2 to BoundDarken5 repeat
     * this code and differ only in the overlay's RGB triple.
     */
    public static final String BoundDarken1 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*1.5;if(brightness>1.0){brightness=1.0;}vec3 overlay=vec3(102.0/255.0, 46.0/255.0,143.0/255.0);color=vec4(mix(color.rgb,overlay,brightness),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    /**
     * Same circle, ramp and whitening as BoundDarken1, with a different constant overlay colour.
     */
    public static final String BoundDarken2 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*1.5;if(brightness>1.0){brightness=1.0;}vec3 overlay=vec3(155.0/255.0, 7.0/255.0,54.0/255.0);color=vec4(mix(color.rgb,overlay,brightness),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    /**
     * Same as BoundDarken1 except for the overlay colour. Output alpha is forced to 1.0 outside
     * the circle, and inside it the sampled colour passes through.
     */
    public static final String BoundDarken3 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*1.5;if(brightness>1.0){brightness=1.0;}vec3 overlay=vec3(56.0/255.0, 190.0/255.0,183.0/255.0);color=vec4(mix(color.rgb,overlay,brightness),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    /**
     * Same as BoundDarken1 except for the overlay colour. Because all channels share one mix
     * factor, hue shifts toward the overlay evenly as distance grows.
     */
    public static final String BoundDarken4 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*1.5;if(brightness>1.0){brightness=1.0;}vec3 overlay=vec3(246.0/255.0, 200.0/255.0,202.0/255.0);color=vec4(mix(color.rgb,overlay,brightness),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";	
    /**
     * Same as BoundDarken1 except for the overlay colour. The radius, centre and strength still
     * come from boundingParams.x, .y/.z and .w.
     */
    public static final String BoundDarken5 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*1.5;if(brightness>1.0){brightness=1.0;}vec3 overlay=vec3(235.0/255.0, 130.0/255.0,124.0/255.0);color=vec4(mix(color.rgb,overlay,brightness),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    
    /**
     * Inverts the Bound* pattern by brightening inside a circle enlarged by 0.15 in radius.
     * brightness = r-d, clamped to [0,0.3], is added to the colour. The result is then mixed back
     * toward the original with weight brightness+0.1. For r-d=0.05 the output is
     * 0.85*(c+0.05)+0.15*c = c+0.0425. At r-d≥0.3 it is c+0.18. Pixels at or beyond the enlarged
     * radius are unchanged.
     */
    public static final String BoundCenterWhiten=
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;vec4 tmp;color=texture2D(videoFrame,textureCoordinate);float r;r=(boundingParams.x/2.0)+0.15;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d<r){float brightness;brightness=(r-d);if(brightness>0.3){brightness=0.3;}if(brightness<0.0){brightness=0.0;}tmp=color+brightness;tmp.a=brightness;gl_FragColor=mix(vec4(tmp.rgb,1.0),color,brightness+0.1);}else{gl_FragColor=color;}}";

    /**
     * Pixelates outside a circle enlarged by 0.1 in radius. The cell size in texture units is
     * 0.01+dmr/18, where dmr is the distance past that edge. Subtracting mod(coord, size) snaps
     * each coordinate to its cell's lower corner. With dmr=0.18 the size is 0.02, so x=0.537
     * samples at 0.52. Whitening is w*dmr*2 up to dmr=0.2 and w*0.4 beyond, so both branches meet
     * at 0.4w. The sampled alpha is kept rather than forced to 1.
     */
    public static final String BoundPixelate=
        	"varying highp vec2 textureCoordinate;"+
        	"precision highp float;"+
        	"uniform highp vec4 boundingParams;" +
        	"uniform sampler2D videoFrame;"+
        	"void main() { " +
        	"float fractionalWidthOfPixel;vec4 color;float gray;float r;" +
        	"r = (boundingParams.x / 2.0) + 0.1;vec2 center = vec2(boundingParams.y, boundingParams.z);" +
        	"float dmr = distance(textureCoordinate, center) - r;" +
        	"if(dmr > 0.0) { fractionalWidthOfPixel = 0.01 + dmr / 18.0;" +
        	"highp vec2 sampleDivisor = vec2(fractionalWidthOfPixel);highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor);" +
        	"color = texture2D(videoFrame, samplePos);" +
        	"float whitening = boundingParams.w;" +
        	"if(dmr > 0.2) { whitening *= 0.4;} else { whitening *= dmr * 2.0;} " +
        	"color = color + whitening;" +
        	"gl_FragColor = color;} else { gl_FragColor = texture2D(videoFrame, textureCoordinate);} }";

    /**
     * Desaturates outside the circle toward luminance, computed with the 0.2125/0.7154/0.0721
     * weights. saturation = 1-(d-r)*4.5, floored at 0: d-r=0.1 keeps 55% of the colour, and from
     * d-r≈0.222 the pixel is fully grey. Whitening (d-r)*2, capped at 0.4, times w is added
     * afterwards. Because d>r, the whitening needs no lower clamp.
     */
    public static final String BoundSaturate=
        	"varying highp vec2 textureCoordinate;"+
        	"precision highp float;"+
        	"uniform highp vec4 boundingParams;" +
            "uniform sampler2D videoFrame;"+
            "const highp vec3 luminanceWeighting=vec3(0.2125,0.7154,0.0721);void main(){vec4 color;float gray;color=texture2D(videoFrame,textureCoordinate);float saturation;float r;r=boundingParams.x/2.0;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){saturation=1.0-(d-r)*4.5;if(saturation<0.0){saturation=0.0;};highp float luminance=dot(color.rgb,luminanceWeighting);highp vec3 greyScaleColor=vec3(luminance);color=vec4(mix(greyScaleColor,color.rgb,saturation),1.0);float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}whitening*=boundingParams.w;color=color+whitening;gl_FragColor=color;}else{gl_FragColor=color;}}";

    /**
     * Shrinks the radius by 0.1, so lightening starts inside the circle's nominal edge. Two terms
     * are added to the colour. The first is (d-r)^2*3, clamped to [0,0.6], reaching 0.6 near
     * d-r≈0.447. The second is (d-r)*2, clamped to [0,0.4], times w. At d-r=0.2 with w=1 that adds
     * 0.12+0.4=0.52. If the x parameter is below 0.2, r goes negative and every pixel falls in the
     * outer branch.
     */
    public static final String BoundWhiten=
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform highp vec4 boundingParams;" +
    	    "uniform sampler2D videoFrame;"+
    	    "void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float r;r=(boundingParams.x/2.0)-0.1;vec2 center=vec2(boundingParams.y,boundingParams.z);float d=distance(textureCoordinate,center);if(d>r){float brightness;brightness=(d-r)*(d-r)*3.0;if(brightness>0.6){brightness=0.6;}if(brightness<0.0){brightness=0.0;}float whitening;whitening=(d-r)*2.0;if(whitening>0.4){whitening=0.4;}if(whitening<0.0){whitening=0.0;}whitening*=boundingParams.w;color=color+whitening;color=color+brightness;gl_FragColor=vec4(color.rgb,1.0);}else{gl_FragColor=color;}}";
    
    /**
     * Converts the frame to luma with the BT.601 weights 0.299/0.587/0.114. It feeds that grey to
     * colorsCorrection, then lays the supTex2 image over it by its alpha. colorsCorrection treats
     * supTex1 as a one-row lookup strip: x is the input value, y is fixed at 0.5, and each channel
     * reads its own channel of the strip. Since all three inputs are the same grey, colour comes
     * only from how the strip's R, G and B curves differ.
     */
    public static final String gray3 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		"uniform sampler2D supTex2;"+
    		""
    		+ "vec3 colorsCorrection(vec3 base){vec2 lookup;vec4 texel;texel=vec4(1.0);lookup.y=.5;lookup.x=base.r;" +
    				"texel.r=texture2D(supTex1,lookup).r;lookup.x=base.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=base.b;" +
    				"texel.b=texture2D(supTex1,lookup).b;return texel.rgb;}"
    				+ "void main(){vec4 color;vec4 overlay2;" +
    				"color=texture2D(videoFrame,textureCoordinate);" +
    				"float gray=dot(color.rgb,vec3(0.299,0.587,0.114));" +
    				"color.rgb=colorsCorrection(vec3(gray));" +
    				"overlay2=texture2D(supTex2,textureCoordinate);" +
    				"gl_FragColor=vec4(mix(color.rgb,overlay2.rgb,overlay2.a),1.0);" +
    				"}";
    
    /**
     * Same grey-then-lookup-strip grading as gray3, without the overlay texture. Output alpha is
     * forced to 1.0.
     */
    public static final String gray2 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		"vec3 colorsCorrection(vec3 base){vec2 lookup;vec4 texel;texel=vec4(1.0);lookup.y=.5;lookup.x=base.r;texel.r=texture2D(supTex1,lookup).r;lookup.x=base.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=base.b;texel.b=texture2D(supTex1,lookup).b;return texel.rgb;}" +
    		"void main(){vec4 color;color=texture2D(videoFrame,textureCoordinate);float gray=dot(color.rgb,vec3(0.299,0.587,0.114));color.rgb=colorsCorrection(vec3(gray));gl_FragColor=vec4(color.rgb,1.0);}";
    /**
     * First boosts shadows: bright = max(0.5-gray, 0)+1. Luma 0.2 scales the pixel by 1.3, and any
     * luma ≥0.5 leaves it unchanged. The blend formula then runs with base.a fixed at 1, where it
     * reduces to base*(o.a*base + 2*o*(1-base)) + base*(1-o.a). For a channel where base is 0.5
     * and the overlay is 0.5 with alpha 1, the result is 0.5*(0.5+0.5) = 0.5, so mid-grey overlay
     * texels leave the image unchanged.
     */
    public static final String ef15_lb = 
    		"precision highp float;"+
    		"varying highp vec2 textureCoordinate;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		""
    		+ "void main(){" +
    				"vec4 base,overlay;" +
    				"base=texture2D(videoFrame,textureCoordinate);" +
    				"float gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
    				"float bright=0.5-gray;" +
    				"if(bright<0.0)" +
    				"{bright=0.0;}" +
    				"bright=bright+1.0;" +
    				"base=vec4(base.rgb*bright,1.0);" +
    				"overlay=texture2D(supTex1,textureCoordinate);" +
    				"gl_FragColor=base*(overlay.a*(base/ base.a) + (2.0 * overlay * (1.0 - (base /base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);" +
    				"}";
    /**
     * Shadow boost, then the same supTex1 blend as ef15_lb, then supTex2 laid over by its alpha.
     * mixturePercent is a constant 1.0, so that last mix uses supTex2's alpha as is. Lowering the
     * constant would fade the supTex2 layer.
     */
    public static final String ef16 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		"uniform sampler2D supTex2;"+
    		""
    		+ "void main(){" +
    				"vec4 base=texture2D(videoFrame,textureCoordinate);" +
    				"vec4 overlay1=texture2D(supTex1,textureCoordinate);" +
    				"vec4 overlay2=texture2D(supTex2,textureCoordinate);" +
    				"float gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
    				"float bright=0.5-gray;" +
    				"if(bright<0.0)" +
    				"{bright=0.0;}" +
    				"bright=bright+1.0;" +
    				"base=vec4(base.rgb*bright,1.0);" +
    				"float mixturePercent=1.0;" +
    				"base=base*(overlay1.a*(base/ base.a) + (2.0 * overlay1 * (1.0 - (base /base.a))))+overlay1*(1.0-base.a)+base*(1.0-overlay1.a);" +
    				"gl_FragColor=vec4(mix(base.rgb,overlay2.rgb,overlay2.a*mixturePercent),1.0);" +
    				"}";
    /**
     * Boosts shadows, grades through the supTex1 strip, and mixes halfway back toward the grey
     * computed before the boost. It then applies a per-channel overlay blend with supTex2 while
     * ignoring supTex2's alpha. Channels below 0.5 become 2*o*b and others 1-2*(1-b)*(1-o). With
     * o=0.6, b=0.3 gives 0.36 and b=0.8 gives 0.84.
     */
    public static final String ef19 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		"uniform sampler2D supTex2;"+
    		"vec3 colorsCorrection(vec3 base){vec2 lookup;vec4 texel;texel=vec4(1.0);lookup.y=.5;lookup.x=base.r;texel.r=texture2D(supTex1,lookup).r;lookup.x=base.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=base.b;texel.b=texture2D(supTex1,lookup).b;return texel.rgb;}" +
    		"void main(){vec4 base;vec4 overlay;float gray;base=texture2D(videoFrame,textureCoordinate);" +
    		"overlay=texture2D(supTex2,textureCoordinate);" +
    		"gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
    		"float bright=0.5-gray;if(bright<0.0)" +
    		"{bright=0.0;}bright=bright+1.0;" +
    		"base=vec4(base.rgb*bright,1.0);" +
    		"base=vec4(colorsCorrection(base.rgb),1.0);" +
    		"base=vec4(mix(vec3(gray),base.rgb,0.5),1.0);" +
    		"float ra;if(base.r<0.5){ra=2.0*overlay.r*base.r;}" +
    		"else{ra=1.0-2.0*(1.0-base.r)*(1.0-overlay.r);}" +
    		"float ga;if(base.g<0.5){ga=2.0*overlay.g*base.g;}" +
    		"else{ga=1.0-2.0*(1.0-base.g)*(1.0-overlay.g);}float ba;if(base.b<0.5){ba=2.0*overlay.b*base.b;}" +
    		"else{ba=1.0-2.0*(1.0-base.b)*(1.0-overlay.b);}base=vec4(ra,ga,ba,1.0);gl_FragColor=base;}";
    
    /**
     * Shadow boost followed by a lookup in the supTex1 strip. Boosted channels can exceed 1; for
     * example r=0.9 at luma 0.3 becomes 1.08. For such lookups, the texel returned depends on the
     * wrap mode set on supTex1.
     */
    public static final String effect1_lb = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		""
    		+ "void main(){" +
    				"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
    				"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
    				"float bright=0.5-gray;" +
    				"if(bright<0.0)" +
    				"{bright=0.0;}" +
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
    				"gl_FragColor=vec4(texel,1.0);" +
    				"}";
    
    /**
     * effect1_lb's boost and supTex1 lookup, followed by supTex2 laid over by its alpha. The
     * overlay is sampled at the unflipped frame coordinate.
     */
    public static final String effect1_lb_norm = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;"+
    		"uniform sampler2D supTex2;"+
    		""
    		+ "void main(){" +
    				"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
    				"vec4 overlay=texture2D(supTex2,textureCoordinate);" +
    				"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
    				"float bright=0.5-gray;" +
    				"if(bright<0.0)" +
    				"{bright=0.0;}" +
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
    				"}";
    
    /**
     * Unsharp mask. The 5x5 loop averages 25 taps at a spacing of 0.0015625 texture units, each
     * weighted 0.04 for a total of 1.0. The output is 2*centre minus that blur. A centre of 0.6 on
     * a blur of 0.5 becomes 0.7, while flat areas stay the same. The highp int loop counters and
     * constant bounds keep the loops within what GLSL ES 1.0 accepts.
     */
    public static final String sharpen =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		""
    		+ "void main(){" +
    				"vec4 base;" +
    				"vec3 tmp1,tmp2;" +
    				"tmp2=vec3(0.0);" +
    				"base=texture2D(videoFrame,textureCoordinate);" +
    				"float delta=0.0015625;" +
    				"for(highp int i=0;i<5;i++){" +
    		    	    "for(highp int j=0;j<5;j++){" +
    		    			"float x,y;" +
    		    			"x=float(i-2);" +
    		    			"y=float(j-2);" +
    		    			"vec3 tmp=texture2D(videoFrame,textureCoordinate+vec2(delta*x,delta*y)).rgb;" +
    		    			"tmp2=tmp2+(tmp*0.04);" +
    		    	    "}" +
    		    	"}" +
    				"tmp1=base.rgb*2.0;" +
    				"gl_FragColor=vec4(tmp1-tmp2,1.0);" +
    				"}";
    
    /**
     * Edge-preserving smoothing over a 3x3 grid spaced 0.0015625 apart, with 9 weights of 0.1111.
     * A neighbour whose luma is within 0.025 of the centre contributes itself. One within 0.05
     * contributes half itself and half the centre colour. Any farther neighbour contributes the
     * centre, so edges are not averaged across. The sum is then mixed 30% toward its square root:
     * 0.25 becomes 0.7*0.25+0.3*0.5 = 0.325. supTex1 is declared but not sampled.
     */
    public static final String skin6 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"vec3 vecMult(vec3 color, float kernelVal) { return color * kernelVal;} " +
    		"void main() { " +
    				"vec3 color;" +
    				"float gray1, gray2;" +
    				"float delta = 0.0015625;" +
    				"color = texture2D(videoFrame, textureCoordinate).rgb;" +
    				"gray1 = dot(color, vec3(0.299, 0.587, 0.114));" +
    				"vec3 tmpSum = vec3(0.0);" +
    				"for(highp int i = 0;i< 3;i++){ " +
		    	    "for(highp int j = 0;j< 3;j++){ " +
		    			"float x, y;" +
		    			"x = float(i - 1);" +
		    			"y = float(j - 1);" +
		    			"vec3 tmp = texture2D(videoFrame, textureCoordinate + vec2(delta * x, delta * y)).rgb;" +
		    			"gray2 = dot(tmp, vec3(0.299, 0.587, 0.114));" +
		    			"float grayDelta = abs(gray1 - gray2);" +
		    			"if(grayDelta < 0.025) { " +
		    			"tmpSum += vecMult(tmp, 0.1111);} " +
		    			"else if(grayDelta < 0.05) { " +
		    			"tmpSum += vecMult(tmp, 0.0555);" +
		    			"tmpSum += vecMult(color, 0.0555);} " +
		    			"else { " +
		    			"tmpSum += vecMult(color, 0.1111);} " +
		    			"} " + "} " +
				"vec3 overlay;" +
				"overlay.r = sqrt(tmpSum.r);" +
				"overlay.g = sqrt(tmpSum.g);" +
				"overlay.b = sqrt(tmpSum.b);" +
				"color = mix(tmpSum.rgb, overlay.rgb, 0.3);" +
				"gl_FragColor = vec4(color, 1.0);" +
				"}";
    
    /**
     * Same edge-preserving filter as skin6, widened to 5x5 taps at 1/600 spacing. It uses weights
     * of 0.04, which sum to 1.0, and luma thresholds of 0.05 and 0.10. The mix toward the square
     * root is stronger, at 0.6: a sum of 0.25 becomes 0.4*0.25+0.6*0.5 = 0.4.
     */
    public static final String skin0 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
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
		    			"tmpSum+=vecMult(tmp,0.04);}" +
		    			"else if(grayDelta<0.10){" +
		    			"tmpSum+=vecMult(tmp,0.02);" +
		    			"tmpSum+=vecMult(color,0.02);}" +
		    			"else{" +
		    			"tmpSum+=vecMult(color,0.04);};" +
		    			"};}" +
				"vec4 base=vec4(tmpSum,1.0);" +
				"vec3 overlay;" +
				"overlay.r = sqrt(tmpSum.r);" +
				"overlay.g = sqrt(tmpSum.g);" +
				"overlay.b = sqrt(tmpSum.b);" +
				"color = mix(tmpSum.rgb, overlay.rgb, 0.6);" +
				"gl_FragColor = vec4(color, 1.0);" +
				"}";
    
    /**
     * lighting() scales the centre by 1.1, plus 0.5-gray when its luma is below 0.5. Luma 0.3
     * gives ×1.3. Neighbours are read unlit, so their luma is compared against the lit centre, and
     * any neighbour 0.10 or more away is replaced by the lit centre colour. The 5x5 weighted sum
     * is output directly, with no square-root mix.
     */
    public static final String skin1 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"vec3 vecMult(vec3 color,float kernelVal){return color*kernelVal;}" +
    		"vec3 lighting(vec3 color){" +
    				"float gray=dot(color,vec3(0.299,0.587,0.114));" +
    				"float treshold=0.5;" +
    				"float brightness=1.1;" +
    				"if(gray<treshold){" +
    				"brightness=brightness+treshold-gray;" +
    				"}return color*brightness;}" +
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
		    			"tmpSum+=vecMult(tmp,0.04);}" +
		    			"else if(grayDelta<0.10){" +
		    			"tmpSum+=vecMult(tmp,0.02);" +
		    			"tmpSum+=vecMult(color,0.02);}" +
		    			"else{" +
		    			"tmpSum+=vecMult(color,0.04);};" +
		    			"};};" +
				"gl_FragColor=vec4(tmpSum,1.0);" +
				"}";
    /**
     * Same 5x5 filter and thresholds as skin0, but mixed only 30% toward the square root. A sum of
     * 0.25 becomes 0.325. The base variable is built but not read.
     */
    public static final String skin2 = 
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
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
		    			"tmpSum+=vecMult(tmp,0.04);}" +
		    			"else if(grayDelta<0.10){" +
		    			"tmpSum+=vecMult(tmp,0.02);" +
		    			"tmpSum+=vecMult(color,0.02);}" +
		    			"else{" +
		    			"tmpSum+=vecMult(color,0.04);};" +
		    			"};}" +
    			"vec4 base=vec4(tmpSum,1.0);" +
    			"vec3 overlay;" +
				"overlay.r = sqrt(tmpSum.r);" +
				"overlay.g = sqrt(tmpSum.g);" +
				"overlay.b = sqrt(tmpSum.b);" +
				"color = mix(tmpSum.rgb, overlay.rgb, 0.3);" +
				"gl_FragColor = vec4(color, 1.0);" +
				"}";
    
    /**
     * Shadow boost followed by two passes of saturateMatrix. GLSL fills mat3 column by column, so
     * the first row is (1.1402, -0.1174, -0.0228), and the red, green and blue rows sum to 1.0,
     * 1.0 and 0.9976. A grey input therefore stays almost grey while colour distance from grey
     * grows, and the second pass compounds that growth. supTex1 is declared but not sampled.
     */
    public static final String skin7 = 
    			"varying highp vec2 textureCoordinate;"+
				"precision highp float;"+
				"uniform sampler2D videoFrame;"+
				"uniform sampler2D supTex1;" +
				"mat3 saturateMatrix=mat3(" +  
                "1.1402,"+
                "-0.0598," +
                "-0.061," +
                "-0.1174," +
                "1.0826," +
                "-0.1186," +
                "-0.0228," +
                "-0.0228," +
                "1.1772);" +
				"void main(){" +
						"vec3 color;" +
						"float gray1,gray2;" +
						"color=texture2D(videoFrame,textureCoordinate).rgb;" +
						"gray1=dot(color,vec3(0.299,0.587,0.114));" +
						"float bright=0.5-gray1;" +
						"if(bright<0.0){" +
						"bright=0.0;}" +
						"bright=bright+1.0;" +
						"color=color*bright;" +
						"color=saturateMatrix*color;" +
						"color=saturateMatrix*color;" +
						"gl_FragColor=vec4(color,1.0);" +
						"}";
    
    
    /**
     * Order matters: shadow boost, then the supTex3 strip via colorsCorrection, then the
     * ef15_lb-style blend with supTex1, then supTex2 laid over by its alpha. Here supTex3, not
     * supTex1, is the lookup strip, so texture binding for this shader differs from the others
     * that use colorsCorrection.
     */
    public static final String softlight_norm = 
			"varying highp vec2 textureCoordinate;"+
			"precision highp float;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			"vec3 colorsCorrection(vec3 base){" +
			"vec2 lookup;" +
			"vec4 texel;" +
			"texel=vec4(1.0);" +
			"lookup.y=.5;" +
			"lookup.x=base.r;" +
			"texel.r=texture2D(supTex3,lookup).r;" +
			"lookup.x=base.g;" +
			"texel.g=texture2D(supTex3,lookup).g;" +
			"lookup.x=base.b;" +
			"texel.b=texture2D(supTex3,lookup).b;" +
			"return texel.rgb;}" +
		"void main(){" +
				"vec4 base;" +
				"vec4 overlay;" +
				"vec4 overlay2;" +
				"base=texture2D(videoFrame,textureCoordinate);" +
				"overlay=texture2D(supTex1,textureCoordinate);" +
				"overlay2=texture2D(supTex2,textureCoordinate);" +
				"float gray=dot(base.rgb,vec3(0.299,0.587,0.114));" +
				"float bright=0.5-gray;" +
				"if(bright<0.0)" +
				"{bright=0.0;}" +
				"bright=bright+1.0;" +
				"base=vec4(base.rgb*bright,1.0);" +
				"base=vec4(colorsCorrection(base.rgb),1.0);" + 
				"base=base*(overlay.a*(base/ base.a) + (2.0 * overlay * (1.0 - (base /base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);" +
				"base=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" +
				"gl_FragColor=base;}";
    
    /**
     * Grades the raw frame, with no shadow boost, through the supTex1 strip. It then soft-lights
     * each channel against a constant colour. All three constant channels are below 0.5, so only
     * the 2*b*o + b*b*(1-2*o) branch runs, and the constant's 0.42 alpha is never read. For b=0.5
     * and o=0.447 that gives 0.447+0.0265 = 0.4735. supTex2 is then laid over by its alpha.
     */
    public static final String cream = 
    		"varying highp vec2 textureCoordinate;"+
			"precision highp float;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			""
			+ "vec3 colorsCorrection(vec3 base){" +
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
			"return texel.rgb;}" +
			"void main(){" +
					"vec4 base;" +
					"vec3 tmp;" +
					"vec4 overlay2;" +
					"base=texture2D(videoFrame,textureCoordinate);" +
					"tmp=colorsCorrection(base.rgb);" +
					"base=vec4(tmp,1.0);" +
					"vec4 overlay=vec4(0.44705882352941,0.37647058823529,0.25098039215686,0.42);" +
					"tmp.r=((overlay.r<0.5)?(2.0*base.r*overlay.r+base.r*base.r*(1.0-2.0*overlay.r)):(sqrt(base.r)*(2.0*overlay.r-1.0)+2.0*base.r*(1.0-overlay.r)));" +
					"tmp.g=((overlay.g<0.5)?(2.0*base.g*overlay.g+base.g*base.g*(1.0-2.0*overlay.g)):(sqrt(base.g)*(2.0*overlay.g-1.0)+2.0*base.g*(1.0-overlay.g)));" +
					"tmp.b=((overlay.b<0.5)?(2.0*base.b*overlay.b+base.b*base.b*(1.0-2.0*overlay.b)):(sqrt(base.b)*(2.0*overlay.b-1.0)+2.0*base.b*(1.0-overlay.b)));" +
					"base=vec4(tmp,1.0);" +
					"overlay2=texture2D(supTex2,textureCoordinate);" +
					"base=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" +
					"gl_FragColor=base;}";
    /**
     * Uses the same constant colour as cream, but through the alpha-aware blend, so its 0.42 alpha
     * counts. With base.a at 1 the blend becomes base*(0.42*base + 2*o*(1-base)) + 0.58*base. For
     * b=0.5 and o=0.447 that gives 0.3285+0.29 = 0.6185. supTex2 is then laid over by its alpha,
     * followed by supTex3 sampled with x mirrored.
     */
    public static final String cream2 = 
    		"varying highp vec2 textureCoordinate;"+
			"precision highp float;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			""
			+ "vec3 colorsCorrection(vec3 base){" +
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
			"return texel.rgb;}" +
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
					"gl_FragColor=base;}";
    /**
     * Identical to cream up to the supTex2 layer, then adds supTex3 by its alpha. Unlike cream2,
     * supTex3 is sampled at the unmirrored coordinate.
     */
    public static final String cream3 = 
    		"varying highp vec2 textureCoordinate;"+
			"precision highp float;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			""
			+ "vec3 colorsCorrection(vec3 base){" +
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
			"return texel.rgb;}" +
			"void main(){" +
					"vec4 base;" +
					"vec3 tmp;" +
					"vec4 overlay2;" +
					"vec4 overlay3;" +
					"base=texture2D(videoFrame,textureCoordinate);" +
					"tmp=colorsCorrection(base.rgb);" +
					"base=vec4(tmp,1.0);" +
					"vec4 overlay=vec4(0.44705882352941,0.37647058823529,0.25098039215686,0.42);" +
					"tmp.r=((overlay.r<0.5)?(2.0*base.r*overlay.r+base.r*base.r*(1.0-2.0*overlay.r)):(sqrt(base.r)*(2.0*overlay.r-1.0)+2.0*base.r*(1.0-overlay.r)));" +
					"tmp.g=((overlay.g<0.5)?(2.0*base.g*overlay.g+base.g*base.g*(1.0-2.0*overlay.g)):(sqrt(base.g)*(2.0*overlay.g-1.0)+2.0*base.g*(1.0-overlay.g)));" +
					"tmp.b=((overlay.b<0.5)?(2.0*base.b*overlay.b+base.b*base.b*(1.0-2.0*overlay.b)):(sqrt(base.b)*(2.0*overlay.b-1.0)+2.0*base.b*(1.0-overlay.b)));" +
					"base=vec4(tmp,1.0);" +
					"overlay2=texture2D(supTex2,textureCoordinate);" +
					"base=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);" +
					"overlay3=texture2D(supTex3,textureCoordinate);" +
					"gl_FragColor=vec4(mix(base.rgb,overlay3.rgb,overlay3.a),1.0);}";
    
    /**
     * Mixes a fixed 30% of supTex1 into the frame, ignoring supTex1's alpha. It then lays supTex2
     * over the result by its alpha. Both textures are sampled at the frame's own coordinate.
     */
    public static final String s51 = 
    		"precision highp float;"+
    		"varying highp vec2 textureCoordinate;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"uniform sampler2D supTex2;" +
    		""
    		+ "void main(){" +
    				"highp vec4 base=texture2D(videoFrame,textureCoordinate);" +
    				"highp vec4 overlay1=texture2D(supTex1,textureCoordinate);" +
    				"highp vec4 overlay2=texture2D(supTex2,textureCoordinate);" +
    				"vec3 tmp=mix(base.rgb,overlay1.rgb,0.3);" +
    				"gl_FragColor=vec4(mix(tmp,overlay2.rgb,overlay2.a),1.0);}";
    
    /**
     * Lays supTex4 over the frame first, so the overlay is graded along with the picture. The
     * result goes through the supTex1 strip and then supTex2, read at y = 0.16666, 0.5 and 0.83333
     * for red, green and blue. Those are the centres of three equal horizontal bands, so supTex2
     * holds a separate curve for each channel. supTex3 is laid over last.
     */
    public static final String bnm =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"uniform sampler2D supTex2;" +
    		"uniform sampler2D supTex3;" +
    		"uniform sampler2D supTex4;" +
    		""
    		+ "vec3 colorsCorrection(vec3 base){" +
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
    				"return texel.rgb;}" +
    				"void main(){" +
    "vec3 color;" +
    "color=texture2D(videoFrame,textureCoordinate).rgb;" +
    "vec4 overlay4;" +
    "overlay4=texture2D(supTex4,textureCoordinate);" +
    "color=mix(color,overlay4.rgb,overlay4.a);" +
    			"color=colorsCorrection(color);" +
    			"color=vec3(texture2D(supTex2,vec2(color.r,.16666)).r,texture2D(supTex2,vec2(color.g,.5)).g,texture2D(supTex2,vec2(color.b,.83333)).b);" +
    			"vec4 overlay=texture2D(supTex3,textureCoordinate);" +
    			"gl_FragColor=vec4(mix(color,overlay.rgb,overlay.a),1.0);" +
    			"}";
    
    /**
     * Multiplies red by 1.10 and blue by 0.90, leaving green and alpha as they are. (0.8, 0.5,
     * 0.5) becomes (0.88, 0.5, 0.45). A red of 0.95 becomes 1.045, which a normalized colour
     * buffer clamps to 1.0.
     */
    public static final String warm2 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"void main(){vec4 color;mat4 transform;color=texture2D(videoFrame,textureCoordinate);" +
    		"transform=mat4(vec4(1.10,0.0,0.0,0.0),vec4(0.0,1.0,0.0,0.0),vec4(0.0,0.0,0.90,0.0),vec4(0.0,0.0,0.0,1.0));" +
    		"color=transform*color;" +
    		"gl_FragColor=vec4(color.rgb,1.0);" +
    		"}";
    
    /**
     * Same diagonal matrix as warm2 with gentler factors of 1.05 and 0.95. (0.8, 0.5, 0.5) becomes
     * (0.84, 0.5, 0.475).
     */
    public static final String warm1 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"void main(){vec4 color;mat4 transform;color=texture2D(videoFrame,textureCoordinate);" +
    		"transform=mat4(vec4(1.05,0.0,0.0,0.0),vec4(0.0,1.0,0.0,0.0),vec4(0.0,0.0,0.95,0.0),vec4(0.0,0.0,0.0,1.0));" +
    		"color=transform*color;" +
    		"gl_FragColor=vec4(color.rgb,1.0);" +
    		"}";
    
    /**
     * Chain order: shadow boost, then the three-band per-channel curves in supTex1, then
     * saturateMatrix (see skin7), then a 2D lookup in supTex2. That lookup uses x = luma with
     * weights (.3, .59, .11) and y = the channel's own value, so each channel's mapping depends on
     * overall brightness. supTex3 is laid over last by its alpha.
     */
    public static final String summertime5 = 
    	"precision highp float;"+
    	"varying highp vec2 textureCoordinate;"+
		"uniform sampler2D videoFrame;"+
		"uniform sampler2D supTex1;" +
		"uniform sampler2D supTex2;" +
		"uniform sampler2D supTex3;" +
		""
		+ "mat3 saturateMatrix=mat3(1.1402,-0.0598,-0.061,-0.1174,1.0826,-0.1186,-0.0228,-0.0228,1.1772);"
		+ "vec3 lumaCoeffs=vec3(.3,.59,.11);"
		+ "void main(){" +
				"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
				"vec4 overlay;" +
				"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
				"float bright=0.5-gray;" +
				"if(bright<0.0)" +
				"{bright=0.0;}" +
				"bright=bright+1.0;" +
				"texel=texel*bright;" +
				"texel=vec3(texture2D(supTex1,vec2(texel.r,.1666666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.8333333)).b);" +
				"texel=saturateMatrix*texel;" +
				"float luma=dot(lumaCoeffs,texel);" +
				"texel=vec3(texture2D(supTex2,vec2(luma,texel.r)).r,texture2D(supTex2,vec2(luma,texel.g)).g,texture2D(supTex2,vec2(luma,texel.b)).b);" +
				"overlay=texture2D(supTex3,textureCoordinate);" +
				"gl_FragColor=vec4(mix(texel,overlay.rgb,overlay.a),1.0);}";
    
    
    /**
     * Same chain as summertime5, but the first stage is the supTex3 strip via colorsCorrection
     * instead of the shadow boost. The overlay moves to supTex4, so all four samplers must be
     * bound in this role order.
     */
    public static final String summertime3 = 
	    	"precision highp float;"+
	    	"varying highp vec2 textureCoordinate;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			"uniform sampler2D supTex4;" +
			""
			+ "mat3 saturateMatrix=mat3(1.1402,-0.0598,-0.061,-0.1174,1.0826,-0.1186,-0.0228,-0.0228,1.1772);"
			+ "vec3 lumaCoeffs=vec3(.3,.59,.11);"
			+ "vec3 colorsCorrection(vec3 base){" +
					"vec2 lookup;" +
					"vec4 texel;" +
					"texel=vec4(1.0);" +
					"lookup.y=.5;" +
					"lookup.x=base.r;" +
					"texel.r=texture2D(supTex3,lookup).r;" +
					"lookup.x=base.g;" +
					"texel.g=texture2D(supTex3,lookup).g;" +
					"lookup.x=base.b;" +
					"texel.b=texture2D(supTex3,lookup).b;" +
					"return texel.rgb;}"
					+ "void main(){" +
							"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
							"texel=colorsCorrection(texel);" +
							"texel=vec3(texture2D(supTex1,vec2(texel.r,.1666666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.8333333)).b);" +
							"texel=saturateMatrix*texel;" +
							"float luma=dot(lumaCoeffs,texel);" +
							"texel=vec3(texture2D(supTex2,vec2(luma,texel.r)).r,texture2D(supTex2,vec2(luma,texel.g)).g,texture2D(supTex2,vec2(luma,texel.b)).b);" +
							"vec4 overlay=texture2D(supTex4,textureCoordinate);" +
							"gl_FragColor=vec4(mix(texel,overlay.rgb,overlay.a),1.0);}";
    
    
    /**
     * summertime5's chain without the final overlay, so only supTex1 and supTex2 are used.
     */
    public static final String summertime2 = 
	    	"precision highp float;"+
	    	"varying highp vec2 textureCoordinate;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			""
			+ "mat3 saturateMatrix=mat3(1.1402,-0.0598,-0.061,-0.1174,1.0826,-0.1186,-0.0228,-0.0228,1.1772);"
			+ "vec3 lumaCoeffs=vec3(.3,.59,.11);"
			+ "void main(){" +
					"vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
					"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
					"float bright=0.5-gray;" +
					"if(bright<0.0)" +
					"{bright=0.0;}" +
					"bright=bright+1.0;" +
					"texel=texel*bright;" +
					"texel=vec3(texture2D(supTex1,vec2(texel.r,.1666666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.8333333)).b);" +
					"texel=saturateMatrix*texel;" +
					"float luma=dot(lumaCoeffs,texel);" +
					"texel=vec3(texture2D(supTex2,vec2(luma,texel.r)).r,texture2D(supTex2,vec2(luma,texel.g)).g,texture2D(supTex2,vec2(luma,texel.b)).b);" +
					"gl_FragColor=vec4(texel,1.0);}";
    
    
    /**
     * Shadow boost, then the supTex1 strip, then a radial lookup, then the supTex2 strip. For the
     * radial step, tc maps coordinates to [-1, 1] and d = dot(tc, tc) is the squared distance from
     * the centre. x=0.75, y=0.5 gives tc (0.5, 0) and d=0.25. d is 1 at edge midpoints and 2 at
     * corners, so supTex3 is read with x = d and y = the channel value, and corner reads land past
     * x=1.
     */
    public static final String sunlight =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"uniform sampler2D supTex2;" +
    		"uniform sampler2D supTex3;" +
    		"void main(){vec2 red,green,blue,tc,lookup;vec3 texel;float d;" +
    		"texel=texture2D(videoFrame,textureCoordinate).rgb;" +
    		"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
    		"float bright=0.5-gray;if(bright<0.0)" +
    		"{bright=0.0;}bright=bright+1.0;" +
    		"texel=texel*bright;" +
    		"lookup.y=.5;lookup.x=texel.r;texel.r=texture2D(supTex1,lookup).r;lookup.x=texel.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=texel.b;texel.b=texture2D(supTex1,lookup).b;" +
	    	"tc=(2.0*textureCoordinate)-1.0;d=dot(tc,tc);lookup=vec2(d,texel.r);texel.r=texture2D(supTex3,lookup).r;lookup.y=texel.g;texel.g=texture2D(supTex3,lookup).g;lookup.y=texel.b;texel.b=texture2D(supTex3,lookup).b;" +
	    	"lookup.y=.5;lookup.x=texel.r;texel.r=texture2D(supTex2,lookup).r;lookup.x=texel.g;texel.g=texture2D(supTex2,lookup).g;lookup.x=texel.b;texel.b=texture2D(supTex2,lookup).b;" + 
	    	"gl_FragColor=vec4(texel,1.0);}";
    
    /**
     * Same stages as sunlight, preceded by blending supTex4 into the frame at 90% of its alpha.
     * The supTex4 overlay is also boosted and graded, because the blend happens before the shadow
     * boost.
     */
    public static final String lnm = ""
    		+ "varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
			"uniform sampler2D videoFrame;"+
			"uniform sampler2D supTex1;" +
			"uniform sampler2D supTex2;" +
			"uniform sampler2D supTex3;" +
			"uniform sampler2D supTex4;" +
			""
    		+ "void main(){"
    		+ "vec2 red,green,blue,tc,lookup;"
    		+ "vec3 texel;"
    		+ "float d;"
    		+ "texel=texture2D(videoFrame,textureCoordinate).rgb;"
    		+ "vec4 overlay4;"
    		+ "vec2 overCoordinate=textureCoordinate;"
    		+ "overCoordinate.y=1.0-overCoordinate.y;" // invert Y for the overlay lookup
    		+ "overlay4=texture2D(supTex4,overCoordinate);"
    		+ "texel=mix(texel,overlay4.rgb,overlay4.a*0.9);"
    		+ "float gray=dot(texel,vec3(0.299,0.587,0.114));"
    		+ "float bright=0.5-gray;if(bright<0.0)"
    		+ "{bright=0.0;}bright=bright+1.0;"
    		+ "texel=texel*bright;"
    		+ "lookup.y=.5;"
    		+ "lookup.x=texel.r;"
    		+ "texel.r=texture2D(supTex1,lookup).r;"
    		+ "lookup.x=texel.g;"
    		+ "texel.g=texture2D(supTex1,lookup).g;"
    		+ "lookup.x=texel.b;"
    		+ "texel.b=texture2D(supTex1,lookup).b;"
	    	+ "tc=(2.0*textureCoordinate)-1.0;" 
	    	+ "d=dot(tc,tc);"
	    	+ "lookup=vec2(d,texel.r);"
	    	+ "texel.r=texture2D(supTex3,lookup).r;"
	    	+ "lookup.y=texel.g;"
	    	+ "texel.g=texture2D(supTex3,lookup).g;"
	    	+ "lookup.y=texel.b;"
	    	+ "texel.b=texture2D(supTex3,lookup).b;"
		 	+ "lookup.y=.5;"//LUT
			+ "lookup.x=texel.r;"
			+ "texel.r=texture2D(supTex2,lookup).r;"
			+ "lookup.x=texel.g;"
			+ "texel.g=texture2D(supTex2,lookup).g;"
			+ "lookup.x=texel.b;"
			+ "texel.b=texture2D(supTex2,lookup).b;"     
		    + "gl_FragColor=vec4(texel,1.0);}";
    
    /**
     * Shadow boost, then a cross-channel matrix. Because mat4 fills columns, the output is r =
     * 1.05R - 0.05B, g = 0.25R + 0.75G + 0.05B, and b = -0.2R + 0.95G + 0.55B. A grey of 0.5
     * becomes (0.5, 0.525, 0.65). brightness is fixed at 1.0, so it only scales the diagonal terms
     * if changed. supTex1 is laid over last.
     */
    public static final String blue_orange4 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"void main(){vec4 color;mat4 transform;float brightness;color=texture2D(videoFrame,textureCoordinate);" +
    		"float gray=dot(color.rgb,vec3(0.299,0.587,0.114));" +
    		"float bright=0.5-gray;if(bright<0.0){bright=0.0;}bright=bright+1.0;" +
    		"color=vec4(color.rgb*bright,1.0);" +
    		"brightness=1.0;" +
    		"transform=mat4(vec4(brightness*1.05,0.25,-0.2,0.0),vec4(0.0,brightness*0.75,0.95,0.0),vec4(-0.05,0.05,brightness*0.55,0.0),vec4(0.0,0.0,0.0,1.0));" +
    		"vec4 overlay=texture2D(supTex1,textureCoordinate);" +
    		"color=transform*color;" +
    		"gl_FragColor=vec4(mix(color.rgb,overlay.rgb,overlay.a),1.0);}";
    
    /**
     * Lays supTex1 over the frame by its alpha with no grading. Output alpha is forced to 1.0.
     */
    public static final String normal =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"void main(){vec4 base;vec4 overlay2;" +
    		"base=texture2D(videoFrame,textureCoordinate);" +
    		"overlay2=texture2D(supTex1,textureCoordinate);" +
    		"gl_FragColor=vec4(mix(base.rgb,overlay2.rgb,overlay2.a),1.0);}";
    
    /**
     * Shadow boost followed by supTex1's three-band per-channel curves, read at y = 0.16666, 0.5
     * and 0.83333 as in bnm.
     */
    public static final String nostalgia2 =
    		"precision highp float;"+
    		"varying highp vec2 textureCoordinate;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"void main(){vec3 texel=texture2D(videoFrame,textureCoordinate).rgb;" +
    		"float gray=dot(texel,vec3(0.299,0.587,0.114));" +
    		"float bright=0.5-gray;if(bright<0.0){bright=0.0;}bright=bright+1.0;" +
    		"texel=texel*bright;" +
    		"texel=vec3(texture2D(supTex1,vec2(texel.r,.16666)).r,texture2D(supTex1,vec2(texel.g,.5)).g,texture2D(supTex1,vec2(texel.b,.83333)).b);" +
    		"gl_FragColor=vec4(texel,1.0);}";
    
    /**
     * Grades through the supTex1 strip, then through supTex2's three-band curves, then lays
     * supTex3 over by its alpha. Unlike nostalgia2 there is no shadow boost.
     */
    public static final String nostalgia3 =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"uniform sampler2D supTex2;" +
    		"uniform sampler2D supTex3;" +
    		"vec3 colorsCorrection(vec3 base){vec2 lookup;vec4 texel;texel=vec4(1.0);lookup.y=.5;lookup.x=base.r;texel.r=texture2D(supTex1,lookup).r;lookup.x=base.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=base.b;texel.b=texture2D(supTex1,lookup).b;return texel.rgb;}" +
    		"void main(){vec3 color;color=texture2D(videoFrame,textureCoordinate).rgb;" +
    		"color=colorsCorrection(color);" +
    		"color=vec3(texture2D(supTex2,vec2(color.r,.16666)).r,texture2D(supTex2,vec2(color.g,.5)).g,texture2D(supTex2,vec2(color.b,.83333)).b);" +
    		"vec4 overlay=texture2D(supTex3,textureCoordinate);" +
    		"gl_FragColor=vec4(mix(color,overlay.rgb,overlay.a),1.0);}";
    
    /**
     * Grades through the supTex1 strip, then applies an HSV-style matrix. With H=0, S=0.2 and V=1,
     * VSU is 0.2 and VSW is 0. The red output works out to 0.4392R + 0.4696G + 0.0912B, and each
     * row sums to 1, so greys stay grey while colour drops to a fifth of its distance from grey.
     * The matrix passes alpha through, so the final blend with the constant colour at 0.3 alpha
     * uses the frame's sampled alpha, and that alpha is not forced to 1.
     */
    public static final String sepia =
    		"varying highp vec2 textureCoordinate;"+
    		"precision highp float;"+
    		"uniform sampler2D videoFrame;"+
    		"uniform sampler2D supTex1;" +
    		"vec3 colorsCorrection(vec3 base){vec2 lookup;vec4 texel;texel=vec4(1.0);lookup.y=.5;lookup.x=base.r;texel.r=texture2D(supTex1,lookup).r;lookup.x=base.g;texel.g=texture2D(supTex1,lookup).g;lookup.x=base.b;texel.b=texture2D(supTex1,lookup).b;return texel.rgb;}" +
    		"void main(){vec4 color;mat4 transform;float H=0.0;float S=0.2;float V=1.0;float gray;float r,g,b,a;const float PI=3.14159265;" +
    		"float VSU=V*S*cos(H*PI/180.0);float VSW=V*S*sin(H*PI/180.0);" +
    		"color=texture2D(videoFrame,textureCoordinate);" +
    		"color.rgb=colorsCorrection(color.rgb);" +
    		"r=0.6745;g=0.4784;b=0.2;" +
    		"transform=mat4(vec4(0.299*V+0.701*VSU+0.168*VSW,0.299*V-0.299*VSU-0.328*VSW,0.299*V-0.3*VSU+1.25*VSW,0.0),vec4(0.587*V-0.587*VSU+0.330*VSW,0.587*V+0.413*VSU+0.035*VSW,0.587*V-0.588*VSU-1.05*VSW,0.0),vec4(0.114*V-0.114*VSU-0.497*VSW,0.114*V-0.114*VSU+0.292*VSW,0.114*V+0.886*VSU-0.203*VSW,0.0),vec4(0,0,0,1.0));" +
    		"color=transform*color;" +
    		"vec4 base=color;" +
    		"vec4 overlay=vec4(r,g,b,0.3);" +
    		"gl_FragColor=base*(overlay.a*(base/base.a)+(2.0*overlay*(1.0-(base/base.a))))+overlay*(1.0-base.a)+base*(1.0-overlay.a);}";
}
