// Stand-in for PanoramaGL's camera (com.panoramagl), which no registry serves: nothing is rendered, so it only takes the settings.
package com.panoramagl;

public class PLCamera {

    public void setYaw(float yaw) {
    }

    public void setFov(float fov) {
    }

    public void setPitch(float pitch) {
    }

    public void setPitchMax(float pitchMax) {
    }

    public void setPitchMin(float pitchMin) {
    }

    public void setYawMin(float yawMin) {
    }

    public void setYawMax(float yawMax) {
    }

    public void setInitialLookAt(float pitch, float yaw) {
    }

    public void lookAt(float pitch, float yaw) {
    }
}
