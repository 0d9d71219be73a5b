package com.velradex.my.face3d;

/**
 * Which part of the editor screen is open; MainActivity's back handling keys off it.
 */
class AppState {
    /**
     * Back handling compares against these names as written, so renaming a value means changing
     * every comparison.
     */
    enum Page {
        Homepage, gellarypage, NosePage, EyePage, MaleHair, Lipspage, EarsPage, Cheekpage, Chinpage, Bgspage
    }
}
