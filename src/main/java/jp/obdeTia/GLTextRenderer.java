/*
 * Draws text, textured sprites and untextured shapes with OpenGL ES 2.0 and keeps the game's view
 * transform. resize must run on the GL thread before any drawing, because it sets the viewport,
 * builds the shader programs, builds the matrix and allocates the text cache. Text goes from
 * drawTextWithKey to findCacheSlot, which renders each distinct string into a Texture once, then
 * through drawGlyphAt and drawGlyph to drawCachedGlyph. Draw calls share mutable state: the vertex
 * color from setColor, the mvpMatrix from updateMatrix, flipMode, and reusable scratch arrays and
 * FloatBuffers, so each draw must finish before the next call refills them.
 */
package jp.obdeTia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GLTextRenderer
{

  /**
   * Indexed like programs: 0 samples one texture, 1 takes alpha from the red channel of a second
   * "alphaMask" texture, and 2 takes alpha from that mask's alpha channel; each result is
   * multiplied by the vertex color.
   */
  private final String[] fragmentShaders =
  {
    " precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor = texture2D(texture, texcoordVarying);\t\t\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",

    " precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).r;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",

    " precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).a;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
  };

  /**
   * Output of remapTexcoords: four (u,v) pairs that drawCachedGlyph then divides in place by the
   * texture size, so its contents change on every quad draw.
   */
  private final float[] remappedTexcoords;
  /**
   * These per-program handle arrays have three entries each, at the same indices as
   * fragmentShaders.
   */
  private int[] programs;
  private int[] colorAttribs;
  private int[] positionAttribs;
  private int[] texcoordAttribs;
  private int[] textureUniforms;
  private int[] alphaMaskUniforms;
  private int[] mvpUniforms;
  /**
   * Four vertices times RGBA, every vertex holding the same color in 0..1 as written by setColor.
   */
  private float[] vertexColors;
  /**
   * Attribute handles and program id of the untextured color program built by createColorProgram.
   */
  private int colorLocation;
  private int vertexPosLocation;
  private int program;
  /**
   * 64 bytes hold 16 floats, exactly one vertexColors array; direct and in native byte order as GL
   * client arrays need.
   */
  private FloatBuffer colorBuffer;
  private float[] mvpMatrix;
  /**
   * Scratch matrix used only by fillScreen, so the main mvpMatrix is left untouched.
   */
  private float[] flippedMatrix;
  private float[] quadPositions;
  private float[] quadTexcoords;
  /**
   * Read when resize allocates the cache arrays and by every cache loop, so it must not grow after
   * resize has run.
   */
  public static int cacheCapacity = 50;
  
  public int defaultFontSize;
  public float posX, posY;
  public float scale;
  public int flipMode;
  public float offsetX, offsetY;
  public Texture debugString;
  public int debugSize;

  /**
   * Last texture id bound per draw path: index 0 for the single-texture path (unit 2), index 1 for
   * the masked path (units 0 and 1); -1 means nothing bound yet. It is static, so every instance
   * shares it.
   */
  public static int[] boundTextures = new int[]
  { -1, -1
  };

  boolean cullFaceEnabled;

  /**
   * Parallel cache arrays: slot i holds the text, typeface, font size and letter spacing that
   * produced cacheEntries[i]; a null key marks an empty slot.
   */
  public Texture[] cacheEntries;
  public String[] cacheKeys;
  public Typeface[] cacheTypefaces;
  public int[] cacheSizes;
  public float[] cacheSpacing;

  /**
   * Pixel offset of the GL viewport inside the surface, computed by resize.
   */
  public int marginX, marginY;
  private String fontKey;
  public float viewWidth, viewHeight, contentWidth, contentHeight;
  public float rotation;
  
  /**
   * dynamicBuffer is replaced on every toVertexBuffer call; quadBuffer and texcoordBuffer are
   * reused and rewritten on each call.
   */
  FloatBuffer dynamicBuffer, quadBuffer, texcoordBuffer;
  
  private int digitIndex;
  int[][] indexColorTable = new int[2][3];
  float letterSpacing = 0;

  /**
   * typefaces maps an alias to a loaded Typeface; fontAliases maps a resource key to the alias it
   * was registered under.
   */
  private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
  private HashMap<String, String> fontAliases = new HashMap<String, String>();
  
  /**
   * Per-typeface extra spacing and width offset; a typeface with no entry reads as 0.
   */
  private HashMap<Typeface, Float> spacingByTypeface = new HashMap<Typeface, Float>();
  private HashMap<Typeface, Float> offsetByTypeface = new HashMap<Typeface, Float>();
  
  /**
   * Sets defaults and allocates the scratch arrays without touching GL. It then loads the "font"
   * resource as the "default" alias that getTypeface falls back to, which reads owner, so owner is
   * assigned first.
   */
  public GLTextRenderer(GameContext owner)
  {
    this.owner = owner;
    this.defaultFontSize = 16;
    this.cullFaceEnabled = false;
    this.vertexColors = new float[4 * 4];
    this.mvpMatrix = new float[16];
    this.flippedMatrix = new float[16];
    this.quadPositions = new float[8];
    this.quadTexcoords = new float[8];
    this.programs = new int[3];
    this.colorAttribs = new int[3];
    this.positionAttribs = new int[3];
    this.texcoordAttribs = new int[3];
    this.textureUniforms = new int[3];
    this.alphaMaskUniforms = new int[3];
    this.mvpUniforms = new int[3];
    this.remappedTexcoords = new float[8];
    this.colorBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
    registerFont("font", "default");
  }

  /**
   * Links the untextured program: 2D positions and per-vertex colors. Enabling the attribute
   * arrays here suffices because that enable state belongs to the GL context, not to the program.
   */
  private void createColorProgram() {
    this.program = GLES20.glCreateProgram();
    String vertexShader = "uniform mat4 u_MVPMatrix;attribute vec2 vPos;attribute vec4 color;varying vec4 v_fragmentColor; void main() {v_fragmentColor=color; gl_Position = u_MVPMatrix*vec4(vPos, 0.0, 1.0); }";
    GLES20.glAttachShader(this.program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
    String fragmentShader = "precision mediump float;varying vec4 v_fragmentColor;void main() { gl_FragColor = v_fragmentColor;}";
    GLES20.glAttachShader(this.program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
    GLES20.glLinkProgram(this.program);
    this.vertexPosLocation = GLES20.glGetAttribLocation(this.program, "vPos");
    GLES20.glEnableVertexAttribArray(this.vertexPosLocation);
    this.colorLocation = GLES20.glGetAttribLocation(this.program, "color");
    GLES20.glEnableVertexAttribArray(this.colorLocation);
  }

  /**
   * Links three programs that share one vertex shader and differ in their fragment shader. Only
   * programs 1 and 2 declare alphaMask, so alphaMaskUniforms[0] keeps its default 0. The loop also
   * sets linear minification on the currently bound texture and turns on standard alpha blending.
   */
  private void createTexturePrograms()
  {
	  int i = 0;
	  while (i < 3) {
		  this.programs[i] = GLES20.glCreateProgram();
		  String vertexShader = " uniform mat4 u_MVPMatrix;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 position;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec2 texcoord;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 color;\t\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t void main(){    \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t\tgl_Position = u_MVPMatrix*vec4(position.x,position.y,0.0,1.0);\t\t\ttexcoordVarying = texcoord;\t\t\t\t\t\t\t\t\t\t\t\tv_fragmentColor = color;\t\t\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
		  GLES20.glAttachShader(this.programs[i], compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
		  GLES20.glAttachShader(this.programs[i], compileShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentShaders[i]));
		  GLES20.glLinkProgram(this.programs[i]);
		  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		  GLES20.glEnable(GLES20.GL_BLEND);
		  GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		  this.mvpUniforms[i] = GLES20.glGetUniformLocation(this.programs[i], "u_MVPMatrix");
		  this.positionAttribs[i] = GLES20.glGetAttribLocation(this.programs[i], "position");
		  GLES20.glEnableVertexAttribArray(this.positionAttribs[i]);
		  this.texcoordAttribs[i] = GLES20.glGetAttribLocation(this.programs[i], "texcoord");
		  GLES20.glEnableVertexAttribArray(this.texcoordAttribs[i]);
		  this.colorAttribs[i] = GLES20.glGetAttribLocation(this.programs[i], "color");
		  GLES20.glEnableVertexAttribArray(this.colorAttribs[i]);
		  this.textureUniforms[i] = GLES20.glGetUniformLocation(this.programs[i], "texture");
		  if (i != 0) {
			  this.alphaMaskUniforms[i] = GLES20.glGetUniformLocation(this.programs[i], "alphaMask");
		  }
		  i++;
	  }
  }

  /**
   * Requests an ES 2.0 context with 8 bits per RGBA channel and no depth or stencil buffer.
   */
  public void configureEgl()
  {
	    this.owner.glView.setEGLContextClientVersion(2);
	    this.owner.glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);

  }

  /**
   * If key was already loaded under some alias, the same Typeface is shared under the new alias
   * without unpacking again. Otherwise the font is loaded only when debugFont is set or the locale
   * language is "ja" or "en": the resource is unzipped into the files directory and the first file
   * becomes the typeface. A RuntimeException from createFromFile is swallowed and no typeface is
   * stored. The key-to-alias mapping is still recorded, and because the alias then has no
   * typeface, a later call with the same key tries loading again.
   */
  public void registerFont(String key, String alias)
  {
	  if ((this.fontAliases.containsKey(key)) && (this.typefaces.containsKey(this.fontAliases.get(key)))) {
		  this.typefaces.put(alias, this.typefaces.get(this.fontAliases.get(key)));
	      return;
	  }
	  Locale locale = Locale.getDefault();
	  if ((this.owner.config.debugFont) || ((locale != null) && (
			  (locale.getLanguage().equals("ja")) || (locale.getLanguage().equals("en"))))) {
		  ArrayList<String> files = this.owner.utils.unzipResource(key, "raw", this.owner.activity.getFilesDir().toString() + "/");
		  Typeface typeface = null;
		  try
		  {
			  if (files.size() > 0) {
				  typeface = Typeface.createFromFile(files.get(0));
			  }
		  }
		  catch (RuntimeException ignored) {}
		  if (typeface != null) {
	    	this.typefaces.put(alias, typeface);
	      }
	      this.fontAliases.put(key, alias);
	  }
  }
  
  /**
   * Components are 0..255 and are stored divided by 255, so 128 becomes about 0.502.
   */
  public void setColor(float r, float g, float b, float a) {
	  for (int i = 0; i < 4; i++) {
		  this.vertexColors[(i * 4 + 0)] = (r / 255.0F);
		  this.vertexColors[(i * 4 + 1)] = (g / 255.0F);
		  this.vertexColors[(i * 4 + 2)] = (b / 255.0F);
		  this.vertexColors[(i * 4 + 3)] = (a / 255.0F);
	  }
  }

  /**
   * Builds the orthographic projection over the game area widened by the owner's offsets, with top
   * and bottom swapped so y grows downward. It then scales by contentWidth/100 and
   * contentHeight/100 and translates so the content fits; with content 100x100, as resize sets it,
   * the scale is 1 and the translation 0. Next comes the difference between (posX+offsetX,
   * posY+offsetY) and that point after rotatePoint, then rotateM with rotation converted from
   * radians to degrees, and last the offset translation.
   */
  public void updateMatrix() {
	  Matrix.orthoM(this.mvpMatrix, 0, -this.owner.offsetX, this.owner.gameWidth + this.owner.offsetX, this.owner.gameHeight + this.owner.offsetY, -this.owner.offsetY, -1.0F, 1.0F);
	  Matrix.scaleM(this.mvpMatrix, 0, this.contentWidth * 0.01F, this.contentHeight * 0.01F, 1.0F);
	  Matrix.translateM(this.mvpMatrix, 0, this.viewWidth * 100.0F / this.contentWidth - this.viewWidth, this.viewHeight * 100.0F / this.contentHeight - this.viewHeight, 0.0F);
	  GameContext.FloatPoint pos = GameContext.createPoint(this.posX + this.offsetX, this.posY + this.offsetY);
	  this.owner.utils.rotatePoint(pos, 0.0F, 0.0F, this.rotation);
	  Matrix.translateM(this.mvpMatrix, 0, this.posX + this.offsetX - pos.x, this.posY + this.offsetY - pos.y, 0.0F);
	  Matrix.rotateM(this.mvpMatrix, 0, this.rotation * 180.0F / 3.141592653589793F, 0.0F, 0.0F, 1.0F);
	  Matrix.translateM(this.mvpMatrix, 0, this.offsetX, this.offsetY, 0.0F);
  }
  
  /**
   * Stored under the resolved Typeface, so an unknown key stores the value on the fallback
   * typeface.
   */
  public void setTypefaceSpacing(String key, float spacing){
	  this.spacingByTypeface.put(getTypeface(key), Float.valueOf(spacing));
  }
  
  public float getTypefaceOffset(Typeface typeface){
	  if (!this.offsetByTypeface.containsKey(typeface))
	      return 0.0F;
	  return this.offsetByTypeface.get(typeface).floatValue();
  }
  
  /**
   * Recreates the digit texture at the current scale; needed after scale changes, since the
   * texture is made at one scale.
   */
  public void rebuildDebugString(){
	Log.v("MemoryInfo", "reMakeDebugMathString");
	this.debugString = new Texture(this, this.debugSize, this.scale);
  }
  
  public float getTypefaceSpacing(Typeface typeface){
	  if (!this.spacingByTypeface.containsKey(typeface))
	      return 0.0F;
	  return this.spacingByTypeface.get(typeface).floatValue();
  }

  /**
   * Copies into the shared buffer and rewinds it to position 0 so GL reads from the start. The
   * contents are only valid until the next call, so the draw that uses them must happen first.
   */
  public FloatBuffer toTexcoordBuffer(float[] coords)
  {
    this.texcoordBuffer.put(coords).position(0);
    return this.texcoordBuffer;
  }
  public FloatBuffer toQuadBuffer(float[] quad) {
	    this.quadBuffer.put(quad).position(0);
	    return this.quadBuffer;
	  }

  /**
   * Scans slots in order until it finds a match on text, typeface, font size and letter spacing,
   * or the first empty slot. Slots fill from 0 upward and clearCache empties them all, so the
   * first null key ends the used range. An empty slot is claimed and its Texture rendered at once.
   * When all cacheCapacity slots hold other entries the result is cacheCapacity itself: with 50
   * slots full of different strings, a 51st string returns 50 and nothing is created.
   */
  private int findCacheSlot(String text, String fontKey) {
    int i = 0;
    for (; (i < cacheCapacity) && 
      (this.cacheKeys[i] != null) && 
      (!this.cacheKeys[i].equals(text) || 
      !this.cacheTypefaces[i].equals(getTypeface(fontKey)) || 
      (this.cacheSizes[i] != this.defaultFontSize) || 
      (this.cacheSpacing[i] != this.letterSpacing)); i++) {
    }
    if ((i < cacheCapacity) && (this.cacheKeys[i] == null))
    {
      this.cacheKeys[i] = text;
      this.cacheTypefaces[i] = getTypeface(fontKey);
      this.cacheSizes[i] = this.defaultFontSize;
      this.cacheSpacing[i] = this.letterSpacing;
      this.cacheEntries[i] = new Texture(this, text, this.cacheSizes[i], this.scale, this.cacheTypefaces[i]);
    }
    return i;
  }

  /**
   * A registered alias wins. Otherwise "DEBUG_DEFAULT" always gets the system default face, while
   * any other key, including null, gets the "default" alias if it is registered and the system
   * default face if not.
   */
  public Typeface getTypeface(String fontKey)
  {
	    if ((fontKey == null) || (!this.typefaces.containsKey(fontKey)))
	    {
	      if ((fontKey == null) || (!fontKey.equals("DEBUG_DEFAULT")))
	      {
	        if (this.typefaces.containsKey("default"))
	        {
	          return this.typefaces.get("default");
	        }
	        return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	      }
	      return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	    }
	    return this.typefaces.get(fontKey);
  }

  public void setFlip(int mode){
    this.flipMode = mode;
  }

  /**
   * Maps a blend mode number to GL factors: 0 standard alpha, 2 multiplies the destination by the
   * source color, 3 adds source times (1 - destination), 4 subtracts the destination from
   * alpha-weighted source, 5 premultiplied alpha, 6 writes zero, and 7 scales the source by the
   * inverted destination without keeping the destination. Only mode 4 calls glBlendEquation, so
   * other modes keep whichever equation is current. Unknown numbers change nothing.
   */
  public void applyBlend(int blend)
  {
    if (blend == 0)
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    //0x1―加算
    else if (blend == 1)
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
    else if (blend == 2)
      GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
    else if (blend == 4){
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
      GLES20.glBlendEquation(GLES20.GL_FUNC_SUBTRACT);
    }else if (blend == 5) {
	      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}else if (blend == 3) {
      GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
    }else if (blend == 6) {
      GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ZERO);
    }else if (blend == 7){
      GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ZERO);
    }
  }

  /**
   * Mode 2 is GL_LINE_LOOP, so this strokes the outline; fillRect passes 6, GL_TRIANGLE_FAN.
   */
  public void drawRect(float x, float y, float width, float height)
  {
    drawQuadWithMatrix(x, y, width, height, 2, this.mvpMatrix);
  }

  /**
   * Centers the texture horizontally on x using half its measured width. Height and texture height
   * are both cut by 5, the same trim drawGlyphAt uses.
   */
  public void drawEntry(Texture r, float x, float y){
    if (r == null){
      return;
    }
    drawGlyph(r, x - r.getSize().width / 2, y, r.getWidth2(), r.getHeight2() - 5, 0.0F, 0.0F, r.getWidth2(), r.getHeight2() - 5);
  }

  /**
   * Fits the design size into the surface with the smaller of the two axis scales, then turns the
   * leftover space into offsets in design units. A tablet keeps horizontal slack up to 44 units
   * and none vertically; other devices do the reverse. Example: design 640x960 on 1080x1920 gives
   * sx 1.6875 and sy 2.0, so scale is 1.6875; offsetY is (1920-1620)/2/1.6875, truncated to 88,
   * then clamped to 44. scaledHeight becomes 1048 and marginY (1920-1768.5)/2 truncated to 75, for
   * a viewport 1080 by 1768 pixels.
   */
  public void resize(int width, int height) {
    this.owner.screenWidth = width;
    this.owner.screenHeight = height;
    AppConfig config = this.owner.config;
    int w = config.designWidth;
    int h = config.designHeight;
    
    float sx = (float) this.owner.screenWidth / w;
    float sy = (float) this.owner.screenHeight / h;
    if (sx > sy) {
    	this.scale = sy;
    } else {
    	this.scale = sx;
    }
    this.owner.offsetX = ((int)((this.owner.screenWidth - w * this.scale) / 2.0F / this.scale));
    this.owner.offsetY = ((int)((this.owner.screenHeight - h * this.scale) / 2.0F / this.scale));

	if (this.owner.isTablet) {
      if (this.owner.offsetX > 44.0F) {
	      this.owner.offsetX = 44.0F;
	  }
      this.owner.offsetY = 0.0F;
	  this.owner.scaledWidth = (w + this.owner.offsetX * 2.0F);
      this.owner.scaledHeight = h;
      DebugLog.logAll(new Object[] { "i_to_a_scale??", Float.valueOf(this.scale), Float.valueOf(this.owner.screenWidth / this.owner.scaledWidth), Integer.valueOf(this.owner.screenWidth), Float.valueOf(this.owner.scaledWidth), Float.valueOf(sx), Float.valueOf(sy) });
	} else {
      if (this.owner.offsetY > 44.0F) {
	      this.owner.offsetY = 44.0F;
	  }
      this.owner.offsetX = 0.0F;
      this.owner.scaledHeight = (h + this.owner.offsetY * 2.0F);
      this.owner.scaledWidth = w;
    }
    // gameWidth and gameHeight must be set before setTranslation and setViewport below, because
    // updateMatrix reads them.
    this.owner.gameWidth = w;
    this.owner.gameHeight = h;
    this.owner.viewLeft = (0.0F - this.owner.offsetX);
    this.owner.viewTop = (0.0F - this.owner.offsetY);
    this.owner.viewRight = (this.owner.gameWidth + this.owner.offsetX);
    this.owner.viewBottom = (this.owner.gameHeight + this.owner.offsetY);
    this.marginX = ((int)((width - this.owner.scaledWidth * this.scale) / 2.0F));
    this.marginY = ((int)((height - this.owner.scaledHeight * this.scale) / 2.0F));
    DebugLog.logTagged("Global.gapRetina4X", new Object[]{ Float.valueOf(this.owner.offsetX), Float.valueOf(this.owner.offsetY), Integer.valueOf(this.marginX), Integer.valueOf(this.marginY) });
    DebugLog.logTagged("_width", new Object[] { Integer.valueOf(width), Integer.valueOf(height), "  ", Float.valueOf(this.owner.scaledWidth * this.scale), Float.valueOf(this.owner.scaledHeight * this.scale) });
	GLES20.glViewport(this.marginX, this.marginY, (int)(this.owner.scaledWidth * this.scale), (int)(this.owner.scaledHeight * this.scale));
	// From here GL state is reset to defaults: white color, alpha blend, no flip, no translation,
	// a 100x100 content viewport, and cleared black.
	this.owner.utils.initFloatBuffers();
	setColor(255.0F, 255.0F, 255.0F, 255.0F);
	applyBlend(0);
	setFlip(0);
	setTranslation(0.0F, 0.0F);
	setViewport(w, h, 100.0F, 100.0F);
	updateMatrix();
	GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	GLES20.glEnable(GLES20.GL_BLEND);
	GLES20.glEnable(GLES20.GL_TEXTURE_2D);
	this.fontKey = this.owner.fontName;
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	setCullFace(this.cullFaceEnabled);
	GLES20.glFrontFace(GLES20.GL_CCW);
	GLES20.glCullFace(GLES20.GL_BACK);
	// Programs and cache arrays are rebuilt on every resize, and the cache arrays are sized from
	// cacheCapacity at this moment.
	createTexturePrograms();
	createColorProgram();
	int totalcapa = cacheCapacity;
	this.cacheKeys = new String[totalcapa];
	this.cacheTypefaces = new Typeface[totalcapa];
	this.cacheSizes = new int[totalcapa];
	this.cacheSpacing = new float[totalcapa];
	this.cacheEntries = new Texture[totalcapa];
	for (int k = 0; k < cacheCapacity; k++) {
		this.cacheEntries[k] = null;
    }
	// Runs on a new thread. When fontKey is non-empty, differs from owner.fontInfo.currentFont,
	// and AppConfig.noAdjust is false, scale is set to 2.3; otherwise it returns without changing
	// anything.
	new Thread(new Runnable()
    {
      public void run() {
        System.out.println(GLTextRenderer.this.fontKey);
        System.out.println(GLTextRenderer.this.fontKey == null ? null : GLTextRenderer.this.fontKey.length());
        System.out.println(GLTextRenderer.this.owner.fontInfo.currentFont.equals(GLTextRenderer.this.fontKey));
        if ((GLTextRenderer.this.fontKey == null) || (GLTextRenderer.this.fontKey.length() == 0) || (GLTextRenderer.this.owner.fontInfo.currentFont.equals(GLTextRenderer.this.fontKey)) || (AppConfig.noAdjust)) {
        	return;
        }
		GLTextRenderer.this.scale=2.3F;
	  }
	}).start();
  }

  /**
   * Like findCacheSlot, but a full cache is emptied and searched again, so the slot returned is a
   * real index whenever cacheCapacity is above zero.
   */
  public int getCacheSlot(String text, String fontKey) {
    int slot = findCacheSlot(text, fontKey);
    if (slot >= cacheCapacity) {
    	clearCache();
    	slot = findCacheSlot(text, fontKey);
    }
    return slot;
  }

  /**
   * Stores the view and content sizes and rebuilds the matrix at once, so later draws use them.
   */
  public void setViewport(float width, float height, float contentWidth, float contentHeight)
  {
    this.viewWidth = width;
    this.viewHeight = height;
    this.contentWidth = contentWidth;
    this.contentHeight = contentHeight;
    updateMatrix();
  }

  public void clearScreen()
  {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
  }

  /**
   * Holds at most 16 floats, the size of colorBuffer.
   */
  private FloatBuffer toColorBuffer(float[] data) {
    this.colorBuffer.put(data).position(0);
    return this.colorBuffer;
  }

  /**
   * Frees each cached GL texture and nulls its key, which alone marks a slot empty for
   * findCacheSlot; the other parallel arrays are overwritten when a slot is reused.
   */
  public void clearCache()
  {
    for (int i = 0; i < cacheCapacity; i++) {
      this.cacheKeys[i] = null;
      if (this.cacheEntries[i] != null)
        this.cacheEntries[i].deleteTexture();
      this.cacheEntries[i] = null;
    }
  }

  public void fillRect(float x, float y, float width, float height)
  {
    drawQuadWithMatrix(x, y, width, height, 6, this.mvpMatrix);
  }

  /**
   * Draws a full-surface quad in a unit space with y flipped, ignoring translation, rotation and
   * viewport scale. The color it sets remains the vertex color for later draws.
   */
  public void fillScreen(float r, float g, float b, float a) {
    Matrix.orthoM(this.flippedMatrix, 0, 0.0F, 1.0F, 1.0F, 0.0F, -1.0F, 1.0F);
    setColor(r, g, b, a);
    drawQuadWithMatrix(0.0F, 0.0F, 1.0F, 1.0F, 6, this.flippedMatrix);
  }

  /**
   * Null text measures 0; otherwise the width in design units at defaultFontSize and the current
   * scale.
   */
  public float measureWidth(String text, String fontKey){
	if (text == null){ 
		return 0.0F;
	}
    Texture.Size size = measureText(text, this.defaultFontSize, this.scale, getTypeface(fontKey));
    return size.width;
  }

  /**
   * Reorders the four (u,v) corner pairs of t into remappedTexcoords. Flips 0 and 3, and any value
   * outside 0..6, copy them unchanged, and 1, 2, 4, 5 and 6 permute the corners. The returned array
   * is shared and is overwritten by the next call.
   */
  private float[] remapTexcoords(float t[], int flip)
  {
    if ((flip == 0) || (flip == 3) || (flip < 0) || (flip > 6)){
        this.remappedTexcoords[0] = t[0];
        this.remappedTexcoords[1] = t[1];
        this.remappedTexcoords[2] = t[2];
        this.remappedTexcoords[3] = t[3];
        this.remappedTexcoords[4] = t[4];
        this.remappedTexcoords[5] = t[5];
        this.remappedTexcoords[6] = t[6];
        this.remappedTexcoords[7] = t[7];
    }
    // Corner k is the pair at indices 2k and 2k+1. Flip 2 reverses the four corners, 1 swaps
    // corners 0 and 1 and corners 2 and 3, 5 swaps 0 with 2 and 1 with 3, 4 sets corner k from
    // corner k+1, and 6 sets corner k from corner k-1, both modulo 4.
    if (flip == 2){
      this.remappedTexcoords[6] = t[0];
      this.remappedTexcoords[7] = t[1];
      this.remappedTexcoords[4] = t[2];
      this.remappedTexcoords[5] = t[3];
      this.remappedTexcoords[2] = t[4];
      this.remappedTexcoords[3] = t[5];
      this.remappedTexcoords[0] = t[6];
      this.remappedTexcoords[1] = t[7];
    }
    if (flip == 1){
      this.remappedTexcoords[2] = t[0];
      this.remappedTexcoords[3] = t[1];
      this.remappedTexcoords[0] = t[2];
      this.remappedTexcoords[1] = t[3];
      this.remappedTexcoords[6] = t[4];
      this.remappedTexcoords[7] = t[5];
      this.remappedTexcoords[4] = t[6];
      this.remappedTexcoords[5] = t[7];
    }
    if (flip == 5){
      this.remappedTexcoords[4] = t[0];
      this.remappedTexcoords[5] = t[1];
      this.remappedTexcoords[6] = t[2];
      this.remappedTexcoords[7] = t[3];
      this.remappedTexcoords[0] = t[4];
      this.remappedTexcoords[1] = t[5];
      this.remappedTexcoords[2] = t[6];
      this.remappedTexcoords[3] = t[7];
    }
    if (flip == 4){
      this.remappedTexcoords[6] = t[0];
      this.remappedTexcoords[7] = t[1];
      this.remappedTexcoords[0] = t[2];
      this.remappedTexcoords[1] = t[3];
      this.remappedTexcoords[2] = t[4];
      this.remappedTexcoords[3] = t[5];
      this.remappedTexcoords[4] = t[6];
      this.remappedTexcoords[5] = t[7];
    }
    if (flip == 6){
      this.remappedTexcoords[2] = t[0];
      this.remappedTexcoords[3] = t[1];
      this.remappedTexcoords[4] = t[2];
      this.remappedTexcoords[5] = t[3];
      this.remappedTexcoords[6] = t[4];
      this.remappedTexcoords[7] = t[5];
      this.remappedTexcoords[0] = t[6];
      this.remappedTexcoords[1] = t[7];
    }
    return this.remappedTexcoords;
  }

  void setCullFace(boolean enabled){
    this.cullFaceEnabled = enabled;
    if (this.cullFaceEnabled)
      GLES20.glEnable(GLES20.GL_CULL_FACE);
    else
      GLES20.glDisable(GLES20.GL_CULL_FACE);
  }

  /**
   * Allocates a fresh direct buffer sized to data on each call, so any vertex count fits; the two
   * calls in one draw give two separate buffers even though the field keeps only the last.
   */
  public FloatBuffer toVertexBuffer(float[] data)
  {
    this.dynamicBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.dynamicBuffer.put(data).position(0);
    return this.dynamicBuffer;
  }

  /**
   * The values are still on the 0..255 scale that setColor expects.
   */
  public void setColorFromDouble(double r, double g, double b, double a)
  {
    setColor((float)r, (float)g, (float)b, (float)a);
  }

  /**
   * Updates the translation and rebuilds the matrix right away.
   */
  public void setTranslation(float x, float y)
  {
    this.offsetX = x;
    this.offsetY = y;
    updateMatrix();
  }

  /**
   * Uses the first four floats of the quad scratch array; the color buffer holds four colors, of
   * which GL_LINES with two vertices reads two.
   */
  public void drawLine(float x1, float y1, float x2, float y2)
  {
    this.quadPositions[0] = x1;this.quadPositions[1] = y1;this.quadPositions[2] = x2;this.quadPositions[3] = y2;
    GLES20.glUseProgram(this.program);
    GLES20.glVertexAttribPointer(this.vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, toQuadBuffer(this.quadPositions));
    GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, toColorBuffer(this.vertexColors));
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
  }

  /**
   * mode is a GL primitive constant. Corners go (x,y), (x,y+h), (x+w,y+h), (x+w,y), around the
   * rectangle, so the same order serves a line loop and a triangle fan.
   */
  public void drawQuadWithMatrix(float x, float y, float width, float height, int mode, float[] matrix)
  {
	  this.quadPositions[0] = x; this.quadPositions[1] = y;
	  this.quadPositions[2] = x; this.quadPositions[3] = y + height;
	  this.quadPositions[4] = x + width;
	  this.quadPositions[5] = (y + height);
	  this.quadPositions[6] = (x + width);
	  this.quadPositions[7] = y;

    GLES20.glUseProgram(this.program);
    GLES20.glVertexAttribPointer(this.vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, toQuadBuffer(this.quadPositions));
    GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, toColorBuffer(this.vertexColors));
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, matrix, 0);
    GLES20.glDrawArrays(mode, 0, 4);
  }

  /**
   * data holds count (x,y) pairs, and every vertex gets the color of the first entry of
   * vertexColors. Exactly four vertices reuse the shared quad and color buffers; any other count
   * allocates new buffers.
   */
  public void drawVerticesMode(float[] data, int count, int mode) {
    float[] color = new float[count * 4];
    for (int i = 0; i < count; i++) {
      int j = i * 4;
      color[(j + 0)] = this.vertexColors[0];
      color[(j + 1)] = this.vertexColors[1];
      color[(j + 2)] = this.vertexColors[2];
      color[(j + 3)] = this.vertexColors[3];
    }
    GLES20.glUseProgram(this.program);
    if (count == 4){
      GLES20.glVertexAttribPointer(this.vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, toQuadBuffer(data));
      GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, toColorBuffer(color));
    }else{
      GLES20.glVertexAttribPointer(this.vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, toVertexBuffer(data));
      GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, toVertexBuffer(color));
    }
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
    GLES20.glDrawArrays(mode, 0, count);
  }

  /**
   * Mode 6 is GL_TRIANGLE_FAN.
   */
  public void drawVerticesDefault(float[] data, int count)
  {
    drawVerticesMode(data, count, 6);
  }
  /**
   * Places count vertices on an ellipse with radii width and height around (x,y). Because i is
   * incremented before the angle is computed, count 4 gives angles 90, 180, 270 and 360 degrees. A
   * fan from one boundary vertex of this convex outline fills it.
   */
  public void drawPolygon(float x, float y, float width, float height, int count, int mode){
    float[] v = new float[count * 2];
    float[] c = new float[count * 4];
    for (int i = 0; i < count; ){
      int vi = i * 2;
      int ci = i * 4;
      i++;
      // angle of the vertex, starting one step past zero
      double angle = (float)(2.0F / count * i * 3.141592653589793D);
      v[(vi + 0)] = ((float)Math.cos(angle) * width + x);
      v[(vi + 1)] = ((float)Math.sin(angle) * height + y);
      c[(ci + 0)] = this.vertexColors[0];
      c[(ci + 1)] = this.vertexColors[1];
      c[(ci + 2)] = this.vertexColors[2];
      c[(ci + 3)] = this.vertexColors[3];
    }
    GLES20.glUseProgram(this.program);
    GLES20.glVertexAttribPointer(this.vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, toVertexBuffer(v));
    GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, toVertexBuffer(c));
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
    GLES20.glDrawArrays(mode, 0, count);
  }

  public void drawPolygonFan(float x, float y, float width, float height, int count)
  {
    drawPolygon(x, y, width, height, count, 6);
  }

  /**
   * Screen width and height are divided by the texture's scale, turning texture pixels into design
   * units; a scale of 0 leaves them as given. The source rectangle stays in texture pixels until
   * drawCachedGlyph normalizes it.
   */
  public void drawGlyph(Texture r, float x, float y, float w, float h, float x2, float y2, float w2, float h2){
    if (r == null){
      return;
    }
    float dscale = r.scale;
    if (dscale != 0.0D){
      w /= dscale;
      h /= dscale;
    }
    Analytics.setQuadPoints(this.quadPositions, x, y, w, h);
    Analytics.setQuadPoints(this.quadTexcoords, x2, y2, w2, h2);

    drawCachedGlyph(r, this.quadPositions, this.quadTexcoords, this.vertexColors, 4, 6);
  }

  /**
   * w and h multiply half the texture size, so 2 draws it at full getWidth2 by getHeight2 and 1 at
   * half.
   */
  public void drawGlyphSized(Texture r, float x, float y, float w, float h)
  {
    if (r == null) {
      return;
    }
    Analytics.setQuadPoints(this.quadPositions, x, y, r.getWidth2() / 2 * w, r.getHeight2() / 2 * h);
    Analytics.setQuadPoints(this.quadTexcoords, 0.0F, 0.0F, r.getWidth2(), r.getHeight2());

    drawCachedGlyph(r, this.quadPositions, this.quadTexcoords, this.vertexColors, 4, 6);
  }

  /**
   * The caller supplies the eight position floats; the source rectangle is in texture pixels.
   */
  public void drawGlyphWithTexcoords(Texture r, float v[], float x, float y, float w, float h)
  {
    if (r == null) {
      return;
    }

    Analytics.setQuadPoints(this.quadTexcoords, x, y, w, h);

    drawCachedGlyph(r, v, this.quadTexcoords, this.vertexColors, 4, 6);
  }

  /**
   * For a four-vertex draw t is in texture pixels and goes through flip remapping.
   */
  public void drawGlyphMatrix(Texture r, float v[], float t[])
  {
    if (r == null) {
      return;
    }
    drawCachedGlyph(r, v, t, this.vertexColors, 4, 6);
  }

  /**
   * For four vertices the texcoords are remapped by flipMode and divided by the texture size: on a
   * 64-wide texture, u = 32 becomes 0.5. Other vertex counts pass texcoords through unchanged. A
   * texture with a second id uses program 2 when hasMask is true and program 1 otherwise; a
   * texture without one uses program 0.
   */
  public void drawCachedGlyph(Texture r, float positions[], float texcoord[], float colors[], int vcount,int ecount)
  {
    if (r == null) {
      return;
    }
    int i = 0;
    if (vcount == 4)
    {
      // The flip mode is the texcoord corner order here: it reorders or mirrors the glyph's
      // texture corners.
      remapTexcoords(texcoord, this.flipMode);
      i = 0;
      while (i < 4)
      {
        int ii = i * 2;
        this.remappedTexcoords[(ii)] /= r.getWidth2();
        this.remappedTexcoords[(ii + 1)] /= r.getHeight2();

        i++;
      }

    }

    int in;
    if (r.getTextureId(1) != -1) {
      in = r.hasMask() ? 2 : 1;
      GLES20.glUseProgram(this.programs[in]);
      // Rebinding and resetting samplers is skipped when the same first texture id is still bound
      // for this path. The masked path uses units 0 and 1 and the plain path unit 2, so switching
      // paths does not disturb the other path's binding.
      if (boundTextures[1] != r.getTextureId(0))
      {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.getTextureId(0));
        GLES20.glUniform1i(this.textureUniforms[in], 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.getTextureId(1));
        GLES20.glUniform1i(this.alphaMaskUniforms[in], 1);
        boundTextures[1] = r.getTextureId(0);
      }
    } else {
      GLES20.glUseProgram(this.programs[0]);
      if (boundTextures[0] != r.getTextureId(0))
      {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.getTextureId(0));
        GLES20.glUniform1i(this.textureUniforms[0], 2);
        boundTextures[0] = r.getTextureId(0);
      }
      in = 0;
    }

    if (vcount == 4){
      GLES20.glVertexAttribPointer(this.positionAttribs[in], 2, GLES20.GL_FLOAT, false, 0, toQuadBuffer(positions));
      GLES20.glVertexAttribPointer(this.texcoordAttribs[in], 2, GLES20.GL_FLOAT, false, 0, toTexcoordBuffer(this.remappedTexcoords));
      GLES20.glVertexAttribPointer(this.colorAttribs[in], 4, GLES20.GL_FLOAT, false, 0, toColorBuffer(colors));
    }else{
      GLES20.glVertexAttribPointer(this.positionAttribs[in], 2, GLES20.GL_FLOAT, false, 0, toVertexBuffer(positions));
      GLES20.glVertexAttribPointer(this.texcoordAttribs[in], 2, GLES20.GL_FLOAT, false, 0, toVertexBuffer(texcoord));
      GLES20.glVertexAttribPointer(this.colorAttribs[in], 4, GLES20.GL_FLOAT, false, 0, toVertexBuffer(colors));
    }
    GLES20.glUniformMatrix4fv(this.mvpUniforms[in], 1, false, this.mvpMatrix, 0);
    // ecount is the primitive mode, 6 (GL_TRIANGLE_FAN) from every caller in this class.
    GLES20.glDrawArrays(ecount, 0, vcount);
  }

  /**
   * Left edge at x; height and texture height are trimmed by 5 as in drawEntry.
   */
  public void drawGlyphAt(Texture r, float x, float y){
    if (r == null) {
      return;
    }
    drawGlyph(r, x, y, r.getWidth2(), r.getHeight2() - 5, 0.0F, 0.0F, r.getWidth2(), r.getHeight2() - 5);
  }

  public void setDebugSize(int size){
    this.debugSize = size;
    this.debugString = new Texture(this, this.debugSize, this.scale);
  }

  /**
   * Null returns 0 here, while empty text returns x from drawTextWithKey.
   */
  public float drawText(String text, float x, float y)
  {
    if (text == null){
      return 0.0F;
    }
    return drawTextWithKey(text, x, y, 0, null);
  }

  public float drawTextAligned(String text, float x, float y, int align){
    return drawTextWithKey(text, x, y, align, null);
  }

  /**
   * Align 0 draws from x and returns x plus the full width, the right edge. Align 1 centers on x
   * and returns x plus half the width, which is the right edge of centered text. Any other align
   * returns 0 without drawing, though the cache slot has already been filled. When the cache is
   * full it is cleared and the call repeats; slot 0 is then free, so it does not recurse again.
   */
  public float drawTextWithKey(String text, float x, float y, int align, String fontKey){
    if ((text == null) || (text.length() == 0)) {
      return x;
    }
    float totalWidth = 0.0F;
    int i = findCacheSlot(text, fontKey);
    if (i >= cacheCapacity){
      clearCache();
      return drawTextWithKey(text, x, y, align, fontKey);
	}
    if (align == 0){
      drawGlyphAt(this.cacheEntries[i], x, y);
      totalWidth = this.cacheEntries[i].getSize().width;
	} else {
		if (align == 1){
        drawEntry(this.cacheEntries[i], x, y);
        totalWidth = this.cacheEntries[i].getSize().width / 2;
		} else {
			return 0.0F;
		}
	}
    return x + totalWidth;
  }

  /**
   * Measures at scale * fontSize pixels, adds the typeface offset per character scaled by
   * fontSize/20, and divides by scale to get design units. Example: size 16, scale 2, 100 measured
   * pixels, 5 characters, offset 1 gives 100 + 5*1*2*16/20 = 108, then width 54. The height is
   * fontSize itself.
   */
  public Texture.Size measureText(String text, int fontSize, float scale, Typeface typeface)
  {
    Paint paint = new Paint();
    paint.setTextSize(scale * fontSize);
    paint.setAntiAlias(true);
    paint.setTypeface(typeface);
    float width = (paint.measureText(text) + text.length() * getTypefaceOffset(typeface) * scale * fontSize / 20.0F) / scale;
    return new Texture.Size((int)width, fontSize);
  }

  /**
   * Gives the font size in design units, defaultFontSize for null text as well.
   */
  public float measureHeight(String text, String fontKey){
    if (text == null) {
      return this.defaultFontSize;
    }
    Texture.Size size = measureText(text, this.defaultFontSize, this.scale, getTypeface(fontKey));
    return size.height;
  }

  /**
   * Treats r as a strip of digit cells wstep wide, digit d starting at d*wstep. Digits are peeled
   * from least significant, each placed hstep apart from the right. Example: 305 at x=0 with hstep
   * 10 puts 5 at 20, 0 at 10 and 3 at 0, and returns 30.
   */
  public float drawNumber(Texture r, long value, float x, float y, int wstep, int hstep){
	String number=String.valueOf(value);
	int digits = number.length();
	this.digitIndex = 0;
	while (this.digitIndex < digits){
		drawGlyph(r, x + (digits - this.digitIndex - 1) * hstep, y, wstep, r.getHeight2(), value % 10L * wstep, 0.0F, wstep, r.getHeight2());
	    this.digitIndex += 1;
	    value /= 10L;
	}
	return x + digits * hstep;
  }

  /**
   * debugString must be non-null; setDebugSize and rebuildDebugString create it. Its digitWidth is
   * the cell width and its digitHeight the advance between digits.
   */
  public float drawLong(long value, float x, float y)
  {
    return drawNumber(this.debugString, value, x, y, this.debugString.digitWidth, this.debugString.digitHeight);
  }

  /**
   * The part after the dot is the remaining kilobytes, 0..1023, not a decimal fraction: 1.5 MB
   * (1572864 bytes) prints as 1.512.
   */
  public void logMemoryInfo()
  {
    ActivityManager activityManager = (ActivityManager)this.owner.activity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = 	new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    Log.v("MemoryInfo", "\u5229\u7528\u53ef\u80fd\u306a\u7a7a\u304d\u30e1\u30e2\u30ea[MB] = " + (int)(memoryInfo.availMem / 1024L / 1024L) + "." + (int)(memoryInfo.availMem / 1024L % 1024L));
    Log.v("MemoryInfo", "\u843d\u3061\u308b\u30e1\u30e2\u30ea[MB] = " + (int)(memoryInfo.threshold / 1024L / 1024L));
   }

 /**
  * Logs any info log even when compiling succeeds. On failure the shader is deleted and -1 is
  * returned in place of an id.
  */
 private int compileShader(int type, String source) {
    int shaderId = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shaderId, source);
    GLES20.glCompileShader(shaderId);

    final int[] shaderLogLength = new int[1];
    GLES20.glGetShaderiv(shaderId, GLES20.GL_INFO_LOG_LENGTH, shaderLogLength, 0);
    if (shaderLogLength[0] > 0) {
      String shaderLog = GLES20.glGetShaderInfoLog(shaderId);
      Log.e("GLRenderer", "Shader compile log:" + shaderLog);
    }

    final int[] status = new int[1];
    GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      Log.e("GLRender", "Couldn't compile shader");
      GLES20.glDeleteShader(shaderId);
      shaderId = -1;
    }
    return shaderId;
  }
 /**
  * Supplies config, the view, activity and utils, and receives the screen and game sizes, offsets
  * and view bounds that resize computes.
  */
 private GameContext owner;
}
