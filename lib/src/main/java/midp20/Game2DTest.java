/*
 * Loads a level from a binary stream (tile sets, named objects, then tiled and sprite layers),
 * places a car on a start sprite, and in getResults replays recorded input at one simulation tick
 * per 10 ms while painting through a LayerManager. The lifecycle runs init, activate, start and
 * getResults, and ends with dispose or reset; activate must run before start because placing the
 * car already reads the sine table. The car's position and speed use 14-bit fixed point, so 1 <<
 * 14 is one pixel. Each tick steers, updates speed, moves, tests pixel collision against
 * collidable tiled layers, then scrolls the view and shifts the other layers for parallax. The
 * shared fields dirX and dirY are scratch output of setDirectionFromAngle and are overwritten by
 * nearly every physics step. The result is painted frames per second times ten, with the final car
 * position packed into the checksum and compared against a reference.
 */
package midp20;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import lib.Measurement;
import lib.PooledObject;
import lib.Preferences;
import lib.Root;
import lib.Test;
import lib.TestImpl;

/**
 * 2D game test: loads a game level (tile maps, sprites, objects)
 * and replays a pre-recorded driving session with physics simulation,
 * collision detection, and rendering via MIDP 2.0 GameCanvas.
 * <p>
 * Measures the frame rate and reports the final car position as a checksum
 * for result verification.
 */
public final class Game2DTest extends TestCanvas implements TestImpl, PooledObject {
    // Preferences
    private String replayFile;
    /**
     * Level resource name from the MapName preference; start passes it to loadLevel.
     */
    private String mapName;

    /**
     * Set by init and cleared by dispose, so a second init without a dispose in between throws.
     */
    private Game2DTest instance = null;

    // Replay data
    private byte[] replayData;
    /**
     * Read offset in replayData, which holds pairs of a tick-count byte and an input byte and ends
     * with a zero count.
     */
    private int replayPos;
    /**
     * Input byte held for every tick until nextTick is reached.
     */
    private byte currentInput;
    /**
     * Tick at which nextInput reads the next replay record; it grows by each record's tick count.
     */
    private int nextTick;
    // Car state
    private int carX; // 14-bit fixed point
    /**
     * Pixel row is carY >> 14, as with carX.
     */
    private int carY;
    /**
     * Fixed-point displacement added to carX on each tick; stepPhysics and collision handling
     * change it.
     */
    private int speedX;
    private int speedY;
    /**
     * Heading in 256 steps per full turn, so it wraps around through byte overflow when steered
     * past 127 or -128.
     */
    private byte steering;
    /**
     * Four fixed-point corner points filled by computeCorners and sampled by applyTileForces.
     */
    private int[] cornersX;
    private int[] cornersY;

    /**
     * Top-left pixel of the view window, kept inside the ground layer by updateView.
     */
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;

    /**
     * Holds 65 entries for one quarter turn (indices 0 to 64 inclusive), reduced to 14 fractional
     * bits.
     */
    private short[] sineTable;

    /**
     * Counts painted frames only, not ticks; it gives the score and is also stored in the
     * measurement.
     */
    private volatile int frameCount;
    private volatile int tick;
    /**
     * Upper bound for the tick loop; nextInput lowers it to the current tick when the replay ends.
     */
    private volatile int maxTicks;
    private long startTime;
    /**
     * Milliseconds from startTime to the last paint, used to force a paint after a second without
     * one.
     */
    private int elapsedMs;

    /**
     * One image resource per tile set; the loaded images are kept across loadLevel calls until
     * releaseResources clears them.
     */
    private String[] imageNames;
    private Image[] images;
    private byte[] tileHeights;
    private byte[] tileWidths;

    /**
     * Only the objects named start and car are used, by placeCar.
     */
    private String[] objectNames;
    /**
     * For the start object and the car object this holds a tile set index.
     */
    private byte[] objectTypes;
    /**
     * For the start object, objectX holds the first and objectY the last sprite frame that marks a
     * start position.
     */
    private short[] objectX;
    private short[] objectY;

    /**
     * One byte per cell, row-major, for collidable layers only; a non-negative value is a force
     * direction in half-resolution angle steps and a negative value means no force.
     */
    private byte[][] layerTiles;
    /**
     * Last Layer inserted into layerManager for each layer index, searched by insertLayer to find
     * where the next one goes.
     */
    private Layer[] layers;
    /**
     * Sprite positions as read from the level; updateLayers adds the parallax offset to these
     * rather than to the current position.
     */
    private short[][] spriteX;
    private short[][] spriteY;
    /**
     * Frame per sprite slot; a negative frame keeps the slot but creates no Sprite.
     */
    private short[][] spriteFrame;
    private short[] layerWidths;
    private short[] layerHeights;

    private Sprite carSprite;
    /**
     * Set to Byte.MAX_VALUE by reset; reset then walks that many slots, and its null checks skip
     * arrays that are not there.
     */
    private byte layerCount;
    private TiledLayer[] tiledLayers;
    private byte[] layerTileset;
    /**
     * Only collidable layers store tile force bytes and take part in checkCollision.
     */
    private boolean[] layerCollidable;
    /**
     * Tiled layers that are not depth sorted are never added to layerManager, so they are not
     * painted.
     */
    private boolean[] layerDepthSorted;

    /**
     * Index of the layer named ground, -1 until placeCar finds it; view clamping, parallax and
     * collision bounds all index layers by it.
     */
    private byte groundLayer;

    private String[] layerNames;

    private Sprite[][] sprites;

    /**
     * In the MIDP LayerManager index 0 is the front-most layer, which insertLayer relies on to
     * order layers.
     */
    private LayerManager layerManager;

    /**
     * Scratch direction vector written by setDirectionFromAngle and applyTileForces; callers must
     * read it before the next call overwrites it.
     */
    private short dirX = 0;
    private short dirY = 0;

    /**
     * Copied from stateFlags whenever stateFlags changes.
     */
    short prevStateFlags = 0;

    /**
     * Bits OR-ed in per tick: the low input bits, 1 when the car came to rest, 4 on collision or
     * leaving the map, 32 reversing, 64 braking, 128 accelerating, 256 moving forward.
     */
    private short stateFlags = 0;

    /**
     * Dropping images makes the next loadLevel read the tile set header again and reload every
     * image.
     */
    private void releaseResources() {
        // Release loaded images and tile set data
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
        if (imageNames != null) {
            for (int i = 0; i < imageNames.length; i++) {
                imageNames[i] = null;
            }
        }

        tileWidths = null;
        tileHeights = null;
        imageNames = null;
    }

    // ----------------------------------------------------------------
    // Constructor: call reset() to initialize all fields
    // ----------------------------------------------------------------

    public Game2DTest() {
        super(true);
        // Puts every field into the state that init and start expect.
        reset();
    }

    /** Initialize from preferences. */
    public final void init(Root root, Preferences preferences) {
        super.init(root, preferences);
        replayFile = preferences.getString("ReplayFile", null);
        mapName = preferences.getString("MapName", null);
        // Guards against init on an object that is already initialized and not yet disposed.
        if (instance != null) throw new IllegalStateException("Instance already exists");
        instance = this;
    }

    /** Activate: load the sine table. */
    public final void activate() {
        try {
            // An IOException here, including a precision that is too low, is swallowed; sineTable
            // then stays null and the check below throws.
            readSineTable(super.root.openDataStream("sine.bin"));
        } catch (IOException e) {
            // A missing sine table is reported below
        }
        // Released after the stream is read, as loadLevel also does after each open.
        super.root.release();

        if (sineTable == null) {
            throw new IllegalStateException();
        }
    }

    /** Start: allocate the corner arrays, load the level and place the car. */
    public final void start() {
        // Allocated here because reset sets both corner arrays to null.
        cornersX = new int[4];
        cornersY = new int[4];
        loadLevel(mapName);
        // placeCar needs the objects and layers that loadLevel has just read.
        placeCar();
    }

    /** Releases resources. */
    public final void dispose() {
        super.dispose();
        releaseResources();
        instance = null;
        replayFile = null;
        mapName = null;
        sineTable = null;
        cornersY = null;
        cornersX = null;
    }

    /** Resets all fields to initial state. */
    public final void reset() {
        super.reset();
        // Replay data
        replayPos = 0;
        replayData = null;
        nextTick = 0;
        currentInput = 0;
        carX = 0;
        carY = 0;
        speedX = 0;
        speedY = 0;
        steering = 0;
        cornersX = null;
        cornersY = null;

        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        frameCount = 0;
        tick = 0;
        // 30000 ticks of 10 ms each, which caps a run at 300 seconds of simulated time.
        maxTicks = 2 * 15000;
        startTime = 0;
        elapsedMs = 0;

        super.sized = false;
        super.sizeDirty = false;

        if (objectNames != null) {
            for (int i = 0; i < objectNames.length; i++) {
                objectNames[i] = null;
            }
        }
        objectNames = null;
        objectTypes = null;
        objectX = null;
        objectY = null;

        // Release memory

        for (int i = 0; i < layerCount; i++) {
            if (layers != null) layers[i] = null;
            if (layerTiles != null) layerTiles[i] = null;
            if (sprites != null) {
                if (sprites[i] != null) {
                    for (int j = 0; j < sprites[i].length; j++) {
                        sprites[i][j] = null;
                    }
                }
            }
            if (spriteFrame != null) spriteFrame[i] = null;
            if (spriteX != null) spriteX[i] = null;
            if (spriteY != null) spriteY[i] = null;
            if (tiledLayers != null) tiledLayers[i] = null;
        }

        layerTiles = null;
        layers = null;
        sprites = null;
        spriteFrame = null;
        spriteX = null;
        spriteY = null;
        tiledLayers = null;
        layerTileset = null;
        layerWidths = null;
        layerHeights = null;
        layerCollidable = null;
        layerDepthSorted = null;
        layerCount = Byte.MAX_VALUE;
        // -1 marks that no ground layer has been found yet.
        groundLayer = -1;
        layerNames = null;
        carSprite = null;
        if (layerManager != null) {
            // Empties the manager first so the removed layers no longer reference it.
            while (layerManager.getSize() > 0) {
                layerManager.remove(layerManager.getLayerAt(0));
            }
        }
        layerManager = null;
    }

    public final Measurement[] getResults(String testId) {
        measureFullScreen();
        super.root.uiManager.pingHelper();

        // The view fills the full-screen canvas measured just above.
        viewWidth = (short) super.fullWidth;
        viewHeight = (short) super.fullHeight;
        super.sizeDirty = false;

        // Load replay data on first call
        if (replayData == null && replayFile != null) {
            replayPos = 0;
            replayData = super.root.loadBytes(replayFile);
        }
        final Graphics g = getGraphics();

        startTime = System.currentTimeMillis();
        super.state = 1;
        // The loop ends when a key press changes state to 64 or when tick reaches maxTicks.
        while (super.state == 1 && tick < maxTicks) {

            // Logic runs on every pass, whether or not this pass paints.
            updateTick();
            ++tick;

            final int t = (int) (System.currentTimeMillis() - startTime);
            // Scheduled time of this tick; for example tick 50 is due at 500 ms, so at t = 480 the
            // frame is painted and the loop sleeps 20 ms, while at t = 530 painting is skipped
            // unless the last paint was more than 1000 ms ago.
            final int fixedT = tick * 10;
            // Logic runs every 10 ms; painting is skipped while behind schedule, but not for more than a second
            if (t < fixedT || elapsedMs + 1000 < t) {
                layerManager.paint(g, 0, 0);
                flushGraphics();

                // Recorded after the flush so the one-second limit counts from the end of the last
                // painted frame.
                elapsedMs = (int) (System.currentTimeMillis() - startTime);
                ++frameCount;

                // Sleep until next game logic update
                final int sleepTime = fixedT - (int) (System.currentTimeMillis() - startTime);
                if (sleepTime > 0) Test.sleepInterruptibly(sleepTime);
            }
        }

        final int totalTime = (int) (System.currentTimeMillis() - startTime);
        // Only a run that was not interrupted goes back to state 0; state 64 from a key press
        // stays.
        if (super.state == 1) {
            super.state = 0;
        }
        boolean valid = true;
        final int score;

        // For example 2000 frames in 40000 ms give 100000 * 2000 / 40000 = 5000, then (5000 + 5) /
        // 10 = 500, which is 50.0 frames per second.
        if (totalTime > 0) {
            // frames per second times ten, rounded
            score = ((int) (100000L * frameCount / totalTime) + 5) / 10;
        } else {
            score = 0;
            valid = false;
        }
        // An interrupted run is marked invalid.
        if (super.state != 0) {
            valid = false;
        }

        // Base flag 16; 24 adds bit 8 for a valid run.
        byte flags = 16;
        // carX is shifted into the upper 32 bits and OR-ed with carY.
        final long checkSum = ((long) carX << 32) | (long) carY;
        if (valid) {
            flags = 24;
        }

        // Hex string of the expected packed position; when it is empty the position check fails
        // and bit 0x20 is set.
        final String reference = super.preferences.getString("ChkSumReference", "");
        boolean positionOk = false;
        if (reference.length() > 0) {
            long referencePosition = Long.parseLong(reference, 16);
            final int referenceX = (int) (referencePosition >>> 32);
            // Shifting left then right without sign extension keeps only the lower 32 bits, the Y
            // part.
            final int referenceY = (int) ((referencePosition << 32) >>> 32);

            // check position by tolerance for small variations
            final int tolerance = 1 << 18;
            // The tolerance of 1 << 18 is 16 pixels, since one pixel is 1 << 14.
            final int dX = carX - referenceX;
            final int dY = carY - referenceY;

            if (Math.abs(dX) <= tolerance && Math.abs(dY) <= tolerance) {
                positionOk = true;
            }
        }
        // Bit 0x20 marks a final position that does not match the reference.
        if (!positionOk) {
            flags |= 0x20;
        }
        // Bit 0x40 marks a run interrupted by a key press.
        if ((super.state & 0x40) != 0) {
            flags |= 0x40;
        }

        // One measurement carrying the score, flags, packed position and painted frame count.
        return new Measurement[] {
                new Measurement(super.root.getResultId(testId), score, (byte) 1, Measurement.MULTIPLE_NONE, Measurement.UNIT_FRAMESPS, flags, checkSum, frameCount),
        };
    }

    /**
     * Stream format: a short entry count, a byte with the precision in bits, then that many short
     * values.
     */
    private void readSineTable(DataInputStream in) throws IOException {
        final short count = in.readShort();
        final byte bits = in.readByte();
        // 65 entries are one quarter turn of 64 steps plus the end point, which
        // setDirectionFromAngle indexes up to 64.
        if (count != 65) throw new IllegalStateException();

        final short[] sineTable = new short[count];

        // Decreases precision of the sine table to 14 bits.
        final byte precision = bits;
        // Extra precision is shifted away; with 15 bits the shift is 1, so a stored 32767 becomes
        // 16383.
        final byte shift = (byte) (precision - 14);

        // Fewer than 14 bits are rejected; activate then reports the missing table.
        if (shift < 0) throw new IOException(new StringBuffer().append("sinetab precision is not sufficient:").append(precision).toString());

        for (int i = 0; i < count; i++) {
            short v = in.readShort();
            if (shift > 0) v >>= shift;

            sineTable[i] = v;
        }
        // Assigned only after the full read, so a failed read leaves the field null.
        this.sineTable = sineTable;
    }

    /**
     * Loads all tile set images.
     */
    private final void loadImages() throws IOException {
        // One image per tile set name, loaded from the resource root with a leading slash.
        images = new Image[imageNames.length];

        for (int i = 0; i < imageNames.length; i++) {
            final String n = imageNames[i];
            final String fullName = new StringBuffer().append("/").append(n).toString();
            images[i] = super.root.loadImage(fullName);
        }
    }

    /**
     * Frame size comes from the tile set, and the reference pixel is the frame centre, so
     * setRefPixelPosition places the sprite by its centre; a 32 x 16 tile set gives reference
     * pixel (16, 8).
     */
    private Sprite createSprite(byte tileSet) {
        final byte w = tileWidths[tileSet];
        final byte h = tileHeights[tileSet];
        final Sprite s = new Sprite(images[tileSet], w, h);
        s.defineReferencePixel(w >> 1, h >> 1);
        return s;
    }

    /**
     * Reads tile set data.
     */
    private void readTileSets(DataInputStream in) throws IOException {
        // Format: a count byte, then per tile set a skipped boolean, tile width, tile height and
        // image name.
        final byte count = in.readByte();
        tileHeights = new byte[count];
        tileWidths = new byte[count];
        imageNames = new String[count];

        for (byte i = 0; i < count; i++) {
            in.readBoolean(); // skipped
            tileWidths[i] = in.readByte();
            tileHeights[i] = in.readByte();
            imageNames[i] = in.readUTF();
        }
    }

    /**
     * Reads the level objects.
     */
    private void readObjects(DataInputStream in) throws IOException {
        // Format: a count byte, then per object its type byte, name, and two shorts for x and y.
        final short objectCount = (short) in.readByte();
        objectTypes     = new byte[objectCount];
        objectX         = new short[objectCount];
        objectY         = new short[objectCount];
        objectNames     = new String[objectCount];

        for (int i = 0; i < objectCount; i++) {
            objectTypes[i] = in.readByte();
            objectNames[i] = in.readUTF();
            objectX[i] = in.readShort();
            objectY[i] = in.readShort();
        }
    }

    /**
     * Cell counts come from pixel sizes, so a 640-pixel-wide layer with 16-pixel tiles has 40
     * columns.
     */
    private void readTiledLayer(DataInputStream in, byte layer) throws IOException {
        final byte tileSet = layerTileset[layer];
        final short lw = layerWidths[layer];
        final short lh = layerHeights[layer];
        final byte tw = tileWidths[tileSet];
        final byte th = tileHeights[tileSet];
        final short columns = (short) (lw / tw);
        final short rows = (short) (lh / th);

        tiledLayers[layer] = new TiledLayer(columns, rows, images[tileSet], tw, th);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Stored values are shifted by one because TiledLayer uses cell 0 for empty, so a
                // stored -1 gives an empty cell and 0 gives the first tile.
                tiledLayers[layer].setCell(x, y, (short) (in.readShort() + 1));
            }
        }

        // Collision bytes follow the cells in the stream only for collidable layers, again
        // row-major.
        if (layerCollidable[layer]) {
            layerTiles[layer] = new byte[columns * rows];
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < columns; x++)
                    layerTiles[layer][x + y * columns] = in.readByte();
        }

        // Insert tiled layer to right position
        if (layerDepthSorted[layer]) {
            // Tiled layers that are not depth sorted are still kept in tiledLayers and can still
            // collide.
            insertLayer(layer, tiledLayers[layer]);
        }
    }

    /**
     * Finds the nearest layer index at or below this one that already has something in the manager
     * and inserts in front of it; if none exists the new layer goes to index 0, the front.
     * Recording the new layer means the next insert for this index goes in front of it, so later
     * layer indices and later sprites are drawn on top.
     */
    private void insertLayer(byte layer, Layer newLayer) {
        Layer insertAfter = null;
        for (int k = layer; k >= 0; k--) {
            insertAfter = layers[k];
            if (insertAfter != null) break;
        }

        int p = 0;
        if (insertAfter != null) {
            final int size = layerManager.getSize();
            int j = 0;
            while (j < size) {
                if (layerManager.getLayerAt(j) == insertAfter) {
                    break;
                }
                j++;
            }
            p = j;
        }
        layerManager.insert(newLayer, p);
        layers[layer] = newLayer;
    }

    /**
     * Two ints give the dynamic and static sprite counts, which are summed; then each sprite has
     * x, y and frame shorts.
     */
    private void readSpriteLayer(DataInputStream in, byte layer) throws IOException {
        final byte tileSet = layerTileset[layer];
        final int dynamicCount = in.readInt();
        final int count = in.readInt() + dynamicCount;
        spriteX[layer] = new short[count];
        spriteY[layer] = new short[count];
        spriteFrame[layer] = new short[count];
        sprites[layer] = new Sprite[count];
        for (int l = 0; l < count; l++) {
            final short x = in.readShort();
            final short y = in.readShort();
            final short frame = in.readShort();
            spriteX[layer][l] = x;
            spriteY[layer][l] = y;
            spriteFrame[layer][l] = frame;

            Sprite s = null;
            // Slots with a negative frame stay null in sprites and updateLayers skips them.
            if (frame >= 0) {
                s = createSprite(tileSet);
                s.setFrame(frame);
                s.setRefPixelPosition(x, y);
            }
            sprites[layer][l] = s;
            if (s != null) {
                insertLayer(layer, s);
            }
        }
    }


    /**
     * Format: a layer count, a skipped byte, then per layer its name, tile set, depth-sorted and
     * collidable flags, a type byte, width, height and a body; type 0 is tiled, type 1 is sprites,
     * and any other type has no body read.
     */
    private void readLevel(DataInputStream in) throws IOException {
        layerCount = in.readByte();
        in.readByte();
        // Initialize layer related arrays, and fill them with null
        // Null is needed, because layers will be inserted later into right position and not in order
        tiledLayers = new TiledLayer[layerCount];
        layerCollidable = new boolean[layerCount];
        layerDepthSorted = new boolean[layerCount];

        layerTileset = new byte[layerCount];
        layers = new Layer[layerCount];
        layerTiles = new byte[layerCount][];
        layerNames = new String[layerCount];
        layerWidths = new short[layerCount];
        layerHeights = new short[layerCount];

        spriteX = new short[layerCount][];
        spriteY = new short[layerCount][];
        spriteFrame = new short[layerCount][];
        sprites = new Sprite[layerCount][];

        for (byte i = 0; i < layerCount; i++) {
            layers[i]     = null;
            layerTiles[i] = null;
            layerNames[i] = null;
            spriteX[i]     = null;
            spriteY[i]     = null;
            spriteFrame[i] = null;
            sprites[i] = null;
        }


        for (byte i = 0; i < layerCount; i++) {
            layerNames[i] = in.readUTF();
            layerTileset[i] = in.readByte();
            layerDepthSorted[i] = in.readBoolean();
            layerCollidable[i] = in.readBoolean();
            final byte layerType = in.readByte();
            layerWidths[i]  = in.readShort();
            layerHeights[i] = in.readShort();
            if (layerType == 0) readTiledLayer(in, i);
            if (layerType == 1) readSpriteLayer(in, i);
        }
    }

    /**
     * Each call builds a new LayerManager and leaves the stream placed just after the tile sets,
     * where objects and layers begin.
     */
    private DataInputStream openLevel(String levelName) throws IOException {

        final DataInputStream in = super.root.openDataStream(levelName);

        layerManager = new LayerManager();

        in.readByte();
        in.readUTF();

        readTileSets(in);

        return in;
    }

    /**
     * When images are not yet cached the level is opened twice: once to read tile set names for
     * loading images, then again to read the level from the start.
     */
    private void loadLevel(String levelName) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = null;
            if (images == null) {
                dataInputStream = openLevel(levelName);
                // Released before the images are loaded.
                super.root.release();
                loadImages();
            }
            dataInputStream = openLevel(levelName);

            readObjects(dataInputStream);
            readLevel(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            super.root.release();
            throw new IllegalStateException("Level loading failed");
        }
        super.root.release();
    }

    private void placeCar() {
        byte startTileSet = -1;
        short startFrameFrom = -1;
        short startFrameTo = -1;
        byte carType = -1;
        // The start object gives a tile set and the range of sprite frames that mark the start
        for (int i = 0; i < objectNames.length; i++) {
            final byte type = objectTypes[i];
            final short x = objectX[i];
            final short y = objectY[i];

            // If several objects share one of these names, the last one wins.
            if (objectNames[i].equals("start")) {
                startTileSet = type;
                startFrameFrom = x;
                startFrameTo = y;
            }
            if (objectNames[i].equals("car")) {
                carType = type;
            }
        }
        for (byte i = 0; i < layerCount; i++) {
            final String ln = layerNames[i];
            // The ground layer is found by name; view and parallax code index by it, so the level
            // needs a layer named ground.
            if (ln.equals("ground")) {
                groundLayer = i;
            }
            final short[] layerSprites = spriteFrame[i];
            if (layerSprites == null) continue;

            for (int j = 0; j < layerSprites.length; j++) {

                final short frame = layerSprites[j];

                // Every sprite frame in the start range is a candidate start position, on any
                // sprite layer.
                if (frame >= startFrameFrom && frame <= startFrameTo) {

                    // Only the first matching sprite places the car, since carX is zero only
                    // before that.
                    if (carX != 0) continue;
                    // Place car at the centre of the start sprite

                    carX = ((spriteX[i][j] + (tileWidths[startTileSet] >> 1)) << 14);
                    carY = ((spriteY[i][j] + (tileHeights[startTileSet] >> 1)) << 14);

                    // Each frame in the start range is an equal share of a full turn; a range from
                    // 0 to 8 gives 256 / 8 = 32 steps per frame, so frame 3 sets steering to 96.
                    steering = (byte) ((byte) (256 / (startFrameTo - startFrameFrom)) * (frame - startFrameFrom));
                    setDirectionFromAngle(steering);
                    // The car starts moving along its heading at a quarter of the direction vector
                    // per tick.
                    speedX = dirX / 4;
                    speedY = dirY / 4;

                    carSprite = createSprite(carType);
                    // Inserted in front of the start layer's sprites, so the car is drawn above
                    // them.
                    insertLayer(i, carSprite);
                }
            }

        }
    }

    /**
     * Sets dirX and dirY from the sine table for an angle of 256 steps per turn.
     *
     * @param a the angle
     */
    private void setDirectionFromAngle(byte a) {

        // Folds any angle into 0..64 of the quarter-turn table and records which axes to mirror;
        // for a = 32 both components come from sineTable[32], and for a = -96 the angle folds to
        // 32 with both components complemented.
        boolean flipX = false;
        boolean flipY = false;

        if (a < 0) {
            if (a > -64) {
                flipY = true;
                // Bitwise complement gives -a-1, so -1 folds to index 0 and -63 to 62.
                a = (byte) (~a);
            } else {
                flipX = true;
                flipY = true;
                // For -128 up to -64 this gives 0 up to 64 after byte wrap-around.
                a = (byte) (a - 128);
            }
        } else if (a < 64) {
            // keep values
        } else {
            flipX = true;
            a = (byte) (128 - a);
        }

        // The cosine comes from the mirrored index 64 - a, so one table serves both components.
        int dx = sineTable[64 - a];
        int dy = sineTable[a];

        // Complement gives -v-1, one less than plain negation.
        if (flipX) dx = ~dx;
        if (flipY) dy = ~dy;

        // Set direction
        dirX = (short) dx;
        dirY = (short) dy;
    }

    /** Converts a direction vector into an angle of 256 steps per turn using the sine table. */
    private byte computeAngle(int dx, int dy) {

        // Folds the vector into the first quadrant by absolute values and remembers the quadrant.
        final boolean negY = dy < 0;
        int quad;

        if (dx < 0) {
            dx = -dx;
            if (negY) {
                dy = -dy;
                quad = 2;
            } else {
                quad = 1;
            }
        } else if (negY) {
            dy = -dy;
            quad = 3;
        } else {
            quad = 0;
        }

        // Divides the smaller component by the larger so the ratio stays within 1 << 14; both
        // components being zero would divide by zero, which applyTileForces checks before calling.
        final boolean yLarger = dy > dx;
        int div;

        if (yLarger) {
            div = (dx << 14) / dy;
        } else {
            div = (dy << 14) / dx;
        }

        int i;
        // Takes the first table entry above the ratio, stepping back one index when that entry
        // exceeds it by more than 8192; if none is above, i ends at 65.
        for (i = 0; i < 65; i++) {
            if (div < sineTable[i]) {
                if (sineTable[i] - div > 8192) {
                    // Index is between i <-> i+1, take closest
                    i--;
                }
                break;
            }
        }

        boolean flip;
        int k;

        switch (quad) {
            case 0:
                flip = yLarger;
                k = 0;
                break;
            case 1:
                flip = !yLarger;
                k = 64;
                break;
            case 2:
                flip = yLarger;
                k = -128;
                break;
            case 3:
                flip = !yLarger;
                k = -64;
                break;
            default:
                throw new IllegalStateException();
        }

        // Mirrors the index within the quarter when the other component is larger, then adds the
        // quadrant base as a byte angle.
        if (flip) i = (byte) (64 - i);
        return (byte) (k + i);
    }

    /** Multiplies two 14-bit fixed-point values. */
    private static int fixedMul(int a, int b) {
        // For example 8192 * 8192 >> 14 = 4096, which is 0.5 * 0.5 = 0.25 in 14-bit fixed point;
        // an arithmetic shift rounds toward negative infinity.
        final long product = ((long) a * b) >> 14;
        final int high = (int) (product >>> 32);
        // Throws unless the upper 32 bits of the shifted product are all zeros or all ones.
        if (high != -1 && high != 0) {
            throw new ArithmeticException();
        }
        return (int) product;
    }

    /**
     * Centres the view on the car, clamped to the ground layer.
     */
    private void updateView() {
        final short groundLayerWidth = layerWidths[groundLayer];
        final short groundLayerHeight = layerHeights[groundLayer];

        // For example a car at pixel 500 with a 240-pixel view gives viewX 380 before clamping.
        viewX = (short) (((carX) >> 14) - (viewWidth / 2));
        viewY = (short) (((carY) >> 14) - (viewHeight / 2));

        if (viewX < 0) viewX = 0;
        if (viewY < 0) viewY = 0;
        // Keeps the right and bottom edges of the view within the ground layer.
        if (viewX > groundLayerWidth - viewWidth) {
            viewX = (short) (groundLayerWidth - viewWidth);
        }
        if (viewY > groundLayerHeight - viewHeight) {
            viewY = (short) (groundLayerHeight - viewHeight);
        }
        layerManager.setViewWindow(viewX, viewY, viewWidth, viewHeight);
    }

    private void updateLayers() {
        final short groundLayerWidth = layerWidths[groundLayer];
        final short groundLayerHeight = layerHeights[groundLayer];

        final short cameraX = (short) (viewX + (viewWidth / 2));
        final short cameraY = (short) (viewY + (viewHeight / 2));

        // update positions
        for (byte layer = 0; layer < layerCount; layer++) {
            // The ground layer is not moved
            if (layer == groundLayer) continue;

            // The camera centre as a 15-bit fraction of the ground size, the same for every layer.
            final int divX = (cameraX << 15) / groundLayerWidth;
            final int divY = (cameraY << 15) / groundLayerHeight;

            final short layerWidth = layerWidths[layer];
            final short layerHeight = layerHeights[layer];

            // For example a 1000-pixel ground, a 600-pixel layer and cameraX 500 give divX 16384
            // and layerPosX 16384 * -400 = -6553600, so offsetX = 200, and the narrower layer
            // scrolls more slowly.
            final int layerPosX = divX * (layerWidth - groundLayerWidth);
            final int layerPosY = divY * (layerHeight - groundLayerHeight);

            final int offsetX = -(layerPosX >> 15);
            final int offsetY = -(layerPosY >> 15);

            if (tiledLayers[layer] != null) {
                tiledLayers[layer].setPosition(offsetX, offsetY);
            } else {
                // Sprite layers move each sprite from its loaded position; the car sprite is not
                // in this array and keeps its world position.
                Sprite[] spriteArray = sprites[layer];
                for (int i = 0; i < spriteArray.length; i++) {
                    Layer sprite = spriteArray[i];
                    if (sprite == null) continue;

                    sprite.setPosition(spriteX[layer][i] + offsetX, spriteY[layer][i] + offsetY);
                }
            }
        }
    }

    private byte nextInput() {
        // When the tick reaches nextTick a new record is read; between records the previous input
        // is held.
        if (tick >= nextTick && replayData != null) {
            final byte ticks = replayData[replayPos++];
            // A zero count ends the replay: maxTicks becomes this tick, so the loop stops after it
            // with input 0.
            if (ticks == 0) {
                currentInput = 0;
                maxTicks = tick;
            } else {
                currentInput = replayData[replayPos++];

                // For example a record of 5 then 8 holds input 8 for five ticks.
                nextTick += ticks;
            }
        }
        return currentInput;
    }

    private byte checkCollision() {
        // Bounds are in fixed point so they compare directly with carX and carY.
        final int groundLayerWidth = layerWidths[groundLayer] << 14;
        final int groundLayerHeight = layerHeights[groundLayer] << 14;

        if (carX > groundLayerWidth || carY > groundLayerHeight || carX < 0 || carY < 0) {
            // Out of bounds
            stateFlags |= 4;
            // Leaving the map is reported as a collision with the ground layer.
            return groundLayer;
        }
        for (byte layer = 0; layer < layerCount; layer++) {
            if (tiledLayers[layer] != null && layerCollidable[layer]) {
                // Pixel-level test against the car's current frame and transform; the first
                // colliding layer in index order is returned.
                if (carSprite.collidesWith(tiledLayers[layer], true)) {
                    stateFlags |= 4;
                    return layer;
                }
            }
        }
        // -1 means no collision.
        return -1;
    }

    private void setCarPosition(int x, int y) {
        carX = x;
        carY = y;
        // The sprite is placed by its centre at the integer pixel of the position.
        carSprite.setRefPixelPosition(carX >> 14, carY >> 14);
    }

    /**
     * Updates the car speed from the input bits of this tick.
     *
     * @param input the input bits
     */
    private void stepPhysics(final byte input) {
        // Splits the speed into a part along the heading and a sideways part, and damps the
        // sideways part by 16160/16384 per tick.
        setDirectionFromAngle(steering);

        int forwardSpeed     = fixedMul(speedX, dirX) + fixedMul(speedY, dirY);
        int speedForwX = fixedMul(dirX, forwardSpeed);
        int speedForwY = fixedMul(dirY, forwardSpeed);
        int speedSideX = speedX - speedForwX;
        int speedSideY = speedY - speedForwY;

        int movedX = fixedMul(speedSideX, 16160);
        int movedY = fixedMul(speedSideY, 16160);

        // Forward means more than 163, about 0.01 pixel per tick along the heading.
        boolean movingForward = forwardSpeed > 163;
        boolean accelerating = (input & 8) != 0;
        boolean braking = ((input & 4) != 0) && movingForward;
        // Button 4 brakes while moving forward and reverses otherwise, but only when not
        // accelerating.
        boolean reversing = ((input & 4) != 0) && (!movingForward) && (!accelerating);

        if (accelerating) {
            speedForwX += dirX / 50;
            speedForwY += dirY / 50;
        }
        if (reversing) {
            speedForwX -= dirX / 120;
            speedForwY -= dirY / 120;
        }
        if (braking) {
            // Throttle down forward speed
            speedForwX = fixedMul(speedForwX, 15920);
            speedForwY = fixedMul(speedForwY, 15920);
        }

        movedX += speedForwX;
        movedY += speedForwY;

        // Overall drag of 16272/16384 per tick on the combined speed.
        int s = fixedMul(movedX, 16272);
        int t = fixedMul(movedY, 16272);

        // Because the shift rounds toward negative infinity, a small value such as -1 maps to
        // itself under the drag and would never decay.
        if (s == speedX && t == speedY) {
            // Don't slide forever - take 0
            s = 0;
            t = 0;
            stateFlags |= 1;
        }
        speedX = s;
        speedY = t;
        if (movingForward) {
            stateFlags |= 256;
        }
        if (accelerating) {
            stateFlags |= 128;
        }
        if (braking) {
            stateFlags |= 64;
        }
        if (reversing) {
            stateFlags |= 32;
        }
    }

    private void computeCorners() {
        // Corners lie 11 direction units from the centre, which is 11 pixels when a direction
        // component is a full 1 << 14.
        final int width = 11;
        // Take overall steering angle and add fixed offsets to calculate direction vector
        // that points from car center to corners.
        final int ang = 27;
        // Offsets of 27 steps each side of the heading give the two diagonals; corners 0 and 3 are
        // opposite ends of one diagonal, and corners 1 and 2 of the other.
        byte diagonalAngle1 = (byte) (steering - ang);
        byte diagonalAngle2 = (byte) (steering + ang);

        setDirectionFromAngle(diagonalAngle1);

        int dx = width * dirX;
        int dy = width * dirY;

        cornersX[0] = carX + dx;
        cornersY[0] = carY + dy;

        cornersX[3] = carX - dx;
        cornersY[3] = carY - dy;

        setDirectionFromAngle(diagonalAngle2);

        dx = width * dirX;
        dy = width * dirY;

        cornersX[1] = carX + dx;
        cornersY[1] = carY + dy;

        cornersX[2] = carX - dx;
        cornersY[2] = carY - dy;
    }

    /**
     * Leaves the combined push direction of the tiles under the car in dirX and dirY, or zeros
     * when there is none.
     */
    private void applyTileForces(byte layer) {
        if (layerTiles[layer] == null) {
            // Layer is not collidable
            dirX = 0;
            dirY = 0;
            return;
        }
        final byte tileSet = layerTileset[layer];
        final byte width = tileWidths[tileSet];
        final byte height = tileHeights[tileSet];
        final int columns = layerWidths[layer] / width;
        final int rows = layerHeights[layer] / height;

        int totalX = 0, totalY = 0;

        // Sum the tile force directions under the four corners and the centre
        for (int i = 0; i < 5; i++) {

            final int px;
            final int py;

            if (i == 4) {
                px = carX;
                py = carY;
            } else {
                px = cornersX[i];
                py = cornersY[i];
            }
            // Converts each fixed-point sample point to a cell of this layer's grid.
            int xp = (px >> 14) / width;
            int yp = (py >> 14) / height;

            if (xp < 0 || yp < 0 || xp >= columns || yp >= rows) {
                // Outside the layer
                continue;
            }
            final int index = xp + (yp * columns);

            final byte tile = layerTiles[layer][index];
            if (tile < 0) continue;

            // Tile values are half-resolution angles, so a tile of 32 gives angle 64.
            final byte angle = (byte) (tile << 1);
            setDirectionFromAngle(angle);
            totalX += dirX;
            totalY += dirY;
        }

        if (totalX == 0 && totalY == 0) {
            // No force
            dirX = 0;
            dirY = 0;
            return;
        }
        // The summed vectors are turned back into an angle and then into a direction vector for
        // canMove and resolveCollision.
        final byte angle = computeAngle(totalX, totalY);
        setDirectionFromAngle(angle);
    }

    private void resolveCollision() {
        // Reverses the speed component along the tile force, keeps the sideways part, and then
        // damps the result by 15920/16384.
        final int forwardSpeed = fixedMul(speedX, dirX) + fixedMul(speedY, dirY);
        final int speedForwX = fixedMul(dirX, forwardSpeed);
        final int speedForwY = fixedMul(dirY, forwardSpeed);
        final int speedSideX = speedX - speedForwX;
        final int speedSideY = speedY - speedForwY;

        speedX = -speedForwX + speedSideX;
        speedY = -speedForwY + speedSideY;

        // Throttle down forward speed after collision
        speedX = fixedMul(speedX, 15920);
        speedY = fixedMul(speedY, 15920);
    }

    private boolean canMove(byte layer) {
        // Try moving along the force direction
        boolean move = false;
        // Temp store car position
        int tempCarX = carX;
        int tempCarY = carY;
        for (int i = 0; i < 4; i++) {
            // Each attempt pushes the car two direction units further than the last, up to four
            // attempts, and stops at the first position without pixel collision.
            setCarPosition(carX + (dirX << 1), carY + (dirY << 1));
            if (!carSprite.collidesWith(tiledLayers[layer], true)) {
                // Success
                move = true;
                break;
            }
        }
        // Only the fields are restored here; the sprite keeps its last position until updateTick
        // resets it with setCarPosition.
        if (!move) {
            // Failed to move... restore car position
            carX = tempCarX;
            carY = tempCarY;
        }
        return move;
    }

    /** Runs the simulation for one game tick. */
    private void updateTick() {
        // Temporarily store old position, so that we can revert to it if necessary
        final byte oldSteering = steering;
        final int tempCarX = carX;
        final int tempCarY = carY;

        final byte input = nextInput();
        // Any key press interrupts the test
        final int keys = getKeyStates();
        // State 64 ends the tick loop and sets flag 0x40 in the result.
        if (keys != 0) super.state = 64;

        // Bit 1 decrements the heading and bit 2 increments it, one step per tick.
        if ((input & 1) != 0)
            steering--;
        if ((input & 2) != 0)
            steering++;

        stepPhysics(input);
        setCarPosition(carX + speedX, carY + speedY);
        // The frame and transform must match the new heading before checkCollision, which tests
        // pixels.
        updateCarSprite();
        computeCorners();
        byte layer = checkCollision();
        if (layer >= 0) {
            // We have a collision!!

            applyTileForces(layer);

            boolean move = false;
            // Without a tile force the speed is reversed and move stays false, so the position
            // below is restored.
            if (dirX == 0 && dirY == 0) {
                // No tile force: bounce back
                speedX *= -1;
                speedY *= -1;
            } else {
                // The speed is reflected whether or not the push out succeeded.
                if (canMove(layer)) move = true;
                resolveCollision();
            }

            if (!move) {
                // Failed to move... restore car position
                steering = oldSteering;
                setCarPosition(tempCarX, tempCarY);
                updateCarSprite();
            }
        }
        // updateLayers reads the viewX and viewY set by updateView, so this order is needed.
        updateView();
        updateLayers();
        stateFlags |= input;
        if (prevStateFlags != stateFlags) {
            prevStateFlags = stateFlags;
        }
    }

    /**
     * Sets sprite frame and transformation based on the steering angle.
     */
    private void updateCarSprite() {
        // Maps the heading to 0..255; each quarter turn uses eight frames of eight steps, plus a
        // rotation, so steering -70 gives 186, frame (186 % 64) / 8 = 7 and TRANS_ROT180.
        int angle = steering;

        if (angle < 0) {
            angle += 256;
        }

        carSprite.setFrame((angle % 64) / 8);

        switch (angle / 64) {
            case 0:
                carSprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 1:
                carSprite.setTransform(Sprite.TRANS_ROT90);
                break;
            case 2:
                carSprite.setTransform(Sprite.TRANS_ROT180);
                break;
            case 3:
                carSprite.setTransform(Sprite.TRANS_ROT270);
                break;
            default:
                break;
        }
    }

}
