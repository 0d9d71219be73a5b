/*
 * Parses an OBJ-style text asset of v, vt, vn and f lines into flat per-corner arrays of
 * positions, texture coordinates and normals, uploads them to OpenGL ES 1.1 buffer objects, and
 * draws them as textured triangles over a background image picked from a fixed drawable list. The
 * constructor parses the asset straight away and needs no GL context. loadBuffers must then run
 * with a live context before setBackground or draw, because it sets gl and creates the texture.
 * Every corner becomes its own vertex, so the index buffer is just 0..n-1.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

import com.velradex.my.face3d.FanTriangulator;
import com.velradex.my.face3d.R;
import com.velradex.my.face3d.texture.StreamTexture;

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

public class BackgroundModel implements Serializable {	

	/**
	 * Null until loadBuffers runs with a non-null context; draw dereferences it without a check.
	 */
	private GL11 gl;
	private FloatBuffer vertices;
	private FloatBuffer normals;
	private FloatBuffer texCoords;
	/**
	 * char is Java's unsigned 16-bit type, which matches the GL_UNSIGNED_SHORT type draw passes,
	 * so each index takes 2 bytes in the upload.
	 */
	private CharBuffer indices;
	/**
	 * Number of indices handed to glDrawElements, equal to the number of triangle corners.
	 */
	private int vertexCount;
	private StreamTexture texture;
	private int vertexBuffer;
	private int normalBuffer;
	private int texCoordBuffer;
	private int indexBuffer;
	
	/**
	 * setBackground indexes this array directly, so any index outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] backgroundIds = {
									R.drawable.bg1,
									R.drawable.bg2,
									R.drawable.bg3,
									R.drawable.bg4,
									R.drawable.bg5
									};
	
	private Context context; 
	
	public BackgroundModel(Context context) {
		this.context=context;
		loadModel();
	}
	
	/**
	 * Needs loadBuffers to have run first, otherwise texture is null and this throws
	 * NullPointerException.
	 */
	public void setBackground(int index){
		texture.loadStream(backgroundIds[index]);
	}
	
	/**
	 * A null context does nothing; each non-null call creates a fresh texture and four new buffer
	 * names.
	 */
	public void loadBuffers(GL10 gl,int index){
		if(gl!=null){
			this.gl = (GL11)gl;
			texture = new StreamTexture(this.gl, context);
			
			setBackground(index);
			
			//Load vertex buffer
			int[] buffer = new int[1];
			this.gl.glGenBuffers(1, buffer, 0);
			vertexBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
			// Size is in bytes, 4 per float: 6 corners give 18 floats, so 72 bytes.
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL11.GL_STATIC_DRAW);
			
			//Load normal buffer
			this.gl.glGenBuffers(1, buffer, 0);
			normalBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBuffer);
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normals.capacity() * 4, normals, GL11.GL_STATIC_DRAW);
			
			//Load texture coordinate buffer
			this.gl.glGenBuffers(1, buffer, 0);
			texCoordBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
			this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GL11.GL_STATIC_DRAW);
			
			//Unbind the array buffer
			this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			
			//Load index buffer
			this.gl.glGenBuffers(1, buffer, 0);
			indexBuffer = buffer[0];
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GL11.GL_STATIC_DRAW);
			
			//Unbind the index buffer
			this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			
			vertexCount = indices.capacity();
			
		}
	}
	
	/**
	 * On IOException the trace is printed and the buffer fields keep their earlier values, which
	 * are null on the first call.
	 */
	public void loadModel(){
		BufferedReader reader = null;
		try {
			AssetManager assetManager = context.getAssets();
			
			ArrayList<Float> vertices = new ArrayList<Float>();
			ArrayList<Float> normals = new ArrayList<Float>();
			ArrayList<Float> textureCoords = new ArrayList<Float>();
			ArrayList<FaceIndex> faceIndices = new ArrayList<FaceIndex>();
			
			reader = new BufferedReader(new InputStreamReader(assetManager.open("bg.obj")), 1024);
			
			String line = null;
			
			while((line = reader.readLine())!= null){
				// Splitting on a single space assumes single-space separators; a double space
				// yields an empty term and shifts the parsed numbers.
				String[] terms = line.split(" ");
				
				if(terms[0].equalsIgnoreCase("f")){
					String[] splStr = line.split(" ");
					Vector<Short> vertexFace = new Vector<Short>();
					Vector<Short> texFace = new Vector<Short>();
					Vector<Short> normalFace = new Vector<Short>();
					for (int i = 1; i < splStr.length; i++) {
						// OBJ indices are 1-based, so 1 is subtracted: "3/1/2" gives position 2,
						// texture 0, normal 1. Each corner needs all three numbers; an empty part
						// such as in "3//2" throws NumberFormatException.
						vertexFace.add((short) (Short.valueOf(splStr[i].split("/")[0]) - 1));
						texFace.add((short) (Short.valueOf(splStr[i].split("/")[1]) - 1));
						normalFace.add((short) (Short.valueOf(splStr[i].split("/")[2]) - 1));
					}
					// The loop below reads FanTriangulator's static lists after these three calls
					// and pairs their entries by position, so the calls must come first and the
					// lists must have equal length.
					FanTriangulator.triangulateVertices(vertexFace);
					FanTriangulator.triangulateTexCoords(texFace);
					FanTriangulator.triangulateNormals(normalFace);
					for(int i=0;i<FanTriangulator.vertexIndices.size();i++){
						short vertexIndex=FanTriangulator.vertexIndices.get(i);
						short texIndex=FanTriangulator.texIndices.get(i);
						short normalIndex=FanTriangulator.normalIndices.get(i);
						faceIndices.add(new FaceIndex(vertexIndex, texIndex, normalIndex));
					}
				} 
					
				// Three floats per vertex line, so vertex k occupies list positions 3k to 3k+2.
				if(terms[0].equalsIgnoreCase("v")){
					for(int i=1;i<4;i++){
						vertices.add(Float.parseFloat(terms[i]));
					}
				}
				
				if(terms[0].equalsIgnoreCase("vn")){
					for(int i=1;i<4;i++){
						normals.add(Float.parseFloat(terms[i]));
					}
				}
				
				// Two floats per texture line, so coordinate k sits at 2k and 2k+1.
				if(terms[0].equalsIgnoreCase("vt")){
					for(int i=1;i<3;i++){
						textureCoords.add(Float.parseFloat(terms[i]));
					}
				}
				
			}
			
			// One FaceIndex per triangle corner, 3 floats of 4 bytes each: 2 triangles give 6
			// corners and 72 bytes. Native byte order is what GL reads.
			ByteBuffer vbb = ByteBuffer.allocateDirect((faceIndices.size())*3*4);
			vbb.order(ByteOrder.nativeOrder());
			this.vertices = vbb.asFloatBuffer();
			
			vbb = ByteBuffer.allocateDirect((faceIndices.size())*2*4);
			vbb.order(ByteOrder.nativeOrder());
			this.texCoords = vbb.asFloatBuffer();
			
			vbb = ByteBuffer.allocateDirect((faceIndices.size())*3*4);
			vbb.order(ByteOrder.nativeOrder());
			this.normals = vbb.asFloatBuffer();
			
			// Copies each corner's referenced attributes so a single index addresses all three
			// arrays; vertexIndex 2 reads positions 6, 7 and 8.
			for (int index = 0; index < faceIndices.size(); index++) {

				this.vertices.put(vertices.get(faceIndices.get(index).vertexIndex * 3));
				this.vertices.put(vertices.get(faceIndices.get(index).vertexIndex * 3 + 1));
				this.vertices.put(vertices.get(faceIndices.get(index).vertexIndex * 3 + 2));

				this.texCoords.put(textureCoords.get(faceIndices.get(index).texIndex * 2));
				this.texCoords.put(textureCoords.get(faceIndices.get(index).texIndex * 2 + 1));

				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3));
				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3 + 1));
				this.normals.put(normals.get(faceIndices.get(index).normalIndex * 3 + 2));
			}
			
			// Index values stay distinct only while the corner count is at most 65536, the range
			// of a char.
			indices = CharBuffer.allocate(faceIndices.size());
			for (int index = 0; index < faceIndices.size(); index++) {
				indices.put((char) index);
			}
			
			// The puts advanced each position to the end; rewinding lets glBufferData read from
			// the start.
			this.vertices.position(0);
			this.texCoords.position(0);
			this.normals.position(0);
			this.indices.position(0);
			

		} catch (IOException e) {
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
	
	public void draw(){
		this.gl.glPushMatrix();
		// Resets the current color to opaque white before the textured draw.
		this.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		this.gl.glEnable(GL11.GL_TEXTURE_2D);
		this.gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		this.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		this.gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
		this.texture.bind();
		// Each array buffer is bound just before its pointer call because the pointer records the
		// buffer bound at that moment, with offset 0.
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
		this.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
		this.gl.glVertexPointer(3,GL11.GL_FLOAT, 0, 0);
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,normalBuffer);
		this.gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);
		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		this.gl.glDrawElements(GL11.GL_TRIANGLES, vertexCount, GL11.GL_UNSIGNED_SHORT, 0);
		// Only the client states are turned off; GL_TEXTURE_2D stays enabled for whatever is drawn
		// next.
		this.gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		this.gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		this.gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		this.gl.glPopMatrix();
	
	}
	
	/**
	 * Zero-based indices of one triangle corner into the parsed position, texture and normal
	 * lists.
	 */
	private class FaceIndex {
		short vertexIndex;
		short texIndex;
		short normalIndex;
		
		FaceIndex(short vertexIndex, short texIndex, short normalIndex){
			this.vertexIndex = vertexIndex;
			this.texIndex = texIndex;
			this.normalIndex = normalIndex;
			
		}
	}

}
