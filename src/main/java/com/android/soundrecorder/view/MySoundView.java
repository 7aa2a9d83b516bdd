/*
 * Draws a round record button whose ring gives way, while recording, to two translucent blobs that
 * wobble around it and spin faster with louder sound. Each blob is a list of pointCount (five)
 * WavePoint objects anchored on a circle, and animators slide each point along its ray from the
 * centre between a start and a target offset. On each repeat a new target is picked, and its
 * possible size grows with soundValue. buildCloseSmoothPath turns each list into a closed chain of
 * cubic Bezier segments, flattened into an x,y array that draw fills. The points exist only after
 * the first onMeasure, and setSoundValue has no effect until startRecordAnim has created the
 * animators.
 */
package com.android.soundrecorder.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.android.soundrecorder.util.TypefaceLoader;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class MySoundView extends View {
    
    /**
     * Button radius in pixels; init sets it to 105 dp, and initPoints uses it to place the
     * anchors, so setRadius later moves only the drawn circle, not existing anchors.
     */
    private float radius;   //录音按钮半径
    /**
     * Target ring stroke width in pixels; showRing animates the paint from 0 up to this value, and
     * startRecordAnim zeroes it.
     */
    private float strokeWidth;  //录音按钮环的轮廓宽度
    private Paint strokePaint;  //画笔paint
    private Paint fillPaint;
    private Paint centerPaint;  //中心按钮的画笔paint
    private Paint textPaint;
    private Context context;
    private int originX;    //原点xy坐标
    private int originY;
    private int centerX;    //中心按钮xy坐标
    private int centerY;
    private int textSize;
    private int textColor = 0xFF080808;
    private int ringColor = 0xFFFF0024;
    /**
     * Closed outline of the first blob as x,y pairs, rebuilt by buildCloseSmoothPath on each
     * animator update; while recording, draw returns early until both outlines are non-null.
     */
    private float[] firstWavePath;  //平滑曲线指标数组
    private float[] secondWavePath;
    private String recordTime = "00:00:00"; //录音中心文本
    /**
     * Last value accepted by setSoundValue, which rejects negatives but sets no upper bound; it
     * scales the jitter step in assignJitter and advanceJitter and the spin speed in draw.
     */
    private float soundValue;   //音量值
    private ValueAnimator firstAnimator; //图形更新动画
    private ValueAnimator secondAnimator;
    /**
     * Set by the stop methods; draw then shows the ring instead of the blobs.
     */
    private boolean stopped = false;    //是否执行停止动画
    /**
     * True until startRecordAnim runs; draw shows the outlined ring while idle and a white filled
     * disc otherwise.
     */
    private boolean idle = true;        //是否在空闲转态
    private boolean paused = false;     //暂停动画
    private boolean recordAnimRunning = false;
    /**
     * Points of the first blob, filled by buildPoints during the first onMeasure; each animator
     * update moves them in place.
     */
    private List<WavePoint> firstWavePoints = new ArrayList<WavePoint>(10);    //平滑一组点,用于画图
    private List<WavePoint> secondWavePoints = new ArrayList<WavePoint>(10);
    /**
     * Points per blob. buildPoints divides 360 by it as integers, and buildCloseSmoothPath keeps
     * segments for indices 0 to 4 only, so the drawn outline uses at most five.
     */
    private int pointCount = 5;
    /**
     * Width of the random start offset: assignJitter picks offsetStart in (-0.002, 0.002], a ratio
     * of the radius.
     */
    private float jitterAmount = 0.004F;
    /**
     * The step limit per cycle is baseStep + stepRange * soundValue, from 0.075 at silence to 0.25
     * at soundValue 1.
     */
    private float baseStep = 0.075F;
    private float maxStep = 0.25F ;
    /**
     * Computed once from the two fields above when the object is built, so later changes to
     * maxStep do not reach it.
     */
    private float stepRange = maxStep - baseStep;
    private Random random = new Random();
    private float animatedStrokeWidth = 0;
    /**
     * Offset ratio the stop methods pull every point to: -0.1 places it at 90% of the radius, for
     * example 94.5 dp on a 105 dp radius.
     */
    private float stopOffset = -0.1f;
    /**
     * Accumulated rotation in degrees applied to the blobs in draw; it is kept across frames, so
     * the shapes keep turning.
     */
    private float rotation = 0;
    /**
     * Tangent scale in buildCloseSmoothPath: a point's tangent is 0.26 times the vector from its
     * previous to its next neighbour.
     */
    private float smoothness = 0.26F;

    /**
     * Scratch Bezier control points, overwritten for every segment by buildCloseSmoothPath for
     * both blobs.
     */
    WavePoint controlPoint0 = new WavePoint();
    WavePoint controlPoint1 = new WavePoint();
    WavePoint controlPoint2 = new WavePoint();
    WavePoint controlPoint3 = new WavePoint();
    
    /**
     * Flattened samples of each segment, filled by buildCloseSmoothPath and joined into mergedPath
     * in index order 0 to 4.
     */
    float[] segmentPath1 = null;
    float[] segmentPath0 = null;
    float[] segmentPath2 = null;
    float[] segmentPath3 = null;
    float[] segmentPath4 = null;
    /**
     * Last joined outline; buildCloseSmoothPath returns it unchanged when given fewer than two
     * points.
     */
    float[] mergedPath  = null;
    
    /**
     * Sampled points of each segment, indexed by the point where the segment ends.
     */
    List<WavePoint> segmentPoints1 = null;
    List<WavePoint> segmentPoints0 = null;
    List<WavePoint> segmentPoints2 = null;
    List<WavePoint> segmentPoints3 = null;
    List<WavePoint> segmentPoints4 = null;
    /**
     * Shared by drawSmoothPath for every outline and reset before each use.
     */
    private Path path;  //用于画移动曲线的path
   
    public MySoundView(Context context) {
        super(context);   
    }

    public MySoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor calls init, which creates the paints, context and sizes used by
        // draw and the animation methods.
        init(context);
    }

    public MySoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }  
  
    @SuppressLint("NewApi")
    public MySoundView(Context context, AttributeSet attrs, int defStyle,int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
    }

    /**贝塞尔曲线实现*/
	private double cubicBezier(double p0, double p1, 
            double p2, double p3, double t) {
		// Evaluates (1-t)^3 p0 + 3t(1-t)^2 p1 + 3t^2(1-t) p2 + t^3 p3 for one coordinate; t = 0
		// gives p0, t = 1 gives p3, and t = 0.5 weights the four values 0.125, 0.375, 0.375,
		// 0.125.
		double oneMinusT = 1-t;
		return ((1-t)*oneMinusT*oneMinusT) * p0 + 
		           3*t*oneMinusT*oneMinusT  * p1 +
		           3*t*t*(1-t)        	      * p2 +
		           t*t*t*p3;
    }

	 private int dpToPx(Context context, float dp)
     {
        // Converts dp to pixels with the display density and rounds to nearest by adding 0.5
        // before truncating; at density 2.0, 105 dp gives 210 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		   dp, context.getResources().getDisplayMetrics()) + 0.5f);
     }

    /**由两点求直线的斜率和截距*/
    private LineEquation computeLine(float startX,float startY,
            float endX,float endY) {
        LineEquation equation = new LineEquation();
        // Equal x values divide by zero here, which getLineExtendsPoint avoids. Example: (0,0) to
        // (2,4) gives slope 2 and intercept 4 - 2 * 2 = 0.
        equation.slope = (endY - startY) / (endX - startX);
        equation.intercept = endY - equation.slope * endX;
        return equation;
    }
   
    /**计算每一个波动点,该点最终通过path连接构成曲线
     * p0,p1,p2,p3：原始点坐标；
     * t为比例，贝塞尔曲线,求取每个点值*/
    private WavePoint interpolatePoint(WavePoint p0, WavePoint p1,
            WavePoint p2, WavePoint p3, float t) {
    	// Samples one point of the segment by applying the same Bezier weights to x and y
    	// separately.
    	WavePoint point = new WavePoint();
    	point.x = (float)cubicBezier(p0.x, p1.x, p2.x, p3.x, t);
        point.y = (float)cubicBezier(p0.y, p1.y, p2.y, p3.y, t);
        return point;
    }
    
    /**每一个波动点,间距比例,每段包括若干个顶点*/
    private List<WavePoint> interpolateSegment(WavePoint p0, 
            WavePoint p1, WavePoint p2, WavePoint p3) {
    	List<WavePoint> pts = new ArrayList<WavePoint>();
        // Takes t = 0, 0.06, ... 0.96, which is 17 samples; t = 1 is left out because it equals
        // the next segment's first sample, so joined segments hold no duplicate points.
        for (float stepPos = 0; stepPos < 1; stepPos += 0.06f) {
            pts.add(interpolatePoint(p0, p1, p2, p3, stepPos));
        }
        return pts;
    }

    /**初始化录音画圆指定效果*/
    private void resetRing() {
        // Puts the ring back at its idle look: 105 dp radius, 1 dp stroke in ringColor, fully
        // opaque; invalidate only schedules a redraw, so the interim zero alpha and width are not
        // what the next frame shows.
        strokePaint.setColor(ringColor);
        strokePaint.setAlpha(0);
        strokePaint.setStrokeWidth(0);   //画笔宽度
        radius = dpToPx(context, 105); //半径
        strokeWidth = dpToPx(context,1); //画笔宽度
        animatedStrokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(animatedStrokeWidth);
        invalidate();
        strokePaint.setAlpha(255); //透明度
        invalidate();
    }
    private void initPoints(double step,List<WavePoint> wavePoints) {
        // Appends pointCount points without clearing the list, so a second call on the same list
        // gives ten.
        for (int i = 0; i < pointCount; i++) {
        	WavePoint pt = new WavePoint();
            // The angle runs clockwise from the top because screen y grows downward: i = 0 is
            // (originX, originY - radius), and at 72 degrees i = 1 is about (originX + 0.951
            // radius, originY - 0.309 radius).
            float px = originX + radius * (float)Math.sin(i * step);
            float py = originY - radius * (float)Math.cos(i * step);
            // The anchor stays on the base circle; later only x,y move, each time along the ray
            // from the origin through this anchor.
            pt.anchorX = px;
            pt.anchorY = py;
            assignJitter(i, pt);
            // Places the point at its starting offset so the first frame already matches the
            // animation's phase 0.
            getLineExtendsPoint(pt, originX, originY,px, py, pt.offsetStart);
            wavePoints.add(pt);
        }
    }
    
    /**更新每一个点的当前位置所处的点*/
    private void updatePoints(float phase,List<WavePoint> wavePoints) {
        // An empty list is skipped, which is its state before the first onMeasure.
        if (wavePoints != null && wavePoints.size() != 0) {
            for (int i = 0; i < wavePoints.size(); i++) {
                WavePoint pt = wavePoints.get(i);
                // Linear blend: phase 0 gives offsetStart, phase 1 gives offsetTarget; from 0.002
                // to -0.05 at phase 0.5 this is 0.002 - 0.052 * 0.5 = -0.024.
                float offset = pt.offsetStart + (pt.offsetTarget -
                         pt.offsetStart) * phase;
                // Stored so setStopPoints can shrink the point from where it currently is.
                pt.offset = offset;
                getLineExtendsPoint(pt,originX,originY, 
                		pt.anchorX, pt.anchorY, offset);
            }
        }
    }

    /**默认波动指标
     * offsetStart: 抖动起始
     * */
    private void assignJitter(int i,WavePoint pt){
        // nextFloat is in [0, 1), so 0.5 - r lies in (-0.5, 0.5] and the start offset in (-0.002,
        // 0.002].
        pt.offsetStart = (0.5f - random.nextFloat()) * jitterAmount;
        // A start outside the base circle (positive) moves inward by up to baseStep + stepRange *
        // soundValue, any other outward; at soundValue 0.4 that limit is 0.075 + 0.175 * 0.4 =
        // 0.145.
        if(pt.offsetStart > 0){
            pt.offsetTarget = pt.offsetStart - (random.nextFloat()) *
                    (baseStep + stepRange * soundValue);
       }else{
            pt.offsetTarget = pt.offsetStart + (random.nextFloat()) *
                    (baseStep + stepRange * soundValue);
       }
    }
    
    /**初始化*/
    private void init(Context ctx) {
        context = ctx;
        // Sizes are kept in pixels: radius and stroke via dpToPx, text via spToPx, so text also
        // follows the user's font scale.
        radius = dpToPx(context,105);
        textSize = spToPx(context ,30);
        strokeWidth = dpToPx(context,1);
        
        
        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG); //降低锯齿
        strokePaint.setColor(ringColor);
        strokePaint.setStyle(Paint.Style.STROKE);  	//空心
        strokePaint.setStrokeWidth(strokeWidth);
 
        textPaint = new Paint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);  //降低锯齿
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The typeface is cached in a static field of TypefaceLoader and created only when that
        // field is null, so all instances share one.
        if (TypefaceLoader.typeface == null) {
        	TypefaceLoader.typeface = TypefaceLoader.createTypeface(context);
        }
        
        textPaint.setTypeface(TypefaceLoader.typeface);
        textPaint.setTextSize(textSize);

 
        fillPaint = new Paint();  
  	    fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);	//填充
	    fillPaint.setColor(ringColor);  
	    // Half alpha on the blob fill makes the area where the two blobs overlap look darker.
	    fillPaint.setAlpha(128);
	    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);  
	 
	    // Opaque white disc drawn over the blobs' centre once recording starts, under the time
	    // text.
	    centerPaint = new Paint();
        centerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//降低锯齿
        centerPaint.setColor(Color.WHITE);
        centerPaint.setAlpha(255);
        centerPaint.setStyle(Paint.Style.FILL);
    }
		
    /**根据path画图*/
    private void drawSmoothPath(Canvas canvas, Paint paint, float[] pts) {
        // A null outline draws nothing; otherwise the array must hold at least one x,y pair, read
        // as pairs from index 0.
        if (pts != null) {
            if (path == null) {
                path = new Path();
            }
            path.reset();
            path.moveTo(pts[0], pts[1]); //第一个点
            for (int i = 2; i < pts.length; i += 2) {
                path.lineTo(pts[i], pts[i + 1]);// 从当前点连线到(px, py)
            }
            // close joins the last sample back to the first, filling the gap left by the final
            // segment's skipped t = 1 sample.
            path.close();
            canvas.drawPath(path, paint); //根据path绘画图形
        }
    }
    
    /**封装clsoedpath,平滑曲线指标转换;前一个结尾是下一个开头;*/
    private float[] flattenPoints(List<WavePoint> wplist) {
        float[] pts = null;
        if (wplist != null) {
            int len = wplist.size();
            // Two floats per point, so 17 samples give 34 floats; a null list gives null, which
            // mergeArrays skips.
            pts = new float[len << 1]; //数组长度，两个点，并赋值给pts
            for (int i = 0; i < len; i++) {
                pts[i << 1] = wplist.get(i).x;//一个点，左移一位，取(i*2)
                pts[(i << 1) + 1] = wplist.get(i).y;
            }
        }
        return pts;
    }
    
    /**建议文本字符大小；唯一与dpToPx不同的是，后者获取dptopx*/
    private int spToPx(Context context, float sp) {
        // scaledDensity includes the user's font scale; at 3.0, 30 sp gives 90 px after the added
        // 0.5 rounds it.
        final float scale  = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(sp * scale + 0.5f);
    }
    
    /**录音按钮轮廓宽度变化，此处显示轮廓*/
    @SuppressLint("NewApi")
    private void showRing() {
            // Grows the ring stroke from 0 to 2 dp over 350 ms while fading its alpha from 0 to
            // 255 over 120 ms; both run linearly and start together, and at fraction 0.5 the width
            // is 1 dp.
            ValueAnimator strokeWidthAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            strokeWidthAnimator.setInterpolator(new LinearInterpolator());
            strokeWidthAnimator.setDuration(350);
            // Starts from an invisible, zero-width ring so the first frame of both animations
            // matches phase 0.
            strokePaint.setColor(ringColor);
            strokePaint.setAlpha(0);
            strokePaint.setStrokeWidth(0);
            // Target stroke width; the stroke width listener scales it by the animated fraction.
            strokeWidth = dpToPx(context,2);
            strokeWidthAnimator.addUpdateListener(new AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float phase = animator.getAnimatedFraction();
                        animatedStrokeWidth = phase * strokeWidth;
                        strokePaint.setStrokeWidth(animatedStrokeWidth);
                        invalidate();
                }
             });
         ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
         alphaAnimator.setInterpolator(new LinearInterpolator());
         alphaAnimator.setDuration(120);
         alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
           @Override
           public void onAnimationUpdate(ValueAnimator animator) {
                float phase = animator.getAnimatedFraction();
                float alphaRatio = 255.0f;
                // At fraction 0.5 the alpha is (int)(0.5 * 255) = 127.
                strokePaint.setAlpha((int)(phase*alphaRatio)); //透明背景
                invalidate();
                }
            });
         alphaAnimator.start();//透明度
         strokeWidthAnimator.start();
    }
    private void advanceJitter(int i, WavePoint pt) {
        // The new cycle starts from the old target, so the point continues from where the last
        // cycle left it instead of jumping.
        pt.offsetStart = pt.offsetTarget;
        // Same direction rule as assignJitter. Example: start 0.05, soundValue 0.4 and random 0.5
        // give 0.05 - 0.5 * 0.145 = -0.0225.
        if(pt.offsetStart > 0){
            pt.offsetTarget = pt.offsetStart -(random.nextFloat()) *
                    (baseStep + stepRange * soundValue);
        }else{
            pt.offsetTarget = pt.offsetStart + random.nextFloat() *
                    (baseStep + stepRange * soundValue);
        }
    }
    
    /**每次动画重复时，为每个点生成新的目标偏移*/
    private void advancePoints(List<WavePoint> wpList) {
        // Runs from onAnimationRepeat, once per cycle of the blob's animator.
        for (int i = 0; i < wpList.size(); i++) {
        	advanceJitter(i, wpList.get(i));
        }
    }

    public float[] buildCloseSmoothPath(List<WavePoint> wavePoints) {
        // Builds a closed curve through the points in order: each tangent is smoothness times the
        // vector from the previous to the next neighbour, wrapping at both ends, and segment i
        // runs from point i-1 (point count-1 for i = 0) to point i. Fewer than two points leave
        // mergedPath as it was.
        int count = wavePoints.size();              
        if (count > 1)
        {
            for (int i = 0; i < count; i++)
            {
            	WavePoint now = wavePoints.get(i); //当前点
            	WavePoint last;
            	WavePoint next;
                if (i == 0) //首尾点，其余为默认点
                {
                    next = wavePoints.get(i + 1);
                    last = wavePoints.get(count - 1);
                    // Example: last at (0,0) and next at (100,0) give a tangent of (26,0).
                    now.tangentX = (next.x - last.x) * smoothness;
                    now.tangentY = (next.y - last.y) * smoothness;
                    // The closing segment needs this frame's tangent of the last point already.
                    last.tangentX = (now.x - wavePoints.get(count - 2).x) * smoothness;
                    last.tangentY = (now.y - wavePoints.get(count - 2).y) * smoothness;
                }
                else if (i == (count - 1))
                {
                    next = wavePoints.get(0);
                    last = wavePoints.get(i - 1);
                    now.tangentX = (next.x - last.x) * smoothness;
                    now.tangentY = (next.y - last.y) * smoothness;
                }
                else
                {
                    next = wavePoints.get(i + 1);
                    last = wavePoints.get(i - 1);
                    now.tangentX = (next.x - last.x) * smoothness;
                    now.tangentY = (next.y - last.y) * smoothness;
                }
                // Controls are the start, start plus its tangent, end minus its tangent, and the
                // end, so neighbouring segments share a tangent and meet without a corner.
                controlPoint0.setPosition(last.x, last.y);
                //C1代表：first right control
                controlPoint1.setPosition(last.x + last.tangentX, last.y + last.tangentY);
                //C2代表：second left control
                controlPoint2.setPosition(now.x - now.tangentX, now.y - now.tangentY);
                controlPoint3.setPosition(now.x, now.y);
                // Each segment goes to its own field by index; indices above 4 are not stored.
                if(i == 0){
                    segmentPoints0 = interpolateSegment(controlPoint0, controlPoint1, controlPoint2, controlPoint3);
                }else if(i == 1){
                    segmentPoints1 = interpolateSegment(controlPoint0, controlPoint1, controlPoint2, controlPoint3);
                }else if(i == 2){
                    segmentPoints2 = interpolateSegment(controlPoint0, controlPoint1, controlPoint2, controlPoint3);
                }else if(i == 3){
                    segmentPoints3 = interpolateSegment(controlPoint0, controlPoint1, controlPoint2, controlPoint3);
                }else if(i ==4){
                    segmentPoints4 = interpolateSegment(controlPoint0, controlPoint1, controlPoint2, controlPoint3);
                }
            }
            // Joined in index order, segment 0 (last point to point 0) comes first and segment 4
            // ends where it began; five segments of 17 samples give 170 floats.
            segmentPath0 = flattenPoints(segmentPoints0);
            segmentPath1 = flattenPoints(segmentPoints1);
            segmentPath2 = flattenPoints(segmentPoints2);
            segmentPath3 = flattenPoints(segmentPoints3);
            segmentPath4 = flattenPoints(segmentPoints4);
            // mergeArrays allocates a new array on each call, so firstWavePath and secondWavePath
            // never share one even though both pass through mergedPath.
            mergedPath = mergeArrays(segmentPath0,segmentPath1,segmentPath2,segmentPath3,segmentPath4);
        }
        return mergedPath;
    }
    public static float[] mergeArrays(float[]... arrays) {
        // Concatenates in argument order and skips null arrays: [1,2], null, [3] gives [1,2,3]; no
        // input, or only null or empty arrays, gives an empty array rather than null.
        if (arrays == null || arrays.length == 0) {
            return new float[0];
        }
        
        // The first pass sums the lengths so the result is allocated once at full size.
        int newLength = 0;
        for (float[] array : arrays) {
            if (array != null) {
            	
                newLength += array.length;
            }   
        }     
        if(newLength == 0){
            return new float[0];
        }     
        float[] newArray = new float[newLength];       
        int destPost = 0;
        for (float[] array : arrays) {
            if (array != null) {
                int len = array.length;
                if (len != 0){
                    System.arraycopy(array, 0, newArray, destPost, len);
                    destPost += len;
                }
            }           
        }       
        return newArray;
    }
    
    public void buildPoints() {         
    	// 360 / pointCount is integer division before the conversion: 5 points give 72 degrees,
    	// about 1.2566 radians.
    	double step = Math.toRadians(360 / pointCount);
    	// Both blobs get the same anchors but separate random offsets, so their outlines differ.
    	initPoints(step,firstWavePoints);
    	initPoints(step,secondWavePoints);
    }
    public void clearListData(){
        // Empties both lists; initPoints appends, so without this a second buildPoints would give
        // ten points per blob.
        if (firstWavePoints != null) {  
            firstWavePoints.clear();  
            }
        if (secondWavePoints != null) {  
            secondWavePoints.clear();  
            }  
    }
    /** 重绘 
     * canvas.drawPath(path, fillPaint) 画图的实现
     * */
    @Override  
    public void draw(Canvas canvas) {    
        // super.draw paints the background first; everything below is drawn on top.
        super.draw(canvas);
        // save and restore bracket the rotation so the centre disc and time text drawn after them
        // stay upright.
        canvas.save();//保存当前画布状态    
        if(!idle){      
            if(!stopped){
                // Returns before the disc and text are drawn until both animators have built an
                // outline.
                if(firstWavePath == null || secondWavePath == null){ 
                       return;
                }  
                // Spin grows with loudness: soundValue 0.5 adds 0.19 degrees per drawn frame.
                rotation = rotation + soundValue * 0.38f;  
                /**绕中心点旋转*/
                canvas.rotate(rotation,centerX,centerY); 
               	/**趣味图形录音动画*/
                /**第一个图形*/
                drawSmoothPath(canvas, fillPaint, firstWavePath);	
                drawSmoothPath(canvas, fillPaint, secondWavePath);  
            }else{//停止动画中        
               // While stopped, the blobs are not drawn; the ring uses strokePaint, whose width
               // and alpha showRing or resetRing set.
               canvas.drawCircle(centerX, centerY, radius, strokePaint); 
            }
        }
        canvas.restore(); //恢复画布   
        if(idle){
        	// Idle shows the outlined ring; once recording has started, a filled white disc covers
        	// the blobs' centre instead.
        	canvas.drawCircle(centerX, centerY, radius, strokePaint); //画圆
        }
        else{
        	canvas.drawCircle(centerX, centerY, radius, centerPaint); //画圆
        }
        /**字体绘制*/
        canvas.drawText(recordTime, centerX, centerY + textSize/2, textPaint);    
    }

    /**
     * Sets xpt to the point on the ray from the origin through the anchor point, at (1 +
     * offsetRatio) times their distance. Example: on a 105 dp radius, an offset of 0.1 lands 115.5
     * dp out. A vertical ray is handled on its own because computeLine would divide by zero; the
     * anchor at angle 0 has x exactly equal to originX.
     */
    public void getLineExtendsPoint(WavePoint xpt,float originX,float originY, 
            float anchorX, float anchorY, float offsetRatio) {
        if (anchorX == originX) {
        	    // x stays on the origin's vertical and only y is scaled: origin y 300, anchor y 90
        	    // and offset 0.1 give 90 - 210 * 0.1 = 69.
        	    xpt.setPosition(originX,anchorY + (anchorY - originY) * offsetRatio);         
        	}
        else {
            // Scales x along the ray, then takes y from the line's equation, which lands on the
            // same point as scaling y.
            LineEquation line = computeLine(originX, originY, anchorX, anchorY);
            //代表波动一个点
            xpt.setPosition(anchorX + (anchorX - originX) * offsetRatio,line.slope * (anchorX + 
                (anchorX - originX) * offsetRatio) + line.intercept);
        }   
    }

    public boolean getPauseState() {
        return paused;
    }

    public boolean getStopStatus(){
        return stopped;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean hasOverlappingRendering() {
        // Returning true makes the framework draw the view to an offscreen layer when its alpha is
        // below 1, so the overlapping translucent blobs fade as one image.
        return true;
    }
    
    public boolean isRecordAnimIsRunning() {
        return recordAnimRunning;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);     
       // centerX doubles as a first-measure flag: the centre and points come from the first
       // measurement, and later layouts do not move them.
       if(centerX == 0) {
    	    centerX = getMeasuredWidth() / 2;//获取centerX
    	    /**计算动画大圆圈的中心位置,mainRecord mainLayout*/
            // The vertical centre comes from the timer layout dimension, not the measured height.
            centerY = getResources().getDimensionPixelOffset(R.dimen.timer_view_layout_size) / 2;
            // The wave origin is the button centre, so every ray starts there.
            originX = centerX;
            originY = centerY;
            // Points are built here because the origin is known only now.
            buildPoints();
       }
    }
    
    /** 暂停录音动画*/
    @SuppressLint("NewApi")
    public void pauseRecordAnim() {
         // Acts only once the first animator has started: cancels both, pulls each point from its
         // current offset to stopOffset over 10 ms, and sets paused at the end; stopped is left
         // unchanged, so draw keeps showing the shrunken blobs.
         if(firstAnimator != null && firstAnimator.isStarted()){
               // secondAnimator is non-null here because startRecordAnim creates both together.
               firstAnimator.cancel();
               secondAnimator.cancel();  
               ValueAnimator stopAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
               stopAnimator.setDuration(10);
               stopAnimator.setInterpolator(new LinearInterpolator()); 
               stopAnimator.addUpdateListener(new AnimatorUpdateListener() {
                 @Override
                  public void onAnimationUpdate(ValueAnimator animator) { 
                        float phase = animator.getAnimatedFraction();
                        setStopPoints(phase);
                        firstWavePath = buildCloseSmoothPath(firstWavePoints);
                        secondWavePath = buildCloseSmoothPath(secondWavePoints);
                        invalidate();
                    }
                }); 
               stopAnimator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}
                    
                @Override
                public void onAnimationRepeat(Animator animator) {}
                    
                @Override
                public void onAnimationEnd(Animator animator) {
                    // paused is set only when the shrink finishes, not when the method returns.
                    paused = true;
                }
                    
                @Override
                public void onAnimationCancel(Animator animator) {}
             });
            stopAnimator.start();       
        }
    }
  
    // phase,[offset,fraction]
    public void setPoints(float phase) {
        // Same blend as updatePoints, but with one phase for both blobs at once.
        for (int i = 0; i < firstWavePoints.size(); i++) {
        	WavePoint pt = firstWavePoints.get(i);
            float offset = pt.offsetStart + (pt.offsetTarget - pt.offsetStart) * phase;
            pt.offset = offset;
            getLineExtendsPoint(pt,originX,originY,pt.anchorX, pt.anchorY, offset);
        }
        for (int j = 0; j < secondWavePoints.size(); j++) { 
        	WavePoint pt = secondWavePoints.get(j);
            float offset = pt.offsetStart + (pt.offsetTarget - pt.offsetStart) * phase;
            pt.offset = offset;
            getLineExtendsPoint(pt,originX,originY,pt.anchorX, pt.anchorY, offset);
        }
    }
    
    public void setRadius(float radius) {
        // Changes the drawn circle only; the anchors set by initPoints keep the old radius.
        this.radius = radius;
        invalidate();
    }
    
    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
        invalidate();
    }
    
    public void setSoundValue(float soundValue) {
         // Ignored until startRecordAnim has created both animators, and startRecordAnim then
         // reapplies the stored value; negative input is dropped and leaves the old value.
         if (firstAnimator != null && secondAnimator != null) {
               if (soundValue < 0.0F) { 
                    return;
              }
             this.soundValue = soundValue;
             // Louder input shortens each cycle, so points reach their targets faster: 0.35 gives
             // 480 and 440 ms. Anything above 0.9, including values over 1 and NaN, takes the last
             // branch, 250 and 230 ms.
             if (soundValue >= 0.0F && soundValue <= 0.1F) {
                    firstAnimator.setDuration(540);
                    secondAnimator.setDuration(510);
             } else if (soundValue > 0.1F && soundValue <= 0.2F) {
                    firstAnimator.setDuration(520);
                    secondAnimator.setDuration(480);
             } else if (soundValue > 0.2F && soundValue <= 0.3F)  {
                    firstAnimator.setDuration(500);
                    secondAnimator.setDuration(460);
             } else if (soundValue > 0.3F && soundValue <= 0.4F) {
                    firstAnimator.setDuration(480);
                    secondAnimator.setDuration(440);
             } else if (soundValue > 0.4F && soundValue <= 0.5F) {
                    firstAnimator.setDuration(460);
                    secondAnimator.setDuration(420);
             } else if(soundValue > 0.5F && soundValue <= 0.6F) {
                    firstAnimator.setDuration(440);
                    secondAnimator.setDuration(400);
             } else if(soundValue > 0.5F && soundValue <= 0.6F) {
                    firstAnimator.setDuration(400);
                    secondAnimator.setDuration(370);
             } else if (soundValue > 0.6F && soundValue <= 0.7F) {
                    firstAnimator.setDuration(320);
                    secondAnimator.setDuration(300);
             } else if(soundValue > 0.7F && soundValue <= 0.8F) {
                    firstAnimator.setDuration(300);
                    secondAnimator.setDuration(270);
             } else if (soundValue > 0.8F && soundValue <= 0.9F) {
                    firstAnimator.setDuration(260);
                    secondAnimator.setDuration(240);
             } else {
                    firstAnimator.setDuration(250);
                    secondAnimator.setDuration(230);
             }
        }
    }


    public void setStokeWidth(float width){
        // Also replaces the target that showRing reads, but showRing sets it to 2 dp before
        // animating.
        this.strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        invalidate();
    }
    
    public void setStopPoints(float phase) {
        // Blends from each point's stored offset toward stopOffset without writing offset back, so
        // every call starts from the same base and phase 1 lands on -0.1; offset 0.05 at phase 0.5
        // gives 0.05 - 0.15 * 0.5 = -0.025.
        for (int i = 0; i < firstWavePoints.size(); i++) {      
        	WavePoint pt = firstWavePoints.get(i);
            float offset = pt.offset + (stopOffset - pt.offset) * phase;
            getLineExtendsPoint(pt,originX,originY,pt.anchorX, pt.anchorY, offset);
        }
        for (int j = 0; j < secondWavePoints.size(); j++) { 
        	WavePoint cp = secondWavePoints.get(j);
            float offset = cp.offset + (stopOffset - cp.offset) * phase;
            getLineExtendsPoint(cp,originX,originY,cp.anchorX, cp.anchorY, offset);
        }
   }
    
    
     /**开始录音动画，两个图形各由一个无限重复的动画驱动*/
     @SuppressLint({ "InlinedApi", "NewApi" })
     public void startRecordAnim() {         
         // Starts only when no first animator exists or it is not running, so a second call during
         // recording does nothing; each blob gets its own repeating linear animator, and their
         // different durations keep the shapes out of step.
         if (firstAnimator == null || !firstAnimator.isRunning()) {
        	 // Zeroes the ring's target width and turns its paint white; idle false switches draw
        	 // to the white centre disc.
        	 strokeWidth = 0;
             strokePaint.setColor(Color.WHITE);
             idle = false;
             stopped = false;
             recordAnimRunning = true;
             
             /**第一个图形变化*/
             firstAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
             // setSoundValue replaces these durations before the animators start.
             firstAnimator.setDuration(550);
             firstAnimator.setInterpolator(new LinearInterpolator());
             // Repeats until cancelled; RESTART begins each cycle at phase 0, where
             // onAnimationRepeat has just made the old target the new start.
             firstAnimator.setRepeatCount(ValueAnimator.INFINITE);
             firstAnimator.setRepeatMode(ValueAnimator.RESTART);
             /**点的变化*/
             firstAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float phase = animator.getAnimatedFraction();
                    // Each frame moves the points, rebuilds the closed outline and requests a
                    // redraw.
                    updatePoints(phase,firstWavePoints);
                    firstWavePath =  buildCloseSmoothPath(firstWavePoints);
                    invalidate();
                }
            });
            /**动画监听*/
            firstAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
                
            @Override
            public void onAnimationRepeat(Animator animation) {
            	// New targets are picked at each cycle boundary, so the step size follows the
            	// current soundValue.
            	advancePoints(firstWavePoints);
            }   
            @Override
            public void onAnimationEnd(Animator animation) {}
                
            @Override
            public void onAnimationCancel(Animator animation) {}
         });
         /**用来控制另外一个图形产生，和第一个图形数目，随机性有重叠*/
         secondAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
         secondAnimator.setDuration(450);
         secondAnimator.setInterpolator(new LinearInterpolator());
         secondAnimator.setRepeatCount(ValueAnimator.INFINITE);
         secondAnimator.setRepeatMode(ValueAnimator.RESTART);
         secondAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float phase = animator.getAnimatedFraction();
                updatePoints(phase,secondWavePoints);
                secondWavePath =  buildCloseSmoothPath(secondWavePoints);
                invalidate();
            }
         });
         secondAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) { 
            	advancePoints(secondWavePoints);
            }
    
            @Override
            public void onAnimationEnd(Animator animation) {}
                
            @Override
            public void onAnimationCancel(Animator animation) {}
         });
         // Applies the stored sound level's durations to the new animators, replacing the 550 and
         // 450 ms set above.
         setSoundValue(soundValue);
         firstAnimator.start();
         secondAnimator.start();
      }
  }
     /**
      * Jumps straight to the stopped shape and the idle ring, with no animation. The wave
      * animators are cancelled first, so they neither redraw over the stopped shape nor keep the
      * next startRecordAnim from starting.
      */
     public void stopRecordAnimImmediately() {
            if (firstAnimator != null) {
                firstAnimator.cancel();
                secondAnimator.cancel();
            }
            // Phase 1 puts every point exactly at stopOffset.
            setStopPoints(1.0F);
            firstWavePath =  buildCloseSmoothPath(firstWavePoints);
            secondWavePath =  buildCloseSmoothPath(secondWavePoints);
            invalidate();
            // resetRing shows the ring at 1 dp and full alpha; stopped then makes draw show it
            // instead of the blobs.
            resetRing(); 
            stopped = true;
            paused = true;
        }
     /**set is stop*/
        @SuppressLint("NewApi")
        public void stopRecordAnim() {
            // Runs only once the first animator has started: cancels both wave animators, shrinks
            // the points to stopOffset over 400 ms on an accelerating curve, then shows the ring
            // and sets paused.
            if (firstAnimator != null && firstAnimator.isStarted()) {
                firstAnimator.cancel();
                secondAnimator.cancel();    
                // Set before the shrink runs, so draw already takes its ring branch while this
                // animator updates the outlines.
                stopped = true;
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.setDuration(400L);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addUpdateListener(new AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float phase = animation.getAnimatedFraction();
                        setStopPoints(phase);//动画播放状态
                        firstWavePath =  buildCloseSmoothPath(firstWavePoints);
                        secondWavePath =  buildCloseSmoothPath(secondWavePoints);
                        invalidate();
                    }
                });
                animator.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
          
                   @Override
                   public void onAnimationRepeat(Animator animation) {}
                    
                   @Override
                   public void onAnimationEnd(Animator animation) {
                       // showRing grows the ring to 2 dp, and paused then reports the stop as
                       // finished.
                       showRing();
                        paused = true;
                    }
                    
                   @Override
                   public void onAnimationCancel(Animator animation) {}
                });
                animator.start();
            }
        }
}
