/*
 * Turns a nose model, picked by a style number from 0 to 6, into per-corner position,
 * texture-coordinate and normal buffers and draws it through OpenGL ES 1.1 buffer objects.
 * Construction parses the asset into direct FloatBuffers; uploadBuffers then copies them to GL and
 * creates the texture, and draw uses the names stored there, so the calls must come in that order.
 * loadStyle reruns both steps to switch models.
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

/**
 * The same OBJ loading and upload scheme as the hair mesh, textured with the face picture.
 */
public class NoseMesh implements Serializable {
	private int vertexBufferId;
	private int texCoordBufferId;
	private int indexBufferId;
	private int normalBufferId;
	private FloatBuffer vertices;
	private FloatBuffer texCoords;
	private FloatBuffer normals;
	public Vector<Short> vertexFaces;
	public Vector<Short> texFaces;
	public Vector<Short> normalFaces;
	private CharBuffer indices;
	private int indexCount;
	/**
	 * Context that owns the buffers; null until the first upload and compared by reference to
	 * decide whether old names are deleted.
	 */
	public GL11 gl;
	/**
	 * Created on each upload; null before the first one, so draw must not run earlier.
	 */
	private SharedBitmapTexture texture;
	/**
	 * Scratch copies of one corner's indices, reused for every corner during parsing.
	 */
	short curVertexIndex, curTexIndex, curNormalIndex;
	private Context context;
	/**
	 * Never assigned by loadModel; draw binds the face picture whatever style was loaded.
	 */
	private int styleIndex = 0;

	public NoseMesh(Context context) {
		this.context = context;
		// Parses only; no GL work happens until uploadBuffers.
		this.loadModel(SceneState.noseIndex);
	}

	public NoseMesh(Context context, int styleIndex) {
		this.context = context;
		this.loadModel(styleIndex);
	}

	public void loadStyle(int styleIndex, GL10 gl) {
		this.loadModel(styleIndex);
		this.uploadBuffers(gl);
	}

	/**
	 * Wraps the shared picture texture for the current gl, so it must run after gl is set; the
	 * style number plays no part.
	 */
	public void loadTexture() {
		texture = new SharedBitmapTexture(gl);
	}

	/**
	 * Does nothing for a null context; otherwise casts to GL11 and keeps it for draw.
	 */
	public void uploadBuffers(GL10 gl10) {
		if (gl10 != null) {
			// An upload again on the same context first frees the buffers and texture of the last one.
			if (gl == gl10) {
				// Skipped on the first call, when gl is still null and texture has never been
				// made.
				gl.glDeleteBuffers(4, new int[]{vertexBufferId, normalBufferId, texCoordBufferId, indexBufferId}, 0);
				texture.delete();
			}
			gl = (GL11) gl10;
			loadTexture();
			int[] tmpIndex = new int[1];

			gl.glGenBuffers(1, tmpIndex, 0);
			vertexBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			// 4 bytes per float; one triangle gives 9 position floats, so 36 bytes here.
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * vertices.capacity(), vertices, GL11.GL_STATIC_DRAW);

			gl.glGenBuffers(1, tmpIndex, 0);
			normalBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * normals.capacity(), normals, GL11.GL_STATIC_DRAW);

			gl.glGenBuffers(1, tmpIndex, 0);
			texCoordBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * texCoords.capacity(), texCoords, GL11.GL_STATIC_DRAW);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			gl.glGenBuffers(1, tmpIndex, 0);
			indexBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			// 2 bytes per char index, matching GL_UNSIGNED_SHORT in draw.
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 2 * indices.capacity(), indices, GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			indexCount = indices.capacity();
		}
	}

	/**
	 * reader is local, so it starts null on every call: an index outside 0..6 matches no case and
	 * readLine throws NullPointerException, which is not caught and leaves the earlier buffers in
	 * place.
	 */
	public void loadModel(int styleIndex) {
		BufferedReader reader = null;
		AssetManager am = this.context.getAssets();
		try {
			switch (styleIndex) {
			case 0:
				reader = new BufferedReader(new InputStreamReader(am.open("defaultnose.obj")), 1024);
				break;
			case 1:
				reader = new BufferedReader(new InputStreamReader(am.open("nose1.obj")), 1024);
				break;
			case 2:
				reader = new BufferedReader(new InputStreamReader(am.open("nose2.obj")), 1024);
				break;
			case 3:
				reader = new BufferedReader(new InputStreamReader(am.open("nose3.obj")), 1024);
				break;
			case 4:
				reader = new BufferedReader(new InputStreamReader(am.open("nose4.obj")), 1024);
				break;
			case 5:
				reader = new BufferedReader(new InputStreamReader(am.open("nose5.obj")), 1024);
				break;
			case 6:
				reader = new BufferedReader(new InputStreamReader(am.open("nose6.obj")), 1024);
				break;
			}
			ArrayList<Float> vertexCoords = new ArrayList<Float>();
			ArrayList<Float> texCoordsTemp = new ArrayList<Float>();
			ArrayList<Float> normalsTemp = new ArrayList<Float>();
			ArrayList<VertexCorner> vertexCorners = new ArrayList<NoseMesh.VertexCorner>();

			String line;
			// Same per-line parse as the hair mesh: v and vn add three floats, vt two, and f is
			// fanned into triangles.
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split(" ");

				if (parts[0].equalsIgnoreCase("v")) {
					for (int i = 1; i < 4; i++) {
						vertexCoords.add(Float.parseFloat(parts[i]));
					}
				}
				if (parts[0].equalsIgnoreCase("vn")) {
					for (int i = 1; i < 4; i++) {
						normalsTemp.add(Float.parseFloat(parts[i]));
					}
				}
				if (parts[0].equalsIgnoreCase("vt")) {
					for (int i = 1; i < 3; i++) {
						texCoordsTemp.add(Float.parseFloat(parts[i]));
					}
				}
				if (parts[0].equalsIgnoreCase("f")) {
					String[] faces = line.split(" ");
					Vector<Short> v = new Vector<Short>();
					Vector<Short> t = new Vector<Short>();
					Vector<Short> n = new Vector<Short>();

					// OBJ face indices are 1-based
					for (int i = 1; i < faces.length; i++) {
						// Example: token 3/1/2 adds 2, 0 and 1.
						v.add((short) (Short.valueOf(faces[i].split("/")[0]) - 1));
						t.add((short) (Short.valueOf(faces[i].split("/")[1]) - 1));
						n.add((short) (Short.valueOf(faces[i].split("/")[2]) - 1));
					}

					this.buildVertexFaces(v, this.vertexFaces);
					this.buildTexFaces(t, this.texFaces);
					this.buildNormalFaces(n, this.normalFaces);

					// Corner i pairs the i-th position, texture and normal index from the same
					// fan.
					for (int i = 0; i < this.vertexFaces.size(); i++) {
						curVertexIndex = this.vertexFaces.get(i);

						curTexIndex = this.texFaces.get(i);

						curNormalIndex = this.normalFaces.get(i);

						vertexCorners.add(new VertexCorner(curVertexIndex, curTexIndex, curNormalIndex));

					}

				}
			}
			// For 100 corners this allocates 1200 bytes for positions, then 800 for texture
			// coordinates and 1200 for normals.
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCorners.size() * 4 * 3); // xyz,4
																						// bytes
			vbb.order(ByteOrder.nativeOrder());
			vertices = vbb.asFloatBuffer();

			ByteBuffer tbb = ByteBuffer.allocateDirect(vertexCorners.size() * 4 * 2); // uv,4
																						// bytes
			tbb.order(ByteOrder.nativeOrder());
			texCoords = tbb.asFloatBuffer();

			ByteBuffer nbb = ByteBuffer.allocateDirect(vertexCorners.size() * 4 * 3); // xyz,4
																						// bytes
			nbb.order(ByteOrder.nativeOrder());
			normals = nbb.asFloatBuffer();

			for (int i = 0; i < vertexCorners.size(); i++) {
				// normalIndex and vertexIndex times 3, texIndex times 2, give the first float of
				// the line; an index past the parsed data throws uncaught.
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3));
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3 + 1));
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3 + 2));

				texCoords.put(texCoordsTemp.get(vertexCorners.get(i).texIndex * 2));
				texCoords.put(texCoordsTemp.get(vertexCorners.get(i).texIndex * 2 + 1));

				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3));
				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3 + 1));
				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3 + 2));
			}

			// Corner i is drawn from entry i, so indices run 0 to corner count minus 1.
			indices = CharBuffer.allocate(vertexCorners.size());
			for (int i = 0; i < vertexCorners.size(); i++) {
				indices.put((char) i);
			}

			// Rewind so the upload reads from the first value.
			vertices.position(0);
			texCoords.position(0);
			indices.position(0);
			normals.position(0);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes even when parsing threw an exception.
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
	 * gl10 is only null-checked; drawing uses the gl field from uploadBuffers.
	 */
	public void draw(GL10 gl10) {

		if (gl10 != null) {
			gl.glPushMatrix();

			gl.glEnable(GL11.GL_TEXTURE_2D);

			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			// Binds the shared picture texture created in loadTexture.
			texture.bind();

			// Texture
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

			// Vertex
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

			// normal
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);

			// Index
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

			// Draw triangles
			gl.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0);
			// Disable

			gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			// GL_TEXTURE_2D stays enabled and the last buffers stay bound after return.
			gl.glPopMatrix();
		}
	}

	public Vector<Short> buildVertexFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Fan from corner 0: k corners give 3*(k-2) entries, so a 5-corner face gives 9.
		vertexFaces = new Vector<Short>();
		for (int i = 1; i < list.size() - 1; i++) {
			vertexFaces.add(list.get(0));
			vertexFaces.add(list.get(i));
			vertexFaces.add(list.get(i + 1));
		}

		return vertexFaces;
	}

	public Vector<Short> buildTexFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Same fan as positions, keeping entry i paired with vertexFaces.
		texFaces = new Vector<Short>();

		for (int i = 1; i < list.size() - 1; i++) {
			texFaces.add(list.get(0));
			texFaces.add(list.get(i));
			texFaces.add(list.get(i + 1));
		}

		return texFaces;

	}

	public Vector<Short> buildNormalFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Same fan for normals, aligned with the other two lists.
		normalFaces = new Vector<Short>();

		for (int i = 1; i < list.size() - 1; i++) {
			normalFaces.add(list.get(0));
			normalFaces.add(list.get(i));
			normalFaces.add(list.get(i + 1));
		}

		return normalFaces;

	}

	private class VertexCorner {
		/**
		 * Zero-based indices into the parsed v, vt and vn lists for one corner.
		 */
		public short vertexIndex;
		public short texIndex;
		public short normalIndex;

		public VertexCorner(short v, short t, short n) {
			this.vertexIndex = v;
			this.texIndex = t;
			this.normalIndex = n;
		}
	}
}
