/*
 * Draws a bar-style result chart from the shared GasTable state. Rows 0–5 of GasTable.cells are
 * plotted as levels on the vertical axis, and columns 0–16 as concentration levels on the
 * horizontal axis. Each drawContent call reads the canvas size and sizes the grid from how many
 * leading row-0 columns are used. It then draws a line per row and per column whose length is the
 * count of qualifying results, followed by arrowed axes, per-cell text and axis labels.
 * GasTable.saveFormState decides which results count. onTick is empty, so each redraw only
 * reflects whatever GasTable holds at that moment.
 */
package com.selmeria.peiqiyi.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ScaleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 一氧化碳干扰实验结果统计
 */
public class CO2InterferenceChart extends AutoRefreshView {

    //线条画笔
    private Paint linePaint = new Paint();

    //标题和中文说明画笔
    private Paint textPaint = new Paint();

    //左对齐文字画笔
    private Paint leftTextPaint = new Paint();

    //右对齐文字画笔
    private Paint rightTextPaint = new Paint();

    //通过文字画笔
    private Paint passTextPaint = new Paint();

    //超过曲线颜色
    private Paint alarmPaint = new Paint();

    //容器画布高度
    private int canvasHeight = 0;

    //容器画布宽度
    private int canvasWidth = 0;

    /**
     * Holds the horizontal-axis labels, where index i labels column i of GasTable.cells. It needs
     * all 17 entries, because the label loop in drawContent can call get(i) for any i from 0 to
     * 16.
     */
    private List<String> concentrationLabels;


    /**
     * Sets up the fixed paints. All four text paints use the same size rule: a scaled 25 when
     * screenWidth is below 1000 and screenHeight is below 700, otherwise a scaled 50.
     */
    public CO2InterferenceChart(Context context) {
        super(context);


        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(2);

        linePaint.setColor(Color.BLACK);

        alarmPaint.setColor(Color.RED);
        alarmPaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(Color.BLACK);

        // The screen size is read only here, so later changes to GasTable.screenWidth or
        // screenHeight do not resize text in an existing chart.
        if (GasTable.screenWidth < 1000 && GasTable.screenHeight < 700) {
            textPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            textPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }

        textPaint.setStrokeWidth(2);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        passTextPaint.setColor(Color.GREEN);

        if (GasTable.screenWidth < 1000 && GasTable.screenHeight < 700) {
            passTextPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            passTextPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }
        passTextPaint.setStrokeWidth(2);
        passTextPaint.setStyle(Paint.Style.FILL);
        passTextPaint.setTextAlign(Paint.Align.CENTER);

        if (GasTable.screenWidth < 1000 && GasTable.screenHeight < 700) {
            leftTextPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            leftTextPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }
        leftTextPaint.setStrokeWidth(2);
        leftTextPaint.setStyle(Paint.Style.FILL);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);

        leftTextPaint.setColor(Color.BLACK);

        if (GasTable.screenWidth < 1000 && GasTable.screenHeight < 700) {
            rightTextPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            rightTextPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }

        rightTextPaint.setStrokeWidth(2);
        rightTextPaint.setStyle(Paint.Style.FILL);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        rightTextPaint.setColor(Color.BLACK);

        // Insertion order must match column order. For example, the fifth add ("1000") labels
        // column 4.
        concentrationLabels = new ArrayList<>();
        concentrationLabels.add("0");
        concentrationLabels.add("100");
        concentrationLabels.add("300");
        concentrationLabels.add("500");
        concentrationLabels.add("1000");
        concentrationLabels.add("1500");
        concentrationLabels.add("2000");
        concentrationLabels.add("3000");
        concentrationLabels.add("4000");
        concentrationLabels.add("5000");
        concentrationLabels.add("6000");
        concentrationLabels.add("7000");
        concentrationLabels.add("8000");
        concentrationLabels.add("10000");
        concentrationLabels.add("12000");
        concentrationLabels.add("15000");
        concentrationLabels.add("20000");

    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The size is re-read on every draw, so the layout follows any change in view size.
        this.canvasHeight = canvas.getHeight();
        this.canvasWidth = canvas.getWidth();

        // lastUsedColumn ends as the index of the last selected column in row 0 of GasTable.cells,
        // counting from column 0 until the first unselected one. It stays 10 when column 0 itself
        // is not selected.
        int lastUsedColumn = 10;
        // Example: if row 0 has columns 0–4 used and column 5 unused, the loop stops with
        // lastUsedColumn 4, which selects the fixed 7-column layout.
        for (int j = 0; j < 17; j++) {
            if (!GasTable.cells[0][j].isUsed()) {
                break;
            }
            lastUsedColumn = j;
        }
        // 计算起始坐标和网格尺寸
        int startX;
        float startY;
        int columnWidth;
        int gridColumns;

        // Up to seven selected columns use a fixed 7-column grid across 80% of the width. More
        // columns get one grid column each across 90% of the width, e.g. lastUsedColumn 12 gives
        // gridColumns 13 and columnWidth = width*0.9/13.
        if (lastUsedColumn < 7) {
            // Example: a 1400-wide canvas gives startX 140 and columnWidth (int)(1120/7) = 160.
            gridColumns = 7;
            startX = canvasWidth / 10;
            columnWidth = (int) (canvasWidth * 0.8 / 7);
            startY = canvasHeight / 5;
        } else {
            gridColumns = lastUsedColumn + 1;
            startX = canvasWidth / 20;
            columnWidth = (int) (canvasWidth * 0.9 / (gridColumns));
            startY = canvasHeight / 5;
        }

        // 计算网格尺寸
        float cellWidth = columnWidth;
        // canvasHeight is an int, so the division truncates before widening to float. For example,
        // a height of 725 gives a cellHeight of 72.
        float cellHeight = canvasHeight / 10;

        canvas.drawColor(Color.WHITE);

        //画标题
        canvas.drawText("一氧化碳干扰实验结果统计", canvasWidth / 2, canvasHeight / 11, textPaint);

        // Draws one horizontal line per level row. Row i sits at startY + (5 - i) * cellHeight, so
        // row 0 is just above the x axis and row 5 is at startY. Unused cells are skipped without
        // ending the run, and column 0 is never counted.
        for (int i = 0; i < 6; i++) {
            // When saveFormState is below 2, any result under 2 extends the run, including not-done
            // cells. Otherwise only a result of 1 extends it.
            if (GasTable.saveFormState < 2) {
                int runLength = 0;
                for (int j = 1; j < 17; j++) {
                    if (GasTable.cells[i][j].isUsed()) {
                        if (GasTable.cells[i][j].getResult() >= 2) {
                            break;
                        } else {
                            runLength++;
                        }
                    }
                }
                // The extra step makes the line reach the x position of the last counted column's
                // label. For example, runLength 3 becomes 4, so the line runs from the y axis at
                // startX + cellWidth to startX + 4 * cellWidth, where column 3 is labelled.
                if (runLength > 0) {
                    runLength++;
                    canvas.drawLine(startX + cellWidth, startY + 5 * cellHeight - (i) * cellHeight,
                            startX + runLength * cellWidth, startY + 5 * cellHeight - (i) * cellHeight, linePaint);
                }
                // Logs each row's count in the saveFormState-below-2 branch only.
                Log.i("tag", "---erererdrawSub: " + runLength);
            } else {

                int runLength = 0;
                for (int j = 1; j < 17; j++) {
                    if (GasTable.cells[i][j].isUsed()) {
                        if (GasTable.cells[i][j].getResult() == 1) {
                            runLength++;
                        } else {
                            break;
                        }
                    }
                }
                if (runLength > 0) {
                    runLength++;
                    canvas.drawLine(startX + cellWidth, startY + 5 * cellHeight - (i) * cellHeight,
                            startX + runLength * cellWidth, startY + 5 * cellHeight - (i) * cellHeight, linePaint);

                }
            }

        }


        // Draws one vertical line per concentration column, rising from the x axis. The line
        // counts the same qualifying results as the row lines, walking from row 0 upward. For
        // example, runLength 2 reaches startY + 4 * cellHeight, which is the height of row 1.
        for (int i = 1; i < 17; i++) {

            if (GasTable.saveFormState < 2) {
                int runLength = 0;
                for (int j = 0; j < 6; j++) {
                    if (GasTable.cells[j][i].isUsed()) {
                        if (GasTable.cells[j][i].getResult() >= 2) {
                            break;
                        } else {
                            runLength++;
                        }
                    }
                }
                // x = startX + (i + 1) * cellWidth, which is the same x at which column i's label
                // is centred.
                if (runLength > 0) {
                    canvas.drawLine(startX + cellWidth * (i + 1), startY + 6 * cellHeight - (runLength) * cellHeight,
                            startX + cellWidth * (i + 1), startY + 6 * cellHeight, linePaint);
                }
            } else {
                int runLength = 0;
                for (int j = 0; j < 6; j++) {
                    if (GasTable.cells[j][i].isUsed()) {
                        if (GasTable.cells[j][i].getResult() == 1) {
                            runLength++;
                        } else {
                            break;
                        }
                    }
                }
                if (runLength > 0) {
                    canvas.drawLine(startX + cellWidth * (i + 1), startY + 6 * cellHeight - (runLength) * cellHeight,
                            startX + cellWidth * (i + 1), startY + 6 * cellHeight, linePaint);
                }
            }

        }


        // The y axis starts half a cell above the top row, leaving room for the arrowhead drawn
        // next.
        canvas.drawLine(startX + cellWidth, startY + 0 * cellHeight - (float) (0.5 * cellHeight),
                startX + cellWidth, startY + 6 * cellHeight, linePaint);

        //y轴向上方向
        Path path = new Path();
        // The tip is at the top of the y axis. The base is 0.2 of a cell height below the tip and
        // 0.2 of a cell height wide.
        path.moveTo(startX + cellWidth, startY - 0 * cellHeight - (float) (0.5 * cellHeight));
        path.lineTo(startX + cellWidth + (float) (0.1 * cellHeight), startY - 0 * cellHeight - (float) (0.3 * cellHeight));
        path.lineTo(startX + cellWidth - (float) (0.1 * cellHeight), startY - 0 * cellHeight - (float) (0.3 * cellHeight));
        path.close();
        canvas.drawPath(path, linePaint);

        // The x axis ends half a column past the last grid column (gridColumns + 0.5), where the
        // arrowhead is drawn.
        canvas.drawLine(startX + cellWidth, startY + 6 * cellHeight,
                startX + (float) ((0.5 + gridColumns) * cellWidth), startY + 6 * cellHeight, linePaint);

        //x轴坐标方向
        Path path1 = new Path();
        // Both arrowhead dimensions use cellHeight, so this arrowhead matches the y-axis one
        // turned sideways.
        path1.moveTo(startX + (float) ((0.5 + gridColumns) * cellWidth), startY + 6 * cellHeight);
        path1.lineTo(startX + (float) ((0.5 + gridColumns) * cellWidth) - (float) ((0.3 * cellHeight)), startY + 6 * cellHeight + (float) (0.1 * cellHeight));
        path1.lineTo(startX + (float) ((0.5 + gridColumns) * cellWidth) - (float) ((0.3 * cellHeight)), startY + 6 * cellHeight - (float) (0.1 * cellHeight));
        path1.close();
        canvas.drawPath(path1, linePaint);

        // The text loop below starts at column 1, so the corner cell is never labelled.
        for (int i = 0; i < 6; i++) {
            for (int j = 1; j < 17; j++) {

                if (GasTable.cells[i][j].isUsed()) {
                    if (GasTable.cells[i][j].getResult() == 1) {

                        // The text is centred at (j + 0.5) * cellWidth, midway between the line x
                        // of column j - 1 and that of column j, and 0.7 of a cell height below the
                        // row's line.
                        canvas.drawText("通过", startX + (float) ((j + 0.5) * cellWidth), startY + 5 * cellHeight - (i) * cellHeight + (float) (cellHeight * 0.7), passTextPaint);

                    } else if (GasTable.cells[i][j].getResult() == 0) {
                        // With saveFormState at 2 or more, not-done cells are left blank. Only passing
                        // cells get the text.
                        if (GasTable.saveFormState >= 2) {
                            continue;
                        }

                        // Uses the black centred textPaint, unlike the green paint used for
                        // passing cells.
                        canvas.drawText("未做", startX + (float) ((j + 0.5) * cellWidth), startY + 5 * cellHeight - (i) * cellHeight + (float) (cellHeight * 0.7), textPaint);

                    } else if (GasTable.cells[i][j].getResult() == 2) {
                        // 不合格的单元格不标注文字
                    }
                }

            }
        }

        // Level labels go up in 20% steps. The bottom row reads 10%FS instead of 0%, and the top
        // row reads 95%FS instead of 100% when topLevelAt95 is 1.
        for (int j = 0; j < 6; j++) {
            if (j == 0) {
                // Right-aligned so it ends at 0.9 of a column width, just left of the y axis at
                // startX + cellWidth. The y offset of 0.4 cell height centres the text roughly on
                // the row line.
                canvas.drawText("10%FS", startX + (float) (cellWidth * 0.9), startY + 5 * cellHeight - j * cellHeight + (float) (cellHeight * 0.4), rightTextPaint);
                continue;
            }

            if (j == 5 && GasTable.topLevelAt95 == 1) {
                canvas.drawText("95%FS", startX + (float) (cellWidth * 0.9), startY + 5 * cellHeight - j * cellHeight + (float) (cellHeight * 0.4), rightTextPaint);
            } else {
                // Example: j = 3 gives "60%FS".
                canvas.drawText(j * 20 + "%FS", startX + (float) (cellWidth * 0.9), startY + 5 * cellHeight - j * cellHeight + (float) (cellHeight * 0.4), rightTextPaint);
            }
        }


        // Labels columns in order and stops at the first unused row-0 cell. This is the same
        // prefix rule that sets lastUsedColumn.
        for (int i = 0; i < 17; i++) {
            if (GasTable.cells[0][i].isUsed()) {
                canvas.drawText(concentrationLabels.get(i), startX + (i + 1) * cellWidth, startY + 6 * cellHeight + (float) (cellHeight * 0.7), textPaint);
            } else {
                break;
            }

        }

        // Left-aligned so it starts just right of the y axis, above the top row.
        canvas.drawText("SO₂浓度水平（μmol/mol）", startX + (float) (cellWidth * 1.2), startY - (float) (cellHeight * 0.3), leftTextPaint);

        // Centred horizontally, one row below the concentration labels.
        canvas.drawText("CO浓度水平（μmol/mol）", canvasWidth / 2, startY + cellHeight * 7 + (cellHeight * 0.7f), textPaint);

    }

    /**
     * Nothing is cached between draws, so there is nothing to update per tick.
     */
    @Override
    protected void onTick() {
    }
}
