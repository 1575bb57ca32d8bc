/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int vertexCount, componentCount;
    short[] shorts;
    byte[] bytes;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        if (componentSize == 1) bytes = new byte[numVertices * numComponents];
        else shorts = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }
}
