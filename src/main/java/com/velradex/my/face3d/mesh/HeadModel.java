/*
 * Loads the fixed head mesh from the defaulthead.obj asset and draws it through OpenGL ES 1.1
 * vertex buffer objects. The constructor parses the OBJ text and fans each face into triangles. It
 * expands every face corner into its own position, uv and normal, so the index buffer just counts
 * 0..n-1. uploadBuffers, called with a GL11 context, copies those buffers to the GPU and creates a
 * texture, and draw binds them for one indexed triangle draw. draw depends on state that only
 * uploadBuffers sets.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

import com.velradex.my.face3d.texture.SharedBitmapTexture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class HeadModel {
	private Context context;

	/**
	 * Scratch fields holding the corner being copied in loadModel.
	 */
	short vertexIndex;
	short uvIndex;
	short normalIndex;

	public GL11 gl;
	
	private SharedBitmapTexture texture;
	/**
	 * Overwritten by each triangulate call with the fan of the current face only.
	 */
	public Vector<Short> vertexIndices;
	public Vector<Short> uvIndices;
	public Vector<Short> normalIndices;
	/**
	 * GL buffer names, which stay zero until uploadBuffers runs.
	 */
	private int vertexBuffer;
	private int normalBuffer;
	private int texCoordBuffer;
	private int indexBuffer;
    private FloatBuffer vertexData;
    private FloatBuffer texCoordData;
    private FloatBuffer normalData;
    /**
     * One 16-bit index per expanded corner, to match GL_UNSIGNED_SHORT in draw.
     */
    private CharBuffer indexData;
    private int indexCount;

	public HeadModel(Context context) {
		this.context = context;
        loadModel();
	}

	private void initTexture() {
		// Built on the context that uploadBuffers stored, so it has to run after gl is set.
		texture = new SharedBitmapTexture(gl);
	}

	/**
	 * Generates new buffer names and a new texture on every call, keeping no record of the earlier
	 * ones.
	 */
	public void uploadBuffers(GL10 gl) {
    	if (gl == null) return;
    	// GL11 is needed for the buffer object calls; a GL10-only context makes this cast throw.
    	this.gl = (GL11) gl;
    	initTexture();
    	
		//create vertex buffer
        int[] buf = new int[1];
        this.gl.glGenBuffers(1, buf, 0);
        vertexBuffer = buf[0];
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
        // The sizes are in bytes: float count times 4 here, char count times 2 for the index
        // buffer.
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
        this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity() * 2, indexData, GL11.GL_STATIC_DRAW);

		//release buffer
        this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
                
        // Three indices per triangle; a mesh of 100 triangles, for example, draws 300.
        indexCount = indexData.capacity();

    }

	private void loadModel() {
		// A local reader, so it is null in finally if opening the asset threw.
		BufferedReader reader = null;
		try {
			AssetManager assetManager = context.getAssets();
			ArrayList<Float> vValues = new ArrayList<Float>();
			ArrayList<Float> vtValues = new ArrayList<Float>();
			ArrayList<Float> vnValues = new ArrayList<Float>();
			ArrayList<FaceVertex> fValues = new ArrayList<FaceVertex>();
			
			reader = new BufferedReader(new InputStreamReader(assetManager.open("defaulthead.obj")), 1024);
        	
			String line;
			while ((line = reader.readLine()) != null) {
				// Fields must be separated by single spaces, and each f corner must be v/vt/vn
				// with 1-based indices.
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
						vVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[0]) - 1));
						vtVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[1]) - 1));
						vnVectorShort.add((short)(Short.valueOf(fPart[i].split("/")[2]) - 1));
					}
					// Fan order: a quad with corners a,b,c,d yields the triangles a,b,c and a,c,d.
					triangulateVertices(vVectorShort, vertexIndices);
					triangulateUvs(vtVectorShort, uvIndices);
					triangulateNormals(vnVectorShort, normalIndices);
					for(int i = 0 ; i < vertexIndices.size() ; i ++ ) {
						vertexIndex = vertexIndices.get(i);
						uvIndex = uvIndices.get(i);
						normalIndex = normalIndices.get(i);
						fValues.add(new FaceVertex(vertexIndex,uvIndex,normalIndex));
					}
				}
			}        	

            // 3 floats of 4 bytes per corner, in native order for GL; uvs use 2 floats.
            ByteBuffer vertices = ByteBuffer.allocateDirect(fValues.size()*4*3);
            vertices.order(ByteOrder.nativeOrder());
            vertexData = vertices.asFloatBuffer();

            ByteBuffer textureCoords = ByteBuffer.allocateDirect(fValues.size()*4*2);
            textureCoords.order(ByteOrder.nativeOrder());
            texCoordData = textureCoords.asFloatBuffer();

            ByteBuffer normals = ByteBuffer.allocateDirect(fValues.size()*4*3);
            normals.order(ByteOrder.nativeOrder());
            normalData = normals.asFloatBuffer();
            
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
                        
			// The corners are already unrolled, so the indices are just 0 up to the corner count
			// minus one.
			indexData = CharBuffer.allocate(fValues.size());
			for (int i = 0 ; i < fValues.size() ; i ++) {
				indexData.put((char) i);
            }

            // Rewinds the buffers so uploadBuffers copies them from the first element.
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
	
	public void draw(GL10 gl) {
		// Only the null check uses the argument; drawing goes through the context saved by
		// uploadBuffers.
		if (gl == null) return;
		
		this.gl.glPushMatrix();

        this.gl.glEnable(GL10.GL_TEXTURE_2D);

        this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        this.gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        texture.bind();

        // Bind first, then set the pointer; each pointer captures the array buffer bound at that
        // moment.
        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
        this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
        this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
        this.gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);

        this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        this.gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);

        // Turns the client arrays off again so they do not leak into other draws.
        this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        this.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        this.gl.glPopMatrix();
	}
	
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
		// n corner indices yield n-2 triangles; fewer than 3 yield none.
		vertexIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			vertexIndices.add(vectorIn.get(0));
			vertexIndices.add(vectorIn.get(i));
			vertexIndices.add(vectorIn.get(i+1));
		}
		return vertexIndices;
	}
	
	public Vector<Short> triangulateUvs(Vector<Short> vectorIn, Vector<Short> vectorOut) {
		uvIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			uvIndices.add(vectorIn.get(0));
			uvIndices.add(vectorIn.get(i));
			uvIndices.add(vectorIn.get(i+1));
		}
		return uvIndices;
	}
	
	public Vector<Short> triangulateNormals(Vector<Short> vectorIn, Vector<Short> vectorOut) {
		normalIndices = new Vector<Short>();
		for (int i = 1 ; i < vectorIn.size() - 1 ; i ++) {
			normalIndices.add(vectorIn.get(0));
			normalIndices.add(vectorIn.get(i));
			normalIndices.add(vectorIn.get(i+1));
		}
		return normalIndices;
	}
}
