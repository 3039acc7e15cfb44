/*
 * Smooths skin in NV21 frames on the GPU. For each pixel, the fragment shader averages 24 Y
 * samples around it, weighting the centre 22, the far ring 1, the middle ring 2 and the near ring
 * 3, for 62 in all. It sharpens the pixel's difference from that average with five hard-light
 * passes, then blends screen, lighten and soft-light results back into the luma. A second routine
 * in the shader averages 25 chroma-indexed lookups in the ellipse map over a 5x5 neighbourhood and
 * uses that value as the weight between processed and original luma. The level fields reach the
 * shader only through onDrawerInitializing, which fetches uniform locations, uploads params,
 * brightness and the sample step, builds the ellipse bytes once and uploads them as a texture on
 * each call. process then draws with the Y texture, the V/U texture and that ellipse texture, in
 * that order.
 */
package com.huawei.media.video.gip;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Smooths the Y plane of an NV21 frame. It blends the result with the original luma using a weight
 * looked up from the chroma in a 256x256 map, and passes the V/U samples through to the green and
 * blue outputs.
 */
public class GLFilterFaceBeauty extends GLFilter {

    public static String TAG = "hme_engine_java";

    /**
     * Both blur passes share the global blurCoordinates array. BlurSkinCenter overwrites it, so
     * main must finish its own 24 reads before calling BlurSkinCenter.
     */
    public static final String fragmentShader =    "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "\n" +
            "uniform sampler2D y_tex;\n" +
            "uniform sampler2D vu_tex;\n" +
            "uniform sampler2D EllipseMap;\n" +
            "\n" +
            "uniform highp vec2 singleStepOffset;\n" +
            "uniform highp vec4 params;\n" +
            "uniform highp float brightness;\n" +
            "const highp vec3 W = vec3(0.299, 0.587, 0.114);\n" +
            "highp vec2 blurCoordinates[24];\n" +
            "\n" +
            "highp float hardLight(highp float color) {\n" +
            "    if (color <= 0.5)\n" +
            "        color = color * color * 2.0;\n" +
            "    else\n" +
            "        color = 1.0 - ((1.0 - color)*(1.0 - color) * 2.0);\n" +
            "    return color;\n" +
            "}\n" +
            "float BlurSkinCenter() \n" +
            "{ \n" +
            "   float mWidth = 1080.0; \n" +
            "   float mHeight = 1920.0; \n" +
            "   float mul_x = 1.0 / mWidth; \n" +
            "   float mul_y = 1.0 / mHeight;\n" +
            "   vec2 pStepOffset = vec2(mul_x, mul_y); \n" +
            "   float cTempu,cTempv;\n" +
            "   cTempu = texture2D(vu_tex, tc).a;\n" +
            "   cTempv = texture2D(vu_tex, tc).r; \n" +
            "   float centralColor = texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   blurCoordinates[0] = tc + pStepOffset * vec2(-1.0, 1.0); \n" +
            "   blurCoordinates[1] = tc + pStepOffset * vec2(0.0,  1.0); \n" +
            "   blurCoordinates[2] = tc + pStepOffset * vec2(1.0,  1.0); \n" +
            "   blurCoordinates[3] = tc + pStepOffset * vec2(-1.0, 0.0); \n" +
            "   blurCoordinates[4] = tc + pStepOffset * vec2(1.0,  0.0); \n" +
            "   blurCoordinates[5] = tc + pStepOffset * vec2(-1.0,-1.0); \n" +
            "   blurCoordinates[6] = tc + pStepOffset * vec2(0.0, -1.0); \n" +
            "   blurCoordinates[7] = tc + pStepOffset * vec2(1.0, -1.0); \n" +
            "   blurCoordinates[8] = tc + pStepOffset * vec2(-2.0, 2.0); \n" +
            "   blurCoordinates[9] = tc + pStepOffset * vec2(-1.0, 2.0); \n" +
            "   blurCoordinates[10] = tc + pStepOffset * vec2(0.0, 2.0); \n" +
            "   blurCoordinates[11] = tc + pStepOffset * vec2(1.0, 2.0); \n" + 
            "   blurCoordinates[12] = tc + pStepOffset * vec2(2.0, 2.0); \n" + 
            "   blurCoordinates[13] = tc + pStepOffset * vec2(-2.0, -2.0); \n" + 
            "   blurCoordinates[14] = tc + pStepOffset * vec2(-1.0,  -2.0); \n" +  
            "   blurCoordinates[15] = tc + pStepOffset * vec2(0.0, -2.0); \n" +
            "   blurCoordinates[16] = tc + pStepOffset * vec2(1.0, -2.0); \n" + 
            "   blurCoordinates[17] = tc + pStepOffset * vec2(2.0, -2.0); \n" +  
            "   blurCoordinates[18] = tc + pStepOffset * vec2(2.0, -1.0); \n" + 
            "   blurCoordinates[19] = tc + pStepOffset * vec2(-2.0, -1.0); \n" + 
            "   blurCoordinates[20] = tc + pStepOffset * vec2(2.0, 1.0); \n" + 
            "   blurCoordinates[21] = tc + pStepOffset * vec2(-2.0, 1.0); \n" + 
            "   blurCoordinates[22] = tc + pStepOffset * vec2(2.0, 0.0); \n" + 
            "   blurCoordinates[23] = tc + pStepOffset * vec2(-2.0, 0.0); \n" + 
            "   float sampleColor = centralColor ; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[0]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[0]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[1]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[1]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[2]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[2]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[3]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[3]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[4]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[4]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[5]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[5]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[6]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[6]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[7]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[7]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[8]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[8]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[9]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[9]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[10]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[10]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[11]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[11]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[12]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[12]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[13]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[13]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[14]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[14]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[15]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[15]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[16]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[16]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[17]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[17]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[18]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[18]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[19]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[19]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[20]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[20]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[21]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[21]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[22]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[22]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   cTempu = texture2D(vu_tex, blurCoordinates[23]).a; \n" +
            "   cTempv = texture2D(vu_tex, blurCoordinates[23]).r; \n" + 
            "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n" +
            "   sampleColor = sampleColor / 25.0; \n" +
            "   return sampleColor;\n" +
            "}    \n" +
            "\n" +
            "void main(){\n" +
            "    highp float centralColor = texture2D(y_tex, tc).r;\n" +
            "    blurCoordinates[0] = tc.xy + singleStepOffset * vec2(0.0, -10.0);\n" +
            "    blurCoordinates[1] = tc.xy + singleStepOffset * vec2(0.0, 10.0);\n" +
            "    blurCoordinates[2] = tc.xy + singleStepOffset * vec2(-10.0, 0.0);\n" +
            "    blurCoordinates[3] = tc.xy + singleStepOffset * vec2(10.0, 0.0);\n" +
            "    blurCoordinates[4] = tc.xy + singleStepOffset * vec2(5.0, -8.0);\n" +
            "    blurCoordinates[5] = tc.xy + singleStepOffset * vec2(5.0, 8.0);\n" +
            "    blurCoordinates[6] = tc.xy + singleStepOffset * vec2(-5.0, 8.0);\n" +
            "    blurCoordinates[7] = tc.xy + singleStepOffset * vec2(-5.0, -8.0);\n" +
            "    blurCoordinates[8] = tc.xy + singleStepOffset * vec2(8.0, -5.0);\n" +
            "    blurCoordinates[9] = tc.xy + singleStepOffset * vec2(8.0, 5.0);\n" +
            "    blurCoordinates[10] = tc.xy + singleStepOffset * vec2(-8.0, 5.0);\n" +
            "    blurCoordinates[11] = tc.xy + singleStepOffset * vec2(-8.0, -5.0);\n" +
            "    blurCoordinates[12] = tc.xy + singleStepOffset * vec2(0.0, -6.0);\n" +
            "    blurCoordinates[13] = tc.xy + singleStepOffset * vec2(0.0, 6.0);\n" +
            "    blurCoordinates[14] = tc.xy + singleStepOffset * vec2(6.0, 0.0);\n" +
            "    blurCoordinates[15] = tc.xy + singleStepOffset * vec2(-6.0, 0.0);\n" +
            "    blurCoordinates[16] = tc.xy + singleStepOffset * vec2(-4.0, -4.0);\n" +
            "    blurCoordinates[17] = tc.xy + singleStepOffset * vec2(-4.0, 4.0);\n" +
            "    blurCoordinates[18] = tc.xy + singleStepOffset * vec2(4.0, -4.0);\n" +
            "    blurCoordinates[19] = tc.xy + singleStepOffset * vec2(4.0, 4.0);\n" +
            "    blurCoordinates[20] = tc.xy + singleStepOffset * vec2(-2.0, -2.0);\n" +
            "    blurCoordinates[21] = tc.xy + singleStepOffset * vec2(-2.0, 2.0);\n" +
            "    blurCoordinates[22] = tc.xy + singleStepOffset * vec2(2.0, -2.0);\n" +
            "    blurCoordinates[23] = tc.xy + singleStepOffset * vec2(2.0, 2.0);\n" +
            "\n" +
            "    highp float sampleColor = centralColor * 22.0;               \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[0]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[1]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[2]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[3]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[4]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[5]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[6]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[7]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[8]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[9]).r;       \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[10]).r;      \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[11]).r;      \n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[12]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[13]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[14]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[15]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[16]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[17]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[18]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[19]).r * 2.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[20]).r * 3.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[21]).r * 3.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[22]).r * 3.0;\n" +
            "    sampleColor += texture2D(y_tex, blurCoordinates[23]).r * 3.0;\n" +
            "\n" +
            "    sampleColor = sampleColor / 62.0;   \n" +
            "\n" +
            "    highp float highPass = centralColor - sampleColor + 0.5;   \n" +
            "\n" +
            "    for (int i = 0; i < 5; i++) {   \n" +
            "        highPass = hardLight(highPass);   \n" +
            "    }\n" +
            "\n" +
            "    highp float alpha = pow(centralColor, params.r);\n" +
            "\n" +
            "    highp float smoothColor = centralColor + (centralColor-highPass)*alpha*0.1;\n" +
            "\n" +
            "    smoothColor = clamp(pow(smoothColor, params.g), 0.0, 1.0);\n" +
            "\n" +
            "    highp float lvse = 1.0-(1.0-smoothColor)*(1.0-centralColor);\n" +
            "    highp float bianliang = max(smoothColor, centralColor);\n" +
            "    highp float rouguang = 2.0*centralColor*smoothColor + centralColor*centralColor - 2.0*centralColor*centralColor*smoothColor;  \n" +
            "\n" +
            "    gl_FragColor.r = mix(centralColor, lvse, alpha);\n" +
            "    gl_FragColor.r = mix(gl_FragColor.r, bianliang, alpha);\n" +
            "    gl_FragColor.r = mix(gl_FragColor.r, rouguang, params.b);\n" +
            "\n" +
            "    gl_FragColor.r = gl_FragColor.r + brightness;\n" +
            "    float skin = BlurSkinCenter();\n" +
            "    gl_FragColor.r = (gl_FragColor.r * skin + centralColor * (1.0 - skin));\n" +
            "    gl_FragColor = vec4(gl_FragColor.r,texture2D(vu_tex, tc).ar,1.0);\n"+
            "}";

    /**
     * Location of the vec4 params uniform, filled in onDrawerInitializing before setParams uses
     * it. The shader uses r as the exponent for alpha = pow(luma, r), g as the exponent applied to
     * the smoothed luma, and b as the weight toward the soft-light blend. For example, with centre
     * 0.6 and local average 0.55, highPass starts at 0.55 and the five hardLight passes take it to
     * 0.595, 0.672, 0.785, 0.908 and about 0.983. With r = 0.748, alpha is 0.6^0.748, about 0.682,
     * so smoothColor = 0.6 + (0.6 - 0.983) * 0.682 * 0.1, about 0.574: a pixel brighter than its
     * surroundings is pulled down.
     */
    public int paramsLocation;
    /**
     * Location of the brightness float. The shader adds it to the luma after all blends and before
     * the skin weighting, so brightness is scaled by the same skin factor as the smoothing.
     */
    public int brightnessLocation;
    /**
     * Location of the vec2 step used only by the 24 Y samples in main. The skin routine ignores it
     * and uses its own fixed step of 1/1080 by 1/1920, so changing the output size does not change
     * the skin neighbourhood.
     */
    public int singleStepOffsetLocation;

    /**
     * Built once on the first initialization and kept for later ones.
     */
    public ByteBuffer ellipseBuff = null;
    /**
     * Stays -1 until onDrawerInitializing has loaded the map.
     */
    public int ellipseMapTexId = -1;

    /**
     * These levels are read only in onDrawerInitializing, so later changes take effect at the next
     * initialization.
     */
    public float toneLevel = 0.47f;
    /**
     * Feeds both params.r and params.g through setParams. Larger values lower both exponents,
     * which raises alpha and brightens the smoothed luma.
     */
    public float beautyLevel = 0.42f;
    /**
     * Raw level in 0..1, kept unscaled here. setBrightLevel maps it to the value actually
     * uploaded.
     */
    public float brightLevel = 0.5f;

    /**
     * Only hands the shader source to GLFilter. No uniform can be set here; that waits for
     * onDrawerInitializing, which needs a program to look locations up in.
     */
    public GLFilterFaceBeauty(){
        super(fragmentShader);
    }

    /**
     * Smoothing strength and brightness (0.5 leaves it), applied when the program is next built.
     */
    public void setBeautyParams(float skinLevel, float whiteLevel) {
        // Only the fields change here. Nothing is sent to the GPU from this method.
        beautyLevel = skinLevel;
        // Stored raw. The mapping to the -0.3..0.3 brightness offset happens later in
        // setBrightLevel.
        brightLevel = whiteLevel;
        // The new levels reach the shader only when onDrawerInitializing runs again, which is why
        // the drawer is reset instead of the uniforms being written directly.
        drawer.reset();
    }

    /**
     * glUniform* calls act on the program currently in use, so every upload in this method assumes
     * program is bound when the method runs. The uniform writes come first, then the one-time
     * buffer build, then the texture upload on every call.
     */
    @Override
    public void onDrawerInitializing(GLProgram program) {
        // Unit 2 must stay in step with the ellipse map being third in the texture array that
        // process passes to draw.
        GLES20.glUniform1i(program.getUniformLocation("EllipseMap"), 2);
        // These three locations are cached in fields because setParams, setBrightLevel and
        // setTexelSize read them rather than taking the program.
        paramsLocation = program.getUniformLocation("params");
        brightnessLocation = program.getUniformLocation("brightness");
        singleStepOffsetLocation = program.getUniformLocation("singleStepOffset");
        // The setters write to the uniform locations fetched just above, so they must come after
        // the lookups.
        setParams(beautyLevel, toneLevel);
        // Passes the field back into itself, so the stored raw level stays the same and only the
        // derived offset is uploaded.
        setBrightLevel(brightLevel);
        // outputWidth and outputHeight must be non-zero here. Float division by zero gives an
        // infinite step, not an exception.
        setTexelSize(outputWidth, outputHeight);

        // The byte pattern never changes between initializations, so it is built once. The texture
        // upload below still runs every time and is given the id from the previous call, or -1 the
        // first time.
        if(ellipseBuff == null) {
            // allocateDirect zero-fills the buffer, so every texel outside the copied block is 0.
            // Where all sampled texels are 0, skin is 0 and the luma is left unchanged.
            ellipseBuff = ByteBuffer.allocateDirect(256*256);
            // The absolute puts below never move the position, so the buffer reaches loadTexture
            // starting at byte 0.
            ellipseBuff.position(0);
            //copy the 59x61 ellipse map into rows 126..184, columns 83..143 of the 256x256 texture
            for(int i = 126; i <= 184; i++) {
                // j runs along each 256-byte row and i picks the row. Because the shader samples
                // the map at (vu.a, vu.r), the a channel selects among these 61 columns and the r
                // channel among the 59 rows. For example, a normalized a of 0.44 lands near column
                // 0.44 * 256 = 112.6, inside 83..143.
                for(int j = 83; j <= 143; j++) {
                    // ellipseMap needs at least 59*61 = 3599 entries. For example, i=126, j=83
                    // writes index 32339 from entry 0, and i=184, j=143 writes index 47247 from
                    // entry 3598. Absolute put leaves position at 0.
                    ellipseBuff.put(i*256+j, (byte)GLUtils.ellipseMap[(i-126)*61+j-83]);
                }
            }
        }
        // GL_LUMINANCE uses one byte per texel, which matches the 256*256 bytes in the buffer.
        ellipseMapTexId = GLUtils.loadTexture(ellipseBuff, 256, 256, GLES20.GL_LUMINANCE, ellipseMapTexId);
    }

    /**
     * With beautyLevel 0.42 and toneLevel 0.47, params comes to (0.748, 0.874, 0.241, 0.241). A
     * beautyLevel of 0 gives exponents of 1 for both r and g.
     */
    private void setParams(final float beautyLevel, final float toneLevel) {
        // A fresh four-float array is built on each call. All four slots are written before the
        // upload, so none keeps its default zero.
        float[] paramsArray = new float[4];
        // params.r = 1 - 0.6 * beautyLevel. At 0.42 this gives 1 - 0.252 = 0.748. Below 1, the
        // exponent raises alpha for mid luma: at luma 0.25, alpha becomes 0.25^0.748, about 0.355,
        // instead of 0.25. A beautyLevel above 1/0.6 would make the exponent negative.
        paramsArray[0] = 1.0f - 0.6f * (beautyLevel);
        // params.g = 1 - 0.3 * beautyLevel, 0.874 at 0.42. The shader applies it as
        // pow(smoothColor, g) and then clamps to 0..1. For example, 0.5 becomes about 0.546, so
        // lower values brighten the mid tones.
        paramsArray[1] = 1.0f - 0.30f * (beautyLevel);
        // params.b = 0.1 + 0.3 * toneLevel, so toneLevel 0..1 gives a soft-light mix weight of
        // 0.1..0.4. The default 0.47 gives 0.241.
        paramsArray[2] = 0.1f + 0.3f * toneLevel;
        paramsArray[3] = 0.1f + 0.3f * toneLevel;
        // Count 1 uploads one vec4, so exactly the four array entries are read.
        GLES20.glUniform4fv(paramsLocation, 1, FloatBuffer.wrap(paramsArray));
    }

    /**
     * Must run after brightnessLocation has been fetched. Otherwise the value goes to whatever
     * location the field held before.
     */
    private void setBrightLevel(float brightLevel) {
        // The raw level is recorded before the parameter is overwritten below, so the field never
        // holds the scaled offset.
        this.brightLevel = brightLevel;
        // Maps 0..1 onto -0.3..0.3. The default 0.5 adds nothing to the luma, and 1.0 adds 0.3.
        // The raw level has already been stored in the field before this line.
        brightLevel = (brightLevel - 0.5f) * 0.6f;
        // The final luma is (blended + brightness) * skin + centre * (1 - skin). With skin 0 the
        // offset has no effect, and with skin 0.5 only half of it shows.
        GLES20.glUniform1f(brightnessLocation, brightLevel);
    }

    /**
     * One step is two texels. For a width of 1080 the step is about 0.00185, so the outermost
     * samples at 10 steps reach 20 texels from the centre.
     */
    private void setTexelSize(final float w, final float h) {
        // The step is in normalized texture units: two output texels per step. This step spaces
        // the main blur ring only. The chroma-based skin average keeps its own fixed spacing.
        float[] stepOffset = new float[] {
                2.0f / w,
                2.0f / h
        };
        // Count 1 uploads a single vec2, the x step and then the y step.
        GLES20.glUniform2fv(singleStepOffsetLocation, 1, FloatBuffer.wrap(stepOffset));
    }

    /**
     * Needs at least two input ids, or the array access throws before anything is drawn. If it is
     * called before onDrawerInitializing, the third id is still -1. The order of the new array
     * follows the samplers: Y, then V/U, then the ellipse map on unit 2. NV21 tells draw the input
     * layout, and the method returns what draw produces for frameBuffer.
     */
    @Override
    public int[] process(int[] inputTextures, GLFrameBuffer frameBuffer) {
        //inputTextures[0] == texture id of Y plane
        //inputTextures[1] == texture id of V/U plane
        return draw(new int[]{inputTextures[0], inputTextures[1], ellipseMapTexId}, frameBuffer, InputDataFormat.NV21);
    }
}
