/*
 * Implements an ImageView that overlays a draggable crop frame on the displayed image and cuts
 * that region out of the bitmap. A touch-down picks a handle; moves then edit the corners
 * `topLeft`/`bottomRight`, and `invalidate` triggers `onDraw`. `onDraw` clamps the frame to the
 * image bounds, or rotates it while `degree` is non-zero, then draws it and rebuilds the hit areas
 * for the next touch. `getCoordinates`/`setCoordinates` save and restore the frame as a
 * slash-separated string. Rotation and orientation changes use shared state in `DataUtil` indexed
 * by `position`, so `setPosition` must be called before drawing.
 */
package com.velvitia.wellappmessenger.imageredactor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvitia.wellappmessenger.R;

/**********************
 * Класс реализует интерфейс перетаскивания рамок обрезки изображения
 *
 */
public class CropView extends ImageView {
    /**
     * Corners of the crop frame in view pixels; every handle, hit area and the crop rectangle
     * derive from these two points.
     */
    private PointF topLeft;
    private PointF bottomRight;
    private Paint mRectPaint;
    private Paint areaPaint;
    private Paint backPaint;

    /**
     * Hit rectangles rebuilt by `getTouchArea` after each draw, so a touch-down is tested against
     * the frame as last drawn.
     */
    private RectF topLeftTouchArea;
    private RectF topRightTouchArea;
    private RectF botLeftTouchArea;
    private RectF botRightTouchArea;
    private RectF insideTouchArea;
    private RectF middleLeftTouchArea;
    private RectF middleRightTouchArea;
    private RectF middleTopTouchArea;
    private RectF middleBotTouchArea;
    /**
     * Static, so every CropView instance shares this touch-down point; `onDraw` also uses it to
     * tell which edge moved when enforcing `gap`.
     */
    private static Point previous;
    /**
     * Corner hit areas reach 2×30 px outward and 30 px inward; edge-midpoint areas are 60×60; the
     * inside area is inset by 10 px.
     */
    private float sizeOfRect=30f;
    private float sizeInnerArea=10f;

    /**
     * Integer snapshot of the corners taken at ACTION_DOWN, so an inside drag offsets from the
     * start position rather than accumulating per move.
     */
    private int topLeftX;
    private int bottomRightX;
    private int topLeftY;
    private int bottomRightY;
    /**
     * Frame width and height recorded during an inside drag; clamping in `onDraw` uses them to
     * move the opposite edge and keep the size.
     */
    private int distanceX;
    private int distanceY;

    /**
     * Displayed image size, computed in `isInImageRange`; `getCroppedImage` divides by it to map
     * view pixels to bitmap pixels.
     */
    private int imageScaledHeight;
    private int imageScaledWidth;
    private int previousImageWidth;
    /**
     * Displayed image size recomputed on every draw; it is written into the saved coordinate
     * strings.
     */
    private int currentImageWidth;
    private int currentImageHight;
    /**
     * Displayed image size from saved coordinates (fields 11 and 12); `isInImageRange` consumes
     * the width once and then clears it.
     */
    private int preRotationWidth;
    private int preRotationHight;
    /**
     * View size from saved coordinates (fields 13 and 14); `rotatedPosition` rescales the frame
     * about this old centre.
     */
    private int preGetWidth;
    private int preGetHight;
    /**
     * Corner snapshot taken before `rotatedPosition` rewrites the corners, so each formula reads
     * pre-rotation values.
     */
    float xl;
    float xr;
    float yl;
    float yr;
    /**
     * Bounds of the displayed image, assumed centred in the view; the frame is clamped to them.
     */
    private int yTop;
    private int yBottom;
    private int xLeft;
    private int xRight;
    /**
     * Minimum frame width and height in pixels.
     */
    private int gap=40;
    /**
     * Handle codes stored in `currentTouch`; `NONE` means no handle has been hit yet.
     */
    private final int NONE=-1,
                TOUCH_TOP_LEFT=0,TOUCH_TOP_RIGHT=1,TOUCH_BOT_LEFT=2,
            TOUCH_BOT_RIGHT=3,TOUCH_MIDDLE_LEFT=4,TOUCH_MIDDLE_RIGHT=5,
            TOUCH_MIDDLE_TOP=6,TOUCH_MIDDLE_BOTTOM=7,TOUCH_INCIDE=8;
    /**
     * Not reset on ACTION_UP; ACTION_DOWN overwrites it only when some area is hit.
     */
    private int currentTouch =NONE;
    /**
     * Index into the `DataUtil` lists for the image shown here.
     */
    private int position;
    /**
     * Orientation recorded with saved coordinates; a mismatch with the current configuration
     * triggers the rescaling in `isInImageRange`.
     */
    public int orientation=Configuration.ORIENTATION_PORTRAIT;
    /**
     * Quarter turns to apply: 1 is 90°, 2 is 180°, 3 is 90° the other way. It stays set until the
     * next touch event clears it, and each draw while it is non-zero runs `rotatedPosition` on the
     * current corners.
     */
    private int degree=0;
    /**
     * While 1, `isInImageRange` may compute `deviation` once and then sets this to 0.
     */
    public int devStatus=1;
    /**
     * Scale applied to distances from the centre on a quarter turn, since the rotated image fits
     * the view at a different size.
     */
    private float deviation=0;
    private float orDeviationX=0;
    private float orDeviationY=0;

    public CropView(Context context) {
        super (context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super (context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors; creates the points before `getTouchArea`, which reads them.
     */
    private void init(){
        topLeft =new PointF();
        bottomRight =new PointF();
        mRectPaint = new Paint();
        areaPaint = new Paint();
        backPaint=new Paint();
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStyle (Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(1);

        areaPaint.setColor(Color.WHITE);
        areaPaint.setStyle (Paint.Style.FILL);
        areaPaint.setStrokeWidth(1);

        backPaint.setColor(getResources().getColor(R.color.grey_translucent));
        backPaint.setStyle (Paint.Style.FILL);
        backPaint.setStrokeWidth(1);

        previous =new Point();
        // Builds hit areas around (0,0) so `onTouchEvent` has non-null rectangles before the first
        // draw.
        getTouchArea();
    }
    /**
     * Returns true only for a touch-down that hits a handle or the interior, or a move while a
     * handle is active. Returning false on touch-down means the view gets no further events of
     * that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event cancels a pending rotation, so the next draw clamps instead of
        // rotating.
        degree=0;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                previous.set ((int) event.getX (), (int) event.getY ());
                topLeftX=(int)topLeft.x;
                bottomRightX=(int)bottomRight.x;
                topLeftY=(int)topLeft.y;
                bottomRightY=(int)bottomRight.y;
                // Tested in order (corners, edge midpoints, then inside), so where areas overlap
                // the earlier one wins.
                if(topLeftTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_TOP_LEFT;
                    return true;
                }else if (topRightTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_TOP_RIGHT;
                    return true;
                }else if (botLeftTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_BOT_LEFT;
                    return true;
                }else if (botRightTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_BOT_RIGHT;
                    return true;
                }else if(middleLeftTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch=TOUCH_MIDDLE_LEFT;
                    return true;
                }else if (middleRightTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch=TOUCH_MIDDLE_RIGHT;
                    return true;
                }else if (middleTopTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_MIDDLE_TOP;
                    return true;
                }else if (middleBotTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_MIDDLE_BOTTOM;
                    return true;
                }else if (insideTouchArea.contains (event.getX (),event.getY ())){
                    currentTouch =TOUCH_INCIDE;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (currentTouch){
                    // Corner handles set both coordinates to the finger position; edge handles set
                    // only one. Size and bound limits are applied later in `onDraw`.
                    case TOUCH_TOP_LEFT:
                        topLeft.x = event.getX ();
                        topLeft.y = event.getY ();
                        this.invalidate ();
                        return true;
                    case TOUCH_TOP_RIGHT:
                        bottomRight.x=event.getX ();
                        topLeft.y=event.getY ();
                        this.invalidate ();
                        return true;
                    case TOUCH_BOT_LEFT:
                        topLeft.x=event.getX ();
                        bottomRight.y=event.getY ();
                        this.invalidate ();
                        return true;
                    case TOUCH_BOT_RIGHT:
                        bottomRight.x = event.getX ();
                        bottomRight.y = event.getY ();
                        this.invalidate ();
                        return true;
                    case TOUCH_MIDDLE_LEFT:
                        topLeft.x = event.getX ();
                        this.invalidate ();
                        return true;
                    case TOUCH_MIDDLE_RIGHT:
                        bottomRight.x = event.getX ();
                        this.invalidate ();
                        return true;
                    case TOUCH_MIDDLE_TOP:
                        topLeft.y = event.getY ();
                        this.invalidate ();
                        return true;
                    case TOUCH_MIDDLE_BOTTOM:
                        bottomRight.y = event.getY ();
                        this.invalidate ();
                        return true;
                    // The locals shadow the fields. Example: a press at (300,400) with the frame
                    // (100,200)-(500,600), then a move to (320,390), gives (120,190)-(520,590).
                    case TOUCH_INCIDE:
                        int distanceX= (int) event.getX ()-previous.x;
                        int distanceY= (int) event.getY ()-previous.y;
                        // Stores frame size 400×400 in the example, so clamping one edge can move
                        // the other by the same amount.
                        this.distanceX=bottomRightX-topLeftX;
                        this.distanceY=bottomRightY-topLeftY;
                        topLeft.set (topLeftX+distanceX,topLeftY+distanceY);
                        bottomRight.set (bottomRightX+distanceX,bottomRightY+distanceY);
                        this.invalidate ();
                        return true;
                }
        }
        return false;
    }

    /**
     * Clamping happens here rather than in `onTouchEvent`, so any corner value set from outside is
     * also corrected before it is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw (canvas);

        int area_square =6;
        int area_rhombus =4;

        float[] f = new float[9];
        this.getImageMatrix().getValues(f);
        // Извлекаем значение для преобразования по ширине и высоте и умножаем это на
        //     фактическую ширину/высота изображения, чтобы получить фактическую ширину и высоту
        currentImageWidth = Math.round(this.getDrawable().getIntrinsicWidth() * f[Matrix.MSCALE_X]);
        // Uses the X scale for height too, which assumes the image matrix scales both axes
        // equally.
        currentImageHight = Math.round (this.getDrawable().getIntrinsicHeight() * f[Matrix.MSCALE_X]);

        if(degree!=0){
            rotatedPosition();
        }else{
            // Clamps each edge to the image. During an inside drag the opposite edge follows; e.g.
            // with xLeft=0 and width 400, topLeft.x=-20 becomes 0 and bottomRight.x becomes 400.
            if (topLeft.x<xLeft){
                topLeft.x=xLeft;
                if(currentTouch ==TOUCH_INCIDE){
                    bottomRight.x=topLeft.x +distanceX;
                }
            }
            if (bottomRight.x>xRight){
                bottomRight.x=xRight;
                if(currentTouch ==TOUCH_INCIDE){
                    topLeft.x=bottomRight.x -distanceX;
                }
            }
            if (topLeft.y<yTop){
                topLeft.y=yTop;
                if(currentTouch ==TOUCH_INCIDE){
                    bottomRight.y=topLeft.y +distanceY;
                }
            }
            if (bottomRight.y>yBottom){
                bottomRight.y=yBottom;
                if(currentTouch ==TOUCH_INCIDE){
                    topLeft.y=bottomRight.y -distanceY;
                }
            }
            // Keeps frames at least 40 px in each direction. Comparing with the touch-down point
            // decides which edge moved: top 480 over bottom 500 with a press at 300 snaps top to
            // 460.
            if (topLeft.y>(bottomRight.y -gap)&&topLeft.y>previous.y){
                topLeft.y=bottomRight.y -gap;
            }
            if (bottomRight.y<(topLeft.y+gap)&&bottomRight.y<previous.y){
                bottomRight.y=topLeft.y +gap;
            }
            if (topLeft.x>(bottomRight.x -gap)&&topLeft.x>previous.x){
                topLeft.x=bottomRight.x-gap;
            }
            if (bottomRight.x<(topLeft.x+gap)&&bottomRight.x<previous.x){
                bottomRight.x=topLeft.x+gap;
            }
            // Both x corners at zero means nothing was set yet, or `resetCoordinates` ran; the
            // frame is then fitted to the whole image.
            if(topLeft.x==0&&bottomRight.x==0){
                isInImageRange();
            }
        }

        // Four translucent strips shade everything outside the frame: the left strip is full
        // height, and the top, bottom and right strips start at the frame edges.
        canvas.drawRect (0,0,topLeft.x,this.getHeight (),backPaint);
        canvas.drawRect (topLeft.x,0,this.getWidth (),topLeft.y,backPaint);
        canvas.drawRect (topLeft.x,bottomRight.y,this.getWidth (),this.getHeight (),backPaint);
        canvas.drawRect (bottomRight.x,topLeft.y,this.getWidth (),bottomRight.y,backPaint);

        canvas.drawRect (topLeft.x,topLeft.y,bottomRight.x,bottomRight.y,mRectPaint);
        // Solid 12×12 squares centred on the four corners.
        canvas.drawRect (topLeft.x-area_square,topLeft.y-area_square,topLeft.x+area_square,topLeft.y+area_square,areaPaint);
        canvas.drawRect (bottomRight.x-area_square,topLeft.y-area_square,bottomRight.x+area_square,topLeft.y+area_square,areaPaint);
        canvas.drawRect (topLeft.x-area_square,bottomRight.y-area_square,topLeft.x+area_square,bottomRight.y+area_square,areaPaint);
        canvas.drawRect (bottomRight.x-area_square,bottomRight.y-area_square,bottomRight.x+area_square,bottomRight.y+area_square,areaPaint);

        // 8×8 squares rotated 45° about each edge midpoint give the diamond handles; each midpoint
        // is a/2+b/2.
        canvas.save();
        canvas.rotate(45,topLeft.x,topLeft.y/2+bottomRight.y/2);
        canvas.drawRect (topLeft.x-area_rhombus,topLeft.y/2+bottomRight.y/2-area_rhombus,topLeft.x+area_rhombus,topLeft.y/2+bottomRight.y/2+area_rhombus,areaPaint);
        canvas.restore();
        canvas.save();
        canvas.rotate(45,bottomRight.x,topLeft.y/2+bottomRight.y/2);
        canvas.drawRect (bottomRight.x-area_rhombus,topLeft.y/2+bottomRight.y/2-area_rhombus,bottomRight.x+area_rhombus,topLeft.y/2+bottomRight.y/2+area_rhombus,areaPaint);
        canvas.restore();
        canvas.save();
        canvas.rotate(45,bottomRight.x/2+topLeft.x/2,topLeft.y);
        canvas.drawRect (bottomRight.x/2+topLeft.x/2-area_rhombus,topLeft.y-area_rhombus,bottomRight.x/2+topLeft.x/2+area_rhombus,topLeft.y+area_rhombus,areaPaint);
        canvas.restore();
        // The last diamond is drawn without a save/restore pair, unlike the three before it.
        canvas.rotate(45,bottomRight.x/2+topLeft.x/2,bottomRight.y);
        canvas.drawRect (bottomRight.x/2+topLeft.x/2-area_rhombus,bottomRight.y-area_rhombus,bottomRight.x/2+topLeft.x/2+area_rhombus,bottomRight.y+area_rhombus,areaPaint);

        // Rebuilds hit areas after clamping so the next touch-down matches what is on screen.
        getTouchArea();
    }


    /**
     * Example: topLeft (100,200) gives a top-left area (40,140)-(130,230), reaching mostly outward
     * so the inside area keeps the interior.
     */
    private void getTouchArea(){
        topLeftTouchArea = new RectF(topLeft.x-sizeOfRect *2, topLeft.y-sizeOfRect *2,topLeft.x+ sizeOfRect, topLeft.y+ sizeOfRect);
        topRightTouchArea =new RectF(bottomRight.x - sizeOfRect, topLeft.y- sizeOfRect,bottomRight.x+ sizeOfRect *2,topLeft.y+ sizeOfRect *2);
        botLeftTouchArea =new RectF(topLeft.x-sizeOfRect *2,bottomRight.y- sizeOfRect *2,topLeft.x+ sizeOfRect,bottomRight.y+ sizeOfRect);
        botRightTouchArea =new RectF(bottomRight.x- sizeOfRect,bottomRight.y- sizeOfRect,bottomRight.x+ sizeOfRect *2,bottomRight.y+ sizeOfRect *2);
        // For frames narrower than 20 px this rectangle is inverted, and `contains` never matches
        // it.
        insideTouchArea =new RectF(topLeft.x+sizeInnerArea, topLeft.y+sizeInnerArea,bottomRight.x-sizeInnerArea,bottomRight.y-sizeInnerArea);

        // 60×60 squares centred on the edge midpoints, matching the diamond positions drawn in
        // `onDraw`.
        middleLeftTouchArea = new RectF(topLeft.x-sizeOfRect, topLeft.y/2+bottomRight.y/2-sizeOfRect,
                topLeft.x+sizeOfRect, topLeft.y/2+bottomRight.y/2+sizeOfRect);
        middleRightTouchArea =new RectF(bottomRight.x - sizeOfRect,topLeft.y/2+bottomRight.y/2-sizeOfRect,
                bottomRight.x+ sizeOfRect, topLeft.y/2+bottomRight.y/2+sizeOfRect);
        middleTopTouchArea =new RectF(bottomRight.x/2+topLeft.x/2-sizeOfRect,topLeft.y- sizeOfRect,
                bottomRight.x/2+topLeft.x/2+sizeOfRect,topLeft.y+ sizeOfRect);
        middleBotTouchArea =new RectF(bottomRight.x/2+topLeft.x/2-sizeOfRect, bottomRight.y - sizeOfRect,
                bottomRight.x/2+topLeft.x/2+sizeOfRect,bottomRight.y+ sizeOfRect);
    }

    /****************************
     * Расчет границ возможного размещения рамок на изображении
     *
     *****************************/
     private void isInImageRange(){
        // Unlike `onDraw`, this uses the separate X and Y scales for the displayed size.
        float[] f = new float[9];
        this.getImageMatrix().getValues(f);
        imageScaledWidth=Math.round(this.getDrawable().getIntrinsicWidth() * f[Matrix.MSCALE_X]);
        imageScaledHeight=Math.round(this.getDrawable().getIntrinsicHeight() * f[Matrix.MSCALE_Y]);
        // Runs only after restoring coordinates saved in another orientation, and only while
        // `devStatus` is 1.
        if(orientation!=getResources().getConfiguration().orientation&&devStatus==1){
            if(degree==1||degree==3){
                // Compares bitmap width to view height against bitmap height to view width to pick
                // which side limits the fit after a quarter turn. That side's saved size over the
                // view size gives `orDeviationY`.
                if((float)DataUtil.originalBitmapList.get(position).getWidth ()/this.getHeight ()>
                        (float)DataUtil.originalBitmapList.get(position).getHeight ()/this.getWidth()){
                    orDeviationY=((float)(preRotationHight))/((float)((this.getHeight ()-12)));
                    deviation=(((float)imageScaledHeight)/((float)(this.getHeight ()-12)))*((float)imageScaledWidth/(float)imageScaledHeight);
                }else{
                    orDeviationY=((float)(preRotationWidth))/((float)((this.getWidth ()-12)));
                    deviation=(((float)preRotationWidth)/((float)(this.getWidth ()-12)))*((float)imageScaledHeight/(float)preRotationWidth);
                }
                DataUtil.deviation_list.set (position,deviation);
                devStatus=0;
            }else {
                // A 180° or zero turn only rescales by saved height over current displayed height.
                orDeviationY=((float)(preRotationHight))/((float)((currentImageHight)));
            }
        }
        // A restored image width is used once as the previous width, then cleared so later calls
        // track the live size.
        if(preRotationWidth!=0){
            previousImageWidth=preRotationWidth;
            preRotationWidth=0;
        }
        // On a quarter turn the old width maps to the new height. Example: a previous width of 800
        // and a scaled height of 600 give a deviation of 0.75.
        if(previousImageWidth!=0&&devStatus==1&&(degree==1||degree==3)){
                devStatus=0;
                deviation=((float) imageScaledHeight)/previousImageWidth;
                DataUtil.deviation_list.set (position,deviation);
        }
        // Remembered for the next call, which may follow a rotation.
        previousImageWidth=imageScaledWidth;
        // Without rotation the frame covers the whole image; rotated frames are set by
        // `rotatedPosition` instead.
        if(degree==0){
            topLeft.x=this.getWidth()/2-imageScaledWidth/2;
            topLeft.y=this.getHeight()/2-imageScaledHeight/2;
            bottomRight.x=this.getWidth()/2+imageScaledWidth/2;
            bottomRight.y=this.getHeight()/2+imageScaledHeight/2;
        }
        // Example: a 1080×1920 view showing an image scaled to 1080×720 gives xLeft 0, xRight
        // 1080, yTop 600, yBottom 1320. The halves use integer division.
        xLeft=this.getWidth ()/2-imageScaledWidth/2;
        xRight=this.getWidth ()/2+imageScaledWidth/2;
        yTop=this.getHeight ()/2-imageScaledHeight/2;
        yBottom=this.getHeight ()/2+imageScaledHeight/2 ;
    }

    /**
     * Consumed by the next `onDraw`.
     */
    public void setDegree(int degree){
        this.degree=degree;
    }
    /**
     * Requires a prior draw so `imageScaledWidth` is set, and a `BitmapDrawable`. The same factor
     * is used for both axes.
     */
    public Bitmap getCroppedImage(){
        // Получаем исходное изображение
        BitmapDrawable bd=(BitmapDrawable)this.getDrawable ();
        // Получаем коэффициенты масштабирования ImageView
        double scaleFactor=imageScaledWidth*1.0/bd.getBitmap ().getWidth ();
        // Subtracting the image's left edge gives an offset into the image. Example: a 2160-px
        // bitmap shown 1080 wide has factor 0.5, so a frame left 100 px from the image edge
        // becomes bitmap x 200.
        int x=(int)((topLeft .x-this.getWidth()/2+imageScaledWidth/2)/scaleFactor);
        int y=(int)((topLeft .y-this.getHeight()/2+imageScaledHeight/2)/scaleFactor);
        int width=(int)((bottomRight.x-topLeft .x)/scaleFactor);
        int height=(int)((bottomRight.y-topLeft .y)/scaleFactor);
        // Only the origin is clamped; width and height stay the frame size divided by the factor.
        if(y<0){y=0;}
        if(x<0){x=0;}
        return Bitmap.createBitmap(bd.getBitmap(),x,y,width,height);
    }
    /**
     * Must be set before drawing, since rotation and orientation handling index the `DataUtil`
     * lists with it.
     */
    public void setPosition(int position){
        this.position=position;
    }

    /******************
     * Определение границ изображения при изменении ориентации
     * после поворота изображения
     *****************/
    private void rotatedPosition() {
        // Refreshes the image bounds and `deviation` before the corners are transformed.
        isInImageRange();
        xl=topLeft.x;
        yl=topLeft.y;
        xr=bottomRight .x;
        yr=bottomRight .y;
        // Runs at most once per image slot, and once globally until `DataUtil.orientStatus` is set
        // back to 1.
        if(orDeviationY!=0&&DataUtil.orientStatus==1&&DataUtil.orientation_list.get (position)==null){
            DataUtil.orientStatus=0;
            // Moves each corner's distance from the old view centre (`preGet*`/2) to the current
            // centre, divided by `orDeviationY`.
            topLeft.y=this.getHeight()/2-(preGetHight /2-topLeft.y)/orDeviationY;
            topLeft.x=this.getWidth()/2-(preGetWidth /2-topLeft.x)/orDeviationY;
            bottomRight.y=this.getHeight()/2-(preGetHight/2-bottomRight.y)/orDeviationY;
            bottomRight.x=this.getWidth()/2-(preGetWidth/2-bottomRight.x)/orDeviationY;
            // The frame takes the empty slot at position; the other images keep theirs.
            DataUtil.orientation_list.set (position,topLeft.x + "/" + topLeft.y + "/" + bottomRight.x + "/" + bottomRight.y + "/"
                    + previous.x + "/" + previous.y + "/"
                    + xLeft + "/" + xRight + "/" + yBottom + "/" + yTop + "/" + orientation + "/" + currentImageWidth+
                    "/"+ currentImageHight+"/"+ this.getWidth ()+"/"+ this.getHeight ());
            // The snapshot is retaken so the turn below starts from the rescaled frame.
            xl=topLeft.x;
            yl=topLeft.y;
            xr=bottomRight .x;
            yr=bottomRight .y;

        }

        // Rotates the corners about the view centre and scales by `deviation`; the right edge
        // becomes the top. Example: a 1000×1000 view, deviation 1, frame (100,200)-(400,300)
        // becomes (200,600)-(300,900).
        if(degree==1){// поворот на 90°
            topLeft.y = this.getHeight () / 2 + (this.getWidth () / 2 - xr) * deviation;
            topLeft.x=this.getWidth()/2+(yl-this.getHeight()/2)*deviation;
            bottomRight.y=this.getHeight()/2+(this.getWidth()/2-xl)*deviation;
            bottomRight.x=this.getWidth()/2+(yr-this.getHeight()/2)*deviation;
        }else if(degree==2){// поворот на 180°
            // Point reflection through the view centre: in a 1000-wide view, x 100..400 becomes
            // 600..900.
            topLeft.y = this.getHeight ()-yr;
            topLeft.x=this.getWidth()-xr;
            bottomRight.y=this.getHeight ()-yl;
            bottomRight.x=this.getWidth()-xl;
        }else if(degree==3){// поворот на 90° в обратную сторону
            // The opposite quarter turn: the left edge becomes the top, and distances are again
            // scaled by `deviation`.
            topLeft.y=this.getHeight()/2+(xl-this.getWidth()/2)*deviation;
            topLeft.x=this.getWidth()/2-(yr-this.getHeight()/ 2)*deviation;
            bottomRight.y=this.getHeight()/2+(xr-this.getWidth()/2)*deviation;
            bottomRight.x=this.getWidth()/2-(yl-this.getHeight()/2)*deviation;
        }
    }

    /**
     * Produces 15 fields: corners, touch-down point, xLeft, xRight, yBottom, yTop (bottom before
     * top), orientation, displayed image size and view size. `setCoordinates` reads them in this
     * order.
     */
    public String getCoordinates(){
        DataUtil.coordinates=topLeft.x + "/" + topLeft.y + "/" + bottomRight.x + "/" + bottomRight.y + "/"
                + previous.x + "/" + previous.y + "/"
                + xLeft + "/" + xRight + "/" + yBottom + "/" + yTop + "/" +
                this.getResources ().getConfiguration ().orientation + "/" +
                currentImageWidth+"/"+ currentImageHight+"/"+ this.getWidth ()+"/"+ this.getHeight ();
        return DataUtil.coordinates;
    }
    /**
     * Restores corners and bounds directly. The saved image size and view size become the
     * pre-rotation sizes used by `isInImageRange` and `rotatedPosition`.
     */
    public void setCoordinates(String coord){
        String[] coordinates=coord.split ("/");
        // Strings with fewer than 15 fields are ignored entirely; a non-numeric field throws
        // NumberFormatException.
        if(coordinates.length>=15){
            topLeft .x=Float.parseFloat (coordinates[0]);
            topLeft .y=Float.parseFloat (coordinates[1]);
            bottomRight.x=Float.parseFloat (coordinates[2]);
            bottomRight.y=Float.parseFloat (coordinates[3]);
            previous.x= Integer.parseInt (coordinates[4]);
            previous.y= Integer.parseInt (coordinates[5]);
            xLeft=Integer.parseInt (coordinates[6]);
            xRight=Integer.parseInt (coordinates[7]);
            yBottom=Integer.parseInt (coordinates[8]);
            yTop=Integer.parseInt (coordinates[9]);
            orientation=Integer.parseInt (coordinates[10]);
            // Fields 4 to 14 are read as integers, which matches how `getCoordinates` writes these
            // int fields.
            this.preRotationWidth=Integer.parseInt (coordinates[11]);
            this.preRotationHight=Integer.parseInt (coordinates[12]);
            this.preGetWidth=Integer.parseInt (coordinates[13]);
            this.preGetHight=Integer.parseInt (coordinates[14]);
        }
    }
    /**
     * Zeroed x corners make the next unrotated draw refit the frame to the image through
     * `isInImageRange`. Orientation and the saved sizes are left unchanged.
     */
    public void resetCoordinates(){
        topLeft.x=0;
        topLeft .y=0;
        bottomRight.x=0;
        bottomRight.y=0;
        previous.x=0;
        previous.y=0;
        xLeft=0;
        xRight=0;
        yBottom=0;
        yTop=0;
    }

    }
