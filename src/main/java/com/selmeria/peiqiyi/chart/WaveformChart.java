/*
 * Plots a rolling sequence of samples as a zigzag curve around a central horizontal axis. Samples
 * are put into the public values queue from outside this view. onTick rebuilds curvePath from
 * every queued sample and records the last one in lastValue. drawContent draws the axes and then
 * the path, in red or black depending on lastValue and a flag in another activity. onTick uses the
 * canvas size stored by the previous drawContent, so a tick before the first draw builds the path
 * with zero width and height.
 */
package com.selmeria.peiqiyi.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 时序曲线图
 */
public class WaveformChart extends AutoRefreshView {

    //缓存检测数据
    public Queue<Float> values = new LinkedBlockingQueue<>(500);
    //曲线画笔
    private Paint curvePaint = new Paint();

    //坐标轴画笔
    private Paint axisPaint = new Paint();
    //超过曲线颜色
    private Paint alarmPaint = new Paint();
    //曲线路径
    private Path curvePath = new Path();
    //容器画布高度
    private float canvasHeight = 0;
    //容器画布宽度
    private float canvasWidth = 0;

    /**
     * The most recent sample seen by onTick. It keeps its old value when the queue is empty.
     */
    private float lastValue = 0;

    private Context context;

    public WaveformChart(Context context) {
        super(context);

        this.context = context;

        curvePaint.setStyle(Paint.Style.STROKE);
        alarmPaint.setColor(Color.RED);
        alarmPaint.setStyle(Paint.Style.STROKE);

        // Curve strokes are doubled on devices whose screenWidth value is 1300 or more.
        curvePaint.setStrokeWidth(GasTable.screenWidth < 1300 ? 2 : 4);
        alarmPaint.setStrokeWidth(GasTable.screenWidth < 1300 ? 2 : 4);

        //绘制坐标轴样式
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStrokeWidth(1);

    }

    @Override
    protected void drawContent(Canvas canvas) {
        axisPaint.setColor(Color.BLACK);
        curvePaint.setColor(Color.BLACK);
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();

        // There are arrowheads at both ends of the y axis because samples are plotted both above
        // and below the centre line.
        Path yTopArrow = new Path();
        yTopArrow.moveTo(canvasWidth / 10, canvasHeight / 10);
        yTopArrow.lineTo(canvasWidth / 10 + (canvasWidth / 100), canvasHeight / 10 + (canvasHeight / 20));
        yTopArrow.lineTo(canvasWidth / 10 - (canvasWidth / 100), canvasHeight / 10 + (canvasHeight / 20));
        yTopArrow.close();

        Path yBottomArrow = new Path();
        yBottomArrow.moveTo(canvasWidth / 10, canvasHeight / 10 * 9);
        yBottomArrow.lineTo(canvasWidth / 10 + (canvasWidth / 100), canvasHeight / 10 * 9 - (canvasHeight / 20));
        yBottomArrow.lineTo(canvasWidth / 10 - (canvasWidth / 100), canvasHeight / 10 * 9 - (canvasHeight / 20));
        yBottomArrow.close();

        Path xArrow = new Path();
        xArrow.moveTo(canvasWidth / 10 * 9, canvasHeight / 10 * 5);
        xArrow.lineTo(canvasWidth / 10 * 9 - (canvasHeight / 20), canvasHeight / 10 * 5 + (canvasWidth / 100));
        xArrow.lineTo(canvasWidth / 10 * 9 - (canvasHeight / 20), canvasHeight / 10 * 5 - (canvasWidth / 100));
        xArrow.close();

        canvas.drawPath(yTopArrow, axisPaint);
        canvas.drawPath(yBottomArrow, axisPaint);
        canvas.drawPath(xArrow, axisPaint);

        canvas.drawLine(canvasWidth / 10, canvasHeight / 10, canvasWidth / 10, canvasHeight / 10 * 9, axisPaint);
        // The x axis sits at half height, which is where a sample of 0 is plotted.
        canvas.drawLine(canvasWidth / 10, canvasHeight / 10 * 5, canvasWidth / 10 * 9, canvasHeight / 10 * 5, axisPaint);

        // The curve colour depends on activeScreen. With 1, the red alarm paint follows
        // GanRaoActivity's dispensing state. With 2, it follows ZiYouPeiQiActivity's pending
        // count. With any other value, no curve is drawn.
        if (GasTable.activeScreen == 1) {
            // Red only when the latest sample is above 2 and that activity's state is 1.
            if (lastValue > 2 && GanRaoActivity.dispensingState == 1) {
                //绘制探测的曲线
                canvas.drawPath(curvePath, alarmPaint);
            } else {
                //绘制探测的曲线
                canvas.drawPath(curvePath, curvePaint);
            }
        } else if (GasTable.activeScreen == 2) {
            if (lastValue > 2 && ZiYouPeiQiActivity.runState == 1) {
                //绘制探测的曲线
                canvas.drawPath(curvePath, alarmPaint);
            } else {
                //绘制探测的曲线
                canvas.drawPath(curvePath, curvePaint);
            }
        }


    }

    @Override
    protected void onTick() {
        //把现有曲线给抹掉

        curvePath.reset();
        //用于记录当前循环是第几次
        int i = 0;

        if (values.size() > 0) {
            // peek reads the head without removing it, so the same sample is also plotted at i = 0
            // below.
            float start = values.peek();
            // The path starts where the loop below plots the first sample.
            curvePath.moveTo(canvasWidth / 10, canvasHeight * (float) (0.14 + 0.36 * (1 - start / 60)));
        }
        //遍历缓存的数据
        for (float v : values) {
            // Odd-indexed samples are mirrored below the centre line. For v = 30, an even index
            // plots at 0.14 + 0.36 * 0.5 = 0.32 of the height, and an odd index plots at 0.68. A
            // value of 60 reaches 0.14 or 0.86.
            if (i % 2 == 1) {
                // Each sample advances x by 0.78 / 50 of the width, so sample 50 lands at 0.88 of
                // the width.
                curvePath.lineTo(canvasWidth / 10 + (float) (i * (canvasWidth * 0.78) / 50), (float) (canvasHeight * (0.14 + 0.36 * (v / 60 + 1))));
            } else {
                curvePath.lineTo(canvasWidth / 10 + (float) (i * (canvasWidth * 0.78) / 50), (float) (canvasHeight * (0.14 + 0.36 * (1 - v / 60))));
            }
            //加1进入下一循环
            i++;

            // After the loop, this is the newest sample, which drawContent compares against 2.
            lastValue = v;
        }
    }
}
