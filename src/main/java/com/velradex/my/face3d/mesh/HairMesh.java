/*
 * Loads a hair model from an OBJ asset chosen by a style number, flattens it into per-corner
 * arrays, uploads them to OpenGL ES 1.1 buffer objects and draws them with a texture picked by the
 * same number. Both constructors only parse through loadModel, so a new instance holds filled
 * FloatBuffers but no GL names. uploadBuffers must then run with a GL context before draw, which
 * uses the buffer ids, texture and gl field it sets. loadStyle chains parse and upload to switch
 * styles, and the styleIndex stored by loadModel is what loadTexture later reads.
 */
package com.velradex.my.face3d.mesh;

import android.content.Context;
import android.content.res.AssetManager;

import com.velradex.my.face3d.R;
import com.velradex.my.face3d.SceneState;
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

/**
 * Every face corner gets its own entry in each array, so the index buffer is simply 0, 1, 2, … and
 * each triangle uses three consecutive entries.
 */
public class HairMesh implements Serializable {

	private int vertexBufferId;
	private int texCoordBufferId;
	private int indexBufferId;
	private int normalBufferId;
	private FloatBuffer vertices;
	private FloatBuffer texCoords;
	private FloatBuffer normals;
	/**
	 * Scratch output of the build*Faces methods: after each f line they hold that face's fanned,
	 * zero-based indices, and only the last face's values remain after loading.
	 */
	public Vector<Short> vertexFaces;
	public Vector<Short> texFaces;
	public Vector<Short> normalFaces;
	private CharBuffer indices;
	private int indexCount;
	/**
	 * Context that owns the current buffers and texture; null until the first upload, and compared
	 * by reference in uploadBuffers to decide whether old names are deleted.
	 */
	public GL11 gl;
	private StreamTexture texture;
	/**
	 * Scratch copies of one corner's three indices, reused for every corner while faces are
	 * expanded.
	 */
	short curVertexIndex, curTexIndex, curNormalIndex;
	private Context context;
	/**
	 * Set by loadModel and read by loadTexture, so the texture made at upload matches the model
	 * parsed last.
	 */
	private int styleIndex;
	/**
	 * Kept as a field; each loadModel call opens a new asset stream and closes it when done.
	 */
	private BufferedReader reader;

	public HairMesh(Context context) {
		this.context = context;
		// Only parses; no GL work happens here, so uploadBuffers must run before draw or texture
		// is still null there.
		this.loadModel(SceneState.hairIndex);
	}

	public HairMesh(Context context, int styleIndex) {
		this.context = context;
		this.loadModel(styleIndex);
	}

	/**
	 * Reparses the OBJ and uploads fresh buffers; the old buffers and texture are deleted first.
	 */
	public void loadStyle(int styleIndex, GL10 gl) {
		// Parsing first refills vertices, normals, texCoords and indices, which uploadBuffers then
		// copies into new buffer objects; the other order would upload the previous style.
		this.loadModel(styleIndex);
		this.uploadBuffers(gl);
	}

	/**
	 * Builds a new StreamTexture on the current gl, so it must run after gl is assigned. An index
	 * outside 0..19 matches no case and no loadStream call is made; any exception from loading is
	 * printed and swallowed.
	 */
	private void loadTexture() {
		texture = new StreamTexture(gl, context);
		try {
			switch (styleIndex) {
			case 0:
				texture.loadStream(R.drawable.default_male);
				break;
			case 1:
				texture.loadStream(R.drawable.male_1);
				break;
			case 2:
				texture.loadStream(R.drawable.male_2);
				break;
			case 3:
				texture.loadStream(R.drawable.male_3);
				break;
			case 4:
				texture.loadStream(R.drawable.male_4);
				break;
			case 5:
				texture.loadStream(R.drawable.male_5);
				break;
			case 6:
				texture.loadStream(R.drawable.male_6);
				break;
			case 7:
				texture.loadStream(R.drawable.male_7);
				break;
			case 8:
				texture.loadStream(R.drawable.male_8);
				break;
			case 9:
				texture.loadStream(R.drawable.male_9);
				break;
			case 10:
				texture.loadStream(R.drawable.female_1);
				break;
			case 11:
				texture.loadStream(R.drawable.female_3);
				break;
			case 12:
				texture.loadStream(R.drawable.female_4);
				break;
			case 13:
				texture.loadStream(R.drawable.female_5);
				break;
			case 14:
				texture.loadStream(R.drawable.female_6);
				break;
			case 15:
				texture.loadStream(R.drawable.female_7);
				break;
			case 16:
				texture.loadStream(R.drawable.female_8);
				break;
			case 17:
				texture.loadStream(R.drawable.female_9);
				break;
			case 18:
				texture.loadStream(R.drawable.female_10);
				break;
			case 19:
				texture.loadStream(R.drawable.female_11);
				break;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when gl10 is null. Otherwise it casts to GL11, so the context must support
	 * buffer objects, and keeps it in gl for draw.
	 */
	public void uploadBuffers(GL10 gl10) {
		if (gl10 != null) {
			// An upload again on the same context first frees the buffers and texture of the last one.
			if (gl == gl10) {
				// On the first call gl is still null, so this block is skipped and the still-null
				// texture is never touched.
				gl.glDeleteBuffers(4, new int[]{vertexBufferId, normalBufferId, texCoordBufferId, indexBufferId}, 0);
				texture.delete();
			}
			gl = (GL11) gl10;
			loadTexture();
			// One-element array that receives each new name from glGenBuffers.
			int[] tmpIndex = new int[1];

			gl.glGenBuffers(1, tmpIndex, 0);
			vertexBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			// Sizes are in bytes, 4 per float: one triangle gives 3 corners, so 9 floats or 36
			// bytes here, 24 bytes of texture coordinates and 6 bytes of indices.
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * vertices.capacity(), vertices, GL11.GL_STATIC_DRAW);

			gl.glGenBuffers(1, tmpIndex, 0);
			normalBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * normals.capacity(), normals, GL11.GL_STATIC_DRAW);

			gl.glGenBuffers(1, tmpIndex, 0);
			texCoordBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, 4 * texCoords.capacity(), texCoords, GL11.GL_STATIC_DRAW);

			// Unbinds the array target so later gl*Pointer calls are not taken as offsets into the
			// texture-coordinate buffer.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			gl.glGenBuffers(1, tmpIndex, 0);
			indexBufferId = tmpIndex[0];
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			// Indices are 2-byte chars, matching the GL_UNSIGNED_SHORT type used in draw.
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 2 * indices.capacity(), indices, GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			// Equal to the number of corners, three per triangle.
			indexCount = indices.capacity();
		}
	}

	/**
	 * Reads v, vn, vt and f lines and expands each face into unshared corners. IOException is only
	 * printed. For an index outside 0..19, reader is still null on a first call and the loop
	 * throws NullPointerException. On a later call it rereads the old, already closed reader.
	 */
	public void loadModel(int styleIndex) {
		// Stored before parsing, so loadTexture follows this number even if parsing then fails.
		this.styleIndex = styleIndex;
		try {
			AssetManager am = this.context.getAssets();
			switch (styleIndex) {
			case 0:
				reader = new BufferedReader(new InputStreamReader(am.open("default_hair.obj")), 1024);
				break;
			case 1:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_1.obj")), 1024);
				break;
			case 2:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_2.obj")), 1024);
				break;
			case 3:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_3.obj")), 1024);
				break;
			case 4:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_4.obj")), 1024);
				break;
			case 5:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_5.obj")), 1024);
				break;
			case 6:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_6.obj")), 1024);
				break;
			case 7:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_7.obj")), 1024);
				break;
			case 8:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_8.obj")), 1024);
				break;
			case 9:
				reader = new BufferedReader(new InputStreamReader(am.open("male_hair_9.obj")), 1024);
				break;
			case 10:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_1.obj")), 1024);
				break;
			case 11:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_3.obj")), 1024);
				break;
			case 12:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_4.obj")), 1024);
				break;
			case 13:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_5.obj")), 1024);
				break;
			case 14:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_6.obj")), 1024);
				break;
			case 15:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_7.obj")), 1024);
				break;
			case 16:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_8.obj")), 1024);
				break;
			case 17:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_9.obj")), 1024);
				break;
			case 18:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_10.obj")), 1024);
				break;
			case 19:
				reader = new BufferedReader(new InputStreamReader(am.open("female_hair_11.obj")), 1024);
				break;
			}

			// Raw OBJ data in file order: three floats per v and vn line, two per vt line, so the
			// k-th entry starts at k*3 or k*2.
			ArrayList<Float> vertexCoords = new ArrayList<Float>();
			ArrayList<Float> texCoordsTemp = new ArrayList<Float>();
			ArrayList<Float> normalsTemp = new ArrayList<Float>();
			ArrayList<VertexCorner> vertexCorners = new ArrayList<HairMesh.VertexCorner>();

			String line;
			while ((line = reader.readLine()) != null) {
				// Tokens are split on single spaces, so a doubled space yields an empty token,
				// which Float.parseFloat or Short.valueOf rejects with an unchecked
				// NumberFormatException that ends loading.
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
					// Each token after f must have the v/t/n form with all three numbers; a
					// missing part throws and is not caught.
					String[] faces = line.split(" ");
					Vector<Short> v = new Vector<Short>();
					Vector<Short> t = new Vector<Short>();
					Vector<Short> n = new Vector<Short>();

					// OBJ face indices are 1-based
					for (int i = 1; i < faces.length; i++) {
						// Example: token 5/2/7 adds 4 to v, 1 to t and 6 to n.
						v.add((short) (Short.valueOf(faces[i].split("/")[0]) - 1));
						t.add((short) (Short.valueOf(faces[i].split("/")[1]) - 1));
						n.add((short) (Short.valueOf(faces[i].split("/")[2]) - 1));
					}

					// Each builder replaces its field with a new fan, so the three fields describe
					// the current face and have the same length.
					this.buildVertexFaces(v, this.vertexFaces);
					this.buildTexFaces(t, this.texFaces);
					this.buildNormalFaces(n, this.normalFaces);

					// Corner i takes the i-th entry of each list, so position, texture and normal
					// indices stay paired as in the face token.
					for (int i = 0; i < this.vertexFaces.size(); i++) {
						curVertexIndex = this.vertexFaces.get(i);

						curTexIndex = this.texFaces.get(i);

						curNormalIndex = this.normalFaces.get(i);

						vertexCorners.add(new VertexCorner(curVertexIndex, curTexIndex, curNormalIndex));

					}

				}
			}
			// Per corner: 3 floats of 4 bytes for position here, then 2 for texture and 3 for
			// normal. Direct, native-order storage is the layout GL reads.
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
				// vertexIndex*3 finds the first float of that v line; vertexIndex 2 copies the
				// values at 6, 7 and 8. An index past the parsed lines throws
				// IndexOutOfBoundsException, which is not caught.
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3));
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3 + 1));
				vertices.put(vertexCoords.get(vertexCorners.get(i).vertexIndex * 3 + 2));

				texCoords.put(texCoordsTemp.get(vertexCorners.get(i).texIndex * 2));
				texCoords.put(texCoordsTemp.get(vertexCorners.get(i).texIndex * 2 + 1));
				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3));
				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3 + 1));
				normals.put(normalsTemp.get(vertexCorners.get(i).normalIndex * 3 + 2));
			}

			// Identity indices: corner i is drawn from entry i. A char is unsigned 16-bit, so the
			// cast keeps the exact index only up to 65535.
			indices = CharBuffer.allocate(vertexCorners.size());
			for (int i = 0; i < vertexCorners.size(); i++) {
				indices.put((char) i);
			}

			// Rewind after the puts so later reads, including the upload, start at the first
			// value.
			vertices.position(0);
			texCoords.position(0);
			indices.position(0);
			normals.position(0);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing threw; an unchecked exception still propagates after the
			// close.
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
	 * gl10 only guards against null; every call goes through the gl field stored by uploadBuffers,
	 * which must have run first.
	 */
	public void draw(GL10 gl10) {

		if (gl10 != null) {
			gl.glPushMatrix();

			gl.glEnable(GL11.GL_TEXTURE_2D);

			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			// Binds the texture loadTexture made for the style of the last upload.
			texture.bind();

			// Texture
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			// Stride 0 means tightly packed values; offset 0 is into the bound buffer, not client
			// memory.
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

			// Client states are turned off above, but GL_TEXTURE_2D stays enabled and the normal
			// and index buffers stay bound after return.
			gl.glPopMatrix();
		}
	}

	/**
	 * build array for vertex buffer, splitting the face into a triangle fan
	 */
	public Vector<Short> buildVertexFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Fan from corner 0: a face of k corners gives k-2 triangles, so 0 1 2 3 becomes 0 1 2, 0
		// 2 3. Fewer than 3 corners gives an empty list and no triangles.
		vertexFaces = new Vector<Short>();
		for (int i = 1; i < list.size() - 1; i++) {
			vertexFaces.add(list.get(0));
			vertexFaces.add(list.get(i));
			vertexFaces.add(list.get(i + 1));
		}

		return vertexFaces;
	}

	/**
	 * build array for texture buffer, splitting the face into a triangle fan
	 */

	public Vector<Short> buildTexFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Same fan as the positions, so entry i here pairs with entry i of vertexFaces.
		texFaces = new Vector<Short>();

		for (int i = 1; i < list.size() - 1; i++) {
			texFaces.add(list.get(0));
			texFaces.add(list.get(i));
			texFaces.add(list.get(i + 1));
		}

		return texFaces;

	}

	/**
	 * build array for normal buffer, splitting the face into a triangle fan
	 */

	public Vector<Short> buildNormalFaces(Vector<Short> list, Vector<Short> inputFace) {
		// Same fan again, keeping normals aligned with positions and texture coordinates.
		normalFaces = new Vector<Short>();

		for (int i = 1; i < list.size() - 1; i++) {
			normalFaces.add(list.get(0));
			normalFaces.add(list.get(i));
			normalFaces.add(list.get(i + 1));
		}

		return normalFaces;

	}

	/**
	 * class to save current vertex, normal, texture index
	 */
	private class VertexCorner {
		/**
		 * Zero-based indices into the parsed v, vt and vn lists for one triangle corner.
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
