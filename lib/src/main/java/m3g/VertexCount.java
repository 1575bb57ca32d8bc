/*
 * Measures vertex throughput by drawing one generated tube mesh several times per frame. init
 * reads the batch grid size and the requested triangle count, and configure sets the default
 * render settings. activate builds the mesh, camera, appearance and light, and getResults runs the
 * base benchmark loop and turns its fps into vertices per second. Each frame renders a square grid
 * of mesh copies: the whole grid spins about the view axis, and each copy also spins about X at a
 * rate that grows with its place in the grid.
 */
package m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import lib.Measurement;
import lib.Preferences;
import lib.PooledObject;
import lib.Root;
import lib.TestImpl;

public final class VertexCount extends M3GTest implements PooledObject, TestImpl {
	private Camera camera;
	private Appearance appearance;
	private Transform baseTransform;
	private Transform batchTransform;
	private Transform flipTransform;
	private VertexBuffer vertexBuffer;
	private IndexBuffer indexBuffer;
	/**
	 * Number of mesh copies drawn per frame; init keeps it equal to batchesPerSide squared.
	 */
	private int batchCount;
	private int batchesPerSide;
	/**
	 * Requested triangle count from which buildMesh sizes the mesh.
	 */
	private int triangleTarget;
	private float batchSpacing;
	private int gridSize;
	private int gridOffset;

	public VertexCount() {
		this.camera = null;
		this.appearance = null;
		this.baseTransform = null;
		this.batchTransform = null;
		this.flipTransform = null;
		this.vertexBuffer = null;
		this.indexBuffer = null;
		this.batchCount = 9;
		this.batchesPerSide = 3;
		this.triangleTarget = 10000;
	}

	public final Measurement[] getResults(String name) {
		super.runBenchmark();
		// Vertex rate is fps times the mesh's vertex count times the batch count. Example: 20 fps,
		// 5083 vertices and 9 batches give 914940, passed on as 9149 after dividing by 100.
		int vertexRate = (int)(super.fps * (float)this.vertexBuffer.getVertexCount() * (float)this.batchCount);
		byte flags = 0;
		if (super.measured) {
			flags = (byte)(flags | Measurement.FLAG_INCLUDE_IN_SCORE);
		}

		// Bit 64 is the state runBenchmark sets when a key stopped the run, and it is copied into
		// the result flags.
		if ((super.state & 64) != 0) {
			flags = (byte)(flags | 64);
		}

		Measurement result = new Measurement(super.root.getResultId(name), vertexRate / 100, (byte)1, Measurement.MULTIPLE_KILO, Measurement.UNIT_VERTICESPS, flags, super.testLength, (int)super.frameCount);
		return new Measurement[]{result};
	}

	protected final void renderFrame(Graphics graphics) {
		super.graphics3D.bindTarget(graphics);
		// The angle grows by about 28.65 degrees per second of run time, so after 1000 ms the grid
		// has turned about 28.6 degrees.
		float angle = (float)super.elapsedMs * 0.028647888F;
		super.graphics3D.clear(null);
		int batch = 0;
		this.baseTransform.set(this.flipTransform);
		this.baseTransform.postRotate(angle, 0.0F, 0.0F, 1.0F);

		// x and y step by 3 up to gridSize, giving batchesPerSide positions each. With 3 per side
		// the offsets are -3, 0 and 3, and the 180-degree Y flip puts the 11.25 depth in front of
		// the camera, which looks down negative Z.
		for(int x = 0; x < this.gridSize; x += 3) {
			for(int y = 0; y < this.gridSize; y += 3) {
				this.batchTransform.set(this.baseTransform);
				this.batchTransform.postTranslate((float)(x - this.gridOffset), (float)(y - this.gridOffset), this.batchSpacing);
				// Each copy spins about its own X axis at batch times the base angle, so the
				// copies turn at different speeds.
				this.batchTransform.postRotate((float)batch * angle, 1.0F, 0.0F, 0.0F);
				super.graphics3D.render(this.vertexBuffer, this.indexBuffer, this.appearance, this.batchTransform);
				++batch;
			}
		}

		super.graphics3D.releaseTarget();
		this.flushGraphics();
	}

	public final void activate() {
		super.activate();
		// The mesh is built first because its normals depend on the lighting setting read in init.
		// The camera created here gets its projection later, in computeViewport.
		this.buildMesh();
		this.createCamera();
		this.createAppearance();
		this.createLight();
		this.baseTransform = new Transform();
		this.batchTransform = new Transform();
		this.flipTransform = new Transform();
		// With 3 per side: spacing 11.25, grid size 9, and offset 3, from integer division 3 / 2 =
		// 1 times 3.
		this.batchSpacing = (float)this.batchesPerSide * 3.75F;
		this.gridSize = this.batchesPerSide * 3;
		this.gridOffset = this.batchesPerSide / 2 * 3;
		this.flipTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
	}

	public final void dispose() {
		super.dispose();
		this.camera = null;
		this.appearance = null;
		this.baseTransform = null;
		this.batchTransform = null;
		this.flipTransform = null;
		this.vertexBuffer = null;
		this.indexBuffer = null;
	}

	private Appearance createAppearance() {
		this.appearance = new Appearance();
		this.appearance.setPolygonMode(createPolygonMode());
		this.appearance.setCompositingMode(createCompositingMode());
		this.appearance.setMaterial(this.createMaterial());
		return this.appearance;
	}

	protected final Camera[] getCameras() {
		return new Camera[]{this.camera};
	}

	/**
	 * A null material leaves the appearance unlit under M3G rules. Otherwise the emissive colour
	 * (4096) is opaque black, and diffuse (2048), ambient (1024) and specular (8192) are white.
	 */
	private Material createMaterial() {
		if (super.renderSettings.lighting.value == 0) {
			return null;
		} else {
			Material material = new Material();
			material.setColor(4096, -16777216);
			material.setColor(2048, -1);
			material.setColor(1024, -1);
			material.setColor(8192, -1);
			material.setShininess(8.0F);
			return material;
		}
	}

	private void createLight() {
		Light light = new Light();
		light.setColor(-26240);
		super.graphics3D.addLight(light, null);
	}

	private void createCamera() {
		this.camera = new Camera();
	}

	/**
	 * Near and far planes come from the grid size: with 3 per side, extent is about 18.85, so near
	 * is about 9.42 and far about 37.7, a range that contains the grid depth of 11.25. The field
	 * of view is one radian, about 57.3 degrees.
	 */
	protected final void computeViewport() {
		super.computeViewport();
		float extent = 3.1415927F * (float)this.batchesPerSide * 2.0F;
		this.camera.setPerspective(57.29578F, super.viewAspect, 0.5F * extent, 2.0F * extent);
		super.graphics3D.setCamera(this.camera, null);
	}

	private static void cross(float[] out, float[] left, float[] right) {
		out[0] = left[1] * right[2] - left[2] * right[1];
		out[1] = left[2] * right[0] - left[0] * right[2];
		out[2] = left[0] * right[1] - left[1] * right[0];
	}

	private static void add(float[] out, float[] left, float[] right) {
		out[0] = left[0] + right[0];
		out[1] = left[1] + right[1];
		out[2] = left[2] + right[2];
	}

	private static float dot(float[] left, float[] right) {
		return left[0] * right[0] + left[1] * right[1] + left[2] * right[2];
	}

	/**
	 * A zero-length vector divides by zero and yields NaN components.
	 */
	private static void normalize(float[] vector) {
		float length = (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
		vector[0] /= length;
		vector[1] /= length;
		vector[2] /= length;
	}

	private static void subtract(float[] out, float[] left, float[] right) {
		out[0] = left[0] - right[0];
		out[1] = left[1] - right[1];
		out[2] = left[2] - right[2];
	}

	private static void scale(float[] out, float[] source, float factor) {
		out[0] = source[0] * factor;
		out[1] = source[1] * factor;
		out[2] = source[2] * factor;
	}

	/**
	 * Gives a point on a closed curve for t in [0, 1]. The curve winds 3 times around Y while its
	 * radius and height oscillate 7 times; t = 0 gives (0.5, 0.25, 0), and t = 1 returns to the
	 * same point.
	 */
	private static void torusPoint(float[] out, float t) {
		float angle = 6.2831855F * t;
		float majorAngle = 3.0F * angle;
		float minorAngle = 7.0F * angle;
		float sinMajor = (float)Math.sin((double)majorAngle);
		float cosMajor = (float)Math.cos((double)majorAngle);
		float sinMinor = (float)Math.sin((double)minorAngle);
		float cosMinor = (float)Math.cos((double)minorAngle);
		float radius = 0.5F + 0.5F * sinMinor;
		out[0] = radius * cosMajor;
		out[1] = radius * cosMinor * 0.5F;
		out[2] = radius * sinMajor;
	}

	/**
	 * Truncates toward zero after scaling. The factor buildMesh passes, times the position scale
	 * it sets on the vertex buffer, is about 1, so the shorts decode back to the float
	 * coordinates.
	 */
	private static void storeShortVertex(short[] target, int offset, float[] vector, float factor) {
		float x = vector[0] * factor;
		float y = vector[1] * factor;
		float z = vector[2] * factor;
		target[offset + 0] = (short)((int)x);
		target[offset + 1] = (short)((int)y);
		target[offset + 2] = (short)((int)z);
	}

	/**
	 * Maps -1..1 onto the signed byte range with a small bias: 1.0 gives 126 after truncation, and
	 * -1.0 gives -128.
	 */
	private static void storeByteNormal(byte[] target, int offset, float[] normal) {
		float x = normal[0] * 127.5F - 0.5019608F;
		float y = normal[1] * 127.5F - 0.5019608F;
		float z = normal[2] * 127.5F - 0.5019608F;
		target[offset + 0] = (byte)((int)x);
		target[offset + 1] = (byte)((int)y);
		target[offset + 2] = (byte)((int)z);
	}

	/**
	 * With triangleTarget 10000, size is about 894.4, giving 22 rings of segments, 220 curve
	 * segments, 221 vertices per ring and 23 rings of vertices. That is 5083 vertices and 9724
	 * strip indices, about 9722 triangles.
	 */
	private void buildMesh() {
		byte curveFactor = 10;
		float size = (float)Math.sqrt((double)(80.0F * (float)this.triangleTarget));
		int tubeSegments = (int)(size / 40.0F);
		int curveSegments = curveFactor * tubeSegments;
		int rings = tubeSegments;
		int ringVertices = curveSegments + 1;
		int ringCount = rings + 1;
		int vertexCount = ringVertices * ringCount;
		int indexCount = ringVertices * 2 * rings;
		float[][] points = new float[2][3];
		float[] tangent = new float[3];
		float[] binormal = new float[3];
		float[] axis = new float[3];
		float[] normal = new float[3];
		float[] position = new float[3];
		float[] bisector = new float[3];
		float[] offsetVector = new float[3];
		int[] indices = new int[indexCount];
		short[] positions = new short[vertexCount * 3];
		byte[] normals = new byte[vertexCount * 3];
		int indexPos = 0;
		int vertexIndex = 0;
		int coordIndex = 0;
		float[] param = new float[]{0.0F, 0.0F};
		// param[0] tracks the ring angle around the tube, and param[1] the position along the
		// curve.
		float[] step = new float[]{1.0F / (float)rings, 1.0F / (float)curveSegments};

		for(int ring = 0; ring <= rings; ++ring) {
			float angle = param[0] * 6.2831855F;
			float sinAngle = (float)Math.sin((double)angle);
			float cosAngle = (float)Math.cos((double)angle);
			param[1] = -step[1];

			// Pass -1 only computes the first curve point. points is a two-slot buffer indexed by
			// parity, so each later pass has the current and previous point, and each ring emits
			// curveSegments + 1 vertices.
			for(int segment = -1; segment <= curveSegments; ++segment) {
				int next = segment + 1;
				int current = next & 1;
				torusPoint(points[current], param[1] + step[1]);
				if (segment >= 0) {
					int previous = segment & 1;
					subtract(tangent, points[current], points[previous]);
					normalize(tangent);
					// The frame around the curve uses the tangent and the direction from the
					// origin toward the segment midpoint. When the two are nearly parallel, the Y
					// axis stands in for their cross product.
					add(bisector, points[current], points[previous]);
					normalize(bisector);
					float alignment = dot(tangent, bisector);
					if (Math.abs(alignment - 1.0F) < 1.0E-4F) {
						axis[0] = 0.0F;
						axis[1] = 1.0F;
						axis[2] = 0.0F;
					} else {
						cross(axis, tangent, bisector);
					}

					normalize(axis);
					cross(binormal, axis, tangent);
					normalize(binormal);
					// The offset direction turns around the tangent by the ring angle, as cos
					// times axis plus sin times binormal. The vertex sits 0.06 from the previous
					// curve point along it, which sets the tube radius.
					scale(bisector, axis, cosAngle);
					scale(offsetVector, binormal, sinAngle);
					add(normal, bisector, offsetVector);
					scale(bisector, points[previous], 1.0F);
					scale(offsetVector, normal, 0.06F);
					add(position, bisector, offsetVector);

					storeShortVertex(positions, coordIndex + 0, position, 29367.549F);
					if (super.renderSettings.lighting.value == 1) {
						storeByteNormal(normals, coordIndex + 0, normal);
					}

					// Every ring but the last pairs each vertex with the matching vertex one
					// ring-length ahead, all feeding one triangle strip.
					if (ring < rings) {
						int stripIndex = vertexIndex + (curveSegments + 1);
						if (stripIndex > vertexCount) {
							stripIndex -= vertexCount;
						}

						indices[indexPos++] = stripIndex;
						indices[indexPos++] = vertexIndex;
					}

					++vertexIndex;
					coordIndex += 3;
				}

				param[1] += step[1];
			}

			param[0] += step[0];
		}

		this.vertexBuffer = new VertexBuffer();
		VertexArray array = new VertexArray(vertexCount, 3, 2);
		array.set(0, vertexCount, positions);
		// Scale 3.405119E-5 undoes the 29367.549 factor used in storeShortVertex.
		this.vertexBuffer.setPositions(array, 3.405119E-5F, null);
		// Normals exist only with lighting on, matching createMaterial, which returns null
		// otherwise.
		if (super.renderSettings.lighting.value == 1) {
			array = new VertexArray(vertexCount, 3, 1);
			array.set(0, vertexCount, normals);
			this.vertexBuffer.setNormals(array);
		}

		this.indexBuffer = new TriangleStripArray(indices, new int[]{indexCount});
	}

	/**
	 * These defaults are applied before the base init reads preferences, so TextureFilter,
	 * Shading, Lighting or PerspectiveCorrection preferences still override them.
	 */
	protected final void configure() {
		super.renderSettings.setLighting(0);
		super.renderSettings.setPerspectiveCorrection(0);
		super.renderSettings.setShading(1);
		super.renderSettings.setImageFilter(1);
		super.renderSettings.setLevelFilter(1);
	}

	/**
	 * These values are read after the base init. fitAspect false lets the viewport span the whole
	 * canvas, and rotated false keeps camera projections unrotated.
	 */
	public final void init(Root root, Preferences preferences) {
		super.init(root, preferences);
		this.batchesPerSide = preferences.getInt("BatchCountSqrt", 3);
		this.batchCount = this.batchesPerSide * this.batchesPerSide;
		this.triangleTarget = preferences.getInt("BatchTriangleCountReq", 10000);
		super.rotated = false;
		super.fitAspect = false;
	}

	private static PolygonMode createPolygonMode() {
		return null;
	}

	private static CompositingMode createCompositingMode() {
		// Alpha writes are turned off for the mesh.
		CompositingMode mode = new CompositingMode();
		mode.setAlphaWriteEnable(false);
		return mode;
	}
}
