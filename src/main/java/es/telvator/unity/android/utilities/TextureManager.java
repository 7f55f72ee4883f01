/*
 * Copies frames from an external OES texture, fed through a SurfaceTexture, into a caller-supplied
 * 2D texture by drawing a full-screen quad into a framebuffer that has that texture as its colour
 * attachment. The constructor fills the quad buffers and generates the external texture names, and
 * getSurfaceTexture wraps the external texture at programIndex so a producer can write frames into
 * it. setTextureId names the target texture and marks the framebuffer for rebuilding. Each
 * copyFrameToTexture then lazily builds the framebuffer, compiles the shader program and, if
 * setOpenGL3(true) came first, a vertex array object before drawing. Every method issues GL calls,
 * so a GL context must be current on the calling thread.
 */
package es.telvator.unity.android.utilities;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import es.telvator.unity.android.TelvaTorEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One instance serves one slot, programIndex, yet allocates totalScreens = programIndex + 1
 * texture and framebuffer names; only the slot's own names are configured and used.
 */
public class TextureManager
{
    /**
     * GL name of the GL_TEXTURE_2D that receives copied frames; it holds programIndex after
     * construction until setTextureId replaces it.
     */
    public int mTextureId;
    private FloatBuffer mVertexArray;
    private FloatBuffer mTexCoordArray;
    /**
     * External texture names, one per screen; only the entry at programIndex gets parameters, is
     * sampled, and backs the SurfaceTexture.
     */
    private int[] mTextureData;
    /**
     * Stays 0 until the first copyFrameToTexture links the program.
     */
    private int hProgram;
    /**
     * Texture coordinates pass through uTexMatrix, so the textureMatrix given to
     * copyFrameToTexture changes what is sampled without moving the quad.
     */
    private final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 vPosition;\n" +
                    "attribute vec4 vTexCoord;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  texCoord = (uTexMatrix * vTexCoord).xy;\n" +
                    "  gl_Position = uMVPMatrix * vPosition;\n" +
                    "}";
    /**
     * An external texture can only be read through samplerExternalOES, which needs this extension
     * directive; a plain sampler2D would not compile against it.
     */
    private final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                    "}";
    /**
     * Triangle-strip order: top-left, top-right, bottom-left, bottom-right, so triangles (0,1,2)
     * and (1,2,3) cover all of clip space.
     */
    private static final float FULL_RECTANGLE_COORDS[] = {-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};
    /**
     * Same corners with y negated: the top row of the screen now receives the tex coords meant for
     * the bottom row, which flips the image vertically and reverses the winding.
     */
    private static final float FULL_RECTANGLE_COORDS_FLIP_VERTICAL[] = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Paired with the positions by index, so in the unflipped case the top-left vertex samples
     * (0,0).
     */
    private static final float FULL_RECTANGLE_TEX_COORDS[] = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    public int programIndex;
    public boolean useIdentityMatrix;
    private boolean flipVertically;

    private int totalScreens;
    /**
     * Null until the first copyFrameToTexture; after that it holds totalScreens names.
     */
    private int[] fbo = null;
    /**
     * -1 means no vertex array object has been built yet.
     */
    private int m_iVertexArrayObject = -1;
    private boolean mIsOpenGL3 = false;
    /**
     * False forces copyFrameToTexture to rebuild the framebuffer before drawing; setTextureId
     * clears it.
     */
    private boolean mInitFrameBufferObject = false;

    public TextureManager(int iProgramIndex, boolean bFlipVertically)
    {
        useIdentityMatrix = false;
        programIndex = iProgramIndex;
        // Example: programIndex 2 gives 3 names at indices 0..2, so index programIndex is always
        // the last valid entry.
        totalScreens = iProgramIndex + 1;
        flipVertically = bFlipVertically;
        init();
    }
    /**
     * Clearing the flag makes the next copyFrameToTexture delete and regenerate the framebuffers
     * and attach the new texture.
     */
    public void setTextureId(int iProgramIndex, int iTextureId)
    {
        mInitFrameBufferObject = false;
        mTextureId = iTextureId;
    }
    private void init()
    {
        setupVertexBuffer();
        prepareTexture();
        setupTextureID();
    }
    private void setupVertexBuffer()
    {
        // Four bytes per float; the buffer is direct and in native order because GL reads it
        // outside the Java heap.
        ByteBuffer bb = ByteBuffer.allocateDirect(FULL_RECTANGLE_COORDS.length*4);
        bb.order(ByteOrder.nativeOrder());
        mVertexArray = bb.asFloatBuffer();
        if (flipVertically == false)
        {
            mVertexArray.put(FULL_RECTANGLE_COORDS);
        }
        else
        {
            mVertexArray.put(FULL_RECTANGLE_COORDS_FLIP_VERTICAL);
        }
        // put left the position at 8; GL reads from the current position, so it must be rewound to
        // 0.
        mVertexArray.position(0);
        bb = ByteBuffer.allocateDirect(FULL_RECTANGLE_TEX_COORDS.length*4);
        bb.order(ByteOrder.nativeOrder());
        mTexCoordArray = bb.asFloatBuffer();
        mTexCoordArray.put(FULL_RECTANGLE_TEX_COORDS);
        mTexCoordArray.position(0);
    }
    private void prepareTexture()
    {
        mTextureData = new int[totalScreens];
        GLES20.glGenTextures(totalScreens, mTextureData, 0);

        // External textures accept only clamp-to-edge wrapping and non-mipmap filters, which these
        // settings respect.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureData[programIndex]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        // This clear uses whatever clear colour was set earlier; the green set next applies to
        // later clears such as the one in drawSquare, before the quad covers the target.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
    }
    private void setupTextureID()
    {
        mTextureId = programIndex;
    }
    private void setDefaultGraphicState()
    {
        // With culling off, the reversed winding of the flipped vertex order still draws; with
        // blending off, the quad replaces the target pixels rather than mixing with them.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
    }
    /**
     * Called by copyFrameToTexture whenever the init flag is false; framebuffers already made are
     * deleted before new names are generated so rebuilding does not leak them.
     */
    private void initFrameBufferObject(final int nowf, final int width, final int height)
    {
        setDefaultGraphicState();
        if (fbo==null)
        {
            fbo = new int[totalScreens];
        }
        else
        {
            GLES20.glDeleteFramebuffers(totalScreens, fbo, 0);
            fbo = new int[totalScreens];
        }
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mTextureId);
            this.checkGlError("renderFrame | initFrameBufferObject | glBindTexture | Index: " + nowf + ", TextureID: " + this.mTextureId);

            // A null data pointer only allocates storage; if either size is 0, for example width 0
            // and height 480, the texture falls back to 1280×720.
            if (width!=0 && height!=0)
            {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                this.checkGlError("renderFrame | initFrameBufferObject | glTexImage2D");
            }
            else
            {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1280, 720, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                this.checkGlError("renderFrame | initFrameBufferObject | glTexImage2D");
            }

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // All totalScreens names are generated, but only fbo[programIndex] gets the texture
            // attached.
            GLES20.glGenFramebuffers(totalScreens, fbo, 0);
            this.checkGlError("renderFrame | initFrameBufferObject | glGenFramebuffers");

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[programIndex]);
            this.checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureId, 0);
            this.checkGlError("renderFrame | initFrameBufferObject | glFramebufferTexture2D");

            // Unbinding keeps later draws off the new framebuffer until copyFrameToTexture binds
            // it for the copy.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            this.checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");
            mInitFrameBufferObject = true;
        }
    }
    private void initVertexArray()
    {
        // Attribute locations come from hProgram, so this must run after loadShader has linked it,
        // as copyFrameToTexture does.
        int iVertexHandle = GLES20.glGetAttribLocation(hProgram, "vPosition");
        this.checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition: " + programIndex);
        int iTexCoordHandle = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
        this.checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");

        IntBuffer iArrayBufferVertex = IntBuffer.allocate(1);
        GLES30.glGenVertexArrays(1, iArrayBufferVertex);
        m_iVertexArrayObject = iArrayBufferVertex.get(0);
        // The VAO stays bound while buffers and pointers are set, so it records them and
        // drawSquare can restore them with one bind.
        GLES30.glBindVertexArray(m_iVertexArrayObject);

        IntBuffer iArrayBuffers = IntBuffer.allocate(2);
        GLES30.glGenBuffers(2, iArrayBuffers);

        int[] iBuffers = new int[2];
        iBuffers[0] = iArrayBuffers.get(0);
        iBuffers[1] = iArrayBuffers.get(1);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, iBuffers[0]);
        // 8*4 bytes is 8 floats, four 2D vertices; the offset is 0 because each attribute has its
        // own buffer.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 8*4, mVertexArray, GLES30.GL_STATIC_DRAW);
        GLES30.glVertexAttribPointer(iVertexHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(iVertexHandle);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, iBuffers[1]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 8*4, mTexCoordArray, GLES30.GL_STATIC_DRAW);
        GLES30.glVertexAttribPointer(iTexCoordHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(iTexCoordHandle);
    }
    /**
     * Samples the external texture at programIndex and draws it as a full-screen strip into
     * whatever framebuffer and viewport the caller bound.
     */
    private void drawSquare(final int nowf, float[] mvpMatr, float[] textureMatrix)
    {
        // Slots 0 to 7 use the texture unit with the same number and any higher slot shares unit
        // 8; the sampler uniform below uses the same mapping through Math.min.
        if (programIndex==0)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture0");
        }
        else if  (programIndex==1)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture1");
        }
        else if  (programIndex==2)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture2");
        }
        else if  (programIndex==3)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture3");
        }
        else if  (programIndex==4)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture4");
        }
        else if  (programIndex==5)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture5");
        }
        else if  (programIndex==6)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture6");
        }
        else if  (programIndex==7)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture7");
        }
        else
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
            this.checkGlError("renderFrame | drawSquare | glActiveTexture8");
        }
        // Runs after the caller bound the framebuffer, so it clears the target texture, not the
        // screen.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(hProgram);
        // The GLES2 path passes client-side arrays, which are read only when no array buffer is
        // bound; with one bound, the pointers would be taken as offsets into it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        this.checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ARRAY_BUFFER: " + programIndex);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        this.checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ELEMENT_ARRAY_BUFFER");

        int texHandle = GLES20.glGetUniformLocation(hProgram,"sTexture");

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureData[programIndex]);
        this.checkGlError("renderFrame | drawSquare | glBindTexture");
        // The sampler reads the unit made active above.
        GLES20.glUniform1i(texHandle, Math.min(programIndex, 8));
        this.checkGlError("renderFrame | drawSquare | glUniform1i");

        if (mIsOpenGL3==false)
        {
            // Without a VAO, locations and pointers are set on every draw; stride 8 is 2 floats ×
            // 4 bytes, one tightly packed vertex.
            int iVertexHandle = GLES20.glGetAttribLocation(hProgram, "vPosition");
            this.checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition");
            int iTexCoordHandle = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
            this.checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");
            GLES20.glVertexAttribPointer(iVertexHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexArray);
            this.checkGlError("renderFrame | drawSquare | glVertexAttribPointer|vertex");
            GLES20.glVertexAttribPointer(iTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoordArray);
            this.checkGlError("renderFrame | drawSquare | glVertexAttribPointer|tex");
            GLES20.glEnableVertexAttribArray(iVertexHandle);
            this.checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|ph");
            GLES20.glEnableVertexAttribArray(iTexCoordHandle);
            this.checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|tch");
        }
        else
        {
            // Restores the attribute state recorded in initVertexArray.
            GLES30.glBindVertexArray(m_iVertexArrayObject);
        }

        int MVPMatrixHandle = GLES20.glGetUniformLocation(hProgram, "uMVPMatrix");
        this.checkGlError("renderFrame | drawSquare | glGetUniformLocation|mvpMatr");
        int TextureMatrixHandle = GLES20.glGetUniformLocation(hProgram, "uTexMatrix");
        this.checkGlError("renderFrame | drawSquare | glGetUniformLocation|txMatr");
        // Each matrix is 16 floats in column-major order, hence transpose false.
        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mvpMatr, 0);
        this.checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|mvpMatr");
        GLES20.glUniformMatrix4fv(TextureMatrixHandle, 1, false, textureMatrix, 0);
        this.checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|texMatrix");
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        this.checkGlError("renderFrame | drawSquare | glDrawArrays");
        if (mIsOpenGL3==true)
        {
            // Unbinding stops later attribute or buffer calls from changing the recorded VAO
            // state.
            GLES30.glBindVertexArray(0);
        }
    }
    /**
     * glGetError returns one error flag per call, so this logs at most one pending error; it only
     * logs, and rendering carries on.
     */
    private void checkGlError(String op)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TelvaTorEngine.TELVATOR_TAG, msg);
        }
    }
    /**
     * Each call makes a new SurfaceTexture on the same external texture name; frames written to it
     * are what drawSquare samples.
     */
    public SurfaceTexture getSurfaceTexture()
    {
        SurfaceTexture surfaceTexture = null;
        if (mTextureData.length > 0)
        {
            surfaceTexture = new SurfaceTexture(mTextureData[programIndex]);
        }
        return surfaceTexture;
    }
    /**
     * Order per call: rebuild the framebuffer if flagged, build the program and VAO once, bind
     * fbo[programIndex], draw, then reset the program, external texture and framebuffer bindings
     * to 0.
     */
    public boolean copyFrameToTexture(final int nowf, float[] mvpMatr, float[] textureMatrix, final int width, final int height)
    {
        if ((mInitFrameBufferObject==false))
        {
            initFrameBufferObject(nowf, width, height);
        }
        // Returns without drawing when the framebuffer array has no entry for this slot.
        if (fbo != null && fbo.length <= programIndex) {
            return true;
        }
        if (fbo != null)
        {
            // The program is built on first use, and the VAO right after it, because
            // initVertexArray reads attribute locations from the program.
            if (hProgram == 0)
            {
                hProgram = loadShader(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
                if (hProgram == 0)
                {
                    throw new RuntimeException("Unable to create program");
                }
                if (m_iVertexArrayObject==-1 && mIsOpenGL3==true)
                {
                    initVertexArray();
                }
            }
            // Logs any error left pending by earlier GL calls before the copy starts.
            this.checkGlError("renderFrame | glBindFramebuffer|GL_FRAMEBUFFER: " + programIndex + "," + fbo[programIndex]);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[programIndex]);
            // The viewport takes this call's size, which can differ from the size the target
            // texture was allocated with.
            GLES20.glViewport(0, 0, width, height);
            drawSquare(nowf, mvpMatr, textureMatrix);
            GLES20.glUseProgram(0);
            this.checkGlError("renderFrame | glUseProgram(0)");
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            this.checkGlError("renderFrame | glBindTexture | GL_TEXTURE_EXTERNAL_OES");
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            this.checkGlError("renderFrame | glBindFramebuffer | GL_FRAMEBUFFER");
        }
        // Every path that returns gives true; failure to build the program throws instead.
        return true;
    }
    /**
     * A shader that fails to compile is deleted and replaced by 0; if the link status is not
     * GL_TRUE the program is deleted and 0 is returned, which copyFrameToTexture turns into an
     * exception.
     */
    private int loadShader(String vs, String fs)
    {
        int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        this.checkGlError("renderFrame | glCreateShader type="+GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vshader, vs);
        GLES20.glCompileShader(vshader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0)
        {
            GLES20.glDeleteShader(vshader);
            vshader = 0;
        }
        int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        this.checkGlError("renderFrame | glCreateShader type="+GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fshader, fs);
        GLES20.glCompileShader(fshader);
        GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0)
        {
            GLES20.glDeleteShader(fshader);
            fshader = 0;
        }
        int program = GLES20.glCreateProgram();
        this.checkGlError("renderFrame | glCreateProgram");
        GLES20.glAttachShader(program, vshader);
        this.checkGlError("renderFrame | glAttachVShader");
        GLES20.glAttachShader(program, fshader);
        this.checkGlError("renderFrame | glAttachFShader");
        GLES20.glLinkProgram(program);
        // The compiled array is reused to receive the link status.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE)
        {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }
    /**
     * Leaves mInitFrameBufferObject unchanged, so after this copyFrameToTexture skips drawing,
     * because fbo is null, until setTextureId clears the flag.
     */
    public void destroyFBO()
    {
        if (fbo!=null)
        {
            GLES20.glDeleteFramebuffers(totalScreens, fbo, 0);
            fbo = null;
        }
        if (mTextureData!=null)
        {
            GLES20.glDeleteTextures(totalScreens, mTextureData, 0);
            mTextureData = null;
        }
    }
    /**
     * Must be called before the first copyFrameToTexture, since the VAO is only built when the
     * program is first created.
     */
    public void setOpenGL3(boolean bUseOpenGL3)
    {
        mIsOpenGL3 = bUseOpenGL3;
    }
}
