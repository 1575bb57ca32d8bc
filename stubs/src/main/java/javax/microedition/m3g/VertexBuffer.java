/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions, normals;
    VertexArray[] texCoords = new VertexArray[2];
    float positionScale;
    float[] positionBias;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public int getVertexCount() {
        return positions == null ? 0 : positions.vertexCount;
    }
}
