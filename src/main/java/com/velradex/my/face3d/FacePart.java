/*
 * Pairs a numeric id with an option kind. Both are set by the package-private constructor and read
 * through getters, and getType returns the kind typed only as Enum.
 */
package com.velradex.my.face3d;

public class FacePart {
    private FacePartType.OptionType type;
    private int id;

    FacePart(Integer id, FacePartType.OptionType type) {
        this.id = id;
        this.type = type;
    }

    public Enum getType() {
        return type;
    }

    public int getId() {
        return id;
    }

}
