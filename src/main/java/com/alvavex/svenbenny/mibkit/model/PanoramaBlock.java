/*
 * Describes a panorama content block. Callers set camera angles, yaw and pitch limits, a start
 * position, cube face image URLs and sensor flags through setters. createView then builds either a
 * live cubic panorama run by a PLManager (mode 0) or a static inflated layout that opens
 * PanoramaActivity when tapped. The whole state goes through a Parcel in one fixed field order, so
 * the block can travel as intent extras. pause, resume and release pass host lifecycle calls on to
 * the PLManager, which exists only after a mode 0 createView.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.utils.PLUtils;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;

import java.util.ArrayList;
import java.util.List;

public class PanoramaBlock extends AbstractBlockItem {

    private int detailLevel = 6;
    /**
     * These defaults are already in degrees, but the setters take a 0 to 100 scale.
     * horizontalAngle becomes the camera yaw, verticalAngle the pitch and zoomAngle the field of
     * view.
     */
    private float horizontalAngle = 90.0f;
    private float verticalAngle = 30.0f;
    private float zoomAngle = 90.0f;
    private int startY = 0;
    private int startX = 0;
    /**
     * These are yaw and pitch limits in degrees. The setters widen 0 to the full -180..180 range,
     * but a block that never calls them keeps 0 here and hands that to the camera as is.
     */
    private int minYaw = 0;
    private int maxYaw = 0;
    private int minPitch = 0;
    private int maxPitch = 0;
    /**
     * 0 makes createView build a live panorama; any other value gives a layout that opens
     * PanoramaActivity on tap.
     */
    private int mode = 0;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * This is set only by a mode 0 createView. The touch listener and the lifecycle methods branch
     * on whether it is null.
     */
    PLManager panoramaView = null;
    /**
     * Sensorial rotation starts at creation only when both sensorActive and useSensor are true.
     */
    private boolean sensorActive = false;
    private boolean useSensor = false;

    /**
     * Parcel rebuilds blocks through this creator, which calls the private Parcel constructor.
     */
    public static final Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>() {

        @Override
        public PanoramaBlock createFromParcel(Parcel source) {
            return new PanoramaBlock(source);
        }

        @Override
        public PanoramaBlock[] newArray(int size) {
            return new PanoramaBlock[size];
        }
    };

    public int getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(int detailLevel) {
        this.detailLevel = detailLevel;
    }

    public float getHorizontalAngle() {
        return horizontalAngle;
    }

    public void setHorizontalAngle(float horizontalAngle) {
        // Maps a 0 to 100 value onto 30 to 90 degrees: 0 gives 30, 50 gives 60, 100 gives 90.
        // Out-of-range input extrapolates, so 150 gives 120. Passing a getter result back in
        // remaps it again, so 90 becomes 84.
        this.horizontalAngle =  (30.0f+ (0.01f * horizontalAngle) * 60.0f);
    }

    public float getVerticalAngle() {
        return verticalAngle;
    }

    public void setVerticalAngle(int verticalAngle) {
        // Uses the same 0 to 100 to 30..90 mapping as setHorizontalAngle, but takes an int.
        this.verticalAngle =  (30.0f+ (0.01f * verticalAngle) * 60.0f);
    }

    public float getZoomAngle() {
        return zoomAngle;
    }

    public void setZoomAngle(float zoomAngle) {
        // Uses the same mapping; the result becomes the camera field of view.
        this.zoomAngle = (30.0f+ (0.01f * zoomAngle) * 60.0f);
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public int getMinYaw() {
        return minYaw;
    }

    public void setMinYaw(int minYaw) {
        // 0 means no limit and widens to -180, so an exact bound of 0 cannot be set through this
        // method.
        if(minYaw == 0){
            this.minYaw = -180;
        }else{
            this.minYaw = minYaw;
        }

    }

    public int getMaxYaw() {
        return maxYaw;
    }

    public void setMaxYaw(int maxYaw) {
        // 0 widens to 180; any other value is kept unchanged.
        if(maxYaw == 0){
            this.maxYaw = 180;
        }else{
            this.maxYaw = maxYaw;
        }

    }

    public int getMinPitch() {
        return minPitch;
    }

    public void setMinPitch(int minPitch) {
        // Follows the same rule as the yaw limits: 0 becomes -180.
        if(minPitch == 0){
            this.minPitch = -180;
        }else{
            this.minPitch = minPitch;
        }
    }

    public int getMaxPitch() {
        return maxPitch;
    }

    public void setMaxPitch(int maxPitch) {
        if(maxPitch == 0){
            this.maxPitch = 180;
        }else{
            this.maxPitch = maxPitch;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<String> getImageUrls() {
        // Returns the backing list itself, so caller changes show up in createView and in the
        // parcel.
        return imageUrls;
    }

    public void addImageUrl(String imageUrl) {
        // createView loads images only when the list holds exactly six URLs, in the order it
        // remaps to cube faces.
        imageUrls.add(imageUrl);
    }

    public void setSensorActive(boolean sensorActive) {
        this.sensorActive = sensorActive;
    }

    public boolean isUseSensor() {
        return useSensor;
    }

    public void setUseSensor(boolean useSensor) {
        this.useSensor = useSensor;
    }

    @Override
    public View createView(Context context) {
        View panoView = null;
        // In mode 0 the context must be an Activity, because it is cast for PLManager.
        if (mode == 0) {
            panoramaView = new PLManager((Activity) context);
            panoramaView.setContentView(R.layout.panorama);
            panoramaView.onCreate();
            PLCubicPanorama panoInstance = new PLCubicPanorama();
            // With exactly six URLs, list entries 0, 2, 3, 1, 4, 5 fill cube faces 0 to 5. With
            // any other count the panorama gets no images.
            if (imageUrls.size() > 5 && imageUrls.size() < 7) {
                // the image list order differs from the panorama's face order
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(0)), false), 0);
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(2)), false), 1);
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(3)), false), 2);
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(1)), false), 3);
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(4)), false), 4);
                panoInstance.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), imageUrls.get(5)), false), 5);
            }
            panoInstance.getCamera().setYaw(horizontalAngle);
            panoInstance.getCamera().setFov(zoomAngle);
            panoInstance.getCamera().setPitch(verticalAngle);
            panoInstance.getCamera().setPitchMax(maxPitch * 1.0f);
            panoInstance.getCamera().setPitchMin(minPitch * 1.0f);
            panoInstance.getCamera().setYawMin(minYaw * 1.0f);
            panoInstance.getCamera().setYawMax(maxYaw * 1.0f);
            // The initial look-at and the current view both go to startX and startY, so the
            // panorama opens at the configured position.
            panoInstance.getCamera().setInitialLookAt(startX, startY);
            panoInstance.getCamera().lookAt(startX, startY);

            panoramaView.setPanorama(panoInstance);
            // Rotation starts immediately only if the block both wants the sensor and has it
            // active.
            if (useSensor && sensorActive) {
                panoramaView.startSensorialRotation();
            }
            panoView = panoramaView.getContentView();
        } else {
            // Other modes inflate the same layout without a PLManager. panoramaView stays null, so
            // touches open PanoramaActivity.
            FrameLayout panoSnapshot = null;
            LayoutInflater li = LayoutInflater.from(context);
            panoSnapshot = (FrameLayout) li.inflate(R.layout.panorama, null);
            panoView = panoSnapshot;
        }
        panoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (panoramaView != null) {
                    // Stops an enclosing scroll container from taking over drag gestures meant for
                    // the panorama.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Without the sensor, every event goes to the PLManager, whose result decides
                    // whether it is consumed.
                    if (!useSensor) {
                        return panoramaView.onTouchEvent(event);
                    } else {
                        if (sensorActive) {
                            // Each finger lift toggles sensorial rotation, and every event here is
                            // consumed by the true at the end.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                    if (!panoramaView.isSensorialRotationRunning()) {
                                        panoramaView.startSensorialRotation();
                                    } else {
                                        panoramaView.stopSensorialRotation();
                                    }
                                    break;
                            }
                        } else {
                            // The sensor is wanted but inactive, so the event is declined and
                            // passes on.
                            return false;
                        }

                    }
                } else {
                    // Only ACTION_UP launches PanoramaActivity with this block as extras. Other
                    // actions return true, so the gesture's later events, including the UP, keep
                    // arriving.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Intent panoIntent = new Intent(context, PanoramaActivity.class);
                            panoIntent.putExtras(PanoramaActivity.createExtras(PanoramaBlock.this));
                            // A failure to start the activity is logged and swallowed, so the
                            // touch handler does not throw.
                            try {
                                context.startActivity(panoIntent);
                            } catch (Exception e) {
                                Log.e("a", "onTouch: ", e);
                            }
                            return false;
                    }

                }
                return true;
            }
        });

        return panoView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel field for field; uri is the inherited field. Each
     * boolean goes as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeInt(detailLevel);
        dest.writeFloat(horizontalAngle);
        dest.writeFloat(verticalAngle);
        dest.writeFloat(zoomAngle);
        dest.writeInt(startY);
        dest.writeInt(startX);
        dest.writeInt(minYaw);
        dest.writeInt(maxYaw);
        dest.writeInt(minPitch);
        dest.writeInt(maxPitch);
        dest.writeInt(mode);
        dest.writeList(imageUrls);
        dest.writeByte((sensorActive ? (byte) 1 : (byte) 0));
        dest.writeByte((useSensor ? (byte) 1 : (byte) 0));
    }

    /**
     * Does nothing unless a mode 0 createView has made the PLManager.
     */
    public void pause() {
        if (panoramaView != null) {
            panoramaView.onPause();
        }
    }

    public void resume() {
        if (panoramaView != null) {
            panoramaView.onResume();
        }
    }

    /**
     * Passes onDestroy to the PLManager only if one was created.
     */
    public void release() {
        if (panoramaView != null) {
            panoramaView.onDestroy();
        }
    }

    /**
     * Leaves every field at its declared default.
     */
    public PanoramaBlock() {
    }

    private PanoramaBlock(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side needs the other.
     */
    private void readFromParcel(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        detailLevel = in.readInt();
        horizontalAngle = in.readFloat();
        verticalAngle = in.readFloat();
        zoomAngle = in.readFloat();
        startY = in.readInt();
        startX = in.readInt();
        minYaw = in.readInt();
        maxYaw = in.readInt();
        minPitch = in.readInt();
        maxPitch = in.readInt();
        mode = in.readInt();
        imageUrls =
                in.readArrayList(String.class
                        .getClassLoader());
        // Any positive byte reads as true.
        sensorActive = in.readByte() > 0;
        useSensor = in.readByte() > 0;
    }
}
