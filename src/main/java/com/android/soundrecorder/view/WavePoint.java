/*
 * Holds one wave point: its drawn position x,y, its fixed anchor on the base circle, its offset
 * ratios along the anchor's ray, and its Bezier tangents.
 */
package com.android.soundrecorder.view;

public class WavePoint{ 
    public WavePoint() {
	}
	public WavePoint(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	// 点xy坐标
    public float x;
    public float y;
    public float offset;
    public float offsetStart;
    public float offsetTarget;
    // X轴锚点
    public float anchorX;
    // Y轴锚点
    public float anchorY;
    
    //贝塞尔曲线切线
    public float tangentX = 0;
    public float tangentY = 0;
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
 }
