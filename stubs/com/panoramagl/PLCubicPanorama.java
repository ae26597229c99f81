// Stand-in for PanoramaGL's PLCubicPanorama (com.panoramagl), which no registry serves: six faces and a camera.
package com.panoramagl;

public class PLCubicPanorama {

    private final PLImage[] faces = new PLImage[6];
    private final PLCamera camera = new PLCamera();

    public boolean setImage(PLImage image, int face) {
        if (face < 0 || face >= faces.length) {
            return false;
        }
        faces[face] = image;
        return true;
    }

    public PLCamera getCamera() {
        return camera;
    }
}
