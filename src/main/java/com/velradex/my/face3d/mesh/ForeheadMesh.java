/*
 * Loads a forehead model from the OBJ asset defaultforehead.obj and draws it textured and lit with
 * OpenGL ES 1.1 vertex buffer objects. readObjFile parses positions, normals, texture coordinates
 * and polygon faces. It fans each face into triangles and expands every triangle corner into its
 * own vertex, filling three float buffers and a sequential 16-bit index buffer. uploadBuffers
 * copies those buffers into GPU buffer objects and creates a texture on the given context. draw
 * binds them and issues one indexed triangle draw, so parsing and then uploading must come before
 * any draw.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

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
 * Holds the client-side copies of the mesh data and the GL object names made from them; the names
 * are valid only for the context kept in gl.
 */
public class ForeheadMesh implements Serializable {
	/**
	 * Three floats per corner, in the same corner order as the normal and texture coordinate
	 * buffers, so one index addresses all three at once.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;
	private FloatBuffer texCoordBuffer;
	private CharBuffer indexBuffer;
	
	/**
	 * Names returned by glGenBuffers; they stay zero until the first upload.
	 */
	private int vertexBufferId;
	private int normalBufferId;
	private int texCoordBufferId;
	private int indexBufferId;
	
	/**
	 * Number of indices drawn, equal to the number of triangle corners.
	 */
	private int indexCount;
	
	/**
	 * The context the buffers and texture belong to; only uploadBuffers sets it, and draw and
	 * createTexture call through it.
	 */
	public GL11 gl;
	
	/**
	 * Results of the last triangulation; readObjFile reads these fields, not the returned vectors,
	 * when building corners.
	 */
	public Vector<Short> vertexIndices;
	public Vector<Short> texIndices;
	public Vector<Short> normalIndices;
	
	short vertexIndex;
	short texIndex;
	short normalIndex;
	
	private BufferedReader reader;
	private Context context;
	private SharedBitmapTexture texture;
	
	/**
	 * Parses the asset but makes no GL calls, so uploadBuffers must still run before draw.
	 */
	public ForeheadMesh(Context context) {
		this.context = context;
		readObjFile();
	}

	/**
	 * Re-parses the asset each call, then uploads; the previous GL objects are freed only when gl
	 * is the same context object used last time.
	 */
	public void loadModel(GL10 gl) {
		readObjFile();
		uploadBuffers(gl);
	}
	
	/**
	 * Relies on gl already being set, which is why uploadBuffers assigns it before calling this.
	 */
	public void createTexture() {
		texture = new SharedBitmapTexture(gl);
	}
	
	public void uploadBuffers(GL10 gl10)
	{
		// A null context leaves all IDs and the index count as they were.
		if (gl10 != null) {
			// An upload again on the same context first frees the buffers and texture of the last one.
			if (gl == gl10) {
				gl.glDeleteBuffers(4, new int[]{vertexBufferId, normalBufferId, texCoordBufferId, indexBufferId}, 0);
				texture.delete();
			}
			// The cast requires a context that implements GL11, the interface that provides the
			// buffer object calls.
			gl = (GL11) gl10;
			
			createTexture();
			
			int[] buffer = new int[1];
			
			gl.glGenBuffers(1, buffer, 0);
			vertexBufferId = buffer[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			// Sizes are in bytes: four per float here and two per char for the index buffer.
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL11.GL_STATIC_DRAW);

			gl.glGenBuffers(1, buffer, 0);
			normalBufferId = buffer[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer, GL11.GL_STATIC_DRAW);
			
			gl.glGenBuffers(1, buffer, 0);
			texCoordBufferId = buffer[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GL11.GL_STATIC_DRAW);
			
			// Unbinding stops later pointer calls from being read as offsets into this buffer.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			gl.glGenBuffers(1, buffer, 0);
			indexBufferId = buffer[0];
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GL11.GL_STATIC_DRAW);
			
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			
			// Capacity equals the corner count, for example 100 triangles give 300 indices.
			indexCount = indexBuffer.capacity();		
		}
	}
	
	/**
	 * Only the first token of a line picks its kind, and kinds other than v, vn, vt and f are
	 * skipped. Fields must be separated by single spaces, since repeated spaces give empty tokens
	 * that fail to parse.
	 */
	public void readObjFile() {
		try {
			ArrayList<Float> vertices;
			ArrayList<Float> texCoords;
			ArrayList<Float> normals;
			Vector<ForeheadFaceIndex> faces;
			String line;
			
			AssetManager assetManager = this.context.getAssets();
			
			reader = new BufferedReader(
					new InputStreamReader(assetManager.open("defaultforehead.obj")), 1024);
			
			vertices = new ArrayList<Float>();
			texCoords = new ArrayList<Float>();
			normals = new ArrayList<Float>();
			faces = new Vector<ForeheadFaceIndex>();
			
			while((line = reader.readLine()) != null) {
				String[] blocks = line.split(" ");
				
				if (blocks[0].equalsIgnoreCase("v")) {
					for(int i=1; i<4; i++) {
						vertices.add(Float.parseFloat(blocks[i]));
					}
				}
				
				if (blocks[0].equalsIgnoreCase("vn")) {
					for(int i=1; i<4; i++) {
						normals.add(Float.parseFloat(blocks[i]));
					}
				}
								
				if (blocks[0].equalsIgnoreCase("vt")) {
					for(int i=1; i<3; i++) {
						texCoords.add(Float.parseFloat(blocks[i]));
					}
				}
				
				if (blocks[0].equalsIgnoreCase("f")) {
					String[] params;
					Vector<Short> vertexIdx;
					Vector<Short> textureIdx;
					Vector<Short> normalIdx;
					
					params = line.split(" ");
					
					vertexIdx = new Vector<Short>();
					textureIdx = new Vector<Short>();
					normalIdx = new Vector<Short>();
					
					for (int i = 1; i < params.length; i++) {
						// OBJ indices start at 1, so each is shifted down by one; every face
						// corner must carry all three parts as v/t/n.
						vertexIdx.add((short)(Short.valueOf(params[i].split("/")[0])-1));
						textureIdx.add((short)(Short.valueOf(params[i].split("/")[1])-1));
						normalIdx.add((short)(Short.valueOf(params[i].split("/")[2])-1));
					}
					
					// A face of n corners yields 3(n-2) indices per attribute: a quad with corners
					// 0,1,2,3 becomes triangles 0,1,2 and 0,2,3.
					vertexIdx = triangulateVertices(vertexIdx, vertexIndices);
					textureIdx = triangulateTexCoords(textureIdx, texIndices);
					normalIdx = triangulateNormals(normalIdx, normalIndices);
					
					// Each corner becomes a separate entry, so a position shared by several
					// triangles is stored once per use.
					for (int i = 0; i < vertexIndices.size(); i++) {
						vertexIndex = vertexIndices.get(i);
						texIndex = texIndices.get(i);
						normalIndex = normalIndices.get(i);
						faces.add(new ForeheadFaceIndex(vertexIndex, texIndex, normalIndex));
					}
				}
			}
		
			// faces holds corners, not polygons: bytes = corners × 3 floats × 4 bytes, so 300
			// corners need 3600 bytes.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(faces.size() * 4 * 3);
			byteBuf.order(ByteOrder.nativeOrder());
			vertexBuffer = byteBuf.asFloatBuffer();
			
			byteBuf = ByteBuffer.allocateDirect(faces.size() * 4 * 2);
			byteBuf.order(ByteOrder.nativeOrder());
			texCoordBuffer = byteBuf.asFloatBuffer();
			
			byteBuf = ByteBuffer.allocateDirect(faces.size() * 4 * 3);
			byteBuf.order(ByteOrder.nativeOrder());
			normalBuffer = byteBuf.asFloatBuffer();
			
			
			for (int i = 0; i < faces.size(); i++) {
				// Indices scale by the component count, so position index 5 reads list entries 15,
				// 16 and 17.
				vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3));
				vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3 + 1));
				vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3 + 2));
				
				texCoordBuffer.put(texCoords.get(faces.get(i).texIndex * 2));
				texCoordBuffer.put(texCoords.get(faces.get(i).texIndex * 2 + 1));
				
				normalBuffer.put(normals.get(faces.get(i).normalIndex * 3));
				normalBuffer.put(normals.get(faces.get(i).normalIndex * 3 + 1));
				normalBuffer.put(normals.get(faces.get(i).normalIndex * 3 + 2));

			}	
			
			// Every corner already has its own vertex, so the indices simply run 0, 1, 2 and so
			// on.
			indexBuffer = CharBuffer.allocate(faces.size());
			for (int i = 0; i< faces.size(); i++) {
				indexBuffer.put((char)(i));
			}		
			
			// Rewinding after the puts makes glBufferData read from the first element.
			vertexBuffer.position(0);
			texCoordBuffer.position(0);
			normalBuffer.position(0);
			indexBuffer.position(0);
			System.gc();


		} catch (FileNotFoundException e) {
			// A read error is only printed. Because the buffers are assigned after the loop, a
			// failure while reading the file leaves the buffers from the previous parse in place,
			// or null on the first parse.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// reader is a field and is closed here even when parsing stops partway.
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
	 * The argument is only checked for null; every call goes to the context stored by
	 * uploadBuffers.
	 */
	public void draw(GL10 gl)
	{
		if (gl != null) 
		{
			this.gl.glPushMatrix();
			this.gl.glEnable(GL10.GL_TEXTURE_2D);
			this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			this.gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			this.texture.bind();
			
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			// With a buffer bound, the last argument is a byte offset into it, so 0 starts at its
			// first float.
			this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
			this.gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);


			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			// Draws indexCount corners as independent triangles, reading indices from the bound
			// element buffer.
			this.gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
			this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			this.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			this.gl.glPopMatrix();
		}
	}	
	
	/**
	 * One triangle corner: zero-based indices into the position, texture coordinate and normal
	 * lists.
	 */
	private class ForeheadFaceIndex {
		public short vertexIndex;
		public short texIndex;
		public short normalIndex;
		
		public ForeheadFaceIndex(short vIndex, short tIndex, short nIndex) {
			vertexIndex = vIndex;
			texIndex = tIndex;
			normalIndex = nIndex;
		}
	}
	
	// Splits a polygon into a triangle fan around its first index.
	public Vector<Short> triangulateVertices(Vector<Short> unTrigVert, Vector<Short> trigVert) {
		// Replaces the field with a new vector on each call; fewer than three input indices give
		// an empty result.
		vertexIndices = new Vector<Short>();
		for(int i=1; i < unTrigVert.size()-1; i++){
			vertexIndices.add(unTrigVert.get(0));	
			vertexIndices.add(unTrigVert.get(i));	
			vertexIndices.add(unTrigVert.get(i+1));	
		}
		
		return vertexIndices;
	}	
	
	public Vector<Short> triangulateTexCoords(Vector<Short> unTrigTex, Vector<Short> trigTex) {
		// Same fan as for positions, so texIndices stays aligned index for index with
		// vertexIndices.
		texIndices = new Vector<Short>();
		for(int i=1; i < unTrigTex.size()-1; i++){
			texIndices.add(unTrigTex.get(0));	
			texIndices.add(unTrigTex.get(i));	
			texIndices.add(unTrigTex.get(i+1));	
		}
		
		return texIndices;
	}
	
	public Vector<Short> triangulateNormals(Vector<Short> unTrigNorm, Vector<Short> trigNorm) {
		// Same fan again for normals, keeping the third list aligned with the other two.
		normalIndices = new Vector<Short>();
		for(int i=1; i < unTrigNorm.size()-1; i++){
			normalIndices.add(unTrigNorm.get(0));	
			normalIndices.add(unTrigNorm.get(i));	
			normalIndices.add(unTrigNorm.get(i+1));	
		}
		
		return normalIndices;
	}


}
