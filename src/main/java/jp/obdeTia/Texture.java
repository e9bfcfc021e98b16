/*
 * Loads images, ETC1 data, text strings and the digits 0–9 into OpenGL ES 2.0 textures, each with
 * an optional second "_alpha" mask texture. Loaders build a TextureData holding bitmaps or ETC1
 * data in slot 0 (image) and slot 1 (mask), padding bitmaps to power-of-two sizes. uploadTexture
 * then creates GL ids and uploads each slot. It keeps the data as textureData, which the getters,
 * reload and deleteTexture read. The GL calls need a current GL context, so construction, reload
 * and deleteTexture belong on the rendering thread.
 */
package jp.obdeTia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.ETC1Util.ETC1Texture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Texture {
	
	/**
	 * Renderer supplying typefaces, outline colors, letter spacing and memory logging; also set
	 * when loading fails.
	 */
	private GLTextRenderer renderer;
	/**
	 * Scale last used by renderText or renderDigits; text sizes are multiplied by it and
	 * originalSize widths divided by it.
	 */
	public float scale = 0f;

	/**
	 * Min and mag filter pair kept so reload can reapply it; only stored when init receives data.
	 */
	private int[] filter;
	public TextureData textureData;
	
	/**
	 * Index 0 is the image texture and 1 the mask; an unused slot still holds -1.
	 */
	public int getTextureId(int index)
	{
		if(textureData == null)return -1;
		else return textureData.textureIds[index];
	}
	
	/**
	 * Size of the source image before power-of-two padding; 0x0 when nothing is loaded and for
	 * digit textures, which never set it.
	 */
	public Size getSize()
	{
		if(textureData == null)return new Size(0,0);
		else return textureData.originalSize;
	}
	/**
	 * Size of the last uploaded slot, which is power-of-two padded for bitmaps.
	 */
	public int getHeight2()
	{
		if(textureData == null)return 0;
		else return textureData.size.height;
	}
	public int getWidth2()
	{
		if(textureData == null)return 0;
		else return textureData.size.width;
	}
	
	public boolean hasMask()
	{
		if(textureData == null)return false;
		
		 return "".equals(textureData.types[1]);
	}
	
	/**
	 * True if a drawable resource named headerText+resName exists, or a .pkm file of that name
	 * exists in the base directory.
	 */
	private static boolean hasTextureFile(Context context,String resName,String headerText)
	{
		if(context.getResources().getIdentifier(headerText+resName, "drawable", context.getPackageName())>0)return true;
		else if(new File(GameContext.getBaseDir(context)+headerText+resName+".pkm").exists())return true;
		
		return false;
	}
	
	public static TextureData loadTexture(GLTextRenderer gl,Context context,String resName)
	{
		final String etc1Head = "etc1_";
		
		// ETC1 data wins whenever an "etc1_" file or resource exists; otherwise a PNG or drawable
		// bitmap is loaded.
		return hasTextureFile(context,resName,etc1Head) ? loadEtc1Texture(gl, context, resName) : loadBitmapTexture(gl,context,resName);
	}
	
	public static TextureData loadEtc1Texture(GLTextRenderer gl,Context context,String resName)
	{
		final String etc1Head = "etc1_";
		TextureData data = new TextureData();
		data.name = resName;
		data.types[0] = etc1Head;
		InputStream is = null;
		
        try{
        	// A file in the base directory takes precedence over the packaged drawable of the same
        	// name.
        	File f = new File(GameContext.getBaseDir(context)+etc1Head+resName+".pkm");
        	if(f.exists())
        	{
        		is = new FileInputStream(f);
        	}
        	else
        	{
        		int resID = context.getResources().getIdentifier(etc1Head+resName, "drawable", context.getPackageName());
        		if(resID > 0)is = context.getResources().openRawResource(resID);
        	}
        	if(is != null)
        	{
				// Parses the PKM stream; originalSize is taken from the decoded header width and
				// height.
				data.etc1Textures[0] = ETC1Util.createTexture(is);
				if(data.etc1Textures[0]!=null)data.originalSize = new Size(data.etc1Textures[0].getWidth(),data.etc1Textures[0].getHeight());	
        	} 
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	DebugLog.log("makeTexturableETC1:"+e.toString());
        }
        finally
        {
        	if(is != null)
        	{
		        try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
        	}
        }
        
        // Returns null when neither source exists or parsing failed, so callers pass null on to
        // init, which then uploads nothing.
        if(data.etc1Textures[0]==null)return null;

        loadAlphaMask(data,gl,context,resName);
        
        
        return data;
	}
	
	public static boolean hasTexture(Context context,String resName)
	{
		final String etc1Head = "etc1_";
		
		// Checks the plain name first, then the "etc1_" variant.
		if(hasTextureFile(context,resName,"")) return true;
		else if(hasTextureFile(context,resName,etc1Head)) return true;

		return false;
	}
	
	/**
	 * Rounds the largest argument up to a power of two. Examples: 100 becomes 128, 64 stays 64,
	 * and 0 stays 0. Values above 1<<30 are clamped to 1<<30.
	 */
	private static int nextPowerOfTwo(int... n){
		n = new int[]{max(n)};
		if(n[0] > 0 && !isPowerOfTwo(n[0])){
			int p = 0;
			for(int i = 2; i<31;i++){
				p=1<<i;
				if(p > n[0])return p;
			}
			// 上限を超えた場合は最大値
			n[0] = p;
		}
		return n[0];
	}
	
	
	/**
	 * Plain pixel dimensions; the fields are mutable and shared by reference through getSize.
	 */
	public static class Size {
		Size(int w,int h){
			width = w;height = h;
		}
		public int width=0,height=0;
	}
	
	public static class TextureData
	{
		String name="";
		/**
		 * Per-slot format: "" means bitmap, "etc1_" means ETC1; a null mask entry means there is
		 * no mask, so uploadTexture handles only slot 0.
		 */
		String[] types={"",null};
		int[] textureIds = {-1,-1};
		Size originalSize = new Size(0,0);
		Size size = new Size(0,0);	// power of two size
		Bitmap[] bitmaps={null,null};
		ETC1Util.ETC1Texture[] etc1Textures={null,null};

	}

	/**
	 * Reloads from the stored name and re-uploads with the saved filter. Text, digit and bitmap
	 * textures have an empty name, so this does nothing for them.
	 */
	public void reload(Context context)
	{
		if(textureData == null)return;
		final String etc1Head = "etc1_";
		
		if(AppConfig.debugMode) {renderer.logMemoryInfo();Log.v("MemoryInfo"," remake "+textureData.name);}
		
		if(textureData.name.length() > 0){
			if(hasTextureFile(context,textureData.name,etc1Head)) init(renderer,loadEtc1Texture(renderer, context, textureData.name),filter);
			else init(renderer,loadBitmapTexture(renderer,context,textureData.name),filter);
		}
	}
	
	/**
	 * コンストラクタ(テクスチャデータから作成)
	 */
	public Texture(GLTextRenderer gl,TextureData td,int[] filter)
	{
		init(gl,td,filter);
	}
	
	/**
	 * Stores the renderer before the null check so a failed load still leaves a usable renderer
	 * reference.
	 */
	private void init(GLTextRenderer gl,TextureData td,int[] filter)
	{
		renderer = gl;
		if(td==null)return;

		this.filter = filter;
		uploadTexture(td,filter);
	}
	
	/**
	 * コンストラクタ(ドローアブルから作成) 
	 */
	public Texture(GLTextRenderer gl,Context context, String resName)
	{
		final String etc1Head = "etc1_";
		if(AppConfig.debugMode) {Log.v("MemoryInfo","↓"+resName);gl.logMemoryInfo();}
		
		// Uses linear filtering for both minification and magnification.
		if(hasTextureFile(context,resName,etc1Head)) init(gl,loadEtc1Texture(gl, context, resName),new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
		else init(gl,loadBitmapTexture(gl,context,resName),new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
		
	}

	/**
	 * コンストラクタ(ドローアブルから作成) 
	 */
	public Texture(GLTextRenderer gl,Context context, String resName,int[] filter)
	{
		final String etc1Head = "etc1_";
		if(AppConfig.debugMode) {Log.v("MemoryInfo","↓"+resName);gl.logMemoryInfo();}
		
		if(hasTextureFile(context,resName,etc1Head)) init(gl,loadEtc1Texture(gl, context, resName),filter);
		else init(gl,loadBitmapTexture(gl,context,resName),filter);
	}

	
	/**
	 * テクスチャID生成
	 */
	private void uploadTexture(TextureData data,int[] filter)
	{
		if(data==null)return;

		textureData = data;
		
		// Runs for slot 0 and, when a mask type is set, for slot 1.
		for(int i=0;i<(data.types[1]==null?1:2);i++) {
			
			// Writes the new GL name directly into textureIds[i].
			GLES20.glGenTextures(1, data.textureIds, i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, data.textureIds[i]);
			// The bind above lands on whichever texture unit is active, so both cached binding
			// slots are cleared and the next draw binds this texture on its own unit.
			GLTextRenderer.boundTextures[0] = GLTextRenderer.boundTextures[1] = -1;

			if(filter != null)
			{
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,	filter[0]);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,	filter[1]);
			}
			else
			{
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,	GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,	GLES20.GL_LINEAR);
			}
			
			// Bitmaps are uploaded and then recycled, so slot bitmaps are unusable after upload
			// and reload must decode them again.
			if(data.types[i].equals(""))
			{
				// size is overwritten per slot, so when a mask exists it ends up holding the
				// mask's dimensions.
				data.size = new Size(data.bitmaps[i].getWidth(), data.bitmaps[i].getHeight());
				
				// RGB_565 is chosen for images that have a separate mask, so no alpha channel is
				// uploaded for them.
				if (data.bitmaps[i].getConfig() == Config.RGB_565) {
					// 色深度の少ないビットマップをテクスチャとして読み込む
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,data.bitmaps[i], 0);
				}
				else if(data.bitmaps[i].getConfig() == Config.ALPHA_8){
					// ALPHA_8 bitmaps are the decoded "_alpha" masks, uploaded as single-channel
					// alpha.
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA,
							data.bitmaps[i], 0);
				}
				else {
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, data.bitmaps[i], 0);
				}
				
				data.bitmaps[i].recycle();
				data.bitmaps[i] = null;
			}
			else if(data.types[i].equals("etc1_"))
			{
				ETC1Texture t = data.etc1Textures[i];
				data.size = new Size(t.getWidth(), t.getHeight());

				// ETC1 data is uploaded compressed at mip level 0, with the buffer capacity as the
				// byte size.
				GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 
											0,					//  level
										    ETC1.ETC1_RGB8_OES,	//  internal format
										    t.getWidth(), 				// width
										    t.getHeight(),  			// height
										    0,					//  border
										    t.getData().capacity(),		// image size
										    t.getData()				  // image data
										);
			}
			
		}
		if(AppConfig.debugMode) {renderer.logMemoryInfo();Log.v("MemoryInfo","↑"+data.name);}
		
	}
	
	
	/**
	 * コンストラクタ(文字列をテクスチャ化) 
	 */
	public Texture(GLTextRenderer gl,String string ,int size,float scale,Typeface typeface)
	{
		if(AppConfig.debugMode) Log.v("MemoryInfo","String= "+string);
		renderer = gl;
		// No filter is passed, so the text texture gets linear filtering.
		uploadTexture(renderText(string ,size,scale,typeface),null);
	}
	
	/**
	 * コンストラクタ(数字をテクスチャ化) 
	 */
	public Texture(GLTextRenderer gl,int size,float scale)
	{
		renderer = gl;
		uploadTexture(renderDigits(size,scale),null);
	}
	
	/**
	 * コンストラクタ(ビットマップから作成作成)
	 */
	public Texture(GLTextRenderer gl,Bitmap b)
	{
		renderer = gl;

		uploadTexture(createFromBitmap(b),null);
	}
	
	/**
	 * Starts from 0, so empty or all-negative input returns 0.
	 */
	private static int max(int... args)
	{
		int ret = 0;

		for (int i = 0; i < args.length; i++) {
			ret = Math.max(ret, args[i]);
		}

		return ret;
	}
	
	private static boolean isPowerOfTwo(int v)
	{
		// v & (v-1) clears the lowest set bit; it is zero only when exactly one bit is set, e.g.
		// 64 & 63 == 0 but 96 & 95 == 64.
		return v > 0 && (v & (v-1)) == 0;
	}
	
	/*
	 * ドローアブルよりテクスチャデータ生成
	 */
	private static TextureData loadBitmapTexture(GLTextRenderer gl,Context context,String name)
	{
		TextureData data = new TextureData();
		data.name = name;

		Options options = new Options();
		// Disables density scaling so the decoded pixels match the source file.
		options.inScaled = false;
		options.inPreferredConfig = Config.ARGB_8888;	//ベースの色モード
		// Chooses the decode format. RGB_565 is used when a companion mask exists, since alpha
		// comes from the mask. ALPHA_8 is used for the mask itself. Otherwise the format is
		// ARGB_8888.
		if(hasTexture(context,name+"_alpha")) options.inPreferredConfig = Config.RGB_565;	//ベースの色モード
		if(name.endsWith("_alpha"))options.inPreferredConfig = Config.ALPHA_8;
		DebugLog.logTagged("makeTexturableBmp",name,options.inPreferredConfig);

        Bitmap bitmap = null;

        File f = new File(GameContext.getBaseDir(context)+name+".png");
    	if(f.exists()){
    		bitmap = BitmapFactory.decodeFile(f.getPath(),options);
    	}
		if(bitmap==null){
			int id = context.getResources().getIdentifier(name, "drawable", context
					.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		}
		if (bitmap != null) {
        	int width = bitmap.getWidth(), height = bitmap.getHeight();

        	data.originalSize = new Size(width,height);

        	// Only an ARGB_8888 bitmap with power-of-two sides is kept as decoded. Others are
        	// copied into a power-of-two bitmap of the chosen config; for example, 100x60 becomes
        	// 128x64 with the image at the top-left and the rest transparent.
        	if (isPowerOfTwo(height) && isPowerOfTwo(width) && options.inPreferredConfig == Config.ARGB_8888) {
        		data.bitmaps[0] = bitmap;
        	} else {
        		final Bitmap b2 = Bitmap.createBitmap(nextPowerOfTwo(width),nextPowerOfTwo(height),options.inPreferredConfig);
        		final Canvas c=new Canvas(b2);
        		// Source and destination rects are both the canvas size, so pixels are copied 1:1
        		// without scaling.
        		c.drawBitmap(bitmap,
                         new Rect(0, 0, c.getWidth(), c.getHeight()),
                         new Rect(0, 0, c.getWidth(), c.getHeight()),
                         null);
        		data.bitmaps[0] = b2;
        		bitmap.recycle();
        	}	
		}
		
		if(data.bitmaps[0]==null)return null;
        
		loadAlphaMask(data,gl,context,name);

		
		return data;
	}
	
	/**
	 * Attaches a mask named resName+"_alpha" in slot 1. An ETC1 mask takes priority over a bitmap
	 * one, and if neither loads, types[1] stays null.
	 */
	private static void loadAlphaMask(TextureData data,GLTextRenderer gl,Context context,String resName)
	{

		if(hasTextureFile(context,resName+"_alpha","etc1_")){
			TextureData d = loadEtc1Texture(gl, context, resName+"_alpha");

			if(d!=null)
			{
				data.etc1Textures[1] = d.etc1Textures[0];
				data.types[1] = "etc1_";
			}
		}
		else if(hasTextureFile(context,resName+"_alpha","")){
			TextureData d = loadBitmapTexture(gl,context,resName+"_alpha");
			if(d!=null)
			{
				data.bitmaps[1] = d.bitmaps[0];
				data.types[1] = "";
			}
		}
	}
	
	/**
	 * Takes ownership of the bitmap. A power-of-two bitmap is used directly and recycled after
	 * upload; any other is copied into an ARGB_8888 power-of-two bitmap and recycled at once.
	 */
	private TextureData createFromBitmap(Bitmap bitmap)
	{
		TextureData data = new TextureData();
		
		if (bitmap != null) {
        	int width = bitmap.getWidth(), height = bitmap.getHeight();

        	data.originalSize = new Size(width,height);

        	if (isPowerOfTwo(height) && isPowerOfTwo(width)) {
        		data.bitmaps[0] = bitmap;
        	} else {
        		final int nw = nextPowerOfTwo(width),nh = nextPowerOfTwo(height);
        		final Bitmap b2 = Bitmap.createBitmap(nw,nh,Config.ARGB_8888);
        		final Canvas c=new Canvas(b2);
        		
           		c.drawBitmap(bitmap,0,0, null);
           		
        		data.bitmaps[0] = b2;
        		bitmap.recycle();
        	}	
		}
		
		if(data.bitmaps[0]==null)return null;
        
		
		return data;
	}

    /*
     * 文字列よりテクスチャデータ生成
     */
    TextureData renderText(String string ,int size,float scale,Typeface typeface)
    {
		TextureData data = new TextureData();

        this.scale = scale;

        final Paint paint = new Paint();

        // With size 20 and scale 2, textSize is 40, so the bitmap height is
        // nextPowerOfTwo(40+10)=64 when there is no outline.
        float textSize = size*scale;
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        
        float space = 0;
    	// An outline needs space pixels of margin on every side, so widths and heights get 2*space
    	// added.
    	if(renderer.letterSpacing != 0f){
    		space = renderer.scale*renderer.letterSpacing;
    	}

    	
        final float typefaceOffset = renderer.getTypefaceOffset(typeface);
        // A nonzero per-typeface offset switches to drawing one character at a time, widening each
        // by charWidth.
        if(typefaceOffset != 0f)
        {
        	// 文字ごとにレンダリング
        	float charWidth = typefaceOffset*scale*size/20f;
        	
        	data.bitmaps[0] = Bitmap
                            .createBitmap(
                                          nextPowerOfTwo((int)(paint.measureText(string)+charWidth*string.length()+2*space)),
                                          nextPowerOfTwo((int)(textSize+2*space)+10),
                                          Bitmap.Config.ARGB_8888);
            final Canvas c=new Canvas(data.bitmaps[0]);

        	float xpos = 0;
        	for (int i = 0; i < string.length(); i++) {
        		String cString = string.substring(i,i+1);
    			float w  = paint.measureText(cString);
    			// Zero-width characters, such as a space in some fonts, are given 16 pixels so
    			// they still advance.
    			if(w==0f)w = 16f;
                
                // 書体ごとの追加幅を加える
                w += charWidth;

    			if(renderer.letterSpacing != 0f)
    			{
    				//縁取り = 周囲に描画
    				int[][] rgb = renderer.indexColorTable;

    				// Palette entry 0 is the outline color, drawn at eight diagonal and orthogonal
    				// offsets; entry 1 is the fill drawn on top.
    				paint.setColor(Color.rgb(rgb[0][0], rgb[0][1], rgb[0][2]));
    				int[][] offsets =   {
								    { -1,-1 },
								    { -1, 1 },
								    { 1, -1 },
								    { 1, 1 },
    								{ 1, 0 },
    								{ 0, 1 },
								    { -1, 0 },
								    { 0, -1 },
								    { 0, 0 }
    							  };
    				for(int ii = 0 ; ii < 8;ii++)
    				{
    	        		c.drawText(cString,
    	        				   xpos + space + offsets[ii][0]*renderer.scale*renderer.letterSpacing,
    			                   -paint.ascent() + renderer.getTypefaceSpacing(typeface)*scale*size/20f + space + offsets[ii][1]*renderer.scale*renderer.letterSpacing,
    			                   paint);
    				}
    				// パレットNo.の色文字を描画
    				paint.setColor(Color.rgb(rgb[1][0], rgb[1][1], rgb[1][2]));
    			}

    			// The baseline is placed at -ascent (ascent is negative) below the top. It is
    			// shifted by the typeface spacing scaled like charWidth, plus the outline margin.
    			c.drawText(cString, xpos+space, -paint.ascent() + renderer.getTypefaceSpacing(typeface)*scale*size/20f +space, paint);
    			xpos  += w;
			}
        	
        	// Width is stored in unscaled units, so it is the total advance divided by scale;
        	// height is the requested size.
        	data.originalSize = new Size((int)(xpos / scale),size);
        	return data;
        }
        

		// Single-pass path: the whole string is drawn at once, and the width is measured once.
		float w  = paint.measureText(string);
		if(w==0f)w = 16f;//スペース対策

		data.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo((int)(w+2*space)), 
											  nextPowerOfTwo((int)(textSize+2*space)+10),
											  Bitmap.Config.ARGB_8888);
    
       final Canvas c=new Canvas(data.bitmaps[0]);
    	if(renderer.letterSpacing != 0f)
    	{
    		//縁取り = 周囲に描画
			int[][] rgb = renderer.indexColorTable;

			paint.setColor(Color.rgb(rgb[0][0], rgb[0][1], rgb[0][2]));
    		
			int[][] offsets =   {
							    { -1,-1 },
							    { -1, 1 },
							    { 1, -1 },
							    { 1, 1 },
								{ 1, 0 },
								{ 0, 1 },
							    { -1, 0 },
							    { 0, -1 },
							    { 0, 0 }
						  };
    		for(int i = 0 ; i < 8;i++)
    		{
        		c.drawText(string, space + offsets[i][0]*renderer.scale*renderer.letterSpacing, -paint.ascent() + renderer.getTypefaceSpacing(typeface)*scale*size/20f + space + offsets[i][1]*renderer.scale*renderer.letterSpacing, paint);
    		}

			// パレットNo.の色文字を描画
    		paint.setColor(Color.rgb(rgb[1][0], rgb[1][1], rgb[1][2]));
    	}
    	
		
        c.drawText(string, space, -paint.ascent()+renderer.getTypefaceSpacing(typeface)*scale*size/20f+space, paint);

    	// As in the per-character path, the width is converted back to unscaled units.
    	data.originalSize = new Size((int)(w / scale),size);

        return data;

    }
    
    /*
     * 数字よりテクスチャデータ生成
     */
    int digitWidth,digitHeight;
    
    /**
     * Draws 0–9 left to right in equal cells of digitWidth. For example, a widest digit of 11
     * pixels gives digitWidth 12 and a 120-pixel strip padded to 128, so digit i starts at x =
     * 12*i.
     */
    TextureData renderDigits(int size,float scale)
    {
		TextureData data = new TextureData();

        this.scale = scale;
        
        DebugLog.logTagged("stringScale",this.scale);

        final Paint paint = new Paint();

		float textSize = size*scale;
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTypeface(renderer.getTypeface(null));
        paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        
        int maxDigitWidth = 0;
        
        // One pixel of gap is added to each cell so neighbouring digits don't touch.
        int spacing = 1;
        
        for(int i = 0;i < 10;i++)
        {
        	int w = (int)paint.measureText(""+i);
        	if(maxDigitWidth < w)maxDigitWidth = w;
        }

		digitWidth = maxDigitWidth+spacing;
		// Derived from the cell width divided by scale, not from the font height.
		digitHeight = (int)(digitWidth/scale);

		data.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo(digitWidth*10),
											  nextPowerOfTwo((int)textSize+10),
											Bitmap.Config.ARGB_8888);
        
        final Canvas c=new Canvas(data.bitmaps[0]);
        
		for(int i = 0;i < 10;i++)
		{
			final String n=""+i;
	        c.drawText(n, digitWidth*(i), -paint.ascent()+renderer.getTypefaceSpacing(renderer.getTypeface(null))*scale*size/20f, paint);
		}
		
        
        return data;

    }
    
    public void deleteTexture()
    {
		if(textureData == null)return;
		// Deletes both slots; textureData stays set, so the getters still return the old ids
		// afterwards.
		GLES20.glDeleteTextures(2,textureData.textureIds,0);
		if(AppConfig.debugMode) Log.v("MemoryInfo","deleteTexture "+textureData.name+"   ID:"+textureData.textureIds[0]+"  maskID:"+textureData.textureIds[1]);
    }

}
