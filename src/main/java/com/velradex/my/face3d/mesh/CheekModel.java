/*
 * Loads one of seven cheek OBJ assets chosen by index, fan-triangulates each face with its own
 * triangulate methods, flattens the corners into direct float buffers, uploads them to OpenGL ES
 * 1.1 buffer objects with a SharedBitmapTexture, and draws them. loadModel fills the CPU-side
 * buffers, loadBuffers uploads them and must run before draw, and reloadModel repeats both on the
 * stored context. The three triangulate methods overwrite the public index lists for each face,
 * and loadModel reads those lists right after the calls, so the lists are shared, face-by-face
 * scratch state.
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

public class CheekModel implements Serializable {
	public GL11 gl;
	/**
	 * Rebuilt for every face by the triangulate methods, so after loadModel they hold only the
	 * last face's triangle indices.
	 */
	public Vector<Short> vertexIndices;
	public Vector<Short> uvIndices;
	public Vector<Short> normalIndices;
	private int textureIndex = 0;
	private FloatBuffer vertices;
	private FloatBuffer normals;
	private FloatBuffer texCoords;
	private CharBuffer indices;
	/**
	 * Number of indices drawn, equal to the number of triangle corners.
	 */
	private int indexCount;
	private SharedBitmapTexture texture;
	private int vertexBuffer;
	private int normalBuffer;
	private int texCoordBuffer;
	private int indexBuffer;
	private Context context;
	
	/**
	 * Picks the model from SceneState.cheekIndex as it is at construction time.
	 */
	public CheekModel(Context context) {
		this.context=context;
		loadModel(SceneState.cheekIndex);
	} 
	
	public CheekModel(Context context,int modelIndex) {
		this.context=context;
		loadModel(modelIndex);
	} 

	/**
	 * Must run after this.gl is set, so the texture is made on the current context.
	 */
	private void initMaterial() {
		texture = new SharedBitmapTexture(gl);
	}

	public void loadBuffers(GL10 gl) {
		if (gl != null) {
			// An upload again on the same context first frees the buffers and texture of the last one.
			if (this.gl == gl) {
				// All four names are freed in one call from a single array.
				this.gl.glDeleteBuffers(4, new int[]{vertexBuffer, normalBuffer, texCoordBuffer, indexBuffer}, 0);
				texture.delete();
			}
			this.gl = (GL11) gl; 
			
			// Called after the assignment above so the new texture belongs to the new context.
			initMaterial();

			// Load vertex buffer
			int[] buffer = new int[1];
			this.gl.glGenBuffers(1, buffer, 0);
			vertexBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
			// Byte size is floats times 4; 6 corners hold 18 position floats, so 72 bytes.
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4,
					vertices, GL11.GL_STATIC_DRAW);

			// Load normal buffer
			this.gl.glGenBuffers(1, buffer, 0);
			normalBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normals.capacity() * 4,
					normals, GL11.GL_STATIC_DRAW);

			// Load texture coordinate buffer
			this.gl.glGenBuffers(1, buffer, 0);
			texCoordBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER,
					texCoords.capacity() * 4, texCoords, GL11.GL_STATIC_DRAW);

			// Unbind the array buffer
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			// Load index buffer
			this.gl.glGenBuffers(1, buffer, 0);
			indexBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2,
					indices, GL11.GL_STATIC_DRAW);

			// Unbind the index buffer
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			indexCount = indices.capacity();

		}
	}

	/**
	 * Only indices 0 to 6 open an asset; any other index leaves reader null, and readLine then
	 * throws NullPointerException, which the IOException handler does not catch.
	 */
	public void loadModel(int modelIndex) {

		AssetManager assetManager = context.getAssets();

		BufferedReader reader=null;
		
		try {
            switch(modelIndex) {
            case 0:
               
               reader = new BufferedReader(new InputStreamReader(
					assetManager.open("defaultcheeks.obj")), 1024);
               
				break;
		case 1:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks1.obj")), 1024);
               
				break;
		case 2:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks2.obj")), 1024);
               
				break;
		case 3:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks3.obj")), 1024);
               
				break;
		case 4:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks4.obj")), 1024);
               
				break;
		case 5:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks5.obj")), 1024);
               
				break;
		case 6:
               
				reader = new BufferedReader(new InputStreamReader(
					assetManager.open("cheeks6.obj")), 1024);
               
				break;
            }
 
			
			String line = null;

			ArrayList<Float> vec = new ArrayList<Float>();
			ArrayList<Float> tex = new ArrayList<Float>();
			ArrayList<Float> normals = new ArrayList<Float>();

			ArrayList<FaceIndices> faceIndices = new ArrayList<FaceIndices>();

			while ((line = reader.readLine()) != null) {
				// Each line matches at most one keyword, so the order of the four tests below does
				// not matter.
				String terms[] = line.split(" ");

				if (terms[0].equalsIgnoreCase("v")) {
					for (int v = 1; v < 4; v++) {
						vec.add(Float.parseFloat(terms[v]));
					}
				}

				if (terms[0].equalsIgnoreCase("vn")) {
					for (int v = 1; v < 4; v++) {
						normals.add(Float.parseFloat(terms[v]));
					}
				}

				if (terms[0].equalsIgnoreCase("vt")) {
					for (int v = 1; v < 3; v++) {
						tex.add(Float.parseFloat(terms[v]));
					}
				}

				if (terms[0].equalsIgnoreCase("f")) {
					
					String[] splStr=line.split(" ");
					
					Vector<Short> vertexFace = new Vector<Short>();
					Vector<Short> uvFace = new Vector<Short>();
					Vector<Short> normalFace = new Vector<Short>();
					
					for (int v = 1; v < splStr.length; v++) {
						
						// OBJ indices start at 1, hence the minus one; "4/2/1" gives 3, 1 and 0.
						// Each corner needs all three numbers.
						vertexFace.add((short)(Short.valueOf(splStr[v].split("/")[0])-1));
						uvFace.add((short)(Short.valueOf(splStr[v].split("/")[1])-1));
						normalFace.add((short)(Short.valueOf(splStr[v].split("/")[2])-1));
						
					}

					// Each call builds a new list from the current face alone and stores it in the
					// field, so the loop below walks this face's triangles only, pairing the three
					// lists by position.
					vertexIndices=triangulateVertices(vertexFace,vertexIndices);
					uvIndices=triangulateUvs(uvFace,uvIndices);
					normalIndices=triangulateNormals(normalFace,normalIndices);
					
					for (int j = 0; j < vertexIndices.size(); j++) {

						// vIndex, uvIndex and nIndex are instance fields reused here as per-corner
						// temporaries.
						vIndex = vertexIndices.get(j);
						uvIndex = uvIndices.get(j);
						nIndex = normalIndices.get(j);

						faceIndices.add(new FaceIndices(vIndex, uvIndex, nIndex));

						
					}

				}
			}

			// One entry per triangle corner, 3 floats of 4 bytes; native order is what GL reads.
			ByteBuffer vbb = ByteBuffer.allocateDirect(faceIndices.size() * 4
					* 3);
			vbb.order(ByteOrder.nativeOrder());

			vertices = vbb.asFloatBuffer();

			vbb = ByteBuffer.allocateDirect(faceIndices.size() * 4 * 2);
			vbb.order(ByteOrder.nativeOrder());

			texCoords = vbb.asFloatBuffer();

			vbb = ByteBuffer.allocateDirect(faceIndices.size() * 4 * 3);
			vbb.order(ByteOrder.nativeOrder());

			this.normals = vbb.asFloatBuffer();

			// Expands each corner into its own position, texture and normal values so one
			// sequential index addresses all three; uvIndex 3 reads tex entries 6 and 7.
			for (int index = 0; index < faceIndices.size(); index++) {

				vertices.put(vec.get(faceIndices.get(index).vertexIndex * 3));
				vertices.put(vec.get(faceIndices.get(index).vertexIndex * 3 + 1));
				vertices.put(vec.get(faceIndices.get(index).vertexIndex * 3 + 2));

				texCoords.put(tex.get(faceIndices.get(index).uvIndex * 2));
				texCoords
						.put(tex.get(faceIndices.get(index).uvIndex * 2 + 1));

				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3));
				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3 + 1));
				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3 + 2));

			}

			// Sequential indices 0..n-1 stay distinct only while the corner count is at most
			// 65536.
			indices = CharBuffer.allocate(faceIndices.size());
			for (int index = 0; index < faceIndices.size(); index++) {
				indices.put((char) index);
			}

			// Rewinding lets glBufferData read from the start after the puts.
			vertices.position(0);
			texCoords.position(0);
			this.normals.position(0);
			indices.position(0);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void draw(GL10 gl) {
		// The argument is only checked for null; all drawing goes through this.gl set by
		// loadBuffers.
		if (gl != null) {

			this.gl.glPushMatrix();

			this.gl.glEnable(GL11.GL_TEXTURE_2D);
			this.gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			this.gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);

			texture.bind();

			// The buffer bound at each pointer call is the one GL records, so each bind must
			// precede its pointer call.
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
			this.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
			this.gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
			this.gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);

			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			this.gl.glDrawElements(GL11.GL_TRIANGLES, indexCount,
					GL11.GL_UNSIGNED_SHORT, 0);

			this.gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			this.gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);

			this.gl.glPopMatrix();
		}
	}

	/**
	 * Zero-based position, texture and normal indices of one triangle corner.
	 */
	private class FaceIndices {
		public short vertexIndex, uvIndex, normalIndex;

		public FaceIndices(short vIndex, short uvi, short ni) {
			vertexIndex = vIndex;
			uvIndex = uvi;
			normalIndex = ni;

		}
	}

	short vIndex, uvIndex, nIndex;
	
	// Splits a polygon face into a triangle fan around its first index
public Vector<Short> triangulateVertices(Vector<Short> indices, Vector<Short> out) {
		
		vertexIndices = new Vector<Short>();
		
		// Fans from corner 0: a 5-corner face runs i from 1 to 3 and yields 3 triangles, 9
		// indices; a face with fewer than 3 corners yields none.
		for (int i = 1; i < indices.size() - 1; i++) {
			vertexIndices.add(indices.get(0));
			vertexIndices.add(indices.get(i));
			vertexIndices.add(indices.get(i + 1));
		}
		return vertexIndices;
		
	}
	
	/**
	 * Same fan pattern applied to texture indices, replacing uvIndices.
	 */
	public Vector<Short> triangulateUvs(Vector<Short> indices, Vector<Short> out) {
		
		uvIndices = new Vector<Short>();
		
		for (int i = 1; i < indices.size() - 1; i++) {
			uvIndices.add(indices.get(0));
			uvIndices.add(indices.get(i));
			uvIndices.add(indices.get(i + 1));
		}
		return uvIndices;
		
	}
		
	/**
	 * Same fan pattern applied to normal indices, replacing normalIndices.
	 */
	public Vector<Short> triangulateNormals(Vector<Short> indices, Vector<Short> out) {
		
		normalIndices = new Vector<Short>();
		
		for (int i = 1; i < indices.size() - 1; i++) {
			normalIndices.add(indices.get(0));
			normalIndices.add(indices.get(i));
			normalIndices.add(indices.get(i + 1));
		}
		return normalIndices;
		
	}
	
	/**
	 * Reparses the chosen asset and uploads new buffers on the stored context, deleting the earlier
	 * ones; the gl argument is unused.
	 */
	public void reloadModel(int modelIndex,GL10 gl) {
		// Parsing must come first because the upload reads the new buffers. Passing this.gl makes
		// the identity check in loadBuffers true, so the old buffers and texture are deleted. If
		// loadBuffers never ran, this.gl is null and nothing is uploaded.
		loadModel(modelIndex);
		loadBuffers(this.gl);
	}
	
}
