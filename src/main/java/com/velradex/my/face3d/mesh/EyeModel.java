/*
 * Loads an eye mesh in Wavefront OBJ format from the app's assets, chosen by index, and draws it
 * with OpenGL ES 1.1 vertex buffer objects. loadModel reads the v, vt, vn and f lines and splits
 * each face into a triangle fan. It then expands every face corner into its own position, texture
 * coordinate and normal, so the index buffer is simply 0..n-1. uploadBuffers copies those
 * client-side buffers into GL buffers and creates a texture, and draw binds them all for one
 * indexed draw. The calls must come in order: loadModel (run by both constructors), then
 * uploadBuffers on the GL thread, then draw; loadAndUpload runs the first two together.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

import com.velradex.my.face3d.SceneState;
import com.velradex.my.face3d.texture.SharedBitmapTexture;

import java.io.BufferedReader;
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

public class EyeModel  implements Serializable {

	private BufferedReader reader;
	private Context context;
	/**
	 * Scratch fields that hold the face corner most recently copied in loadModel; their values
	 * carry no meaning between loads.
	 */
	short vertexIndex;
	short uvIndex;
	short normalIndex;
	public GL11 gl;

	private SharedBitmapTexture texture;
	/**
	 * Each triangulate call replaces these with the fan of the latest face only, and loadModel
	 * reads them right after that call.
	 */
	public Vector<Short> vertexIndices;
	public Vector<Short> uvIndices;
	public Vector<Short> normalIndices;
	/**
	 * Buffer names returned by glGenBuffers; they stay zero until uploadBuffers runs.
	 */
	private int vertexBuffer;
	private int normalBuffer;
	private int texCoordBuffer;
	private int indexBuffer;
    /**
     * Direct, native-order copies built by loadModel, with their positions reset to 0 so that
     * glBufferData reads from the start.
     */
    private FloatBuffer vertexData;
    private FloatBuffer texCoordData;
    private FloatBuffer normalData;
    /**
     * One 16-bit char per expanded corner, which matches the GL_UNSIGNED_SHORT type that draw
     * passes to glDrawElements.
     */
    private CharBuffer indexData;
    /**
     * Number of indices draw submits, which is three per triangle; one quad face, for example,
     * gives 6.
     */
    private int indexCount;
    
    /**
     * Holds the same asset names, in the same order, as the cases of loadModel's switch.
     */
    public static final String[] eyeFiles = new String[]{
    	"defaulteyes.obj",
    	"eyes1.obj",
    	"eyes2.obj",
    	"eyes3.obj",
    	"eyes4.obj",
    	"eyes5.obj",
    	"eyes6.obj"
    };
    
	/**
	 * Picks the eye from SceneState.eyeIndex and only parses it; no GL work happens until
	 * uploadBuffers.
	 */
	public EyeModel(Context context) {
		this.context = context;
        loadModel(SceneState.eyeIndex);
	}

	public EyeModel(Context context, int index) {
		this.context = context;
        loadModel(index);
	}

    /**
     * Swaps in another eye: it parses the new file and then replaces the GL buffers, freeing the
     * old ones when gl is the context used before.
     */
    public void loadAndUpload(int index, GL10 gl) {
    	loadModel(index);
    	uploadBuffers(gl);
    }

    /**
     * Must come after loadModel, since it copies the direct buffers. Each call generates new
     * buffer names, deleting the old ones when the context is the same.
     */
    public void uploadBuffers(GL10 gl) {
    	if (gl == null) return;
    	// An upload again on the same context first frees the buffers and texture of the last one.
    	if (this.gl == gl) {
    		this.gl.glDeleteBuffers(4, new int[]{vertexBuffer, normalBuffer, texCoordBuffer, indexBuffer}, 0);
    		texture.delete();
    	}
    	// The VBO calls need GL11, so the cast throws ClassCastException if the context does not
    	// implement it.
    	this.gl = (GL11) gl;
    	this.texture = new SharedBitmapTexture(this.gl);
    	
		//create vertex buffer
        int[] buf = new int[1];
        // The one-element array is reused by every glGenBuffers call; each name is copied to its
        // field before the next call overwrites it.
        this.gl.glGenBuffers(1, buf, 0);
        vertexBuffer = buf[0];
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
        // The size is in bytes: float count times 4. For example, 36 corners give 108 floats, so
        // 432 bytes.
        this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData, GL11.GL_STATIC_DRAW);

		//create normal buffer
        this.gl.glGenBuffers(1, buf, 0);
        normalBuffer = buf[0];
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
        this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalData.capacity() * 4, normalData, GL11.GL_STATIC_DRAW);

		//create texture coordinate buffer
        this.gl.glGenBuffers(1, buf, 0);
        texCoordBuffer = buf[0];
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
        this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordData.capacity() * 4, texCoordData, GL11.GL_STATIC_DRAW);

		//release buffer
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        
		//create index buffer
        this.gl.glGenBuffers(1, buf, 0);
        indexBuffer = buf[0];
        this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Each char takes 2 bytes, so the byte size is twice the index count.
        this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity() * 2, indexData, GL11.GL_STATIC_DRAW);

		//release buffer
        this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
                
        indexCount = indexData.capacity();

    }
	
	public void loadModel(int index) {
		try {

			AssetManager assetManager = context.getAssets();
            // An index outside 0..6 opens nothing, so the previous reader, already closed, is
            // read again; on a first load it is null.
            switch(index) {    
            case 0:
            	// Each case opens one asset by its literal name and reads it through a 1024-char
            	// buffer.
            	reader = new BufferedReader(new InputStreamReader(assetManager.open("defaulteyes.obj")), 1024);
            	break;
            case 1:
    			reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes1.obj")), 1024);
            	break;
            case 2:
            	reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes2.obj")), 1024);
            	break;
            case 3:
            	reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes3.obj")), 1024);
            	break;
            case 4:
    			reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes4.obj")), 1024);
            	break;
            case 5:
            	reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes5.obj")), 1024);
            	break;
            case 6:
            	reader = new BufferedReader(new InputStreamReader(assetManager.open("eyes6.obj")), 1024);
            	break;
            default:
            	break;
            }
			// Flat lists: vertex k's x, y and z sit at 3k, 3k+1 and 3k+2, and uv k sits at 2k and
			// 2k+1.
			ArrayList<Float> vValues = new ArrayList<Float>();
			ArrayList<Float> vtValues = new ArrayList<Float>();
			ArrayList<Float> vnValues = new ArrayList<Float>();
			ArrayList<FaceVertex> fValues = new ArrayList<FaceVertex>();
			String line;
			while ((line = reader.readLine()) != null) {
				// Tokens are split on single spaces, so each field must be separated by exactly
				// one space for the indexed parses below to find numbers.
				String[] vert = line.split(" ");
				if (vert[0].equalsIgnoreCase("v")) {
					for (int i = 1 ; i < 4 ; i ++) {
						vValues.add(Float.parseFloat(vert[i]));
					}
				}
				if (vert[0].equalsIgnoreCase("vn")) {
					for (int i = 1 ; i < 4 ; i ++) {
						vnValues.add(Float.parseFloat(vert[i]));
					}
				}
				if (vert[0].equalsIgnoreCase("vt")) {
					// Only u and v are read; any third texture coordinate on the line is ignored.
					for (int i = 1 ; i < 3 ; i ++) {
						vtValues.add(Float.parseFloat(vert[i]));
					}
				}
				if (vert[0].equalsIgnoreCase("f")) {
					String[] fPart = line.split(" ");
					Vector<Short> vVectorShort = new Vector<Short>();
					Vector<Short> vtVectorShort = new Vector<Short>();
					Vector<Short> vnVectorShort = new Vector<Short>();
					for (int i = 1 ; i < fPart.length ; i ++) {
						// Each corner must have the form v/vt/vn. OBJ indices start at 1, so 1 is
						// subtracted; "f 1/1/1 2/2/1 3/3/1 4/4/1" gives vertex indices 0, 1, 2, 3.
						vVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[0]) - 1));
						vtVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[1]) - 1));
						vnVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[2]) - 1));
					}
					// The quad above becomes the triangles 0,1,2 and 0,2,3, which is six corners.
					triangulateVertices(vVectorShort, vertexIndices);
					triangulateUvs(vtVectorShort, uvIndices);
					triangulateNormals(vnVectorShort, normalIndices);
					// The i-th entries of the three fanned vectors together form one corner.
					for(int i = 0 ; i < vertexIndices.size() ; i ++ ) {
						vertexIndex = vertexIndices.get(i);
						uvIndex = uvIndices.get(i);
						normalIndex = normalIndices.get(i);
						fValues.add(new FaceVertex(vertexIndex,uvIndex,normalIndex));
					}
				}
			}        	

            // Each corner gets 3 floats of 4 bytes in native byte order, the layout GL reads.
            ByteBuffer vertices = ByteBuffer.allocateDirect(fValues.size()*4*3);
            vertices.order(ByteOrder.nativeOrder());
            vertexData = vertices.asFloatBuffer();

            ByteBuffer textureCoords = ByteBuffer.allocateDirect(fValues.size()*4*2);
            textureCoords.order(ByteOrder.nativeOrder());
            texCoordData = textureCoords.asFloatBuffer();

            ByteBuffer normals = ByteBuffer.allocateDirect(fValues.size()*4*3);
            normals.order(ByteOrder.nativeOrder());
            normalData = normals.asFloatBuffer();
            
            // Expands each corner by looking up its triple or pair in the flat lists; an index
            // past the end throws IndexOutOfBoundsException.
            for (int i = 0 ; i < fValues.size() ; i ++) {
            	vertexData.put(vValues.get(fValues.get(i).vertexIndex*3));
            	vertexData.put(vValues.get(fValues.get(i).vertexIndex*3+1));
            	vertexData.put(vValues.get(fValues.get(i).vertexIndex*3+2));
				texCoordData.put(vtValues.get(fValues.get(i).uvIndex*2));
				texCoordData.put(vtValues.get(fValues.get(i).uvIndex*2+1));
				normalData.put(vnValues.get(fValues.get(i).normalIndex*3));
				normalData.put(vnValues.get(fValues.get(i).normalIndex*3+1));
				normalData.put(vnValues.get(fValues.get(i).normalIndex*3+2));
            }
                        
			// The corners are already expanded, so index i simply points at corner i.
			indexData = CharBuffer.allocate(fValues.size());
			for (int i = 0 ; i < fValues.size() ; i ++) {
				indexData.put((char) i);
            }

            // Rewinds all four buffers, because glBufferData reads from the current position.
            vertexData.position(0);
            texCoordData.position(0);
            normalData.position(0);
            indexData.position(0);

		} catch(IOException e) {
			e.printStackTrace();
		} finally {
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
	 * The argument is only checked for null; every call below uses the context stored by
	 * uploadBuffers.
	 */
	public void draw(GL10 gl) {
		if (gl == null) return;
		
		// The push is matched by the pop at the end, which keeps the matrix stack balanced.
		this.gl.glPushMatrix();

        this.gl.glEnable(GL10.GL_TEXTURE_2D);

        this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        this.gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        texture.bind();

        // Each pointer call reads from whichever array buffer is bound at that moment, so every
        // bind must come before its pointer call.
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
        this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
        this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
        this.gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // Offset 0 means the indices are read from the start of the bound element buffer.
        this.gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);

        // Disables the arrays again so later draws that do not use them are unaffected.
        this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        this.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        this.gl.glPopMatrix();
	}
	
	/**
	 * One expanded corner: indexes into the position, uv and normal lists.
	 */
	private class FaceVertex {
		public short vertexIndex;
		public short uvIndex;
		public short normalIndex;

		public FaceVertex(short vInd, short uvInd, short nInd) {
			vertexIndex = vInd;
			uvIndex = uvInd;
			normalIndex = nInd;
		}
	}
	
	// splits a polygon into a triangle fan around its first index
	public Vector<Short> triangulateVertices(Vector<Short> vectorIn, Vector<Short> vectorOut) {
		// Replaces the field on each call; a polygon of n indices gives n-2 triangles, and fewer
		// than 3 indices give an empty vector.
		vertexIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			vertexIndices.add(vectorIn.get(0));
			vertexIndices.add(vectorIn.get(i));
			vertexIndices.add(vectorIn.get(i+1));
		}
		return vertexIndices;
	}
	
	public Vector<Short> triangulateUvs(Vector<Short> vectorIn, Vector<Short> vectorOut) {
		// Same fan as triangulateVertices, applied to uv indices so that they stay paired corner
		// by corner.
		uvIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			uvIndices.add(vectorIn.get(0));
			uvIndices.add(vectorIn.get(i));
			uvIndices.add(vectorIn.get(i+1));
		}
		return uvIndices;
	}
	
	public Vector<Short> triangulateNormals(Vector<Short> vectorIn, Vector<Short> vectorOut) {
		// Same fan again for normal indices; all three outputs have equal length.
		normalIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			normalIndices.add(vectorIn.get(0));
			normalIndices.add(vectorIn.get(i));
			normalIndices.add(vectorIn.get(i+1));
		}
		return normalIndices;
	}
}
