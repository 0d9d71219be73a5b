/*
 * Parses one of seven Wavefront OBJ assets, chosen by index, into flat direct float buffers and
 * hands them to OpenGL ES 1.1 as buffer objects for textured, lit drawing. Construction runs
 * loadModel, which reads positions, normals, texture coordinates and faces. It fans each face into
 * triangles through the three triangulate methods and gives every triangle corner its own entry,
 * so the index buffer is just 0, 1, 2 and so on in order. No GL work happens until uploadBuffers
 * stores the GL11 context, creates the texture and fills the four buffers; draw relies on that
 * stored context and those buffer names, so uploadBuffers must run before the first draw.
 * loadModel(int, GL10) swaps the model at run time by parsing again and uploading again.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

import com.velradex.my.face3d.SceneState;
import com.velradex.my.face3d.texture.SharedBitmapTexture;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Mesh that handles Chin's loading and displaying.
 *
 */
public class ChinMesh implements Serializable {
    /**
     * Triangulated vertex indices of the last face read.
     */
    public Vector<Short> vertexIndices;

    /**
     * GL buffer names from glGenBuffers, set by uploadBuffers and read by draw; each stays 0, the
     * Java default, until the first upload.
     */
    private int vertexVbo;
    private int texCoordVbo;
    private int normalVbo;
    private int indexVbo;
    /**
     * Number of indices glDrawElements reads, equal to the number of triangle corners, so N
     * triangles give 3N; set only by uploadBuffers.
     */
    private int indexCount;

    /**
     * Supplies the asset manager that loadModel opens the OBJ files through.
     */
    private Context context;
    /**
     * Kept as a field so the finally block in loadModel can close whichever stream the switch
     * opened.
     */
    private BufferedReader reader;

    /**
     * The context the buffers and texture were made in; uploadBuffers compares a new context with
     * it to decide whether to delete the old objects first, and draw issues all its calls through
     * it.
     */
    public GL11 gl;

    /**
     * Direct, native-order buffers filled by loadModel with one entry per triangle corner: 3
     * floats per position, 2 per texture coordinate, 3 per normal and one char index each; their
     * capacities set the byte sizes uploadBuffers sends.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer normalBuffer;
    private CharBuffer indexBuffer;

    /**
     * Scratch values for the corner being copied into faceIndexList during loadModel.
     */
    short vertexIndex;
    short texIndex;
    short normalIndex;

    /**
     * Parallel to vertexIndices: entry i of all three lists describes the same triangle corner,
     * which loadModel depends on when it pairs them.
     */
    public Vector<Short> texIndices;
    public Vector<Short> normalIndices;
    /**
     * Created by initTexture on each upload and deleted on a repeated upload to the same context;
     * draw binds it before setting the array pointers.
     */
    private SharedBitmapTexture texture;

    /**
     * Parses the model picked by SceneState.chinIndex; only CPU-side buffers exist afterwards, so
     * uploadBuffers must still be called with a live context.
     */
    public ChinMesh(Context context){
        this.context = context;
        loadModel(SceneState.chinIndex);
    }
    /**
     * Like the other constructor but with the model index given directly: 0 for the default asset,
     * 1 to 6 for the numbered ones.
     */
    public ChinMesh(Context context, int modelIndex){
        this.context = context;
        loadModel(modelIndex);
    }

    /**
     * Needs this.gl set first, which is why uploadBuffers calls it only after storing the context.
     */
    private void initTexture() {
        texture = new SharedBitmapTexture(gl);
    }

    /**
     * Swaps the model on a running context: loadModel replaces the CPU buffers, then
     * uploadBuffers, seeing the same gl, frees the old GPU objects and uploads the new ones.
     */
    public void loadModel(int modelIndex, GL10 gl){
        loadModel(modelIndex);
        uploadBuffers(gl);
    }

    /**
     * Loads all the buffers to the OpenGLES render
     */
    public void uploadBuffers(GL10 gl) {
        // A null context leaves everything unchanged, so draw keeps using whatever was uploaded
        // before.
        if (gl != null){
            // An upload again on the same context first frees the buffers and texture of the last one.
            if (this.gl == gl) {
                this.gl.glDeleteBuffers(4, new int[]{vertexVbo, normalVbo, texCoordVbo, indexVbo}, 0);
                texture.delete();
            }
            // The cast requires a GL11 implementation, since buffer objects are not part of GL10.
            this.gl = (GL11)gl;
            initTexture();

            // One-element array reused for each glGenBuffers call; its value is copied into the
            // matching field before the next call overwrites it.
            int buffers[] = new int[1];
            this.gl.glGenBuffers(1, buffers, 0);
            vertexVbo = buffers[0];
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            // Sizes are in bytes at 4 per float, so a mesh of 2 triangles has 6 corners, 18
            // position floats and 72 bytes here.
            this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer,
                    GL11.GL_STATIC_DRAW);
            this.gl.glGenBuffers(1, buffers, 0);
            normalVbo = buffers[0];
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVbo);
            this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer,
                    GL11.GL_STATIC_DRAW);
            this.gl.glGenBuffers(1, buffers, 0);
            texCoordVbo = buffers[0];
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordVbo);
            this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer,
                    GL11.GL_STATIC_DRAW);
            // Unbinding the array buffer means later pointer calls in this context read client
            // memory rather than offsets into this buffer.
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            this.gl.glGenBuffers(1, buffers, 0);
            indexVbo = buffers[0];
            this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            // Each index is a 16-bit char, hence 2 bytes per entry, matching GL_UNSIGNED_SHORT in
            // draw.
            this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer,
                    GL11.GL_STATIC_DRAW);
            this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
            indexCount = indexBuffer.capacity();
        }
    }

    /**
     * Reads the OBJ line by line, keeping v, vn and vt values in flat lists and turning each f
     * line into triangle corners, then looks each corner up in those lists to build the per-corner
     * buffers. An I/O failure is printed and leaves the buffers as they were before the call.
     */
    public void loadModel(int modelIndex) {
        try {
            AssetManager assetManager = context.getAssets();
            // Index 0 opens the default model and 1 to 6 the numbered ones.
            switch (modelIndex) {
                case 0:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("defaultchin.obj")), 1024);
                    break;
                case 1:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin1.obj")), 1024);
                    break;
                case 2:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin2.obj")), 1024);
                    break;
                case 3:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin3.obj")), 1024);
                    break;
                case 4:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin4.obj")), 1024);
                    break;
                case 5:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin5.obj")), 1024);
                    break;
                case 6:
                    reader = new BufferedReader(new InputStreamReader(assetManager.open("chin6.obj")), 1024);
                    break;
            }

            String line;
            ArrayList<Float> vertexList = new ArrayList<Float>();
            ArrayList<Float> texCoordsList = new ArrayList<Float>();
            ArrayList<Float> normalList = new ArrayList<Float>();
            ArrayList<FaceIndex> faceIndexList = new ArrayList<FaceIndex>();
            String parts[];
            Vector<Short> faceVertexIndexList;
            Vector<Short> faceTexCoordsIndexList;
            Vector<Short> faceNormalIndexList;
            String vertexIndexes[];
            while ((line = reader.readLine()) != null) {
                // Tokens are split on single spaces, so the keyword and its values must be
                // separated by exactly one space each.
                parts = line.split(" ");
                // A position line adds x, y and z, so zero-based vertex k sits at list indices 3k
                // to 3k+2.
                if (parts[0].equalsIgnoreCase("v")) {
                    for (int i = 1; i < 4; i++) {
                        vertexList.add(Float.parseFloat(parts[i]));
                    }
                }
                if (parts[0].equalsIgnoreCase("vn")) {
                    for (int i = 1; i < 4; i++) {
                        normalList.add(Float.parseFloat(parts[i]));
                    }
                }
                // Only u and v are kept; any third texture coordinate on the line is ignored.
                if (parts[0].equalsIgnoreCase("vt")) {
                    for (int i = 1; i < 3; i++) {
                        texCoordsList.add(Float.parseFloat(parts[i]));
                    }
                }
                if (parts[0].equalsIgnoreCase("f")) {
                    parts = line.split(" ");
                    faceVertexIndexList = new Vector<Short>();
                    faceTexCoordsIndexList = new Vector<Short>();
                    faceNormalIndexList = new Vector<Short>();
                    // Each token must be v/vt/vn with all three parts present; OBJ indices start
                    // at 1, so 1 is subtracted, and a token 5/2/7 becomes vertex 4, texture 1,
                    // normal 6.
                    for (int i = 1; i < parts.length; i++) {
                        vertexIndexes = parts[i].split("/");
                        faceVertexIndexList.add((short) (Short.valueOf(vertexIndexes[0]) - 1));
                        faceTexCoordsIndexList.add((short) (Short.valueOf(vertexIndexes[1]) - 1));
                        faceNormalIndexList.add((short) (Short.valueOf(vertexIndexes[2]) - 1));
                    }
                    // These calls replace vertexIndices, texIndices and normalIndices with this
                    // face's fans; a quad a b c d gives a, b, c, a, c, d in each list, so the loop
                    // below adds six corners.
                    triangulateVertices(faceVertexIndexList, vertexIndices);
                    triangulateTexIndices(faceTexCoordsIndexList, texIndices);
                    triangulateNormalIndices(faceNormalIndexList, normalIndices);
                    for (int i = 0; i < vertexIndices.size(); i++) {
                        vertexIndex = vertexIndices.get(i);
                        texIndex = texIndices.get(i);
                        normalIndex = normalIndices.get(i);
                        faceIndexList.add(new FaceIndex(vertexIndex, texIndex, normalIndex));
                    }

                }
            }
            // Sizes come from the corner count at 4 bytes per float; direct, native-order storage
            // is what glBufferData reads from.
            ByteBuffer byteBuffer1 = ByteBuffer.allocateDirect(faceIndexList.size() * 4 * 3);
            byteBuffer1.order(ByteOrder.nativeOrder());
            vertexBuffer = byteBuffer1.asFloatBuffer();
            ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(faceIndexList.size() * 4 * 2);
            byteBuffer2.order(ByteOrder.nativeOrder());
            texCoordBuffer = byteBuffer2.asFloatBuffer();
            ByteBuffer byteBuffer3 = ByteBuffer.allocateDirect(faceIndexList.size() * 4 * 3);
            byteBuffer3.order(ByteOrder.nativeOrder());
            normalBuffer = byteBuffer3.asFloatBuffer();
            // Copies the referenced position, texture coordinate and normal of each corner in
            // order, so a vertex shared by several faces is stored once per use.
            for (int i = 0; i < faceIndexList.size(); i++) {
                vertexBuffer.put(vertexList.get(faceIndexList.get(i).vertexIndex * 3));
                vertexBuffer.put(vertexList.get((faceIndexList.get(i).vertexIndex * 3) + 1));
                vertexBuffer.put(vertexList.get((faceIndexList.get(i).vertexIndex * 3) + 2));
                texCoordBuffer.put(texCoordsList.get(faceIndexList.get(i).texIndex * 2));
                texCoordBuffer.put(texCoordsList.get((faceIndexList.get(i).texIndex * 2) + 1));
                normalBuffer.put(normalList.get(faceIndexList.get(i).normalIndex * 3));
                normalBuffer.put(normalList.get((faceIndexList.get(i).normalIndex * 3) + 1));
                normalBuffer.put(normalList.get((faceIndexList.get(i).normalIndex * 3) + 2));
            }
            // Because every corner already has its own data, the indices are simply 0 up to the
            // corner count minus one.
            indexBuffer = CharBuffer.allocate(faceIndexList.size());
            for (int i = 0; i < faceIndexList.size(); i++) {
                indexBuffer.put((char) i);
            }
            // The puts left each position at the end; resetting to 0 makes uploadBuffers send the
            // data from the start.
            vertexBuffer.position(0);
            texCoordBuffer.position(0);
            normalBuffer.position(0);
            indexBuffer.position(0);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing runs whether parsing finished or failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Draws the mesh to the OpenGLES
     */
    public void draw(GL10 gl) {
        // Only the argument is checked for null; every call goes through the context stored by
        // uploadBuffers, which must therefore have run.
        if (gl != null){
            // Push and pop keep the caller's current matrix unchanged across the draw.
            this.gl.glPushMatrix();

            // Enable the texture state
            this.gl.glEnable(GL10.GL_TEXTURE_2D);
            // Point to our buffers
            this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            this.gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


            // Send texture coordinate information
            texture.bind();
            // With a buffer bound, the last pointer argument is a byte offset into it, here 0 for
            // tightly packed data.
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordVbo);
            this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);
            this.gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVbo);
            this.gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);

            // Indices
            this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);

            // Draw the vertices as triangles, based on the Index Buffer
            // information
            // Draws the elements
            // (how the element should be rendered, the number of elements to
            // render, the type of values of the indices, a pointer to the
            // location where the indices are stored)
            this.gl.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0);

            // Disable the buffers used
            this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            // GL_TEXTURE_2D stays enabled after the draw; only the client arrays are switched off.
            this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            this.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

            this.gl.glPopMatrix();
        }
    }

    /**
     * Splits a face polygon into a triangle fan around its first index,
     * stores the result in {@link #vertexIndices} and returns it.
     * The second argument is not used.
     */
    public Vector<Short> triangulateVertices(Vector<Short> unsortedVertexTable, Vector<Short> sortedVertexTable) {
        vertexIndices = new Vector<Short>();
        // A face of n corners yields 3(n-2) entries; a triangle yields its own three, and a face
        // of fewer than three corners yields none.
        for (int i = 1; i < unsortedVertexTable.size() - 1; i++) {
            vertexIndices.add(unsortedVertexTable.get(0));
            vertexIndices.add(unsortedVertexTable.get(i));
            vertexIndices.add(unsortedVertexTable.get(i + 1));
        }
        return vertexIndices;
    }

    /**
     * Same fan as triangulateVertices over texture indices, stored in texIndices, so entry i here
     * matches entry i of vertexIndices.
     */
    public Vector<Short> triangulateTexIndices(Vector<Short> unsortedVertexTable, Vector<Short> sortedVertexTable) {
        texIndices = new Vector<Short>();
        for (int i = 1; i < unsortedVertexTable.size() - 1; i++) {
            texIndices.add(unsortedVertexTable.get(0));
            texIndices.add(unsortedVertexTable.get(i));
            texIndices.add(unsortedVertexTable.get(i + 1));
        }
        return texIndices;
    }

    /**
     * Same fan again over normal indices, stored in normalIndices and aligned entry for entry with
     * the other two lists.
     */
    public Vector<Short> triangulateNormalIndices(Vector<Short> unsortedVertexTable, Vector<Short> sortedVertexTable) {
        normalIndices = new Vector<Short>();
        for (int i = 1; i < unsortedVertexTable.size() - 1; i++) {
            normalIndices.add(unsortedVertexTable.get(0));
            normalIndices.add(unsortedVertexTable.get(i));
            normalIndices.add(unsortedVertexTable.get(i + 1));
        }
        return normalIndices;
    }

    /**
     * One triangle corner's zero-based indices into the position, texture-coordinate and normal
     * lists that loadModel collects.
     */
    private class FaceIndex {

        public short vertexIndex;
        public short texIndex;
        public short normalIndex;

        public FaceIndex(short vertexIndex, short texIndex, short normalIndex) {
            this.vertexIndex = vertexIndex;
            this.texIndex = texIndex;
            this.normalIndex = normalIndex;
        }
    }

}
