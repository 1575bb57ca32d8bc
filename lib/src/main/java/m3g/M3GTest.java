/*
 * Runs timed 3D rendering benchmarks on a canvas. init reads the test length, warm-up and render
 * preferences into an EffectSettings object, after the configure hook has set subclass defaults.
 * activate prepares the shared Graphics3D. runBenchmark then calls the subclass's renderFrame in a
 * loop until time runs out or a key is pressed, and derives frames per second from the frames
 * drawn after warm-up. Helpers turn the chosen settings into texture filtering and polygon modes,
 * and decode PNG textures through a pooled decoder.
 */
package m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import lib.ObjectPool;
import lib.Preferences;
import lib.Root;

import midp20.TestCanvas;

import png.PngDecode;

public abstract class M3GTest extends TestCanvas {
	protected M3GSysInfo sysInfo = null;
	/**
	 * Run length in milliseconds; the loop stops once the elapsed time exceeds it.
	 */
	protected int testLength = 0;
	/**
	 * Milliseconds at the start of a run whose frames are dropped from the frame count.
	 */
	protected int warmupMs = 0;
	protected long frameCount = 0L;
	protected float fps = 0.0F;
	protected boolean measured = false;
	protected EffectSettings renderSettings = null;
	/**
	 * Written every frame by runBenchmark; volatile, so other threads reading it see the latest
	 * value.
	 */
	protected volatile int elapsedMs = 0;
	/**
	 * Width-to-height ratio that adjustCameras uses to stretch a rotated projection.
	 */
	protected float displayAspect = 1.3333334F;
	/**
	 * When true, the viewport is clamped to the reference size; when false, it may cover the whole
	 * canvas.
	 */
	protected boolean fitAspect = true;
	protected int refWidth = 320;
	protected int refHeight = 240;
	protected int viewWidth = 0;
	protected int viewHeight = 0;
	protected float viewAspect = 0.0F;
	/**
	 * On a portrait canvas, selects swapped reference sizes and rotated camera projections.
	 */
	protected boolean rotated = false;
	protected Graphics3D graphics3D = null;
	protected Graphics canvasGraphics = null;

	/**
	 * Clamps each side of the target size to the canvas size. Example: a 240x320 canvas with
	 * rotated and fitAspect set gives target 240x320, view 240x320 and aspect 0.75. Without
	 * rotated the target is 320x240, so the view becomes 240x240 with aspect 1.0.
	 */
	protected void computeViewport() {
		int viewTargetWidth;
		int viewTargetHeight;
		if (this.fitAspect) {
			boolean portrait = this.rotated && this.fullWidth < this.fullHeight;
			if (portrait) {
				viewTargetWidth = this.refHeight;
				viewTargetHeight = this.refWidth;
			} else {
				viewTargetWidth = this.refWidth;
				viewTargetHeight = this.refHeight;
			}
		} else {
			viewTargetWidth = this.fullWidth;
			viewTargetHeight = this.fullHeight;
		}

		this.viewWidth = this.fullWidth > viewTargetWidth ? viewTargetWidth : this.fullWidth;
		this.viewHeight = this.fullHeight > viewTargetHeight ? viewTargetHeight : this.fullHeight;
		this.viewAspect = (float)this.viewWidth / (float)this.viewHeight;
	}

	public M3GTest() {
		super(true);
		super.reset();
	}

	protected void configure() {
	}

	public void init(Root root, Preferences preferences) {
		super.init(root, preferences);
		this.testLength = preferences.getInt("TTestLength", 10000);
		this.warmupMs = preferences.getInt("TWarmup", 0);
		if (this.renderSettings == null) {
			this.renderSettings = EffectSettings.get(root, (byte)0);
		}

		this.renderSettings = new EffectSettings(root, this.renderSettings);
		// configure runs after the settings object exists and before the preferences below, so any
		// preference overrides a subclass default.
		this.configure();
		// Level filter 0, 1 or 2 and image filter 0 or 1 are turned into M3G constants by
		// applyFiltering; a name other than the five listed throws Error.
		if (preferences.getString("TextureFilter", null) != null) {
			String filter = preferences.getString("TextureFilter", null);
			if (filter.equals("POINT_SAMPLE")) {
				this.renderSettings.setLevelFilter(0);
				this.renderSettings.setImageFilter(0);
			} else if (filter.equals("MIPMAP")) {
				this.renderSettings.setLevelFilter(1);
				this.renderSettings.setImageFilter(0);
			} else if (filter.equals("BILINEAR")) {
				this.renderSettings.setLevelFilter(0);
				this.renderSettings.setImageFilter(1);
			} else if (filter.equals("BILINEAR_MIPMAP")) {
				this.renderSettings.setLevelFilter(1);
				this.renderSettings.setImageFilter(1);
			} else {
				if (!filter.equals("TRILINEAR")) {
					throw new Error("TextureFilter unknown");
				}

				this.renderSettings.setLevelFilter(2);
				this.renderSettings.setImageFilter(1);
			}
		}

		// Presence is tested with getString; the value itself is read as a boolean, defaulting to
		// true.
		if (preferences.getString("PerspectiveCorrection", null) != null) {
			boolean perspective = preferences.getBoolean("PerspectiveCorrection", true);
			this.renderSettings.setPerspectiveCorrection(perspective ? 1 : 0);
		}

		String shading;
		if (preferences.getString("Shading", null) != null) {
			shading = preferences.getString("Shading", null);
			// SMOOTH leaves the current shading as it is, FLAT sets 0, and any other string sets
			// 1.
			if (!shading.equals("SMOOTH")) {
				if (shading.equals("FLAT")) {
					this.renderSettings.setShading(0);
				} else {
					this.renderSettings.setShading(1);
				}
			}
		}

		if (preferences.getString("Lighting", null) != null) {
			boolean lighting = preferences.getBoolean("Lighting", true);
			this.renderSettings.setLighting(lighting ? 1 : 0);
		}

		// Pooled object, handed back in dispose.
		this.sysInfo = (M3GSysInfo)ObjectPool.acquire(root, "/SysInfoModule/M3g");
	}

	protected abstract Camera[] getCameras();

	/**
	 * Used for a rotated portrait canvas. Each camera's projection is rotated 90 degrees about Z
	 * and stretched: with aspect 4/3, x is scaled by 0.75 and y by about 1.33. The result is
	 * installed as a generic projection.
	 */
	protected void adjustCameras() {
		Camera[] cameras = this.getCameras();

		for(int i = 0; i < cameras.length; ++i) {
			Camera camera = cameras[i];
			Transform transform = new Transform();
			camera.getProjection(transform);
			transform.postRotate(90.0F, 0.0F, 0.0F, 1.0F);
			transform.postScale(1.0F / this.displayAspect, this.displayAspect, 1.0F);
			camera.setGeneric(transform);
		}

	}

	public final void runBenchmark() {
		this.elapsedMs = 0;
		// The canvas is measured before cameras are adjusted and the viewport is computed, so both
		// use the current screen size.
		this.measureFullScreen();
		if (this.rotated && this.fullWidth < this.fullHeight) {
			this.adjustCameras();
		}

		this.root.uiManager.pingHelper();
		this.computeViewport();
		this.canvasGraphics = this.getGraphics();
		// State 1 means running; the loop ends when state changes, which happens here as 2 when
		// time is up or 64 when any key state is reported.
		this.state = 1;
		boolean warmedUp = false;
		if (this.warmupMs <= 0) {
			warmedUp = true;
		}

		long startTime = System.currentTimeMillis();

		int elapsed;
		while(this.state == 1) {
			this.renderFrame(this.canvasGraphics);
			elapsed = (int)(System.currentTimeMillis() - startTime);
			this.elapsedMs = elapsed;
			// Crossing the warm-up point resets the count, so fps covers only frames drawn after
			// it.
			if (!warmedUp && this.elapsedMs >= this.warmupMs) {
				warmedUp = true;
				this.frameCount = 0L;
			}

			++this.frameCount;
			// Yields every 128 frames and polls keys every 8 frames, which keeps those costs out
			// of most frames.
			if ((this.frameCount & 127L) == 127L) {
				Thread.yield();
			}

			if ((this.frameCount & 7L) == 7L) {
				int keys = this.getKeyStates();
				if (keys != 0) {
					this.state = 64;
				}
			}

			if (this.elapsedMs > this.testLength) {
				this.state = 2;
			}
		}

		this.canvasGraphics = null;
		elapsed = this.elapsedMs;
		// A run still in state 2 that stopped more than 500 ms short of testLength is marked 16.
		if (elapsed + 500 < this.testLength) {
			this.measured = false;
			if (this.state == 2) {
				this.state = 16;
			}
		}

		// Example: warm-up 0, elapsed 10016 ms and 300 frames give 300 * 1000 / 10016, about 29.95
		// fps. measured stays true only if the state is still 2.
		this.measured = elapsed > 0;
		if (this.measured) {
			this.fps = (float)this.frameCount * 1000.0F / (float)(elapsed - this.warmupMs);
		}

		if (this.state != 2) {
			this.measured = false;
		}

	}

	/**
	 * Clears the camera and lights on the shared Graphics3D singleton, so nothing set by earlier
	 * use stays in effect.
	 */
	public void activate() {
		this.graphics3D = Graphics3D.getInstance();
		this.graphics3D.setCamera(null, null);
		this.graphics3D.resetLights();
	}

	protected abstract void renderFrame(Graphics graphics);

	public final void start() {
	}

	/**
	 * Clears the counters and the base class size flags, so the next run starts from zero.
	 */
	public void reset() {
		super.reset();
		this.frameCount = 0L;
		this.elapsedMs = 0;
		this.fps = 0.0F;
		super.sized = false;
		super.sizeDirty = false;
	}

	public void dispose() {
		super.dispose();
		this.canvasGraphics = null;
		if (this.graphics3D != null) {
			this.graphics3D.setCamera(null, null);
			this.graphics3D.resetLights();
		}

		this.graphics3D = null;
		this.renderSettings = null;
		if (this.sysInfo != null) {
			ObjectPool.returnObject(this.sysInfo);
			this.sysInfo = null;
		}

	}

	/**
	 * Level filter 0 maps to FILTER_BASE_LEVEL (208), 1 to FILTER_NEAREST (210) and 2 to
	 * FILTER_LINEAR (209). Image filter 0 maps to FILTER_NEAREST and 1 to FILTER_LINEAR. Any other
	 * pair leaves the texture unchanged.
	 */
	protected final void applyFiltering(Texture2D texture) {
		int levelFilter = this.renderSettings.levelFilter.value;
		int imageFilter = this.renderSettings.imageFilter.value;
		if (levelFilter == 0 && imageFilter == 0) {
			texture.setFiltering(208, 210);
		} else if (levelFilter == 0 && imageFilter == 1) {
			texture.setFiltering(208, 209);
		} else if (levelFilter == 1 && imageFilter == 0) {
			texture.setFiltering(210, 210);
		} else if (levelFilter == 1 && imageFilter == 1) {
			texture.setFiltering(210, 209);
		} else if (levelFilter == 2 && imageFilter == 0) {
			texture.setFiltering(209, 210);
		} else if (levelFilter == 2 && imageFilter == 1) {
			texture.setFiltering(209, 209);
		}

	}

	protected final void applyPolygonSettings(PolygonMode mode) {
		mode.setLocalCameraLightingEnable(false);
		if (this.renderSettings.lighting.value == 0) {
			mode.setLocalCameraLightingEnable(false);
			mode.setTwoSidedLightingEnable(false);
		}

		// Shading 0 selects SHADE_FLAT (164); any other value selects SHADE_SMOOTH (165).
		int shading = this.renderSettings.shading.value == 0 ? 164 : 165;
		mode.setShading(shading);
		mode.setPerspectiveCorrectionEnable(this.renderSettings.perspectiveCorrection.value == 1);
	}

	/**
	 * The decoder class comes from the PngDecode preference. Pixels are read as packed RGB, three
	 * bytes per pixel with a row stride of width * 3, into an Image2D of format RGB (99). A
	 * positive limit is passed to setLimit.
	 */
	protected final Image2D loadTexture(String name, int limit) {
		Image2D image = null;
		PngDecode decoder = null;
		Throwable error = null;
		String decoderPath = this.preferences.getString("PngDecode", "MISSING");

		try {
			decoder = (PngDecode)ObjectPool.acquire(this.root, decoderPath);
			decoder.source = this.root.openStream(name);
			decoder.readHeader();
			byte[] pixels = new byte[decoder.width * decoder.height * 3];
			if (limit > 0) {
				decoder.setLimit(limit);
			}

			decoder.readImage(false, true, pixels, 0, decoder.width * 3);
			image = new Image2D(99, decoder.width, decoder.height);
			image.set(0, 0, decoder.width, decoder.height, pixels);
		} catch (Throwable e) {
			error = e;
		}

		// Release and the decoder's return to the pool happen whether or not decoding succeeded;
		// only afterwards is a failure rethrown as a RuntimeException naming the decoder path.
		this.root.release();
		if (decoder != null) {
			ObjectPool.returnObject(decoder);
		}

		if (image == null) {
			throw new RuntimeException(decoderPath + " (tex load) " + error);
		} else {
			return image;
		}
	}

	protected final Texture2D createTexture(Image2D image) {
		Texture2D texture = new Texture2D(image);
		this.applyFiltering(texture);
		return texture;
	}
}
