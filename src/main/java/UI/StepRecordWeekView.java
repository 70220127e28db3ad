/*
 * Draws a seven-day step chart with one bar per day, colored by how close that day comes to a
 * scale, and a date label under each bar. A draggable vertical line selects a day, and that day's
 * step count is printed near the top. Call setContentSize first, then setSpace, which derives the
 * bar width and offsets from the content size. Then call setMarginTop and setData2 before the view
 * is drawn, because setData2 turns steps into bar heights using those offsets and onDraw reads the
 * records it stores. Touch moves update mDrawOffset and selectIndex, which onDraw reads on the
 * next redraw.
 */
package UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.selnorex.pedometer.activity.TabSportsNewStepWeekActivity;
import cn.technaxx.activity.R;

import java.util.List;

import model.AllRecordData;

/**
 * 一周步数柱状图视图
 */
public class StepRecordWeekView extends View {
    private static final String TAG = "StepRecordWeekView";

    /**
     * One paint serves bars, line and text, so onDraw sets the color it needs before every shape
     * or string.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mData;
    private int maxData;
    private int mWidth;
    private int mHeight;


    private int leftOffset;
    private int rightOffset;
    private int topOffset;
    /**
     * X position of the selection line in pixels; each drag clamps it to the range 0..rightOffset.
     */
    private int mDrawOffset;
    private int textOffsetY;
    private int marginTop;
    private int lineSize;
    private int mSpace;
    private int mContentWidth;
    private int mContentHeight;
    private int average;
    /**
     * For each day, the gap in pixels between the top of the bar area and the top of that day's
     * bar; holds seven days.
     */
    private int[] stepHeight = new int[7];
    private Context context;

    public StepRecordWeekView(Context context) {
        super(context);
        // Only this constructor stores context, which onDraw uses for the selected day's label.
        mPaint.setTextSize(12 * TabSportsNewStepWeekActivity.scale);

        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);
        this.context = context;
    }

    public StepRecordWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StepRecordWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置柱子底部的位置
     * @param width 底部坐标
     */
    public void setMarginTop(int width) {
        this.marginTop = width;
    }

    /**
     * 设置内容区域的长宽
     *
     * @param width 宽
     * @param height 高
     */
    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
        Log.d(TAG,"==mContentWidth:"+mContentWidth);
        Log.d(TAG,"==mContentHeight:"+mContentHeight);

    }

    /**
     * 设置每个柱子间距
     * @param space
     */
    public void setSpace(int space) {
        mSpace = space;
        // Example: content width 800 and space 20 give bar width (800-140)/8 = 82, leftOffset 41
        // (half a bar, the bar's center) and rightOffset 800-82-20 = 698, the farthest right the
        // line may go.
        mWidth = (mContentWidth - mSpace * 7) / 8;
        mHeight = mContentHeight;
        leftOffset = mWidth / 2;
        rightOffset = mContentWidth - mWidth - mSpace;
        topOffset = mHeight / 10;
        // Text offset and line thickness are multiplied by the activity's static scale factor.
        textOffsetY = (int)(10 * TabSportsNewStepWeekActivity.scale);
        lineSize = (int)(1 * TabSportsNewStepWeekActivity.scale);

        Log.d(TAG,"==mSpace:"+mSpace);
        Log.d(TAG,"==textOffsetY:"+textOffsetY);
        Log.d(TAG,"==lineSize:"+lineSize);
        Log.d(TAG,"==mWidth:"+mWidth);
        Log.d(TAG,"==mHeight:"+mHeight);
        Log.d(TAG,"==leftOffset:"+leftOffset);
        Log.d(TAG,"==rightOffset:"+rightOffset);
        Log.d(TAG,"==topOffset:"+topOffset);
    }

    /**
     * Finds the week's maximum, then sets each gap to the available height (mHeight - topOffset -
     * textOffsetY) times (max - value)/max. For example, with available height 420, max 10000 and
     * value 5000, the gap is 210, and the maximum day gets 0. If all values are zero, t stays 1,
     * so every gap is the full height and no division happens. onDraw reads mObj, not this array.
     */
    public void setData(int[] mData) {
        this.mData = mData;
        maxData = 0;
        int sum = 0;
        for (int i = 0; i < this.mData.length; i++) {
            if (this.mData[i] != 0) {
                Log.d(">>>","==>>"+i+":"+this.mData[i]);
            }
            if (this.mData[i] > maxData) {
                maxData = this.mData[i];
            }
            sum += this.mData[i];
        }
        average = sum / 7;
        for (int i = 0; i < this.mData.length; i++) {
            float t = 1;
            if (maxData != 0)
                t = (float) (maxData - this.mData[i]) / maxData;
            int y = (int) (((mHeight - topOffset) - textOffsetY) * t);
            stepHeight[i] = y;
        }
    }

    /**
     * 设置一周每天的记录
     * @param data
     */
    private Object[] mObj;
    /**
     * Same height computation as setData, but it uses each record's steps and keeps the records in
     * mObj for onDraw's colors, dates and selected-day label. Needs setSpace first, since the
     * heights use mHeight, topOffset and textOffsetY.
     */
    public void setData2(List<AllRecordData> data) {
        Object[] mm = new Object[data.size()];
        for (int i = 0; i < data.size(); i++) {
            mm[i] = data.get(i);
        }

        this.mObj = mm;

        maxData = 0;
        int sum = 0;
        for (int i = 0; i < this.mObj.length; i++) {
            AllRecordData ard = (AllRecordData)mObj[i];
            if (ard.steps > maxData) {
                maxData = ard.steps;
            }
            sum += ard.steps;
        }
        average = sum / 7;
        for (int i = 0; i < this.mObj.length; i++) {
            AllRecordData ard = (AllRecordData)mObj[i];
            float t = 1;
            if (maxData != 0)
                t = (float) (maxData - (ard.steps)) / maxData;
            int y = (int) (((mHeight - topOffset) - textOffsetY) * t);
            stepHeight[i] = y;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 7; i++) {
            AllRecordData ard = (AllRecordData) this.mObj[i];
            int cur = ard.steps;

            // Colors are judged against 1000 if the week's max is at most 1000, against 4000 if it
            // is at most 4000, and otherwise against the max. For example, max 3000 gives a scale
            // of 4000, so 1200 steps is low (≤ 1333.3), 2000 is mid (≤ 2666.7) and 3000 is high.
            int standard;
            if (maxData<=1000){
                standard = 1000;
            }else if(maxData>1000&&maxData<=4000){
                standard = 4000;
            }else{
                standard = maxData;
            }

            if (cur <= standard * 0.33333334f) {
                mPaint.setColor(getResources().getColor(R.color.draw_low_color));
            } else if (cur > standard * 0.33333334f && cur <= standard * 0.6666667f) {
                mPaint.setColor(getResources().getColor(R.color.draw_mid_color));
            } else {
                mPaint.setColor(getResources().getColor(R.color.draw_hight_color));
            }
            int startX = i * (mWidth + mSpace);
            // Bars start below a band of 2*topOffset. A top that falls under the baseline is
            // lifted to marginTop - 2, so a day with steps still shows a thin bar. Days with zero
            // steps draw no bar.
            int startY = topOffset * 2 + stepHeight[i] ;
            if ((cur)>0){
                if (startY>marginTop){
                    startY = marginTop - 2;

                }
                canvas.drawRect(startX, startY, startX + mWidth, marginTop, mPaint);
            }

            mPaint.setColor(getResources().getColor(R.color.draw_line_color));
            canvas.drawRect(mDrawOffset, 0, mDrawOffset + lineSize, marginTop, mPaint); //mDrawOffset:选择竖线

            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(Color.parseColor("#000000"));
            mPaint.setTextSize(10*TabSportsNewStepWeekActivity.scale);
            // The x position is the bar's center, because leftOffset is half a bar width.
            canvas.drawText(((AllRecordData) mObj[i]).date,
                    leftOffset + (mWidth) * i + mSpace * i, marginTop + textOffsetY, mPaint);
        }
        // For days 0-3 the label is left-aligned just right of the line; for days 4-6 it is
        // right-aligned and shifted left by 2*textOffsetY.
        int tLeftOffset;
        if (selectIndex < 4) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            tLeftOffset = mDrawOffset + leftOffset;
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            tLeftOffset = mDrawOffset + leftOffset - textOffsetY * 2;
        }

        AllRecordData ard = (AllRecordData) mObj[selectIndex];
        // Zero-step days print no label.
        if (ard.steps!=0){
            mPaint.setColor(Color.parseColor("#000000"));
            canvas.drawText(ard.steps+" "+context.getString(R.string.my_daily_steps),
                    tLeftOffset, textOffsetY * 2, mPaint);
        }
    }

    private int downX;
    private int downY;
    private int moveX;
    private int distance;
    private int moveY;
    private int saveOffset;
    private int selectIndex;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("event.getX()  " + event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int viewX = leftOffset + lineSize + mDrawOffset;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // Each MOVE places the line at its touch-down position plus the total finger
                // travel since DOWN.
                saveOffset = mDrawOffset;
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("mDrawOffset--------------" + mDrawOffset);
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                distance = moveX - downX;
                mDrawOffset = saveOffset + distance;
                System.out.println("mDrawOffset" + mDrawOffset);
                if (mDrawOffset < leftOffset) {
                    mDrawOffset = 0;
                }
                if (mDrawOffset > rightOffset) {
                    mDrawOffset = rightOffset;
                }
                // Example: bar width 82, space 20 and leftOffset 41 turn offset 200 into 241/102 =
                // day 2; the result is capped at 6.
                selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
                if (selectIndex > 6) {
                    selectIndex = 6;
                }
                postInvalidate();
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        // Returning true claims the gesture, so MOVE events keep arriving after DOWN.
        return true;
    }

}
