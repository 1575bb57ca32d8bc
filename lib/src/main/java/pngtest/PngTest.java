/*
 * Runs a PNG encode/decode benchmark on a Canvas by driving a state machine held in the volatile
 * byte state. getResults advances the state; paint reacts to it by drawing the source image,
 * status text, region outlines or decoded images. Each pass carves the pixel grid into small
 * non-overlapping rectangles with fillRegions, pads them to groups of three, and gives each group
 * a bounding box with computeBounds. One PNG per group is encoded, and paint in state 6 decodes
 * and draws it. activate must load the pixels before getResults runs, and commandAction can abort
 * a run by setting state 64.
 */
package pngtest;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.Measurement;
import lib.ObjectPool;
import lib.PooledObject;
import lib.Preferences;
import lib.Root;
import lib.ScreenStack;
import lib.TestImpl;

import png.PngEncode;

/** PNG benchmark: encodes groups of image regions with the configured encoder
 * and decodes them again by painting the resulting images.
 */
public final class PngTest extends Canvas implements TestImpl, CommandListener, PooledObject
{

  /** preferences */
  private Preferences preferences = null;
  /** root */
  private Root root = null;
  /** image data */
  private byte[] pixels = null;
  /** image data width */
  int width;
  /** image data height */
  int height;
  /** encoder */
  private PngEncode encoder = null;
  /** test state */
  public volatile byte state;

  /** encoded images, one per group of three regions */
  private byte[][] encodedImages;
  /**
   * Index of the next region to encode; it advances by three, one group per encoded image, so it
   * stays a multiple of three.
   */
  private int encodeIndex;
  /**
   * First region whose outline paint in state 4 has not yet drawn; it catches up to encodeIndex.
   */
  private int paintIndex;
  /**
   * Rectangles found so far; entries past regionCount are unused.
   */
  private Tile[] regions;
  /**
   * Occupancy grid indexed [y][x]; cells stay marked across passes so later regions never overlap
   * earlier ones.
   */
  private boolean[][] occupied;
  /**
   * Number of valid entries in regions, including padding copies.
   */
  private int regionCount;
  /**
   * Set once the free-pixel search passes the bottom of the image twice without finding a free
   * cell.
   */
  private boolean exhausted;
  /**
   * Set when every region has been encoded and outlined and no more can be found; it ends the run.
   */
  private boolean finished;


  // region growing state

  private int pixelPos = 0;
  /**
   * Search cursor, kept between fillRegions calls; after a region is reported it holds that
   * region's top-left corner.
   */
  private int x = 0;
  private int y = 0;


  /** measured time for last decode */
  private int decodeMillis;
  /** paint offset of image: x */
  private int originX;
  /** paint offset of image: y */
  private int originY;
  /** paint dimension of image: height */
  private int scaledHeight;
  /** paint dimension of image: width */
  private int scaledWidth;
  /** minimum duration of each measurement (milliseconds) */
  private int minMsecs;
  /** maximum duration of tests (milliseconds) */
  private int maxMsecs;
  /** number of images encoded during warmup */
  private int warmupCount;
  /** minimum total duration of tests (milliseconds) */
  private int minTotalMsecs;

  /** constructor */
  public PngTest()
  {
    // Starts every new instance in state 1 with empty region state.
    reset();
  }

  // ################## main grind

  private void fillRegions(final int count, final int maxWidth, final int maxHeight)
  {
    int direction;

    // Created once after each reset, so occupancy carries over between passes.
    if(occupied == null)
    {
      occupied = new boolean[height][width];
    }

    // keep the regions not yet encoded
    Tile[] newRegions = regions != null && regions.length >= count ? regions : new Tile[count];
    // Unencoded regions from the last pass move to the front of the array. For example, with
    // regionCount 9 and encodeIndex 6, regions 6..8 become 0..2 and regionCount becomes 3;
    // arraycopy handles the case where both arrays are the same.
    if(regions == null || encodeIndex >= regionCount)
    {
      regionCount = 0;
    }
    else
    {
      regionCount -= encodeIndex;
      System.arraycopy(regions, encodeIndex, newRegions, 0, regionCount);
    }
    regions = newRegions;
    encodeIndex = 0;

    // Stops at count regions or when the image is exhausted, so fewer than count may be returned.
    while(regionCount < count && !exhausted)
    {
      // step through the image, driven by the pixel data
      x += (pixels[pixelPos++] & 0xff);
      y += (pixels[pixelPos++] & 0xff);
      y %= height; // a wrap of the step itself leaves the search its own wrap
      // The read position also jumps by the byte it now points at. It then wraps so the next three
      // reads stay in bounds; for example, with length 300, position 298 becomes 298 % 297 = 1.
      pixelPos += (pixels[pixelPos] & 0xff);
      if(pixelPos + 3 >= pixels.length)
      {
        pixelPos %= pixels.length - 3;
      }

      // find the next free pixel, wrapping around the image at most once
      boolean wrapped = false;
      // x may lie far past the right edge after the step; wrapping it moves the search one row
      // down, and passing the bottom once restarts at the top.
      while(true)
      {
        if(x >= width)
        {
          x %= width;
          y++;
        }
        if(y >= height)
        {
          // A second pass past the bottom means every cell from the start point on was occupied.
          if(wrapped)
          {
            exhausted = true;
            break;
          }
          wrapped = true;
          y %= height;
        }

        if(!occupied[y][x])
        {
          break;
        }
        ++x;
      }

      if(exhausted) {
        // ran through the whole image, cannot get another one
        break;
      }

      // start of another region
      int regionWidth = 1, regionHeight = 1; // search phase state
      // One bit per growth direction: bit 0 right, 1 down, 2 left, 3 up; a bit is cleared once
      // that way is blocked.
      byte directions = 0x0f, directionBit;

      // mark region as starting
      occupied[y][x] = true;

      // search phase
      while(directions != 0)
      {
        // Tries each live direction once per round, so the rectangle grows roughly evenly until
        // all four are blocked or at their size limit.
        for(direction = 0; direction < 4; direction++)
        {
          final boolean horizontal = (direction & 1) == 0;
          directionBit = (byte)(1 << direction);
          if(horizontal && regionWidth >= maxWidth)
          {
            // Once the width limit is reached, mask 0x0a keeps only the vertical bits 1 and 3;
            // mask 0x05 below keeps only the horizontal bits 0 and 2.
            directions &= 0x0a;
          }
          if(!horizontal && regionHeight >= maxHeight)
          {
            directions &= 0x05;
          }
          if((directions & directionBit) != 0)
          {
            // On success growRegion has already marked the new strip, so only the size and corner
            // need updating here.
            if(growRegion(occupied, x, y, regionWidth, regionHeight, (byte)direction))
            {
              switch(direction)
              {
                case 0:
                  regionWidth++;
                  break;
                case 1:
                  regionHeight++;
                  break;
                case 2:
                  regionWidth++;
                  // Growing left or up moves the corner so x,y stay the region's top-left cell.
                  x--;
                  break;
                case 3:
                  regionHeight++;
                  y--;
                  break;
              }
            }
            else
            {
              directions &= ~directionBit;
            }
          }
        }
      }

      // report region
      regions[regionCount++] = new Tile(x, y, regionWidth, regionHeight);
    }
    // Encoding and outline painting restart from the front of the rebuilt array.
    encodeIndex = paintIndex = 0;
  }

  /**
   * Tests whether the one-cell strip just outside the rectangle in the given direction is inside
   * the grid and entirely free. If so it marks that strip and returns true; otherwise the grid is
   * left untouched. Direction 0 tests column x+width, 1 row y+height, 2 column x-1, 3 row y-1.
   */
  private static boolean growRegion(final boolean[][] array, int x, int y, final int width, final int height, final byte direction)
  {
    switch(direction)
    {
      case 0:
        if((x += width) >= (array[0]).length)
        {
          return false;
        }
        break;
      case 1:
        if((y += height) >= array.length)
        {
          return false;
        }
        break;
      case 2:
        if(--x < 0)
        {
          return false;
        }
        break;
      case 3:
        if(--y < 0)
        {
          return false;
        }
        break;
      default:throw new IllegalArgumentException();
    }
    // Horizontal growth adds a column of height cells starting at y; vertical growth adds a row of
    // width cells starting at x.
    if((direction & 1) == 0)
    {
      // horizontal
      for(int origin = 0; origin < height; origin++)
      {
        if((array[y + origin])[x])
        {
          return false;
        }
      }

      // taint region
      for(int origin = 0; origin < height; origin++)
      {
        (array[y + origin])[x] = true;
      }
      return true;
    }
    else
    {
      // vertical
      for(int origin = 0; origin < width; origin++)
      {
        if((array[y])[x + origin])
        {
          return false;
        }
      }

      // taint region
      for(int origin = 0; origin < width; origin++)
      {
        (array[y])[x + origin] = true;
      }
      return true;
    }
  }

  /**
   * Gives each run of three consecutive regions their common bounding box and a group number.
   * Every tile in a group then points at the same encoded image and paint origin.
   */
  private void computeBounds()
  {
    // compute bounding rectangle
    int groupSize = 3;
    // Relies on regionCount being a multiple of three, which the padding in getResults ensures.
    for(int index = 0, group = 0; index < regionCount;
        index += groupSize, group++)
    {
      int originX = Integer.MAX_VALUE, originY = Integer.MAX_VALUE;
      int endX = Integer.MIN_VALUE, endY = Integer.MIN_VALUE;
      Tile tile;

      // furthest extends
      for(int sub = 0; sub < groupSize; sub++)
      {
        tile = regions[index + sub];
        originX = Math.min(tile.x, originX);
        originY = Math.min(tile.y, originY);
        endX = Math.max(tile.x + tile.width, endX);
        endY = Math.max(tile.y + tile.height, endY);
      }

      // Turns the far edges into extents. Tiles (2,3,4x2), (5,1,2x3) and (1,4,1x1) give origin
      // (1,1), far edges (7,5) and size 6x4.
      endX -= originX;
      endY -= originY;

      // re-store above region
      for(int sub = 0; sub < groupSize; sub++)
      {
        tile = regions[index + sub];
        tile.originX = originX;
        tile.originY = originY;
        tile.scaledWidth = endX;
        tile.scaledHeight = endY;
        tile.index = group;
      }
    }
  }

  // ################# misc

  /** get results at conclusion of test */
  public final Measurement[] getResults(final String task)
  {
    // state
    int decodeMillis = 0, encodeMillis = 0;
    // Despite its name, encodeKpixels sums plain pixel counts; the rates below divide by 1000 at
    // the end.
    int encodeKpixels = 0;
    long warmupChecksum = 0, encodeChecksum = 0;
    int warmupIterations = 0;
    int warmupEncodeMillis = 0, warmupEncodeKpixels = 0;
    int iterations = 0;
    int iterationBatch = warmupCount;
    boolean warmup = true;
    // loop vars
    int index;

    Runtime runtime = Runtime.getRuntime();
    runtime.freeMemory();

    // layout
    originX = getWidth() / 2 - width / 2;
    originY = getHeight() / 2 - height / 2;
    // A non-zero scaledWidth lets paint in state 1 draw the centred source image.
    scaledWidth = width;
    scaledHeight = height;

    root.uiManager.pingHelper();
    repaint();
    // Forces the state-1 paint to finish before the state changes.
    serviceRepaints();

    // transition to explore state
    if(state == 1)
    {
      // Only a fresh run enters the loop; a state already set by an abort skips it.
      state = 2;
    }

    try
    {
      // main loop (transitions to state error on error)
      while(state == 2)
      {
        // iteration state
        int padding;
        // Three regions make up one encoded image, so every count below is in groups of three.
        final int encoderChunks = 3;
        int passIterations = 0;

        // explore the image
        repaint();
        serviceRepaints();

        // continue execution
        if(state == 2)
        {
          state = 3;

          // Warmup passes use regions up to 16x16; measured passes use regions up to 8x8.
          if(warmup)
          {
            // warmup
            fillRegions(iterationBatch * encoderChunks, 16, 16);
          }
          else
          {
            // medium sized chunks
            fillRegions(iterationBatch * encoderChunks, 8, 8);
          }

          // Pads to a multiple of three. For example, 7 regions give padding 3-1 = 2 copies of
          // regions 0 and 1, making 9.
          if((padding = regionCount % encoderChunks) != 0)
          {
            padding = encoderChunks - padding;

            // pad the last group with copies of the first regions
            for(index = 0; index < padding; index++)
            {
              regions[regionCount++] = new Tile(regions[index]);
            }
          }

          // compute bounding rectangle
          computeBounds();

          repaint();
          serviceRepaints();
        }

        if(state == 3)
        {
          state = 4;

          // One slot per group; groups not reached because memory ran low stay null.
          encodedImages = new byte[regionCount / encoderChunks][];

          // collect
          root.gcTimed = false;
          root.collectGarbage(false);

          // encoding
          if(encodeIndex < regionCount)
          {
            // Free-memory estimate in kilobytes; for example, 120 KB of pixels start it at 270,
            // and each image adds its raw RGB size plus 5.
            int consumedMemory = 2 * (pixels.length >>> 10) + 30; // approximation per iteration
            int memory = (int)(runtime.freeMemory() >>> 10);
            long start = System.currentTimeMillis();

            // The encodeIndex == 0 test guarantees at least one image per pass whatever the memory
            // estimate says.
            while(state == 4 &&
                (memory > consumedMemory || encodeIndex == 0) &&
                encodeIndex < regionCount)
            {
              // The first tile of a group carries the group's bounds, so one encode covers all
              // three regions; width*3 is the row stride in bytes.
              final Tile tile = regions[encodeIndex];
              repaint();

              // call encoder
              encodedImages[tile.index] = encoder.encode(pixels, 0, width * 3, tile.originX, tile.originY, tile.scaledWidth, tile.scaledHeight);
              encoder.reset();
              encodeKpixels += tile.scaledWidth * tile.scaledHeight;

              consumedMemory += (tile.scaledWidth * tile.scaledHeight * 3) >>> 10;
              consumedMemory += 5; /* approximation of private data consumed in [Kb] */

              // index into regions
              encodeIndex += encoderChunks;
              // Counts encoded images, not regions.
              passIterations++;

              memory = (int)(runtime.freeMemory() >>> 10);
            }

            // add
            encodeMillis += (int)(System.currentTimeMillis() - start);
          }

          // compute checksum
          for(index = 0; index < encodedImages.length; index++)
          {
            final byte[] imageData;
            if((imageData = encodedImages[index]) == null)
            {
              continue;
            }
            for(int ndx = 0, end = imageData.length; ndx < end; ndx++)
            {
              // Folds each byte into one of eight byte lanes of a 64-bit word; for example, byte 9
              // lands in bits 8 to 15.
              encodeChecksum ^= (imageData[ndx] & 0xffL) << ((ndx & 7) << 3);
            }
          }
          // Flushes the pending state-4 repaints so the outlines are drawn and paintIndex catches
          // up before the state moves on.
          serviceRepaints();
        }
        if(state == 4)
        {
          // transition to decoding
          state = 5;
          repaint();
          // Shows the decoding label before the timed decode starts.
          serviceRepaints();
        }
        if(state == 5)
        {
          state = 6;
          root.gcTimed = false;
          // reclaim any memory consumed
          root.collectGarbage(false);

          // test drawing the image
          repaint();
          // The state-6 paint does the decoding and stores its time in the decodeMillis field.
          serviceRepaints();

          // The run is over only when every region has been encoded and outlined and the search
          // can find no more.
          if(paintIndex == encodeIndex &&
              encodeIndex == regionCount && exhausted)
          {
            finished = true;
          }
        }
        // Adds the field written by paint to the local total of the same name.
        decodeMillis += this.decodeMillis;
        iterations += passIterations;
        // compute iteration count
        if(state == 6)
        {
          state = 7;
          root.gcTimed = false;
          // Average decode time per image in milliseconds, at least 1.
          int delta = Math.max(decodeMillis / iterations, 1);
          iterationBatch = 0;
          if(warmup)
          {
            // warmup over ?
            if(iterations < warmupCount)
            {
              // Warmup continues with only the images still missing from warmupCount.
              iterationBatch = warmupCount - iterations;
            }
            else
            {
              // Keeps the warmup figures apart and clears the totals so measured passes start from
              // zero.
              warmupChecksum = encodeChecksum;
              warmupIterations = iterations;
              warmupEncodeMillis = encodeMillis;
              warmupEncodeKpixels = encodeKpixels;
              // switch mode
              warmup = false;
              encodeMillis = 0;
              decodeMillis = 0;
              encodeKpixels = 0;
              iterations = 0;
            }
          }
          if(iterationBatch == 0)
          {
            // Sizes the next pass to fill the remaining minimum time; for example, minMsecs 500,
            // 100 ms spent and delta 20 give 20 images, that is 60 regions.
            iterationBatch = Math.max((minMsecs - decodeMillis) / delta, 1);
          }
        }

        if(state == 7)
        {
          // Checked in order: finished, then the time cap, then whether warmup or any minimum is
          // still unmet.
          if(finished)
          {
            state = 0;
          }
          // max time elapsed ?
          else if((decodeMillis + encodeMillis) > maxMsecs)
          {
            state = 0;
          }
          // not yet through 'cool-down' ?
          else if(warmup || encodeMillis < minMsecs ||
              decodeMillis < minMsecs ||
              (decodeMillis + encodeMillis) < minTotalMsecs)
          {
            state = 2;
          }
          else
          {
            state = 0;
          }
        }
      }

      if(state == 2)
      {
        state = 0;
      }
    }
    catch(Throwable throwable)
    {
      // Any failure ends the loop with state 16.
      state = 16;
    }

    // measured ?
    int encodeRate = 0, decodeRate = 0;
    // any time measured ?
    if(decodeMillis > 0)
    {
      // 1000 * pixels / ms gives pixels per second, and dividing by 1000 gives kilopixels; for
      // example, 600000 pixels in 1500 ms give 400.
      decodeRate = (int)(1000L * encodeKpixels / decodeMillis);
      decodeRate = decodeRate / 1000;
    }
    if(encodeMillis > 0)
    {
      encodeRate = (int)(1000L * encodeKpixels / encodeMillis);
      encodeRate = encodeRate / 1000;
    }

    byte encodeTestState = 24;
    // test aborted ?
    if((state & 0x40) != 0)
    {
      // Carries the abort bit that commandAction sets into the reported state.
      encodeTestState |= 0x40;
    }

    // Result ids come from the configured test name with a fixed suffix.
    int encoderResultId = root.getResultId(preferences.getName() + "Encode");
    int decoderResultId = root.getResultId(preferences.getName() + "Decode");
    Measurement decodeTestResult = new Measurement(
        decoderResultId,
        decodeRate,
        (byte)0,
        Measurement.MULTIPLE_KILO,
        Measurement.UNIT_PIXELSPS,
        encodeTestState, encodeChecksum, iterations
    );

    Measurement encodeTestResult = new Measurement(
        encoderResultId,
        encodeRate,
        (byte)0,
        Measurement.MULTIPLE_KILO,
        Measurement.UNIT_PIXELSPS,
        encodeTestState, encodeChecksum, iterations
    );
    // encode rate during warmup
    if(warmupEncodeMillis > 0)
    {
      encodeRate = (int)(1000L * warmupEncodeKpixels / warmupEncodeMillis);
      encodeRate = encodeRate / 1000;
    }
    else
    {
      encodeRate = 0;
    }

    // The warmup result gets flag 2 in addition to the shared flags.
    encodeTestState |= 2;
    // flag a warmup checksum that differs from the reference
    if(!preferences.containsLong("ChkSumReference", warmupChecksum))
    {
      // Flags the warmup checksum when it is not among the values stored under ChkSumReference.
      encodeTestState |= 0x20;
    }

    Measurement warmupResult = new Measurement(
        encoderResultId, encodeRate,
        (byte)0,
        Measurement.MULTIPLE_KILO,
        Measurement.UNIT_PIXELSPS,
        encodeTestState, warmupChecksum, warmupIterations
    );

    // Results are returned in the order encode, warmup, decode; the encode and decode results
    // share the checksum and iteration count.
    return new Measurement[] {encodeTestResult, warmupResult, decodeTestResult};
  }


  /** paint */
  protected final void paint(final Graphics graphics)
  {
    byte[] pixels;
    // Draws by state: 1 the source image, 2, 3 and 5 a status line, 4 region outlines, 6 the
    // decoded images.
    switch(state)
    {
      case 1:
        graphics.setColor(-1);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xff000000);
        graphics.drawString(preferences.getString("Title","PNG Test"), 8, 1, Graphics.TOP | Graphics.LEFT);

        // paint image
        if(scaledWidth > 0)
        {
          // Draws a frame around the image, then draws each pixel with every channel halved so the
          // image appears dimmed.
          graphics.drawRect(originX - 1, originY - 1, scaledWidth + 1, scaledHeight + 1);
          try
          {
          pixels = this.pixels;
          int index;
          int endPixel = pixels.length;
          int x0=originX,y0=originY,x1=x0+width;

          for(index = 0; index < endPixel;)
          {
            graphics.setColor(
                (pixels[index++] & 0xff) >>> 1,
                (pixels[index++] & 0xff) >>> 1,
                (pixels[index++] & 0xff) >>> 1
            );
            graphics.drawRect(x0, y0, 1, 1);
            x0++;
            if(x0==x1)
            {
              x0=originX;
              y0++;
            }
          }
          }
          catch(Throwable t){}
        }
        break;
      case 2:
      case 3:
      case 5: {
        // explain what's going on
        graphics.setColor(-1);
        // Clears only the area below the image, so the picture stays visible behind the label.
        final int top = originY + scaledHeight + 1;
        final int left = originX + 8;
        graphics.fillRect(left, top, getWidth() - left,
            getHeight() - top);
        graphics.setColor(0xff000000);
        graphics.drawString(state == 5 ? "Decoding" : "Encoding", left, top,
          Graphics.TOP | Graphics.LEFT
        );
        break;
      }
      // Draws only the region edges that lie on their group's bounding box, so each group reads as
      // one outline.
      case 4:
        // draw boxes for regions that we will decode
        graphics.translate(originX, originY);
        graphics.setColor(0xffff0000);
        int index = paintIndex;

        for(; index < encodeIndex; index++)
        {
          Tile region = regions[index];
          int x0 = region.x;
          int y0 = region.y;
          int x1 = x0 + region.width;
          int y1 = y0 + region.height;
          if(x0 == region.originX)
          {
            graphics.fillRect(x0, y0, 1, y1 - y0);
          }
          if(y0 == region.originY)
          {
            graphics.fillRect(x0, y0, x1 - x0, 1);
          }
          if(x1 == region.originX + region.scaledWidth)
          {
            graphics.fillRect(x1 - 1, y0, 1, y1 - y0);
          }
          if(y1 == region.originY + region.scaledHeight)
          {
            graphics.fillRect(x0, y1 - 1, x1 - x0, 1);
          }
        }

        // mark as done
        paintIndex = index;
        // Records progress so the next repaint draws only regions encoded since.
        break;
      case 6:
        graphics.translate(originX, originY);
        try
        {
          // Decodes each group's PNG once, on first use, and reuses it for the group's other two
          // regions.
          Image[] imageBank = new Image[encodedImages.length];
          long current = System.currentTimeMillis();
          // paint region
          for(index = 0; index < encodeIndex; index++)
          {
            Tile tile = regions[index];
            Image image;
            // load image
            if((image = imageBank[tile.index]) == null)
            {
              image = Image.createImage(encodedImages[tile.index], 0,encodedImages[tile.index].length);
              imageBank[tile.index] = image;
            }

            // Clipping to the region shows only its part of the whole group image drawn at the
            // group origin.
            graphics.setClip(tile.x, tile.y, tile.width, tile.height);
            graphics.drawImage(image, tile.originX, tile.originY, Graphics.TOP | Graphics.LEFT);
          }
          // The time covers both decoding and drawing.
          decodeMillis = (int)(System.currentTimeMillis() - current);
          // help GC: null all images. these may be very large.
          for(index = 0; index < imageBank.length; index++)
          {
            imageBank[index] = null;
            encodedImages[index] = null;
          }
          encodedImages = null;
        }
        catch(Throwable throwable)
        {
          // A decode failure sets state 16, so getResults leaves its loop.
          state = 16;
        }
        break;
    }
  }

  /** ensure we are in the correct GUI context when we need it: */
  public final void prepare()
  {
    // Brings this screen back to the top of the screen stack.
    root.uiManager.popTo(this,false);
  }

  /** ensure we are in the correct GUI context when we need it: */
  public final void setName(final String name)
  {
    // Pushes this canvas only when it is not already the current screen, then blocks until it is
    // shown.
    if(root.uiManager.currentScreen != this)
    {
      root.uiManager.pushScreenWithPriority(this, this, null, 0, ScreenStack.ABORT_EXIT_COMMANDS, null);
    }
    // wait until the screen is shown
    root.uiManager.waitForShown();
  }

  /** initialize test */
  public final  void init(final Root root, final Preferences preferences)
  {
    this.preferences = preferences;
    this.root = root;
    // Defaults apply when the preferences lack a value: 500 ms minimum per measurement, 40 s cap,
    // 5 s total, 8 warmup images.
    this.minMsecs = preferences.getInt("MinTimeMsecs",500);
    this.maxMsecs = preferences.getInt("MaxTimeMsecs",40000);
    this.minTotalMsecs = preferences.getInt("MinTimeMsecsTotal",5000);
    this.warmupCount = preferences.getInt("WarmupImages",8);
  }

  /** reset test */
  public final  void reset()
  {
    // Also clears occupied, so the next run searches the whole image again.
    state = 1;

    decodeMillis = 0;
    pixelPos = x = y = 0;
    originX = originY = scaledWidth = scaledHeight = 0;
    encodedImages = null;
    regions = null;
    regionCount = 0;
    encodeIndex = paintIndex = 0;
    occupied = null;
    exhausted = false;
    finished = false;
  }

  /** query test state */
  public final  byte getState()
  {
    return state;
  }

  // PNG unfilter algorithm
  /** implements the Paeth predictor used for PNG */
  private static short paeth(short a, short b, short c)
  {
    a &= 0x00ff;b &= 0x00ff;c &= 0x00ff;
    // Works on byte values 0 to 255. For example, a=10, b=20, c=15 give p=15 with distances 5, 5
    // and 0, so c is returned.
    final short p = (short)(a + b - c);

    short pa, pb, pc;
    pa = a > p ? (short)(a - p) : (short)(p - a);
    pb = b > p ? (short)(b - p) : (short)(p - b);
    pc = c > p ? (short)(c - p) : (short)(p - c);

  /* return nearest of a,b,c, breaking ties in order a,b,c */
    if((pa <= pb) && (pa <= pc))
    {
      return a;
    }
    if(pb <= pc)
    {
      return b;
    }
    return c;
  }

  /** reverses the Paeth filter on RGB rows (3 bytes per pixel) in place */
  private static void unfilter(final byte[] data, final int width, final int height)
  {
    // Rows have no filter-type byte; every byte is treated as Paeth-filtered.
    final int bpp = 3, bpl = width * 3;

    int index = 0;
    // priorLine always trails index by one row, pointing at the byte above.
    int priorLine = -bpl;
    int a, b, c, y, x;

    for(y = 0; y < height; y++)
    {
      for(x = 0; x < bpl; x++)
      {
        if(x < bpp)
        {
          // The first pixel of a row has no left neighbour, so a and c are zero and the predictor
          // yields b.
          a = c = 0;
          if(y == 0)
          {
            b = 0;
          }
          else
          {
            b = data[priorLine] & 0x00ff;
          }
        }
        else
        {
          if(y == 0)
          {
            // In the first row the predictor with b=c=0 returns a, acting as a plain
            // left-difference.
            b = c = 0;
          }
          else
          {
            c = data[priorLine - bpp] & 0x00ff;
            b = data[priorLine] & 0x00ff;
          }
          a = data[index - bpp]  & 0x00ff;
        }

        // Byte addition wraps modulo 256; bytes are restored in order, so the left and upper
        // neighbours are already restored.
        data[index] += paeth((short)a, (short)b, (short)c);
        index++;
        priorLine++;
      }
    }
  }

  /** start performing the indended test */
  public final  void activate()
  {
    // setup environment
    encoder = (PngEncode)ObjectPool.acquire(root, preferences.getString("Encoder", null));

    // load pixel data
    try
    {
      // The stream holds big-endian width and height ints followed by width*height*3 RGB bytes;
      // readFully fails if it is short.
      DataInputStream stream = new DataInputStream(root.openDataStream(preferences.getString("DataName",null)));
      this.width = stream.readInt();this.height = stream.readInt();
      this.pixels = new byte[width * height * 3];
      stream.readFully(pixels);

      // unfilter image data
      unfilter(pixels, width, height);
    }
    catch(Throwable exception)
    {
      // root.release is called on both the failure and the success path.
      root.release();
      throw new IllegalStateException();
    }
    // release
    root.release();
  }

  /** nothing further to prepare */
  public final void start()
  {
  }

  /** finish test i.e. release all test-related instances */
  public final  void dispose()
  {
    // restore this screen first
    prepare();

    // Returns the encoder to the pool it came from in activate.
    if(encoder != null)
    {
      ObjectPool.returnObject(encoder);
      encoder = null;
    }
    pixels = null;

    // degrade strong references
    preferences = null;
    root = null;
  }

  /** set test state */
  public final  void setState(final byte state)
  {
    // Writes the volatile state directly; paint and getResults read it on their next check.
    this.state = state;
  }


  // ################### command action

  /** callback */
  public final void commandAction(final Command command, final Displayable displayable)
  {
    // State 64 sets bit 0x40, which stops every state check in getResults and marks the results as
    // aborted.
    if(command == ScreenStack.ABORT_COMMAND)
    {
      // leaving means skipping this test
      state = 64;
    }
    else
    {
      root.uiManager.handleExitCommand(command);
    }
  }


}
