import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    //Total number of unique frames.
    int frameCount;
    
    byte[] pixelIndices;
    byte[] frameSizes;
    int currentFrame = -1;
    Image[] frameImages;
    int[][] frameBuffers;
    int[][] palettes;
    /**
     * Shared by every sheet: frames of up to 2048 pixels decode into it, and larger frames get
     * their own array.
     */
    static int[] sharedBuffer = new int[2048];
    int[] pixelBuffer;
    
    //fade level each image was built with
    int[] frameTags;
    int[] cacheSlots;
    int cacheCursor;
    int cacheSize;
    
    int[][][] paletteCache;
    
    //0x400 or 0x200000 etc.
    int flags;
    
    int fixedWidth;
    int fixedHeight;
    int dataSize;
    int shift;
    int mask;
    int frameWidth;
    int frameHeight;
    int[] partSelection;
    boolean overlayEnabled = false;
    boolean keepCopies = false;
    int[] fadeTable;
    
    int[] frameOffsets;
  
    //load sprite data from a resource file.
    public final void loadResource(String stringResouce){
      
      try {
        //get an inputstream from the jar's resource
        DataInputStream dataInputStream =
          new DataInputStream(stringResouce.getClass().getResourceAsStream(stringResouce));
        
        readStream(dataInputStream);
        dataInputStream.close();
        
      } catch(Exception exception) {
      GameCanvas.playerName = exception.getMessage();
      } 
    }
  
  
    private void readStream(DataInputStream dataBuffer){
      
      int i3; 
      try {
        
        //format flags
        flags = dataBuffer.readInt();
        
        readHeader(dataBuffer);
        
        // With this flag the frame count and a width and height byte per frame follow the header.
        // Otherwise frameCount comes from the fixed-size header.
        if((flags & 0x80000) != 0){
          
          frameCount = dataBuffer.readUnsignedShort();
          
          //width and height of every frame
          frameSizes = new byte[frameCount * 2];
          
          dataBuffer.readFully(frameSizes);
        }
        
        frameOffsets = new int[frameCount];
      
        i3 = 0;
        
        //start offset of every frame's pixel data
        for(int p = 0; p < frameCount; p++){
          // Offsets add up the data sizes. For example, sizes 10 and 20 give offsets 0 and 10.
          frameOffsets[p] = i3;
          
          //fixed-size frames: 256 bytes each
          if((flags & 0x400) != 0){ i3 += 256; }
          
          //8-bit data size
          else if(0 == (flags & 0x200000)){
            i3 += dataBuffer.read();
          }
          
          //16-bit data size
          else{ 
            i3 += dataBuffer.readUnsignedShort();
          }
        }
        
        selectPalette(0);
        
      } catch(Exception ex) {
        
      ex.printStackTrace();
      }
      
      System.gc();
    }

  
    private void readHeader(DataInputStream dataBuffer){
      
      try {
        int colorCount, paletteCount;
        if((flags & 0x400) != 0){
          
          fixedWidth = dataBuffer.read() & 0xff;
          fixedHeight = dataBuffer.read() & 0xff;
          frameCount = dataBuffer.readShort() & 0xffff;
        }
        else{
          
          //bits of each byte used for the palette index
          shift = dataBuffer.read() & 0xff;
          
          // The low shift bits hold the palette index and the high bits hold the run length. For
          // example, shift 5 gives mask 0x1f.
          mask = 0xff >> (8 - shift);
        }
        
        dataSize = dataBuffer.readInt();
        
        //palettes of ARGB 4444 colors
        palettes = new int[dataBuffer.read() & 0xff][];
       
        //number of colors per palette
        colorCount = dataBuffer.read() & 0xff;
        
        paletteCount = palettes.length;
        for(int p = 0; p < paletteCount; p++){
          
          palettes[p] = new int[colorCount];
          for(int c = 0; c < colorCount; c++){
            //16-bit 4a4r4g4b color
            
            int i3 = dataBuffer.readUnsignedShort();
            
            //A
            palettes[p][c] = ((i3 & 0xf000) >>> 12) * 0x11 << 24;
            
            //R
            palettes[p][c] |= ((i3 & 0x0f00) >> 8) * 0x11 << 16;
            
            //G
            palettes[p][c] |= ((i3 & 0x00f0) >> 4) * 0x11 << 8;
            
            //B
            palettes[p][c] |= ((i3 & 0x000f) >> 0) * 0x11;
            // Opaque magenta gets alpha 0, so it is transparent, and later checks still match it
            // on the low 24 bits.
            if(palettes[p][c] == 0xffff00ff){ palettes[p][c] = 0x00ff00ff; }
          }
        }
        
        paletteCache = new int[paletteCount][][];
        
        //packed pixel data
        pixelIndices = new byte[dataSize];
        
        dataBuffer.readFully(pixelIndices);
      
      } catch(Exception ex) {
      }
      System.gc();
    }
  
  //Selects the active palette; returns false if it is already
  //selected or out of range.
  public final boolean selectPalette(int palette)
  {
    
    // currentFrame holds the selected palette index, and -1 means none is selected.
    if(currentFrame != palette && palette < palettes.length) {
    currentFrame = palette;
    if(paletteCache[palette] == null) {
      paletteCache[palette] = new int[palettes[palette].length][];
      for(int i = 0; i < paletteCache[palette].length; i++) {
      // One entry per possible run value. For example, shift 5 gives 8.
      paletteCache[palette][i] = new int[(0xff >> shift) + 1];
      for(int j = 0; j <= 0xff >> shift; j++)
        paletteCache[palette][i][j] = palettes[palette][i];

      }

    }
    return true;
    } else
    {
    return false;
    }

  }

  //Builds the images of every frame for palette p, or with cacheLim > 0
  //only sets up an image cache of that many slots.
  public final void buildFrames(int p, int cacheLim){
    
    //always null ONLY for the first time
    if(frameImages == null){
      // One image slot per frame per palette, at index f + palette * frameCount.
      frameImages = new Image[palettes.length * frameCount];
      if(keepCopies) frameBuffers = new int[palettes.length * frameCount][];
    }
    if(frameTags == null) frameTags = new int[palettes.length * frameCount];
    // Reset so selectPalette does not return early when p is already selected.
    currentFrame = -1;
    
    //select palette
    selectPalette(p);
    if(0 == cacheLim){
      
      //for every frame of current sprite:
      for(int f = 0; f < frameCount; f++) {
      
        int f1 = f;
        
        //frame size
        setFrameSize(f1);
        
        //If no width and height for this frame, SKIP
        if(frameWidth <= 0 || frameHeight <= 0) continue;
        
        //decode this frame's pixels
        decodeFrame(f1, (frameWidth) * (frameHeight));
        
        //image index of this frame in this palette
        int lastPaletteI = f + p * frameCount;
        
        //draw the selected overlay parts onto the first four frames
        if(overlayEnabled && f >= 0 && f < 4){
          
          //own copy of the base pixels, since the parts decode into sharedBuffer
          int[] basePixels = new int[frameWidth * frameHeight];
          System.arraycopy(pixelBuffer, 0, basePixels, 0, basePixels.length);
          pixelBuffer = basePixels;
          
          int partSheet = GameCanvas.rivalCarTypes[GameCanvas.selectedIndex];
          int baseSheet = GameCanvas.playerCarTypes[GameCanvas.selectedIndex];
          
          //anchor of the base frame
          short baseX = LevelData.partCoords[baseSheet][LevelData.partRanges[baseSheet][f] + 2];
          short baseY = LevelData.partCoords[baseSheet][LevelData.partRanges[baseSheet][f] + 1];

          for(int q = 0; q < partSelection.length; q++){
          
            //0 means no variant selected for this part
            if(partSelection[q] != 0){
          
              //entry for this part, variant and frame
              int coordIndex = q * 12
                + (partSelection[q] - 1) * 4 + f;
              
              //length of the entry's data
              int numContents = 
              LevelData.partRanges[partSheet][coordIndex + 1]
                - LevelData.partRanges[partSheet][coordIndex];

              //start of the entry's data
              int contentCursor = 
                LevelData.partRanges[partSheet][coordIndex];
            
              //four values per part: frame, y, x, mirror flag
              for(int contentIndex = 0; contentIndex < numContents; contentIndex += 4){
              
                int partFrame = LevelData.partCoords[partSheet][contentCursor + contentIndex];
                int refY = LevelData.partCoords[partSheet][contentCursor + contentIndex + 1];
                int posX = LevelData.partCoords[partSheet][contentCursor + contentIndex + 2];
                int mirrorFlag = LevelData.partCoords[partSheet][contentCursor + contentIndex + 3];

                //pixels of the part's frame
                int[] mapID = GameCanvas.gracLayerC.renderFrame(partFrame, GameCanvas.gracLayerC.currentFrame);
                int w = LevelData.partSizes[partSheet][(partFrame << 2) + 2];
                int h = LevelData.partSizes[partSheet][(partFrame << 2) + 3];
                int pixDeltaX = posX - baseX;
                int pixDeltaY = refY - baseY;
                for(int y = 0; y < h; y++){
                  for(int x = 0; x < w; x++){
                    
                    //skip transparent and magenta pixels
                    if(mapID[y * w + x] != 0 && (mapID[y * w + x] & 0xffffff) != 0xff00ff){
                      
                      //mirrored part
                      if(mirrorFlag == 1) pixelBuffer[(pixDeltaY + y) * frameWidth + pixDeltaX + w - 1 - x] = mapID[y * w + x];
                      else pixelBuffer[(pixDeltaY + y) * frameWidth + pixDeltaX + x] = mapID[y * w + x];
                    }
                  }
                }
              }
            }
          }
        }
        
        //magenta becomes transparent
        for(int i = 0; i < pixelBuffer.length; i++){
          // Clears magenta whatever its alpha, including palette colors changed when the palette
          // was loaded.
          if((pixelBuffer[i] & 0xffffff) == 0x00ff00ff) pixelBuffer[i] = 0;
        }
        
        //create image from the pixels
        frameImages[lastPaletteI] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        
        //keep a copy of the pixels
        if(keepCopies){
          // Copied because pixelBuffer is overwritten by the next decode.
          frameBuffers[lastPaletteI] = new int[pixelBuffer.length];
        
          //by duplicating this to our frameBuffer
          System.arraycopy(pixelBuffer, 0, frameBuffers[lastPaletteI], 0, pixelBuffer.length);
        }
        continue;
      }
    } else
    {
      // Cached mode: images are decoded later, in drawFrame, into cacheSize round-robin slots.
      cacheSize = cacheLim;
      cacheSlots = new int[cacheLim];
    }
  }
  
  private int[] renderFrame(int f, int p) {
    // Reset so the palette is reselected even if it is already current.
    currentFrame = -1;
    selectPalette(p);
    setFrameSize(f);
    if(frameWidth <= 0 || frameHeight <= 0) {
    return null;
    } else
    {
    decodeFrame(f, frameWidth * frameHeight);
    return pixelBuffer;
    }
  }

  public final void releaseImages(){
    if(frameImages != null){
      
      for(int j = 0; j < frameImages.length; j++) 
        frameImages[j] = null;
      frameImages = null;
    }
    cacheSlots = null;
  }
  
  public final void release(){
    pixelIndices = null;
    
    //frame offsets
    frameOffsets = null;
    
    //clear the sprite colortable
    palettes = (int[][]) null;
    
    currentFrame = -1;
    frameTags = null;
    paletteCache = (int[][][]) null;
    
    releaseImages();
    frameSizes = null;
  }
  
  private void setFrameSize(int f){
    
    if((flags & 0x400) != 0){
      
      //all frames share one size
      frameWidth = fixedWidth;
      frameHeight = fixedHeight;
    } else{
      
      // Two bytes per frame, width then height, each 0 to 255.
      int i2 = f * 2;
      
      frameWidth = frameSizes[i2] & 0xff;
      frameHeight = frameSizes[i2 + 1] & 0xff;
    }
  }
  
  public final int getFrameWidth(int frameIndex){
    return frameSizes[frameIndex * 2] & 0xff;
  }

  public final int getFrameHeight(int frameIndex) {
    return frameSizes[frameIndex * 2 + 1] & 0xff;
  }
  
  //decodes a frame without fading
  private void decodeFrame(int frameIndex, int sumPixels) {
    decodePixels(frameIndex, sumPixels, 0);
  }

  //Decodes palette indices of frame f into pixelBuffer; closingIndex is the fade level.
  private void decodePixels(int f, int sumPixels, int closingIndex){
    
    int d = 0;
    if(sumPixels > sharedBuffer.length)
      pixelBuffer = new int[sumPixels];
    else
      pixelBuffer = sharedBuffer;
      
      //active palette
      int[] palette = palettes[currentFrame];
      
      //start of this frame's data
      int cursor = frameOffsets[f];
        
       while(d < sumPixels){
        
        if((flags & 0x400) != 0){
          pixelBuffer[d++] = palette[pixelIndices[cursor++] & 0xff];
        }
        else{
          
          int pixNum;
          
          //upper bits hold the run length, 0 means a single pixel
          if((pixNum = (pixelIndices[cursor] & 0xff) >> shift) == 0){
            
            if(closingIndex != 0){
              
              int i = palette[pixelIndices[cursor++] & mask];
              
              //alpha added for each fade level
              int[] alphaSteps = {0, 0x19000000, 0x32000000, 0x4c000000,
                0x65000000, 0x7f000000, 0x98000000, 0xb1000000};
              if(i != 0){ 
              // The step is added to the alpha byte. For example, alpha 0x00 at level 2 becomes
              // 0x32.
              i += alphaSteps[closingIndex];
              }
              pixelBuffer[d++] = i;
              
            } else 
            if(fadeTable != null){
              
              //palette color -1 takes its value from fadeTable
              int i1 = palette[pixelIndices[cursor++] & mask];
              // fadeTable is read at d - 1, the pixel's own index, because Java increments d in the
              // array index before the right side is evaluated.
              pixelBuffer[d++] = i1 == 0xffffffff ? fadeTable[d - 1] : i1;
            } else{
              pixelBuffer[d++] = palette[pixelIndices[cursor++] & mask];
            }
            
          } else {
           
          int i2 = palette[pixelIndices[cursor++] & mask];
          
          if(closingIndex != 0){
            
            //alpha added for each fade level
            int[] alphaSteps = {0, 0x19000000, 0x32000000, 0x4c000000,
              0x65000000, 0x7f000000, 0x98000000, 0xb1000000};
            if(i2 != 0) i2 += alphaSteps[closingIndex];
          }
          
          //repeat the color for the whole run
          for(int j = 0; j < pixNum + 1; j++)
            if(fadeTable != null) pixelBuffer[d++] = i2 == 0xffffffff ? fadeTable[d - 1] : i2;
            else pixelBuffer[d++] = i2;
          }
        }
       }
  }
  
  //Builds a 14x14 gradient table used in place of palette color -1.
  public final void setFade(int fGrad, int fMult, int h){
    
    // 14 rows of 14 entries.
    fadeTable = new int[196];
    
    for(int y = 0, index = 0; y < 14; y++){
      for(int x = 0; x < 14; x++, index++){
        
        // Rows past (h * 14) / 2 count from the bottom edge instead of the top. For example, with
        // h = 1, row 3 gives fGrad - 3 * fMult and row 10 gives fGrad - 4 * fMult. Every column in
        // a row holds the same value.
        fadeTable[index] =
          (fGrad - ((y > ((h * 14) >> 1)) ? (14 - y) : y) * (fMult));
      }
    }
  }
  
  //draws frame f without fading
  public final void draw(Graphics g, int f, int x, int y, int t) {
    drawFrame(g, f, x, y, t, 0);
  }

  //draws frame f of the current palette at fade level fi with transform t
  public final void drawFrame(Graphics g, int f, int x, int y, int t, int fi){
    
    // currentFrame below 0 means no palette is selected, so nothing is drawn.
    if(f >= frameCount || currentFrame < 0) return;
    
    //frame size
    setFrameSize(f);
    if(frameWidth <= 0 || frameHeight <= 0) return;
    
    //image index of this frame in the current palette
    int i2 = f + frameCount * currentFrame;
    
    // Rebuilt when the image is missing or was built at another fade level.
    if(frameImages[i2] == null || frameTags[i2] != fi) {
    
      //cached mode
      if(cacheSlots != null){
      
        //evict the image held by this slot
        if(cacheSlots[cacheCursor] >= 0){
          // The image index sits in the upper 16 bits of the slot.
          frameImages[cacheSlots[cacheCursor] >> 16] = null;
        }
        
        //image index in the upper bits
        cacheSlots[cacheCursor] = i2 << 16;
        
        //use count in the lower bits
        cacheSlots[cacheCursor] += 0x100;
        
        //advance to the next slot
        cacheCursor = (cacheCursor + 1) % cacheSize;
        
        //decode with fade level
        decodePixels(i2 % frameCount, frameWidth * frameHeight, fi);
        frameTags[i2] = fi;
        
        //from pixels to image
        try{
          frameImages[i2] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        } catch(Exception ex4){ 
          // Appends to any earlier message rather than replacing it.
          GameCanvas.playerName += "createRGBImage";
        }
        if(keepCopies){ 
          frameBuffers[i2] = new int[pixelBuffer.length];
          System.arraycopy(pixelBuffer, 0, frameBuffers[i2], 0, pixelBuffer.length);
        }
      } else
      
      //uncached mode: rebuild when the fade level changed
      if(this.frameTags[i2] != fi){

        decodePixels(i2 % frameCount, frameWidth * frameHeight, fi);
        frameTags[i2] = fi;
        
        try{
          frameImages[i2] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        } 
        catch(Exception ex5){ GameCanvas.playerName += "createRGBImage"; }
        
      } 
      else{ promoteCache(i2);   }
    }
    
    //draw with transform t, anchored top-left
    g.drawRegion(frameImages[i2], 0, 0, frameWidth, frameHeight, t, x, y, 20);
    
    // Drops the reference so an oversized per-frame array can be collected, while sharedBuffer
    // stays held by the static field.
    pixelBuffer = null;
  }

  //bumps the use count of the cache slot holding image f
  private void promoteCache(int f)
  {
    for(int i = 0; i < cacheSize; i++)
    if(cacheSlots != null && cacheSlots[i] >> 16 == f)
    {
      // The use count lives in bits 8 to 15. At 0xff it restarts at 1 instead of carrying into the
      // image index.
      if(0xff00 == (cacheSlots[i] & 0xff00))
        cacheSlots[i] = (cacheSlots[i] & 0xffff0000) + 0x101;
      else
        cacheSlots[i] += 256;
      return;
    }

  }

}
