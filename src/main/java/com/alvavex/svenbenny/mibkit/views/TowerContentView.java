/*
 * A FrameLayout that only holds a Tower model, exposed through a getter and setter, and adds no
 * layout or drawing of its own.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

public class TowerContentView extends FrameLayout {

    /**
     * Null until setTowerModel is called, and this class never reads it itself.
     */
    private Tower towerModel;

    public TowerContentView(Context context) {
        // Both shorter constructors pass defStyleAttr 0 to the three-argument one.
        this(context, null, 0);
    }

    public TowerContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TowerContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ############################# Getter & Setter ##############################################

    public Tower getTowerModel() {
        return towerModel;
    }

    public void setTowerModel(Tower towerModel) {
        this.towerModel = towerModel;
    }
}
