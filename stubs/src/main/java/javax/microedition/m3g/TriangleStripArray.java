/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int n = 0;
        for (int i = 0; i < stripLengths.length; i++) n += stripLengths[i];
        indices = new int[n];
        for (int i = 0; i < n; i++) indices[i] = firstIndex + i;
        this.stripLengths = stripLengths;
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
